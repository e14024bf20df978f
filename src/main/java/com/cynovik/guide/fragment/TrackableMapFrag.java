/*
 * Hosts a Google map inside a fragment, builds its overlay views in code and follows the device
 * location while tracking is on. onCreateView stacks a touch-aware container, a satellite-signal
 * icon and a compass. onViewCreated adds a child SupportMapFragment into that container, and once
 * the map is ready it builds the toolbar by reflection. startTracking goes through the permission
 * dispatcher to checkLocationSettings, which subscribes to location sources directly or after the
 * settings dialog returns to onActivityResult. Every fix reaches onLocationChanged, gated by the
 * shared flags mResumed, mTrackingMode and mTouchingMode. All subscriptions live in mDisposable,
 * which is swapped for a fresh one on pause and stop.
 */
package com.cynovik.guide.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.cynovik.guide.BuildConfig;
import com.cynovik.guide.GuideApp;
import com.cynovik.guide.R;
import com.cynovik.guide.map.IMapToolbar;
import com.cynovik.guide.map.MapToolbar;
import com.cynovik.guide.util.LocationUtil;
import com.cynovik.guide.util.Log;
import com.cynovik.guide.util.Utils;
import com.cynovik.guide.view.TouchableFrameLayout;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.Guide;

import io.reactivex.disposables.CompositeDisposable;

import org.apache.commons.lang3.StringUtils;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
import static com.google.android.gms.location.LocationRequest.PRIORITY_HIGH_ACCURACY;

@SuppressWarnings("unused")
public class TrackableMapFrag extends Fragment
        implements TouchableFrameLayout.MapTouchListener, IMapToolbar.OnLocateMeClickListener {

    private static final String TAG = TrackableMapListener.class.getName();
    /**
     * Request code given to startIntentSenderForResult and matched again in onActivityResult.
     */
    private static final int REQUEST_CHECK_SETTINGS = 38;

    /**
     * Upper bounds that updateAccuracy checks its argument against, smallest first.
     */
    private static final int SATELLITE_SIGNAL_LOW_ACCURACY = 200;
    private static final int SATELLITE_SIGNAL_MED_ACCURACY = 80;
    private static final int SATELLITE_SIGNAL_HIGH_ACCURACY = 20;

    /**
     * Image levels set on the satellite-signal drawable; a higher level stands for a smaller
     * accuracy value.
     */
    private static final int SATELLITE_SIGNAL_LEVEL_NONE = 0;
    private static final int SATELLITE_SIGNAL_LEVEL_LOW = 1;
    private static final int SATELLITE_SIGNAL_LEVEL_MED = 2;

    private static final int SATELLITE_SIGNAL_LEVEL_HIGH = 3;
    /**
     * Instantiated by reflection in onMapReady, so a replacement class needs a public (Activity,
     * GoogleMap) constructor.
     */
    private Class<? extends IMapToolbar> mMapToolbarClass = MapToolbar.class;
    /**
     * -1 means no gravity has been read from XML yet; onAttach fills the defaults only while it is
     * still negative, so values set by onInflate are kept.
     */
    private int mToolbarGravity = -1;
    private int mToolbarMarginLeft;
    private int mToolbarMarginRight;
    private int mToolbarMarginTop;
    private int mToolbarMarginBottom;

    /**
     * Posted by onTouchEvent and handled by mHandler to end the touch pause.
     */
    private static final int MSG_FINISH_TOUCH = 0;

    /**
     * One request serves both the settings check and the update stream, so the settings are
     * validated for the same high-accuracy request that is later used.
     */
    private static final LocationRequest HIGH_REQUEST = LocationRequest.create()
            .setInterval(2_000)         // 2 seconds
            .setFastestInterval(16)     // 16ms = 60fps
            .setPriority(PRIORITY_HIGH_ACCURACY);
    /**
     * Replaced rather than cleared in dispose(), because a disposed CompositeDisposable
     * immediately disposes anything added to it later.
     */
    private CompositeDisposable mDisposable = new CompositeDisposable();

    private TrackableMapListener mListener;
    private FusedLocationProviderClient mFusedLocationClient;

    private GoogleMapOptions mMapOptions;
    private SupportMapFragment mMapFragment;
    private OnMapReadyCallback mMapReadyCallback;
    private GoogleMap mMap;
    private FrameLayout mLayout;
    private ImageView mSatelliteSignal;
    private CompassFrag.Compass mCompass;
    private IMapToolbar mMapToolbar;

    private TouchableFrameLayout mContainer;

    /**
     * mResumed mirrors onResume/onPause, mTrackingMode is the user's follow mode, and
     * mTouchingMode is true while a recent touch pauses camera following.
     */
    private boolean mResumed = false;
    private boolean mTrackingMode = false;
    private boolean mTouchingMode = false;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // When the touch pause ends, the last known location is fetched at once so the camera
            // catches up without waiting for the next update; onLocationChanged still applies its
            // own guards.
            if (msg.what == MSG_FINISH_TOUCH) {
                mTouchingMode = false;
                mDisposable.add(LocationUtil.lastLocation(mFusedLocationClient)
                        .subscribe(TrackableMapFrag.this::onLocationChanged,
                                e -> Log.e(TAG, "get last location error", e)));
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
        // Defaults used when no XML attributes were read: bottom-right, 12dp right margin, and the
        // top-margin value reused as the bottom margin.
        if (mToolbarGravity < 0) {
            mToolbarGravity = Gravity.BOTTOM | Gravity.RIGHT;
            mToolbarMarginLeft = 0;
            mToolbarMarginRight = getRightMargin();
            mToolbarMarginTop = 0;
            mToolbarMarginBottom = getTopMargin();
        }
    }

    @Override
    public void onInflate(Context context, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(context, attrs, savedInstanceState);

        // Map options come from the same XML attributes and are passed to
        // SupportMapFragment.newInstance in onViewCreated.
        mMapOptions = GoogleMapOptions.createFromAttributes(context, attrs);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.TrackableMapFrag);
        try {
            // Index 0 holds an optional fully qualified toolbar class name; a blank name or a
            // class that cannot be found falls back to MapToolbar.
            String className = ta.getString(0);
            if (StringUtils.isNotBlank(className)) {
                mMapToolbarClass = (Class<? extends IMapToolbar>) Class.forName(className);
            } else {
                mMapToolbarClass = MapToolbar.class;
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            mMapToolbarClass = MapToolbar.class;
        }
        // The remaining indices give the gravity and the four margins, with the same defaults that
        // onAttach uses.
        mToolbarGravity = ta.getInteger(1, Gravity.BOTTOM | Gravity.RIGHT);
        mToolbarMarginLeft = ta.getDimensionPixelSize(5, 0);
        mToolbarMarginRight = ta.getDimensionPixelSize(6, getRightMargin());
        mToolbarMarginTop = ta.getDimensionPixelSize(7, 0);
        mToolbarMarginBottom = ta.getDimensionPixelSize(4, getTopMargin());

        // The TypedArray is recycled only after every index has been read.
        ta.recycle();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Context context = getActivity();
        // The order of the addView calls sets the z-order: the map sits at the bottom and the
        // signal and compass above it; the toolbar is added later, on top.
        FrameLayout layout = new FrameLayout(context);
        addMapContainer(context, layout);

        addSatelliteSignal(context, layout);

        addCompassView(context, layout);

        mLayout = layout;
        return layout;
    }

    private void addMapContainer(Context context, FrameLayout layout) {
        TouchableFrameLayout container = new TouchableFrameLayout(context);
        // This id is the target of the child map-fragment transaction in onViewCreated, and the
        // listener routes touches to onTouchEvent.
        container.setId(R.id.trackable_map_container);
        container.setMapTouchListener(this);
        mContainer = container;
        layout.addView(mContainer, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    }

    private void addSatelliteSignal(Context context, FrameLayout layout) {
        mSatelliteSignal = new ImageView(context);
        mSatelliteSignal.setId(R.id.satellite_signal);
        mSatelliteSignal.setImageResource(R.drawable.tourguide_satellite_sginal);
        // The icon starts hidden until setShowSatelliteSignal(true); updateAccuracy selects its
        // level.
        mSatelliteSignal.setVisibility(View.GONE);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        lp.gravity = Gravity.LEFT | Gravity.TOP;
        lp.leftMargin = getRightMargin();
        lp.topMargin = getTopMargin();
        layout.addView(mSatelliteSignal, lp);
    }

    private void addCompassView(Context context, FrameLayout layout) {
        // A 35dp square at the top right, hidden until setShowCompass(true).
        mCompass = new CompassFrag.Compass(context, true);
        mCompass.setId(R.id.topbar_compass);
        mCompass.setVisibility(View.GONE);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                Utils.getPixelFromDp(getResources(), 35), Utils.getPixelFromDp(getResources(), 35)
        );
        lp.gravity = Gravity.RIGHT | Gravity.TOP;
        lp.rightMargin = getRightMargin();
        lp.topMargin = getTopMargin();
        layout.addView(mCompass, lp);
    }

    private int getTopMargin() {
        // 20dp on tablets and 10dp otherwise; used for the overlays' top margin and the toolbar's
        // default bottom margin.
        return Utils.getPixelFromDp(getResources(), GuideApp.sIsTablet ? 20 : 10);
    }

    private int getRightMargin() {
        return Utils.getPixelFromDp(getResources(), 12);
    }

    public void setShowSatelliteSignal(boolean show) {
        // This setter and the next one do nothing before onCreateView or after onDestroyView,
        // because the views are null then.
        if (mSatelliteSignal != null) {
            mSatelliteSignal.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    public void setShowCompass(boolean show) {
        if (mCompass != null) {
            mCompass.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    public void setShowLocateMeButton(boolean show) {
        if (mMapToolbar != null) {
            mMapToolbar.setShowLocateMeButton(show);
        }
    }

    public void updateAccuracy(float accuracy) {
        if (mSatelliteSignal == null) return;

        // Strict less-than comparisons: 15 gives HIGH, exactly 20 gives MED, 50 gives MED, 150
        // gives LOW and 250 gives NONE.
        if (accuracy < SATELLITE_SIGNAL_HIGH_ACCURACY) {
            mSatelliteSignal.setImageLevel(SATELLITE_SIGNAL_LEVEL_HIGH);
        } else if (accuracy < SATELLITE_SIGNAL_MED_ACCURACY) {
            mSatelliteSignal.setImageLevel(SATELLITE_SIGNAL_LEVEL_MED);
        } else if (accuracy < SATELLITE_SIGNAL_LOW_ACCURACY) {
            mSatelliteSignal.setImageLevel(SATELLITE_SIGNAL_LEVEL_LOW);
        } else {
            mSatelliteSignal.setImageLevel(SATELLITE_SIGNAL_LEVEL_NONE);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Options read in onInflate are used when present; a fragment created in code gets a
        // default map.
        mMapFragment = mMapOptions != null ? SupportMapFragment.newInstance(mMapOptions) : SupportMapFragment.newInstance();
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.add(R.id.trackable_map_container, mMapFragment, "real_map");
        transaction.commit();

        mMapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(final GoogleMap googleMap) {
                mMap = googleMap;
                // The toolbar is built only once per view; it copies its own width and height and
                // takes the stored gravity and margins.
                if (mMapToolbar == null) {
                    try {
                        mMapToolbar = mMapToolbarClass.getConstructor(Activity.class, GoogleMap.class).newInstance(requireActivity(), googleMap);
                    } catch (Exception e) {
                        // Any reflection failure is rethrown unchecked.
                        throw new RuntimeException(e);
                    }
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(mMapToolbar.getView().getLayoutParams());
                    lp.gravity = mToolbarGravity;
                    lp.topMargin = mToolbarMarginTop;
                    lp.bottomMargin = mToolbarMarginBottom;
                    lp.rightMargin = mToolbarMarginRight;
                    lp.leftMargin = mToolbarMarginLeft;
                    mLayout.addView(mMapToolbar.getView(), lp);
                    mMapToolbar.setOnLocateMeClickListener(TrackableMapFrag.this);
                }
                // Read-and-clear, so a callback queued by getMapAsync before the map fragment
                // existed runs exactly once.
                OnMapReadyCallback callback = mMapReadyCallback;
                mMapReadyCallback = null;

                if (callback != null) {
                    callback.onMapReady(googleMap);
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A recreated view builds a new map fragment and toolbar, so every reference tied to this
        // view is dropped.
        this.mMapFragment = null;
        this.mMap = null;
        this.mMapReadyCallback = null;
        // The toolbar belongs to this view (a new view makes a new one), so it is released here.
        if (this.mMapToolbar != null) {
            this.mMapToolbar.destroy();
        }
        this.mMapToolbar = null;
        this.mContainer = null;
        this.mSatelliteSignal = null;
        this.mCompass = null;
        this.mLayout = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        mResumed = true;
        // While tracking, the settings are checked again; this resubscribes, because onPause
        // disposed the subscriptions while tracking mode stayed on.
        if (mTrackingMode) {
            if (LocationUtil.hasLocationPermission(getContext())) {
                checkLocationSettings();
            }
            mTouchingMode = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        mResumed = false;
        // Subscriptions are dropped but mTrackingMode is kept, so onResume can restart tracking;
        // the pending touch message is removed so it cannot fire while paused.
        dispose();

        if (mTrackingMode) {
            mHandler.removeMessages(MSG_FINISH_TOUCH);
            mTouchingMode = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mMapToolbar != null) {
            mMapToolbar.destroy();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CHECK_SETTINGS) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    // All required changes were successfully made
                    startTrackingInternal();
                    break;
                default:
                    // The user was asked to change settings, but chose not to. A screen made anew
                    // meanwhile is not tracking and has nothing to stop.
                    stopTracking();
                    break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The dispatcher maps the request code back to checkLocationSettings or
        // onLocateMeClickInternal, or to a denial handler.
        TrackableMapFragPermissionsDispatcher.onRequestPermissionsResult(TrackableMapFrag.this, requestCode, grantResults);
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        // With a map fragment present, the callback is passed on directly and any queued one is
        // dropped; otherwise only the latest callback is kept for onMapReady.
        if (mMapFragment != null) {
            mMapReadyCallback = null;
            mMapFragment.getMapAsync(callback);
        } else {
            mMapReadyCallback = callback;
        }
    }

    @Override
    public void onTouchEvent(MotionEvent event) {
        // While tracking, stop following the location until the touching has been idle for a while
        if (mTrackingMode) {
            // Each touch restarts the 9000 ms timer; touches at 0 s and 5 s end the pause at 14 s.
            mTouchingMode = true;
            mHandler.removeMessages(MSG_FINISH_TOUCH);
            mHandler.sendEmptyMessageDelayed(MSG_FINISH_TOUCH, 9000);
        }
    }

    // --- Private methods

    // Subscribes to the last known location and to location updates while tracking.
    private void startTrackingInternal() {
        // Both the last known location and the continuous updates feed onLocationChanged; the
        // guard stops a settings success that arrives after a pause or stop from subscribing.
        if (!mResumed || !mTrackingMode) return;
        mDisposable.addAll(LocationUtil.lastLocation(mFusedLocationClient)
                        .subscribe(this::onLocationChanged,
                                e -> Log.e(TAG, "get last location error", e)),
                LocationUtil.updates(mFusedLocationClient, HIGH_REQUEST)
                        .subscribe(this::onLocationChanged,
                                e -> Log.e(TAG, "request location failed", e)));
    }

    private void stopTrackingInternal() {
        // Disposing first ensures no location callback runs after the flags are cleared.
        dispose();

        mTrackingMode = false;
        mTouchingMode = false;
        mHandler.removeMessages(MSG_FINISH_TOUCH);

        // Requires the toolbar, which exists only after onMapReady.
        mMapToolbar.setTracking(false);

        if (mListener != null) {
            mListener.onTrackStopped();
        }
    }

    private void dispose() {
        mDisposable.dispose();
        mDisposable = new CompositeDisposable();
    }

    /**
     * Perform location setting check to guide user to turn on the Location Services.
     */
    @SuppressWarnings("all")
    void checkLocationSettings() {
        // Runs only while resumed and tracking. Success starts the subscriptions; a resolvable
        // failure shows the system dialog, whose result comes back to onActivityResult; other
        // errors are not acted on.
        if (!mResumed || !mTrackingMode) return;
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(HIGH_REQUEST);

        mDisposable.add(LocationUtil.checkSettings(LocationServices.getSettingsClient(requireContext()), builder.build())
                .subscribe(locationSettingsResponse -> {
                    // Location settings are satisfied
                    startTrackingInternal();
                }, e -> {
                    if (e instanceof ResolvableApiException) {
                        // Location settings are not satisfied, but this can be fixed
                        // by showing the user a dialog.
                        try {
                            // Show the dialog through this fragment, so that its result comes
                            // back to this fragment's onActivityResult().
                            ResolvableApiException resolvable = (ResolvableApiException) e;
                            startIntentSenderForResult(resolvable.getResolution().getIntentSender(),
                                    REQUEST_CHECK_SETTINGS, null, 0, 0, 0, null);
                        } catch (IntentSender.SendIntentException sendEx) {
                            // Ignore the error.
                        }
                    }
                }));
    }

    public void setTrackableListener(TrackableMapListener listener) {
        mListener = listener;
    }

    public void setOnMarkerClickListener(GoogleMap.OnMarkerClickListener listener) {
        // This setter and the next two delegate to the toolbar, so they are meant to be called
        // after the map is ready.
        mMapToolbar.setOnMarkerClickListener(listener);
    }

    public void setOnMapClickListener(GoogleMap.OnMapClickListener listener) {
        mMapToolbar.setOnMapClickListener(listener);
    }

    public void setOnCameraChangeListener(GoogleMap.OnCameraChangeListener listener) {
        mMapToolbar.setOnCameraChangeListener(listener);
    }

    public void showDirectionsButton(Marker target, boolean show) {
        if (mMapToolbar != null) {
            mMapToolbar.showDirectionsButton(target, show);
        }
    }

    public void setGuide(Guide guide) {
        mMapToolbar.setGuide(guide);
    }

    // The button event handler
    @Override
    public void onLocateMeClick() {
        // The camera animation in onLocateMeClickInternal uses mMap, so clicks are ignored until
        // the map is ready.
        if (mMap == null) return;

        // Locating needs the location permission
        TrackableMapFragPermissionsDispatcher.onLocateMeClickInternalWithPermissionCheck(this);
    }

    void onLocateMeClickInternal() {
        // Tracking is toggled only when the ENABLE_TRACK build flag is on; the one-time camera
        // move below runs either way.
        if (BuildConfig.ENABLE_TRACK) {
            toggleTracking();
        }

        // Animate the map to the current position
        mDisposable.add(LocationUtil.currentLocation(mFusedLocationClient)
                .subscribe(location -> {
                    // The zoom never drops below 12.6 but keeps a closer zoom: a current zoom of
                    // 15 stays 15, and 10 becomes 12.6.
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                            new LatLng(location.getLatitude(), location.getLongitude()),
                            Math.max(mMap.getCameraPosition().zoom, 12.6f)));
                }, e -> Log.e(TAG, "get last location error", e)));
    }

    void onLocationPermissionDenied() {
        // stopTracking returns early if tracking was never on, so a denial after a plain locate-me
        // click only ends the request.
        stopTracking();
    }

    void onLocationPermissionNeverAskAgain() {
        stopTracking();
        // Explain the missing permission and offer to open the app settings.
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getContext());
        builder.autoDismiss(true);
        builder.title(R.string.dialog_title_permission_required);
        builder.content(R.string.dialog_message_location_needed);
        builder.positiveText(R.string.ok);
        builder.onPositive((dialog, which) -> {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The positive button opens this package's app-details settings screen, where the
            // permission can be granted by hand.
            intent.setData(Uri.fromParts("package", LfyMaster.getInstance().getPackageName(), null));
            startActivity(intent);
        });
        builder.show();
    }

    public void startTracking() {
        if (mTrackingMode) return;

        // The flag is set before the permission check because checkLocationSettings returns early
        // unless mTrackingMode is true.
        mTrackingMode = true;
        mTouchingMode = false;
        TrackableMapFragPermissionsDispatcher.checkLocationSettingsWithPermissionCheck(this);

        // Like stopTrackingInternal, this requires the toolbar created in onMapReady.
        mMapToolbar.setTracking(true);

        if (mListener != null) {
            mListener.onTrackStarted();
        }
    }

    public void stopTracking() {
        // The early return makes stopping idempotent; the settings-result and permission-denial
        // paths depend on it.
        if (!mTrackingMode) return;

        stopTrackingInternal();
    }

    public void toggleTracking() {
        if (mTrackingMode) {
            stopTracking();
        } else {
            startTracking();
        }
    }

    public boolean isTracking() {
        return mTrackingMode;
    }

    public void setInitialLatLngBounds(LatLngBounds bounds) {
        if (mMap == null || bounds == null) return;

        // An explicit size from the display metrics is used, so this works before the map view is
        // laid out. For example, at density 2 on a 1080x1920 screen the fit area is 1080x1520 with
        // 100 px of padding.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds,
                dm.widthPixels, (int) (dm.heightPixels - 200 * dm.density), (int) (50 * dm.density)));
    }

    public void setInitialPosition(LatLng latLng) {
        if (mMap == null || latLng == null) return;

        // The zoom matches the minimum that the locate-me and follow animations use.
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 12.6f));
    }

    void onLocationChanged(Location location) {
        // Fixes are dropped while paused, while not tracking, or during a touch pause.
        if (!mResumed || !mTrackingMode || mTouchingMode) return;
        animateToLocationIfNotInScreen(location);
    }

    private void animateToLocationIfNotInScreen(Location location) {
        if (location == null || mContainer == null || mMap == null) return;
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        // The container fills the layout from its origin, so getRight and getBottom act as its
        // width and height; the camera recenters only when the point lies outside that area, edges
        // included.
        Point position = mMap.getProjection().toScreenLocation(latLng);
        if (position.x <= 0 || position.x >= mContainer.getRight()
                || position.y <= 0 || position.y >= mContainer.getBottom()) {
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, Math.max(12.6f, mMap.getCameraPosition().zoom)));
        }
    }

    /**
     * Notified by startTracking and stopTrackingInternal.
     */
    public interface TrackableMapListener {
        void onTrackStarted();

        void onTrackStopped();
    }

    public void animateToBound(LatLngBounds bounds) {
        CameraUpdate update;
        View view = getView();
        // Once the view is measured, the padding-only bounds form is used; before that, the screen
        // size is passed explicitly with 100 px of padding.
        if (view != null && view.getMeasuredWidth() != 0 && view.getMeasuredHeight() != 0) {
            update = CameraUpdateFactory.newLatLngBounds(bounds, 50);
        } else {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            update = CameraUpdateFactory.newLatLngBounds(bounds, metrics.widthPixels, metrics.heightPixels, 100);
        }
        Log.assertLog(mMap != null, "Map should not be null");
        mMap.animateCamera(update);
    }
}
