/*
 * Holds app-wide constants. The flag map is filled once when the class loads, and the class cannot
 * be instantiated.
 */
package com.cynovik.guide;

import java.util.HashMap;
import java.util.Map;

public final class Constants {
    /** Flag drawables by language code. */
    public static final Map<String, Integer> FLAG_IMAGES = new HashMap<>();

    static {
        FLAG_IMAGES.put("en", R.drawable.en);
        FLAG_IMAGES.put("de", R.drawable.de);
    }

    private Constants() {
    }
}
