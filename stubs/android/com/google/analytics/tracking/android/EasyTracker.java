/*
 * Stand-in for Google Analytics v3's EasyTracker (the service is gone and no registry serves the
 * library). It sends nothing: it only keeps the members the app calls.
 */
package com.google.analytics.tracking.android;

import java.util.Map;

import android.app.Activity;
import android.content.Context;

public class EasyTracker {

	private static EasyTracker instance;

	public static synchronized EasyTracker getInstance(Context context) {
		if (instance == null)
			instance = new EasyTracker();
		return instance;
	}

	public void activityStart(Activity activity) {
	}

	public void activityStop(Activity activity) {
	}

	public void send(Map<String, String> params) {
	}
}
