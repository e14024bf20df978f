/*
 * Keeps an in-memory list of map markers and a table of marker categories loaded from local
 * resources, and refreshes those resources from the server when it reports newer markers.
 * checkUpdate drives the flow: it reads the saved timestamp, reloads local data, asks the server
 * how many markers changed since then, downloads and unpacks a zip if needed, reloads again, and
 * then pushes itself through the update relay on the main thread. The timestamp in default shared
 * preferences links the download step, the count request and isInitialized. initManager must run
 * before checkUpdate, since every preference and file access uses the stored context.
 */
package com.cynovik.sdk.core;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;
import android.support.v4.util.SparseArrayCompat;

import com.jakewharton.rxrelay2.PublishRelay;
import com.jakewharton.rxrelay2.Relay;
import com.cynovik.plist.util.PList;
import com.cynovik.plist.util.PListArray;
import com.cynovik.plist.util.PListDict;
import com.cynovik.sdk.core.model.MapMarker;
import com.cynovik.sdk.core.model.MarkerCategory;
import com.cynovik.sdk.core.util.LfyResource;
import com.cynovik.sdk.core.util.RequestUtil;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import okhttp3.Response;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;

public class MarkerManager implements LfyMaster.LfyMarkerManager {
	/**
	 * Formats the download stamp; the US locale keeps digits and field order independent of the
	 * device language.
	 */
	private static final SimpleDateFormat sUpdateStamp = new SimpleDateFormat("yyyyMMdd HH:mm:ss Z", Locale.US);
	private static final MarkerManager ourInstance = new MarkerManager();

	static MarkerManager getInstance() {
		return ourInstance;
	}

	private Context mContext;
	/**
	 * Serialized so that accept calls arriving from different threads reach observers of
	 * observeUpdates one at a time.
	 */
	private Relay<LfyMaster.LfyMarkerManager> mUpdateRelay = PublishRelay.<LfyMaster.LfyMarkerManager>create().toSerialized();
	/**
	 * Stays set for the whole check, from the first call until the final reload completes, so
	 * repeated calls in between return at once.
	 */
	private boolean mCheckingUpdate;
	private boolean mDownloadingMarkers;
	private List<MapMarker> mMarkers;
	private SparseArrayCompat<MarkerCategory> mMarkerCategories;

	private MarkerManager() {
	}

	/**
	 * Only the first call stores a context; later calls with another application object are
	 * ignored.
	 */
	public void initManager(Application app) {
		if (mContext == null) {
			mContext = app.getApplicationContext();
		}
	}

	@SuppressLint("CheckResult")
	@Override
	public void checkUpdate() {
		if (mCheckingUpdate) {
			return;
		}

		mCheckingUpdate = true;

		String updateTime = getMarkerUpdateTime();
		Single<Integer> markersCount;

		// With no stamp nothing was ever unpacked, so the maximum count forces a download; with a
		// stamp, local data is loaded first so markers are filled even if the count request then
		// fails.
		if (updateTime != null) {
			markersCount = reloadMapMarkers().andThen(getNewMapMarkersCount(updateTime));
		} else {
			// Not initialized yet
			markersCount = Single.just(Integer.MAX_VALUE);
		}

		// The value passed to onErrorReturnItem is computed when this chain is built, so an error
		// before flatMapCompletable asks for a reload only if mMarkers was null when checkUpdate
		// was called.
		markersCount
				.flatMap(i -> {
					// A positive count downloads and then asks for a reload; zero asks for one
					// only if no markers are loaded. For example, a count of 3 downloads and gives
					// true, and a count of 0 with markers in memory gives false, so the final step
					// completes without reloading.
					if (i > 0) {
						return downloadMapMarker().andThen(Single.just(true));
					} else {
						return Single.just(mMarkers != null ? false : true);
					}
				})
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.onErrorReturnItem(mMarkers == null)
				.flatMapCompletable(download -> download ? reloadMapMarkers() : Completable.complete())
				// the reload completes on its own thread; the flag and the observers belong to the main one
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(() -> {
					// The flag is cleared before publishing, so an observer may start another
					// check from its callback.
					mCheckingUpdate = false;
					mUpdateRelay.accept(MarkerManager.this);
				});
	}

	private String saveMarkerUpdateTime() throws UnsupportedEncodingException {
		// URL-encoded before storing so the stored value can go straight into the count request's
		// query string: spaces become '+' and colons '%3A'.
		String updateTime = URLEncoder.encode(sUpdateStamp.format(new Date()), "UTF-8");
		PreferenceManager.getDefaultSharedPreferences(mContext).edit()
				.putString("map_marker_timestamp", updateTime)
				.apply();
		return updateTime;
	}

	private String getMarkerUpdateTime() {
		// Null until the first successful unpack; checkUpdate and isInitialized both branch on
		// that null.
		return PreferenceManager.getDefaultSharedPreferences(mContext).getString("map_marker_timestamp", null);
	}

	private Completable reloadMapMarkers() {
		// Read when the Completable is built, not when it runs, so a locale change after a check
		// starts only affects later reloads.
		final String locale = LfyMaster.getInstance().getDefaultLocale();

		// Runs on the single shared scheduler, so two reloads never overlap and their field
		// assignments happen in the order they were subscribed.
		return Completable.fromCallable(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				SparseArrayCompat<MarkerCategory> categories;
				List<MapMarker> markers;

				// Each source is parsed under its own catch, so broken category data still lets
				// markers load and the reverse; a failure leaves an empty collection rather than
				// null.
				try {
					JSONArray json = LfyResource.getMarkerCategories();
					categories = new SparseArrayCompat<>();
					for (int i = 0; i < json.length(); i++) {
						MarkerCategory cat = new MarkerCategory(locale, json.getJSONObject(i));
						categories.put(cat.getId(), cat);
					}
				} catch (Exception e) {
					categories = new SparseArrayCompat<>();
				}

				try {
					final PList pl = LfyResource.getMapMarkerDict();
					if (pl != null) {
						PListArray plArray = (PListArray) pl.getRootElement();
						markers = new ArrayList<>(plArray.size());
						for (int i = 0, size = plArray.size(); i < size; i++) {
							markers.add(new MapMarker(locale, (PListDict) plArray.get(i)));
						}
						// Ordered by MapMarker's own comparison, which is the order getMapMarkers
						// returns.
						Collections.sort(markers);
					} else {
						markers = new ArrayList<>();
					}
				} catch (Exception e) {
					markers = new ArrayList<>();
				}

				// Both fields get fresh collections instead of being edited in place, so a list
				// handed out earlier keeps its old contents.
				mMarkerCategories = categories;
				mMarkers = markers;

				return null;
			}
		}).subscribeOn(Schedulers.single());
	}

	@Override
	public boolean isInitialized() {
		// True once a download has been unpacked, because the stamp is saved only after that.
		return getMarkerUpdateTime() != null;
	}

	@Override
	public boolean isDownloading() {
		// Reports the check flag, so it is true during the count request and the reloads, not only
		// while the zip is fetched.
		return mCheckingUpdate;
	}

	@Override
	public Observable<LfyMaster.LfyMarkerManager> observeUpdates() {
		return mUpdateRelay;
	}

	@Override
	public List<MapMarker> getMapMarkers() {
		return mMarkers;
	}

	public MarkerCategory getCategory(int id) {
		// Null before the first reload, or for an id missing from the category data.
		return mMarkerCategories != null ? mMarkerCategories.get(id) : null;
	}

	//<editor-fold desc="Downloader">
	//<editor-fold desc="getNewMapMarkersCount">
	private Single<Integer> getNewMapMarkersCount(String timeStamp) {
		String urlTemplate = "/store/map_markers_count/%s/?since_timestamp=%s";
		// The stamp is inserted as already encoded by saveMarkerUpdateTime, so no further encoding
		// happens here.
		String urlPath = String.format(urlTemplate, LfyMaster.getInstance().getAppId(), timeStamp);
		return Single.fromCallable(new RequestUtil.SimpleHttpGetCall(urlPath)).map(new GetNewCountTransformer());
	}

	private class GetNewCountTransformer implements Function<Response, Integer> {
		@Override
		public Integer apply(Response response) throws Exception {
			// The body must be a bare decimal number; anything else throws NumberFormatException
			// and fails the Single.
			return Integer.parseInt(response.body().string());
		}
	}
	//</editor-fold>

	//<editor-fold desc="downloadMapMarker">
	private Completable downloadMapMarker() {
		// The flag is checked and set when the Completable is built and cleared only in doFinally
		// after it ends or is disposed, so another build in that window fails at once.
		if (mDownloadingMarkers) {
			return Completable.error(new Exception("Downloading already in progress"));
		}

		mDownloadingMarkers = true;

		String urlTemplate = "/store/map_markers/%s/?";
		String urlPath = String.format(urlTemplate, LfyMaster.getInstance().getAppId());

		final File zipFile = new File(mContext.getExternalCacheDir(), "map_markers.zip");

		return Single.fromCallable(new RequestUtil.SimpleHttpGetCall(urlPath))
				.observeOn(Schedulers.io())
				.doOnSuccess(new Consumer<Response>() {
					@Override
					public void accept(Response response) throws Exception {
						// Runs on the io scheduler because of the observeOn above; the zip is
						// deleted in doFinally whatever the outcome.
						FileUtils.copyInputStreamToFile(response.body().byteStream(), zipFile);

						// The stamp is saved only once the zip is unpacked, so a failing unzip is
						// downloaded again at the next check.
						if (com.cynovik.sdk.core.util.FileUtils.unzipArchive(zipFile,
								mContext.getExternalFilesDir(null)) != null) {
							saveMarkerUpdateTime();
						}
					}
				})
				.toCompletable()
				.doFinally(new Action() {
					@Override
					public void run() throws Exception {
						FileUtils.deleteQuietly(zipFile);
						mDownloadingMarkers = false;
					}
				});
	}
	//</editor-fold>
	//</editor-fold>
}
