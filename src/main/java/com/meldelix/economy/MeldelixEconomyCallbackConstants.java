/*
 * Declares string constants: a native library version, the names of callback messages, and the
 * keys of the entries in callback payload maps. As interface fields they are implicitly public,
 * static and final, so their values are compiled into the code that uses them.
 */
package com.meldelix.economy;

/**
 * Meldelix Economy callback string constants
 */
public interface MeldelixEconomyCallbackConstants
{
	public static final String MECO_NATIVE_LIB_VERSION = "2.15";

	/* Callback messages */
    public static final String ON_ITEM_INFO_FETCH_COMPLETED = "OnItemInfoFetchCompleted";
    /**
     * Each callback name is passed as the first argument of sendUnityMessage, so its value must
     * match the receiver's handler name exactly.
     */
    public static final String ON_PURCHASE_CANCELLED = "OnPurchaseCancelled";
    public static final String ON_PURCHASE_ERROR = "OnPurchaseError";
    public static final String ON_PURCHASE_INITIATED = "OnPurchaseInitiated";
    public static final String ON_PURCHASE_SUCCESS = "OnPurchaseSuccess";
    public static final String ON_PURCHASE_RESTORE_INITIATED = "OnPurchaseRestoreInitiated";
    public static final String ON_PURCHASE_RESTORE_COMPLETED = "OnPurchaseRestoreCompleted";
    public static final String ON_PURCHASE_RESTORE_ERROR = "OnPurchaseRestoreError";    

    /* Message elements */
    public static final String ITEM_SKUS = "itemSkus";
    public static final String ITEM_SKU = "itemSku";
    public static final String REQUEST_ID = "requestId";
    public static final String VARIANT_CODE = "variantCode";
    public static final String DATE = "date";
    public static final String ERROR_CODE = "errorCode";
    public static final String ERROR_MESSAGE = "errorMessage";
    public static final String ADDITIONAL_PROPERTIES = "additionalProperties";
    public static final String SIGNED_DATA = "signedData";
    public static final String SIGNATURE = "signature";
    public static final String TRANSACTION_ID = "transactionId";
    /**
     * Unlike the other keys, this one is spelled with an underscore, and the purchase-initiated
     * payload carries it under exactly this spelling.
     */
    public static final String TRACKING_ID = "tracking_id";
    public static final String USER_ID = "userId";
    public static final String STORE_FRONT_TYPE = "storeFrontType";
    public static final String STORE_FRONT_LIB_VERSION = "storeFrontLibVersion";
    /**
     * In Google billing payloads this key carries the purchase token, and closePurchase consumes
     * nothing when that token is null.
     */
    public static final String NOTIFICATION_ID = "notificationId";
    public static final String PURCHASE_TOKEN = "purchaseToken";
}
