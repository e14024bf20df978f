/*
 * Wraps Play services location tasks and callbacks in RxJava types. lastLocation and checkSettings
 * adapt a single Task into a Maybe, and updates turns the repeating callback into an Observable.
 * currentLocation combines them: it uses the cached fix if there is one, otherwise the first fix
 * from a one-shot request. Callers must already hold location permission, which
 * hasLocationPermission checks.
 */
package com.cynovik.guide.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;

import io.reactivex.Maybe;
import io.reactivex.Observable;

import permissions.dispatcher.PermissionUtils;

public class LocationUtil {
    /**
     * One-shot request at balanced power; it stops after the first update.
     */
    private static final LocationRequest CURRENT_LOCATION_REQUEST = LocationRequest.create()
            .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
            .setNumUpdates(1)
            .setInterval(10_000)
            .setFastestInterval(100);

    @SuppressLint("MissingPermission")
    public static Maybe<Location> lastLocation(FusedLocationProviderClient client) {
        // A null cached location completes empty instead of failing, so callers can fall back to
        // live updates.
        return Maybe.create(emitter -> client.getLastLocation()
                .addOnSuccessListener(location -> {
                    if (location != null) {
                        emitter.onSuccess(location);
                    } else {
                        emitter.onComplete();
                    }
                })
                .addOnFailureListener(emitter::onError));
    }

    @SuppressLint("MissingPermission")
    public static Maybe<Location> currentLocation(FusedLocationProviderClient client) {
        // Errors from the cached lookup also become empty, so both failure and absence fall back
        // to a live request, which is subscribed only then; firstElement disposes after one fix,
        // which removes the updates.
        return lastLocation(client)
                .onErrorComplete()
                .switchIfEmpty(updates(client, CURRENT_LOCATION_REQUEST).firstElement());
    }

    /**
     * A failing settings check, such as settings that need changing, arrives through onError.
     */
    public static Maybe<LocationSettingsResponse> checkSettings(SettingsClient client, LocationSettingsRequest request) {
        return Maybe.create(emitter -> client.checkLocationSettings(request)
                .addOnSuccessListener(emitter::onSuccess)
                .addOnFailureListener(emitter::onError));
    }

    @SuppressLint("MissingPermission")
    public static Observable<Location> updates(FusedLocationProviderClient client, LocationRequest request) {
        // Updates are removed at disposal, and by a result that arrives after it.
        // The null looper delivers callbacks on the subscribing thread, which therefore needs a
        // Looper.
        return Observable.create(emitter -> {
            LocationCallback callback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    if (emitter.isDisposed()) {
                        client.removeLocationUpdates(this);
                        return;
                    }
                    // Results with no location are skipped rather than ending the stream.
                    if (locationResult != null && locationResult.getLastLocation() != null) {
                        emitter.onNext(locationResult.getLastLocation());
                    }
                }
            };
            client.requestLocationUpdates(request, callback, null);
            // Disposal removes the callback, so the client stops delivering after unsubscribe.
            emitter.setCancellable(() -> client.removeLocationUpdates(callback));
        });
    }


    public static boolean hasLocationPermission(Context context) {
        // Asks for both coarse and fine location permission.
        return PermissionUtils.hasSelfPermissions(context,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
    }
}
