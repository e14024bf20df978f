/*
 * Drives one Android MediaPlayer that plays tour media by path, with asynchronous preparation,
 * audio focus, optional resume positions and optional volume fades between items. A main-thread
 * caller asks playMedia for a path, and it either switches at once through playNext or, when
 * fading and something is playing, lets FadeHandler lower the volume first and then call playNext
 * and fade back in. playNext resets the player and calls prepareAsync; onPrepared then seeks to
 * any saved position, starts if asked and focus is granted, and reports to the
 * MediaPlayerCallback. mIsPreparing blocks new switches and start until onPrepared or onError.
 * After onActivityDestroy releases the player, start, pause, seekTo and playMedia do nothing or
 * return false.
 */
package com.cynovik.guide.tour;

import android.content.Context;
import android.graphics.Point;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.media.AudioAttributesCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.crashlytics.android.Crashlytics;

import java.io.IOException;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

/**
 * Implements the four player listener interfaces so the single MediaPlayer reports back to this
 * object; initPlayer registers all four.
 */
public class TourGuideMediaPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnErrorListener {


    private static final String TAG = "TourGuideMediaPlayer";
    /**
     * Music/media attributes shared by both focus paths: unwrapped for the API 26+
     * AudioFocusRequest, and turned into a legacy stream type on older releases.
     */
    private static final AudioAttributesCompat AUDIO_ATTRIBUTES;

    static {
        AudioAttributesCompat.Builder builder = new AudioAttributesCompat.Builder();
        builder.setContentType(AudioAttributesCompat.CONTENT_TYPE_MUSIC);
        builder.setUsage(AudioAttributesCompat.USAGE_MEDIA);
        AUDIO_ATTRIBUTES = builder.build();
    }

    /**
     * Runs on the main looper; it carries the fade steps and the delayed rewind posted by
     * onCompletion.
     */
    FadeHandler mHandler = new FadeHandler();
    MediaPlayer mPlayer;
    private Context mContext;
    private boolean mSaveProgress;
    /**
     * Maps a media path to its last position in milliseconds; it exists only while mSaveProgress
     * is true.
     */
    private HashMap<String, Integer> mSavedProgress;
    private MediaPlayerCallback mCallback;
    private String mCurrentMedia;
    /**
     * Read by onPrepared to decide whether preparation ends in playback.
     */
    private boolean mStartWhenReady = true;
    /**
     * True from a successful prepareAsync until onPrepared or onError; while set, start and
     * playMedia refuse and getDuration returns 0.
     */
    private boolean mIsPreparing;
    private boolean mFadeAudios;
    private boolean mIsVideo;
    /**
     * Last size reported by the player; getVideoSize hands it out only while the current media is
     * a video.
     */
    private Point mVideoSize;
    private boolean mCompleted = false;
    /**
     * Remembers that playback was paused by a transient focus loss or a ringing call, so the
     * matching gain or idle state resumes it.
     */
    private boolean mPlayerNeedStart;
    private AudioManager mAudioManager;
    /**
     * Built only on API 26 and later; older releases request focus with the listener instead.
     */
    private AudioFocusRequest mAudioFocusRequest;

    public TourGuideMediaPlayer(Context context) {
        // Keeps the application context rather than the passed one, so the player does not hold on
        // to a shorter-lived context.
        mContext = context.getApplicationContext();
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // mFocusChangeListener is a field initializer, so it has already run before this
            // constructor body and is not null here.
            mAudioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setOnAudioFocusChangeListener(mFocusChangeListener)
                    .setAudioAttributes((AudioAttributes) AUDIO_ATTRIBUTES.unwrap())
                    .build();
        }
        initPlayer();
    }

    public TourGuideMediaPlayer(Context context, MediaPlayerCallback callback) {
        this(context);
        this.setMediaCallback(callback);
    }

    /**
     * playNext detaches the completion listener on every switch and attaches it again only after
     * prepareAsync succeeds.
     */
    private void initPlayer() {
        mPlayer = new MediaPlayer();
        mPlayer.setLooping(false);
        mPlayer.setOnErrorListener(this);
        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnCompletionListener(this);
        mPlayer.setOnVideoSizeChangedListener(this);
    }

    /**
     * Decides by extension alone and is case-sensitive: "clip.MP4" counts as audio, and null or
     * empty gives false.
     */
    public static boolean isVideo(String media) {
        return StringUtils.isNotEmpty(media) && (media.endsWith(".mp4") || media.endsWith(".m4v"));
    }

    /**
     * Must release with the same object that requested focus: the AudioFocusRequest on API 26+,
     * the listener before.
     */
    private void abandonAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mAudioManager.abandonAudioFocusRequest(mAudioFocusRequest);
        } else {
            mAudioManager.abandonAudioFocus(mFocusChangeListener);
        }
    }

    /**
     * Returns the AudioManager result code; callers start playback only on
     * AUDIOFOCUS_REQUEST_GRANTED.
     */
    private int requestAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return mAudioManager.requestAudioFocus(mAudioFocusRequest);
        } else {
            return mAudioManager.requestAudioFocus(mFocusChangeListener, AUDIO_ATTRIBUTES.getLegacyStreamType(), AudioManager.AUDIOFOCUS_GAIN);
        }
    }

    public void setMediaCallback(MediaPlayerCallback callback) {
        mCallback = callback;
    }

    public void setFadeAudios(boolean fadeAudios) {
        mFadeAudios = fadeAudios;
    }

    /**
     * Enabling twice keeps the existing map, while disabling drops it, so every saved position is
     * lost once progress saving is turned off.
     */
    public void setSaveProgress(boolean enable) {
        mSaveProgress = enable;
        if (mSaveProgress && mSavedProgress == null) {
            mSavedProgress = new HashMap<String, Integer>();
        } else if (!mSaveProgress && mSavedProgress != null) {
            mSavedProgress = null;
        }
    }

    /**
     * An IllegalStateException from the getDuration probe counts as not prepared; otherwise the
     * result is true only when media is set and no preparation is pending.
     */
    public boolean isPrepared() {
        boolean prepared = false;
        if (!mIsPreparing && mPlayer != null) {
            try {
                mPlayer.getDuration();
                prepared = mCurrentMedia != null;
            } catch (IllegalStateException ex) {

            }
        }
        return prepared;
    }

    /**
     * True only while the player is actually playing, so a prepared but paused item cannot be
     * paused again.
     */
    public boolean canPause() {
        boolean canPause = false;
        try {
            canPause = mPlayer != null && mPlayer.isPlaying();
        } catch (IllegalStateException ex) {

        }
        return canPause;
    }

    public boolean pause() {
        if (canPause()) {
            mPlayer.pause();
            return true;
        } else {
            return false;
        }
    }

    // return true if play
    public boolean start() {
        if (mIsPreparing || mPlayer == null) return false;
        mCompleted = false;
        if (requestAudioFocus() != AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
            return false;
        try {
            mPlayer.start();
            if (mCallback != null) {
                mCallback.onStart(mCurrentMedia);
            }
        } catch (IllegalStateException ex) {
            Crashlytics.logException(ex);
            ex.printStackTrace();
            mPlayer.reset();
            return false;
        }
        return mPlayer.isPlaying();
    }

    /**
     * Returns 0 when no media is loaded, after release, or when the player throws.
     */
    public int getCurrentPosition() {
        try {
            return mCurrentMedia != null && mPlayer != null ? mPlayer.getCurrentPosition() : 0;
        } catch (IllegalStateException ex) {
            Crashlytics.logException(ex);
            ex.printStackTrace();
            return 0;
        }
    }

    /**
     * Also returns 0 while preparing, since the duration is only known once onPrepared has run.
     */
    public int getDuration() {
        try {
            return mCurrentMedia != null && !mIsPreparing && mPlayer != null ? mPlayer.getDuration() : 0;
        } catch (IllegalStateException ex) {
            Crashlytics.logException(ex);
            ex.printStackTrace();
            return 0;
        }

    }

    /**
     * Clears mCompleted so isCompleted is false after rewinding a finished item; with no media
     * loaded the call does nothing.
     */
    public void seekTo(int position) {
        if (mCurrentMedia != null && mPlayer != null) {
            try {
                mPlayer.seekTo(position);
                mCompleted = false;
            } catch (IllegalStateException ex) {
                Crashlytics.logException(ex);
                ex.printStackTrace();
                mPlayer.reset();
            }
        }
    }

    public boolean isCompleted() {
        return mCompleted;
    }

    // return true if call prepareAsync
    private boolean playNext(String media, boolean startWhenReady) {
        if (mPlayer == null) {
            return false;
        }
        // The outgoing position has to be read before reset, which discards it; if reading fails,
        // any stale entry for that media is dropped instead.
        if (mCurrentMedia != null && mSaveProgress) {
            try {
                mSavedProgress.put(mCurrentMedia, mPlayer.getCurrentPosition());
            } catch (Exception ex) {
                mSavedProgress.remove(mCurrentMedia);
            }

        }
        mCompleted = false;
        mPlayer.reset();
        mPlayer.setDisplay(null);
        mPlayer.setOnCompletionListener(null);
        mIsVideo = false;
        // A null path stops playback: the player stays reset, the video view is hidden and no
        // media is current.
        if (media == null) {
            if (mCallback != null) {
                mCallback.hideVideoDisplay();
            }
            mCurrentMedia = null;
            mStartWhenReady = false;
            return false;
        }
        try {
            mCurrentMedia = media;
            mStartWhenReady = startWhenReady;
            mPlayer.setDataSource(media);
            if (isVideo(media)) {
                mIsVideo = true;
            }
            mPlayer.prepareAsync();
            // Set only after prepareAsync succeeds. A throw leaves the flag false, the player
            // reset and no current media, so the same media can be requested again.
            mIsPreparing = true;
            mPlayer.setOnCompletionListener(this);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            mPlayer.reset();
            mCurrentMedia = null;
            return false;
        } catch (IllegalStateException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            mPlayer.reset();
            mCurrentMedia = null;
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            mPlayer.reset();
            mCurrentMedia = null;
            return false;
        }
        return true;
    }

    public boolean playMedia(String media, boolean startWhenReady) {
        // forcePlay is false here, so asking again for the current media never restarts it.
        return playMedia(media, false, startWhenReady);
    }

    // return true if start prepare
    public boolean playMedia(String media, boolean forcePlay, boolean startWhenReady) {
        // FadeHandler and the player callbacks work on the main looper, so switching from another
        // thread is rejected outright.
        if (Looper.getMainLooper() != Looper.myLooper()) {
            throw new IllegalThreadStateException("Only call play media in main thread");
        }
        boolean success = false;
        if (mPlayer == null) {
            return false;
        }
        // StringUtils.equals treats two nulls as equal, so playMedia(null) with nothing loaded
        // returns false without touching the player.
        if (StringUtils.equals(media, mCurrentMedia) && !forcePlay) {
            return media != null;
        }
        if (mIsPreparing) {
            return false;
        }
        if (mFadeAudios) {
            // A new request during a fade-out cancels it and starts a fresh fade-out from full
            // volume toward the newer media.
            mHandler.removeAllMessages();
            if (canPause()) {
                mHandler.fadeOut(media, startWhenReady);
                // Returns before any loading starts: the switch happens after the roughly 0.5 s
                // fade-out, and a later load failure arrives only through the callback.
                return media != null;
            } else {
                success = playNext(media, startWhenReady);
                if (success) {
                    // Nothing was playing, so the new item is loaded at once and its volume ramps
                    // up from 0.
                    mHandler.fadeIn(0);
                }
            }
        } else {
            success = playNext(media, startWhenReady);
        }
        return success;
    }

    public String getCurrentMedia() {
        return mCurrentMedia;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion; the callback still receives the failing media before mCurrentMedia is
        // cleared.
        mIsPreparing = false;
        mCompleted = false;
        mIsVideo = false;
        mHandler.removeAllMessages();
        if (mPlayer != null) {
            mPlayer.reset();
        }
        Crashlytics.log("prepare error " + what + "  extra: " + extra);
        if (mCallback != null) {
            mCallback.onError(mCurrentMedia);
        }
        mCurrentMedia = null;
        mStartWhenReady = false;
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Focus is given up at the end of every item, so the next start must request it again.
        mCompleted = true;
        abandonAudioFocus();
        if (mCallback != null) {
            mCallback.onMediaPlayed(mCurrentMedia);
            mHandler.postDelayed(() -> {
                // Rewinds through the player directly rather than through seekTo, so mCompleted
                // stays true until start or a seek clears it. The null check matters because
                // removeAllMessages does not remove posted runnables and the player may have been
                // released meanwhile.
                if (mPlayer != null) mPlayer.seekTo(0);
            }, 100);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Cleared first so that start and getDuration work from inside the onPrepared callback.
        mIsPreparing = false;
        mCompleted = false;
        // mSavedProgress is non-null whenever mSaveProgress is true (see setSaveProgress). The
        // seek comes before any start, so playback started now or later resumes from the saved
        // position.
        if (mPlayer != null && mSaveProgress && mSavedProgress.containsKey(mCurrentMedia)) {
            mPlayer.seekTo(mSavedProgress.get(mCurrentMedia));
        }
        if (mStartWhenReady) {
            int granted = requestAudioFocus();
            if (mPlayer != null) {
                if (granted == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    // When focus is denied the item stays prepared but paused; a later start
                    // requests focus again.
                    mPlayer.start();
                }
            }
        }
        if (mCallback != null) {
            // Reported whether or not playback began; onStart is not fired for this automatic
            // start.
            mCallback.onPrepared(mCurrentMedia);
            if (mIsVideo) {
                mCallback.showVideoDisplay();
            } else {
                mCallback.hideVideoDisplay();
            }
        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        // The size is stored for any media, but forwarded to the callback only for video.
        mVideoSize = new Point(width, height);
        if (mIsVideo) {
            if (mCallback != null) {
                mCallback.onVideoSizeChanged(width, height);
            }
        }
    }

    public Point getVideoSize() {
        return mIsVideo ? mVideoSize : null;
    }

    public boolean isVideo() {
        return mIsVideo;
    }

    /**
     * Transient loss pauses and remembers it, gain resumes only what that pause stopped, and
     * permanent loss pauses, notifies and releases focus. Other changes, such as ducking, are
     * ignored.
     */
    private AudioManager.OnAudioFocusChangeListener mFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                onCallComing();
            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                onCallFinished();
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                pause();
                if (mCallback != null) {
                    mCallback.onAudioFocusLoss();
                }
                abandonAudioFocus();
            }
        }
    };

    /**
     * Shared by transient focus loss and a ringing phone; if nothing is playing it clears the
     * flag, so a later gain does not start playback.
     */
    private void onCallComing() {
        if (canPause()) {
            mPlayerNeedStart = true;
            mPlayer.pause();
        } else {
            mPlayerNeedStart = false;
        }
    }

    /**
     * Returns whether it resumed; it starts the player without requesting focus itself.
     */
    private boolean onCallFinished() {
        if (!mPlayerNeedStart) return false;
        if (mPlayer != null) {
            mPlayer.start();
        }
        mPlayerNeedStart = false;
        return true;
    }

    public void onActivityDestroy() {
        // Must come before mAudioManager is cleared, because abandonAudioFocus dereferences it.
        abandonAudioFocus();
        mAudioManager = null;
        // Pending fade steps call mPlayer.setVolume without a null check, so they are removed
        // before the player is released.
        mHandler.removeAllMessages();
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        mCompleted = false;
        mCallback = null;
    }

    /**
     * playNext calls setDisplay(null) on every switch, so a display or surface has to be set again
     * for each new video, for example when showVideoDisplay is called.
     */
    public void setDisplay(SurfaceHolder surfaceHolder) throws IllegalArgumentException {
        if (mPlayer != null) {
            mPlayer.setDisplay(surfaceHolder);
        }
    }

    public void setSurface(Surface surface) {
        if (mPlayer != null) {
            mPlayer.setSurface(surface);
        }
    }

    /**
     * On a successful load, onPrepared comes before showVideoDisplay or hideVideoDisplay; onStart
     * comes only from start(), and hideVideoDisplay also follows playNext with a null path.
     */
    public interface MediaPlayerCallback {
        void onStart(String media);

        void onPrepared(String media);

        void onMediaPlayed(String media);

        void onError(String media);

        void showVideoDisplay();

        void onAudioFocusLoss();

        void hideVideoDisplay();

        void onVideoSizeChanged(int width, int height);
    }

    /**
     * A step index i from 0 to 49 maps to gain 1 - ln(50 - i) / ln 50: i = 0 gives 0, i = 25 about
     * 0.18, i = 49 gives 1. Steps run 10 ms apart, so each fade takes about half a second.
     */
    class FadeHandler extends Handler {

        private static final int MSG_FADE_OUT_STEP = 100;
        private static final int MSG_FADE_IN_STEP = 101;
        private static final int MAX_VOLUME = 50;
        /**
         * Target loaded once the fade-out ends; it may be null, which stops playback.
         */
        private String mNextMedia;
        private int mVolume;
        /**
         * Separate from the outer flag: it holds the caller's start request until the fade-out
         * finishes and playNext receives it.
         */
        private boolean mStartWhenReady = true;


        FadeHandler() {
            super(Looper.getMainLooper());
        }

        String getNextMedia() {
            return mNextMedia;
        }

        /**
         * Both checks look only at pending fade messages, not at the current volume.
         */
        boolean isFadingIn() {
            return hasMessages(MSG_FADE_IN_STEP);
        }

        boolean isFadingOut() {
            return hasMessages(MSG_FADE_OUT_STEP);
        }


        /**
         * Removes fade steps only; runnables posted with postDelayed stay queued.
         */
        void removeAllMessages() {
            removeMessages(MSG_FADE_IN_STEP);
            removeMessages(MSG_FADE_OUT_STEP);
        }

        void fadeIn(long delay) {
            mVolume = 0;
            sendEmptyMessageDelayed(MSG_FADE_IN_STEP, delay);
        }

        void fadeOut(String media, boolean startWhenReady) {
            // Starting at 49 makes the first fade-out step set full volume 1.0 before the gain
            // falls.
            mVolume = MAX_VOLUME - 1;
            mNextMedia = media;
            mStartWhenReady = startWhenReady;
            sendEmptyMessage(MSG_FADE_OUT_STEP);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_FADE_OUT_STEP: {
                    // fade out logarithmic
                    float volume = 1.0F - (float) (Math.log(MAX_VOLUME - mVolume)
                            / Math.log(MAX_VOLUME));
                    mPlayer.setVolume(volume, volume);
                    // Counts from 49 down to 0, giving 50 steps, with volume 0 at the last one.
                    mVolume--;
                    if (mVolume >= 0) {
                        sendEmptyMessageDelayed(MSG_FADE_OUT_STEP, 10);
                    } else {
                        // Fades back in only if a new preparation started, after a 100 ms pause; a
                        // null target or a load failure leaves the volume lowered.
                        if (playNext(mNextMedia, mStartWhenReady)) {
                            fadeIn(100);
                        }
                    }
                    break;
                }
                case MSG_FADE_IN_STEP: {
                    float volume = 1.0F - (float) (Math.log(MAX_VOLUME - mVolume)
                            / Math.log(MAX_VOLUME));
                    mPlayer.setVolume(volume, volume);
                    mVolume++;
                    // Stops after the step at i = 49, which sets the volume to 1.0.
                    if (mVolume < MAX_VOLUME) {
                        sendEmptyMessageDelayed(MSG_FADE_IN_STEP, 10);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Forwards ringing to onCallComing and idle to onCallFinished, and ignores the off-hook state.
     * mPlayer is dereferenced without a check, so it must be assigned before the listener is
     * registered.
     */
    static class CallListener extends PhoneStateListener {
        TourGuideMediaPlayer mPlayer;

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    mPlayer.onCallFinished();
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    mPlayer.onCallComing();
                    break;
            }
        }
    }
}
