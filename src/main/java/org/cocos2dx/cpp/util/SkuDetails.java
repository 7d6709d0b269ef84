/*
 * Parses one product's details JSON into id, title, description and price. A missing field becomes
 * an empty string; text that is not a JSON object throws JSONException, which IabHelper's query
 * turns into -1002.
 */
package org.cocos2dx.cpp.util;

import org.json.JSONException;
import org.json.JSONObject;

/** A product's details, from their JSON. */
public class SkuDetails {
	String mSku;
	String mTitle;
	String mDescription;
	String mPrice;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		JSONObject o = new JSONObject(jsonSkuDetails);
		mSku = o.optString("productId");
		mTitle = o.optString("title");
		mDescription = o.optString("description");
		mPrice = o.optString("price");
	}

	public String getSku() {
		return mSku;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getDescription() {
		return mDescription;
	}

	public String getPrice() {
		return mPrice;
	}
}
