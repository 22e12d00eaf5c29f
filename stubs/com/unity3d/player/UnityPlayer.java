package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for Unity's player, which the game's host supplies: the host sets currentActivity,
 * and UnitySendMessage logs the delivery where Unity would call that method of that object.
 */
public class UnityPlayer {

	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i("Unity", "UnitySendMessage " + gameObject + "." + method + "(\"" + message + "\")");
	}
}
