/*
 * Shows one MapMarker taken from the intent, with its logo, a visit-page button that appears only
 * when the marker has a URL, and a content area. The content area holds either the marker's page
 * fragment (tag "page") or a nested map fragment (tag "map"). The page fragment is used when the
 * marker has an index page. The menu's info and map items swap these two by replacing the
 * fragment, and only the item leading to the hidden view stays visible. Up navigation depends on
 * whether the screen was opened from the map and on tablet landscape. The nested MarkerMapFrag
 * draws a single pin and calls switchToInfo when its info window is clicked.
 */
package com.cynovik.guide;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.cynovik.guide.fragment.MarkerPageFrag;
import com.cynovik.guide.manager.MarkerManager;
import com.cynovik.guide.map.MapMarkerPin;
import com.cynovik.guide.map.MapToolbar;
import com.cynovik.guide.util.Utils;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.MapMarker;

import org.apache.commons.lang3.StringUtils;

public class MarkerDetailActivity extends BaseNavUpActivity {
    private static final String TAG = "MarkerDetailActivity";

    public static final String FROM_MAP = "from_map";

    private MapMarker mMarker;
    private MenuItem mInfo;
    private MenuItem mMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The marker extra must be present, because it is dereferenced immediately for the title.
        mMarker = (MapMarker) getIntent().getSerializableExtra("com.cynovik.guide.extra.marker");

        setTitle(mMarker.getTitle());
        setContentView(R.layout.activity_marker_detail);

        // Visibility is set on the button's parent, so the whole surrounding container disappears
        // when the URL is null.
        View button = findViewById(R.id.visit_page);
        ((View) button.getParent()).setVisibility(mMarker.getUrl() != null
                                                  ? View.VISIBLE
                                                  : View.GONE);
        // The URL is trimmed before parsing so that surrounding whitespace does not end up in the
        // VIEW intent's URI.
        button.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW,
                                                                Uri.parse(StringUtils.trim(mMarker.getUrl())))));

        ImageView logo = findViewById(R.id.marker_icon);
        logo.setImageBitmap(MarkerManager.getMarkerLogo(mMarker, this));

        // The restored fragment keeps its "page" or "map" tag, which onCreateOptionsMenu checks to
        // decide which toggle to show.
        if (savedInstanceState == null) {
            if (mMarker.getIndexPage() != null) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.marker_content, MarkerPageFrag.newInstance(mMarker), "page");
                transaction.commit();
            } else {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.marker_content, MarkerMapFrag.newInstance(mMarker), "map");
                transaction.commit();
            }
        }

        LfyMaster.getInstance().getMarkerManager().checkUpdate();
    }

    @Override
    protected void navUpInternal() {
        // The flag is set by MapActivity.openMarker and defaults to false for every other caller.
        boolean fromMap = getIntent().getBooleanExtra(FROM_MAP, false);

        final boolean isTabletLandscape =
                GuideApp.sIsTablet && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // On a tablet in landscape, the declared parent receives one boolean extra: "map" when
        // opened from the map, otherwise "activities" for a POI category and "services" for any
        // other category. For example, a non-POI marker opened from a list sends "services".
        if (isTabletLandscape) {
            NavUtils.navigateUpTo(this,
                                  NavUtils.getParentActivityIntent(this)
                                          .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                          .putExtra(fromMap
                                                    ? "map"
                                                    : mMarker.getCategory().isPOI()
                                                      ? "activities"
                                                      : "services", true));
        } else {
            // Elsewhere, the concrete screen is started directly: MapActivity, or an
            // IconListActivity hosting PersonalActivities for POI markers or ServicesList for
            // other markers.
            Intent intent = fromMap
                            ? new Intent(this, MapActivity.class)
                            : IconListActivity.getIntent(this,
                                                         mMarker.getCategory().isPOI()
                                                         ? PersonalActivities.class
                                                         : ServicesList.class);
            // This activity finishes first, and the flags CLEAR_TOP plus SINGLE_TOP make Android
            // reuse a running instance of the target rather than stack a new one.
            finish();
            startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_guide_detail, menu);

        mInfo = menu.findItem(R.id.action_info);
        mMap = menu.findItem(R.id.action_map);
        // Without an index page only the map view exists, so both toggles are hidden. Otherwise
        // the toggle for the view currently shown is hidden.
        if (mMarker.getIndexPage() == null) {
            mInfo.setVisible(false);
            mMap.setVisible(false);
        } else {
            if (getSupportFragmentManager().findFragmentByTag("page") != null) {
                mInfo.setVisible(false);
            } else {
                mMap.setVisible(false);
            }
        }

        // The directions item is hidden unless the build flag enables it.
        if (!BuildConfig.ENABLE_DIRECTIONS) {
            menu.findItem(R.id.action_directions).setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_directions: {
                // Hands the marker's position, converted to a LatLng, to the external map
                // navigation.
                MapToolbar.navigateByGoogleMap(this, Utils.toLatLng(mMarker.getPosition()));
                return true;
            }
            case R.id.action_info: {
                switchToInfo();
                return true;
            }
            case R.id.action_map: {
                // mInfo and mMap are assigned in onCreateOptionsMenu, so the menu must exist
                // before either toggle path runs.
                mInfo.setVisible(true);
                mMap.setVisible(false);

                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                // replace is used instead of add so that marker_content only ever holds one
                // fragment, and its tag stays in step with the toggle states.
                transaction.replace(R.id.marker_content, MarkerMapFrag.newInstance(mMarker), "map");
                transaction.commit();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Ignored when the marker has no index page. The info-window click in MarkerMapFrag can reach
     * this even though no page exists.
     */
    private void switchToInfo() {
        if (mMarker.getIndexPage() != null) {
            mInfo.setVisible(false);
            mMap.setVisible(true);

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.marker_content, MarkerPageFrag.newInstance(mMarker), "page");
            transaction.commit();
        }
    }

    /**
     * Map view for a single marker. It reads the marker from its arguments, adds one pin once the
     * map is ready and frames the pin at a fixed zoom. The default info window frame is filled
     * from the pin's popup view.
     */
    public static class MarkerMapFrag extends SupportMapFragment
            implements GoogleMap.OnInfoWindowClickListener, GoogleMap.InfoWindowAdapter, OnMapReadyCallback {
        static final String ARG_MARKER = "guide";

        private MapMarkerPin mMarkerPin;
        private MapMarker mMarker;

        private GoogleMap mMap;

        public static MarkerMapFrag newInstance(MapMarker marker) {
            Bundle args = new Bundle();
            args.putSerializable(ARG_MARKER, marker);
            MarkerMapFrag frag = new MarkerMapFrag();
            frag.setArguments(args);
            return frag;
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);

            // The marker is read on attach and cleared on detach, so it is only available while
            // the fragment is attached.
            mMarker = (MapMarker) getArguments().getSerializable(ARG_MARKER);
        }

        @Override
        public void onDetach() {
            super.onDetach();
            mMarker = null;
        }

        @Override
        public void onMapReady(GoogleMap googleMap) {
            mMap = googleMap;
            // Tilt, rotation and the compass are turned off, which keeps the map flat and
            // north-up.
            mMap.getUiSettings().setTiltGesturesEnabled(false);
            mMap.getUiSettings().setRotateGesturesEnabled(false);
            mMap.getUiSettings().setCompassEnabled(false);
            mMap.setOnInfoWindowClickListener(this);
            mMap.setInfoWindowAdapter(this);

            // The pin is built with a popup view sized for this screen. The Marker returned by
            // addMarker is stored back into the pin so the pin can refer to it later.
            mMarkerPin = new MapMarkerPin(mMarker, createCommPopup(getActivity()));
            mMarkerPin.setMarker(mMap.addMarker(mMarkerPin.getMarkerOptions()));

            // Centres the camera on the marker at zoom 15 without animation.
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(Utils.toLatLng(mMarker.getPosition()),
                                                              15.0f));
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            // Requesting the map only after the view exists means onMapReady runs against a live
            // view.
            getMapAsync(this);
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();

            // The null check covers a view destroyed before onMapReady ran. Clearing the listeners
            // releases this fragment from the map.
            if (mMap != null) {
                mMap.clear();
                mMap.setOnInfoWindowClickListener(null);
                mMap.setInfoWindowAdapter(null);
                mMap = null;
            }
            mMarkerPin = null;
        }

        @Override
        public void onInfoWindowClick(Marker marker) {
            // The cast assumes the host is always MarkerDetailActivity.
            MarkerDetailActivity activity = (MarkerDetailActivity) getActivity();
            //noinspection ConstantConditions
            activity.switchToInfo();
        }

        @Override
        public View getInfoWindow(Marker marker) {
            // Returning null here makes the Maps SDK keep its default window frame and fill it
            // from getInfoContents.
            return null;
        }

        @Override
        public View getInfoContents(Marker marker) {
            return mMarkerPin.getPopupView(getActivity(), mMap);
        }

        @SuppressLint("InflateParams")
        private static View createCommPopup(Context context) {
            View popup = View.inflate(context, R.layout.map_marker_popup, null);

            TextView text = popup.findViewById(R.id.comm_title);
            // Both text lines are capped at 75% of the screen width, so a 1080 px wide screen
            // gives a maximum of 810 px.
            text.setMaxWidth((int) (context.getResources().getDisplayMetrics().widthPixels * 0.75f));

            text = popup.findViewById(R.id.comm_subtitle);
            text.setMaxWidth((int) (context.getResources().getDisplayMetrics().widthPixels * 0.75f));
            return popup;
        }
    }
}
