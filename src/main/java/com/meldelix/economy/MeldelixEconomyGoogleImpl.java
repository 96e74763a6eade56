package com.meldelix.economy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;

import com.meldelix.economy.google.IabException;
import com.meldelix.economy.google.IabHelper;
import com.meldelix.economy.google.IabResult;
import com.meldelix.economy.google.Inventory;
import com.meldelix.economy.google.Purchase;
import com.meldelix.economy.google.SkuDetails;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google Play billing backend for MeldelixEconomy, built on IabHelper. Each billing entry point first
 * checks that setup is done and that no async operation is running, and reports outcomes only
 * through sendUnityMessage.
 */
public class MeldelixEconomyGoogleImpl extends MeldelixEconomy {

    /**
     * Request code given to both purchase flows; the host activity's results must be passed to
     * handleResult.
     */
    public final static int DEFAULT_PURCHASE_ACTIVITY_CODE = 10001;

    private String mBase64EncodedPublicKey = null;
    private IabHelper mHelper;

    /** True if billing service setup finished correctly */
    private boolean mHasStarted = false;
    private int mFailedStartupAttempts = 0;
    /**
     * Starts at the epoch, so the first startup attempt sees an interval far above
     * STARTUP_ATTEMPT_INTERVAL and is never throttled.
     */
    private Date mLastFailedStartupAttempt = new Date(0);
    /**
     * After 5 failed bindings, performStartup refuses without contacting the service until 300000
     * ms have passed since the last failure.
     */
    private static final int MAX_STARTUP_ATTEMPTS = 5;
    private static final long STARTUP_ATTEMPT_INTERVAL = 5 * 60 * 1000; // 5 minutes

    public MeldelixEconomyGoogleImpl(Context context) {
    	super(context);
        try {
            // A missing key or missing meta-data block ends up in one of the catches below. Either
            // way the key stays null and the constructor throws.
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(getContext().getPackageName(), PackageManager.GET_META_DATA);
            mBase64EncodedPublicKey = ai.metaData.getString("GOOGLE_PLAY_BASE_64_ENCODED_PUBLIC_KEY");
        } catch (PackageManager.NameNotFoundException nnfe) {
        	logError("Failed to load meta-data, NameNotFound", nnfe);
        } catch (NullPointerException npe) {
        	logError("Failed to load meta-data, NullPointer", npe);
        }

    	// Valid Google Base 64 Encoded Public Key is required
        if (mBase64EncodedPublicKey == null) {
			throw new RuntimeException("Must provide Google Play Base 64 Encoded Public Key in manifest under key GOOGLE_PLAY_BASE_64_ENCODED_PUBLIC_KEY");
        }

		// Only builds the helper; binding to the service happens later in performStartup.
		mHelper = new IabHelper(getContext(), mBase64EncodedPublicKey);
    }

    @Override
    public void enableLogging()
    {
    	super.enableLogging();
    	
    	// Override helper setting
        mHelper.enableDebugLogging(true);
    }

    /**
     * Returns true only when the helper handled the result; before setup finishes every result is
     * reported as unhandled.
     */
    public boolean handleResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (mHelper.isSetupDone()) {
            return mHelper.handleActivityResult(requestCode, resultCode, data);
        } else {
            // The helper is not set up yet, so the result is not handled
            return false;
        }
    }

    private interface StartupFinishedTask {
        public void runTask(boolean startupSuccess);
    }
    /**
     * Runs task(true) at once if already bound, otherwise binds unless throttled. Example: the
     * fifth failure happens at t=0, so a call at t=1 min fails immediately, and a call at t=5 min
     * resets the count and binds again. mHasStarted is only ever set here, on success.
     */
    private void performStartup(final StartupFinishedTask task) {
        // Check for reset on startup attempts
        Date timeNow = new Date();
        // With the initial epoch value this is the current time in ms, so the first check always
        // resets the counter.
        long timeInbetweenAttempts = timeNow.getTime() - mLastFailedStartupAttempt.getTime();
        if (mHasStarted) {
            // Already started
            task.runTask(true);
        } else {
            // Need to start, check we can do so.
            if (timeInbetweenAttempts >= STARTUP_ATTEMPT_INTERVAL) {
                mFailedStartupAttempts = 0;
            }
            // Refuses only when five failures have accumulated and the last one is under five
            // minutes old.
            if ((mFailedStartupAttempts >= MAX_STARTUP_ATTEMPTS) && (timeInbetweenAttempts < STARTUP_ATTEMPT_INTERVAL)) {
                // Exceeded max attempts or not enough time passed
                logDebug("Startup failed - Max number of startup attempts exceeded or not enough time has passed since last startup attempt");
                task.runTask(false);
            } else {
                // Try to bind to the Google Play service
                mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                    @Override
                    public void onIabSetupFinished(IabResult result) {
                        if (result.isSuccess()) {
                            logDebug("Service binding successfull");
                            mHasStarted = true;
                            task.runTask(true);
                        } else {
                            logDebug("Service binding failed");
                            // Timestamp and counter change only on failure; after a success
                            // mHasStarted short-circuits every later call.
                            mLastFailedStartupAttempt = new Date();
                            mFailedStartupAttempts += 1;
                            task.runTask(false);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void startup() {
        performStartup(new StartupFinishedTask() {
            @Override
            public void runTask(boolean startupSuccess) {
                if (startupSuccess == true) {
                    // activity has been started - respond to any previously unprocessed purchases
                    reattemptPurchases();
                }
            }
        });
    }

    @Override
    public void destroy()
    {
    	super.destroy();
    	
        if (mHelper != null) {
        	mHelper.dispose();
        }
    }

    @Override
    public void purchase(String itemSku, String variantCode, String additionalProperties, Object activity, String trackingId) {
        purchase(itemSku, variantCode, additionalProperties, activity, false, trackingId);
    }

    @Override
    public void purchaseSubscription(String itemSku, String variantCode, String additionalProperties, Object activity, String trackingId) {
        purchase(itemSku, variantCode, additionalProperties, activity, true, trackingId);
    }

    @Override
    public void closePurchase(String transactionIdentifier, String notificationId,
                              String signedData, String signature)
    {
        logDebug("closePurchase method called");

        // Null means there is nothing to consume; subscription purchase results carry a null
        // notificationId.
        if (notificationId == null) {
            // Nothing to consume
            return;
        }
       if (!mHelper.isSetupDone()) {
            // Helper not ready to use yet
            logError("consume purchase failed - billing not yet started");
        } else {
            try {
                // The purchase is rebuilt from the signed JSON and signature, so signedData must
                // be the original JSON sent in ON_PURCHASE_SUCCESS. The type is fixed to "inapp".
                Purchase purchase = new Purchase("inapp", signedData, signature);
                // Success and failure are only logged; no callback reaches the Unity side.
                mHelper.consume(purchase);
            } catch (IabException ex) {
                logError("consume purchase failed", ex);
            } catch (JSONException ex) {
                logError("consume purchase failed", ex);
            }
		}
    }

	@Override
    public void restorePurchases() {
        logDebug("restorePurchases method called");
        if (!mHelper.isSetupDone()) {
            // Helper not ready to use yet
            logDebug("restorePurchases failed - billing not yet started");
            // Every restore failure, including a failed query, is sent as
            // ON_PURCHASE_RESTORE_ERROR with code "FailedToRestore".
            sendUnityErrorMessage(ON_PURCHASE_RESTORE_ERROR, "FailedToRestore", "Billing is not supported or active on this device");
        } else if (mHelper.isAsyncInProgress()) {
            logDebug("restorePurchases failed - operation already in progress");
            sendUnityErrorMessage(ON_PURCHASE_RESTORE_ERROR, "FailedToRestore", "Helper is busy.");
        } else {
            mHelper.queryInventoryAsync(mRestoreNonConsumablePurchasesAdapter);
        }
	}

    @Override
    public void fetchItemInfo(String itemSkusString) {
        logDebug("fetchItemInfo method called");

        // Splits on commas and drops surrounding whitespace: "a , b,c" gives [a, b, c]. An empty
        // string yields one empty SKU, and a null string throws before any state check.
        final List<String> itemSkus = Arrays.asList(itemSkusString.split("\\s*,\\s*"));
        if (!mHelper.isSetupDone()) {
            // Helper not ready to use yet
            logDebug("fetchItemInfo failed - billing not yet started");
        } else if (mHelper.isAsyncInProgress()) {
            logDebug("fetchItemInfo failed - operation already in progress");
        } else {
            // When setup is not done or the helper is busy, the caller gets no
            // ON_ITEM_INFO_FETCH_COMPLETED at all.
            Handler mainHandler = new Handler(getContext().getMainLooper());

            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        mHelper.queryInventoryAsync(true, itemSkus, new FetchPricesHelper(itemSkus));
                    } catch (Throwable t) {
                        logWarn(t.getLocalizedMessage());
                    }
                }
            };
            mainHandler.post(myRunnable);
        }
    }

    /**
     * Query all the outstanding purchases and process each in-app one.
     */
    private void reattemptPurchases()
    {
        logDebug("calling reattemptPurchases");
        // Runs from startup and purchase callbacks, so it checks both that the helper exists and
        // that setup is done.
        if (mHelper == null || !mHelper.isSetupDone()) {
            // Helper not ready to use yet
            logDebug("reattemptPurchases failed - billing not yet started");
        } else if (mHelper.isAsyncInProgress()) {
            logDebug("reattemptPurchases failed - operation already in progress");
        } else {
            try {
                // Every outstanding in-app purchase is sent again as ON_PURCHASE_SUCCESS, so the
                // receiver can see the same purchase repeatedly until closePurchase consumes it.
                mHelper.queryInventoryAsync(mReattemptPurchasesAdapter);
            } catch (Throwable t) {
                logWarn(t.getLocalizedMessage());
            }
        }
    }

    /**
     * Callback adapter to request all the user's purchases.
     */
    private IabHelper.QueryInventoryFinishedListener mReattemptPurchasesAdapter = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result,
                Inventory inventory) {
            if (result.isFailure()) {
                // Handle failure
                logError("mReattemptPurchasesAdapter failed: " + result.getMessage());

            } else {
                // Send all outstanding purchases through processing
                for (Purchase purchase : inventory.getAllPurchases()) {
                    // Only "inapp" items are handled here; subscriptions go through
                    // restorePurchases.
                    if ((purchase.getItemType() != null) && purchase.getItemType().equals("inapp")) {
                        processReceipt(purchase.getDeveloperPayload(), purchase.getOrderId(), new Date(purchase.getPurchaseTime()),
                                purchase.getSku(), purchase.getOriginalJson(), purchase.getSignature(), purchase.getToken());
                    }
                }
            }
        }
    };

    /**
     * Callback adapter to request all the user's non-consumable items
     */
    private IabHelper.QueryInventoryFinishedListener mRestoreNonConsumablePurchasesAdapter = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result,
                Inventory inventory) {
            if (result.isFailure()) {
                // Handle failure
                sendUnityErrorMessage(ON_PURCHASE_RESTORE_ERROR,
                        "FailedToRestore",
                        result.getMessage());
            } else {
                // Send all subscription purchases through processing
                for (Purchase purchase : inventory.getAllPurchases()) {
                    if ((purchase.getItemType() != null) && purchase.getItemType().equals("subs")) {
                        processReceipt(purchase.getDeveloperPayload(), purchase.getOrderId(), new Date(purchase.getPurchaseTime()),
                                       purchase.getSku(), purchase.getOriginalJson(), purchase.getSignature(), purchase.getToken());
                    }
                }
                // restore purchases is complete ...
                sendUnityMessage(ON_PURCHASE_RESTORE_COMPLETED);
            }
        }
    };

    /**
     * Call-back adapter to request product/item prices.
     */
    private class FetchPricesHelper implements IabHelper.QueryInventoryFinishedListener {

        /**
         * Builds the ON_ITEM_INFO_FETCH_COMPLETED payload: ITEM_SKUS maps to a JSON string whose
         * values are themselves JSON strings, e.g.
         * {"itemSkus":"{\"gem\":\"{\\\"localizedPrice\\\":\\\"...\\\"}\"}"}.
         */
        private List<String> mItemSkus;
        private Map<String, String> mData = new HashMap<String, String>();
        private Map<String, String> mItemSkuDetails = new HashMap<String, String>();

        /**
         * Constructor.
         * @param itemSkus the item SKUs
         */
        private FetchPricesHelper(List<String> itemSkus) {
            mItemSkus = itemSkus;
            // Starts mData as "{}" so that a failed query still sends the ITEM_SKUS key.
            populateCallbackData();
        }

        @Override
        public void onQueryInventoryFinished(IabResult result,
                Inventory inventory) {
            if (result.isFailure()) {
                // Handle failure

                // Callback data still holds an empty json object
                sendUnityMessage(ON_ITEM_INFO_FETCH_COMPLETED, mData);
            } else {
                // Collect the price of each requested item
                for (String itemSku : mItemSkus) {
                    SkuDetails itemDetails = inventory.getSkuDetails(itemSku);
                    // SKUs the store does not return are left out, so the result may list fewer
                    // items, or none.
                    if (itemDetails == null) {
                        // This item was not found, ignore
                        continue;
                    }

                    Map<String, String> details = new HashMap<String, String>();
                    details.put("localizedPrice", itemDetails.getPrice());
                    // Each entry is serialized to a string first, so the outer object holds
                    // strings, not nested objects.
                    mItemSkuDetails.put(itemSku, new JSONObject(details).toString());
                }

                // Update list
                populateCallbackData();

                sendUnityMessage(ON_ITEM_INFO_FETCH_COMPLETED, mData);
            }
        }

        /**
         * Populate the callback data to include the itemSkuDetails
         */
        private void populateCallbackData() {
            mData.put(ITEM_SKUS, new JSONObject(mItemSkuDetails).toString());
        }
    };

    /**
     * Dispatch a received receipt to the Unity3d layer.
     *
     * @param requestId The request ID.
     * @param transactionId The transaction ID.
     * @param date The date the purchase was made.
     * @param itemSku The product SKU identifier.
     * @param signedData The signed transaction record as a string.
     * @param signature The signature of the signed data.
     * @param notificationId The purchase token, or null if there is none to consume.
     */
    private void processReceipt(final String requestId, final String transactionId, final Date date,
    		final String itemSku, final String signedData, final String signature, final String notificationId) {
        // The literal keys must stay equal to REQUEST_ID, ITEM_SKU, TRANSACTION_ID, DATE,
        // SIGNED_DATA, SIGNATURE and NOTIFICATION_ID. requestId is the developer payload, i.e. the
        // UUID that performPurchase reported in ON_PURCHASE_INITIATED.
        Map<String, String> data = new HashMap<String, String>();
        data.put("requestId", requestId);
        data.put("itemSku", itemSku);
        data.put("transactionId", transactionId);
        data.put("date", dateToISO8601(date));
        data.put("signedData", signedData);
        data.put("signature", signature);
        data.put("notificationId", notificationId);

        sendUnityMessage(ON_PURCHASE_SUCCESS, data);
    }

    /**
     * Launches the purchase flow and reports that the purchase was initiated.
     *
     * @see #purchase and #purchaseSubscription for parameter descriptions.
     */
    private void performPurchase(String itemSku, String variantCode, String additionalProperties, Object activity, boolean isSubscription, String trackingId) {
        // The Helper is busy...
        if (mHelper.isAsyncInProgress()) {
            sendPurchaseErrorMessage(itemSku, "BillingNotSupported", "Purchase flow is already in progress.");
            logDebug("purchase failed - operation already in progress");
        } else {
            // The same UUID is the developer payload and the REQUEST_ID of ON_PURCHASE_INITIATED,
            // which lets the receiver pair a later success with its start.
            String requestId = UUID.randomUUID().toString();
            if (isSubscription) {
                // Throws ClassCastException if activity is not an Activity; purchase only checks
                // for null.
                mHelper.launchSubscriptionPurchaseFlow((Activity) activity, itemSku, DEFAULT_PURCHASE_ACTIVITY_CODE, new OnIabPurchaseFinishedHelper(requestId, itemSku), requestId);
            } else {
                mHelper.launchPurchaseFlow((Activity) activity, itemSku, DEFAULT_PURCHASE_ACTIVITY_CODE, new OnIabPurchaseFinishedHelper(requestId, itemSku), requestId);
            }

            Map<String, String> result = new HashMap<String, String>();
            result.put(REQUEST_ID, requestId);
            result.put(ITEM_SKU, itemSku);
            result.put(VARIANT_CODE, variantCode);
            result.put(ADDITIONAL_PROPERTIES, additionalProperties);
            result.put(TRACKING_ID, trackingId);

            // Sent right after the flow is launched; the outcome arrives later as success, cancel
            // or error.
            sendUnityMessage(ON_PURCHASE_INITIATED, result);
        }
    }

    /**
     * Checks to make sure the Activity is valid and the Helper is ready to pick
     * up new Item purchases, and then delegates to performPurchase if
     * everything is in order.
     *
     * @param itemSku
     * @param variantCode
     * @param additionalProperties
     * @param activity - a Unity3d Java activity instance from which we get the context
     * @param isSubscription
     * @param trackingId
     */
    private void purchase(final String itemSku, final String variantCode, final String additionalProperties, final Object activity, final boolean isSubscription, final String trackingId) {
        logDebug("purchase method called");

        // Checked first, so a null activity never triggers a startup attempt.
        if (null == activity) {
            sendPurchaseErrorMessage(itemSku, "DeveloperError", "Activity must be specified");
        } else if (!mHelper.isSetupDone()) {
            // Helper not ready to use yet
            logDebug("Billing not yet started - retrying startup");
            // Retries binding, subject to the five-failure throttle, and purchases from the
            // callback if it succeeds.
            performStartup(new StartupFinishedTask() {
                @Override
                public void runTask(boolean startupSuccess) {
                    if (startupSuccess) {
                        logDebug("Attempting purchase after successful startup retry");
                        performPurchase(itemSku, variantCode, additionalProperties, activity, isSubscription, trackingId);
                    } else {
                        // Still no good
                        sendPurchaseErrorMessage(itemSku, "BillingNotSupported", "Billing was not started successfully.");
                        logDebug("purchase failed - billing not yet started");
                    }
                }
            });
            sendPurchaseErrorMessage(itemSku, "BillingNotSupported", "Billing was not started successfully.");
            logDebug("Retrying startup failed");
        } else {
            performPurchase(itemSku, variantCode, additionalProperties, activity, isSubscription, trackingId);
        }
    }

    /**
     * Send a purchase error message to the Unity3d layer (calls the {@code ON_PURCHASE_ERROR} callback)
     * with the given params.
     * @param itemSku
     * @param errorCode
     * @param errorMessage
     */
    private void sendPurchaseErrorMessage(String itemSku, String errorCode, String errorMessage) {
        Map<String, String> result = new HashMap<String, String>();
        result.put(ITEM_SKU, itemSku);
        result.put(ERROR_CODE, errorCode);
        result.put(ERROR_MESSAGE, errorMessage);

        sendUnityMessage(ON_PURCHASE_ERROR, result);
    }

    /**
     * Callback adapter for when an in-app purchase is finished.
     */
    private class OnIabPurchaseFinishedHelper implements IabHelper.OnIabPurchaseFinishedListener {

        private String mItemSku;
        private String mRequestId;

        /**
         * Constructor.
         * @param requestId The request ID
         * @param itemSku The item SKU.
         */
        private OnIabPurchaseFinishedHelper(String requestId, String itemSku) {
            mItemSku = itemSku;
            mRequestId = requestId;
        }

        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            logDebug("onIabPurchaseFinished called");
            if (result.isSuccess()) {
            	logDebug("onPurchaseStateChange with purchase state: " + purchase.getPurchaseState());
            	processReceipt(purchase.getDeveloperPayload(), purchase.getOrderId(), new Date(purchase.getPurchaseTime()),
            			purchase.getSku(), purchase.getOriginalJson(), purchase.getSignature(),
                        (purchase.getItemType() != null && purchase.getItemType().equals("subs")) ? null : purchase.getToken());
            }
            // The result is not OK
            // There are many reasons why the result might not be OK (user
            // cancels, developer error etc). Communicate them where possible
            // and allowed.
            else {
                // Send the appropriate response based on the Google Play
                // or helper response code
                int responseCode = result.getResponse();

                // Google Play response codes and the helper's negative codes share the same Unity
                // error codes; any unlisted code becomes "UnknownError" with the number in the
                // message.
                if ((responseCode == 1) || (responseCode == IabHelper.IABHELPER_USER_CANCELLED)) {
                    sendPurchaseCancelMessage();
                } else if ((responseCode == IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE) || (responseCode == IabHelper.IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE)) {
                    sendPurchaseErrorMessage("BillingNotSupported", "Failed to purchase item:  Billing/subscriptions not supported");
                } else if (responseCode == 4) {
                    sendPurchaseErrorMessage("InvalidSku", "Failed to purchase item:  Item not available");
                } else if ((responseCode == 5) || (responseCode == IabHelper.IABHELPER_MISSING_TOKEN)) {
                    sendPurchaseErrorMessage("DeveloperError", "Failed to purchase item:  Developer configuration error");
                } else if ((responseCode == 6) ||
                           (responseCode == IabHelper.IABHELPER_UNKNOWN_ERROR) ||
                           (responseCode == IabHelper.IABHELPER_UNKNOWN_PURCHASE_RESPONSE)) {
                    sendPurchaseErrorMessage("UnknownError", "Failed to purchase item:  Unknown error");
                } else if (responseCode == 7) {
                    sendPurchaseErrorMessage("DeveloperError", "Failed to purchase item:  Item already owned");
                    // attempt to re-send the errored purchase if it was owned
                    // run it on the main thread
                    Handler mainHandler = new Handler(getContext().getMainLooper());
                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {
                            reattemptPurchases();
                        }
                    };
                    mainHandler.post(myRunnable);
                } else if (responseCode == 8) {
                    sendPurchaseErrorMessage("DeveloperError", "Failed to purchase item:  Item not owned");
                } else if (responseCode == IabHelper.IABHELPER_BAD_RESPONSE) {
                    sendPurchaseErrorMessage("ParseError", "Failed to purchase item:  Bad response");
                } else if (responseCode == IabHelper.IABHELPER_REMOTE_EXCEPTION) {
                    sendPurchaseErrorMessage("ServerCommunicationError", "Failed to purchase item:  Server communication error");
                } else if (responseCode == IabHelper.IABHELPER_SEND_INTENT_FAILED) {
                    sendPurchaseErrorMessage("ServerCommunicationError", "Failed to purchase item:  Send intent failed");
                } else {
                    sendPurchaseErrorMessage("UnknownError", "Failed to purchase item: Error Code is " + responseCode);
                }
            }
        }

        /**
         * Convenience method to send an error message to the Unity game object.
         *
         * @param errorCode The error code.
         * @param errorMessage The error message.
         */
        private void sendPurchaseErrorMessage(String errorCode, String errorMessage) {
            // Unlike the outer sendPurchaseErrorMessage, this one adds REQUEST_ID, so errors after
            // launch can be matched to ON_PURCHASE_INITIATED.
            Map<String, String> result = new HashMap<String, String>();
            result.put(ITEM_SKU, mItemSku);
            result.put(REQUEST_ID, mRequestId);
            result.put(ERROR_CODE, errorCode);
            result.put(ERROR_MESSAGE, errorMessage);

            sendUnityMessage(ON_PURCHASE_ERROR, result);
        }

        /**
         * Convenience method to send purchase cancelled message to the Unity game object.
         */
        private void sendPurchaseCancelMessage() {
            Map<String, String> result = new HashMap<String, String>();
            result.put(ITEM_SKU, mItemSku);
            result.put(REQUEST_ID, mRequestId);

            sendUnityMessage(ON_PURCHASE_CANCELLED, result);
        }
    };
}
