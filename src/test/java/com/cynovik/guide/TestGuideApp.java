package com.cynovik.guide;

import android.preference.PreferenceManager;

import java.io.File;

import cms.CmsServer;

/**
 * The app as the tests run it: its two server settings point at the content-server stand-in
 * (stubs/cms), started once for the whole run.
 */
public class TestGuideApp extends GuideApp {
    private static CmsServer sServer;

    public static synchronized CmsServer server() {
        if (sServer == null) {
            sServer = CmsServer.start(0, new File("stubs/cms/content"));
        }
        return sServer;
    }

    /** Runs the main looper until the condition holds, for at most 30 s. */
    public static void waitFor(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @Override
    public void onCreate() {
        // A phone has a folder for native libraries (Fresco's SoLoader reads it); Robolectric leaves it unset.
        getApplicationInfo().nativeLibraryDir = getFilesDir().getAbsolutePath();
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString("server_path", server().url())
                .putString("notification_server", server().url())
                .commit();
        super.onCreate();
    }
}
