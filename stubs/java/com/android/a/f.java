// Stand-in for the in-app billing helper's inventory (obfuscated name f): owned purchases and sku
// details, by sku.
package com.android.a;

import java.util.HashMap;
import java.util.Map;

public class f {
	private final Map<String, g> purchases = new HashMap<String, g>();
	private final Map<String, i> skuDetails = new HashMap<String, i>();

	void addPurchase(String sku, g purchase) {
		purchases.put(sku, purchase);
	}

	void addSkuDetails(String sku, i details) {
		skuDetails.put(sku, details);
	}

	/** The details of sku, or null. */
	public i a(String sku) {
		return skuDetails.get(sku);
	}

	/** The purchase of sku, or null when it is not owned. */
	public g b(String sku) {
		return purchases.get(sku);
	}
}
