/*
 * Gates two TrackableMapFrag entry points behind the coarse and fine location permissions. Each
 * WithPermissionCheck method calls the target directly when both permissions are held, and
 * otherwise requests them under its own code. onRequestPermissionsResult routes by that code: on
 * grant it calls the same target method; on denial it calls onLocationPermissionNeverAskAgain when
 * no rationale should be shown, and onLocationPermissionDenied otherwise.
 */
package com.cynovik.guide.fragment;

import permissions.dispatcher.PermissionUtils;

final class TrackableMapFragPermissionsDispatcher {
    private static final String[] PERMISSION_CHECKLOCATIONSETTINGS = new String[] {"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"};

    /**
     * Request codes must differ, so the result is routed back to the right method; the fragment
     * forwards results here from its onRequestPermissionsResult.
     */
    private static final int REQUEST_CHECKLOCATIONSETTINGS = 13;

    private TrackableMapFragPermissionsDispatcher() {
    }

    static void checkLocationSettingsWithPermissionCheck(TrackableMapFrag target) {
        if (PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_CHECKLOCATIONSETTINGS)) {
            target.checkLocationSettings();
        } else {
            target.requestPermissions(PERMISSION_CHECKLOCATIONSETTINGS, REQUEST_CHECKLOCATIONSETTINGS);
        }
    }

    private static final String[] PERMISSION_ONLOCATEMECLICKINTERNAL = new String[] {"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"};

    private static final int REQUEST_ONLOCATEMECLICKINTERNAL = 14;

    static void onLocateMeClickInternalWithPermissionCheck(TrackableMapFrag target) {
        if (PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_ONLOCATEMECLICKINTERNAL)) {
            target.onLocateMeClickInternal();
        } else {
            target.requestPermissions(PERMISSION_ONLOCATEMECLICKINTERNAL, REQUEST_ONLOCATEMECLICKINTERNAL);
        }
    }

    /**
     * Request codes it does not know fall to default and are ignored.
     */
    static void onRequestPermissionsResult(TrackableMapFrag target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CHECKLOCATIONSETTINGS:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.checkLocationSettings();
                } else {
                    // No rationale after a denial means the user chose never to be asked again, so
                    // the settings-dialog path is taken.
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_CHECKLOCATIONSETTINGS)) {
                        target.onLocationPermissionNeverAskAgain();
                    } else {
                        target.onLocationPermissionDenied();
                    }
                }
                break;
            case REQUEST_ONLOCATEMECLICKINTERNAL:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.onLocateMeClickInternal();
                } else {
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_ONLOCATEMECLICKINTERNAL)) {
                        target.onLocationPermissionNeverAskAgain();
                    } else {
                        target.onLocationPermissionDenied();
                    }
                }
                break;
            default:
                break;
        }
    }
}
