// Stand-in for Google Analytics: logs each hit instead of sending it.
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class GoogleAnalytics {
	private static final String TAG = "GoogleAnalytics";
	private static GoogleAnalytics sInstance;
	private final Logger mLogger = new Logger();
	private boolean mDryRun;

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new GoogleAnalytics();
		}
		return sInstance;
	}

	public Logger getLogger() {
		return mLogger;
	}

	public void setDryRun(boolean dryRun) {
		mDryRun = dryRun;
	}

	public Tracker newTracker(String trackingId) {
		return new Tracker(this, trackingId);
	}

	void dispatch(Map<String, String> hit) {
		// Only logs the hit; the library sends it unless dry run is set.
		Log.i(TAG, (mDryRun ? "dry run, not sent: " : "sent: ") + hit);
	}
}
