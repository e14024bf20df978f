// Stand-in for Play services maps' Projection: Web Mercator from the camera and the map view's
// size, 256 dp per world width at zoom 0 as in Google Maps.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {
    private final CameraPosition mCamera;
    private final int mWidth, mHeight;
    private final double mScale;

    Projection(CameraPosition camera, int width, int height, float density) {
        mCamera = camera;
        mWidth = width;
        mHeight = height;
        mScale = 256 * density * Math.pow(2, camera.zoom);
    }

    public Point toScreenLocation(LatLng location) {
        return new Point((int) Math.round((x(location) - x(mCamera.target)) * mScale + mWidth / 2.0),
                (int) Math.round((y(location) - y(mCamera.target)) * mScale + mHeight / 2.0));
    }

    /** World fraction 0..1, west to east. */
    static double x(LatLng p) {
        return (p.longitude + 180) / 360;
    }

    /** World fraction 0..1, north to south. */
    static double y(LatLng p) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(p.latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double latitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }
}
