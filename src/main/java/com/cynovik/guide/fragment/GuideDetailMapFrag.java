/*
 * Shows one catalog guide on a Google map. newInstance stores the guide id in the arguments, and
 * onAttach resolves it to a catalog item. Once the map is ready, a single pin is placed at the
 * guide's coordinate with its info window open. A guide with a path of two or more points also
 * gets a red polyline, and the camera is fitted to that path; otherwise the camera zooms on the
 * pin. Tapping the info window passes the guide to the host activity, and the map's listeners and
 * contents are cleared when the view is destroyed.
 */
package com.cynovik.guide.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.cynovik.guide.R;
import com.cynovik.guide.util.Utils;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.Coordinate;
import com.cynovik.sdk.core.model.LfyCatalogItem;

import java.util.List;

@SuppressWarnings("ResultOfMethodCallIgnored")
public class GuideDetailMapFrag extends SupportMapFragment implements GoogleMap.OnInfoWindowClickListener, GoogleMap.InfoWindowAdapter, OnMapReadyCallback {

    /**
     * Implemented by the host activity to react to taps on the pin's info window;
     * onInfoWindowClick checks for it with instanceof, so a host without it just ignores the tap.
     */
    public interface GuideDetailMapFragCallback {

        void onGuideMarkerClicked(LfyCatalogItem guide);
    }

    /**
     * Argument key for the guide id, written by newInstance and read back in onAttach.
     */
    static final String ARG_GUIDE = "guide";

    /**
     * Resolved in onAttach and cleared in onDetach; it stays null when the catalog has no guide
     * with the given id.
     */
    private LfyCatalogItem mGuide;
    private GoogleMap mMap;

    public static GuideDetailMapFrag newInstance(String guideId) {
        Bundle args = new Bundle();
        args.putString(ARG_GUIDE, guideId);

        GuideDetailMapFrag fragment = new GuideDetailMapFrag();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Relies on the arguments set by newInstance, since the guide id is read only from them.
        mGuide = LfyMaster.getInstance().getCatalogManager().findGuideById(getArguments().getString(ARG_GUIDE));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mGuide = null;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // With no guide, the map gets no marker, listeners or camera move, and mMap stays null, so
        // onDestroyView has nothing to clear.
        if (mGuide == null) {
            return;
        }

        mMap = googleMap;

        googleMap.getUiSettings().setTiltGesturesEnabled(false);
        googleMap.getUiSettings().setRotateGesturesEnabled(false);
        googleMap.getUiSettings().setCompassEnabled(false);
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        googleMap.setOnInfoWindowClickListener(this);
        googleMap.setInfoWindowAdapter(this);

        // Game guides get the game pin and every other guide gets the tour pin.
        int icon = mGuide.isGame() ? R.drawable.pin_game : R.drawable.pin_tour;
        // Anchor (0.5, 1) puts the bottom centre of the pin image on the coordinate, so the pin's
        // tip marks the location.
        MarkerOptions marker = new MarkerOptions()
                .icon(BitmapDescriptorFactory.fromResource(icon))
                .anchor(0.5f, 1)
                .draggable(false)
                .position(Utils.toLatLng(mGuide.getCoordinate()))
                .title(mGuide.getDefaultLocale().getTitle());
        // The info window opens at once, so the title and the arrow from getInfoContents show
        // without a tap on the marker.
        googleMap.addMarker(marker).showInfoWindow();

        // A single point gives no line and no useful bounds, so paths with fewer than two points
        // fall back to the fixed zoom on the pin.
        if (mGuide.getPath() != null && mGuide.getPath().size() > 1) {
            // draw guide path and auto center
            List<Coordinate> path = mGuide.getPath();
            PolylineOptions options = new PolylineOptions().color(Color.RED).width(3);
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (Coordinate coordinate : path) {
                options.add(Utils.toLatLng(coordinate));
                builder.include(Utils.toLatLng(coordinate));
            }

            // newLatLngBounds without a size needs the map view to be laid out already; while the
            // view is still unmeasured (width or height 0), the screen's pixel size is passed as
            // the map size instead. Both branches keep 120 px of padding around the path.
            CameraUpdate update = getView().getMeasuredWidth() == 0 || getView().getMeasuredHeight() == 0 ?
                    CameraUpdateFactory.newLatLngBounds(builder.build(), getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels, 120) :
                    CameraUpdateFactory.newLatLngBounds(builder.build(), 120);

            googleMap.addPolyline(options);
            googleMap.moveCamera(update);
        } else {
            // Center to the pin location
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(Utils.toLatLng(mGuide.getCoordinate()), 15f));
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The map is requested only once the view exists; onMapReady runs later with the GoogleMap
        // instance.
        getMapAsync(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // mMap is null here if the map never became ready or if no guide was found.
        if (mMap != null) {
            mMap.clear();
            mMap.setOnInfoWindowClickListener(null);
            mMap.setInfoWindowAdapter(null);
            mMap = null;
        }
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        if (getActivity() instanceof GuideDetailMapFragCallback) {
            ((GuideDetailMapFragCallback)getActivity()).onGuideMarkerClicked(mGuide);
        }
    }

    @Override
    public View getInfoContents(Marker marker) {
        // Keeps the default info window frame but replaces its content with the centred marker
        // title and a trailing arrow, spaced 10 px from the text, which hints that the window can
        // be tapped.
        TextView textView = new TextView(getActivity());
        textView.setText(marker.getTitle());
        textView.setGravity(Gravity.CENTER);
        textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_small_right, 0);
        textView.setCompoundDrawablePadding(10);
        return textView;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Returning null makes the map draw its default window frame and ask getInfoContents for
        // the content.
        return null;
    }
}
