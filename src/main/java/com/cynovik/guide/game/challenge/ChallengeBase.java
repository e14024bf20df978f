/*
 * Hosts a single challenge fragment inside an activity, reads the game and challenge parameters
 * from the launching intent, and reports the outcome on the app's EventBus. onCreate picks the
 * fragment class and adds it under the tag "challenge". The fragment ends the challenge through
 * showResult, which stores a ChallengeResult and state, then either slides in a result panel and
 * waits for a tap or calls onClick at once. onClick posts a continue event and finishes; if
 * onClick never ran, onDestroy posts a non-continue event instead, carrying whatever result was
 * stored (possibly none).
 */
package com.cynovik.guide.game.challenge;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.AlertDialogWrapper;
import com.cynovik.guide.BaseNavUpActivity;
import com.cynovik.guide.R;
import com.cynovik.guide.game.view.ImageScore;
import com.cynovik.guide.util.EventBus;

import java.io.File;
import java.io.Serializable;

/**
 * 1. Fragment class determined by reflection
 * 2. Receive:
 *  - Game ID, locale, treasure ID
 *  - Config
 *  - points
 *  - time penalty
 *  - readonly
 *  - state
 *
 * 3. Callback:
 *  - finished
 *  - result: boolean
 *  - Answer-date:
 *      - State to be later restored
 *      - Hint used
 *      - submitted image/video
 *
 */
public final class ChallengeBase extends BaseNavUpActivity implements View.OnClickListener {

    /**
     * Stays null until showResult runs, so leaving early posts an event with a null result.
     */
    private ChallengeResult mResult;
    /**
     * Set only by onClick; it stops onDestroy from posting a second event after the continue
     * event.
     */
    private boolean mContinueChallenge;
    /**
     * Assigned in onCreateOptionsMenu, so it can still be null if showResult runs before the menu
     * is built; showResult checks for that.
     */
    private MenuItem mMenuSkip;

    /**
     * Posted from onClick with continueChallenge true, or from onDestroy with false when the
     * activity closes without continuing.
     */
    public static final class ChallengeResultEvent {
        public final boolean continueChallenge;
        public final boolean readOnly;
        public final ChallengeResult result;
        public final String state;

        ChallengeResultEvent(boolean continueChallenge, boolean readOnly, ChallengeResult result,
                             String state) {
            this.continueChallenge = continueChallenge;
            this.readOnly = readOnly;
            this.result = result;
            this.state = state;
        }
    }

    public static final class ChallengeResult implements Serializable {

        private static final long serialVersionUID = -125293090377304786L;

        // General
        public final boolean correct;
        /**
         * The score is mScore unless the explicit-score overload of showResult is used. A skip
         * also goes through the mScore overload, so a skipped challenge carries correct false with
         * the full score, and readers must check correct.
         */
        public final int score;

        // User input
        public final File uploadedImage;
        public final File uploadedVideo;
        public final String description;

        public final boolean hintUsed;

        ChallengeResult(boolean correct, int score, File uploadedImage, File uploadedVideo,
                        String description, boolean hintUsed) {
            this.correct = correct;
            this.score = score;
            this.uploadedImage = uploadedImage;
            this.uploadedVideo = uploadedVideo;
            this.description = description;
            this.hintUsed = hintUsed;
        }
    }

    /**
     * The positive button is labelled cancel and only closes the dialog; the skip action sits on
     * the negative button.
     */
    public static final class SkipChallengeDialog extends DialogFragment {
        @NonNull
        @Override
        public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
            AlertDialogWrapper.Builder dialogBuilder = new AlertDialogWrapper.Builder(requireContext());
            dialogBuilder.setTitle(R.string.dialog_title_skip_challenge);
            dialogBuilder.setPositiveButton(R.string.cancel, null);
            // The cast requires the dialog to be shown by a ChallengeBase activity.
            dialogBuilder.setNegativeButton(R.string.skip, (dialogInterface, i) -> {
                dialogInterface.dismiss();
                ((ChallengeBase) requireActivity()).skipChallenge();
            });
            return dialogBuilder.create();
        }
    }

    public static final String INTENT_CHALLENGE_ID = "CHALLENGE_ID";
    protected String mChallengeId;

    public static final String INTENT_CHALLENGE_TYPE = "CHALLENGE_TYPE";
    protected String mChallengeType;

    public static final String INTENT_CHALLENGE_PARAMETER = "CHALLENGE_PARAMETER";
    /**
     * Read from the intent on each call, so it returns null when the extra is absent.
     */
    String getParam() {
        return getIntent().getStringExtra(INTENT_CHALLENGE_PARAMETER);
    }

    /**
     * Zero (also the default when missing) means the fragment class comes from INTENT_FRAGMENT;
     * any other value forces HTMLChallenge.
     */
    protected int mChallengeTemplate;

    protected int mScore;

    protected int mTimePenalty;

    protected int mRewardItemRes;

    /**
     * Starts as the state passed in the intent, is replaced by showResult (null on a skip), and is
     * sent with every event.
     */
    protected String mState;

    public static final String INTENT_READONLY = "com.cynovik.guide.game.readonly";

    /**
     * Defaults to false; when true it hides the skip button and is copied into each event.
     */
    boolean isReadonly() {
        return getIntent().getBooleanExtra(INTENT_READONLY, false);
    }

    public static final String INTENT_FRAGMENT = "fragment_class";

    public static final String CHALLENGE_RESULT = "com.cynovik.guide.game.challenge_result";

    boolean isSuccess() {
        return getIntent().getBooleanExtra(CHALLENGE_RESULT, false);
    }

    public static final String INTENT_CHALLENGE_STATE = "com.cynovik.guide.game.challenge_state";

    protected String mGameId;
    protected String mGameLocale;
    protected String mTreasureId;
    protected int mGameInstanceId;
    public static final String INTENT_CHALLENGES_LEFT = "com.cynovik.guide.game.challenges_left";
    int mChallengesLeft;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // These extras use literal keys with their own prefix rather than the constants below, so
        // launchers must use exactly these strings.
        mGameId = intent
                .getStringExtra("com.cynovik.treasurehunt.GAME_ID");
        mGameLocale = intent
                .getStringExtra("com.cynovik.treasurehunt.GAME_LOCALE");
        mTreasureId = intent
                .getStringExtra("com.cynovik.treasurehunt.TREASURE_ID");
        mChallengeId = intent.getStringExtra(INTENT_CHALLENGE_ID);
        mChallengeType = intent.getStringExtra(INTENT_CHALLENGE_TYPE);
        mChallengeTemplate = intent.getIntExtra("com.cynovik.guide.intent.CHALLENGE_TEMPLATE", 0);
        mScore = intent.getIntExtra("com.cynovik.treasurehunt.CHALLENGE_SCORE", 0);
        mTimePenalty = intent.getIntExtra("com.cynovik.treasurehunt.CHALLENGE_TIME_PENALTY", 0);
        mRewardItemRes = intent.getIntExtra("com.cynovik.treasurehunt.CHALLENGE_REWARD_ITEM_RES", 0);
        mGameInstanceId = intent.getIntExtra("com.cynovik.treasurehunt.GAME_INSTANCE_ID", 0);
        mChallengesLeft = intent.getIntExtra(INTENT_CHALLENGES_LEFT, 0);
        mState = intent.getStringExtra(INTENT_CHALLENGE_STATE);

        setTitle(R.string.challenge);
        setContentView(R.layout.activty_challenge_base);

        Class<?> fragmentClass;
        try {
            if (mChallengeTemplate != 0) {
                // Templated challenges are always rendered as HTML
                fragmentClass = HTMLChallenge.class;
            } else {
                // The launcher must give a fully qualified class name here; an unknown name is
                // logged and falls back to HTMLChallenge.
                fragmentClass = Class.forName(intent.getStringExtra(INTENT_FRAGMENT));
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            fragmentClass = HTMLChallenge.class;
        }

        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // Needs an accessible no-argument constructor and a Fragment subclass. If
            // instantiation throws, the error is only printed and the container stays empty.
            Fragment fragment = (Fragment) fragmentClass.newInstance();
            transaction.add(R.id.fragment_container, fragment, "challenge");
            transaction.commit();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void navUpInternal() {
        // Finishing here never sets mContinueChallenge, so onDestroy posts the non-continue event.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Example: the user taps Continue, onClick sets the flag and posts (true, ...), and this
        // check then skips posting. Pressing back before any result posts (false, readOnly, null,
        // intent state).
        if (!mContinueChallenge)
            EventBus.getInstance().post(new ChallengeResultEvent(false, isReadonly(), mResult, mState));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_challenge_base, menu);
        mMenuSkip = menu.findItem(R.id.btn_skip);
        // Read-only challenges cannot be skipped.
        mMenuSkip.setVisible(!isReadonly());
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.btn_skip) {
            new SkipChallengeDialog().show(getSupportFragmentManager(), "skip_challenge_dialog");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // Reports the result with the challenge's full score
    protected void showResult(boolean correct, String message, File uploadedImage, File uploadedVideo,
                              String description, boolean hintUsed, boolean showDialog, String state) {
        showResult(correct, mScore, message, uploadedImage, uploadedVideo, description, hintUsed, showDialog, state);
    }

    // Stores the result; shows the result panel if requested, otherwise continues right away
    protected void showResult(boolean correct, int score, String message, File uploadedImage,
                              File uploadedVideo, String description, boolean hintUsed,
                              boolean showDialog, String state) {
        // Once a result exists the challenge can no longer be skipped.
        if (mMenuSkip != null)
            mMenuSkip.setVisible(false);
        mResult = new ChallengeResult(correct, score, uploadedImage, uploadedVideo, description, hintUsed);
        mState = state;
        // Without a dialog the activity continues and finishes immediately; onClick ignores its
        // view argument, so null is fine.
        if (showDialog) {
            LinearLayout resultView = findViewById(R.id.challenge_result);
            TextView resultMessage = resultView.findViewById(R.id.challenge_result_title);
            resultMessage.setText(message);
            if (correct)
                resultMessage.setTextColor(Color.BLACK);
            else
                resultMessage.setTextColor(Color.RED);

            LinearLayout itemView = findViewById(R.id.challenge_item);
            // A correct answer shows the score drawable and, if a reward resource was passed, the
            // reward icon. A wrong one hides the whole row with INVISIBLE, which keeps its layout
            // space.
            if (correct) {
                final ImageView scoreView = itemView.findViewById(R.id.challenge_score);
                scoreView.setImageDrawable(new ImageScore(this, score));
                if (mRewardItemRes != 0) {
                    final ImageView rewardView = itemView.findViewById(R.id.challenge_reward);
                    rewardView.setImageResource(mRewardItemRes);
                    rewardView.setVisibility(View.VISIBLE);
                }
            } else {
                itemView.setVisibility(View.INVISIBLE);
            }

            Animation slidedown = AnimationUtils.loadAnimation(this, R.anim.push_down_in);
            // Applying the first frame before the animation starts keeps the panel from flashing
            // in its final position when it is made visible just after.
            slidedown.setFillBefore(true);
            resultView.startAnimation(slidedown);
            resultView.setVisibility(View.VISIBLE);

            findViewById(R.id.btn_continue).setOnClickListener(this);
            // Makes every view of the challenge content continue on tap, so touching anywhere
            // dismisses the result.
            setClickable(findViewById(R.id.fragment_container));
        }
        else {
            onClick(null);
        }
    }

    /**
     * Walks the view tree depth first and gives each view this activity as its click listener,
     * replacing any listener the fragment had set, so the challenge's own controls stop responding
     * once the result is shown.
     */
    private void setClickable(@NonNull View v) {
        v.setClickable(true);
        v.setOnClickListener(this);
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i=0; i<vg.getChildCount(); i++)
                setClickable(vg.getChildAt(i));
        }
    }

    void skipChallenge() {
        // Goes through the mScore overload with correct false, no message, no dialog and a null
        // state, so it continues and finishes at once.
        showResult(false, null, null, null, null, false, false, null);
    }

    @Override
    public void onClick(View v) {
        // Set before finishing so onDestroy sees it and does not post a second, non-continue
        // event.
        mContinueChallenge = true;
        EventBus.getInstance().post(new ChallengeResultEvent(true, isReadonly(), mResult, mState));
        finish();
    }
}
