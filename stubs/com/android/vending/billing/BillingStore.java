// Stand-in for Google Play's billing service: sells from a filled catalogue, owns only what a test hands it.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingStore extends IInAppBillingService.Stub {
	private final Context mContext;
	private final Map<String, String> mCatalogue = new LinkedHashMap<String, String>();
	private final Bundle mPurchases = response(0);

	public BillingStore(Context context) {
		mContext = context;
		for (String list : new String[] { "INAPP_PURCHASE_ITEM_LIST", "INAPP_PURCHASE_DATA_LIST", "INAPP_DATA_SIGNATURE_LIST" }) {
			mPurchases.putStringArrayList(list, new ArrayList<String>());
		}
	}

	public void addProduct(String sku, String title, String description, String price) throws JSONException {
		mCatalogue.put(sku, new JSONObject().put("productId", sku).put("title", title)
				.put("description", description).put("price", price).toString());
	}

	public void addPurchase(String purchaseJson, String signature) throws JSONException {
		mPurchases.getStringArrayList("INAPP_PURCHASE_ITEM_LIST").add(new JSONObject(purchaseJson).getString("productId"));
		mPurchases.getStringArrayList("INAPP_PURCHASE_DATA_LIST").add(purchaseJson);
		mPurchases.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").add(signature);
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return (apiVersion >= 3 && "inapp".equals(type)) ? 0 : 3;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (mCatalogue.containsKey(sku)) {
				details.add(mCatalogue.get(sku));
			}
		}
		Bundle b = response(0);
		b.putStringArrayList("DETAILS_LIST", details);
		return b;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		// Any SKU gets a buy intent here, even one not in the catalogue; Google Play answers an
		// unknown SKU with an error code.
		Intent purchaseScreen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku).putExtra("developerPayload", developerPayload);
		Bundle b = response(0);
		b.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, purchaseScreen, PendingIntent.FLAG_IMMUTABLE));
		return b;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		return new Bundle(mPurchases);
	}

	private static Bundle response(int responseCode) {
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", responseCode);
		return b;
	}
}
