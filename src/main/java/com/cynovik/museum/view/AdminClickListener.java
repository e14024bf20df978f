/*
 * Toggles the global beacon debug flag after six quick clicks and shows a toast with the new
 * state.
 */
package com.cynovik.museum.view;

import android.view.View;
import android.widget.Toast;

import com.cynovik.guide.R;
import com.cynovik.sdk.location.beacon.BaseBeaconManager;

public class AdminClickListener implements View.OnClickListener {
    private int mIconClickNumber;
    private long mLastIconClickTime;

    @Override
    public void onClick(View v) {
        long now = System.currentTimeMillis();
        // Clicks more than one second apart restart the count, e.g. six taps 0.5 s apart toggle
        // the flag, while a 1.2 s gap starts over.
        if (now - mLastIconClickTime > 1000) {
            mIconClickNumber = 0;
        }
        mIconClickNumber++;
        mLastIconClickTime = now;
        if (mIconClickNumber >= 6) {
            BaseBeaconManager.sDebugBeacons = !BaseBeaconManager.sDebugBeacons;
            mIconClickNumber = 0;
            Toast.makeText(v.getContext(), BaseBeaconManager.sDebugBeacons? R.string.beacon_debug_enabled : R.string.beacon_debug_disabled, Toast.LENGTH_SHORT).show();
        }
    }
}
