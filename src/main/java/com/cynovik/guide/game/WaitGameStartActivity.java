/*
 * Runs the lobby where a team waits for a treasure-hunt game to begin, then hands off to
 * TreasureHuntActivity. onCreate resolves the guide and locale, picks a nickname and email from
 * per-code or global Settings, and either shows NicknameDialog or calls onEnterNickName directly.
 * onEnterNickName saves the name and goes through the permission dispatcher to startGame. Offline
 * guides launch the game at once, while online guides attach a WaitGameStartFragment. That
 * fragment calls back into refreshLog, teamJoined, gameStarted, rejoinGame and joinError to fill
 * the joined-team list and leave the screen. Network errors raised while paused are deferred until
 * onResume.
 */
package com.cynovik.guide.game;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.text.HtmlCompat;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.cynovik.guide.BaseNavUpActivity;
import com.cynovik.guide.BuildConfig;
import com.cynovik.guide.R;
import com.cynovik.guide.fragment.NetworkErrorDialog;
import com.cynovik.guide.fragment.NicknameDialog;
import com.cynovik.guide.fragment.WaitGameStartFragment;
import com.cynovik.guide.manager.EventUtil;
import com.cynovik.plist.util.PListArray;
import com.cynovik.plist.util.PListDict;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.cynovik.sdk.core.model.game.Game;
import com.cynovik.sdk.core.model.game.Team;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.apache.commons.lang3.StringUtils;

/**
 * screen to wait for game to start
 * <br/>1. Organizers can share the invitation code.
 * <br/>2. Players can join game.
 * <br/>When they join, they can see nicknames of all joined teams.
 * <br/>3. Organizers can start the game (so all team will see that game is starting)
 */
public class WaitGameStartActivity extends BaseNavUpActivity implements NicknameDialog.NicknameCallback,
        WaitGameStartFragment.WaitGameStartCallback {
    /**
     * Starts true because the activity is not yet resumed, so errors that arrive during onCreate
     * are deferred rather than shown over a non-resumed activity.
     */
    boolean mPaused = true;
    /**
     * Set by networkError while paused and consumed in onResume; onPause resets it so only errors
     * raised after the latest pause are replayed.
     */
    boolean mShowJoinError = false;

    private TextView mBtnStartGame;
    private TextView mTitleBarHint;

    /**
     * set of TeamId
     */
    private HashSet<Integer> mJoinedTeamIds = new HashSet<>(10);

    /**
     * list of Pair of TeamId & Team Name
     */
    private ArrayList<Pair<Integer, String>> mJoinedTeams = new ArrayList<>(10);
    /**
     * Dictionary keys read from each team entry of the PListArray passed to refreshLog.
     */
    private static final String PLIST_KEY_TEAM_ID = "id";
    private static final String PLIST_KEY_TEAM_NAME = "name";

    /**
     * Only assigned in startGame for online guides; the start-button handler dereferences it, so
     * that path relies on the fragment having been added.
     */
    WaitGameStartFragment mWaitGameFrag;
    LfyCatalogItem mGuide;
    LfyCatalogItem.LocaleResource mLocale;
    String mNickName;
    String mEmail;
    /**
     * Chosen in NicknameDialog, passed to the fragment, and stored with the saved team when the
     * game starts.
     */
    boolean mPlayingSolo;
    String mTeamId;
    String mPlayerId;

    /**
     * The two extras written here are exactly the ones onCreate reads back to find the guide and
     * locale.
     */
    public static void startSelf(Activity activity, LfyCatalogItem guide, LfyCatalogItem.LocaleResource selectedLocale) {
        Intent gameIntent = new Intent(activity, WaitGameStartActivity.class);
        gameIntent.putExtra("com.cynovik.treasurehunt.GAME_ID", guide.getId());
        gameIntent.putExtra("com.cynovik.treasurehunt.GAME_LOCALE", selectedLocale.getLocaleCode());
        activity.startActivity(gameIntent);
    }

    @Override
    protected void navUpInternal() {
        finish();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String gameId = getIntent().getStringExtra("com.cynovik.treasurehunt.GAME_ID");
        mGuide = LfyMaster.getInstance().getCatalogManager().findGuideById(gameId);
        // An unknown id leaves nothing to show, so the activity closes before inflating any
        // layout.
        if (mGuide == null) {
            finish();
            return;
        }

        String gameLocaleCode = getIntent().getStringExtra("com.cynovik.treasurehunt.GAME_LOCALE");
        mLocale = mGuide.getLocale(gameLocaleCode);

        // Online guides need game info for the invitation code and instance id, which later code
        // dereferences without checks; offline guides may lack it.
        if ((!mGuide.isOffline() && mGuide.getGameInfo() == null)) {
            finish();
            return;
        }
        setContentView(R.layout.wait_game_start);
        setTitle(R.string.get_ready);
        mTitleBarHint = findViewById(R.id.title_bar_hint);
        ListView list = findViewById(R.id.joined_teams);
        list.setAdapter(mAdapter);
        mBtnStartGame = findViewById(R.id.start_game_instance);
        // Pressed by the organizer only, since enableStartButton hides it for players. The title
        // and hint change immediately, before the request is sent.
        mBtnStartGame.setOnClickListener(v -> {
            setTitle(R.string.title_starting_game);
            mTitleBarHint.setText(R.string.hint_starting_game);
            // Polling is suspended and the button disabled on subscribe, and polling resumes on
            // success so the fragment can observe the status change and call gameStarted; a
            // failure goes to networkError.
            LfyMaster.getInstance().getGameManager().startGameInstance(mGuide.getGameInfo().gameInstanceId)
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(u -> {
                        mWaitGameFrag.suspendPulling();
                        mBtnStartGame.setEnabled(false);
                        mBtnStartGame.setText(R.string.title_starting_game);
                    })
                    .subscribe(u -> mWaitGameFrag.resumePulling(), error -> networkError());
        });

        String invitationCode;
        if (mGuide.isOffline()) {
            mTitleBarHint.setVisibility(View.GONE);
            findViewById(R.id.invitation_code_container).setVisibility(View.GONE);
            findViewById(R.id.title_joined_teams).setVisibility(View.GONE);

            // Offline guides have no invitation code, so the team name is keyed by the guide id as
            // text.
            mNickName = Settings.getInstance().getTeamNameForCode(String.valueOf(mGuide.getId()));
        } else {
            invitationCode = mGuide.getGameInfo().invitationCode;
            TextView tvInvitationCode = findViewById(R.id.invitation_code);
            CharSequence invitationText = HtmlCompat.fromHtml(getString(R.string.invitation_code_text, invitationCode), 0);
            tvInvitationCode.setText(invitationText);
            mNickName = Settings.getInstance().getTeamNameForCode(invitationCode);
            mEmail = Settings.getInstance().getTeamEmailForCode(invitationCode);
        }

        // If no team name is saved for this code, or login is required and no email is saved, fall
        // back to the global nickname and email.
        if (StringUtils.isBlank(mNickName) || (shouldAskForEmail() && StringUtils.isBlank(mEmail))) {
            mNickName = Settings.getInstance().getNickName();
            mEmail = Settings.getInstance().getEmail();
            // The dialog appears when the build flag forces it or when either global value is
            // blank. The email counts here even if the guide does not need login.
            if (BuildConfig.SHOW_NICK_NAME_DIALOG || StringUtils.isBlank(mNickName) || StringUtils.isBlank(mEmail)) {
                //prompt user for their nickname & email
                NicknameDialog dlg = new NicknameDialog();
                dlg.show(getSupportFragmentManager(), "nickname_dialog");
            } else {
                //use the nickname & email saved in Settings and start game
                onEnterNickName(null, mNickName, mEmail, false);
            }
        } else {
            //team has already joined this game once before
            //initiate game with old team
            onEnterNickName(null, mNickName, mEmail, false);
        }
    }

    /**
     * A join error recorded while paused is replayed through joinError, which may rejoin with a
     * saved team instead of showing the error dialog.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mPaused = false;
        if (mShowJoinError) {
            joinError();
            mShowJoinError = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mPaused = true;
        mShowJoinError = false;
    }

    /**
     * Keeps the id set and the display list in step; the set serves the duplicate check in
     * refreshLog, and the list feeds the adapter.
     */
    private void addLog(String nickname, Integer teamId) {
        mJoinedTeamIds.add(teamId);
        mJoinedTeams.add(new Pair<>(teamId, nickname));
        mAdapter.notifyDataSetChanged();
    }

    /**
     * display log of team join
     *
     * @param teams     PListArray contains array of PListDict.
     *                  Each PListDict contains a value for key "id" & a value for key "name"
     * @param isDynamic shows the Start button if true, hides it otherwise
     */
    @Override
    public void refreshLog(PListArray teams, boolean isDynamic) {
        // add new teams to list
        int size = teams.size();
        // A quick check that skips the scan when the count matches the known teams. For example, 3
        // entries against 2 known ids triggers a scan that adds only the one unseen id.
        if (size != mJoinedTeamIds.size()) {
            for (int i=0; i<size; i++) {
                PListDict entry = (PListDict) teams.get(i);
                // Integer.decode also accepts hex prefixes and treats a leading zero as octal, so
                // "010" becomes 8.
                Integer teamId = Integer.decode(entry.getConfiguration(PLIST_KEY_TEAM_ID).getValue());
                String name = entry.getConfiguration(PLIST_KEY_TEAM_NAME).getValue();
                if (!mJoinedTeamIds.contains(teamId)) {
                    addLog(name, teamId);
                }
            }
        }
        // Run on every refresh, even when no team was added, so the organizer or player hint stays
        // current.
        enableStartButton(isDynamic);
    }

    /**
     * INVISIBLE rather than GONE keeps the layout in place. gameStarted later reads this
     * visibility to decide whether the user is the organizer.
     */
    private void enableStartButton(boolean enabled) {
        mTitleBarHint.setText(enabled ? R.string.title_bar_hint_organizer : R.string.title_bar_hint_player);
        mBtnStartGame.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void joinError() {
        // A team saved earlier by gameStarted for this invitation code lets the user re-enter that
        // game; without one, the error is reported.
        Settings.GameInstanceTeam savedTeam = Settings.getInstance().getGameInstanceTeam(mGuide.getGameInfo().invitationCode);
        if (savedTeam == null) {
            networkError();
        } else {
            // Builds a one-team map from the saved ids and the current nickname, then rejoins with
            // score 0, empty status and zero start time and duration.
            HashMap<String, Team> teams = new HashMap<>();
            Team team = new Team(savedTeam.teamId, mNickName, savedTeam.playingSolo);
            teams.put(savedTeam.teamId, team);
            rejoinGame(teams, savedTeam.teamId, savedTeam.playerId, 0, savedTeam.isOrganizer, "", 0, 0);
        }
    }

    /**
     * Dialogs cannot be shown safely while paused, so the error is flagged and replayed from
     * onResume.
     */
    private void networkError() {
        if (mPaused) {
            mShowJoinError = true;
        } else {
            NetworkErrorDialog.newInstance(true).setNoNetworkErrorMessage(R.string.dialog_no_network_general_error_message).show(getSupportFragmentManager(), "error_dialog");
        }
    }

    @Override
    public void gameStarted(String gameStatus, PListArray teams) {
        // Any status other than "ONGOING", including null, leaves the user waiting.
        if (gameStatus != null && gameStatus.equals("ONGOING")) {
            Intent intent = new Intent(this, TreasureHuntActivity.class);
            intent.putExtra("com.cynovik.treasurehunt.GAME_ID", mGuide.getId());
            String invitationCode = mGuide.getGameInfo().invitationCode;
            intent.putExtra("com.cynovik.treasurehunt.GAME_CODE", invitationCode);
            intent.putExtra("com.cynovik.treasurehunt.GAME_INSTANCE_ID", mGuide.getGameInfo().gameInstanceId);
            intent.putExtra("com.cynovik.treasurehunt.GAME_LOCALE", mLocale.getLocaleCode());
            intent.putExtra("com.cynovik.treasurehunt.USER_TEAM_ID", mTeamId);
            intent.putExtra("com.cynovik.treasurehunt.USER_PLAYER_ID", mPlayerId);
            intent.putExtra("com.cynovik.treasurehunt.JOINED_TEAMS", Game.getTeams(teams));
            // Organizer status is inferred from the start button, which refreshLog shows only when
            // isDynamic was true.
            boolean organizer = mBtnStartGame.getVisibility() == View.VISIBLE;
            intent.putExtra("com.cynovik.treasurehunt.IS_ORGANIZER", organizer);
            // Persisting the team here is what lets joinError rejoin later under the same team and
            // player ids.
            Settings.getInstance().saveGameInstanceTeam(invitationCode, new Settings.GameInstanceTeam(mTeamId, mPlayerId, organizer, mPlayingSolo));
            startActivity(intent);
            finish();
        }
    }

    @Override
    public String getNickName() {
        return mNickName;
    }

    @Override
    public String getEmail() {
        return mEmail;
    }

    @Override
    public String getDisclaimer(NicknameDialog dialog) {
        return mLocale.getLoginDisclaimer();
    }

    @Override
    public boolean shouldAskForEmail() {
        return mGuide.needsLogin();
    }

    /**
     * Once a team name is saved for this invitation code on an online guide, the name is locked so
     * the user rejoins under the same team.
     */
    @Override
    public boolean shouldDisableNickname() {
        return !mGuide.isOffline() && StringUtils.isNotBlank(Settings.getInstance().getTeamNameForCode(mGuide.getGameInfo().invitationCode));
    }

    @Override
    public boolean canPlaySolo() {
        return !mGuide.isOffline();
    }

    @Override
    public void onCancel(NicknameDialog dialog) {
        finish();
    }

    /**
     * @param dialog    NicknameDialog.
     * @param nickname  always given (not {@code null})
     * @param email     always given if required (not {@code null})
     * @param playSolo  true if the player chooses to play solo
     */
    @Override
    public void onEnterNickName(@Nullable NicknameDialog dialog, String nickname, String email, boolean playSolo) {
        // Reached from the dialog or directly from onCreate with a null dialog. The values are
        // saved under the same per-code keys that onCreate reads, so a later visit skips the
        // dialog.
        mNickName = nickname;
        mEmail = email;
        mPlayingSolo = playSolo;

        if (mGuide.isOffline()) {
            Settings.getInstance().setTeamNameForCode(String.valueOf(mGuide.getId()), mNickName);
        } else {
            Settings.getInstance().setTeamNameForCode(mGuide.getGameInfo().invitationCode, mNickName);
            Settings.getInstance().setTeamEmailForCode(mGuide.getGameInfo().invitationCode, mEmail);
        }
        // Location access is requested first; startGame runs only once both location permissions
        // are held.
        WaitGameStartActivityPermissionsDispatcher.startGameWithPermissionCheck(this);
    }

    /**
     * The ids stored here identify the user's own team in the gameStarted extras.
     */
    @Override
    public void teamJoined(String teamId, String teamName, String playerId) {
        if (mGuide != null && mGuide.getGameInfo() != null)
            EventUtil.logGameJoined(this, mGuide.getGameInfo().invitationCode, EventUtil.GuideType.OUTDOOR, teamName, true,
                    null);

        mTeamId = teamId;
        mPlayerId = playerId;
        // The team id string is parsed like refreshLog parses it, so the same team is not listed
        // twice when it later appears in a refresh.
        addLog(teamName, Integer.decode(teamId));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void rejoinGame(PListArray teams, String userTeamId, String playerId, int userTeamScore, boolean isOrganizer, String gameStatus, long startTime, int gameDuration) {
        rejoinGame(Game.getTeams(teams), userTeamId, playerId, userTeamScore, isOrganizer, gameStatus, startTime, gameDuration);
    }

    /**
     * Used both for fragment-reported rejoins and for joinError's saved-team fallback. The extras
     * carry the score, status and timing so the game screen can resume mid-game.
     */
    private void rejoinGame(HashMap<String, Team> teams, String userTeamId, String playerId, int userTeamScore, boolean isOrganizer, String gameStatus, long startTime, int gameDuration) {
        Intent intent = new Intent(this, TreasureHuntActivity.class);
        intent.putExtra("com.cynovik.treasurehunt.GAME_ID", mGuide.getId());
        intent.putExtra("com.cynovik.treasurehunt.GAME_INSTANCE_ID", mGuide.getGameInfo().gameInstanceId);
        intent.putExtra("com.cynovik.treasurehunt.GAME_CODE", mGuide.getGameInfo().invitationCode);
        intent.putExtra("com.cynovik.treasurehunt.GAME_LOCALE", mLocale.getLocaleCode());
        intent.putExtra("com.cynovik.treasurehunt.USER_TEAM_ID", userTeamId);
        intent.putExtra("com.cynovik.treasurehunt.USER_PLAYER_ID", playerId);
        intent.putExtra("com.cynovik.treasurehunt.JOINED_TEAMS", teams);
        intent.putExtra("com.cynovik.treasurehunt.IS_ORGANIZER", isOrganizer);
        intent.putExtra("com.cynovik.treasurehunt.USER_TEAM_SCORE", userTeamScore);
        intent.putExtra("com.cynovik.treasurehunt.GAME_STATUS", gameStatus);
        intent.putExtra("com.cynovik.treasurehunt.USER_TEAM_START_TIME", startTime);
        intent.putExtra("com.cynovik.treasurehunt.USER_TEAM_GAME_DURATION", gameDuration);
        // RESULT_FIRST_USER is set before finishing so the calling activity can tell that a game
        // was entered.
        setResult(Activity.RESULT_FIRST_USER);
        startActivity(intent);
        finish();
    }

    /**
     * Reached only through the permission dispatcher, after location access is confirmed.
     */
    void startGame() {
        if (mGuide.isOffline()) {
            Intent intent = new Intent(this, TreasureHuntActivity.class);
            intent.putExtra("com.cynovik.treasurehunt.GAME_ID", mGuide.getId());
            intent.putExtra("com.cynovik.treasurehunt.GAME_LOCALE", mLocale.getLocaleCode());
            // Offline play uses the fixed team id "0", and the single user is always the
            // organizer.
            intent.putExtra("com.cynovik.treasurehunt.USER_TEAM_ID", "0");
            intent.putExtra("com.cynovik.treasurehunt.IS_ORGANIZER", true);
            startActivity(intent);
            setResult(Activity.RESULT_FIRST_USER);
            finish();
        } else {
            // The fragment takes the nickname, email and solo flag chosen earlier and drives the
            // lobby through the callback methods.
            mWaitGameFrag = WaitGameStartFragment.getInstance(mGuide.getId(),
                    mNickName, mEmail, Settings.getInstance().getMetadata(), mPlayingSolo);
            FragmentTransaction ft = getSupportFragmentManager()
                    .beginTransaction();
            ft.add(android.R.id.content, mWaitGameFrag);
            // This may run from a permission-result callback after state is saved, and a plain
            // commit would throw there.
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Renders mJoinedTeams in join order, with one TextView row per team.
     */
    private BaseAdapter mAdapter = new BaseAdapter() {
        @Override
        public boolean hasStableIds() {
            // Item ids are team ids, and rows are only appended, so an id keeps the same row
            // across refreshes.
            return true;
        }

        @Override
        public int getCount() {
            return mJoinedTeams.size();
        }

        @Override
        public Object getItem(int position) {
            return mJoinedTeams.get(position);
        }

        @Override
        public long getItemId(int position) {
            return mJoinedTeams.get(position).first;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(WaitGameStartActivity.this).inflate(R.layout.layout_wait_team_item, parent, false);
            }
            TextView tvTeamName = (TextView) convertView;
            tvTeamName.setText(mJoinedTeams.get(position).second);
            Drawable[] drawable = tvTeamName.getCompoundDrawables();
            // The left drawable's level cycles through 0 to 5 by team id: id 1 gives 0, id 6 gives
            // 5, and id 7 wraps back to 0.
            drawable[0].setLevel((mJoinedTeams.get(position).first - 1) % 6);
            return convertView;
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to the dispatcher, which calls startGame or one of the denial handlers
        // below.
        WaitGameStartActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    void onLocationPermissionDenied() {
        showLocationPermissionDialog(false);
    }

    void onLocationPermissionNeverAsk() {
        showLocationPermissionDialog(true);
    }

    /**
     * forceAllow is true when the system will not show the prompt again, so OK opens the app's
     * settings page; otherwise OK asks again. Cancel always closes the lobby.
     */
    void showLocationPermissionDialog(final boolean forceAllow) {
        new MaterialDialog.Builder(this)
                .autoDismiss(true)
                .title(R.string.dialog_title_permission_required)
                .content(R.string.dialog_message_location_needed)
                .positiveText(R.string.ok)
                .onPositive((dialog, which) -> {
                    if (forceAllow) {
                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        Uri uri = Uri.fromParts("package", LfyMaster.getInstance().getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                        // The lobby closes after opening settings, so reopening the game repeats
                        // the whole flow, permission check included.
                        finish();
                    } else {
                        WaitGameStartActivityPermissionsDispatcher.startGameWithPermissionCheck(WaitGameStartActivity.this);
                    }

                })
                .negativeText(R.string.cancel)
                .onNegative((dialog, which) -> finish())
                .show();
    }

}
