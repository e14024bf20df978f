package com.cynovik.guide.game.challenge;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Each run turns the view 180 degrees about its vertical axis, starting from where the previous
 * run ended.
 */
public class ZRotateAnimation extends Animation {
    public static final int DURATION = 500;

    private int mCenterX;
    private int mCenterY;

    private float mStartDegree = 0;
    private float mDegree;

    private Camera mCamera = new Camera();

    private Object mTag = null;

    public ZRotateAnimation() {
        mStartDegree = 0;
        mDegree = 0;
    }

    @Override
    public void initialize(int width, int height, int parentWidth,
                           int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);

        mCenterX = width / 2;
        mCenterY = height / 2;

        mDegree = 0;
    }

    @Override
    public void reset() {
        // Carries the end angle into the next run, wrapped below 360. Runs go 0→180, then 180→360,
        // then 0→180 again.
        mStartDegree = mDegree;
        if (mStartDegree >= 360) {
            mStartDegree -= 360;
        }

        super.reset();
    }

    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);

        Matrix matrix = t.getMatrix();
        // Save and restore keep the camera rotation from building up across frames.
        mCamera.save();

        mDegree = mStartDegree + 180f * interpolatedTime;
        mCamera.rotateY(mDegree);

        mCamera.getMatrix(matrix);
        // Shifts the view so it turns about its center rather than its top-left corner.
        matrix.preTranslate(-mCenterX, -mCenterY);
        matrix.postTranslate(mCenterX, mCenterY);
        mCamera.restore();
    }

    public float getDegree() {
        return mDegree;
    }

    public void setTag(Object tag) {
        this.mTag = tag;
    }

    public Object getTag() {
        return this.mTag;
    }
}
