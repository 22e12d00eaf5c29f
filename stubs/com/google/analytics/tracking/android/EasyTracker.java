package com.google.analytics.tracking.android;

import android.app.Activity;

/**
 * Stand-in for the Google Analytics SDK v2 EasyTracker: activityStart sets up its tracker, with
 * the tracking id of the app's string resource ga_trackingId when the app has one (else an empty
 * id); activityStop dispatches the queue.
 */
public class EasyTracker {

	private static EasyTracker instance;
	private static Tracker tracker;

	public static synchronized EasyTracker getInstance() {
		if (instance == null)
			instance = new EasyTracker();
		return instance;
	}

	public static Tracker getTracker() {
		return tracker;
	}

	public void activityStart(Activity activity) {
		int id = activity.getResources().getIdentifier("ga_trackingId", "string", activity.getPackageName());
		tracker = GoogleAnalytics.getInstance(activity).getTracker(id == 0 ? "" : activity.getString(id));
	}

	public void activityStop(Activity activity) {
		GAServiceManager.getInstance().dispatch();
	}
}
