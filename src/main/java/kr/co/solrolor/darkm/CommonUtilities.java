/*
 * Shared statics for the package: debug and info logging under one tag, gated by a single static
 * flag, and a helper that forwards a method name and a string argument to one named Unity object.
 */
package kr.co.solrolor.darkm;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class CommonUtilities {
	static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	static final String TAG = "Unity";

	static boolean mDebugLog = false;

	static void logDebug(String msg) {
		if (mDebugLog)
			Log.d(TAG, msg);
	}

	static void logInfo(String msg) {
		if (mDebugLog)
			Log.i(TAG, msg);
	}

	static String UNITY_OBJECT = "MobileManager";

	static void SendMessageToUnity(String func, String param) {
		UnityPlayer.UnitySendMessage(UNITY_OBJECT, func, param);
	}
}
