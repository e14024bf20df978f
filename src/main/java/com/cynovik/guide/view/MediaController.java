/*
 * All timing goes through mHandler on the creating thread's looper. show() opens the popup, posts
 * mShowProgress to refresh the seek bar, labels and buttons, and schedules mFadeOut; hide()
 * cancels both. mShowProgress posts itself again only while shown, playing and not dragged, so a
 * paused player freezes the display until the next show(). The seek bar counts thousandths of the
 * duration whatever the media's length. The button handlers need a player from setMediaPlayer, and
 * show() needs an anchor from setAnchorView.
 */
package com.cynovik.guide.view;

import android.content.Context;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.cynovik.guide.R;

/**
 * Play/pause, optional rewind and fast forward, a seek bar with times and, for video, a full
 * screen toggle. Shown in a popup window over the bottom of the anchor view, like the platform's
 * MediaController.
 */
public class MediaController extends FrameLayout {
    /**
     * The controlled player. isCompleted() tells that playback reached its end, and the play
     * button then offers a replay.
     */
    public interface MediaPlayerControl {
        void start();

        void pause();

        void seekTo(int msec);

        boolean isPlaying();

        boolean isCompleted();

        int getDuration();

        int getCurrentPosition();

        /**
         * Called by the full screen button; isFullscreen then picks that button's label.
         */
        void toggleFullscreen();

        boolean isFullscreen();
    }

    /**
     * Controls a VideoView; the host supplies the full screen part.
     */
    public abstract static class VideoViewControl implements MediaPlayerControl {
        private final VideoView mVideoView;

        public VideoViewControl(VideoView videoView) {
            mVideoView = videoView;
        }

        @Override
        public void start() {
            mVideoView.start();
        }

        @Override
        public void pause() {
            mVideoView.pause();
        }

        @Override
        public void seekTo(int msec) {
            mVideoView.seekTo(msec);
        }

        @Override
        public boolean isPlaying() {
            return mVideoView.isPlaying();
        }

        @Override
        public boolean isCompleted() {
            int duration = mVideoView.getDuration();
            // A duration of 0 or less, as before the video is prepared, never counts as completed.
            return !mVideoView.isPlaying() && duration > 0 && mVideoView.getCurrentPosition() >= duration;
        }

        @Override
        public int getDuration() {
            return mVideoView.getDuration();
        }

        @Override
        public int getCurrentPosition() {
            return mVideoView.getCurrentPosition();
        }
    }

    private final Handler mHandler = new Handler();
    private final PopupWindow mPopup;
    private final TextView mPlayButton;
    private final TextView mFullscreenButton;
    private final SeekBar mProgress;
    private final TextView mCurrentTime;
    private final TextView mEndTime;
    private MediaPlayerControl mPlayer;
    private View mAnchor;
    private boolean mShowing;
    private boolean mDragging;
    private int mTimeout;

    /**
     * Hiding is a posted runnable so each show() can cancel and reschedule it.
     */
    private final Runnable mFadeOut = this::hide;

    private final Runnable mShowProgress = new Runnable() {
        @Override
        public void run() {
            int position = setProgress();
            updateButtons();
            // The loop stops when hidden, dragging or paused; show() starts it again.
            if (mShowing && !mDragging && mPlayer != null && mPlayer.isPlaying()) {
                // Waits until the next whole second of playback: at 3,400 ms the delay is 1000 -
                // 400 = 600 ms, so the time label ticks on second boundaries.
                mHandler.postDelayed(this, 1000 - (position % 1000));
            }
        }
    };

    public MediaController(Context context) {
        this(context, true);
    }

    /**
     * useFastForward shows the rewind (5 s) and fast forward (15 s) buttons.
     */
    public MediaController(Context context, boolean useFastForward) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.media_controller, this);
        mPlayButton = findViewById(R.id.media_play);
        mFullscreenButton = findViewById(R.id.media_fullscreen);
        mProgress = findViewById(R.id.media_progress);
        mCurrentTime = findViewById(R.id.media_time_current);
        mEndTime = findViewById(R.id.media_time_total);
        View rew = findViewById(R.id.media_rew);
        View ffwd = findViewById(R.id.media_ffwd);
        rew.setVisibility(useFastForward ? VISIBLE : GONE);
        ffwd.setVisibility(useFastForward ? VISIBLE : GONE);

        mPlayButton.setOnClickListener(v -> {
            if (mPlayer.isPlaying()) {
                mPlayer.pause();
            } else {
                mPlayer.start();
            }
            // Refreshes the label and restarts the hide timer with the timeout last given to
            // show().
            show(mTimeout);
        });
        // Both jumps are clamped to the media by seekBy.
        rew.setOnClickListener(v -> seekBy(-5000));
        ffwd.setOnClickListener(v -> seekBy(15000));
        mFullscreenButton.setOnClickListener(v -> {
            mPlayer.toggleFullscreen();
            // Refreshed at once, since the call has just changed the full screen state.
            updateButtons();
        });
        // Progress is in thousandths of the duration.
        mProgress.setMax(1000);
        mProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek; the updates from setProgress arrive with fromUser false.
                if (fromUser) {
                    // Widened to long first, because 2,400,000 ms × 1000 would overflow an int. At
                    // progress 250 of a 60,000 ms video, this seeks to 15,000 ms and shows 00:15.
                    int position = (int) ((long) mPlayer.getDuration() * progress / 1000);
                    mPlayer.seekTo(position);
                    mCurrentTime.setText(DateUtils.formatElapsedTime(position / 1000));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // No progress updates and no hiding while the thumb is dragged.
                mDragging = true;
                mHandler.removeCallbacks(mShowProgress);
                mHandler.removeCallbacks(mFadeOut);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mDragging = false;
                // Restarts progress updates and the hide timer that the drag cancelled.
                show(mTimeout);
            }
        });

        // The popup holds this view. show() resets the width to the anchor's width, so
        // MATCH_PARENT is only a starting value.
        mPopup = new PopupWindow(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void setMediaPlayer(MediaPlayerControl player) {
        mPlayer = player;
    }

    public void setAnchorView(View view) {
        mAnchor = view;
    }

    /**
     * For video the full screen button shows; audio has none.
     */
    public void setVideo(boolean isVideo) {
        mFullscreenButton.setVisibility(isVideo ? VISIBLE : GONE);
    }

    public boolean isShowing() {
        return mShowing;
    }

    /**
     * Shows the controller, or refreshes it while shown. It hides after timeout ms; 0 keeps it
     * until hide(). Nothing shows while the anchor is not attached to a window.
     */
    public void show(int timeout) {
        // Kept so that later button presses can call show(mTimeout) again.
        mTimeout = timeout;
        // A popup needs the anchor's window token. Without one, mShowing stays false, and the
        // refresh below runs once without posting again.
        if (!mShowing && mAnchor != null && mAnchor.getWindowToken() != null) {
            mPopup.setWidth(mAnchor.getWidth());
            int[] position = getPosition();
            mPopup.showAtLocation(mAnchor, Gravity.NO_GRAVITY, position[0], position[1]);
            mShowing = true;
        }
        updateButtons();
        // Removing before posting keeps a single refresh loop however often show() is called.
        mHandler.removeCallbacks(mShowProgress);
        mHandler.post(mShowProgress);
        mHandler.removeCallbacks(mFadeOut);
        // With timeout 0 no fade is scheduled, and the removal above also cancels any earlier
        // fade.
        if (timeout != 0) {
            mHandler.postDelayed(mFadeOut, timeout);
        }
    }

    public void hide() {
        mHandler.removeCallbacks(mShowProgress);
        mHandler.removeCallbacks(mFadeOut);
        if (mShowing) {
            try {
                mPopup.dismiss();
            } catch (IllegalArgumentException e) {
                // The window went away with its activity.
            }
            // Cleared even when dismiss threw, so the next show() opens the popup again.
            mShowing = false;
        }
    }

    /**
     * Moves the shown controller to the anchor's bottom again, e.g. after a rotation.
     */
    public void updatePosition() {
        if (mShowing && mAnchor != null) {
            int[] position = getPosition();
            // A height of -1 keeps the popup's current height.
            mPopup.update(position[0], position[1], mAnchor.getWidth(), -1);
        }
    }

    private int[] getPosition() {
        int[] location = new int[2];
        mAnchor.getLocationOnScreen(location);
        // Measured at the anchor's exact width with free height, to learn the controller's height.
        measure(MeasureSpec.makeMeasureSpec(mAnchor.getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // Puts the popup's bottom on the anchor's bottom: an anchor at y=200 that is 600 px tall,
        // with a 150 px controller, gives 200 + 600 - 150 = 650.
        location[1] += mAnchor.getHeight() - getMeasuredHeight();
        return location;
    }

    private void seekBy(int msec) {
        // Clamped to 0..duration: at 3 s, a rewind gives max(0, -2000) = 0.
        int position = Math.max(0, Math.min(mPlayer.getDuration(), mPlayer.getCurrentPosition() + msec));
        mPlayer.seekTo(position);
        // The press restarts the hide timer.
        show(mTimeout);
    }

    private void updateButtons() {
        if (mPlayer == null) {
            return;
        }
        // Pause while playing; otherwise replay after the end, and play before it.
        mPlayButton.setText(mPlayer.isPlaying() ? R.string.btn_media_pause
                : mPlayer.isCompleted() ? R.string.btn_media_replay : R.string.btn_media_play);
        mFullscreenButton.setText(mPlayer.isFullscreen() ? R.string.btn_media_exit_fullscreen : R.string.btn_media_fullscreen);
    }

    private int setProgress() {
        // While dragging, the bar keeps the thumb where the user put it. The 0 is never used for a
        // delay, since the caller posts again only when not dragging and a player is set.
        if (mPlayer == null || mDragging) {
            return 0;
        }
        int position = mPlayer.getCurrentPosition();
        int duration = mPlayer.getDuration();
        // At 30,000 ms of 120,000 ms the bar is at 250. Long arithmetic avoids overflow, and an
        // unknown duration shows an empty bar.
        mProgress.setProgress(duration > 0 ? (int) (1000L * position / duration) : 0);
        mCurrentTime.setText(DateUtils.formatElapsedTime(position / 1000));
        // A negative duration shows as 00:00.
        mEndTime.setText(DateUtils.formatElapsedTime(Math.max(duration, 0) / 1000));
        return position;
    }
}
