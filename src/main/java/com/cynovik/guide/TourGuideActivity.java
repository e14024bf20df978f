package com.cynovik.guide;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Debug;
import android.os.Looper;
import android.support.v4.app.NavUtils;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.cynovik.guide.manager.MarkerManager;
import com.cynovik.guide.map.MapMarkerOverlay;
import com.cynovik.guide.map.PopupOverlay;
import com.cynovik.guide.map.tour.CustomMapPin;
import com.cynovik.guide.map.tour.OSMTileProvider;
import com.cynovik.guide.map.tour.TileProvider;
import com.cynovik.guide.map.tour.TourMapTileProvider;
import com.cynovik.guide.tour.TourGuideMediaPlayer;
import com.cynovik.guide.util.AppReviewUtil;
import com.cynovik.guide.util.EventBus;
import com.cynovik.guide.util.Log;
import com.cynovik.guide.util.Utils;
import com.cynovik.sdk.core.model.Coordinate;
import com.cynovik.sdk.core.model.tour.MappedLocation;
import com.cynovik.sdk.core.model.tour.Tour;
import com.cynovik.sdk.core.model.tour.WayPoint;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Outdoor audio tour on a map: one pin per tour location, the route, an offline map when the guide
 * has one. A location becomes active when the user gets near it (with GPS), taps its pin, scans
 * its QR code, picks it in the search or pages to it in TourPointsActivity. The active location
 * and the used pins are kept in prefs "LocaleTourStopPoint" so the tour can be continued.
 */
public class TourGuideActivity extends BaseNavUpActivity implements OnMapReadyCallback, TourGuideMediaPlayer.MediaPlayerCallback {
    private static final String TAG = TourGuideActivity.class.getSimpleName();

    private static final String EXTRA_GUIDE_ID = "com.cynovik.guide.id";
    private static final String EXTRA_LOCALE = "com.cynovik.guide.locale";
    /**
     * Sent only by the start dialog, so its presence means a fresh start.
     */
    private static final String EXTRA_USE_GPS = "LocaleTourGPS";
    private static final String PREFS_STOP_POINT = "LocaleTourStopPoint";

    private static final int REQUEST_QRCODE = 10;
    private static final int REQUEST_SEARCH = 11;

    private static final float DEFAULT_ZOOM = 16;
    /**
     * Metres, for locations without an activation radius.
     */
    private static final float DEFAULT_ACTIVATION_RADIUS = 30;
    private static final int TWO_MINUTES = 1000 * 60 * 2;

    private static final LocationRequest LOCATION_REQUEST = LocationRequest.create()
            .setInterval(5000)
            .setFastestInterval(1000)
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

    /**
     * Posted on the EventBus; OPEN_GALLERY closes the QR scanner when the points pager opens.
     */
    public enum TourGuideEvent {
        OPEN_GALLERY
    }

    Tour mTour;
    int mActiveLocation;
    TourGuideMediaPlayer mAudioPlayer;
    ImageButton mBtnPlayPause;

    private List<MappedLocation> mLocations = new ArrayList<>();
    private final Set<Integer> mUsedPins = new HashSet<>();
    private SharedPreferences mPreferences;
    private String mPrefKey;
    private TextView mTitleView;
    private GoogleMap mMap;
    private PopupOverlay<CustomMapPin> mTourOverlay;
    private MapMarkerOverlay mMarkerOverlay;
    private FusedLocationProviderClient mLocationClient;
    private Location mLastLocation;
    private AppReviewUtil mAppReview;

    private final LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult result) {
            for (Location location : result.getLocations()) {
                if (isBetterLocation(location, mLastLocation)) {
                    mLastLocation = location;
                }
            }
            if (mLastLocation != null) {
                checkNearbyLocation(mLastLocation);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String guideId = getIntent().getStringExtra(EXTRA_GUIDE_ID);
        String locale = getIntent().getStringExtra(EXTRA_LOCALE);
        mTour = guideId != null && locale != null ? Tour.load(guideId, locale) : null;
        if (mTour == null) {
            Toast.makeText(this, R.string.tour_not_available, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        mLocations = mTour.getLocations();
        setTitle(mTour.getTitle());
        setContentView(R.layout.activity_tour_guide);

        mTitleView = findViewById(R.id.tour_point_title);
        mTitleView.setOnClickListener(v -> openTourPoints());
        findViewById(R.id.btn_tour_points).setOnClickListener(v -> openTourPoints());
        mBtnPlayPause = findViewById(R.id.btn_play_pause);
        mBtnPlayPause.setOnClickListener(v -> togglePlayPause());

        mAudioPlayer = new TourGuideMediaPlayer(this, this);
        mAudioPlayer.setFadeAudios(true);
        mAudioPlayer.setSaveProgress(true);

        List<String> stationIds = new ArrayList<>();
        for (MappedLocation location : mLocations) {
            if (location instanceof WayPoint && location.getLocalId() != null) {
                stationIds.add(location.getLocalId());
            }
        }
        mAppReview = new AppReviewUtil(this, mTour.getId(), stationIds.toArray(new String[0]));

        boolean freshStart = getIntent().hasExtra(EXTRA_USE_GPS);
        restoreProgress(guideId + "_" + locale + "_", freshStart);
        updatePlayerBar();
        File intro = mTour.getAudio();
        if (freshStart && mTour.isPlayIntroAudioInTour() && intro != null && intro.isFile()) {
            mAudioPlayer.playMedia(intro.getAbsolutePath(), true);
        } else if (!mLocations.isEmpty()) {
            playLocation(mActiveLocation, false);
        }

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.tour_map);
        if (mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance();
            getSupportFragmentManager().beginTransaction().replace(R.id.tour_map, mapFragment).commit();
        }
        mapFragment.getMapAsync(this);

        if (getIntent().getBooleanExtra(EXTRA_USE_GPS, true)) {
            TourGuideActivityPermissionsDispatcher.requestLocationUpdatesWithPermissionCheck(this);
        }
    }

    /**
     * A fresh start drops the stored stop point and pin usage; otherwise both are read back.
     */
    private void restoreProgress(String prefKey, boolean freshStart) {
        mPrefKey = prefKey;
        mPreferences = getSharedPreferences(PREFS_STOP_POINT, Context.MODE_PRIVATE);
        if (freshStart) {
            mPreferences.edit().putInt(mPrefKey + "StopPoint", 0).remove(mPrefKey + "pin_usage").apply();
        }
        mActiveLocation = mPreferences.getInt(mPrefKey + "StopPoint", 0);
        if (mActiveLocation < 0 || mActiveLocation >= mLocations.size()) {
            mActiveLocation = 0;
        }
        for (String used : StringUtils.split(mPreferences.getString(mPrefKey + "pin_usage", ""), ',')) {
            try {
                mUsedPins.add(Integer.parseInt(used));
            } catch (NumberFormatException e) {
                Log.w(TAG, "bad pin usage " + used);
            }
        }
    }

    private void saveProgress() {
        mPreferences.edit()
                .putInt(mPrefKey + "StopPoint", mActiveLocation)
                .putString(mPrefKey + "pin_usage", StringUtils.join(mUsedPins, ','))
                .apply();
    }

    @Override
    protected void navUpInternal() {
        Intent intent = NavUtils.getParentActivityIntent(this);
        if (intent != null) {
            NavUtils.navigateUpTo(this, intent.putExtra(EXTRA_GUIDE_ID, getIntent().getStringExtra(EXTRA_GUIDE_ID)));
        } else {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mAppReview != null) {
            mAppReview.onResume();
        }
        if (mBtnPlayPause != null) {
            updatePlayButton();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mAppReview != null) {
            mAppReview.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mLocationClient != null) {
            mLocationClient.removeLocationUpdates(mLocationCallback);
            mLocationClient = null;
        }
        if (mAudioPlayer != null) {
            EventBus.getInstance().post(TourPointsActivity.TourPointsEventType.CLOSE_TOUR_POINTS);
            mAudioPlayer.onActivityDestroy();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_tour_guide, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_search: {
                Intent intent = SearchActivity.getSearchIntent(this, mLastLocation, false, false, mLocations);
                if (intent != null) {
                    startActivityForResult(intent, REQUEST_SEARCH);
                }
                return true;
            }
            case R.id.action_qrcode:
                // Without an up arrow: going up would finish this screen and start it anew.
                startActivityForResult(new Intent(this, QRCodeActivity.class)
                        .putExtra("extra_disable_nav_up", true), REQUEST_QRCODE);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SEARCH && resultCode == RESULT_OK && data != null) {
            int index = SearchActivity.getResultIndex(data);
            if (SearchActivity.getResultType(data) == SearchActivity.SearchResultType.WAYPOINT && index >= 0 && index < mLocations.size()) {
                moveCameraTo(mLocations.get(index).getPosition());
                activePin(index, true, false);
            }
        } else if (requestCode == REQUEST_QRCODE && resultCode == RESULT_OK && data != null) {
            int index;
            if (data.hasExtra(QRCodeActivity.EXTRA_LATITUDE)) {
                index = findLocationAt(data.getDoubleExtra(QRCodeActivity.EXTRA_LATITUDE, 0),
                        data.getDoubleExtra(QRCodeActivity.EXTRA_LONGITUDE, 0), false);
            } else if (data.hasExtra(QRCodeActivity.EXTRA_URL)) {
                index = findLocationByCode(Uri.parse(data.getStringExtra(QRCodeActivity.EXTRA_URL)).getLastPathSegment());
            } else {
                index = findLocationByCode(data.getStringExtra(QRCodeActivity.EXTRA_TEXT));
            }
            if (index >= 0) {
                activePin(index, true, mLocations.get(index).autoPlayAudio());
            } else {
                Toast.makeText(this, R.string.tour_qrcode_no_point, Toast.LENGTH_SHORT).show();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        TourGuideActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @SuppressLint("MissingPermission")
    void requestLocationUpdates() {
        if (mLocationClient == null) {
            mLocationClient = LocationServices.getFusedLocationProviderClient(this);
            mLocationClient.requestLocationUpdates(LOCATION_REQUEST, mLocationCallback, Looper.getMainLooper());
        }
        if (mMap != null) {
            mMap.setMyLocationEnabled(true);
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onMapReady(GoogleMap map) {
        mMap = map;
        map.getUiSettings().setTiltGesturesEnabled(false);
        map.getUiSettings().setRotateGesturesEnabled(false);
        map.getUiSettings().setMapToolbarEnabled(false);
        if (mLocationClient != null) {
            map.setMyLocationEnabled(true);
        }

        float zoom = DEFAULT_ZOOM;
        TileProvider tileProvider = mTour.isOSM() ? new OSMTileProvider(mTour) : new TourMapTileProvider(mTour);
        if (tileProvider.isAvailable()) {
            if (mTour.isOSM()) {
                map.setMapType(GoogleMap.MAP_TYPE_NONE);
            }
            map.addTileOverlay(new TileOverlayOptions().tileProvider(tileProvider));
            zoom = tileProvider.getDefaultZoom(this);
        }

        Coordinate[] path = mTour.getTourPath();
        if (path != null) {
            PolylineOptions route = new PolylineOptions()
                    .color(ContextCompat.getColor(this, R.color.colorPrimary))
                    .width(Utils.getPixelFromDp(getResources(), 4));
            for (Coordinate coordinate : path) {
                route.add(Utils.toLatLng(coordinate));
            }
            map.addPolyline(route);
        }

        if (mTour.isShowMapMarker()) {
            mMarkerOverlay = MarkerManager.getInstance().getMarkerOverlay(this, map);
        }
        mTourOverlay = new PopupOverlay<>(this, map);
        for (int i = 0; i < mLocations.size(); i++) {
            mTourOverlay.addOverlay(new CustomMapPin(this, mLocations.get(i), i));
        }
        refreshPins();

        map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {
                View view = mTourOverlay.getInfoWindow(marker);
                if (view == null && mMarkerOverlay != null) {
                    view = mMarkerOverlay.getInfoWindow(marker);
                }
                return view;
            }
        });
        map.setOnInfoWindowClickListener(marker -> {
            CustomMapPin pin = mTourOverlay.getPin(marker);
            if (pin != null) {
                activePin(pin.getIndex(), true, pin.getLocation().autoPlayAudio());
            } else if (mMarkerOverlay != null) {
                MarkerManager.onInfoWindowClicked(this, mMarkerOverlay, marker);
            }
        });

        if (!mLocations.isEmpty()) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(Utils.toLatLng(mLocations.get(mActiveLocation).getPosition()), zoom));
        } else if (path != null && path.length > 0) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(Utils.toLatLng(path[0]), zoom));
        }
    }

    private void moveCameraTo(Coordinate coordinate) {
        if (mMap != null) {
            mMap.animateCamera(CameraUpdateFactory.newLatLng(Utils.toLatLng(coordinate)));
        }
    }

    /**
     * Makes the location at index the active one: marks it used, stores the progress, loads its
     * media (started when play is set) and shows its page in the points pager, which is opened
     * when showContent is set. The pager calls this with (page, false, false) on a swipe.
     */
    void activePin(int index, boolean showContent, boolean play) {
        if (index < 0 || index >= mLocations.size()) {
            return;
        }
        mActiveLocation = index;
        mUsedPins.add(index);
        saveProgress();
        refreshPins();
        updatePlayerBar();
        MappedLocation location = mLocations.get(index);
        if (location instanceof WayPoint) {
            mAppReview.setStationFinished(location.getLocalId());
        }
        playLocation(index, play);
        if (TourPointsActivity.sAppeared) {
            EventBus.getInstance().post(TourPointsActivity.TourPointsEventType.ACTIVE_PIN);
        } else if (showContent) {
            openTourPoints();
        }
    }

    private void playLocation(int index, boolean play) {
        File audio = mLocations.get(index).getLocalAudioUrl();
        String media = audio != null && audio.isFile() ? audio.getAbsolutePath() : null;
        if (play && media != null && media.equals(mAudioPlayer.getCurrentMedia()) && mAudioPlayer.isPrepared()) {
            if (!mAudioPlayer.canPause()) {
                mAudioPlayer.start();
            }
        } else {
            mAudioPlayer.playMedia(media, play);
        }
        updatePlayButton();
    }

    private void togglePlayPause() {
        if (mAudioPlayer.canPause()) {
            mAudioPlayer.pause();
        } else if (mAudioPlayer.isPrepared()) {
            mAudioPlayer.start();
        } else if (!mLocations.isEmpty()) {
            playLocation(mActiveLocation, true);
        }
        updatePlayButton();
    }

    private void updatePlayButton() {
        boolean playing = mAudioPlayer.canPause();
        mBtnPlayPause.setImageLevel(playing ? 1 : 0);
        mBtnPlayPause.setContentDescription(getString(playing ? R.string.btn_pause_audio : R.string.btn_play_audio));
    }

    private void updatePlayerBar() {
        String title = mLocations.isEmpty() ? null : mLocations.get(mActiveLocation).getTitle();
        mTitleView.setText(mActiveLocation == 0 || StringUtils.isBlank(title) ? mTour.getTitle() : title);
    }

    /**
     * Pin states: the active one, used ones, the unused ones after the active one (still to come)
     * and the unused ones before it (skipped).
     */
    private void refreshPins() {
        if (mTourOverlay == null) {
            return;
        }
        for (int i = 0; i < mTourOverlay.size(); i++) {
            int state;
            if (i == mActiveLocation) {
                state = CustomMapPin.PIN_STATE_ACTIVE;
            } else if (mUsedPins.contains(i)) {
                state = CustomMapPin.PIN_STATE_USED;
            } else if (i > mActiveLocation) {
                state = CustomMapPin.PIN_STATE_FUTURE;
            } else {
                state = CustomMapPin.PIN_STATE_UNUSED;
            }
            mTourOverlay.getOverlay(i).setPinState(state);
        }
    }

    /**
     * Hands the locations to the points pager and opens it on the active location.
     */
    private void openTourPoints() {
        if (mLocations.isEmpty()) {
            return;
        }
        EventBus.getInstance().post(TourGuideEvent.OPEN_GALLERY);
        TourPointsActivity.sLocations = mLocations;
        TourPointsActivity.sTourGuide = this;
        if (TourPointsActivity.sAppeared) {
            EventBus.getInstance().post(TourPointsActivity.TourPointsEventType.ACTIVE_PIN);
        } else {
            startActivity(new Intent(this, TourPointsActivity.class));
        }
    }

    /**
     * The nearest unused location whose activation radius holds the position becomes active.
     */
    private void checkNearbyLocation(Location location) {
        int index = findLocationAt(location.getLatitude(), location.getLongitude(), true);
        if (index >= 0) {
            MappedLocation mappedLocation = mLocations.get(index);
            activePin(index, mappedLocation.autoPopupContent(), mappedLocation.autoPlayAudio());
        }
    }

    /**
     * Index of the nearest location within its activation radius of the point, or -1.
     */
    private int findLocationAt(double latitude, double longitude, boolean onlyUnused) {
        int nearest = -1;
        float nearestDistance = Float.MAX_VALUE;
        float[] distance = new float[1];
        for (int i = 0; i < mLocations.size(); i++) {
            if (onlyUnused && mUsedPins.contains(i)) {
                continue;
            }
            MappedLocation mappedLocation = mLocations.get(i);
            Location.distanceBetween(latitude, longitude,
                    mappedLocation.getPosition().latitude, mappedLocation.getPosition().longitude, distance);
            float radius = mappedLocation.getActivationRadius() > 0 ? mappedLocation.getActivationRadius() : DEFAULT_ACTIVATION_RADIUS;
            if (distance[0] <= radius && distance[0] < nearestDistance) {
                nearest = i;
                nearestDistance = distance[0];
            }
        }
        return nearest;
    }

    /**
     * Index of the location whose QR code, id (or title) is the code, or -1.
     */
    private int findLocationByCode(String code) {
        if (StringUtils.isBlank(code)) {
            return -1;
        }
        code = code.trim();
        for (int i = 0; i < mLocations.size(); i++) {
            MappedLocation mappedLocation = mLocations.get(i);
            if (code.equals(mappedLocation.getQrCode()) || code.equals(mappedLocation.getLocalId()) || code.equalsIgnoreCase(mappedLocation.getTitle())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Result of FullscreenVideo: goes on from the position it reached, playing if it was playing
     * and resume is set.
     */
    void handleFullscreenVideo(Intent data, boolean resume) {
        if (data == null) {
            return;
        }
        mAudioPlayer.seekTo(data.getIntExtra("extra_position", 0));
        if (resume && data.getBooleanExtra("extra_playing", false)) {
            mAudioPlayer.start();
        } else {
            mAudioPlayer.pause();
            EventBus.getInstance().post(TourPointsActivity.TourPointsEventType.SHOW_AUDIO_CONTROLLER);
        }
        updatePlayButton();
    }

    // TourGuideMediaPlayer.MediaPlayerCallback, on the main thread

    @Override
    public void onStart(String media) {
        updatePlayButton();
        EventBus.getInstance().post(TourPointsActivity.TourPointsEventType.MEDIA_STARTED);
    }

    @Override
    public void onPrepared(String media) {
        updatePlayButton();
        EventBus.getInstance().post(TourPointsActivity.TourPointsEventType.SHOW_AUDIO_CONTROLLER);
    }

    @Override
    public void onMediaPlayed(String media) {
        updatePlayButton();
        EventBus.getInstance().post(TourPointsActivity.TourPointsEventType.MEDIA_COMPLETED);
        // The tour ends with the media of its last location.
        if (!mLocations.isEmpty() && mActiveLocation == mLocations.size() - 1) {
            mAppReview.setTourFinished();
        }
    }

    @Override
    public void onError(String media) {
        Log.w(TAG, "can't play " + media);
        updatePlayButton();
        EventBus.getInstance().post(TourPointsActivity.TourPointsEventType.MEDIA_ERROR);
    }

    @Override
    public void showVideoDisplay() {
        EventBus.getInstance().post(TourPointsActivity.TourPointsEventType.SHOW_VIDEO_DISPLAY);
    }

    @Override
    public void onAudioFocusLoss() {
        updatePlayButton();
        EventBus.getInstance().post(TourPointsActivity.TourPointsEventType.AUDIO_FOCUS_LOSS);
    }

    @Override
    public void hideVideoDisplay() {
        EventBus.getInstance().post(TourPointsActivity.TourPointsEventType.HIDE_VIDEO_DISPLAY);
    }

    @Override
    public void onVideoSizeChanged(int width, int height) {
        EventBus.getInstance().post(TourPointsActivity.TourPointsEventType.VIDEO_SIZE_CHANGED);
    }

    /**
     * Whether location is a better fix than currentBestLocation: a newer one by more than two
     * minutes wins, a much older one loses; otherwise the more accurate, or a not much less
     * accurate newer one from the same provider. Nulls are allowed (a null location never wins).
     */
    public static boolean isBetterLocation(Location location, Location currentBestLocation) {
        if (location == null) {
            return false;
        }
        if (currentBestLocation == null) {
            return true;
        }
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
        boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
        boolean isNewer = timeDelta > 0;
        if (isSignificantlyNewer) {
            return true;
        } else if (isSignificantlyOlder) {
            return false;
        }

        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;
        boolean isFromSameProvider = StringUtils.equals(location.getProvider(), currentBestLocation.getProvider());

        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else {
            return isNewer && !isSignificantlyLessAccurate && isFromSameProvider;
        }
    }

    /**
     * Logs the memory state, after an OutOfMemoryError.
     */
    public static void dump() {
        Runtime runtime = Runtime.getRuntime();
        Log.e(TAG, String.format(Locale.US, "memory: max %d KB, total %d KB, free %d KB, native %d KB",
                runtime.maxMemory() / 1024, runtime.totalMemory() / 1024, runtime.freeMemory() / 1024,
                Debug.getNativeHeapAllocatedSize() / 1024));
    }
}
