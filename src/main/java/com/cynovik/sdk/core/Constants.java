/*
 * Collects the compile-time constants shared across the SDK: preference keys for stored revisions,
 * two category numbers, the key names used to read and write plist dictionaries, server status
 * strings, and the field names of content entries. Every member is a static final String or int
 * initialised with a literal, so the Java compiler inlines its value into callers, and a changed
 * value reaches only code recompiled against it.
 */
package com.cynovik.sdk.core;

public final class Constants {
    /**
     * This key is camel case and the blog key below is snake case, so a stored value is found only
     * under its exact spelling.
     */
    public static final String PREF_CATALOG_REVISION = "CatalogRevision";
    public static final String PREF_BLOG_REVISION = "blog_revision";

    /**
     * The two category values are negative and distinct: -1 for tours and -2 for games. They must
     * stay different, or the two kinds could not be told apart wherever a category is compared
     * against them.
     */
    public static final int TOUR_CATEGORY = -1;
    public static final int GAME_CATEGORY = -2;

    // keys for plist
    public static final String PLIST_KEY_ID = "id";
    public static final String PLIST_KEY_CATEGORY = "category";
    public static final String PLIST_KEY_TYPE = "type";
    public static final String PLIST_KEY_NAME = "name";
    public static final String PLIST_KEY_TITLE = "title";
    /**
     * DownloadManager writes this same spelling as a literal "game_id" request parameter for
     * offline games, not through this constant, so renaming the key here leaves that request
     * unchanged.
     */
    public static final String PLIST_KEY_GAME_ID = "game_id";
    public static final String PLIST_KEY_SUBTITLE = "subtitle";
    public static final String PLIST_KEY_DESCRIPTION = "description";
    public static final String PLIST_KEY_LOGIN_DISCLAIMER = "login_disclaimer";
    public static final String PLIST_KEY_REVISION = "revision";
    /**
     * DownloadManager keeps a downloaded item's checksum in preferences under its own literal
     * "checksum_" prefix, which is separate from this plist key.
     */
    public static final String PLIST_KEY_CHECKSUM = "checksum";
    public static final String PLIST_KEY_PRICE = "price";
    public static final String PLIST_KEY_IS_FREE = "is_free";
    public static final String PLIST_KEY_CURRENCY = "currency";
    public static final String PLIST_KEY_IMAGE_FILE_PATH = "image_file_path";
    public static final String PLIST_KEY_SHOW_ON_TOP = "show_on_top";
    public static final String PLIST_KEY_IS_POI = "is_poi";
    public static final String PLIST_KEY_TEST_CODE = "test_code";
    /**
     * The constant name mentions a tour, but the key it addresses is just "route".
     */
    public static final String PLIST_KEY_TOUR_ROUTE = "route";
    public static final String PLIST_KEY_SHOW_IN_CATALOG = "show_in_catalog";
    public static final String PLIST_KEY_URL = "url";
    public static final String PLIST_KEY_ACTIVATION_RADIUS = "activation_radius";
    public static final String PLIST_KEY_LOCATION_NAME = "location_name";
    public static final String PLIST_KEY_PARENT = "parent";
    public static final String PLIST_KEY_PRODUCT_ID = "product_id";
    public static final String PLIST_KEY_ORIGINAL_PRODUCT_ID = "original_product_id";
    /**
     * DownloadManager also sends "language_code" as a literal in outdoor-game and audio requests,
     * so that wire parameter does not follow this constant.
     */
    public static final String PLIST_KEY_LANGUAGE_CODE = "language_code";
    public static final String PLIST_KEY_DOWNLOAD_SIZES = "download_sizes";
    public static final String PLIST_KEY_LOCALE_GAME = "locale_game";
    public static final String PLIST_KEY_IMAGE = "image";
    public static final String PLIST_KEY_THUMB_IMAGE = "thumb_image";
    public static final String PLIST_KEY_CUSTOM_IMAGE = "custom_image";
    public static final String PLIST_KEY_WEIGHT = "weight";
    public static final String PLIST_KEY_AUDIO_URL = "audio_url";
    public static final String PLIST_KEY_LATITUDE = "latitude";
    public static final String PLIST_KEY_LONGITUDE = "longitude";
    public static final String PLIST_KEY_POINT = "point";
    public static final String PLIST_KEY_SPONSORS = "sponsors";
    public static final String PLIST_KEY_WAYPOINT_COUNT = "waypoint_count";

    public static final String PLIST_KEY_LOCALES = "locales";
    public static final String PLIST_KEY_IMAGE_WIDTH = "image_width";
    public static final String PLIST_KEY_IMAGE_HEIGHT = "image_height";
    public static final String PLIST_KEY_FULL_WIDTH = "full_width";
    public static final String PLIST_KEY_INDEX_PAGE = "index_page";
    public static final String PLIST_KEY_CLUE_AUDIO = "clue_audio";
    public static final String PLIST_KEY_CLUE_TITLE = "clue_title";
    public static final String PLIST_KEY_CLUE_SUBTITLE = "clue_subtitle";

    public static final String PLIST_KEY_GAME_STATUS = "game_status";
    public static final String PLIST_KEY_STATUS_CODE = "status_code";
    public static final String PLIST_KEY_PLAYING_SOLO = "playing_solo";
    public static final String PLIST_KEY_IS_ORGANIZER = "is_organizer";
    public static final String PLIST_KEY_START_TIME = "start_time";
    /**
     * The key is "has_finished" rather than the "finished" the constant name suggests, so search
     * data by this value, not by the name.
     */
    public static final String PLIST_KEY_FINISHED = "has_finished";
    public static final String PLIST_KEY_JOINED_TEAMS = "joined_teams";
    public static final String PLIST_KEY_PLAYER_ID = "player_id";
    public static final String PLIST_KEY_TEAM_SCORE = "team_score";
    public static final String PLIST_KEY_SCORE_ADJUSTMENT = "score_adjustment";

    public static final String PLIST_KEY_UNIQUE_NAME = "unique_name";

    public static final String PLIST_KEY_TO_NODE = "to_node";
    public static final String PLIST_KEY_FROM_NODE = "from_node";
    public static final String PLIST_KEY_DIRECTION = "direction";
    public static final String PLIST_KEY_EDGE_TYPE = "edge_type";

    public static final String PLIST_KEY_RADIUS = "radius";
    public static final String PLIST_KEY_SCORE = "score";

    public static final String PLIST_KEY_DISPLAY_TYPE = "display_type";
    /**
     * From here to STATUS_CODE_INVALID_CODE the constants are status values rather than key names,
     * spelled in upper case with underscores. The key they are read from is PLIST_KEY_STATUS_CODE.
     */
    public static final String STATUS_CODE_REJOIN_GAME = "REJOIN_GAME";
    public static final String STATUS_CODE_FINISHED = "FINISHED";
    public static final String STATUS_CODE_NOT_STARTED = "NOT_STARTED";
    public static final String STATUS_CODE_WAIT_GAME = "WAIT_GAME";
    public static final String STATUS_CODE_ONGOING = "ONGOING";
    public static final String STATUS_CODE_SUCCESS = "SUCCESS";
    public static final String STATUS_CODE_INVALID_CODE = "INVALID_CODE";

    public static final String PLIST_KEY_TIME_PENALTY = "time_penalty";
    public static final String PLIST_KEY_GAME_DURATION = "game_duration";
    public static final String PLIST_KEY_CHALLENGES_COUNT = "challenges_count";
    public static final String PLIST_KEY_OFFLINE = "offline";
    public static final String PLIST_KEY_NEEDS_LOGIN = "needs_login";

    /**
     * NAME_ID, NAME_TITLE, NAME_DESCRIPTION and NAME_SCORE hold the same strings as PLIST_KEY_ID,
     * PLIST_KEY_TITLE, PLIST_KEY_DESCRIPTION and PLIST_KEY_SCORE. They are still separate
     * constants, so editing one member of a pair does not change the other.
     */
    public static final String NAME_ID = "id";
    public static final String NAME_TITLE = "title";
    public static final String NAME_DESCRIPTION = "description";
    public static final String NAME_AUDIO = "audio";
    public static final String NAME_RELATED_BEACONS = "related_beacons";
    public static final String NAME_CHALLENGES = "challenges";
    public static final String NAME_SCORE = "score";
    public static final String NAME_LOCKED = "locked";
    public static final String NAME_AUTO_PLAY_AUDIO = "auto_play_audio";
    public static final String NAME_ACTIVE_IMAGE = "active_image";
    /**
     * The three image-area names end in "_image_area", but NAME_ACTIVATION_AREA is plain
     * "activation_area", and NAME_ACTIVE_AREA's value does not follow its constant name.
     */
    public static final String NAME_ACTIVE_AREA = "active_image_area";
    public static final String NAME_ACTIVATION_AREA = "activation_area";
    public static final String NAME_INACTIVE_IMAGE = "inactive_image";
    public static final String NAME_INACTIVE_AREA = "inactive_image_area";
    public static final String NAME_COMPLETED_IMAGE = "completed_image";
    public static final String NAME_COMPLETED_AREA = "completed_image_area";
    public static final String NAME_AR_ASSET = "ar_asset";
    public static final String NAME_AR_ASSET_SCALE = "ar_asset_scale";
    public static final String NAME_AUTO_POPUP_CONTENT = "auto_popup_content";

    public static final String NAME_GAME_OVER_TITLE = "game_over_title";
    public static final String NAME_GAME_OVER_SUBTITLE = "game_over_subtitle";

    public static final String NAME_PAGE = "page";
}
