/*
 * Bridges Unity to GCM registration. _RegisterForGCM runs on the UI thread and checks Play
 * services. It then either returns a cached registration id from shared preferences or starts an
 * AsyncTask that registers with GCM and caches the new id. The id is stored together with the
 * app's version code, and getRegistrationId treats it as missing once that code changes, so an app
 * update forces a new registration. Every outcome is serialized by createRegistrationResponse and
 * delivered through UnityPlayer.UnitySendMessage.
 */
package com.meldelix.GCM;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;


public class MeldelixGCMManager {
	private final static String TAG = "MeldelixGCM";
	/**
	 * The Unity GameObject and method that receive every registration reply from this class.
	 */
	private final static String mUnityObject = "MeldelixUnityCallbacks";
	private final static String mUnityMethod = "HandleCallbacks";
	
	/**
	 * Created lazily on the first background registration and reused by later ones.
	 */
	private static GoogleCloudMessaging gcm = null;
	
	/**
	 * The result always goes back to Unity as a JSON string sent to
	 * MeldelixUnityCallbacks.HandleCallbacks, carrying callbackKey so the caller can match the reply.
	 */
	public static void _RegisterForGCM(final Activity activity, final String senderId,
			final String callbackKey) {
		
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Log.d(TAG, "******Calling _RegisterForGCM");
				if (checkPlayServices(activity)) {
					Log.d(TAG, "******checkPlayServices is available");
					// An empty string here covers both "never stored" and "stored for a different
					// app version".
					String registrationId = getRegistrationId(activity);
					Log.d(TAG,
							"******registrationId from getRegistrationId in sharedpreferences is: "
									+ registrationId);
					if (registrationId.isEmpty()) {
						registerInBackground(activity, senderId, callbackKey);
					} 
					else {
						String responseString = createRegistrationResponse(
									registrationId, callbackKey, null);
						Log.d(TAG, "******sending back the registrationId after registering with GCM: "
										+ responseString);
						UnityPlayer.UnitySendMessage(mUnityObject, mUnityMethod,
									responseString);
					}
				} 
				else {
					Log.d(TAG,"You cannot register for GCM since the device is not supported");
					String errorMessage = "You cannot register for GCM since the device is not supported";
					String responseString = createRegistrationResponse(null,
							callbackKey, errorMessage);
					Log.d(TAG,
							"******sending back the registrationId after registering with GCM: "
									+ responseString);
					UnityPlayer.UnitySendMessage(mUnityObject, mUnityMethod,
							responseString);

				}
			}
		});
	}
	
	private static void registerInBackground(final Activity activity, final String senderId, final String callbackKey) {
		// gcm.register blocks on the network, so it runs in doInBackground; onPostExecute runs
		// back on the UI thread and hands the JSON string to Unity.
		AsyncTask<Object, Object, Object> task = new AsyncTask<Object, Object, Object>() {
			
			@Override
			protected Object doInBackground(Object... params) {
				String regId = null;
				String errorMessage = null;
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(activity
								.getApplicationContext());
					}
					regId = gcm.register(senderId);
					Log.d(TAG,
							"******registrationId from gcm.register is: "
									+ regId);
					Log.d(TAG,
							"******storing registrationId in sharedpreferences");
					// The id is stored only after a successful register call; on IOException
					// nothing is stored, so the next call tries again.
					storeRegistrationId(activity, regId);

				} catch (IOException ex) {
					// An error reply carries callbackKey and responseError but no "response"
					// object.
					errorMessage = "Error while registering for GCM: "+ ex.getMessage();
					regId = null;
				}
				return createRegistrationResponse(regId, callbackKey,
						errorMessage);
			}

			@Override
			protected void onPostExecute(Object result) {
				String responseString = (String) result;
				Log.d(TAG,
						"******sending back the registrationId after registering with GCM: "
								+ responseString);
				UnityPlayer.UnitySendMessage(mUnityObject, mUnityMethod,
						responseString);

			}
		};
		// doInBackground reads the captured final parameters rather than the params array passed
		// here.
		task.execute(activity, senderId, callbackKey);
	}


	private static boolean checkPlayServices(Activity activity) {
		// A user-recoverable error and an unsupported device both return false, and the caller
		// reports either one to Unity as the same error; no resolution dialog is shown.
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(activity);
		if (resultCode == ConnectionResult.SUCCESS) {
			return true;
		} else {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				Log.i(TAG, "UserrecoverableError in Google Playservices: "
						+ resultCode);
			}
			else {
				Log.i(TAG, "This device is not supported.");
			}
			return false;
		}
	}


	private static String getRegistrationId(Activity activity) {
		// These key strings must match the ones in storeRegistrationId, since the two methods read
		// and write the same entries.
		String  PROPERTY_REG_ID = "registration_id";
		String  PROPERTY_APP_VERSION = "appVersion";
		
		final SharedPreferences prefs = getGCMPreferences(activity);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.isEmpty()) {
			Log.i(TAG, "Registration not found.");
			return "";
		}
		// If no version was ever stored, Integer.MIN_VALUE is compared with the real version code,
		// so the cached id is returned only when the two codes match.
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION,
				Integer.MIN_VALUE);
		int currentVersion = getAppVersion(activity);
		if (registeredVersion != currentVersion) {
			Log.i(TAG, "App version changed.");
			return "";
		}
		return registrationId;
	}

	private static void storeRegistrationId(Activity activity, String regId) {
		String PROPERTY_APP_VERSION = "appVersion";
		String PROPERTY_REG_ID = "registration_id";

		final SharedPreferences prefs = getGCMPreferences(activity);
		int appVersion = getAppVersion(activity);
		Log.i(TAG, "Saving regId: "+regId+" on app version "+appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		// commit writes synchronously; here it runs on the AsyncTask's background thread.
		editor.commit();
	}

	/**
	 * This file is named after the package. MeldelixLocalNotification keeps its alarm id set in a
	 * file of the same name.
	 */
	private static SharedPreferences getGCMPreferences(Activity activity) {
		return activity.getSharedPreferences(activity
				.getApplicationContext().getPackageName(),
				Context.MODE_PRIVATE);
	}


	/**
	 * Returns versionCode, the integer used to decide whether a cached registration id is still
	 * valid.
	 */
	private static int getAppVersion(Activity activity) {
		try {
			Context context = activity.getApplicationContext();
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
			
		} catch (PackageManager.NameNotFoundException e) {
			// Looking up the app's own package should not fail, so the checked exception is turned
			// into an unchecked one.
			throw new RuntimeException("Could not get package name: " + e);
		}
	}
	
	/**
	 * For example, ("abc", "k1", null) gives
	 * {"callbackKey":"k1","response":{"deviceToken":"abc"}}, and (null, "k1", "err") gives
	 * {"callbackKey":"k1","responseError":"err"}; HashMap does not fix the key order.
	 */
	private static String createRegistrationResponse(String registrationId,
			String callbackKey, String responseError) {
		Map<String, Object> responseDictionary = new HashMap<String, Object>();
		responseDictionary.put("callbackKey", callbackKey);
		if (responseError != null) {
			responseDictionary.put("responseError", responseError);
		}
		if (registrationId != null) {
			Map<String, String> data = new HashMap<String, String>();
			data.put("deviceToken", registrationId);
			responseDictionary.put("response", data);
		}
		// The TypeToken gives Gson the declared map type so that the nested map is serialized as a
		// JSON object.
		Type typeObj = new TypeToken<HashMap<String, Object>>() {
		}.getType();
		return new Gson().toJson(responseDictionary, typeObj);
	}

}
