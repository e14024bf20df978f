package com.cynovik.museum.navigation;

/**
 * Settings of the NTT haptic navigation bridge. The accessors (ConfigActivity) and the fields
 * (NttNavigationCallback) are the same storage.
 */
public final class NttSettings {
    /** UDP port of the bridge on the local host. */
    public static int sNttPort = 5100;
    /** Guide relative to the device's own direction, without a heading source. */
    public static boolean sAutoDirMode = false;
    /** 1 continuous vibration, 2 intermittent vibration, 3 sinusoidal amplitude modulation. */
    public static int sStimPattern = 1;
    /** Flags of the bridge's record command: binary format, on the SD card (0 or 1). */
    public static int sUseBinary = 0;
    public static int sUseSdcard = 0;
    /** 0 strong, 1 middle, 2 weak. */
    public static int sVibrateStrength = 1;

    private NttSettings() {
    }

    public static int getNttPort() {
        return sNttPort;
    }

    public static void setNttPort(int port) {
        sNttPort = port;
    }

    public static boolean isAutoDirMode() {
        return sAutoDirMode;
    }

    public static void setAutoDirMode(boolean autoDirMode) {
        sAutoDirMode = autoDirMode;
    }

    public static int getStimPattern() {
        return sStimPattern;
    }

    public static void setStimPattern(int stimPattern) {
        sStimPattern = stimPattern;
    }
}
