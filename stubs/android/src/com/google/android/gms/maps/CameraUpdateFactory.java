// Stand-in for Play services maps' CameraUpdateFactory: bounds are fitted with Web Mercator as
// Google Maps does (zoom 2 to 21).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(null, (from, view) -> new CameraPosition(latLng, zoom));
    }

    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate(null, (from, view) -> new CameraPosition(latLng, from.zoom));
    }

    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate(null, (from, view) -> new CameraPosition(from.target, zoom));
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(bounds, (from, view) -> {
            if (view.getWidth() == 0 || view.getHeight() == 0) {
                throw new IllegalStateException("Map size can't be 0: the map view has not been laid out yet");
            }
            return fit(bounds, view.getWidth(), view.getHeight(), padding, view.getResources().getDisplayMetrics().density);
        });
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        return new CameraUpdate(bounds, (from, view) ->
                fit(bounds, width, height, padding, view.getResources().getDisplayMetrics().density));
    }

    private static CameraPosition fit(LatLngBounds bounds, int width, int height, int padding, float density) {
        double west = Projection.x(bounds.southwest), east = Projection.x(bounds.northeast);
        double north = Projection.y(bounds.northeast), south = Projection.y(bounds.southwest);
        // Bounds across the 180th meridian give a negative span here, so the log is NaN and the
        // zoom falls back to 2; Google Maps fits such bounds across the meridian.
        double zoom = Math.log(Math.min((width - 2.0 * padding) / ((east - west) * 256 * density),
                (height - 2.0 * padding) / ((south - north) * 256 * density))) / Math.log(2);
        zoom = zoom >= 2 ? Math.min(21, zoom) : 2;
        LatLng center = new LatLng(Projection.latitude((north + south) / 2), (west + east) / 2 * 360 - 180);
        return new CameraPosition(center, (float) zoom);
    }
}
