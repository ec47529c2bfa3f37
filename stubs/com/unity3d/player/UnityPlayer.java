// Stand-in for Unity's player: it only holds the current activity and prints and keeps what the
// plug-in sends to the game, so the start and the tests can read it.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
	public static Activity currentActivity;

	/** Every message sent, in order, as object.func(param). */
	public static final List<String> sent = new ArrayList<String>();

	public static void UnitySendMessage(String object, String func, String param) {
		String call = object + "." + func + "(" + param + ")";
		System.out.println(call);
		sent.add(call);
	}
}
