/*
 * Shows a floor plan and turns taps on it into region clicks. setFloor loads the floor image,
 * downsampled if large, and builds a coarse mask of region indices once per floor. Each onDraw
 * recolours that mask by region state and stretches it over the fitted plan rectangle, then draws
 * the path and the user dot on top. Drawing and tap hit-testing both recompute mMapRect through
 * updateMapRect and both use regionAt on plan fractions. Until setFloor has been called, nothing
 * is drawn and taps are ignored.
 */
package com.cynovik.museum.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.cynovik.museum.fragment.FloorPlanFrag;
import com.cynovik.sdk.core.model.indoor.IndoorFloor;
import com.cynovik.sdk.core.model.indoor.IndoorRegion;
import com.cynovik.sdk.core.model.indoor.WayNode;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Draws the floor image fitted into the view, the regions over it, the user dot and the way-finding
 * path, and turns taps into region clicks. Plan coordinates (regions, positions, way nodes) are
 * fractions of the floor image: (0, 0) top left, (1, 1) bottom right.
 */
public class FloorMapView extends View implements FloorPlanFrag.FloorPlanView {
    /**
     * Regions are drawn through a coarse mask: each cell holds the index of the region whose area
     * contains the cell's centre, or -1.
     */
    private static final int MASK_SIZE = 160;
    /**
     * loadImage doubles the sample size until both sides fit: a 5000x3000 image gives 2500 at size
     * 2, still too big, then 1250x750 at size 4.
     */
    private static final int MAX_IMAGE_SIZE = 2048;
    private static final int COLOR_REGION = 0x401565C0;
    private static final int COLOR_REGION_ACTIVE = 0x90FF6F00;
    private static final int COLOR_REGION_COMPLETED = 0x6043A047;
    private static final int COLOR_REGION_LOCKED = 0x40757575;

    private IndoorFloor mFloor;
    private Bitmap mFloorImage;
    /**
     * Row-major, cell (x, y) at y * mMaskWidth + x; rebuilt only when the floor changes.
     */
    private int[] mMask;
    private int mMaskWidth;
    private int mMaskHeight;
    /**
     * One pixel per mask cell; refilled on every draw and scaled up to the plan rectangle with
     * filtering.
     */
    private Bitmap mRegionBitmap;
    /**
     * Index into the floor's regions array, -1 for none.
     */
    private int mActiveRegion = -1;
    /**
     * Plan fractions {x, y}; null hides the dot.
     */
    private float[] mPosition;
    private List<WayNode> mWayNodes;
    private FloorPlanFrag.RegionClickListener mRegionClickListener;

    private final RectF mMapRect = new RectF();
    private final Paint mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDensity;
    private float mDownX;
    private float mDownY;

    public FloorMapView(Context context) {
        super(context);
        mDensity = getResources().getDisplayMetrics().density;
        mDotPaint.setColor(Color.RED);
        mPathPaint.setColor(0xFF1565C0);
        mPathPaint.setStyle(Paint.Style.STROKE);
        mPathPaint.setStrokeWidth(4 * mDensity);
        mPathPaint.setStrokeJoin(Paint.Join.ROUND);
        setBackgroundColor(Color.WHITE);
    }

    @Override
    public void setFloor(IndoorFloor floor) {
        // The same floor instance keeps its active region, position and path; a new floor clears
        // them because they refer to the old plan.
        if (floor == mFloor) {
            return;
        }
        mFloor = floor;
        mActiveRegion = -1;
        mPosition = null;
        mWayNodes = null;
        mFloorImage = loadImage(floor.getFloorImageFile());
        // The mask keeps the image's aspect ratio, or the floor's when there is no image.
        double ratio = mFloorImage != null ? (double) mFloorImage.getHeight() / mFloorImage.getWidth()
                : (floor.getWidth() > 0 && floor.getHeight() > 0 ? floor.getHeight() / floor.getWidth() : 1);
        // The longer side gets MASK_SIZE cells and the shorter side at least 1: a ratio of 0.5
        // gives 160x80, a ratio of 2 gives 80x160.
        mMaskWidth = ratio > 1 ? Math.max(1, (int) (MASK_SIZE / ratio)) : MASK_SIZE;
        mMaskHeight = ratio > 1 ? MASK_SIZE : Math.max(1, (int) (MASK_SIZE * ratio));
        mMask = new int[mMaskWidth * mMaskHeight];
        IndoorRegion[] regions = floor.getRegions();
        for (int y = 0; y < mMaskHeight; y++) {
            for (int x = 0; x < mMaskWidth; x++) {
                // Each cell samples its centre, so cell 0 of 160 tests x = 0.5 / 160.
                mMask[y * mMaskWidth + x] = regionAt((x + 0.5) / mMaskWidth, (y + 0.5) / mMaskHeight, regions);
            }
        }
        mRegionBitmap = Bitmap.createBitmap(mMaskWidth, mMaskHeight, Bitmap.Config.ARGB_8888);
        requestLayout();
        invalidate();
    }

    private static Bitmap loadImage(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode reads outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        options.inSampleSize = 1;
        while (options.outWidth / options.inSampleSize > MAX_IMAGE_SIZE || options.outHeight / options.inSampleSize > MAX_IMAGE_SIZE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    /**
     * The region's shape on the plan, or where it activates when it has no shape.
     */
    private static IndoorRegion.Area areaOf(IndoorRegion region) {
        return region.getActiveArea() != null ? region.getActiveArea() : region.getActivationArea();
    }

    private static int regionAt(double x, double y, IndoorRegion[] regions) {
        // The first match wins, so array order decides overlaps for both colouring and taps.
        for (int i = 0; i < regions.length; i++) {
            IndoorRegion.Area area = areaOf(regions[i]);
            if (area != null && area.contains(x, y)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void setActiveRegion(int index) {
        mActiveRegion = index;
        invalidate();
    }

    @Override
    public void setCurrentPosition(double x, double y) {
        mPosition = new float[]{(float) x, (float) y};
        invalidate();
    }

    @Override
    public void setWayFinding(Collection<WayNode> nodes) {
        // The nodes are copied, so later changes to the caller's collection do not alter the drawn
        // path.
        mWayNodes = nodes != null ? new ArrayList<>(nodes) : null;
        invalidate();
    }

    @Override
    public void setRegionClickListener(FloorPlanFrag.RegionClickListener listener) {
        mRegionClickListener = listener;
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mFloor == null) {
            return;
        }
        // Recomputed on every draw because the view's size can change between frames.
        updateMapRect();
        if (mFloorImage != null) {
            canvas.drawBitmap(mFloorImage, null, mMapRect, mBitmapPaint);
        }

        // regions, coloured by state
        IndoorRegion[] regions = mFloor.getRegions();
        int[] colors = new int[regions.length];
        for (int i = 0; i < regions.length; i++) {
            // Active takes precedence over completed, completed over locked, and locked over the
            // default colour.
            colors[i] = i == mActiveRegion ? COLOR_REGION_ACTIVE : regions[i].isCompleted() ? COLOR_REGION_COMPLETED
                    : regions[i].isLocked() ? COLOR_REGION_LOCKED : COLOR_REGION;
        }
        int[] pixels = new int[mMask.length];
        for (int i = 0; i < mMask.length; i++) {
            // Cells outside every region stay transparent so the floor image shows through.
            pixels[i] = mMask[i] >= 0 ? colors[mMask[i]] : Color.TRANSPARENT;
        }
        mRegionBitmap.setPixels(pixels, 0, mMaskWidth, 0, 0, mMaskWidth, mMaskHeight);
        canvas.drawBitmap(mRegionBitmap, null, mMapRect, mBitmapPaint);

        // way-finding path through the nodes on this floor
        if (mWayNodes != null) {
            Path path = new Path();
            boolean first = true;
            for (WayNode node : mWayNodes) {
                // Nodes on other floors are skipped by identity, so the line joins the last node
                // before such a stretch to the first node after it.
                if (node.floor != mFloor) {
                    continue;
                }
                // The first node on this floor starts the path with moveTo; each later node adds a
                // segment.
                if (first) {
                    path.moveTo(toViewX(node.point.x), toViewY(node.point.y));
                    first = false;
                } else {
                    path.lineTo(toViewX(node.point.x), toViewY(node.point.y));
                }
            }
            canvas.drawPath(path, mPathPaint);
        }

        if (mPosition != null) {
            canvas.drawCircle(toViewX(mPosition[0]), toViewY(mPosition[1]), 8 * mDensity, mDotPaint);
        }
    }

    /**
     * Fits the plan into the view, centred, keeping its aspect ratio.
     */
    private void updateMapRect() {
        // Without an image, the mask's aspect is used, which is the floor's aspect truncated to
        // whole cells.
        float ratio = (float) mMaskHeight / mMaskWidth;
        if (mFloorImage != null) {
            ratio = (float) mFloorImage.getHeight() / mFloorImage.getWidth();
        }
        float width = getWidth();
        // In a 1000x800 view, ratio 0.5 gives 1000x500 with top 150. Ratio 2 gives height 2000,
        // which is clamped to 800 with width 400 and left 300.
        float height = width * ratio;
        if (height > getHeight()) {
            height = getHeight();
            width = height / ratio;
        }
        float left = (getWidth() - width) / 2;
        float top = (getHeight() - height) / 2;
        mMapRect.set(left, top, left + width, top + height);
    }

    private float toViewX(double x) {
        // With left 0 and width 1000, x 0.25 maps to 250.
        return (float) (mMapRect.left + x * mMapRect.width());
    }

    private float toViewY(double y) {
        return (float) (mMapRect.top + y * mMapRect.height());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                // Returning true on DOWN is what makes the later UP arrive here.
                return true;
            case MotionEvent.ACTION_UP:
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                // Only a release within touch slop on both axes counts as a tap, so a drag never
                // clicks a region.
                if (Math.abs(event.getX() - mDownX) <= slop && Math.abs(event.getY() - mDownY) <= slop) {
                    // performClick runs before the hit-test so click listeners and accessibility
                    // see the tap.
                    performClick();
                    onTap(event.getX(), event.getY());
                }
                return true;
        }
        // MOVE, CANCEL and other actions get the default handling.
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private void onTap(float viewX, float viewY) {
        if (mFloor == null || mRegionClickListener == null) {
            return;
        }
        // Taps recompute the rectangle as well, since one can arrive before any draw at the
        // current size; a zero-sized rectangle would divide by zero below.
        updateMapRect();
        if (mMapRect.width() <= 0 || mMapRect.height() <= 0) {
            return;
        }
        // This is the inverse of toViewX and toViewY. A tap outside the plan rectangle yields
        // fractions outside 0 to 1.
        int index = regionAt((viewX - mMapRect.left) / mMapRect.width(), (viewY - mMapRect.top) / mMapRect.height(), mFloor.getRegions());
        if (index >= 0) {
            mRegionClickListener.onRegionClicked(index);
        }
    }
}
