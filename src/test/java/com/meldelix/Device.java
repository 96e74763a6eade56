/*
 * Drives the plug-in under Robolectric through the Android framework's shadows. The package
 * manager and application shadows make the store bindable and Play services present; broadcasts
 * and services run by idling loopers, and alarms are fired by hand. startGame, installPlayServices
 * and installStore set things up before a test acts. deliverPush, fireAlarms, answerPurchase,
 * waitForMessages and settle then run the work the plug-in started until its results reach the
 * game.
 */
package com.meldelix;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import com.android.vending.billing.StandInPlayStore;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays the device's and the system's part under Robolectric, for the example and the tests:
 * starts the game, installs Play services and the stand-in store, delivers pushes, fires alarms,
 * answers the store's purchase screen, and lets the plug-in's background work finish.
 */
public final class Device {
	/**
	 * The same action IabHelper binds with, so the store registered here answers its bind.
	 */
	public static final String PLAY_STORE_BIND = "com.android.vending.billing.InAppBillingService.BIND";

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts the activity that the manifest names as the launcher. */
	public static Activity startGame() throws ClassNotFoundException {
		Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		// The class is looked up by the name in the launch intent, so it is whatever activity the
		// manifest launches.
		Class<? extends Activity> game = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		// setup drives the activity through creation and resume, so its onCreate has run when this
		// returns.
		return Robolectric.buildActivity(game, launch).setup().get();
	}

	public static void installPlayServices() {
		PackageInfo playServices = new PackageInfo();
		playServices.packageName = GooglePlayServicesUtil.GOOGLE_PLAY_SERVICES_PACKAGE;
		shadowOf(app().getPackageManager()).installPackage(playServices);
	}

	/** Puts the stand-in store on the device as the billing service that IabHelper binds. */
	public static StandInPlayStore installStore() {
		StandInPlayStore store = new StandInPlayStore(app());
		// Matching IabHelper's action and package makes queryIntentServices find the ResolveInfo
		// below, and bindService then hands over the store as the service's binder.
		Intent bind = new Intent(PLAY_STORE_BIND).setPackage("com.android.vending");
		ResolveInfo service = new ResolveInfo();
		service.serviceInfo = new ServiceInfo();
		service.serviceInfo.packageName = "com.android.vending";
		service.serviceInfo.name = "InAppBillingService";
		shadowOf(app().getPackageManager()).addResolveInfoForIntent(bind, service);
		shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(service.serviceInfo.packageName, service.serviceInfo.name), store);
		return store;
	}

	/** The store's purchase screen answers, and the answer comes back to the activity that started it. */
	public static void answerPurchase(Activity activity, StandInPlayStore store) {
		Intent answer = store.answerPurchase();
		// Code 0, or no code at all, gives RESULT_OK. Any other code, say 1, gives
		// RESULT_CANCELED, which handleActivityResult reports as -1005.
		int resultCode = answer.getIntExtra("RESPONSE_CODE", 0) == 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
		// The request code is the one the purchase screen was started with, so IabHelper
		// recognises the result as its own.
		shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode, resultCode, answer);
	}

	/** GCM delivers a push: the broadcast reaches the manifest's receiver, and the service it starts runs. */
	public static void deliverPush(Intent push) throws Exception {
		// Robolectric registers the manifest's receivers with their actions only, so the push carries
		// no category here.
		app().sendBroadcast(push.setAction("com.google.android.c2dm.intent.RECEIVE"));
		// Idling delivers the broadcast, so the receiver runs and records the service start.
		shadowMainLooper().idle();
		// The start is only recorded, so the service is built and run here.
		Intent started = shadowOf(app()).getNextStartedService();
		Class<? extends Service> service = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
		Robolectric.buildService(service, started).create().startCommand(0, 1);
		// Idling every looper runs what the service posted, whichever thread's looper it used.
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			shadowOf(looper).idle();
		}
	}

	/** Fires every alarm that is set, as the time for each came. */
	public static void fireAlarms() {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
		// Each alarm fires in list order, regardless of its time.
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			alarms.fireAlarm(alarm);
		}
		// Idling delivers the broadcasts the alarms sent.
		shadowMainLooper().idle();
	}

	/** Runs the main looper until the game has been sent count messages in all, for at most 5 s. */
	public static void waitForMessages(int count) throws InterruptedException {
		// On timeout it returns quietly with fewer messages, so the caller must check the count.
		for (long end = System.currentTimeMillis() + 5000; UnityPlayer.messages.size() < count && System.currentTimeMillis() < end; ) {
			shadowMainLooper().idle();
			Thread.sleep(10);
		}
	}

	/** Lets the store queries that run off the UI thread finish and report on it. */
	public static void settle() throws InterruptedException {
		shadowMainLooper().idle();
		boolean working = true;
		while (working) {
			working = false;
			// Joins every live IabHelper thread, then idles the main looper to run the results
			// they posted. A pass that joined any thread repeats, since a result may start another
			// query; a pass that finds none ends the loop.
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				if (thread.getName().startsWith("IabHelper")) {
					thread.join();
					working = true;
				}
			}
			shadowMainLooper().idle();
		}
	}
}
