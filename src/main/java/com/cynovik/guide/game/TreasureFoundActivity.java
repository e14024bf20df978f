/*
 * Shows a treasure's content from the values in the launching intent, using either a web page
 * fragment or a content fragment with image, text and score. When an audio or video file is
 * present, it plays it on the shared AudioPlayer singleton and drives a MediaController through
 * this activity's playback methods. Challenge progress is shown in a status TextView, which is set
 * up in a task posted to the Handler, so mChallengeStatus stays null until onCreate has returned.
 * TreasureStatusEvents from the EventBus update both that view and, for templated web pages, a
 * JavaScript status object. Tapping the status posts TreasureFoundResultEvent(true), and
 * destroying the activity posts TreasureFoundResultEvent(false).
 */
package com.cynovik.guide.game;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.crashlytics.android.Crashlytics;
import com.cynovik.guide.BaseNavUpActivity;
import com.cynovik.guide.BuildConfig;
import com.cynovik.guide.FullscreenVideo;
import com.cynovik.guide.R;
import com.cynovik.guide.fragment.ContentFragment;
import com.cynovik.guide.fragment.SimpleWebViewFragment;
import com.cynovik.guide.model.GameProgress;
import com.cynovik.guide.tour.TourGuideMediaPlayer;
import com.cynovik.guide.util.EventBus;
import com.cynovik.guide.view.MediaController;
import com.cynovik.sdk.core.model.game.ChallengeStation;
import com.cynovik.sdk.core.util.LfyResource;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class TreasureFoundActivity extends BaseNavUpActivity implements ContentFragment.ContentFragmentCallback, SimpleWebViewFragment.WebViewCallback {
    private Handler mHandler = new Handler();
    private Disposable mSubscriber;

    private String mCurrentMedia;

    /**
     * Event that carries one station's challenge progress; the subscription in onCreate consumes
     * it on the main thread.
     */
    public static final class TreasureStatusEvent {
        final String treasureId;
        final int challengeUnfinished;
        final int totalScore;

        TreasureStatusEvent(ChallengeStation challengeStation, GameProgress.TreasureStatus status) {
            this.treasureId = challengeStation.getId();
            // The unfinished count is the number of challenges at or after the next index; for
            // example, 5 challenges with next index 2 gives 3 unfinished.
            this.challengeUnfinished = challengeStation.getChallenges().length - status.getNextChallengeIndex();
            this.totalScore = status.getTotalScore();
        }
    }

    private MediaController mAudioController;
    private TextView mChallengeStatus;
    private Fragment mFragment;

    private boolean mCompleted = false;

    @Override
    protected void navUpInternal() {
        // The status text is the only progress check here: while it reads as unfinished, leaving
        // asks for confirmation instead of navigating.
        if (StringUtils.equalsIgnoreCase(mChallengeStatus.getText(), getString(R.string.challenge_status_unfinished))) {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
            builder.autoDismiss(true);
            builder.content(R.string.dialog_message_exit_challenge);
            builder.positiveText(R.string.challenge_status_unfinished);

            // The positive button only posts a start-challenge result, and autoDismiss closes the
            // dialog; this branch never calls navigateUpTo.
            builder.onPositive((dialog, which) -> EventBus.getInstance().post(new TreasureFoundResultEvent(true)));

            builder.show();
        } else {
            // CLEAR_TOP returns to an existing hunt screen rather than stacking a new one above
            // this activity.
            NavUtils.navigateUpTo(this, new Intent(this, TreasureHuntActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
    }

    public static final class TreasureFoundResultEvent {
        final boolean startChallenge;

        TreasureFoundResultEvent(boolean startChallenge) {
            this.startChallenge = startChallenge;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setTitle(R.string.treasure);
        Intent intent = getIntent();

        // The status is stored as an enum ordinal; a missing extra falls back to GAME_OVER's
        // ordinal.
        GameProgress.GameStatus status = GameProgress.GameStatus.values()[intent.getIntExtra("com.cynovik.treasurehunt.GAME_STATUS", GameProgress.GameStatus.GAME_OVER.ordinal())];

        String gameId = intent.getStringExtra("com.cynovik.treasurehunt.GAME_ID");
        String locale = intent.getStringExtra("com.cynovik.treasurehunt.GAME_LOCALE");

        int treasureScore = intent.getIntExtra("com.cynovik.treasurehunt.TREASURE_SCORE", 0);

        int overallScore = intent.getIntExtra("com.cynovik.treasurehunt.TREASURE_TOTAL_SCORE", 0);

        String title = intent.getStringExtra("com.cynovik.treasurehunt.TREASURE_TITLE");
        String message = intent.getStringExtra("com.cynovik.treasurehunt.TREASURE_SUBTITLE");

        final int totalChallenges = intent.getIntExtra("com.cynovik.treasurehunt.TREASURE_CHALLENGE_NUMBER", 0);
        int challengeUnfinished = intent.getIntExtra("com.cynovik.treasurehunt.TREASURE_CHALLENGE_UNFINISHED", 0);

        String mediaUrl = intent.getStringExtra("com.cynovik.treasurehunt.TREASURE_IMAGE");
        String audioUrl = intent.getStringExtra("com.cynovik.treasurehunt.TREASURE_AUDIO");
        String page = intent.getStringExtra("com.cynovik.treasurehunt.TREASURE_PAGE");

        // Audio starts automatically unless the intent explicitly sets this extra to false.
        boolean playAudio = intent.getBooleanExtra("com.cynovik.treasurehunt.TREASURE_AUTO_PLAY_AUDIO", true);

        setContentView(R.layout.treasure_found);

        View statusBar = findViewById(R.id.challenge_status_container);

        File imageFile = LfyResource.getGuideFiles(gameId, locale, mediaUrl);
        File audioFile = LfyResource.getGuideFiles(gameId, locale, audioUrl);

        // Audio counts as present only when the resource resolves to a file with a non-empty path.
        boolean hasAudio = ((audioFile != null) && StringUtils.isNotEmpty(audioFile.getAbsolutePath()));
        if (StringUtils.isNotEmpty(page)) {
            File file = LfyResource.getGuideFiles(gameId, locale, page);
            // The bottom padding in pixels is larger when audio is present; at density 2.0 this
            // gives 240 px with audio and 20 px without.
            mFragment = SimpleWebViewFragment.newInstance(title, file, false,  (int) (getResources().getDisplayMetrics().density * (hasAudio ? 120 : 10)));
            // A page with zero challenges is always templated; otherwise the HTML must contain the
            // marker text, and a read failure leaves it non-templated.
            boolean templated = totalChallenges == 0;
            if (!templated) {
                try {
                    String html = FileUtils.readFileToString(file, "UTF-8");
                    templated = StringUtils.containsIgnoreCase(html, "templateHandlesChallengeButton");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // A templated page gets its challenge status through updateChallengeStatusInTemplate,
            // so the native status bar is hidden and the container padding is cleared.
            if (templated) {
                statusBar.setVisibility(View.GONE);
                View container = findViewById(R.id.fragment_container);
                container.setPadding(0, 0, 0, 0);
            }
        } else {
            // Without a page, the content fragment receives the treasure score, the image and
            // audio files, and a bag drawable as its fallback.
            mFragment = ContentFragment.newInstance(title, message,
                    treasureScore,
                    imageFile,
                    R.drawable.treasure_type_bag,
                    audioFile,
                    (int) (getResources().getDisplayMetrics().density * (hasAudio ? 120 : 10)));

            View container = findViewById(R.id.fragment_container);
            container.setPadding(0, 0, 0, 0);

            ((ViewGroup) statusBar.getParent()).removeView(statusBar);
        }

        // Posted so it runs after onCreate returns. Until then mChallengeStatus is null, and
        // updateChallengeStatus ignores events that arrive earlier.
        mHandler.post(() -> initChallengeStatus(status, totalChallenges, challengeUnfinished, overallScore));

        // Only this branch creates mAudioController, so every later use checks it for null.
        if (hasAudio) {
            mCurrentMedia = audioFile.getAbsolutePath();
            AudioPlayer player = AudioPlayer.getInstance(this);
            // Video size changes are forwarded only when the hosted fragment is a ContentFragment,
            // because only that fragment renders video.
            if (TourGuideMediaPlayer.isVideo(mCurrentMedia))
                player.setOnVideoSizeChangedListener((mp, width, height) -> {
                    if (mFragment instanceof ContentFragment)
                        ((ContentFragment) mFragment).videoSizeChanged(new Point(width, height));
                });

            // The arguments are the path, the autoplay flag, false, and a completion callback that
            // marks playback finished so the controller's isCompleted reports it.
            player.playAudio(audioFile.getAbsolutePath(), playAudio, false,
                new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mCompleted = true;
                        if (mAudioController != null && mAudioController.isShowing()) {
                            // show(0) keeps the controller on screen with no timeout once playback
                            // ends, but only if it was already showing.
                            mAudioController.show(0);
                        }

                        if (mFragment instanceof ContentFragment) {
                            ((ContentFragment)mFragment).hideVideo();
                        }
                    }
                });

            initAudioController();
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // The fragment is added under the tag "content_frag" in a single transaction committed
        // right away.
        fragmentTransaction.add(R.id.fragment_container, mFragment, "content_frag");

        fragmentTransaction.commit();

        // For each event, the native text and the page template are both updated. The gameOver
        // flag comes from the launch status, not from the event.
        mSubscriber = EventBus.getInstance().subscribeFor(TreasureStatusEvent.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(treasureStatusEvent -> {
                    updateChallengeStatus(treasureStatusEvent.challengeUnfinished);
                    updateChallengeStatusInTemplate(status != GameProgress.GameStatus.GAME_IN_PROGRESS, totalChallenges, treasureStatusEvent.challengeUnfinished, treasureStatusEvent.totalScore);

                    // With the build flag set, finishing the last challenge leaves this screen
                    // through the same path as the up button.
                    if (BuildConfig.CLOSE_TREASURE_AFTER_CHALLENGE && treasureStatusEvent.challengeUnfinished == 0) {
                        navUp();
                    }
                });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (mAudioController != null) {
            // The 100 ms delay lets the new configuration's layout settle before the controller
            // recomputes its position against the anchor.
            mHandler.postDelayed(() -> mAudioController.updatePosition(), 100);
        }
    }

    private void initAudioController() {
        // The controller controls this activity's wrapper methods, so every call goes to the
        // AudioPlayer singleton and its exceptions are handled there.
        mAudioController = new MediaController(this, false);
        mAudioController.setAnchorView(findViewById(R.id.fragment_container));

        mAudioController.setVideo(TourGuideMediaPlayer.isVideo(mCurrentMedia));

        mAudioController.setMediaPlayer(new MediaController.MediaPlayerControl() {
            @Override
            public void start() {
                // Restarting playback clears the completed flag that the completion listener set.
                mCompleted = false;
                startAudio();
            }

            @Override
            public void seekTo(int msec) {
                TreasureFoundActivity.this.seekTo(msec);
            }

            @Override
            public void pause() {
                pauseAudio();
            }

            @Override
            public boolean isPlaying() {
                return TreasureFoundActivity.this.isPlaying();
            }

            @Override
            public boolean isCompleted() {
                return mCompleted;
            }

            @Override
            public int getDuration() {
                return TreasureFoundActivity.this.getDuration();
            }

            @Override
            public int getCurrentPosition() {
                return TreasureFoundActivity.this.getCurrentPosition();
            }

            @Override
            public void toggleFullscreen() {
                // Fullscreen playback receives the media path and the current position, so it can
                // resume from the same point.
                FullscreenVideo.startFullscreenVideo(TreasureFoundActivity.this, mCurrentMedia, getCurrentPosition(), true);
            }

            @Override
            public boolean isFullscreen() {
                return false;
            }
        });
    }

    /**
     * Runs from the posted task, after the layout and fragment transaction have been set up in
     * onCreate.
     */
    private void initChallengeStatus(GameProgress.GameStatus status, int totalChallenges, int challengeUnfinished, int totalScore) {
        mChallengeStatus = findViewById(R.id.hint_challenge_status);


        // When the game is not in progress, the text shows game over even if challenges remain; a
        // station with zero challenges and an active game gets no text.
        if (status != GameProgress.GameStatus.GAME_IN_PROGRESS) {
            mChallengeStatus.setText(R.string.game_over);
        } else if (totalChallenges != 0) {
            updateChallengeStatus(challengeUnfinished);
        }

        updateChallengeStatusInTemplate(status != GameProgress.GameStatus.GAME_IN_PROGRESS, totalChallenges, challengeUnfinished, totalScore);

        // The status view acts as the start-challenge button only when challenges exist; otherwise
        // it is hidden and has no click listener.
        if (totalChallenges != 0) {
            mChallengeStatus.setOnClickListener(v -> EventBus.getInstance().post(new TreasureFoundResultEvent(true)));
        } else {
            mChallengeStatus.setVisibility(View.GONE);
        }
    }

    private void updateChallengeStatusInTemplate(boolean gameOver, int totalChallenges, int challengeUnfinished, int totalScore) {
        if (mFragment instanceof SimpleWebViewFragment) {
            // For example, an active game with 4 challenges, 1 unfinished and 30 points yields
            // {"gameFinished":0,"number":4,"unfinished":1,"pointsEarned":30}.
            String json = String.format("{\"gameFinished\":%s,\"number\":%s,\"unfinished\":%s,\"pointsEarned\":%s}",
                    gameOver ? 1 : 0,
                    totalChallenges,
                    challengeUnfinished,
                    totalScore);

            ((SimpleWebViewFragment)mFragment).executeJs(String.format("window.challengeStatus=%s; updateChallengeStatus('%s')", json, json));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mAudioController != null) {
            // Re-shows the controller after returning, since onPause hid it.
            showAudioControllerWithDelay(100);
        }
    }

    private void showAudioControllerWithDelay(long delay) {
        // Besides showing the controller, the delayed task syncs the ContentFragment's video view
        // and play button with the player's current state.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mAudioController != null) {
                    try {
                        // show(0) keeps the controller visible with no timeout.
                        // IllegalStateException is also sent to Crashlytics, while
                        // IllegalArgumentException is only printed.
                        mAudioController.show(0);
                    } catch (IllegalStateException e) {
                        e.printStackTrace();

                        Crashlytics.logException(e);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                }

                if (mFragment != null && mFragment instanceof ContentFragment) {
                    if (isPlaying()) {
                        ((ContentFragment) mFragment).showVideo();
                        ((ContentFragment) mFragment).hidePlayBtn();
                    } else {
                        ((ContentFragment) mFragment).showPlayBtn();
                    }
                }
            }
        }, delay);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mAudioController != null) {
            // Hiding the controller here pairs with the delayed re-show in onResume.
            mAudioController.hide();
        }
    }

    boolean isPlaying() {
        try {
            // canPause from the shared player stands in for "is playing"; a player in an invalid
            // state counts as not playing.
            return AudioPlayer.getInstance(this).canPause();
        } catch (IllegalStateException e) {
            return false;
        }
    }

    @Override
    public void pauseAudio() {
        try {
            // Like the other playback wrappers, this method swallows IllegalStateException so that
            // the controller's calls never crash the activity.
            AudioPlayer.getInstance(this).pause();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void startAudio() {
        try {
            AudioPlayer.getInstance(this).start();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        // Starting playback re-shows the controller and switches the ContentFragment from its play
        // button to the video surface.
        showAudioControllerWithDelay(100);

        if (mFragment instanceof ContentFragment) {
            ((ContentFragment) mFragment).showVideo();
            ((ContentFragment) mFragment).hidePlayBtn();
        }
    }

    @Override
    public int getDuration() {
        try {
            // Returns 0 when the player cannot report a duration, for example before it is
            // prepared.
            return AudioPlayer.getInstance(this).getDuration();
        } catch (IllegalStateException e) {
            e.printStackTrace();

            return 0;
        }
    }

    @Override
    public int getCurrentPosition() {
        try {
            // Returns 0 when the player cannot report a position.
            return AudioPlayer.getInstance(this).getCurrentPosition();
        } catch (IllegalStateException e) {
            e.printStackTrace();

            return 0;
        }
    }

    @Override
    public void seekTo(int msec) {
        try {
            AudioPlayer.getInstance(this).seekTo(msec);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSurfaceTextureAvailable(ContentFragment fragment, SurfaceTexture surface, int width, int height) {
        // Each new texture is wrapped in a Surface and handed to the shared player as its video
        // output.
        AudioPlayer.getInstance(this).setSurface(new Surface(surface));
    }

    @Override
    public boolean onSurfaceTextureDestroyed(ContentFragment fragment, SurfaceTexture surface) {
        // The surface is detached before the texture goes away; returning true tells the
        // TextureView that it may release the texture.
        AudioPlayer.getInstance(this).setSurface(null);
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(ContentFragment fragment, SurfaceTexture surface, int width, int height) {

    }

    @Override
    public void onSurfaceTextureUpdated(ContentFragment fragment, SurfaceTexture surface) {

    }

    private void updateChallengeStatus(int challengeUnfinished) {
        // Events can arrive before the posted initChallengeStatus has found the view, and those
        // events are dropped.
        if (mChallengeStatus == null) {
            return;
        }
        // Only exactly zero counts as completed; any other value, including a negative one, shows
        // the unfinished text.
        if (challengeUnfinished == 0) {
            mChallengeStatus.setText(R.string.challenge_completed);
        } else {
            mChallengeStatus.setText(R.string.challenge_status_unfinished);
        }
    }

    private void stopPlayer() {
        AudioPlayer.getInstance(this).stopPlayer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Disposing stops status events from touching views after the activity is gone.
        if (mSubscriber != null) {
            mSubscriber.dispose();
            mSubscriber = null;
        }

        // This result event is posted on every destroy, including after a start-challenge result
        // was already posted.
        EventBus.getInstance().post(new TreasureFoundResultEvent(false));

        if (mAudioController != null) {
            mAudioController.hide();
            mAudioController = null;
        }

        mFragment = null;

        // Clears the listener on the singleton player, so it no longer holds a callback into this
        // activity.
        AudioPlayer.getInstance(this).setOnVideoSizeChangedListener(null);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // A null URL is consumed, so the WebView loads nothing.
        if (url == null) {
            return true;
        }
        Uri uri = Uri.parse(url);
        if (StringUtils.equalsIgnoreCase(uri.getScheme(), "cynovik") &&
                StringUtils.equalsIgnoreCase(uri.getHost(), "challenge_pressed")
        ) {
            mChallengeStatus.performClick();
            return true;
        }

        // Any other URL is left for the WebView to load itself.
        return false;
    }
}
