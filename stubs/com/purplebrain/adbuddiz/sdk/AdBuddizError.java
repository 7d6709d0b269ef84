// Stand-in for the AdBuddiz ad service's SDK.
package com.purplebrain.adbuddiz.sdk;

public enum AdBuddizError {
	MISSING_PUBLISHER_KEY
}
