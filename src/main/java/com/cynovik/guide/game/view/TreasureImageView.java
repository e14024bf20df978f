package com.cynovik.guide.game.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * Draws its image through an explicit matrix and scales down only images wider than the view.
 */
public class TreasureImageView extends AppCompatImageView {
    public TreasureImageView(Context context) {
        super(context);
        init();
    }

    public TreasureImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TreasureImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The matrix is recomputed after layout, when the width and height are final.
        recomputeImgMatrix();
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        recomputeImgMatrix();
        return super.setFrame(l, t, r, b);
    }

    private void init() {
        setScaleType(ScaleType.MATRIX);
    }

    private void recomputeImgMatrix() {
        final Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }

        Matrix matrix = new Matrix();

        final int vwidth = getWidth() - getPaddingLeft() - getPaddingRight();
        final int vheight = getHeight() - getPaddingTop() - getPaddingBottom();
        final int dwidth = drawable.getIntrinsicWidth();
        final int dheight = drawable.getIntrinsicHeight();

        // Images no wider than the view get the identity matrix and are drawn unscaled at the
        // top-left of the padded area. For example, a 200×100 image in a 100×300 view scales to
        // 100×50 and is placed with its top at 125.
        if (dwidth > vwidth) {
            // fit the width and center the scaled image vertically
            final float scaledHeight = (float) dheight * vwidth / dwidth;

            RectF src = new RectF(0, 0, dwidth, dheight);
            RectF dst = new RectF(0, (vheight - scaledHeight) / 2.0f,
                    vwidth, (vheight + scaledHeight) / 2.0f);
            matrix.setRectToRect(src, dst, Matrix.ScaleToFit.FILL);
        }

        setImageMatrix(matrix);
    }
}
