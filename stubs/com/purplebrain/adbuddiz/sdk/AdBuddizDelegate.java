// Stand-in for the AdBuddiz ad service's SDK.
package com.purplebrain.adbuddiz.sdk;

public interface AdBuddizDelegate {
	void didCacheAd();
	void didShowAd();
	void didFailToShowAd(AdBuddizError error);
	void didClick();
	void didHideAd();
}
