/*
 * Exercises the SDK download manager under Robolectric: fetching and unpacking a guide zip,
 * downloading audio, deleting cached guides, deciding when an upgrade is due, and refusing a paid
 * guide without a receipt or with the admin coupon. Downloads go through download, which looks up
 * the receipt from the payment manager and hands the download to events; tests then inspect the
 * last event and the files under LfyResource's files root. Files on disk outlive a test, so tests
 * remove a guide's cache first when an earlier download could decide the result.
 */
package com.cynovik.sdk.core;

import static com.cynovik.sdk.core.Sdk.events;
import static com.cynovik.sdk.core.Sdk.freshCatalog;
import static com.cynovik.sdk.core.Sdk.last;
import static com.cynovik.sdk.core.Sdk.master;
import static com.cynovik.sdk.core.Sdk.update;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.cynovik.sdk.core.util.LfyResource;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private final LfyMaster.LfyDownloadManager downloads = master().getDownloadManager();

    /** The zip is unpacked into files/<id>_<locale>, replacing what was there, its plist renamed from the original product id. */
    @Test
    public void downloadGuideZipAndFindItsFiles() throws Exception {
        LfyCatalogItem guide = freshCatalog().findGuideById("101");
        LfyCatalogItem.LocaleResource en = guide.getLocale("en");
        downloads.removeCacheForGuide(guide);
        // The unpack target is <id>_<locale> under the files root, and a one-byte file planted
        // there first must be gone afterwards.
        File dir = new File(LfyResource.getFilesRootPath(), "101_en");
        File stale = new File(dir, "stale.html");
        dir.mkdirs();
        Files.write(stale.toPath(), new byte[1]);

        // A successful download ends in a finish event whose filePath is the unpack directory.
        assertEquals(dir.getAbsolutePath(), ((LfyMaster.DownloadEventFinish) last(download(guide, en))).filePath);
        assertTrue(new File(dir, "101_en.plist").isFile());
        // After the rename, harbour_en.plist must no longer exist.
        assertFalse(new File(dir, "harbour_en.plist").exists());
        assertTrue(new File(dir, "p1.html").isFile());
        assertTrue(new File(dir, "intro.wav").isFile());
        assertFalse(stale.exists());
        // Right after downloading, the stored copy is current, so no upgrade is offered.
        assertTrue(downloads.isDownloadedItem(guide, en));
        assertFalse(downloads.isItemUpgradeAvailable(guide, en));
    }

    /** A body that is no zip (an error page) must not pass for an unpacked guide. */
    @Test
    public void unzipOfANonZipFails() throws Exception {
        // A file in the cache root named like a guide zip but holding an HTML page.
        File page = new File(LfyResource.getCacheRootPath(), "999_en.zip");
        page.getParentFile().mkdirs();
        Files.write(page.toPath(), "<html>error</html>".getBytes());
        // unzipArchive reports the non-zip by returning null rather than throwing.
        assertNull(com.cynovik.sdk.core.util.FileUtils.unzipArchive(page, LfyResource.getFilesRootPath()));
    }

    @Test
    public void downloadAudio() throws Exception {
        LfyCatalogItem guide = freshCatalog().findGuideById("101");
        LfyCatalogItem.LocaleResource en = guide.getLocale("en");
        // Deleting the audio first makes the download do the work instead of finding an old copy.
        File audio = LfyResource.getGuideAudio(guide, en);
        audio.delete();

        // as GuideDetailFrag.onClick starts it
        assertTrue(last(events(downloads.downloadAudio(guide, en))) instanceof LfyMaster.DownloadEventFinish);
        assertTrue(downloads.isDownloadedAudio(guide, en));
        // The stored audio must equal the sample file byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("stubs/cms/content/sample_app/guides/101/common/intro.wav").toPath()),
                Files.readAllBytes(audio.toPath()));
    }

    @Test
    public void deleteOneAndAllCachedGuides() {
        LfyMaster.LfyCatalogManager catalog = freshCatalog();
        LfyCatalogItem walk = catalog.findGuideById("101");
        LfyCatalogItem museum = catalog.findGuideById("104");
        // Two guides in different locales, so removing one can be shown to leave the other.
        download(walk, walk.getLocale("en"));
        download(museum, museum.getLocale("de"));
        assertTrue(downloads.getCachedGuideSize(walk) > 0 && downloads.getCachedGuideSize(museum) > 0);

        // Removing one guide's cache deletes its unpacked directory along with its downloaded
        // state.
        downloads.removeCacheForGuide(walk);
        assertFalse(downloads.isDownloadedItem(walk));
        assertFalse(new File(LfyResource.getFilesRootPath(), "101_en").exists());
        assertTrue(downloads.isDownloadedItem(museum, museum.getLocale("de")));

        // Removing all caches clears the other guide too, its 104_de directory included.
        downloads.removeAllCachedGuides();
        assertFalse(downloads.hasCachedAnyGuide());
        assertFalse(new File(LfyResource.getFilesRootPath(), "104_de").exists());
    }

    /** A stored checksum decides, in any case; without checksums the revision does. */
    @Test
    public void upgradeIsDueWhenChecksumOrRevisionDiffers() throws Exception {
        LfyCatalogItem guide = freshCatalog().findGuideById("101");
        download(guide, guide.getLocale("en"));
        JSONObject json = catalogueItem("101");
        // The catalogue entry's per-locale checksums; each step below edits this same JSON and
        // builds a new item from it.
        JSONObject checksum = json.getJSONObject("checksum");

        // An upper-cased copy of the stored checksum gives no upgrade, while a different value,
        // "0", does.
        checksum.put("en", checksum.getString("en").toUpperCase());
        assertFalse(upgrade(json));
        checksum.put("en", "0");
        assertTrue(upgrade(json));
        // With no checksum, the same revision gives no upgrade, and a revision one higher gives
        // one.
        json.remove("checksum");
        assertFalse(upgrade(json));
        json.put("revision", json.getInt("revision") + 1);
        assertTrue(upgrade(json));
    }

    /** A paid guide without receipt is refused (403): the download ends in an error and nothing counts as downloaded. */
    @Test
    public void paidGuideWithoutReceiptEndsInError() {
        // 102 is the paid guide, and its cache is removed so that only this download could make it
        // count as downloaded.
        LfyCatalogItem guide = freshCatalog().findGuideById("102");
        downloads.removeCacheForGuide(guide);

        LfyMaster.DownloadEvent end = last(download(guide, guide.getLocale("en")));
        // The refusal shows up as ERROR_CODE_UNKNOWN, not as a code of its own.
        assertEquals(LfyMaster.DownloadEventError.ERROR_CODE_UNKNOWN, ((LfyMaster.DownloadEventError) end).errorCode);
        assertFalse(downloads.isDownloadedItem(guide));
        // No unpacked directory is left behind.
        assertFalse(new File(LfyResource.getFilesRootPath(), "102_en").exists());
    }

    /** The admin code 2009, sent as coupon=2009 with every download once redeemed, buys no paid guide: not in the daily auto-download either. */
    @Test
    public void adminCouponGetsNoUnboughtPaidGuide() {
        LfyMaster.LfyCatalogManager catalog = freshCatalog();
        LfyCatalogItem guide = catalog.findGuideById("102");
        downloads.removeCacheForGuide(guide);
        // as RedeemFragment.redeem("2009") keeps it
        master().getPaymentManager().setCouponId("2009");
        try {
            catalog.setAutoDownload(true);
            ((CatalogManager) catalog).updateCatalogRevision(-1);
            // The receiver is invoked directly with a null intent.
            update(catalog.observeUpdates(), () -> new CatalogUpdateReceiver().onReceive(RuntimeEnvironment.getApplication(), null));
            // Observing the guide's download afterwards ends in an error event, so the coupon
            // bought nothing.
            assertTrue(last(events(downloads.observeItemDownload(guide, guide.getLocale("en")))) instanceof LfyMaster.DownloadEventError);
            assertFalse(downloads.isDownloadedItem(guide));
        } finally {
            catalog.setAutoDownload(false);
            master().getPaymentManager().setCouponId(null);
        }
    }

    /** As GuideDetailFrag.downloadGuide starts it. */
    private List<LfyMaster.DownloadEvent> download(LfyCatalogItem guide, LfyCatalogItem.LocaleResource locale) {
        // The receipt the payment manager keeps for the guide, passed as the payment id together
        // with a fixed provider name.
        String paymentId = master().getPaymentManager().getReceiptForProduct(guide);
        return events(downloads.downloadItem(guide, locale, "paypal_cynovik_live", paymentId));
    }

    private static JSONObject catalogueItem(String id) {
        JSONArray data = LfyResource.getCatalogDictionary().optJSONArray("data");
        // Searches until the id is found; callers pass only ids present in the catalogue data.
        for (int i = 0; ; i++) {
            if (id.equals(data.optJSONObject(i).optString("id"))) {
                return data.optJSONObject(i);
            }
        }
    }

    private boolean upgrade(JSONObject json) {
        // A new item built from the edited JSON, compared with what was downloaded for guide 101
        // in English.
        LfyCatalogItem item = new LfyCatalogItem(json, null, CatalogManager.getInstance());
        return downloads.isItemUpgradeAvailable(item, item.getLocale("en"));
    }
}
