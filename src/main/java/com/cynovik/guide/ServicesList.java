/*
 * Builds the list of nearby service markers shown by an icon-list fragment and keeps it current.
 * getItems keeps only markers whose category is shown on lists and is not a POI, then sorts them.
 * While the fragment is resumed, a subscription to the marker manager refreshes the list on each
 * update. The title comes from the catalog's SERVICES menu, with a string resource as fallback.
 * Tapping an item opens the marker detail screen, and leaving goes back to the parent activity.
 */
package com.cynovik.guide;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.NavUtils;

import com.cynovik.guide.fragment.IconListFrag;
import com.cynovik.guide.model.IconItem;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.Coordinate;
import com.cynovik.sdk.core.model.MapMarker;
import com.cynovik.sdk.core.model.MarkerCategory;
import com.cynovik.sdk.core.model.MenuItem;
import com.cynovik.sdk.core.model.MenuItemType;
import com.cynovik.sdk.core.util.StringUtil;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ServicesList extends IconListFrag {

    /**
     * Subscription to marker updates, non-null only between onResume and onPause.
     */
    private Disposable mListener;

    public ServicesList() {
        super(BuildConfig.DEFAULT_NEARBY_SERVICES, true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Asks for a marker update once at creation; any results reach the list through the
        // subscription made in onResume.
        LfyMaster.getInstance().getMarkerManager().checkUpdate();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Updates are moved to the main thread before notifyItemChanged(null) touches the UI.
        // Subscribing here and disposing in onPause means no refresh runs while the fragment is
        // paused.
        mListener = LfyMaster.getInstance().getMarkerManager().observeUpdates()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(markerManager -> ServicesList.this.notifyItemChanged(null));
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mListener != null) {
            mListener.dispose();
            // Clearing the field lets the null check skip dispose if onPause runs again before the
            // next onResume.
            mListener = null;
        }
    }

    @Override
    public String getListTitle() {
        String listTitle = null;
        List<MenuItem> menus = LfyMaster.getInstance().getCatalogManager().getMenus();
        if (menus != null) {
            for (MenuItem menu : menus) {
                // The first SERVICES menu wins and the loop stops there, so later SERVICES entries
                // are ignored.
                if (menu.getMenuType() == MenuItemType.SERVICES) {
                    listTitle = menu.getTitle(LfyMaster.getInstance().getDefaultLocale());
                    break;
                }
            }
        }
        // isBlank covers null, empty and whitespace-only titles. For example, if getMenus returns
        // null, listTitle stays null and the menu_services string is used.
        return StringUtils.isBlank(listTitle) ? getString(R.string.menu_services) : listTitle;
    }

    @Override
    protected List<? extends IconItem> getItems() {
        List<MarkerItem> services = new ArrayList<>();
        for (MapMarker marker : LfyMaster.getInstance().getMarkerManager().getMapMarkers()) {
            // A marker is listed only if its category's display type allows lists and the category
            // is not a POI.
            if (marker.getCategory().getDisplayType().showOnList() && !marker.getCategory().isPOI()) {
                services.add(new MarkerItem(marker));
            }
        }

        // Full-width items come first, and items in the same group are ordered by title without
        // regard to case. For example, Zoo (full width), Bank and atm sort as Zoo, atm, Bank.
        services.sort(new Comparator<MarkerItem>() {
            @Override
            public int compare(MarkerItem o1, MarkerItem o2) {
                if (o1.fullWidth() == o2.fullWidth()) {
                    return StringUtil.compareIgnoreCase(o1.getTitle(), o2.getTitle());
                }

                if (o1.fullWidth()) {
                    return -1;
                }
                else {
                    return 1;
                }
            }
        });
        return services;
    }

    @Override
    public void navUp() {
        // Returns to the parent activity, clearing any activities above it, and passes a services
        // extra set to true.
        NavUtils.navigateUpTo(requireActivity(), NavUtils.getParentActivityIntent(requireActivity())
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("services", true));
    }

    @Override
    protected void openDetail(IconItem item) {
        // The cast relies on the list holding only MarkerItem objects, which is all getItems
        // creates.
        startActivity(new Intent(getActivity(), MarkerDetailActivity.class)
                .putExtra("com.cynovik.guide.extra.marker", ((MarkerItem) item).marker));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // On tablets, switching to landscape leaves this screen through the same path as up
        // navigation.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && GuideApp.sIsTablet) {
            navUp();
        }
    }

    /**
     * Adapts a MapMarker to IconItem. Each getter forwards to the wrapped marker, except the fixed
     * placeholder drawable and availability.
     */
    public static class MarkerItem implements IconItem<MarkerCategory> {
        /**
         * Public so that openDetail can put the marker into the detail intent.
         */
        public final MapMarker marker;

        public MarkerItem(MapMarker marker) {
            this.marker = marker;
        }

        @Override
        public long getId() {
            return marker.getId();
        }

        @Override
        public String getIconUrl(int width, int height) {
            return marker.getThumbUri(width, height);
        }

        @Override
        public int getWidth() {
            return marker.getThumbWidth();
        }

        @Override
        public int getHeight() {
            return marker.getThumbHeight();
        }

        @Override
        public boolean fullWidth() {
            return marker.isFullWidth();
        }

        @Override
        public String getTitle() {
            return marker.getTitle();
        }

        @Override
        public Coordinate getLocation() {
            return marker.getPosition();
        }

        @Override
        public MarkerCategory getCategory() {
            return marker.getCategory();
        }

        @Override
        public int getPlaceHolderResource() {
            return R.drawable.placeholder_marker;
        }

        @Override
        public boolean isAvailable() {
            return false;
        }
    }
}
