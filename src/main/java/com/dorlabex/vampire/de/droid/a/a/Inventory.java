/*
 * Holds purchases keyed by SKU in insertion order, filled by IabHelper's inventory query through
 * addPurchase; a second purchase with the same SKU replaces the first, and getPurchase returns
 * null for a SKU that isn't owned.
 */
package com.dorlabex.vampire.de.droid.a.a;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The purchases the user owns and has not consumed, by SKU.
 */
public class Inventory {
    private final Map<String, Purchase> purchases = new LinkedHashMap<String, Purchase>();

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    public List<String> getAllOwnedSkus(String itemType) {
        List<String> skus = new ArrayList<String>();
        for (Purchase p : purchases.values()) {
            if (p.getItemType().equals(itemType)) {
                skus.add(p.getSku());
            }
        }
        return skus;
    }

    void addPurchase(Purchase p) {
        purchases.put(p.getSku(), p);
    }
}
