/*
 * Shares one MediaPlayer across the process and plays one track at a time, identified by its path.
 * playAudio resets the player and prepares a new path asynchronously. When preparation finishes,
 * the prepared callback either starts playback or marks it as waiting, depending on mAutoStart.
 * mIsPreparing, mAutoStart and mPlayerNeedStart let pausePlayer and resumePlayer, which the
 * call-state listener calls on ringing and idle, hold or release playback even while preparation
 * is still running. Errors reset the player and clear mCurrentUri. destroyPlayer stops call-state
 * listening and releases the player.
 */
package com.cynovik.guide.game;

import android.content.Context;
import android.media.MediaPlayer;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Surface;
import android.widget.Toast;

import com.cynovik.guide.util.Log;
import com.cynovik.sdk.location.beacon.BaseBeaconManager;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

public class AudioPlayer {
    private static final String TAG = AudioPlayer.class.getName();

    /**
     * Shared by every caller. destroyPlayer clears it, so the next getInstance builds a new
     * player.
     */
    private static AudioPlayer mInstance;

    private MediaPlayer mPlayer;

    /**
     * Path loaded into mPlayer, or null when nothing is loaded. playAudio compares against it,
     * ignoring case, to decide whether to reload, and start refuses to run while it is null.
     */
    private String mCurrentUri;

    /**
     * Read by the prepared callback: true starts playback as soon as preparation ends, false
     * leaves the track waiting for resumePlayer.
     */
    private boolean mAutoStart = true;

    // set when playback is waiting to be started or resumed later
    private boolean mPlayerNeedStart = false;
    /**
     * True from prepareAsync until the prepared or error callback. While it is set, playAudio
     * rejects new tracks and pausePlayer and resumePlayer only flip mAutoStart instead of touching
     * the player.
     */
    private boolean mIsPreparing = false;

    public static synchronized AudioPlayer getInstance(Context context) {
        if (mInstance == null) {
            // Keeps the application context rather than the caller's, because the singleton holds
            // it for its toast and telephony service.
            mInstance = new AudioPlayer(context.getApplicationContext());
        }

        return mInstance;
    }

    public static synchronized void destroyPlayer() {
        if (mInstance != null) {
            // Stops call-state listening and releases the player before the reference is dropped.
            // A released player cannot be reused, which is why mInstance is cleared here.
            mInstance.destroyPlayerInternal();
            mInstance = null;
        }
    }

    private AudioPlayer(final Context context) {
        mPlayer = new MediaPlayer();
        mPlayer.setLooping(false);
        mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                mIsPreparing = false;
                if (mAutoStart) {
                    mp.start();
                } else {
                    // The track is prepared but held; resumePlayer starts it.
                    mPlayerNeedStart = true;
                }
            }
        });
        mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                // Resetting returns the player to idle. Clearing mCurrentUri lets a later
                // playAudio of the same path reload it rather than treat it as already loaded.
                mediaPlayer.reset();
                mCurrentUri = null;
                mIsPreparing = false;
                mPlayerNeedStart = false;

                String errorString = "Audio Playing failed with code: "
                        + what + " and extra: " + extra;
                Log.e(TAG, errorString);
                if (BaseBeaconManager.sDebugBeacons) {
                    Toast.makeText(context, errorString, Toast.LENGTH_SHORT).show();
                }

                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // the completion listener.
                return true;
            }
        });
        // Must be assigned before addPhoneListener, which calls listen on it. The field
        // initializer that sets it to null runs before this constructor body, so it does not
        // overwrite this value.
        mTelephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        addPhoneListener();
    }

    public boolean canPause() {
        if (mIsPreparing) {
            // Nothing is playing yet during preparation, so pausing counts as possible only when
            // the track is set to start on its own.
            return mAutoStart;
        }

        try {
            return mPlayer.isPlaying();
        } catch (IllegalStateException ex) {
            // handle exception if mPlayer did not prepared
            return false;
        }
    }

    public String getCurrentUri() {
        return mCurrentUri;
    }

    public boolean start() {
        if (null == mCurrentUri) {
            return false;
        }

        try {
            mPlayer.start();

            return true;
        } catch (IllegalStateException e) {
            e.printStackTrace();

            // On a state error the player is reset and the path forgotten, so the next playAudio
            // reloads even the same path.
            mPlayer.reset();
            mCurrentUri = null;

            return false;
        }
    }

    public int getCurrentPosition() {
        return mPlayer.getCurrentPosition();
    }

    public int getDuration() {
        return mPlayer.getDuration();
    }

    public void seekTo(int millis) {
        try {
            mPlayer.seekTo(millis);
        } catch (IllegalStateException e) {
            e.printStackTrace();

            mPlayer.reset();
            mCurrentUri = null;
        }
    }

    public void setSurface(Surface surface) {
        if (null != mPlayer) {
            mPlayer.setSurface(surface);
        } else {
            Log.w(TAG, "setSurface called with null player");
        }
    }

    /**
     * Returns true when the path is already loaded or is now preparing. Returns false when a
     * preparation is already running, the path is null, or setting the source fails. Example:
     * "/x/A.mp3" against a loaded "/x/a.mp3" keeps the track and only updates autoStart and the
     * listener; isLoop is not applied in that case.
     */
    public synchronized boolean playAudio(String path, boolean autoStart, boolean isLoop, MediaPlayer.OnCompletionListener onCompletionListener) {
        if (mIsPreparing) {
            return false;
        }

        if (StringUtils.equalsIgnoreCase(path, mCurrentUri)) {
            // same audio track, continue playing
            mAutoStart = autoStart;
            mPlayer.setOnCompletionListener(onCompletionListener);

            return true;
        }

        // other audio track, prepare to play new track
        mPlayer.reset();
        mCurrentUri = path;
        mPlayer.setLooping(isLoop);
        mAutoStart = autoStart;
        mPlayerNeedStart = false;
        // Detached while the new source is set up, so a failed setup leaves no earlier listener
        // attached. The new listener is attached only on success.
        mPlayer.setOnCompletionListener(null);

        // A null path has already reset the player and cleared the current path, so
        // playAudio(null, ...) acts as a stop.
        if (null == path) {
            return false;
        }

        try {
            mPlayer.setDataSource(path);
            mPlayer.prepareAsync();
            // Set only after prepareAsync returns, so a throwing setDataSource never leaves the
            // flag on.
            mIsPreparing = true;
        } catch (IllegalArgumentException | IllegalStateException | IOException e) {
            e.printStackTrace();
            mPlayer.reset();
            mCurrentUri = null;

            return false;
        }

        mPlayer.setOnCompletionListener(onCompletionListener);
        return true;
    }

    private TelephonyManager mTelephonyManager = null;
    /**
     * Ringing pauses playback and records that it should resume; idle resumes only what was
     * recorded. Off-hook changes nothing, so a track paused on ringing stays paused through the
     * call until it ends.
     */
    private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state){
                case TelephonyManager.CALL_STATE_RINGING:
                    pausePlayer();
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    resumePlayer();
                    break;
            }
        }
    };

    private void addPhoneListener() {
        mTelephonyManager.listen(mPhoneStateListener,PhoneStateListener.LISTEN_CALL_STATE );
    }

    private void removePhoneListener() {
        mTelephonyManager.listen(mPhoneStateListener,PhoneStateListener.LISTEN_NONE );
    }

    // pause playback and remember to resume it later
    public boolean pausePlayer() {
        if (canPause()) {
            mPlayerNeedStart = true;
            // A track still preparing is only kept from starting on its own.
            if (mIsPreparing) {
                mAutoStart = false;
            } else {
                mPlayer.pause();
            }
            return true;
        }
        // Nothing could be paused, so any pending resume is dropped; the next idle state then
        // starts nothing.
        mPlayerNeedStart = false;

        return false;
    }

    /**
     * Unlike pausePlayer, this does not set mPlayerNeedStart, so a phone call ending does not
     * resume the track.
     */
    public boolean pause() {
        if (canPause()) {
            mPlayer.pause();
            return true;
        } else {
            return false;
        }
    }

    public boolean resumePlayer() {
        // Acts only on a pause recorded by pausePlayer or a track the prepared callback held back.
        if (mPlayerNeedStart) {
            // A track still preparing starts on its own once it is prepared.
            if (mIsPreparing) {
                mAutoStart = true;
            } else {
                mPlayer.start();
            }
            mPlayerNeedStart = false;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Clears both listeners and all flags but keeps the player and phone listener alive, so the
     * singleton stays usable.
     */
    public void stopPlayer() {
        mPlayer.reset();
        mPlayer.setOnCompletionListener(null);
        mPlayer.setOnVideoSizeChangedListener(null);
        mCurrentUri = null;
        mIsPreparing = false;
        mPlayerNeedStart = false;
    }

    private void destroyPlayerInternal() {
        removePhoneListener();
        mPlayer.release();
        mCurrentUri = null;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener onCompletionListener) {
        mPlayer.setOnCompletionListener(onCompletionListener);
    }

    public void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener onVideoSizeChangedListener) {
        mPlayer.setOnVideoSizeChangedListener(onVideoSizeChangedListener);
    }
}
