/*
 * Builds a catalog entry for a tour or game from either a parsed property list or a JSON object.
 * Both constructors read the same keys and derive the same values: item type, game flag, category,
 * locales and route. For game items, they then restore or create the game session state through
 * CatalogManager. Nested types hold a catalog grouping (Category), per-language texts and download
 * data (LocaleResource) and a game session snapshot (GameInfo). The mutable parts are the free
 * flag, the game session and the distance buffer. gameStarted and the indoor path of initGameInfo
 * write the session back to CatalogManager through saveGameInfo, so later constructions can find
 * it again.
 */
package com.cynovik.sdk.core.model;

import android.location.Location;
import android.net.Uri;

import com.cynovik.plist.util.PListArray;
import com.cynovik.plist.util.PListDict;
import com.cynovik.plist.util.PListString;
import com.cynovik.plist.util.True;
import com.cynovik.sdk.core.CatalogManager;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.util.PListUtils;
import com.cynovik.sdk.core.util.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class LfyCatalogItem implements Serializable {
    private static final long serialVersionUID = 2753632416016458829L;

    /**
     * Numeric server id kept as a string; equals and hashCode use it alone.
     */
    private final String mId;
    private final Coordinate mCoordinate;
    private final String mStoreProductId;
    /**
     * Equals mStoreProductId when the source has no separate original product id.
     */
    private final String mOriginalProductId;
    private final ItemType mItemType;
    private final boolean mIsGame;
    private final boolean mLocked;
    private final int mRevision;
    private final int mImageWidth;
    private final int mImageHeight;
    private final int mNumberOfPoints;
    private final int mNumberOfChallenges;
    private final boolean mNeedsLogin;
    private final boolean mOffline;
    private final boolean mShowInCatalog;
    private final String mTestCode;
    private final String mVoucherCode;
    private final String mPrice;
    /**
     * Keyed by locale code exactly as the source spells it, so lookups are case-sensitive.
     */
    private final Map<String, LocaleResource> mLocales;
    /**
     * Values of mLocales in HashMap iteration order, not source order; it gives index access to
     * getLocaleAtIndex and getLocaleNames.
     */
    private List<LocaleResource> mLocalesList;

    private final String mCurrency;
    /**
     * Base flag only; isFree also counts game session, test code and voucher.
     */
    private boolean mIsFree;
    /**
     * Set only through initGameInfo, gameStarted or gameFinished; null when no session is known.
     */
    private GameInfo mGameInfo;
    private final Sponsor mSponsor;
    /**
     * Null rather than empty when the source has no route or an empty one.
     */
    private final List<Coordinate> mPath;
    /**
     * A source value of 0 is replaced by TOURS_ID or GAMES_ID in the constructors.
     */
    private int mCategory;

    // Reused as the output buffer of Location.distanceBetween; -1 until a distance is known
    private float[] mDistance = new float[]{-1};

    /**
     * Required keys (id, latitude, longitude, product_id, revision, locale_game) are read
     * directly, while optional ones go through PListUtils helpers that yield a default or null.
     */
    public LfyCatalogItem(PListDict plist, String voucherCode, CatalogManager catalogManager) {
        // Only the presence of indoor_guide counts, whatever its value.
        mItemType = plist.containsKey("indoor_guide") ? ItemType.INDOOR : ItemType.OUTDOOR;
        // Indoor items are games only when is_indoor_game is a plist True; outdoor items count as
        // games whenever a treasure_hunt key exists.
        mIsGame = mItemType == ItemType.INDOOR ? plist.getConfigurationObject("is_indoor_game") instanceof True : plist.containsKey("treasure_hunt");
        mLocked = (plist.containsKey("locked")) && (plist.getConfigurationObject("locked") instanceof True);
        mId = String.valueOf(plist.getConfigurationInteger("id").getValue());
        // Coordinates arrive as strings; a malformed value makes Double.parseDouble throw
        // NumberFormatException.
        mCoordinate = new Coordinate(Double.parseDouble(plist.getConfiguration("latitude").getValue()), Double.parseDouble(plist.getConfiguration("longitude").getValue()));
        mStoreProductId = plist.getConfiguration("product_id").getValue();
        String s = PListUtils.getStringOrNull(plist, "original_product_id");
        mOriginalProductId = s == null ? mStoreProductId : s;
        mIsFree = plist.getConfigurationObject("is_free") instanceof True;
        mCurrency = PListUtils.getStringOrNull(plist, "currency");
        mPrice = PListUtils.getStringOrNull(plist, "price");
        mRevision = plist.getConfigurationInteger("revision").getValue();
        mShowInCatalog = PListUtils.getBooleanWithDefault(plist, "show_in_catalog", true);
        mNumberOfPoints = PListUtils.getIntWithDefault(plist, "waypoint_count", 0);
        mNumberOfChallenges = PListUtils.getIntWithDefault(plist, "challenges_count", 0);
        mImageWidth = PListUtils.getIntWithDefault(plist, "image_width", 0);
        mImageHeight = PListUtils.getIntWithDefault(plist, "image_height", 0);
        s = PListUtils.getStringOrNull(plist, "test_code");
        // Blank codes become null, so isFree and callers need only a null check; "  " counts as no
        // code.
        mTestCode = StringUtils.isNotBlank(s) ? s : null;
        s = voucherCode;
        mVoucherCode = StringUtils.isNotBlank(s) ? s : null;
        mOffline = plist.getConfigurationObject("offline") instanceof True;
        mNeedsLogin = plist.getConfigurationObject("needs_login") instanceof True;

        // Only the first sponsor in the array is kept.
        PListArray arr = plist.getConfigurationArray("sponsors");
        if (arr != null && arr.size() != 0) {
            mSponsor = new Sponsor((PListDict) arr.get(0));
        } else {
            mSponsor = null;
        }

        mCategory = PListUtils.getIntWithDefault(plist, "category", 0);
        // Category 0 means unset. For example, a game with no category gets GAMES_ID (-2), and a
        // tour gets TOURS_ID (-1).
        if (mCategory == 0) {
            mCategory = mIsGame ? Category.GAMES_ID : Category.TOURS_ID;
        }

        PListDict checksums = null;
        // Checksums and download sizes are optional dicts keyed by locale code; they are merged
        // into the matching LocaleResource in the loop below.
        if (plist.getConfigurationObject("checksum") instanceof PListDict) {
            checksums = (PListDict) plist.getConfigurationObject("checksum");
        }
        PListDict downloadSizes = null;
        if (plist.getConfigurationObject("download_sizes") != null) {
            downloadSizes = (PListDict) plist.getConfigurationObject("download_sizes");
        }

        PListArray locales = plist.getConfigurationArray("locale_game");
        // Three slots per locale keep the map under HashMap's 0.75 load threshold while filling; 4
        // locales ask for 12, which HashMap rounds to 16.
        mLocales = new HashMap<>(locales.size() * 3);
        for (int i = 0; i < locales.size(); i++) {
            LocaleResource locale = LocaleResource.fromPList((PListDict) locales.get(i));
            if (checksums != null && checksums.containsKey(locale.getLocaleCode())) {
                locale.setChecksum(checksums.getConfiguration(locale.getLocaleCode()).getValue());
            }
            if (downloadSizes != null && downloadSizes.containsKey(locale.getLocaleCode())) {
                locale.setDownloadSize(downloadSizes.getConfigurationInteger(locale.getLocaleCode()).getValue());
            }
            // A repeated locale code replaces the earlier resource, so each code appears once in
            // both the map and the list.
            mLocales.put(locale.getLocaleCode(), locale);
        }
        mLocalesList = new ArrayList<>(mLocales.values());

        // Each route element is a coordinate string parsed by Coordinate(String).
        if (plist.containsKey("route")) {
            PListArray path = plist.getConfigurationArray("route");
            if (path.size() > 0) {
                mPath = new ArrayList<>(path.size());
                for (int i = 0; i < path.size(); i++) {
                    mPath.add(new Coordinate(((PListString) path.get(i)).getValue()));
                }
            } else mPath = null;
        } else mPath = null;

        // Runs after every field is assigned, because initGameInfo hands this item to
        // CatalogManager lookups.
        if (mIsGame) {
            initGameInfo(plist, catalogManager);
        }
    }

    /**
     * Uses org.json opt accessors, so absent keys give 0, false or "" instead of failing. A
     * missing latitude therefore reaches parseDouble("") and throws, and locale_game must be
     * present. Currency and price become "" here where the plist path gives null.
     */
    public LfyCatalogItem(JSONObject json, String voucherCode, CatalogManager catalogManager) {
        mItemType = json.has("indoor_guide") ? ItemType.INDOOR : ItemType.OUTDOOR;
        // optBoolean accepts a JSON true or the string "true"; anything else gives false.
        mIsGame = mItemType == ItemType.INDOOR ? json.optBoolean("is_indoor_game", false) : json.has("treasure_hunt");
        mLocked = json.optBoolean("locked", false);
        mId = String.valueOf(json.optInt("id"));
        mCoordinate = new Coordinate(Double.parseDouble(json.optString("latitude")), Double.parseDouble(json.optString("longitude")));
        mStoreProductId = json.optString("product_id");
        String s = json.optString("original_product_id");
        // optString returns "" for a missing key, hence isEmpty rather than a null test.
        mOriginalProductId = StringUtils.isEmpty(s) ? mStoreProductId : s;
        mIsFree = json.optBoolean("is_free", false);
        mCurrency = json.optString("currency");
        mPrice = json.optString("price");
        mRevision = json.optInt("revision");
        mShowInCatalog = json.optBoolean("show_in_catalog", true);
        mNumberOfPoints = json.optInt("waypoint_count");
        mNumberOfChallenges = json.optInt("challenges_count");
        mImageWidth = json.optInt("image_width", 0);
        mImageHeight = json.optInt("image_height", 0);
        s = json.optString("test_code");
        mTestCode = StringUtils.isNotBlank(s) ? s : null;
        s = voucherCode;
        mVoucherCode = StringUtils.isNotBlank(s) ? s : null;
        mOffline = json.optBoolean("offline", false);
        mNeedsLogin = json.optBoolean("needs_login", false);

        JSONArray arr = json.optJSONArray("sponsors");
        if (arr != null && arr.length() != 0) {
            mSponsor = new Sponsor(arr.optJSONObject(0));
        } else {
            mSponsor = null;
        }

        mCategory = json.optInt("category", 0);
        if (mCategory == 0) {
            mCategory = mIsGame ? Category.GAMES_ID : Category.TOURS_ID;
        }

        // The same variable is reused for the locale array and then the route array.
        arr = json.optJSONArray("locale_game");
        JSONObject checksums = json.optJSONObject("checksum");
        JSONObject downloadSizes = json.optJSONObject("download_sizes");

        mLocales = new HashMap<>(arr.length() * 3);
        for (int i = 0; i < arr.length(); i++) {
            LocaleResource locale = LocaleResource.fromJSON(arr.optJSONObject(i));
            if (checksums != null && checksums.has(locale.getLocaleCode())) {
                locale.setChecksum(checksums.optString(locale.getLocaleCode()));
            }
            if (downloadSizes != null && downloadSizes.has(locale.getLocaleCode())) {
                // Sizes are read as long here, while the plist path reads an integer value.
                locale.setDownloadSize(downloadSizes.optLong(locale.getLocaleCode()));
            }
            mLocales.put(locale.getLocaleCode(), locale);
        }
        mLocalesList = new ArrayList<>(mLocales.values());

        // Missing or empty route gives a null path, as in the plist constructor.
        arr = json.optJSONArray("route");
        if (arr != null && arr.length() > 0) {
            mPath = new ArrayList<>(arr.length());
            for (int i = 0; i < arr.length(); i++) {
                mPath.add(new Coordinate(arr.optString(i)));
            }
        } else mPath = null;

        if (mIsGame) {
            initGameInfo(json, catalogManager);
        }
    }

    /**
     * Equality and hash use only the id, while compareTo orders by localized title, ignoring case.
     */
    public static final class Category implements Serializable, Comparable, IconCategory<Category> {
        /**
         * Negative ids are reserved for items that carry no category of their own.
         */
        public static final int TOURS_ID = -1;
        public static final int GAMES_ID = -2;

        private static final long serialVersionUID = -8926922449492081022L;

        private int mId;
        private int mIconRes;
        private int mParentId;
        private HashMap<String, String> mTitles;
        private Uri mImageUri;

        /**
         * A built-in category with a drawable icon; its single title is stored under the default
         * locale at construction time.
         */
        public Category(int id, int iconRes, String title) {
            mId = id;
            mIconRes = iconRes;
            mTitles = new HashMap<>();
            mTitles.put(LfyMaster.getInstance().getDefaultLocale(), title);
        }

        /**
         * A server category: the image is base64 PNG data wrapped in a data URI, and mIconRes
         * stays 0, so getIconUri returns that URI. A parent of 0 means top level.
         */
        public Category(JSONObject data) {
            mId = data.optInt("id");
            String image = data.optString("image");
            mImageUri = StringUtils.isNotEmpty(image) ? Uri.parse("data:image/png;base64," + image) : null;
            JSONObject titles = data.optJSONObject("title");
            mTitles = new HashMap<>();
            if (titles != null) {
                Iterator<String> it = titles.keys();
                while (it.hasNext()) {
                    String locale = it.next();
                    mTitles.put(locale, titles.optString(locale));
                }
            }
            mParentId = data.optInt("parent", 0);
        }

        @Override
        public int getId() {
            return mId;
        }

        @Override
        public String getTitle() {
            // Fallback order is the default locale, then "en", then any stored title (HashMap
            // order), then "".
            String locale = LfyMaster.getInstance().getDefaultLocale();
            if (mTitles.containsKey(locale)) return mTitles.get(locale);
            if (mTitles.containsKey("en")) return mTitles.get("en");
            if (mTitles.size() > 0) return mTitles.values().iterator().next();
            return "";
        }

        @Override
        public boolean shouldShowOnTop() {
            return false;
        }

        @Override
        public Category getParent() {
            // Looked up through the catalog manager on each call rather than cached.
            return mParentId == 0 ? null : LfyMaster.getInstance().getCatalogManager().getCategory(mParentId);
        }

        @Override
        public Uri getIconUri() {
            if (mIconRes != 0) {
                return Uri.parse("res://" + LfyMaster.getInstance().getPackageName() + "/" + mIconRes);
            }
            return mImageUri;
        }

        @java.lang.Override
        public int hashCode() {
            return mId;
        }

        @java.lang.Override
        public boolean equals(Object o) {
            return o instanceof Category && mId == ((Category) o).mId;
        }

        @Override
        public int compareTo(Object o) {
            // Any non-Category object is treated as greater than this one.
            if (o instanceof Category) {
                return StringUtil.compareIgnoreCase(getTitle(), ((Category) o).getTitle());
            } else return -1;
        }
    }

    /**
     * Per-language texts for an item, plus the checksum and download size merged in by the item
     * constructors; identity is the locale code.
     */
    public static final class LocaleResource implements Serializable, Comparable<LocaleResource> {
        private static final long serialVersionUID = -630228100848404441L;
        /**
         * Fallback display names keyed by lowercase code; consulted only when the catalog manager
         * has no name for the code.
         */
        private static final Map<String, String> sLanguageNames;

        static {
            sLanguageNames = new HashMap<>();
            sLanguageNames.put("en", "English");
            sLanguageNames.put("is", "Íslenska");
            sLanguageNames.put("de", "Deutsche");
            sLanguageNames.put("dk", "Dansk");
            sLanguageNames.put("es", "Español");
            sLanguageNames.put("et", "Eesti");
            sLanguageNames.put("it", "Italiano");
            sLanguageNames.put("nl", "Nederlandse");
            sLanguageNames.put("no", "Norsk");
            sLanguageNames.put("fi", "Suomi");
            sLanguageNames.put("fo", "Faroes");
            sLanguageNames.put("fr", "Français");
            sLanguageNames.put("jp", "日本語");
            sLanguageNames.put("lv", "Latvijā");
            sLanguageNames.put("pt", "Portugueses");
            sLanguageNames.put("se", "Svenska");
            sLanguageNames.put("sl", "Slovensko");
            sLanguageNames.put("zh", "中国 Chinese");
            sLanguageNames.put("ko", "한국어 소비자 Korean");
            sLanguageNames.put("eo", "Esperanto");
            sLanguageNames.put("ru", "P\u0443\u0441\u0441\u043a\u0438\u0439 Russian");
            sLanguageNames.put("lu", "Lëtzebuergesch");
            sLanguageNames.put("sgn-de", "Gebärdensprache");
            sLanguageNames.put("tr", "Türk");
        }

        /**
         * Missing fields become "" through optString; a blank audio URL becomes null, so callers
         * test one case.
         */
        public static LocaleResource fromJSON(JSONObject json) {
            LocaleResource locale = new LocaleResource();
            locale.mLocaleCode = json.optString("language_code");
            locale.mTitle = json.optString("title");
            locale.mLocationName = json.optString("location_name");
            locale.mLoginDisclaimer = json.optString("login_disclaimer");
            locale.mSubtitle = json.optString("description");
            locale.mAudioUrl = json.optString("audio_url");
            if (StringUtils.isBlank(locale.mAudioUrl)) {
                locale.mAudioUrl = null;
            }
            return locale;
        }

        /**
         * language_code, title, description and audio_url are read directly; location name and
         * login disclaimer may be null.
         */
        public static LocaleResource fromPList(PListDict plist) {
            LocaleResource locale = new LocaleResource();
            locale.mLocaleCode = plist.getConfiguration("language_code").getValue();
            locale.mTitle = plist.getConfiguration("title").getValue();
            locale.mLocationName = PListUtils.getStringOrNull(plist, "location_name");
            locale.mLoginDisclaimer = PListUtils.getStringOrNull(plist, "login_disclaimer");
            locale.mSubtitle = plist.getConfiguration("description").getValue();
            locale.mAudioUrl = plist.getConfiguration("audio_url").getValue();
            if (StringUtils.isBlank(locale.mAudioUrl)) {
                locale.mAudioUrl = null;
            }
            return locale;
        }

        private String mLocaleCode;
        /**
         * Filled lazily by getLocaleName and then never recomputed, even if the manager's names
         * change later.
         */
        private String mLocaleName;
        private String mTitle;
        private String mSubtitle;
        private String mAudioUrl;
        private String mChecksum;
        private String mLocationName;
        private String mLoginDisclaimer;
        private long mDownloadSize;

        protected LocaleResource() {
        }

        public String getLocaleCode() {
            return mLocaleCode;
        }

        /**
         * Resolution order is the manager's names for this code in the default locale, then "en",
         * then any entry, then the static table by lowercase code, then the static "en" name. The
         * last step means a non-null result is returned.
         */
        public String getLocaleName() {
            if (mLocaleName == null) {
                Map<String, Map<String, String>> languageNames = ((CatalogManager) LfyMaster.getInstance().getCatalogManager()).getLanguageNames();
                // Maps a locale code to display names keyed by the locale they are written in.
                if (languageNames != null && languageNames.containsKey(mLocaleCode)) {
                    Map<String, String> localeName = languageNames.get(mLocaleCode);
                    // An empty inner map is skipped so iterator().next() below has an element.
                    if (!localeName.isEmpty()) {
                        mLocaleName = localeName.get(LfyMaster.getInstance().getDefaultLocale());
                        if (mLocaleName == null) {
                            mLocaleName = localeName.get("en");
                        }
                        if (mLocaleName == null) {
                            mLocaleName = localeName.values().iterator().next();
                        }
                    }
                }
                if (mLocaleName == null) {
                    // For example, code "EN" with no manager entry is lowercased to "en" and
                    // resolves to "English"; an unknown code also ends at "English".
                    mLocaleName = sLanguageNames.get(mLocaleCode.toLowerCase());
                    if (mLocaleName == null) {
                        mLocaleName = sLanguageNames.get("en");
                    }
                }
            }
            return mLocaleName;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getSubtitle() {
            return mSubtitle;
        }

        public String getLocationName() {
            return mLocationName;
        }

        public String getLoginDisclaimer() {
            return mLoginDisclaimer;
        }

        public String getAudioUrl() {
            return mAudioUrl;
        }

        /**
         * Package-private so only code in this package, such as the item constructors, sets it
         * after parsing.
         */
        void setChecksum(String checksum) {
            mChecksum = checksum;
        }

        public String getChecksum() {
            return mChecksum;
        }

        void setDownloadSize(long downloadSize) {
            mDownloadSize = downloadSize;
        }

        public long getDownloadSize() {
            return mDownloadSize;
        }

        public boolean equals(Object o) {
            // Locale codes compare case-sensitively.
            return o instanceof LocaleResource && mLocaleCode.equals(((LocaleResource) o).getLocaleCode());
        }

        @java.lang.Override
        public int hashCode() {
            return mLocaleCode.hashCode();
        }

        public int compareTo(LocaleResource another) {
            // getLocaleName resolves a name not yet cached.
            return getLocaleName().compareTo(another.getLocaleName());
        }
    }

    public enum ItemType {
        OUTDOOR,
        INDOOR
    }

    /**
     * Immutable session snapshot; any change replaces the whole object in the owning item.
     */
    public static final class GameInfo implements Serializable {
        private static final long serialVersionUID = 735922095499095347L;

        public final String invitationCode;
        public final int gameInstanceId;
        public final int gameRevision;
        /**
         * True when the session was created in this run (gameStarted or an indoor game_info
         * block); false when restored from the manager or after gameFinished.
         */
        public final boolean justJoined;
        /**
         * False means the session counts as paid, which makes isFree return true.
         */
        public final boolean needsReceipt;

        public GameInfo(String invitationCode, int gameInstanceId, int gameRevision, boolean justJoined, boolean needsReceipt) {
            this.invitationCode = invitationCode;
            this.gameInstanceId = gameInstanceId;
            this.gameRevision = gameRevision;
            this.justJoined = justJoined;
            this.needsReceipt = needsReceipt;
        }
    }

    public String getId() {
        return mId;
    }

    public int getRevision() {
        // A game with a session reports its game instance revision instead of the catalog
        // revision.
        return isGame() && mGameInfo != null ? mGameInfo.gameRevision : mRevision;
    }

    public String getOriginalProductId() {
        return mOriginalProductId;
    }

    public String getStoreProductId() {
        return mStoreProductId;
    }

    public boolean isFree() {
        // True if any of these holds: the base flag, a session that needs no receipt, a test code
        // or a voucher code.
        return mIsFree || (mGameInfo != null && !mGameInfo.needsReceipt) || mTestCode != null || mVoucherCode != null;
    }

    public void setIsFree(boolean isFree) {
        // Changes only the base flag, so isFree may still return true after passing false.
        mIsFree = isFree;
    }

    public boolean isLocked() {
        return mLocked;
    }

    public Coordinate getCoordinate() {
        return mCoordinate;
    }

    public boolean isGame() {
        return mIsGame;
    }

    public GameInfo getGameInfo() {
        // Hides session data on items that are not games.
        return mIsGame ? mGameInfo : null;
    }

    public void clearGameInfo() {
        // Clears the in-memory session only; values saved in CatalogManager stay.
        mGameInfo = null;
    }

    public void gameFinished() {
        if (mGameInfo != null) {
            // Keeps every field but marks the session as no longer just joined; this is not saved
            // to the manager.
            mGameInfo = new GameInfo(mGameInfo.invitationCode, mGameInfo.gameInstanceId, mGameInfo.gameRevision, false, mGameInfo.needsReceipt);
        }
    }

    public GameInfo gameStarted(GameInstance instance, CatalogManager manager, boolean skipReceipt) {
        // The receipt requirement carries over from the previous session. With no session it
        // starts as true, and skipReceipt turns it off. A prior false stays false whatever
        // skipReceipt is.
        boolean needsReceipt = mGameInfo == null || mGameInfo.needsReceipt;
        if (needsReceipt && skipReceipt) {
            needsReceipt = false;
        }
        mGameInfo = new GameInfo(instance.invitationCode, instance.gameInstanceId, instance.gameRevision, true, needsReceipt);
        saveGameInfo(mGameInfo, manager);
        return mGameInfo;
    }

    public boolean isShowInCatalog() {
        return mShowInCatalog;
    }

    public String getImageUrl(int maxWidth, int maxHeight) {
        LfyMaster lfyMaster = LfyMaster.getInstance();
        // Yields serverPath/store/get_tour_image/appId/id/?revision=3&max_width=640 for revision 3
        // and width 640, height 0; a zero limit omits its parameter. It uses the catalog revision,
        // not getRevision, and Locale.US keeps the digits ASCII.
        return String.format(Locale.US, "%s/store/get_tour_image/%s/%s/?revision=%d%s%s", lfyMaster.getServerPath(), lfyMaster.getAppId(), getId(), mRevision, maxWidth != 0 ? "&max_width=" + maxWidth : "", maxHeight != 0 ? "&max_height=" + maxHeight : "");
    }

    public int getNumberOfPoints() {
        return mNumberOfPoints;
    }

    public int getNumberOfChallenges() {
        return mNumberOfChallenges;
    }

    public int getImageWidth() {
        return mImageWidth;
    }

    public int getImageHeight() {
        return mImageHeight;
    }

    public String getCurrency() {
        return mCurrency;
    }

    public String getPrice() {
        return mPrice;
    }

    public List<Coordinate> getPath() {
        return mPath;
    }

    public LocaleResource getLocaleAtIndex(int index) {
        // Indexes share the order of getLocaleNames, so a position picked from the names maps back
        // here.
        return mLocalesList.get(index);
    }

    public String[] getLocaleNames() {
        // Each name may trigger the lazy lookup in LocaleResource.getLocaleName.
        String result[] = new String[mLocalesList.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = mLocalesList.get(i).getLocaleName();
        }
        return result;
    }

    public LocaleResource getLocale(String locale) {
        return mLocales.get(locale);
    }

    public Map<String, LocaleResource> getLocales() {
        // Returns the internal map itself, so changes made by callers affect this item.
        return mLocales;
    }

    /**
     * Tries the default locale as given, then upper-cased (default "de" finds key "DE"), then
     * "en", then any locale; with no locales, iterator().next() throws NoSuchElementException.
     */
    public LocaleResource getDefaultLocale() {
        String locale = LfyMaster.getInstance().getDefaultLocale();
        if (mLocales.containsKey(locale)) {
            return mLocales.get(locale);
        }
        locale = locale.toUpperCase();
        if (mLocales.containsKey(locale)) {
            return mLocales.get(locale);
        }
        if (mLocales.containsKey("en")) {
            return mLocales.get("en");
        }
        return mLocales.values().iterator().next();
    }

    public Sponsor getSponsor() {
        return mSponsor;
    }

    public int getCategory() {
        return mCategory;
    }

    /**
     * Returns metres from the given location. A null location returns the last computed distance,
     * or -1 if none has been computed yet. Only index 0 of the shared buffer is read.
     */
    public float getDistance(Location from) {
        if (from != null)
            Location.distanceBetween(from.getLatitude(), from.getLongitude(), mCoordinate.latitude, mCoordinate.longitude, mDistance);
        return mDistance[0];
    }

    public boolean needsLogin() {
        return mNeedsLogin;
    }

    public boolean isOffline() {
        return mOffline;
    }

    public String getTestCode() {
        return mTestCode;
    }

    public String getVoucherCode() {
        return mVoucherCode;
    }

    public ItemType getItemType() {
        return mItemType;
    }

    public boolean isOutdoorGame() {
        // Indoor games are excluded even when mIsGame is true.
        return mItemType == ItemType.OUTDOOR && mIsGame;
    }

    @java.lang.Override
    public boolean equals(Object o) {
        return o instanceof LfyCatalogItem && ((LfyCatalogItem) o).mId.equals(mId);
    }

    @java.lang.Override
    public int hashCode() {
        return mId.hashCode();
    }

    /**
     * First restores a session saved in CatalogManager with justJoined false and the stored
     * receipt flag. Indoor items then let a game_info block in the data replace it, marked as just
     * joined and not needing a receipt, and save it back. Outdoor games only get the stored
     * session.
     */
    private void initGameInfo(PListDict plist, CatalogManager catalogManager) {
        String invitationCode = catalogManager.getCodeForGame(this);
        if (invitationCode != null) {
            int instanceId = catalogManager.getIdForCode(invitationCode);
            int gameRevision = catalogManager.getRevisionForCode(invitationCode);
            boolean needsReceipt = catalogManager.getNeedsReceiptForGame(this);
            mGameInfo = new GameInfo(invitationCode, instanceId, gameRevision, false, needsReceipt);
        }
        if (mItemType == ItemType.INDOOR) {
            PListDict gameInfo = (PListDict) plist.getConfigurationObject("game_info");
            if (gameInfo != null) {
                invitationCode = gameInfo.getConfiguration("invitation_code").getValue();
                int instanceId = gameInfo.getConfigurationInteger("game_instance_id").getValue();
                int gameRevision = gameInfo.getConfigurationInteger("game_revision").getValue();
                mGameInfo = new GameInfo(invitationCode, instanceId, gameRevision, true, false);
                saveGameInfo(mGameInfo, catalogManager);
            }
        }
    }

    private void initGameInfo(JSONObject json, CatalogManager catalogManager) {
        // Same steps as the plist version; missing game_info fields become "" or 0 through the opt
        // accessors.
        String invitationCode = catalogManager.getCodeForGame(this);
        if (invitationCode != null) {
            int instanceId = catalogManager.getIdForCode(invitationCode);
            int gameRevision = catalogManager.getRevisionForCode(invitationCode);
            boolean needsReceipt = catalogManager.getNeedsReceiptForGame(this);
            mGameInfo = new GameInfo(invitationCode, instanceId, gameRevision, false, needsReceipt);
        }
        if (mItemType == ItemType.INDOOR) {
            JSONObject gameInfo = json.optJSONObject("game_info");
            if (gameInfo != null) {
                invitationCode = gameInfo.optString("invitation_code");
                int instanceId = gameInfo.optInt("game_instance_id");
                int gameRevision = gameInfo.optInt("game_revision");
                mGameInfo = new GameInfo(invitationCode, instanceId, gameRevision, true, false);
                saveGameInfo(mGameInfo, catalogManager);
            }
        }
    }

    /**
     * Stores the code against this item and the instance id and revision against the code. The
     * receipt flag is written only when false, so this never sets a stored flag back to true.
     */
    private void saveGameInfo(GameInfo mGameInfo, CatalogManager catalogManager) {
        catalogManager.setCodeForGame(this, mGameInfo.invitationCode);
        catalogManager.setIdForCode(mGameInfo.invitationCode, mGameInfo.gameInstanceId);
        catalogManager.setRevisionForCode(mGameInfo.invitationCode, mGameInfo.gameRevision);
        if (!mGameInfo.needsReceipt) {
            catalogManager.setNeedsReceiptForGame(this, false);
        }
    }
}
