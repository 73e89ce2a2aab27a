/*
 * Runs in-app purchases through an IabHelper and keeps a queue of completed purchase records in a
 * private file, which native code reads through PurchaseInterface. initialize stores the activity
 * and starts setup. After setup, a successful inventory query consumes and queues any owned items,
 * and only then sets isSetup, which purchaseFlow requires. purchaseFlow launches the purchase on
 * the UI thread, mPurchaseFinishedListener records the result and the payload check, and
 * handleActivityResult uses those fields to queue and consume the purchase. Outcomes reach native
 * code as integer states through PurchaseInterface.myPurchaseCallback.
 */
package util.purchase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

public class AppBillingManager {
	static final String TAG = "AppBillingManager";
	
	/**
	 * Each debug type except DEBUG_TYPE_NON makes purchaseFlow replace the requested id with the
	 * matching fixed test id below.
	 */
	static final int DEBUG_TYPE_NON = 0;
	static final int DEBUG_TYPE_SUCCESS = 1;
	static final int DEBUG_TYPE_CANCELED = 2;
	static final int DEBUG_TYPE_REFUNDED = 3;
	static final int DEBUG_TYPE_UNAVALIABLE = 4;

	static final String DEBUG_ITEM_ID_SUCCESS = "android.test.purchased";
	static final String DEBUG_ITEM_ID_CANCELED = "android.test.canceled";
	static final String DEBUG_ITEM_ID_REFUNDED = "android.test.refunded";
	static final String DEBUG_ITEM_ID_UNAVALIABLE = "android.test.item_unavaliable";

	/**
	 * Request code passed to launchPurchaseFlow, and stored in queued records; isMyRequestCode
	 * checks against it.
	 */
	static final int RC_REQUEST = 10001;
	static int mDebugType = DEBUG_TYPE_NON;
	/**
	 * In-memory copy of the persisted queue. dirty starts true so that the first getRequestCount
	 * loads the file; every load or save clears it, and nothing sets it again.
	 */
	static Vector<AppRequestedData> requestQueue = new Vector<AppRequestedData>();
	static boolean dirty = true;

	public static boolean isSetup = false;
	private static Activity mActivity;
	private static String mBase64EncodedPublicKey;
	public static IabHelper mHelper;
	/**
	 * Written by mPurchaseFinishedListener and read by handleActivityResult to decide whether a
	 * returned purchase counts as verified.
	 */
	static boolean mLastVerifyPayload;
	static boolean mLastConsuming;
	static IabResult mLastIabResult;
	
	/**
	 * Loads from disk only while dirty, so after the first call the count comes from memory.
	 * mActivity must already have been set by initialize.
	 */
	static int getRequestCount(){
		if(dirty){
			loadQueue();
		}
		synchronized(requestQueue){
			return requestQueue.size();
		}
	}

	static void loadQueue(){
		try{
			synchronized(requestQueue){
				// Replaces the in-memory queue with what the file holds; if the file is missing,
				// the queue is left empty.
				requestQueue = new Vector<AppRequestedData>();
				FileInputStream in = mActivity.openFileInput("serializedData");
				ObjectInputStream oin = new ObjectInputStream(in);
				AppRequestedData d = (AppRequestedData)(oin.readObject());
				// readObject throws EOFException after the last stored object, which ends the loop
				// and is treated as normal completion.
				for(;d!=null;){
					requestQueue.add(d);
					d = (AppRequestedData)(oin.readObject());
				}
				oin.close();
			}
		} catch (EOFException e) {
			// nothing to do.
		} catch (FileNotFoundException e) {
			// nothing to do.
		} catch (IOException e) {
			Log.e(TAG,"",e);
		} catch (ClassNotFoundException e) {
			Log.e(TAG,"",e);
		} 
		// Also reached after any caught error, so a failed load is not retried.
		dirty = false;
	}

	/**
	 * Rewrites the whole file from the current queue, one serialized record per entry, so after
	 * each successful write the file mirrors memory.
	 */
	static void updateQueue(){
		try {
			synchronized(requestQueue){
				FileOutputStream out = mActivity.openFileOutput("serializedData",
						Context.MODE_PRIVATE);
				ObjectOutputStream oout = new ObjectOutputStream(out);
				for(int i=0;i<requestQueue.size();i++){
					AppRequestedData dd = requestQueue.get(i);
					oout.writeObject(dd);
				}
				oout.close();
			}
		} catch (FileNotFoundException e) {
			Log.e(TAG,"",e);
		} catch (IOException e) {
			Log.e(TAG,"",e);
		} 
		dirty = false;
	}
	/**
	 * Every add is written through to the file at once.
	 */
	static void setRequestData(AppRequestedData d){
		synchronized(requestQueue){
			requestQueue.add(d);
		}
		updateQueue();
	}

	/**
	 * Keeps only the purchase-data and signature extras of the Intent, so data must not be null.
	 */
	static void setRequestData(int requestCode, int resultCode, Intent data){
		AppRequestedData r = new AppRequestedData();
		r.setRequestCode(requestCode);
		r.setResultCode(resultCode);
		r.setData(data);
		setRequestData(r);
	}
	
	/**
	 * Returns null when no is at or beyond the queue size.
	 */
	static AppRequestedData getRequestData(int no){
		synchronized(requestQueue){
			if(requestQueue.size()>no){
				return requestQueue.elementAt(no);
			}
			return null;
		}
	}
	
	/**
	 * Out-of-range indexes are ignored, but the file is rewritten either way.
	 */
	static void removeRequestData(int no){
		synchronized(requestQueue){
			if(requestQueue.size()>no){
				requestQueue.remove(no);
			}
		}
		updateQueue();
	}	

	/**
	 * no must name an existing entry, because the record is used without a null check.
	 */
	static int getRequestDataState(int no){
		AppRequestedData rd = AppBillingManager.getRequestData(no);
		return rd.getResultCode();
	}	
	
	/**
	 * Rebuilds the expected payload the same way purchaseFlow does, from the returned SKU and the
	 * native viewer id. For SKU gem100 and viewer 42 the text is Zgem100Z42, which is then
	 * Base64-encoded. A purchase therefore verifies only when the viewer id given to purchaseFlow
	 * equals getViewerId() and the SKU matches the lowercased id.
	 */
	static boolean verifyDeveloperPayload(Purchase p) {
		String payload = p.getDeveloperPayload();
		String payload1 = "Z"+p.getSku()+"Z"+PurchaseInterface.getViewerId();
		payload1 = Base64.encode(payload1.getBytes());
		if(payload1.equals(payload)){
			Log.d(TAG, "Payload correct.");
			return true;
		}
		Log.d(TAG, "Payload illegal. "+payload+":"+payload1);
		return false;
	}
	/**
	 * Stores the activity, creates the helper once and starts setup; the setup callback queries
	 * inventory, and that query sets isSetup. The key comes from
	 * PurchaseInterface.getAdvertising(), not from the base64EncodedPublicKey argument. The checks
	 * below throw, but the outer catch logs them, so initialize itself never throws and setup is
	 * simply skipped.
	 */
	public static void initialize(Activity activity,String base64EncodedPublicKey){
		try{
			Log.d(TAG, "initialize start");
			mActivity = activity;
			mBase64EncodedPublicKey = PurchaseInterface.getAdvertising();
			// We're going to check the public key is filled in for your app.
			if (mBase64EncodedPublicKey == "") throw new RuntimeException("Please put your app's public key" + mBase64EncodedPublicKey);

			// Some sanity checks to see if the developer (that's you!) really followed the
			// instructions to run this sample (don't put these checks on your app!)
			if (mActivity.getPackageName().startsWith("com.example")) {
				throw new RuntimeException("Please change the sample's package name! See README.");
			}
			// Because an existing helper is reused, a second initialize only restarts setup on it.
			if(mHelper==null){
				mHelper = new IabHelper(mActivity,mBase64EncodedPublicKey);
			}
			mHelper.enableDebugLogging(true);
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {

					Log.d(TAG, "Setup finished.");

					if (!result.isSuccess()) {
						Log.d(TAG, "Problem setting up in-app billing: " + result);
						return;
					}
					// Hooray, IAB is fully set up!
					try {
						Log.d(TAG, "Setup successful. Querying inventory.");
						// The inventory query runs only after a successful setup; a failed setup
						// leaves isSetup false.
						mHelper.queryInventoryAsync(mGotInventoryListener);
					} catch (Exception e) {
						Log.e(TAG,"",e);
					}
				}
			});
		}catch(Exception e){
			Log.e(TAG,"",e);
		}
	}
	/**
	 * Needs a helper created by initialize or reinitialize.
	 */
	public static void queryInventoryAsync(){
		mHelper.queryInventoryAsync(mGotInventoryListener);
	}
	/**
	 * Disposes any current helper and builds a new one from the stored activity and key, so
	 * initialize must have run first. Unlike initialize, an exception from the inventory query
	 * reports state 1 to native code.
	 */
	public static void reinitialize(){
		Log.d(TAG, "reinitialize start");
		if(mHelper!=null) mHelper.dispose();
		mHelper = new IabHelper(mActivity,mBase64EncodedPublicKey);
		mHelper.enableDebugLogging(true);
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {

				Log.d(TAG, "Setup finished.");

				if (!result.isSuccess()) {
					Log.d(TAG, "Problem setting up in-app billing: " + result);
					return;
				}
				// Hooray, IAB is fully set up!
				try{
					Log.d(TAG, "Setup successful. Querying inventory.");
					mHelper.queryInventoryAsync(mGotInventoryListener);
				}catch(Exception e){
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							PurchaseInterface.myPurchaseCallback(1);
						}
					});
				}
			}
		});
	}
	/**
	 * Leaves mHelper null until initialize or reinitialize creates a new helper.
	 */
	public static void destruction(){
		if(mHelper!=null) mHelper.dispose();
		mHelper = null;
	}
	/**
	 * Any value other than the five DEBUG_TYPE constants falls back to DEBUG_TYPE_NON.
	 */
	public static void setDebugType(int debugType){
		if(debugType!=DEBUG_TYPE_NON &&
		   debugType!=DEBUG_TYPE_SUCCESS &&
		   debugType!=DEBUG_TYPE_CANCELED &&
		   debugType!=DEBUG_TYPE_REFUNDED &&
		   debugType!=DEBUG_TYPE_UNAVALIABLE){
			mDebugType = DEBUG_TYPE_NON;
		}else{
			mDebugType = debugType;
		}
	}
	/**
	 * Until the first inventory query has succeeded, reports state 2 at once, without posting to
	 * the UI thread. Otherwise it builds the payload and launches the purchase on the UI thread;
	 * an exception from the launch reports state 1.
	 */
	public static void purchaseFlow(String itemId, String viewrId){
		Log.d(TAG, "purchaseFlow itemId:"+itemId);
		if(!isSetup){
			PurchaseInterface.myPurchaseCallback(2);
			return;
		}
		final String fItemId;
		final String fPayload;
		boolean isDebug = false;
		String payload = "";
		switch(mDebugType){
		case DEBUG_TYPE_SUCCESS:
			isDebug = true;
			itemId = DEBUG_ITEM_ID_SUCCESS;
			break;
		case DEBUG_TYPE_CANCELED:
			isDebug = true;
			itemId = DEBUG_ITEM_ID_CANCELED;
			break;
		case DEBUG_TYPE_REFUNDED:
			isDebug = true;
			itemId = DEBUG_ITEM_ID_REFUNDED;
			break;
		case DEBUG_TYPE_UNAVALIABLE:
			isDebug = true;
			itemId = DEBUG_ITEM_ID_UNAVALIABLE;
			break;
		default:
			break;
		}
		if(isDebug){
			Log.d(TAG, "purchaseFlow Debug itemId:"+itemId);
		}
		// The id is lowercased after the debug substitution, so the payload and the SKU sent to
		// the helper both use the lowercase form.
		itemId = itemId.toLowerCase();
			
		// Example: itemId gem100 and viewrId 42 give Zgem100Z42, which is then Base64-encoded.
		// verifyDeveloperPayload and PurchaseInterface.getNotification both depend on this layout.
		payload = "Z"+itemId+"Z"+viewrId;
		payload = Base64.encode(payload.getBytes());
		fItemId = itemId;
		fPayload = payload;
		System.gc();
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					mHelper.launchPurchaseFlow(mActivity,
							fItemId, RC_REQUEST, 
							mPurchaseFinishedListener, fPayload);
				}catch (Exception e) {
					mActivity.runOnUiThread(new Runnable() {
						public void run() {
							PurchaseInterface.myPurchaseCallback(1);
						}
					});
				}
			}
		});
	}
	/**
	 * Lets the activity route only RC_REQUEST results into handleActivityResult.
	 */
	public static boolean isMyRequestCode(int requestCode){
		if(requestCode==RC_REQUEST)return true;
		return false;
	}
	/**
	 * Returns whether mHelper claimed the result. It reads mLastIabResult and mLastVerifyPayload,
	 * so it relies on mPurchaseFinishedListener having run by the time
	 * mHelper.handleActivityResult returns.
	 */
	public static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {

		boolean handled = false;
		// Pass on the activity result to the helper for handling
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + ","
				+ data);
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			Log.d(TAG, "This is not my billing.");
		} else {
			Log.d(TAG, "onActivityResult handled by IABUtil.");
			handled = true;
			int state = resultCode;
			// On RESULT_OK a verified purchase is queued and consumed. An unverified purchase, or
			// a failure while building the Purchase, reports 1. Any other result code is passed to
			// native code as the state.
			switch (resultCode) {
			case Activity.RESULT_OK:
				if (mLastIabResult == null || mLastIabResult.isFailure() || !mLastVerifyPayload) {
					Log.d(TAG, "Purchase not verified: " + mLastIabResult);
					state = 1;
					break;
				}
				// The purchase is queued before it is consumed, so the record is kept even if
				// consumption later fails.
				AppBillingManager.setRequestData(requestCode, resultCode, data);
				String purchaseData = data
						.getStringExtra("INAPP_PURCHASE_DATA");
				String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
				Log.d(TAG, "purchaseData A:" + purchaseData);
				Log.d(TAG, "signature A:" + dataSignature);
				Purchase purchase;
				try {
					purchase = new Purchase("inapp", purchaseData, dataSignature);
					mHelper.consumeAsync(purchase, mConsumeFinishedListener);
					Log.d(TAG, "purchaseData B:" + purchase.getOriginalJson());
					Log.d(TAG, "signature B:" + purchase.getSignature());
					// the consume listener reports the result
					return handled;
				} catch (Throwable e) {
					Log.e("", "", e);
					state = 1;
				}
				break;
			default:
				state = resultCode;
			}
			// Copied into a final local so that the posted Runnable can read it.
			final int fState = state;
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					PurchaseInterface.myPurchaseCallback(fState);
				}
			});

		}
		return handled;
	}
	/**
	 * Consumes an owned purchase with the listener that queues it without calling back to native
	 * code.
	 */
	public static void handleInventory(int requestCode,int resultCode,Purchase purchase){
		Log.d(TAG, "handleInventory handled by IABUtil.");
		mHelper.consumeAsync(purchase, mConsumeOnlyFinishedListener);
	}
	// Listener that's called when we finish querying the items and subscriptions we own
	static IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		// A null or failed result only logs and leaves isSetup unchanged. On success, each owned
		// purchase is handed to handleInventory before isSetup becomes true.
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			if (null == result) {
				Log.d(TAG, "QueryInventoryFinished: result is null.");
			} else {
				Log.d(TAG, "QueryInventoryFinished: result: " + result);
				if (result.isFailure()) {
					Log.d(TAG, "QueryInventoryFinishedListener Faild1" + result.getMessage());
				} else {
					for (String sku : inventory.getAllOwnedSkus()) {
						Purchase p = inventory.getPurchase(sku);
						if (null != p) {
							AppBillingManager.handleInventory(RC_REQUEST, Activity.RESULT_OK, p);
						}
					}
					Log.d(TAG, "QueryInventoryFinishedListener Success");
					isSetup = true;
				}
			}
		}
	};

	/**
	 * Clears the last-result fields first, so an earlier verification never carries over into the
	 * next handleActivityResult. Among failures, only response 7 triggers a state-1 callback here;
	 * other failures are reported by handleActivityResult.
	 */
	static IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener  = new IabHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(TAG, "onIabPurchaseFinished: " + purchase + ", result: " + result);
			mLastIabResult = result;
			mLastVerifyPayload = false;
			mLastConsuming = false;
			if (result.isFailure()) {
				Log.d(TAG, "Error purchasing: " + result);
				Log.d(TAG, "Error response code: " + result.getResponse());
				if(result.getResponse()==7){
					mActivity.runOnUiThread(new Runnable() {
						public void run() {
							PurchaseInterface.myPurchaseCallback(1);
						}
					});
				}
			} else {
				mLastVerifyPayload  = verifyDeveloperPayload(purchase);
			}
		}
	};

	/**
	 * Reports -1 to native code when consumption succeeds, and 1 when the purchase is null or
	 * consumption fails; each report is posted to the UI thread.
	 */
	static IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			if (null == purchase) {
				Log.d(TAG, "Error consuming: null");
				mActivity.runOnUiThread(new Runnable() {
					public void run() {
						PurchaseInterface.myPurchaseCallback(1);
					}
				});
				return;
			}
			Log.d(TAG, "OnConsumeFinished. Purchase: " + purchase + ", result: "
					+ result);
			if (result.isSuccess()) {
				mLastConsuming = true; 
				mActivity.runOnUiThread(new Runnable() {
					public void run() {
						PurchaseInterface.myPurchaseCallback(-1);
					}
				});
			} else {
				// handle error
				Log.d(TAG, "Error consuming: " + result);
				mActivity.runOnUiThread(new Runnable() {
					public void run() {
						PurchaseInterface.myPurchaseCallback(1);
					}
				});
			}
		}
	};
	/**
	 * Handles purchases found in inventory. On success it rebuilds the purchase Intent and queues
	 * it as an RC_REQUEST, RESULT_OK record; failures only log, and nothing is reported to native
	 * code.
	 */
	static IabHelper.OnConsumeFinishedListener mConsumeOnlyFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			if (null == purchase) {
				Log.d(TAG, "Error consuming: null");
				return;
			}
			Log.d(TAG, "OnConsumeFinished. Purchase: " + purchase + ", result: "
					+ result);
			if (result.isSuccess()) {
				mLastConsuming = true; 
				Intent data = new Intent();
				data.putExtra("INAPP_PURCHASE_DATA", purchase.getOriginalJson());
				data.putExtra("INAPP_DATA_SIGNATURE", purchase.getSignature());
				Log.d(TAG, "purchaseData:" + data.getStringExtra("INAPP_PURCHASE_DATA"));
				Log.d(TAG, "signature:" + data.getStringExtra("INAPP_DATA_SIGNATURE"));
				AppBillingManager.setRequestData(RC_REQUEST, Activity.RESULT_OK,
						data);		
			} else {
				// handle error
				Log.d(TAG, "Error consuming: " + result);
			}
		}
	};
}
