package com.cynovik.guide.provider;

import android.support.v4.content.FileProvider;

/**
 * Shares the app's pictures (tour images, challenge photos) with other apps, under the authority
 * "<package>.fileprovider".
 */
public class UploadPictureProvider extends FileProvider {
}
