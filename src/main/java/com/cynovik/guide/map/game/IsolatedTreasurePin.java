/*
 * Places a treasure on the map as a marker with the find-treasure icon, anchored at its bottom
 * centre, and titled with the treasure's title or "Treasure Location" when that is empty. Equality
 * and hashing delegate to the wrapped treasure, so two pins for equal treasures count as the same
 * pin.
 */
package com.cynovik.guide.map.game;

import android.content.Context;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.cynovik.guide.R;
import com.cynovik.guide.map.PopupOverlay;
import com.cynovik.guide.util.Utils;
import com.cynovik.sdk.core.model.game.Treasure;

import org.apache.commons.lang3.StringUtils;

public class IsolatedTreasurePin extends PopupOverlay.PinWithPopup {
    private Treasure mTreasure;

    public IsolatedTreasurePin(Treasure treasure) {
        super(new MarkerOptions()
                .title(StringUtils.isEmpty(treasure.getTitle()) ? "Treasure Location" : treasure.getTitle())
                .icon(BitmapDescriptorFactory
                        .fromResource(R.drawable.pin_find_treasure))
                .position(Utils.toLatLng(treasure.getLocation()))
                .anchor(0.5f, 1f));
        mTreasure = treasure;
    }

    public Treasure getTreasure() {
        return mTreasure;
    }

    @Override
    public boolean equals(Object o) {
        // Only another IsolatedTreasurePin can be equal, so a FoundTreasurePin for the same
        // treasure never matches.
        return o instanceof IsolatedTreasurePin && mTreasure.equals(((IsolatedTreasurePin) o).getTreasure());
    }

    @Override
    public int hashCode() {
        return mTreasure.hashCode();
    }

    @Override
    public View getPopupView(Context context, GoogleMap map) {
        // No popup view is built for this pin.
        return null;
    }
}
