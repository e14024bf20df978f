/*
 * Arranges three descendant views, a title bar, a main content view and a right panel, which it
 * looks up by id once inflation is done. The title bar always spans the top. Below it the
 * orientation picks one of two arrangements: side by side, with the main content in the left third
 * and the right panel in the rest, or a stack with the right panel above the main content.
 * onMeasure sizes the children and onLayout places them from those measured sizes. In the
 * side-by-side arrangement, dispatchDraw draws separator lines over the children in a color taken
 * from the theme.
 */
package com.cynovik.guide.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import com.cynovik.guide.R;

public class RootLayout extends ViewGroup {
    /**
     * Any orientation value other than HORIZONTAL gets the stacked arrangement in onMeasure and
     * onLayout, and no separators in dispatchDraw.
     */
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;
    private int mOrientation;
    private View mTitleBar;
    private View mRightPanel;
    private View mMainContent;
    private Paint mPaint;

    public RootLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RootLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray = getResources().obtainAttributes(attrs, R.styleable.RootLayout);
        // Without the orientation attribute the layout is HORIZONTAL.
        mOrientation = typedArray.getInt(R.styleable.RootLayout_android_orientation, HORIZONTAL);
        typedArray.recycle();

        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.root_layout_split_color, typedValue, true);
        mPaint = new Paint();
        mPaint.setStrokeWidth(1f);
        // A theme attribute that points to a color resource resolves to a nonzero resourceId,
        // which is loaded from resources; an inline color value is read from data instead.
        if (typedValue.resourceId != 0)
            mPaint.setColor(getResources().getColor(typedValue.resourceId));
        else
            mPaint.setColor(typedValue.data);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // onMeasure, onLayout and dispatchDraw use all three fields without null checks, so the
        // inflated layout must contain each of these ids.
        mTitleBar = findViewById(R.id.titlebar);
        mRightPanel = findViewById(R.id.right_panel);
        mMainContent = findViewById(R.id.main_content);
    }

    public void setOrientation(int orientation) {
        mOrientation = orientation;
        requestLayout();
    }

    public int getOrientation() {
        return mOrientation;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int specNotSpecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        if (mOrientation == HORIZONTAL) {
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);

            switch (widthMode) {
                case MeasureSpec.AT_MOST:
                case MeasureSpec.EXACTLY:
                    int sizeWidth = MeasureSpec.getSize(widthMeasureSpec);
                    // The width is split by integer division: 900 gives the main content exactly
                    // 300 and the right panel 600, while 1000 gives 333 and 666; the title bar
                    // always gets the full width.
                    int widthForMainPanel = MeasureSpec.makeMeasureSpec(sizeWidth * 1 / 3, MeasureSpec.EXACTLY);
                    int widthForRightPanel = MeasureSpec.makeMeasureSpec(sizeWidth * 2 / 3, MeasureSpec.EXACTLY);
                    mTitleBar.measure(MeasureSpec.makeMeasureSpec(sizeWidth, MeasureSpec.EXACTLY), specNotSpecified);

                    int heightMode = MeasureSpec.getMode(heightMeasureSpec);
                    switch (heightMode) {
                        case MeasureSpec.AT_MOST:
                        case MeasureSpec.EXACTLY:
                            // height constraint
                            int sizeHeight = MeasureSpec.getSize(heightMeasureSpec);
                            // Both panels share the height left under the title bar and keep the
                            // parent's mode: an EXACTLY height of 800 with an 80-pixel title bar
                            // measures each panel with EXACTLY 720.
                            int heightForContent = MeasureSpec.makeMeasureSpec(sizeHeight - mTitleBar.getMeasuredHeight(), heightMode);
                            mMainContent.measure(widthForMainPanel, heightForContent);
                            mRightPanel.measure(widthForRightPanel, heightForContent);
                            break;
                        case MeasureSpec.UNSPECIFIED:
                        default:
                            // no height constraint
                            mMainContent.measure(widthForMainPanel, specNotSpecified);
                            mRightPanel.measure(widthForRightPanel, specNotSpecified);
                            break;
                    }
                    // The reported height comes from the children, title bar plus the taller
                    // panel, rather than from the parent's height spec.
                    setMeasuredDimension(sizeWidth, mTitleBar.getMeasuredHeight() + Math.max(mMainContent.getMeasuredHeight(), mRightPanel.getMeasuredHeight()));
                    break;
                case MeasureSpec.UNSPECIFIED:
                default:
                    // no width constraint
                    setMeasuredDimension(0, 0);
                    break;
            }
        } else {
            mTitleBar.measure(widthMeasureSpec, specNotSpecified);
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            int sizeHeight = MeasureSpec.getSize(heightMeasureSpec);

            switch (heightMode) {
                case MeasureSpec.AT_MOST:
                case MeasureSpec.EXACTLY:
                    // height constraint
                    mRightPanel.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(sizeHeight - mTitleBar.getMeasuredHeight(), MeasureSpec.AT_MOST));
                    mMainContent.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(sizeHeight - mTitleBar.getMeasuredHeight() - mRightPanel.getMeasuredHeight(), heightMode));
                    break;
                case MeasureSpec.UNSPECIFIED:
                default:
                    // no height constraint
                    mRightPanel.measure(widthMeasureSpec, specNotSpecified);
                    mMainContent.measure(widthMeasureSpec, specNotSpecified);
                    break;
            }
            setMeasuredDimension(Math.max(mTitleBar.getMeasuredWidth(), Math.max(mMainContent.getMeasuredWidth(), mRightPanel.getMeasuredWidth())),
                    mTitleBar.getMeasuredHeight() + mMainContent.getMeasuredHeight() + mRightPanel.getMeasuredHeight());
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int titleBarHeight = mTitleBar.getMeasuredHeight();
        if (mOrientation == HORIZONTAL) { // split left - right
            mTitleBar.layout(0, 0, r - l, titleBarHeight);
            // Coordinates are relative to this view; the left third ends at (r - l) / 3 and the
            // right panel starts at that same x, so the two cover the full width and reach the
            // bottom edge.
            mMainContent.layout(0, titleBarHeight, (r - l) / 3, b - t);
            mRightPanel.layout((r - l) / 3, titleBarHeight, r - l, b - t);
        } else {
            // split top - bottom
            mTitleBar.layout(0, 0, r - l, titleBarHeight);
            // The right panel keeps its measured height, and the main content fills everything
            // between it and the bottom edge.
            mRightPanel.layout(0, titleBarHeight, r - l, titleBarHeight + mRightPanel.getMeasuredHeight());
            mMainContent.layout(0, titleBarHeight + mRightPanel.getMeasuredHeight(), r - l, b - t);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        if (mOrientation == HORIZONTAL) {
            // These lines are drawn after the children, so they sit on top of them. One runs
            // vertically at the main content's right edge over the full view height, and one runs
            // along the title bar's bottom edge.
            canvas.drawLine(mMainContent.getWidth(), 0, mMainContent.getWidth(), getHeight(), mPaint);
            canvas.drawLine(0, mTitleBar.getHeight() - 1, mTitleBar.getWidth(), mTitleBar.getHeight(), mPaint);
        }
    }
}
