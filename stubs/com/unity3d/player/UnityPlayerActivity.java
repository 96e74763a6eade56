// Stand-in for the Unity engine's UnityPlayerActivity, the activity that hosts the game: a plain Activity.
package com.unity3d.player;

import android.app.Activity;

/**
 * Empty, unlike Unity's, which starts and shows the game.
 */
public class UnityPlayerActivity extends Activity {
}
