// Stand-in for the Unity engine's UnityPlayer: it records and prints each message the plug-in
// sends to the game, so the example and the tests can read what the game was sent.
package com.unity3d.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {
	/** Each message as { gameObject, method, message }, oldest first. */
	public static final List<String[]> messages = Collections.synchronizedList(new ArrayList<String[]>());

	public static void UnitySendMessage(String gameObject, String method, String message) {
		// Only records and prints; Unity would call the method on the game object.
		messages.add(new String[] { gameObject, method, message });
		System.out.println("Unity <- " + gameObject + "." + method + " " + message);
	}
}
