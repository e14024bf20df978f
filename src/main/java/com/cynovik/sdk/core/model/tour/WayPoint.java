package com.cynovik.sdk.core.model.tour;

import com.cynovik.plist.util.PListDict;
import com.cynovik.sdk.core.Constants;

/**
 * A stop of the tour with its own content.
 */
public class WayPoint extends MappedLocation {
    public WayPoint(PListDict data, String guideId, String locale) {
        super(data, guideId, locale, Constants.PLIST_KEY_TITLE, Constants.PLIST_KEY_SUBTITLE, Constants.PLIST_KEY_AUDIO_URL);
    }
}
