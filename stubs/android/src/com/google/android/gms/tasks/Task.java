// Stand-in for Play services' Task: an already finished result or failure; listeners run on the
// main thread, as Play services calls them.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public final class Task<T> {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private final T mResult;
    private final Exception mException;

    public Task(T result, Exception exception) {
        mResult = result;
        mException = exception;
    }

    public T getResult() {
        if (mException != null) throw new IllegalStateException(mException);
        return mResult;
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        if (mException == null) MAIN.post(() -> listener.onSuccess(mResult));
        return this;
    }

    /** Dropped if the activity is gone by the time the result is handed on. */
    public Task<T> addOnSuccessListener(Activity activity, OnSuccessListener<? super T> listener) {
        if (mException == null) MAIN.post(() -> {
            if (!activity.isDestroyed()) listener.onSuccess(mResult);
        });
        return this;
    }

    public Task<T> addOnFailureListener(OnFailureListener listener) {
        if (mException != null) MAIN.post(() -> listener.onFailure(mException));
        return this;
    }
}
