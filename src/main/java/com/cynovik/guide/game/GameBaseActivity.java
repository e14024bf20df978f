/*
 * Runs one team's play through a treasure-hunt game as a base activity that subclasses extend with
 * map and UI hooks. restoreGame must run before the other game methods, because it sets the game,
 * team and progress fields they read. It also attaches a progress listener that writes progress to
 * SharedPreferences after each change, and subscribes to challenge result events from the event
 * bus. A found treasure leads to its challenges being shown one at a time as separate activities.
 * Their results come back as events, are recorded in GameProgress and, for online games, are
 * queued as persisted server requests. Finishing picks the winner and posts a handler message that
 * waits for the right moment before showing the finished dialog.
 */
package com.cynovik.guide.game;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;

import com.cynovik.guide.GuideApp;
import com.cynovik.guide.R;
import com.cynovik.guide.game.challenge.ChallengeBase;
import com.cynovik.guide.manager.EventUtil;
import com.cynovik.guide.manager.PersistedRequestsManager;
import com.cynovik.guide.model.GameProgress;
import com.cynovik.guide.util.EventBus;
import com.cynovik.guide.util.Log;
import com.cynovik.plist.util.PListArray;
import com.cynovik.plist.util.PListDict;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.Coordinate;
import com.cynovik.sdk.core.model.GameInterface;
import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.cynovik.sdk.core.model.game.Challenge;
import com.cynovik.sdk.core.model.game.ChallengeStation;
import com.cynovik.sdk.core.model.game.Coupon;
import com.cynovik.sdk.core.model.game.Team;
import com.cynovik.sdk.core.util.RequestUtil;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.observers.DisposableSingleObserver;

import java.io.File;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

@SuppressLint("HandlerLeak")
public abstract class GameBaseActivity extends AppCompatActivity {

    /**
     * Reward item name handed to GameProgress.useRewardItem once the server confirms an
     * invisibility request.
     */
    public static final String EXT_NAME_ELIXIR_INVISIBLE = "elixir_invisible";
    private static final String TAG = "GameBaseActivity";
    /**
     * Message code for mHandler, which reposts it to itself every 2000 ms until finishing is
     * allowed.
     */
    private static final int MESSAGE_FINISH_GAME = 3;
    private static final String STATUS_CODE_FINISHED = "FINISHED";
    private static final String PLIST_KEY_STATUS_CODE = "status_code";
    private static final String PLIST_KEY_TEAMS_INFO = "teams_info";
    /**
     * Server calls in flight. GameProgressObserver removes itself on success or error, so size()
     * is the number still pending, which the finish handler checks for online games.
     */
    private CompositeDisposable mServerRequests = new CompositeDisposable();
    private LfyMaster.LfyGameManager mGameManager;
    private GameInterface mGame;
    protected String mTeamId;
    private boolean mIsOrganizer = false;
    /**
     * All teams of the game keyed by team id, taken from the game in restoreGame. mMyTeam is the
     * entry for mTeamId.
     */
    protected Map<String, Team> mTeams;
    protected Team mMyTeam;
    /**
     * Index into mLastOpenTreasure's challenges of the challenge being shown. -1 means none, and
     * then challengeFinished records nothing.
     */
    private int mNextChallenge = -1;
    /**
     * Local flow state, kept apart from the GameProgress status. It is CHALLENGING while a
     * treasure's challenges run, PLAYING otherwise, and FINISHED once the finished dialog has been
     * shown.
     */
    private GameStatus mGameStatus = GameStatus.OTHER;
    /**
     * True between onResume and onPause. It decides whether a new coupon is shown at once or kept
     * in mNewCoupon.
     */
    private boolean mResumed = false;

    /**
     * Key of the stored progress preferences and the instance sent in server requests. For offline
     * games it is the game id parsed as an int.
     */
    protected int mGameInstanceId;
    private String mGameId;
    private String mGameLocale;
    protected GameProgress mGameProgress;
    /**
     * Treasure whose challenges are being played. Challenge start, result recording and
     * goBackToGame all work on it.
     */
    private ChallengeStation mLastOpenTreasure;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Checked first, because dispose on an already disposed composite is not needed.
        if (!mServerRequests.isDisposed()) {
            mServerRequests.dispose();
        }
        // mGameProgress is only set once restoreGame got past its early return. Only then was the
        // event listener subscribed and is there progress to save, using the same preferences key
        // as the listener.
        if (mGameProgress != null) {
            mEventListener.dispose();
            SharedPreferences pref = Settings.getGameProcessPref(this, String
                    .valueOf(mGameInstanceId));
            SharedPreferences.Editor editor = pref.edit();
            mGameProgress.storeProgress(editor);
            editor.apply();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the app's locale manager, so resources of this activity
        // resolve in the chosen language.
        super.attachBaseContext(GuideApp.localeManager.setLocale(newBase));
    }
    /**
     * Restore game state, online games need a non-zero game instance id
     *
     * @param game           Cynovik game for restoring latest progress, must not be null
     * @param gameInstanceId game instance id
     * @param statusCode     game status code, "FINISHED" finishes the game
     * @param teamId         team id to restore, checked for not null only, must not be null
     * @param isOrganizer    true if restored user is organizer
     * @param earnedScore    team earned score to restore
     * @param startTime      team start time to restore
     * @param duration       game team duration to restore
     * @return true if restored successfully
     */
    protected boolean restoreGame(GameInterface game, int gameInstanceId,
                               String statusCode, final String teamId,
                               boolean isOrganizer, int earnedScore, long startTime, int duration) {
        mGameManager = LfyMaster.getInstance().getGameManager();
        mTeamId = teamId;
        mIsOrganizer = isOrganizer;
        // Groups as (online game with instance id 0) or (no team id). An offline game with
        // instance 0 is accepted. On false, no game fields or progress are set.
        if (gameInstanceId == 0 && !game.isOffline() || mTeamId == null) {
            return false;
        }

        mGameId = game.getId();
        mGameLocale = game.getLocale();
        // An offline game's id must parse as an int, or Integer.parseInt throws
        // NumberFormatException here.
        mGameInstanceId = game.isOffline()?Integer.parseInt(mGameId):gameInstanceId;
        mGame = game;
        mTeams = mGame.getTeams();
        mMyTeam = mTeams.get(mTeamId);

        // Score, start time and duration from the caller apply only to online games. Offline games
        // keep what the game and stored progress hold.
        if (!mGame.isOffline()) {
            mMyTeam.setEarnedScore(earnedScore);
            mMyTeam.setStartTime(startTime);
            mMyTeam.setDuration(duration);
        }

        SharedPreferences pref = Settings.getGameProcessPref(this, String
                .valueOf(mGameInstanceId));
        // Progress is read from the preferences keyed by the instance id, the same key used by
        // storeProgress and onDestroy.
        mGameProgress = GameProgress.restoreProgress(mGame, mMyTeam, pref);
        mLastOpenTreasure = mGameProgress.getLastOpenedTreasure();
        // A team without a start time from the caller or its stored progress starts now.
        mMyTeam.setStartTime(LfyMaster.getInstance().getGameManager().getCurrentServerTimeMillis());
        mGameStatus = GameStatus.PLAYING;
        // Each callback writes the whole progress to the preferences, so the stored copy follows
        // every change and not only the save in onDestroy.
        mGameProgress.addGameProgressChangeListener(new GameProgress.GameProgressChangeListener() {

            private void storeProgress() {
                SharedPreferences pref = Settings.getGameProcessPref(GameBaseActivity.this, String
                        .valueOf(mGameInstanceId));
                SharedPreferences.Editor editor = pref.edit();
                mGameProgress.storeProgress(editor);
                editor.apply();
            }

            @Override
            public void onTreasureFound(GameProgress progress) {
                storeProgress();
            }

            @Override
            public void onTreasureOpened(GameProgress progress) {
                storeProgress();
            }

            @Override
            public void onChallengeFinished(GameProgress progress) {
                storeProgress();
            }

            @Override
            public void onTreasureFoundSent(GameProgress progress) {
                storeProgress();
            }

            @Override
            public void onNewCouponEarned(Coupon newCoupon) {
                storeProgress();
                // The coupon is stored before the subclass-facing handler runs, and that handler
                // may defer showing it while the activity is paused.
                GameBaseActivity.this.onNewCouponEarned(newCoupon);
            }

            @Override
            public void onGameStatusChanged(GameProgress progress, GameProgress.GameStatus previousStatus) {
                // This callback runs the subclass hook before storing, whereas the reward item
                // callback stores first.
                GameBaseActivity.this.onGameStatusChanged();
                storeProgress();
            }

            @Override
            public void onRewardItemNumberChanged(GameProgress progress, String name) {
                storeProgress();
                GameBaseActivity.this.onRewardItemNumberChanged();
            }

            @Override
            public void onGameFinished(GameProgress progress, String winnerList) {
                mMyTeam.setFinished(true);
                // mark the guide in the catalog as finished
                final LfyCatalogItem catalogItem = LfyMaster.getInstance().getCatalogManager()
                        .findGuideById(mGameId);
                if (catalogItem != null) {
                    catalogItem.gameFinished();
                }
                storeProgress();
            }
        });
        if (StringUtils.equals(statusCode, GameBaseActivity.STATUS_CODE_FINISHED)) {
            // Runs after the listener above is attached, so the team and the catalog guide are
            // marked finished. The queued message is handled later on the main thread.
            finishGame();
        }
        // Subscribed last, since onNext reads mLastOpenTreasure, mGame and mNextChallenge. Events
        // are delivered on the main thread, and the listener is disposed in onDestroy.
        EventBus.getInstance().subscribeFor(ChallengeBase.ChallengeResultEvent.class)
                .observeOn(AndroidSchedulers.mainThread()).subscribe(mEventListener);
        return true;
    }

    /**
     * Use 1 potion to hide current team position, try 3 times in case of no network
     */
    protected void hideMyPosition() {
        // Offline games send nothing, so no potion is used here.
        if (!mGame.isOffline()) {
            mServerRequests.add(RequestUtil.retrySingle(
                    mGameManager.useElixirInvisible(
                            mTeamId, mGameInstanceId), 3)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(new GameProgressObserver<Boolean>() {

                        @Override
                        public void onSuccess(Boolean value) {
                            // Calls super first so the request leaves mServerRequests. The potion
                            // is used only after the server answers true or false; on error
                            // nothing is used.
                            super.onSuccess(value);
                            mGameProgress.useRewardItem(EXT_NAME_ELIXIR_INVISIBLE);
                        }
                    }));
        }
    }

    /**
     * Stop game: offline games finish locally, otherwise send stop request. Try 3 times in case of no network
     */
    protected void endGame() {
        // Offline games finish locally at once. Online, the observer only tracks the stop request;
        // finishing locally then happens elsewhere, such as in refreshTeams when the server
        // reports status FINISHED.
        if (mGame.isOffline()) {
            finishGame();
        } else {
            mServerRequests.add(RequestUtil.retrySingle(
                    mGameManager.stopGameInstance(mTeamId, mGameInstanceId), 3)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(new GameProgressObserver<Boolean>()));
        }
    }

    private void finishGame() {
        // The subclass hook runs before the winner is computed and before the progress is
        // finished.
        onGameGoingToFinish();
        // Holds the winner's name, with tied teams appended as ", name". It is cleared whenever a
        // better team is found.
        final StringBuilder builder = new StringBuilder();
        Team winner = null;
        // Iteration order of the map values decides which team is the first candidate and the
        // order of tied names.
        for (Team t : mTeams.values()) {
            if (winner == null) {
                // if t haven't submitted score then skip
                if (mGame.useTimer() && t.getDuration() == 0) {
                    continue;
                }
                winner = t;
                builder.setLength(0);
                builder.append(t.getName());
            } else {
                // After the subtraction, score1 is positive exactly when t beats the current
                // winner, and 0 on a tie.
                int score1, score2;
                // if t haven't submitted score then skip
                if (mGame.useTimer()) {
                    if (t.getDuration() == 0) {
                        continue;
                    }
                    // Lower time plus penalty wins. Example: winner 300 + 60 = 360, t 340 + 0 =
                    // 340, score1 = 20 > 0, so t becomes the winner.
                    score1 = winner.getDuration() + winner.getTimePenalty();
                    score2 = t.getDuration() + t.getTimePenalty();
                } else {
                    // Higher score wins. Example: t 50, winner 40, score1 = 10 > 0, so t becomes
                    // the winner; at 40 vs 40, t's name is appended.
                    score1 = t.getScore();
                    score2 = winner.getScore();
                }
                score1 -= score2;
                if (score1 > 0) {
                    builder.setLength(0);
                    winner = t;
                    builder.append(t.getName());
                } else if (score1 == 0) {
                    builder.append(", ");
                    builder.append(t.getName());
                }
            }
        }
        // If no team qualified (every duration 0 in timer mode), an empty winner string is passed.
        mGameProgress.finishGame(builder.toString());
        // The finished dialog is shown later by mHandler, not here.
        mHandler.sendEmptyMessage(MESSAGE_FINISH_GAME);
    }

    abstract protected void onGameGoingToFinish();

    /**
     * Info about challenge event has finished
     *
     * @param result ChallengeResult from event
     */
    protected void challengeFinished(final ChallengeBase.ChallengeResult result) {
        // Nothing is recorded after goBackToGame has reset the index to -1, but the treasure
        // status event below is still posted.
        if (mNextChallenge >= 0) {
            final Challenge[] challenges = mLastOpenTreasure.getChallenges();
            // The result is recorded locally first. Online games also queue a persisted request
            // carrying the team's current score and position.
            mGameProgress.challengeFinished(mLastOpenTreasure, mNextChallenge, result.correct);
            if (!mGame.isOffline()) {
                final PersistedRequestsManager manager = PersistedRequestsManager.getInstance();
                manager.addRequest(new ChallengeResultRequest(mGameInstanceId,
                        mMyTeam.getId(), mMyTeam.getEarnedScore(), mMyTeam.getPosition(),
                        challenges[mNextChallenge].getId(), result.correct, result.uploadedImage,
                        result.uploadedVideo, challenges[mNextChallenge].getScore(),
                        result.description, result.hintUsed ? challenges[mNextChallenge]
                        .getTimePenaltyForHint() : 0));
            }
            EventUtil.logChallengeCompleted(this, getGameId(), mGame.isIndoor() ? EventUtil
                    .GuideType.INDOOR : EventUtil.GuideType.OUTDOOR, mGame.isOffline(),
                    String.valueOf(mGameInstanceId), challenges[mNextChallenge].getId(), mTeamId,
                    result.correct);
        }
        // Posts the current status of the open treasure so the treasure screen can refresh after
        // every result.
        EventBus.getInstance().post(new TreasureFoundActivity.TreasureStatusEvent
                (mLastOpenTreasure, getTreasureStatus(mLastOpenTreasure.getId())));
    }

    /**
     * Turns an underscore-separated name into capitalised words joined together, for example
     * "photo_quiz" into "PhotoQuiz". A leading or doubled underscore, or empty input, yields an
     * empty segment that substring(0, 1) rejects with an exception.
     */
    public static String convertToClassName(String input) {
        final String[] strings = input.split("_");
        final StringBuilder builder = new StringBuilder();
        for (String str : strings) {
            builder.append(str.substring(0, 1).toUpperCase());
            builder.append(str.substring(1));
        }
        return builder.toString();
    }

    /**
     * Start Challenge for treasure @mLastOpenTreasure, continuing at the next challenge index
     * stored in its status; all challenges are shown read-only when they are done or the game is
     * no longer in progress
     */
    protected void startChallengeForTreasure() {
        // A null status means the treasure is not marked as found in the progress.
        String tId = mLastOpenTreasure.getId();
        GameProgress.TreasureStatus status = mGameProgress.getTreasureStatus(tId);
        if (status != null && mGameProgress.getGameStatus() == GameProgress.GameStatus.GAME_IN_PROGRESS) {
            mNextChallenge = status.getNextChallengeIndex();
            // Example: with 3 challenges and a stored next index of 3, every challenge is done, so
            // all are replayed read-only from index 0.
            if (mNextChallenge == mLastOpenTreasure.getChallenges().length) {
                mNextChallenge = 0;
                startNextChallenge(true);
            } else {
                startNextChallenge(false);
            }
        } else if (mGameProgress.getGameStatus() != GameProgress.GameStatus.GAME_IN_PROGRESS) {
            mNextChallenge = 0;
            startNextChallenge(true);
        } else if (mGame.isIndoor()) {
            goBackToGame();
        }
    }

    /**
     * Function should be called when team have finished last challenge: update duration, send
     * team finished request in case of online game and log the event
     */
    protected void teamFinished() {
        mGameProgress.setGameStatus(GameProgress.GameStatus.TEAM_FINISHED);
        mMyTeam.setFinished(true);
        // A start time of 0 leaves the duration unchanged. Example: start 1,000,000 ms, server
        // time 1,125,500 ms gives 125 s, as integer division drops the remainder.
        if (mMyTeam.getStartTime() != 0) {
            int time;
            time = (int) ((LfyMaster.getInstance().getGameManager()
                    .getCurrentServerTimeMillis() - mMyTeam.getStartTime()) / 1000);
            mMyTeam.setDuration(time);
        }
        if (!mGame.isOffline()) {
            final PersistedRequestsManager manager = PersistedRequestsManager.getInstance();
            // Queued in the persisted request manager rather than sent here, unlike the requests
            // tracked in mServerRequests.
            manager.addRequest(new TeamFinishedRequest(mTeamId, mGameInstanceId));
        }
        EventUtil.logGameFinished(this, mGameId, mGame.isIndoor() ? EventUtil.GuideType.INDOOR :
                EventUtil.GuideType.OUTDOOR, mGame.isOffline(), String.valueOf(mGameInstanceId),
                mTeamId);
    }

    protected abstract boolean hasMoreTreasures();

    /**
     * Start Next Challenge
     *
     * @param readOnly is start challenge in readonly mode, if true then will only show if challenge
     *                 was answered correctly or incorrectly
     */
    private void startNextChallenge(final boolean readOnly) {
        String tId = mLastOpenTreasure.getId();
        GameProgress.TreasureStatus status = mGameProgress.getTreasureStatus(tId);
        Challenge[] challenges = mLastOpenTreasure.getChallenges();
        // Past the last challenge, indoor games go back to the game. Outdoors no activity is
        // started.
        if (mNextChallenge >= challenges.length) {
            if (mGame.isIndoor()) {
                goBackToGame();
            }
            return;
        }
        final Intent intent = new Intent(this, ChallengeBase.class);
        // In read-only mode the stored result of this challenge is passed, or false when the
        // treasure has no status.
        if (readOnly) {
            intent.putExtra(ChallengeBase.INTENT_READONLY, true);
            intent.putExtra(ChallengeBase.CHALLENGE_RESULT,
                    status != null && status.getChallengeResult(mNextChallenge));
        }
        intent.putExtra("com.cynovik.treasurehunt.TREASURE_ID", mLastOpenTreasure.getId());
        intent.putExtra(ChallengeBase.INTENT_CHALLENGE_ID, challenges[mNextChallenge].getId());
        intent.putExtra(ChallengeBase.INTENT_CHALLENGE_TYPE, challenges[mNextChallenge]
                .getChallengeName());
        intent.putExtra(ChallengeBase.INTENT_CHALLENGE_PARAMETER, challenges[mNextChallenge]
                .getChallengeParameter());

        // The challenge activity receives the class name of the challenge type in the challenge
        // package, for example "photo_quiz" leading to "...challenge.PhotoQuiz".
        final String challengeClassName = "com.cynovik.guide.game.challenge." +
                convertToClassName(challenges[mNextChallenge].getChallengeName());
        intent.putExtra(ChallengeBase.INTENT_FRAGMENT, challengeClassName);
        // Counts the current challenge too. Example: 3 challenges at index 1 gives 2.
        intent.putExtra(ChallengeBase.INTENT_CHALLENGES_LEFT, (challenges.length - mNextChallenge));
        intent.putExtra("com.cynovik.treasurehunt.GAME_INSTANCE_ID", mGameInstanceId);
        intent.putExtra("com.cynovik.treasurehunt.GAME_ID", mGameId);
        intent.putExtra("com.cynovik.treasurehunt.GAME_LOCALE", mGameLocale);
        intent.putExtra("com.cynovik.treasurehunt.CHALLENGE_SCORE", challenges[mNextChallenge].getScore());
        intent.putExtra("com.cynovik.treasurehunt.CHALLENGE_TIME_PENALTY", challenges[mNextChallenge]
                .getTimePenaltyForHint());
        intent.putExtra("com.cynovik.guide.intent.CHALLENGE_TEMPLATE", challenges[mNextChallenge]
                .getChallengeTemplate());

        startActivity(intent);
    }

    /**
     * Go back to the game when treasure search has finished, send treasure found request if not
     * sent yet
     */
    protected void goBackToGame() {
        // With no open treasure nothing changes, not even mNextChallenge.
        if (mLastOpenTreasure == null) {
            return;
        }
        GameProgress.TreasureStatus status = mGameProgress.getTreasureStatus(mLastOpenTreasure.getId());
        // Reset so that any later result event is not recorded against this treasure.
        mNextChallenge = -1;
        // Runs only while the status reports the treasure as not yet sent, and ends with
        // treasureFoundSentToServer. Without a status, no request is queued and the team is not
        // finished.
        if (status != null && !status.isTreasureFoundSent()) {
            if (!mGame.isOffline()) {
                final PersistedRequestsManager manager = PersistedRequestsManager.getInstance();
                manager.addRequest(new TreasureFoundRequest(mGame.isIndoor(), mGameInstanceId,
                        mMyTeam.getId(), mMyTeam.getEarnedScore(), mMyTeam.getPosition(),
                        mLastOpenTreasure.getId(), mLastOpenTreasure.getScore(),
                        mLastOpenTreasure.getTitle()));
            }
            // The treasure found request is queued before teamFinished queues the team finished
            // request.
            if (!hasMoreTreasures()) {
                teamFinished();
            }
            mGameProgress.treasureFoundSentToServer(mLastOpenTreasure);
        }
        checkCoupons();
        // Returning to PLAYING lets a pending finish message in mHandler go ahead.
        mGameStatus = GameStatus.PLAYING;
        // The status passed to the hook may be null.
        onTreasureChallengeFinished(status);
    }


    /**
     * Let the game progress check for earned coupons
     */
    protected void checkCoupons() {
        // Guarded because it can be called before restoreGame has set the progress.
        if (mGameProgress != null) {
            mGameProgress.checkCoupons();
        }
    }

    abstract protected void onTreasureChallengeFinished(GameProgress.TreasureStatus status);
    abstract protected void onGameFinished();
    abstract protected void onGameStatusChanged();
    abstract protected void onRewardItemNumberChanged();

    /**
     * While paused, the coupon waits in mNewCoupon and only the most recent one is kept. onResume
     * calls back in to show it.
     */
    void onNewCouponEarned(Coupon coupon) {
        if (mResumed) {
            // Cleared before starting the coupon screen, so a later onResume does not show the
            // same coupon again.
            mNewCoupon = null;
            startActivity(new Intent(this, CouponActivity.class).putExtra(CouponActivity.EXTRA_COUPON, coupon));
        } else {
            mNewCoupon = coupon;
        }
    }
    private Coupon mNewCoupon;

    @Override
    protected void onResume() {
        super.onResume();
        // Set before the replay, so the deferred coupon takes the show-now branch.
        mResumed = true;
        if (mNewCoupon != null) {
            onNewCouponEarned(mNewCoupon);
        }
    }

    @Override
    protected void onPause() {
        // Set before super.onPause, so coupons earned from here on are deferred.
        mResumed = false;
        super.onPause();

    }

    protected abstract void onTeamsUpdated();

    protected String getWinner() {
        return mGameProgress.getWinner();
    }

    protected boolean canUseRewardItem(String name) {
        return mGameProgress.canUseRewardItem(name);
    }

    protected int getInvisiblePotionNumber() {
        return mGameProgress.getInvisiblePotionNumber();
    }

    protected boolean isOrganizer() {
        return mIsOrganizer;
    }

    /**
     * Anything but GAME_OVER counts as running, including TEAM_FINISHED.
     */
    protected boolean isGameRunning() {
        return mGameProgress.getGameStatus() != GameProgress.GameStatus.GAME_OVER;
    }

    /**
     * The local flow status, not the GameProgress status returned by getGameProgressStatus.
     */
    protected GameStatus getGameStatus() {
        return mGameStatus;
    }

    protected GameProgress.GameStatus getGameProgressStatus() {
        return mGameProgress.getGameStatus();
    }

    public GameProgress getGameProgress() {
        return mGameProgress;
    }

    protected String getGameId() {
        return mGameId;
    }

    protected String getGameLocale() {
        return mGameLocale;
    }

    protected GameProgress.TreasureStatus getTreasureStatus(String tId) {
        return mGameProgress.getTreasureStatus(tId);
    }

    protected int getScore() {
        return mMyTeam.getScore();
    }

    /**
     * Update Team position in mMyTeam mainly for request sent to server
     *
     * @param coord: new coordinate of position
     */
    protected void updateTeamPosition(Coordinate coord) {
        // The new position is read when later challenge result and treasure found requests are
        // built.
        mMyTeam.setPosition(coord);
    }

    /**
     * set last open treasure in mLastOpenTreasure and mark it as opened in the game progress
     *
     * @param treasure: new treasure to open
     */
    protected void setLastOpenTreasure(ChallengeStation treasure) {
        mLastOpenTreasure = treasure;
        // Marking the treasure as opened goes through GameProgress, whose listener stores the
        // progress.
        mGameProgress.treasureOpened(mLastOpenTreasure);
    }

    protected ChallengeStation getLastOpenTreasure() {
        return mLastOpenTreasure;
    }

    /**
     * Check if a treasure is able to open, return true if treasure can be open
     *
     * @param treasure found treasure
     * @return true if can open treasure, false if not
     */
    protected boolean treasureFound(ChallengeStation treasure) {
        // A treasure is accepted only if it has no status yet and the game is in progress, so each
        // treasure starts its challenges once.
        if (mGameProgress.getTreasureStatus(treasure.getId()) == null &&
                mGameProgress.getGameStatus() == GameProgress.GameStatus.GAME_IN_PROGRESS) {
            // CHALLENGING keeps the finish handler waiting until goBackToGame sets PLAYING again.
            mGameStatus = GameStatus.CHALLENGING;
            mNextChallenge = 0;
            mGameProgress.treasureFound(treasure);
            return true;
        }
        return false;
    }

    protected boolean isTreasureFound(ChallengeStation treasure) {
        return mGameProgress.getTreasureStatus(treasure.getId()) != null;
    }

    /**
     * update list of teams with latest status of teams
     *
     * @param data: array containing teams information
     */
    private void updateTeams(PListArray data) {
        // The game updates its team objects from the array, given my team's id, and then the
        // subclass redraws them.
        mGame.updateTeams(data, mMyTeam.getId());
        onTeamsUpdated();
    }

    protected void refreshTeams(PListDict dict) {
        if (dict != null) {
            updateTeams(dict.getConfigurationArray(GameBaseActivity.PLIST_KEY_TEAMS_INFO));
            // Finishes only while the progress is not GAME_OVER. Once it is, later refreshes that
            // still carry FINISHED are ignored.
            if (mGameProgress.getGameStatus() != GameProgress.GameStatus.GAME_OVER &&
                    dict.getConfiguration(PLIST_KEY_STATUS_CODE).getValue()
                            .equals(GameBaseActivity.STATUS_CODE_FINISHED)) {
                finishGame();
            }
        }
    }

    public enum GameStatus {
        PLAYING, CHALLENGING, OTHER, FINISHED
    }

    /**
     * Created as an activity field, so it uses the looper of the thread that builds the activity
     * and handles messages on it.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Stops handling, and so stops reposting, once the activity is finishing.
            if (!isFinishing() && msg.what == MESSAGE_FINISH_GAME) {
                // Already finished: it only logs, so the finished dialog and onGameFinished run
                // once.
                if (mGameStatus == GameStatus.FINISHED) {
                    Log.e(TAG, "GAME HAS FINISHED");
                } else if (mGameStatus != GameStatus.PLAYING) {
                    Log.i(TAG, "Game status is not playing: " + String.valueOf(mGameStatus));
                    mHandler.sendEmptyMessageDelayed(MESSAGE_FINISH_GAME, 2000);
                } else if (!mGame.isOffline() && mServerRequests.size() != 0) {
                    Log.i(TAG, "Challenge Result is not empty.");
                    showDialog(R.id.dialog_waiting_finishing);
                    mHandler.sendEmptyMessageDelayed(MESSAGE_FINISH_GAME, 2000);
                } else {
                    // The status is set to FINISHED before the dialog and hook, so a repeated
                    // message only logs.
                    removeDialog(R.id.dialog_waiting_finishing);
                    mGameStatus = GameStatus.FINISHED;
                    showDialog(R.id.dialog_game_finished);
                    onGameFinished();
                }
            }
        }
    };

    /**
     * Removes itself from mServerRequests when done. CompositeDisposable.remove also disposes it.
     */
    class GameProgressObserver<T> extends DisposableSingleObserver<T> {

        @Override
        public void onSuccess(T value) {
            mServerRequests.remove(this);
        }

        @Override
        public void onError(Throwable e) {
            mServerRequests.remove(this);
        }
    }

    private DisposableObserver<ChallengeBase.ChallengeResultEvent> mEventListener = new
            DisposableObserver<ChallengeBase.ChallengeResultEvent>() {

                // Completion and errors of the event stream are ignored.
                @Override
                public void onComplete() {
                }

                @Override
                public void onError(Throwable e) {
                }

                @Override
                public void onNext(ChallengeBase.ChallengeResultEvent challengeResultEvent) {
                    // Read-only review: move to the next challenge and show it read-only,
                    // recording nothing.
                    if (challengeResultEvent.continueChallenge && challengeResultEvent.readOnly) {
                        mNextChallenge++;
                        startNextChallenge(true);
                        return;
                    }
                    // The result is recorded before the index advances, because challengeFinished
                    // reads mNextChallenge to pick the challenge.
                    if (challengeResultEvent.result != null &&
                            !challengeResultEvent.readOnly) {
                        GameBaseActivity.this.challengeFinished(challengeResultEvent.result);
                        mNextChallenge++;
                    }
                    // Continuing starts the next challenge, which goes back to the game indoors
                    // when past the end. Otherwise only indoor games go back here.
                    if (challengeResultEvent.continueChallenge) {
                        startNextChallenge(false);
                    } else if (mGame.isIndoor()) {
                        GameBaseActivity.this.goBackToGame();
                    }
                }
            };

    public static class TeamFinishedRequest implements PersistedRequestsManager.RequestBuilder<Boolean> {

        private static final long serialVersionUID = -7169393387328926183L;
        /**
         * The time is taken when the request is created, so the server gets when the team
         * finished, not when the queued request is built.
         */
        private long teamFinishedTime = LfyMaster.getInstance().getGameManager()
                .getCurrentServerTimeMillis();
        private String teamId;
        private int gameInstanceId;

        public TeamFinishedRequest(String teamId, int gameInstanceId) {
            this.teamId = teamId;
            this.gameInstanceId = gameInstanceId;
        }

        @Override
        public Single<Boolean> build() {
            return LfyMaster.getInstance().getGameManager().sendTeamFinished(teamFinishedTime, teamId,
                    gameInstanceId);
        }
    }

    public static class TreasureFoundRequest implements PersistedRequestsManager
            .RequestBuilder<PListDict> {
        private static final long serialVersionUID = -6827443669036021673L;
        /**
         * Taken at creation, like the team finished time, so a late send still carries the time of
         * finding.
         */
        private long treasureFoundTime = LfyMaster.getInstance().getGameManager()
                .getCurrentServerTimeMillis();
        private final boolean isIndoor;

        private final int gameInstanceId;

        private final String teamId;

        private final int teamScore;

        private final Coordinate teamPosition;

        private final String treasureId;

        private final int scoreEarned;

        private final String description;

        public TreasureFoundRequest(boolean isIndoor, int gameInstanceId, String teamId, int teamScore,
                                    Coordinate teamPosition, String treasureId, int scoreEarned,
                                    String description) {
            this.isIndoor = isIndoor;
            this.gameInstanceId = gameInstanceId;
            this.teamId = teamId;
            this.teamScore = teamScore;
            this.teamPosition = teamPosition;
            this.treasureId = treasureId;
            this.scoreEarned = scoreEarned;
            this.description = description;
        }

        @Override
        public Single<PListDict> build() {
            return LfyMaster.getInstance().getGameManager()
                    .sendTreasureFound(treasureFoundTime, isIndoor, gameInstanceId, teamId,
                            teamScore, teamPosition, treasureId, scoreEarned, description);
        }
    }

    public static class ChallengeResultRequest implements PersistedRequestsManager.RequestBuilder<Boolean> {
        private static final long serialVersionUID = 5573784796654975781L;
        private final int gameInstanceId;

        private final String teamId;

        private final int teamScore;

        private final Coordinate teamPosition;

        private final String challengeId;

        private final boolean challengeResult;

        /**
         * Only the File references are kept. The files are read when build() sends the request.
         */
        private final File uploadedImage;

        private final File uploadedVideo;

        private final int scoreEarned;

        private final String description;

        private final int timePenalty;

        public ChallengeResultRequest(int gameInstance, String teamId, int teamScore, Coordinate teamPosition,
                                      String challengeId, boolean result, File image, File video,
                                      int score, String description, int timePenalty) {
            gameInstanceId = gameInstance;
            this.teamId = teamId;
            this.teamScore = teamScore;
            this.teamPosition = teamPosition;
            this.challengeId = challengeId;
            this.challengeResult = result;
            this.uploadedImage = image;
            this.uploadedVideo = video;
            this.scoreEarned = score;
            this.description = description;
            this.timePenalty = timePenalty;
        }

        @Override
        public Single<Boolean> build() {
            // Builds the call from the values captured in the constructor, so the request reflects
            // the team's score and position at the time of the result.
            return LfyMaster.getInstance().getGameManager().sendChallengeResult(gameInstanceId,
                    teamId, teamScore, teamPosition, challengeId, challengeResult, uploadedImage,
                    uploadedVideo, scoreEarned, description, timePenalty);
        }
    }
}
