// Stand-in for Play services' LocationResult: the fixes of one delivery, also read back from the
// extras Android's LocationManager puts on a pending-intent update.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import java.util.Arrays;
import java.util.List;

public final class LocationResult {
    private final List<Location> mLocations;

    private LocationResult(List<Location> locations) {
        mLocations = locations;
    }

    public static LocationResult create(List<Location> locations) {
        return new LocationResult(locations);
    }

    /**
     * Reads the platform LocationManager extras, where Play services reads a result it put in the
     * intent itself.
     */
    public static LocationResult extractResult(Intent intent) {
        Location[] batch = intent.getParcelableArrayExtra(LocationManager.KEY_LOCATIONS, Location.class);
        if (batch != null && batch.length > 0) return create(Arrays.asList(batch));
        Location location = intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED, Location.class);
        return location == null ? null : create(Arrays.asList(location));
    }

    public List<Location> getLocations() {
        return mLocations;
    }

    public Location getLastLocation() {
        return mLocations.isEmpty() ? null : mLocations.get(mLocations.size() - 1);
    }
}
