package com.cynovik.sdk.core.model.tour;

import com.cynovik.plist.util.PListArray;
import com.cynovik.plist.util.PListDict;
import com.cynovik.sdk.core.model.Guide;
import com.cynovik.sdk.core.util.LfyResource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * An outdoor audio tour read from its guide plist: the Guide keys plus "locations" (array of
 * location dicts, see MappedLocation), in tour order.
 */
public class Tour extends Guide {
    private static final String PLIST_KEY_LOCATIONS = "locations";

    private final String mId;
    private final String mLocale;
    private final List<MappedLocation> mLocations = new ArrayList<>();

    public Tour(PListDict tour, String id, String locale) {
        super(tour);
        mId = id;
        mLocale = locale;
        PListArray locations = tour.getConfigurationArray(PLIST_KEY_LOCATIONS);
        for (int i = 0; locations != null && i < locations.size(); i++) {
            mLocations.add(MappedLocation.fromPList((PListDict) locations.get(i), id, locale));
        }
    }

    /**
     * The downloaded tour "&lt;id&gt;_&lt;locale&gt;.plist" in its guide folder, or null when it is
     * missing or unreadable.
     */
    public static Tour load(String id, String locale) {
        PListDict dict = LfyResource.getGuideDict(id, locale);
        return dict == null ? null : new Tour(dict, id, locale);
    }

    public String getId() {
        return mId;
    }

    public String getLocale() {
        return mLocale;
    }

    public List<MappedLocation> getLocations() {
        return mLocations;
    }

    @Override
    protected File getGuideRoot() {
        return new File(LfyResource.getIndoorRootFolder(mId, mLocale));
    }
}
