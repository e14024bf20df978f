/*
 * Runs the SDK catalogue manager under Robolectric against the sample app's server data: loading
 * the catalogue, fetching it again by revision, and redeeming test, game and voucher codes. Each
 * test starts from freshCatalog and reaches the managers through master. Redemption goes through
 * redeemSingle, which subscribes the manager's redeem Single on the IO scheduler, and await or
 * error take its outcome. Tests that change shared state, such as the server path or the stored
 * revision, restore or reset it so later tests see the sample data.
 */
package com.cynovik.sdk.core;

import static com.cynovik.sdk.core.Sdk.await;
import static com.cynovik.sdk.core.Sdk.error;
import static com.cynovik.sdk.core.Sdk.freshCatalog;
import static com.cynovik.sdk.core.Sdk.master;
import static com.cynovik.sdk.core.Sdk.update;
import static java.util.stream.Collectors.toList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cynovik.sdk.core.exception.InvalidInvitationCodeException;
import com.cynovik.sdk.core.exception.InvalidResponseCodeException;
import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.cynovik.sdk.core.model.MenuItem;
import com.cynovik.sdk.core.model.redeem.RedeemResult;
import com.cynovik.sdk.core.model.redeem.RedeemResultSingleItem;
import com.cynovik.sdk.core.model.redeem.RedeemResultVoucher;
import com.cynovik.sdk.core.util.LfyResource;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CatalogAndRedeemTest {

    @Test
    public void catalogueUpdateLoadsItemsMenusCategoriesAndLanguages() {
        LfyMaster.LfyCatalogManager catalog = freshCatalog();

        assertTrue(LfyResource.getCatalogPathFor("guides.json").isFile());
        // The expected order is not by id (102, 103, 101, 104), so this checks that the
        // catalogue's own ordering is kept; each entry pairs the id with the default locale's
        // title.
        assertEquals(List.of("102 Castle Tour", "103 Harbour Treasure Hunt", "101 Harbour Walk", "104 Maritime Museum"),
                catalog.getCatalogItems().stream().map(i -> i.getId() + " " + i.getDefaultLocale().getTitle()).collect(toList()));
        assertEquals(LfyCatalogItem.ItemType.INDOOR, catalog.findGuideById("104").getItemType());
        assertTrue(catalog.findGuideById("103").isOutdoorGame());
        // URL appears twice, so menus of the same type are all kept; index 3 is the BLOG entry
        // whose blog id is checked next.
        assertEquals("[MAP, GUIDES, SERVICES, BLOG, URL, REDEEM, RATE_APP, SCOREBOARD, LOGOUT, DELETE_CONTENT, URL]",
                catalog.getMenus().stream().map(MenuItem::getMenuType).collect(toList()).toString());
        assertEquals(Integer.valueOf(1), catalog.getMenus().get(3).getBlogId());
        assertEquals("Harbour", catalog.getCategory(catalog.findGuideById("101").getCategory()).getTitle());
        // a sponsor without an image path has its image on the server
        assertEquals(master().getServerPath() + "/store/resource/stream/sample_app/sponsor/1/",
                catalog.findGuideById("101").getSponsor().getImageUrl());
        // Category 3 resolves its parent to a full category object with id 1.
        assertEquals(1, catalog.getCategory(3).getParent().getId());
        // Languages are pairs of code and display name, read through first and second.
        assertEquals(List.of("de=Deutsch", "en=English"),
                catalog.getAppLanguages().stream().map(l -> l.first + "=" + l.second).collect(toList()));
    }

    /** Fetched only when the server's revision is above the stored one; every check, a failed one too, is announced. */
    @Test
    public void catalogueIsFetchedOnlyForANewerRevision() throws Exception {
        CatalogManager catalog = (CatalogManager) freshCatalog();
        File file = LfyResource.getCatalogPathFor("guides.json");
        // The revision recorded in the catalogue file; setting the manager's copy below it makes
        // the next check fetch.
        int revision = LfyResource.getCatalogDictionary().getInt("revision");

        // The modification time shows whether a check rewrote the file: zeroed here, it is still
        // zero after a check at the same revision.
        file.setLastModified(0);
        update(catalog.observeUpdates(), catalog::checkUpdate);
        assertEquals(0, file.lastModified());

        // With the stored revision one below the server's, the check downloads and rewrites the
        // file, which raises its time above 0.
        catalog.updateCatalogRevision(revision - 1);
        update(catalog.observeUpdates(), catalog::checkUpdate);
        assertTrue(file.lastModified() > 0);

        String server = master().getServerPath();
        // Points the manager at a server path that cannot answer; the finally block restores it
        // even if the check throws.
        master().setServerPath("http://127.0.0.1:1");
        try {
            // -1 forces a fetch attempt, which fails, and the catalogue already loaded stays at
            // four items.
            catalog.updateCatalogRevision(-1);
            update(catalog.observeUpdates(), catalog::checkUpdate);
        } finally {
            master().setServerPath(server);
        }
        assertEquals(4, catalog.getCatalogItems().size());
    }

    @Test
    public void redeemTestCode() {
        freshCatalog();
        // The cast asserts that a test code redeems to a single item.
        LfyCatalogItem tour = ((RedeemResultSingleItem) redeem("4711")).item;

        assertEquals("102", tour.getId());
        assertTrue(tour.isFree());
        // After redeeming, the catalogue entry carries the code, read back through a fresh lookup.
        assertEquals("4711", master().getCatalogManager().findGuideById("102").getTestCode());
    }

    @Test
    public void redeemGameCode() {
        freshCatalog();
        assertEquals("103", ((RedeemResultSingleItem) redeem("HUNTER")).item.getId());

        LfyCatalogItem.GameInfo info = master().getCatalogManager().findGuideById("103").getGameInfo();
        assertEquals("HUNTER", info.invitationCode);
        // The redeemed game gets a positive instance id and needs no receipt.
        assertTrue(info.gameInstanceId > 0);
        assertFalse(info.needsReceipt);
    }

    /** The voucher's tours replace the catalogue's, also after the catalogue is fetched again. */
    @Test
    public void redeemVoucher() {
        freshCatalog();
        RedeemResultVoucher result = (RedeemResultVoucher) redeem("TOURPASS");

        // The voucher covers 101 and 102, in that order.
        assertEquals(List.of("101", "102"), result.tours.stream().map(LfyCatalogItem::getId).collect(toList()));
        CatalogManager catalog = CatalogManager.getInstance();
        // Forcing a fetch shows that the voucher state survives it: 102 still carries the code and
        // counts as free, and the item count is unchanged.
        catalog.updateCatalogRevision(-1);
        update(catalog.observeUpdates(), catalog::checkUpdate);
        LfyCatalogItem paid = catalog.findGuideById("102");
        assertEquals("TOURPASS", paid.getVoucherCode());
        assertTrue(paid.isFree());
        assertEquals(4, catalog.getCatalogItems().size());
    }

    /** Each kind of code fails its own way when the server doesn't know it; a code of no kind sends nothing. */
    @Test
    public void unknownCodesFail() {
        // Unknown game and voucher codes fail with InvalidInvitationCodeException; the numeric
        // code surfaces the server's 404 through InvalidResponseCodeException.
        assertTrue(error(redeemSingle("NOGAME")) instanceof InvalidInvitationCodeException);
        assertTrue(error(redeemSingle("NOTAPASS")) instanceof InvalidInvitationCodeException);
        assertEquals(404, ((InvalidResponseCodeException) error(redeemSingle("999"))).code());
        // Here redeemCode returns null instead of a Single.
        assertNull(master().getCatalogManager().redeemCode("abc"));
    }

    /** As RedeemFragment.redeem subscribes. */
    @SuppressWarnings("unchecked")
    private static Single<RedeemResult> redeemSingle(String code) {
        // The unchecked cast narrows what redeemCode returns to a Single of RedeemResult;
        // Schedulers.io keeps the request off the calling thread.
        return ((Single<RedeemResult>) master().getCatalogManager().redeemCode(code)).subscribeOn(Schedulers.io());
    }

    /**
     * Blocks for the result; callers cast it to the result kind they expect.
     */
    private static RedeemResult redeem(String code) {
        return await(redeemSingle(code));
    }
}
