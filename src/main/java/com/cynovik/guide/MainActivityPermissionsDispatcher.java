package com.cynovik.guide;

import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

/**
 * Location permission gate for MainActivity.contactEmail. It runs contactEmail at once when the
 * location is granted, otherwise requests it and decides in onRequestPermissionsResult.
 */
final class MainActivityPermissionsDispatcher {

    private static final int REQUEST_CONTACTEMAIL = 0;

    private static final String[] PERMISSION_CONTACTEMAIL = new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};

    private MainActivityPermissionsDispatcher() {
    }

    static void contactEmailWithPermissionCheck(MainActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_CONTACTEMAIL)) {
            target.contactEmail();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_CONTACTEMAIL, REQUEST_CONTACTEMAIL);
        }
    }

    static void onRequestPermissionsResult(MainActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CONTACTEMAIL:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.contactEmail();
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_CONTACTEMAIL)) {
                    // No rationale after a denial means the user chose not to be asked again.
                    target.onLocationPermissionNeverAskAgain();
                } else {
                    target.onLocationPermissionDenied();
                }
                break;
            default:
                break;
        }
    }
}
