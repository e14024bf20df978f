// Stand-in for Play services maps' Marker: a pin kept by the stand-in GoogleMap with its own copy
// of the options it was added with, its tag and whether its info window is shown.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
    private final GoogleMap mMap;
    private final MarkerOptions mOptions;
    private Object mTag;

    public Marker(GoogleMap map, MarkerOptions options) {
        mMap = map;
        mOptions = options.copy();
    }

    /** The options as they stand now (setters below change them). */
    public MarkerOptions getOptions() {
        return mOptions;
    }

    public LatLng getPosition() {
        return mOptions.position;
    }

    public void setPosition(LatLng latLng) {
        mOptions.position = latLng;
    }

    public String getTitle() {
        return mOptions.title;
    }

    public String getSnippet() {
        return mOptions.snippet;
    }

    public void setIcon(BitmapDescriptor icon) {
        mOptions.icon = icon;
    }

    public boolean isVisible() {
        return mOptions.visible;
    }

    public void setVisible(boolean visible) {
        mOptions.visible = visible;
        if (!visible) hideInfoWindow();
    }

    public Object getTag() {
        return mTag;
    }

    public void setTag(Object tag) {
        mTag = tag;
    }

    public void showInfoWindow() {
        if (mOptions.visible) mMap.openInfoWindow(this);
    }

    public void hideInfoWindow() {
        if (isInfoWindowShown()) mMap.openInfoWindow(null);
    }

    public boolean isInfoWindowShown() {
        return mMap.getInfoWindowMarker() == this;
    }

    public void remove() {
        hideInfoWindow();
        mMap.getMarkers().remove(this);
    }
}
