/*
 * A single process-wide relay carries every posted object. subscribeFor filters by instance, so
 * subscribers of a supertype also receive the event.
 */
package com.cynovik.guide.util;

import com.jakewharton.rxrelay2.PublishRelay;
import com.jakewharton.rxrelay2.Relay;

import io.reactivex.Observable;

/**
 * App-wide events: whatever is posted reaches each subscriber of its class.
 */
public final class EventBus {
    private static final EventBus sInstance = new EventBus();
    /**
     * Serialized so that concurrent posts are delivered one at a time. A publish relay stores
     * nothing, so each subscriber gets only events posted after it subscribed.
     */
    private final Relay<Object> mRelay = PublishRelay.create().toSerialized();

    public static EventBus getInstance() {
        return sInstance;
    }

    public <T> Observable<T> subscribeFor(Class<T> eventClass) {
        return mRelay.ofType(eventClass);
    }

    public void post(Object event) {
        mRelay.accept(event);
    }
}
