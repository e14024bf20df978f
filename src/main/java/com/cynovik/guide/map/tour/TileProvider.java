package com.cynovik.guide.map.tour;

import android.content.Context;

/**
 * A tile source for a tour's offline map, with the zoom range it covers.
 */
public interface TileProvider extends com.google.android.gms.maps.model.TileProvider {
    int getMinimumZoom();

    int getMaximumZoom();

    /**
     * The zoom the map opens at on this screen.
     */
    float getDefaultZoom(Context context);

    /**
     * False when the guide has no map for this provider.
     */
    boolean isAvailable();
}
