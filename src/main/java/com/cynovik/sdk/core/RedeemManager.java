/*
 * Turns a user-entered code into a redeem result by choosing a server endpoint from the code's
 * shape and registering what comes back with the catalog. A code that parses as an int is a test
 * code; otherwise a length of six means an invitation code and eight a voucher, and any other code
 * gets null instead of a Single. The returned Singles do no work until subscribed, and the catalog
 * updates sit in their doOnSuccess or flatMap steps, so they happen only when the request and
 * parsing succeed.
 */
package com.cynovik.sdk.core;

import com.cynovik.plist.util.PList;
import com.cynovik.plist.util.PListArray;
import com.cynovik.plist.util.PListDict;
import com.cynovik.plist.util.PListObject;
import com.cynovik.sdk.core.exception.InvalidInvitationCodeException;
import com.cynovik.sdk.core.model.GameInstance;
import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.cynovik.sdk.core.model.redeem.RedeemResult;
import com.cynovik.sdk.core.model.redeem.RedeemResultSingleItem;
import com.cynovik.sdk.core.model.redeem.RedeemResultVoucher;
import com.cynovik.sdk.core.util.RequestUtil;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

class RedeemManager {
	static Single<? extends RedeemResult> redeemCode(final String code) {
		boolean isTestCode = false;
		try {
			// The numeric check runs first, so '123456' or '12345678' goes to the test-tour
			// request, not the invitation or voucher ones; a number outside int range such as
			// '99999999999' fails to parse and falls through to the length checks, which return
			// null.
			Integer.parseInt(code);
			isTestCode = true;
		} catch (NumberFormatException ignored) {
		}

		if (isTestCode) {
			return Single.fromCallable(new RequestUtil.SimpleHttpGetCall("/store/get_test_tour_info/?test_code=" + code))
					.compose(new RequestUtil.SingleResponseTransformer<>(RequestUtil.sPListObjectTransformer))
					.map(new Function<PListObject, RedeemResultSingleItem>() {
						@Override
						public RedeemResultSingleItem apply(PListObject listObject) throws Exception {
							return new RedeemResultSingleItem(code, (PListDict) listObject, false);
						}
					})
					.doOnSuccess(new Consumer<RedeemResultSingleItem>() {
						@Override
						public void accept(RedeemResultSingleItem result) throws Exception {
							CatalogManager.getInstance().addNewItem(result.item);
						}
					});
		}

		if (code.length() == 6) {
			return Single.fromCallable(new RequestUtil.SimpleHttpGetCall("/store/redeem_code?code=" + code))
					.compose(new RequestUtil.SingleResponseTransformer<>(RequestUtil.sJSONObjectTransformer))
					.flatMap(new Function<JSONObject, SingleSource<? extends RedeemResultSingleItem>>() {
						@Override
						public SingleSource<? extends RedeemResultSingleItem> apply(final JSONObject data) throws Exception {
							// Only a SUCCESS status with a known code type gives a result; any
							// other status or type ends in InvalidInvitationCodeException.
							if ("SUCCESS".equalsIgnoreCase(data.getString("status_code"))) {
								String codeType = data.getString("code_type");
								if ("treasure_hunt".equals(codeType)) {
									return getItemDetail(data.getString("game_id"))
											.doOnSuccess(new Consumer<LfyCatalogItem>() {
												@Override
												public void accept(LfyCatalogItem item) throws Exception {
													// For treasure hunts the game is started with the
													// redeemed code and the whole response before the
													// item is wrapped and added to the catalog.
													item.gameStarted(new GameInstance(code, data), CatalogManager.getInstance(), true);
												}
											})
											.map(new Function<LfyCatalogItem, RedeemResultSingleItem>() {
												@Override
												public RedeemResultSingleItem apply(LfyCatalogItem item) throws Exception {
													return new RedeemResultSingleItem(code, item);
												}
											});
								} else if ("indoor_tour".equals(codeType)) {
									// Indoor tours are built straight from the response data with
									// no second request.
									return Single.just(new RedeemResultSingleItem(code, data, false));
								}
							}

							throw new InvalidInvitationCodeException(code);
						}
					})
					.doOnSuccess(new Consumer<RedeemResultSingleItem>() {
						@Override
						public void accept(RedeemResultSingleItem result) throws Exception {
							CatalogManager.getInstance().addNewItem(result.item);
						}
					});
		}

		if (code.length() == 8) {
			return Single.fromCallable(new RequestUtil.SimpleHttpGetCall("/downloader/redeem_voucher/?voucher_code=" + code))
					.compose(new RequestUtil.SingleResponseTransformer<>(RequestUtil.sPListTransformer))
					.flatMap(new Function<PList, SingleSource<RedeemResultVoucher>>() {
						@Override
						public SingleSource<RedeemResultVoucher> apply(PList result) throws Exception {
							final PListArray plr = (PListArray) result.getRootElement();
							final int len = plr.size();

							// An empty voucher array means the code matched nothing.
							if (len == 0) {
								throw new InvalidInvitationCodeException(code);
							}

							final List<LfyCatalogItem> items = new ArrayList<>(len);
							for (int i = 0; i < len; i++) {
								items.add(new LfyCatalogItem((PListDict) plr.get(i), code, CatalogManager.getInstance()));
							}

							// The voucher result is emitted only after addRedeemTours completes,
							// so subscribers see the items already registered.
							return CatalogManager.getInstance()
									.addRedeemTours(items)
									.toSingleDefault(new RedeemResultVoucher(code, items));
						}
					});
		} else {
			return null;
		}
	}

	/**
	 * Used by the treasure-hunt path to fetch the game's item; the Single fails if the request or
	 * the JSON conversion fails.
	 */
	static Single<LfyCatalogItem> getItemDetail(String gameId) {
		String url = "/store/get_item_details_info/?json=true&id=" + gameId;
		return Single.fromCallable(new RequestUtil.SimpleHttpGetCall(url))
				.compose(new RequestUtil.SingleResponseTransformer<>(RequestUtil.sJSONObjectTransformer))
				.map(new Function<JSONObject, LfyCatalogItem>() {
					@Override
					public LfyCatalogItem apply(JSONObject json) throws Exception {
						return new LfyCatalogItem(json, null, CatalogManager.getInstance());
					}
				});
	}
}
