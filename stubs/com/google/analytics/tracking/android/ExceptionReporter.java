package com.google.analytics.tracking.android;

import android.content.Context;

/**
 * Stand-in for the Google Analytics SDK v2 exception reporter: an uncaught exception goes out as
 * a fatal exception hit, the queue is dispatched, then the previous handler gets it.
 */
public class ExceptionReporter implements Thread.UncaughtExceptionHandler {

	private final Tracker tracker;
	private final GAServiceManager serviceManager;
	private final Thread.UncaughtExceptionHandler originalHandler;

	public ExceptionReporter(Tracker tracker, GAServiceManager serviceManager, Thread.UncaughtExceptionHandler originalHandler, Context context) {
		this.tracker = tracker;
		this.serviceManager = serviceManager;
		this.originalHandler = originalHandler;
	}

	public void uncaughtException(Thread thread, Throwable throwable) {
		tracker.sendException(throwable + " {" + thread.getName() + "}", true);
		serviceManager.dispatch();
		if (originalHandler != null) originalHandler.uncaughtException(thread, throwable);
	}
}
