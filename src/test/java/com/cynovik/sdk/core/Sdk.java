package com.cynovik.sdk.core;

import com.cynovik.guide.TestGuideApp;
import com.cynovik.sdk.core.util.LfyResource;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** What the SDK tests share: waiting for results on the main thread, and a catalogue as the server has it. */
final class Sdk {
    private Sdk() {
    }

    static LfyMaster master() {
        return LfyMaster.getInstance();
    }

    /** The result of a Single observed on the main thread; its error is thrown as a RuntimeException's cause. */
    static <T> T await(Single<T> single) {
        AtomicReference<Object> result = new AtomicReference<>();
        single.observeOn(AndroidSchedulers.mainThread()).subscribe(result::set, result::set);
        TestGuideApp.waitFor(() -> result.get() != null);
        if (result.get() instanceof Throwable) {
            throw new RuntimeException((Throwable) result.get());
        }
        @SuppressWarnings("unchecked") T value = (T) result.get();
        return value;
    }

    static Throwable error(Single<?> single) {
        try {
            await(single);
        } catch (RuntimeException e) {
            return e.getCause();
        }
        throw new AssertionError("no error");
    }

    /** The events of a download up to its last one (finish, error or removed). */
    static List<LfyMaster.DownloadEvent> events(Observable<? extends LfyMaster.DownloadEvent> download) {
        List<LfyMaster.DownloadEvent> events = new ArrayList<>();
        download.subscribe(events::add);
        TestGuideApp.waitFor(() -> !events.isEmpty() && isEnd(events.get(events.size() - 1)));
        return events;
    }

    static LfyMaster.DownloadEvent last(List<LfyMaster.DownloadEvent> events) {
        return events.get(events.size() - 1);
    }

    private static boolean isEnd(LfyMaster.DownloadEvent event) {
        return event instanceof LfyMaster.DownloadEventFinish || event instanceof LfyMaster.DownloadEventError
                || event instanceof LfyMaster.DownloadEventRemoved;
    }

    /** Runs a check and waits for the update it announces. */
    static void update(Observable<?> updates, Runnable checkUpdate) {
        List<Object> seen = new ArrayList<>();
        io.reactivex.disposables.Disposable d = updates.subscribe(seen::add);
        checkUpdate.run();
        TestGuideApp.waitFor(() -> !seen.isEmpty());
        d.dispose();
    }

    /** The catalogue fetched anew, without the tours earlier tests redeemed. */
    static LfyMaster.LfyCatalogManager freshCatalog() {
        CatalogManager catalog = CatalogManager.getInstance();
        LfyResource.getVoucherToursFile().delete();
        catalog.updateCatalogRevision(-1);
        update(catalog.observeUpdates(), catalog::checkUpdate);
        return catalog;
    }
}
