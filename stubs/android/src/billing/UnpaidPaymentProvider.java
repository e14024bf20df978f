// Stand-in for the store's billing service behind IPaymentProvider: nothing can be bought here,
// so every payment ends canceled (a product the store offers) or failed (one it does not).
package billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.util.Pair;
import android.util.Log;

import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.PaymentManager;
import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.cynovik.sdk.core.payment.IPaymentProvider;
import com.cynovik.sdk.core.payment.IPaymentResultDelegate;

import io.reactivex.schedulers.Schedulers;

import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class UnpaidPaymentProvider implements IPaymentProvider {
    private static final String TAG = "UnpaidPaymentProvider";
    /** The products of PaymentManager's product list, by store product id. */
    private volatile Map<String, JSONObject> mProducts = new HashMap<>();

    /** Fetches the product list (which also restores the bought state) off the main thread. */
    @Override
    public void init(Context context) {
        Schedulers.io().scheduleDirect(() -> {
            try {
                Pair<JSONObject, ?> list = ((PaymentManager) LfyMaster.getInstance().getPaymentManager()).initProducts();
                if (list == null) return;
                Map<String, JSONObject> products = new HashMap<>();
                JSONArray array = list.first.getJSONArray("products");
                for (int i = 0; i < array.length(); i++) {
                    products.put(array.getJSONObject(i).optString("product_id"), array.getJSONObject(i));
                }
                mProducts = products;
            } catch (Exception e) {
                Log.e(TAG, "product list not loaded", e);
            }
        });
    }

    /** The listed price; the catalogue's own until the list is in. */
    @Override
    public String getPrice(LfyCatalogItem item) {
        JSONObject product = mProducts.get(item.getStoreProductId());
        return product != null ? product.optString("price") : item.getPrice();
    }

    /** The listed currency, else the catalogue's, else the one of the device's locale. */
    @Override
    public String getCurrency(LfyCatalogItem item) {
        JSONObject product = mProducts.get(item.getStoreProductId());
        String currency = product != null ? product.optString("currency") : item.getCurrency();
        return currency != null && !currency.isEmpty() ? currency : Currency.getInstance(Locale.getDefault()).getCurrencyCode();
    }

    @Override
    public void pay(Activity activity, LfyCatalogItem item, IPaymentResultDelegate delegate) {
        String id = item.getStoreProductId();
        if (mProducts.containsKey(id)) {
            delegate.onPaymentCanceled(id);
        } else {
            delegate.onPaymentFailed(id, "the store does not offer " + id);
        }
    }

    /** No purchase screen is ever started, so no result comes back. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
