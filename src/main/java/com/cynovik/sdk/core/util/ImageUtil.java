package com.cynovik.sdk.core.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public final class ImageUtil {
    private ImageUtil() {
    }

    /**
     * Decodes the image scaled down to fit within maxWidth x maxHeight, keeping its aspect ratio;
     * a smaller image keeps its size. Null when the file can't be decoded.
     */
    public static Bitmap getScaledBitmap(File file, int maxWidth, int maxHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        final int imageWidth = options.outWidth;
        final int imageHeight = options.outHeight;
        if (imageWidth <= 0 || imageHeight <= 0) {
            return null;
        }
        float scale = Math.min(1f, Math.min((float) maxWidth / imageWidth, (float) maxHeight / imageHeight));
        int width = Math.max(1, Math.round(imageWidth * scale));
        int height = Math.max(1, Math.round(imageHeight * scale));
        // Subsample by a power of two while the decoded image stays at least the target size.
        int sampleSize = 1;
        while (imageWidth / (sampleSize * 2) >= width && imageHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (bitmap == null) {
            return null;
        }
        if (bitmap.getWidth() == width && bitmap.getHeight() == height) {
            return bitmap;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }
}
