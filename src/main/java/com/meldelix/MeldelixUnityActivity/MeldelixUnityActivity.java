/*
 * Hosts the Unity game and connects it to the plug-in. On creation it hands itself to
 * MeldelixGCMIntentService as the context that pushes need, and it routes activity results to the
 * game's economy before Unity sees them.
 */
package com.meldelix.MeldelixUnityActivity;

import android.content.Intent;
import android.os.Bundle;

import com.meldelix.GCM.MeldelixGCMIntentService;
import com.meldelix.economy.MeldelixEconomyGoogleImpl;
import com.unity3d.player.UnityPlayerActivity;

/**
 * The game's activity, which the push and local notifications open.
 */
public class MeldelixUnityActivity extends UnityPlayerActivity
{
	/**
	 * Static and set by the game to the economy it created, so that the store's purchase results
	 * reach its handleResult.
	 */
	public static MeldelixEconomyGoogleImpl economy = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Pushes are dropped while this is null.
		MeldelixGCMIntentService.currentContext = this;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A result the economy handles, such as the store's purchase screen, is not passed on;
		// with no economy set, every result goes to Unity.
		if (economy == null || !economy.handleResult(requestCode, resultCode, data))
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
