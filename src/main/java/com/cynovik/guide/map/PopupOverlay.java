package com.cynovik.guide.map;

import android.content.Context;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * A set of pins on a GoogleMap. Each pin is added to the map as a marker, and the pin of a marker
 * supplies that marker's info window view.
 */
public class PopupOverlay<T extends PopupOverlay.PinWithPopup> {
    protected final Context mContext;
    protected final GoogleMap mMap;
    private final List<T> mOverlays = new ArrayList<>();

    /**
     * A pin: the options its marker is made from, and the marker once it is on a map.
     */
    public abstract static class PinWithPopup {
        private final MarkerOptions mMarkerOptions;
        private Marker mMarker;

        public PinWithPopup(MarkerOptions markerOptions) {
            mMarkerOptions = markerOptions;
        }

        /**
         * The info window view for the pin's marker, or null for the map's default window.
         */
        public abstract View getPopupView(Context context, GoogleMap map);

        /**
         * Changes the icon in the options and on the marker already on the map.
         */
        public void setIcon(BitmapDescriptor icon) {
            mMarkerOptions.icon(icon);
            if (mMarker != null) {
                mMarker.setIcon(icon);
            }
        }

        public void setMarker(Marker marker) {
            mMarker = marker;
        }

        public MarkerOptions getMarkerOptions() {
            return mMarkerOptions;
        }

        Marker getMarker() {
            return mMarker;
        }
    }

    public PopupOverlay(Context context, GoogleMap map) {
        mContext = context;
        mMap = map;
    }

    public void addOverlay(T pin) {
        pin.setMarker(mMap.addMarker(pin.getMarkerOptions()));
        mOverlays.add(pin);
    }

    /**
     * Takes every pin's marker off the map and forgets the pins.
     */
    public void clearOverlays() {
        for (T pin : mOverlays) {
            if (pin.getMarker() != null) {
                pin.getMarker().remove();
                pin.setMarker(null);
            }
        }
        mOverlays.clear();
    }

    /**
     * The pin shown by the marker, or null when the marker is not one of this overlay's.
     */
    public T getPin(Marker marker) {
        for (T pin : mOverlays) {
            if (marker.equals(pin.getMarker())) {
                return pin;
            }
        }
        return null;
    }

    public int size() {
        return mOverlays.size();
    }

    public T getOverlay(int index) {
        return mOverlays.get(index);
    }

    public void setVisible(boolean visible) {
        for (T pin : mOverlays) {
            if (pin.getMarker() != null) {
                pin.getMarker().setVisible(visible);
            }
        }
    }

    /**
     * The popup view of the marker's pin; null for a marker of another overlay.
     */
    public View getInfoWindow(Marker marker) {
        T pin = getPin(marker);
        return pin != null ? pin.getPopupView(mContext, mMap) : null;
    }
}
