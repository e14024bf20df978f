/*
 * Tracks one team's progress through a treasure game and saves it to SharedPreferences. Found
 * treasures map to a TreasureStatus that records each challenge's pass or fail result. Separate
 * counters hold the reward items, and earned coupons are derived from the found-treasure count and
 * the team score. Each mutator updates this state, and sometimes the Team's score, before
 * notifying the registered listeners. storeProgress writes everything to an editor, and the static
 * restoreProgress rebuilds an instance from the same keys, recomputing coupons instead of reading
 * them.
 */
package com.cynovik.guide.model;

import android.content.SharedPreferences;

import com.crashlytics.android.Crashlytics;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.GameInterface;
import com.cynovik.sdk.core.model.game.Challenge;
import com.cynovik.sdk.core.model.game.ChallengeStation;
import com.cynovik.sdk.core.model.game.Coupon;
import com.cynovik.sdk.core.model.game.Team;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class GameProgress {

    /**
     * The two reward item names that canUseRewardItem, addRewardItem and useRewardItem recognise;
     * any other name is never counted.
     */
    public static final String EXT_NAME_ELIXIR_INVISIBLE = "elixir_invisible";
    public static final String EXT_NAME_EXTRA_TREASURE = "extra_treasure";

    public enum GameStatus {
        GAME_IN_PROGRESS,
        TEAM_FINISHED,
        GAME_OVER
    }

    private static final String TAG = GameProgress.class.getName();

    private static final String STORED_PROGRESS_TEAM_SCORE = "STORED_PROGRESS_TEAM_SCORE";
    private static final String STORED_PROGRESS_TEAM_SCORE_ADJUSTMENT = "STORED_PROGRESS_TEAM_SCORE_ADJUSTMENT";
    private static final String STORED_PROGRESS_TEAM_START_TIME = "STORED_PROGRESS_TEAM_START_TIME";
    private static final String STORED_PROGRESS_TEAM_DURATION = "STORED_PROGRESS_TEAM_DURATION";
    private static final String STORED_PROGRESS_FOUND_TREASURES = "STORED_PROGRESS_FOUND_TREASURES";
    private static final String STORED_PROGRESS_OPENED_TREASURE = "STORED_PROGRESS_OPENED_TREASURE";
    private static final String STORED_PROGRESS_INVISIBLE_POTION = "STORED_PROGRESS_INVISIBLE_POTION";
    private static final String STORED_PROGRESS_EXTRA_TREASURE = "STORED_PROGRESS_EXTRA_TREASURE";
    private static final String STORED_PROGRESS_GAME_STATUS = "STORED_PROGRESS_GAME_STATUS";
    private static final String STORED_PROGRESS_WINNER = "STORED_PROGRESS_WINNER";
    private static final String STORED_PROGRESS_FINISH_TIME = "STORED_PROGRESS_FINISH_TIME";

    /**
     * Per-treasure record of challenge outcomes, kept as a bitmask where bit i is set when
     * challenge i was passed. Only indices 0 to 63 get distinct bits in the long.
     */
    public static class TreasureStatus {
        /**
         * Each key is formatted with the treasure id, so every found treasure gets its own set of
         * preference entries.
         */
        private static final String STORED_PROGRESS_CHALLENGE_RESULT = "CHALLENGE_RESULT_%s";
        private static final String STORED_PROGRESS_NEXT_CHALLENGE = "LAST_CHALLENGE_%s";
        private static final String STORED_PROGRESS_TREASURE_FOUND_SENT = "TREASURE_FOUND_SENT_%s";

        private ChallengeStation mTreasure;
        private long mChallengeResult = 0L;
        private int mNextChallenge = 0;
        private boolean mTreasureFoundSent;

        public TreasureStatus(ChallengeStation treasure) {
            this(treasure, 0L, 0, false);
        }

        private TreasureStatus(ChallengeStation treasure, long challengeResult, int nextChallenge, boolean treasureFoundSent) {
            mTreasure = treasure;
            mChallengeResult = challengeResult;
            mNextChallenge = nextChallenge;
            mTreasureFoundSent = treasureFoundSent;
        }

        /**
         * Sets or clears the challenge's bit and moves the next index to challengeNumber + 1, even
         * if that is lower than before. For example, finishing challenge 2 and then challenge 0
         * leaves the next index at 1.
         */
        void setChallengeResult(int challengeNumber, boolean result) {
            long pos = 1L << challengeNumber;
            if (result) {
                mChallengeResult |= pos;
            } else {
                mChallengeResult &= ~pos;
            }
            mNextChallenge = challengeNumber + 1;
        }

        public boolean getChallengeResult(int challengeNumber) {
            return (mChallengeResult & (1L << challengeNumber)) != 0;
        }

        public int getNextChallengeIndex() {
            return mNextChallenge;
        }

        public ChallengeStation getTreasure() {
            return mTreasure;
        }

        public boolean isTreasureFoundSent() {
            return mTreasureFoundSent;
        }

        /**
         * Adds the treasure's base score to the scores of passed challenges below the next index.
         * Example: treasure 10, challenge scores 5, 7, 3, mask 0b101, next index 3 gives 10 + 5 +
         * 3 = 18. Set bits at or above the next index are ignored.
         */
        public int getTotalScore() {
            int score = mTreasure.getScore();
            for (int i = 0; i < mNextChallenge; i += 1) {
                if (getChallengeResult(i)) {
                    score += mTreasure.getChallenges()[i].getScore();
                }
            }
            return score;
        }

        /**
         * Counts the set bits below the next index, using the same range as getTotalScore.
         */
        public int getSolvedChallengeNumber() {
            int count = 0;
            for (int i = 0; i < mNextChallenge; i += 1) {
                if (getChallengeResult(i)) {
                    count += 1;
                }
            }
            return count;
        }

        void treasureFoundSentToServer() {
            mTreasureFoundSent = true;
        }

        /**
         * Only puts values on the caller's editor; nothing is persisted until the caller applies
         * or commits it.
         */
        void storeProgress(SharedPreferences.Editor editor) {
            editor.putLong(getChallengeResultKey(mTreasure.getId()), mChallengeResult);
            editor.putInt(getNextChallengeKey(mTreasure.getId()), mNextChallenge);
            editor.putBoolean(getTreasureFoundSentKey(mTreasure.getId()), mTreasureFoundSent);
        }

        /**
         * The sent flag defaults to true when no stored entry exists, so a restored treasure
         * without that key counts as already reported.
         */
        static TreasureStatus restoreProgress(ChallengeStation treasure, SharedPreferences preferences) {
            return new TreasureStatus(treasure,
                    preferences.getLong(getChallengeResultKey(treasure.getId()), 0L),
                    preferences.getInt(getNextChallengeKey(treasure.getId()), 0),
                    preferences.getBoolean(getTreasureFoundSentKey(treasure.getId()), true));
        }

        private static String getChallengeResultKey(String id) {
            return String.format(STORED_PROGRESS_CHALLENGE_RESULT, id);
        }
        private static String getNextChallengeKey(String id) {
            return String.format(STORED_PROGRESS_NEXT_CHALLENGE, id);
        }
        private static String getTreasureFoundSentKey(String id) {
            return String.format(STORED_PROGRESS_TREASURE_FOUND_SENT, id);
        }
     }

    private GameInterface mGame;
    private Team mMyTeam;

    /**
     * Stored and restored by ordinal, so reordering GameStatus would change the meaning of saved
     * values.
     */
    private GameStatus mGameStatus = GameStatus.GAME_IN_PROGRESS;
    private String mWinner;
    private long mGameFinishTime;

    private int mInvisiblePotionNumber = 0;
    private int mExtraTreasureNumber = 0;

    // LinkedHashMap keeps entries in insertion order
    private Map<String, Coupon> mEarnedCoupons = new LinkedHashMap<>();
    /**
     * Keyed by treasure id. Its order is kept across a save and restore through the indexed id
     * keys that storeProgress writes.
     */
    private Map<String, TreasureStatus> mFoundTreasures = new LinkedHashMap<>();
    private ChallengeStation mLastOpenTreasure;

    /**
     * Because this is a HashSet, the same listener is notified once and notification order is
     * unspecified. A listener that adds or removes listeners during a callback would disturb the
     * iteration.
     */
    private HashSet<GameProgressChangeListener> mGameProgressChangeListeners = new HashSet<>();

    public interface GameProgressChangeListener {
        void onTreasureFound(GameProgress game);
        void onTreasureOpened(GameProgress game);
        void onChallengeFinished(GameProgress game);
        void onTreasureFoundSent(GameProgress game);
        void onGameFinished(GameProgress game, String winnerName);
        void onGameStatusChanged(GameProgress game, GameStatus previousStatus);
        void onRewardItemNumberChanged(GameProgress game, String extItemName);
        void onNewCouponEarned(Coupon coupon);
    }

    public GameProgress(GameInterface game, Team myTeam) {
        this.mGame = game;
        this.mMyTeam = myTeam;
    }

    /**
     * Listeners are told only on a real change, and they receive the previous status.
     */
    public void setGameStatus(GameStatus gameStatus) {
        if (mGameStatus != gameStatus) {
            GameStatus oldStatus = mGameStatus;
            mGameStatus = gameStatus;
            invokeOnGameStatusChanged(oldStatus);
        }
    }

    /**
     * Goes straight to GAME_OVER without firing onGameStatusChanged; only onGameFinished fires,
     * and only the first time. A blank winner name keeps any earlier winner, and the finish time
     * comes from the game manager's server clock.
     */
    public void finishGame(String winnerName) {
        if (mGameStatus != GameStatus.GAME_OVER) {
            mGameStatus = GameStatus.GAME_OVER;
            if (StringUtils.isNotBlank(winnerName)) mWinner = winnerName;
            mGameFinishTime = LfyMaster.getInstance().getGameManager().getCurrentServerTimeMillis();
            invokeOnGameFinished();
        }
    }

    public GameInterface getGame () {
        return mGame;
    }

    public String getTeamName() {
        return mMyTeam.getName();
    }

    public int getTeamScore() {
        return mMyTeam.getScore();
    }

    public String getWinner() {
        return mWinner;
    }

    public long getGameFinishTime() {
        return mGameFinishTime;
    }

    public GameStatus getGameStatus() {
        return mGameStatus;
    }

    /**
     * Repeated calls for an id already found are ignored. The first call marks the station
     * completed, adds its base score to the team, and notifies listeners.
     */
    public void treasureFound(ChallengeStation treasure) {
        if (!mFoundTreasures.containsKey(treasure.getId())) {
            treasure.setCompleted(true);
            mFoundTreasures.put(treasure.getId(), new TreasureStatus(treasure));
            mMyTeam.scoreEarned(treasure.getScore());
            invokeOnTreasureFound();
        }
    }

    /**
     * Records the treasure even if it was never found, and notifies every time, including repeats.
     */
    public void treasureOpened(ChallengeStation treasure) {
        mLastOpenTreasure = treasure;
        invokeOnTreasureOpened();
    }

    public ChallengeStation getLastOpenedTreasure() {
        return mLastOpenTreasure;
    }

    /**
     * Out-of-range indices are logged to Crashlytics and dropped. A treasure not yet found is
     * ignored with no notification. On success the challenge's score is added to the team, and any
     * reward item is credited before listeners hear about it. If the reward name is unsupported,
     * the exception thrown there skips the notification.
     */
    public void challengeFinished(ChallengeStation treasure, int challengeNumber, boolean result) {
        if (challengeNumber < 0 || challengeNumber >= treasure.getChallenges().length) {
            Crashlytics.log("invalid challenge index: " + challengeNumber + ", length: " + treasure.getChallenges().length +
                    ", treasure id: " + treasure.getId());
            return;
        }
        if (mFoundTreasures.containsKey(treasure.getId())) {
            mFoundTreasures.get(treasure.getId()).setChallengeResult(challengeNumber, result);
            if (result) {
                Challenge challenge = treasure.getChallenges()[challengeNumber];
                mMyTeam.scoreEarned(challenge.getScore());
                addRewardItem(challenge);
            }
            invokeOnChallengeFinished();
        }
    }

    public void treasureFoundSentToServer(ChallengeStation treasure) {
        if (mFoundTreasures.containsKey(treasure.getId())) {
            mFoundTreasures.get(treasure.getId()).treasureFoundSentToServer();
            invokeOnTreasureFoundSent();
        }
    }

    /**
     * Public entry that notifies listeners when a coupon is earned; the restore path calls the
     * silent variant instead.
     */
    public Coupon checkCoupons() {
        return checkCoupons(true);
    }

    /**
     * Every unearned coupon whose requirement is met is recorded, but only the last one is
     * returned and announced. For example, if two coupons qualify in one call, both are stored and
     * only the second is notified. TREASURE coupons compare the found-treasure count, SCORE
     * coupons compare the team score, and other types are never earned. A null coupon list returns
     * null.
     */
    private Coupon checkCoupons(boolean notify) {
        Coupon earnedCoupon = null;
        List<Coupon> coupons = mGame.getCoupons();
        if (coupons != null)
        for (Coupon coupon : coupons) {
            if (!mEarnedCoupons.containsKey(coupon.getId())) {
                if (coupon.getType() == Coupon.CouponType.TREASURE) {
                    if (mFoundTreasures.size() >= coupon.getRequirement()) {
                        mEarnedCoupons.put(coupon.getId(), coupon);
                        earnedCoupon = coupon;
                    }
                } else if (coupon.getType() == Coupon.CouponType.SCORE) {
                    if (mMyTeam.getScore() >= coupon.getRequirement()) {
                        mEarnedCoupons.put(coupon.getId(), coupon);
                        earnedCoupon = coupon;
                    }
                }
            }
        }
        if (notify && earnedCoupon != null) {
            invokeOnNewCouponEarned(earnedCoupon);
        }
        return earnedCoupon;
    }

    /**
     * itemExtName must be non-null because equals is called on it. Unknown names return false.
     */
    public boolean canUseRewardItem(String itemExtName) {
        if (itemExtName.equals(EXT_NAME_ELIXIR_INVISIBLE)) {
            return mInvisiblePotionNumber > 0;
        } else if (itemExtName.equals(EXT_NAME_EXTRA_TREASURE)) {
            return mExtraTreasureNumber > 0;
        }
        return false;
    }

    /**
     * Does nothing when the challenge has no reward item id. Otherwise the ext name must be one of
     * the two constants, or a RuntimeException is thrown after the challenge result and score have
     * already been applied.
     */
    private void addRewardItem(Challenge challenge) {
        if (challenge.getRewardItemId() != null) {
            String itemExtName = challenge.getRewardItemExtName();
            if (itemExtName.equals(EXT_NAME_ELIXIR_INVISIBLE)) {
                mInvisiblePotionNumber += 1;
            } else if (itemExtName.equals(EXT_NAME_EXTRA_TREASURE)) {
                mExtraTreasureNumber += 1;
            } else {
                throw new RuntimeException("Unsupported reward item " + itemExtName);
            }
            invokeOnRewardItemNumberChanged(itemExtName);
        }
    }

    /**
     * Returns false without notifying when no item is available, so counters never go below zero
     * through this method.
     */
    public boolean useRewardItem(String itemExtName) {
        if (canUseRewardItem(itemExtName)) {
            if (itemExtName.equals(EXT_NAME_ELIXIR_INVISIBLE)) {
                mInvisiblePotionNumber -= 1;
            } else if (itemExtName.equals(EXT_NAME_EXTRA_TREASURE)) {
                mExtraTreasureNumber -= 1;
            }
            invokeOnRewardItemNumberChanged(itemExtName);
            return true;
        }
        return false;
    }

    public int getInvisiblePotionNumber() {
        return mInvisiblePotionNumber;
    }

    public int getExtraTreasureNumber() {
        return mExtraTreasureNumber;
    }

    /**
     * Returns the live values view of the map, in the order treasures were found, so later changes
     * show through it.
     */
    public Collection<TreasureStatus> getFoundTreasures() {
        return mFoundTreasures.values();
    }

    public Collection<Coupon> getEarnedCoupons() {
        return Collections.unmodifiableCollection(mEarnedCoupons.values());
    }

    public TreasureStatus getTreasureStatus(String treasureId) {
        return mFoundTreasures.get(treasureId);
    }

    /**
     * Found treasures are written as a count plus one id per index, for example
     * STORED_PROGRESS_FOUND_TREASURES0. Each TreasureStatus then writes its own per-id keys.
     * Earned coupons are not saved, because the restore path recomputes them.
     */
    public void storeProgress(SharedPreferences.Editor editor) {
        editor.putInt(STORED_PROGRESS_TEAM_SCORE, mMyTeam.getEarnedScore());
        editor.putInt(STORED_PROGRESS_TEAM_SCORE_ADJUSTMENT, mMyTeam.getScoreAdjustment());
        editor.putLong(STORED_PROGRESS_TEAM_START_TIME, mMyTeam.getStartTime());
        editor.putInt(STORED_PROGRESS_TEAM_DURATION, mMyTeam.getDuration());

        editor.putInt(STORED_PROGRESS_FOUND_TREASURES, mFoundTreasures.size());
        int i = 0;
        for (Map.Entry<String, TreasureStatus> entry : mFoundTreasures.entrySet()) {
            editor.putString(STORED_PROGRESS_FOUND_TREASURES + i, entry.getKey());
            entry.getValue().storeProgress(editor);
            i += 1;
        }
        editor.putString(STORED_PROGRESS_OPENED_TREASURE, mLastOpenTreasure != null ? mLastOpenTreasure.getId() : null);
        editor.putInt(STORED_PROGRESS_INVISIBLE_POTION, mInvisiblePotionNumber);
        editor.putInt(STORED_PROGRESS_EXTRA_TREASURE, mExtraTreasureNumber);
        editor.putInt(STORED_PROGRESS_GAME_STATUS, mGameStatus.ordinal());
        editor.putString(STORED_PROGRESS_WINNER, mWinner);
        editor.putLong(STORED_PROGRESS_FINISH_TIME, mGameFinishTime);
    }

    /**
     * Starts from a fresh instance and overlays the saved state. Ids that the game no longer
     * resolves to a treasure are dropped. Saved team values are applied only when they are
     * non-zero and the Team still holds zero, so values already on the Team win. Treasure and
     * challenge scores are not re-added, because the team score comes from storage.
     */
    private GameProgress(GameInterface game, Team myTeam, SharedPreferences sharedPreferences) {
        this(game, myTeam);

        int count = sharedPreferences.getInt(STORED_PROGRESS_FOUND_TREASURES, 0);
        for (int i = 0; i < count; i += 1) {
            String treasureId = sharedPreferences.getString(STORED_PROGRESS_FOUND_TREASURES + i, null);
            ChallengeStation treasure = mGame.getTreasure(treasureId);
            if (treasure != null) {
                treasure.setCompleted(true);
                mFoundTreasures.put(treasureId, TreasureStatus.restoreProgress(treasure, sharedPreferences));
            }
        }
        mLastOpenTreasure = mGame.getTreasure(sharedPreferences.getString(STORED_PROGRESS_OPENED_TREASURE, null));
        mInvisiblePotionNumber = sharedPreferences.getInt(STORED_PROGRESS_INVISIBLE_POTION, 0);
        mExtraTreasureNumber = sharedPreferences.getInt(STORED_PROGRESS_EXTRA_TREASURE, 0);
        // An index outside GameStatus.values() would throw here; a missing key gives index 0,
        // which is GAME_IN_PROGRESS.
        mGameStatus = GameStatus.values()[sharedPreferences.getInt(STORED_PROGRESS_GAME_STATUS, 0)];
        // Every status other than GAME_IN_PROGRESS marks the team as finished.
        mMyTeam.setFinished(mGameStatus != GameStatus.GAME_IN_PROGRESS);
        int teamScore = sharedPreferences.getInt(STORED_PROGRESS_TEAM_SCORE, 0);
        if (teamScore != 0 && mMyTeam.getEarnedScore() == 0) {
            mMyTeam.setEarnedScore(teamScore);
        }
        int scoreAdjustment = sharedPreferences.getInt(STORED_PROGRESS_TEAM_SCORE_ADJUSTMENT, 0);
        if (scoreAdjustment != 0 && mMyTeam.getScoreAdjustment() == 0) {
            mMyTeam.setScoreAdjustment(scoreAdjustment);
        }
        long startTime = sharedPreferences.getLong(STORED_PROGRESS_TEAM_START_TIME, 0L);
        if (startTime != 0L && mMyTeam.getStartTime() == 0L) {
            mMyTeam.setStartTime(startTime);
        }
        int duration = sharedPreferences.getInt(STORED_PROGRESS_TEAM_DURATION, 0);
        if (duration != 0 && mMyTeam.getDuration() == 0) {
            mMyTeam.setDuration(duration);
        }
        mWinner = sharedPreferences.getString(STORED_PROGRESS_WINNER, null);
        mGameFinishTime = sharedPreferences.getLong(STORED_PROGRESS_FINISH_TIME, 0L);
        // Runs last so the found treasures and the restored team score are in place. It is silent
        // because no listener can be registered yet during construction.
        checkCoupons(false);
    }

    /**
     * Null listeners are ignored, and adding one twice has no extra effect.
     */
    public void addGameProgressChangeListener(GameProgressChangeListener listener) {
        if (listener != null) mGameProgressChangeListeners.add(listener);
    }

    public void removeGameProgressChangeListener(GameProgressChangeListener listener) {
        if (listener != null) mGameProgressChangeListeners.remove(listener);
    }

    private void invokeOnTreasureFound() {
        for (GameProgressChangeListener listener : mGameProgressChangeListeners) {
            listener.onTreasureFound(this);
        }
    }

    private void invokeOnTreasureOpened() {
        for (GameProgressChangeListener listener : mGameProgressChangeListeners) {
            listener.onTreasureOpened(this);
        }
    }

    private void invokeOnChallengeFinished() {
        for (GameProgressChangeListener listener : mGameProgressChangeListeners) {
            listener.onChallengeFinished(this);
        }
    }

    private void invokeOnTreasureFoundSent() {
        for (GameProgressChangeListener listener : mGameProgressChangeListeners) {
            listener.onTreasureFoundSent(this);
        }
    }

    private void invokeOnRewardItemNumberChanged(String extItemName) {
        for (GameProgressChangeListener listener : mGameProgressChangeListeners) {
            listener.onRewardItemNumberChanged(this, extItemName);
        }
    }

    private void invokeOnGameStatusChanged(GameStatus previousStatus) {
        for (GameProgressChangeListener listener : mGameProgressChangeListeners) {
            listener.onGameStatusChanged(this, previousStatus);
        }
    }

    private void invokeOnGameFinished() {
        for (GameProgressChangeListener listener : mGameProgressChangeListeners) {
            listener.onGameFinished(this, mWinner);
        }
    }

    private void invokeOnNewCouponEarned(Coupon coupon) {
        for (GameProgressChangeListener listener : mGameProgressChangeListeners) {
            listener.onNewCouponEarned(coupon);
        }
    }

    /**
     * Static entry point for the restoring constructor, reading the keys that storeProgress
     * writes.
     */
    public static GameProgress restoreProgress(GameInterface game, Team myTeam, SharedPreferences sharedPreferences) {
        return new GameProgress(game, myTeam, sharedPreferences);
    }
}
