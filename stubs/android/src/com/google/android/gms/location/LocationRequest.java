// Stand-in for Play services' LocationRequest; turned into Android's own LocationRequest
// (the priorities are the same numbers as its qualities).
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;
    public static final int PRIORITY_LOW_POWER = 104;

    private long mInterval = 3_600_000, mFastestInterval = -1, mMaxWaitTime;
    private int mPriority = PRIORITY_BALANCED_POWER_ACCURACY, mNumUpdates = Integer.MAX_VALUE;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    /**
     * This stub stores any value, unlike Play services, which rejects a negative interval at this
     * call.
     */
    public LocationRequest setInterval(long millis) {
        mInterval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        mFastestInterval = millis;
        return this;
    }

    public LocationRequest setMaxWaitTime(long millis) {
        mMaxWaitTime = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        mPriority = priority;
        return this;
    }

    public LocationRequest setNumUpdates(int numUpdates) {
        mNumUpdates = numUpdates;
        return this;
    }

    int getPriority() {
        return mPriority;
    }

    android.location.LocationRequest toPlatform() {
        android.location.LocationRequest.Builder builder = new android.location.LocationRequest.Builder(mInterval)
                .setQuality(mPriority).setMaxUpdates(mNumUpdates).setMaxUpdateDelayMillis(mMaxWaitTime);
        if (mFastestInterval >= 0) builder.setMinUpdateIntervalMillis(mFastestInterval);
        return builder.build();
    }
}
