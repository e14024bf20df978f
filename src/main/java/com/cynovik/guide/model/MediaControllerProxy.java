package com.cynovik.guide.model;

import android.content.Context;
import android.view.View;

import com.cynovik.guide.view.MediaController;

/**
 * Lets a VideoView drive the app's MediaController: the anchor the VideoView sets and its show and
 * hide calls (on touch, start and seek) go to that controller, which keeps its own player control.
 */
public class MediaControllerProxy extends android.widget.MediaController {
    private final MediaController mController;

    public MediaControllerProxy(Context context, MediaController controller) {
        super(context);
        mController = controller;
    }

    @Override
    public void setAnchorView(View view) {
        mController.setAnchorView(view);
    }

    @Override
    public void show(int timeout) {
        mController.show(timeout);
    }

    @Override
    public void hide() {
        mController.hide();
    }

    @Override
    public boolean isShowing() {
        return mController.isShowing();
    }
}
