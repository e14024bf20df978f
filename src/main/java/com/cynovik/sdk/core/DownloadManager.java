/*
 * Downloads catalog items and their audio per locale through the DownloadTaskManager held by
 * LfyMaster, and tracks what is cached on the device. downloadItem builds a request body and
 * starts a GET for outdoor games or a POST for other items, naming the target file
 * "<id>_<locale>.zip" in the cache root. On an io thread it renames the finished plist. Then, on
 * the main thread, it records the revision and checksum in the default SharedPreferences and
 * forwards each event to a per-item BehaviorRelay. Download and upgrade checks read those
 * preference entries back. Every change to the cache pushes this manager through
 * mCacheStatusRelay. initManager must run before any preference access.
 */
package com.cynovik.sdk.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.jakewharton.rxrelay2.BehaviorRelay;
import com.jakewharton.rxrelay2.PublishRelay;
import com.jakewharton.rxrelay2.Relay;
import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.cynovik.sdk.core.util.LfyResource;
import com.cynovik.sdk.core.util.RequestUtil;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

class DownloadManager implements LfyMaster.LfyDownloadManager {

    private static final String TAG = "DownloadManager";
    /**
     * The instance is created eagerly, but mContext and mSharedPreferences stay null until
     * initManager is called.
     */
    private static final DownloadManager ourInstance = new DownloadManager();

    private SharedPreferences mSharedPreferences;
    private Context mContext;
    /**
     * toSerialized delivers accept calls from several threads one at a time. A PublishRelay
     * replays nothing, so subscribers see only the cache changes that happen after they subscribe.
     */
    private Relay<LfyMaster.LfyDownloadManager> mCacheStatusRelay = PublishRelay.<LfyMaster.LfyDownloadManager>create().toSerialized();
    /**
     * Maps each item uid to a BehaviorRelay that holds the latest DownloadEvent, so late
     * subscribers and getDownloadStatus see the current state.
     */
    private Map<String, BehaviorRelay<LfyMaster.DownloadEvent>> mRelays = new HashMap<>();

    private DownloadManager() {
    }

    static DownloadManager getInstance() {
        return ourInstance;
    }

    void initManager(Context context) {
        // Only the application context is kept, so this singleton holds no shorter-lived context.
        mContext = context.getApplicationContext();
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    @Override
    public Observable<? extends LfyMaster.DownloadEvent> downloadItem(LfyCatalogItem item, LfyCatalogItem.LocaleResource resource, String method, String receipt) {
        // A repeated call while the same uid is still receiving returns the existing relay and
        // does not start a second transfer; method and receipt are ignored in that case.
        if (isDownloadingItem(item, resource)) {
            return observeItemDownload(item, resource);
        }

        final LfyMaster master = LfyMaster.getInstance();
        final String targetId = getItemUid(item, resource);
        String body;

        StringBuilder sb = new StringBuilder();
        if (item.isOutdoorGame()) {
            // An online outdoor game needs getGameInfo() for its instance id, so without it the
            // call fails right away. Offline games only need the item id.
            if (item.getGameInfo() == null && !item.isOffline()) {
                return Observable.error(new Exception("Trying to download a game without download info"));
            }
            // Example: an offline game 42 with locale "en" starts its body as
            // "language_code=en&game_id=42", and the user and store parameters follow.
            sb.append("language_code=");
            sb.append(resource.getLocaleCode());
            if (item.isOffline()) {
                sb.append("&game_id=").append(item.getId());
            } else {
                sb.append("&game_instance_id=").append(item.getGameInfo().gameInstanceId);
                sb.append("&need_receipt=").append(item.getGameInfo().needsReceipt ? "true" : "false");
            }
        } else {
            sb.append("catalog_name=");
            sb.append(master.getAppId());
            sb.append("&catalog_revision=");
            sb.append(item.getRevision());
            sb.append("&locale=");
            sb.append(resource.getLocaleCode());
            sb.append("&tour_id=");
            sb.append(item.getId());
            if (item.getTestCode() != null) {
                sb.append("&test_code=").append(item.getTestCode());
            }
            // A voucher replaces the receipt. When method is non-null the voucher is therefore
            // sent as the receipt; when method is null the store is still "free_store".
            if (item.getVoucherCode() != null) {
                sb.append("&voucher_code=").append(item.getVoucherCode());
                receipt = item.getVoucherCode();
            }
        }

        sb.append("&user_id=");
        sb.append(master.getUserId());
        sb.append("&user_email=");
        sb.append(master.getUserId());
        if (method != null && receipt != null) {
            sb.append("&store_name=").append(method);
            sb.append("&receipt=").append(receipt);
        } else {
            sb.append("&store_name=free_store");
        }
        // The cast requires LfyMaster's payment manager to be a PaymentManager, or a
        // ClassCastException is thrown.
        String couponId = ((PaymentManager) master.getPaymentManager()).freeCouponId();
        if (couponId != null) {
            sb.append("&coupon=");
            sb.append(couponId);
        }
        body = sb.toString();

        Observable<? extends LfyMaster.DownloadEvent> observable;
        if (item.isOutdoorGame()) {
            final DownloadTaskManager manager = getTaskManager();
            // Outdoor games send the body as a query string on a GET. Other items POST it to
            // get_product. Both write to the same "<id>_<locale>.zip" name.
            String urlRequest = master.getServerPath() + "/game/phone/download_game/?" + RequestUtil.appendBaseParam(body);
            observable = manager.sendRequestWithURL(targetId, urlRequest, LfyResource.getCacheRootPath().getAbsolutePath(), item.getId() + "_" + resource.getLocaleCode() + ".zip");
        } else {
            observable = getTaskManager().postRequestWithURL(targetId, master.getServerPath() + "/downloader/get_product/", RequestUtil.appendBaseParam(body), LfyResource.getCacheRootPath().getAbsolutePath(), item.getId() + "_" + resource.getLocaleCode() + ".zip");
        }

        // The previous relay is dropped before a new one is made. If the task manager returns
        // null, no relay is stored and the method returns null.
        mRelays.remove(targetId);
        if (observable != null) {
            BehaviorRelay<LfyMaster.DownloadEvent> relay = BehaviorRelay.create();
            mRelays.put(targetId, relay);

            // The rename runs on an io thread before the main-thread subscriber, so the plist
            // already has its new name when the finish event is handled. Example: original product
            // "p7", item 42, locale "en" moves "p7_en.plist" to "42_en.plist". Any failure, such
            // as a missing source or an existing target, is only printed, and the event still goes
            // through.
            observable.observeOn(Schedulers.io())
                    .doOnNext(downloadEvent -> {
                        if (downloadEvent instanceof LfyMaster.DownloadEventFinish) {
                            // rename the plist from the original product id to the item id
                            String path = ((LfyMaster.DownloadEventFinish) downloadEvent).filePath;
                            try {
                                FileUtils.moveFile(new File(path, item.getOriginalProductId() + "_" + resource.getLocaleCode() + ".plist"), new File(path, item.getId() + "_" + resource.getLocaleCode() + ".plist"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(downloadEvent -> {
                        if (downloadEvent instanceof LfyMaster.DownloadEventFinish) {
                            // Preferences are written before the relay emits, so a subscriber
                            // reacting to the finish event already sees isDownloadedItem return
                            // true.
                            setItemDownloaded(item, resource);
                        }
                        relay.accept(downloadEvent);
                    });
        }

        return mRelays.get(targetId);
    }

    @Override
    public boolean isDownloadingItem(LfyCatalogItem item, LfyCatalogItem.LocaleResource resource) {
        return getTaskManager().isReceiving(getItemUid(item, resource));
    }

    @Override
    public boolean isDownloadedItem(LfyCatalogItem item, LfyCatalogItem.LocaleResource resource) {
        // For test-code items, "downloaded" means no upgrade is pending. By
        // isItemUpgradeAvailable, that means a matching checksum or any stored revision.
        if (item.getTestCode() != null) {
            return !isItemUpgradeAvailable(item, resource);
        }

        String uuid = getItemUid(item, resource);
        // Integer.MIN_VALUE marks "no revision stored", and a missing checksum reads as null.
        // Either entry alone is enough to count as downloaded.
        int revision = mSharedPreferences.getInt(uuid, Integer.MIN_VALUE);
        String checkSum = mSharedPreferences.getString("checksum_" + uuid, null);
        return checkSum != null || revision != Integer.MIN_VALUE;
    }

    @Override
    public boolean isItemUpgradeAvailable(LfyCatalogItem item, LfyCatalogItem.LocaleResource resource) {
        String uuid = getItemUid(item, resource);
        int revision = mSharedPreferences.getInt(uuid, Integer.MIN_VALUE);
        String checkSum = mSharedPreferences.getString("checksum_" + uuid, null);
        // When both checksums exist they take precedence and are compared case-insensitively, so
        // "ABC" against "abc" means no upgrade.
        if (checkSum != null && resource.getChecksum() != null) {
            return !StringUtils.equalsIgnoreCase(checkSum, resource.getChecksum());
        }

        // Test-code items ignore revision changes; only a missing entry counts as an upgrade.
        if (item.getTestCode() != null) {
            return revision == Integer.MIN_VALUE;
        }
        // Example: stored 3 and catalog 4 gives true. With no entry, MIN_VALUE differs from any
        // real revision, so this also gives true.
        return revision != item.getRevision();
    }

    @Override
    public boolean isDownloadedItem(LfyCatalogItem item) {
        // One downloaded locale is enough for the whole item to count as downloaded.
        for (LfyCatalogItem.LocaleResource locale : item.getLocales().values()) {
            if (isDownloadedItem(item, locale)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void removeCacheForGuide(LfyCatalogItem item) {
        removeCacheForGuideInternal(item);
        mCacheStatusRelay.accept(this);
    }

    private void removeCacheForGuideInternal(LfyCatalogItem item) {
        for (LfyCatalogItem.LocaleResource localeResource : item.getLocales().values()) {
            // Each locale's directory "<id>_<locale>" under the files root is deleted.
            // deleteQuietly returns false instead of throwing, and that result is only logged.
            File locale = new File(LfyResource.getFilesRootPath(), item.getId() + "_" + localeResource.getLocaleCode());
            Log.i(TAG, "removing cache for guide " + item.getId() + " locale: " + localeResource.getLocaleCode() + " result: " + FileUtils.deleteQuietly(locale));
        }

        // One editor and one apply remove both entries of every locale in a single asynchronous
        // write.
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        for (LfyCatalogItem.LocaleResource localeResource : item.getLocales().values()) {
            String uuid = getItemUid(item, localeResource);
            editor.remove(uuid)
                    .remove("checksum_" + uuid);
        }
        editor.apply();
    }

    @Override
    public boolean hasCachedAnyGuide() {
        // A null catalog list means nothing can be checked, so the method reports that no guide is
        // cached.
        List<LfyCatalogItem> list = LfyMaster.getInstance().getCatalogManager().getCatalogItems();
        if (list == null) {
            return false;
        }

        for (LfyCatalogItem item : list) {
            if (isDownloadedItem(item)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public long getAllCachedGuideSize() {
        List<LfyCatalogItem> list = LfyMaster.getInstance().getCatalogManager().getCatalogItems();
        if (list == null) {
            return 0;
        }

        long catalogSize = 0;
        for (LfyCatalogItem item : list) {
            catalogSize += getCachedGuideSize(item);
        }

        return catalogSize;
    }

    @Override
    public long getCachedGuideSize(LfyCatalogItem guide) {
        long guideSize = 0;
        // The outer check skips guides with no downloaded locale before any file sizes are
        // measured.
        if (isDownloadedItem(guide)) {
            for (LfyCatalogItem.LocaleResource locale : guide.getLocales().values()) {
                if (isDownloadedItem(guide, locale)) {
                    long size = LfyResource.getSizeOfGuide(guide.getId(), locale.getLocaleCode());
                    // A non-positive size means the preferences claim a download whose files are
                    // absent, so it is logged and not added.
                    if (size > 0) {
                        guideSize += size;
                    } else {
                        Log.e(TAG, "a guide: " + guide.getId() + " with locale: " + locale.getLocaleCode() + " exists in settings but not file");
                    }
                }

            }
        }
        return guideSize;
    }

    @Override
    public void removeAllCachedGuides() {
        List<LfyCatalogItem> list = LfyMaster.getInstance().getCatalogManager().getCatalogItems();
        if (list == null) {
            return;
        }

        // The internal variant is used so observers get a single notification after all items have
        // been removed.
        for (LfyCatalogItem item : list) {
            removeCacheForGuideInternal(item);
        }
        mCacheStatusRelay.accept(this);
    }

    @Override
    public Observable<LfyMaster.LfyDownloadManager> observeCacheStatus() {
        return mCacheStatusRelay;
    }

    private void setItemDownloaded(LfyCatalogItem item, LfyCatalogItem.LocaleResource resource) {
        String targetId = getItemUid(item, resource);
        SharedPreferences.Editor editor = mSharedPreferences
                .edit()
                .putInt(targetId, item.getRevision());

        // An empty checksum is stored as null. In SharedPreferences that removes the key, so later
        // checks fall back to the revision.
        editor.putString("checksum_" + targetId, StringUtils.isNotEmpty(resource.getChecksum()) ? resource.getChecksum() : null);
        editor.apply();
        mCacheStatusRelay.accept(this);
    }

    @Override
    public Observable<? extends LfyMaster.DownloadEvent> observeItemDownload(LfyCatalogItem item, LfyCatalogItem.LocaleResource resource) {
        // Returns null when no download was started for this uid since the singleton was created.
        return mRelays.get(getItemUid(item, resource));
    }

    @Override
    public boolean stopItemDownload(LfyCatalogItem item, LfyCatalogItem.LocaleResource resource) {
        return getTaskManager().stopDownload(getItemUid(item, resource), true);
    }

    @Override
    public int getItemDownloadProgress(LfyCatalogItem item, LfyCatalogItem.LocaleResource resource) {
        return getTaskManager().getDownloadProgress(getItemUid(item, resource));
    }

    @Override
    public LfyMaster.DownloadEvent getDownloadStatus(LfyCatalogItem item, LfyCatalogItem.LocaleResource resource) {
        BehaviorRelay<LfyMaster.DownloadEvent> relay = mRelays.get(getItemUid(item, resource));
        // Returns null if there is no relay, or if the relay has not received an event yet.
        return relay != null ? relay.getValue() : null;
    }

    @Override
    public Observable<? extends LfyMaster.DownloadEvent> downloadAudio(LfyCatalogItem item, LfyCatalogItem.LocaleResource resource) {
        // Audio downloads keep no relay and write no preferences. Their observation comes straight
        // from the task manager, and being downloaded is judged only by the file on disk.
        if (this.isDownloadingAudio(item, resource)) {
            return this.observeAudioDownload(item, resource);
        }

        final LfyMaster master = LfyMaster.getInstance();
        File audioFile = LfyResource.getGuideAudio(item, resource);
        DownloadTaskManager manager = this.getTaskManager();

        // The file goes into the parent directory of the path LfyResource gives, under that file's
        // own name. The request carries the item id and the locale.
        return manager.sendRequestWithURL(getItemAudioUid(item, resource), master.getServerPath() + "/downloader/download_audio/?" + RequestUtil.appendBaseParam("id=" + item.getId() + "&language_code=" + resource.getLocaleCode()), audioFile.getParent(), audioFile.getName());
    }

    @Override
    public boolean isDownloadingAudio(LfyCatalogItem item, LfyCatalogItem.LocaleResource resource) {
        return getTaskManager().isReceiving(getItemAudioUid(item, resource));
    }

    @Override
    public boolean isDownloadedAudio(LfyCatalogItem item, LfyCatalogItem.LocaleResource resource) {
        final File audioFile = LfyResource.getGuideAudio(item, resource);
        // The file counts as downloaded only if it exists and is a regular file, not a directory.
        return audioFile != null && audioFile.exists() && audioFile.isFile();
    }

    @Override
    public Observable<? extends LfyMaster.DownloadEvent> observeAudioDownload(LfyCatalogItem item, LfyCatalogItem.LocaleResource resource) {
        return getTaskManager().observeTask(getItemAudioUid(item, resource));
    }

    @Override
    public boolean stopAudioDownload(LfyCatalogItem item, LfyCatalogItem.LocaleResource resource) {
        return getTaskManager().stopDownload(getItemAudioUid(item, resource), true);
    }

    /**
     * Example: item 42, locale "en" gives "guide_42_en". This string is the task id, the relay key
     * and the preference key, so changing the format orphans earlier records.
     */
    private String getItemUid(LfyCatalogItem item, LfyCatalogItem.LocaleResource resource) {
        StringBuilder builder = new StringBuilder();
        builder.append("guide_");
        builder.append(item.getId());
        builder.append("_");
        builder.append(resource.getLocaleCode());
        return builder.toString();
    }

    /**
     * The "audio_" prefix keeps an item's audio task separate from its guide task for the same
     * item and locale.
     */
    private String getItemAudioUid(LfyCatalogItem item, LfyCatalogItem.LocaleResource resource) {
        StringBuilder builder = new StringBuilder();
        builder.append("audio_");
        builder.append(item.getId());
        builder.append("_");
        builder.append(resource.getLocaleCode());
        return builder.toString();
    }

    private DownloadTaskManager getTaskManager() {
        // The task manager is looked up on every call rather than cached in a field.
        return LfyMaster.getInstance().getDownloadTaskManager();
    }
}
