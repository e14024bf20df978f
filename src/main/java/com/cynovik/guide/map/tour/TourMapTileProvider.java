/*
 * Serves tour map tiles from JPEG files named after the guide's map path prefix, the zoom level
 * and the tile x and y. The constructor derives the zoom range from the map's corner positions and
 * its stated pixel size. For each level it also records the tile rectangle those corners span,
 * which hasTile uses to refuse tiles outside the map. getDefaultZoom searches for the fractional
 * zoom at which the map just fits the device screen.
 */
package com.cynovik.guide.map.tour;

import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Tile;
import com.cynovik.guide.TourGuideActivity;
import com.cynovik.guide.util.Log;
import com.cynovik.guide.util.Utils;
import com.cynovik.sdk.core.model.Guide;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.apache.commons.io.IOUtils;

public class TourMapTileProvider implements TileProvider {
    private static final String TAG = "TileProvider";

    private static final int TILE_SIZE = 256;

    private final Guide mGuide;
    private final String mMapUrlPrefix;

    private int mMinResolution;
    private int mMaxResolution;

    /**
     * Indexed by zoom level; only the levels the constructor's second loop visits get a rectangle.
     */
    private Rect mRange[] = new Rect[24];

    public TourMapTileProvider(Guide guide) {
        mGuide = guide;
        mMapUrlPrefix = guide.getTourMapUrl();
        LatLng leftPoint = Utils.toLatLng(guide.getTourMapTopLeftPosition());
        LatLng rightPoint = Utils.toLatLng(guide.getTourMapBottomRightPosition());
        int screenWidth = guide.getTourMapWidth();
        int screenHeight = guide.getTourMapHeight();

        // Searches down from level 20 for the first level at which the map's pixel span fits the
        // stated width and height.
        int level = 20;
        while (level > 0) {
            int px = Utils.getPointX(rightPoint, level) - Utils.getPointX(leftPoint, level);
            int py = Utils.getPointY(rightPoint, level) - Utils.getPointY(leftPoint, level);

            if (px <= screenWidth && py <= screenHeight)
                break;

            level--;
        }

        // The maximum is one level past the fit: if the span first fits at level 16, the maximum
        // is 17; if no level fits, the loop ends at 0 and the maximum is 1.
        mMaxResolution = ++level;

        while (level > 0) {
            Rect range = new Rect();
            range.left = Utils.getTileX(leftPoint, level);
            range.right = Utils.getTileX(rightPoint, level);
            range.top = Utils.getTileY(leftPoint, level);
            range.bottom = Utils.getTileY(rightPoint, level);

            mRange[level] = range;

            // The first level whose whole span is a single tile becomes the minimum, and the walk
            // stops there.
            if (range.left == range.right && range.top == range.bottom) {
                mMinResolution = level;
                break;
            }

            level--;
        }
    }

    /**
     * The recorded rectangle is inclusive on both edges, so corner tiles count as inside.
     */
    private boolean hasTile(int x, int y, int level) {
        return level >= mMinResolution &&
                level <= mMaxResolution &&
                x >= mRange[level].left &&
                x <= mRange[level].right &&
                y >= mRange[level].top &&
                y <= mRange[level].bottom;
    }

    @Override
    public Tile getTile(int x, int y, int level) {
        if (!hasTile(x, y, level))
            return com.google.android.gms.maps.model.TileProvider.NO_TILE;

        String fileName = String.format(Locale.US, "%s-%d-%d-%d.jpg", mMapUrlPrefix, level, x, y);
        // The read is tried twice; an OutOfMemoryError is logged and TourGuideActivity.dump() is
        // called before the second try.
        int tryCount = 2;
        while (tryCount-- > 0) {
            try (InputStream fin = new FileInputStream(new File(fileName))) {
                byte[] tile = IOUtils.toByteArray(fin);
                if (tile != null)
                    return new Tile(TILE_SIZE, TILE_SIZE, tile);
            } catch (OutOfMemoryError e) {
                Log.e(TAG, e.toString());
                TourGuideActivity.dump();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // When both reads fail the result is null, unlike the NO_TILE returned for tiles outside
        // the range.
        return null;
    }

    @Override
    public int getMinimumZoom() {
        return mMinResolution;
    }

    @Override
    public int getMaximumZoom() {
        return mMaxResolution;
    }

    @Override
    public float getDefaultZoom(Context context) {
        LatLng leftPoint = Utils.toLatLng(mGuide.getTourMapTopLeftPosition());
        LatLng rightPoint = Utils.toLatLng(mGuide.getTourMapBottomRightPosition());
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;
        float r = mMaxResolution, l = mMinResolution;
        // Bisects between the minimum and maximum zoom: a level whose span exceeds the screen
        // lowers the upper bound, otherwise the lower bound rises, until they are within 0.0001.
        while (r - l > 0.0001) {
            float m = (l + r) / 2;
            double px = Utils.getPointX(rightPoint, m) - Utils.getPointX(leftPoint, m);
            double py = Utils.getPointY(rightPoint, m) - Utils.getPointY(leftPoint, m);

            if (px > screenWidth || py > screenHeight)
                r = m;
            else
                l = m;
        }

        // Returns one level below the largest fit: if the map just fits at 15.3, the default is
        // about 14.3.
        return r - 1;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }
}
