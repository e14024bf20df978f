/*
 * The start methods build an intent carrying the media URI, the start position and the play flag.
 * onCreate connects the VideoView to the custom MediaController through a VideoViewControl whose
 * fullscreen toggle simply finishes the screen. finish() packs the current state into the result.
 * The static sInstance lets stopFullscreenVideo close the screen from elsewhere.
 */
package com.cynovik.guide;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.VideoView;

import com.cynovik.guide.model.MediaControllerProxy;
import com.cynovik.guide.view.MediaController;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

/**
 * Plays a video full screen from a given position. It is started for request code 2345 and
 * always returns RESULT_OK with "extra_position" (ms; the duration once playback has ended) and
 * "extra_playing", so the caller can go on from there.
 */
public class FullscreenVideo extends Activity {
    /**
     * Callers match this code in onActivityResult to read the returned position.
     */
    public static final int REQUEST_CODE = 2345;
    private static final String EXTRA_POSITION = "extra_position";
    private static final String EXTRA_PLAYING = "extra_playing";

    /**
     * The screen showing now, so stopFullscreenVideo can close it.
     */
    private static FullscreenVideo sInstance;

    private VideoView mVideoView;
    private MediaController mController;
    private boolean mCompleted;

    /**
     * media is a file path; play starts playback at once.
     */
    public static void startFullscreenVideo(Activity activity, String media, int position, boolean play) {
        // stopFullscreenVideo later compares its argument with the path of this file URI.
        activity.startActivityForResult(createIntent(activity, Uri.fromFile(new File(media)), position, play), REQUEST_CODE);
    }

    public static void startFullscreenVideo(Fragment fragment, Uri media, int position) {
        // This variant always starts playing.
        fragment.startActivityForResult(createIntent(fragment.requireContext(), media, position, true), REQUEST_CODE);
    }

    /**
     * Closes the full screen video if it plays this file.
     */
    public static void stopFullscreenVideo(String media) {
        // Matches on the intent URI's path, so the same file opened through a different path is
        // not closed.
        if (sInstance != null && StringUtils.equals(media, sInstance.getIntent().getData().getPath())) {
            sInstance.finish();
        }
    }

    private static Intent createIntent(Context context, Uri media, int position, boolean play) {
        return new Intent(context, FullscreenVideo.class)
                .setData(media)
                .putExtra(EXTRA_POSITION, position)
                .putExtra(EXTRA_PLAYING, play);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreen_video);
        // Cleared in onDestroy, and only there, if it still points at this screen.
        sInstance = this;

        mVideoView = findViewById(R.id.fullscreen_video);
        mController = new MediaController(this);
        mController.setVideo(true);
        mController.setMediaPlayer(new MediaController.VideoViewControl(mVideoView) {
            @Override
            public void start() {
                // Playing again after completion clears the flag, so finish reports the live
                // position rather than the duration.
                mCompleted = false;
                super.start();
            }

            @Override
            public void toggleFullscreen() {
                // Leaving fullscreen closes this screen, which hands its result back to the
                // caller.
                finish();
            }

            @Override
            public boolean isFullscreen() {
                return true;
            }
        });
        mVideoView.setMediaController(new MediaControllerProxy(this, mController));
        mVideoView.setOnCompletionListener(mp -> {
            // Marks the end and brings the controls back so the user can replay or leave.
            mCompleted = true;
            mController.show(0);
        });
        mVideoView.setVideoURI(getIntent().getData());
        // Seeks before starting, so playback begins at the caller's position.
        mVideoView.seekTo(getIntent().getIntExtra(EXTRA_POSITION, 0));
        // A missing extra counts as play.
        if (getIntent().getBooleanExtra(EXTRA_PLAYING, true)) {
            mVideoView.start();
        }
    }

    @Override
    public void finish() {
        // After completion the duration is reported: a 90000 ms clip returns 90000, so the caller
        // resumes at the end.
        setResult(RESULT_OK, new Intent()
                .putExtra(EXTRA_POSITION, mCompleted ? mVideoView.getDuration() : mVideoView.getCurrentPosition())
                .putExtra(EXTRA_PLAYING, mVideoView.isPlaying()));
        super.finish();
    }

    @Override
    protected void onDestroy() {
        mController.hide();
        mVideoView.stopPlayback();
        super.onDestroy();
        // A newer screen may already have taken sInstance, so the field is cleared only when it
        // still points at this screen.
        if (sInstance == this) {
            sInstance = null;
        }
    }
}
