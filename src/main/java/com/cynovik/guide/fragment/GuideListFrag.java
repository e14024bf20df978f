/*
 * Lists all catalog guides in one sectioned, searchable list. Each guide goes under one of five
 * fixed headers: downloaded tours, downloaded games, nearby, tours or games. Rows are sorted by
 * header order, then by distance, then by title. reloadGuides rebuilds every row from the catalog;
 * it runs on resume, on each catalog or download-cache update, and when a location fix arrives
 * after the coarse-location permission check that onAttach starts. The search view filters rows by
 * title, subtitle or location name and toggles the host's redeem bar as it gains or loses focus.
 * Guide taps and pending deep-link data go to the host activity, which is cast to
 * GuideListFragCallback without a check.
 */
package com.cynovik.guide.fragment;

import android.Manifest;
import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.cynovik.guide.GuideApp;
import com.cynovik.guide.R;
import com.cynovik.guide.manager.EventUtil;
import com.cynovik.guide.util.LocationUtil;
import com.cynovik.guide.util.Log;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.cynovik.sdk.core.util.StringUtil;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.common.FlexibleItemDecoration;
import eu.davidea.flexibleadapter.common.SmoothScrollLinearLayoutManager;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.AbstractHeaderItem;
import eu.davidea.flexibleadapter.items.IFilterable;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.flexibleadapter.items.ISectionable;
import eu.davidea.viewholders.FlexibleViewHolder;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.RuntimePermissions;

@SuppressWarnings({"ResultOfMethodCallIgnored"})
@RuntimePermissions
public class GuideListFrag extends Fragment implements FlexibleAdapter.OnItemClickListener {

    // Implemented by the host activity; the fragment casts getActivity() to this type directly, so
    // a host without it would throw ClassCastException on the first callback.
    public interface GuideListFragCallback {
        void openGuide(LfyCatalogItem guide);
        void redeemCode(String code);
        void hideRedeemBar();
        void showRedeemBar();
    }

    private static final String TAG = "GuideList";
    // Static section headers shared by every row and every reload; the second argument is the sort
    // order, so sections run downloaded tours, downloaded games, nearby, tours, games.
    private static HeaderItem sDownloadedTours = new HeaderItem(R.string.section_title_downloaded_tours, 0);
    private static HeaderItem sDownloadedGames = new HeaderItem(R.string.section_title_downloaded_games, 1);
    private static HeaderItem sNearby = new HeaderItem(R.string.section_title_nearby, 2);
    private static HeaderItem sTours = new HeaderItem(R.string.section_title_tours, 3);
    private static HeaderItem sGames = new HeaderItem(R.string.section_title_games, 4);

    protected FlexibleAdapter<AbstractFlexibleItem> mAdapter;
    // Holds the update subscriptions from onResume and the location request from getLastLocation,
    // so onPause can drop them all at once.
    private CompositeDisposable mDisposable = new CompositeDisposable();
    // Last fix from the fused location provider; null until one arrives, and passed to getDistance
    // for each guide in reloadGuides.
    private Location mLastLocation;
    // Kept between reloads while the catalog size stays the same; otherwise reallocated in
    // reloadGuides.
    private GuideItem[] mGuides;
    // Shared by both update streams; any emission rebuilds the whole list and ignores the emitted
    // value.
    private final Consumer mConsumer = o -> reloadGuides();

    private FusedLocationProviderClient mFusedLocationClient;
    // Lower-cased search query; null until the user types in the search view.
    private String mSearchText;
    protected SearchView mSearchView = null;
    private final Handler handler = new Handler();
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
        // The method generated by PermissionsDispatcher for @NeedsPermission runs getLastLocation
        // at once if coarse location is granted; otherwise it asks for the permission and runs
        // getLastLocation only on a grant.
        GuideListFragPermissionsDispatcher.getLastLocationWithPermissionCheck(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        reloadGuides();
        hideKeyboard();
        // reloadGuides runs first so changes made while paused appear at once; after that the list
        // follows catalog and cache updates only until onPause.
        mDisposable.addAll(
                LfyMaster.getInstance().getCatalogManager().observeUpdates().subscribe(mConsumer),
                LfyMaster.getInstance().getDownloadManager().observeCacheStatus().subscribe(mConsumer)
        );
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the result to the dispatcher, which calls getLastLocation when the permission was
        // granted.
        GuideListFragPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @Override
    public void onPause() {
        super.onPause();
        mDisposable.dispose();
        // A disposed CompositeDisposable disposes anything added to it later, so a fresh one is
        // needed for the subscriptions of the next onResume.
        mDisposable = new CompositeDisposable();
    }

    @NeedsPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
    void getLastLocation() {
        // Observed on the main thread because reloadGuides updates the adapter and views. After a
        // fix, the list is re-sorted with the new distances and scrolled back to its first row. On
        // error the failure is only logged and mLastLocation keeps its earlier value.
        mDisposable.add(LocationUtil.currentLocation(mFusedLocationClient)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(location -> {
                    mLastLocation = location;
                    reloadGuides();
                    if (mGuides != null && mGuides.length > 0) {
                        mAdapter.smoothScrollToPosition(0);
                    }
                }, error-> Log.e(TAG, "get last location error", error)));
    }

    // Non-clickable section header; rows are grouped under it through GuideItem.getHeader, and its
    // order sets where the section sorts.
    static class HeaderItem
            extends AbstractHeaderItem<HeaderItem.ViewHolder>
            implements IFilterable, Comparable<HeaderItem> {

        final int mTitleRes;
        final int mOrder;

        public HeaderItem(@StringRes int titleRes, int order) {
            setEnabled(false);
            this.mTitleRes = titleRes;
            mOrder = order;
        }

        @Override
        public boolean equals(Object obj) {
            // Equality uses only the title resource, while compareTo uses only the order.
            return (obj instanceof HeaderItem) && mTitleRes == ((HeaderItem) obj).mTitleRes;
        }

        @Override
        public int compareTo(@NonNull HeaderItem o) {
            // This subtraction cannot overflow for the orders 0 to 4 used here.
            return mOrder - o.mOrder;
        }

        @Override
        public ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
            return new ViewHolder(view, adapter);
        }

        @Override
        public void bindViewHolder(FlexibleAdapter<IFlexible> adapter, ViewHolder holder, int position, List<Object> payloads) {
            holder.title.setText(mTitleRes);
        }

        @Override
        public boolean filter(Serializable constraint) {
            // A header never matches a search query on its own.
            return false;
        }

        @Override
        public int getLayoutRes() {
            return R.layout.guide_list_header;
        }

        static class ViewHolder extends FlexibleViewHolder {

            TextView title;

            public ViewHolder(View view, FlexibleAdapter adapter) {
                // true marks the holder as a sticky header, to go with setStickyHeaders in
                // onViewCreated.
                super(view, adapter, true);
                // The header layout's root view is itself the TextView.
                title = (TextView) view;
            }
        }
    }

    // One guide row tied to a fixed section header; mItemHeight is the pixel size requested for
    // its square image.
    static class GuideItem
            extends AbstractFlexibleItem<GuideItem.ViewHolder>
            implements ISectionable<GuideItem.ViewHolder, HeaderItem>, IFilterable, Serializable, Comparable<GuideItem> {

        private static final long serialVersionUID = -2034431947462326195L;
        final LfyCatalogItem mItem;
        final int mItemHeight;
        final HeaderItem mHeader;

        public GuideItem(LfyCatalogItem item, int itemHeight, HeaderItem header) {
            mItem = item;
            mItemHeight = itemHeight;
            mHeader = header;
        }

        @Override
        public HeaderItem getHeader() {
            return mHeader;
        }

        /**
         * The header is fixed when the row is built, so calls to change it have no effect.
         */
        @Override
        public void setHeader(HeaderItem header) {

        }

        @Override
        public boolean equals(Object obj) {
            // Two rows are equal when their catalog items are equal, whatever their header or
            // image size.
            return (obj instanceof GuideItem) && mItem.equals(((GuideItem) obj).mItem);
        }

        /**
         * Orders rows by section first. Within a section, guides with a non-negative
         * getDistance(null) come first, nearest first, followed by those with a negative distance,
         * sorted by title ignoring case. For example, distances 500, -1 and 200 in one section
         * sort as 200, 500, -1.
         */
        @Override
        public int compareTo(@NonNull GuideItem another) {
            // group by header first
            int groupCompare = mHeader.compareTo(another.mHeader);
            if (groupCompare != 0) {
                return groupCompare;
            }

            // same header, compare by distance
            float distance1 = mItem.getDistance(null);
            float distance2 = another.mItem.getDistance(null);
            if (distance1 < 0 && distance2 < 0) {
                // Both not good position, order by name
                return StringUtil.compareIgnoreCase(mItem.getDefaultLocale().getTitle(), another.mItem.getDefaultLocale().getTitle());
            }

            // A negative distance always sorts after any non-negative one.
            if (distance1 < 0) {
                return 1;
            }

            if (distance2 < 0) {
                return -1;
            }

            // Order by location
            return Float.compare(distance1, distance2);
        }

        @Override
        public ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
            return new ViewHolder(view, adapter);
        }

        @Override
        public boolean filter(Serializable constraint) {
            // The constraint is the lower-cased search text given to setFilter; a row matches when
            // its title, subtitle or location name contains that text, ignoring case.
            String title = (String) constraint;
            LfyCatalogItem.LocaleResource resource = mItem.getDefaultLocale();
            return StringUtils.containsIgnoreCase(resource.getTitle(), title)
                    || StringUtils.containsIgnoreCase(resource.getSubtitle(), title)
                    || StringUtils.containsIgnoreCase(resource.getLocationName(), title);
        }

        @Override
        public void bindViewHolder(FlexibleAdapter<IFlexible> adapter, ViewHolder holder, int position, List<Object> payloads) {
            // Requests the image at the row's pixel size with width equal to height, which matches
            // the holder's 1:1 aspect ratio.
            holder.image.setImageURI(Uri.parse(mItem.getImageUrl(mItemHeight, mItemHeight)));

            LfyCatalogItem.LocaleResource resource = mItem.getDefaultLocale();
            holder.title.setText(resource.getTitle());
            // Shows the location name when there is one; otherwise it falls back to the subtitle.
            if(StringUtils.isNotEmpty(resource.getLocationName())){
                holder.subtitle.setText(resource.getLocationName());
            }else{
                holder.subtitle.setText(resource.getSubtitle());
            }

            // A negative distance leaves the label empty. Below 1000 it shows whole metres (742.6
            // gives "743 m"), below 3000 one decimal of km (2460 gives "2.5 Km"), and otherwise
            // whole km (12800 gives "13 Km"). Locale.US keeps the decimal point fixed.
            float distance = mItem.getDistance(null);
            if (distance < 0) {
                holder.distance.setText("");
            } else if (distance < 1000) {
                holder.distance.setText(String.format(Locale.US,"%.0f m", distance));
            } else if (distance < 3000) {
                holder.distance.setText(String.format(Locale.US,"%.1f Km", distance / 1000));
            } else {
                holder.distance.setText(String.format(Locale.US,"%.0f Km", distance / 1000));
            }

            LfyMaster.LfyPaymentManager paymentManager = LfyMaster.getInstance().getPaymentManager();
            // The price tag is hidden for downloaded, free or bought guides; otherwise it shows in
            // red as the currency symbol followed by the price.
            if (LfyMaster.getInstance().getDownloadManager().isDownloadedItem(mItem)
                    || mItem.isFree()
                    || paymentManager.isGuideBought(mItem)) {
                holder.tag.setVisibility(View.GONE);
            } else {
                holder.tag.setVisibility(View.VISIBLE);
                holder.tag.setTextColor(Color.RED);
                // Currency.getInstance accepts only ISO 4217 codes, so getCurrency has to return
                // one.
                holder.tag.setText(String.format("%s %s", Currency.getInstance(paymentManager.getCurrency(mItem)).getSymbol(), paymentManager.getPrice(mItem)));
            }
        }

        @Override
        public int getLayoutRes() {
            return R.layout.guide_list_item;
        }

        static class ViewHolder extends FlexibleViewHolder {

            final SimpleDraweeView image;
            final TextView title;
            final TextView subtitle;
            final TextView distance;
            final TextView tag;

            public ViewHolder(View view, FlexibleAdapter adapter) {
                super(view, adapter);
                image = (SimpleDraweeView) view.findViewById(R.id.guide_image);
                // Forces a square image, to go with the equal width and height requested in
                // bindViewHolder.
                image.setAspectRatio(1);
                title = (TextView) view.findViewById(R.id.guide_title);
                subtitle = (TextView) view.findViewById(R.id.guide_subtitle);
                distance = (TextView) view.findViewById(R.id.guide_distance);
                tag = (TextView) view.findViewById(R.id.guide_tag);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.guide_list, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter starts with no items; reloadGuides fills it through updateDataSet.
        mAdapter = new FlexibleAdapter<>(null);
        mAdapter.addListener(this);
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setAdapter(mAdapter);
        recyclerView.setLayoutManager(new SmoothScrollLinearLayoutManager(getActivity()));
        recyclerView.setHasFixedSize(true);

        FlexibleItemDecoration itemDecoration = new FlexibleItemDecoration(getActivity());
        itemDecoration.withOffset(1);
        itemDecoration.withBottomEdge(true);
        recyclerView.addItemDecoration(itemDecoration);

        mAdapter.setLongPressDragEnabled(false);
        // Headers are shown from the start and stay pinned at the top while their section scrolls.
        mAdapter.setDisplayHeadersAtStartUp(true);
        mAdapter.setStickyHeaders(true);

        mSearchView = (SearchView)view.findViewById(R.id.search_view);

        // While the search field has focus, the host hides its redeem bar, and it shows the bar
        // again once focus leaves.
        mSearchView.setOnQueryTextFocusChangeListener((v, hasFocus) -> {
            if(hasFocus){
                ((GuideListFragCallback) getActivity()).hideRedeemBar();
            }else{
                ((GuideListFragCallback) getActivity()).showRedeemBar();
            }
        });

        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener(){

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting only dismisses the input, because filtering already happens on every
                // text change.
                hideKeyboard();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Every keystroke re-applies the filter, and updateGuideList also logs a search
                // event when the text is not empty.
                mSearchText = newText.toLowerCase();
                updateGuideList();
                return true;
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the listener and the view references so the destroyed view's adapter and search
        // view are not kept by this fragment.
        mAdapter.removeListener(this);
        mAdapter = null;
        mSearchView = null;
    }

    public void reloadGuides() {
        // Row height is 100 dp in pixels, e.g. 300 px at density 3.0. It sets both the requested
        // image size and the content height used to decide whether search is shown.
        int itemHeight = (int) (100 * this.getResources().getDisplayMetrics().density);
        LfyMaster.LfyCatalogManager catalogManager = LfyMaster.getInstance().getCatalogManager();
        // While no catalog is loaded, the list and pending deep links are left as they are.
        if (catalogManager.getCatalogItems() == null) {
            return;
        }

        int guideCount = catalogManager.getCatalogItems().size();
        // When the size is unchanged, the array is reused; the loop writes exactly one row per
        // catalog entry, so every slot is overwritten.
        if (mGuides == null || mGuides.length != guideCount) {
            mGuides = new GuideItem[guideCount];
        }

        int i = 0;
        for (LfyCatalogItem guide : LfyMaster.getInstance().getCatalogManager().getCatalogItems()) {
            // Downloaded guides go under downloaded games or tours. Other guides with a distance
            // strictly between 0 and 9000 go under nearby, and the rest go under games or tours.
            // For example, a tour that is not downloaded goes under nearby at 4200, but under
            // tours at 9000 or at a negative distance.
            float distance = guide.getDistance(mLastLocation);
            if (LfyMaster.getInstance().getDownloadManager().isDownloadedItem(guide)) {
                mGuides[i++] = new GuideItem(guide, itemHeight, guide.isGame() ? sDownloadedGames : sDownloadedTours);
            } else if (distance > 0 && distance < 9000) {
                mGuides[i++] = new GuideItem(guide, itemHeight, sNearby);
            } else {
                mGuides[i++] = new GuideItem(guide, itemHeight, guide.isGame() ? sGames : sTours);
            }
        }

        // If the sort throws IllegalArgumentException, the error is logged with the current
        // location and sent to Crashlytics, and the rows are still shown in whatever order the
        // array was left in.
        try {
            Arrays.sort(mGuides);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "sort guides failed, location: " + (mLastLocation != null ? mLastLocation.toString() : "null"), e);
            Crashlytics.logException(new IllegalArgumentException("sort failed, location: " + (mLastLocation != null ? mLastLocation.toString() : "null"), e));
        }
        mAdapter.updateDataSet(Arrays.asList(mGuides));

        View root = getView();
        if (root != null) {
            // Search is hidden when all rows fit in the root view. For example, 5 rows × 300 px =
            // 1500 px, which is less than a 1800 px root, so the search view is hidden.
            root.findViewById(R.id.search_view).setVisibility(itemHeight * mGuides.length < root.getMeasuredHeight() ? View.GONE : View.VISIBLE);
        }

        if (StringUtils.isNotBlank(mSearchText)) {
            // reset the adapter's cached filter so the new data set gets filtered again
            try {
                // The field is looked up by name on the adapter's runtime class; if it is missing
                // or not writable, the exception is only printed and the filter is applied anyway.
                Field field = mAdapter.getClass().getDeclaredField("mOldFilterEntity");
                field.setAccessible(true);
                field.set(mAdapter, null);
            } catch (NoSuchFieldException | IllegalAccessException e) {
                e.printStackTrace();
            }
            updateGuideList();
        }

        // Pending deep-link data lives in static GuideApp fields, and a guide id takes precedence
        // over an invitation. Each value is set to null once it is handed to the host, so it fires
        // once. A guide id is consumed only after the catalog contains that guide, so it waits
        // across reloads until then.
        if(StringUtils.isNotBlank(GuideApp.sBranchOpenGuideId) && catalogManager.findGuideById(GuideApp.sBranchOpenGuideId) != null){
            ((GuideListFragCallback) getActivity()).openGuide(catalogManager.findGuideById(GuideApp.sBranchOpenGuideId));
            GuideApp.sBranchOpenGuideId = null;
        }else if(StringUtils.isNotBlank(GuideApp.sBranchInvitation)){
            ((GuideListFragCallback) getActivity()).redeemCode(GuideApp.sBranchInvitation);
            GuideApp.sBranchInvitation = null;
        }
    }

    private void updateGuideList(){
        // Only non-empty queries are logged, but the filter is applied whatever the text,
        // including empty or null.
        if(StringUtils.isNotEmpty(mSearchText)){
            EventUtil.logSearch(getContext(), mSearchText);
        }

        mAdapter.setFilter(mSearchText);
        mAdapter.filterItems();
    }

    protected void hideKeyboard(){
        // Moving focus to another view takes it off the search field, which runs the focus
        // listener that shows the redeem bar again.
        getView().findViewById(R.id.search_view).clearFocus();
        getView().findViewById(R.id.focus_clean).requestFocus();
    }

    @Override
    public boolean onItemClick(View view, int position) {
        // Headers are also adapter items, so only taps on GuideItem rows open a guide.
        AbstractFlexibleItem item = mAdapter.getItem(position);
        if (item instanceof GuideItem) {
            ((GuideListFragCallback) getActivity()).openGuide(((GuideItem) item).mItem);
        }
        return true;
    }
}
