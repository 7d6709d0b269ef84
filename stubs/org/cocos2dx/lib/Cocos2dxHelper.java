// Stand-in for the cocos2d-x engine: logs; keeps the listeners its activity forwards results to.
package org.cocos2dx.lib;

import android.preference.PreferenceManager.OnActivityResultListener;
import android.util.Log;

import java.util.LinkedHashSet;
import java.util.Set;

public class Cocos2dxHelper {
	private static final String TAG = "Cocos2dxHelper";
	private static final Set<OnActivityResultListener> onActivityResultListeners = new LinkedHashSet<OnActivityResultListener>();

	public static void preventPauseBgmOnce() {
		Log.d(TAG, "preventPauseBgmOnce");
	}

	/**
	 * Only logs in this stub, whereas cocos2d-x's version pauses the engine's sound effects and
	 * music.
	 */
	public static void onEnterBackground() {
		Log.d(TAG, "onEnterBackground");
	}

	public static void addOnActivityResultListener(OnActivityResultListener listener) {
		onActivityResultListeners.add(listener);
	}

	public static Set<OnActivityResultListener> getOnActivityResultListeners() {
		return onActivityResultListeners;
	}
}
