/*
 * Handles GCM messages on the IntentService worker thread and turns ordinary ones into a system
 * notification that opens MeldelixUnityActivity. handleNotification sorts the intent by message
 * type, and only data messages reach showPushnotification, which parses the "payload" extra as
 * JSON. The title comes from the payload's top-level "title", else from a string resource named
 * pushNotifTitle, else from fixed text. The body comes from "alert" inside the nested "android"
 * object. Nothing is posted unless the static currentContext has been set beforehand, because icon
 * and title lookups and the launch PendingIntent all go through it.
 */
package com.meldelix.GCM;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.meldelix.MeldelixUnityActivity.MeldelixUnityActivity;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class MeldelixGCMIntentService extends IntentService
{
	private static final String TAG = "MeldelixGCMIntentService";

	public MeldelixGCMIntentService()
	{
		super("MeldelixGCMIntentService");
	}
	
	/**
	 * Both fields are overwritten on every showPushnotification call; IntentService handles
	 * intents one at a time, so no two messages use them at once.
	 */
	private NotificationManager mNotificationManager = null;
	private JSONObject	json = null;
	
	/**
	 * Name of the intent extra whose string value is the JSON payload; the keys after it name
	 * fields inside that JSON.
	 */
	public static final String BUNDLE_KEY_PAYLOAD							= "payload";
	public static final String PAYLOAD_JSON_KEY_TITLE						= "title";
	public static final String PAYLOAD_JSON_KEY_ANDROID_PAYLOAD			= "android";
	public static final String PAYLOAD_JSON_KEY_ANDROID_RESPONSE_MESSAGE	= "alert";
	public static final String PAYLOAD_JSON_KEY_ANDROID_RESPONSE_BADGE	= "badge";
	public static final String PAYLOAD_JSON_KEY_ANDROID_RESPONSE_USERDATA = "ud";
	public static final String PAYLOAD_JSON_KEY_ANDROID_RESPONSE_MESSAGE_TYPE = "et";
	
	/**
	 * While this is null, showPushnotification posts nothing and only logs an error.
	 */
	public static Context currentContext = null;

	@Override
	protected void onHandleIntent(Intent intent)
	{
		this.handleNotification(intent);
		Log.v(TAG, "*******onHandleIntent called");
		// This releases the wake lock that MeldelixGcmBroadcastReceiver took when it started this
		// service, so it runs only after the notification has been posted.
		MeldelixGcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	private void handleNotification(Intent intent)
	{
		Bundle bundle = intent.getExtras();
		
		Log.v(TAG, "Bundle keys " + Arrays.toString(bundle.keySet().toArray()));
		
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// Send errors and server-side deletions are only logged; just MESSAGE_TYPE_MESSAGE leads
		// to a notification.
		String messageType = gcm.getMessageType(intent);

		if (!bundle.isEmpty())
		{
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType))
			{
				Log.d(TAG, "Send error: " + bundle.toString());
			} 
			else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType))
			{
				Log.d(TAG, "Deleted messages on server: " + bundle.toString());
			} 
			else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType))
			{
				Log.i(TAG, "Received: " + bundle.toString());
				
				showPushnotification(bundle);
			}
		}
	}

	private void showPushnotification(Bundle bundle)
	{
		// Both the payload extra and currentContext are required; the else branches below only
		// report which one was missing.
		if ((bundle.containsKey(BUNDLE_KEY_PAYLOAD) && (currentContext != null)))
		{
			mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
			Log.i(TAG, "PN bundle contains payload");
			
			json = null;
			try
			{
				// A malformed payload is caught here and leaves json null, so the method ends
				// without a notification.
				json = new JSONObject(bundle.getString(BUNDLE_KEY_PAYLOAD));
			}
			catch (JSONException e1)
			{
				e1.printStackTrace();
			}
			
			if(json != null)
			{
				Log.i(TAG, "Payload JSON successfully parsed");

				String   title           = null;
				JSONObject androidJson   = null;
				
				try
				{
					// If the "android" object is absent, androidJson stays null; the title is
					// still worked out but the check further down skips posting.
					androidJson = json.getJSONObject(PAYLOAD_JSON_KEY_ANDROID_PAYLOAD);
				}
				catch (JSONException e1)
				{
					e1.printStackTrace();
				}
			
				try
				{
					if (json.has(PAYLOAD_JSON_KEY_TITLE))
					{
						title       = json.getString(PAYLOAD_JSON_KEY_TITLE);
					}
					else
					{
						// getIdentifier returns 0 when no string resource named pushNotifTitle
						// exists, which selects the fixed fallback text.
						final Resources res = currentContext.getResources();
						
						final int pushNotifTitleId = res.getIdentifier("pushNotifTitle", "string",
						currentContext.getPackageName());
						
						if (pushNotifTitleId != 0)
							title = res.getString(pushNotifTitleId);
						else title = "You got a new message!";
					}
				}
				catch (Exception e)
				{
					// Any failure while reading the title, including from the resource lookup,
					// falls back to the same fixed text.
					title = "You got a new message!";
					e.printStackTrace();
				}
				
				Log.i(TAG, "Title: "+title);
				
				if (androidJson != null)
				{
					Log.i(TAG, "Android part of the payload JSON successfully parsed");
					// optString yields an empty string when "alert" is missing, so the
					// notification is still posted with empty body text.
					String message = androidJson.optString(PAYLOAD_JSON_KEY_ANDROID_RESPONSE_MESSAGE);

					// This is 0 if the app has no drawable named notification_icon; the same id is
					// used for the small icon and the action icon.
					final int drawableIconId = currentContext.getResources().getIdentifier("notification_icon", "drawable", currentContext.getPackageName());
					Log.i(TAG, "SmallIconId: "+drawableIconId);
					
					Intent intent = new Intent(this, MeldelixUnityActivity.class);
					// The activity receives the whole GCM bundle as one string in the "gcm" extra,
					// not as parsed fields.
					intent.putExtra("gcm", bundle.toString());
					
			        // Request code 0 with FLAG_UPDATE_CURRENT means every push shares one
			        // PendingIntent, whose extras are replaced by the latest bundle.
			        PendingIntent launchIntent = PendingIntent.getActivity(currentContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

					final NotificationCompat.Builder mBuilder =  
				            new NotificationCompat.Builder(this)
				        .setSmallIcon(drawableIconId)
						.setContentTitle(title)
						.setStyle(new NotificationCompat.BigTextStyle()
							.bigText(message))
						.setAutoCancel(true)
						.setContentText(message)
						.addAction(drawableIconId, title, launchIntent)
						.setDefaults(Notification.DEFAULT_SOUND);

					mBuilder.setContentIntent(launchIntent);
					
					// The id is fixed at 1, so each new push replaces the notification still on
					// screen instead of adding another.
					mNotificationManager.notify(1, mBuilder.build());
				}
			}
		}
		else if(currentContext == null)
			Log.e(TAG, "CurrentContext cannot be null inside the zyngagcmintentservice");
		else if(!bundle.containsKey(BUNDLE_KEY_PAYLOAD))
			Log.e(TAG, "Bundle does not contain BUNDLE_KEY_PAYLOAD");
	}
}
