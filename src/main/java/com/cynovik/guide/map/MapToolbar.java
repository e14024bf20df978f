/*
 * Builds the toolbar view and hooks itself into the map's marker and map-click listeners in the
 * constructor. Listeners set later only receive events that have already passed through the
 * toolbar. The directions target comes from a tapped marker, or else from the guide's start, and
 * updateDirectionsButton applies that fallback and the build flag each time either one changes.
 * destroy unhooks the map so the toolbar stops acting on it.
 */
package com.cynovik.guide.map;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.cynovik.guide.BuildConfig;
import com.cynovik.guide.R;
import com.cynovik.guide.util.Utils;
import com.cynovik.sdk.core.model.Coordinate;
import com.cynovik.sdk.core.model.Guide;

/**
 * The default map toolbar: a locate-me button (selected while tracking) and a directions button.
 * It takes the map's marker and map-click listeners: a tapped marker becomes the directions
 * target, a tap on the map drops it, and both are then handed on to the listeners set here.
 * Without a marker the target is the start of the guide's route, if a guide was set.
 */
public class MapToolbar implements IMapToolbar {
    private final Activity mActivity;
    /**
     * Not final because destroy clears it; after that, setOnCameraChangeListener does nothing.
     */
    private GoogleMap mMap;
    private final View mView;
    private final View mBtnLocateMe;
    private final View mBtnDirections;

    private OnLocateMeClickListener mLocateMeClickListener;
    private GoogleMap.OnMarkerClickListener mMarkerClickListener;
    private GoogleMap.OnMapClickListener mMapClickListener;
    /**
     * Destination of the directions button: a tapped marker's position, or else the guide's start.
     */
    private LatLng mTarget;
    private LatLng mGuideStart;

    public MapToolbar(Activity activity, GoogleMap map) {
        mActivity = activity;
        mMap = map;
        // With a null parent the root layout's XML params are not applied, so explicit params are
        // set next.
        mView = LayoutInflater.from(activity).inflate(R.layout.map_toolbar, null);
        // TrackableMapFrag copies these params before it sets gravity and margins.
        mView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mBtnLocateMe = mView.findViewById(R.id.btn_locate_me);
        mBtnDirections = mView.findViewById(R.id.btn_directions);
        mBtnLocateMe.setOnClickListener(v -> {
            if (mLocateMeClickListener != null) {
                mLocateMeClickListener.onLocateMeClick();
            }
        });
        mBtnDirections.setOnClickListener(v -> {
            if (mTarget != null) {
                navigateByGoogleMap(mActivity, mTarget);
            }
        });
        // The target is updated before the outer listener runs. Returning false when no listener
        // is set lets the map do its default marker handling.
        map.setOnMarkerClickListener(marker -> {
            showDirectionsButton(marker, true);
            return mMarkerClickListener != null && mMarkerClickListener.onMarkerClick(marker);
        });
        map.setOnMapClickListener(latLng -> {
            // Clearing the marker target lets updateDirectionsButton fall back to the guide start,
            // so the button stays visible when a guide with a route is set.
            showDirectionsButton(null, false);
            if (mMapClickListener != null) {
                mMapClickListener.onMapClick(latLng);
            }
        });
        updateDirectionsButton();
    }

    /**
     * Opens turn-by-turn directions to the destination in an external maps app, or in the
     * browser when no maps app handles the navigation intent.
     */
    public static void navigateByGoogleMap(Context context, LatLng destination) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("google.navigation:q=" + destination.latitude + "," + destination.longitude));
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/maps/dir/?api=1&destination="
                    + destination.latitude + "," + destination.longitude));
        }
        // Starting an activity from a non-Activity context requires NEW_TASK, or startActivity
        // throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    public View getView() {
        return mView;
    }

    @Override
    public void setOnLocateMeClickListener(OnLocateMeClickListener listener) {
        mLocateMeClickListener = listener;
    }

    @Override
    public void setShowLocateMeButton(boolean show) {
        mBtnLocateMe.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setTracking(boolean tracking) {
        mBtnLocateMe.setSelected(tracking);
    }

    @Override
    public void setOnMarkerClickListener(GoogleMap.OnMarkerClickListener listener) {
        mMarkerClickListener = listener;
    }

    @Override
    public void setOnMapClickListener(GoogleMap.OnMapClickListener listener) {
        mMapClickListener = listener;
    }

    @Override
    public void setOnCameraChangeListener(GoogleMap.OnCameraChangeListener listener) {
        if (mMap != null) {
            mMap.setOnCameraChangeListener(listener);
        }
    }

    @Override
    public void showDirectionsButton(Marker target, boolean show) {
        // The position is copied when the marker is tapped, so later moves of that marker do not
        // change the target.
        mTarget = show && target != null ? target.getPosition() : null;
        updateDirectionsButton();
    }

    @Override
    public void setGuide(Guide guide) {
        Coordinate[] path = guide != null ? guide.getTourPath() : null;
        // The route's first coordinate is the start; a missing guide, a missing path or an empty
        // path leaves no start.
        mGuideStart = path != null && path.length > 0 ? Utils.toLatLng(path[0]) : null;
        updateDirectionsButton();
    }

    @Override
    public void destroy() {
        // Removes the two map listeners the constructor installed, so later taps no longer reach
        // this toolbar or its listeners.
        if (mMap != null) {
            mMap.setOnMarkerClickListener(null);
            mMap.setOnMapClickListener(null);
            mMap = null;
        }
        mLocateMeClickListener = null;
        mMarkerClickListener = null;
        mMapClickListener = null;
    }

    private void updateDirectionsButton() {
        if (mTarget == null) {
            // The fallback is stored in mTarget, so the directions button then navigates to the
            // guide's start.
            mTarget = mGuideStart;
        }
        // Shown only when the build enables directions and a target exists.
        mBtnDirections.setVisibility(BuildConfig.ENABLE_DIRECTIONS && mTarget != null ? View.VISIBLE : View.GONE);
    }
}
