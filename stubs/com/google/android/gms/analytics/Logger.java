// Stand-in for Google Analytics.
package com.google.android.gms.analytics;

public class Logger {
	private int mLogLevel = 0;

	public void setLogLevel(int level) {
		mLogLevel = level;
	}
}
