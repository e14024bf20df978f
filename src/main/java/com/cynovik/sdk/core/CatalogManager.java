/*
 * Holds the SDK's catalog as a lazily built, process-wide singleton. The catalog comes from the
 * cached catalog dictionary plus locally saved redeemed tours, and the class answers lookups by
 * id, store id, position and category. initGuides parses languages, language names, categories,
 * guides and menus under a lock, and reloadGuides clears that state and runs it again. checkUpdate
 * compares a server revision with the one kept in default preferences, downloads a new catalog
 * when the server's is higher, reloads, and notifies observeUpdates subscribers on the main
 * thread. initManager must set the application context before any preference, cache or alarm
 * method is used.
 */
package com.cynovik.sdk.core;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.util.Pair;
import android.support.v4.util.SparseArrayCompat;
import android.util.Log;

import com.jakewharton.rxrelay2.PublishRelay;
import com.jakewharton.rxrelay2.Relay;
import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.cynovik.sdk.core.model.MenuItem;
import com.cynovik.sdk.core.model.MenuItemType;
import com.cynovik.sdk.core.model.redeem.RedeemResult;
import com.cynovik.sdk.core.util.FileUtils;
import com.cynovik.sdk.core.util.LfyResource;
import com.cynovik.sdk.core.util.RequestUtil;
import com.cynovik.sdk.core.util.StringUtil;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class CatalogManager implements LfyMaster.LfyCatalogManager {
	private static final String TAG = CatalogManager.class.getName();
	/**
	 * Created eagerly; the constructor is private, so getInstance is the only way in.
	 */
	private static CatalogManager sInstance = new CatalogManager();
	/**
	 * Every parsed guide, hidden ones included. It is null until initGuides succeeds, and
	 * isInitialized treats null as not yet loaded.
	 */
	private List<LfyCatalogItem> mCatalogItems;
	/**
	 * Subset of mCatalogItems whose isShowInCatalog is true, in the same title order; positions
	 * from getGuideAt and indexOfGuide refer to this list.
	 */
	private List<LfyCatalogItem> mVisibleItems;
	/**
	 * Pairs of language code and alias, sorted by alias.
	 */
	private List<Pair<String, String>> mLanguages;
	private Map<String, Map<String, String>> mLanguageNames;
	private boolean mDownloadingCatalog;
	private boolean mCheckingUpdate;
	private boolean mAutoDownload;
	private LfyCatalogItem.Category mTourCategory;
	private LfyCatalogItem.Category mGameCategory;
	private List<MenuItem> mMenus;
	private Relay<LfyMaster.LfyCatalogManager> mUpdateRelay;
	private Context mApp;
	private SharedPreferences mGameInfoCache;
	/**
	 * Rebuilt from the dictionary on each parse; the tours and games ids are answered by the fixed
	 * categories instead.
	 */
	private SparseArrayCompat<LfyCatalogItem.Category> mCategories;

	static CatalogManager getInstance() {
		return sInstance;
	}

	private CatalogManager() {
        // toSerialized lets checkUpdate and addRedeemTours call accept from different callbacks
        // while observers still receive one item at a time.
        mUpdateRelay = PublishRelay.<LfyMaster.LfyCatalogManager>create().toSerialized();
        mCategories = new SparseArrayCompat<>();
	}

	void initManager(Application app) {
		// Only the first call takes effect; later calls keep the original application and
		// categories.
		if (mApp == null) {
			mApp = app;
			mTourCategory = new LfyCatalogItem.Category(
					LfyCatalogItem.Category.TOURS_ID, R.drawable.icon_audio, "");
			mGameCategory = new LfyCatalogItem.Category(
					LfyCatalogItem.Category.GAMES_ID, R.drawable.icon_trophy, "");
			mGameInfoCache = mApp.getSharedPreferences("GAME_CACHE", Context.MODE_PRIVATE);
		}
	}

	public List<LfyCatalogItem> getCatalogItems() {
		// isInitialized may trigger the lazy parse; callers get a read-only view or null when no
		// catalog source exists.
		return isInitialized() ? Collections.unmodifiableList(mVisibleItems) : null;
	}

	/**
	 * Searches only visible items with equals, so a hidden guide returns -1 even though
	 * findGuideById can find it.
	 */
	public int indexOfGuide(LfyCatalogItem guide) {
		if (mCatalogItems == null) {
			return -1;
		} else {
			for (int i = 0; i < mVisibleItems.size(); i++) {
				if (mVisibleItems.get(i).equals(guide)) {
					return i;
				}
			}

			return -1;
		}
	}

	public LfyCatalogItem getGuideAt(int position) {
		if (mCatalogItems == null) {
			return null;
		} else {
			return position >= 0 && position < mVisibleItems.size()
					? mVisibleItems.get(position)
					: null;
		}
	}

	/**
	 * Searches all items, hidden ones included, case-insensitively. equalsIgnoreCase treats two
	 * nulls as equal, so a null id matches a guide whose id is null.
	 */
	public LfyCatalogItem findGuideById(String id) {
		if (mCatalogItems == null) {
			return null;
		} else {
			for (LfyCatalogItem guide : mCatalogItems) {
				if (StringUtils.equalsIgnoreCase(guide.getId(), id)) {
					return guide;
				}
			}

			return null;
		}
	}

	public LfyCatalogItem findGuideByStoreId(String storeId) {
		if (mCatalogItems == null) {
			return null;
		} else {
			for (LfyCatalogItem guide : mCatalogItems) {
				if (StringUtils.equalsIgnoreCase(guide.getStoreProductId(), storeId)) {
					return guide;
				}
			}

			return null;
		}
	}

	/**
	 * Tours and games ids resolve to the categories built in initManager; any other id comes from
	 * the parsed categories and is null when unknown.
	 */
	public LfyCatalogItem.Category getCategory(int id) {
		if (id == LfyCatalogItem.Category.TOURS_ID) {
			return mTourCategory;
		} else if (id == LfyCatalogItem.Category.GAMES_ID) {
			return mGameCategory;
		} else {
			return mCategories.get(id);
		}
	}

	public List<Pair<String, String>> getAppLanguages() {
		return isInitialized() ? Collections.unmodifiableList(mLanguages) : null;
	}

	public Map<String,Map<String,String>> getLanguageNames() {
		return isInitialized() ? Collections.unmodifiableMap(mLanguageNames) : null;
	}

	public List<MenuItem> getMenus() {
		return isInitialized() && mMenus != null ? Collections.unmodifiableList(mMenus) : null;
	}

	/**
	 * Not a pure query: it runs initGuides first, so the first call may parse the whole catalog.
	 */
	public boolean isInitialized() {
		initGuides();
		return mCatalogItems != null;
	}

	public void checkUpdate() {
		initGuides();
		if (mCheckingUpdate) {
			return;
		}

		// When no catalog is loaded, MAX_VALUE stands in for the server revision, so the
		// comparison below always forces a download.
		mCheckingUpdate = true;
		((isInitialized() ?
				getCatalogRevisionFromServer() :
				Single.just(Integer.MAX_VALUE))
				.flatMap(new Function<Integer, Single<Boolean>>() {
					@Override
					public Single<Boolean> apply(Integer newRevision) throws Exception {
						// Example: stored revision 12 and server 13 downloads and emits true;
						// server 12 emits false. With nothing stored the local value is -1, so any
						// revision of 0 or more downloads.
						return newRevision > getCatalogRevision() ?
								downloadCatalog().toSingleDefault(true) :
								Single.just(false);
					}
				}))
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.doOnError(e -> {
					LfyMaster.LfyErrorHandler errorHandler =
							LfyMaster.getInstance().getErrorHandler();
					if (errorHandler != null) {
						errorHandler.onError("update catalog failed", e);
					}
				})
				.onErrorReturnItem(false)
				.subscribe(new Consumer<Boolean>() {
					@Override
					public void accept(Boolean downloaded) throws Exception {
						if (downloaded) {
							reloadGuides();
						}

						mCheckingUpdate = false;
						// Observers are notified after every check, including ones that found
						// nothing new or failed.
						mUpdateRelay.accept(CatalogManager.this);
					}
				});
	}

	public Observable<LfyMaster.LfyCatalogManager> observeUpdates() {
		return mUpdateRelay;
	}

	public void setAutoDownload(boolean autoDownload) {
		// Acts only on a change, so repeated calls with the same value do not reschedule the
		// alarm. The flag is also read by initGuides to start downloads.
		if (mAutoDownload != autoDownload) {
			mAutoDownload = autoDownload;
			if (autoDownload) {
				setupUpdateAlarm();
			} else {
				clearUpdateAlarm();
			}
		}
	}

	@Override
	public Single<? extends RedeemResult> redeemCode(String code) {
		return RedeemManager.redeemCode(code);
	}

	/**
	 * -1 when never stored, which any non-negative server revision exceeds.
	 */
	private int getCatalogRevision() {
		return PreferenceManager.getDefaultSharedPreferences(mApp)
				.getInt("CatalogRevision", -1);
	}

	public void updateCatalogRevision(int revision) {
		PreferenceManager.getDefaultSharedPreferences(mApp)
				.edit()
				.putInt("CatalogRevision", revision)
				.apply();
	}

	/**
	 * The getters below fall back to null code, receipt needed, id -1 and revision MAX_VALUE when
	 * nothing is cached.
	 */
	public String getCodeForGame(@NonNull LfyCatalogItem game) {
		return mGameInfoCache.getString("code_" + game.getId(), null);
	}

	public boolean getNeedsReceiptForGame(@NonNull LfyCatalogItem game) {
		return mGameInfoCache.getBoolean("needs_receipt_" + game.getId(), true);
	}

	public int getIdForCode(String code) {
		return mGameInfoCache.getInt("game_id_" + code, -1);
	}

	public int getRevisionForCode(String code) {
		return mGameInfoCache.getInt("game_revision_" + code, Integer.MAX_VALUE);
	}

	public void setCodeForGame(@NonNull LfyCatalogItem game, @NonNull String code) {
		mGameInfoCache.edit().putString("code_" + game.getId(), code).apply();
	}

	public void setNeedsReceiptForGame(@NonNull LfyCatalogItem game,
	                                   boolean needsReceipt) {
		mGameInfoCache.edit().putBoolean("needs_receipt_" + game.getId(), needsReceipt).apply();
	}

	public void setIdForCode(String code, int id) {
		mGameInfoCache.edit().putInt("game_id_" + code, id).apply();
	}

	public void setRevisionForCode(String code, int revision) {
		mGameInfoCache.edit().putInt("game_revision_" + code, revision).apply();
	}

	/**
	 * Clearing first makes initGuides parse again. If parsing throws, both lists end up null, so
	 * the next isInitialized call retries.
	 */
	private void reloadGuides() {
		synchronized (this) {
			mCatalogItems = null;
			mVisibleItems = null;
			try {
				initGuides();
			} catch (Exception e) {
				mCatalogItems = null;
				mVisibleItems = null;
			}
		}
	}

	/**
	 * Replaces an equal item in place or appends it, in both lists, without checking
	 * isShowInCatalog or re-sorting. Does nothing while the catalog is unloaded.
	 */
	void addNewItem(LfyCatalogItem item) {
		if (mCatalogItems != null) {
			int index = mCatalogItems.indexOf(item);
			if (index != -1) {
				mCatalogItems.set(index, item);
			} else {
				mCatalogItems.add(item);
			}

			index = mVisibleItems.indexOf(item);
			if (index != -1) {
				mVisibleItems.set(index, item);
			} else {
				mVisibleItems.add(item);
			}
		}
	}

	@SuppressWarnings("unchecked")
	ArrayList<LfyCatalogItem> loadRedeemTours() {
		Object tours = FileUtils.readObjectFromFile(LfyResource.getVoucherToursFile());
		if (tours instanceof ArrayList) {
			ArrayList toursArray = (ArrayList)tours;
			if (toursArray.size() > 0 && toursArray.get(0) instanceof LfyCatalogItem) {
				return (ArrayList<LfyCatalogItem>)tours;
			}
		}
		return null;
	}

	/**
	 * Nothing runs until subscribed. Stored tours equal to incoming ones are removed before
	 * appending, so the incoming versions replace them. Saving happens on the io thread, then the
	 * reload and notification happen on the main thread.
	 */
	Completable addRedeemTours(final List<LfyCatalogItem> tours) {
		return Completable
				.fromAction(new Action() {
					@Override
					public void run() throws Exception {
						ArrayList<LfyCatalogItem> currentTours = loadRedeemTours();
						if (currentTours == null) {
							currentTours = new ArrayList<LfyCatalogItem>(tours.size());
						} else {
							currentTours.removeAll(tours);
						}
						currentTours.addAll(tours);

						new FileUtils.SaveObjectToFileTask(currentTours)
								.save(LfyResource.getVoucherToursFile().getAbsolutePath());
					}
				})
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.doOnComplete(new Action() {
					@Override
					public void run() throws Exception {
						reloadGuides();
						mUpdateRelay.accept(CatalogManager.this);
					}
				});
	}

	private void initGuides() {
		synchronized (this) {
			// Makes repeated calls cheap: parsing happens only while the catalog is unloaded.
			if (mCatalogItems != null) {
				return;
			}

			mCatalogItems = new ArrayList<>(20);
			mLanguages = new ArrayList<>(20);
			mLanguageNames = new HashMap<>(20);
			mMenus = null;

			JSONArray languageNames, menus;
			JSONObject dict = LfyResource.getCatalogDictionary();
			if (dict != null) {
				JSONArray languages = dict.optJSONArray("languages");
				if (languages != null) {
					// The revision is stored only when the dictionary has a languages array, and
					// it is stored before the rest is parsed.
					updateCatalogRevision(dict.optInt("revision", -1));

					for (int i = 0; i < languages.length(); i++) {
						JSONObject language = languages.optJSONObject(i);
						mLanguages.add(new Pair<>(
								language.optString("language_code"),
								language.optString("alias")
						));
					}

					Collections.sort(mLanguages, new Comparator<Pair<String, String>>() {
						@Override
						public int compare(Pair<String, String> lhs, Pair<String, String> rhs) {
							return lhs.second.compareTo(rhs.second);
						}
					});

					languageNames = dict.optJSONArray("languageNames");
					if (languageNames != null) {
						for (int i = 0; i < languageNames.length(); i++) {
							JSONObject names = languageNames.optJSONObject(i);

							Map<String, String> nameMap = new HashMap<>();
							JSONObject nameObject = names.optJSONObject("name");

							Iterator<String> keyIterator = nameObject.keys();
							while (keyIterator.hasNext()) {
								String key = keyIterator.next();
								nameMap.put(key, nameObject.optString(key));
							}

							mLanguageNames.put(names.optString("language_code"),
									Collections.unmodifiableMap(nameMap));
						}
					}

					JSONArray categories = dict.optJSONArray("categories");
					mCategories.clear();
					if (categories != null) {
						for (int i = 0; i < categories.length(); i++) {
							LfyCatalogItem.Category category =
									new LfyCatalogItem.Category(categories.optJSONObject(i));
							mCategories.put(category.getId(), category);
						}
					}

					JSONObject guideObject;
					JSONArray data = dict.optJSONArray("data");
					// data is read without a null check; if it is absent the exception leaves this
					// method, and only reloadGuides catches it.
					for (int i = 0; i < data.length(); i++) {
						guideObject = data.optJSONObject(i);
						LfyCatalogItem guide = new LfyCatalogItem(guideObject, null, this);
						// Guides without locales are skipped because the title sort below reads
						// each guide's default locale.
						if (guide.getLocales().size() == 0) {
							Log.e(TAG, "get 0 locales for guide: " + guide.getId());
							continue;
						}

						mCatalogItems.add(guide);
					}

					if (dict.optJSONObject("menus") != null) {
						menus = dict.optJSONObject("menus").optJSONArray("menus");
					} else {
						menus = null;
					}

					if (menus != null) {
						mMenus = new ArrayList<>(20);
						for (int i = 0; i < menus.length(); i++) {
							MenuItem menu = new MenuItem(menus.optJSONObject(i));
							if (menu.getMenuType() != MenuItemType.UNKNOWN) {
								mMenus.add(menu);
							} else {
								Log.w(TAG, "unknown menu type: " +
										menus.optJSONObject(i).optString("menu_type"));
							}
						}
					}
				}
			}

			// Redeemed tours replace any equal entry from the dictionary, so the locally saved
			// versions win.
			ArrayList<LfyCatalogItem> redeemItems = loadRedeemTours();
			if (redeemItems != null) {
				for (LfyCatalogItem item : redeemItems) {
					mCatalogItems.remove(item);
				}
				mCatalogItems.addAll(redeemItems);
			}

			// With neither a dictionary nor saved tours the catalog stays unloaded, and later
			// calls parse again. A dictionary without languages still yields an empty, loaded
			// catalog.
			if (dict == null && redeemItems == null) {
				mCatalogItems = null;
			}

			if (mCatalogItems != null) {
				// Sorted case-insensitively by default-locale title before filtering, so the
				// visible list keeps the same order.
				Collections.sort(mCatalogItems, (o1, o2) -> StringUtil.compareIgnoreCase(
						o1.getDefaultLocale().getTitle(), o2.getDefaultLocale().getTitle()));

				// With auto-download on, every locale of every guide that has an upgrade and is
				// not already downloading gets queued.
				if (mAutoDownload) {
					final LfyMaster.LfyDownloadManager downloadManager = LfyMaster
							.getInstance().getDownloadManager();
					for (LfyCatalogItem item : mCatalogItems) {
						for (LfyCatalogItem.LocaleResource localeResource :
								item.getLocales().values()) {
							if (downloadManager.isItemUpgradeAvailable(item, localeResource) &&
									!downloadManager.isDownloadingItem(item, localeResource)) {
								downloadManager.downloadItem(item, localeResource, null, null);
							}
						}
					}
				}

				mVisibleItems = new ArrayList<>(mCatalogItems.size());
				for (LfyCatalogItem item : mCatalogItems) {
					if (item.isShowInCatalog()) {
						mVisibleItems.add(item);
					}
				}
			}
		}
	}

	private Single<Integer> getCatalogRevisionFromServer() {
		String url = "/downloader/get_catalog_revision/?app=" +
				LfyMaster.getInstance().getAppId();
		return Single
				.fromCallable(new RequestUtil.SimpleHttpGetCall(url))
				.map(new Function<Response, Integer>() {
					@Override
					public Integer apply(Response response) throws Exception {
						// The body is expected to be a bare integer; any other text makes parseInt
						// throw, which reaches checkUpdate's error path.
						return Integer.parseInt(response.body().string());
					}
				});
	}

	private Completable downloadCatalog() {
		// A second call while a download runs fails at once; doFinally clears the flag when the
		// running one ends, on success, error or dispose.
		if (mDownloadingCatalog) {
			return Completable.error(new Exception("Downloading catalog is readly in progress"));
		}

		mDownloadingCatalog = true;
		LfyMaster master = LfyMaster.getInstance();
		String url = String.format("/store/get_catalog_for_app/?resolution=ld&app=%s&google_id=%s&format=json",
				master.getAppId(), master.getUserId());

		Log.i(TAG, "getting catalog: " + url);

		return Single
				.fromCallable(new RequestUtil.SimpleHttpGetCall(url))
				.map(new Function<Response, File>() {
					@Override
					public File apply(Response response) throws Exception {
						// Writes the response body over guides.json under the catalog path;
						// toCompletable then discards the returned file.
						File file = LfyResource.getCatalogPathFor("guides.json");
						org.apache.commons.io.FileUtils.
								copyInputStreamToFile(response.body().byteStream(), file);
						return file;
					}
				})
				.toCompletable()
				.subscribeOn(Schedulers.io())
				.doFinally(new Action() {
					@Override
					public void run() throws Exception {
						mDownloadingCatalog = false;
					}
				});
	}

	private void clearUpdateAlarm() {
		// Cancel the alarm
		AlarmManager am = (AlarmManager)mApp.getSystemService(Context.ALARM_SERVICE);
		// Request code 0, the same receiver intent and the same flags as setupUpdateAlarm, so this
		// PendingIntent matches the scheduled one and cancel removes it.
		PendingIntent pi = PendingIntent.getBroadcast(mApp, 0,
				new Intent(mApp, CatalogUpdateReceiver.class),
				PendingIntent.FLAG_UPDATE_CURRENT);
		am.cancel(pi);
	}

	private void setupUpdateAlarm() {
		final Calendar startTime = Calendar.getInstance();
		// Use the current milliseconds as a pseudo-random minute
		int minute = (int)(System.currentTimeMillis() % 60);
		// Example: at 02:10 with minute 30, the alarm is set to 01:30 today; at 14:05 with minute
		// 30, it is set to 02:30 today. Either way the first trigger can already be past.
		if (minute >= startTime.get(Calendar.MINUTE) &&
				startTime.get(Calendar.HOUR_OF_DAY) == 2) {
			startTime.set(Calendar.HOUR_OF_DAY, 1);
		} else {
			startTime.set(Calendar.HOUR_OF_DAY, 2);
		}
		startTime.set(Calendar.MINUTE, minute);
		startTime.set(Calendar.SECOND, 0);

		// Reschedule the alarm
		AlarmManager am = (AlarmManager)mApp.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pi = PendingIntent.getBroadcast(mApp, 0,
				new Intent(mApp, CatalogUpdateReceiver.class),
				PendingIntent.FLAG_UPDATE_CURRENT);
		// Clears any previous schedule before setting the new daily repeat with RTC_WAKEUP.
		am.cancel(pi);
		am.setInexactRepeating(AlarmManager.RTC_WAKEUP,
				startTime.getTimeInMillis(),
				AlarmManager.INTERVAL_DAY,
				pi);
	};
}
