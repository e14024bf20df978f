package com.cynovik.guide.media;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.Button;

import com.cynovik.guide.R;
import com.cynovik.museum.view.IndoorPlayerBar;

/**
 * The player bar of the tour points: the indoor player bar with a full-screen button in a row of
 * its own under it, shown while a video plays, which hands the video to the callback's
 * toggleFullscreen.
 */
public class TourPlayerBar extends IndoorPlayerBar {
    private final Button mBtnFullscreen;
    private PlayerBarCallback mCallback;

    public TourPlayerBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBtnFullscreen = new Button(context, null, android.R.attr.borderlessButtonStyle);
        mBtnFullscreen.setId(R.id.media_fullscreen);
        mBtnFullscreen.setText(R.string.btn_media_fullscreen);
        mBtnFullscreen.setTextColor(ContextCompat.getColor(context, R.color.title_bar_text));
        mBtnFullscreen.setVisibility(GONE);
        mBtnFullscreen.setOnClickListener(view -> {
            if (mCallback != null) {
                mCallback.toggleFullscreen();
            }
        });
        addView(mBtnFullscreen);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // A collapsed bar stays collapsed.
        if (mBtnFullscreen.getVisibility() == VISIBLE && getMeasuredHeight() > 0) {
            measureChild(mBtnFullscreen, widthMeasureSpec, heightMeasureSpec);
            setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight() + mBtnFullscreen.getMeasuredHeight());
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mBtnFullscreen.getVisibility() == VISIBLE) {
            // Centered on the bottom row.
            int width = mBtnFullscreen.getMeasuredWidth();
            mBtnFullscreen.layout((right - left - width) / 2, bottom - top - mBtnFullscreen.getMeasuredHeight(), (right - left + width) / 2, bottom - top);
        }
    }

    @Override
    public void setVideo(boolean visible) {
        mBtnFullscreen.setVisibility(visible ? VISIBLE : GONE);
    }

    @Override
    public void setCallback(PlayerBarCallback callback) {
        super.setCallback(callback);
        this.mCallback = callback;
    }
}
