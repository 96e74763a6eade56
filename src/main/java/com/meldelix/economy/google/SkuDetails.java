/*
 * Reads the SKU and the localised price from one entry of the store's details list.
 */
package com.meldelix.economy.google;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as the store returns them, in JSON.
 */
public class SkuDetails {
    private final String mSku;
    private final String mPrice;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        JSONObject o = new JSONObject(jsonSkuDetails);
        // A missing field becomes an empty string rather than an error.
        mSku = o.optString("productId");
        mPrice = o.optString("price");
    }

    public String getSku() {
        return mSku;
    }

    /** The price formatted for the user's locale, e.g. "$0.99". */
    public String getPrice() {
        return mPrice;
    }
}
