/*
 * Parses the store's purchase JSON once into fields, while keeping the exact text and signature
 * that IabHelper verifies.
 */
package com.meldelix.economy.google;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store signed it: its original JSON and signature, and the fields read from it.
 */
public class Purchase {
    private final String mItemType;
    private final String mOriginalJson;
    private final String mSignature;
    private final String mOrderId;
    private final String mSku;
    private final long mPurchaseTime;
    private final int mPurchaseState;
    private final String mDeveloperPayload;
    private final String mToken;

    /**
     * @param itemType "inapp" or "subs"
     * @param jsonPurchaseInfo the purchase data exactly as the store signed it
     * @param signature the store's base-64 signature of jsonPurchaseInfo
     */
    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        // The text is kept unparsed because the signature covers these exact characters;
        // re-serialising the JSONObject could change them.
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        // Only unparseable JSON throws. The opt getters give an empty string or 0 for a missing
        // field, so a purchase without a token gets an empty one, which IabHelper.consume rejects.
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mOrderId = o.optString("orderId");
        mSku = o.optString("productId");
        mPurchaseTime = o.optLong("purchaseTime");
        mPurchaseState = o.optInt("purchaseState");
        mDeveloperPayload = o.optString("developerPayload");
        mToken = o.optString("purchaseToken");
    }

    public String getItemType() {
        return mItemType;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getSku() {
        return mSku;
    }

    public long getPurchaseTime() {
        return mPurchaseTime;
    }

    public int getPurchaseState() {
        return mPurchaseState;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String getToken() {
        return mToken;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }
}
