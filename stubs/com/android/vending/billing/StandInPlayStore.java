// Stand-in for the Play Store's in-app billing service, which can't be had here. It answers
// unpaid: it owns no purchase to begin with, and its purchase screen ends each purchase as
// cancelled by the user. It serves the details of the products its caller adds, and consumes what
// it owns. Only payNextPurchase, which a test calls itself, makes the next purchase paid.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class StandInPlayStore extends IInAppBillingService.Stub {
	private static final int OK = 0, USER_CANCELED = 1, ITEM_UNAVAILABLE = 4, ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;

	private final Context mContext;
	/** sku -> { type, price } */
	private final Map<String, String[]> mProducts = new LinkedHashMap<String, String[]>();
	/** purchase token -> { type, sku, purchase data, signature } */
	private final Map<String, String[]> mOwned = new LinkedHashMap<String, String[]>();
	/** { sku, type, developer payload } of the last buy intent */
	private String[] mPending;
	private PrivateKey mSigner;

	public StandInPlayStore(Context context) {
		mContext = context;
	}

	public void addProduct(String sku, String type, String price) {
		mProducts.put(sku, new String[] { type, price });
	}

	/** Makes the next purchase paid, its data signed with this key. Only a test calls this. */
	public void payNextPurchase(PrivateKey signer) {
		mSigner = signer;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion == 3 ? OK : 3;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		// Each detail here holds only productId, type and price, whereas the Play Store's details
		// also carry a title, a description and price amounts.
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			String[] product = mProducts.get(sku);
			if (product != null && product[0].equals(type)) {
				details.add(json("productId", sku, "type", type, "price", product[1]));
			}
		}
		Bundle answer = response(OK);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		String[] product = mProducts.get(sku);
		if (product == null || !product[0].equals(type)) {
			return response(ITEM_UNAVAILABLE);
		}
		for (String[] owned : mOwned.values()) {
			if (owned[1].equals(sku)) {
				return response(ITEM_ALREADY_OWNED);
			}
		}
		mPending = new String[] { sku, type, developerPayload };
		Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending");
		Bundle answer = response(OK);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, screen, PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}

	/** What the purchase screen of the last buy intent answers. */
	public Intent answerPurchase() {
		if (mSigner == null) {
			return new Intent().putExtra("RESPONSE_CODE", USER_CANCELED);
		}
		String token = UUID.randomUUID().toString();
		String data = json("orderId", "GPA." + token, "packageName", mContext.getPackageName(), "productId", mPending[0],
				"purchaseTime", System.currentTimeMillis(), "purchaseState", 0, "developerPayload", mPending[2], "purchaseToken", token);
		String signature = sign(data);
		mSigner = null;
		mOwned.put(token, new String[] { mPending[1], mPending[0], data, signature });
		return new Intent().putExtra("RESPONSE_CODE", OK).putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signature);
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		// continuationToken is ignored: everything is returned in one page with no continuation
		// token, whereas the Play Store can split long lists.
		ArrayList<String> skus = new ArrayList<String>(), data = new ArrayList<String>(), signatures = new ArrayList<String>();
		for (String[] owned : mOwned.values()) {
			if (owned[0].equals(type)) {
				skus.add(owned[1]);
				data.add(owned[2]);
				signatures.add(owned[3]);
			}
		}
		Bundle answer = response(OK);
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return mOwned.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
	}

	private String sign(String data) {
		try {
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initSign(mSigner);
			signature.update(data.getBytes());
			return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Bundle response(int code) {
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", code);
		return answer;
	}

	private static String json(Object... keysAndValues) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return new JSONObject(map).toString();
	}
}
