/*
 * Keeps the alerts pulled from the notification server. It downloads them for the stored
 * registration id and caches the response in a file in the app's files directory. It then parses
 * that file into Notification objects plus an HTML string held in the singleton, and posts the
 * center on the EventBus after a successful parse. Readers use getNotifications, hasNotifications
 * or getNotificationHtml, which load the cached file lazily on first use. Fetching the HTML also
 * records a last-read time in default shared preferences, exposed by getLastReadTime.
 */
package com.cynovik.guide.managers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.cynovik.guide.util.EventBus;
import com.cynovik.guide.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationCenter {
    /**
     * Created eagerly, so getInstance never returns null.
     */
    private static NotificationCenter sInstance = new NotificationCenter();

    public static NotificationCenter getInstance() {
        return sInstance;
    }

    /**
     * Null until a parse succeeds; once it is set, initNotifications stops reading the file.
     */
    private Notification[] mNotifications;
    private String mNotificationHtml;

    /**
     * Epoch milliseconds; 0 when nothing has been stored yet.
     */
    private long mLastReadTime;

    private NotificationCenter() {

    }

    @SuppressLint("StaticFieldLeak")
    public void refreshNotificationsInBg(Context context) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                refreshNotifications(context.getApplicationContext());
                return null;
            }
        }.execute(null, null, null);

    }

    /**
     * Blocks on network and file I/O; the two callers shown run it on AsyncTask threads.
     */
    public void refreshNotifications(Context context) {
        String registrationId = FcmManager.getRegistrationId(context);
        Log.i("NotificationCenter", "sendRegistrationIdToBackend");
        // Without a registration id, including one stored under an older versionCode, there is
        // nothing to ask the server for.
        if (StringUtils.isBlank(registrationId)) {
            return;
        }
        File tmpFile = new File(context.getFilesDir(), "tmp_pull_notifications");
        File file = new File(context.getFilesDir(), "pull_notifications");
        // The download goes to a temporary file first. If the copy throws, the old
        // pull_notifications file is never deleted and stays readable.
        try {
            FileUtils.copyURLToFile(new URL(FcmManager.NOTIFICATION_SERVER + "/pull/alerts?format=single_json" + "&" + FcmManager.PROPERTY_REG_ID + "=" + registrationId), tmpFile);
            FileUtils.deleteQuietly(file);
            FileUtils.moveFile(tmpFile, file);
            // Listeners are told only when the new file parsed; an empty notifications array still
            // counts as parsed.
            if (readNotifications(context)) {
                EventBus.getInstance().post(this);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when the file parsed, not when it held notifications. The expected shape is an
     * object with a notifications array and an html string. On a JSON or date error the fields
     * keep their earlier values. The exception is a missing html key after a good array:
     * mNotifications is replaced and mNotificationHtml stays unchanged.
     */
    private boolean readNotifications(Context context) throws IOException {
        boolean hasMessages = false;
        final File file = new File(context.getFilesDir(), "pull_notifications");
        if (!file.exists()) {
            return hasMessages;
        }
        try {
            JSONObject responseJson = new JSONObject(FileUtils.readFileToString(file, Charset.defaultCharset()));
            JSONArray notificationsArray = responseJson.getJSONArray("notifications");
            ArrayList<Notification> notifications = new ArrayList<>(notificationsArray.length());
            for (int i = 0; i < notificationsArray.length(); i++) {
                Notification n = new Notification(notificationsArray.getJSONObject(i));
                notifications.add(n);
            }
            mNotifications = new Notification[notifications.size()];
            notifications.toArray(mNotifications);
            mNotificationHtml = responseJson.getString("html");
            hasMessages = true;
        } catch (ParseException | JSONException e) {
            e.printStackTrace();
        }
        return hasMessages;
    }

    /**
     * Loads only while mNotifications is null. After a missing or bad file, each later call tries
     * again and also rereads the last-read time.
     */
    private void initNotifications(Context context) {
        if (mNotifications == null) {
            try {
                readNotifications(context);
            } catch (IOException e) {
                e.printStackTrace();
            }
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            mLastReadTime = sharedPreferences.getLong("notification_last_read_time", 0);
        }
    }

    /**
     * Stamps the current time both in memory and in preferences; the stored value is what
     * initNotifications loads while mNotifications is still null.
     */
    private void updateLastReadTime(Context context) {
        mLastReadTime = System.currentTimeMillis();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putLong("notification_last_read_time", mLastReadTime).apply();
    }

    /**
     * May return null when no file has parsed yet. The array returned is the shared field, not a
     * copy.
     */
    public Notification[] getNotifications(Context context) {
        initNotifications(context);
        return mNotifications;
    }

    public boolean hasNotifications(Context context) {
        initNotifications(context);
        return mNotifications != null && mNotifications.length != 0;
    }

    /**
     * Reading the HTML counts as reading the notifications, so it moves the last-read time to now.
     */
    public String getNotificationHtml(Context context) {
        initNotifications(context);
        updateLastReadTime(context);
        return mNotificationHtml;
    }

    public long getLastReadTime() {
        return mLastReadTime;
    }

    public static class Notification implements Serializable {
        /**
         * The 'Z' in the pattern is a literal, so it is the UTC time zone set below that makes
         * parsed times UTC.
         */
        private static final SimpleDateFormat sFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

        static {
            sFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        public final String title;
        public final String message;
        public final String type;
        public final long sentAt;
        public final String url;

        public Notification(String title, String message, String type, long sentAt, String url) {
            this.title = title;
            this.message = message;
            this.type = type;
            this.sentAt = sentAt;
            this.url = url;
        }

        Notification(JSONObject jsonObj) throws JSONException, ParseException {
            title = jsonObj.getString("title");
            message = jsonObj.getString("content");
            type = jsonObj.getString("alert_type");
            // Epoch milliseconds. The server sends six fractional digits (microseconds); only the
            // first three are milliseconds. The formatter is shared, and a background refresh can
            // parse while the main thread reads the cached file.
            synchronized (sFormatter) {
                // For example ".123456Z" becomes ".123Z". A value with exactly three digits has
                // nothing left for \d+ to match and stays unchanged.
                sentAt = sFormatter.parse(jsonObj.getString("sent_at").replaceFirst("(\\.\\d{3})\\d+", "$1")).getTime();
            }
            url = jsonObj.getString("url");
        }

        /**
         * Case-insensitive match against "ALERT", so "alert" also counts. NORMAL and any unknown
         * type are not alerts.
         */
        public boolean isAlert() {
            return StringUtils.equalsIgnoreCase(type, NotificationType.ALERT.name());
        }

        public enum NotificationType {
            NORMAL,
            ALERT,
        }
    }

}
