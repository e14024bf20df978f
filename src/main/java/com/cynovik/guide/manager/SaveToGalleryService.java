/*
 * Copies an image file into the device's media gallery on the IntentService worker thread.
 * saveToGallery packs the path, title and subtitle into an intent. onHandleIntent unpacks them for
 * the one supported action, and handleSaveToGallery inserts the image through MediaStore. Errors
 * are printed, and all but a missing file are reported to Crashlytics; nothing goes back to the
 * caller.
 */
package com.cynovik.guide.manager;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;

import com.crashlytics.android.Crashlytics;

import java.io.FileNotFoundException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class SaveToGalleryService extends IntentService {
    /**
     * Intents without this exact action are ignored by onHandleIntent.
     */
    private static final String ACTION_SAVE = "com.cynovik.guide.manager.action.SAVE_TO_GALLERY";

    private static final String EXTRA_PARAM_IMAGE_URI = "com.cynovik.guide.manager.extra.IMAGE_URI";
    private static final String EXTRA_PARAM_IMAGE_TITLE = "com.cynovik.guide.manager.extra.IMAGE_TITLE";
    private static final String EXTRA_PARAM_IMAGE_SUBTITLE = "com.cynovik.guide.manager.extra.IMAGE_SUBTITLE";

    public SaveToGalleryService() {
        // The name labels the worker thread.
        super("SaveToGalleryService");
    }

    /**
     * Starts this service to perform action Save. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void saveToGallery(Context context, String imageUri, String imageTitle, String imageSubtitle) {
        Intent intent = new Intent(context, SaveToGalleryService.class);
        intent.setAction(ACTION_SAVE);
        intent.putExtra(EXTRA_PARAM_IMAGE_URI, imageUri);
        intent.putExtra(EXTRA_PARAM_IMAGE_TITLE, imageTitle);
        intent.putExtra(EXTRA_PARAM_IMAGE_SUBTITLE, imageSubtitle);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is skipped.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_SAVE.equals(action)) {
                handleSaveToGallery(
                        intent.getStringExtra(EXTRA_PARAM_IMAGE_URI),
                        intent.getStringExtra(EXTRA_PARAM_IMAGE_TITLE),
                        intent.getStringExtra(EXTRA_PARAM_IMAGE_SUBTITLE));
            }
        }
    }

    /**
     * Handle action SaveToGallery in the provided background thread with the provided
     * parameters.
     */
    private void handleSaveToGallery(String imageUri, String imageTitle, String imageSubtitle) {
        try {
            // The string overload reads imageUri as a file path; the title gets the current time
            // in milliseconds, e.g. "Tour: 1712345678901", so repeated saves get distinct names.
            MediaStore.Images.Media.insertImage(
                    getContentResolver(),
                    imageUri,
                    imageTitle + ": " + System.currentTimeMillis(),
                    imageSubtitle);
        } catch (FileNotFoundException e) {
            // A missing file is only printed, not reported.
            e.printStackTrace();
        }
        catch (OutOfMemoryError e) {
            // Caught so that decoding a very large image does not crash the service process.
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        catch (NullPointerException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        catch (SecurityException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }
}
