/*
 * Runs TourGuideActivity.requestLocationUpdates only once coarse and fine location permissions are
 * held. If they are missing, it asks for them and retries when the matching permission result
 * arrives.
 */
package com.cynovik.guide;

import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class TourGuideActivityPermissionsDispatcher {
    /**
     * Request code that ties the permission result back to this request.
     */
    private static final int REQUEST_REQUESTLOCATIONUPDATES = 12;

    private static final String[] PERMISSION_REQUESTLOCATIONUPDATES = new String[]{"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"};

    private TourGuideActivityPermissionsDispatcher() {
    }

    static void requestLocationUpdatesWithPermissionCheck(TourGuideActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_REQUESTLOCATIONUPDATES)) {
            target.requestLocationUpdates();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_REQUESTLOCATIONUPDATES, REQUEST_REQUESTLOCATIONUPDATES);
        }
    }

    static void onRequestPermissionsResult(TourGuideActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_REQUESTLOCATIONUPDATES:
                // Proceeds only if every requested permission was granted. A denial, or any other
                // request code, does nothing.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.requestLocationUpdates();
                }
                break;
            default:
                break;
        }
    }
}
