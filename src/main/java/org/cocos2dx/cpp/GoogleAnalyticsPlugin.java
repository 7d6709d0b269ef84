/*
 * Routes cocos2d-x analytics plugin calls to a Google Analytics Tracker. startSession must run
 * first, because it creates the tracker and the timing map that the other methods dereference.
 * Event ids are split at their first colon into category and action, and ids starting with
 * "SetScreenName:" instead send a screen view. For parameterised events, string parameters become
 * a JSON label, and a numeric "time" parameter turns the call into a timing hit plus an event hit.
 * logTimedEventBegin and logTimedEventEnd measure wall-clock intervals keyed by the full event id.
 */
package org.cocos2dx.cpp;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;

import org.cocos2dx.plugin.InterfaceAnalytics;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleAnalyticsPlugin implements InterfaceAnalytics {

	static final String TAG = "GoogleAnalyticsPlugin";
	/**
	 * This stays null until startSession runs.
	 */
	Tracker mTracker;
	boolean mDebug = false;
	Context mContext;
	/**
	 * Holds begin times keyed by event id, one pending entry per id, so a second begin for the
	 * same id overwrites the first.
	 */
	HashMap<String, Date> mTimingEvents;
	
	public GoogleAnalyticsPlugin(Context context) {
		mContext = context;
	}
	
	@Override
	public void startSession(String appKey) {
		GoogleAnalytics ga = GoogleAnalytics.getInstance(mContext);
		ga.getLogger().setLogLevel(2);
		this.mTracker = ga.newTracker(appKey);
		this.mTracker.enableAdvertisingIdCollection(true);
		this.mTracker.enableExceptionReporting(true);
		// The timeout is in seconds, so 4 * 3600 gives 14400.
		this.mTracker.setSessionTimeout(4 * 3600); // 4 hours
		this.mTimingEvents = new HashMap<String, Date>();
	}

	@Override
	public void stopSession() {
		Log.w(TAG, "not implemented");
	}
	
	@Override
	public void setSessionContinueMillis(int millis) {
		// Integer division truncates, so 1500 ms becomes a timeout of 1 s.
		mTracker.setSessionTimeout(millis / 1000);
	}

	@Override
	public void setCaptureUncaughtException(boolean isEnabled) {
		mTracker.enableExceptionReporting(isEnabled);
	}

	@Override
	public void setDebugMode(boolean isDebugMode) {
		mDebug = isDebugMode;
		GoogleAnalytics ga = GoogleAnalytics.getInstance(mContext);
		// In dry-run mode the library builds hits but does not send them.
		ga.setDryRun(isDebugMode);
		if (isDebugMode) {
			Log.d(TAG, "GoogleAnalytics.dryRun = true");
		}
	}

	@Override
	public void logError(String errorId, String message) {
		Log.e(TAG, errorId + ": " + message);
	}

	@Override
	public void logEvent(String eventId) {
		if (eventId.startsWith("SetScreenName:")) {
			// The 14 characters of the prefix are dropped, and a split limit of 3 keeps later
			// slashes in the last token: "SetScreenName:a/Main/red/x" gives ["a", "Main",
			// "red/x"], and token 0 is unused.
			String[] tokens = eventId.substring(14).split("/", 3);
			if (mDebug) {
				String s = "SetScreenName:";
				for (int i = 0; i < tokens.length; i++) {
					s += " [" + i + "] " + tokens[i];
				}
				Log.d(TAG, s);
			}
			// With fewer than two tokens, such as "SetScreenName:Main", no hit is sent.
			if (tokens.length >= 2) {
				mTracker.setScreenName(tokens[1]);
				if (tokens.length > 2) {
					mTracker.setScreenColors(tokens[2]);
				} else {
					// Tracker settings persist across hits, so the colours are cleared when the id
					// carries none.
					mTracker.setScreenColors(null);
				}
				HitBuilders.AppViewBuilder ab = new HitBuilders.AppViewBuilder();
				if (tokens.length > 2) {
					// The third token is also sent as custom dimension 1 on this screen view.
					ab.setCustomDimension(1, tokens[2]);
				}
				mTracker.send(ab.build());
			}
		} else {
			Pair<String, String> eventName = splitEventId(eventId);
			mTracker.send(new HitBuilders.EventBuilder(eventName.first, eventName.second).build());
			if (mDebug) {
				Log.d(TAG, eventName.first + ": " + eventName.second);
			}
		}
	}

	@Override
	public void logEvent(String eventId, Hashtable<String, String> paramMap) {
		Pair<String, String> eventName = splitEventId(eventId);
		JSONObject jo = new JSONObject();
		long timingValue = 0;
		boolean timingEvent = false;
		if (paramMap != null) {
			for (String key : paramMap.keySet()) {
				try {
					String value = paramMap.get(key);
					// Exact "true" and "false" become booleans, strings of digits with an optional
					// minus sign become longs, and everything else stays a string.
					if (value.equals("true")) {
						jo.put(key, true);
					} else if (value.equals("false")) {
						jo.put(key, false);
					} else if (value.matches("-?\\d+")) {
						try {
							// A value that matches the pattern but is too large, such as 20
							// digits, fails here and falls back to being stored as a string.
							long longValue = Long.parseLong(value);
							// The "time" value is kept out of the label and used as the timing
							// value instead.
							if (key.equals("time")) { // this is timing event
								timingValue = longValue;
								timingEvent = true;
							} else {
								jo.put(key, longValue);
							}
						} catch(NumberFormatException e) {
							// oops... not a long. continue storing and process as string value
							jo.put(key, value);
						}
					} else {
						jo.put(key, value);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		if (mDebug) {
			Log.d(TAG, eventName.first + ": " + eventName.second + " / " + jo.toString() + (timingEvent ? " (timingEvent value: " + timingValue + ")" : ""));
		}
		if (timingEvent) { // calculated time interval event
			HitBuilders.TimingBuilder tb = new HitBuilders.TimingBuilder(eventName.first, eventName.second, timingValue);
			// The timing label is built before "time" is added at the next step, so only the event
			// label (set after that step) includes it.
			tb.setLabel(jo.toString());
			HitBuilders.EventBuilder eb = new HitBuilders.EventBuilder(eventName.first, eventName.second);
			eb.setValue(timingValue);
			try {
				jo.put("time", timingValue);
			} catch(Exception e) {
				// this cannot be
			}
			eb.setLabel(jo.toString());
			
			// Custom Dimension - ImageKey: Name
			// Custom Metric - clear time: float (seconds)
			
			if (eventName.first.equals("Clear")) {
				// For "Clear" events, both hits get the same dimension and metric; for example, a
				// time of 12345 ms gives a metric of 12.345.
				tb.setCustomDimension(1, eventName.second); // eventName.second: imageKey
				tb.setCustomMetric(1, timingValue / 1000f); // timingValue: clear time (in seconds: mseconds / 1000) 
				eb.setCustomDimension(1, eventName.second); // eventName.second: imageKey
				eb.setCustomMetric(1, timingValue / 1000f); // timingValue: clear time (in seconds: mseconds / 1000) 
				if (mDebug) {
					Log.d(TAG, "Clear pkg/img: " + eventName.second + " clearTime: " + timingValue / 1000.0f);
				}
			}
			
			// Each timing event sends two hits: the timing and a matching event whose value is the
			// same number.
			mTracker.send(tb.build());
			mTracker.send(eb.build());
		} else { // normal event
			HitBuilders.EventBuilder eb = new HitBuilders.EventBuilder(eventName.first, eventName.second);
			eb.setLabel(jo.toString());
			mTracker.send(eb.build());
		}
	}

	@Override
	public void logTimedEventBegin(String eventId) {
		// The begin time is overwritten if the same id is begun twice before it ends.
		mTimingEvents.put(eventId, new Date());
	}

	@Override
	public void logTimedEventEnd(String eventId) {
		if (mTimingEvents.containsKey(eventId)) {
			Date begin = mTimingEvents.get(eventId);
			Date end = new Date();
			// The entry is removed before the check, so a negative interval (the clock moved back)
			// is logged and dropped, and the id is free to begin again.
			mTimingEvents.remove(eventId);
			long diff = end.getTime() - begin.getTime();
			if(diff < 0) {
				Log.w(TAG, "time diff < 0");
			} else {
				Pair<String, String> eventName = splitEventId(eventId);
				mTracker.send(new HitBuilders.TimingBuilder(eventName.first, eventName.second, diff).build());
			}
		} else {
			Log.w(TAG, "cannot found timed event id: " + eventId);
		}
	}
	
	/**
	 * Split EventId: category & action by first colon among eventId. 
	 * If no colon exist, only action is meaningful, category will be blank string.
	 * @param eventId
	 * @return category and action
	 */
	Pair<String, String> splitEventId(String eventId) {
		// For example, "Menu:Open:Now" gives ("Menu", "Open:Now"), and "Start" gives ("",
		// "Start").
		String category = "";
		String action = eventId;
		int separator = eventId.indexOf(':');
		if(separator >= 0) {
			category = eventId.substring(0, separator);
			action = eventId.substring(separator + 1);
		}
		return new Pair<String, String>(category, action);
	}

	@Override
	public String getSDKVersion() {
		return "rev. 5";
	}

	@Override
	public String getPluginVersion() {
		return "0.1.0";
	}

}
