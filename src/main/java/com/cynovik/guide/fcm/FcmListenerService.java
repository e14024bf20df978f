/*
 * Receives Firebase Cloud Messaging callbacks. Each new registration token goes to FcmManager, and
 * each incoming message becomes one system notification. When a message's collapse key is
 * "update_notification_new", the NotificationCenter list is refreshed first; sendNotification then
 * reads that list and posts its last entry. Every post uses the same NOTIFICATION_ID, so a newer
 * notification replaces the one already shown instead of stacking.
 */
package com.cynovik.guide.fcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.cynovik.guide.GuideApp;
import com.cynovik.guide.NotificationActivity;
import com.cynovik.guide.managers.FcmManager;
import com.cynovik.guide.managers.NotificationCenter;
import com.cynovik.guide.util.Log;

public class FcmListenerService extends FirebaseMessagingService {

    private static final String TAG = "FcmListenerService";
    /**
     * Fixed id used by every post in sendNotification, so each call updates the same system
     * notification.
     */
    public static final int NOTIFICATION_ID = 20000;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * @param token The new FCM registration token.
     */
    @Override
    public void onNewToken(String token) {
        Log.i(TAG, "on new token: " + token);
        // The token is passed on unchanged; FcmManager is initialised with this service as its
        // context on every token change.
        FcmManager.initInstance(this).registerFcm(token);
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // The collapse key, not the payload, decides whether the list is refreshed; any other key,
        // including null, skips the refresh but still reaches sendNotification.
        String message = remoteMessage.getCollapseKey();
        if("update_notification_new".equals(message)) {
            NotificationCenter.getInstance().refreshNotifications(FcmListenerService.this);
        }

        Log.i(TAG, "Received ping message: " + message);
        // Runs for every message, so a message that did not trigger the refresh re-posts whatever
        // the list already holds.
        sendNotification(FcmListenerService.this);
    }

    private static void sendNotification(Context context) {

        NotificationCenter.Notification[] notifications = NotificationCenter.getInstance().getNotifications(context);
        // A null or empty list posts nothing, and an already shown notification is left as it is.
        if(notifications == null || notifications.length == 0){
            return;
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent resultIntent = new Intent(context, NotificationActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // Adds the parent activities declared for NotificationActivity below it, so Back from the
        // opened screen moves up into the app.
        stackBuilder.addNextIntentWithParentStack(resultIntent);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent across posts and
        // replaces its extras each time.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(GuideApp.sNotificationIcon);
        // Only the last entry is shown; with three notifications, the title and text come from
        // index 2.
        builder.setContentTitle(notifications[notifications.length-1].title);
        builder.setContentText(notifications[notifications.length-1].message);
        // On Android 8 and later the notification is posted to "common_channel", which must
        // already exist for it to appear.
        builder.setChannelId("common_channel");
        builder.setContentIntent(pendingIntent);
        // Tapping the notification removes it, and DEFAULT_ALL applies the default sound,
        // vibration and lights.
        builder.setAutoCancel(true);
        builder.setDefaults(NotificationCompat.DEFAULT_ALL);
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }
}
