/*
 * Hosts downloads in a bound service. onCreate registers HttpConn's network check and builds one
 * Downloader binder, which every bind returns. onDestroy unregisters the check. Downloader keeps a
 * map from tag to FileDownloader, and its binder methods start, pause, resume and remove tasks
 * through that map. Each FileDownloader calls back into Downloader's Listener methods, which
 * forward to the current listener through report. end() drops a finished or failed task from the
 * map. A paused task stays in the map until it is resumed or removed. Access to the map is guarded
 * by the Downloader's own monitor.
 */
package com.cynovik.downloader.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.cynovik.downloader.R;
import com.cynovik.downloader.aidl.IDownloadListener;
import com.cynovik.downloader.aidl.IDownloader;
import com.cynovik.downloader.download.FileDownloader;
import com.cynovik.downloader.network.HttpConn;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Bound service that runs downloads, each tagged by its caller, and reports them to the one
 * IDownloadListener set through its IDownloader binder.
 */
public class DownloadService extends Service {
    private static final String TAG = "DownloadService";

    /**
     * These values come from getDownloadItemStatus and fill the "status" entry of the info bundle.
     */
    public static final int STATUS_NONE = 0;
    public static final int STATUS_DOWNLOADING = 1;
    public static final int STATUS_PAUSED = 2;

    private Downloader mBinder;

    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Paired with unRegisterNetworkCheck in onDestroy.
        HttpConn.registerNetworkCheck(this);
        mBinder = new Downloader(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        HttpConn.unRegisterNetworkCheck(this);
        super.onDestroy();
    }

    /**
     * The service's binder. Each task's FileDownloader starts on a thread of its own.
     */
    public static class Downloader extends IDownloader.Stub implements FileDownloader.Listener {
        private final Context mContext;
        /**
         * Holds both running and paused tasks. An entry leaves only through removeDownload or end.
         * Guarded by this.
         */
        private final Map<String, FileDownloader> mTasks = new HashMap<>();
        /**
         * volatile lets download threads read the newest listener without the lock. While it is
         * null, reports are dropped.
         */
        private volatile IDownloadListener mListener;

        public Downloader(Context context) {
            mContext = context;
        }

        @Override
        public synchronized boolean startDownload(String url, String postData, String filename, String targetPath, String tag) {
            File dir = new File(targetPath);
            if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
                log(mContext.getString(R.string.download_url_error) + ": " + url);
                return false;
            } else if (mTasks.containsKey(tag)) {
                log(mContext.getString(R.string.download_task_repeat) + ": " + tag);
                return false;
            } else if (!dir.isDirectory() && !dir.mkdirs()) {
                log(mContext.getString(R.string.download_sdcard_error) + ": " + dir);
                return false;
            }
            FileDownloader downloader = new FileDownloader(tag, url, postData, new File(dir, filename), this);
            mTasks.put(tag, downloader);
            // download() blocks on its size request, so it gets its own thread and this binder
            // call returns at once.
            new Thread(downloader::download, "FileDownloader " + tag).start();
            log(mContext.getString(R.string.download_task_add_ok) + ": " + tag);
            return true;
        }

        @Override
        public boolean pauseDownload(String uid) {
            FileDownloader downloader = get(uid);
            // Fails for an unknown tag or a task that is already stopped.
            if (downloader == null || downloader.isStopped()) {
                return false;
            }
            downloader.stop();
            // onPause is reported as soon as the stop is requested, without waiting for the
            // download thread to end.
            report(listener -> listener.onPause(uid));
            return true;
        }

        @Override
        public boolean resumeDownload(String uid) {
            FileDownloader downloader = get(uid);
            // Only a stopped task resumes. download() clears the flag and, for a ranged server,
            // continues from the last logged position.
            if (downloader == null || !downloader.isStopped()) {
                return false;
            }
            new Thread(downloader::download, "FileDownloader " + uid).start();
            return true;
        }

        @Override
        public boolean removeDownload(String uid, boolean deleteFile) {
            FileDownloader downloader;
            synchronized (this) {
                // The entry is removed under the lock. Stopping and deleting the file happen
                // outside it.
                downloader = mTasks.remove(uid);
            }
            if (downloader == null) {
                return false;
            }
            downloader.stop();
            if (deleteFile) {
                downloader.getSaveFile().delete();
            }
            report(listener -> listener.onRemove(uid));
            return true;
        }

        @Override
        public int getDownloadItemStatus(String uid) {
            FileDownloader downloader = get(uid);
            // No task gives NONE and a stopped task gives PAUSED. Any other task gives
            // DOWNLOADING, even while it is still asking for the size.
            return downloader == null ? STATUS_NONE : downloader.isStopped() ? STATUS_PAUSED : STATUS_DOWNLOADING;
        }

        @Override
        public Bundle getDownloadItemInfo(String uid) {
            FileDownloader downloader = get(uid);
            if (downloader == null) {
                return null;
            }
            Bundle info = new Bundle();
            info.putString("tag", uid);
            info.putString("url", downloader.getUrl());
            info.putString("path", downloader.getSaveFile().getAbsolutePath());
            // The size is -1 until it is known.
            info.putInt("size", downloader.getFileSize());
            info.putInt("downloaded", downloader.getDownloadSize());
            info.putInt("status", getDownloadItemStatus(uid));
            return info;
        }

        @Override
        public synchronized Bundle[] getDownloadList() {
            List<Bundle> list = new ArrayList<>();
            for (String uid : mTasks.keySet()) {
                list.add(getDownloadItemInfo(uid));
            }
            return list.toArray(new Bundle[0]);
        }

        @Override
        public void setDownloadListener(IDownloadListener listener) {
            mListener = listener;
        }

        @Override
        public void onStart(FileDownloader downloader, int fileSize) {
            report(listener -> listener.onStart(downloader.getTag(), fileSize));
        }

        @Override
        public void onProgress(FileDownloader downloader, int downloadSize, int fileSize) {
            report(listener -> listener.onProgress(downloader.getTag(), downloadSize, fileSize));
        }

        @Override
        public void onFinish(FileDownloader downloader) {
            // end() removes the task, so a later startDownload with the same tag is accepted. A
            // task removed earlier is not reported.
            if (end(downloader)) {
                log(mContext.getString(R.string.download_task_finished) + ": " + downloader.getTag());
                report(listener -> listener.onFinish(downloader.getTag(), downloader.getSaveFile().getAbsolutePath()));
            }
        }

        @Override
        public void onError(FileDownloader downloader, int errorCode) {
            if (end(downloader)) {
                report(listener -> listener.onError(downloader.getTag(), errorCode));
            }
        }

        private synchronized FileDownloader get(String uid) {
            return mTasks.get(uid);
        }

        /**
         * False when the task was removed meanwhile: then its end isn't reported.
         */
        private synchronized boolean end(FileDownloader downloader) {
            // Compares by identity: an old downloader must not remove a newer task that reuses its
            // tag.
            if (mTasks.get(downloader.getTag()) != downloader) {
                return false;
            }
            mTasks.remove(downloader.getTag());
            return true;
        }

        private void report(Call call) {
            // Reads the volatile field once, so a listener swap during the call cannot split the
            // report.
            IDownloadListener listener = mListener;
            if (listener != null) {
                try {
                    call.run(listener);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Needed because the calls can throw RemoteException, which the standard functional
         * interfaces do not allow.
         */
        private interface Call {
            void run(IDownloadListener listener) throws RemoteException;
        }
    }
}
