/*
 * Drives the catalogue screens under Robolectric against the content the tests' server serves,
 * checking what each screen shows and which screen or dialog it opens next. Before each test the
 * redeemed-voucher file is deleted and the catalogue revision set to -1 before a fresh update
 * check, and the map markers are loaded once if absent. Screens are built by start, which idles
 * the main looper so posted work has run before any assertion. Views are found by their shown
 * text, and taps climb to the ancestor that takes the click. Background work is awaited with
 * TestGuideApp.waitFor on a condition, then the looper is idled so UI callbacks run; shared state
 * a test changes is put back afterwards.
 */
package com.cynovik.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cynovik.guide.fragment.GuideDetailFrag;
import com.cynovik.guide.fragment.StorageFullDialog;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.PaymentManager;
import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.cynovik.sdk.core.model.MapMarker;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The catalogue screens as the user meets them: lists, guide detail, download, pay and redeem. */
@RunWith(RobolectricTestRunner.class)
public class CatalogScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instance shared by every test in the run, so catalogue, downloads and purchases carry
     * over from test to test unless a test or loadContent resets them.
     */
    private final LfyMaster master = LfyMaster.getInstance();

    /** The catalogue as the server has it, without the codes earlier tests redeemed; the map markers. */
    @Before
    public void loadContent() {
        // Drops the codes earlier tests redeemed (the MUSEUM code of the indoor game test, for
        // one) before the catalogue is loaded again.
        com.cynovik.sdk.core.util.LfyResource.getVoucherToursFile().delete();
        ((com.cynovik.sdk.core.CatalogManager) master.getCatalogManager()).updateCatalogRevision(-1);
        // The revision is set to -1 first, then update waits for the announcement checkUpdate
        // makes.
        update(master.getCatalogManager().observeUpdates(), master.getCatalogManager()::checkUpdate);
        // Markers are only fetched when none are loaded; the services tests need them for the Quay
        // Café cell and its marker.
        if (master.getMarkerManager().getMapMarkers() == null) {
            update(master.getMarkerManager().observeUpdates(), master.getMarkerManager()::checkUpdate);
        }
    }

    /** Runs a check and waits for the update it announces. */
    static void update(io.reactivex.Observable<?> updates, Runnable check) {
        List<Object> seen = new ArrayList<>();
        // The subscription is made before check.run() so an update announced while the check is
        // still running is not missed.
        Disposable d = updates.subscribe(seen::add);
        check.run();
        // Blocks until at least one update has been announced; what it carries is not looked at.
        TestGuideApp.waitFor(() -> !seen.isEmpty());
        // Disposed so later announcements no longer reach the list.
        d.dispose();
    }

    /**
     * Texts in depth-first order; a view that is not VISIBLE is skipped together with all its
     * children, and empty texts are left out.
     */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The shown view whose text is this one. */
    static View viewWithText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // contentEquals compares the characters of any CharSequence, so styled text still matches
        // a plain String.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = viewWithText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        // Null when no shown view has exactly this text; the first match in depth-first order wins
        // over later ones.
        return null;
    }

    /** Taps a cell of the icon grid by its title (the cell's root takes the tap). */
    private static void tapCell(Activity activity, String title) {
        View view = viewWithText(activity.getWindow().getDecorView(), title);
        assertNotNull(title, view);
        // Precondition: the title lies inside an item of a RecyclerView; the loop stops at the
        // item's root, the direct child of the RecyclerView.
        while (!(view.getParent() instanceof android.support.v7.widget.RecyclerView)) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the screen through create, start and resume and makes it visible; idling
        // then runs what those steps posted.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private Intent detail(String id) {
        // The id goes under the extra key the other tests read back from the intents the screens
        // start.
        return new Intent(app, GuideDetailActivity.class).putExtra("com.cynovik.guide.id", id);
    }

    // (1) guide lists and icon grids by category, and nearby
    @Test
    @Config(qualifiers = "w360dp-h1600dp")
    public void iconGridsListGuidesByCategoryAndServicesNearby() {
        IconListActivity guides = start(IconListActivity.class, IconListActivity.getIntent(app, PersonalActivities.class));
        assertEquals("Guides", guides.getTitle().toString());
        List<String> shown = texts(guides.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("City walks"));
        assertTrue(shown.toString(), shown.contains("Harbour Walk"));
        assertTrue(shown.toString(), shown.contains("Castle Tour"));
        assertTrue(shown.toString(), shown.contains("Maritime Museum"));
        assertTrue(shown.toString(), shown.contains("Old Harbour"));

        // Permissions are granted and a GPS fix is simulated before the services screen starts, so
        // the nearby choice has a position to use.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(55.6791);
        here.setLongitude(12.5841);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        IconListActivity services = start(IconListActivity.class, IconListActivity.getIntent(app, ServicesList.class));
        assertEquals("Services", services.getTitle().toString());
        // clickMenuItem is true only when the menu has an item with this id.
        assertTrue(shadowOf(services).clickMenuItem(R.id.menu_location));
        ShadowLooper.idleMainLooper();
        // Read again after idling, since the nearby list is only shown after the menu tap.
        shown = texts(services.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("Nearby"));
        assertTrue(shown.toString(), shown.contains("Quay Café"));
    }

    // (2) personal activities list → guide detail
    @Test
    public void tappingAGuideInTheActivitiesOpensItsDetail() {
        IconListActivity list = start(IconListActivity.class, IconListActivity.getIntent(app, PersonalActivities.class));
        tapCell(list, "Harbour Walk");
        // The intent the tap asked to start; Robolectric records it instead of starting the
        // screen.
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(GuideDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("101", next.getStringExtra("com.cynovik.guide.id"));
    }

    // (3) services list → marker detail
    @Test
    public void tappingAServiceOpensItsMarker() {
        IconListActivity list = start(IconListActivity.class, IconListActivity.getIntent(app, ServicesList.class));
        tapCell(list, "Quay Café");
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(MarkerDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Quay Café", ((MapMarker) next.getSerializableExtra("com.cynovik.guide.extra.marker")).getTitle());
    }

    // (4) guide detail
    @Test
    public void guideDetailShowsTheGuide() {
        // Removing the downloaded content first makes the button offer Download instead of
        // starting the tour.
        master.getDownloadManager().removeCacheForGuide(master.getCatalogManager().findGuideById("101"));
        GuideDetailActivity activity = start(GuideDetailActivity.class, detail("101"));
        assertEquals("Harbour Walk", activity.getTitle().toString());
        assertEquals("Harbour Walk", text(activity, R.id.guide_title));
        assertEquals("Old Harbour", text(activity, R.id.guide_location_name));
        assertEquals("Three stops by the old harbour.", text(activity, R.id.guide_subtitle));
        assertTrue(text(activity, R.id.btn_install).startsWith("Download"));

        GuideDetailActivity museum = start(GuideDetailActivity.class, detail("104"));
        museum.findViewById(R.id.btn_select_language).performClick();
        com.afollestad.materialdialogs.MaterialDialog languages =
                (com.afollestad.materialdialogs.MaterialDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.widget.ListView list = languages.getListView();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        // The language list may show the name in English or in the language itself, so either is
        // looked for.
        int german = names.contains("German") ? names.indexOf("German") : names.indexOf("Deutsch");
        // The row view is taken from the adapter so the list's item click listener runs as it
        // would on a tap.
        list.performItemClick(list.getAdapter().getView(german, null, list), german, german);
        ShadowLooper.idleMainLooper();
        assertEquals("Schifffahrtsmuseum", text(museum, R.id.guide_title));
        assertEquals("Museumskai", text(museum, R.id.guide_location_name));
    }

    // (5) download a guide with progress, and delete it
    @Test
    public void downloadShowsProgressAndDeletes() {
        LfyCatalogItem walk = master.getCatalogManager().findGuideById("101");
        LfyCatalogItem.LocaleResource en = walk.getLocale("en");
        master.getDownloadManager().removeCacheForGuide(walk);
        GuideDetailActivity activity = start(GuideDetailActivity.class, detail("101"));
        TextView install = activity.findViewById(R.id.btn_install);
        View progress = activity.findViewById(R.id.progress_install);

        install.performClick();
        // Checked at once, before any progress has arrived from the download.
        assertEquals("Starting download…", install.getText().toString());
        assertEquals(View.VISIBLE, progress.getVisibility());
        // Waits on the download manager rather than the button; the looper is idled afterwards so
        // the screen catches up.
        TestGuideApp.waitFor(() -> master.getDownloadManager().isDownloadedItem(walk, en));
        ShadowLooper.idleMainLooper();
        assertEquals("Start tour", install.getText().toString());
        View delete = activity.findViewById(R.id.btn_delete_content);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        ShadowLooper.idleMainLooper();
        ((com.afollestad.materialdialogs.MaterialDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getActionButton(com.afollestad.materialdialogs.DialogAction.POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(master.getDownloadManager().isDownloadedItem(walk, en));
        assertTrue(install.getText().toString().startsWith("Download"));
        assertEquals(View.GONE, delete.getVisibility());
    }

    // (6) download audio, then it plays
    @Test
    public void audioDownloadsAndPlays() {
        // Every media source gets a 1000 ms duration and no preparation delay, so the player can
        // prepare the downloaded file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        LfyCatalogItem walk = master.getCatalogManager().findGuideById("101");
        // With the audio file gone the button starts as Download audio.
        com.cynovik.sdk.core.util.LfyResource.getGuideAudio(walk, walk.getLocale("en")).delete();
        GuideDetailActivity activity = start(GuideDetailActivity.class, detail("101"));
        TextView audio = activity.findViewById(R.id.btn_audio);
        assertEquals("Download audio", audio.getText().toString());

        audio.performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress_audio).getVisibility());
        TestGuideApp.waitFor(() -> "Pause audio".contentEquals(audio.getText()));
        assertTrue(master.getDownloadManager().isDownloadedAudio(walk, walk.getLocale("en")));
        assertEquals(View.GONE, activity.findViewById(R.id.progress_audio).getVisibility());
    }

    // an audio download the network drops while the user stepped away and back can be tried again
    @Test
    public void droppedAudioDownloadCanBeTriedAgain() throws Exception {
        LfyCatalogItem walk = master.getCatalogManager().findGuideById("101");
        com.cynovik.sdk.core.util.LfyResource.getGuideAudio(walk, walk.getLocale("en")).delete();
        ActivityController<GuideDetailActivity> screen = Robolectric.buildActivity(GuideDetailActivity.class, detail("101")).setup();
        ShadowLooper.idleMainLooper();
        TextView audio = screen.get().findViewById(R.id.btn_audio);
        String server = master.getServerPath();
        // Port 0 binds a free port; the socket never accepts, so requests sent to it get no answer
        // while the try block is open.
        try (java.net.ServerSocket silent = new java.net.ServerSocket(0)) {
            master.setServerPath("http://127.0.0.1:" + silent.getLocalPort());
            audio.performClick();
            // Stepping away and back must not re-enable the button while the download is still
            // running.
            screen.pause().resume();
            assertFalse(audio.isEnabled());
        } finally {
            // Restored even when an assertion fails, so later tests reach the real server; closing
            // the socket ends the hanging download.
            master.setServerPath(server);
        }
        // Once the manager no longer counts the audio as downloading, the button is expected to be
        // usable for a retry.
        TestGuideApp.waitFor(() -> !master.getDownloadManager().isDownloadingAudio(walk, walk.getLocale("en")));
        ShadowLooper.idleMainLooper();
        assertTrue(audio.isEnabled());
    }

    // a storage-full notice that ends its screen waits for OK: turning the phone keeps the screen
    @Test
    public void storageFullNoticeEndsTheScreenOnlyOnOk() {
        ActivityController<GuideDetailActivity> screen = Robolectric.buildActivity(GuideDetailActivity.class, detail("101")).setup();
        // Shown with the true flag, the notice ends its screen when confirmed.
        StorageFullDialog.newInstance(true).show(screen.get().getSupportFragmentManager(), "error_dialog");
        ShadowLooper.idleMainLooper();
        // Recreating stands for turning the phone; the notice is shown again and the screen must
        // not be finishing.
        screen.recreate();
        ShadowLooper.idleMainLooper();
        assertFalse(screen.get().isFinishing());
        ((com.afollestad.materialdialogs.MaterialDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getActionButton(com.afollestad.materialdialogs.DialogAction.POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(screen.get().isFinishing());
    }

    // (7) pay: the billing stand-in answers unpaid, the tour stays locked; bought (set here) it can be downloaded
    @Test
    public void unpaidTourStaysLockedUntilBought() {
        LfyCatalogItem castle = master.getCatalogManager().findGuideById("102");
        GuideDetailActivity activity = start(GuideDetailActivity.class, detail("102"));
        TextView install = activity.findViewById(R.id.btn_install);
        // The button shows the price while the tour is unpaid.
        assertTrue(install.getText().toString(), install.getText().toString().endsWith("2.99"));

        install.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(install.getText().toString().endsWith("2.99"));
        assertFalse(master.getPaymentManager().isGuideBought(castle));

        android.content.SharedPreferences bought = TestGuideApp.sdkContext().getSharedPreferences("TourBought", Context.MODE_PRIVATE);
        try {
            ((PaymentManager) master.getPaymentManager()).paymentSuccess(castle.getStoreProductId(), "T-1");
            activity.getCallback().onPaymentSucceeded(castle.getStoreProductId(), "T-1");
            ShadowLooper.idleMainLooper();
            assertTrue(install.getText().toString(), install.getText().toString().startsWith("Download"));
        } finally {
            // Removed in finally so the tour counts as unpaid again in later tests even when an
            // assertion fails.
            bought.edit().remove(castle.getStoreProductId()).commit();
        }
    }

    // the detail screen hosts the nickname dialog an indoor game (its code redeemed) asks with
    @Test
    public void indoorGameAsksForANicknameOnTheDetailScreen() {
        java.util.concurrent.atomic.AtomicReference<Object> redeemed = new java.util.concurrent.atomic.AtomicReference<>();
        // Success and error both land in the reference, so the wait below ends either way.
        master.getCatalogManager().redeemCode("MUSEUM").subscribe(redeemed::set, redeemed::set);
        TestGuideApp.waitFor(() -> redeemed.get() != null);
        LfyCatalogItem museum = master.getCatalogManager().findGuideById("104");
        assertNotNull(museum.getGameInfo());
        GuideDetailActivity activity = start(GuideDetailActivity.class, detail("104"));
        TextView install = activity.findViewById(R.id.btn_install);
        // An earlier test may already have downloaded the guide; downloading is then skipped.
        if (!master.getDownloadManager().isDownloadedItem(museum, museum.getDefaultLocale())) {
            install.performClick();
            TestGuideApp.waitFor(() -> master.getDownloadManager().isDownloadedItem(museum, museum.getDefaultLocale()));
        }
        ShadowLooper.idleMainLooper();
        // The second tap starts the downloaded game, which asks for the nickname through a dialog
        // fragment on this screen.
        install.performClick();
        TestGuideApp.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("nickname_dialog") != null);
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("nickname_dialog").isAdded());
    }

    // (8) redeem codes: test tour, game, voucher and an admin code
    @Test
    public void redeemCodesOpenTheirGuides() {
        com.cynovik.guide.friend.MainActivity main = start(com.cynovik.guide.friend.MainActivity.class, new Intent());
        // 4711 is guide 102's test code; the guide must carry it afterwards and offer a download.
        Intent castle = redeem(main, "4711");
        assertEquals("102", castle.getStringExtra("com.cynovik.guide.id"));
        assertEquals("4711", master.getCatalogManager().findGuideById("102").getTestCode());
        GuideDetailActivity detail = start(GuideDetailActivity.class, castle);
        assertTrue(text(detail, R.id.btn_install).startsWith("Download"));
        assertEquals("103", redeem(main, "HUNTER").getStringExtra("com.cynovik.guide.id"));

        // The flag is saved because redeeming dddd flips it (true becomes false and back) and
        // opens no screen; it is set back after the check.
        boolean debug = com.cynovik.sdk.location.beacon.BaseBeaconManager.sDebugBeacons;
        assertEquals(null, redeem(main, "dddd"));
        assertEquals(!debug, com.cynovik.sdk.location.beacon.BaseBeaconManager.sDebugBeacons);
        com.cynovik.sdk.location.beacon.BaseBeaconManager.sDebugBeacons = debug;

        // a code the server doesn't know: told so, the overlay stays for another try
        tapRedeemTile(main);
        ((android.widget.EditText) main.findViewById(R.id.redeem_input)).setText("NOSUCH");
        main.findViewById(R.id.btn_redeem_invitation).performClick();
        TestGuideApp.waitFor(() -> org.robolectric.shadows.ShadowToast.getLatestToast() != null);
        assertEquals("Invalid code", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertTrue(main.findViewById(R.id.btn_redeem_invitation).isEnabled());
    }

    private static void tapRedeemTile(Activity main) {
        View tile = viewWithText(main.getWindow().getDecorView(), "Redeem code");
        // Climbs from the tile's title to the first ancestor with a click listener, the tile
        // itself.
        while (!tile.hasOnClickListeners()) {
            tile = (View) tile.getParent();
        }
        tile.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Opens the redeem overlay from the main screen's tile, enters the code and returns the screen it opens. */
    private Intent redeem(Activity main, String code) {
        // Drains intents started earlier so the one returned comes only from this code.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // only what the code opens counts
        }
        tapRedeemTile(main);
        android.widget.EditText input = main.findViewById(R.id.redeem_input);
        input.setText(code);
        main.findViewById(R.id.btn_redeem_invitation).performClick();
        // Looked up after the tap; the wait ends when the overlay has been removed, then a second
        // of looper time lets the next screen be started.
        android.support.v4.app.Fragment overlay = ((android.support.v4.app.FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("redeem_dialog");
        TestGuideApp.waitFor(() -> !overlay.isAdded());
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        // Null when the code opens no screen, as for dddd.
        return shadowOf(main).getNextStartedActivity();
    }

    private static String text(Activity activity, int id) {
        // The id must name a TextView on the screen.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
