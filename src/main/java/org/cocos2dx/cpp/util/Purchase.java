/*
 * Parses one purchase's JSON and keeps the original string, which is what the signature covers.
 * Missing fields become empty strings through optString; text that is not a JSON object throws
 * JSONException.
 */
package org.cocos2dx.cpp.util;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase, from its JSON. */
public class Purchase {
	String mSku;
	String mToken;
	String mDeveloperPayload;
	String mOriginalJson;

	public Purchase(String jsonPurchaseInfo) throws JSONException {
		mOriginalJson = jsonPurchaseInfo;
		JSONObject o = new JSONObject(mOriginalJson);
		mSku = o.optString("productId");
		mToken = o.optString("purchaseToken");
		mDeveloperPayload = o.optString("developerPayload");
	}

	public String getSku() {
		return mSku;
	}

	public String getToken() {
		return mToken;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String toString() {
		return "PurchaseInfo:" + mOriginalJson;
	}
}
