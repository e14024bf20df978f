package com.cynovik.guide.game.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.cynovik.guide.R;
import com.cynovik.guide.game.CouponActivity;
import com.cynovik.guide.model.GameProgress;
import com.cynovik.sdk.core.model.game.Challenge;
import com.cynovik.sdk.core.model.game.Coupon;
import com.cynovik.sdk.core.model.game.Team;
import com.cynovik.sdk.core.model.game.Treasure;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Full-screen scoreboard. One table holds the own team's found treasures and coupons, and a list
 * shows all teams in Team's natural order.
 */
public class ScoreBoard extends RelativeLayout {
    /**
     * Indexed by GameStatus ordinal, so the order here must follow the enum's constant order.
     */
    private static int[] SUBTITLE_RES = new int[] { R.string.game_in_progress,
            R.string.scoreboard_team_finished, R.string.game_over };

    private TableLayout mTeamTreasures;

    private Set<String> mAddedCoupons = new HashSet<String>();

    private View mMyTeamView = null;

    private View mAllTeamsView = null;

    private TextView mSubtitle;

    private ImageView mBtnClose = null;

    private TextView mTeamTotalPotion;

    private TextView mTeamTotalExtraTreasure;

    private TextView mTeamTotalScore;

    public static final String EXT_NAME_EXTRA_TREASURE = "extra_treasure";

    public static final String EXT_NAME_ELIXIR_INVISIBLE = "elixir_invisible";

    public ScoreBoard(Context context, GameProgress progress, Team team,
            boolean isGameEnd) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.score_board, this, true);

        setTypeface(R.id.score_board_title);
        mSubtitle = findViewById(R.id.score_board_subtitle);

        mSubtitle.setText(isGameEnd && progress.getGameStatus() == GameProgress.GameStatus.TEAM_FINISHED
                ? R.string.congratulations : SUBTITLE_RES[progress.getGameStatus().ordinal()]);
        ((TextView) findViewById(R.id.score_board_team_name)).setText(team
                .getName());

        final TeamBadge badge = findViewById(R.id.score_board_team_badge);
        badge.setTeamId(team.getId());

        mTeamTotalScore = findViewById(R.id.score_board_team_score);
        mTeamTotalScore.setText(String.valueOf(team.getScore()));

        setTypeface(R.id.score_board_title_team_item);
        setTypeface(R.id.score_board_title_team_score);

        mTeamTotalPotion = findViewById(R.id.score_board_team_item_potion);
        mTeamTotalPotion.setText("0");

        mTeamTotalExtraTreasure = findViewById(R.id.score_board_team_item_extra);
        mTeamTotalExtraTreasure.setText("0");

        mMyTeamView = findViewById(R.id.unused_score_board_scroll_my_team);

        setTypeface(R.id.score_board_main_my_team_title_treasures);
        setTypeface(R.id.score_board_main_my_team_title_score);

        // Child 0 of the table stays in place. Treasure rows are inserted at index 1, so each new
        // row lands above the rows added before it.
        mTeamTreasures = findViewById(R.id.score_board_main_my_team);
        for (GameProgress.TreasureStatus status : progress.getFoundTreasures()) {
            mTeamTreasures.addView(new TeamTreasureRow(context, status), 1);
        }

        final ListView allTeams = findViewById(R.id.score_board_main_all_teams);
        // mTeamsList and mAdapter are declared further down. Field initializers run before the
        // constructor body, so both are already set here.
        allTeams.setAdapter(mAdapter);
        mAllTeamsView = allTeams;

        initButtons(isGameEnd);

        setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setBackgroundResource(R.drawable.common_bg);
    }

    private void setTypeface(int resId) {
    }

    private void initButtons(boolean isGameEnd) {

        // At game end the tab buttons are hidden, so both views keep the visibility the layout
        // gives them.
        if (isGameEnd) {
            View btns = findViewById(R.id.unused_score_board_buttons);
            btns.setVisibility(View.GONE);
        } else {
            final TextView btnMyTeam = findViewById(R.id.score_board_btn_my_team);
            btnMyTeam.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    mMyTeamView.setVisibility(View.VISIBLE);
                    mAllTeamsView.setVisibility(View.GONE);
                }
            });

            final TextView btnAllTeams = findViewById(R.id.score_board_btn_all_teams);
            btnAllTeams.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    mMyTeamView.setVisibility(View.GONE);
                    mAllTeamsView.setVisibility(View.VISIBLE);
                }
            });
        }

        // This must run before setOnCloseListener. The constructor guarantees that.
        mBtnClose = findViewById(R.id.score_board_btn_close);
    }

    public void setOnCloseListener(OnClickListener listener) {
        mBtnClose.setOnClickListener(listener);
    }

    /**
     * Updates the row for the same treasure (matched by equals) in place, or inserts a new row at
     * index 1 if none matches. Coupon rows in the same table fail the type check and are skipped.
     */
    public void updateTreasure(final GameProgress.TreasureStatus status) {
        int size = mTeamTreasures.getChildCount();
        for (int i = 1; i < size; ++i) {
            if (!(mTeamTreasures.getChildAt(i) instanceof TeamTreasureRow))
                continue;

            final TeamTreasureRow treasureRow = (TeamTreasureRow) mTeamTreasures
                    .getChildAt(i);
            if (treasureRow.mTreasure.equals(status.getTreasure())) {
                treasureRow.updateTreasure(status);
                return;
            }
        }

        mTeamTreasures.addView(new TeamTreasureRow(getContext(), status), 1);
    }

    public void refreshTeamScoreBoard(Map<String, Team> teams) {
        // Takes a copy of the map's values. Later changes to the map show only after the next
        // call.
        mTeamsList = new ArrayList<Team>(teams.values());
        Collections.sort(mTeamsList);
        mAdapter.notifyDataSetChanged();
    }

    public void refreshCoupons(Collection<Coupon> coupons) {
        for (final Coupon coupon : coupons) {
            // Coupon ids already shown are remembered, so repeated refreshes add each coupon only
            // once. Coupon rows are appended at the end, below the treasure rows.
            if (!mAddedCoupons.contains(coupon.getId())) {
                mAddedCoupons.add(coupon.getId());

                View row = LayoutInflater.from(getContext()).inflate(
                        R.layout.scoreboard_coupon_row, mTeamTreasures, false);

                ((SimpleDraweeView)row.findViewById(R.id.coupon_image))
                .setImageURI(Uri.fromFile(coupon.getImageFile()));

                ((TextView)row.findViewById(R.id.coupon_title)).setText(coupon.getTitle());

                row.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                getContext()
                                        .startActivity(
                                                new Intent(getContext(),
                                                        CouponActivity.class)
                                                        .putExtra(
                                                                CouponActivity.EXTRA_COUPON,
                                                                coupon));
                            }
                        });

                mTeamTreasures.addView(row);
            }
        }
    }

    public void setGameStatus(GameProgress.GameStatus gameStatus) {
        // Same ordinal lookup as in the constructor, without its game-end congratulations.
        mSubtitle.setText(SUBTITLE_RES[gameStatus.ordinal()]);
    }

    public void refreshTeamTotalScore(int score, GameProgress gameProgress) {
        mTeamTotalScore.setText(String.valueOf(score));
        mTeamTotalPotion.setText(String.valueOf(gameProgress
                .getInvisiblePotionNumber()));
        mTeamTotalExtraTreasure.setText(String.valueOf(gameProgress
                .getExtraTreasureNumber()));
    }

    /**
     * One table row per found treasure, showing its type icon and the score earned for it.
     */
    public static class TeamTreasureRow extends TableRow {
        Treasure mTreasure;

        public TeamTreasureRow(Context context, GameProgress.TreasureStatus status) {
            super(context);

            View.inflate(context, R.layout.team_treasure_row, this);
            setPadding(0, 5, 0, 5);
            setGravity(Gravity.CENTER_VERTICAL);

            updateTreasure(status);
        }

        void updateTreasure(GameProgress.TreasureStatus treasureStatus) {
            // The score is the treasure's own score plus the score of every challenge whose result
            // is true. For example, a treasure worth 10 with challenges worth 5 and 3, where only
            // the first is passed, gives 15.
            final Treasure treasure = ((Treasure) treasureStatus.getTreasure());
            Challenge[] challenges = treasure.getChallenges();
            int score = treasure.getScore();

            ((ImageView) findViewById(R.id.treasure_type_icon))
                    .setImageResource(treasure.getTypeIcon());
            TextView potionView = findViewById(R.id.treasure_potion);
            TextView extraTreasureView = findViewById(R.id.treasure_extra);
            for (int i = 0, count = challenges.length; i < count; ++i) {
                // reward items are looked at but not counted per treasure
                if (treasureStatus.getChallengeResult(i)) {
                    if (challenges[i].getRewardItemId() != null
                            && !challenges[i].getRewardItemExtName().equals(
                                    EXT_NAME_ELIXIR_INVISIBLE)) {
                        challenges[i].getRewardItemExtName().equals(
                                EXT_NAME_EXTRA_TREASURE);
                    }

                }
            }
            for (int i = 0, count = challenges.length; i < count; ++i) {
                if (treasureStatus.getChallengeResult(i)) {
                    score += challenges[i].getScore();
                }
            }

            ((ImageView) findViewById(R.id.treasure_score_image))
                    .setImageDrawable(new ImageScore(getContext(), score));
            ((TextView) findViewById(R.id.treasure_score)).setText(String
                    .valueOf(score));

            // The potion and extra-treasure markers are always hidden in these rows.
            potionView.setVisibility(View.GONE);
            extraTreasureView.setVisibility(View.GONE);
            // Stored last. ScoreBoard.updateTreasure matches rows on this value.
            mTreasure = treasure;
        }
    }

    public static class TeamScoreRow extends LinearLayout {
        private TeamBadge mTeamBadge = null;
        private TextView mTeamName = null;
        private TextView mTeamScore = null;
        private ImageView mIsFinished = null;

        public TeamScoreRow(Context context) {
            super(context);

            View.inflate(context, R.layout.team_score_row, this);
            setOrientation(HORIZONTAL);

            mTeamBadge = findViewById(R.id.team_badge);
            mTeamName = findViewById(R.id.team_name);
            mTeamScore = findViewById(R.id.team_score);
            mIsFinished = findViewById(R.id.team_finished);

            setPadding(0, 5, 0, 5);
            setGravity(Gravity.CENTER_VERTICAL);
        }

        public void refresh(Team team) {
            mTeamBadge.setTeamId(team.getId());
            mTeamName.setText(team.getName());
            mTeamScore.setText(String.valueOf(team.getScore()));
            mIsFinished.setVisibility(team.isFinished() ? View.VISIBLE
                    : View.INVISIBLE);
        }
    }

    private List<Team> mTeamsList = new ArrayList<Team>();
    private BaseAdapter mAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return mTeamsList.size();
        }

        @Override
        public Team getItem(int position) {
            return mTeamsList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Team ids must parse as a long, or NumberFormatException is thrown. Stable ids rely
            // on each team keeping the same id across refreshes.
            return Long.parseLong(getItem(position).getId());
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Only TeamScoreRow views are created here, so a recycled view can be cast back to
            // that type.
            if (convertView == null)
                convertView = new TeamScoreRow(parent.getContext());

            ((TeamScoreRow) convertView).refresh(getItem(position));

            return convertView;
        }
    };
}
