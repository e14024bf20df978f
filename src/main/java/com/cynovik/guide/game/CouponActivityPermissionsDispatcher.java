/*
 * Runs the coupon save behind the storage permission. If WRITE_EXTERNAL_STORAGE is already held,
 * the save runs at once; otherwise the permission is requested under request code 0.
 * onRequestPermissionsResult runs the save only when that code returns with every permission
 * granted.
 */
package com.cynovik.guide.game;

import android.Manifest;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class CouponActivityPermissionsDispatcher {
  /**
   * Must match the case onRequestPermissionsResult switches on; it ignores other codes.
   */
  private static final int REQUEST_SAVECOUPONIMAGE = 0;

  private static final String[] PERMISSION_SAVECOUPONIMAGE = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE};

  private CouponActivityPermissionsDispatcher() {
  }

  static void saveCouponImageWithPermissionCheck(CouponActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_SAVECOUPONIMAGE)) {
      target.saveCouponImage();
    } else {
        ActivityCompat.requestPermissions(target, PERMISSION_SAVECOUPONIMAGE, REQUEST_SAVECOUPONIMAGE);
    }
  }

  static void onRequestPermissionsResult(CouponActivity target, int requestCode, @NonNull int[] grantResults) {
    switch (requestCode) {
      case REQUEST_SAVECOUPONIMAGE:
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.saveCouponImage();
        }
        break;
      default:
        break;
    }
  }
}
