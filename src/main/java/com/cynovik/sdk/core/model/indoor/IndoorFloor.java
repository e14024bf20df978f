/*
 * Builds one floor of an indoor guide from a JSON object and holds its plan image, size, offsets,
 * orientation, beacons, regions, way nodes, title and audio. fromJson reads the object key by key.
 * It uses the owning guide's id and locale to pick localised strings and resolve files, and hands
 * nested arrays to the GuideBeacon, IndoorRegion and WayNode parsers. Beacons are kept in one
 * mutable list that is exposed through a read-only view, so sortBeacons, addBeacon and
 * deleteBeacon show through getBeacons, while the floor-activation list is fixed at parse time.
 * distanceBetween turns two way-node positions into a length using the floor's offsets and size.
 */
package com.cynovik.sdk.core.model.indoor;

import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import com.cynovik.sdk.core.model.Content;
import com.cynovik.sdk.core.util.LfyResource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class IndoorFloor implements Content {
    private static final String TAG = "IndoorFloor";

    public static final String NAME_IMAGE = "image";
    public static final String NAME_WIDTH = "width";
    public static final String NAME_HEIGHT = "height";
    public static final String NAME_OFFSET = "offset";
    public static final String NAME_MAP_ORIENTATION = "map_orientation";
    public static final String NAME_BEACONS = "beacons";
    public static final String NAME_REGIONS = "regions";
    public static final String NAME_DISPLAY_TYPE = "display_type";
    public static final String NAME_TITLE = "title";
    public static final String NAME_AUDIO = "audio";
    public static final String NAME_BACKGROUND_AUDIO = "background_audio";
    public static final String NAME_LOOP_BACKGROUND_AUDIO = "loop_background_audio";
    public static final String NAME_WAY_NODES = "way_nodes";

    private String mFloorImage;
    private File mFloorImageFile;
    private String mBackgroundAudio;
    /**
     * True unless the JSON sets loop_background_audio, so background audio loops by default.
     */
    private boolean mLoopBackgroundAudio = true;
    private boolean mShowUserLocation;
    private boolean mUseListView;
    private String mTitle;
    private String mAudio;
    private File mAudioFile;
    private boolean mAutoPlayAudio;
    // empty for a floor without "beacons" (FloorPlanFrag reads both on every floor)
    private List<GuideBeacon> mReadOnlyBeacons = Collections.emptyList();
    private List<GuideBeacon> mActivationBeacons = Collections.emptyList();
    /**
     * Mutable list behind mReadOnlyBeacons; stays null when the floor JSON has no beacons array.
     */
    private ArrayList<GuideBeacon> mBeacons;
    private IndoorRegion[] mRegions;
    private double mWidth;
    private double mHeight;
    private double mOffsetLeft;
    private double mOffsetTop;
    private double mOffsetRight;
    private double mOffsetBottom;
    private double mOrientation;

    private WayNode[] mWayNodes;

    /**
     * Instances are created only by fromJson.
     */
    private IndoorFloor() {
    }

    /**
     * The reader must sit at the start of a floor object, and the whole object is consumed. Keys
     * may come in any order, and unknown ones are logged and skipped. The guide must already carry
     * its id and locale, because titles and audio are chosen by locale and files are resolved
     * under that guide.
     */
    static IndoorFloor fromJson(JsonReader reader, IndoorGuide guide) throws IOException {
        IndoorFloor floor = new IndoorFloor();
        reader.beginObject();
        while (reader.hasNext()) {
            String attrName = reader.nextName();
            if (NAME_IMAGE.equals(attrName)) {
                // A non-string image such as JSON null is skipped and leaves no image file; a
                // blank string also gives a null file.
                if (reader.peek() == JsonToken.STRING) {
                    floor.mFloorImage = reader.nextString();
                    floor.mFloorImageFile = StringUtils.isNotBlank(floor.mFloorImage) ?
                            LfyResource.getGuideFiles(guide.getId(),guide.getLocale(),floor.mFloorImage) : null;
                } else {
                    reader.skipValue();
                }
            } else if (NAME_WIDTH.equals(attrName)) {
                floor.mWidth = reader.nextDouble();
            } else if (NAME_HEIGHT.equals(attrName)) {
                floor.mHeight = reader.nextDouble();
            } else if (NAME_OFFSET.equals(attrName)) {
                // left, top, right, bottom
                reader.beginArray();
                // Exactly four numbers are expected; JsonReader throws if the array holds another
                // token type or a different count.
                floor.mOffsetLeft = reader.nextDouble();
                floor.mOffsetTop = reader.nextDouble();
                floor.mOffsetRight = reader.nextDouble();
                floor.mOffsetBottom = reader.nextDouble();
                reader.endArray();
            } else if (NAME_MAP_ORIENTATION.equals(attrName)) {
                floor.mOrientation = reader.nextDouble();
            } else if (NAME_BEACONS.equals(attrName)) {
                reader.beginArray();
                ArrayList<GuideBeacon> beacons = new ArrayList<>(30);
                ArrayList<GuideBeacon> listForFloorActivation = new ArrayList<>(30);
                while (reader.hasNext()) {
                    GuideBeacon beacon = GuideBeacon.fromJson(reader);
                    beacons.add(beacon);
                    // Every beacon goes into the full list; only those that can activate the floor
                    // also go into the activation list.
                    if(beacon.canActivateFloor())
                    {
                        listForFloorActivation.add(beacon);
                    }
                }
                reader.endArray();
                floor.mBeacons=beacons;
                // Both are unmodifiable views. The first is backed by mBeacons and so follows
                // later addBeacon, deleteBeacon and sortBeacons calls. The activation list has its
                // own backing list, which none of those methods touch.
                floor.mReadOnlyBeacons = Collections.unmodifiableList(beacons);
                floor.mActivationBeacons = Collections.unmodifiableList(listForFloorActivation);
            } else if (NAME_REGIONS.equals(attrName)) {
                reader.beginArray();
                ArrayList<IndoorRegion> regionList = new ArrayList<>(10);
                while (reader.hasNext()) {
                    regionList.add(IndoorRegion.fromJson(reader, guide));
                }
                reader.endArray();
                floor.mRegions = new IndoorRegion[regionList.size()];
                regionList.toArray(floor.mRegions);
                // The user's position is shown only when the first region has an activation area;
                // later regions are not checked, and an empty regions array gives false.
                floor.mShowUserLocation = floor.mRegions.length > 0 && floor.mRegions[0].getActivationArea() != null;
            } else if (NAME_DISPLAY_TYPE.equals(attrName)) {
                // Case-sensitive: only the exact text LIST selects the list view, and any other
                // value keeps the map view.
                floor.mUseListView = "LIST".equals(reader.nextString());
            } else if (NAME_TITLE.equals(attrName)) {
                // Title and audio are objects keyed by locale, e.g. {"en":"Hall","de":"Halle"}
                // with locale de gives Halle.
                floor.mTitle = getString(reader, guide.getLocale());
            } else if (NAME_AUDIO.equals(attrName)) {
                floor.mAudio = getString(reader, guide.getLocale());
                floor.mAudioFile = LfyResource.getGuideFiles(guide.getId(),guide.getLocale(),floor.mAudio);
            } else if ("auto_play_audio".equals(attrName)) {
                floor.mAutoPlayAudio = reader.nextBoolean();
            } else if (NAME_BACKGROUND_AUDIO.equals(attrName)) {
                // Unlike title and audio, background audio is a plain string, not keyed by locale.
                floor.mBackgroundAudio = getString(reader);
            } else if (NAME_LOOP_BACKGROUND_AUDIO.equals(attrName)) {
                floor.mLoopBackgroundAudio = reader.nextBoolean();
            } else if (NAME_WAY_NODES.equals(attrName)) {
                ArrayList<WayNode> nodes = new ArrayList<>(10);
                reader.beginArray();
                while (reader.hasNext()) {
                    nodes.add(WayNode.fromJson(reader, floor));
                }
                reader.endArray();
                floor.mWayNodes = new WayNode[nodes.size()];
                nodes.toArray(floor.mWayNodes);
            } else {
                Log.e(TAG, "Skip floor value for name: " + attrName);
                reader.skipValue();
            }
        }
        reader.endObject();

        return floor;
    }

    public File getFloorImageFile() {
        return mFloorImageFile;
    }

    public String getBackgroundAudio() {
        return mBackgroundAudio;
    }

    public boolean loopBackgroundAudio() {
        return mLoopBackgroundAudio;
    }

    public boolean useListView() {
        return mUseListView;
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    @Override
    public String getSubtitle() {
        // As content, a floor offers only a title and audio; subtitle, image and page are always
        // null, and it never pops up on its own.
        return null;
    }

    @Override
    public boolean autoPopupContent() {
        return false;
    }

    @Override
    public File getImageFile() {
        return null;
    }

    @Override
    public File getPageFile() {
        return null;
    }

    @Override
    public File getAudioFile() {
        return mAudioFile;
    }

    @Override
    public boolean autoPlayAudio() {
        return mAutoPlayAudio;
    }

    public double getWidth() {
        return mWidth;
    }

    public double getHeight() {
        return mHeight;
    }

    /**
     * Metres per plan unit across: the floor's width, or 1 for a floor without a size.
     */
    public double getScaleX() {
        return mWidth > 0 ? mWidth : 1;
    }

    /**
     * Metres per plan unit down: the floor's height, or 1 for a floor without a size.
     */
    public double getScaleY() {
        return mHeight > 0 ? mHeight : 1;
    }

    public double getOffsetLeft() {
        return mOffsetLeft;
    }

    public double getOffsetTop() {
        return mOffsetTop;
    }

    public double getOffsetRight() {
        return mOffsetRight;
    }

    public double getOffsetBottom() {
        return mOffsetBottom;
    }

    public double getOrientation() {
        return mOrientation;
    }

    /**
     * Read-only view, empty when the JSON had no beacons.
     */
    public List<GuideBeacon> getBeacons() {
        return mReadOnlyBeacons;
    }
    public List<GuideBeacon> getActivationBeacons() {
        return mActivationBeacons;
    }

    public void sortBeacons()
    {
        // Orders beacons by ascending major, and getBeacons shows the new order too.
        // Collections.sort is stable, so beacons with equal majors keep their relative order.
        Collections.sort(mBeacons, new Comparator<GuideBeacon>() {
            @Override
            public int compare(GuideBeacon o1, GuideBeacon o2) {
                return o1.getMajor()-o2.getMajor();
            }
        });
    }
    public void deleteBeacon(GuideBeacon beaconToDelete)
    {
        // Removes the first entry equal to the argument; the activation list is not changed.
        mBeacons.remove(beaconToDelete);
    }

    public void addBeacon(GuideBeacon beaconToAdd)
    {
        // The new beacon goes to the end; it appears in getBeacons but never in
        // getActivationBeacons.
        mBeacons.add(beaconToAdd);
    }

    public IndoorRegion[] getRegions() {
        return mRegions;
    }

    public boolean showUserLocation() {
        return mShowUserLocation;
    }

    public WayNode[] getWayNodes() {
        return mWayNodes;
    }

    /**
     * Matches by reference, not equals, and returns -1 when the region is not on this floor;
     * IndoorGuide uses this to find a region's floor.
     */
    public int indexOfRegion(IndoorRegion region) {
        for(int i=0;i<mRegions.length;i++){
            if(mRegions[i]==region) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Shifts both points by the left and top offsets, scales x by width and y by height, and
     * returns the straight-line distance. The offsets cancel out in the difference. E.g. width 50,
     * height 20 and nodes at (0.1, 0.2) and (0.4, 0.6) give 15 and 8 apart, so 17. The raw width
     * and height are used rather than getScaleX and getScaleY, so an axis with size 0 contributes
     * nothing.
     */
    public double distanceBetween(WayNode node1, WayNode node2) {
        double dx = node1.point.x - mOffsetLeft;
        double dy = node1.point.y - mOffsetTop;
        double nodeX1 = dx * mWidth;
        double nodeX2 = node2.point.x;
        nodeX2 -=  mOffsetLeft;
        nodeX2 *= mWidth ;
        double nodeY1 = dy * mHeight;
        double nodeY2 = node2.point.y;
        nodeY2 -= mOffsetTop;
        nodeY2 *= mHeight;

        return Math.sqrt((nodeX1 - nodeX2) * (nodeX1 - nodeX2) + (nodeY1 - nodeY2) * (nodeY1 - nodeY2));
    }

    /**
     * Reads a locale-keyed object and returns the entry for the given locale, skipping all other
     * keys. Returns null when the locale is absent or its value is blank; if the key repeats, the
     * last one wins.
     */
    public static String getString(JsonReader reader, String locale) throws IOException {
        reader.beginObject();
        String value = null;
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (locale.equals(name)) {
                value = reader.nextString();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return StringUtils.isNotBlank(value) ? value : null;
    }

    /**
     * Accepts a plain string and returns null for blank text; any other token, such as JSON null
     * or an object, is skipped and yields null.
     */
    public static String getString(JsonReader reader) throws IOException {
        if (reader.peek() == JsonToken.STRING) {
            String value = reader.nextString();
            return StringUtils.isNotBlank(value) ? value : null;
        }
        reader.skipValue();
        return null;
    }
}
