package com.cynovik.guide.map;

import android.content.Context;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.cynovik.sdk.core.model.MapMarker;

/**
 * The map markers of the SDK's marker manager (points of interest and services) as pins.
 */
public class MapMarkerOverlay extends PopupOverlay<MapMarkerPin> {

    public MapMarkerOverlay(Context context, GoogleMap map) {
        super(context, map);
    }

    /**
     * Moves the camera to the marker's pin, at zoom 15 or closer, and opens its info window.
     * Returns that pin's map marker, or null when the marker has no pin here.
     */
    public Marker animateToMarker(MapMarker mapMarker) {
        for (int i = 0; i < size(); ++i) {
            MapMarkerPin pin = getOverlay(i);
            Marker marker = pin.getMarker();
            if (marker != null && pin.getMapMarker().getId() == mapMarker.getId()) {
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(),
                        Math.max(mMap.getCameraPosition().zoom, 15f)));
                marker.setVisible(true);
                marker.showInfoWindow();
                return marker;
            }
        }
        return null;
    }
}
