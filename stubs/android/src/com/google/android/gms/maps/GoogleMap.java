// Stand-in for Play services' GoogleMap: no map is drawn here. It keeps what the code gives it, for
// a run to read, and calls the code's listeners when the camera moves or a run asks (clickMarker,
// clickInfoWindow, clickMap).
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NONE = 0, MAP_TYPE_NORMAL = 1, MAP_TYPE_SATELLITE = 2, MAP_TYPE_TERRAIN = 3, MAP_TYPE_HYBRID = 4;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    final View view;
    private final UiSettings mUiSettings = new UiSettings();
    private final List<Marker> mMarkers = new ArrayList<>();
    private final List<Polyline> mPolylines = new ArrayList<>();
    private final List<TileOverlay> mTileOverlays = new ArrayList<>();
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 2);
    private LatLngBounds mCameraBounds;
    private int mMapType = MAP_TYPE_NORMAL;
    private boolean mMyLocationEnabled;
    private Marker mInfoWindowMarker;
    private View mInfoWindowView;
    private OnMarkerClickListener mMarkerClick;
    private OnInfoWindowClickListener mInfoWindowClick;
    private OnMapClickListener mMapClick;
    private OnCameraChangeListener mCameraChange;
    private InfoWindowAdapter mInfoWindowAdapter;

    GoogleMap(Context context) {
        view = new View(context);
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        mMarkers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline line = new Polyline(this, options);
        mPolylines.add(line);
        return line;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay(this, options);
        mTileOverlays.add(overlay);
        return overlay;
    }

    public void clear() {
        openInfoWindow(null);
        mMarkers.clear();
        mPolylines.clear();
        mTileOverlays.clear();
    }

    public void moveCamera(CameraUpdate update) {
        mCamera = update.move.apply(mCamera, view);
        if (update.bounds != null) mCameraBounds = update.bounds;
        if (mCameraChange != null) mCameraChange.onCameraChange(mCamera);
    }

    /** Moves at once: there is no animation here. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    public Projection getProjection() {
        return new Projection(mCamera, view.getWidth(), view.getHeight(), view.getResources().getDisplayMetrics().density);
    }

    public void setMapType(int type) {
        mMapType = type;
    }

    public int getMapType() {
        return mMapType;
    }

    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return mMyLocationEnabled;
    }

    /** The device's last known location (through the fused location stand-in) while the layer is on. */
    public Location getMyLocation() {
        return mMyLocationEnabled ? LocationServices.getFusedLocationProviderClient(view.getContext()).getLastLocation().getResult() : null;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mMarkerClick = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mInfoWindowClick = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mMapClick = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mCameraChange = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        mInfoWindowAdapter = adapter;
    }

    // --- What a run reads, and what it asks for in place of a finger on the map.

    public List<Marker> getMarkers() {
        return mMarkers;
    }

    public List<Polyline> getPolylines() {
        return mPolylines;
    }

    public List<TileOverlay> getTileOverlays() {
        return mTileOverlays;
    }

    /** The last bounds the code asked the camera to fit, or null. */
    public LatLngBounds getCameraBounds() {
        return mCameraBounds;
    }

    public Marker getInfoWindowMarker() {
        return mInfoWindowMarker;
    }

    /** The view the info window adapter (or the default title and snippet) made for the open window. */
    public View getInfoWindowView() {
        return mInfoWindowView;
    }

    /** Opens the info window of a marker (null closes it), as Marker.showInfoWindow does. */
    public void openInfoWindow(Marker marker) {
        View window = null;
        if (marker != null && mInfoWindowAdapter != null) {
            window = mInfoWindowAdapter.getInfoWindow(marker);
            if (window == null) window = mInfoWindowAdapter.getInfoContents(marker);
        }
        if (window == null && marker != null && marker.getTitle() != null) {
            TextView text = new TextView(view.getContext());
            text.setText(marker.getSnippet() == null ? marker.getTitle() : marker.getTitle() + "\n" + marker.getSnippet());
            window = text;
        }
        mInfoWindowMarker = window == null ? null : marker;
        mInfoWindowView = window;
    }

    /** A tap on a marker: the code's listener first; unless it consumed the tap, centre on it and open its window. */
    public void clickMarker(Marker marker) {
        if (mMarkerClick != null && mMarkerClick.onMarkerClick(marker)) return;
        animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
        marker.showInfoWindow();
    }

    /** A tap on the open info window. */
    public void clickInfoWindow() {
        if (mInfoWindowMarker != null && mInfoWindowClick != null) mInfoWindowClick.onInfoWindowClick(mInfoWindowMarker);
    }

    /** A tap on the map away from markers: closes the info window. */
    public void clickMap(LatLng latLng) {
        openInfoWindow(null);
        if (mMapClick != null) mMapClick.onMapClick(latLng);
    }
}
