/*
 * Keeps one process-wide flag, set on resume and cleared on pause, so any code can ask whether no
 * activity is currently in front.
 */
package com.galvitra.app;

import java.util.concurrent.atomic.AtomicBoolean;

public class BackgroundDetect {

	private static AtomicBoolean activityVisible = new AtomicBoolean(false);
	
	public static void activityResumed() {
		activityVisible.compareAndSet(false, true);
	}

	public static void activityPaused() {
		activityVisible.compareAndSet(true, false);
	}

	public static boolean isAppInBackground() {
		return !activityVisible.get();
	}
}
