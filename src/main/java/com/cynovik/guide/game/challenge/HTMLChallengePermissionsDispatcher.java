/*
 * Gates HTMLChallenge's gallery save, photo and video actions behind runtime permissions. Each
 * ...WithPermissionCheck method calls the action directly when the permission is held, otherwise
 * it requests it under its own request code: 5 for the gallery, 3 for the camera, 4 for video.
 * HTMLChallenge.onRequestPermissionsResult forwards results here, and the action runs once the
 * permission is granted.
 */
package com.cynovik.guide.game.challenge;

import permissions.dispatcher.PermissionUtils;

@SuppressWarnings({"WeakerAccess", "unused"})
final class HTMLChallengePermissionsDispatcher {
  private static final String[] PERMISSION_SAVEIMAGETOGALLERY = new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"};

  private static final int REQUEST_SAVEIMAGETOGALLERY = 5;

  private HTMLChallengePermissionsDispatcher() {
  }

  static void saveImageToGalleryWithPermissionCheck(HTMLChallenge target) {
    if (PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_SAVEIMAGETOGALLERY)) {
      target.saveImageToGallery();
    } else {
      target.requestPermissions(PERMISSION_SAVEIMAGETOGALLERY, REQUEST_SAVEIMAGETOGALLERY);
    }
  }

  private static final String[] PERMISSION_OPENCAMERA = new String[] {"android.permission.CAMERA"};

  private static final int REQUEST_OPENCAMERA = 3;

  static void openCameraWithPermissionCheck(HTMLChallenge target) {
    if (PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_OPENCAMERA)) {
      target.openCamera();
    } else {
      target.requestPermissions(PERMISSION_OPENCAMERA, REQUEST_OPENCAMERA);
    }
  }

  // Video capture asks only for CAMERA, the same permission as the photo, but uses its own request
  // code so the result starts the right action.
  private static final String[] PERMISSION_RECORDVIDEO = new String[] {"android.permission.CAMERA"};

  private static final int REQUEST_RECORDVIDEO = 4;

  static void recordVideoWithPermissionCheck(HTMLChallenge target) {
    if (PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_RECORDVIDEO)) {
      target.recordVideo();
    } else {
      target.requestPermissions(PERMISSION_RECORDVIDEO, REQUEST_RECORDVIDEO);
    }
  }

  // Unknown request codes are ignored. A denied gallery write does nothing; for camera or video, a
  // denial with no rationale to show counts as "never ask again" and calls onNeverAskAgain,
  // otherwise onPermissionDenied.
  static void onRequestPermissionsResult(HTMLChallenge target, int requestCode, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_SAVEIMAGETOGALLERY:
      if (PermissionUtils.verifyPermissions(grantResults)) {
        target.saveImageToGallery();
      }
      break;
      case REQUEST_OPENCAMERA:
      if (PermissionUtils.verifyPermissions(grantResults)) {
        target.openCamera();
      } else {
        if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_OPENCAMERA)) {
          target.onNeverAskAgain();
        } else {
          target.onPermissionDenied();
        }
      }
      break;
      case REQUEST_RECORDVIDEO:
      if (PermissionUtils.verifyPermissions(grantResults)) {
        target.recordVideo();
      } else {
        if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_RECORDVIDEO)) {
          target.onNeverAskAgain();
        } else {
          target.onPermissionDenied();
        }
      }
      break;
      default:
      break;
    }
  }
}
