/*
 * Robolectric tests that run the indoor guide "104" in English through its main paths: floor
 * plans, beacon and UWB positioning, way-finding over UDP, the indoor game with coupon and
 * scoreboard, admin settings, and list floors. Each test starts the activity with `start`, which
 * keeps its controller in a field. It then drives the activity with taps, fake BLE scan results,
 * sensor events or menu items, and checks views, started intents, dialogs or received datagrams.
 * `destroy` runs after every test and also inside some tests. It stops that activity and resets
 * the static settings that tests change. Tests that rewrite the guide's config.json write the
 * original bytes back in `finally`.
 */
package com.cynovik.museum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.provider.MediaStore;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.cynovik.guide.R;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.cynovik.guide.TestGuideApp;
import com.cynovik.guide.game.CouponActivity;
import com.cynovik.guide.game.Settings;
import com.cynovik.guide.game.challenge.ChallengeBase;
import com.cynovik.guide.manager.SaveToGalleryService;
import com.cynovik.guide.util.EventBus;
import com.cynovik.museum.fragment.FloorPlanFrag;
import com.cynovik.museum.fragment.IndoorContentFrag;
import com.cynovik.museum.navigation.NttSettings;
import com.cynovik.museum.view.FloorMapView;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.cynovik.sdk.core.model.indoor.WayNode;
import com.cynovik.sdk.core.util.LfyResource;
import com.cynovik.sdk.location.beacon.BaseBeaconManager;
import com.cynovik.sdk.location.beacon.radius.RadiusManager;

import cms.UwbServer;

import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The indoor guide 104 of the stand-in content, started as GuideDetailCallback starts it. */
@RunWith(RobolectricTestRunner.class)
public class IndoorGuideTest {
    /**
     * The downloaded catalog item for guide "104", set again before each test; every test starts
     * its activity from it.
     */
    private LfyCatalogItem guide;
    /**
     * The English locale resource of `guide`, passed with it to `startTour` and `startGame`.
     */
    private LfyCatalogItem.LocaleResource en;

    /**
     * Runs before each test. It enables the default Bluetooth adapter and grants the permissions
     * the indoor guide needs, so positioning can start. It then downloads the guide, picks its
     * English locale and registers intro.wav as a 3000 ms clip with the shadow media player, so
     * the content player can load that file.
     */
    @Before
    public void downloadGuide() {
        // a phone with Bluetooth on and the indoor guide's permissions granted
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Granted on the shadow application, so permission checks made while the activity starts
        // succeed without a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_COARSE_LOCATION);
        guide = TestGuideApp.downloadedGuide("104");
        en = guide.getLocale("en");
        // the player of a phone knows the guide's audio
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file("intro.wav").getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    /** Floor shown, a tapped region's title and audio in the player bar; tapped again its page opens full screen. */
    @Test
    public void floorsRegionsAndContentPlayer() {
        // `start` builds the activity through setup and idles the main looper, so the floor title
        // is already bound here.
        IndoorGuideActivity activity = start(IndoorGuideActivity.startTour(RuntimeEnvironment.getApplication(), guide, en));
        assertEquals("Ground floor", text(activity.findViewById(R.id.floor_title)));

        FloorMapView map = floorMap(activity);
        // Plan point (0.25, 0.5) lies inside the entrance region. `tap` maps it to view pixels for
        // the plan's 2:1 aspect.
        tap(map, 0.25, 0.5);
        IndoorContentFrag content = (IndoorContentFrag) activity.getSupportFragmentManager().findFragmentById(R.id.content_frag);
        assertEquals("Entrance hall", text(content.getView().findViewById(R.id.content_title)));
        // The player fragment gets the guide's local intro.wav path; `canPause` shows it is
        // playing, not just loaded.
        assertEquals(file("intro.wav").getAbsolutePath(), IndoorGuideActivity.getPlayer(content).getCurrentMedia());
        assertTrue(IndoorGuideActivity.getPlayer(content).canPause());

        // A second tap on the already selected region does not reselect it; it starts the
        // full-screen content activity.
        tap(map, 0.25, 0.5);
        // `getNextStartedActivity` takes the intent off the shadow's queue, so any later check
        // sees only newer starts.
        Intent full = shadowOf(activity).getNextStartedActivity();
        assertEquals(IndoorContentActivity.class.getName(), full.getComponent().getClassName());
        // Index 0 is the first content of the region list; the default of -1 would show a missing
        // extra.
        assertEquals(0, full.getIntExtra("content_index", -1));
        // The captured intent is replayed by hand, because Robolectric does not launch started
        // activities.
        ActivityController<IndoorContentActivity> opened = Robolectric.buildActivity(IndoorContentActivity.class, full).setup();
        IndoorContentActivity page = opened.get();
        // Lets queued fragment work run before the title and the pager page are read.
        ShadowLooper.idleMainLooper();
        assertEquals("Entrance hall", page.getTitle().toString());
        WebView web = (WebView) currentPage(page.getSupportFragmentManager().findFragmentByTag("frag_content")).getView();
        assertEquals("file:///" + file("r11.html").getAbsolutePath(), shadowOf(web).getLastLoadedUrl());
        // turning the phone shows the page once
        opened.recreate();
        // Recreate replays a configuration change. A child count of 1 means the restored fragment
        // was not added a second time.
        assertEquals(1, ((ViewGroup) opened.get().findViewById(R.id.fragment_container)).getChildCount());
    }

    /** Beacons heard near the entrance for two scan cycles put the user there and activate its region. */
    @Test
    public void beaconPositioningActivatesTheRegion() {
        IndoorGuideActivity activity = start(IndoorGuideActivity.startTour(RuntimeEnvironment.getApplication(), guide, en));
        // Every RegionActivatedEvent posted while subscribed is collected here; the subscription
        // is disposed before the count is checked.
        List<Object> events = new ArrayList<>();
        io.reactivex.disposables.Disposable d = EventBus.getInstance().subscribeFor(FloorPlanFrag.RegionActivatedEvent.class).subscribe(events::add);

        // 1 m from beacon 1 (5 m, 5 m) and 9 m from beacon 2 (15 m, 5 m): at 6 m, 5 m = plan (0.3, 0.5)
        hearBeacons(1, 1.0, 9.0);
        // After one scan cycle nothing is active yet (-1). A single cycle of readings is not
        // enough to place the user.
        IndoorContentFrag content = contentFrag(activity);
        assertEquals(-1, content.getContentIndex());
        // The second identical cycle places the user at (0.3, 0.5), inside the entrance.
        hearBeacons(1, 1.0, 9.0);

        // Index 0 is the entrance, the first region of the ground floor.
        assertEquals(0, content.getContentIndex());
        assertEquals("Entrance hall", text(content.getView().findViewById(R.id.content_title)));
        // Activating the region by position does not post the event by itself; only the next cycle
        // at the same place does.
        assertEquals(0, events.size());
        // staying there is announced (for the game)
        hearBeacons(1, 1.0, 9.0);
        // Disposed before the assertion, so only the events of the three cycles are counted.
        d.dispose();
        assertEquals(1, events.size());
    }

    /** Only the upper floor's activation beacon heard: the floor switches and its region is found by position. */
    @Test
    public void beaconsSwitchTheFloor() {
        IndoorGuideActivity activity = start(IndoorGuideActivity.startTour(RuntimeEnvironment.getApplication(), guide, en));
        // Four cycles with only beacon major 2, minor 1 heard at 1 m (RSSI -59), which is enough
        // for the switch to the upper floor.
        for (int i = 0; i < 4; i++) {
            hearBeacons(2, 1.0);
        }
        // The floor title follows the switch, and the position on the new floor selects the
        // captain's cabin.
        assertEquals("Upper floor", text(activity.findViewById(R.id.floor_title)));
        assertEquals("Captain's cabin", text(contentFrag(activity).getView().findViewById(R.id.content_title)));
    }

    /** The tag typed in the dialog is polled at the UWB server; its position activates the region there. */
    @Test
    public void uwbPositionOfTheEnteredTag() throws Exception {
        // Local UWB server on a free port (0), answering with the given API key; `uwb.url()` is
        // written into the config below.
        UwbServer uwb = UwbServer.start(0, "museum-key");
        File config = file("config.json");
        // Original bytes kept so `finally` can restore the shared guide file for later tests.
        byte[] original = Files.readAllBytes(config.toPath());
        // The config is rewritten before the activity starts, because the detection method is read
        // when the guide opens.
        try {
            // Replaces the BEACON method with UWB and adds the server address and key, leaving the
            // rest of the config as it is.
            Files.write(config.toPath(), new String(original, StandardCharsets.UTF_8).replace("\"location_detection_method\": \"BEACON\"",
                    "\"location_detection_method\": \"UWB\", \"local_server_address\": \"" + uwb.url()
                            + "\", \"local_server_apikey\": \"museum-key\"").getBytes(StandardCharsets.UTF_8));
            // 15 m, 5 m on the 20 m x 10 m floor: plan (0.75, 0.5), the sailors' room
            uwb.setPosition("7", 15, 5);
            // With UWB configured, starting the activity shows the dialog that asks for the tag
            // number.
            IndoorGuideActivity activity = start(IndoorGuideActivity.startTour(RuntimeEnvironment.getApplication(), guide, en));

            // A platform AlertDialog, not the support one; its content view is the EditText for
            // the tag.
            android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(dialog).getView()).setText("7");
            // Clicking the positive button stores the tag in Settings (7 here) and dismisses the
            // dialog once the looper has run.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Processes the dismissal and the queued work before `isShowing` is checked.
            ShadowLooper.idleMainLooper();
            assertFalse(dialog.isShowing());
            // The tag is stored as a number; polling the server then uses tag 7, whose position
            // was set above.
            assertEquals(7, Settings.getInstance().getTag());

            IndoorContentFrag content = contentFrag(activity);
            // Polling runs off the main thread, so the test waits until index 1 (the sailors'
            // room) is active.
            TestGuideApp.waitFor(() -> content.getContentIndex() == 1);
            assertEquals("Sailors' room", text(content.getView().findViewById(R.id.content_title)));
        } finally {
            // The activity is stopped before the file is restored, so no UWB poll runs against the
            // rewritten config. The @After `destroy` then finds no controller.
            destroy();
            // Restores the exact original bytes, so later tests read the BEACON config again.
            Files.write(config.toPath(), original);
            uwb.stop();
        }
    }

    /**
     * From the entrance (beacons) to the tapped sailors' room: the path is drawn on the plan, the
     * navigation device gets the recording start and, with the phone's heading (north), the
     * direction to the next node (east: 90 degrees to the right).
     */
    @Test
    public void wayFindingDrawsThePathAndGuidesTheNavigationDevice() throws Exception {
        // Accelerometer and magnetic sensors are added to the shadow manager, so the activity can
        // register for them and receive the events sent below.
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor compass = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(compass);
        // NttNavigationCallback sends to the local host on the configured port
        try (DatagramSocket device = new DatagramSocket(0)) {
            // First waits may take up to 10 s while way-finding and navigation start on other
            // threads.
            device.setSoTimeout(10_000);
            // The socket binds to a free port, so the navigation commands are sent to this socket.
            // `destroy` sets the port back to 5100.
            NttSettings.setNttPort(device.getLocalPort());
            IndoorGuideActivity activity = start(IndoorGuideActivity.startTour(RuntimeEnvironment.getApplication(), guide, en));
            // Two cycles place the user at the entrance, the start of the route.
            hearBeacons(1, 1.0, 9.0);
            hearBeacons(1, 1.0, 9.0);
            FloorMapView map = floorMap(activity);
            // (0.75, 0.5) selects the sailors' room as the destination.
            tap(map, 0.75, 0.5);

            // Starts the search from the current position to the selected region.
            activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_wayfinding));
            // `path` returns null until the map has way nodes. The search result arrives
            // asynchronously, so the test polls for it.
            TestGuideApp.waitFor(() -> path(map) != null);
            assertEquals(Arrays.asList(1L, 2L), path(map));
            // The first datagram is the start of recording; the following fields are compared only
            // as this exact text.
            assertEquals("bSave,1,0,0", receive(device));

            // lying flat, the top towards magnetic north
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{1, 0, 8}).build());
            // The compass reading follows the accelerometer, so a heading can be computed from
            // both. Per the test's comment, it means the phone points north.
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(compass, new float[]{-4, 30, -32}).build());
            // The navigation command sent for that heading and the next node. The text is compared
            // as a whole.
            assertEquals("bNavi,6.28,0.7", receive(device));
            // After guidance the first node is dropped from the drawn path, leaving only node 2.
            TestGuideApp.waitFor(() -> path(map).size() == 1);
            assertEquals(Arrays.asList(2L), path(map));

            // a new search ends the running guidance once and starts it once
            activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_wayfinding));
            // A short timeout, so each empty poll ends quickly; 15 rounds wait at most about 3 s
            // plus looper work.
            device.setSoTimeout(200);
            List<String> commands = new ArrayList<>();
            // Each round idles the main looper and then takes at most one datagram, collecting the
            // stop and start commands of the new search.
            for (int i = 0; i < 15; i++) {
                ShadowLooper.idleMainLooper();
                try {
                    commands.add(receive(device));
                } catch (java.net.SocketTimeoutException e) {
                    // nothing more yet
                }
            }
            // Sorted because the stop and start commands can arrive in any order; the exact list
            // then proves each was sent once.
            java.util.Collections.sort(commands);
            assertEquals(Arrays.asList("bNavi,0,0", "bNavi,6.28,0.7", "bSave,0", "bSave,1,0,0"), commands);
        }
    }

    /**
     * Code MUSEUM joins the indoor game: the entrance (no challenge) counts as found and scores,
     * the sailors' room offers its challenge, and its row starts the quiz.
     */
    @Test
    public void indoorGameFindsRegionsAndStartsTheirChallenge() {
        // Joins the game and waits until the activity reports game mode, so taps score.
        IndoorGuideActivity activity = startMuseumGame();
        FloorMapView map = floorMap(activity);
        tap(map, 0.25, 0.5);
        // The scoreboard item only starts ScoreboardActivity; the intent is replayed below to
        // check the team and its score.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_scoreboard));
        Intent scoreboard = shadowOf(activity).getNextStartedActivity();
        assertEquals(ScoreboardActivity.class.getName(), scoreboard.getComponent().getClassName());
        ActivityController<ScoreboardActivity> opened = Robolectric.buildActivity(ScoreboardActivity.class, scoreboard).setup();
        ScoreboardActivity board = opened.get();
        assertEquals("Crew", text(board.findViewById(R.id.team_name)));
        // Entrance alone gives score 5. It is found by the tap because it has no challenge.
        assertEquals("5", text(board.findViewById(R.id.team_score)));
        // turning the phone shows the scoreboard page once
        opened.recreate();
        // As with the content page, recreation must not add the scoreboard fragment a second time.
        assertEquals(1, ((ViewGroup) opened.get().findViewById(R.id.fragment_container)).getChildCount());

        // The sailors' room has a challenge, so its content shows the challenge row with the
        // unfinished status.
        tap(map, 0.75, 0.5);
        View challenge = contentFrag(activity).getView().findViewById(R.id.challenge_container);
        assertEquals(View.VISIBLE, challenge.getVisibility());
        assertEquals(activity.getString(R.string.challenge_status_unfinished),
                text(contentFrag(activity).getView().findViewById(R.id.hint_challenge_status)));
        // Clicking the row starts ChallengeBase with the region's challenge id, c11.
        challenge.performClick();
        Intent quiz = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChallengeBase.class.getName(), quiz.getComponent().getClassName());
        assertEquals("c11", quiz.getStringExtra(ChallengeBase.INTENT_CHALLENGE_ID));
    }

    /**
     * Score 15 (entrance and captain's cabin) earns the coupon of the game's configuration; it is
     * shown, and leaving it with "save" puts its picture in the gallery.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void indoorGameEarnsTheCouponSavedToTheGallery() {
        // Storage permission granted before the game starts, so saving the coupon does not stop
        // for a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        IndoorGuideActivity activity = startMuseumGame();
        tap(floorMap(activity), 0.25, 0.5);
        // Switches to floor index 1, the upper floor, through the floors dialog.
        chooseFloor(activity, 1);
        // After the entrance alone (score 5) no activity has been started, so no coupon has been
        // awarded yet.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        // (0.5, 0.5) on the upper floor is the captain's cabin. Its 10 points bring the score to
        // 15 and start the coupon activity.
        tap(floorMap(activity), 0.5, 0.5);

        Intent shown = shadowOf(activity).getNextStartedActivity();
        assertEquals(CouponActivity.class.getName(), shown.getComponent().getClassName());
        CouponActivity coupon = Robolectric.buildActivity(CouponActivity.class, shown).setup().get();
        assertEquals("At the museum café", text(coupon.findViewById(R.id.coupon_subtitle)));
        // the scoreboard's page (the route in index.html's hash) lists it for the team
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_scoreboard));
        ScoreboardActivity board = Robolectric.buildActivity(ScoreboardActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        // The scoreboard fragment's WebView URL, with "/index.html#" removed, gives the route to
        // fetch from the test app.
        String page = shadowOf((WebView) board.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView()
                .findViewById(R.id.web_view)).getLastLoadedUrl().replace("/index.html#", "");
        // The page is polled until the team, its score 15 and the coupon text appear in that
        // order. (?s) lets the match span line breaks.
        TestGuideApp.waitFor(() -> TestGuideApp.page(page, null).matches("(?s).*Crew.*15.*Free coffee.*"));
        // Clears earlier service starts, so the next started service is the gallery save caused by
        // the dialog.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        // Home on the coupon asks through a MaterialDialog; its positive action saves and
        // finishes.
        coupon.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // The coupon finishes and its id k1 is marked as saved in Settings before the service has
        // run.
        assertTrue(coupon.isFinishing());
        assertTrue(Settings.getInstance().isCouponSaved("k1"));
        // Services are not run automatically, so the captured intent is created and started by
        // hand with start id 1.
        Robolectric.buildService(SaveToGalleryService.class, shadowOf(coupon).getNextStartedService()).create().startCommand(0, 1);
        // The image insert happens asynchronously, so the test waits for the first
        // content-resolver insert before checking its URI.
        TestGuideApp.waitFor(() -> !shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getInsertStatements().isEmpty());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getInsertStatements().get(0).getUri());
    }

    /**
     * Six taps on the floor title switch beacon debugging on; the admin menu asks for the password
     * and opens the settings, whose changes are saved and read at the next start.
     */
    @Test
    public void adminSettingsBehindThePasswordAndBeaconDebugToggle() {
        IndoorGuideActivity activity = start(IndoorGuideActivity.startTour(RuntimeEnvironment.getApplication(), guide, en));
        // Six clicks exactly: the sixth switches beacon debugging on and shows the toast.
        for (int i = 0; i < 6; i++) {
            activity.findViewById(R.id.floor_title).performClick();
        }
        // A static flag, so `destroy` sets it back to false for the other tests.
        assertTrue(BaseBeaconManager.sDebugBeacons);
        assertEquals(activity.getString(R.string.beacon_debug_enabled), ShadowToast.getTextOfLatestToast());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_admin));
        ShadowLooper.idleMainLooper();
        // The password dialog is shown by a DialogFragment with tag password_dialog, so its dialog
        // is found through the fragment manager.
        AlertDialog password = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("password_dialog")).getDialog();
        editText(password.getWindow().getDecorView()).setText("2009");
        password.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The correct password leads straight to ConfigActivity; the intent is then replayed by
        // hand.
        Intent config = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConfigActivity.class.getName(), config.getComponent().getClassName());

        ActivityController<ConfigActivity> settings = Robolectric.buildActivity(ConfigActivity.class, config).setup();
        // One plus click raises the scan period by 100 ms, from 2000 to 2100.
        settings.get().findViewById(R.id.plus_scan_period).performClick();
        assertEquals("2100", text(settings.get().findViewById(R.id.scan_period)));
        // Going through pause, stop and destroy saves the changed value before the guide is
        // started again.
        settings.pause().stop().destroy();
        destroy();

        // The static value is reset first, so 2100 after the restart can only come from the saved
        // settings read at start.
        RadiusManager.sScanPeriod = 2000;
        start(IndoorGuideActivity.startTour(RuntimeEnvironment.getApplication(), guide, en));
        assertEquals(2100, RadiusManager.sScanPeriod);
    }

    /**
     * A guide without positioning whose floor is a list without beacons: it opens, and a tapped
     * locked region plays (nothing could unlock it otherwise).
     */
    @Test
    public void guideWithoutPositioningListsItsRegions() throws Exception {
        File config = file("config.json");
        byte[] original = Files.readAllBytes(config.toPath());
        try {
            // A minimal config: no positioning and one LIST floor with two regions, the second one
            // locked.
            Files.write(config.toPath(), ("{\"location_detection_method\": \"NONE\", \"floors\": [{\"display_type\": \"LIST\", "
                    + "\"title\": {\"en\": \"Hall\"}, \"regions\": [{\"id\": 31, \"title\": {\"en\": \"Globe\"}, \"inactive_image\": \"region.png\"}, "
                    + "{\"id\": 32, \"title\": {\"en\": \"Anchor\"}, \"inactive_image\": \"region.png\", \"locked\": true}]}]}").getBytes(StandardCharsets.UTF_8));
            IndoorGuideActivity activity = start(IndoorGuideActivity.startTour(RuntimeEnvironment.getApplication(), guide, en));
            assertEquals("Hall", text(activity.findViewById(R.id.floor_title)));

            // For a list floor, the plan container's first child holds the ListView where a map
            // would be.
            ViewGroup plan = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.floor_plan_container)).getChildAt(0);
            // Position 1 is Anchor, the locked region. It still plays, because no positioning
            // could ever unlock it.
            shadowOf((android.widget.ListView) plan.getChildAt(0)).performItemClick(1);
            ShadowLooper.idleMainLooper();
            assertEquals("Anchor", text(contentFrag(activity).getView().findViewById(R.id.content_title)));
        } finally {
            destroy();
            Files.write(config.toPath(), original);
        }
    }

    /** Landscape shows the pages beside the plan; after a floor change they are the new floor's. */
    @Test
    @Config(qualifiers = "land")
    public void pagesFollowTheChosenFloor() {
        // In landscape the content pages sit beside the plan.
        IndoorGuideActivity activity = start(IndoorGuideActivity.startTour(RuntimeEnvironment.getApplication(), guide, en));
        tap(floorMap(activity), 0.25, 0.5);

        // After the floor change the content pages must come from the new floor and no longer show
        // the entrance.
        chooseFloor(activity, 1);
        assertEquals("Upper floor", text(activity.findViewById(R.id.floor_title)));

        tap(floorMap(activity), 0.5, 0.5);
        assertEquals("Captain's cabin", text(contentFrag(activity).getView().findViewById(R.id.content_title)));
        // The visible page loads r21.html, the captain's cabin page of the upper floor.
        WebView web = (WebView) currentPage(contentFrag(activity)).getView();
        assertEquals("file:///" + file("r21.html").getAbsolutePath(), shadowOf(web).getLastLoadedUrl());
    }

    /**
     * The activity that `start` launched last. Null when nothing is running, so `destroy` can be
     * called twice.
     */
    private ActivityController<IndoorGuideActivity> controller;

    /** The indoor game of code MUSEUM, joined as the team Crew. */
    IndoorGuideActivity startMuseumGame() {
        // Redeems the invitation code on an io thread and blocks until the guide's game data is
        // stored, so the lookup below sees it.
        LfyMaster.getInstance().getCatalogManager().redeemCode("MUSEUM").subscribeOn(Schedulers.io()).blockingGet();
        LfyCatalogItem game = LfyMaster.getInstance().getCatalogManager().findGuideById("104");
        assertEquals("MUSEUM", game.getGameInfo().invitationCode);
        IndoorGuideActivity activity = start(IndoorGuideActivity.startGame(RuntimeEnvironment.getApplication(), game, en,
                "Crew", "crew@example.com", false));
        // Game mode is set asynchronously after start, so taps made before it would not score.
        TestGuideApp.waitFor(activity::isGame);
        return activity;
    }

    /** The floor picked from the floors menu. */
    static void chooseFloor(IndoorGuideActivity activity, int index) {
        // Opens the floors dialog; the latest shown dialog is taken as that list.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_floors));
        android.widget.ListView floors = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The index is passed as both position and id; no row view is needed.
        floors.performItemClick(null, index, index);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Builds the activity through create, start, resume and visible; idling lets posted start-up
     * work finish before tests look at views.
     */
    IndoorGuideActivity start(Intent intent) {
        controller = Robolectric.buildActivity(IndoorGuideActivity.class, intent).setup();
        // Runs posted work such as fragment transactions and first layout.
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    /** The screen closed: location managers stop. Settings the tests change are set back. */
    @After
    public void destroy() {
        // Guarded and then cleared, so a test's own call and the @After call stop the activity
        // only once.
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
        }
        // Static defaults restored, because Robolectric tests share the JVM and these values would
        // leak into later tests.
        RadiusManager.sScanPeriod = 2000;
        BaseBeaconManager.sDebugBeacons = false;
        NttSettings.setNttPort(5100);
    }

    /**
     * Depth-first search for the first EditText in a view tree; returns null when there is none.
     */
    static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        // Children are searched in index order and the first match is returned at once.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Ids of the way nodes the plan draws, or null. */
    static List<Long> path(FloorMapView map) {
        // `mWayNodes` is private in FloorMapView and read by reflection. Renaming it fails every
        // way-finding check with an AssertionError.
        try {
            java.lang.reflect.Field field = FloorMapView.class.getDeclaredField("mWayNodes");
            field.setAccessible(true);
            @SuppressWarnings("unchecked") List<WayNode> nodes = (List<WayNode>) field.get(map);
            // Null means no path has been drawn; callers poll until it is not null.
            if (nodes == null) {
                return null;
            }
            List<Long> ids = new ArrayList<>();
            for (WayNode node : nodes) {
                ids.add(node.id);
            }
            return ids;
        } catch (ReflectiveOperationException e) {
            // Wrapped as an assertion failure, so the calling test fails instead of throwing a
            // checked exception.
            throw new AssertionError(e);
        }
    }

    static String receive(DatagramSocket socket) throws java.io.IOException {
        // A 1024-byte buffer; datagrams are read into it, and longer ones would be cut off.
        DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
        socket.receive(packet);
        // Only `getLength()` bytes are decoded, so unused buffer bytes never reach the compared
        // text.
        return new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII);
    }

    static File file(String name) {
        // Files of guide 104 in English, the same files the activity loads and the config tests
        // rewrite.
        return LfyResource.getGuideFiles("104", "en", name);
    }

    static String text(View view) {
        // Throws ClassCastException when the view is not a TextView.
        return ((TextView) view).getText().toString();
    }

    static FloorMapView floorMap(IndoorGuideActivity activity) {
        // The plan container holds one plan layout, whose first child is the map view.
        ViewGroup plan = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.floor_plan_container)).getChildAt(0);
        return (FloorMapView) plan.getChildAt(0);
    }

    /** A tap at plan point x, y of the 2:1 plan, fitted into the view and centred. */
    static void tap(View map, double x, double y) {
        // The plan is twice as wide as high, so it fits by width or height. For a 1000×400 view:
        // min(1000, 800) = 800 px wide.
        float width = Math.min(map.getWidth(), 2f * map.getHeight());
        // Centred horizontally: x 0.25 gives 500 + (0.25 - 0.5) × 800 = 300.
        float vx = (float) (map.getWidth() / 2.0 + (x - 0.5) * width);
        // The plan height is width / 2 = 400 px, so y 0.5 gives 200 and y 0.75 gives 200 + 0.25 ×
        // 400 = 300.
        float vy = (float) (map.getHeight() / 2.0 + (y - 0.5) * width / 2);
        long now = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, vx, vy, 0));
        // The up event comes 50 ms after the down event at the same point, so the map sees a short
        // tap, not a drag.
        map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, vx, vy, 0));
        // Lets the selection update views and fragments before callers assert.
        ShadowLooper.idleMainLooper();
    }

    /** The page the content pager shows. */
    static Fragment currentPage(Fragment contentFrag) {
        // The pager is used only for its current item in the failure message.
        android.support.v4.view.ViewPager pager = contentFrag.getView().findViewById(R.id.content_pager);
        for (Fragment page : contentFrag.getChildFragmentManager().getFragments()) {
            // The visible page is the child fragment with the user-visible hint and a created
            // view.
            if (page.getUserVisibleHint() && page.getView() != null) {
                return page;
            }
        }
        // Throwing here makes a missing page fail the test with the pager's current item in the
        // message.
        throw new AssertionError("no page at " + pager.getCurrentItem());
    }

    static IndoorContentFrag contentFrag(IndoorGuideActivity activity) {
        // Content fragment in the activity's R.id.content_frag slot; portrait and landscape use
        // the same id.
        return (IndoorContentFrag) activity.getSupportFragmentManager().findFragmentById(R.id.content_frag);
    }

    /** One scan cycle of the floor's beacons of the given major (minor 1, 2, ...) heard at these distances. */
    static void hearBeacons(int major, double... distances) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Results go to every callback the shadow scanner has registered; with no scan running,
        // nothing is delivered.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            for (int i = 0; i < distances.length; i++) {
                // Minors count from 1 in argument order: (1, 1.0, 9.0) gives minor 1 at 1 m and
                // minor 2 at 9 m.
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, frame(major, i + 1, distances[i]));
            }
        }
        // Advances the main looper by one scan period, so the manager closes the cycle and
        // evaluates the readings. The period is read at call time.
        ShadowLooper.idleMainLooper(RadiusManager.sScanPeriod, TimeUnit.MILLISECONDS);
    }

    /** An iBeacon advertisement of the guide's uuid heard at the RSSI of that distance (free space, tx power -59). */
    private static ScanResult frame(int major, int minor, double distance) {
        // A 27-byte advertising payload. Its first byte gives the length of the 26 bytes that
        // follow it.
        byte[] ad = new byte[27];
        ad[0] = 26;
        ad[1] = (byte) 0xFF;
        ad[2] = 0x4C;
        ad[4] = 0x02;
        ad[5] = 0x15;
        java.util.UUID uuid = java.util.UUID.fromString("B9407F30-F5F8-466E-AFF9-25556B57FE6D");
        // The UUID is written at offset 6 as two big-endian longs, 16 bytes in all.
        java.nio.ByteBuffer.wrap(ad, 6, 16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits());
        ad[23] = (byte) major;
        ad[25] = (byte) minor;
        ad[26] = (byte) -59;
        // Free-space path loss: 1 m gives -59 and 9 m gives -59 - 20 × log10(9) ≈ -78.08, rounded
        // to -78.
        int rssi = (int) Math.round(-59 - 20 * Math.log10(distance));
        // The device address ends with the major and minor digits, so each beacon is a separate
        // device; this needs single-digit values.
        return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:4" + major + ":0" + minor),
                ScanRecord.parseFromBytes(ad), rssi, 0);
    }
}
