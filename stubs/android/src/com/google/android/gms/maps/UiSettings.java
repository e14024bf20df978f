// Stand-in for Play services maps' UiSettings: keeps the switches the code sets.
package com.google.android.gms.maps;

/**
 * These drive nothing here, unlike Play services, where they switch map gestures and controls.
 */
public final class UiSettings {
    private boolean mTilt = true, mRotate = true, mCompass = true, mMapToolbar = true;

    public void setTiltGesturesEnabled(boolean enabled) {
        mTilt = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        mRotate = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        mCompass = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mMapToolbar = enabled;
    }

    public boolean isTiltGesturesEnabled() {
        return mTilt;
    }

    public boolean isRotateGesturesEnabled() {
        return mRotate;
    }

    public boolean isCompassEnabled() {
        return mCompass;
    }

    public boolean isMapToolbarEnabled() {
        return mMapToolbar;
    }
}
