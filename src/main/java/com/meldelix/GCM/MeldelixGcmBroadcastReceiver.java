/*
 * Forwards every received GCM push intent, extras included, to MeldelixGCMIntentService in this
 * app's package as a wakeful service start.
 */
package com.meldelix.GCM;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives each GCM push and hands it to MeldelixGCMIntentService, holding a wake lock until the
 * service calls completeWakefulIntent.
 */
public class MeldelixGcmBroadcastReceiver extends WakefulBroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Setting the component turns the received intent into an explicit one, so it starts only
		// this package's service.
		ComponentName service = new ComponentName(context.getPackageName(), MeldelixGCMIntentService.class.getName());
		startWakefulService(context, intent.setComponent(service));
	}
}
