/*
 * Checks that the Bluetooth and coarse-location permissions are all held before asking an
 * IndoorGuideActivity to show its Bluetooth dialog, and requests them under request code 7 when
 * they are not. The activity must pass its permission results to onRequestPermissionsResult, which
 * shows the dialog once every permission in the set is granted.
 */
package com.cynovik.museum;

import android.Manifest;
import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class IndoorGuideActivityPermissionsDispatcher {
    private static final int REQUEST_SHOWBLUETOOTHDIALOG = 7;

    private static final String[] PERMISSION_SHOWBLUETOOTHDIALOG = new String[]{
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    private IndoorGuideActivityPermissionsDispatcher() {
    }

    static void showBluetoothDialogWithPermissionCheck(IndoorGuideActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_SHOWBLUETOOTHDIALOG)) {
            target.showBluetoothDialog();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_SHOWBLUETOOTHDIALOG, REQUEST_SHOWBLUETOOTHDIALOG);
        }
    }

    /**
     * Results for any other request code are ignored, and a refusal of even one permission leaves
     * the dialog unshown.
     */
    static void onRequestPermissionsResult(IndoorGuideActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SHOWBLUETOOTHDIALOG:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.showBluetoothDialog();
                }
                break;
            default:
                break;
        }
    }
}
