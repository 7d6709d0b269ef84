// Stand-in for Google Analytics: hits' Measurement Protocol fields.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
	public static class HitBuilder {
		final Map<String, String> mFields = new HashMap<String, String>();

		HitBuilder(String hitType) {
			mFields.put("&t", hitType);
		}

		public void setCustomDimension(int index, String dimension) {
			mFields.put("&cd" + index, dimension);
		}

		public void setCustomMetric(int index, float metric) {
			mFields.put("&cm" + index, Float.toString(metric));
		}

		public Map<String, String> build() {
			return mFields;
		}
	}

	public static class AppViewBuilder extends HitBuilder {
		public AppViewBuilder() {
			super("screenview");
		}
	}

	public static class EventBuilder extends HitBuilder {
		public EventBuilder(String category, String action) {
			super("event");
			mFields.put("&ec", category);
			mFields.put("&ea", action);
		}

		public void setLabel(String label) {
			mFields.put("&el", label);
		}

		public void setValue(long value) {
			mFields.put("&ev", Long.toString(value));
		}
	}

	public static class TimingBuilder extends HitBuilder {
		public TimingBuilder(String category, String variable, long value) {
			super("timing");
			mFields.put("&utc", category);
			mFields.put("&utv", variable);
			mFields.put("&utt", Long.toString(value));
		}

		public void setLabel(String label) {
			mFields.put("&utl", label);
		}
	}
}
