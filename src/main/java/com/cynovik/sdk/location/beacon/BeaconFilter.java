package com.cynovik.sdk.location.beacon;

import com.cynovik.sdk.core.model.indoor.GuideBeacon;

import java.util.HashMap;
import java.util.Map;

/**
 * Distance filter of one beacon (keyed by major and minor), fed once per ranging cycle.
 * <p>
 * The distance is the mean of the readings of the last {@link #WINDOW} cycles in which the beacon
 * was heard; {@link Double#MAX_VALUE} when it was heard in none of them.
 * <p>
 * In range: a reading is good when the beacon was heard within its maximum distance. A beacon
 * comes into range after {@link #sRecentGoodData} good readings in a row and goes out of range
 * after more than {@link #sMaxBadData} bad readings in a row (a cycle without the beacon counts as
 * bad).
 */
public class BeaconFilter {
    private static final int WINDOW = 3;
    private static final int HISTORY = 32;

    public static int sMaxBadData = 0;
    public static int sRecentGoodData = 1;

    private static final Map<Integer, BeaconFilter> sFilters = new HashMap<>();

    // readings of the last cycles, oldest first; NaN = not heard in that cycle
    private final double[] mReadings = new double[HISTORY];
    private int mCount;

    private BeaconFilter() {
    }

    public static int key(int major, int minor) {
        return (major << 16) | (minor & 0xffff);
    }

    /** The filter of a beacon; a beacon never heard gets an empty one. */
    public static synchronized BeaconFilter getFilter(int major, int minor) {
        int key = key(major, minor);
        BeaconFilter filter = sFilters.get(key);
        if (filter == null) {
            filter = new BeaconFilter();
            sFilters.put(key, filter);
        }
        return filter;
    }

    /**
     * Adds one ranging cycle: the distance (m) of each beacon heard, by {@link #key(int, int)}.
     * Every other known beacon gets a "not heard" reading.
     */
    public static synchronized void addCycle(Map<Integer, Double> distances) {
        for (Integer key : distances.keySet()) {
            if (!sFilters.containsKey(key)) {
                sFilters.put(key, new BeaconFilter());
            }
        }
        for (Map.Entry<Integer, BeaconFilter> entry : sFilters.entrySet()) {
            Double distance = distances.get(entry.getKey());
            entry.getValue().add(distance != null ? distance : Double.NaN);
        }
    }

    /** False for null (a beacon id the floor doesn't have). */
    public static synchronized boolean isBeaconInRange(GuideBeacon beacon) {
        if (beacon == null) {
            return false;
        }
        BeaconFilter filter = sFilters.get(key(beacon.getMajor(), beacon.getMinor()));
        return filter != null && filter.isInRange(beacon.getMaxDistance());
    }

    private void add(double distance) {
        if (mCount == HISTORY) {
            System.arraycopy(mReadings, 1, mReadings, 0, HISTORY - 1);
            mCount--;
        }
        mReadings[mCount++] = distance;
    }

    public synchronized double getDistance() {
        double sum = 0;
        int heard = 0;
        for (int i = Math.max(0, mCount - WINDOW); i < mCount; i++) {
            if (!Double.isNaN(mReadings[i])) {
                sum += mReadings[i];
                heard++;
            }
        }
        return heard == 0 ? Double.MAX_VALUE : sum / heard;
    }

    private boolean isInRange(double maxDistance) {
        boolean inRange = false;
        int good = 0;
        int bad = 0;
        for (int i = 0; i < mCount; i++) {
            if (!Double.isNaN(mReadings[i]) && mReadings[i] <= maxDistance) {
                good++;
                bad = 0;
                if (good >= sRecentGoodData) {
                    inRange = true;
                }
            } else {
                bad++;
                good = 0;
                if (bad > sMaxBadData) {
                    inRange = false;
                }
            }
        }
        return inRange;
    }
}
