/*
 * Reads a tour or trail definition from a plist dictionary in the constructor: texts, locale,
 * display flags, the map source and the route. The map is either a custom image, with a pixel size
 * and two corner coordinates, or an OSM file, and isOSM tells which one was chosen. Subclasses
 * supply getGuideRoot, and getAudio and getTourMapUrl resolve their relative paths against it on
 * every call.
 */
package com.cynovik.sdk.core.model;

import com.cynovik.plist.util.PListDict;
import com.cynovik.plist.util.PListString;
import com.cynovik.sdk.core.util.PListUtils;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

/**
 * Defines the route and map for a tour or trail.
 *
 */
public abstract class Guide {
    private static final String TAG = Guide.class.getSimpleName();

    private static final String NAME_PLAY_INTRO_AUDIO_IN_TOUR = "play_intro_audio_in_tour";

    private static final String PLIST_KEY_TITLE = "title";
    private static final String PLIST_KEY_SUBTITLE = "subtitle";
    private static final String PLIST_KEY_AUDIO = "audio";
    private static final String PLIST_KEY_LOCALE_CODE = "language_code";
    private static final String PLIST_KEY_TOUR_MAP_URL = "map_url";
    private static final String PLIST_KEY_TOUR_MAP_SIZE = "map_resolution";
    private static final String PLIST_KEY_TOUR_MAP_TOPLEFT = "map_top_left_coordinate";
    private static final String PLIST_KEY_TOUR_MAP_BOTTOMRIGHT = "map_bottom_right_coordinate";
    private static final String PLIST_KEY_TOUR_ROUTE = "route";
    // osm
    private static final String PLIST_KEY_OSM_FILE = "osm_file";

    //custom map
    private static final String PLIST_KEY_CUSTOM_MAP = "custom_map";

    // map marker
    private static final String PLIST_KEY_SHOW_MAP_MARKER = "show_map_marker";

    private String mTitle;
    private String mSubtitle;

    private String mAudio;
    private String mLocaleCode;

    /**
     * Holds "/android-" plus map_url for a custom map, or the raw osm_file value, or null when
     * neither is present.
     */
    private final String mTourMapUrl;

    private int mTourMapWidth;
    private int mTourMapHeight;
    private Coordinate mTourMapTopLeftPosition;
    private Coordinate mTourMapBottomRightPosition;

    /**
     * Stays null when route is absent or blank.
     */
    private Coordinate[] mTourPath;
    /**
     * Becomes true whenever custom_map is missing, even if osm_file is missing too.
     */
    private boolean mIsOSM = false;

    private boolean mShowMapMarker;
    private boolean mPlayIntroAudioInTour;

    public Guide(final PListDict game) {
        mTitle = PListUtils.getStringOrNull(game, PLIST_KEY_TITLE);
        mSubtitle = PListUtils.getStringOrNull(game, PLIST_KEY_SUBTITLE);
        mAudio = PListUtils.getStringOrNull(game, PLIST_KEY_AUDIO);

        mLocaleCode = PListUtils.getStringOrNull(game, PLIST_KEY_LOCALE_CODE);

        // Both flags default to true when their key is absent.
        mShowMapMarker = PListUtils.getBooleanWithDefault(game, PLIST_KEY_SHOW_MAP_MARKER, true);

        mPlayIntroAudioInTour = PListUtils.getBooleanWithDefault(game, NAME_PLAY_INTRO_AUDIO_IN_TOUR, true);

        //custom map
        if (null != game.getConfigurationObject(PLIST_KEY_CUSTOM_MAP)) {
            final PListDict customMap = ((PListDict) game.getConfigurationObject(PLIST_KEY_CUSTOM_MAP));
            // Example: a map_url of "map.png" is stored as "/android-map.png", and getTourMapUrl
            // then resolves it to <root>/android-map.png through new File(root, child).
            mTourMapUrl = "/android-" + customMap.getConfiguration(PLIST_KEY_TOUR_MAP_URL).getValue();
            initMapSize(customMap.getConfiguration(PLIST_KEY_TOUR_MAP_SIZE).getValue());
            mTourMapTopLeftPosition = getPoint(customMap.getConfiguration(PLIST_KEY_TOUR_MAP_TOPLEFT).getValue());
            mTourMapBottomRightPosition = getPoint(customMap.getConfiguration(PLIST_KEY_TOUR_MAP_BOTTOMRIGHT).getValue());
        } else {//osm
            PListString osmFile = game.getConfiguration(PLIST_KEY_OSM_FILE);
            mTourMapUrl = null != osmFile ? osmFile.getValue() : null;
            mIsOSM = true;
        }

        PListString route = game.getConfiguration(PLIST_KEY_TOUR_ROUTE);
        if (null != route && StringUtils.isNotBlank(route.getValue())) {
            // Coordinates are separated by single spaces, and each token goes to the
            // Coordinate(String) constructor. Two spaces in a row produce an empty token that is
            // passed on as well.
            String[] coordinates = route.getValue().split(" ");
            final int N = coordinates.length;
            this.mTourPath = new Coordinate[N];
            for (int i = 0; i < N; ++i) {
                mTourPath[i] = new Coordinate(coordinates[i]);
            }
        }
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSubtitle() {
        return mSubtitle;
    }

    /**
     * Returns null when no audio name was given. Otherwise it returns a File under the guide root;
     * whether that file exists is not checked.
     */
    public File getAudio() {
        File result;
        if (StringUtils.isNotEmpty(mAudio)) {
            result = new File(getGuideRoot(), mAudio);
        } else {
            result = null;
        }
        return result;
    }

    public String getLocaleCode() {
        return mLocaleCode;
    }

    /**
     * Returns null for an empty or null URL, for example an OSM guide without osm_file. Otherwise
     * it returns the absolute path under getGuideRoot.
     */
    public String getTourMapUrl() {
        return StringUtils.isNotEmpty(mTourMapUrl) ? new File(getGuideRoot(), mTourMapUrl).getAbsolutePath() : null;
    }

    public boolean isOSM() {
        return mIsOSM;
    }

    public int getTourMapWidth() {
        return mTourMapWidth;
    }

    /**
     * These setters overwrite the size parsed from map_resolution.
     */
    public void setTourMapWidth(int tourMapWidth) {
        this.mTourMapWidth = tourMapWidth;
    }

    public int getTourMapHeight() {
        return mTourMapHeight;
    }

    public void setTourMapHeight(int tourMapHeight) {
        this.mTourMapHeight = tourMapHeight;
    }

    public Coordinate getTourMapTopLeftPosition() {
        return mTourMapTopLeftPosition;
    }

    public Coordinate getTourMapBottomRightPosition() {
        return mTourMapBottomRightPosition;
    }

    public boolean isShowMapMarker() {
        return mShowMapMarker;
    }

    public boolean isPlayIntroAudioInTour() {
        return mPlayIntroAudioInTour;
    }

    /**
     * Spaces are removed, then the value is split on commas, so "1024, 768" gives width 1024 and
     * height 768. A value with no comma throws ArrayIndexOutOfBoundsException, and a non-integer
     * part throws NumberFormatException.
     */
    private void initMapSize(String value) {
        final String[] parts = value.replace(" ", "").split(",");
        mTourMapWidth = Integer.parseInt(parts[0]);
        mTourMapHeight = Integer.parseInt(parts[1]);
    }

    /**
     * Same parsing as initMapSize but with doubles: "52.5, 13.4" becomes new Coordinate(52.5,
     * 13.4), first value first.
     */
    private static Coordinate getPoint(String value) {
        final String[] parts = value.replace(" ", "").split(",");
        return new Coordinate(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]));
    }

    /**
     * The directory used to resolve audio and map paths. It is queried lazily by the getters, not
     * in the constructor.
     */
    protected abstract File getGuideRoot();

    /**
     * Returns the internal array itself, or null when there is no route.
     */
    public Coordinate[] getTourPath() {
        return mTourPath;
    }
}
