package com.cynovik.sdk.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.cynovik.downloader.aidl.IDownloadListener;
import com.cynovik.downloader.aidl.IDownloader;
import com.cynovik.downloader.network.HttpConn;
import com.cynovik.downloader.service.DownloadService;
import com.cynovik.sdk.core.util.LfyResource;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.subjects.ReplaySubject;
import io.reactivex.subjects.Subject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs the SDK's downloads in DownloadService, bound through IDownloader, and turns its callbacks
 * into DownloadEvents, one Observable per uid that delivers on the main thread and never errors:
 * a failure is a DownloadEventError. A ".zip" download is unzipped into the files root, and its
 * Finish carries that folder.
 */
class DownloadTaskManager {
    private final Context mContext;
    /**
     * Tasks by uid, from the request until the last event (Finish, Error or Removed).
     */
    private final Map<String, Task> mTasks = new ConcurrentHashMap<>();
    /**
     * Calls made before the service is bound; they run once it is.
     */
    private final List<Call> mPending = new ArrayList<>();
    private IDownloader mDownloader;

    private static class Task {
        // the last event is replayed to late subscribers, also after the task has ended
        final Subject<LfyMaster.DownloadEvent> events = ReplaySubject.<LfyMaster.DownloadEvent>createWithSize(1).toSerialized();
        volatile int progress;
    }

    private interface Call {
        void run(IDownloader downloader) throws RemoteException;
    }

    DownloadTaskManager(Context context) {
        mContext = context.getApplicationContext();
        if (!mContext.bindService(new Intent(mContext, DownloadService.class), mConnection, Context.BIND_AUTO_CREATE)) {
            connect(null);
        }
    }

    Observable<? extends LfyMaster.DownloadEvent> sendRequestWithURL(String uid, String url, String targetDir, String fileName) {
        return start(uid, url, null, targetDir, fileName);
    }

    /**
     * The form body is sent as application/x-www-form-urlencoded, HttpConn's default for POST.
     */
    Observable<? extends LfyMaster.DownloadEvent> postRequestWithURL(String uid, String url, String formBody, String targetDir, String fileName) {
        return start(uid, url, formBody, targetDir, fileName);
    }

    boolean isReceiving(String uid) {
        return mTasks.containsKey(uid);
    }

    boolean stopDownload(String uid, boolean deleteFile) {
        if (!mTasks.containsKey(uid)) {
            return false;
        }
        call(downloader -> downloader.removeDownload(uid, deleteFile));
        return true;
    }

    /**
     * Percent downloaded, 0 while unknown.
     */
    int getDownloadProgress(String uid) {
        Task task = mTasks.get(uid);
        return task != null ? task.progress : 0;
    }

    /**
     * Null when no task of this uid is running.
     */
    Observable<? extends LfyMaster.DownloadEvent> observeTask(String uid) {
        Task task = mTasks.get(uid);
        return task != null ? task.events.observeOn(AndroidSchedulers.mainThread()) : null;
    }

    private Observable<? extends LfyMaster.DownloadEvent> start(String uid, String url, String postData, String targetDir, String fileName) {
        Task task = new Task();
        mTasks.put(uid, task);
        call(downloader -> {
            if (!downloader.startDownload(url, postData, fileName, targetDir, uid)) {
                end(uid, new LfyMaster.DownloadEventError(uid, LfyMaster.DownloadEventError.ERROR_CODE_UNKNOWN));
            }
        });
        return task.events.observeOn(AndroidSchedulers.mainThread());
    }

    private synchronized void call(Call call) {
        if (mDownloader == null) {
            mPending.add(call);
            return;
        }
        try {
            call.run(mDownloader);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Without a binder (the service can't be bound, or the host binds without running services,
     * as Robolectric does unless a test hands it the service's binder) the service's binder runs
     * in this process.
     */
    private synchronized void connect(IBinder binder) {
        mDownloader = IDownloader.Stub.asInterface(binder);
        if (mDownloader == null) {
            HttpConn.registerNetworkCheck(mContext);
            mDownloader = new DownloadService.Downloader(mContext);
        }
        call(downloader -> downloader.setDownloadListener(mListener));
        for (Call call : mPending) {
            call(call);
        }
        mPending.clear();
    }

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            connect(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            synchronized (DownloadTaskManager.this) {
                mDownloader = null;
            }
        }
    };

    private void emit(String uid, LfyMaster.DownloadEvent event) {
        Task task = mTasks.get(uid);
        if (task != null) {
            task.events.onNext(event);
        }
    }

    private void end(String uid, LfyMaster.DownloadEvent event) {
        Task task = mTasks.remove(uid);
        if (task != null) {
            task.events.onNext(event);
            task.events.onComplete();
        }
    }

    private final IDownloadListener mListener = new IDownloadListener.Stub() {
        @Override
        public void onStart(String tag, int fileSize) {
            emit(tag, new LfyMaster.DownloadEventStart(tag, fileSize));
        }

        @Override
        public void onProgress(String tag, int downloadSize, int fileSize) {
            Task task = mTasks.get(tag);
            if (task != null) {
                task.progress = (int) (downloadSize * 100L / fileSize);
                task.events.onNext(new LfyMaster.DownloadEventProgress(tag, downloadSize * 100f / fileSize));
            }
        }

        /**
         * Runs on a download thread, so a zip is unzipped here: "x.zip" becomes the folder
         * "<files root>/x", and the zip is removed.
         */
        @Override
        public void onFinish(String tag, String filePath) {
            if (!filePath.endsWith(".zip")) {
                end(tag, new LfyMaster.DownloadEventFinish(tag, filePath));
                return;
            }
            emit(tag, new LfyMaster.DownloadEventUnzipping(tag));
            File zip = new File(filePath);
            File dir = com.cynovik.sdk.core.util.FileUtils.unzipArchive(zip, LfyResource.getFilesRootPath());
            zip.delete();
            end(tag, dir != null ? new LfyMaster.DownloadEventFinish(tag, dir.getAbsolutePath())
                    : new LfyMaster.DownloadEventError(tag, LfyMaster.DownloadEventError.ERROR_CODE_UNZIP));
        }

        @Override
        public void onError(String tag, int errorCode) {
            end(tag, new LfyMaster.DownloadEventError(tag, LfyMaster.DownloadEventError.ERROR_CODE_UNKNOWN, new IOException("download error " + errorCode)));
        }

        @Override
        public void onPause(String tag) {
            emit(tag, new LfyMaster.DownloadEventPause(tag));
        }

        @Override
        public void onRemove(String tag) {
            end(tag, new LfyMaster.DownloadEventRemoved(tag));
        }
    };
}
