/*
 * A custom ViewGroup that measures and places its inflated children by hand to show an audio
 * player bar in one of two layouts. The compact layout puts the title and progress bar between a
 * left play/pause column and a right detail button. The player-only layout puts the progress bar
 * above a row with a centered play/pause button, optional previous and next buttons, and time
 * labels. A PlayerBarCallback supplies the playback state and receives user actions, while a
 * Handler reposts SHOW_PROGRESS to refresh the position about once per playback second.
 * setContent, setShowOnlyPlayer and setShowPreviousNext all go through updatePlayerPosition, whose
 * child visibilities drive onMeasure and onLayout. setCallback is expected before playback or
 * taps, because the progress handler, the seek listener and the challenge click use mCallback
 * without checking for null.
 */
package com.cynovik.museum.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cynovik.guide.R;
import com.cynovik.guide.media.PlayerBar;
import com.cynovik.sdk.core.model.Content;

import java.util.Formatter;
import java.util.Locale;

/**
 * Implements PlayerBar so that a media component can drive it through setContent, update,
 * onComplete and onError.
 */
public class IndoorPlayerBar extends ViewGroup implements PlayerBar {
    private View mSeperator;

    private ImageView mBtnPrevious;
    private ImageView mBtnPausePlay;
    private ImageView mBtnNext;
    private View mChallengeContainer;
    private SeekBar mProgress;
    private TextView mTitleView;
    private TextView mCurrentTime;
    private TextView mDuration;
    private ImageView mButtonDetail;

    /**
     * Honored only in player-only mode; NONE together with a gone challenge row and no usable
     * content collapses the whole bar to zero size.
     */
    private PreviousNextButtonState mShowPreviousNext = PreviousNextButtonState.NONE;

    /**
     * True while the user holds the seek thumb; it makes setProgress return early and stops the
     * handler from rescheduling.
     */
    private boolean mDragging;
    private Content mContent;
    private float mDensity;
    private PlayerBarCallback mCallback;

    /**
     * Chooses between the two layout branches in onMeasure, onLayout and updatePlayerPosition.
     */
    private boolean mOnlyPlayer;
    private TextView mChallengeStatus;
    /**
     * Sixty density-independent pixels converted to pixels, for example 120 px at density 2.0; it
     * is used for square buttons and as the side inset of the title and progress.
     */
    private int mButtonSize;

    /**
     * One builder shared by every stringForTime call, which clears it first so formatted output
     * does not pile up.
     */
    private final StringBuilder mFormatBuilder = new StringBuilder();
    private final Formatter mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());
    private static final int SHOW_PROGRESS = 2;
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case SHOW_PROGRESS:
                    int pos = setProgress();
                    if (!mDragging && mCallback.isPlaying()) {
                        // Aligns the next tick to the next whole second of playback: at 2350 ms
                        // the delay is 1000 - 350 = 650 ms.
                        sendMessageDelayed(obtainMessage(SHOW_PROGRESS), 1000 - (pos % 1000));
                    }
                    break;
            }
        }
    };

    public IndoorPlayerBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Inflates the layout straight into this group; the child references are looked up later
        // in onFinishInflate.
        ViewGroup.inflate(context, R.layout.view_indoor_player_bar, this);

        TypedArray typedAttrs = getResources().obtainAttributes(attrs, R.styleable.IndoorPlayerBar);
        // Index 0 of the IndoorPlayerBar styleable; without the attribute the bar starts in
        // compact mode.
        mOnlyPlayer = typedAttrs.getBoolean(0, false);
        typedAttrs.recycle();

        this.mDensity = getResources().getDisplayMetrics().density;
        mButtonSize = (int) (60 * mDensity);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mSeperator = findViewById(R.id.separator);
        mButtonDetail =  findViewById(R.id.btn_content_detail);
        mButtonDetail.setOnClickListener(view -> showContent());

        mTitleView = findViewById(R.id.content_title);
        mProgress = findViewById(R.id.audio_progress);
        mCurrentTime = findViewById(R.id.audio_current_time);
        mDuration = findViewById(R.id.audio_duration);
        mBtnPausePlay = findViewById(R.id.btn_play_pause);
        mBtnPausePlay.setOnClickListener(view -> {
            doPauseResume();
            // Posts only if no tick is already queued, so that repeated taps keep a single polling
            // loop.
            if (!mHandler.hasMessages(SHOW_PROGRESS)) {
                mHandler.sendEmptyMessage(SHOW_PROGRESS);
            }
        });

        mBtnPrevious = findViewById(R.id.btn_previous);
        mBtnPrevious.setOnClickListener(view -> {
            if (mCallback != null) {
                mCallback.onPreviousClicked();
            }
        });

        mBtnNext = findViewById(R.id.btn_next);
        mBtnNext.setOnClickListener(view -> {
            if (mCallback != null) {
                mCallback.onNextClicked();
            }
        });

        mChallengeContainer = findViewById(R.id.challenge_container);
        // Unlike previous and next, this calls the callback directly, so it needs setCallback
        // first.
        mChallengeContainer.setOnClickListener(view -> mCallback.onChallengeClicked());
        mChallengeStatus = findViewById(R.id.hint_challenge_status);

        mProgress.setOnSeekBarChangeListener(mSeekListener);
        // The bar works in per-mille of the duration, which setProgress and onProgressChanged both
        // assume.
        mProgress.setMax(1000);

        // Applies the initial visibilities; with no content yet, only the previous and next
        // buttons are handled before the early return.
        updatePlayerPosition();
    }

    @Override
    public MarginLayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes no space when there are no navigation buttons, no challenge, and either no content
        // or player-only content without audio.
        if (mShowPreviousNext == PreviousNextButtonState.NONE
            && mChallengeContainer.getVisibility() == GONE
            && (mContent == null || (mOnlyPlayer && mContent.getAudioFile() == null))) {
            setMeasuredDimension(0, 0);
            return;
        }

        int totalWidth = 0;
        int totalHeight = 0;

        measureChild(mSeperator, widthMeasureSpec, heightMeasureSpec);
        totalHeight += mSeperator.getMeasuredHeight();

        if (mChallengeContainer.getVisibility() == VISIBLE) {
            // Only the challenge container and the title honor their margins; the other children
            // are measured without them.
            measureChildWithMargins(mChallengeContainer, widthMeasureSpec, 0, heightMeasureSpec, 0);
            totalHeight += mChallengeContainer.getMeasuredHeight();
        }

        if (mProgress.getVisibility() != GONE) {
            measureChild(mProgress, widthMeasureSpec, heightMeasureSpec);
        } else {
            // A gone progress bar is forced to 0x0, so the later height sums that read its
            // measured height add nothing.
            mProgress.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY));
        }

        if (mCurrentTime.getVisibility() != GONE) {
            measureChild(mCurrentTime, widthMeasureSpec, heightMeasureSpec);
        }
        if (mDuration.getVisibility() != GONE) {
            measureChild(mDuration, widthMeasureSpec, heightMeasureSpec);
        }

        if (!mOnlyPlayer) {
            // The title width leaves room for the play/pause column on the left and the detail
            // column on the right.
            measureChildWithMargins(mTitleView, widthMeasureSpec, mButtonSize * 2, heightMeasureSpec, 0);

            totalHeight += mProgress.getMeasuredHeight() + mTitleView.getMeasuredHeight();
        } else if (mContent != null && mContent.getAudioFile() != null) {
            // Player-only with audio: the progress bar plus one row of button height; without
            // audio only the separator and challenge count.
            totalHeight += mProgress.getMeasuredHeight() + mButtonSize;
        }

        // Width follows the parent spec; height is the summed children, never below the suggested
        // minimum.
        totalWidth = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        totalHeight = Math.max(totalHeight, getSuggestedMinimumHeight());
        setMeasuredDimension(totalWidth, totalHeight);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Children are stacked top-down from offsetY, starting below the separator.
        int offsetY = mSeperator.getMeasuredHeight();
        mSeperator.layout(0, 0, right - left, offsetY);

        if (mChallengeContainer.getVisibility() == VISIBLE) {
            mChallengeContainer.layout(0, offsetY, right - left, offsetY + mChallengeContainer.getMeasuredHeight());
            offsetY += mChallengeContainer.getMeasuredHeight();
        }

        if (mOnlyPlayer) {
            mProgress.layout(0, offsetY, right - left, offsetY + mProgress.getMeasuredHeight());
            offsetY += mProgress.getMeasuredHeight();

            // Centers the button horizontally: with a 1080 px width and a 120 px button it spans
            // 480 to 600.
            mBtnPausePlay.layout((right - left - mButtonSize) / 2, offsetY, (right - left + mButtonSize) / 2, offsetY + mButtonSize);

            if (mCurrentTime.getVisibility() == VISIBLE) {
                // The time labels sit at the outer edges, inset only by their margins, on the same
                // row as the buttons.
                int currentTimeLeft = ((MarginLayoutParams) mCurrentTime.getLayoutParams()).leftMargin;
                mCurrentTime.layout(currentTimeLeft, offsetY, currentTimeLeft + mCurrentTime.getMeasuredWidth(), offsetY + mCurrentTime.getMeasuredHeight());
            }

            if (mDuration.getVisibility() == VISIBLE) {
                int durationRight = right - left - ((MarginLayoutParams) mDuration.getLayoutParams()).rightMargin;
                mDuration.layout(durationRight - mDuration.getMeasuredWidth(), offsetY, durationRight, offsetY + mDuration.getMeasuredHeight());
            }

            if (mBtnPrevious.getVisibility() == VISIBLE) {
                // Previous sits one button width in from the left edge, and next mirrors it from
                // the right.
                mBtnPrevious.layout(mButtonSize, offsetY, mButtonSize * 2, offsetY + mButtonSize);
            }

            if (mBtnNext.getVisibility() == VISIBLE) {
                mBtnNext.layout(right - left - mButtonSize * 2, offsetY, right - left - mButtonSize, offsetY + mButtonSize);
            }
        } else {
            // Play/pause fills the left column from below the challenge row down to the bottom
            // edge.
            mBtnPausePlay.layout(0, offsetY, mButtonSize, bottom - top);

            // center title and progress vertically in the remaining space
            int titleTop = offsetY;
            // Centering example: with a height of 200, offsetY 20, a title of 60 and progress of
            // 40, the title moves down (200 - 20 - 100) / 2 = 40, to top 60.
            if (offsetY + mTitleView.getMeasuredHeight() + mProgress.getMeasuredHeight() < bottom - top) {
                titleTop += (bottom - top - offsetY - mTitleView.getMeasuredHeight() - mProgress.getMeasuredHeight()) / 2;
            }
            mTitleView.layout(mButtonSize, titleTop, right - left - mButtonSize, titleTop + mTitleView.getMeasuredHeight());
            mProgress.layout(mButtonSize, titleTop + mTitleView.getMeasuredHeight(), right - left - mButtonSize, titleTop + mTitleView.getMeasuredHeight() + mProgress.getMeasuredHeight());

            if (mButtonDetail.getVisibility() == VISIBLE) {
                // Laid out only when VISIBLE, although the title and progress keep their right
                // inset either way.
                mButtonDetail.layout(right - left - mButtonSize, offsetY, right - left, bottom - top);
            }
        }

        if (changed && mCallback != null) {
            // Reports the new bounds through the listener-style signature, passing zeros for the
            // old bounds.
            mCallback.onLayoutChange(this, left, top, right, bottom, 0, 0, 0, 0);
        }
    }

    private void updatePausePlay() {
        if (mCallback == null) {
            return;
        }
        if (mCallback.isPlaying()) {
            // Image level 1 while playing and 0 otherwise, with the content description set to
            // match for accessibility.
            mBtnPausePlay.setImageLevel(1);
            mBtnPausePlay.setContentDescription(getResources().getString(R.string.btn_pause_audio));
        } else {
            mBtnPausePlay.setImageLevel(0);
            mBtnPausePlay.setContentDescription(getResources().getString(R.string.btn_play_audio));
        }
    }

    /**
     * Toggles playback through the callback and then refreshes the button to the new state.
     */
    private void doPauseResume() {
        if (mCallback == null) {
            return;
        }
        if (mCallback.isPlaying()) {
            mCallback.pause();
        } else {
            mCallback.start();
        }
        updatePausePlay();
    }

    private String stringForTime(int timeMs) {
        // Worked example: 3725000 ms gives 3725 s, which is 1:02:05; 65000 ms has no hours and
        // gives 01:05.
        int totalSeconds = timeMs / 1000;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours   = totalSeconds / 3600;

        mFormatBuilder.setLength(0);
        if (hours > 0) {
            return mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
        } else {
            return mFormatter.format("%02d:%02d", minutes, seconds).toString();
        }
    }

    /**
     * Returns the raw position in milliseconds for the handler's alignment, or 0 when there is no
     * callback or a drag is in progress.
     */
    private int setProgress() {
        if (mCallback == null || mDragging) {
            return 0;
        }
        int position = mCallback.getCurrentPosition();
        int duration = mCallback.getDuration();
        if (mProgress != null) {
            // A zero or negative duration leaves the bar and labels unchanged.
            if (duration > 0) {
                // use long to avoid overflow
                long pos = 1000L * position / duration;
                mProgress.setProgress((int) pos);
                mCurrentTime.setText(stringForTime(position));
                mDuration.setText(stringForTime(duration));
            }
        }

        return position;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts polling only if the bar was enabled before the view was detached.
        update(mProgress.isEnabled());
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops pending ticks so the handler stops touching the view once it is off screen.
        mHandler.removeMessages(SHOW_PROGRESS);
    }

    private SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            mDragging = true;

            // By removing these pending progress messages we make sure
            // that a) we won't update the progress while the user adjusts
            // the seekbar and b) once the user is done dragging the thumb
            // we will post one of these messages to the queue again and
            // this ensures that there will be exactly one message queued up.
            mHandler.removeMessages(SHOW_PROGRESS);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromuser) {
            if (!fromuser) {
                // We're not interested in programmatically generated changes to
                // the progress bar's position.
                return;
            }

            // Maps per-mille back to milliseconds: progress 500 on a 240000 ms track seeks to
            // 120000.
            long newposition = (long) mCallback.getDuration() * progress / 1000L;
            mCallback.seekTo((int) newposition);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            mDragging = false;
            // Refreshes once right away, now that mDragging is false, before the polling restarts.
            setProgress();

            // Ensure that progress is properly updated in the future.
            mHandler.removeMessages(SHOW_PROGRESS);
            mHandler.sendEmptyMessage(SHOW_PROGRESS);
        }
    };

    @Override
    public void onComplete() {
        // Resets the position display to zero and stops polling; the duration label keeps its last
        // text.
        updatePausePlay();
        mProgress.setProgress(0);
        mCurrentTime.setText("00:00");
        mHandler.removeMessages(SHOW_PROGRESS);
    }

    @Override
    public void onError() {
        // Treats an error like disabling: seeking is blocked and the position returns to zero.
        update(false);
    }

    @Override
    public void update(boolean enabled) {
        // When enabled, the seek bar is turned on and a single fresh polling chain starts;
        // otherwise it is reset and polling stops.
        updatePausePlay();

        if (enabled) {
            mProgress.setEnabled(true);

            // ok, now attach the handling of progress
            mHandler.removeMessages(SHOW_PROGRESS);
            mHandler.sendEmptyMessage(SHOW_PROGRESS);
        } else {
            mProgress.setEnabled(false);
            mProgress.setProgress(0);
            mCurrentTime.setText("00:00");
            mHandler.removeMessages(SHOW_PROGRESS);
        }
    }

    public void showContent() {
        if (mCallback != null) {
            mCallback.showContent();
        }
    }

    @Override
    public void setVideo(boolean visible) {

    }

    /**
     * Derives every child visibility, the padding and the background from mOnlyPlayer,
     * mShowPreviousNext and mContent, then lets the next measure pass pick them up.
     */
    void updatePlayerPosition() {
        // Both buttons are hidden first, so that only the branch below can show them again.
        mBtnPrevious.setVisibility(GONE);
        mBtnNext.setVisibility(GONE);
        if (mOnlyPlayer) {
            switch (mShowPreviousNext) {
                case ALL:
                    mBtnNext.setVisibility(VISIBLE);
                    mBtnPrevious.setVisibility(VISIBLE);
                    break;
                case PREVIOUS:
                    mBtnPrevious.setVisibility(VISIBLE);
                    break;
                case NEXT:
                    mBtnNext.setVisibility(VISIBLE);
                    break;
                default:
            }
        }

        if (mContent == null) {
            return;
        }

        // Play/pause padding is 10 dp in player-only mode and 15 dp in compact mode, converted
        // with the screen density.
        int paddingSize = (int) ((mOnlyPlayer ? 10 : 15) * mDensity);
        mBtnPausePlay.setPadding(paddingSize, paddingSize, paddingSize, paddingSize);

        TypedValue typedValue = new TypedValue();
        // Resolves the theme's colorPrimary to a resource id and then to a color; the attribute
        // must point to a color resource.
        getContext().getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true);
        int primaryColor = ContextCompat.getColor(getContext(), typedValue.resourceId);
        if (mOnlyPlayer) {
            // Alpha 204 of 255 gives an 80 percent opaque primary background.
            setBackgroundColor(ColorUtils.setAlphaComponent(primaryColor, 204));

            mTitleView.setVisibility(GONE);

            mBtnPausePlay.setVisibility(VISIBLE);
            mButtonDetail.setVisibility(GONE);

            if (mContent.getAudioFile() != null) {
                mProgress.setVisibility(VISIBLE);
                mCurrentTime.setVisibility(VISIBLE);
                mDuration.setVisibility(VISIBLE);
            } else {
                mProgress.setVisibility(GONE);
                mCurrentTime.setVisibility(GONE);
                mDuration.setVisibility(GONE);
            }
        } else {
            setBackgroundColor(primaryColor);

            mTitleView.setVisibility(VISIBLE);
            mCurrentTime.setVisibility(GONE);
            mDuration.setVisibility(GONE);

            if (mContent.getAudioFile() != null) {
                mBtnPausePlay.setVisibility(VISIBLE);
                mProgress.setVisibility(VISIBLE);

                // With audio, the detail button is hidden but left in place, so onLayout does not
                // lay it out.
                mButtonDetail.setVisibility(INVISIBLE);
            } else {
                // Without audio, the play/pause stays as an invisible placeholder when a page
                // exists and is gone otherwise; the progress bar is removed.
                mBtnPausePlay.setVisibility(mContent.getPageFile() != null ? INVISIBLE : GONE);
                mButtonDetail.setVisibility(GONE);
                mProgress.setVisibility(GONE);
            }
        }
    }

    public void setShowOnlyPlayer(boolean showOnlyPlayer) {
        this.mOnlyPlayer = showOnlyPlayer;

        updatePlayerPosition();
    }

    @Override
    public void setShowPreviousNext(PreviousNextButtonState showPreviousNext) {
        this.mShowPreviousNext = showPreviousNext;

        updatePlayerPosition();
    }

    /**
     * A null hint hides the challenge row, and any other text shows it with that text.
     */
    public void setTreasureStatus(String treasureHint) {
        if (treasureHint != null) {
            mChallengeContainer.setVisibility(VISIBLE);
            mChallengeStatus.setText(treasureHint);
        } else {
            mChallengeContainer.setVisibility(GONE);
        }
    }

    @Override
    public void setContent(Content content, boolean autoPopupContent, String treasureHint) {
        setTreasureStatus(treasureHint);

        if (content != null) {
            // Opens the content only when both the caller and the content itself ask for it.
            if (autoPopupContent && content.autoPopupContent()) {
                showContent();
            }

            mTitleView.setText(content.getTitle());
        } else {
            mTitleView.setText("");
        }

        // Stored after the title is set and before updatePlayerPosition, which reads it.
        this.mContent = content;

        updatePlayerPosition();
    }

    @Override
    public void setCallback(PlayerBarCallback callback) {
        // Replaces the callback without unhooking the old one; null makes the guarded paths do
        // nothing.
        this.mCallback = callback;
    }
}
