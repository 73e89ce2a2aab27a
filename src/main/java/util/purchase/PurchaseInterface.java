/*
 * Static bridge between native code and AppBillingManager. Native code starts purchases, reads
 * queued purchase records by index and removes each one once handled, while billing results come
 * back through the native methods declared at the end. The record accessors parse the stored
 * purchase JSON and decode its Base64 developer payload.
 */
package util.purchase;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseInterface {
    static final String TAG = "PurchaseInterface";
    public static void productRequestStart(String itemId, String viewerId){
    	AppBillingManager.purchaseFlow(itemId, viewerId);
    }
    /**
     * Reads the persisted queue on the first call, so call it before fetching records by index.
     */
    public static int getNotificationCount(){
    	return AppBillingManager.getRequestCount();
    }
    /**
     * Returns the record's product id, or an empty string when the stored purchase data is not
     * valid JSON. The index must exist.
     */
    public static String getNotification(int no){
    	AppRequestedData data = AppBillingManager.getRequestData(no);
		String jsonString = data.getData().getStringExtra("INAPP_PURCHASE_DATA");
		JSONObject o= null;
		Log.d(TAG,"jsonString="+jsonString);
		try {
			o= new JSONObject( jsonString );
		} catch (JSONException e) {
		} 
		if(o==null){
			return "";
		}
		String payload = "";
		try {
			payload = new String(Base64.decode(o.optString("developerPayload")));
		}catch(Base64DecoderException e){}
		Log.d(TAG,"payload="+payload);
		Log.d(TAG,"productId="+o.optString("productId"));
		// Takes as many characters after the payload's leading Z as the product id has. For
		// payload Zgem100Z42 and product gem100, substring(1,7) is gem100, so the product id is
		// returned; on a mismatch, that slice of the payload is returned instead.
		if(!payload.substring(1,o.optString("productId").length()+1).equals(o.optString("productId"))){
			return payload.substring(1,o.optString("productId").length()+1);
		}
		return o.optString("productId");
    }
	/**
	 * Returns the decoded developer payload, or an empty string when the JSON or the Base64 cannot
	 * be parsed.
	 */
	public static String getPayload(int no){
		AppRequestedData data = AppBillingManager.getRequestData(no);
		String jsonString = data.getData().getStringExtra("INAPP_PURCHASE_DATA");
		JSONObject o= null;
		try {
			o= new JSONObject( jsonString );
		} catch (JSONException e) {} 
		if(o==null) return "";
		try {
			return new String(Base64.decode(o.optString("developerPayload")));
		}catch(Base64DecoderException e){}
		return "";
	}
    /**
     * Joins the purchase JSON and the signature with a comma.
     */
    public static String getTransactionNotification(int no){
    	AppRequestedData data = AppBillingManager.getRequestData(no);
    	return data.getData().getStringExtra("INAPP_PURCHASE_DATA")+","+data.getData().getStringExtra("INAPP_DATA_SIGNATURE");
    }
    public static String getTransactionNotificationSignature(int no){
    	AppRequestedData data = AppBillingManager.getRequestData(no);
    	return data.getData().getStringExtra("INAPP_DATA_SIGNATURE");
    }
    public static String getTransactionNotificationRecipt(int no){
    	AppRequestedData data = AppBillingManager.getRequestData(no);
    	return data.getData().getStringExtra("INAPP_PURCHASE_DATA");
    }
    
    public static void removeNotification(int no){
    	AppBillingManager.removeRequestData(no);
    }
    /**
     * This method and IabReset both rebuild the whole billing helper through reinitialize rather
     * than only querying inventory.
     */
    public static void queryInventoryAsync(){
    	AppBillingManager.reinitialize();
    }
    public static void IabReset(){
    	AppBillingManager.reinitialize();
    }
    /**
     * Uses UTF-8 and returns an empty string on UnsupportedEncodingException; urlDecode does the
     * same.
     */
    public static String urlEncode(String str){
    	try{
    		return URLEncoder.encode(str,ENC);
    	}catch(UnsupportedEncodingException e){}
    	return "";
    }
    public static String urlDecode(String str){
    	try{
    		return URLDecoder.decode(str, ENC);
    	}catch(UnsupportedEncodingException e){}
    	return "";
    }
	private static final String ENC = "UTF-8";
	/**
	 * States sent from this package are -1 after a successful consume, 1 on failure, 2 while setup
	 * is unfinished, or a raw activity result code.
	 */
	public static void myPurchaseCallback(int state){
		nativePurchaseCallback(state);
	}
	public static String getViewerId(){
		return getNativeUserId();
	}
	public static String getAdvertising(){
		return getNativeAdvertising();
	}
	public static native String getNativeUserId();
	public static native String getNativeAdvertising();
	public static native int nativePurchaseCallback(int state);
}
