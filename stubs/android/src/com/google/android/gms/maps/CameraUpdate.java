// Stand-in for Play services maps' CameraUpdate: a camera move, worked out against the map view
// when the map applies it.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    interface Move {
        CameraPosition apply(CameraPosition from, View mapView);
    }

    final LatLngBounds bounds;
    final Move move;

    CameraUpdate(LatLngBounds bounds, Move move) {
        this.bounds = bounds;
        this.move = move;
    }
}
