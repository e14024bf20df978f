// Stand-in for Play services' SettingsClient: asks Android's LocationManager whether a provider
// fit for each request is on (GPS for high accuracy, else GPS or network).
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.tasks.Task;

public class SettingsClient {
    private final Context mContext;
    private final LocationManager mManager;

    SettingsClient(Context context) {
        mContext = context;
        mManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        boolean gps = mManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = mManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        for (LocationRequest r : request.requests) {
            if (!gps && (r.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY || !network)) {
                // The resolution here opens the system location settings screen, unlike Play
                // services, whose resolution shows its own dialog to turn location on.
                return new Task<>(null, new ResolvableApiException("location settings not satisfied",
                        PendingIntent.getActivity(mContext, 0, new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE)));
            }
        }
        return new Task<>(new LocationSettingsResponse(), null);
    }
}
