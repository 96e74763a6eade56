/*
 * Schedules, tracks and cancels local notifications requested from Unity as JSON strings.
 * _QueueLocalNotification copies the JSON fields into extras of an intent aimed at
 * NotificationBroadcastReceiver and picks an integer id. It records the id in a string set kept in
 * shared preferences under localNotifID, then sets an RTC alarm whose broadcast PendingIntent uses
 * that id as request code. _CancelAllLocalNotifications rebuilds those PendingIntents from the
 * stored ids to cancel their alarms, then empties the set. _ClearNotifications only removes
 * notifications already on screen. Each public method does its work inside activity.runOnUiThread.
 */
package com.meldelix.LocalNotification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class MeldelixLocalNotification {

	private static final String TAG = "MeldelixLocalNotification";
	
	/**
	 * Shared-preferences key for the set of scheduled notification ids, kept as decimal strings.
	 */
	public static final  String localNotifID = "localNotifID";
	
	public static void _QueueLocalNotification(final Activity activity,final String localNotificationString) 
	{ 
		activity.runOnUiThread(new Runnable() {
		
			public void run() 
			{ 

				try
				{ 
					Log.d(TAG, localNotificationString); 
			
			        Context context = activity.getApplicationContext();

			        // Invalid JSON throws here and is caught at the end of run, so nothing is
			        // scheduled and Unity gets no reply.
			        JSONObject localNotificationJson = new JSONObject(localNotificationString);

			        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

					Intent intent = new Intent(context, NotificationBroadcastReceiver.class);
					
					// A missing title or body is only logged; the alarm is still scheduled with
					// that extra absent.
					if (localNotificationJson.has(Keys.TITLE))
					{
						intent.putExtra(Keys.TITLE, localNotificationJson.getString(Keys.TITLE));
					}
					else
					{
						Log.e(TAG, Keys.TITLE + " is not set in local notification");
					}
					if (localNotificationJson.has(Keys.CONTENT))
					{
						intent.putExtra(Keys.CONTENT, localNotificationJson.getString(Keys.CONTENT));
					}
					else
					{
						Log.e(TAG, Keys.CONTENT + " is not set in local notification");
					}
					if (localNotificationJson.has(Keys.TICKER))
					{
						intent.putExtra(Keys.TICKER, localNotificationJson.getString(Keys.TICKER));
					}
					else
					{
						Log.d(TAG, Keys.TICKER + " is not set in local notification");
					}
					if (localNotificationJson.has(Keys.USER_INFO))
					{
						intent.putExtra(Keys.USER_INFO, localNotificationJson.getString(Keys.USER_INFO));
					}
					else
					{
						Log.d(TAG, Keys.USER_INFO + " is not set in local notification");
					}
					if (localNotificationJson.has(Keys.ICON_NAME))
					{
						// getIdentifier returns 0 for an unknown drawable name, and that 0 is what
						// goes into the ICON_ID extra.
						final int notificationIconId = context.getResources().getIdentifier(localNotificationJson.getString(Keys.ICON_NAME),
																							"drawable",
																							context.getPackageName());
						intent.putExtra(Keys.ICON_ID, notificationIconId);
					}
					
					else
					{
						Log.e(TAG, Keys.ICON_NAME + " is not set in local notification, NotificationManager will ignore this notification");
					}
					
					
					// The default fire time is now plus 1000 * 60 * 10 = 600000 ms, that is ten
					// minutes.
					long triggerTime = System.currentTimeMillis() + 1000 * 60 * 10;
					
					if (localNotificationJson.has(Keys.FIREDATEUNIXTS))
					{
						intent.putExtra(Keys.FIREDATEUNIXTS, localNotificationJson.getString(Keys.FIREDATEUNIXTS));
						// The field holds whole seconds as a string, so "120" becomes 120000 ms; a
						// non-numeric value throws NumberFormatException, caught by the generic
						// handler, and no alarm is set.
						triggerTime = Long.parseLong(localNotificationJson.getString(Keys.FIREDATEUNIXTS)) * 1000;
					}
					else
					{
						Log.d(TAG, Keys.FIREDATEUNIXTS + " is not set in local notification, will set default 10 mins");
					}
	
					if (localNotificationJson.has(Keys.SOUND))
					{
						intent.putExtra(Keys.SOUND, localNotificationJson.getString(Keys.SOUND));
					}
					else
					{
						Log.d(TAG, "sound is not set in local notification, will set the default sound");
					}
					
					
					
					int notificationID = 1;
					
			
					if (localNotificationJson.has(Keys.ID))
					{
						// An explicit id is used as given even if already stored, in which case
						// the earlier alarm with that id is replaced.
						notificationID = Integer.parseInt(localNotificationJson.getString(Keys.ID));
					}
					else
					{
						// The static counter starts at 1 in every process, so it skips the ids stored for
						// earlier alarms. It is only touched from runOnUiThread, so increments are not concurrent.
						Set<String> storedIds = activity.getSharedPreferences(context.getPackageName(), Context.MODE_MULTI_PROCESS).getStringSet(localNotifID, new HashSet<String>());
						// Example: with stored ids {"1","2"} and the counter at 1, the loop
						// advances it to 3, this notification gets 3, and the counter is left at
						// 4.
						while (storedIds.contains(String.valueOf(MeldelixLocalNotification.notificationID)))
							MeldelixLocalNotification.notificationID++;
						notificationID = MeldelixLocalNotification.notificationID ;
						MeldelixLocalNotification.notificationID++;
						Log.d(TAG, Keys.ID + " is not set in local notification, will set auto-increased id : " + notificationID);
					}
					
					intent.putExtra(Keys.ID, notificationID);
					
				    SharedPreferences sharedPreferences = activity.getSharedPreferences(
							activity.getApplicationContext().getPackageName(), 
							Context.MODE_MULTI_PROCESS);
					
					
					// The id set is what _CancelAllLocalNotifications walks later, so an alarm
					// whose id is not recorded here cannot be cancelled by it.
					if (sharedPreferences != null)
					{
						// work on a copy, the stored set must not be modified in place or the change is not saved
						Set<String> idSet = new HashSet<String>(sharedPreferences.getStringSet(localNotifID, new HashSet<String>()));
						
						// Adding an id that is already present leaves the set unchanged.
						idSet.add(String.valueOf(notificationID));
			
						SharedPreferences.Editor editor = sharedPreferences.edit();
						editor.putStringSet(localNotifID, idSet);
						editor.commit();
					}
					
					
					// The id is the request code. Reusing an id matches the same PendingIntent, the
					// update flag gives it the new extras, and am.set then replaces that earlier alarm.
					PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationID, intent,PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
					
					// An RTC alarm does not wake the device; if the device is asleep at
					// triggerTime, the broadcast arrives when it next wakes.
					am.set(AlarmManager.RTC, triggerTime, pendingIntent);  
			
				}
			
				catch(JSONException e)
				{ 
					// Errors are only printed; the caller gets no indication that scheduling
					// failed.
					e.printStackTrace(); 
				}
			
				catch(Exception e)
				{ 
					e.printStackTrace();
				}
			} 
		}); 
	}
	
	/**
	 * Process-wide counter for automatic ids; it is only advanced past ids found in the stored
	 * set.
	 */
	private static int notificationID = 1;
	
	/**
	 * JSON field names that also serve as intent extra names; ICON_ID is never read from JSON and
	 * only carries the resolved drawable id.
	 */
	public static final class Keys {
	public static final String TITLE        = "alertTitle";
	public static final String CONTENT      = "alertBody";
	public static final String TICKER       = "ticker";
	public static final String USER_INFO    = "userInfo";
	public static final String ICON_NAME    = "alertLaunchImage";
	public static final String ICON_ID      = "iconId";
	public static final String FIREDATEUNIXTS    = "firedateunixts";
	public static final String ID      = "id";
	public static final String SOUND    = "soundName";
	};
	
	
	
	public static void _ClearNotifications(final Activity activity)
	{
		
		activity.runOnUiThread(new Runnable() {
			
			public void run() 
			{
				NotificationManager notificationManager = (NotificationManager) activity.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
				// cancelAll removes every notification this app has on screen, push notifications
				// included, but leaves pending alarms untouched.
				notificationManager.cancelAll();
			} 
		}); 		
	}
	
	public static void _CancelAllLocalNotifications(final Activity activity)
	{
		activity.runOnUiThread(new Runnable() {
			
			public void run() 
			{
		        Context context = activity.getApplicationContext();
		        
				// PendingIntent matching ignores extras, so this bare intent aimed at the same
				// receiver, combined with each stored id as request code, finds the PendingIntent
				// created when that alarm was scheduled.
				Intent intent = new Intent(context, NotificationBroadcastReceiver.class);
		        
				SharedPreferences sharedPreferences = activity.getSharedPreferences(
						  activity.getApplicationContext().getPackageName(), 
						  Context.MODE_MULTI_PROCESS);
				
				if (sharedPreferences != null)	
				{
					// work on a copy, the stored set must not be modified in place or the change is not saved
					Set<String> idSet = new HashSet<String>(sharedPreferences.getStringSet(localNotifID, new HashSet<String>()));
					AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
					
					for (String idString : idSet) 
					{    
						PendingIntent pendingintent = PendingIntent.getBroadcast(context, Integer.parseInt(idString), intent, PendingIntent.FLAG_ONE_SHOT);
						am.cancel(pendingintent);
					}
					
					// After the set is emptied, automatic ids are no longer skipped by the counter
					// loop, and an id can be reused while the counter is below it.
					idSet.clear();
			    	SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putStringSet(localNotifID, idSet);
					editor.commit();
				}
			} 
			
		}); 		
		
	}
	
	public static void _ScheduleNotifications(final Activity activity)
	{

	}
	
	public static void _DonotDisturb(final Activity activity, String startTime, String endTime)
	{

	}
}
