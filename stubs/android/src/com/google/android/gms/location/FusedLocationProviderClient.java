// Stand-in for Play services' FusedLocationProviderClient, over Android's LocationManager: updates
// come from the passive provider, which hears the fixes of every provider (so a location set in
// Robolectric reaches the app), and the last location is the newest any provider knows.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FusedLocationProviderClient {
    /** Shared like the Play services process: any client removes what another requested. */
    private static final Map<LocationCallback, LocationListener> LISTENERS = new ConcurrentHashMap<>();
    private final LocationManager mManager;

    FusedLocationProviderClient(Context context) {
        mManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<Location> getLastLocation() {
        Location newest = null;
        try {
            for (String provider : mManager.getAllProviders()) {
                Location l = mManager.getLastKnownLocation(provider);
                if (l != null && (newest == null || l.getTime() > newest.getTime())) newest = l;
            }
        } catch (SecurityException e) {
            return new Task<>(null, e);
        }
        return new Task<>(newest, null);
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        Looper on = looper != null ? looper : Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        LocationListener listener = location -> callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
        removeLocationUpdates(callback);
        LISTENERS.put(callback, listener);
        // Only the passive provider is asked, so fixes arrive only when another request or a test
        // sets one, unlike Play services, which starts location itself.
        mManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, request.toPlatform(), new Handler(on)::post, listener);
        return new Task<>(null, null);
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, PendingIntent pendingIntent) {
        mManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, request.toPlatform(), pendingIntent);
        return new Task<>(null, null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = LISTENERS.remove(callback);
        if (listener != null) mManager.removeUpdates(listener);
        return new Task<>(null, null);
    }

    public Task<Void> removeLocationUpdates(PendingIntent pendingIntent) {
        mManager.removeUpdates(pendingIntent);
        return new Task<>(null, null);
    }
}
