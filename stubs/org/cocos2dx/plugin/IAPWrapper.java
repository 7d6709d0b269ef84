// Stand-in for plugin-x (the host): logs the result the game gets.
package org.cocos2dx.plugin;

import android.util.Log;

public class IAPWrapper {
	private static final String TAG = "IAPWrapper";

	/**
	 * Only logs; plug-in x passes this to the game.
	 */
	public static void onPayResult(InterfaceIAP adapter, int code, String msg) {
		Log.i(TAG, adapter.getClass().getSimpleName() + " " + code + " " + msg);
	}
}
