package com.cynovik.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The outdoor audio tour on guide 101 (Harbour Walk: Fish Market, Old Crane with a video, Lighthouse and a hint). */
@RunWith(RobolectricTestRunner.class)
public class TourTest {

    @Before
    public void downloadTour() {
        // Robolectric's player needs to know each medium; every file plays 10 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10_000, 0));
        guide();
    }

    /** Guide 101 in the catalogue, downloaded in English as GuideDetailFrag downloads it. */
    static LfyCatalogItem guide() {
        return TestGuideApp.downloadedGuide("101");
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    static TourGuideActivity startTour(boolean gps) {
        return start(TourGuideActivity.class, new Intent().putExtra("com.cynovik.guide.id", "101")
                .putExtra("com.cynovik.guide.locale", "en").putExtra("LocaleTourGPS", gps));
    }

    static GoogleMap map(FragmentActivity activity) {
        AtomicReference<GoogleMap> map = new AtomicReference<>();
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.tour_map)).getMapAsync(map::set);
        TestGuideApp.waitFor(() -> map.get() != null);
        return map.get();
    }

    static Marker marker(GoogleMap map, String title) {
        for (Marker marker : map.getMarkers()) {
            if (title.equals(marker.getTitle())) {
                return marker;
            }
        }
        throw new AssertionError("no pin " + title);
    }

    static String shownTitle(TourGuideActivity tour) {
        return ((TextView) tour.findViewById(R.id.tour_point_title)).getText().toString();
    }

    /** Taps the positive button of the dialog fragment shown under the tag. */
    static void clickPositive(FragmentActivity activity, String tag) {
        ShadowLooper.idleMainLooper();
        Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
        if (dialog instanceof MaterialDialog) {
            ((MaterialDialog) dialog).getActionButton(DialogAction.POSITIVE).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        }
        ShadowLooper.idleMainLooper();
    }

    /** The start button of the guide detail asks start or continue; either way the tour opens at its stop point. */
    @Test
    public void startTourFromTheGuideAndContinueIt() {
        GuideDetailActivity detail = start(GuideDetailActivity.class, new Intent().putExtra("com.cynovik.guide.id", "101"));
        detail.findViewById(R.id.btn_install).performClick();
        clickPositive(detail, "start_tour_dialog");
        Intent intent = shadowOf(detail).getNextStartedActivity();
        assertEquals(TourGuideActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("101", intent.getStringExtra("com.cynovik.guide.id"));
        assertEquals("en", intent.getStringExtra("com.cynovik.guide.locale"));
        assertTrue(intent.getBooleanExtra("LocaleTourGPS", false));

        TourGuideActivity tour = start(TourGuideActivity.class, intent);
        assertEquals("Harbour Walk", shownTitle(tour));
        GoogleMap map = map(tour);
        assertEquals(1, map.getPolylines().size());
        // the user taps the Old Crane pin and its info window: that is the stop point now
        map.clickMarker(marker(map, "Old Crane"));
        map.clickInfoWindow();
        assertEquals("Old Crane", shownTitle(tour));
        assertEquals(TourPointsActivity.class.getName(), shadowOf(tour).getNextStartedActivity().getComponent().getClassName());
        tour.finish();

        detail.findViewById(R.id.btn_install).performClick();
        clickPositive(detail, "continue_dialog");
        intent = shadowOf(detail).getNextStartedActivity();
        assertFalse(intent.hasExtra("LocaleTourGPS"));
        tour = start(TourGuideActivity.class, intent);
        assertEquals("Old Crane", shownTitle(tour));
        assertEquals(R.drawable.pin_milestone_active, marker(map(tour), "Old Crane").getOptions().getIcon().getResourceId());
    }

    /** With GPS, a fix inside a point's activation radius makes it the active pin and plays its audio. */
    @Test
    public void comingNearAPointActivatesItAndPlaysItsAudio() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION);
        // continued (no start dialog extra): the tour waits at its first point, silent
        TourGuideActivity tour = start(TourGuideActivity.class, new Intent()
                .putExtra("com.cynovik.guide.id", "101").putExtra("com.cynovik.guide.locale", "en"));
        GoogleMap map = map(tour);
        assertFalse(tour.mAudioPlayer.canPause());

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(55.67955); // about 10 m from the Lighthouse, radius 25 m
        here.setLongitude(12.5870);
        here.setAccuracy(5);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) tour.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(here);
        TestGuideApp.waitFor(() -> tour.mAudioPlayer.canPause());

        assertEquals("Lighthouse", shownTitle(tour));
        assertEquals(R.drawable.pin_milestone_active, marker(map, "Lighthouse").getOptions().getIcon().getResourceId());
        assertTrue(tour.mAudioPlayer.getCurrentMedia().endsWith("101_en/intro.wav"));
    }

    /** The points pager shows the active point's page. */
    @Test
    public void pointsPagerShowsTheActivePointsPage() {
        TourGuideActivity tour = startTour(false);
        tour.findViewById(R.id.btn_tour_points).performClick();
        Intent intent = shadowOf(tour).getNextStartedActivity();
        TourPointsActivity points = start(TourPointsActivity.class, intent);
        android.support.v4.view.ViewPager pager = points.findViewById(R.id.tourpoints_pager);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals("Harbour Walk", points.getTitle().toString());
        android.webkit.WebView page = findWebView(pager);
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("101_en/p1.html"));
    }

    /**
     * Old Crane's video plays in the points pager with a full-screen button, which opens it full screen where it is;
     * the pager goes on where full screen stopped. The Lighthouse's audio shows no such button.
     */
    @Test
    public void fullScreenButtonOfAVideoPoint() {
        GuideDetailActivity detail = start(GuideDetailActivity.class, new Intent().putExtra("com.cynovik.guide.id", "101"));
        detail.findViewById(R.id.btn_install).performClick();
        clickPositive(detail, "start_tour_dialog");
        TourGuideActivity tour = start(TourGuideActivity.class, shadowOf(detail).getNextStartedActivity());
        GoogleMap map = map(tour);
        map.clickMarker(marker(map, "Old Crane"));
        map.clickInfoWindow();
        org.robolectric.android.controller.ActivityController<TourPointsActivity> controller =
                Robolectric.buildActivity(TourPointsActivity.class, shadowOf(tour).getNextStartedActivity()).setup();
        TourPointsActivity points = controller.get();
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS); // the intro fades out, the video plays
        android.view.View fullScreen = points.findViewById(R.id.media_fullscreen);
        assertTrue(fullScreen.isShown());

        fullScreen.performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult video = shadowOf(points).getNextStartedActivityForResult();
        assertTrue(video.intent.getData().getPath().endsWith("101_en/p2.mp4"));
        assertEquals(tour.mAudioPlayer.getCurrentPosition(), video.intent.getIntExtra("extra_position", -1));
        FullscreenVideo fullScreenVideo = start(FullscreenVideo.class, video.intent);
        ((android.widget.VideoView) fullScreenVideo.findViewById(R.id.fullscreen_video)).seekTo(6000); // watched on to 6 s
        fullScreenVideo.finish();
        shadowOf(points).receiveResult(video.intent, shadowOf(fullScreenVideo).getResultCode(), shadowOf(fullScreenVideo).getResultIntent());
        ShadowLooper.idleMainLooper();
        assertTrue(tour.mAudioPlayer.canPause());
        int position = tour.mAudioPlayer.getCurrentPosition();
        assertTrue("at " + position, position >= 6000 && position < 7000);
        assertEquals(tour.getString(R.string.btn_pause_audio), tour.findViewById(R.id.btn_play_pause).getContentDescription());

        // the pager is closed while the video plays and opened again from the tour's points button
        controller.pause().stop().destroy();
        tour.findViewById(R.id.btn_tour_points).performClick();
        points = start(TourPointsActivity.class, shadowOf(tour).getNextStartedActivity());
        fullScreen = points.findViewById(R.id.media_fullscreen);
        assertTrue(fullScreen.isShown());
        fullScreen.performClick();
        assertEquals(FullscreenVideo.class.getName(), shadowOf(points).getNextStartedActivityForResult().intent.getComponent().getClassName());

        next(points);
        assertEquals("Lighthouse", points.getTitle().toString());
        assertFalse(fullScreen.isShown());
    }

    private static android.webkit.WebView findWebView(android.view.View view) {
        if (view instanceof android.webkit.WebView) {
            return (android.webkit.WebView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.webkit.WebView found = findWebView(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The QR code on the Lighthouse door, scanned from the tour's menu, makes the Lighthouse the active point. */
    @Test
    public void scannedQrCodeActivatesItsPoint() throws Exception {
        TourGuideActivity tour = startTour(false);
        tour.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_qrcode));
        org.robolectric.shadows.ShadowActivity.IntentForResult scan = shadowOf(tour).getNextStartedActivityForResult();
        QRCodeActivity scanner = QrAndSearchTest.scan(scan.intent, "harbour-3");
        shadowOf(tour).receiveResult(scan.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        ShadowLooper.idleMainLooper();
        assertEquals("Lighthouse", shownTitle(tour));
        assertEquals(R.drawable.pin_milestone_active, marker(map(tour), "Lighthouse").getOptions().getIcon().getResourceId());
    }

    /** The tour map's compass reads the phone's heading; a tap on it shows the big compass, a tap on that hides it. */
    @Test
    public void compassOnTheTourMap() {
        android.hardware.SensorManager sensors = (android.hardware.SensorManager)
                RuntimeEnvironment.getApplication().getSystemService(android.content.Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_MAGNETIC_FIELD));
        TourGuideActivity tour = startTour(false);
        com.cynovik.guide.fragment.CompassFrag compass = (com.cynovik.guide.fragment.CompassFrag)
                tour.getSupportFragmentManager().findFragmentById(R.id.tour_compass_frag);
        assertTrue(shadowOf(sensors).hasListener(compass));
        android.view.View small = tour.findViewById(R.id.tour_compass);
        assertEquals(android.view.View.VISIBLE, small.getVisibility());
        assertEquals(android.view.View.GONE, compass.getView().getVisibility());
        small.performClick();
        assertEquals(android.view.View.VISIBLE, compass.getView().getVisibility());
        compass.getView().performClick();
        assertEquals(android.view.View.GONE, compass.getView().getVisibility());
    }

    /** Once every stop of the tour is done the app asks for a review; "rate now" opens the store page. */
    @Test
    public void finishingAllStopsAsksForAReview() {
        TourGuideActivity tour = startTour(false);
        GoogleMap map = map(tour);
        for (String stop : new String[]{"Fish Market", "Old Crane", "Lighthouse"}) {
            map.clickMarker(marker(map, stop));
            map.clickInfoWindow();
        }
        shadowOf(tour).clearNextStartedActivities();
        clickPositive(tour, "app_review_dialog");
        Intent store = shadowOf(tour).getNextStartedActivity();
        assertEquals("market://details?id=com.cynovik.guide.friend", store.getDataString());
        assertTrue(com.cynovik.guide.util.AppReviewUtil.isAppReviewDone(tour));
    }

    /** A QR code holding "lat,lng" is a position: the point whose radius holds it becomes active. */
    @Test
    public void scannedPositionActivatesThePointThere() throws Exception {
        TourGuideActivity tour = startTour(false);
        tour.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_qrcode));
        org.robolectric.shadows.ShadowActivity.IntentForResult scan = shadowOf(tour).getNextStartedActivityForResult();
        QRCodeActivity scanner = QrAndSearchTest.scan(scan.intent, "55.68001, 12.58622");
        assertEquals(55.68001, shadowOf(scanner).getResultIntent().getDoubleExtra(QRCodeActivity.EXTRA_LATITUDE, 0), 1e-9);
        shadowOf(tour).receiveResult(scan.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        ShadowLooper.idleMainLooper();
        assertEquals("Old Crane", shownTitle(tour));
    }

    /** "Next" in the points pager turns to the next point, which becomes the tour's active point. */
    @Test
    public void nextInThePagerMakesTheNextPointActive() {
        TourGuideActivity tour = startTour(false);
        tour.findViewById(R.id.btn_tour_points).performClick();
        TourPointsActivity points = start(TourPointsActivity.class, shadowOf(tour).getNextStartedActivity());
        next(points);
        assertEquals("Old Crane", points.getTitle().toString());
        assertEquals("Old Crane", shownTitle(tour));
    }

    /** A point's audio played a while goes on from there when the user comes back to it and taps play. */
    @Test
    public void audioGoesOnWhereItWasLeft() {
        // continued: the tour waits at the Fish Market, its audio ready
        TourGuideActivity tour = start(TourGuideActivity.class, new Intent()
                .putExtra("com.cynovik.guide.id", "101").putExtra("com.cynovik.guide.locale", "en"));
        tour.findViewById(R.id.btn_play_pause).performClick();
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        tour.findViewById(R.id.btn_tour_points).performClick();
        TourPointsActivity points = start(TourPointsActivity.class, shadowOf(tour).getNextStartedActivity());
        next(points);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        turn(points, R.id.btn_previous);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(tour.mAudioPlayer.getCurrentMedia().endsWith("101_en/intro.wav"));

        tour.findViewById(R.id.btn_play_pause).performClick();
        assertTrue(tour.mAudioPlayer.canPause());
        int position = tour.mAudioPlayer.getCurrentPosition();
        assertTrue("at " + position, position >= 3000);
    }

    /** A point's video that could not be opened when its pin was tapped is opened again, and plays, at the next tap on play. */
    @Test
    public void videoThatFailedToOpenPlaysAtTheNextTap() {
        TourGuideActivity tour = start(TourGuideActivity.class, new Intent()
                .putExtra("com.cynovik.guide.id", "101").putExtra("com.cynovik.guide.locale", "en"));
        GoogleMap map = map(tour);
        // the next medium opened, the Old Crane's video, can't be opened the first time
        int[] opened = {0};
        ShadowMediaPlayer.setMediaInfoProvider(source -> opened[0]++ == 0 ? null : new ShadowMediaPlayer.MediaInfo(10_000, 0));
        map.clickMarker(marker(map, "Old Crane"));
        map.clickInfoWindow();
        assertFalse(tour.mAudioPlayer.canPause());

        tour.findViewById(R.id.btn_play_pause).performClick();
        assertEquals(2, opened[0]);
        TestGuideApp.waitFor(() -> tour.mAudioPlayer.canPause());
        assertTrue(tour.mAudioPlayer.getCurrentMedia().endsWith("101_en/p2.mp4"));
    }

    /** The tour map's tiles are read from the guide's files, and each file is closed once its tile is served. */
    @Test
    public void tourMapTileClosesItsFile() throws Exception {
        com.google.android.gms.maps.model.TileProvider tiles = map(startTour(false)).getTileOverlays().get(0).getTileProvider();
        assertTrue(tiles.getTile(70118, 41022, 17).data.length > 0);
        for (java.io.File fd : new java.io.File("/proc/self/fd").listFiles()) {
            assertFalse(fd.getCanonicalPath().endsWith("android-map-17-70118-41022.jpg"));
        }
    }

    /** Taps "next" in the points pager and lets the frames pass while the page scrolls. */
    static void next(TourPointsActivity points) {
        turn(points, R.id.btn_next);
    }

    /** Taps a player-bar button that turns the page and lets the frames pass while the page scrolls. */
    static void turn(TourPointsActivity points, int button) {
        points.findViewById(button).performClick();
        android.support.v4.view.ViewPager pager = points.findViewById(R.id.tourpoints_pager);
        for (int frame = 0; frame < 60; frame++) { // the frames a screen draws while the page scrolls
            ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.MILLISECONDS);
            pager.computeScroll();
        }
    }

    /** Leaving the tour map closes its points pager too. */
    @Test
    public void leavingTheTourClosesItsPointsPager() {
        org.robolectric.android.controller.ActivityController<TourGuideActivity> controller = Robolectric.buildActivity(TourGuideActivity.class,
                new Intent().putExtra("com.cynovik.guide.id", "101").putExtra("com.cynovik.guide.locale", "en").putExtra("LocaleTourGPS", false)).setup();
        controller.get().findViewById(R.id.btn_tour_points).performClick();
        TourPointsActivity points = start(TourPointsActivity.class, shadowOf(controller.get()).getNextStartedActivity());
        controller.pause().stop().destroy();
        ShadowLooper.idleMainLooper();
        assertTrue(points.isFinishing());
    }
}
