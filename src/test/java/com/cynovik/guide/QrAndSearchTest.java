/*
 * Drives the QR scanner and the search screen under Robolectric and checks what each hands back to
 * its caller. The scan helper grants the camera, registers a back camera, starts the scanner and
 * pushes one synthetic preview frame holding a QR code, built by frame, through the camera's
 * preview callback. Tests that scan from a tour use this helper too. The search tests type into
 * the search box, wait for the asynchronous result list, click a row, and read the result intent
 * through the static SearchActivity helpers. Where a caller waits for an answer, that answer is
 * fed back by hand with receiveResult.
 */
package com.cynovik.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.widget.EditText;
import android.widget.ListView;

import com.cynovik.guide.qrcode.QRScanView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/** The QR scanner screen and the search of tour points. */
@RunWith(RobolectricTestRunner.class)
public class QrAndSearchTest {

    /**
     * Opens the scanner with the intent, as the user grants the camera, and holds a QR code with
     * the text in front of it (a 640x480 NV21 preview frame); returns the scanner once it finished.
     */
    static QRCodeActivity scan(Intent intent, String text) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Camera id 0 is registered as back-facing so that the scanner finds a back camera to
        // open.
        ShadowCamera.addCameraInfo(0, back);
        QRCodeActivity scanner = TourTest.start(QRCodeActivity.class, intent);
        QRScanView view = (QRScanView) scanner.getSupportFragmentManager().findFragmentByTag("frag_qrcode").getView();
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        // The fake holder never creates a surface by itself, so each registered callback is told
        // here that the surface exists.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // The view's camera is read only after the callbacks have run, and the frame goes through
        // that camera's preview callback as a real preview frame would.
        Camera camera = ReflectionHelpers.getField(view, "mCamera");
        shadowOf(camera).invokePreviewCallback(frame(text, 640, 480));
        // The scanner may finish only after later looper passes, so this waits, for at most 30 s,
        // until it is finishing.
        TestGuideApp.waitFor(scanner::isFinishing);
        return scanner;
    }

    private static byte[] frame(String text, int width, int height) throws Exception {
        // The 300 by 300 matrix includes the quiet zone, so the code fits inside the 640x480 frame
        // with room to spare.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        // NV21 holds a full luminance plane of width*height bytes, then interleaved chroma at a
        // quarter of that, giving 640*480*3/2 = 460800 bytes.
        byte[] nv21 = new byte[width * height * 3 / 2];
        // Luminance 255 makes the whole picture white, and chroma 128 in the rest keeps it without
        // colour.
        Arrays.fill(nv21, (byte) 255);
        Arrays.fill(nv21, width * height, nv21.length, (byte) 128);
        // The code is centred: left = (640-300)/2 = 170 and top = (480-300)/2 = 90.
        int left = (width - code.getWidth()) / 2;
        int top = (height - code.getHeight()) / 2;
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) {
                    // Only luminance is written, so each dark module becomes a black pixel at row
                    // top+y and column left+x.
                    nv21[(top + y) * width + left + x] = 0;
                }
            }
        }
        return nv21;
    }

    /** A scanned web address goes back to the caller. */
    @Test
    public void scannedUrlIsHandedBack() throws Exception {
        QRCodeActivity scanner = scan(new Intent(), "https://example.org/harbour");
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        assertEquals("https://example.org/harbour", shadowOf(scanner).getResultIntent().getStringExtra(QRCodeActivity.EXTRA_URL));
    }

    /** The tour's search, turned once before typing: typing shows the matching points; the one picked becomes the active point. */
    @Test
    public void searchFindsTourPointsAndReturnsThePickedOne() {
        // The tour opens audio, and every medium is given 10 s as in TourTest.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10_000, 0));
        TourTest.guide();
        TourGuideActivity tour = TourTest.startTour(false);
        tour.onOptionsItemSelected(new RoboMenuItem(R.id.action_search));
        // The intent of the search started for a result is kept, so that the search's answer can
        // be fed back to the tour.
        ShadowActivity.IntentForResult request = shadowOf(tour).getNextStartedActivityForResult();
        // recreate turns the search screen once before typing, so the box and the list are looked
        // up on the new instance.
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, request.intent).setup().recreate().get();
        ShadowLooper.idleMainLooper();

        ((EditText) search.findViewById(R.id.search_box)).setText("CRANE");
        ListView result = search.findViewById(R.id.search_result);
        // Results arrive asynchronously; typing "CRANE" in capitals matches only "Old Crane", so
        // case is ignored.
        TestGuideApp.waitFor(() -> result.getAdapter().getCount() == 1);
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(result).findIndexOfItemContainingText("Old Crane") == 0);
        shadowOf(result).performItemClick(0);

        Intent picked = shadowOf(search).getResultIntent();
        assertEquals(SearchActivity.SearchResultType.WAYPOINT, SearchActivity.getResultType(picked));
        // The index is Old Crane's place in the tour, after Fish Market.
        assertEquals(1, SearchActivity.getResultIndex(picked));
        // Robolectric delivers no result by itself, so the search's code and intent are passed to
        // the tour here.
        shadowOf(tour).receiveResult(request.intent, shadowOf(search).getResultCode(), picked);
        ShadowLooper.idleMainLooper();
        assertEquals("Old Crane", TourTest.shownTitle(tour));
    }

    /** When the caller wants no answer, a scanned web address opens in the app's web screen, without up navigation. */
    @Test
    public void scannedUrlOpensInTheWebScreenWithoutFeedback() throws Exception {
        QRCodeActivity scanner = scan(new Intent().putExtra(QRCodeActivity.EXTRA_REQUIRE_FEEDBACK, false), "https://example.org/harbour");
        Intent web = shadowOf(scanner).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://example.org/harbour", web.getStringExtra("WebViewActivity_url"));
        assertTrue(web.getBooleanExtra("extra_disable_nav_up", false));
        // The scanner sets no result here, so the result code stays at the default, cancelled.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
    }

    /** Searching guides on the "Nearby" tab lists the nearest guide first, with its distance; picking it returns its catalogue index. */
    @Test
    public void nearbyGuideSearchOrdersByDistance() {
        TourTest.guide();
        android.location.Location castle = new android.location.Location("gps");
        castle.setLatitude(55.6753);
        castle.setLongitude(12.5670);
        SearchActivity search = TourTest.start(SearchActivity.class,
                SearchActivity.getSearchIntent(RuntimeEnvironment.getApplication(), castle, false, true, null));
        // The "Nearby" tab is chosen before typing, so the list is ordered by distance from the
        // given position.
        search.findViewById(R.id.search_nearby).performClick();
        ((EditText) search.findViewById(R.id.search_box)).setText("t");
        ListView result = search.findViewById(R.id.search_result);
        // The wait needs both conditions, since a filled list with another guide first would fail
        // the order check.
        TestGuideApp.waitFor(() -> result.getAdapter().getCount() > 1
                && "Castle Tour".equals(((SearchActivity.SearchItem) result.getAdapter().getItem(0)).getTitle()));
        ShadowLooper.idleMainLooper();
        android.view.View first = result.getChildAt(0);
        // The position given is where Castle Tour lies, so its subtitle ends with a zero distance.
        assertTrue(((android.widget.TextView) first.findViewById(R.id.subtitle)).getText().toString().endsWith(" - 0.00 m"));
        shadowOf(result).performItemClick(0);

        Intent picked = shadowOf(search).getResultIntent();
        assertEquals(SearchActivity.SearchResultType.GUIDE, SearchActivity.getResultType(picked));
        com.cynovik.sdk.core.LfyMaster.LfyCatalogManager catalog = com.cynovik.sdk.core.LfyMaster.getInstance().getCatalogManager();
        // The expected index is guide 102's place in the whole catalogue list, not its row in the
        // results.
        assertEquals(catalog.getCatalogItems().indexOf(catalog.findGuideById("102")), SearchActivity.getResultIndex(picked));
    }

    /** Without the camera the scanner closes, answering nothing. */
    @Test
    public void deniedCameraClosesTheScanner() {
        // No camera permission is granted in this test, so the scanner asks for it on start.
        QRCodeActivity scanner = TourTest.start(QRCodeActivity.class, new Intent());
        assertTrue(shadowOf(scanner).getLastRequestedPermission().requestedPermissions[0].equals(android.Manifest.permission.CAMERA));
        // The request is answered with a denial, as the system dialog would answer it.
        scanner.onRequestPermissionsResult(shadowOf(scanner).getLastRequestedPermission().requestCode,
                new String[]{android.Manifest.permission.CAMERA}, new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
    }
}
