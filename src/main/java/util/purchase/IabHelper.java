/*
 * Wraps the bound billing service in callback methods. startSetup binds the service and stores it
 * in mService, which every later call uses, so queries, purchases and consumption work only after
 * the setup listener reports 0 and before dispose or a disconnect clears mService.
 * queryInventoryAsync and consumeAsync each do their service call on a new thread and post the
 * listener call through mHandler. launchPurchaseFlow stores the request code and listener, which
 * handleActivityResult reads when the activity forwards the purchase screen's result. Both the
 * query and the purchase result pass each purchase through verifyPurchase before treating it as
 * good.
 */
package util.purchase;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

import org.json.JSONException;

/**
 * Talks to Google Play's in-app billing service (API version 3) for in-app items: setup, the
 * query of owned purchases, the purchase flow and consumption. Each purchase's signature is
 * checked against the app's public key; a purchase that fails the check is not accepted.
 * Queries and consumption run off the UI thread and report on it.
 */
public class IabHelper {
	static final String TAG = "IabHelper";
	/**
	 * Sent as apiVersion with every service call.
	 */
	static final int API_VERSION = 3;
	/**
	 * The only item type this class requests; it is also stored in every Purchase it builds.
	 */
	static final String ITEM_TYPE_INAPP = "inapp";

	// Responses of the billing service
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	/**
	 * Used both for the service's own answer and for a device where the service can't be found or
	 * bound.
	 */
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	/**
	 * Indexed by response code: entry n describes code n, for 0 to 8. getResponseDesc relies on
	 * this order.
	 */
	static final String[] RESPONSE_DESC = { "OK", "User Canceled", "Unknown", "Billing Unavailable",
			"Item unavailable", "Developer Error", "Error", "Item Already Owned", "Item not owned" };

	// The helper's own results
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	/**
	 * Indexed by IABHELPER_REMOTE_EXCEPTION minus the code, so -1001 is entry 0 and -1006 is entry
	 * 5.
	 */
	static final String[] IABHELPER_DESC = { "Remote exception", "Bad response received",
			"Purchase signature verification failed", "Send intent failed", "User cancelled",
			"Unknown purchase response" };

	// Keys of the service's bundles and intents
	static final String RESPONSE_CODE = "RESPONSE_CODE";
	static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	/**
	 * While a page returns a non-empty value under this key, queryInventoryAsync asks for the next
	 * page.
	 */
	static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

	boolean mDebugLog = false;
	Context mContext;
	/**
	 * Base64 of the X.509 public key; verifyPurchase decodes it again on every check.
	 */
	String mSignatureBase64;
	/**
	 * Null until the connection comes up, and again after dispose or a disconnect.
	 */
	IInAppBillingService mService;
	/**
	 * Kept so that dispose can unbind; null when binding failed.
	 */
	ServiceConnection mServiceConn;
	/**
	 * Set by launchPurchaseFlow; handleActivityResult ignores results that carry any other code.
	 */
	int mRequestCode;
	/**
	 * Listener of the flow in progress; a new flow replaces it and dispose clears it.
	 */
	OnIabPurchaseFinishedListener mPurchaseListener;
	/**
	 * Bound to the main looper, so listener calls posted from the worker threads run on the UI
	 * thread whichever thread built the helper.
	 */
	Handler mHandler = new Handler(Looper.getMainLooper());

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/**
	 * base64PublicKey is the app's public key, X.509 in Base64, that purchases are signed for.
	 */
	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx;
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	void logDebug(String msg) {
		if (mDebugLog) Log.d(TAG, msg);
	}

	/**
	 * Binds the billing service and tells the listener whether it supports in-app items. A
	 * missing service is a failed result.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Naming the package makes the intent explicit; since Android 5.0, bindService rejects
		// implicit service intents.
		serviceIntent.setPackage("com.android.vending");
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				logDebug("Billing service disconnected.");
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// Turns the binder into the typed interface that all other methods call through.
				mService = IInAppBillingService.Stub.asInterface(service);
				int response;
				try {
					// Asks whether this package may sell in-app items under API 3; 0 means yes.
					response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
				} catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				// The listener gets the raw code, so setup succeeded only when the code is 0.
				listener.onIabSetupFinished(new IabResult(response,
						response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Error checking for billing v3 support."));
			}
		};
		// queryIntentServices finds no match when the store app is absent, and bindService returns
		// false when binding can't start. In either case the listener is told at once, on the
		// calling thread, and onServiceConnected doesn't run for this setup.
		if (mContext.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()
				|| !mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			// Cleared so that dispose does not unbind a connection that was never made.
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
		}
	}

	/**
	 * Unbinds the billing service. The helper can't be used after this.
	 */
	public void dispose() {
		// Unbinds only when setup bound the service.
		if (mServiceConn != null) mContext.unbindService(mServiceConn);
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	/**
	 * Lists the owned in-app purchases whose signature holds.
	 */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		new Thread(new Runnable() {
			public void run() {
				// One Inventory collects every page, so purchases from pages before a failure
				// still reach the listener together with the error result.
				final Inventory inv = new Inventory();
				IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
				try {
					String continueToken = null;
					// The first call passes a null token and each later call passes the token the
					// previous page returned, until that token is null or empty.
					do {
						Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
						int response = owned.getInt(RESPONSE_CODE);
						if (response != BILLING_RESPONSE_RESULT_OK) {
							result = new IabResult(response, "Error refreshing inventory (querying owned items).");
							break;
						}
						ArrayList<String> data = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
						ArrayList<String> signatures = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
						// The two lists are matched by index: entry i of the data belongs with
						// entry i of the signatures.
						for (int i = 0; i < data.size(); i++) {
							// A purchase that fails the check is logged and left out; the overall
							// result stays successful.
							if (verifyPurchase(data.get(i), signatures.get(i))) {
								// Purchase parses the JSON here, which can throw the JSONException
								// caught below.
								inv.addPurchase(new Purchase(ITEM_TYPE_INAPP, data.get(i), signatures.get(i)));
							} else {
								Log.w(TAG, "Purchase signature verification failed. Not adding item: " + data.get(i));
							}
						}
						continueToken = owned.getString(INAPP_CONTINUATION_TOKEN);
					} while (continueToken != null && continueToken.length() > 0);
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
				}
				// Copied to a final local so that the anonymous runnable can capture it.
				final IabResult fResult = result;
				// The listener runs on the main thread after this post; queryInventoryAsync itself
				// returned long before.
				mHandler.post(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(fResult, inv);
					}
				});
			}
		}).start();
	}

	/**
	 * Starts the service's buy intent for sku with requestCode; its result comes back through
	 * handleActivityResult. A refusal of the service (7: item already owned) goes to the listener.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData)
			throws RemoteException, IntentSender.SendIntentException {
		logDebug("Constructing buy intent for " + sku);
		// extraData travels to the service as the developer payload, which Purchase later reads
		// back from the purchase JSON.
		Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
		int response = buyIntentBundle.getInt(RESPONSE_CODE);
		// On a refusal the listener is called at once with the service's code and a null purchase,
		// and neither the request code nor the listener is stored.
		if (response != BILLING_RESPONSE_RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
			return;
		}
		PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
		// Stored before the screen starts, because its result arrives later through the activity's
		// onActivityResult and is matched against these fields.
		mRequestCode = requestCode;
		mPurchaseListener = listener;
		// The empty fill-in Intent and the zero flags leave the pending intent's own intent
		// unchanged.
		act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
	}

	/**
	 * Returns false for another request code. Else tells the purchase listener, before it
	 * returns, of the purchase, the user's cancel or the failure.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != mRequestCode) return false;
		IabResult result;
		Purchase purchase = null;
		// The cases are tried in order: the user's cancel, any other non-OK result or missing
		// data, an error code from the service, and then the purchase itself.
		if (resultCode == Activity.RESULT_CANCELED) {
			result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
		} else if (resultCode != Activity.RESULT_OK || data == null) {
			result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
		} else if (data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK) != BILLING_RESPONSE_RESULT_OK) {
			result = new IabResult(data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK), "Problem purchasing item.");
		} else {
			String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
			String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
			try {
				// The Purchase is built before the check, so a failed verification still reports
				// it with its sku; data that is missing or not JSON throws instead and leaves
				// purchase null.
				purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, dataSignature);
				result = verifyPurchase(purchaseData, dataSignature)
						? new IabResult(BILLING_RESPONSE_RESULT_OK, "Success")
						: new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku());
			} catch (Exception e) {
				result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
			}
		}
		logDebug("Purchase result: " + result);
		// With no listener, for example after dispose, the result reaches only the debug log.
		if (mPurchaseListener != null) mPurchaseListener.onIabPurchaseFinished(result, purchase);
		// True even on failure: the code matched, so the caller must not pass the result on
		// elsewhere.
		return true;
	}

	/**
	 * Consumes the purchase by its token, so that it can be bought again.
	 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		new Thread(new Runnable() {
			public void run() {
				IabResult result;
				try {
					// The service identifies the purchase by its token alone; the sku is used only
					// in the messages.
					int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
					// The service's code is passed on unchanged, so the listener must itself check
					// for 0.
					result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
							? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku());
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase);
				}
				final IabResult fResult = result;
				mHandler.post(new Runnable() {
					public void run() {
						listener.onConsumeFinished(purchase, fResult);
					}
				});
			}
		}).start();
	}

	/**
	 * SHA1withRSA over the purchase data, with the app's public key. Any error is a failed check.
	 */
	boolean verifyPurchase(String signedData, String signature) {
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			// The key is decoded and rebuilt on each call; a malformed key throws here, which
			// makes every purchase fail verification.
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64))));
			// The signature covers the exact JSON text, so any change to that text, even an added
			// field, fails the check.
			sig.update(signedData.getBytes());
			return sig.verify(Base64.decode(signature));
		} catch (Exception e) {
			Log.e(TAG, "Signature verification failed: " + e);
			return false;
		}
	}

	public static String getResponseDesc(int code) {
		// Service codes 0 to 8 index RESPONSE_DESC directly: 7 gives "7:Item Already Owned".
		if (code >= 0 && code < RESPONSE_DESC.length) return code + ":" + RESPONSE_DESC[code];
		// Helper codes -1001 down to -1006: for -1005 the index is -1001 - (-1005) = 4, giving
		// "-1005:User cancelled".
		if (code <= IABHELPER_REMOTE_EXCEPTION && code > IABHELPER_REMOTE_EXCEPTION - IABHELPER_DESC.length) {
			return code + ":" + IABHELPER_DESC[IABHELPER_REMOTE_EXCEPTION - code];
		}
		// Any other code, such as 9 or -1007, gets this fallback.
		return code + ":Unknown";
	}
}
