// Stand-in for Google Analytics: logs its settings, adds its fields to each hit.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {
	private static final String TAG = "GoogleAnalytics";
	private final GoogleAnalytics mAnalytics;
	private final Map<String, String> mFields = new TreeMap<String, String>();

	Tracker(GoogleAnalytics analytics, String trackingId) {
		mAnalytics = analytics;
		mFields.put("&tid", trackingId);
	}

	public void enableAdvertisingIdCollection(boolean enabled) {
		// These settings are only logged; the library's Tracker applies them to later hits.
		setting("advertisingIdCollection", enabled);
	}

	public void enableExceptionReporting(boolean enabled) {
		setting("exceptionReporting", enabled);
	}

	public void setSessionTimeout(long sessionTimeout) {
		setting("sessionTimeout", sessionTimeout);
	}

	public void setScreenName(String screenName) {
		set("&cd", screenName);
	}

	public void setScreenColors(String screenColors) {
		set("&sd", screenColors);
	}

	public void send(Map<String, String> params) {
		Map<String, String> hit = new TreeMap<String, String>(mFields);
		hit.putAll(params);
		mAnalytics.dispatch(hit);
	}

	private void setting(String name, Object value) {
		Log.i(TAG, mFields.get("&tid") + " " + name + " = " + value);
	}

	private void set(String key, String value) {
		if (value == null) {
			mFields.remove(key);
		} else {
			mFields.put(key, value);
		}
	}
}
