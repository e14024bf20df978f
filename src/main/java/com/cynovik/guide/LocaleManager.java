package com.cynovik.guide;

import android.content.Context;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import java.util.Locale;

/**
 * The language the user chose in the app, kept in the default preferences and applied to each
 * activity's context.
 */
public class LocaleManager {
    private static final String PREF_LOCALE = "app_locale";
    private final Context mContext;

    LocaleManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public String getLocale() {
        return PreferenceManager.getDefaultSharedPreferences(mContext).getString(PREF_LOCALE, null);
    }

    public Context setLocale(Context context) {
        String locale = getLocale();
        if (locale == null) {
            return context;
        }
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(new Locale(locale));
        return context.createConfigurationContext(config);
    }

    public Context setNewLocale(Context context, String locale) {
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString(PREF_LOCALE, locale).apply();
        return setLocale(context);
    }
}
