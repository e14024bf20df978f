/*
 * Declares the contract for a media player control bar. Content, video mode and completion or
 * error events are pushed into the bar, and the bar reads playback state and drives play, pause,
 * seek, navigation and fullscreen through its PlayerBarCallback.
 */
package com.cynovik.guide.media;

import android.view.View;

import com.cynovik.sdk.core.model.Content;

public interface PlayerBar {

    /**
     * Values passed to setShowPreviousNext to choose which of the previous and next buttons the
     * bar offers.
     */
    enum PreviousNextButtonState {
        NONE,
        ALL,
        PREVIOUS,
        NEXT
    }

    void update(boolean refreshPoiInfo);
    void setContent(Content content, boolean canChallenge, String prevConId);
    void setVideo(boolean isVideo);
    void onError();
    void onComplete();
	void setCallback(PlayerBarCallback callback);
    void setShowPreviousNext(PreviousNextButtonState state);

    /**
     * Implementers must also handle View layout changes, because this interface extends
     * View.OnLayoutChangeListener.
     */
    interface PlayerBarCallback extends View.OnLayoutChangeListener {
        void showContent();
        void onPreviousClicked();
        void onNextClicked();
        void onChallengeClicked();
        void toggleFullscreen();
        boolean isFullscreen();

        int getCurrentPosition();
        int getDuration();
        boolean isPlaying();
        boolean isCompleted();

        void start();
        void pause();
        void seekTo(int msec);
    }
}
