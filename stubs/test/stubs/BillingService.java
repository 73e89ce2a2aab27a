/*
 * Stand-in for Google Play's in-app billing service, bound by IabHelper as Play is on a device.
 * It answers unpaid: its purchase screen's result is a cancel and it owns nothing, unless a test
 * completes the last buy intent with complete(privateKey), which signs the purchase data with
 * that key. A completed purchase stays owned until it is consumed.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

public class BillingService extends IInAppBillingService.Stub {
	static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";

	/** sku to { purchase data, signature, token } of what is bought and not consumed. */
	final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
	String buySku;
	String buyPayload;
	int orders;

	/** Makes this service resolvable and bindable under Robolectric, as Play is on a device. */
	public static BillingService install() throws Exception {
		BillingService service = new BillingService();
		Application app = RuntimeEnvironment.getApplication();
		ComponentName name = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
		shadowOf(app.getPackageManager()).addServiceIfNotPresent(name);
		shadowOf(app.getPackageManager()).addIntentFilterForService(name, new IntentFilter(BIND));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(BIND).setPackage("com.android.vending"), name, service);
		return service;
	}

	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
	}

	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
			String developerPayload) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", owned.containsKey(sku) ? 7 : 0);
		if (!owned.containsKey(sku)) {
			buySku = sku;
			buyPayload = developerPayload;
			Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
			bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
					screen, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		}
		return bundle;
	}

	/** The purchase screen's result data once the user has paid for the last buy intent. */
	public synchronized Intent complete(PrivateKey key) throws Exception {
		String token = "token" + (++orders);
		// This data holds only productId, purchaseToken and developerPayload; Play's purchase data
		// also has fields such as orderId, packageName, purchaseTime and purchaseState.
		String data = new JSONObject().put("productId", buySku).put("purchaseToken", token)
				.put("developerPayload", buyPayload).toString();
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(key);
		signer.update(data.getBytes());
		String signature = Base64.getEncoder().encodeToString(signer.sign());
		owned.put(buySku, new String[] { data, signature, token });
		return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data)
				.putExtra("INAPP_DATA_SIGNATURE", signature);
	}

	/**
	 * The continuation token is ignored and none is returned, so every owned item comes in a
	 * single page; Play's service may split a long list over several calls.
	 */
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
			String continuationToken) {
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (String[] purchase : owned.values()) {
			data.add(purchase[0]);
			signatures.add(purchase[1]);
		}
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", 0);
		bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(owned.keySet()));
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return bundle;
	}

	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		for (Iterator<String[]> it = owned.values().iterator(); it.hasNext();) {
			if (it.next()[2].equals(purchaseToken)) {
				it.remove();
				return 0;
			}
		}
		return 8;
	}
}
