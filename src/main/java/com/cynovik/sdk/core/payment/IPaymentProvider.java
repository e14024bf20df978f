package com.cynovik.sdk.core.payment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.cynovik.sdk.core.model.LfyCatalogItem;

/**
 * A store that prices and sells catalog items. getCurrency returns an ISO 4217 code.
 */
public interface IPaymentProvider {
    void init(Context context);

    String getPrice(LfyCatalogItem item);

    String getCurrency(LfyCatalogItem item);

    void pay(Activity activity, LfyCatalogItem item, IPaymentResultDelegate delegate);

    void onActivityResult(int requestCode, int resultCode, Intent data);
}
