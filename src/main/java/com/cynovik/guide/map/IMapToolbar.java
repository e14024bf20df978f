package com.cynovik.guide.map;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.cynovik.sdk.core.model.Guide;

/**
 * The buttons layered over a TrackableMapFrag's map. Implementations need a public
 * (Activity, GoogleMap) constructor, since TrackableMapFrag builds them by reflection. The map's
 * marker, map-click and camera listeners go through the toolbar, which may act on them first.
 */
public interface IMapToolbar {

    interface OnLocateMeClickListener {
        void onLocateMeClick();
    }

    View getView();

    void setOnLocateMeClickListener(OnLocateMeClickListener listener);

    void setShowLocateMeButton(boolean show);

    void setTracking(boolean tracking);

    void setOnMarkerClickListener(GoogleMap.OnMarkerClickListener listener);

    void setOnMapClickListener(GoogleMap.OnMapClickListener listener);

    void setOnCameraChangeListener(GoogleMap.OnCameraChangeListener listener);

    void showDirectionsButton(Marker target, boolean show);

    void setGuide(Guide guide);

    void destroy();
}
