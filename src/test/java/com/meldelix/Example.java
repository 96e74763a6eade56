/*
 * Runs the plug-in end to end under Robolectric as one printed scenario rather than a set of
 * assertions: push registration and delivery, then local notifications, then the store. Every step
 * uses the activity that Device.startGame returns as its context. The order matters: Play services
 * are installed before registering, the store before the economy is built, and alarms are fired
 * before their notifications can be printed. printNotifications and printAlarms read Android's
 * state through Robolectric shadows, so each printout shows what the system holds after a stage.
 */
package com.meldelix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.android.vending.billing.StandInPlayStore;
import com.meldelix.GCM.MeldelixGCMManager;
import com.meldelix.LocalNotification.MeldelixLocalNotification;
import com.meldelix.MeldelixUnityActivity.MeldelixUnityActivity;
import com.meldelix.economy.MeldelixEconomyGoogleImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Does what the Unity game and the device would do with the plug-in, and prints what the
 * game was sent and what notifications and alarms Android holds. Run it with
 * mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
	@Test
	public void run() throws Exception {
		Activity game = Device.startGame();
		System.out.println("Started " + game.getClass().getName() + " from the manifest's launcher entry");

		System.out.println("\n== Register for push (twice: the second answer reuses the stored id)");
		// Play services must be installed before registering; MeldelixGCMTest shows that without
		// them the answer is a "not supported" error instead of a token.
		Device.installPlayServices();
		MeldelixGCMManager._RegisterForGCM(game, "1234567890", "register-1");
		// The count passed to waitForMessages is the total number of messages the game has
		// received, not the number of new ones. That is why it is 1 after the first register and 2
		// after the second.
		Device.waitForMessages(1);
		MeldelixGCMManager._RegisterForGCM(game, "1234567890", "register-2");
		Device.waitForMessages(2);

		System.out.println("\n== A push arrives");
		// The payload's "title" becomes the notification title and "android.alert" becomes its
		// text; MeldelixGCMTest shows that a push with no title gets "Meldelix" instead.
		Device.deliverPush(new Intent().putExtra("payload", "{\"title\":\"Sale\",\"android\":{\"alert\":\"50% off today\"}}"));
		printNotifications(game);

		System.out.println("\n== Queue two local notifications");
		// firedateunixts is in seconds: the current milliseconds divided by 1000, plus 3600.
		// MeldelixLocalNotificationTest shows 2000000000 being scheduled at 2000000000000 ms.
		long inOneHour = System.currentTimeMillis() / 1000 + 3600;
		MeldelixLocalNotification._QueueLocalNotification(game, "{\"id\":\"7\",\"firedateunixts\":\"" + inOneHour
				+ "\",\"alertTitle\":\"Energy full\",\"alertBody\":\"Come back and play\",\"alertLaunchImage\":\"notification_icon\"}");
		// This one has no id and no firedateunixts, so it gets the next free automatic id and
		// fires ten minutes from now.
		MeldelixLocalNotification._QueueLocalNotification(game,
				"{\"alertTitle\":\"Daily bonus\",\"alertBody\":\"Your bonus is waiting\",\"alertLaunchImage\":\"notification_icon\",\"userInfo\":\"bonus\"}");
		printAlarms(game);
		System.out.println("-- the alarms fire");
		Device.fireAlarms();
		printNotifications(game);

		System.out.println("\n== Queue one more, then cancel all and clear");
		MeldelixLocalNotification._QueueLocalNotification(game, "{\"alertTitle\":\"Later\",\"alertLaunchImage\":\"notification_icon\"}");
		// Cancelling removes the queued alarm and the stored ids, and clearing removes the
		// notifications already shown, so both printouts that follow report 0.
		MeldelixLocalNotification._CancelAllLocalNotifications(game);
		MeldelixLocalNotification._ClearNotifications(game);
		printAlarms(game);
		printNotifications(game);

		System.out.println("\n== Store");
		StandInPlayStore store = Device.installStore();
		store.addProduct("gem", "inapp", "$0.99");
		store.addProduct("coin", "inapp", "$1.99");
		store.addProduct("vip", "subs", "$4.99");
		// The constructor reads the store's public key from the manifest metadata;
		// MeldelixEconomyGoogleImplTest shows that it throws when the key is absent.
		MeldelixEconomyGoogleImpl economy = new MeldelixEconomyGoogleImpl(game);
		MeldelixUnityActivity.economy = economy;
		economy.enableLogging();
		System.out.println("-- startup, then fetchItemInfo(\"gem, coin, nosuch\")");
		economy.startup();
		// settle follows each call whose answers are meant to reach the game before the next step,
		// as in the economy test.
		Device.settle();
		// Only gem and coin come back: nosuch is not a product, and vip is a subscription that is
		// not asked for.
		economy.fetchItemInfo("gem, coin, nosuch");
		Device.settle();
		System.out.println("-- purchase gem and subscribe to vip: the store answers unpaid");
		economy.purchase("gem", "red", "{}", game, "track-1");
		// The store is never paid here, so each purchase screen answers "user cancelled" and the
		// game gets OnPurchaseInitiated followed by OnPurchaseCancelled.
		Device.answerPurchase(game, store);
		economy.purchaseSubscription("vip", "monthly", "{}", game, "track-2");
		Device.answerPurchase(game, store);
		System.out.println("-- restorePurchases");
		// Nothing is owned because both purchases were cancelled, so restore only ends with
		// OnPurchaseRestoreCompleted.
		economy.restorePurchases();
		Device.settle();
		System.out.println("-- closePurchase (nothing bought, nothing to consume) and destroy");
		economy.closePurchase("no-transaction", null, null, null);
		economy.destroy();
	}

	/**
	 * Prints the title, text and icon resource id of each posted notification, plus the short
	 * class name its tap intent opens.
	 */
	private static void printNotifications(Activity game) {
		NotificationManager manager = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
		System.out.println("Notifications shown: " + shadowOf(manager).size());
		for (Notification n : shadowOf(manager).getAllNotifications()) {
			System.out.println("  " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT)
					+ " (icon " + n.getSmallIcon().getResId() + ", tap opens " + shadowOf(n.contentIntent).getSavedIntent().getComponent().getShortClassName() + ")");
		}
	}

	private static void printAlarms(Activity game) {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE));
		System.out.println("Alarms set: " + alarms.getScheduledAlarms().size());
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			// The trigger time is in epoch milliseconds. The id extra reads as 0 when the intent
			// has no "id".
			System.out.println("  at " + new java.util.Date(alarm.triggerAtTime) + ": id " + intent.getIntExtra("id", 0) + ", " + intent.getStringExtra("alertTitle"));
		}
	}
}
