/*
 * Holds purchases by sku. addPurchase is package-private, so only classes of util.purchase fill
 * it, and a later purchase with the same sku replaces the earlier one.
 */
package util.purchase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The owned purchases that IabHelper.queryInventoryAsync found, by sku.
 */
public class Inventory {
	Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public List<String> getAllOwnedSkus() {
		// A copy in no fixed order; changing it leaves the map untouched.
		return new ArrayList<String>(mPurchaseMap.keySet());
	}

	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

	void addPurchase(Purchase p) {
		mPurchaseMap.put(p.getSku(), p);
	}
}
