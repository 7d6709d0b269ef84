/*
 * Runs one session of each plugin on Robolectric's Android and prints every log line instead of
 * asserting; its helpers are reused by PluginsTest. They act as the device and the player:
 * installStore makes BillingStore answer IabHelper's bind, tapAd clicks the shown ad,
 * deliverResult forwards an activity result, and awaitLogs drives the main looper until logs
 * appear. newGame writes items.json before any plugin is made.
 */
package org.cocos2dx.cpp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager.OnActivityResultListener;
import android.view.ViewGroup;

import com.android.vending.billing.BillingStore;

import java.io.FileOutputStream;
import java.util.Hashtable;
import java.util.List;
import java.util.stream.Collectors;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Plays plugin-x's part and prints the logs; its helpers play the device and player for the tests too. */
@RunWith(RobolectricTestRunner.class)
public class PluginHostExample {

	@Test
	public void run() throws Exception {
		// Every log line, from any tag, goes to standard output.
		ShadowLog.stream = System.out;
		Activity game = newGame();
		BillingStore store = installStore(new BillingStore(game));
		store.addProduct("remove_ads", "Remove ads", "No ads", "$0.99");
		store.addProduct("pkg_space_1", "Space", "Space pictures", "$1.99");

		AdBuddizAds ads = new AdBuddizAds(game);
		ads.setDebugMode(true);
		ads.configDeveloperInfo(info("PublisherKey", "example-publisher"));
		ads.showAds(info(), 0);
		// The ad is clicked, then the dialog is cancelled as a player closing it would.
		tapAd().cancel();

		GoogleAnalyticsPlugin analytics = new GoogleAnalyticsPlugin(game);
		analytics.startSession("UA-00000-1");
		analytics.setSessionContinueMillis(600000);
		analytics.logEvent("SetScreenName:a/Title/blue");
		analytics.logEvent("Menu:Start");
		analytics.logEvent("Menu:Options", info("sound", "true", "level", "3"));
		analytics.logEvent("Clear:space_1", info("time", "42000"));
		analytics.logTimedEventBegin("Play:space_1");
		analytics.logTimedEventEnd("Play:space_1");
		analytics.logError("E1", "an error");
		analytics.stopSession();

		GoogleIAB iab = new GoogleIAB(game);
		iab.setDebugMode(true);
		iab.configDeveloperInfo(info("key", "the game's Base64 public key"));
		// Waits for the setup's IAPWrapper line, so billing has answered before the purchase
		// starts.
		awaitLogs("IAPWrapper", 1);
		iab.payForProduct(info("sku", "remove_ads"));
		// Runs posted main-thread work so the purchase intent has gone out before its request is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		// The player cancels; the result carries no data.
		deliverResult(shadowOf(game).getLastIntentSenderRequest().requestCode, Activity.RESULT_CANCELED, null);
	}

	/** The game's Activity, with one more product in items.json. */
	static Activity newGame() throws Exception {
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		writeItems(game, "{\"items\":[{\"id\":\"pkg_space_1\"}]}");
		return game;
	}

	static void writeItems(Activity game, String json) throws Exception {
		// Mode 0 is MODE_PRIVATE, which replaces any earlier file.
		FileOutputStream items = game.openFileOutput("items.json", 0);
		items.write(json.getBytes("UTF-8"));
		items.close();
	}

	static Hashtable<String, String> info(String... keysAndValues) {
		Hashtable<String, String> info = new Hashtable<String, String>();
		// Arguments alternate key and value: info("a","1","b","2") gives {a=1, b=2}. An odd count
		// throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			info.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return info;
	}

	/** Binds Google Play's billing store as the device would. */
	static BillingStore installStore(BillingStore store) {
		// Action and package must match the intent IabHelper.startSetup binds, or the store is
		// never reached.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// A null store is accepted; PluginsTest binds one to check setup without billing.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "Billing"), store);
		return store;
	}

	static Dialog tapAd() {
		// Takes the latest dialog shown, so it must follow showAds; the first child of its content
		// view gets the click.
		Dialog ad = ShadowDialog.getLatestDialog();
		((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0).performClick();
		return ad;
	}

	/** Forwards an activity result to Cocos2dxHelper's listeners, as cocos2d-x's activity does. */
	static void deliverResult(int requestCode, int resultCode, Intent data) {
		// Every registered listener is called with the same arguments.
		for (OnActivityResultListener listener : Cocos2dxHelper.getOnActivityResultListeners()) {
			listener.onActivityResult(requestCode, resultCode, data);
		}
	}

	/** Runs the main looper until the tag has logged count messages. */
	static List<String> awaitLogs(String tag, int count) throws InterruptedException {
		// At most 500 rounds of 10 ms, about five seconds, idling the main looper each round;
		// whatever was logged is returned even if count was not reached, and a count of 0 skips
		// the loop.
		for (int i = 0; i < 500 && ShadowLog.getLogsForTag(tag).size() < count; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// One more idle runs any main-thread work posted while the loop ended.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
	}
}
