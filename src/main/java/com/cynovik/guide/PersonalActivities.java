/*
 * A list fragment of icon items that shows every catalog guide followed by every POI map marker.
 * While resumed, it subscribes to catalog updates and download cache status on the main thread and
 * refreshes the list when either emits. It drops both subscriptions on pause. Its title comes from
 * the GUIDES menu entry in the default locale, and a string resource from MainActivity is used
 * when that title is missing or blank. Selecting a guide opens GuideDetailActivity and selecting a
 * marker opens MarkerDetailActivity. Turning to landscape on a tablet navigates up to the parent
 * with an "activities" extra.
 */
package com.cynovik.guide;

import android.content.Intent;
import android.content.res.Configuration;
import android.support.v4.app.NavUtils;

import com.cynovik.guide.fragment.IconListFrag;
import com.cynovik.guide.model.IconItem;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.Coordinate;
import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.cynovik.sdk.core.model.MapMarker;
import com.cynovik.sdk.core.model.MenuItem;
import com.cynovik.sdk.core.model.MenuItemType;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class PersonalActivities extends IconListFrag {
    private static final String TAG = "PersonalActivities";

    private Disposable mListener;

    public PersonalActivities() {
        super(false, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Both subscriptions share one CompositeDisposable, so a single dispose in onPause ends
        // both. Delivery on the main thread lets the callbacks touch the list.
        mListener = new CompositeDisposable(LfyMaster.getInstance().getCatalogManager().observeUpdates()
                                                    .observeOn(AndroidSchedulers.mainThread())
                                                    .subscribe(manager -> notifyItemsChanged()),
                                            LfyMaster.getInstance().getDownloadManager().observeCacheStatus()
                                                    .observeOn(AndroidSchedulers.mainThread())
                                                    .subscribe(manager -> notifyItemChanged(null)));
    }

    @Override
    public void onPause() {
        super.onPause();
        // The field is cleared after disposing so a repeated pause does not dispose twice.
        if (mListener != null) {
            mListener.dispose();
            mListener = null;
        }
    }

    @Override
    public String getListTitle() {
        final List<MenuItem> menus = LfyMaster.getInstance().getCatalogManager().getMenus();
        String title = null;
        if (menus != null) {
            // Only the first GUIDES entry is used, because of the break. A blank title there falls
            // back to the string resource.
            for (MenuItem menuItem : menus) {
                if (menuItem.getMenuType() == MenuItemType.GUIDES) {
                    title = menuItem.getTitle(LfyMaster.getInstance().getDefaultLocale());
                    if (StringUtils.isBlank(title)) {
                        title = getString(MainActivity.getActivityMenuText());
                    }
                    break;
                }
            }
        }

        // This also covers a null menu list and a list with no GUIDES entry.
        return StringUtils.isBlank(title) ? getString(MainActivity.getActivityMenuText()) : title;
    }

    @Override
    public void navUp() {
        NavUtils.navigateUpTo(requireActivity(),
                              NavUtils.getParentActivityIntent(requireActivity())
                                      .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                      .putExtra("activities", true));
    }

    @Override
    protected List<IconItem> getItems() {
        final List<LfyCatalogItem> catalogItems = LfyMaster.getInstance().getCatalogManager().getCatalogItems();
        // With no catalog items the result is empty, and POI markers are not added either.
        if (catalogItems == null || catalogItems.size() == 0) {
            return new ArrayList<>();
        }

        // Capacity is sized for the guides only. Markers are appended after all guides.
        final List<IconItem> items = new ArrayList<>(catalogItems.size());
        for (LfyCatalogItem item : catalogItems) {
            items.add(new GuideItem(item));
        }

        final List<MapMarker> markers = LfyMaster.getInstance().getMarkerManager().getMapMarkers();
        if (markers != null) {
            for (MapMarker marker : markers) {
                // Only POI markers are listed here. MarkerDetailActivity routes non-POI markers
                // back to ServicesList.
                if (marker.getCategory().isPOI()) {
                    items.add(new ServicesList.MarkerItem(marker));
                }
            }
        }
        return items;
    }

    @Override
    public void openDetail(IconItem item) {
        // Any item that is not a GuideItem is cast to ServicesList.MarkerItem, which matches the
        // two types that getItems creates.
        if (item instanceof GuideItem) {
            startActivity(new Intent(getActivity(), GuideDetailActivity.class)
                                  .putExtra("com.cynovik.guide.id", ((GuideItem) item).mGuide.getId()));
        } else {
            startActivity(new Intent(getActivity(), MarkerDetailActivity.class)
                                  .putExtra("com.cynovik.guide.extra.marker", ((ServicesList.MarkerItem) item).marker));
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        final boolean isTabletLandscape =
                GuideApp.sIsTablet && newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;

        // The check runs on every configuration change, and only a tablet in landscape triggers
        // navUp.
        if (isTabletLandscape) {
            navUp();
        }
    }

    /**
     * Adapts a catalog guide to IconItem by reading image, title, location and category from the
     * wrapped item on each call.
     */
    static final class GuideItem implements IconItem<LfyCatalogItem.Category> {
        private LfyCatalogItem mGuide;

        GuideItem(LfyCatalogItem item) {
            this.mGuide = item;
        }

        @Override
        public long getId() {
            // The guide id is stored as a string, so an id that is not numeric makes parseLong
            // throw NumberFormatException.
            return Long.parseLong(mGuide.getId());
        }

        @Override
        public String getIconUrl(int width, int height) {
            return mGuide.getImageUrl(width, height);
        }

        @Override
        public int getWidth() {
            return mGuide.getImageWidth();
        }

        @Override
        public int getHeight() {
            return mGuide.getImageHeight();
        }

        @Override
        public int getPlaceHolderResource() {
            // Games and tours get different placeholder drawables while the icon loads.
            return mGuide.isGame() ? R.drawable.placeholder_game : R.drawable.placeholder_tour;
        }

        @Override
        public String getTitle() {
            return mGuide.getDefaultLocale().getTitle();
        }

        @Override
        public Coordinate getLocation() {
            return mGuide.getCoordinate();
        }

        @Override
        public LfyCatalogItem.Category getCategory() {
            // The category is looked up by id through the catalog manager on each call.
            return LfyMaster.getInstance().getCatalogManager().getCategory(mGuide.getCategory());
        }

        @Override
        public boolean isAvailable() {
            // A guide counts as available only when the download manager reports it as downloaded.
            return LfyMaster.getInstance().getDownloadManager()
                    .isDownloadedItem(mGuide);
        }

        @Override
        public boolean fullWidth() {
            return false;
        }
    }
}
