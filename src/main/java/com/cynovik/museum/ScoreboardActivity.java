/*
 * Shows one team's scoreboard: a web page for the game in an embedded fragment, plus the team's
 * name, score and an optional timer. Callers build the launch intent with getIntent, which copies
 * the game settings and team fields into extras. onCreate, the share handler and updateTimerText
 * later read those values back. The toolbar's share item sends an observer link for the team.
 * While the activity is resumed, the timer text is refreshed every second, but only while the
 * team's game is still running, and the ticker is disposed on pause.
 */
package com.cynovik.museum;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.cynovik.guide.BaseNavUpActivity;
import com.cynovik.guide.GuideApp;
import com.cynovik.guide.R;
import com.cynovik.guide.fragment.SimpleWebViewFragment;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.game.Team;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class ScoreboardActivity extends BaseNavUpActivity {
    /**
     * These are the keys under which getIntent stores launch data and under which the rest of the
     * class reads it back.
     */
    private static final String EXTRA_GAME_CODE = "extra_game_code";
    private static final String EXTRA_GAME_LOCALE = "extra_game_locale";
    private static final String EXTRA_GAME_USE_TIMER = "extra_game_use_timer";
    private static final String EXTRA_GAME_FINISHED_TIME = "extra_game_finished_time";
    private static final String EXTRA_TEAM_ID = "extra_team_id";
    private static final String EXTRA_TEAM_NAME = "extra_team_name";
    private static final String EXTRA_TEAM_SCORE = "extra_team_score";
    private static final String EXTRA_TEAM_START_TIME = "extra_team_start_time";
    private static final String EXTRA_TEAM_DURATION = "extra_team_duration";
    private static final String EXTRA_TEAM_TIME_PENALTY = "extra_team_time_penalty";

    /**
     * Every instance shares this builder, and getDurationText clears it at the start of each call,
     * so a returned string never carries text from an earlier call.
     */
    @NonNull
    private static StringBuilder sBuilder = new StringBuilder();

    @Nullable
    private SimpleWebViewFragment mFragment;
    @Nullable
    private Disposable mTimer;
    @NonNull
    private TextView mTimerText;

    @NonNull
    public static Intent getIntent(@NonNull Context context,
                                   @NonNull String gameCode,
                                   @NonNull String gameLanguageCode,
                                   boolean useTimer,
                                   long timeFinished,
                                   @NonNull Team team) {
        Intent intent = new Intent(context, ScoreboardActivity.class);
        intent.putExtra(EXTRA_GAME_CODE, gameCode);
        intent.putExtra(EXTRA_GAME_LOCALE, gameLanguageCode);
        intent.putExtra(EXTRA_GAME_USE_TIMER, useTimer);
        intent.putExtra(EXTRA_GAME_FINISHED_TIME, timeFinished);

        intent.putExtra(EXTRA_TEAM_ID, team.getId());
        intent.putExtra(EXTRA_TEAM_NAME, team.getName());
        intent.putExtra(EXTRA_TEAM_SCORE, team.getScore());
        intent.putExtra(EXTRA_TEAM_START_TIME, team.getStartTime());
        intent.putExtra(EXTRA_TEAM_DURATION, team.getDuration());
        intent.putExtra(EXTRA_TEAM_TIME_PENALTY, team.getTimePenalty());
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String gameCode = getIntent().getStringExtra(EXTRA_GAME_CODE);
        final String teamId = getIntent().getStringExtra(EXTRA_TEAM_ID);
        setContentView(R.layout.activity_scoreboard);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The shared link points at the team's player page and carries the locale as a
                // query parameter. Its path is the server path, then observer, then the game code,
                // then the team id, then player.
                if (item.getItemId() == R.id.action_share) {
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(Intent.EXTRA_TEXT,
                            String.format(Locale.US, "%s/observer/%s/%s/player?app_name=%s&language_code=%s",
                                    LfyMaster.getInstance().getServerPath(),
                                    gameCode,
                                    teamId,
                                    LfyMaster.getInstance().getAppId(),
                                    getIntent().getStringExtra(EXTRA_GAME_LOCALE)));
                    startActivity(Intent.createChooser(sharingIntent, getString(R.string.share)));
                    return true;
                }
                return false;
            }
        });
        setTitle(R.string.scoreboard);
        //noinspection ConstantConditions
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The scoreboard page takes the language code in its path, while the shared link passes it
        // as a query parameter.
        // After a configuration change the fragment manager has restored the page's fragment.
        if (savedInstanceState != null) {
            mFragment = (SimpleWebViewFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        } else {
            mFragment = SimpleWebViewFragment.newInstance(
                    String.format("%s/index.html#/observer/%s/scoreboard/%s?app_name=%s",
                            LfyMaster.getInstance().getServerPath(),
                            gameCode,
                            getIntent().getStringExtra(EXTRA_GAME_LOCALE),
                            LfyMaster.getInstance().getAppId()),
                    false,
                    0);
            // The page fragment is added only on a fresh start, so a restored activity does not
            // get a second copy.
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.fragment_container, mFragment);
            transaction.commit();
        }

        //noinspection ConstantConditions
        ((TextView) findViewById(R.id.team_name)).setText(getIntent().getStringExtra(EXTRA_TEAM_NAME));
        ((TextView) findViewById(R.id.team_score)).setText(String.valueOf(getIntent().getIntExtra(EXTRA_TEAM_SCORE, 0)));
        mTimerText = findViewById(R.id.team_timer);
        // Without a timer, both the value and its title are hidden, and updateTimerText returns
        // before touching the view.
        if (!useTimer()) {
            mTimerText.setVisibility(View.GONE);
            findViewById(R.id.team_timer_title).setVisibility(View.GONE);
        }

        // With a dark navigation bar, the titles switch to light grey and the values to white.
        if (GuideApp.sIsDarkNavBar) {
            ((TextView) findViewById(R.id.team_name_title)).setTextColor(Color.LTGRAY);
            ((TextView) findViewById(R.id.team_score_title)).setTextColor(Color.LTGRAY);
            ((TextView) findViewById(R.id.team_timer_title)).setTextColor(Color.LTGRAY);

            ((TextView) findViewById(R.id.team_name)).setTextColor(Color.WHITE);
            ((TextView) findViewById(R.id.team_score)).setTextColor(Color.WHITE);
            mTimerText.setTextColor(Color.WHITE);
        }
    }

    private boolean useTimer() {
        // A missing extra counts as no timer.
        return getIntent().getBooleanExtra(EXTRA_GAME_USE_TIMER, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // updateTimerText both paints the current value and reports whether it will keep changing.
        // Only a running game gets the ticker. The ticker fires on the main thread, so its
        // callback can write to the view directly.
        if (updateTimerText()) {
            mTimer = Observable.interval(1, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Long>() {
                        @Override
                        public void accept(Long aLong) throws Exception {
                            updateTimerText();
                        }
                    });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Disposing stops the refresh while the activity is paused, and clearing the field lets
        // the next onResume start a fresh ticker.
        if (mTimer != null) {
            mTimer.dispose();
            mTimer = null;
        }
    }

    /**
     * This picks the first case that applies: a recorded duration plus penalty, then a team that
     * never started (00:00), then a finished game, then a live count from the server clock. Only
     * the last case returns true, which asks onResume to keep ticking.
     */
    private boolean updateTimerText() {
        if (!useTimer()) {
            return false;
        }

        int duration = getIntent().getIntExtra(EXTRA_TEAM_DURATION, 0);
        // A non-zero duration is treated as final. For example, 600 seconds plus a 60 second
        // penalty becomes 660 and shows 11:00.
        if (duration != 0) {
            duration += getIntent().getIntExtra(EXTRA_TEAM_TIME_PENALTY, 0);
            mTimerText.setText(getDurationText(duration));
            return false;
        }
        long timeStarted = getIntent().getLongExtra(EXTRA_TEAM_START_TIME, 0);
        if (timeStarted == 0) {
            mTimerText.setText("00:00");
            return false;
        }
        // The finished and start times are in milliseconds. For example, a gap of 125000 ms
        // divides to 125 seconds and shows 02:05.
        long timeFinished = getIntent().getLongExtra(EXTRA_GAME_FINISHED_TIME, 0);
        if (timeFinished != 0) {
            mTimerText.setText(getDurationText((int) ((timeFinished - timeStarted) / 1000)));
            return false;
        }
        //noinspection ConstantConditions
        long timePassed = LfyMaster.getInstance().getGameManager().getCurrentServerTimeMillis() - timeStarted;
        // The elapsed time is measured against the game manager's server time rather than the
        // device clock. It is then truncated to whole seconds.
        mTimerText.setText(getDurationText((int) (timePassed / 1000)));
        return true;
    }

    @NonNull
    private String getDurationText(int durationSeconds) {
        sBuilder.setLength(0);
        // An hours field appears only from 3600 seconds on. For example, 3725 gives 01:, leaves
        // 125, then 02: and 05, making 01:02:05, while 125 alone gives 02:05.
        if (durationSeconds >= 3600) {
            sBuilder.append(String.format(Locale.US, "%02d:", durationSeconds / 3600));
            durationSeconds %= 3600;
        }
        sBuilder.append(String.format(Locale.US, "%02d:", durationSeconds / 60));
        durationSeconds %= 60;
        sBuilder.append(String.format(Locale.US, "%02d", durationSeconds));

        return sBuilder.toString();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The removal uses commitAllowingStateLoss because onDestroy can run after the state has
        // been saved. Any exception is only printed, so destruction still completes.
        if (mFragment != null) {
            try {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.remove(mFragment);
                transaction.commitAllowingStateLoss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void navUpInternal() {
        // FLAG_ACTIVITY_CLEAR_TOP returns to an existing parent instance and drops the activities
        // above it, instead of stacking a new parent.
        Intent upIntent = NavUtils.getParentActivityIntent(this);
        NavUtils.navigateUpTo(this, upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.scoreboard_menu, menu);
        return true;
    }
}
