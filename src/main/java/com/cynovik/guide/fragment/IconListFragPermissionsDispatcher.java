/*
 * Gates switchToNearByMode behind the coarse and fine location permissions. When both are already
 * held, it calls straight through; otherwise it requests them with code 6, and the fragment
 * forwards the answer here.
 */
package com.cynovik.guide.fragment;

import permissions.dispatcher.PermissionUtils;

final class IconListFragPermissionsDispatcher {
  private static final int REQUEST_SWITCHTONEARBYMODE = 6;

  private static final String[] PERMISSION_SWITCHTONEARBYMODE = new String[]{"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"};

  private IconListFragPermissionsDispatcher() {
  }

  static void switchToNearByModeWithPermissionCheck(IconListFrag target) {
    if (PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_SWITCHTONEARBYMODE)) {
      target.switchToNearByMode();
    } else {
      target.requestPermissions(PERMISSION_SWITCHTONEARBYMODE, REQUEST_SWITCHTONEARBYMODE);
    }
  }

  static void onRequestPermissionsResult(IconListFrag target, int requestCode, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_SWITCHTONEARBYMODE:
      // Continues only when every requested permission was granted.
      if (PermissionUtils.verifyPermissions(grantResults)) {
        target.switchToNearByMode();
      }
      break;
      // Other request codes belong to other callers and are ignored.
      default:
      break;
    }
  }
}
