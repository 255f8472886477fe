/*
 * Maps each sku to its purchase in insertion order; addPurchase overwrites a repeated sku, and the
 * getters return new lists, so changing them never changes the map.
 */
package com.galvabex.android.sdk.iabutil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The owned, unconsumed purchases found by IabHelper's inventory query, by sku.
 */
public class Inventory {
	final Map<String, Purchase> mPurchaseMap = new LinkedHashMap<String, Purchase>();

	public List<String> getAllOwnedSkus() {
		return new ArrayList<String>(mPurchaseMap.keySet());
	}

	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>(mPurchaseMap.values());
	}

	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

	void addPurchase(Purchase purchase) {
		mPurchaseMap.put(purchase.getSku(), purchase);
	}
}
