/*
 * Counts activity lifecycle events in static counters that every instance shares, so anywhere in
 * the app can ask whether it is visible or in the foreground once an instance is registered as the
 * application's callbacks. Resume and pause counts drive onApplicationResume and
 * onApplicationPause, which are empty hooks a subclass can override.
 */
package com.evrator.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class ActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
	private static long paused;
	private static long resumed;
	private static long started;
	private static long stopped;

	public static boolean isApplicationVisible() {
		return started > stopped;
	}

	public static boolean isApplicationInForeground() {
		return resumed > paused;
	}

	public void onApplicationPause() {
	}

	public void onApplicationResume() {
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}

	@Override
	public void onActivityResumed(Activity activity) {
		++resumed;
		// Fires only when the number of activities resumed but not yet paused steps from zero to
		// one, for example resumed 3 and paused 2.
		if ((resumed - paused) == 1) {
			//just one resumed activity: up from background
			onApplicationResume();
		}
	}

	@Override
	public void onActivityPaused(Activity activity) {
		++paused;
		if ((resumed - paused) == 0) {
			//no resumed activity left: down to background
			onApplicationPause();
		}
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityStarted(Activity activity) {
		++started;
	}

	@Override
	public void onActivityStopped(Activity activity) {
		++stopped;
	}

}
