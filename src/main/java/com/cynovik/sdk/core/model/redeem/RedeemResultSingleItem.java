package com.cynovik.sdk.core.model.redeem;

import com.cynovik.plist.util.PListDict;
import com.cynovik.sdk.core.CatalogManager;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.LfyCatalogItem;

import org.json.JSONObject;

/**
 * A code that unlocked one catalog item. When isVoucher is true the code is kept on the item as
 * its voucher code.
 */
public class RedeemResultSingleItem extends RedeemResult {
    public final LfyCatalogItem item;

    public RedeemResultSingleItem(String code, PListDict data, boolean isVoucher) {
        this(code, new LfyCatalogItem(data, isVoucher ? code : null, catalogManager()));
    }

    public RedeemResultSingleItem(String code, JSONObject data, boolean isVoucher) {
        this(code, new LfyCatalogItem(data, isVoucher ? code : null, catalogManager()));
    }

    public RedeemResultSingleItem(String code, LfyCatalogItem item) {
        super(code);
        this.item = item;
    }

    private static CatalogManager catalogManager() {
        return (CatalogManager) LfyMaster.getInstance().getCatalogManager();
    }
}
