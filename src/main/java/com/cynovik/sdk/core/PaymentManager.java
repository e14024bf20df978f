/*
 * Tracks guide purchases in a private preferences file keyed by store product id, with the
 * transaction or the marker FREE as the value. It forwards pricing, payment and activity results
 * to one payment provider. setPaymentProvider must be called once before getPrice, getCurrency,
 * pay or onActivityResult, which otherwise throw NullPointerException. initProducts is a blocking
 * network call that rebuilds the purchase file from the server's product list and updates the free
 * flag of matching catalog items; isGuideBought and getReceiptForProduct then read that file.
 */
package com.cynovik.sdk.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.util.Pair;
import android.util.Log;

import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.cynovik.sdk.core.payment.IPaymentProvider;
import com.cynovik.sdk.core.payment.IPaymentResultDelegate;

import io.reactivex.internal.functions.ObjectHelper;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentManager implements LfyMaster.LfyPaymentManager {
	private static final String TAG = "PaymentManager";
	private static final String TOUR_BOUGHT_PREF = "TourBought";
	private static final String URL_PRODUCTS_AVAILABLE = "%s/downloader/products_available/?google_id=%s&catalog_name=%s&store_name=%s";
	private static final String FREE_TOUR_TRANSACTION = "FREE";

	private Context mApp;
	private String mStoreName;
	private IPaymentProvider mPaymentProvider;
	private SharedPreferences mGuideBoughtPref;
	/**
	 * When true, free items are not assumed bought and server prices are replaced, so purchase
	 * flows run with paid prices.
	 */
	private boolean mDebugMode = false;

	PaymentManager(Context app) {
		mApp = app.getApplicationContext();
		mGuideBoughtPref = mApp.getSharedPreferences(TOUR_BOUGHT_PREF, Context.MODE_PRIVATE);
	}

	@Override
	public void setPaymentProvider(IPaymentProvider paymentProvider, String storeName) {
		// A second call throws even with the same provider; the store name is set and init runs
		// only on the first call.
		if (mPaymentProvider != null) {
			throw new IllegalStateException("Payment provider has already been initialized");
		} else {
			mStoreName = storeName;
			mPaymentProvider = paymentProvider;
			mPaymentProvider.init(mApp);
		}
	}

	@Override
	public void setDebugMode(boolean isDebug) {
		this.mDebugMode = isDebug;
	}

	@Override
	public void setCouponId(String couponId) {
		PreferenceManager.getDefaultSharedPreferences(mApp).edit()
				.putString("coupon_id", couponId)
				.apply();
	}

	@Override
	public String getStoreName() {
		return mStoreName;
	}

	@Override
	public String getPrice(LfyCatalogItem item) {
		ObjectHelper.requireNonNull(mPaymentProvider, "require payment provider to get price");
		return mPaymentProvider.getPrice(item);
	}

	@Override
	public String getCurrency(LfyCatalogItem item) {
		ObjectHelper.requireNonNull(mPaymentProvider, "require payment provider to get currency");
		return mPaymentProvider.getCurrency(item);
	}

	@Override
	public void pay(Activity activity, LfyCatalogItem item, IPaymentResultDelegate delegate) {
		ObjectHelper.requireNonNull(mPaymentProvider, "require payment provider to pay");
		mPaymentProvider.pay(activity, item, delegate);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		ObjectHelper.requireNonNull(mPaymentProvider, "require payment provider for onActivityResult");
		mPaymentProvider.onActivityResult(requestCode, resultCode, data);
	}

	public static class TourProduct {
		public String mCurrency;
		public String mPrice;
		public String mReceipt;

		public TourProduct(String currency, String price, String receipt) {
			mCurrency = currency;
			mPrice = price;
			mReceipt = receipt;
		}
	}

	@Override
	public boolean isGuideBought(LfyCatalogItem item) {
		// Outside debug mode free catalog items count as bought with no stored entry; otherwise
		// any stored value, including FREE, counts.
		if (!mDebugMode && item.isFree()) {
			return true;
		}

		String val = mGuideBoughtPref.getString(item.getStoreProductId(), null);
		return val != null;
	}

	@Override
	public String getReceiptForProduct(LfyCatalogItem item) {
		return mGuideBoughtPref.getString(item.getStoreProductId(), null);
	}

	public void paymentSuccess(String storeId, String transaction) {
		mGuideBoughtPref.edit().putString(storeId, transaction).apply();
	}

	public String freeCouponId() {
		String storedCoupon = PreferenceManager.getDefaultSharedPreferences(mApp)
				.getString("coupon_id", "");
		// An empty coupon, whether never set or set to an empty string, is reported as null.
		return StringUtils.isNotEmpty(storedCoupon) ? storedCoupon : null;
	}

	/**
	 * Fetches the products available to this user from the server and rebuilds the locally stored purchases.
	 */
	public Pair<JSONObject, HashMap<String, TourProduct>> initProducts() throws JSONException {
		LfyMaster lfy = LfyMaster.getInstance();
		String productsUrl = String.format(URL_PRODUCTS_AVAILABLE,
				lfy.getServerPath(), lfy.getUserId(), lfy.getAppId(), mStoreName);

		OkHttpClient httpClient = lfy.getOkHttpClient();
		Response httpResp;

		try {
			// execute blocks the calling thread until the response arrives.
			httpResp = httpClient.newCall(new Request.Builder().get().url(productsUrl).build()).execute();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		// Integer division keeps only the status class: 200 or 204 give 2 and pass, while 304
		// gives 3 and returns null.
		if (httpResp.code() / 100 != 2) {
			return null;
		}

		ResponseBody body = httpResp.body();
		if (body != null) {
			JSONObject response;
			try {
				response = new JSONObject(body.string());
			} catch (IllegalStateException e) {
				e.printStackTrace();
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			} finally {
				// Closed in every case, since the parsed JSON no longer needs the body.
				body.close();
			}

			// Local purchases are replaced by the server's list
			SharedPreferences.Editor editor = mGuideBoughtPref.edit();
			// The clear takes effect only at apply below; any exception in the loop returns before
			// that, so the stored purchases stay as they were.
			editor.clear();

			// Outside the try, so a response without a products array throws JSONException to the
			// caller.
			JSONArray productsJSON = response.getJSONArray("products");
			String currency;
			String price;
			String transaction;
			String id;

			HashMap<String, TourProduct> products = new HashMap<>();

			try {
				int productsNum = productsJSON.length();
				for (int i = 0; i < productsNum; i++) {
					JSONObject product = (JSONObject) productsJSON.get(i);

					boolean isFree = false;

					currency = product.optString("currency");
					price = product.optString("price");

					if (mDebugMode) {
						// Debug prices are never zero, so no product is marked free in debug mode.
						price = "0.10";
						currency = "USD";
					}

					id = product.optString("product_id");
					if (StringUtils.isEmpty(id)) {
						continue;
					}

					transaction = product.optString("transaction");

					// Free products count as bought
					if (Float.parseFloat(price) == 0) {
						isFree = true;
						editor.putString(id, FREE_TOUR_TRANSACTION);
					}

					LfyCatalogItem cat = LfyMaster.getInstance().getCatalogManager().findGuideByStoreId(id);
					// Products unknown to the catalog are still written to preferences but left
					// out of the returned map.
					if (cat != null) {

						Log.d(TAG, "adding product: " + id + ", currency: " + currency + ", price: " + price +
								", transaction: " + transaction);
						products.put(id, new TourProduct(currency, price, transaction));
						cat.setIsFree(isFree);
					}

					// A non-empty transaction overwrites FREE for the same id, so a free product
					// with a transaction stores the transaction.
					if (!transaction.equals("")) {
						editor.putString(id, transaction);
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "init product error", e);
				Log.e(TAG, productsJSON.toString());

				return null;
			}

			editor.apply();

			// The caller gets the raw response alongside the products keyed by product id.
			return new Pair<>(response, products);
		}

		return null;
	}
}
