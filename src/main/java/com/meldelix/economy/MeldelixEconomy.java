/*
 * Shares what every store backend needs: the context it was created with, a logging switch and the
 * means of sending results to the game. Subclasses implement startup, the purchase calls, restore
 * and item queries. They report each outcome through sendUnityMessage or sendUnityErrorMessage,
 * which turn a string map into JSON and pass it to UnityPlayer.UnitySendMessage.
 */
package com.meldelix.economy;

import android.content.Context;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Base of the store backends. The game creates a backend with its activity and calls the methods
 * below; every outcome reaches the game as a message to the MeldelixEconomy game object, whose
 * method is the callback name and whose argument is one JSON object.
 */
public abstract class MeldelixEconomy implements MeldelixEconomyCallbackConstants
{
	private static final String TAG = "MeldelixEconomy";
	private static final String UNITY_GAME_OBJECT = "MeldelixEconomy";

	private final Context mContext;
	/** Debug lines are logged only after enableLogging; warnings and errors always are. */
	private boolean mLoggingEnabled = false;

	public MeldelixEconomy(Context context)
	{
		mContext = context;
	}

	public Context getContext()
	{
		return mContext;
	}

	public void enableLogging()
	{
		mLoggingEnabled = true;
	}

	public abstract void startup();

	public void destroy()
	{
		logDebug("destroy method called");
	}

	public abstract void purchase(String itemSku, String variantCode, String additionalProperties, Object activity, String trackingId);

	public abstract void purchaseSubscription(String itemSku, String variantCode, String additionalProperties, Object activity, String trackingId);

	public abstract void closePurchase(String transactionIdentifier, String notificationId, String signedData, String signature);

	public abstract void restorePurchases();

	public abstract void fetchItemInfo(String itemSkusString);

	protected void sendUnityMessage(String callbackName)
	{
		// With no data the game still gets a JSON argument, the empty object {}.
		sendUnityMessage(callbackName, new HashMap<String, String>());
	}

	protected void sendUnityMessage(String callbackName, Map<String, String> data)
	{
		// Keys and values are all strings, so the message is always a flat JSON object.
		String message = new JSONObject(data).toString();
		logDebug("Sending " + callbackName + ": " + message);
		UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, callbackName, message);
	}

	protected void sendUnityErrorMessage(String callbackName, String errorCode, String errorMessage)
	{
		Map<String, String> data = new HashMap<String, String>();
		// ERROR_CODE and ERROR_MESSAGE come from MeldelixEconomyCallbackConstants, so every error
		// callback carries the same two keys.
		data.put(ERROR_CODE, errorCode);
		data.put(ERROR_MESSAGE, errorMessage);
		sendUnityMessage(callbackName, data);
	}

	/** For example 2024-03-01T12:00:00Z. */
	protected String dateToISO8601(Date date)
	{
		// A new format on each call avoids sharing a SimpleDateFormat, which is not thread-safe;
		// Locale.US keeps the digits ASCII.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		// The zone must be UTC because the pattern writes a literal Z rather than the real offset.
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date);
	}

	protected void logDebug(String message)
	{
		if (mLoggingEnabled)
		{
			Log.d(TAG, message);
		}
	}

	protected void logWarn(String message)
	{
		Log.w(TAG, message);
	}

	protected void logError(String message)
	{
		Log.e(TAG, message);
	}

	protected void logError(String message, Throwable throwable)
	{
		Log.e(TAG, message, throwable);
	}
}
