/*
 * Wraps the SDK's marker manager and turns its loaded map markers into yes/no answers, index
 * lookups and map pins, through one eagerly created instance. The SDK manager is fetched only by
 * initManager. Until then, every instance method acts as if there were no markers.
 * getMarkerOverlay filters the markers by category name and by position, then wraps each kept one
 * in a pin that shares a single popup view. getMarkerLogo decodes pin images and caches the
 * file-based ones by path. onInfoWindowClicked opens a detail page for a tapped pin when its
 * marker has an index page.
 */
package com.cynovik.guide.manager;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.cynovik.guide.MarkerPage;
import com.cynovik.guide.R;
import com.cynovik.guide.map.MapMarkerOverlay;
import com.cynovik.guide.map.MapMarkerPin;
import com.cynovik.guide.map.PopupOverlay;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.MapMarker;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MarkerManager {

    /**
     * Null until initManager runs; each instance method checks for null instead of throwing.
     */
    private LfyMaster.LfyMarkerManager mMarkerManager;
    /**
     * Built when the class loads, so getInstance never returns null.
     */
    private static MarkerManager sInstance = new MarkerManager();

    /**
     * Decoded pin files keyed by file path, shared by all calls and never cleared here.
     */
    private static final Map<String, Bitmap> sTypeImageBitmaps = new HashMap<>(10);
    /**
     * Default pin drawable per marker type string.
     */
    private static final Map<String, Integer> sTypeImages = new HashMap<>(5);
    static {
        sTypeImages.put("info", R.drawable.pin_info);
        sTypeImages.put("commercial", R.drawable.pin_commercial);
        sTypeImages.put("event", R.drawable.pin_event);
    }

    public static MarkerManager getInstance() {
        return sInstance;
    }

    private MarkerManager() {

    }

    /**
     * Only the first call fetches the SDK manager; later calls keep the same one.
     */
    public void initManager() {
        if (mMarkerManager == null) {
            mMarkerManager = LfyMaster.getInstance().getMarkerManager();
        }
    }

    /**
     * Stops at the first marker whose category is flagged POI; markers without a category are
     * skipped, and an uninitialised manager or a null list gives false.
     */
    public boolean hasPOIs() {
        if (mMarkerManager != null && mMarkerManager.getMapMarkers() != null) {
            for (MapMarker marker : mMarkerManager.getMapMarkers()) {
                if (marker.getCategory() != null && marker.getCategory().isPOI()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Counterpart of hasPOIs: any categorised marker not flagged POI counts, and uncategorised
     * markers count for neither.
     */
    public boolean hasServices() {
        if (mMarkerManager != null && mMarkerManager.getMapMarkers() != null) {
            for (MapMarker marker : mMarkerManager.getMapMarkers()) {
                if (marker.getCategory() != null && !marker.getCategory().isPOI()) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isDownloading() {
        return mMarkerManager != null && mMarkerManager.isDownloading();
    }

    public MapMarker getMarkerAtIndex(int index) {
        List<MapMarker> markers = mMarkerManager != null ? mMarkerManager.getMapMarkers() : null;
        // Bounds-checked, so an index of -1 or equal to the list size yields null instead of
        // throwing.
        return markers != null && index >= 0 && index < markers.size()
               ? markers.get(index)
               : null;
    }

    public static Bitmap getMarkerLogo(MapMarker mapMarker, Context context) {
        Bitmap logoBitmap;
        String markerPinPath = mapMarker.getMarkerPinPath();
        // Null for a type with no entry in sTypeImages (only info, commercial and event have one);
        // it is unboxed only where a default pin is decoded, so a pin file still loads.
        Integer defaultPinRes = sTypeImages.get(mapMarker.getType());

        if (markerPinPath != null) {
            // A path seen before reuses its cached bitmap, even one that came from the default-pin
            // fallback.
            if (sTypeImageBitmaps.containsKey(markerPinPath)) {
                logoBitmap = sTypeImageBitmaps.get(markerPinPath);
            }
            else {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Pin files are decoded as if drawn for 320 dpi and scaled to the screen, e.g. a
                // 64 px pin becomes 96 px on a 480 dpi screen.
                options.inDensity = DisplayMetrics.DENSITY_XHIGH;
                options.inTargetDensity = context.getResources().getDisplayMetrics().densityDpi;
                logoBitmap = BitmapFactory.decodeFile(markerPinPath, options);
                if (logoBitmap == null) {
                    logoBitmap = BitmapFactory.decodeResource(context.getResources(), defaultPinRes);
                }
                // Cached even when the fallback was used, so an unreadable file is not decoded
                // again.
                sTypeImageBitmaps.put(markerPinPath, logoBitmap);
            }

        }
        else {
            // With no pin path the default is decoded on every call and not cached.
            logoBitmap = BitmapFactory.decodeResource(context.getResources(), defaultPinRes);
        }

        return logoBitmap;
    }

    /**
     * Each text line is capped at three quarters of the screen width, e.g. 810 px on a 1080 px
     * screen.
     */
    private static View createCommPopup(Context context) {
        View view = View.inflate(context, R.layout.map_marker_popup, null);
        ((TextView) view.findViewById(R.id.comm_title))
                .setMaxWidth((int) (context.getResources().getDisplayMetrics().widthPixels * 0.75f));
        ((TextView) view.findViewById(R.id.comm_subtitle))
                .setMaxWidth((int) (context.getResources().getDisplayMetrics().widthPixels * 0.75f));
        return view;
    }

    public MapMarkerOverlay getMarkerOverlay(Context context, GoogleMap map) {
        return getMarkerOverlay(context, map, null);
    }

    public MapMarkerOverlay getMarkerOverlay(Context context, GoogleMap map, String uniqueNames) {
        List<MapMarker> markers = mMarkerManager != null ?
                mMarkerManager.getMapMarkers() : null;

        MapMarkerOverlay overlay = new MapMarkerOverlay(context, map);
        if (markers != null) {
            // One popup view is inflated per overlay and handed to every pin.
            View popupView = createCommPopup(context);

            Set<String> uniqueNameSet = new HashSet<>();
            if (uniqueNames != null) {
                Set<Object> categories = new HashSet<>();
                for (MapMarker mm : markers) {
                    if (mm.getCategory() != null && mm.getCategory().getDisplayType().showOnMap()) {
                        categories.add(mm.getCategory());
                    }
                }


                // Split on commas without trimming, so "a, b" keeps " b" with its space and never
                // matches a category named "b".
                uniqueNameSet.addAll(Arrays.asList(uniqueNames.split(",")));
            }

            for (MapMarker marker : markers) {
                // With a filter, markers with no category or an unlisted unique name are skipped;
                // with no filter all markers pass.
                if (!uniqueNameSet.isEmpty() && (marker.getCategory() == null || !uniqueNameSet.contains(marker.getCategory().getUniqueName()))) {
                    continue;
                }

                // A marker within a millionth of a degree of (0, 0) on both axes is treated as
                // unplaced; one at (0, 12.5) still gets a pin.
                if (Math.abs(marker.getPosition().latitude) > 0.000001 ||
                        Math.abs(marker.getPosition().longitude) > 0.000001) {
                    overlay.addOverlay(new MapMarkerPin(marker, popupView));
                }
            }
        }


        return overlay;
    }

    /**
     * Returns true whenever the marker belongs to the overlay, even if no page opens, and false
     * for markers it does not know.
     */
    public static boolean onInfoWindowClicked(Context context, PopupOverlay<MapMarkerPin> overlay, Marker marker) {
        MapMarkerPin pin = overlay.getPin(marker);
        if (pin != null) {
            MapMarker mapMarker = pin.getMapMarker();
            if (mapMarker.getIndexPage() != null) {
                // The marker travels as an intent extra, so MapMarker must be serializable or
                // parcelable.
                context.startActivity(
                    new Intent(context, MarkerPage.class)
                        .putExtra("com.cynovik.guide.extra.marker", mapMarker));
            }
            return true;
        }
        return false;
    }

}
