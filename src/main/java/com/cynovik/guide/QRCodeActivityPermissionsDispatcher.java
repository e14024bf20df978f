/*
 * Gates adding the scanner fragment behind the CAMERA permission. addFragWithPermissionCheck adds
 * the fragment at once when the permission is held and otherwise requests it under code 9;
 * onRequestPermissionsResult then either adds the fragment or calls onCameraDenied.
 */
package com.cynovik.guide;

import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class QRCodeActivityPermissionsDispatcher {

    private static final int REQUEST_ADDFRAG = 9;

    private static final String[] PERMISSION_ADDFRAG = new String[] {
            "android.permission.CAMERA"
    };

    private QRCodeActivityPermissionsDispatcher() {
    }

    static void addFragWithPermissionCheck(QRCodeActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_ADDFRAG)) {
            target.addFrag();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_ADDFRAG, REQUEST_ADDFRAG);
        }
    }

    static void onRequestPermissionsResult(QRCodeActivity target, int requestCode, int[] grantResults) {
        // Results for any other request code are ignored.
        switch (requestCode) {
            case REQUEST_ADDFRAG:
            if (PermissionUtils.verifyPermissions(grantResults)) {
                target.addFrag();
            } else {
                target.onCameraDenied();
            }
            break;
            default:
            break;
        }
    }
}
