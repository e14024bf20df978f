/*
 * Marks a found treasure on the map with the found-treasure icon, anchored at its bottom centre
 * and titled with the treasure's title or "Treasure Location" when that is empty. It keeps the
 * treasure for callers and offers no popup view; it inherits equality rather than comparing
 * treasures.
 */
package com.cynovik.guide.map.tour;

import android.content.Context;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.cynovik.guide.R;
import com.cynovik.guide.map.PopupOverlay;
import com.cynovik.guide.util.Utils;
import com.cynovik.sdk.core.model.game.Treasure;

import org.apache.commons.lang3.StringUtils;

public class FoundTreasurePin extends PopupOverlay.PinWithPopup {
    private Treasure mTreasure;

    public FoundTreasurePin(Treasure treasure) {
        super(new MarkerOptions()
                .title(StringUtils.isEmpty(treasure.getTitle()) ? "Treasure Location" : treasure.getTitle())
                .icon(getIcon(treasure))
                .position(Utils.toLatLng(treasure.getLocation()))
                .anchor(0.5f, 1f));
        mTreasure = treasure;
    }

    private static BitmapDescriptor getIcon(Treasure treasure) {
        return BitmapDescriptorFactory
                .fromResource(R.drawable.pin_found_treasure);
    }

    public Treasure getTreasure() {
        return mTreasure;
    }

    @Override
    public View getPopupView(Context context, GoogleMap map) {
        // No popup view is built for found treasures.
        return null;
    }
}
