package com.cynovik.guide;

import android.content.Context;
import android.preference.PreferenceManager;

import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.PaymentManager;
import com.cynovik.sdk.core.model.LfyCatalogItem;

import java.io.File;

import cms.CmsServer;

/**
 * The app as the tests run it: its three server settings point at the content-server stand-in
 * (stubs/cms), started once for the whole run.
 * <p>
 * Robolectric starts a new Application for each test, with new storage, while the SDK's
 * singletons live on with the first test's Application; on a phone onCreate runs once per process
 * and the storage stays put. So the run keeps one external files folder, laid out as a phone's
 * ({@code Android/data/<package>/files}), and the payment provider an earlier test's Application
 * set (it may be set only once) is cleared before this one sets its own.
 */
public class TestGuideApp extends GuideApp {
    private static CmsServer sServer;
    private static Context sSdkContext;
    private static File sExternalFiles;

    public static synchronized CmsServer server() {
        if (sServer == null) {
            sServer = CmsServer.start(0, new File("stubs/cms/content"));
        }
        return sServer;
    }

    /** The Application the SDK's managers hold (their preferences live there). */
    public static Context sdkContext() {
        return sSdkContext;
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

    /** A page of the stand-in, fetched, or posted to with the form's fields when there are some. */
    public static String page(String url, String form) {
        try {
            java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
            if (form != null) {
                connection.setDoOutput(true);
                connection.getOutputStream().write(form.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }
            try (java.io.InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            }
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The guide in the catalogue (fetched when missing), downloaded in English as the detail screen downloads it. */
    public static LfyCatalogItem downloadedGuide(String id) {
        LfyMaster master = LfyMaster.getInstance();
        LfyMaster.LfyCatalogManager catalog = master.getCatalogManager();
        if (catalog.findGuideById(id) == null) {
            catalog.checkUpdate();
            waitFor(() -> catalog.findGuideById(id) != null);
        }
        LfyCatalogItem guide = catalog.findGuideById(id);
        LfyCatalogItem.LocaleResource en = guide.getLocale("en");
        if (!master.getDownloadManager().isDownloadedItem(guide, en)) {
            master.getDownloadManager().downloadItem(guide, en, "paypal_cynovik_live",
                    master.getPaymentManager().getReceiptForProduct(guide)).subscribe();
            waitFor(() -> master.getDownloadManager().isDownloadedItem(guide, en));
        }
        return guide;
    }

    @Override
    public File getExternalFilesDir(String type) {
        synchronized (TestGuideApp.class) {
            if (sExternalFiles == null) {
                sExternalFiles = new File(super.getExternalFilesDir(null), "files");
            }
        }
        File dir = type == null ? sExternalFiles : new File(sExternalFiles, type);
        dir.mkdirs();
        return dir;
    }

    @Override
    public void onCreate() {
        // A phone has a folder for native libraries (Fresco's SoLoader reads it); Robolectric leaves it unset.
        getApplicationInfo().nativeLibraryDir = getFilesDir().getAbsolutePath();
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString("server_path", server().url())
                .putString("notification_server", server().url())
                .putString("leaderboard_server", server().url())
                .commit();
        if (sSdkContext == null) {
            sSdkContext = this;
        } else {
            try {
                java.lang.reflect.Field provider = PaymentManager.class.getDeclaredField("mPaymentProvider");
                provider.setAccessible(true);
                provider.set(LfyMaster.getInstance().getPaymentManager(), null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        super.onCreate();
        // Fresco's default memory chunks need its native library, which doesn't load here: Java memory instead.
        com.facebook.drawee.backends.pipeline.Fresco.initialize(this, com.facebook.imagepipeline.core.ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(com.facebook.imagepipeline.core.MemoryChunkType.BUFFER_MEMORY).build());
    }
}
