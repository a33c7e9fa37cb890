package com.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Replacement for the billing helper's purchase record: the product and token of a purchase JSON.
 */
public class Purchase {

	private final String mSku;
	private final String mToken;

	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mSku = o.optString("productId");
		mToken = o.optString("token", o.optString("purchaseToken"));
	}

	public String getSku() {
		return mSku;
	}

	public String getToken() {
		return mToken;
	}
}
