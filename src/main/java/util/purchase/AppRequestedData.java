/*
 * Serializable record of one finished purchase, as stored in the AppBillingManager queue file. It
 * keeps the purchase JSON and signature as plain strings rather than the Intent, and setData and
 * getData convert to and from Intent extras under the INAPP_PURCHASE_DATA and INAPP_DATA_SIGNATURE
 * keys.
 */
package util.purchase;

import android.content.Intent;

import java.io.Serializable;

public class AppRequestedData implements Serializable{
	/**
	 * Fixed so that records already written to the queue file can still be read after compatible
	 * changes to this class.
	 */
	private static final long serialVersionUID = 1L;
	
	int requestCode = 0;
	int resultCode = 0;
	String purchaseData = null;
	String dataSignature = null;
	
	public void setRequestCode(int requestCode) {
		this.requestCode = requestCode;
	}
	public int getRequestCode() {
		return requestCode;
	}
	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}
	public int getResultCode() {
		return resultCode;
	}
	public void setPurchaseData(String purchaseData) {
		this.purchaseData = purchaseData;
	}
	public String getPurchaseData() {
		return purchaseData;
	}
	public void setDataSignature(String dataSignature) {
		this.dataSignature = dataSignature;
	}
	public String getDataSignature() {
		return dataSignature;
	}
	public void setData(Intent data){
		setPurchaseData(data.getStringExtra("INAPP_PURCHASE_DATA"));
		setDataSignature(data.getStringExtra("INAPP_DATA_SIGNATURE"));
	}
	public Intent getData(){
		Intent data = new Intent();
		data.putExtra("INAPP_PURCHASE_DATA", purchaseData);
		data.putExtra("INAPP_DATA_SIGNATURE", dataSignature);
		return data;
	}
}
