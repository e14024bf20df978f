package com.cynovik.sdk.core.model;

import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;

import com.cynovik.plist.util.PListDict;
import com.cynovik.plist.util.PListObject;
import com.cynovik.plist.util.PListReal;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.MarkerManager;
import com.cynovik.sdk.core.util.LfyResource;
import com.cynovik.sdk.core.util.PListUtils;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

/**
 * Class defining necessary variables for rendering the marker objects to the map and listing them with
 * their descriptive properties.
 *
 */
public class MapMarker implements Serializable, Comparable<MapMarker> {

    private static final long serialVersionUID = -8182334105064680132L;

    private static final String TAG = MapMarker.class.getName();

    private String mId;
    private Coordinate mPosition;
    private String mType;
    private float mActivationRadius;
    private int mCategoryId;
    private String mImagePath;
    private boolean mFullWidth;

    private String mThumbPath;
    private int mThumbWidth;
    private int mThumbHeight;

    private String mTitle;
    private String mSubtitle;
    private String mIndexPage;
    private String mUrl;

    /**
     * Writes fields in a fixed order that readObject must mirror exactly. Thumbnail path and size
     * are not written, so a deserialized marker has no thumbnail.
     */
    private void writeObject(ObjectOutputStream stream)
            throws IOException {
        stream.writeObject(mId);
        stream.writeDouble(mPosition.latitude);
        stream.writeDouble(mPosition.longitude);
        stream.writeObject(mImagePath);
        stream.writeObject(mType);
        stream.writeInt(mCategoryId);
        stream.writeObject(mTitle);
        stream.writeObject(mSubtitle);
        stream.writeObject(mIndexPage);
        stream.writeObject(mUrl);
        stream.writeFloat(mActivationRadius);
        stream.writeBoolean(mFullWidth);
    }

    private void readObject(ObjectInputStream stream)
            throws IOException, ClassNotFoundException {
        mId = (String) stream.readObject();
        // Latitude is read before longitude, matching the write order, since Java evaluates
        // arguments left to right.
        mPosition = new Coordinate(stream.readDouble(), stream.readDouble());
        mImagePath = (String) stream.readObject();
        mType = (String) stream.readObject();
        mCategoryId = stream.readInt();
        mTitle = (String) stream.readObject();
        mSubtitle = (String) stream.readObject();
        mIndexPage = (String) stream.readObject();
        mUrl = (String) stream.readObject();
        mActivationRadius = stream.readFloat();
        mFullWidth = stream.readBoolean();
    }

    /**
     * id, latitude, longitude, type and a non-empty locales dictionary are required. Each chosen
     * locale entry must also hold title, subtitle, url and index_page.
     */
    public MapMarker(final String locale, final PListDict data) {
        mId = String.valueOf(data.getConfigurationInteger("id").getValue());
        mCategoryId = PListUtils.getIntWithDefault(data, "category", 0);
        // Coordinates are narrowed to float before use, which keeps only about seven significant
        // digits.
        mPosition = new Coordinate(
                ((PListReal)data.getConfigurationObject("latitude")).getValue().floatValue(),
                ((PListReal)data.getConfigurationObject("longitude")).getValue().floatValue());
        mType = data.getConfiguration("type").getValue();
        // Only a real value is read. An integer or missing radius leaves 0, so isArrived holds
        // only at zero distance.
        if (data.getConfigurationObject("activation_radius") instanceof PListReal)
            mActivationRadius = ((PListReal)data.getConfigurationObject("activation_radius")).getValue();
        mFullWidth = PListUtils.getBooleanWithDefault(data, "full_width", false);

        // marker pin (marker image)
        mImagePath = PListUtils.getStringOrNull(data, "custom_image");

        if (null != mImagePath && 0 != mImagePath.length()) {
            // a name without extension has no @2x variant
            int extensionStart = mImagePath.lastIndexOf('.');
            File at2x = extensionStart < 0 ? null : LfyResource.getMapResourceFor(
                    mImagePath.substring(0, extensionStart)
                    + "@2x"
                    + mImagePath.substring(extensionStart));
            if (at2x != null && at2x.exists() && at2x.isFile()) {
                mImagePath = at2x.getAbsolutePath();
            } else {
                mImagePath = LfyResource.getMapResourceFor(mImagePath).getAbsolutePath();
            }
        }
        // Whatever was resolved, a pin file that does not exist on disk ends as null, so the map
        // can use a default pin.
        if (null == mImagePath || 0 == mImagePath.length() || !(new File(mImagePath).exists())) {
            mImagePath = null;
        }

        // marker detail (thumbnail)
        mThumbPath = PListUtils.getStringOrNull(data, "thumb_image");
        if (StringUtils.isNotBlank(mThumbPath)) {
            File f = LfyResource.getMapResourceFor(mId + "/" + mThumbPath);
            mThumbPath = "file://" + f.getAbsolutePath();
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // Reads only the image bounds, so width and height are known without loading the
            // pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(f.getAbsolutePath(), options);
            mThumbWidth = options.outWidth;
            mThumbHeight = options.outHeight;
        } else {
            mThumbPath = null;
        }

        // locale
        final PListDict locales = (PListDict) data.getConfigurationObject("locales");
        PListDict localeAttribute;

        // With a single locale it is used whatever the requested locale is.
        if (locales.size() == 1)
            localeAttribute = (PListDict) locales.values().iterator().next();
        else {
            // Fallback order: the requested locale if its title is non-empty, then the first
            // locale with a non-empty title, then the first locale at all.
            localeAttribute = locales.containsKey(locale) ? (PListDict) locales.getConfigurationObject(locale) : null;
            if (null == localeAttribute || null == localeAttribute.getConfiguration("title") || 0 == localeAttribute.getConfiguration("title").getValue().length()) {
                localeAttribute = null;
                for (PListObject lc : locales.values()) {
                    PListDict tmpLocaleAttribute = (PListDict) lc;
                    if (null != tmpLocaleAttribute.getConfiguration("title") && 0 != tmpLocaleAttribute.getConfiguration("title").getValue().length()) {
                        localeAttribute = tmpLocaleAttribute;
                        break;
                    }
                }
                if (null == localeAttribute) {
                    localeAttribute = (PListDict) locales.values().iterator().next();
                }
            }
        }
        mTitle = localeAttribute.getConfiguration("title").getValue();
        mSubtitle = localeAttribute.getConfiguration("subtitle").getValue();
        mUrl = localeAttribute.getConfiguration("url").getValue();
        if (null != mUrl && 0 == mUrl.length()) mUrl = null;
        if (null != mUrl && !mUrl.contains("://")) mUrl = "http://" + mUrl;
        mIndexPage = localeAttribute.getConfiguration("index_page").getValue();
        // The index page is resolved inside the marker's folder, "<id>/<index_page>".
        mIndexPage = LfyResource.getMapResourceFor(mId + "/" + mIndexPage).getAbsolutePath();
    }

    /**
     * Return the path to the pin file on filesystem
     *
     * @return The path to the marker pin icon as string.
     */
    public String getMarkerPinPath() {
        return mImagePath;
    }

    /**
     * Returns the unique id mapping of the Marker object.
     *
     * @return The id of the marker.
     */
    public long getId() {
        // mId always comes from an integer, so this parse succeeds.
        return Long.parseLong(mId);
    }

    /**
     * Returns the type of the marker object.
     *
     * @return The type as a string
     */
    public String getType() {
        return mType;
    }

    /**
     * Returns the geographical position of the marker object.
     *
     * @return The geographical position as a {@link Coordinate} object.
     */
    public Coordinate getPosition() {
        return mPosition;
    }

    /**
     * Returns the title of the marker.
     *
     * @return The title as a string
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * Returns the subtitle of the marker.
     *
     * @return The subtitle as a string
     */
    public String getSubtitle() {
        return mSubtitle;
    }

    /**
     * Returns the index page belonging to the marker object.
     *
     * @return The full path to the index page file as a string.
     */
    public String getIndexPage() {
        return mIndexPage;
    }

    /**
     * Returns the URL belonging to the marker object.
     *
     * @return The URL address as a string.
     */
    public String getUrl() {
        return mUrl;
    }

    /**
     * Returns the path to the thumbnail file on the filesystem.
     *
     * @return The thumbnail path as {@link android.net.Uri}.
     */
    public Uri getThumbUri() {
        return (null != mThumbPath) ? Uri.parse(mThumbPath) : null;
    }

    public String getThumbUri(int width, int height) {
        return mThumbPath;
    }

    public int getThumbWidth() {
        return mThumbWidth;
    }

    public int getThumbHeight() {
        return mThumbHeight;
    }

    public boolean isFullWidth() {
        return mFullWidth;
    }

    /**
     * Returns the activation radius of the marker object.
     *
     * @return The activation radius as a float number.
     */
    public float getActivationRadius() {
        return mActivationRadius;
    }

    /**
     * Check if the marker has been reached at the current GPS location.
     *
     * @param location The current GPS location.
     * @return Whether the location is within the activation radius.
     */
    public boolean isArrived(final Location location) {
        return this.isArrived(location.getLatitude(), location.getLongitude());
    }

    /**
     * Check if the marker has been reached at the current GPS location.
     *
     * @param latitude  The current latitude.
     * @param longitude The current longitude.
     * @return Whether the position is within the activation radius.
     */
    public boolean isArrived(final double latitude, final double longitude) {
        final float[] distance = new float[1];
        // The distance is in metres, compared inclusively against the activation radius.
        Location.distanceBetween(latitude, longitude, mPosition.latitude, mPosition.longitude,
                distance);
        return distance[0] <= mActivationRadius;
    }

    /**
     * Returns the marker category object which given the id of the {@link MapMarker} object
     *
     * @return The MarkerCategory object of the {@link MapMarker}.
     */
    public MarkerCategory getCategory() {
        return ((MarkerManager) LfyMaster.getInstance().getMarkerManager()).getCategory(mCategoryId);
    }

    @Override
    public int compareTo(MapMarker marker) {
        // Orders by title, case-sensitive. Both titles must be non-null.
        return this.mTitle.compareTo(marker.mTitle);
    }

}
