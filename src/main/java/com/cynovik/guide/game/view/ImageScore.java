/*
 * Draws a score as a coin: the number's text centred on a filled circle, with colours, text size
 * and a square intrinsic size taken from resources. Alpha and colour filters go to both paints and
 * trigger a redraw.
 */
package com.cynovik.guide.game.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.cynovik.guide.R;

/**
 * A score as a coin: the number centred on a filled circle.
 */
public class ImageScore extends Drawable {
    /**
     * The score is turned into text once in the constructor, because draw runs on every frame.
     */
    private final String mScore;
    private final int mSize;
    private final Paint mCoinPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ImageScore(Context context, int score) {
        mScore = String.valueOf(score);
        mSize = context.getResources().getDimensionPixelSize(R.dimen.score_image_size);
        mCoinPaint.setColor(ContextCompat.getColor(context, R.color.score_coin));
        mTextPaint.setColor(ContextCompat.getColor(context, R.color.score_text));
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setFakeBoldText(true);
        mTextPaint.setTextSize(context.getResources().getDimension(R.dimen.score_image_text_size));
    }

    @Override
    public void draw(Canvas canvas) {
        // The radius is half the shorter side, so the coin fits non-square bounds: 80x60 gives
        // radius 30. The text offset is -(ascent+descent)/2: ascent -30 and descent 8 move the
        // baseline 11 px below the centre.
        Rect bounds = getBounds();
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), Math.min(bounds.width(), bounds.height()) / 2f, mCoinPaint);
        // The baseline is moved down by half the text height, so the digits sit in the middle.
        canvas.drawText(mScore, bounds.exactCenterX(), bounds.exactCenterY() - (mTextPaint.ascent() + mTextPaint.descent()) / 2, mTextPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        return mSize;
    }

    @Override
    public int getIntrinsicHeight() {
        return mSize;
    }

    @Override
    public void setAlpha(int alpha) {
        mCoinPaint.setAlpha(alpha);
        mTextPaint.setAlpha(alpha);
        // Asks the host view to redraw so the new alpha shows at once.
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mCoinPaint.setColorFilter(colorFilter);
        mTextPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Translucent because the corners outside the circle stay transparent and alpha may be
        // below 255.
        return PixelFormat.TRANSLUCENT;
    }
}
