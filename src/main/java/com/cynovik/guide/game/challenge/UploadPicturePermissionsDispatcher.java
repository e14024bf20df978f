package com.cynovik.guide.game.challenge;

import permissions.dispatcher.PermissionUtils;

final class UploadPicturePermissionsDispatcher {
    private static final String[] PERMISSION_OPENCAMERA = new String[] { "android.permission.CAMERA" };
    private static final int REQUEST_OPENCAMERA = 15;

    private UploadPicturePermissionsDispatcher() {
    }

    /**
     * Opens the camera at once when CAMERA is already held. Otherwise it asks for it and leaves
     * the outcome to onRequestPermissionsResult.
     */
    static void openCameraWithPermissionCheck(UploadPicture target) {
        if(PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_OPENCAMERA)) {
            target.openCamera();
        } else {
            target.requestPermissions(PERMISSION_OPENCAMERA, REQUEST_OPENCAMERA);
        }
    }

    static void onRequestPermissionsResult(UploadPicture target, int requestCode, int[] grantResults) {
        switch(requestCode) {
        case REQUEST_OPENCAMERA:
            if(PermissionUtils.verifyPermissions(grantResults)) {
                target.openCamera();
            } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_OPENCAMERA)) {
                target.onNeverAskAgain();
            } else {
                target.onPermissionDenied();
            }
            break;
        default:
            break;
        }
    }
}
