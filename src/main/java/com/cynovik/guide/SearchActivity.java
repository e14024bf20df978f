/*
 * Lets the user search map markers, catalog guides and tour waypoints by title, and returns the
 * chosen one to the caller. getSearchIntent encodes the chosen sources as bit flags and, for
 * waypoints, keeps the list in a static field. onCreate collects the selected sources into
 * mAllItems and restores the last saved query. Each text change, search key or tab switch restarts
 * an AsyncTaskLoader that saves the query, filters by title and, on the nearby tab with a known
 * location, sorts by distance. onLoadFinished copies the result into mItems for the adapter, and a
 * tap returns the item's type and its index within its own source list.
 */
package com.cynovik.guide;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.cynovik.guide.manager.EventUtil;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.Coordinate;
import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.cynovik.sdk.core.model.MapMarker;
import com.cynovik.sdk.core.model.tour.MappedLocation;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SearchActivity extends FragmentActivity implements View.OnClickListener,
        TextView.OnEditorActionListener, LoaderManager.LoaderCallbacks<List<SearchActivity.SearchItem>>, TextWatcher {

    private static final String PREF_SEARCH = "search";
    private static final String EXTRA_LOCATION = "location";
    private static final String RESULT_INDEX = "result_index";
    private static final String RESULT_TYPE = "result_type";
    private static final String EXTRA_SEARCH_FIELDS = "search_fields"; // filter what fields to search

    /**
     * These are bit flags OR'ed into EXTRA_SEARCH_FIELDS; for example, markers plus waypoints is 1
     * | 4 = 5.
     */
    private static final int SEARCH_FIELD_MARKER = 1;
    private static final int SEARCH_FIELD_CATALOG = 2;
    private static final int SEARCH_FIELD_WAYPOINTS = 4;

    private EditText mSearch;
    private View mClearSearch;
    private TextView mSearchAll;
    private TextView mSearchNearby;
    private ProgressBar mProgress;
    private ListView mResult;

    private TextView mNoResult;

    private Location mLocation; // location to measure distances from
    private Location mItemLocation; // location of a row, to calculate its distance

    private List<SearchItem> mAllItems; // cache all searchable items
    private List<SearchItem> mItems; // current result list
    private BaseAdapter mAdapter;

    //for tour feature
    private static List<MappedLocation> sLocations;

    /**
     * Sent back under RESULT_TYPE so the caller knows which source list RESULT_INDEX points into.
     */
    enum SearchResultType {
        MARKER,  //map marker
        GUIDE,   //guide from catalog
        WAYPOINT; //points from tour
    }

    /**
     * Returns null when no source is chosen, so callers must check. A non-null waypoints list
     * turns on waypoint search even when it is empty, and it is stored in sLocations rather than
     * in the intent. The location is optional and only enables distances and nearby sorting.
     */
    public static Intent getSearchIntent(Context context, Location currentLocation,
                                         boolean showMarker, boolean showGuide,
                                         List<MappedLocation> waypoints) {
        Intent i = new Intent(context, SearchActivity.class);
        if (currentLocation != null) {
            i.putExtra(EXTRA_LOCATION, currentLocation);
        }
        int searchFields = 0;
        if (showMarker) {
            searchFields |= SEARCH_FIELD_MARKER;
        }
        if (showGuide) {
            searchFields |= SEARCH_FIELD_CATALOG;
        }
        if (waypoints != null) {
            searchFields |= SEARCH_FIELD_WAYPOINTS;
            sLocations = waypoints;
        }
        if (searchFields == 0) {
            return null;
        }
        i.putExtra(EXTRA_SEARCH_FIELDS, searchFields);
        return i;
    }

    /**
     * Null when the intent carries no RESULT_TYPE.
     */
    public static SearchResultType getResultType(Intent i) {
        return (SearchResultType) i.getSerializableExtra(RESULT_TYPE);
    }

    /**
     * -1 when absent. The index is the item's position within its own source list (catalog,
     * waypoints or markers), not within the shown results.
     */
    public static int getResultIndex(Intent i) {
        return i.getIntExtra(RESULT_INDEX, -1);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a location, both location fields stay null: rows show no distance, and the
        // nearby tab keeps source order.
        mLocation = getIntent().getParcelableExtra(EXTRA_LOCATION);
        if (mLocation != null) {
            // mItemLocation is reused by every row to avoid allocating a Location each time. It is null
            // exactly when mLocation is null.
            mItemLocation = new Location(mLocation);
        }
        setContentView(R.layout.search);

        mSearch = findViewById(R.id.search_box);
        mSearch.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        mSearch.setOnEditorActionListener(this);
        mSearch.addTextChangedListener(this);
        // Restores the last saved query; the appended text passes through afterTextChanged like
        // typed input.
        mSearch.append(getSharedPreferences(PREF_SEARCH, MODE_PRIVATE).getString("search", ""));

        mClearSearch = findViewById(R.id.clear_serach);
        mClearSearch.setOnClickListener(this);

        mSearchAll = findViewById(R.id.search_all);
        // One of the two tabs is selected at a time, and the loader checks mSearchNearby to decide
        // whether to sort.
        mSearchAll.setSelected(true);
        mSearchAll.setOnClickListener(mSearchTypeListener);

        mSearchNearby = findViewById(R.id.search_nearby);
        mSearchNearby.setOnClickListener(mSearchTypeListener);

        mProgress = findViewById(R.id.search_progress);
        mNoResult = findViewById(R.id.search_no_result);

        mResult = findViewById(R.id.search_result);
        // Must run before the adapter is set, because getCount reads mItems, which initItems
        // fills.
        initItems();

        // Example: at density 2.0, each icon request is resized to 80 px square.
        final int iconSize = (int) (40 * getResources().getDisplayMetrics().density); //40dp
        mAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return mItems.size();
            }

            @Override
            public SearchItem getItem(int position) {
                return mItems.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ViewHolder holder;

                // New rows inflate and cache their child views in a holder, and recycled rows
                // reuse the cached holder.
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.search_marker_item, parent, false);
                    holder = new ViewHolder();
                    holder.icon = convertView.findViewById(R.id.icon);
                    holder.title = convertView.findViewById(R.id.title);
                    holder.subtitle = convertView.findViewById(R.id.subtitle);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                SearchItem item = getItem(position);
                // The row also carries its SearchItem, so the click listener reads the item from
                // the tapped view.
                convertView.setTag(R.id.tag_key_search_item, item);
                // A waypoint without an image (a hint) has no icon, and so no request.
                ImageRequest req = item.getIconUri() == null ? null : ImageRequestBuilder
                        .newBuilderWithSource(item.getIconUri())
                        .setResizeOptions(new ResizeOptions(iconSize, iconSize))
                        .build();
                PipelineDraweeControllerBuilder builder =
                        Fresco.newDraweeControllerBuilder();
                // Passing the old controller lets Fresco reuse it for a recycled row.
                AbstractDraweeController controller = builder
                        .setOldController(holder.icon.getController())
                        .setImageRequest(req)
                        .build();
                holder.icon.setController(controller);
                holder.title.setText(item.getTitle());
                String distanceStr = "";
                // Distance is shown only when there is a start location. Above 10000 m it switches
                // to kilometres: 12345 m shows " - 12.35 km" and 850 m shows " - 850.00 m", using
                // the default locale's decimal mark.
                if (mItemLocation != null) {
                    mItemLocation.setLatitude(item.getPosition().latitude);
                    mItemLocation.setLongitude(item.getPosition().longitude);
                    float distance = mLocation.distanceTo(mItemLocation);
                    if (distance > 10000) {
                        distanceStr = String.format(" - %.2f km", distance / 1000);
                    } else {
                        distanceStr = String.format(" - %.2f m", distance);
                    }
                }
                holder.subtitle.setText(item.getSubtitle() + distanceStr);
                return convertView;
            }
        };
        mResult.setAdapter(mAdapter);
        mResult.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i = new Intent();
                SearchItem item = (SearchItem) view.getTag(R.id.tag_key_search_item);
                // Returns the type and the per-source index so the caller can look the item up in
                // its own list.
                i.putExtra(RESULT_TYPE, item.getType());
                i.putExtra(RESULT_INDEX, item.getIndex());
                setResult(Activity.RESULT_OK, i);
                finish();
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(GuideApp.localeManager.setLocale(newBase));
    }

    /**
     * Clicking the tab that is already selected does nothing; otherwise the selection moves and
     * the loader restarts to apply or drop the distance sort.
     */
    private View.OnClickListener mSearchTypeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!v.isSelected()) {
                mSearchAll.setSelected(false);
                mSearchNearby.setSelected(false);
                v.setSelected(true);
                getSupportLoaderManager().restartLoader(0, null, SearchActivity.this);
            }
        }
    };

    /**
     * Sources are added in the fixed order catalog, waypoints, markers, which is also the order of
     * unsorted results. Each item keeps its index in its own source, so the same index appears in
     * more than one type.
     */
    private void initItems() {
        mAllItems = new ArrayList<>();
        Intent intent = getIntent();
        int searchFields = intent.getIntExtra(EXTRA_SEARCH_FIELDS, 0);
        if ((searchFields & SEARCH_FIELD_CATALOG) != 0) {
            //for catalog one
            List<LfyCatalogItem> serverItems = LfyMaster.getInstance()
                    .getCatalogManager().getCatalogItems();
            for (int i = 0; i < serverItems.size(); i++) {
                mAllItems.add(new SearchItemGuide(i, serverItems.get(i)));
            }
        }

        if ((searchFields & SEARCH_FIELD_WAYPOINTS) != 0) {
            //for tour location
            if (sLocations != null) {
                for (int i = 0; i < sLocations.size(); i++) {
                    mAllItems.add(new SearchItemWaypoint(i, sLocations.get(i)));
                }
            }
        }

        if ((searchFields & SEARCH_FIELD_MARKER) != 0) {
            List<MapMarker> mapMarkers = LfyMaster.getInstance().getMarkerManager().getMapMarkers();
            for (int i = 0; i < mapMarkers.size(); i++) {
                mAllItems.add(new SearchItemMarker(i, mapMarkers.get(i)));
            }
        }

        // mItems starts as a full copy, so the list shows every item before any load finishes.
        mItems = new ArrayList<>(mAllItems.size());
        mItems.addAll(mAllItems);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Every edit restarts loader 0, so the newest text replaces the previous load.
        getSupportLoaderManager().restartLoader(0, null, this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getSupportLoaderManager().destroyLoader(0);
        // Clears the static waypoint list so it doesn't outlive this screen; a screen recreated
        // after a rotation still reads it.
        if (isFinishing()) {
            sLocations = null;
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mClearSearch) {
            // Clearing the text goes through afterTextChanged, which reloads with an empty query
            // that matches every item.
            mSearch.setText("");
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The search key reruns the same load and consumes the action by returning true.
        getSupportLoaderManager().restartLoader(0, null, this);
        return true;
    }

    /**
     * Saved on every load, so the next visit starts with the last query.
     */
    private void saveQuery(String query) {
        getSharedPreferences(PREF_SEARCH, MODE_PRIVATE).edit().putString("search", query).apply();
    }

    @Override
    public Loader<List<SearchItem>> onCreateLoader(int id, Bundle args) {
        return new AsyncTaskLoader<List<SearchItem>>(this) {
            private List<SearchItem> mLastItems;

            @Override
            public List<SearchItem> loadInBackground() {
                // An empty query still runs: contains("") is true, so every item matches, but only
                // non-empty queries are logged.
                String query = mSearch.getText().toString();
                saveQuery(query);
                if (StringUtils.isNotEmpty(query)) {
                    EventUtil.logSearch(getApplicationContext(), query);
                }
                List<SearchItem> items = new ArrayList<>();
                for (SearchItem item : mAllItems) {
                    if (item.match(query)) {
                        items.add(item);
                    }
                }
                // Sorting by distance needs both the nearby tab and a start location; otherwise
                // results keep source order.
                if (mSearchNearby.isSelected() && mLocation != null) {
                    Collections.sort(items, new Comparator<SearchItem>() {
                        @Override
                        public int compare(SearchItem lhs, SearchItem rhs) {
                            // One array serves both lookups, and distanceBetween writes the
                            // distance in metres to result[0]. Example: an item 200 m away sorts
                            // before one 5 km away.
                            float[] result = new float[3];
                            Location.distanceBetween(lhs.getPosition().latitude, lhs.getPosition().longitude,
                                    mLocation.getLatitude(), mLocation.getLongitude(), result);
                            float r1 = result[0];
                            Location.distanceBetween(rhs.getPosition().latitude, rhs.getPosition().longitude,
                                    mLocation.getLatitude(), mLocation.getLongitude(), result);
                            float r2 = result[0];
                            return Float.compare(r1, r2);
                        }
                    });
                }
                return items;
            }

            @Override
            public void deliverResult(List<SearchItem> data) {
                // A result arriving after a reset is dropped; while the loader is stopped, the
                // result is only cached.
                if (isReset()) {
                    return;
                }
                mLastItems = data;
                if (isStarted()) {
                    super.deliverResult(data);
                }
            }

            @Override
            protected void onStartLoading() {
                // A cached result is shown at once, and a new load runs only when there is no
                // cache or the content changed. restartLoader creates a new loader with an empty
                // cache, so each restart loads again.
                if (mLastItems != null) {
                    deliverResult(mLastItems);
                }
                if (takeContentChanged() || mLastItems == null) {
                    forceLoad();
                }
            }

            @Override
            protected void onStopLoading() {
                cancelLoad();
            }

            @Override
            public void onCanceled(List<SearchItem> data) {
                // A cancelled load leaves no cache, so the next start reloads.
                mLastItems = null;
            }

            @Override
            protected void onReset() {
                super.onReset();
                onStopLoading();
                mLastItems = null;
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<List<SearchItem>> loader, List<SearchItem> data) {
        // mItems is refilled in place because the adapter reads that same list; an empty or null
        // result hides the list and shows the no-result text.
        mProgress.setVisibility(View.GONE);
        mItems.clear();
        if (data == null || data.size() == 0) {
            mResult.setVisibility(View.GONE);
            mNoResult.setVisibility(View.VISIBLE);
        } else {
            mItems.addAll(data);
            mResult.setVisibility(View.VISIBLE);
            mNoResult.setVisibility(View.INVISIBLE);
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<List<SearchItem>> loader) {
        // Shows progress and empties the list while no loader data is available.
        mProgress.setVisibility(View.VISIBLE);
        mResult.setVisibility(View.GONE);
        mNoResult.setVisibility(View.GONE);
        mItems.clear();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Common view of a searchable row; each subclass adapts one source type and keeps the item's
     * index within that source.
     */
    abstract static class SearchItem {
        private final int mIndex;

        SearchItem(int index) {
            mIndex = index;
        }

        public final int getIndex() {
            return mIndex;
        }

        abstract SearchResultType getType();

        abstract Coordinate getPosition();

        abstract String getTitle();

        abstract String getSubtitle();

        abstract Uri getIconUri();

        /**
         * Case-insensitive substring match on the title only, using the default locale, so
         * subtitles are not searched. Example: "Tower" matches "Old tower gate".
         */
        boolean match(String str) {
            return getTitle().toLowerCase().contains(str.toLowerCase());
        }
    }

    static class SearchItemMarker extends SearchItem {
        private MapMarker mMarker;

        SearchItemMarker(int index, MapMarker marker) {
            super(index);
            mMarker = marker;
        }

        @Override
        SearchResultType getType() {
            return SearchResultType.MARKER;
        }

        @Override
        Coordinate getPosition() {
            return mMarker.getPosition();
        }

        @Override
        String getTitle() {
            return mMarker.getTitle();
        }

        @Override
        String getSubtitle() {
            return mMarker.getSubtitle();
        }

        @Override
        Uri getIconUri() {
            return mMarker.getThumbUri();
        }
    }

    static class SearchItemGuide extends SearchItem {
        private LfyCatalogItem mGuide;
        /**
         * The default locale resource is fixed at construction and supplies both the title and the
         * subtitle.
         */
        private LfyCatalogItem.LocaleResource mLocale;

        SearchItemGuide(int index, LfyCatalogItem guide) {
            super(index);
            mGuide = guide;
            mLocale = guide.getDefaultLocale();
        }

        @Override
        SearchResultType getType() {
            return SearchResultType.GUIDE;
        }

        @Override
        Coordinate getPosition() {
            return mGuide.getCoordinate();
        }

        @Override
        String getTitle() {
            return mLocale.getTitle();
        }

        @Override
        String getSubtitle() {
            return mLocale.getSubtitle();
        }

        @Override
        Uri getIconUri() {
            return Uri.parse(mGuide.getImageUrl(0, 0));
        }
    }

    static class SearchItemWaypoint extends SearchItem {
        private MappedLocation mLocation;

        SearchItemWaypoint(int index, MappedLocation location) {
            super(index);
            mLocation = location;
        }

        @Override
        SearchResultType getType() {
            return SearchResultType.WAYPOINT;
        }

        @Override
        Coordinate getPosition() {
            return mLocation.getPosition();
        }

        @Override
        String getTitle() {
            return mLocation.getTitle();
        }

        @Override
        String getSubtitle() {
            return mLocation.getSubtitle();
        }

        @Override
        Uri getIconUri() {
            // Returns a file Uri for the waypoint's local image, or null when it has none.
            File f = mLocation.getLocalImageUrl();
            if (f == null) {
                return null;
            } else {
                return Uri.fromFile(f);
            }
        }
    }

    /**
     * Caches a row's child views in the row's tag so getView skips repeated findViewById calls.
     */
    static class ViewHolder {
        SimpleDraweeView icon;
        TextView title;
        TextView subtitle;
    }
}
