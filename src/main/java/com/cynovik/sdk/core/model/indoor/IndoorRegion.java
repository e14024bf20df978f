/*
 * Parses one indoor region from a JSON stream and serves it both as content to show and as a game
 * station with a score and challenges. fromJson walks the region object key by key, sending texts
 * through getText and file names through getFile, so that localised texts and guide-relative paths
 * are resolved while reading. Nested challenges and the two polygons are read from the same reader
 * by Challenge and Area. After parsing, the only state that changes is completion, through
 * setCompleted, and Area.contains tests a plan point against a polygon.
 */
package com.cynovik.sdk.core.model.indoor;

import android.util.JsonReader;
import android.util.JsonToken;

import com.cynovik.sdk.core.Constants;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.Content;
import com.cynovik.sdk.core.model.game.Challenge;
import com.cynovik.sdk.core.model.game.ChallengeStation;
import com.cynovik.sdk.core.util.LfyResource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A room or exhibit of an indoor floor: content for the player and, in a game, a station with a
 * score and challenges. Texts are a string or an object of locale to string; files are relative to
 * the guide folder; areas are polygons given as [[x, y], ...] in the floor's plan coordinates.
 * Keys as in Constants: id, title, description, page, image, audio, auto_play_audio,
 * auto_popup_content, related_beacons, score, locked, challenges, activation_area,
 * active_image_area, inactive_image, completed_image.
 */
public class IndoorRegion implements Content, ChallengeStation {
    private String mId;
    private String mTitle;
    private String mSubtitle;
    private File mPageFile;
    private File mImageFile;
    private File mAudioFile;
    private File mInactiveImageFile;
    private File mCompletedImageFile;
    private boolean mAutoPlayAudio;
    private boolean mAutoPopupContent;
    /**
     * Starts as an empty array rather than null, so callers can loop over it when the JSON has no
     * related_beacons.
     */
    private int[] mRelatedBeacons = new int[0];
    private int mScore;
    private boolean mLocked;
    /**
     * Never read from JSON: it starts false and changes only through setCompleted.
     */
    private boolean mCompleted;
    /**
     * Empty rather than null when the JSON has no challenges key.
     */
    private Challenge[] mChallenges = new Challenge[0];
    /**
     * Both areas stay null when their key is absent.
     */
    private Area mActivationArea;
    private Area mActiveArea;

    /**
     * Instances come only from fromJson, which fills the fields in place.
     */
    private IndoorRegion() {
    }

    /**
     * Reads one region object; unknown keys are skipped.
     */
    static IndoorRegion fromJson(JsonReader reader, IndoorGuide guide) throws IOException {
        final String locale = guide.getLocale();
        IndoorRegion region = new IndoorRegion();
        // Set before the loop so that the shared LfyMaster default applies when the object lacks
        // auto_popup_content, while a key in the object overrides it.
        region.mAutoPopupContent = LfyMaster.getInstance().autoPopupIndoorDetail();
        reader.beginObject();
        // Keys may come in any order. When a key repeats, the later value replaces the earlier
        // one. Booleans and score default to false and 0.
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (Constants.NAME_ID.equals(name)) {
                region.mId = reader.nextString();
            } else if (Constants.NAME_TITLE.equals(name)) {
                region.mTitle = getText(reader, locale);
            } else if (Constants.NAME_DESCRIPTION.equals(name)) {
                region.mSubtitle = getText(reader, locale);
            } else if (Constants.NAME_PAGE.equals(name)) {
                region.mPageFile = getFile(reader, guide);
            } else if (Constants.PLIST_KEY_IMAGE.equals(name)) {
                region.mImageFile = getFile(reader, guide);
            } else if (Constants.NAME_AUDIO.equals(name)) {
                region.mAudioFile = getFile(reader, guide);
            } else if (Constants.NAME_INACTIVE_IMAGE.equals(name)) {
                region.mInactiveImageFile = getFile(reader, guide);
            } else if (Constants.NAME_COMPLETED_IMAGE.equals(name)) {
                region.mCompletedImageFile = getFile(reader, guide);
            } else if (Constants.NAME_AUTO_PLAY_AUDIO.equals(name)) {
                region.mAutoPlayAudio = reader.nextBoolean();
            } else if (Constants.NAME_AUTO_POPUP_CONTENT.equals(name)) {
                region.mAutoPopupContent = reader.nextBoolean();
            } else if (Constants.NAME_SCORE.equals(name)) {
                region.mScore = reader.nextInt();
            } else if (Constants.NAME_LOCKED.equals(name)) {
                region.mLocked = reader.nextBoolean();
            } else if (Constants.NAME_RELATED_BEACONS.equals(name)) {
                // Collected into a list first because the array length is unknown until its end,
                // then copied into a primitive array. An entry that is not an integer makes
                // nextInt throw.
                List<Integer> ids = new ArrayList<>();
                reader.beginArray();
                while (reader.hasNext()) {
                    ids.add(reader.nextInt());
                }
                reader.endArray();
                region.mRelatedBeacons = new int[ids.size()];
                for (int i = 0; i < ids.size(); i++) {
                    region.mRelatedBeacons[i] = ids.get(i);
                }
            } else if (Constants.NAME_CHALLENGES.equals(name)) {
                List<Challenge> challenges = new ArrayList<>();
                reader.beginArray();
                while (reader.hasNext()) {
                    // Each Challenge reads its own element from the shared reader, so it must
                    // leave the reader just after that element for hasNext to see the next one.
                    challenges.add(new Challenge(reader));
                }
                reader.endArray();
                region.mChallenges = challenges.toArray(new Challenge[0]);
            } else if (Constants.NAME_ACTIVATION_AREA.equals(name)) {
                region.mActivationArea = Area.fromJson(reader);
            } else if (Constants.NAME_ACTIVE_AREA.equals(name)) {
                region.mActiveArea = Area.fromJson(reader);
            } else {
                // Skips the whole value, nested arrays and objects included, so the reader stays
                // aligned on the next name.
                reader.skipValue();
            }
        }
        // Leaves the caller's reader just after this object, ready for whatever follows it.
        reader.endObject();
        return region;
    }

    private static String getText(JsonReader reader, String locale) throws IOException {
        // Peeks without consuming. An object is a locale-to-text map resolved for the given
        // locale, and anything else is read as a plain string.
        return reader.peek() == JsonToken.BEGIN_OBJECT ? IndoorFloor.getString(reader, locale) : IndoorFloor.getString(reader);
    }

    private static File getFile(JsonReader reader, IndoorGuide guide) throws IOException {
        // The text read is a path relative to this guide's folder, resolved with the guide's own
        // id and locale.
        return LfyResource.getGuideFiles(guide.getId(), guide.getLocale(), getText(reader, guide.getLocale()));
    }

    @Override
    public String getId() {
        return mId;
    }

    public long getIdLong() {
        // Throws NumberFormatException when the id is missing or not a whole number, e.g. "12a".
        return Long.parseLong(mId);
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    @Override
    public String getSubtitle() {
        return mSubtitle;
    }

    @Override
    public File getPageFile() {
        return mPageFile;
    }

    @Override
    public File getImageFile() {
        return mImageFile;
    }

    @Override
    public File getAudioFile() {
        return mAudioFile;
    }

    @Override
    public boolean autoPlayAudio() {
        return mAutoPlayAudio;
    }

    @Override
    public boolean autoPopupContent() {
        return mAutoPopupContent;
    }

    public File getInactiveImageFile() {
        return mInactiveImageFile;
    }

    public File getCompletedImageFile() {
        return mCompletedImageFile;
    }

    /**
     * Ids of the beacons whose range activates this region.
     */
    public int[] getRelatedBeacons() {
        // Hands out the field itself, so changes to the returned array change the region.
        return mRelatedBeacons;
    }

    /**
     * Where a located visitor activates the region; null when the region has none.
     */
    public Area getActivationArea() {
        return mActivationArea;
    }

    /**
     * The region's shape on the plan.
     */
    public Area getActiveArea() {
        return mActiveArea;
    }

    @Override
    public int getScore() {
        return mScore;
    }

    @Override
    public Challenge[] getChallenges() {
        return mChallenges;
    }

    public boolean isLocked() {
        return mLocked;
    }

    public boolean isCompleted() {
        return mCompleted;
    }

    @Override
    public void setCompleted(boolean isCompleted) {
        mCompleted = isCompleted;
    }

    /**
     * A polygon in plan coordinates.
     */
    public static final class Area {
        /**
         * Parallel arrays: point i is (mX[i], mY[i]), and both arrays hold one entry per point.
         */
        private final double[] mX;
        private final double[] mY;

        private Area(double[] x, double[] y) {
            mX = x;
            mY = y;
        }

        static Area fromJson(JsonReader reader) throws IOException {
            List<double[]> points = new ArrayList<>();
            reader.beginArray();
            while (reader.hasNext()) {
                reader.beginArray();
                // Each point must be an array of exactly two numbers; more or fewer make the
                // reader throw.
                points.add(new double[]{reader.nextDouble(), reader.nextDouble()});
                reader.endArray();
            }
            reader.endArray();
            double[] x = new double[points.size()];
            double[] y = new double[points.size()];
            for (int i = 0; i < x.length; i++) {
                x[i] = points.get(i)[0];
                y[i] = points.get(i)[1];
            }
            return new Area(x, y);
        }

        /**
         * Even-odd rule: a ray from the point crosses the outline an odd number of times.
         */
        public boolean contains(double x, double y) {
            boolean inside = false;
            // j trails i by one vertex, starting at the last one. This means the edge from the
            // last point back to the first is tested too, and the outline need not repeat its
            // first point. With no points the loop never runs, so nothing is inside.
            for (int i = 0, j = mX.length - 1; i < mX.length; j = i++) {
                // The first test keeps only edges whose ends lie on opposite sides of the
                // horizontal line through y. It also rules out horizontal edges, so the division
                // never divides by zero. The second test asks whether the edge crosses that line
                // right of x. Example: for the square (0,0),(10,0),(10,10),(0,10) and the point
                // (5,5), the edges at x=0 and x=10 straddle y=5, but only x=10 lies right of 5.
                // That gives one crossing, so the point is inside.
                if ((mY[i] > y) != (mY[j] > y)
                        && x < (mX[j] - mX[i]) * (y - mY[i]) / (mY[j] - mY[i]) + mX[i]) {
                    inside = !inside;
                }
            }
            return inside;
        }
    }
}
