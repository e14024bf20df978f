/*
 * Keeps a disk-backed queue of deferred requests and sends them one at a time, in order, so queued
 * work outlives the process. After each change, the whole queue, including every builder, is
 * serialized to "persisted-requests" under the files root. On construction, the saved queue is
 * reloaded and its head is resent. Only the head is ever in flight. addRequest starts a send only
 * when the queue was empty, and the observer removes its builder and starts the next head once a
 * send finishes.
 */
package com.cynovik.guide.manager;

import android.annotation.SuppressLint;

import com.crashlytics.android.Crashlytics;
import com.cynovik.sdk.core.util.FileUtils;
import com.cynovik.sdk.core.util.LfyResource;
import com.cynovik.sdk.core.util.RequestUtil;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.Serializable;
import java.util.concurrent.ConcurrentLinkedQueue;

public class PersistedRequestsManager {
    /**
     * Created lazily without locking; the first getInstance call reads the file and may start a
     * send.
     */
    private static PersistedRequestsManager ourInstance;
    private ConcurrentLinkedQueue<RequestBuilder> mRequests;

    public static PersistedRequestsManager getInstance() {
        if (ourInstance == null) {
            ourInstance = new PersistedRequestsManager();
        }

        return ourInstance;
    }

    private PersistedRequestsManager() {
        Object buffer = FileUtils.readObjectFromFile(new File(LfyResource.getFilesRootPath(), "persisted-requests"));
        // A missing file or any other stored type leaves mRequests null, so the queue starts
        // empty.
        if (buffer instanceof ConcurrentLinkedQueue) {
            mRequests = (ConcurrentLinkedQueue<RequestBuilder>) buffer;
        }

        if (mRequests == null) {
            mRequests = new ConcurrentLinkedQueue<>();
        }

        // Resumes the request left at the head by an earlier run.
        if (!mRequests.isEmpty()) {
            sendRequest(mRequests.peek());
        }
    }

    public final <T> void addRequest(RequestBuilder<T> builder) {
        // Checked before adding: if a request is already in flight, the new one waits its turn.
        boolean sendNow = mRequests.isEmpty();
        mRequests.add(builder);
        persistRequest();

        if (sendNow) {
            sendRequest(builder);
        }
    }

    @SuppressLint("CheckResult")
    private <T> void sendRequest(RequestBuilder<T> builder) {
        // Results arrive on the main thread, so the observer's queue handling runs there; the
        // subscription is not kept, hence the lint suppression.
        RequestUtil.backOffRetrySingle(builder.build(), 2, Integer.MAX_VALUE)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new RequestObserver<>(builder));
    }

    private void persistRequest() {
        // The file write runs on the io scheduler so callers do not block on disk.
        Completable.fromAction(new Action() {
            @Override
            public void run() throws Exception {
                new FileUtils.SaveObjectToFileTask(mRequests)
                        .save(new File(LfyResource.getFilesRootPath(), "persisted-requests").getAbsolutePath());
            }
        })
        .subscribeOn(Schedulers.io())
        .subscribe();
    }

    class RequestObserver<T> extends DisposableSingleObserver<T> {
        private RequestBuilder<T> mBuilder;

        public RequestObserver(RequestBuilder<T> builder) {
            mBuilder = builder;
        }

        @Override
        public void onError(Throwable e) {
            // A request that still fails is logged, then handled like a success, so it is dropped
            // instead of blocking the queue.
            Crashlytics.logException(e);
            onSuccess(null);
        }

        @Override
        public void onSuccess(T value) {
            // The builder is removed and the queue saved before the next head is sent.
            mRequests.remove(mBuilder);
            persistRequest();

            if (!mRequests.isEmpty()) {
                sendRequest(mRequests.peek());
            }
        }
    }

    /**
     * build is called again for each send, including on builders reloaded from disk.
     */
    public interface RequestBuilder<T> extends Serializable {
        Single<T> build();
    }
}
