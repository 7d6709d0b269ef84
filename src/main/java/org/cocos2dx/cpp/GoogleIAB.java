/*
 * Connects the cocos2d-x IAP plugin interface to Google Play in-app billing through IabHelper.
 * configDeveloperInfo posts initWithKey to the main thread, and setup then runs asynchronously. On
 * success, it queries inventory for a fixed SKU list plus the ids in items.json, and reports
 * INIT_SUCCESS with per-SKU JSON or INIT_FAIL. payForProduct checks the network, derives a
 * developer payload from the SKU and launches the purchase flow. Its result comes back through
 * onActivityResult, which initWithKey registers, and IabHelper, which calls
 * mPurchaseFinishedListener. Results go to IAPWrapper.onPayResult: 0 success, 1 failure or payload
 * mismatch, 2 cancelled, 3 no network.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Set;

import org.cocos2dx.cpp.util.Base64;
import org.cocos2dx.cpp.util.IabHelper;
import org.cocos2dx.cpp.util.IabResult;
import org.cocos2dx.cpp.util.Inventory;
import org.cocos2dx.cpp.util.Purchase;
import org.cocos2dx.cpp.util.SkuDetails;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.plugin.IAPWrapper;
import org.cocos2dx.plugin.InterfaceIAP;
import org.cocos2dx.plugin.PluginWrapper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * GoogleIAB 구현 클래스.
 *
 */
public class GoogleIAB implements PreferenceManager.OnActivityResultListener, InterfaceIAP {

    // Debug tag, for logging
    static final String TAG = "GoogleIAB";
    
    // Adapter Create Results
    static final int INIT_SUCCESS = 10;
    /**
     * INIT_FAIL is reported both when setup fails and when the inventory query fails.
     */
    static final int INIT_FAIL = 11;
    /**
     * Tags the purchase activity so that IabHelper can recognise its result in onActivityResult.
     */
    static final int REQUEST_CODE = 10002;

    final static String SKU_REMOVE_ADS = "remove_ads";
    
    /**
     * This stays null until initWithKey runs, and payForProduct and the inventory listener depend
     * on it.
     */
    IabHelper mHelper;
    Context mContext;
    boolean mDebug = false;
    
    public GoogleIAB(Context context) {
    	mContext = context;
    }

    public void initWithKey(String key) 
    {
		Log.d(TAG, "Creating IAB helper.");
		// Registering here is what lets purchase results reach onActivityResult below.
		Cocos2dxHelper.addOnActivityResultListener(this);
		mHelper = new IabHelper(mContext, key);
        // The debug flag only takes effect here if setDebugMode ran earlier; later calls go
        // through setDebugMode's own check.
        if (mDebug) mHelper.enableDebugLogging(true);
        
        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        Log.d(TAG, "Starting setup.");
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");

                if (!result.isSuccess()) {
                	// Oh noes, there was a problem.
                	Log.e(TAG, "Problem setting up in-app billing: " + result);
    				IAPWrapper.onPayResult(GoogleIAB.this, INIT_FAIL, "");
    				return;
    			}

                // Hooray, IAB is fully set up. Now, let's get an inventory of stuff we own.
	    		Log.d(TAG, "Setup successful. Querying inventory.");
	    		// The list is built inside the setup callback, so it runs only after setup
	    		// succeeds.
	    		ArrayList<String> skuList = new ArrayList<String>();
				skuList.add(SKU_REMOVE_ADS);
				skuList.add("pkg_animals_1");
				skuList.add("pkg_animals_2");
				skuList.add("pkg_foods_1");
				skuList.add("pkg_foods_2");
				skuList.add("pkg_life_1");
				skuList.add("pkg_life_2");
				skuList.add("pkg_rpg_1");
				skuList.add("pkg_rpg_2");              
				// items.json 에 나열된 추가 pkg 목록을 더함.
				File file = new File(mContext.getFilesDir(), "items.json");
				// The "{}" default means a missing or unreadable file adds no extra SKUs.
				String jsonData = "{}";
		        try {
		            FileInputStream fs = new FileInputStream(file);
		            // Try reading.  If encoding problems, eat exception
		            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		            byte[] rbuf = new byte[4096];
		            // Reads the file in 4096-byte chunks until read returns -1.
		            while(true) {
		                int readed = fs.read(rbuf);
		                if (readed == -1) {
		                    break;
		                }
		                buffer.write(rbuf, 0, readed);
		            }
		            fs.close();
		            jsonData = buffer.toString("UTF-8");
		        }
		        catch (Exception e) {
		        	// A missing file is ignored silently except for a stack trace in debug mode.
		        	if (mDebug) e.printStackTrace();
		        }
		        
				try {
					JSONObject items = new JSONObject(jsonData);
					// The expected shape is {"items":[{"id":"..."}]}, and ids already in the list
					// are skipped. A malformed entry ends the loop, but ids added before it stay.
					if (items.has("items")) {
						JSONArray itemList = items.getJSONArray("items");
						for (int i = 0; i < itemList.length(); i++) {
							JSONObject item = itemList.getJSONObject(i);
							String skuId = item.getString("id");
							if (mDebug) Log.d(TAG, "items.json[" + i + "]: " + skuId);
							if (!skuList.contains(skuId)) {
								skuList.add(skuId);
							}
						}
					}
				} catch(Exception e) {
					Log.d(TAG, "failed to read: items.json");
					e.printStackTrace();
				}
	    		
	    		// Passing true also requests SKU details, which the listener needs for title,
	    		// description and price.
	    		mHelper.queryInventoryAsync(true, skuList, mGotInventoryListener);
            }
        });
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Builds a JSON object keyed by SKU, each value holding sku, title, desc, price, purchased
        // and token, and reports it with INIT_SUCCESS.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");
            
            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
				Log.e(TAG, "Failed to query inventory: " + result);
				Toast.makeText(mContext, "Failed to query inventory.", Toast.LENGTH_LONG).show();
				IAPWrapper.onPayResult(GoogleIAB.this, INIT_FAIL, "");
				return;
            }
            else {
            	Log.d(TAG, "Query inventory was successful.");
                /*
                 * Check for items we own. Notice that for each purchase, we check
                 * the developer payload to see if it's correct! See
                 * verifyDeveloperPayload().
                 */
				JSONObject items = new JSONObject();
            	Set<String> skuList = inventory.getAllProducts();
            	for (String sku : skuList) {
            		SkuDetails details = inventory.getSkuDetails(sku);
                    JSONObject item = new JSONObject();
					try {
						item.put("sku", sku);
						item.put("title", details.getTitle());
						item.put("desc", details.getDescription());
						item.put("price", details.getPrice());
						boolean purchased = false;
						String token = null;
						if(inventory.getPurchase(sku) != null) {
							// An owned purchase whose payload does not match is reported with
							// purchased false, but its token is still included.
							if (verifyDeveloperPayload(inventory.getPurchase(sku))) {
								purchased = true;
							} else if (mDebug) {
								Log.d(TAG, "invalid payload!: " + inventory.getPurchase(sku));
							}
							token = inventory.getPurchase(sku).getToken();
						}
						item.put("purchased", purchased);
						// org.json removes a key whose value is put as null, so items that are not
						// owned have no "token" entry.
						item.put("token", token);
						items.put(sku, item);
						if (mDebug && inventory.getPurchase(sku) != null) {
							Log.d(TAG, inventory.getPurchase(sku).toString());
						}
					} catch(JSONException e) {
						e.printStackTrace();
					}
				}
				IAPWrapper.onPayResult(GoogleIAB.this, INIT_SUCCESS, items.toString());
            }

        }
    };


    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "onIabPurchaseFinished result: " + result + " purchase: " + purchase);
                        
           // Success with a matching payload gives 0 and a mismatch gives 1, both with the
           // purchase JSON. Response 1 or IABHELPER_USER_CANCELLED gives 2, and anything else
           // gives 1, both with a {"response","message"} JSON body.
           if(result.isSuccess()) {
                if (verifyDeveloperPayload(purchase)) {
                    IAPWrapper.onPayResult(GoogleIAB.this, 0, purchase.getOriginalJson());
                } else {
    				IAPWrapper.onPayResult(GoogleIAB.this, 1, purchase.getOriginalJson());
                }

            } else if (result.getResponse() == 1
            		|| result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED) {
                // user canceled
				IAPWrapper.onPayResult(GoogleIAB.this, 2,
						"{\"response\":" + result.getResponse() + ",\"message\":\"" + result.getMessage() + "\"}" );

            } else {
				// other result(s)
           			
				IAPWrapper.onPayResult(GoogleIAB.this, 1,
						"{\"response\":" + result.getResponse() + ",\"message\":\"" + result.getMessage() + "\"}" );
            }
            
        }
    };
    
	@Override
	public void configDeveloperInfo(Hashtable<String, String> cpInfo) 
	{
		// The "key" entry is passed to IabHelper as its key.
		final String key = cpInfo.get("key");
		// Helper creation and setup run on the main thread.
		PluginWrapper.runOnMainThread(new Runnable(){

			@Override
			public void run() {
				initWithKey(key);
			}
			
		});
	}
	
	private boolean networkReachable() {
        // Stays false if the check throws.
        boolean ret = false;

        try {
	        ConnectivityManager conn = (ConnectivityManager) 
	        		mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo netInfo = conn.getActiveNetworkInfo();
	        if (netInfo == null) {
	        	ret = false;
	        } else {
	        	ret = netInfo.isAvailable();
	        }
        } catch (Exception e) {
        	Log.e(TAG, "Fail to check network status: ", e);
        }
        Log.d(TAG, "NetWork reachable: " + ret);
        return ret;
	}

	@Override
	public void payForProduct(Hashtable<String, String> productInfo) 
	{
		Log.d(TAG, "payForProduct invoked: " + productInfo);
		
		if (!networkReachable()) {
		    // Unlike the other failures, this message is plain text rather than JSON.
		    IAPWrapper.onPayResult(GoogleIAB.this, 3, "Network Unreachable.");
		    return;
		}
		
		/* The payload is the Base64 SHA-256 hash of the SKU with a fixed suffix;
		 * verifyDeveloperPayload() recomputes it for verification. */
		final String sku = productInfo.get("sku");
		// The payload is the Base64 of SHA-256 over the UTF-8 bytes of the SKU plus a fixed
		// suffix; it stays "" if hashing throws.
		String payloadTmp = "";
        try {
        	byte[] bytes = (sku + "_no2g").getBytes("UTF-8");
        	MessageDigest algorithm = MessageDigest.getInstance("SHA-256");
        	algorithm.update(bytes);
        	payloadTmp = Base64.encode(algorithm.digest());
        } catch (Exception e) {
        	e.printStackTrace();
        }
        // A final copy is needed so the Runnable can capture it.
        final String payload = payloadTmp;
        
        PluginWrapper.runOnMainThread(new Runnable() {
        	public void run() {
        		Cocos2dxHelper.preventPauseBgmOnce();
        		// The context must be an Activity for the purchase flow to launch.
        		mHelper.launchPurchaseFlow((Activity) mContext,
        				sku, REQUEST_CODE,
        				mPurchaseFinishedListener, payload);
    		} 
        });
	}

	/** Verifies the developer payload of a purchase. */
    boolean verifyDeveloperPayload(Purchase p) {       		
        String payload = "";
        try {
        	// The hash is recomputed from the purchase's own SKU, so a payload matches only the
        	// SKU it was made for.
        	byte[] bytes = (p.getSku() + "_no2g").getBytes("UTF-8");
        	MessageDigest algorithm = MessageDigest.getInstance("SHA-256");
        	algorithm.update(bytes);
        	payload = Base64.encode(algorithm.digest());
        } catch (Exception e) {
        	e.printStackTrace();
        }
        
        return p.getDeveloperPayload().equals(payload);
    }

    @Override
    public void setDebugMode(boolean debug) {
    	mDebug = debug;
    	// Before initWithKey runs, only the flag is stored, and initWithKey applies it.
    	if (mHelper != null) {
    		mHelper.enableDebugLogging(debug);
    	}
    }

	@Override
	public String getSDKVersion() {
		return "rev. 5";
	}

	@Override
	public String getPluginVersion() {
		return "0.1.0";
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		Log.d(TAG, "onActivityResult requestCode: " + requestCode + " resultCode: " + resultCode);
		// Returns false until the helper exists; after that, IabHelper decides whether the request
		// is its own and, if so, calls mPurchaseFinishedListener.
		return (mHelper != null) ? mHelper.handleActivityResult(requestCode, resultCode, data) : false;
	}
}
