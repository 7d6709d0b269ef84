/*
 * Adapts the AdBuddiz interstitial SDK to the cocos2d-x plugin ads interface. configDeveloperInfo
 * registers a listener, sets the publisher key and starts caching, and showAds displays an ad only
 * when the SDK reports one ready. The listener forwards SDK events to AdsWrapper.onAdsResult with
 * numeric codes: 0 cached, 1 shown, 2 hidden, 6 failed (with the error name) and 1000 clicked. The
 * Activity and adapter are static and shared with the listener, so the constructor must run before
 * any other method.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.purplebrain.adbuddiz.sdk.AdBuddiz;
import com.purplebrain.adbuddiz.sdk.AdBuddizDelegate;
import com.purplebrain.adbuddiz.sdk.AdBuddizError;
import com.purplebrain.adbuddiz.sdk.AdBuddizLogLevel;

import java.util.Hashtable;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.plugin.AdsWrapper;
import org.cocos2dx.plugin.InterfaceAds;

public class AdBuddizAds implements InterfaceAds
{
	private static final String LOG_TAG = "AdBuddizAds";
	private static Activity mContext = null;
	private static boolean bDebug = false;
	/**
	 * The most recently constructed instance; every listener result is reported against it.
	 */
	private static AdBuddizAds mAdapter = null;

	public static final int RESULT_CODE_AdsClicked = 1000;
	
	protected static void LogE(String msg, Exception e) {
		Log.e(LOG_TAG, msg, e);
		e.printStackTrace();
	}
	
	protected static void LogW(String msg){
		Log.w(LOG_TAG, msg);
	}
	
	protected static void LogD(String msg) {
		// Debug lines are dropped unless setDebugMode(true) has run.
		if (bDebug) {
			Log.d(LOG_TAG, msg);
		}
	}
	
	public AdBuddizAds(Context context) {
		// The context must be an Activity, or this cast throws ClassCastException.
		mContext = (Activity) context;
		mAdapter = this;
	}
	
	@Override
	public void setDebugMode(boolean debug) {
		bDebug = debug;
		if (bDebug) {
			// Turning debug off later leaves the SDK log level where it was.
			AdBuddiz.setLogLevel(AdBuddizLogLevel.Info);
		}
	}

	@Override
	public String getSDKVersion() {
		return "2.3.3";
	}

	@Override
	public String getPluginVersion() {
		return "0.1.0";
	}

	@Override
	public void configDeveloperInfo(Hashtable<String, String> devInfo) {
        try {
			String publisherKey = devInfo.get("PublisherKey");
			LogD("init AppInfo : " + publisherKey);
			
			// The delegate is set before cacheAds so that the didCacheAd for this load reaches the
			// listener.
			AdBuddiz.setDelegate(new AdBuddizListener());
	        AdBuddiz.setPublisherKey(publisherKey);
	        AdBuddiz.cacheAds(mContext); // this = current Activity
	    } 
		catch (Exception e) 
		{
			// Any exception here, including one from a null devInfo, is logged and not rethrown.
			LogE("initAppInfo, The format of appInfo is wrong", e);
		}//try
	}

	@Override
	public void showAds(Hashtable<String, String> devInfo, int pos) {
		// When no ad is ready, nothing is shown and no result is reported.
		if (AdBuddiz.isReadyToShowAd(mContext)) {
			Cocos2dxHelper.preventPauseBgmOnce();
			AdBuddiz.showAd(mContext);
		}
	}

	@Override
	public void hideAds(Hashtable<String, String> devInfo) {
		LogD("AdBuddiz not support hide ads!");		
	}

	@Override
	public void spendPoints(int points) {
		LogD("AdBuddiz not support spend points!");		
	}

	@Override
	public void queryPoints() {
		LogD("AdBuddiz not support query points!");		
	}

	private class AdBuddizListener implements AdBuddizDelegate {

        @Override
        public void didCacheAd() {
            LogD("didCacheAd");
            AdsWrapper.onAdsResult(mAdapter, 0, "");
        }

        @Override
        public void didShowAd() {
            LogD("didShowAd");
            AdsWrapper.onAdsResult(mAdapter, 1, "");
        }

        @Override
        public void didFailToShowAd(AdBuddizError error) {
        	LogW("didFailToShowAd: " + error.name());
        	// Code 6 carries the SDK error's enum name as its message.
        	AdsWrapper.onAdsResult(mAdapter, 6, error.name());
        }

        @Override
        public void didClick() {
            LogD("didClick");
            AdsWrapper.onAdsResult(mAdapter, RESULT_CODE_AdsClicked, "");

            // After the click result is reported, onEnterBackground is posted to the stored
            // Activity's UI thread.
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxHelper.onEnterBackground();
                }
            });
        }

        @Override
        public void didHideAd() {
            LogD("didHideAd");
            AdsWrapper.onAdsResult(mAdapter, 2, "");
        }

    }

}
