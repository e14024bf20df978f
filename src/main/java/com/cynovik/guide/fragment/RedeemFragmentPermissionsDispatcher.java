/*
 * Gates RedeemFragment's showQRCode behind the camera permission. The check method shows the code
 * at once when the permission is held, and otherwise requests it under code 10. The fragment must
 * forward its results to onRequestPermissionsResult, which shows the code once the grants verify.
 */
package com.cynovik.guide.fragment;

import permissions.dispatcher.PermissionUtils;

final class  RedeemFragmentPermissionsDispatcher {
    private static final int REQUEST_SHOWQRCODE = 10;

    private static final String[] PERMISSION_SHOWQRCODE =
            new String[]{"android.permission.CAMERA"};

    private RedeemFragmentPermissionsDispatcher() {
    }

    static void showQRCodeWithPermissionCheck(RedeemFragment target) {
        if (PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_SHOWQRCODE)) {
            target.showQRCode();
        } else {
            target.requestPermissions(PERMISSION_SHOWQRCODE, REQUEST_SHOWQRCODE);
        }
    }

    static void onRequestPermissionsResult(RedeemFragment target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SHOWQRCODE:
                // A denial does nothing, and request codes other than 10 are ignored.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.showQRCode();
                }
                break;
            default:
                break;
        }
    }
}
