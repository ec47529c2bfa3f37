/*
 * Filled by IabHelper's queries through the package-private maps and read by callers through list
 * copies. A LinkedHashMap keeps entries in the order they were first put, and a repeated product
 * id replaces the earlier value.
 */
package kr.co.solrolor.iab;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The products' details and the owned purchases, by product id.
 */
public class Inventory {
	Map<String, SkuDetails> mSkuMap = new LinkedHashMap<String, SkuDetails>();
	Map<String, Purchase> mPurchaseMap = new LinkedHashMap<String, Purchase>();

	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

	public List<Purchase> getAllPurchases() {
		// A new list each call, so changing it leaves the map untouched.
		return new ArrayList<Purchase>(mPurchaseMap.values());
	}

	public List<SkuDetails> getAllSkus() {
		return new ArrayList<SkuDetails>(mSkuMap.values());
	}
}
