// Stand-in for com.crashlytics.android.Crashlytics, the crash-report kit, which no package
// registry serves here. Written from the app's callers (MainActivity, controllers.Login) only:
// a plain no-op, nothing is reported.
package com.crashlytics.android;

public class Crashlytics {

	public Crashlytics() {
	}

	/** Would tag crash reports with the user's id; does nothing here. */
	public static void setUserIdentifier(String identifier) {
	}
}
