/*
 * Checks the three plugins through their logs: each test builds a fresh game, plugins and an
 * unbound BillingStore, acts, then compares lines gathered by awaitLogs. The billing tests sign
 * purchases with a key pair made per test, bind the store only in configure, and read each billing
 * outcome as the next IAPWrapper line through result. Expected strings fix exact field order and
 * formatting.
 */
package org.cocos2dx.cpp;

import static org.cocos2dx.cpp.PluginHostExample.awaitLogs;
import static org.cocos2dx.cpp.PluginHostExample.info;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.android.vending.billing.BillingStore;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Base64;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
	KeyPair keys;
	Activity game;
	AdBuddizAds ads;
	GoogleAnalyticsPlugin analytics;
	GoogleIAB iab;
	BillingStore store;

	@Before
	public void setUp() throws Exception {
		// The list is reached through a static method and so outlives each test; clearing it keeps
		// earlier tests' GoogleIAB objects from getting results delivered here.
		Cocos2dxHelper.getOnActivityResultListeners().clear();
		// The public key goes to GoogleIAB in configure and the private key signs in purchase, so
		// only these signatures verify.
		keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		game = PluginHostExample.newGame();
		ads = new AdBuddizAds(game);
		analytics = new GoogleAnalyticsPlugin(game);
		iab = new GoogleIAB(game);
		// The store is bound only when a test calls configure.
		store = new BillingStore(game);
		store.addProduct("remove_ads", "R", "r", "$1");
		store.addProduct("pkg_space_1", "S", "s", "$3");
	}

	@Test
	public void cachesAndShowsAnAdOnceWithDebugLogs() throws Exception {
		ads.setDebugMode(true);
		ads.configDeveloperInfo(info("PublisherKey", "key"));
		ads.showAds(info(), 0);
		Dialog ad = PluginHostExample.tapAd();
		ad.cancel();
		// Closing the ad is expected to log these two Cocos2dxHelper lines.
		assertEquals(List.of("preventPauseBgmOnce", "onEnterBackground"), awaitLogs("Cocos2dxHelper", 2));
		ads.showAds(info(), 0);
		// A second showAds brings back the same dialog, not a new one.
		assertSame(ad, ShadowDialog.getLatestDialog());
		ads.configDeveloperInfo(info());
		// Config without PublisherKey adds the last line, with MISSING_PUBLISHER_KEY.
		assertEquals(List.of("AdBuddizAds 0 ", "AdBuddizAds 1 ", "AdBuddizAds 1000 ", "AdBuddizAds 2 ", "AdBuddizAds 6 MISSING_PUBLISHER_KEY"),
				awaitLogs("AdsWrapper", 5));
		ads.hideAds(info());
		ads.spendPoints(1);
		ads.queryPoints();
		// A count of 0 just reads what is already logged.
		assertEquals(List.of("ad cached for key"), awaitLogs("AdBuddiz", 0));
		// The tenth AdBuddizAds line is expected to be the query-points message.
		assertEquals("AdBuddiz not support query points!", awaitLogs("AdBuddizAds", 0).get(9));
	}

	@Test
	public void startsATrackerAndSendsScreensAndEvents() throws Exception {
		analytics.startSession("U");
		analytics.logEvent("SetScreenName:a/Title/red");
		analytics.logEvent("SetScreenName:a/Menu");
		analytics.logEvent("SetScreenName:a");
		analytics.logEvent("Cat:Act:x");
		analytics.logEvent("Act");
		// After startSession's three setting lines: "a/Title/red" sets screen Title with red in
		// &cd1 and &sd; "a/Menu" drops the colour; "a" alone sends nothing and keeps Menu;
		// "Cat:Act:x" splits at the first colon; "Act" has an empty category.
		assertEquals(List.of("U advertisingIdCollection = true", "U exceptionReporting = true", "U sessionTimeout = 14400",
				"sent: {&cd=Title, &cd1=red, &sd=red, &t=screenview, &tid=U}", "sent: {&cd=Menu, &t=screenview, &tid=U}",
				"sent: {&cd=Menu, &ea=Act:x, &ec=Cat, &t=event, &tid=U}", "sent: {&cd=Menu, &ea=Act, &ec=, &t=event, &tid=U}"), awaitLogs("GoogleAnalytics", 0));
	}

	@Test
	public void labelsEventsWithTypedParamsAndTimesClearEvents() throws Exception {
		analytics.startSession("U");
		analytics.logEvent("Menu:Open", info("on", "true", "off", "false", "n", "-5", "s", "5a"));
		analytics.logEvent("Clear:img", info("time", "2500"));
		// Params become a JSON label, "true" and "false" as booleans, "-5" as a number, "5a" as
		// text. Clear with time 2500 sends a timing hit and an event, both with metric 2.5 (2500 /
		// 1000), the event valued 2500. subList(3, 6) skips the setting lines.
		assertEquals(List.of("sent: {&ea=Open, &ec=Menu, &el={\"on\":true,\"s\":\"5a\",\"off\":false,\"n\":-5}, &t=event, &tid=U}",
				"sent: {&cd1=img, &cm1=2.5, &t=timing, &tid=U, &utc=Clear, &utl={}, &utt=2500, &utv=img}",
				"sent: {&cd1=img, &cm1=2.5, &ea=img, &ec=Clear, &el={\"time\":2500}, &ev=2500, &t=event, &tid=U}"), awaitLogs("GoogleAnalytics", 0).subList(3, 6));
	}

	@Test
	public void timesEventsAndChangesTheSessionSettings() throws Exception {
		analytics.startSession("U");
		analytics.logTimedEventBegin("Play:level");
		// Sleeping 20 ms makes the timing at least 20; the regex accepts 20 to 99 or any number of
		// three or more digits.
		Thread.sleep(20);
		analytics.logTimedEventEnd("Play:level");
		// The second end finds no begun event, so a plugin warning is logged instead of a hit.
		analytics.logTimedEventEnd("Play:level");
		List<String> hits = awaitLogs("GoogleAnalytics", 0);
		assertEquals(4, hits.size());
		assertTrue(hits.get(3), hits.get(3).matches("sent: \\{&t=timing, &tid=U, &utc=Play, &utt=([2-9]\\d|\\d{3,}), &utv=level\\}"));
		assertEquals(List.of("cannot found timed event id: Play:level"), awaitLogs(GoogleAnalyticsPlugin.TAG, 0));
		analytics.setSessionContinueMillis(60000);
		analytics.setCaptureUncaughtException(false);
		analytics.setDebugMode(true);
		analytics.logEvent("Act");
		analytics.setDebugMode(false);
		// 60000 ms shows as a timeout of 60, and in debug mode the hit is logged as a dry run;
		// subList(4, 7) skips the settings and the timing hit.
		assertEquals(List.of("U sessionTimeout = 60", "U exceptionReporting = false", "dry run, not sent: {&ea=Act, &ec=, &t=event, &tid=U}"),
				awaitLogs("GoogleAnalytics", 0).subList(4, 7));
	}

	/** JSON, signature and payload of a purchase of remove_ads paid with payloadSku's payload. */
	String[] purchase(String payloadSku) throws Exception {
		// The payload is the Base64 SHA-256 of the SKU plus a fixed suffix, so purchase("other")
		// yields a valid signature over a payload that does not match remove_ads.
		String payload = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest((payloadSku + "_no2g").getBytes("UTF-8")));
		String json = "{\"productId\":\"remove_ads\",\"purchaseToken\":\"t1\",\"developerPayload\":\"" + payload + "\"}";
		// SHA1withRSA over the UTF-8 JSON, as verifyPurchase checks it.
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(keys.getPrivate());
		signature.update(json.getBytes("UTF-8"));
		// Order is JSON, signature, payload; buy reads entries 0 and 1.
		return new String[] { json, Base64.getEncoder().encodeToString(signature.sign()), payload };
	}

	String result(Runnable call) throws Exception {
		// Lines are counted first so the returned line is the one the call caused; if none arrives
		// within awaitLogs' wait, get throws IndexOutOfBoundsException.
		int count = awaitLogs("IAPWrapper", 0).size();
		call.run();
		return awaitLogs("IAPWrapper", count + 1).get(count);
	}

	String configure(BillingStore installed) throws Exception {
		PluginHostExample.installStore(installed);
		// The key is the Base64 X.509 encoding that verifyPurchase parses.
		return result(() -> iab.configDeveloperInfo(info("key", Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()))));
	}

	String buy(int resultCode, String... purchase) throws Exception {
		iab.payForProduct(info("sku", "remove_ads"));
		// Idling lets the purchase intent go out before its request code is read.
		shadowOf(Looper.getMainLooper()).idle();
		// For a cancel, buy gets two nulls, which put null extras.
		Intent data = new Intent().putExtra("INAPP_PURCHASE_DATA", purchase[0]).putExtra("INAPP_DATA_SIGNATURE", purchase[1]);
		return result(() -> PluginHostExample.deliverResult(shadowOf(game).getLastIntentSenderRequest().requestCode, resultCode, data));
	}

	@Test
	public void listsTheCatalogueWithWhatIsPurchased() throws Exception {
		// An id ending in a non-ASCII character that the store does not sell.
		String id = "a".repeat(4057) + "\u00e9";
		PluginHostExample.writeItems(game, "{\"items\":[{\"id\":\"pkg_space_1\"},{\"id\":\"" + id + "\"}]}");
		iab.setDebugMode(true);
		String[] paid = purchase("remove_ads");
		store.addPurchase(paid[0], paid[1]);
		// Unsold ids are left out of the listing; the signed, owned remove_ads shows as purchased
		// with its token, pkg_space_1 not.
		assertEquals("GoogleIAB 10 {\"remove_ads\":{\"sku\":\"remove_ads\",\"title\":\"R\",\"desc\":\"r\",\"price\":\"$1\",\"purchased\":true,"
				+ "\"token\":\"t1\"},\"pkg_space_1\":{\"sku\":\"pkg_space_1\",\"title\":\"S\",\"desc\":\"s\",\"price\":\"$3\",\"purchased\":false}}", configure(store));
		// The long id still appears in the debug log, unchanged.
		assertTrue(awaitLogs("GoogleIAB", 0).contains("items.json[1]: " + id));
	}

	@Test
	public void failsWithoutBillingOrNetworkAndRejectsWrongPayloads() throws Exception {
		// Binding a null service makes setup fail with this line.
		assertEquals("GoogleIAB 11 ", configure(null));
		// With no active network, payForProduct is expected to fail with Network Unreachable.
		shadowOf((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals("GoogleIAB 3 Network Unreachable.", result(() -> iab.payForProduct(info("sku", "remove_ads"))));
		String[] wrongPayload = purchase("other");
		store.addPurchase(wrongPayload[0], wrongPayload[1]);
		// An owned purchase with a valid signature but another SKU's payload lists as not
		// purchased, token still shown; the regex keeps just that part.
		assertEquals("\"purchased\":false,\"token\":\"t1\"", configure(store).replaceAll(".*(\"purchased.*t1\").*", "$1"));
	}

	@Test
	public void paysForAProductAndReportsEachOutcome() throws Exception {
		iab.setDebugMode(true);
		configure(store);
		String[] paid = purchase("remove_ads");
		String[] wrongPayload = purchase("other");
		assertEquals("GoogleIAB 0 " + paid[0], buy(Activity.RESULT_OK, paid));
		// setDebugMode reaches IabHelper, whose first two debug lines are asserted.
		assertEquals(List.of("Binding the billing service.", "Buying remove_ads"), awaitLogs("IabHelper", 2));
		Intent screen = shadowOf(game.getApplication()).getNextStartedActivity();
		// The purchase screen got remove_ads and the same payload purchase("remove_ads") computed.
		assertEquals("remove_ads " + paid[2], screen.getStringExtra("sku") + " " + screen.getStringExtra("developerPayload"));
		// Cancelling reports IabHelper's -1005 as JSON.
		assertEquals("GoogleIAB 2 {\"response\":-1005,\"message\":\"User canceled.\"}", buy(Activity.RESULT_CANCELED, null, null));
		// A verified purchase with the wrong payload gives outcome 1 with its JSON.
		assertEquals("GoogleIAB 1 " + wrongPayload[0], buy(Activity.RESULT_OK, wrongPayload));
		// Valid JSON with another purchase's signature fails verification, giving -1003.
		assertEquals("GoogleIAB 1 {\"response\":-1003,\"message\":\"Signature verification failed.\"}", buy(Activity.RESULT_OK, paid[0], wrongPayload[1]));
	}
}
