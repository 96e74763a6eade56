/*
 * Turns a fired alarm into a status-bar notification. The alarm's intent carries the icon, id,
 * texts, sound name and user info under the Keys names. The notification opens
 * MeldelixUnityActivity with that user info attached. The id is used both as the PendingIntent's
 * request code and as the id of the posted notification.
 */
package com.meldelix.LocalNotification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.meldelix.LocalNotification.MeldelixLocalNotification.Keys;
import com.meldelix.MeldelixUnityActivity.MeldelixUnityActivity;

/**
 * Posts the local notification that _QueueLocalNotification described in the alarm's extras.
 */
public class NotificationBroadcastReceiver extends BroadcastReceiver
{
	private static final String TAG = "NotificationBroadcastReceiver";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// A missing icon extra reads as 0, which the check below rejects.
		final int iconId = intent.getIntExtra(Keys.ICON_ID, 0);
		final int notificationID = intent.getIntExtra(Keys.ID, 0);

		// A notification without a small icon is not shown.
		if (iconId == 0)
		{
			Log.e(TAG, "No icon for local notification " + notificationID + ", it is not shown");
			return;
		}

		Intent launchIntent = new Intent(context, MeldelixUnityActivity.class);
		launchIntent.putExtra(Keys.USER_INFO, intent.getStringExtra(Keys.USER_INFO));
		// Using the id as request code keeps one PendingIntent per notification id;
		// FLAG_UPDATE_CURRENT replaces the user info of an earlier one with the same id.
		PendingIntent contentIntent = PendingIntent.getActivity(context, notificationID, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// Auto-cancel removes the notification once it is tapped.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
			.setSmallIcon(iconId)
			.setContentTitle(intent.getStringExtra(Keys.TITLE))
			.setContentText(intent.getStringExtra(Keys.CONTENT))
			.setTicker(intent.getStringExtra(Keys.TICKER))
			.setAutoCancel(true)
			.setContentIntent(contentIntent);

		String soundName = intent.getStringExtra(Keys.SOUND);
		if (soundName != null)
		{
			builder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + soundName));
		}
		else
		{
			// The system's default sound is used only when the alarm carried no sound extra.
			builder.setDefaults(Notification.DEFAULT_SOUND);
		}

		// The same id replaces the notification already shown under it.
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(notificationID, builder.build());
	}
}
