/*
 * Wraps the bound IInAppBillingService. startSetup must finish successfully first, because it
 * fills mService and the support flags that purchase, query and consume then use directly. A
 * purchase runs in two halves: launchPurchaseFlow starts the store's screen, and
 * handleActivityResult, called from the activity's onActivityResult, finishes it through
 * endPurchase. Only one purchase can be in progress, since the halves share one request code and
 * one listener. Inventory queries run the blocking service calls on their own thread and report on
 * the main thread, while consume blocks its caller.
 */
package com.meldelix.economy.google;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Talks to Google Play's in-app billing service (API version 3): binds it, queries the owned
 * purchases and the SKUs' details, runs the purchase flows and consumes purchases. Every purchase
 * the store hands over is checked against the app's base-64 public key; one whose signature does
 * not match is never reported as owned or bought.
 */
public class IabHelper {
    private static final String TAG = "IabHelper";

    /** The store's response codes */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    /** The helper's own result codes */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_MISSING_TOKEN = -1007;
    public static final int IABHELPER_UNKNOWN_ERROR = -1008;
    public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;

    /**
     * Sent to the service to pick the product kind, and stored in each Purchase.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    private static final int API_VERSION = 3;
    /**
     * Keys of the bundles and intents that the service replies with.
     */
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    private static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    /**
     * Key under which getSkuDetails receives the SKUs to look up.
     */
    private static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    /**
     * The application context, so the helper keeps no activity alive while bound.
     */
    private final Context mContext;
    private final String mSignatureBase64;
    private boolean mDebugLog = false;
    /**
     * True only after the service has connected and supports in-app billing; a disconnect or
     * dispose clears it.
     */
    private boolean mSetupDone = false;
    /**
     * Decides whether subscription purchases are tried and whether subscriptions are queried at
     * all.
     */
    private boolean mSubscriptionsSupported = false;
    /** True from the start of an inventory query or purchase flow until its listener is called. */
    private volatile boolean mAsyncInProgress = false;

    /**
     * Null until the service connects, and again after a disconnect or dispose. Purchase, query
     * and consume call it without checking, so they need a finished setup.
     */
    private IInAppBillingService mService;
    /**
     * Set only when bindService succeeded, so dispose unbinds only a real binding.
     */
    private ServiceConnection mServiceConn;

    /** The purchase flow in progress: its request code, item type and listener. */
    private int mRequestCode;
    private String mPurchasingItemType;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context context, String base64PublicKey) {
        mContext = context.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public boolean isSetupDone() {
        return mSetupDone;
    }

    public boolean isAsyncInProgress() {
        return mAsyncInProgress;
    }

    /**
     * Binds the billing service and checks that it supports API version 3. The listener learns the
     * outcome once the service is connected, or at once when the device has no billing service.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // Setting the package makes the bind intent explicit, resolving only to the store's
        // billing service.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                String packageName = mContext.getPackageName();
                IabResult result;
                try {
                    // In-app support is required; subscription support is only recorded, so its
                    // absence does not fail setup.
                    int response = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
                    if (response == BILLING_RESPONSE_RESULT_OK) {
                        mSubscriptionsSupported = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
                        mSetupDone = true;
                        result = new IabResult(response, "Setup successful.");
                    } else {
                        result = new IabResult(response, "Billing v" + API_VERSION + " is not supported.");
                    }
                } catch (RemoteException e) {
                    // After a remote failure mSetupDone stays false, and the listener gets the
                    // helper's code -1001.
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
                }
                logDebug(result.getMessage());
                // The connection's callbacks arrive on the main thread, so the listener runs there
                // too.
                listener.onIabSetupFinished(result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // mServiceConn is kept, so dispose can still unbind after the service went away.
                mService = null;
                mSetupDone = false;
            }
        };
        // Checking first that a service resolves means bindService is never tried on a device
        // without the store. A failed bind is handled the same way, and its connection is dropped.
        if (!mContext.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()
                && mContext.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE)) {
            mServiceConn = connection;
        } else {
            // In this case the listener runs inside startSetup itself, before it returns.
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    /** Unbinds the billing service; the helper can't be used after this. */
    public void dispose() {
        // With the listener cleared, a purchase answer arriving later makes handleActivityResult
        // return false.
        mSetupDone = false;
        mPurchaseListener = null;
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
            mServiceConn = null;
        }
        mService = null;
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        launchPurchaseFlow(activity, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
    }

    public void launchSubscriptionPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        launchPurchaseFlow(activity, sku, ITEM_TYPE_SUBS, requestCode, listener, extraData);
    }

    /**
     * Starts the store's purchase screen with the given request code. Its answer reaches the
     * listener through handleActivityResult; extraData comes back as the purchase's developer
     * payload.
     */
    private void launchPurchaseFlow(Activity activity, String sku, String itemType, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        // The state is stored before the subscription check, so endPurchase finds the listener and
        // clears the busy flag even on that early exit.
        mAsyncInProgress = true;
        mRequestCode = requestCode;
        mPurchasingItemType = itemType;
        mPurchaseListener = listener;
        if (itemType.equals(ITEM_TYPE_SUBS) && !mSubscriptionsSupported) {
            endPurchase(new IabResult(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE, "Subscriptions are not available."), null);
            return;
        }
        try {
            // extraData travels with the purchase and comes back as its developer payload.
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, itemType, extraData);
            int response = buyIntentBundle.getInt(RESPONSE_CODE);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                endPurchase(new IabResult(response, "Unable to buy item " + sku + "."), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            logDebug("Launching buy intent for " + sku + ". Request code: " + requestCode);
            // The empty fill-in intent and zero flags send the store's intent unchanged; the
            // answer comes to the activity's onActivityResult with this request code.
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            endPurchase(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            endPurchase(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow."), null);
        }
    }

    /**
     * Reads the store's answer to the purchase flow started with this request code. Returns false
     * for any other activity result.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A listener already cleared by endPurchase or dispose makes a repeated or late result go
        // back to the caller as well.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        if (data == null) {
            endPurchase(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result."), null);
            return true;
        }
        // A missing code counts as OK, so the outcome then rests on resultCode and on the data and
        // signature.
        int response = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
        // Cases: RESULT_OK with code 0 is a purchase to check, and RESULT_OK with another code,
        // say 5, reports that code. RESULT_CANCELED reports -1005, and any other resultCode
        // reports -1006.
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            if (purchaseData == null || signature == null) {
                endPurchase(new IabResult(IABHELPER_UNKNOWN_ERROR, "IAB returned null purchase data or signature."), null);
                return true;
            }
            try {
                Purchase purchase = new Purchase(mPurchasingItemType, purchaseData, signature);
                // The purchase is parsed before the check, so a bad signature can still name the
                // SKU in its message and hand the purchase over with a failure result.
                if (verifyPurchase(purchaseData, signature)) {
                    endPurchase(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success."), purchase);
                } else {
                    endPurchase(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku() + "."), purchase);
                }
            } catch (JSONException e) {
                endPurchase(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
            }
        } else if (resultCode == Activity.RESULT_OK) {
            endPurchase(new IabResult(response, "Problem purchasing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            endPurchase(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else {
            endPurchase(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
        }
        return true;
    }

    /**
     * The listener is taken and cleared, and the busy flag dropped, before it is called, so the
     * listener may start another purchase without that being undone afterwards.
     */
    private void endPurchase(IabResult result, Purchase purchase) {
        logDebug("Purchase finished: " + result.getMessage());
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        mAsyncInProgress = false;
        if (listener != null) {
            listener.onIabPurchaseFinished(result, purchase);
        }
    }

    /** Consumes an owned in-app purchase, so that it can be bought again. */
    public void consume(Purchase purchase) throws IabException {
        // A purchase whose JSON lacks purchaseToken has an empty token, which throws -1007 here
        // without contacting the store.
        String token = purchase.getToken();
        if (token == null || token.isEmpty()) {
            throw new IabException(IABHELPER_MISSING_TOKEN, "Purchase is missing a token for sku " + purchase.getSku() + ".");
        }
        try {
            // A blocking call on the caller's thread; a failing store code becomes the exception's
            // code.
            int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), token);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                throw new IabException(response, "Error consuming sku " + purchase.getSku() + ".");
            }
            logDebug("Successfully consumed sku " + purchase.getSku());
        } catch (RemoteException e) {
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming sku " + purchase.getSku() + ".", e);
        }
    }

    /**
     * Without SKU details moreSkus is never read, so null is fine here.
     */
    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        queryInventoryAsync(false, null, listener);
    }

    /**
     * Queries the owned purchases, and with querySkuDetails also the details of moreSkus, off the
     * UI thread; the listener is called on the UI thread.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
        // The handler is tied to the main looper whatever thread calls this, so the listener
        // always runs on the main thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        // Set on the caller's thread before the worker starts and cleared on the main thread just
        // before the listener, so it covers the whole query.
        mAsyncInProgress = true;
        // The thread's name begins with IabHelper, which Device.settle in the tests looks for in
        // order to wait on the query.
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                Inventory inventory = null;
                try {
                    inventory = queryInventory(querySkuDetails, moreSkus);
                } catch (IabException e) {
                    // On failure the listener gets a null inventory and the thrown exception's
                    // result.
                    result = e.getResult();
                }
                final IabResult finalResult = result;
                final Inventory finalInventory = inventory;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        mAsyncInProgress = false;
                        listener.onQueryInventoryFinished(finalResult, finalInventory);
                    }
                });
            }
        }, "IabHelper inventory").start();
    }

    /**
     * In-app items come first, then subscriptions, but only when setup found them supported.
     * RemoteException and JSONException become IabException with codes -1001 and -1002, so callers
     * handle one exception type.
     */
    private Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
        Inventory inventory = new Inventory();
        try {
            queryPurchases(inventory, ITEM_TYPE_INAPP);
            if (querySkuDetails) {
                querySkuDetails(inventory, ITEM_TYPE_INAPP, moreSkus);
            }
            if (mSubscriptionsSupported) {
                queryPurchases(inventory, ITEM_TYPE_SUBS);
                if (querySkuDetails) {
                    querySkuDetails(inventory, ITEM_TYPE_SUBS, moreSkus);
                }
            }
        } catch (RemoteException e) {
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.", e);
        } catch (JSONException e) {
            throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.", e);
        }
        return inventory;
    }

    private void queryPurchases(Inventory inventory, String itemType) throws RemoteException, JSONException, IabException {
        Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), itemType, null);
        // A failing code from the store aborts the whole query, discarding what was already
        // collected.
        int response = owned.getInt(RESPONSE_CODE);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            throw new IabException(response, "Error refreshing inventory (querying owned items).");
        }
        ArrayList<String> purchaseDataList = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
        ArrayList<String> signatureList = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
        if (purchaseDataList == null || signatureList == null) {
            throw new IabException(IABHELPER_BAD_RESPONSE, "Bundle returned from getPurchases() doesn't contain required fields.");
        }
        // The two lists run in parallel, entry i of one matching entry i of the other. Entries
        // failing verification are logged and left out rather than failing the query.
        for (int i = 0; i < purchaseDataList.size(); i++) {
            if (verifyPurchase(purchaseDataList.get(i), signatureList.get(i))) {
                inventory.addPurchase(new Purchase(itemType, purchaseDataList.get(i), signatureList.get(i)));
            } else {
                Log.w(TAG, "Purchase signature verification failed, not adding item: " + purchaseDataList.get(i));
            }
        }
    }

    private void querySkuDetails(Inventory inventory, String itemType, List<String> skus) throws RemoteException, JSONException, IabException {
        Bundle query = new Bundle();
        // Copied because the Bundle needs an ArrayList; skus must not be null when details are
        // asked for.
        query.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, new ArrayList<String>(skus));
        Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), itemType, query);
        ArrayList<String> detailsList = details.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
        // Without a list the store's code is thrown, unless it claims 0; then -1002 is used
        // instead, so the result never reads as success.
        if (detailsList == null) {
            int response = details.getInt(RESPONSE_CODE);
            throw new IabException(response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE, "Error querying SKU details.");
        }
        for (String json : detailsList) {
            inventory.addSkuDetails(new SkuDetails(json));
        }
    }

    /** True when signature is the store's SHA1withRSA signature of signedData under the app's public key. */
    private boolean verifyPurchase(String signedData, String signature) {
        // The key is decoded on every call; any failure along the way, such as bad base-64 or an
        // invalid key, counts as not verified.
        try {
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(keySpec));
            verifier.update(signedData.getBytes());
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.w(TAG, "Purchase signature could not be verified: " + e);
            return false;
        }
    }

    private void logDebug(String message) {
        if (mDebugLog) {
            Log.d(TAG, message);
        }
    }
}
