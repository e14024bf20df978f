package com.cynovik.sdk.core.util;

import com.cynovik.plist.util.PList;
import com.cynovik.plist.util.PListDict;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.LfyCatalogItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Where the SDK keeps its files, all under the app's external folder (LfyMaster
 * getExternalFilesDir):
 * <pre>
 * files/catalog/guides.json, files/catalog/voucher_tours   catalogue and redeemed voucher tours
 * files/&lt;id&gt;_&lt;locale&gt;/                                  an unpacked guide or game
 * files/audio/&lt;id&gt;_&lt;locale&gt;                              a guide's intro audio
 * files/map_markers/                                      map_markers.plist, categories.json, media
 * cache/                                                  downloads before they are unpacked
 * </pre>
 * Blogs are unpacked by AnnouncementManager into files/blog and files/blogs_&lt;id&gt;.
 */
public final class LfyResource {
    private static final String MAP_MARKERS = "map_markers";

    private LfyResource() {
    }

    public static File getFilesRootPath() {
        return new File(LfyMaster.getInstance().getExternalFilesDir(), "files");
    }

    public static File getCacheRootPath() {
        return new File(LfyMaster.getInstance().getExternalFilesDir(), "cache");
    }

    public static File getCatalogPathFor(String name) {
        return new File(new File(getFilesRootPath(), "catalog"), name);
    }

    /**
     * The saved catalogue, or null when there is none or it is not a JSON object.
     */
    public static JSONObject getCatalogDictionary() {
        File file = getCatalogPathFor("guides.json");
        if (!file.isFile()) {
            return null;
        }
        try {
            return new JSONObject(FileUtils.readFileToString(file, StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static File getVoucherToursFile() {
        return getCatalogPathFor("voucher_tours");
    }

    private static File getGuideRoot(String guideId, String locale) {
        return new File(getFilesRootPath(), guideId + "_" + locale);
    }

    /**
     * A file of an unpacked guide, by its path relative to the guide folder; null for a null or
     * blank path.
     */
    public static File getGuideFiles(String guideId, String locale, String relativePath) {
        return StringUtils.isBlank(relativePath) ? null : new File(getGuideRoot(guideId, locale), relativePath);
    }

    /**
     * Absolute path of the guide folder, handed to HTML challenges as their root folder.
     */
    public static String getIndoorRootFolder(String guideId, String locale) {
        return getGuideRoot(guideId, locale).getAbsolutePath();
    }

    /**
     * Bytes used by the unpacked guide; 0 when it is not on disk.
     */
    public static long getSizeOfGuide(String guideId, String locale) {
        File root = getGuideRoot(guideId, locale);
        return root.isDirectory() ? FileUtils.sizeOfDirectory(root) : 0;
    }

    /**
     * The root dict of the downloaded guide's "&lt;id&gt;_&lt;locale&gt;.plist" in its guide folder, or
     * null when it is missing or unreadable.
     */
    public static PListDict getGuideDict(String guideId, String locale) {
        File file = getGuideFiles(guideId, locale, guideId + "_" + locale + ".plist");
        if (!file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            PList plist = PListUtils.getPListFromInputStream(in);
            if (plist != null && plist.getRootElement() instanceof PListDict) {
                return (PListDict) plist.getRootElement();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static File getGuideAudio(LfyCatalogItem item, LfyCatalogItem.LocaleResource locale) {
        return new File(new File(getFilesRootPath(), "audio"), item.getId() + "_" + locale.getLocaleCode());
    }

    /**
     * The markers file (root array of marker dicts), or null when it is missing or unreadable.
     */
    public static PList getMapMarkerDict() throws IOException {
        File file = getMapResourceFor("map_markers.plist");
        if (!file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            return PListUtils.getPListFromInputStream(in);
        }
    }

    public static JSONArray getMarkerCategories() throws IOException, JSONException {
        return new JSONArray(FileUtils.readFileToString(getMapResourceFor("categories.json"), StandardCharsets.UTF_8));
    }

    public static File getMapResourceFor(String relativePath) {
        return new File(new File(getFilesRootPath(), MAP_MARKERS), relativePath);
    }
}
