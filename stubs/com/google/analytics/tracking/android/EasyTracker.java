// Stand-in for Google Analytics v2's EasyTracker, which no registry here serves.
// An analytics service is not rebuilt: this lets the app's onStart/onStop run and reports nothing.
package com.google.analytics.tracking.android;

import android.app.Activity;

public class EasyTracker {
	private static final EasyTracker _instance = new EasyTracker();

	public static EasyTracker getInstance() {
		return _instance;
	}

	public void activityStart(Activity activity) {
	}

	public void activityStop(Activity activity) {
	}
}
