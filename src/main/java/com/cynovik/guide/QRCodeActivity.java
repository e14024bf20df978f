/*
 * Scans a QR code with the camera and either hands the decoded value back to the caller or opens
 * it. The activity builds a FrameLayout in code and hosts one QRCodeFrag in it, adding the
 * fragment only once the camera permission is held or granted through
 * QRCodeActivityPermissionsDispatcher. The fragment sorts each scan into a web URL, a coordinate
 * pair or plain text, and calls the matching on...Scanned method on its host, which sets the
 * result and finishes. An OPEN_GALLERY event from the shared EventBus also finishes the screen.
 */
package com.cynovik.guide;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.zxing.client.result.GeoParsedResult;
import com.google.zxing.client.result.ParsedResultType;
import com.google.zxing.client.result.TextParsedResult;
import com.cynovik.guide.qrcode.QRScanView;
import com.cynovik.guide.util.EventBus;
import com.cynovik.guide.util.Log;
import com.cynovik.zxing.result.ResultHandler;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class QRCodeActivity extends BaseNavUpActivity implements Consumer<TourGuideActivity.TourGuideEvent> {

    /**
     * Result keys that a caller reads according to the kind of code scanned;
     * EXTRA_REQUIRE_FEEDBACK is read from the starting intent instead.
     */
    public static final String EXTRA_URL = "extra_url";
    public static final String EXTRA_LATITUDE = "extra_latitude";
    public static final String EXTRA_LONGITUDE = "extra_longitude";
    public static final String EXTRA_TEXT = "extra_text";
    public static final String EXTRA_REQUIRE_FEEDBACK = "extra_require_feedback";

    private Disposable mSubscriber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.qrscan_title);
        Uri data = getIntent().getData(); // title can also set by deep link
        // A non-blank title query parameter overrides the default title set just above.
        if (data != null && StringUtils.isNotBlank(data.getQueryParameter("title"))) {
            setTitle(data.getQueryParameter("title"));
        }

        // The container gets the fragment_container id in code because addFrag adds the fragment
        // by that id.
        FrameLayout containerLayout = new FrameLayout(this);
        containerLayout.setId(R.id.fragment_container);
        setContentView(containerLayout);

        // Either adds the scanner fragment now or asks for the camera permission; the answer comes
        // back through onRequestPermissionsResult.
        QRCodeActivityPermissionsDispatcher.addFragWithPermissionCheck(this);

        // This is the default result, so leaving by back or by a denied permission reports
        // RESULT_CANCELED; the scan handlers overwrite it before finishing.
        setResult(Activity.RESULT_CANCELED);
        // Events are observed on the main thread because accept calls finish.
        mSubscriber = EventBus.getInstance()
                .subscribeFor(TourGuideActivity.TourGuideEvent.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mSubscriber.dispose();
        mSubscriber = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the grant so the dispatcher can add the fragment or call onCameraDenied.
        QRCodeActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @Override
    public void accept(TourGuideActivity.TourGuideEvent event) throws Exception {
        if (event == TourGuideActivity.TourGuideEvent.OPEN_GALLERY) {
            finish();
        }
    }

    @Override
    protected void navUpInternal() {
        // An extra naming the parent class by its full name takes priority over the declared
        // parent; if that class can't be loaded, the trace is printed and the declared parent is
        // used.
        if (getIntent().hasExtra("extra_parent_activity_class")) {
            try {
                NavUtils.navigateUpTo(this, new Intent(this, Class.forName(
                        getIntent().getStringExtra("extra_parent_activity_class"))));
                return;
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        NavUtils.navigateUpTo(this, NavUtils.getParentActivityIntent(this));
    }

    public void onURLScanned(String url) {
        // Feedback defaults to true, so unless the caller passes false the URL goes back as
        // EXTRA_URL. With false, the page opens in WebViewActivity under this screen's title, and
        // the result stays RESULT_CANCELED.
        if (getIntent().getBooleanExtra(EXTRA_REQUIRE_FEEDBACK, true)) {
            setResult(Activity.RESULT_OK, new Intent().putExtra(EXTRA_URL, url));
        } else {
            startActivity(WebViewActivity.createWithTitleAndUrl(
                    this, getTitle().toString(), url, true, false)
                    .putExtra("extra_disable_nav_up", true));
        }
        finish();
    }

    public void onGeoScanned(double latitude, double longitude) {
        setResult(Activity.RESULT_OK, new Intent()
                .putExtra(EXTRA_LATITUDE, latitude)
                .putExtra(EXTRA_LONGITUDE, longitude));
        finish();
    }

    /**
     * Reached for any scan that is neither an http(s) URL nor a coordinate pair.
     */
    public void onTextScanned(String text) {
        setResult(Activity.RESULT_OK, new Intent()
                .putExtra(EXTRA_TEXT, text));
        finish();
    }

    void addFrag() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.fragment_container, new QRCodeFrag(), "frag_qrcode");
        ft.commit();
    }

    /**
     * Without the camera there is nothing to show, so the screen closes with the cancelled result.
     */
    void onCameraDenied() {
        finish();
    }

    /**
     * Owns the scanner view and classifies each decoded result; it casts getActivity() to
     * QRCodeActivity, so it must be hosted there.
     */
    public static class QRCodeFrag extends Fragment {

        private static final String TAG = "QRCodeFrag";
        /**
         * Matches "lat,lng" with optional minus signs, optional decimals and optional spaces after
         * the comma; groups 1 and 3 hold the two numbers, and groups 2 and 4 hold their fractions.
         * Example: "48.85, -2.35" gives 48.85 and -2.35, while "48.85," does not match.
         */
        private static final Pattern sGeoPattern
                = Pattern.compile("^(-?\\d+(\\.\\d+)?),\\s*(-?\\d+(\\.\\d+)?)$");

        private QRScanView mQRScanView;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            mQRScanView = (QRScanView) inflater.inflate(R.layout.qrscan_view, container, false);
            mQRScanView.init();
            mQRScanView.setOnBarcodeFoundListener(new QRScanView.OnBarcodeFound() {
                @Override
                public boolean onBarcodeFound(ResultHandler resultHandler) {
                    // Order matters: an http(s) URL wins, then a coordinate pair, then plain text.
                    // A URI with another scheme therefore ends up in the text branch, and every
                    // branch returns true.
                    String u = getURLResult(resultHandler);
                    if (u != null) {
                        ((QRCodeActivity) getActivity()).onURLScanned(u);
                        return true;
                    }
                    double[] geo = getGeoResult(resultHandler);
                    if (geo != null) {
                        ((QRCodeActivity) getActivity()).onGeoScanned(geo[0], geo[1]);
                        return true;
                    }
                    //default text
                    ((QRCodeActivity) getActivity()).onTextScanned(resultHandler.getResult().getDisplayResult());
                    return true;
                }
            });
            return mQRScanView;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // Releases the scanner when the view goes away and drops the reference to it.
            mQRScanView.stopAndRelease();
            mQRScanView = null;
        }

        private String getURLResult(ResultHandler resultHandler) {
            if (resultHandler.getType() == ParsedResultType.URI) {
                String u = resultHandler.getResult().getDisplayResult();
                Log.i(TAG, "this is a url: " + u);
                if (u.startsWith("http://") || u.startsWith("https://")) {
                    return u;
                }
            }
            return null;
        }

        private double[] getGeoResult(ResultHandler resultHandler) {
            // A GEO result, such as a geo: URI, supplies its coordinates directly.
            if (resultHandler.getType() == ParsedResultType.GEO
                    && resultHandler.getResult() instanceof GeoParsedResult) {
                return new double[]{
                        ((GeoParsedResult) resultHandler.getResult()).getLatitude(),
                        ((GeoParsedResult) resultHandler.getResult()).getLongitude()
                };
            }
            if (resultHandler.getType() == ParsedResultType.TEXT) {
                // plain "latitude,longitude" text
                Matcher m = sGeoPattern.matcher(((TextParsedResult) resultHandler.getResult()).getText());
                // Both numbers are parsed from the matched groups; text that fails the pattern
                // returns null and is then returned as plain text.
                if (m.matches() && m.groupCount() == 4) {
                    return new double[]{
                            Double.parseDouble(m.group(1)),
                            Double.parseDouble(m.group(3))
                    };
                }
            }
            return null;
        }
    }
}
