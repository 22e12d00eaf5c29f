package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Google Analytics SDK v2 (shipped as a jar, served by no registry): one per
 * process, holding one Tracker per tracking id. Only the members GAPlugin calls.
 */
public class GoogleAnalytics {

	private static GoogleAnalytics instance;

	private final Map<String, Tracker> trackers = new HashMap<String, Tracker>();
	private boolean debug = false;

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null)
			instance = new GoogleAnalytics();
		return instance;
	}

	// While on, each hit is logged as it is queued.
	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	boolean isDebugEnabled() {
		return debug;
	}

	// The same object for the same tracking id.
	public synchronized Tracker getTracker(String trackingId) {
		Tracker tracker = trackers.get(trackingId);
		if (tracker == null) {
			tracker = new Tracker(this, trackingId);
			trackers.put(trackingId, tracker);
		}
		return tracker;
	}
}
