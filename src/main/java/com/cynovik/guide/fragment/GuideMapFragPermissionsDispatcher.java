/*
 * Gates GuideMapFrag.enableMyLocation on coarse and fine location permission. If both are already
 * held it calls it at once. Otherwise it requests them and calls it from the forwarded result only
 * when the code matches and all are granted.
 */
package com.cynovik.guide.fragment;

import permissions.dispatcher.PermissionUtils;

final class GuideMapFragPermissionsDispatcher {
    /**
     * Compared in onRequestPermissionsResult to recognise this request's answer.
     */
    private static final int REQUEST_ENABLEMYLOCATION = 2;
    private static final String[] PERMISSION_ENABLEMYLOCATION = {"android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.ACCESS_FINE_LOCATION"};

    private GuideMapFragPermissionsDispatcher() {}

    static void enableMyLocationWithPermissionCheck(GuideMapFrag frag) {
        if (PermissionUtils.hasSelfPermissions(frag.getActivity(), PERMISSION_ENABLEMYLOCATION)) {
            frag.enableMyLocation();
        } else {
            frag.requestPermissions(PERMISSION_ENABLEMYLOCATION, REQUEST_ENABLEMYLOCATION);
        }
    }

    static void onRequestPermissionsResult(GuideMapFrag frag, int requestCode, int[] grantResults) {
        // A denial leaves the location layer off, and no new request is made.
        if (requestCode == REQUEST_ENABLEMYLOCATION && PermissionUtils.verifyPermissions(grantResults)) {
            frag.enableMyLocation();
        }
    }
}
