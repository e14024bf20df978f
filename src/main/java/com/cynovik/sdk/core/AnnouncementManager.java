/*
 * Keeps announcement pages, which arrive as zip archives, up to date for either one default blog
 * (id 0) or for each blog menu item. checkUpdate asks the server for each blog's revision and
 * compares it with the revision stored in default shared preferences. When the server's revision
 * is newer, it downloads the archive and unzips it into external files storage, then signals
 * subscribers of observeUpdates. getAnnouncementFile and isInitialized read the unpacked
 * directories. initManager must run first, since every file and preference lookup uses the stored
 * context.
 */
package com.cynovik.sdk.core;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;
import android.support.v4.util.Pair;
import android.support.v4.util.SparseArrayCompat;

import com.jakewharton.rxrelay2.PublishRelay;
import com.jakewharton.rxrelay2.Relay;
import com.cynovik.sdk.core.model.MenuItem;
import com.cynovik.sdk.core.model.MenuItemType;
import com.cynovik.sdk.core.util.RequestUtil;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FileUtils;

class AnnouncementManager implements LfyMaster.LfyAnnouncementManager {
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static AnnouncementManager sInstance = new AnnouncementManager();
    private Context mContext;
    /**
     * Set while a check chain runs, so an overlapping checkUpdate call returns at once; the
     * chain's doFinally clears it.
     */
    private boolean mCheckingUpdate = false;
    /**
     * Maps a blog id to whether its archive is downloading; an id with no entry reads as false.
     */
    private SparseArrayCompat<Boolean> mDownloadStatus = new SparseArrayCompat<>();
    /**
     * Serialized so that emissions from any thread reach subscribers one at a time; a publish
     * relay gives each subscriber only the events sent after it subscribes.
     */
    private Relay<LfyMaster.LfyAnnouncementManager> mUpdateRelay = PublishRelay.<LfyMaster
            .LfyAnnouncementManager>create().toSerialized();

    static AnnouncementManager getInstance() {
        return sInstance;
    }

    private AnnouncementManager() {}

    void initManager(Application application) {
        // Only the first application passed in is kept; later calls change nothing.
        if (mContext == null) {
            mContext = application;
        }
    }

    @Override
    public File getAnnouncementFile(int blogsId) {
        File dir;
        // Id 0 is the default blog, stored under blog; any other id uses blogs_ followed by the
        // id.
        if (blogsId == 0) {
            dir = new File(mContext.getExternalFilesDir(null), "blog");
        } else {
            dir = new File(mContext.getExternalFilesDir(null), "blogs_" + blogsId);
        }
        LfyMaster lfyMaster = LfyMaster.getInstance();
        String defaultLocale = lfyMaster.getDefaultLocale();
        File html = new File(dir, defaultLocale + ".html");
        // The locale page is preferred, such as en.html for locale en; otherwise index.html is
        // returned even if it does not exist.
        if (!html.isFile()) {
            html = new File(dir, "index.html");
        }
        return html;
    }

    @Override
    public boolean isInitialized(int blogsId) {
        File dir;
        if (blogsId == 0) {
            dir = new File(mContext.getExternalFilesDir(null), "blog");
        } else {
            dir = new File(mContext.getExternalFilesDir(null), "blogs_" + blogsId);
        }
        return dir.exists() && dir.isDirectory();
    }

    private int getRevision(int blogsId) {
        String prefKey;
        if (blogsId == 0) {
            prefKey = "blog_revision";
        } else {
            prefKey = "blog_revision_" + blogsId;
        }
        // Returns -1 when nothing has been saved, so any server revision of 0 or more counts as
        // newer and starts the first download.
        return PreferenceManager.getDefaultSharedPreferences(mContext).getInt(prefKey, -1);
    }

    @Override
    public void checkUpdate() {
        if (mCheckingUpdate) {
            return;
        }
        mCheckingUpdate = true;
        List<MenuItem> menuItems = LfyMaster.getInstance().getCatalogManager().getMenus();
        Observable<Integer> blogsIds;
        // With the default announcement or no menus, only blog 0 is checked; otherwise each menu
        // item of type BLOG contributes its blog id.
        if (LfyMaster.getInstance().useDefaultAnnouncement() || menuItems == null) {
            blogsIds = Observable.just(0);
        } else {
            blogsIds = Observable.fromIterable(menuItems)
                    .filter(item -> item.getMenuType() == MenuItemType.BLOG)
                    .map(MenuItem::getBlogId);
        }
        blogsIds.flatMapSingle(this::getRevisionFromServer)
               .flatMapCompletable(serverRevision -> {
                   final int savedRevision = getRevision(serverRevision.first);
                   // For example, a saved revision of 3 and a server revision of 5 download
                   // revision 5, while a server revision of 3 completes without a download.
                   if (serverRevision.second > savedRevision) {
                       return downloadAnnouncement(serverRevision.first, serverRevision.second);
                   } else {
                       return Completable.complete();
                   }
               }).subscribeOn(Schedulers.io())
               .observeOn(AndroidSchedulers.mainThread())
               .doFinally(() -> mCheckingUpdate = false)
               .doOnComplete(() -> mUpdateRelay.accept(AnnouncementManager.this))
               .doOnError(Throwable::printStackTrace)
               .onErrorComplete()
               .subscribe();
    }

    @Override
    public Observable<LfyMaster.LfyAnnouncementManager> observeUpdates() {
        return mUpdateRelay;
    }

    private Single<Pair<Integer, Integer>> getRevisionFromServer(int blogsId) {
        final String revisionUrl;
        if (blogsId == 0) {
            revisionUrl = "/blogs/blog_revision/" + LfyMaster.getInstance().getAppId() + "/?";
        } else {
            revisionUrl = "/blogs/get_blog_revision_new/" + blogsId + "?";
        }
        // The response body must be a plain integer, or parseInt throws and the check fails. The
        // pair carries the blog id so the next step knows which saved revision to compare.
        return Single.fromCallable(new RequestUtil.SimpleHttpGetCall(revisionUrl))
                     .map(response -> Pair.create(blogsId, Integer.parseInt(response.body().string())));
    }

    private Completable downloadAnnouncement(int blogsId, final int serverRevision) {
        // A per-blog flag rejects a second download of the same blog while one is running. The
        // flags are set here and cleared on another io thread, so both hold the array's lock.
        synchronized (mDownloadStatus) {
            if (mDownloadStatus.get(blogsId, false)) {
                return Completable.error(new Exception("Downloading announcement is already in progress"));
            }
            mDownloadStatus.put(blogsId, true);
        }

        final LfyMaster lfyMaster = LfyMaster.getInstance();
        String announcementUrl;
        if (blogsId == 0) {
            announcementUrl = String.format("/blogs/get_blog_archive/%s/?", lfyMaster.getAppId());
        } else {
            announcementUrl = String.format("/blogs/get_blog_archive_new/%s?", blogsId);
        }

        File tempFile;
        if (blogsId == 0) {
            tempFile = new File(mContext.getExternalCacheDir(), "blog.zip");
        } else {
            tempFile = new File(mContext.getExternalCacheDir(), "blogs_" + blogsId + ".zip");
        }
        return Single.fromCallable(new RequestUtil.SimpleHttpGetCall(announcementUrl))
                     .observeOn(Schedulers.io())
                     .doOnSuccess(response -> {
                         FileUtils.copyInputStreamToFile(response.body().byteStream(), tempFile);
                         File blogDir = com.cynovik.sdk.core.util.FileUtils.unzipArchive(tempFile,
                                 mContext.getExternalFilesDir(null));
                         // When the unzip returns no directory, the revision is not stored, so the
                         // next check downloads this blog again.
                         if (blogDir == null) {
                             return;
                         }
                         String prefKey;
                         if (blogsId == 0) {
                             prefKey = "blog_revision";
                         } else {
                             prefKey = "blog_revision_" + blogsId;
                         }

                         PreferenceManager.getDefaultSharedPreferences(mContext)
                                          .edit()
                                          .putInt(prefKey, serverRevision)
                                          .apply();
                     })
                     .toCompletable()
                     .doFinally(() -> {
                         FileUtils.deleteQuietly(tempFile);
                         synchronized (mDownloadStatus) {
                             mDownloadStatus.put(blogsId, false);
                         }
                     });
    }
}
