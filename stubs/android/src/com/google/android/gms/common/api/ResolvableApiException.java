// Stand-in for Play services' ResolvableApiException: the resolution is a pending intent of the
// system's location settings screen, which the caller starts for a result.
package com.google.android.gms.common.api;

import android.app.PendingIntent;

public class ResolvableApiException extends Exception {
    private final PendingIntent mResolution;

    public ResolvableApiException(String message, PendingIntent resolution) {
        super(message);
        mResolution = resolution;
    }

    public PendingIntent getResolution() {
        return mResolution;
    }
}
