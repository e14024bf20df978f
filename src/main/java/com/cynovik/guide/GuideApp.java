package com.cynovik.guide;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.cynovik.guide.game.Settings;
import com.cynovik.guide.manager.MarkerManager;
import com.cynovik.guide.managers.FcmManager;
import com.cynovik.guide.util.MenuUrlUtil;
import com.cynovik.sdk.core.LfyMaster;
import com.facebook.drawee.backends.pipeline.Fresco;

import billing.UnpaidPaymentProvider;
import io.branch.referral.Branch;

/**
 * The application: sets up the SDK against the content server and the app-wide managers. The
 * content, notification and leaderboard servers are settings ("server_path", "notification_server",
 * "leaderboard_server" in the default preferences); without them the code's own defaults stand.
 */
public class GuideApp extends Application {
    public static boolean sIsTablet;
    public static boolean sIsDarkNavBar;
    public static String sBranchOpenGuideId;
    public static String sBranchInvitation;
    public static String sDeviceId;
    public static int sNotificationIcon = R.drawable.ic_notification;
    public static LocaleManager localeManager;
    private static boolean sIsLauschtour;

    public static boolean isLauschtour() {
        return sIsLauschtour;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sIsTablet = getResources().getBoolean(R.bool.is_tablet);
        sIsDarkNavBar = getResources().getBoolean(R.bool.dark_nav_bar);
        sIsLauschtour = getResources().getBoolean(R.bool.lauschtour);
        localeManager = new LocaleManager(this);

        LfyMaster master = LfyMaster.getInstance();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        String serverPath = settings.getString("server_path", null);
        if (serverPath != null) {
            master.setServerPath(serverPath);
        }
        FcmManager.NOTIFICATION_SERVER = settings.getString("notification_server", FcmManager.NOTIFICATION_SERVER);
        MenuUrlUtil.LEADERBOARD_SERVER = settings.getString("leaderboard_server", MenuUrlUtil.LEADERBOARD_SERVER);
        master.initWithAppKey(this, getString(R.string.app_id));
        // The main screens open the blogs their menus name (MenuItem.blogId), so those are the
        // ones to keep; the default announcement is used only while there are no menus.
        master.setUseDefaultAnnouncement(false);
        if (localeManager.getLocale() != null) {
            master.setDefaultLocale(localeManager.getLocale());
        }
        master.getPaymentManager().setPaymentProvider(new UnpaidPaymentProvider(), getString(R.string.store_name));
        MarkerManager.getInstance().initManager();
        Settings.getInstance().initManager(this);

        Fresco.initialize(this);
        Branch.getAutoInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    "common_channel", getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
    }
}
