package com.elvobex.android.analytics;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the plug-in as a Unity game does, with Unity's part and no more: the player's current
 * activity, then the calls a Unity script makes through JNI. The log goes to standard output.
 * Run: mvn -B -q test -Dtest=UnityExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

	@Test
	public void run() {
		ShadowLog.stream = System.out;
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();

		GAPlugin plugin = GAPluginBase.instance();
		plugin.SetLogParam(true);
		plugin.StartMutualTracker("UA-12345678-1");
		plugin.SendView("/menu");
		plugin.Dispatch();
		plugin.getVersion();
	}
}
