/*
 * Maps SKUs to product details and to owned purchases, filled by IabHelper's query. A second entry
 * for a SKU replaces the first; an unknown SKU gives null. getAllProducts is a live view of
 * details keys only.
 */
package org.cocos2dx.cpp.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/** Products' details and owned purchases. */
public class Inventory {
	Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public Set<String> getAllProducts() {
		return mSkuMap.keySet();
	}

	public SkuDetails getSkuDetails(String sku) {
		return mSkuMap.get(sku);
	}

	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

	void addSkuDetails(SkuDetails details) {
		mSkuMap.put(details.getSku(), details);
	}

	void addPurchase(Purchase purchase) {
		mPurchaseMap.put(purchase.getSku(), purchase);
	}
}
