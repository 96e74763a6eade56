/*
 * Checks that queued local notifications become alarms and that firing an alarm posts a
 * notification. Alarms are inspected through the AlarmManager shadow, and the set of ids the
 * plug-in stores in shared preferences is read back to see what it remembers. Device.fireAlarms
 * delivers the scheduled alarms, after which the posted notifications are read.
 */
package com.meldelix.LocalNotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.meldelix.Device;
import com.meldelix.MeldelixUnityActivity.MeldelixUnityActivity;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class MeldelixLocalNotificationTest {
	/**
	 * Without alertLaunchImage an alarm still fires but shows nothing (see
	 * badQueuesScheduleNothingAndNoIconShowsNothing), so most queues include this icon.
	 */
	private static final String ICON = "\"alertLaunchImage\":\"notification_icon\"";

	private Activity game;
	private ShadowAlarmManager alarms;
	private ShadowNotificationManager notifications;

	@Before
	public void startGame() throws Exception {
		game = Device.startGame();
		alarms = shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE));
		notifications = shadowOf((NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/**
	 * Reads the ids from the shared preferences named after the package, under localNotifID. It
	 * gives an empty set when nothing is stored.
	 */
	private Set<String> storedIds() {
		return game.getSharedPreferences(game.getPackageName(), Context.MODE_PRIVATE)
				.getStringSet(MeldelixLocalNotification.localNotifID, new HashSet<String>());
	}

	/**
	 * Returns the id the alarm's intent carries, or 0 when it carries none.
	 */
	private static int id(ScheduledAlarm alarm) {
		return shadowOf(alarm.operation).getSavedIntent().getIntExtra("id", 0);
	}

	@Test
	public void queuedNotificationIsShownWhenItsAlarmFires() throws Exception {
		// Both queues use id 7. The next scheduled alarm is the second one's, at its own fire
		// date, and the stored set holds "7" only once.
		MeldelixLocalNotification._QueueLocalNotification(game, "{\"id\":\"7\",\"alertTitle\":\"Energy low\"," + ICON + "}");
		MeldelixLocalNotification._QueueLocalNotification(game, "{\"id\":\"7\",\"firedateunixts\":\"2000000000\",\"alertTitle\":\"Energy full\","
				+ "\"alertBody\":\"Come back\",\"userInfo\":\"energy\"," + ICON + "}");

		ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// A firedateunixts of 2000000000 seconds becomes 2000000000000 milliseconds.
		assertEquals(2000000000000L, alarm.triggerAtTime);
		assertEquals(7, id(alarm));
		assertEquals(Set.of("7"), storedIds());

		Device.fireAlarms();
		// The notification is posted under the id it was queued with.
		Notification notification = notifications.getNotification(7);
		assertEquals("Energy full", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Come back", notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(game.getResources().getIdentifier("notification_icon", "drawable", game.getPackageName()), notification.getSmallIcon().getResId());
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MeldelixUnityActivity.class.getName(), tap.getComponent().getClassName());
		// userInfo travels to the game as an extra on the tap intent.
		assertEquals("energy", tap.getStringExtra("userInfo"));
	}

	@Test
	public void withoutIdOrTimeTheNextFreeAutoIdFiresInTenMinutes() {
		// now is taken before queuing, so each trigger is checked against now plus 600000 ms, with
		// 5 s of slack for the time the queuing takes.
		long now = System.currentTimeMillis();
		MeldelixLocalNotification._QueueLocalNotification(game, "{\"alertTitle\":\"A\"," + ICON + "}");
		int first = id(alarms.peekNextScheduledAlarm());
		// the next id is already stored, as it is for an alarm from an earlier run
		MeldelixLocalNotification._QueueLocalNotification(game, "{\"id\":\"" + (first + 1) + "\"," + ICON + "}");
		// The automatic id skips the id that is already stored. For example, if first is 1, then 2
		// is taken by the explicit queue and this one gets 3.
		MeldelixLocalNotification._QueueLocalNotification(game, "{\"alertTitle\":\"B\"," + ICON + "}");

		List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
		assertEquals(3, scheduled.size());
		assertEquals(Set.of(String.valueOf(first), String.valueOf(first + 1), String.valueOf(first + 2)), storedIds());
		for (ScheduledAlarm alarm : scheduled) {
			assertTrue(Math.abs(alarm.triggerAtTime - now - 600000) < 5000);
		}
	}

	@Test
	public void badQueuesScheduleNothingAndNoIconShowsNothing() {
		// Text that is not JSON, and an id that is not a number, both schedule nothing.
		MeldelixLocalNotification._QueueLocalNotification(game, "{not json");
		MeldelixLocalNotification._QueueLocalNotification(game, "{\"id\":\"seven\"," + ICON + "}");
		assertEquals(0, alarms.getScheduledAlarms().size());

		// An alarm without an icon still fires, but no notification appears.
		MeldelixLocalNotification._QueueLocalNotification(game, "{\"id\":\"3\",\"alertTitle\":\"No icon\"}");
		Device.fireAlarms();
		assertEquals(0, notifications.size());
	}

	@Test
	public void cancelAllRemovesEveryQueuedAlarm() {
		MeldelixLocalNotification._QueueLocalNotification(game, "{\"id\":\"1\"," + ICON + "}");
		MeldelixLocalNotification._QueueLocalNotification(game, "{\"id\":\"2\"," + ICON + "}");

		// Cancelling removes every scheduled alarm and empties the stored id set.
		MeldelixLocalNotification._CancelAllLocalNotifications(game);
		assertEquals(0, alarms.getScheduledAlarms().size());
		assertTrue(storedIds().isEmpty());
	}

	@Test
	public void clearRemovesShownNotifications() {
		MeldelixLocalNotification._QueueLocalNotification(game, "{\"id\":\"1\"," + ICON + "}");
		Device.fireAlarms();
		assertEquals(1, notifications.size());

		MeldelixLocalNotification._ClearNotifications(game);
		assertEquals(0, notifications.size());
	}
}
