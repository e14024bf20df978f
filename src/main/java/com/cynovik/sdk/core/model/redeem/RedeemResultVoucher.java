package com.cynovik.sdk.core.model.redeem;

import com.cynovik.sdk.core.model.LfyCatalogItem;

import java.util.List;

/**
 * A voucher code that unlocked one or more tours.
 */
public class RedeemResultVoucher extends RedeemResult {
    public final List<LfyCatalogItem> tours;

    public RedeemResultVoucher(String code, List<LfyCatalogItem> tours) {
        super(code);
        this.tours = tours;
    }
}
