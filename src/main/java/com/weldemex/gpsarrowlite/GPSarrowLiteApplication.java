package com.weldemex.gpsarrowlite;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * The application. It makes the Google Analytics tracker once and hands the same one to every
 * caller.
 */
public class GPSarrowLiteApplication extends Application {

	public enum TrackerName {
		APP_TRACKER
	}

	private Tracker mTracker = null;

	/**
	 * synchronized so concurrent first calls cannot create two trackers. The tracker is built on
	 * first use and reused after that.
	 */
	public synchronized Tracker getTracker(TrackerName trackerId) {
		if (mTracker == null) {
			mTracker = GoogleAnalytics.getInstance(this).newTracker("UA-00000000-0");
		}
		return mTracker;
	}
}
