// Stand-in for Play services maps' TileOverlay: a tile layer kept by the stand-in GoogleMap.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class TileOverlay {
    private final GoogleMap mMap;
    private final TileProvider mProvider;

    public TileOverlay(GoogleMap map, TileOverlayOptions options) {
        mMap = map;
        mProvider = options.tileProvider;
    }

    public TileProvider getTileProvider() {
        return mProvider;
    }

    public void remove() {
        mMap.getTileOverlays().remove(this);
    }
}
