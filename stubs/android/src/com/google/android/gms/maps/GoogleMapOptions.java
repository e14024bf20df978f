// Stand-in for Play services maps' GoogleMapOptions: layouts here declare no map attributes, so
// the options read from them carry nothing.
package com.google.android.gms.maps;

import android.content.Context;
import android.util.AttributeSet;

public final class GoogleMapOptions {
    public static GoogleMapOptions createFromAttributes(Context context, AttributeSet attrs) {
        return attrs == null ? null : new GoogleMapOptions();
    }
}
