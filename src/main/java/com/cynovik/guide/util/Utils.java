/*
 * Static helpers for a Web Mercator tile map: converting coordinates to tile indices and to
 * 256-pixel world coordinates, and back again. Other helpers handle URL encoding, dp to pixel
 * conversion, converting between map LatLng and SDK Coordinate, choosing a fragment for a mapped
 * location, and formatting durations.
 */
package com.cynovik.guide.util;

import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.util.TypedValue;

import com.google.android.gms.maps.model.LatLng;
import com.cynovik.guide.R;
import com.cynovik.guide.fragment.ContentFragment;
import com.cynovik.guide.fragment.SimpleWebViewFragment;
import com.cynovik.sdk.core.model.Coordinate;
import com.cynovik.sdk.core.model.tour.MappedLocation;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

public class Utils {
    /**
     * Entry z is 2^z, the tile count per axis at zoom z, for zoom 0 to 25; other zooms throw
     * ArrayIndexOutOfBoundsException in the int-zoom methods.
     */
    private static final int[] MAX_TILES = new int[]{
            1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536, 131072, 262144,
            524288, 1048576, 2097152, 4194304, 8388608, 16777216, 33554432,
    };

    /**
     * UTF-8 is always supported, so the catch only turns the checked exception into an unchecked
     * one; the output is form encoding, so a space becomes '+'.
     */
    public static String encodeWithoutExceptions(@NonNull String param) {
        try {
            return URLEncoder.encode(param, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw new RuntimeException("encode params with utf8 failed: " + param);
        }
    }

    /**
     * Example: longitude 0 at zoom 1 gives 0.5 × 2 = 1, so tile 1; longitude 180 gives 2, which is
     * clamped to 1.
     */
    public static int getTileX(LatLng latLng, int zoom) {
        return Math.min(MAX_TILES[zoom] - 1, Math.max(0, (int) Math.floor((latLng.longitude + 180.)
                / 360. * MAX_TILES[zoom])));
    }

    public static int getTileY(LatLng latLng, int zoom) {
        // Mercator y: latitude 0 gives ln(0 + 1) = 0, so half the tile count, e.g. row 1 at zoom
        // 1; latitudes near the poles run past the map and are clamped.
        double latRad = Math.toRadians(latLng.latitude);
        return Math.min(MAX_TILES[zoom] - 1, Math.max(0,
                (int) Math.floor((1. - Math.log(Math.tan(latRad) + 1. / Math.cos(latRad)) / Math.PI) / 2. * MAX_TILES[zoom])));
    }

    /**
     * World pixel position at 256 px per tile, truncated toward zero and not clamped.
     */
    public static int getPointX(LatLng latLng, int zoom) {
        return (int) (((latLng.longitude + 180.) / 360. * MAX_TILES[zoom]) * 256);
    }

    public static int getPointY(LatLng latLng, int zoom) {
        double latRad = Math.toRadians(latLng.latitude);
        return (int) (((1. - Math.log(Math.tan(latRad) + 1. / Math.cos(latRad)) / Math.PI) / 2.
                * MAX_TILES[zoom]) * 256);
    }

    /**
     * Float zoom uses 2^zoom instead of the table, so fractional zooms work and the result is not
     * rounded.
     */
    public static double getPointX(LatLng latLng, float zoom) {
        return ((latLng.longitude + 180.) / 360. * Math.pow(2, zoom)) * 256;
    }

    public static double getPointY(LatLng latLng, float zoom) {
        double latRad = Math.toRadians(latLng.latitude);
        return (((1. - Math.log(Math.tan(latRad) + 1. / Math.cos(latRad)) / Math.PI) / 2.
                * Math.pow(2, zoom)) * 256);
    }

    /**
     * Longitude of the west edge of column x; e.g. x = 1, z = 1 gives 0.
     */
    public static double tile2lon(int x, int z) {
        return x / Math.pow(2.0, z) * 360.0 - 180;
    }

    /**
     * Latitude of the north edge of row y; e.g. y = 2^(z−1) gives n = 0 and latitude 0.
     */
    public static double tile2lat(int y, int z) {
        double n = Math.PI - (2.0 * Math.PI * y) / Math.pow(2.0, z);
        return Math.toDegrees(Math.atan(Math.sinh(n)));
    }

    public static int getPixelFromDp(Resources res, int dp) {
        // The pixel value is truncated, not rounded.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, res.getDisplayMetrics());
    }

    public static LatLng toLatLng(Coordinate coordinate) {
        return new LatLng(coordinate.latitude, coordinate.longitude);
    }

    public static Coordinate toCoordinate(LatLng latlng) {
        return new Coordinate(latlng.latitude, latlng.longitude);
    }

    public static Fragment getLocationFragment(MappedLocation location, int index, boolean isTourStartLocation, int mode) {
        // A local page takes precedence and is shown in a web view; otherwise the content fragment
        // gets a title only for the tour start location.
        if (location.getLocalPageUrl() != null) {
            return SimpleWebViewFragment.newInstance(location.getTitle(),
                    location.getLocalPageUrl(), false, mode);
        } else {
            return ContentFragment.newInstance(isTourStartLocation ? location.getTitle() : null,
                    location.getSubtitle(),
                    0, location.getLocalImageUrl(),
                    index, location.getLocalAudioUrl(), mode);
        }
    }

    /**
     * Example: 3700 s gives 0 days, 1 hour and 61 − 60 = 1 minute, so the hours and minutes
     * strings are joined by a space; leftover seconds are dropped.
     */
    public static String toReadableTime(Resources resources, int seconds) {
        int days = (int) TimeUnit.SECONDS.toDays(seconds);
        long hours = TimeUnit.SECONDS.toHours(seconds) - (days * 24);
        // Total minutes minus whole hours × 60 leaves the minutes within the current hour.
        long minutes = TimeUnit.SECONDS.toMinutes(seconds) - (TimeUnit.SECONDS.toHours(seconds) * 60);

        StringBuilder result = new StringBuilder();
        if (days != 0) {
            result.append(resources.getString(R.string.days, String.valueOf(days)));
        }
        if (hours != 0) {
            if (result.length() != 0) {
                result.append(" ");
            }
            result.append(resources.getString(R.string.hours, String.valueOf(hours)));
        }
        if (minutes != 0) {
            if (result.length() != 0) {
                result.append(" ");
            }
            result.append(resources.getString(R.string.minutes, String.valueOf(minutes)));
        }
        // Under a minute, e.g. 59 s, nothing was appended, so the full count is shown as seconds.
        if (result.length() == 0) {
            return resources.getString(R.string.seconds, String.valueOf(seconds));
        } else {
            return result.toString();
        }
    }
}
