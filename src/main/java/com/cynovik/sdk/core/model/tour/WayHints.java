package com.cynovik.sdk.core.model.tour;

import com.cynovik.plist.util.PListDict;
import com.cynovik.sdk.core.Constants;

/**
 * A hint on the way to the next stop: its texts and audio come from clue_title, clue_subtitle and
 * clue_audio.
 */
public class WayHints extends MappedLocation {
    public WayHints(PListDict data, String guideId, String locale) {
        super(data, guideId, locale, Constants.PLIST_KEY_CLUE_TITLE, Constants.PLIST_KEY_CLUE_SUBTITLE, Constants.PLIST_KEY_CLUE_AUDIO);
    }
}
