package com.cynovik.guide;

/**
 * The build's settings for this brand of the app.
 */
public final class BuildConfig {
    public static final Class<?> MENU_CLASS = com.cynovik.guide.fragments.NotificationMenuFrag.class;
    public static final boolean ENABLE_ROUTING = true;
    public static final boolean ENABLE_TRACK = true;
    public static final String CONTACT_PHONE = "+10000000000";
    public static final boolean ENABLE_DIRECTIONS = true;
    public static final boolean SHOW_FACEBOOK_SHARE = true;
    public static final boolean DEFAULT_NEARBY_SERVICES = false;
    public static final boolean SHOW_APP_REVIEW = true;
    public static final boolean DEFAULT_SHOW_MARKERS = true;
    public static final boolean USE_GRID_LAYOUT = false;
    public static final boolean ENABLE_PLAY_SOLO = true;
    public static final String INTRO_IMAGE = null;
    public static final boolean USE_NEW_GUIDE_DETAIL = true;
    public static final boolean CLOSE_TREASURE_AFTER_CHALLENGE = false;
    public static final boolean SHOW_NICK_NAME_DIALOG = true;
    public static final boolean IMMERSIVE_MODE = false;
    public static final boolean AUTO_SWITCH_BACK_FLOOR = true;
    public static final boolean RESTORE_INDOOR_PROGRESS = true;
    public static final boolean SAVE_INDOOR_AUDIO_PROGRESS = true;

    private BuildConfig() {
    }
}
