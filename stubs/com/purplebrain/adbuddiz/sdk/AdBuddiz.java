// Stand-in for the AdBuddiz ad service's SDK: one ad a publisher key caches, shown as a blue block saying "Ad".
package com.purplebrain.adbuddiz.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public final class AdBuddiz {
	private static final String TAG = "AdBuddiz";
	private static AdBuddizLogLevel sLogLevel;
	private static AdBuddizDelegate sDelegate;
	private static String sPublisherKey;
	private static boolean sAdCached;

	public static void setLogLevel(AdBuddizLogLevel level) {
		sLogLevel = level;
	}

	public static void setDelegate(AdBuddizDelegate delegate) {
		sDelegate = delegate;
	}

	public static void setPublisherKey(String publisherKey) {
		sPublisherKey = publisherKey;
	}

	/**
	 * Marks an ad cached at once and reports didCacheAd synchronously in this stub, whereas the
	 * real SDK downloads an ad first.
	 */
	public static void cacheAds(Activity activity) {
		if (sPublisherKey == null || sPublisherKey.length() == 0) {
			sDelegate.didFailToShowAd(AdBuddizError.MISSING_PUBLISHER_KEY);
			return;
		}
		sAdCached = true;
		if (sLogLevel == AdBuddizLogLevel.Info) {
			Log.i(TAG, "ad cached for " + sPublisherKey);
		}
		sDelegate.didCacheAd();
	}

	public static boolean isReadyToShowAd(Activity activity) {
		return sAdCached;
	}

	public static void showAd(Activity activity) {
		sAdCached = false;
		// A fixed blue "Ad" dialog stands in for the network-served ad that the real SDK shows.
		TextView ad = new TextView(activity);
		ad.setText("Ad");
		ad.setTextSize(48);
		ad.setTextColor(Color.WHITE);
		ad.setBackgroundColor(Color.rgb(0x1e, 0x88, 0xe5));
		ad.setGravity(Gravity.CENTER);
		ad.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sDelegate.didClick();
			}
		});
		Dialog dialog = new Dialog(activity);
		dialog.setContentView(ad, new ViewGroup.LayoutParams(600, 500));
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface d) {
				sDelegate.didHideAd();
			}
		});
		dialog.show();
		sDelegate.didShowAd();
	}
}
