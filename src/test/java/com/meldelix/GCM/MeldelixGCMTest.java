/*
 * Checks GCM registration and push handling through Device. Registration answers arrive as JSON in
 * the static UnityPlayer.messages. Pushes are fed to the intent service and inspected as
 * notifications through the Robolectric shadow of NotificationManager.
 */
package com.meldelix.GCM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.meldelix.Device;
import com.meldelix.MeldelixUnityActivity.MeldelixUnityActivity;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MeldelixGCMTest {
	private static final String PUSH = "{\"title\":\"Sale\",\"android\":{\"alert\":\"50% off today\"}}";

	private Activity game;

	@Before
	public void startGame() throws Exception {
		// The message list is static and survives between tests, so it is cleared here to make the
		// indexes in register count from this test only.
		UnityPlayer.messages.clear();
		game = Device.startGame();
	}

	/**
	 * Notes how many answers exist, registers, then waits for one more and reads it at that index.
	 * For example, with 1 message already present it waits for 2 and reads index 1. It also checks
	 * the target and method names and that the callbackKey is echoed back.
	 */
	private JSONObject register(String senderId, String callbackKey) throws Exception {
		int answered = UnityPlayer.messages.size();
		MeldelixGCMManager._RegisterForGCM(game, senderId, callbackKey);
		Device.waitForMessages(answered + 1);
		String[] message = UnityPlayer.messages.get(answered);
		assertEquals("MeldelixUnityCallbacks", message[0]);
		assertEquals("HandleCallbacks", message[1]);
		JSONObject answer = new JSONObject(message[2]);
		assertEquals(callbackKey, answer.getString("callbackKey"));
		return answer;
	}

	private NotificationManager notifications() {
		return (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void registerAnswersTokenAndReusesItWhileTheAppVersionStays() throws Exception {
		Device.installPlayServices();
		// Registering twice with the same app version returns the same stored token.
		String token = register("1234", "first").getJSONObject("response").getString("deviceToken");
		assertTrue(token.length() > 0);
		assertEquals(token, register("1234", "second").getJSONObject("response").getString("deviceToken"));

		// Raising versionCode through the package manager shadow makes the stored token stale, so
		// the next registration gets a new one.
		shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName()).versionCode = 2;
		assertNotEquals(token, register("1234", "updated").getJSONObject("response").getString("deviceToken"));
	}

	@Test
	public void noPlayServicesOrAFailedRegisterAnswersAnError() throws Exception {
		// Play services are not installed yet, so the answer carries only responseError.
		JSONObject answer = register("1234", "unsupported");
		assertTrue(answer.getString("responseError").contains("not supported"));
		assertFalse(answer.has("response"));

		Device.installPlayServices();
		// An empty sender id makes the registration itself fail.
		answer = register("", "failed");
		assertTrue(answer.getString("responseError").startsWith("Error while registering for GCM"));
		assertFalse(answer.has("response"));
	}

	@Test
	public void pushPostsNotificationThatOpensTheGame() throws Exception {
		Device.deliverPush(new Intent().putExtra("payload", PUSH));

		// Push notifications are posted under id 1.
		Notification notification = shadowOf(notifications()).getNotification(1);
		assertEquals("Sale", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("50% off today", notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(game.getResources().getIdentifier("notification_icon", "drawable", game.getPackageName()), notification.getSmallIcon().getResId());
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MeldelixUnityActivity.class.getName(), tap.getComponent().getClassName());
		// The tap intent carries the whole payload in its "gcm" extra.
		assertTrue(tap.getStringExtra("gcm").contains("50% off today"));
	}

	@Test
	public void pushWithoutTitleTakesPushNotifTitle() throws Exception {
		Device.deliverPush(new Intent().putExtra("payload", "{\"android\":{\"alert\":\"Hi\"}}"));

		assertEquals("Meldelix", shadowOf(notifications()).getNotification(1).extras.getString(Notification.EXTRA_TITLE));
	}

	@Test
	public void pushesThatShowNothing() throws Exception {
		// These four pushes cover the cases that post nothing: no "payload" extra, a send_error
		// message type, a deleted_messages message type, and the static currentContext set to
		// null, where even a valid push posts nothing.
		Device.deliverPush(new Intent().putExtra("other", "x"));
		Device.deliverPush(new Intent().putExtra("payload", PUSH).putExtra("message_type", "send_error"));
		Device.deliverPush(new Intent().putExtra("payload", PUSH).putExtra("message_type", "deleted_messages"));
		MeldelixGCMIntentService.currentContext = null;
		Device.deliverPush(new Intent().putExtra("payload", PUSH));

		assertEquals(0, shadowOf(notifications()).size());
	}
}
