/*
 * Exercises the map screens under Robolectric: MapActivity with its GuideMapFrag, the marker
 * detail and marker page activities, location tracking behind the locate-me button, and the
 * broadcast that reports background locations to the test server. Before each test,
 * CatalogScreensTest's loadContent supplies the catalogue and markers that the maps draw. openMap
 * builds MapActivity from an intent, waits for the fragment's map, and hands the activity back
 * through a one-element array so the test can read started intents from it. markers() and
 * mapMarker() look items up by title, on the drawn map and in the marker manager.
 */
package com.cynovik.guide;

import static com.cynovik.guide.CatalogScreensTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.cynovik.guide.fragment.GuideMapFrag;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.MapMarker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** The maps: guides and points with their info windows, marker screens, tracking, location reports. */
@RunWith(RobolectricTestRunner.class)
public class MapScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final LfyMaster master = LfyMaster.getInstance();

    @Before
    public void loadContent() {
        // Reuses the content setup of CatalogScreensTest through a fresh instance of it.
        new CatalogScreensTest().loadContent();
    }

    /**
     * The method returns the map, so the built activity goes out through the first slot of the
     * array instead.
     */
    private GoogleMap openMap(MapActivity[] activity, Intent intent) {
        activity[0] = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        GuideMapFrag frag = (GuideMapFrag) activity[0].getSupportFragmentManager().findFragmentByTag("map_frag");
        // The fragment gets its map asynchronously, so the test waits until getMap() is non-null.
        TestGuideApp.waitFor(() -> frag.getMap() != null);
        return frag.getMap();
    }

    /**
     * Returns every marker with the title, or an empty list; callers check its size to catch
     * duplicates or missing markers.
     */
    private static List<Marker> markers(GoogleMap map, String title) {
        List<Marker> found = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            if (title.equals(marker.getTitle())) {
                found.add(marker);
            }
        }
        return found;
    }

    /**
     * Fails with the title as the message when the marker manager has no marker of that name.
     */
    private MapMarker mapMarker(String title) {
        for (MapMarker marker : master.getMarkerManager().getMapMarkers()) {
            if (title.equals(marker.getTitle())) {
                return marker;
            }
        }
        throw new AssertionError(title);
    }

    /**
     * Builds a GPS fix with 10 m accuracy, stamped with the current wall-clock time.
     */
    private static Location location(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    // (9) guides and points on the map, their info windows open the detail screens; a category map
    @Test
    public void guidesAndPointsOnTheMapOpenTheirDetails() {
        MapActivity[] activity = new MapActivity[1];
        GoogleMap map = openMap(activity, new Intent(app, MapActivity.class));
        // The info window of a guide pin shows the guide's title, and tapping it opens the guide
        // detail marked as coming from the map.
        map.clickMarker(markers(map, "Harbour Walk").get(0));
        assertEquals("Harbour Walk", ((TextView) map.getInfoWindowView()).getText().toString());
        map.clickInfoWindow();
        Intent next = shadowOf(activity[0]).getNextStartedActivity();
        assertEquals(GuideDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("101", next.getStringExtra("com.cynovik.guide.id"));
        assertTrue(next.getBooleanExtra("from_map", false));

        // points show from zoom 12 on
        Marker harbour = markers(map, "Old Harbour").get(0);
        // Zoom 15 is above the zoom 12 from which points are shown, so Old Harbour's info window
        // can be opened.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(harbour.getPosition(), 15));
        map.clickMarker(harbour);
        assertTrue(texts(map.getInfoWindowView()).contains("Boats and quays"));
        map.clickInfoWindow();
        next = shadowOf(activity[0]).getNextStartedActivity();
        assertEquals(MarkerDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Old Harbour", ((MapMarker) next.getSerializableExtra("com.cynovik.guide.extra.marker")).getTitle());
        assertTrue(next.getBooleanExtra(MarkerDetailActivity.FROM_MAP, false));

        map = openMap(activity, new Intent(app, MapActivity.class).setData(Uri.parse("guide://map?categories=food&title=Food")));
        assertEquals("Food", activity[0].getTitle().toString());
        assertEquals(1, markers(map, "Quay Café").size());
        assertEquals(0, markers(map, "Old Harbour").size());
        assertEquals(0, markers(map, "Harbour Walk").size());
    }

    // (10) marker detail with directions, and the marker page
    @Test
    public void markerDetailGivesDirectionsAndThePageLinks() {
        MapMarker harbour = mapMarker("Old Harbour");
        MarkerDetailActivity detail = Robolectric.buildActivity(MarkerDetailActivity.class,
                new Intent(app, MarkerDetailActivity.class).putExtra("com.cynovik.guide.extra.marker", harbour)).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("Old Harbour", detail.getTitle().toString());
        assertNotNull(detail.getSupportFragmentManager().findFragmentByTag("page"));
        assertTrue(shadowOf(detail).clickMenuItem(R.id.action_directions));
        Intent directions = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        // The greedy regex drops everything up to the last q= or destination=, so a data string
        // ending in "destination=55.681,12.588" leaves "55.681,12.588", which is then split into
        // latitude and longitude.
        String[] to = directions.getDataString().replaceAll(".*(q|destination)=", "").split(",");
        assertEquals(55.681, Double.parseDouble(to[0]), 1e-5);
        assertEquals(12.588, Double.parseDouble(to[1]), 1e-5);
        // a window the page's script opens by itself, with no link tapped, carries no address: nothing opens
        WebView web = (WebView) detail.getSupportFragmentManager().findFragmentByTag("page").getView();
        // An UNKNOWN_TYPE hit test with no extra stands for a window opened by script with no link
        // under the finger; onCreateWindow refuses it and no activity is started.
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.UNKNOWN_TYPE, null));
        assertFalse(shadowOf(web).getWebChromeClient().onCreateWindow(web, false, false, null));
        assertNull(shadowOf(detail).getNextStartedActivity());

        MarkerPage page = Robolectric.buildActivity(MarkerPage.class,
                new Intent(app, MarkerPage.class).putExtra("com.cynovik.guide.extra.marker", harbour)).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("Old Harbour", ((TextView) page.findViewById(R.id.title_bar_title)).getText().toString());
        assertEquals("Boats and quays", ((TextView) page.findViewById(R.id.title_bar_subtitle)).getText().toString());
        // The page button opens the marker's web address as the data of the started intent.
        page.findViewById(R.id.visit_page).performClick();
        assertEquals("http://www.example.org/harbour", shadowOf(page).getNextStartedActivity().getDataString());
        page.findViewById(R.id.btn_back).performClick();
        assertTrue(page.isFinishing());
    }

    // (11) locate me starts tracking: the map goes to the device and follows it; a second tap stops
    @Test
    public void locateMeTracksTheDevice() {
        // Permissions and a first simulated fix are set before the map opens, so the first tap can
        // centre the map on 55.6761 at once.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).simulateLocation(location(55.6761, 12.5683));
        MapActivity[] activity = new MapActivity[1];
        GoogleMap map = openMap(activity, new Intent(app, MapActivity.class));
        android.view.View locateMe = activity[0].findViewById(R.id.btn_locate_me);

        locateMe.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(locateMe.isSelected());
        assertEquals(55.6761, map.getCameraPosition().target.latitude, 1e-4);
        // Tracking zooms to at least 12.6.
        assertTrue(map.getCameraPosition().zoom >= 12.6f);

        shadowOf(locations).simulateLocation(location(55.7000, 12.6000));
        ShadowLooper.idleMainLooper();
        assertEquals(55.7000, map.getCameraPosition().target.latitude, 1e-4);

        // a finger on the map holds the following for 9 s
        activity[0].findViewById(R.id.trackable_map_container).dispatchTouchEvent(
                android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(locations).simulateLocation(location(55.8000, 12.7000));
        ShadowLooper.idleMainLooper();
        assertEquals(55.7000, map.getCameraPosition().target.latitude, 1e-4);
        // Idling with a duration advances the looper clock by 9 s and runs the tasks due by then,
        // which releases the hold so the camera moves to 55.8.
        ShadowLooper.idleMainLooper(9, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(55.8000, map.getCameraPosition().target.latitude, 1e-4);

        locateMe.performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(locateMe.isSelected());

        // with the location off, the settings screen is offered; the user declines and tracking stops
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // With GPS off the tap still selects the button but asks for the location settings through
        // an IntentSender; feeding a cancel back with that request code deselects it.
        locateMe.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(locateMe.isSelected());
        ShadowActivity.IntentSenderRequest settings = shadowOf(activity[0]).getLastIntentSenderRequest();
        shadowOf(activity[0]).callOnActivityResult(settings.requestCode, Activity.RESULT_CANCELED, null);
        assertFalse(locateMe.isSelected());
    }

    // (12) a batch of background locations is reported to the notification server
    @Test
    public void backgroundLocationIsReported() throws Exception {
        // Stores a registration id together with the installed versionCode; the assertions below
        // expect the report under that same id, device-12.
        int version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("registration_id", "device-12").putInt("appVersion", version).commit();
        // The explicit class makes the broadcast reach the receiver, with the fix carried under
        // KEY_LOCATION_CHANGED.
        app.sendBroadcast(new Intent(LocationUpdatesBroadcastReceiver.ACTION_PROCESS_UPDATES)
                .setClass(app, LocationUpdatesBroadcastReceiver.class)
                .putExtra(LocationManager.KEY_LOCATION_CHANGED, location(55.68, 12.59)));
        ShadowLooper.idleMainLooper();
        // The server keeps its reports in the private field devices, so reflection reads that map
        // directly from the running test server.
        java.lang.reflect.Field devices = cms.CmsServer.class.getDeclaredField("devices");
        devices.setAccessible(true);
        @SuppressWarnings("unchecked") Map<String, String> reported = (Map<String, String>) devices.get(TestGuideApp.server());
        TestGuideApp.waitFor(() -> reported.containsKey("device-12") && !reported.get("device-12").isEmpty());
        // The report is the fix as latitude,longitude joined by a comma, 55.68 and 12.59 here.
        assertEquals("55.68,12.59", reported.get("device-12"));
    }

    // (13) a markers update redraws the points on an open map, once each, shown as the zoom has them;
    // a guide's pin keeps its info window while the points are redrawn
    @Test
    public void markersUpdateRedrawsThePoints() throws Exception {
        MapActivity[] activity = new MapActivity[1];
        GoogleMap map = openMap(activity, new Intent(app, MapActivity.class));
        // Each title must still map to a single marker after the update, which catches points
        // drawn twice.
        assertEquals(1, markers(map, "Old Harbour").size());
        LatLng harbour = markers(map, "Old Harbour").get(0).getPosition();
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(harbour, 10));
        CatalogScreensTest.update(master.getMarkerManager().observeUpdates(), master.getMarkerManager()::checkUpdate);
        ShadowLooper.idleMainLooper();
        assertEquals(1, markers(map, "Old Harbour").size());
        assertEquals(1, markers(map, "Quay Café").size());
        assertEquals(1, markers(map, "Boat parade").size());
        assertEquals(1, markers(map, "Harbour Walk").size());
        // At zoom 10, below 12, the redrawn point exists but stays hidden.
        assertFalse(markers(map, "Old Harbour").get(0).isVisible());

        map.moveCamera(CameraUpdateFactory.newLatLngZoom(harbour, 14));
        CatalogScreensTest.update(master.getMarkerManager().observeUpdates(), master.getMarkerManager()::checkUpdate);
        ShadowLooper.idleMainLooper();
        // At zoom 14 the same update leaves the point visible.
        assertTrue(markers(map, "Old Harbour").get(0).isVisible());

        // a guide tapped while an update has taken the points away and not yet drawn them again
        master.getMarkerManager().checkUpdate();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Runs main-looper tasks one at a time, sleeping while idle so the background fetch can
        // post its work, until Old Harbour is gone or 30 s pass.
        long end = System.currentTimeMillis() + 30_000;
        while (!markers(map, "Old Harbour").isEmpty() && System.currentTimeMillis() < end) {
            if (looper.isIdle()) {
                Thread.sleep(10);
            } else {
                looper.runOneTask();
            }
        }
        // The guide pin is tapped while the points are absent, and its info window must still
        // open.
        map.clickMarker(markers(map, "Harbour Walk").get(0));
        assertEquals("Harbour Walk", ((TextView) map.getInfoWindowView()).getText().toString());
        ShadowLooper.idleMainLooper();
        // Once the rest of the update runs, Old Harbour is drawn again, exactly once.
        assertEquals(1, markers(map, "Old Harbour").size());
    }
}
