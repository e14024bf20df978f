/*
 * Checks three more SDK managers under Robolectric: map markers, the blog announcement, and
 * payment. The marker and blog tests clear the stored stamp or revision in the default shared
 * preferences, pass each manager's update stream and its check to update, and then compare what
 * lands on disk with the sample content under CONTENT. The payment test drives pay with an
 * Activity built by Robolectric and a delegate, then waits until the delegate records an outcome.
 */
package com.cynovik.sdk.core;

import static com.cynovik.sdk.core.Sdk.freshCatalog;
import static com.cynovik.sdk.core.Sdk.master;
import static com.cynovik.sdk.core.Sdk.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.cynovik.guide.TestGuideApp;
import com.cynovik.guide.manager.BlogManager;
import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.cynovik.sdk.core.model.MapMarker;
import com.cynovik.sdk.core.payment.IPaymentResultDelegate;
import com.cynovik.sdk.core.util.LfyResource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MarkersBlogPaymentTest {
    /**
     * Sample content that the served files are compared against.
     */
    private static final File CONTENT = new File("stubs/cms/content/sample_app");

    @Test
    public void mapMarkersUpdate() {
        LfyMaster.LfyMarkerManager markers = master().getMarkerManager();
        // Removing map_marker_timestamp makes the next check fetch every marker.
        PreferenceManager.getDefaultSharedPreferences(TestGuideApp.sdkContext()).edit().remove("map_marker_timestamp").commit();
        List<Boolean> onMainThread = new ArrayList<>();
        // Records, for each announced update, whether it arrived on the main looper; the single
        // true expected below means one announcement, on the main thread.
        io.reactivex.disposables.Disposable d = markers.observeUpdates().subscribe(m -> onMainThread.add(Looper.myLooper() == Looper.getMainLooper()));

        update(markers.observeUpdates(), markers::checkUpdate);

        d.dispose();
        assertEquals(Arrays.asList(true), onMainThread);
        assertTrue(markers.isInitialized());
        List<String> titles = new ArrayList<>();
        for (MapMarker marker : markers.getMapMarkers()) {
            titles.add(marker.getTitle() + " (" + marker.getCategory().getTitle() + ")");
        }
        // Each title is paired with its category title, in the order the manager lists them.
        assertEquals(Arrays.asList("Boat parade (Events)", "Old Harbour (Sights)", "Quay Café (Food)"), titles);
        MapMarker harbour = markers.getMapMarkers().get(1);
        // The marker at index 1, Old Harbour, has a pin path and an index page unpacked to a file.
        assertNotNull(harbour.getMarkerPinPath());
        assertTrue(new File(harbour.getIndexPage()).isFile());
        // Marker categories resolve their parents too: the first marker's category has parent id
        // 1.
        assertEquals(1, markers.getMapMarkers().get(0).getCategory().getParent().getId());
    }

    /** Once stamped, markers are fetched again only when the server counts changes since the stamp. */
    @Test
    public void markersAreFetchedAgainOnlyWhenChangedSinceTheStamp() {
        LfyMaster.LfyMarkerManager markers = master().getMarkerManager();
        // The first check stamps the markers, and the page deleted afterwards shows whether the
        // second check downloads again.
        update(markers.observeUpdates(), markers::checkUpdate);
        File page = LfyResource.getMapResourceFor("1/index.html");
        assertTrue(page.delete());

        update(markers.observeUpdates(), markers::checkUpdate);

        // The page stays deleted, so nothing was fetched again, while the three markers stay
        // loaded.
        assertFalse(page.exists());
        assertEquals(3, markers.getMapMarkers().size());
    }

    /** As BlogManager runs it for an app on the default announcement: the page of the app's language, else index.html. */
    @Test
    public void blogUpdate() throws Exception {
        // The finally block switches the default announcement off again, so later tests keep the
        // usual setting.
        master().setUseDefaultAnnouncement(true);
        try {
            defaultBlogUpdate();
        } finally {
            master().setUseDefaultAnnouncement(false);
        }
    }

    private void defaultBlogUpdate() throws Exception {
        // Clearing blog_revision and the blog directory on external storage forces a full fetch.
        PreferenceManager.getDefaultSharedPreferences(TestGuideApp.sdkContext()).edit().remove("blog_revision").commit();
        FileUtils.deleteDirectory(new File(TestGuideApp.sdkContext().getExternalFilesDir(null), "blog"));

        // The check is BlogManager's, while the announcement manager supplies the stream that
        // update observes.
        update(master().getAnnouncementManager().observeUpdates(), BlogManager.getInstance()::checkUpdate);

        assertTrue(BlogManager.getInstance().isBlogAvailable());
        File page = master().getAnnouncementManager().getAnnouncementFile(0);
        // The app language picks en.html, whose bytes must equal blogs/1/en.html in the sample.
        assertEquals("en.html", page.getName());
        assertEquals(new String(Files.readAllBytes(new File(CONTENT, "blogs/1/en.html").toPath())), new String(Files.readAllBytes(page.toPath())));
        String locale = master().getDefaultLocale();
        // The locale is switched to de only for this lookup and restored in finally.
        master().setDefaultLocale("de");
        try {
            assertEquals("index.html", master().getAnnouncementManager().getAnnouncementFile(0).getName());
        } finally {
            master().setDefaultLocale(locale);
        }
    }

    /** The billing stand-in never sells: a paid guide stays unbought after paying; free ones count as bought. */
    @Test
    public void paymentWithTheUnpaidStore() {
        LfyMaster.LfyCatalogManager catalog = freshCatalog();
        LfyMaster.LfyPaymentManager payment = master().getPaymentManager();
        LfyCatalogItem paid = catalog.findGuideById("102");
        // 102 is paid and unbought; 101 is free and counts as bought without any payment.
        assertFalse(payment.isGuideBought(paid));
        assertTrue(payment.isGuideBought(catalog.findGuideById("101")));
        // Price and currency come back as separate strings.
        assertEquals("2.99", payment.getPrice(paid));
        assertEquals("EUR", payment.getCurrency(paid));

        List<String> outcome = new ArrayList<>();
        // pay needs an Activity, which Robolectric builds and sets up.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // as GuideDetailCallback.buyGuide pays
        payment.pay(activity, paid, new IPaymentResultDelegate() {
            public void onPaymentCanceled(String productId) { outcome.add("canceled " + productId); }
            public void onPaymentFailed(String productId, String error) { outcome.add("failed " + productId); }
            public void onPaymentSucceeded(String productId, String transaction) { outcome.add("succeeded " + productId); }
        });
        // Waits until any one of the callbacks fires.
        TestGuideApp.waitFor(() -> !outcome.isEmpty());

        // Either a cancel or a failure is accepted, for the guide's product id, and the list
        // itself serves as the failure message.
        assertTrue(outcome.toString(), outcome.get(0).matches("(canceled|failed) sample.tour.castle"));
        // Even after the outcome, the guide is still not bought.
        assertFalse(payment.isGuideBought(paid));
    }
}
