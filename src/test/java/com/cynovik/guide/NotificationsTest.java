package com.cynovik.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;
import android.widget.TextView;

import com.cynovik.guide.fcm.FcmListenerService;
import com.cynovik.guide.managers.FcmManager;
import com.cynovik.guide.managers.NotificationCenter;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;

/** Push registration, a pushed message, and the notification list and screen, against the notification stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class NotificationsTest {
    private final Context mApp = RuntimeEnvironment.getApplication();

    /** The FCM manager is process-wide; on a phone it starts with the process, as this test's Application. */
    @Before
    public void newProcess() throws ReflectiveOperationException {
        java.lang.reflect.Field instance = FcmManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** The main screen registers for push, pulls the notifications and shows the newest one's title. */
    @Test
    public void mainScreenRegistersAndShowsTheNewestNotification() throws Exception {
        MainScreenTest.ready();
        FragmentActivity main = MainScreenTest.friend();
        TestGuideApp.waitFor(() -> !FcmManager.getRegistrationId(mApp).isEmpty());
        assertTrue(devices().containsKey(FcmManager.getRegistrationId(mApp)));
        TestGuideApp.waitFor(() -> MainScreenTest.texts(main.getWindow().getDecorView()).contains("Harbour closed"));
        // sent at 16:30:00.123456 by the server's clock, in microseconds
        NotificationCenter.Notification[] notifications = NotificationCenter.getInstance().getNotifications(mApp);
        assertEquals(java.time.Instant.parse("2024-05-03T16:30:00.123Z").toEpochMilli(), notifications[notifications.length - 1].sentAt);
    }

    /** A token sent while the notification server can't be reached is not kept as registered: the next main screen sends it. */
    @Test
    public void tokenSentOfflineIsSentAgain() throws Exception {
        MainScreenTest.ready();
        FcmManager.NOTIFICATION_SERVER = "http://127.0.0.1:1";
        FcmManager.initInstance(mApp).registerFcm("token-offline");
        TestGuideApp.waitFor(() -> !ShadowLog.getLogsForTag("Crashlytics").isEmpty());
        assertEquals("", FcmManager.getRegistrationId(mApp));

        FcmManager.NOTIFICATION_SERVER = TestGuideApp.server().url();
        MainScreenTest.friend();
        TestGuideApp.waitFor(() -> !FcmManager.getRegistrationId(mApp).isEmpty());
        assertTrue(devices().containsKey(FcmManager.getRegistrationId(mApp)));
    }

    /** A new token is registered; a message then posts the system notification that opens NotificationActivity. */
    @Test
    public void messagePostsANotificationOpeningTheList() throws Exception {
        FcmListenerService service = Robolectric.setupService(FcmListenerService.class);
        service.onNewToken("token-from-fcm");
        TestGuideApp.waitFor(() -> "token-from-fcm".equals(FcmManager.getRegistrationId(mApp))
                && NotificationCenter.getInstance().hasNotifications(mApp));
        assertTrue(devices().containsKey("token-from-fcm"));

        Bundle data = new Bundle();
        data.putString("collapse_key", "update_notification_new");
        service.onMessageReceived(new RemoteMessage(data));

        Notification notification = shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(FcmListenerService.NOTIFICATION_ID);
        assertEquals("Harbour closed", shadowOf(notification).getContentTitle().toString());
        assertEquals("The quay is closed on Sunday.", shadowOf(notification).getContentText().toString());
        Intent[] stack = shadowOf(notification.contentIntent).getSavedIntents();
        assertEquals(NotificationActivity.class.getName(), stack[stack.length - 1].getComponent().getClassName());
    }

    /** The notification row of the menu list, titled with the newest notification, opens NotificationActivity, which shows the server's HTML and marks it read. */
    @Test
    public void notificationRowOpensTheNotificationScreen() {
        MainScreenTest.ready();
        FcmManager.initInstance(mApp).registerFcm("token-for-list");
        TestGuideApp.waitFor(() -> NotificationCenter.getInstance().hasNotifications(mApp));
        FragmentActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // The row shows the newest notification's title.
        MainScreenTest.clickRow(main, "Harbour closed");
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(NotificationActivity.class.getName(), next.getComponent().getClassName());

        long before = System.currentTimeMillis();
        FragmentActivity screen = Robolectric.buildActivity(NotificationActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        WebView web = MainScreenTest.find(screen.getWindow().getDecorView(), WebView.class::isInstance);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<h3>Harbour closed</h3>"));
        assertTrue(NotificationCenter.getInstance().getLastReadTime() >= before);
    }

    /** On a tablet, the main screen that the notification screen goes up to shows them once; a page opened after them stays on a resume. */
    @Test
    @Config(qualifiers = "sw600dp-w1024dp-h600dp-land-mdpi")
    public void tabletOpensNotificationsOnce() {
        MainScreenTest.ready();
        FcmManager.initInstance(mApp).registerFcm("token-for-tablet");
        TestGuideApp.waitFor(() -> NotificationCenter.getInstance().hasNotifications(mApp));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(mApp, MainActivity.class).putExtra(MainActivity.EXTRA_NOTIFICATION, true)).setup();
        ShadowLooper.idleMainLooper();
        TextView title = controller.get().findViewById(R.id.menu_title);
        assertEquals(mApp.getString(R.string.menu_notification), title.getText().toString());

        MainScreenTest.clickRow(controller.get(), "Website");
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        assertEquals("Website", title.getText().toString());
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> devices() throws ReflectiveOperationException {
        java.lang.reflect.Field devices = TestGuideApp.server().getClass().getDeclaredField("devices");
        devices.setAccessible(true);
        return (Map<String, String>) devices.get(TestGuideApp.server());
    }
}
