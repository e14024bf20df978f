package com.cynovik.guide.fragment;

import permissions.dispatcher.PermissionUtils;

/**
 * Gates getLastLocation on coarse location: called at once when granted, otherwise after the
 * grant comes back through onRequestPermissionsResult. A denial leaves the list unsorted by
 * distance.
 */
final class GuideListFragPermissionsDispatcher {
  private static final int REQUEST_GETLASTLOCATION = 4;

  private static final String[] PERMISSION_GETLASTLOCATION = new String[]{"android.permission.ACCESS_COARSE_LOCATION"};

  private GuideListFragPermissionsDispatcher() {
  }

  static void getLastLocationWithPermissionCheck(GuideListFrag target) {
    if (PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_GETLASTLOCATION)) {
      target.getLastLocation();
    } else {
      target.requestPermissions(PERMISSION_GETLASTLOCATION, REQUEST_GETLASTLOCATION);
    }
  }

  static void onRequestPermissionsResult(GuideListFrag target, int requestCode, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_GETLASTLOCATION:
      if (PermissionUtils.verifyPermissions(grantResults)) {
        target.getLastLocation();
      }
      break;
      default:
      break;
    }
  }
}
