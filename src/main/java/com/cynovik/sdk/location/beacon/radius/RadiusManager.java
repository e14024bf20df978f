package com.cynovik.sdk.location.beacon.radius;

import android.content.Context;

import com.cynovik.sdk.core.model.indoor.GuideBeacon;
import com.cynovik.sdk.core.model.indoor.IndoorFloor;
import com.cynovik.sdk.location.beacon.BaseBeaconManager;
import com.cynovik.sdk.location.beacon.BeaconFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Beacon ranging with the "radius" method: every cycle the filtered distances go to
 * {@link BeaconFilter}; on floors that show the user's location the position is the point whose
 * distances to the heard beacons best fit the filtered ones (least squares, Gauss-Newton from the
 * distance-weighted centroid). Beacon positions are in floor plan coordinates, scaled to metres by
 * the floor's width and height after taking off the left and top offsets (as
 * {@link IndoorFloor#distanceBetween}).
 */
public class RadiusManager extends BaseBeaconManager {
    private static final int MAX_ITERATIONS = 20;

    public static long sScanPeriod = 2000;

    public RadiusManager(Context context, LocationCallback callback) {
        super(context, callback);
    }

    @Override
    protected long getScanPeriod() {
        return sScanPeriod;
    }

    @Override
    protected void onScanCycle(Map<Integer, Double> distances) {
        BeaconFilter.addCycle(distances);
        mCallback.didRangeBeacons();
        IndoorFloor floor = mFloor;
        if (floor != null && floor.showUserLocation() && floor.getBeacons() != null) {
            long start = System.nanoTime();
            double[] position = solve(floor);
            if (position != null) {
                mCallback.setLocation(position[0], position[1]);
                mCallback.setSolveTime((System.nanoTime() - start) / 1000000);
            }
        }
    }

    /** x, y in floor plan coordinates, or null when no beacon of the floor was heard. */
    private static double[] solve(IndoorFloor floor) {
        double scaleX = floor.getScaleX();
        double scaleY = floor.getScaleY();
        // x, y (m) and distance of each heard beacon
        List<double[]> heard = new ArrayList<>();
        double weights = 0, x = 0, y = 0;
        for (GuideBeacon beacon : floor.getBeacons()) {
            double distance = BeaconFilter.getFilter(beacon.getMajor(), beacon.getMinor()).getDistance();
            if (distance == Double.MAX_VALUE) {
                continue;
            }
            double[] b = {(beacon.getPositionX() - floor.getOffsetLeft()) * scaleX,
                    (beacon.getPositionY() - floor.getOffsetTop()) * scaleY, distance};
            heard.add(b);
            double weight = 1 / Math.max(distance, 0.1);
            weights += weight;
            x += b[0] * weight;
            y += b[1] * weight;
        }
        if (heard.isEmpty()) {
            return null;
        }
        x /= weights;
        y /= weights;
        // minimise sum (|p - b| - d)^2: solve (J^T J) step = -J^T r, J rows = (p - b) / |p - b|
        for (int iteration = 0; iteration < MAX_ITERATIONS; iteration++) {
            double a11 = 0, a12 = 0, a22 = 0, g1 = 0, g2 = 0;
            for (double[] b : heard) {
                double dx = x - b[0], dy = y - b[1];
                double range = Math.max(Math.hypot(dx, dy), 1e-6);
                double jx = dx / range, jy = dy / range, r = range - b[2];
                a11 += jx * jx;
                a12 += jx * jy;
                a22 += jy * jy;
                g1 += jx * r;
                g2 += jy * r;
            }
            double det = a11 * a22 - a12 * a12;
            if (Math.abs(det) < 1e-9) {
                // one beacon, or all in a line with the estimate: keep the weighted centroid
                break;
            }
            double stepX = -(a22 * g1 - a12 * g2) / det;
            double stepY = -(a11 * g2 - a12 * g1) / det;
            x += stepX;
            y += stepY;
            if (Math.hypot(stepX, stepY) < 1e-4) {
                break;
            }
        }
        return new double[]{x / scaleX + floor.getOffsetLeft(), y / scaleY + floor.getOffsetTop()};
    }
}
