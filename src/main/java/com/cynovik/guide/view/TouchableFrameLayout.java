package com.cynovik.guide.view;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Map container that reports every touch to its listener before the map handles it.
 */
public class TouchableFrameLayout extends FrameLayout {
    public interface MapTouchListener {
        void onTouchEvent(MotionEvent event);
    }

    private MapTouchListener mMapTouchListener;

    public TouchableFrameLayout(Context context) {
        super(context);
    }

    public void setMapTouchListener(MapTouchListener listener) {
        mMapTouchListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mMapTouchListener != null) {
            mMapTouchListener.onTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }
}
