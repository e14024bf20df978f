package com.cynovik.guide.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.facebook.drawee.drawable.ProgressBarDrawable;

/**
 * Fresco progress bar drawn as a ring in the middle of the bounds: the background colour all
 * round, the colour over the loaded part (level 0..10000), starting at the top.
 */
public class CircleProgressBarDrawable extends ProgressBarDrawable {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();

    public CircleProgressBarDrawable() {
        mPaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    public void draw(Canvas canvas) {
        int level = getLevel();
        if (getHideWhenZero() && level == 0) {
            return;
        }
        Rect bounds = getBounds();
        // The ring's radius is a sixth of the shorter side, e.g. 50 px in a 300 px wide image.
        float radius = Math.min(bounds.width(), bounds.height()) / 6f;
        mOval.set(bounds.exactCenterX() - radius, bounds.exactCenterY() - radius,
                bounds.exactCenterX() + radius, bounds.exactCenterY() + radius);
        mPaint.setStrokeWidth(getBarWidth());
        mPaint.setColor(getBackgroundColor());
        canvas.drawOval(mOval, mPaint);
        mPaint.setColor(getColor());
        canvas.drawArc(mOval, -90, 360f * level / 10000, false, mPaint);
    }
}
