/*
 * Serves map tiles from a read-only SQLite tile database whose path comes from the guide's tour
 * map URL. The constructor reads the zoom limits and tile size from a preferences table, then the
 * row and column span at the deepest stored zoom from the tiles table. getTile returns a stored
 * tile directly or, above the deepest stored zoom, cuts the matching piece out of an ancestor
 * tile. When the file is missing there is no database: isAvailable returns false and every tile is
 * NO_TILE. getTile queries the open database, so it belongs before closeDatabase.
 */
package com.cynovik.guide.map.tour;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.android.gms.maps.model.Tile;
import com.cynovik.sdk.core.model.Guide;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

public class OSMTileProvider implements TileProvider {
    private static final String TAG = "OSMTileProvider";
    /**
     * Offset added to the requested zoom before lookup; at 0 the map zoom and the stored zoom are
     * the same.
     */
    private static final int SCALE_OSM_MAP = 0;
    private static final String PREF_NAME_MIN_ZOOM = "map.minZoom";
    private static final String PREF_NAME_MAX_ZOOM = "map.maxZoom";
    private static final String PREF_NAME_TILE_SIZE = "map.tileSideLength";
    private static final String PREF_NAME_LEFT_LONGITUDE = "map.coverage.topLeft.longitude";
    private static final String PREF_NAME_RIGHT_LONGITUDE = "map.coverage.bottomRight.longitude";
    private static final String PREF_NAME_TOP_LATITUDE = "map.coverage.topLeft.latitude";
    private static final String PREF_NAME_BOTTOM_LATITUDE = "map.coverage.bottomRight.latitude";
    private static final String PREF_NAME_CENTER_LATITUDE = "map.coverage.center.latitude";
    private static final String PREF_NAME_CENTER_LONGITUDE = "map.coverage.center.longitude";

    private static final String TABLE_NAME_PREFERENCES = "preferences";
    private static final String COLUMN_VALUE = "value";
    private static final String COLUMN_NAME = "name";
    private static final String PREF_NAME_VALUE_QUERY = COLUMN_NAME + " = ?";
    private static final String MIN_QUERY = "MIN(%s)";
    private static final String MAX_QUERY = "MAX(%s)";

    private static final String TABLE_NAME_TILES = "tiles";
    private static final String COLUMN_ROW = "row";
    private static final String COLUMN_COL = "col";
    private static final String COLUMN_ZOOM = "zoom";
    private static final String COLUMN_IMAGE = "image";
    private static final String ZOOM_QUERY = COLUMN_ZOOM + " = ?";
    /**
     * Matches a tile by zoom, row and column; getTile binds the row from y and the column from x.
     */
    private static final String IMAGE_QUERY = String.format("%s = ? and %s == ? and %s == ?",
            COLUMN_ZOOM, COLUMN_ROW, COLUMN_COL);

    private final SQLiteDatabase mMapTileDb;
    private int mMaxZoom = 0;
    private int mMinZoom = 0;
    private int mTileSize = 0;
    private int mMinRow = 0;
    private int mMaxRow = 0;
    private int mMinCol = 0;
    private int mMaxCol = 0;

    public OSMTileProvider(Guide guide) {
        File mapTileDbFile = null;
        if (guide.getTourMapUrl() != null) {
            mapTileDbFile = new File(guide.getTourMapUrl());
        }

        // Without a database the reported zoom range is set wide, -1 to 100, and no coverage is
        // read.
        if (mapTileDbFile == null || !mapTileDbFile.exists()) {
            mMapTileDb = null;
            mMaxZoom = 100;
            mMinZoom = -1;
        } else {
            mMapTileDb = SQLiteDatabase.openDatabase(mapTileDbFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);

            // Preferences are stored as floats and truncated to int; mMaxZoom is set before the
            // coverage queries because getTileCoverage filters on it.
            mMaxZoom = (int) getPrefValue(PREF_NAME_MAX_ZOOM);
            mMinZoom = (int) getPrefValue(PREF_NAME_MIN_ZOOM);
            mTileSize = (int) getPrefValue(PREF_NAME_TILE_SIZE);
            mMinRow = getTileCoverage(MIN_QUERY, COLUMN_ROW);
            mMaxRow = getTileCoverage(MAX_QUERY, COLUMN_ROW);
            mMinCol = getTileCoverage(MIN_QUERY, COLUMN_COL);
            mMaxCol = getTileCoverage(MAX_QUERY, COLUMN_COL);
        }
    }

    private float getPrefValue(String key) {
        // Expects one row for the key, since column 0 is read straight after moveToFirst.
        Cursor cursor = mMapTileDb.query(TABLE_NAME_PREFERENCES, new String[]{COLUMN_VALUE}, PREF_NAME_VALUE_QUERY, new String[]{key}, null, null, null);
        cursor.moveToFirst();
        float result = cursor.getFloat(0);
        cursor.close();
        return result;
    }

    private int getTileCoverage(String query, String column) {
        // Runs, for example, SELECT MIN(row) FROM tiles WHERE zoom = mMaxZoom, giving one bound of
        // the tile span at the deepest stored level.
        Cursor cursor = mMapTileDb.query(TABLE_NAME_TILES, new String[]{String.format(query, column)}, ZOOM_QUERY, new String[]{String.valueOf(mMaxZoom)}, null, null, null);
        cursor.moveToFirst();
        int result = cursor.getInt(0);
        cursor.close();
        return result;
    }

    public void closeDatabase() {
        if (mMapTileDb != null) {
            mMapTileDb.close();
        }
    }

    private Tile getScaledTile(int x, int y, int zoom, int closestX, int closestY, int closestZoom,
                               byte[] closestTileImage) {
        try {

            Bitmap source = BitmapFactory.decodeByteArray(closestTileImage, 0, closestTileImage.length);
            // Each level doubles the tiles per side, so a request two levels above the stored tile
            // gives levelDifference 4 and a 64px piece of the 256px source.
            int levelDifference = 1 << (zoom - closestZoom);
            int scaledTileSide = 256 / levelDifference;
            // Offset of the wanted tile inside its ancestor: for x = 13, closestX = 3 and
            // levelDifference 4, tileX = (13 - 12) * 64 = 64.
            int tileX = (x - (closestX * levelDifference)) * scaledTileSide;
            int tileY = (y - (closestY * levelDifference)) * scaledTileSide;
            // The piece is cut at its own small size and re-encoded as JPEG at quality 100; the
            // stored image must be at least 256px square for the cut to stay in bounds.
            Bitmap scaledTile = Bitmap.createBitmap(source, tileX, tileY, scaledTileSide, scaledTileSide);

            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            scaledTile.compress(Bitmap.CompressFormat.JPEG, 100, new BufferedOutputStream(byteStream, 1024));
            byte[] scaledTileImage = byteStream.toByteArray();
            byteStream.close();

            scaledTile.recycle();

            return new Tile(scaledTileSide, scaledTileSide, scaledTileImage);

        } catch (IOException e) {
            e.printStackTrace();
        }

        // Reached only when encoding throws an IOException.
        return com.google.android.gms.maps.model.TileProvider.NO_TILE;
    }

    @Override
    public Tile getTile(int x, int y, int baseZoom) {
        int zoom = baseZoom + SCALE_OSM_MAP;
        // Above the stored max zoom a stored 256px tile is cut down (see getScaledTile), to 1px
        // at most, 8 levels up.
        if (zoom > mMaxZoom + 8) {
            return com.google.android.gms.maps.model.TileProvider.NO_TILE;
        }
        if (mMapTileDb != null) {
            int closestX = x;
            int closestY = y;
            int closestZoom = zoom;
            // Walks up to the deepest stored level, halving the coordinates each step: x = 13, y =
            // 6 at mMaxZoom + 2 becomes 3, 1.
            while (closestZoom > mMaxZoom) {
                closestZoom--;
                closestX /= 2;
                closestY /= 2;
            }

            // The order follows IMAGE_QUERY: zoom, then row from y, then column from x.
            String[] args = new String[]{String.valueOf(closestZoom), String.valueOf(closestY), String.valueOf(closestX)};

            Cursor cursor = null;
            try {
                cursor = mMapTileDb.query(TABLE_NAME_TILES, new String[]{COLUMN_IMAGE}, IMAGE_QUERY, args, null, null, null);

                if (cursor != null && cursor.moveToFirst()) {
                    byte[] image = cursor.getBlob(0);
                    // Closed early here; the finally block closes it again and swallows anything
                    // that throws.
                    cursor.close();

                    if (image != null) {
                        // An exact level match is returned as stored; otherwise a piece is cut
                        // from the ancestor tile.
                        if (zoom == closestZoom) {
                            return new Tile(256, 256, image);
                        } else {
                            return getScaledTile(x, y, zoom, closestX, closestY, closestZoom, image);
                        }
                    }
                }
            } finally {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Exception e) {
                    }
                }
            }

        }
        return com.google.android.gms.maps.model.TileProvider.NO_TILE;
    }

    @Override
    public int getMinimumZoom() {
        return mMinZoom;
    }

    @Override
    public int getMaximumZoom() {
        return mMaxZoom + SCALE_OSM_MAP;
    }

    @Override
    public float getDefaultZoom(Context context) {
        // Prefers zoom 15, or two above the minimum if that is higher, but never above the
        // maximum: with minimum 10 and maximum 14 the result is min(14, max(12, 15)) = 14.
        return Math.min(getMaximumZoom(), Math.max(getMinimumZoom() + 2, 15));
    }

    @Override
    public boolean isAvailable() {
        return (mMapTileDb != null);
    }
}
