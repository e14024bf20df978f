package com.cynovik.guide.fragment;

import android.view.View;

import com.cynovik.guide.R;

/**
 * Posted by ImageLayoutChangeListener after it fixed the guide image's width during a layout
 * pass: a layout request made inside that pass is dropped, so it is made again from here.
 */
class ImageSizeRunnable implements Runnable {
    private final ImageLayoutChangeListener mListener;

    ImageSizeRunnable(ImageLayoutChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void run() {
        View root = mListener.getFrag().getView();
        View image = root != null ? root.findViewById(R.id.guide_image) : null;
        if (image != null) {
            image.requestLayout();
        }
    }
}
