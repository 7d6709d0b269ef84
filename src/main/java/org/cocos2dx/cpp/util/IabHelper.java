/*
 * Talks to Google Play's in-app billing service through a bound IInAppBillingService. startSetup
 * must run first: it binds the service, keeps it in mService once connected and reports whether
 * inapp billing is supported. queryInventory and launchPurchaseFlow both use mService, and while
 * it is null they fail through their exception paths. queryInventoryAsync runs the query on a new
 * thread and posts the result to the main looper. A purchase spans two calls: launchPurchaseFlow
 * saves the request code and listener, and the host activity's result reaches
 * handleActivityResult, which checks the signature with verifyPurchase before building a Purchase.
 */
package org.cocos2dx.cpp.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/** Google Play's in-app billing, version 3. */
public class IabHelper {
	static final String TAG = "IabHelper";
	static final int API_VERSION = 3;
	static final String ITEM_TYPE_INAPP = "inapp";

	/**
	 * Codes 0 and 3 come from the billing service; the negative codes are produced only inside
	 * this class.
	 */
	static final int BILLING_RESPONSE_RESULT_OK = 0;
	static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	static final int IABHELPER_BAD_RESPONSE = -1002;
	static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_USER_CANCELLED = -1005;

	Context mContext;
	String mSignatureBase64;
	boolean mDebugLog = false;
	IInAppBillingService mService;
	/**
	 * Request code and listener of the purchase in flight; while the listener is null,
	 * handleActivityResult ignores every result.
	 */
	int mRequestCode;
	OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public IabHelper(Context ctx, String base64PublicKey) {
		// The application context is kept, so the helper does not hold on to the passed activity;
		// the service is also bound through it.
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		ServiceConnection serviceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// If asInterface gives null, the response stays at BILLING_UNAVAILABLE and the
				// listener is still called.
				mService = IInAppBillingService.Stub.asInterface(service);
				int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
				try {
					if (mService != null) {
						response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
					}
				} catch (Exception e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				// Only response 0 counts as success; an exception from isBillingSupported is
				// reported as -1001.
				listener.onIabSetupFinished(new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK) ? "Setup successful." : "Billing unavailable."));
			}
		};
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// setPackage makes the intent explicit, naming the Play Store package as well as the
		// action.
		serviceIntent.setPackage("com.android.vending");
		logDebug("Binding the billing service.");
		// bindService gives false when nothing matches the intent; the listener is then called at
		// once, on the caller's thread, and onServiceConnected never runs.
		if (!mContext.bindService(serviceIntent, serviceConn, Context.BIND_AUTO_CREATE)) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing unavailable."));
		}
	}

	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
		new Thread(new Runnable() {
			public void run() {
				// inv goes to the listener even on failure, holding whatever was added before the
				// error.
				final Inventory inv = new Inventory();
				IabResult result;
				try {
					// Any exception, such as from a null mService before setup has connected,
					// becomes -1002 here.
					result = queryInventory(inv, querySkuDetails, moreSkus);
				} catch (Exception e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Error refreshing inventory: " + e);
				}
				final IabResult finalResult = result;
				// The listener runs on the main thread, not on this worker.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(finalResult, inv);
					}
				});
			}
		}).start();
	}

	IabResult queryInventory(Inventory inv, boolean querySkuDetails, List<String> moreSkus) throws Exception {
		Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
		int response = getResponseCode(owned);
		if (response != BILLING_RESPONSE_RESULT_OK) {
			return new IabResult(response, "Error querying owned items.");
		}
		ArrayList<String> purchaseData = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
		// The data and signature lists are parallel: entry i of one is signed by entry i of the
		// other. A purchase whose signature does not verify is left out of inv without an error
		// result.
		for (int i = 0; i < purchaseData.size(); i++) {
			if (verifyPurchase(purchaseData.get(i), signatures.get(i))) {
				inv.addPurchase(new Purchase(purchaseData.get(i)));
			}
		}
		if (querySkuDetails) {
			Bundle query = new Bundle();
			// Bundle takes only an ArrayList, so moreSkus is copied; a null moreSkus throws here
			// and ends as -1002 in queryInventoryAsync.
			query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(moreSkus));
			Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
			response = getResponseCode(details);
			// An error here returns after the owned purchases are already in inv.
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return new IabResult(response, "Error querying item details.");
			}
			for (String json : details.getStringArrayList("DETAILS_LIST")) {
				inv.addSkuDetails(new SkuDetails(json));
			}
		}
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		try {
			logDebug("Buying " + sku);
			// extraData goes to the service as the developer payload, which comes back in the
			// purchase JSON that Purchase reads.
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = getResponseCode(buyIntentBundle);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				return;
			}
			// Saved only after the service accepts and before the purchase screen starts, so no
			// result can arrive before they are set.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			// The PendingIntent is started through the activity, so the result and this
			// requestCode reach its onActivityResult, which must pass them to
			// handleActivityResult.
			act.startIntentSenderForResult(((PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT")).getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (Exception e) {
			// Cleared so a later result with the same request code cannot reach a listener already
			// told of the failure.
			mPurchaseListener = null;
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Failed to start the purchase: " + e), null);
		}
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// A result with another request code, or with no purchase pending, is not this helper's:
		// false lets the caller handle it.
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before the listener runs, so each purchase is reported once and a purchase the
		// listener starts is not wiped.
		mPurchaseListener = null;
		// A null intent or one with no extras gives an empty Bundle, whose missing RESPONSE_CODE
		// counts as 0.
		Bundle extras = (data == null || data.getExtras() == null) ? new Bundle() : data.getExtras();
		String purchaseData = extras.getString("INAPP_PURCHASE_DATA");
		int response = getResponseCode(extras);
		IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
		Purchase purchase = null;
		// Checks run in order: cancel, then the service's code, then the signature, then parsing.
		// Example: RESULT_OK with a bad signature gives -1003 and a null purchase.
		if (resultCode == Activity.RESULT_CANCELED) {
			result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
		} else if (response != BILLING_RESPONSE_RESULT_OK) {
			result = new IabResult(response, "Problem purchasing item.");
		} else if (!verifyPurchase(purchaseData, extras.getString("INAPP_DATA_SIGNATURE"))) {
			result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
		} else {
			try {
				// Only this branch can set purchase; every failure passes null to the listener.
				purchase = new Purchase(purchaseData);
			} catch (Exception e) {
				result = new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase data.");
			}
		}
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	/**
	 * The public key from the constructor is decoded and parsed on each call. Any failure,
	 * including null data or signature, bad Base64 or a bad key, is logged and gives false.
	 */
	boolean verifyPurchase(String signedData, String signature) {
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64))));
			// The signature covers the exact UTF-8 bytes of the JSON string, which is why Purchase
			// keeps the original text.
			sig.update(signedData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature));
		} catch (Exception e) {
			Log.w(TAG, "Signature verification failed: " + e);
			return false;
		}
	}

	/**
	 * A missing RESPONSE_CODE counts as success. Reading through Number accepts an Integer or a
	 * Long (4L gives 4); any other type throws ClassCastException.
	 */
	static int getResponseCode(Bundle b) {
		Object o = b.get("RESPONSE_CODE");
		return (o == null) ? BILLING_RESPONSE_RESULT_OK : ((Number) o).intValue();
	}

	void logDebug(String msg) {
		if (mDebugLog) {
			Log.d(TAG, msg);
		}
	}
}
