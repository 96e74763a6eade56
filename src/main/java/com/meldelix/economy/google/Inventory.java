/*
 * Collects the purchases and SKU details that IabHelper adds during a query, and lets the game
 * look them up by SKU.
 */
package com.meldelix.economy.google;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What an inventory query found: the purchases the user owns and the details of the queried SKUs.
 */
public class Inventory {
    private final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    /**
     * Keyed by SKU, so a later purchase with the same SKU, even of the other item type, replaces
     * the earlier one.
     */
    private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    /** Null when the store returned no details for this SKU. */
    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    public List<Purchase> getAllPurchases() {
        // A new list on each call, so changing it leaves the inventory as it is; its order is the
        // map's and is not defined.
        return new ArrayList<Purchase>(mPurchaseMap.values());
    }

    /**
     * Package-private, so only code in this package, such as IabHelper, fills the inventory.
     */
    void addSkuDetails(SkuDetails details) {
        mSkuMap.put(details.getSku(), details);
    }

    void addPurchase(Purchase purchase) {
        mPurchaseMap.put(purchase.getSku(), purchase);
    }
}
