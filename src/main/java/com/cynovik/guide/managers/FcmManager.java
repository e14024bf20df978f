/*
 * Registers the device's Firebase Cloud Messaging token with the notification server and remembers
 * it in default shared preferences together with the app's versionCode. initInstance must run
 * before getInstance returns anything but null. A token arrives either directly or, when no stored
 * id matches the current version, from FirebaseInstanceId. registerInBackground then sends it,
 * stores it and asks NotificationCenter to pull notifications, all on an AsyncTask thread.
 * getRegistrationId is the shared read path that NotificationCenter also uses to build its pull
 * URL.
 */
package com.cynovik.guide.managers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.cynovik.guide.util.Log;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class FcmManager {
    private static final String TAG = "FcmManager";
    /**
     * Base URL for both the register call here and the pull call in NotificationCenter; it is read
     * each time one of those URLs is built.
     */
    public static String NOTIFICATION_SERVER = "https://notification.example";

    /**
     * Used both as the preference key and as the query parameter name that carries the token to
     * the server.
     */
    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";

    /**
     * Null until initInstance runs; later initInstance calls return the first instance and ignore
     * their context.
     */
    private static FcmManager sInstance;
    private Context mContext;

    public static FcmManager getInstance() {
        return sInstance;
    }

    public static FcmManager initInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FcmManager(context);
        }
        return sInstance;
    }

    private FcmManager(Context context) {
        // Keeps the application context, so the long-lived singleton holds no activity.
        mContext = context.getApplicationContext();
    }

    public void registerFcm(String token) {
        registerInBackground(token);
    }

    /**
     * Fetches a token only when getRegistrationId gives blank, which covers both a never-stored id
     * and an id stored under another versionCode. The listener is bound to the activity, so it is
     * removed when that activity stops.
     */
    public void registerFcm(Activity activity) {
        if (StringUtils.isBlank(FcmManager.getRegistrationId(mContext))) {
            FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(activity, instanceIdResult -> {
                String newToken = instanceIdResult.getToken();
                Log.i("newToken", "received");
                registerInBackground(newToken);
            });
        }
    }

    /**
     * Returns "" rather than null when nothing usable is stored, so callers test with isEmpty or
     * isBlank.
     */
    public static String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, treat the registration as missing.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    private static SharedPreferences getGCMPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Turns a missing package into an unchecked RuntimeException; inside registerInBackground that
     * lands in its catch block.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    @SuppressLint("StaticFieldLeak")
    private void registerInBackground(final String token) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {

                    // Sending, storing and refreshing run in this order. refreshNotifications
                    // reads the id back through getRegistrationId, and apply() updates the
                    // in-memory preferences at once, so the refresh sees the new token.
                    // A failed send throws, so the token is not stored and is sent again on the
                    // next registration.
                    sendRegistrationIdToBackend(token);
                    storeRegistrationId(mContext, token);
                    NotificationCenter.getInstance().refreshNotifications(mContext);

                } catch (Exception ex) {
                    // Any exception skips the remaining steps and is sent to Crashlytics
                    // instead of escaping the background thread.
                    Crashlytics.logException(ex);
                }
                return null;
            }
        }.execute(null, null, null);
    }

    /**
     * The response body is read and discarded. Only a thrown IOException marks failure, and it is
     * printed and then rethrown so registerInBackground skips storing.
     */
    private void sendRegistrationIdToBackend(String regId) throws IOException {
        Log.i(TAG, "sendRegistrationIdToBackend");
        try {
            IOUtils.toString(new URL(NOTIFICATION_SERVER + "/register?cloud_message_type=FCM" + "&" + PROPERTY_REG_ID + "=" + regId), Charset.defaultCharset());
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Writes the id and the current versionCode together, the pair that getRegistrationId compares
     * later. apply() writes to disk asynchronously.
     */
    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.apply();
    }

}
