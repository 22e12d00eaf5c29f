package com.google.analytics.tracking.android;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Google Analytics SDK v2 dispatcher: the one queue of hits. dispatch() hands
 * them, in order, to the collection server's stand-in, which only logs each one (no network).
 */
public class GAServiceManager {

	static final String TAG = "GAV2";

	private static GAServiceManager instance;

	private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();
	private Handler handler;
	private int dispatchPeriod = 0;
	private final Runnable periodicDispatch = new Runnable() {
		public void run() {
			dispatch();
			handler.postDelayed(this, dispatchPeriod * 1000L);
		}
	};

	public static synchronized GAServiceManager getInstance() {
		if (instance == null)
			instance = new GAServiceManager();
		return instance;
	}

	synchronized void queue(Map<String, String> hit) {
		hits.add(hit);
	}

	public synchronized void dispatch() {
		for (Map<String, String> hit : hits)
			Log.i(TAG, "collection server received " + hit);
		hits.clear();
	}

	// From now on dispatches by itself every that many seconds on the main looper; 0 or less,
	// only on dispatch().
	public synchronized void setDispatchPeriod(int dispatchPeriodInSeconds) {
		if (handler != null) handler.removeCallbacks(periodicDispatch);
		dispatchPeriod = dispatchPeriodInSeconds;
		if (dispatchPeriod > 0) {
			handler = new Handler(Looper.getMainLooper());
			handler.postDelayed(periodicDispatch, dispatchPeriod * 1000L);
		}
	}
}
