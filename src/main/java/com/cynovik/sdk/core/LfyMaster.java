/*
 * Holds process-wide SDK configuration in one eagerly created singleton and wires up the feature
 * managers that the rest of the SDK reaches through it. initWithAppKey must run first. It records
 * the app id, the package name, the URL-encoded version and OS strings, the device identity and
 * the storage root, then sets up the catalog, announcement, marker, download, game and payment
 * managers. Most public getters call checkAppKey and throw MasterNotInitializedException until a
 * non-empty app id is stored. Locale, server path, popup flags, error handler and HTTP client can
 * be set or read at any time. The nested interfaces and DownloadEvent classes define the contracts
 * and progress messages those managers expose.
 */
package com.cynovik.sdk.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;

import com.cynovik.plist.util.PListDict;
import com.cynovik.sdk.core.model.Coordinate;
import com.cynovik.sdk.core.model.JoinGameResult;
import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.cynovik.sdk.core.model.MapMarker;
import com.cynovik.sdk.core.model.MenuItem;
import com.cynovik.sdk.core.model.indoor.IndoorFloor;
import com.cynovik.sdk.core.model.redeem.RedeemResult;
import com.cynovik.sdk.core.payment.IPaymentProvider;
import com.cynovik.sdk.core.payment.IPaymentResultDelegate;
import com.cynovik.sdk.core.util.DeviceUtil;

import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.Single;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("unused")
public final class LfyMaster {
    /**
     * Created when the class loads, so getInstance never returns null and every caller shares the
     * same state.
     */
    private static final LfyMaster ourInstance = new LfyMaster();
    private String mPackageName;
    private String mAppId;
    private String mVersionName;
    private String mDeviceId;
    private String mDeviceType;
    private String mDeviceOS;
    /**
     * Parent of the app's external files directory, which is the per-package data folder rather
     * than its files subfolder. It is set by initWithAppKey, or lazily by
     * getExternalFilesDir(Context).
     */
    private File mExternalFilesDir;
    private DownloadTaskManager mDownloadTaskManager;

    /**
     * Optional sink for failures that are caught internally. When it is null, those failures are
     * only printed.
     */
    private LfyErrorHandler mErrorHandler;

    public static LfyMaster getInstance() {
        return ourInstance;
    }

    /**
     * Built lazily by getOkHttpClient unless a client is injected first through setHttpClient.
     */
    private OkHttpClient mHttpClient;
    private String mServerPath = "https://cms.backend.example";
    private String mUserId;
    private String mLocaleCode;

    private LfyMaster() {
        // Only the language part of the default locale is kept, lowercased, so a device set to
        // French (Canada) yields "fr". setDefaultLocale can override it later.
        mLocaleCode = Locale.getDefault().getLanguage().toLowerCase();
    }

    /**
     * Initializes once per process. A repeat call with the same id does nothing, and a call with a
     * different id throws. Only the first call's context supplies package, device and storage
     * data. That context's application context must be an Application, because three managers
     * receive it through a cast.
     */
    @SuppressWarnings("unused")
    public synchronized void initWithAppKey(@NonNull Context context, @NonNull String appId) {
        // StringUtils.equals compares the ids, so "abc" followed by "abc" passes silently while
        // "abc" followed by "xyz" throws. An empty first id is stored, but checkAppKey still
        // rejects it afterwards.
        if (mAppId != null && !StringUtils.equals(mAppId, appId))
            throw new MasterAlreadyInitializedException("App id already set for master");

        if (mAppId == null) {
            mAppId = appId;
            mPackageName = context.getApplicationInfo().packageName;

            try {
                // The version name is URL-encoded so it can be placed in request URLs unchanged;
                // for example "2.1 beta" becomes "2.1+beta". If the package lookup or the encoding
                // fails, the value falls back to "1.0".
                mVersionName = URLEncoder.encode(context.getPackageManager()
                        .getPackageInfo(mPackageName, PackageManager.GET_CONFIGURATIONS)
                        .versionName, "UTF-8");
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                mVersionName = "1.0";
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                mVersionName = "1.0";
            }

            // Device id and type come from DeviceUtil. getUserId later falls back to this id when
            // no user id has been set.
            mDeviceId = DeviceUtil.getInstance().id(context);
            mDeviceType = DeviceUtil.getInstance().type();
            try {
                // The OS release gets the same encoding. Dots pass through unchanged, so "8.1.0"
                // stays "8.1.0"; "android-unknown" is used only if encoding fails.
                mDeviceOS = URLEncoder.encode(android.os.Build.VERSION.RELEASE, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                mDeviceOS = "android-unknown";
            }

            // getExternalFilesDir(null) points at Android/data/<package>/files on external
            // storage, and taking its parent gives the package folder. When external storage is
            // unavailable the call returns null, and the same path is built from the storage root
            // instead.
            if (context.getExternalFilesDir(null) != null)
                mExternalFilesDir = context.getExternalFilesDir(null).getParentFile();
            else
                mExternalFilesDir = new File(Environment.getExternalStorageDirectory(),
                        "/Android/data/" + mPackageName);

            // The catalog, announcement and marker singletons are initialized with the Application
            // and then stored behind their interfaces. This ensures the guarded getters below hand
            // out initialized instances.
            final CatalogManager guideManager = CatalogManager.getInstance();
            guideManager.initManager((Application) context.getApplicationContext());
            mCatalogManager = guideManager;

            final AnnouncementManager announcementManager = AnnouncementManager.getInstance();
            announcementManager.initManager((Application) context.getApplicationContext());
            mAnnouncementManager = announcementManager;

            final MarkerManager markerManager = MarkerManager.getInstance();
            markerManager.initManager((Application) context.getApplicationContext());
            mMarkerManager = markerManager;

            // The task manager receives the original context, while the download manager receives
            // the application context. getDownloadTaskManager is package-private and, unlike the
            // public getters, does not check initialization.
            mDownloadTaskManager = new DownloadTaskManager(context);
            final DownloadManager downloadManager = DownloadManager.getInstance();
            downloadManager.initManager(context.getApplicationContext());
            mDownloadManager = downloadManager;

            // The game manager singleton is taken as it is, with no init call here.
            mGameManager = GameManager.getInstance();

            // A PaymentManager is created only on the first successful init, because this whole
            // block runs only while mAppId is null.
            mPaymentManager = new PaymentManager(context.getApplicationContext());
        }
    }

    public String getAppId() {
        return mAppId;
    }

    /**
     * Returns a fresh builder on each call so callers can add their own settings before building.
     * On API 22 and lower it installs a socket factory built from the platform default trust store
     * and that store's first trust manager. Any failure there is reported to the error handler,
     * and the plain default builder is returned instead. Such failures include a first trust
     * manager that is not an X509TrustManager.
     */
    public OkHttpClient.Builder createOkHttpClientBuilder() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) //android 5.1 and lower
        {
            try {
                // use the platform's default trust store
                final TrustManagerFactory trustManagerFactory =
                        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null KeyStore makes the factory load the system's default trusted
                // certificates.
                trustManagerFactory.init((KeyStore) null);
                final TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();

                final SSLContext sslContext = SSLContext.getInstance("SSL");
                sslContext.init(null, trustManagers, new SecureRandom());
                final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
                return new OkHttpClient.Builder()
                        .sslSocketFactory(sslSocketFactory, (X509TrustManager) trustManagers[0]);
            } catch (Throwable t) {
                t.printStackTrace();
                if (mErrorHandler != null)
                    mErrorHandler.onError("create ok http client failed", t);
            }
        }
        return new OkHttpClient.Builder();
    }

    /**
     * Creates the client on first use and caches it. A client passed to setHttpClient beforehand
     * is returned instead, and setting one later replaces the cached instance for all subsequent
     * calls.
     */
    public OkHttpClient getOkHttpClient() {
        if (mHttpClient == null)
            mHttpClient = createOkHttpClientBuilder().build();
        return mHttpClient;
    }

    /**
     * Requires init even though setServerPath does not, so the path can be configured before
     * initWithAppKey runs.
     */
    public String getServerPath() {
        checkAppKey();
        return mServerPath;
    }

    public String getPackageName() {
        checkAppKey();
        return mPackageName;
    }

    public String getVersionName() {
        checkAppKey();
        return mVersionName;
    }

    public String getDeviceId() {
        checkAppKey();
        return mDeviceId;
    }

    public String getDeviceType() {
        checkAppKey();
        return mDeviceType;
    }

    public String getDeviceOS() {
        checkAppKey();
        return mDeviceOS;
    }

    public File getExternalFilesDir() {
        checkAppKey();
        return mExternalFilesDir;
    }

    /**
     * Works before initialization. If the directory is not set yet, it is derived from the given
     * context by the same rule initWithAppKey uses, and the package name is recorded too. A later
     * initWithAppKey overwrites both values.
     */
    public File getExternalFilesDir(Context context) {
        if (mExternalFilesDir == null) {
            mPackageName = context.getApplicationInfo().packageName;
            if (context.getExternalFilesDir(null) != null)
                mExternalFilesDir = context.getExternalFilesDir(null)
                        .getParentFile();
            else
                mExternalFilesDir = new File(Environment.getExternalStorageDirectory(),
                        "/Android/data/" + mPackageName);
        }
        return mExternalFilesDir;
    }

    public String getUserId() {
        // Before init, both ids can be null, so this may return null. Calling setUserId(null)
        // restores the device-id fallback.
        return mUserId == null ? mDeviceId : mUserId;
    }

    public void setServerPath(String serverPath) {
        mServerPath = serverPath;
    }

    public void setHttpClient(OkHttpClient httpClient) {
        mHttpClient = httpClient;
    }

    public void setUserId(String userId) {
        // Requires init, unlike the locale and server-path setters.
        checkAppKey();
        mUserId = userId;
    }

    public void setDefaultLocale(String localeCode) {
        mLocaleCode = localeCode;
    }

    public String getDefaultLocale() {
        return mLocaleCode;
    }

    /**
     * This flag and the two below default to false, true and true. They are only stored and
     * returned here and need no initialization.
     */
    private boolean mAutoPopupIndoorDetail = false;

    public void setAutoPopupIndoorDetail(boolean autoPopupIndoorDetail) {
        mAutoPopupIndoorDetail = autoPopupIndoorDetail;
    }

    public boolean autoPopupIndoorDetail() {
        return mAutoPopupIndoorDetail;
    }

    private boolean mDefaultAutoPopupWaypoint = true;

    public void setDefaultAutoPopupWaypoint(boolean defaultAutoPopupWaypoint) {
        mDefaultAutoPopupWaypoint = defaultAutoPopupWaypoint;
    }

    public boolean defaultAutoPopupWaypoint() {
        return mDefaultAutoPopupWaypoint;
    }

    private boolean mUseDefaultAnnouncement = true;

    public void setUseDefaultAnnouncement(boolean useDefaultAnnouncement) {
        mUseDefaultAnnouncement = useDefaultAnnouncement;
    }

    public boolean useDefaultAnnouncement() {
        return mUseDefaultAnnouncement;
    }


    /**
     * Declared after its use in initWithAppKey, which Java allows. It stays null until init, and
     * getCatalogManager's check keeps callers from seeing that null.
     */
    private LfyCatalogManager mCatalogManager;

    public LfyCatalogManager getCatalogManager() {
        checkAppKey();
        return mCatalogManager;
    }

    public LfyAnnouncementManager getAnnouncementManager() {
        checkAppKey();
        return mAnnouncementManager;
    }


    private LfyAnnouncementManager mAnnouncementManager;
    private LfyMarkerManager mMarkerManager;
    private LfyDownloadManager mDownloadManager;
    private LfyGameManager mGameManager;
    private LfyPaymentManager mPaymentManager;

    public LfyMarkerManager getMarkerManager() {
        checkAppKey();
        return mMarkerManager;
    }

    public LfyGameManager getGameManager() {
        checkAppKey();
        return mGameManager;
    }

    public LfyDownloadManager getDownloadManager() {
        checkAppKey();
        return mDownloadManager;
    }

    DownloadTaskManager getDownloadTaskManager() {
        return mDownloadTaskManager;
    }

    public LfyPaymentManager getPaymentManager() {
        checkAppKey();
        return mPaymentManager;
    }

    /**
     * StringUtils.isEmpty treats both null and "" as unset. Every guarded getter therefore throws
     * until a non-empty id is stored.
     */
    private void checkAppKey() {
        if (StringUtils.isEmpty(mAppId))
            throw new MasterNotInitializedException("Please set app id first");
    }

    /**
     * Unchecked, so guarded getters can throw it without callers having to declare or catch it.
     */
    public static class MasterNotInitializedException extends RuntimeException {

        private static final long serialVersionUID = 2801577918523349290L;

        public MasterNotInitializedException(String message) {
            super(message);
        }
    }

    /**
     * Thrown only by initWithAppKey, when a second call passes an id different from the stored
     * one.
     */
    public static class MasterAlreadyInitializedException extends RuntimeException {

        private static final long serialVersionUID = -7016582111518933275L;

        public MasterAlreadyInitializedException(String message) {
            super(message);
        }
    }

    public void setErrorHandler(LfyErrorHandler errorHandler) {
        mErrorHandler = errorHandler;
    }

    public LfyErrorHandler getErrorHandler() {
        return mErrorHandler;
    }

    /**
     * Receives failures the SDK catches itself, such as HTTP builder setup errors, as a short
     * message plus the cause.
     */
    public interface LfyErrorHandler {
        void onError(String message, Throwable throwable);
    }

    /**
     * The instance handed out by getCatalogManager comes from CatalogManager. observeUpdates emits
     * manager instances, so subscribers re-read the catalog lists from what they receive.
     */
    public interface LfyCatalogManager {
        boolean isInitialized();

        void checkUpdate();

        Observable<LfyCatalogManager> observeUpdates();

        List<LfyCatalogItem> getCatalogItems();

        int indexOfGuide(LfyCatalogItem guide);

        LfyCatalogItem getGuideAt(int position);

        LfyCatalogItem.Category getCategory(int index);

        List<MenuItem> getMenus();

        void setAutoDownload(boolean autoDownload);

        List<Pair<String, String>> getAppLanguages();

        LfyCatalogItem findGuideById(String id);

        LfyCatalogItem findGuideByStoreId(String id);

        Single<? extends RedeemResult> redeemCode(String code);
    }

    /**
     * Unlike the other managers, initialization here is queried per id rather than as a whole.
     */
    public interface LfyAnnouncementManager {

        boolean isInitialized(int id);

        void checkUpdate();

        Observable<LfyAnnouncementManager> observeUpdates();

        File getAnnouncementFile(int blogId);
    }

    public interface LfyMarkerManager {
        boolean isInitialized();

        boolean isDownloading();

        void checkUpdate();

        Observable<LfyMarkerManager> observeUpdates();

        List<MapMarker> getMapMarkers();
    }

    public interface LfyDownloadManager {
        @SuppressWarnings("unused")
        boolean hasCachedAnyGuide();

        Observable<LfyDownloadManager> observeCacheStatus();

        boolean isDownloadingItem(LfyCatalogItem item, LfyCatalogItem.LocaleResource locale);

        boolean isDownloadingAudio(LfyCatalogItem item, LfyCatalogItem.LocaleResource locale);

        boolean isItemUpgradeAvailable(LfyCatalogItem item, LfyCatalogItem.LocaleResource locale);

        boolean isDownloadedItem(LfyCatalogItem item, LfyCatalogItem.LocaleResource locale);

        boolean isDownloadedItem(LfyCatalogItem item);

        boolean isDownloadedAudio(LfyCatalogItem item, LfyCatalogItem.LocaleResource locale);

        int getItemDownloadProgress(LfyCatalogItem item, LfyCatalogItem.LocaleResource locale);

        @Nullable
        DownloadEvent getDownloadStatus(LfyCatalogItem item, LfyCatalogItem.LocaleResource locale);

        @Nullable
        Observable<? extends DownloadEvent> observeItemDownload(LfyCatalogItem item, LfyCatalogItem.LocaleResource locale);

        @Nullable
        Observable<? extends DownloadEvent> observeAudioDownload(LfyCatalogItem item, LfyCatalogItem.LocaleResource locale);


        boolean stopItemDownload(LfyCatalogItem item, LfyCatalogItem.LocaleResource locale);

        boolean stopAudioDownload(LfyCatalogItem item, LfyCatalogItem.LocaleResource locale);

        /**
         * The locale and both paths may be null. Progress is reported as the DownloadEvent
         * subclasses defined below.
         */
        Observable<? extends DownloadEvent> downloadItem(LfyCatalogItem item,
                                                         @Nullable LfyCatalogItem.LocaleResource locale,
                                                         @Nullable String downloadPath,
                                                         @Nullable String localizedGuideFilePath);

        Observable<? extends DownloadEvent> downloadAudio(LfyCatalogItem item,
                                                          @Nullable LfyCatalogItem.LocaleResource locale);


        long getAllCachedGuideSize();

        long getCachedGuideSize(LfyCatalogItem item);

        void removeCacheForGuide(LfyCatalogItem item);

        void removeAllCachedGuides();
    }

    /**
     * Base of the messages a download stream emits, where uid names the download they belong to.
     * Constructors are package-private, so only this package creates events, and receivers tell
     * them apart by subclass.
     */
    public abstract static class DownloadEvent {
        public final String uid;

        DownloadEvent(String uid) {
            this.uid = uid;
        }
    }

    public static class DownloadEventStart extends DownloadEvent {
        public final int fileSize;

        DownloadEventStart(String uid, int fileSize) {
            super(uid);
            this.fileSize = fileSize;
        }
    }

    /**
     * Carries the size and the target path together, unlike the start event, which carries only
     * the size.
     */
    public static class DownloadEventBaseInfo extends DownloadEvent {
        public final int fileSize;
        public final String filePath;

        DownloadEventBaseInfo(String uid, int fileSize, String filePath) {
            super(uid);
            this.fileSize = fileSize;
            this.filePath = filePath;
        }
    }

    public static class DownloadEventPause extends DownloadEvent {
        DownloadEventPause(String uid) {
            super(uid);
        }
    }

    public static class DownloadEventProgress extends DownloadEvent {
        public final float progress;

        DownloadEventProgress(String uid, float progress) {
            super(uid);
            this.progress = progress;
        }
    }

    public static class DownloadEventFinish extends DownloadEvent {
        public final String filePath;

        DownloadEventFinish(String uid, String filePath) {
            super(uid);
            this.filePath = filePath;
        }
    }

    /**
     * errorCode holds the code supplied by whoever creates the event, such as the constants below.
     * error is null when the two-argument constructor is used.
     */
    public static class DownloadEventError extends DownloadEvent {
        public final int errorCode;
        public final Throwable error;
        public static final int ERROR_CODE_UNKNOWN = -1;
        public static final int ERROR_CODE_UNZIP = -2;

        DownloadEventError(String uid, int errorCode) {
            this(uid, errorCode, null);
        }

        DownloadEventError(String uid, int errorCode, Throwable error) {
            super(uid);
            this.errorCode = errorCode;
            this.error = error;
        }
    }

    public static class DownloadEventRemoved extends DownloadEvent {

        DownloadEventRemoved(String uid) {
            super(uid);
        }
    }

    public static class DownloadEventUnzipping extends DownloadEvent {

        DownloadEventUnzipping(String uid) {
            super(uid);
        }
    }

    /**
     * Server calls return Single or Maybe. sendPositionUpdate's Maybe may complete without
     * emitting a value, whereas the Single-returning calls always emit one value or an error.
     */
    public interface LfyGameManager {
        Single<String> loginOrRegister(String userName, String email);

        String getGameLoginUrl(@NonNull String email, String userName, String languageCode);

        String getChatPageUrl(String userId, String playerId, String instanceId);

        Pair<String, Boolean> parseGameLoginResultUrl(String url);

        Single<? extends JoinGameResult> joinGame(int gameInstanceId,
                                                                         String userName,
                                                                         String email,
                                                                         String userId,
                                                                         String metadata,
                                                                         boolean playingSolo);

        Single<Boolean> useElixirInvisible(String teamId, int instanceId);

        Single<Boolean> stopGameInstance(String teamId, int gameInstanceId);

        Maybe<PListDict> sendPositionUpdate(int instanceId,
                                                                       String teamId,
                                                                       int score,
                                                                       Coordinate coordinate,
                                                                       long lastMessage);

        Single<PListDict> sendTreasureFound(long foundTime,
                                                                      boolean isStation,
                                                                      int gameInstanceId,
                                                                      String gameTeamId,
                                                                      int gameTeamScore,
                                                                      Coordinate teamPosition,
                                                                      String challengeOrStationId,
                                                                      int totalScore,
                                                                      String message);

        Single<PListDict> getJoinedTeams(int gameInstanceId);

        Single<String> createGameInstance(LfyCatalogItem guide);

        Single<Boolean> startGameInstance(int gameInstanceId);

        Single<Boolean> sendChallengeResult(int instanceId,
                                                                      String gameTeamId,
                                                                      int gameTeamScore,
                                                                      Coordinate teamPosition,
                                                                      String challengeId,
                                                                      boolean challengeResult,
                                                                      File image,
                                                                      File video,
                                                                      int scoreEarned,
                                                                      String challengeAnswer,
                                                                      int timePenalty);

        Single<Boolean> sendTeamFinished(long finishTime,
                                                                  String teamId,
                                                                  int instanceId);

        /**
         * Synchronous, unlike the other game calls, which all return reactive types.
         */
        long getCurrentServerTimeMillis();
    }

    /**
     * onActivityResult mirrors the parameters of Activity.onActivityResult, and pay takes the
     * Activity it runs from.
     */
    public interface LfyPaymentManager {
        String getStoreName();

        void setCouponId(String couponId);

        String getCurrency(LfyCatalogItem item);

        String getPrice(LfyCatalogItem item);

        boolean isGuideBought(LfyCatalogItem catalogItem);

        void setPaymentProvider(IPaymentProvider provider, String couponId);

        void setDebugMode(@SuppressWarnings("SameParameterValue") boolean debugMode);

        String getReceiptForProduct(LfyCatalogItem guide);

        void pay(Activity activity, LfyCatalogItem itm, IPaymentResultDelegate paymentResultDelegate);

        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    /**
     * Unlike the other interfaces here, no instance of it is created or held by this class.
     */
    public interface LocationManager {
        void start();

        void stop();

        void setFloor(IndoorFloor floor);
    }
}
