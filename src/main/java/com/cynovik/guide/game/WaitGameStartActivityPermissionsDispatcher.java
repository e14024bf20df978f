/*
 * Gates startGame behind fine and coarse location permission and routes the request result to
 * WaitGameStartActivity. If both are already held, the game starts at once; otherwise the system
 * prompt is shown.
 */
package com.cynovik.guide.game;

import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class WaitGameStartActivityPermissionsDispatcher {

    private static final int REQUEST_STARTGAME = 16;

    private static final String[] PERMISSION_STARTGAME = new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};

    private WaitGameStartActivityPermissionsDispatcher() {
    }

    static void startGameWithPermissionCheck(WaitGameStartActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_STARTGAME)) {
            target.startGame();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_STARTGAME, REQUEST_STARTGAME);
        }
    }

    static void onRequestPermissionsResult(WaitGameStartActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_STARTGAME:
                // Every requested permission must be granted; a partial grant counts as a denial.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.startGame();
                } else {
                    // False rationale after a denial means the user chose never to ask again,
                    // which leads to the settings-page dialog.
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_STARTGAME)) {
                        target.onLocationPermissionNeverAsk();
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
