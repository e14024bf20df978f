package com.cynovik.sdk.core.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * Identifies this installation to the content server.
 */
public final class DeviceUtil {
    private static final DeviceUtil ourInstance = new DeviceUtil();
    private static final String PREF_DEVICE_ID = "device_id";

    public static DeviceUtil getInstance() {
        return ourInstance;
    }

    private DeviceUtil() {
    }

    /**
     * The first call takes ANDROID_ID (a random UUID when there is none) and keeps it in
     * preferences, so the id stays the same for the life of the installation.
     */
    public String id(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("DEVICE", Context.MODE_PRIVATE);
        String id = prefs.getString(PREF_DEVICE_ID, null);
        if (id == null) {
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (StringUtils.isBlank(id)) {
                id = UUID.randomUUID().toString();
            }
            prefs.edit().putString(PREF_DEVICE_ID, id).apply();
        }
        return id;
    }

    public String type() {
        return "android";
    }
}
