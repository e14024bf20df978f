/*
 * Shows icon items in a RecyclerView, either grouped under category headers or as one "nearby"
 * section ordered by distance. Subclasses supply the items through getItems() and receive taps
 * through openDetail(). initItems or initNearbyItems rebuilds mCategories, and the adapter then
 * flattens it into mItems: headers, items and null filler cells, from which view types, span sizes
 * and stable ids are derived. Tapping a header or a subcategory icon flips that section's selected
 * flag and reflattens, which hides or shows its items. The options menu switches modes; nearby
 * mode goes through IconListFragPermissionsDispatcher, and the list fills once the last known
 * location arrives.
 */
package com.cynovik.guide.fragment;

import android.annotation.SuppressLint;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.support.v4.util.SparseArrayCompat;
import android.support.v4.widget.Space;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.DraweeView;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.cynovik.guide.BuildConfig;
import com.cynovik.guide.GuideApp;
import com.cynovik.guide.R;
import com.cynovik.guide.model.IconItem;
import com.cynovik.sdk.core.model.IconCategory;
import com.cynovik.sdk.core.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import org.apache.commons.lang3.StringUtils;

public abstract class IconListFrag extends Fragment {

    private static final String TAG = "IconListFrag";
    private static final int TINT_UNSELECTED_CATEGORY = 0xFF5F5E5E;
    /**
     * SRC_ATOP paints the grey only over pixels the icon already draws, so a deselected
     * subcategory icon keeps its shape but loses its colours.
     */
    private static final ColorFilter UNSELECTED_CATEGORY_COLOR_FILTER = new PorterDuffColorFilter(TINT_UNSELECTED_CATEGORY, PorterDuff.Mode.SRC_ATOP);

    /**
     * One section of the list: a category, its own items and optional subcategories whose items
     * follow the parent's items. Equality and hashing use only the category id, while ordering
     * delegates to the category's compareTo, which is what sorts mCategories.
     */
    static class ItemCategory<CATEGORY extends IconCategory<CATEGORY>, ITEM extends IconItem<CATEGORY>>
            implements Comparable<ItemCategory<CATEGORY, ITEM>> {
        CATEGORY category;
        ItemCategory[] subCategories;
        /**
         * May be null for a parent category that holds no items of its own; subcategory arrays
         * built by initItems always hold at least one item.
         */
        ITEM[] items;
        /**
         * For a section, whether its items are shown at all; for a subcategory, whether its items
         * join the parent's section.
         */
        boolean selected;

        ItemCategory(CATEGORY category, ItemCategory[] subCategories, ITEM[] items) {
            this.category = category;
            // Top-level categories start expanded; subcategories start selected only when the
            // build flag DEFAULT_SHOW_MARKERS is on.
            this.selected = BuildConfig.DEFAULT_SHOW_MARKERS || category.getParent() == null;
            this.subCategories = subCategories;
            this.items = items;
        }

        @Override
        public int hashCode() {
            return category.getId();
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof ItemCategory && ((ItemCategory) obj).category.getId() == this.category.getId();
        }

        @Override
        public int compareTo(ItemCategory<CATEGORY, ITEM> another) {
            return this.category.compareTo(another.category);
        }
    }

    /**
     * Holds the Space that fills an empty grid cell after a section's last item.
     */
    static class SpaceViewHolder extends RecyclerView.ViewHolder {

        public SpaceViewHolder(View itemView) {
            super(itemView);
        }
    }

    static class CategoryViewHolder extends RecyclerView.ViewHolder {
        SimpleDraweeView categoryIcon;
        TextView categoryTitle;

        public CategoryViewHolder(View view) {
            super(view);
            // Staggered layouts ignore the span lookup, so a header has to request the full row
            // width through its own layout params.
            if (!BuildConfig.USE_GRID_LAYOUT) {
                StaggeredGridLayoutManager.LayoutParams layoutParams =
                        (view.getLayoutParams() != null)
                                && view.getLayoutParams() instanceof StaggeredGridLayoutManager.LayoutParams
                                ? (StaggeredGridLayoutManager.LayoutParams) view.getLayoutParams()
                                : new StaggeredGridLayoutManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT);

                layoutParams.setFullSpan(true);
            }
            this.categoryIcon = (SimpleDraweeView) view.findViewById(R.id.category_icon);
            this.categoryTitle = (TextView) view.findViewById(R.id.category_title);
        }
    }

    static class ItemViewHolder extends RecyclerView.ViewHolder {
        SimpleDraweeView image;
        TextView title;
        ImageView indicator;

        public ItemViewHolder(View view) {
            super(view);
            image = (SimpleDraweeView) view.findViewById(R.id.icon);
            // In staggered mode the image height follows the aspect ratio set during binding, so
            // the image and its container wrap content instead of keeping a fixed height.
            if (!BuildConfig.USE_GRID_LAYOUT) {
                image.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                ((ViewGroup) image.getParent()).getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            title = (TextView) view.findViewById(R.id.title);
            indicator = (ImageView) view.findViewById(R.id.downloaded_indicator);
        }
    }

    /**
     * Header for nearby mode: id 0, no icon and no parent, so its section starts selected and gets
     * stable id 0. compareTo always returns 1, which has no effect because nearby mode holds a
     * single section and is never sorted.
     */
    private final IconCategory mNearbyCategory = new IconCategory() {

        @Override
        public String getTitle() {
            return getString(R.string.section_title_nearby);
        }

        @Override
        public int compareTo(Object another) {
            return 1;
        }

        @Override
        public Uri getIconUri() {
            return null;
        }

        @Override
        public int getId() {
            return 0;
        }

        @Override
        public IconCategory getParent() {
            return null;
        }

        @Override
        public boolean shouldShowOnTop() {
            return true;
        }
    };
    /**
     * Sections in display order; refilled by initItems or initNearbyItems and flattened by the
     * adapter.
     */
    private List<ItemCategory> mCategories = new ArrayList<>();
    /**
     * Column count: 4 on tablets, 3 otherwise. It also sets a header's span and the row length
     * used for filler cells.
     */
    private int mSpanCount = GuideApp.sIsTablet ? 4 : 3;
    private IconListAdapter mAdapter = new IconListAdapter();
    /**
     * True while the nearby section is shown; flipped by the menu and read on every resume.
     */
    private boolean mNearByMode;
    /**
     * Stays null when mShowMenus is false, because the menu is then never inflated.
     */
    private MenuItem mMenuAlphabet;
    private MenuItem mMenuLocation;
    private final boolean mShowMenus;
    private FusedLocationProviderClient mFusedLocationClient;

    /**
     * nearByMode picks the starting mode; showMenus decides whether the alphabet and location
     * entries are inflated.
     */
    public IconListFrag(boolean nearByMode, boolean showMenus) {
        super();
        this.mNearByMode = nearByMode;
        this.mShowMenus = showMenus;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called for the fragment.
        setHasOptionsMenu(true);
        // The location client needs a Context, so it is created here rather than as a field
        // initialiser.
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(requireContext());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the list from getItems() on every resume; in nearby mode this repeats the
        // permission check and the location lookup.
        notifyItemsChanged();
    }

    private RecyclerView.LayoutManager getGridLayoutManager() {
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), mSpanCount, RecyclerView.VERTICAL, false);
        // Headers take all mSpanCount columns, while items and fillers take one each.
        gridLayoutManager.setSpanSizeLookup(mAdapter.mSpanSizeLookup);
        return gridLayoutManager;
    }

    private RecyclerView.LayoutManager getStaggeredLayoutManager() {
        return new StaggeredGridLayoutManager(mSpanCount, RecyclerView.VERTICAL);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView recyclerView = new RecyclerView(getActivity());
        recyclerView.setBackgroundResource(R.drawable.fmenu_background);

        recyclerView.setHasFixedSize(true);
        // Ids come from getItemId and let RecyclerView match rows across notifyDataSetChanged.
        mAdapter.setHasStableIds(true);
        recyclerView.setAdapter(mAdapter);

        // 5dp in pixels, e.g. 10 px at density 2.0.
        final int padding = (int) (5 * getResources().getDisplayMetrics().density);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                RecyclerView.ViewHolder imageVh = parent.getChildViewHolder(view);
                // Only item cells get the padding; headers and filler spaces sit flush.
                if (imageVh instanceof ItemViewHolder) {
                    outRect.set(padding, padding, padding, padding);
                }
            }
        });

        if (BuildConfig.USE_GRID_LAYOUT) {
            recyclerView.setLayoutManager(getGridLayoutManager());
        } else {
            recyclerView.setLayoutManager(getStaggeredLayoutManager());
        }

        return recyclerView;
    }

    /**
     * Receives the IconItem of the tapped cell, read from the tag set in onBindViewHolder.
     */
    protected abstract void openDetail(IconItem iconItem);


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (mShowMenus) {
            inflater.inflate(R.menu.menu_icon_list_frag, menu);
            mMenuAlphabet = menu.findItem(R.id.menu_alphabet);
            mMenuLocation = menu.findItem(R.id.menu_location);
            // The alphabet entry is enabled only in nearby mode and the location entry only
            // outside it, so each entry offers the mode not currently shown.
            mMenuAlphabet.setEnabled(mNearByMode);
            mMenuLocation.setEnabled(!mNearByMode);
        }
    }

    private IconItem[] toArray(List<IconItem> icons) {
        // A null list gives a null array, which refreshIconItems skips.
        return icons != null ? icons.toArray(new IconItem[icons.size()]) : null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_alphabet:
                // Alphabet mode needs no permission, so the list is rebuilt and redrawn at once.
                if (mNearByMode) {
                    mNearByMode = false;
                    initItems();
                    mAdapter.notifyDataSetChanged();
                    // Both entries exist only when mShowMenus caused the menu to be inflated.
                    if (mMenuAlphabet != null) {
                        mMenuAlphabet.setEnabled(false);
                        mMenuLocation.setEnabled(true);
                    }
                }
                return true;
            case R.id.menu_location:
                if (!mNearByMode) {
                    // The flag is set before the permission check; the list itself refills later,
                    // when switchToNearByMode receives a location.
                    mNearByMode = true;
                    IconListFragPermissionsDispatcher.switchToNearByModeWithPermissionCheck(this);
                    if (mMenuAlphabet != null) {
                        mMenuAlphabet.setEnabled(true);
                        mMenuLocation.setEnabled(false);
                    }
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * Package-private so the dispatcher can call it once location permission is confirmed, which
     * is why the lint check is suppressed. getLastLocation answers asynchronously and may deliver
     * a null location, which initNearbyItems handles by sorting by title.
     */
    @SuppressLint("MissingPermission")
    void switchToNearByMode() {
        mFusedLocationClient.getLastLocation()
                .addOnSuccessListener(location -> {
                    initNearbyItems(location);
                    mAdapter.notifyDataSetChanged();
                });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwarding the result lets a granted request continue into switchToNearByMode.
        IconListFragPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * Builds one section per top-level category from getItems(), with a subcategory list when the
     * items of a group fall into more than one category.
     */
    private void initItems() {
        mCategories.clear();

        List<? extends IconItem> items = getItems();
        Map<IconCategory, List<IconItem>> iconCategoryListMap = new HashMap<>(items.size());
        for (IconItem iconItem : items) {
            IconCategory category = iconItem.getCategory();
            // Only one parent level is climbed: an item in category C whose parent is P is grouped
            // under P.
            if (category.getParent() != null) category = category.getParent();
            // The grouping depends on IconCategory's own equals and hashCode for the map key.
            if (iconCategoryListMap.containsKey(category)) {
                iconCategoryListMap.get(category).add(iconItem);
            } else {
                List<IconItem> iconItems = new ArrayList<>(10);
                iconItems.add(iconItem);
                iconCategoryListMap.put(category, iconItems);
            }
        }
        for (Map.Entry<IconCategory, List<IconItem>> iconCategoryEntry : iconCategoryListMap.entrySet()) {
            // Within one group, buckets items by their exact category id and keeps each id's
            // category object for building the section.
            SparseArrayCompat<IconCategory> categoryById = new SparseArrayCompat<>();
            SparseArrayCompat<List<IconItem>> iconItemsByCategory = new SparseArrayCompat<>();
            for (IconItem iconItem : iconCategoryEntry.getValue()) {
                List<IconItem> iconItems = iconItemsByCategory.get(iconItem.getCategory().getId());
                if (iconItems == null) {
                    iconItems = new ArrayList<>();
                    categoryById.put(iconItem.getCategory().getId(), iconItem.getCategory());
                    iconItemsByCategory.put(iconItem.getCategory().getId(), iconItems);
                }
                iconItems.add(iconItem);
            }
            // Example: a group whose items all sit in P, or all in one child C, becomes a single
            // section headed by P that holds every item and has no subcategories.
            if (categoryById.size() == 1) {
                mCategories.add(new ItemCategory(iconCategoryEntry.getKey(), null, toArray(iconCategoryEntry.getValue())));
            } else {
                // Example: items in P, C1 and C2 give section P, whose own items are the ones
                // tagged P (null if there are none), with subcategories C1 and C2 holding their
                // own items.
                List<ItemCategory> subCategories = new ArrayList<>(categoryById.size());
                for (int i = 0, size = categoryById.size(); i < size; i++) {
                    IconCategory category = categoryById.valueAt(i);
                    // The parent's own id is skipped here because its items become the section's
                    // direct items.
                    if (category.getId() != iconCategoryEntry.getKey().getId()) {
                        subCategories.add(new ItemCategory(category, null, toArray(iconItemsByCategory.get(category.getId()))));
                    }
                }
                mCategories.add(new ItemCategory(iconCategoryEntry.getKey(),
                        subCategories.toArray(new ItemCategory[subCategories.size()]),
                        toArray(iconItemsByCategory.get(iconCategoryEntry.getKey().getId()))));
            }
        }
        // Sections are ordered by the categories' compareTo before the adapter flattens them.
        Collections.sort(mCategories);
        mAdapter.refreshIconItems();
    }

    /**
     * Builds the single nearby section from getItems(): nearest first within 20 km, or
     * alphabetical when that is not possible.
     */
    @SuppressLint("MissingPermission")
    private void initNearbyItems(Location location) {
        mCategories.clear();
        List<? extends IconItem> items = getItems();
        List<IconItem> iconItems = new ArrayList<>(items.size());
        // With no known location, every item is sorted by title, ignoring case.
        if (location == null) {
            iconItems.addAll(items);
            Collections.sort(iconItems,
                    (lhs, rhs) -> StringUtil.compareIgnoreCase(lhs.getTitle(), rhs.getTitle()));
        } else {
            // Orders by ascending distance. signum keeps differences under one metre from being
            // cut to 0 by the int cast, e.g. 0.4f - 0.1f gives 1, not 0.
            PriorityQueue<Pair<Float, IconItem>> queue = new PriorityQueue<>(items.size(), (lhs, rhs) -> (int) Math.signum(lhs.first - rhs.first));
            // distanceBetween writes the distance in metres into results[0]; the same array is
            // reused for every item.
            float[] results = new float[1];
            for (IconItem iconItem : items) {
                Location.distanceBetween(
                        iconItem.getLocation().latitude, iconItem.getLocation().longitude,
                        location.getLatitude(), location.getLongitude(),
                        results);
                // Only items closer than 20000 m (20 km) are queued; farther items are left out of
                // the section.
                if (results[0] < 20000) {
                    queue.add(new Pair<>(results[0], iconItem));
                }
            }
            // When nothing lies within 20 km, the section falls back to all items sorted by title,
            // as when there is no location.
            if (queue.size() == 0) {
                iconItems.addAll(items);
                Collections.sort(iconItems,
                        (lhs, rhs) -> StringUtil.compareIgnoreCase(lhs.getTitle(), rhs.getTitle()));
            } else {
                // poll so the items come out ordered by distance
                while (!queue.isEmpty())
                    iconItems.add(queue.poll().second);
            }
        }
        // mNearbyCategory has no parent, so the section starts selected and its items are shown.
        mCategories.add(new ItemCategory(mNearbyCategory, null, iconItems.toArray(new IconItem[0])));
        mAdapter.refreshIconItems();
    }

    /**
     * Rebuilds in the current mode; in nearby mode the rebuild waits for permission and for the
     * location callback.
     */
    protected void notifyItemsChanged() {
        if (!mNearByMode) {
            initItems();
            mAdapter.notifyDataSetChanged();
        } else
            IconListFragPermissionsDispatcher.switchToNearByModeWithPermissionCheck(IconListFrag.this);
    }

    /**
     * Redraws every row from the current flattened list without rebuilding it, so only changes
     * inside existing items appear.
     */
    protected void notifyItemChanged(IconItem item) {
        mAdapter.notifyDataSetChanged();
    }

    public abstract void navUp();

    /**
     * Source for both modes, read again on every rebuild.
     */
    protected abstract List<? extends IconItem> getItems();

    public abstract String getListTitle();

    /**
     * Adapter over a flat list of headers, items and null fillers; view type, span size and stable
     * id all follow from each entry's kind.
     */
    class IconListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Icon cell size in pixels, read when the first holder is created because resource access
         * needs the fragment attached.
         */
        private int mIconSize = 0;
        /**
         * Entries: ItemCategory for a header, IconItem for a cell, null for a filler cell.
         */
        private List<Object> mItems = new ArrayList<Object>();

        /**
         * Must run after mCategories changes or a selected flag flips, and before
         * notifyDataSetChanged.
         */
        void refreshIconItems() {
            mItems.clear();

            // Every section keeps its header; a deselected section shows only the header, with no
            // items and no filler.
            for (ItemCategory category : mCategories) {
                mItems.add(category);
                if (!category.selected) {
                    continue;
                }
                // Index of the first cell after the header, later turned into this section's cell
                // count.
                int start = mItems.size();
                IconItem[] iconItems = category.items;
                if (iconItems != null) {
                    mItems.addAll(Arrays.asList(iconItems));
                }

                ItemCategory[] subCategories = category.subCategories;
                if (subCategories != null) {
                    // Subcategory items follow the parent's own items, and only for subcategories
                    // that are selected.
                    for (ItemCategory subCategory : subCategories) {
                        if (subCategory.selected)
                            mItems.addAll(Arrays.asList(subCategory.items));
                    }
                }

                // fill up the grid row with empty cells
                start = mItems.size() - start;
                // Pads the last row of the section, e.g. 7 cells with 3 columns gives 7 % 3 = 1,
                // so i runs 3, 2 and adds 2 nulls; a full last row (or no cell) gets none.
                for (int i = mSpanCount; start % mSpanCount != 0 && i > start % mSpanCount; --i) {
                    mItems.add(null);
                }
            }
        }

        /**
         * Used only by the grid layout manager; staggered headers span the row through their
         * layout params instead.
         */
        final GridLayoutManager.SpanSizeLookup mSpanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                Object item = mItems.get(position);
                return item instanceof ItemCategory ? mSpanCount : 1;
            }
        };

        /**
         * Each item cell carries its IconItem as its tag, set during binding.
         */
        private View.OnClickListener mIconItemListener = view -> {
            IconItem icon = (IconItem) view.getTag();
            openDetail(icon);
        };

        /**
         * Shared by header titles, header icons and subcategory icons, each tagged with its
         * ItemCategory.
         */
        private View.OnClickListener mCategoryListener = view -> {
            ItemCategory category = (ItemCategory) view.getTag();
            category.selected = !category.selected;
            // A subcategory icon is re-tinted at once, with no filter when selected and grey when
            // not; the rebind that follows gives selected ones the title-coloured filter.
            if (category.category.getParent() != null)
                ((SimpleDraweeView) view).getHierarchy()
                        .setActualImageColorFilter(category.selected ? null : UNSELECTED_CATEGORY_COLOR_FILTER);
            // Reflattening is needed because the selected flags decide which items mItems holds.
            refreshIconItems();
            notifyDataSetChanged();
        };

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (mIconSize == 0) {
                mIconSize = getResources().getDimensionPixelSize(R.dimen.icon_item_size);
            }
            // View types come from getItemViewType: 0 for a header, 1 for an item, 2 for a filler.
            switch (viewType) {
                case 0:
                    View categoryView = LayoutInflater.from(getActivity()).inflate(R.layout.icon_list_category_title, parent, false);
                    return new CategoryViewHolder(categoryView);
                case 1:
                    View iconItemView = LayoutInflater.from(getActivity()).inflate(R.layout.icon_item, parent, false);
                    iconItemView.setOnClickListener(mIconItemListener);
                    return new ItemViewHolder(iconItemView);
                default:
                    return new SpaceViewHolder(new Space(parent.getContext()));
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof CategoryViewHolder) {
                CategoryViewHolder categoryViewHolder = (CategoryViewHolder) holder;
                SimpleDraweeView iconView = categoryViewHolder.categoryIcon;
                TextView titleView = categoryViewHolder.categoryTitle;
                ItemCategory itemCategory = (ItemCategory) mItems.get(position);
                if (itemCategory.category.getIconUri() != null) {
                    iconView.setVisibility(View.VISIBLE);
                    iconView.setImageURI(itemCategory.category.getIconUri());
                } else {
                    iconView.setVisibility(View.GONE);
                }
                titleView.setText(itemCategory.category.getTitle());

                // Recycled headers keep subcategory icons added by earlier binds, so every child
                // after the first two is removed first. Index 2 is removed childCount - 2 times;
                // without this, icons would be added again on each bind.
                ViewGroup categoryContainer = (ViewGroup) holder.itemView;
                int childCount = categoryContainer.getChildCount();
                for (int i = 2; i < childCount; ++i) {
                    categoryContainer.removeViewAt(2);
                }

                titleView.setTag(itemCategory);
                titleView.setOnClickListener(mCategoryListener);
                iconView.setTag(itemCategory);
                iconView.setOnClickListener(mCategoryListener);

                ItemCategory[] subCategories = itemCategory.subCategories;
                if (subCategories != null) {
                    for (ItemCategory category : subCategories) {
                        if (category.category.getIconUri() != null) {
                            SimpleDraweeView subCategoryIcon = new SimpleDraweeView(getActivity());
                            subCategoryIcon.setImageURI(category.category.getIconUri());
                            subCategoryIcon.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
                            // Selected subcategories take the title's text colour; unselected ones
                            // take the grey UNSELECTED_CATEGORY_COLOR_FILTER.
                            subCategoryIcon.getHierarchy().setActualImageColorFilter(
                                    category.selected ? new PorterDuffColorFilter(titleView.getCurrentTextColor(), PorterDuff.Mode.SRC_ATOP) :
                                            UNSELECTED_CATEGORY_COLOR_FILTER
                            );
                            subCategoryIcon.setTag(category);
                            subCategoryIcon.setOnClickListener(mCategoryListener);
                            // Each subcategory icon is 32dp wide and full height with a 1dp right
                            // margin, e.g. 64 px wide at density 2.0.
                            int width = (int) (32 * getResources().getDisplayMetrics().density);
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);
                            params.rightMargin = (int) (1 * getResources().getDisplayMetrics().density);
                            categoryContainer.addView(subCategoryIcon, params);
                        }
                    }
                }
            } else if (holder instanceof ItemViewHolder) {
                IconItem item = (IconItem) mItems.get(position);
                holder.itemView.setTag(item);

                ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
                DraweeView imageView = itemViewHolder.image;

                // A new hierarchy on each bind makes the placeholder and failure image match this
                // item instead of the recycled one.
                GenericDraweeHierarchyBuilder hierarchyBuilder = new GenericDraweeHierarchyBuilder(getResources());
                hierarchyBuilder.setPlaceholderImage(item.getPlaceHolderResource(), ScalingUtils.ScaleType.CENTER_CROP);
                hierarchyBuilder.setFailureImage(item.getPlaceHolderResource(), ScalingUtils.ScaleType.CENTER_CROP);
                imageView.setHierarchy(hierarchyBuilder.build());

                // Grid mode uses square cells, so the URL size and the decode size are both
                // mIconSize.
                if (BuildConfig.USE_GRID_LAYOUT) {
                    String iconUrl = item.getIconUrl(mIconSize, mIconSize);
                    if (StringUtils.isNotBlank(iconUrl)) {
                        ImageRequestBuilder requestBuilder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(iconUrl));
                        requestBuilder.setResizeOptions(new ResizeOptions(mIconSize, mIconSize));
                        ImageRequest request = requestBuilder.build();

                        // setOldController lets Fresco reuse the controller the recycled view
                        // already has.
                        AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                                .setOldController(itemViewHolder.image.getController())
                                .setImageRequest(request)
                                .build();
                        itemViewHolder.image.setController(controller);
                    } else {
                        // A blank URL clears the image left by this holder's previous binding.
                        itemViewHolder.image.setImageURI((String) null);
                    }
                } else {
                    // Staggered mode: full-width items use 16:9, others use their own proportions.
                    if (item.fullWidth()) {
                        itemViewHolder.image.setAspectRatio(16f / 9);
                    } else if ((item.getHeight() != 0) && (item.getWidth() != 0)) {
                        // Example: a 400 x 300 item gives 1.333; a zero width or height falls back
                        // to a square.
                        itemViewHolder.image.setAspectRatio(((float) item.getWidth()) / item.getHeight());
                    } else {
                        itemViewHolder.image.setAspectRatio(1f);
                    }

                    StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams)
                            holder.itemView.getLayoutParams();
                    // Full-width items take every column; all others take one.
                    layoutParams.setFullSpan(item.fullWidth());

                    String iconUrl = item.getIconUrl(0, 0);
                    if (StringUtils.isNotBlank(iconUrl)) {
                        ImageRequestBuilder requestBuilder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(iconUrl));
                        // The decode is resized to mIconSize wide and mIconSize / ratio high, e.g.
                        // 120 / 1.333 gives 90 px.
                        requestBuilder.setResizeOptions(new ResizeOptions(mIconSize, (int) (mIconSize / itemViewHolder.image.getAspectRatio())));
                        ImageRequest request = requestBuilder.build();

                        AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                                .setOldController(itemViewHolder.image.getController())
                                .setImageRequest(request)
                                .build();
                        itemViewHolder.image.setController(controller);
                    } else {
                        itemViewHolder.image.setImageURI((String) null);
                    }
                }

                itemViewHolder.title.setText(item.getTitle());
                // The indicator is visible only when isAvailable() returns true.
                itemViewHolder.indicator.setVisibility(item.isAvailable() ? View.VISIBLE : View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            Object item = mItems.get(position);
            // These values must stay in step with the switch in onCreateViewHolder.
            return item == null ? 2 : (item instanceof ItemCategory ? 0 : 1);
        }

        @Override
        public long getItemId(int position) {
            Object item = mItems.get(position);
            // Fillers get -position, e.g. -7 at position 7; position 0 always holds a header, so
            // filler ids stay negative. Headers place the category id in the upper 32 bits, e.g.
            // id 3 gives 12884901888, and items use their own id.
            if (item == null) return -position;
            else if (item instanceof ItemCategory) return ((long) ((ItemCategory) item).category.getId()) << 32;
            else return ((IconItem) item).getId();
        }
    }

}
