/*
 * Places catalog items as tappable pins on a Google map, next to a marker overlay built by
 * MarkerManager, and hands a tapped item or marker to the host activity through GuideMapCallback.
 * onViewCreated asks for the map and subscribes to catalog and marker updates. onMapReady then
 * sets up the map, adds the item pins, fits the camera and registers the listeners. mGuides links
 * each placed Marker back to its item, while mCurrentGuide and mTourRoute hold the selected item
 * and its drawn path. Overlay visibility follows the camera zoom unless ARG_KEEP_MAP_MARKERS is
 * set, and onDestroyView disposes the subscriptions and detaches the map.
 */
package com.cynovik.guide.fragment;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.cynovik.guide.R;
import com.cynovik.guide.manager.MarkerManager;
import com.cynovik.guide.map.MapMarkerOverlay;
import com.cynovik.guide.map.MapMarkerPin;
import com.cynovik.guide.util.Utils;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.Coordinate;
import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.cynovik.sdk.core.model.MapMarker;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class GuideMapFrag extends TrackableMapFrag implements
		GoogleMap.OnCameraChangeListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMapClickListener, GoogleMap.InfoWindowAdapter, OnMapReadyCallback {

	private static final String TAG = GuideMapFrag.class.getName();
	public static final String ARG_MARKER_CATEGORIES = "arg_marker_categories";
	public static final String ARG_KEEP_MAP_MARKERS = "arg_keep_map_markers";


	private GoogleMap mMap;
	private MapMarkerOverlay mMapMarkers;
	/**
	 * Links each map pin to its catalog item so clicks can be resolved. It is emptied on reload
	 * and on view destruction.
	 */
	private HashMap<Marker, LfyCatalogItem> mGuides = new HashMap<Marker, LfyCatalogItem>(20);
	private Polyline mTourRoute;
	private LfyCatalogItem mCurrentGuide;
	/**
	 * When true, selecting a guide fits the camera to its path or to a box around it. When false,
	 * the camera only pans to the guide's coordinate.
	 */
	private boolean mZoomInToGuide = true;
	/**
	 * The last visibility applied to the overlay. It starts true, so the first camera change at
	 * zoom below 12 hides the overlay.
	 */
	private boolean mVisible = true;
	private AccessibilityManager accessibilityManager;
	private Disposable mSubscriber;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
	}

	public GoogleMap getMap(){
		return mMap;
	}
	
	/**
	 * Does nothing until onMapReady has stored the map. Otherwise the overlay animates to the
	 * marker and returns the Google marker for the directions button.
	 */
	public void animateToMarker(MapMarker marker, boolean showInfoPopup){
		if (mMap == null){
			return;
		}
		
		Marker gmarker = mMapMarkers.animateToMarker(marker);
		if (gmarker != null){
			showDirectionsButton(gmarker, showInfoPopup);
		}
	}
	
	/**
	 * False when the fragment has no arguments.
	 */
	private boolean keepMapMarkersShowing(){
		return getArguments() != null && getArguments().getBoolean(ARG_KEEP_MAP_MARKERS, false);
	}

	/**
	 * Returns this so the call can be chained after construction.
	 */
	public GuideMapFrag setZoomInToGuide(boolean zoomInToGuide){
		mZoomInToGuide = zoomInToGuide;
		return this;
	}

	/**
	 * Each pin is removed from the map before the lookup is cleared, so pins are not duplicated
	 * when loadItems adds them again. Catalog updates trigger this.
	 */
	public void reloadItems(){
		for (Marker entry : mGuides.keySet()) {
			entry.remove();
		}
		mGuides.clear();
		loadItems();
	}

	private void loadItems(){
		GoogleMap map = mMap;
		if (map == null){
			return;
		}

		// With a marker category argument, no catalog pins are placed and the map shows only the
		// overlay.
		if (getArguments() != null && StringUtils.isNotBlank(getArguments().getString(ARG_MARKER_CATEGORIES, null))){
			return;
		}

		List<LfyCatalogItem> items = LfyMaster.getInstance().getCatalogManager().getCatalogItems();
		// The selection is reset because the pins it referred to are being rebuilt.
		mCurrentGuide = null;

		if (items == null){
			return;
		}

		// One options object is reused. Icon, position and title are overwritten on every pass
		// before addMarker. The bottom-centre anchor puts the pin tip on the coordinate.
		final MarkerOptions markerOptions = new MarkerOptions().anchor(0.5F, 1F).draggable(false);
		for (LfyCatalogItem item : items) {
			Marker marker = map.addMarker(
					markerOptions
							.icon(BitmapDescriptorFactory.fromResource(item.isGame() ? R.drawable.pin_game :R.drawable.pin_tour))
							.position(Utils.toLatLng(item.getCoordinate()))
							.title(item.getDefaultLocale().getTitle())
			);

			mGuides.put(marker, item);
		}
	}
	

	@Override
	public void onMapReady(GoogleMap googleMap) {
		mMap = googleMap;
		UiSettings settings = googleMap.getUiSettings();
		settings.setTiltGesturesEnabled(false);
		settings.setRotateGesturesEnabled(false);
		settings.setCompassEnabled(false);

		// Clears anything drawn for an earlier view before the pins are added again.
		googleMap.clear();

		loadItems();

		// Guards builder.build(), which throws when no point has been included.
		boolean isBoundSet = false;
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		for (LfyCatalogItem guide : mGuides.values()) {
			builder.include(Utils.toLatLng(guide.getCoordinate()));
			isBoundSet = true;
		}

		mMapMarkers = MarkerManager.getInstance().getMarkerOverlay(requireActivity(), googleMap, getArguments() != null ? getArguments().getString(ARG_MARKER_CATEGORIES, null) : null);

		int width = getResources().getDisplayMetrics().widthPixels;
		int height = getResources().getDisplayMetrics().heightPixels;

		// Without guides, fit the camera to the map markers instead
		if (mGuides.isEmpty() && mMapMarkers != null && mMapMarkers.size() > 0){
			for (int i = 0; i < mMapMarkers.size(); ++i){
				builder.include(Utils.toLatLng(mMapMarkers.getOverlay(i).getMapMarker().getPosition()));
				isBoundSet = true;
			}
		}


		if (isBoundSet){
			// The padding is one eighth of the screen height, for example 240 px on a 1920 px
			// screen.
			googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), width, height, (int)(height / 8.0)));
			// A single point or a tight cluster gives tiny bounds, so the zoom is capped at 15.
			if (googleMap.getCameraPosition().zoom > 15){
				googleMap.moveCamera(CameraUpdateFactory.zoomTo(15));
			}
		}

		// Either turns the location layer on now or requests permission. The result comes back
		// through onRequestPermissionsResult.
		GuideMapFragPermissionsDispatcher.enableMyLocationWithPermissionCheck(this);

		setOnMarkerClickListener(this);
		setOnMapClickListener(this);
		setOnCameraChangeListener(this);


		googleMap.setOnInfoWindowClickListener(this);
		googleMap.setInfoWindowAdapter(this);
	}

	/**
	 * Package-private so the dispatcher can call it. The lint check is suppressed because the
	 * dispatcher checks permission first.
	 */
	@SuppressLint("MissingPermission")
	void enableMyLocation(){
		if(mMap != null){
			mMap.setMyLocationEnabled(true);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// The dispatcher enables location only for its own request code when every permission was
		// granted.
		GuideMapFragPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The map arrives in onMapReady above.
		getMapAsync(this);

		// Both subscriptions sit in one CompositeDisposable so onDestroyView ends them with a
		// single call. Updates are moved to the main thread because the map must be changed there.
		mSubscriber = new CompositeDisposable(
				LfyMaster.getInstance().getCatalogManager().observeUpdates()
						.observeOn(AndroidSchedulers.mainThread())
						.subscribe(new Consumer<LfyMaster.LfyCatalogManager>() {
							@Override
							public void accept(LfyMaster.LfyCatalogManager lfyCatalogManager) throws Exception {
								reloadItems();
							}
						}),
				LfyMaster.getInstance().getMarkerManager().observeUpdates()
						.observeOn(AndroidSchedulers.mainThread())
						.subscribe(new Consumer<LfyMaster.LfyMarkerManager>() {
							@Override
							public void accept(LfyMaster.LfyMarkerManager lfyMarkerManager) throws Exception {
								// The old overlay is cleared and dropped first. Until the callback
								// below runs, clicks see no overlay.
								if (mMapMarkers != null){
									mMapMarkers.clearOverlays();
									mMapMarkers = null;
								}
								getMapAsync(new OnMapReadyCallback() {
									@Override
									public void onMapReady(GoogleMap googleMap) {
										mMapMarkers = MarkerManager.getInstance().getMarkerOverlay(getActivity(), googleMap, getArguments() != null ? getArguments().getString(ARG_MARKER_CATEGORIES, null) : null);
										// The rebuilt overlay keeps the visibility the camera gave the old one.
										if (mMapMarkers != null){
											mMapMarkers.setVisible(mVisible);
										}
									}
								});
							}
						})
		);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Stops update callbacks from touching a map whose view is gone.
		mSubscriber.dispose();
		mSubscriber = null;

		// The listeners are detached so the map no longer refers to this fragment.
		if (mMap != null){
			mMap.clear();
			mMap.setOnMarkerClickListener(null);
			mMap.setOnInfoWindowClickListener(null);
			mMap.setOnMapClickListener(null);
			mMap.setInfoWindowAdapter(null);
			mMap = null;
		}

		mGuides.clear();
		mMapMarkers = null;
		mTourRoute = null;
		mCurrentGuide = null;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onCameraChange(CameraPosition cameraPosition) {
		if (keepMapMarkersShowing()){
			if (mVisible == false){
				mVisible = true;
				if (mMapMarkers != null){
					mMapMarkers.setVisible(mVisible);
				}
			}

			return;
		}

		// Toggles only when the state crosses zoom 12. At 11.5 a visible overlay is hidden; at 12
		// a hidden one is shown again.
		if ((cameraPosition.zoom >= 12 && mVisible == false) || (cameraPosition.zoom < 12 && mVisible)) {
			mVisible = !mVisible;
			if (mMapMarkers != null){
				mMapMarkers.setVisible(mVisible);
			}
		}
	}

	@Override
	public void onMapClick(LatLng point) {
		// Tapping empty map drops the drawn route and the selection.
		if (mTourRoute != null){
			mTourRoute.remove();
			mTourRoute = null;
		}
		mCurrentGuide = null;
	}

	/**
	 * Matches by identity, so the caller must pass the same instance held in mGuides. If there is
	 * no match, for example before the map is ready, nothing happens.
	 */
	public void highlightGuide(LfyCatalogItem guide, boolean showDirection, boolean openGuideDetail){
		for (Map.Entry<Marker, LfyCatalogItem> entry : mGuides.entrySet()) {
			if (entry.getValue() == guide){
				Marker marker = entry.getKey();
				onMarkerClick(marker, openGuideDetail);
				showDirectionsButton(marker, showDirection);
				break;
			}
		}
	}

	private void onMarkerClick(Marker marker, boolean openGuideDetail){
		// A second tap on the selected guide opens it, if requested, instead of animating again.
		if (mCurrentGuide != null && mCurrentGuide.equals(mGuides.get(marker))){
			if (openGuideDetail){
				onInfoWindowClick(marker);
			}
			return;
		}

		if (mTourRoute != null){
			mTourRoute.remove();
			mTourRoute = null;
		}

		// This is null for overlay markers, which then only show their info window.
		mCurrentGuide = mGuides.get(marker);

		LfyCatalogItem guide = mCurrentGuide;

		if (guide != null){
			// A path needs at least two points to draw a line.
			if (guide.getPath() != null && guide.getPath().size() > 1){
				List<Coordinate> path = guide.getPath();
				PolylineOptions route = new PolylineOptions().color(Color.RED).width(3f);

				LatLngBounds.Builder builder = new LatLngBounds.Builder();
				for (Coordinate coor : path) {
					route.add(Utils.toLatLng(coor));
					builder.include(Utils.toLatLng(coor));
				}

				if (mZoomInToGuide){
					animateToBound(builder.build());
				} else {
					mMap.animateCamera(CameraUpdateFactory.newLatLng(Utils.toLatLng(guide.getCoordinate())));
				}
				mTourRoute = mMap.addPolyline(route);
			} else {
				if (mZoomInToGuide){
					Coordinate coor = guide.getCoordinate();
					LatLngBounds.Builder builder = new LatLngBounds.Builder();
					// The four corners make a 0.1-degree square around the guide, for example
					// latitude 48.15 to 48.25 for 48.20.
					builder.include(new LatLng(coor.latitude - 0.05, coor.longitude - 0.05));
					builder.include(new LatLng(coor.latitude + 0.05, coor.longitude + 0.05));
					builder.include(new LatLng(coor.latitude + 0.05, coor.longitude - 0.05));
					builder.include(new LatLng(coor.latitude - 0.05, coor.longitude + 0.05));
					animateToBound(builder.build());
				} else {
					mMap.animateCamera(CameraUpdateFactory.newLatLng(Utils.toLatLng(guide.getCoordinate())));
				}
			}
		}

		// The content comes from getInfoContents below.
		marker.showInfoWindow();

		// With spoken feedback enabled, open the item directly instead of relying on the info window tap
		if (accessibilityManager != null && accessibilityManager.isEnabled()
				&& !accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_SPOKEN).isEmpty()){
			onInfoWindowClick(marker);
		}
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		// Returning true skips the map's default centring and info window, since the overload
		// handles both.
		onMarkerClick(marker, true);
		return true;
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		// Catalog pins are checked first, and any other marker is resolved through the overlay's
		// pin.
		if (mGuides.containsKey(marker)){
			LfyCatalogItem guide = mGuides.get(marker);
			((GuideMapCallback)getActivity()).openGuide(guide, this);
			// Resets the selection so the next tap on this pin selects it again instead of
			// reopening it.
			mCurrentGuide = null;
		} else {
			MapMarkerPin pin = mMapMarkers != null ? mMapMarkers.getPin(marker) : null;
			if (pin != null){
				((GuideMapCallback)getActivity()).openMarker(pin.getMapMarker(), this);
			}
		}
	}

	@Override
	public View getInfoWindow(Marker marker) {
		// Returning null keeps the default frame, with getInfoContents supplying the inner view.
		return null;
	}

	@Override
	public View getInfoContents(Marker marker) {
		// The overlay gets the first chance to render its own markers.
		View view = mMapMarkers != null ? mMapMarkers.getInfoWindow(marker) : null;

		if (view != null){
			return view;
		}

		// Fallback for catalog pins: the title with a right arrow, also set as the spoken
		// description.
		TextView text = new TextView(getActivity());
		text.setText(marker.getTitle());
		text.setGravity(Gravity.CENTER);

		text.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_small_right, 0);
		text.setCompoundDrawablePadding(10);

		text.setContentDescription(marker.getTitle());

		// Capped at 80% of screen width, for example 864 px on a 1080 px screen.
		text.setMaxWidth((int)(getResources().getDisplayMetrics().widthPixels * 0.8));

		return text;
	}

	/**
	 * The host activity must implement this, since onInfoWindowClick casts getActivity() to it.
	 */
	public interface GuideMapCallback {
		public void redeemCode(String code);
		public void openGuide(LfyCatalogItem item, GuideMapFrag fragment);
		public void openMarker(MapMarker marker, GuideMapFrag fragment);
	}
}
