/*
 * Tests the purchase path end to end. A request made as the native side makes it starts the
 * billing service's buy intent. The test then completes the purchase with BillingService.complete,
 * signing with the shared private key, and hands the result back through onActivityResult. The
 * assertions read the code the native callback received and the notification queue. The queue is
 * reset before each test and also in the middle of some tests, so that later counts show what was
 * stored rather than what was held in memory.
 */
package util.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.Vector;

import org.cocos2dx.cpp.AppTestBase;
import org.junit.Before;
import org.junit.Test;

import stubs.NativeLibrary;

public class PurchaseTest extends AppTestBase {
	@Before
	public void freshQueue() {
		// As at a process start.
		AppBillingManager.requestQueue = new Vector<AppRequestedData>();
		AppBillingManager.dirty = true;
	}

	/** Starts the purchase as the native side does and returns the buy intent it started. */
	Intent startPurchase(String itemId) {
		NativeLibrary.calls.clear();
		PurchaseInterface.productRequestStart(itemId, "42");
		// The flow must start with the manager's request code, the same code that finishPurchase
		// sends back.
		assertEquals(AppBillingManager.RC_REQUEST, shadowOf(activity).getLastIntentSenderRequest().requestCode);
		// The intent inside the service's pending intent, which carries the sku extra.
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Hands the purchase screen's result to the activity and waits for the native callback. */
	Object finishPurchase(int resultCode, Intent data) throws InterruptedException {
		shadowOf(activity).callOnActivityResult(AppBillingManager.RC_REQUEST, resultCode, data);
		// The callback may come only after worker threads and posted tasks have run, so the test
		// waits for it.
		waitFor(() -> lastNativeCall("nativePurchaseCallback") != null);
		return lastNativeCall("nativePurchaseCallback");
	}

	@Test
	public void purchaseIsConsumedAndQueued() throws Exception {
		assertEquals("gem1", startPurchase("gem1").getStringExtra("sku"));
		// -1 is Activity.RESULT_OK, the code the native side gets for a purchase that was verified
		// and consumed.
		assertEquals(-1, finishPurchase(Activity.RESULT_OK, billing.complete(keys.getPrivate())));
		assertEquals(1, PurchaseInterface.getNotificationCount());
		assertEquals("gem1", PurchaseInterface.getNotification(0));
		// The expected payload holds the sku and the viewer id 42 that AppTestBase sets.
		assertEquals("Zgem1Z42", PurchaseInterface.getPayload(0));
	}

	@Test
	public void notificationsAreReadBackAfterARestartAndRemoved() throws Exception {
		startPurchase("gem1");
		Intent data = billing.complete(keys.getPrivate());
		finishPurchase(Activity.RESULT_OK, data);

		// Dropping the in-memory queue shows that the notification was stored.
		freshQueue();
		assertEquals(1, PurchaseInterface.getNotificationCount());
		String recipt = data.getStringExtra("INAPP_PURCHASE_DATA");
		String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		assertEquals(recipt, PurchaseInterface.getTransactionNotificationRecipt(0));
		assertEquals(signature, PurchaseInterface.getTransactionNotificationSignature(0));
		// The combined form is the receipt, a comma, then the signature.
		assertEquals(recipt + "," + signature, PurchaseInterface.getTransactionNotification(0));

		PurchaseInterface.removeNotification(0);
		// After removal, the stored copy is gone as well.
		freshQueue();
		assertEquals(0, PurchaseInterface.getNotificationCount());
	}

	@Test
	public void ownedPurchasesAreRestored() throws Exception {
		// Paid, but the app went away before the result came back.
		startPurchase("gem1");
		billing.complete(keys.getPrivate());
		PurchaseInterface.queryInventoryAsync();
		waitFor(() -> PurchaseInterface.getNotificationCount() == 1);
		assertEquals("gem1", PurchaseInterface.getNotification(0));

		startPurchase("gem2");
		billing.complete(keys.getPrivate());
		// IabReset leads to another query of owned items: gem2 arrives here without a call to
		// queryInventoryAsync.
		PurchaseInterface.IabReset();
		waitFor(() -> PurchaseInterface.getNotificationCount() == 2);
		// gem1 was consumed the first time: it is not queued again.
		assertEquals("gem2", PurchaseInterface.getNotification(1));
		assertEquals(2, PurchaseInterface.getNotificationCount());
	}

	@Test
	public void debugTypeSwapsInTheTestItem() {
		// Type 1 replaces any sku with the test item; 99 leaves the requested sku unchanged.
		AppBillingManager.setDebugType(1);
		assertEquals("android.test.purchased", startPurchase("gem1").getStringExtra("sku"));
		AppBillingManager.setDebugType(99);
		assertEquals("gem1", startPurchase("gem1").getStringExtra("sku"));
	}

	@Test
	public void purchaseBeforeSetupOrCancelledReportsItsState() throws Exception {
		// While setup is flagged as not done, the request reports 2 at once and starts no intent.
		AppBillingManager.isSetup = false;
		PurchaseInterface.productRequestStart("gem1", "42");
		assertEquals(2, lastNativeCall("nativePurchaseCallback"));
		assertNull(shadowOf(activity).getLastIntentSenderRequest());

		AppBillingManager.isSetup = true;
		startPurchase("gem1");
		// A cancelled screen passes RESULT_CANCELED, which is 0, to the native side and queues
		// nothing.
		assertEquals(Activity.RESULT_CANCELED, finishPurchase(Activity.RESULT_CANCELED, null));
		assertEquals(0, PurchaseInterface.getNotificationCount());
	}

	@Test
	public void unverifiedOrOwnedPurchaseReportsFailure() throws Exception {
		startPurchase("gem1");
		Intent data = billing.complete(keys.getPrivate());
		NativeLibrary.viewerId = "43";
		// The payload was made with viewer id 42, so under 43 the purchase is refused and the
		// native side gets 1.
		assertEquals(1, finishPurchase(Activity.RESULT_OK, data));
		NativeLibrary.viewerId = "42";

		// Data that the signature doesn't cover, with a right payload and token.
		data.putExtra("INAPP_PURCHASE_DATA", data.getStringExtra("INAPP_PURCHASE_DATA").replace("{", "{\"orderId\":\"1\","));
		NativeLibrary.calls.clear();
		assertEquals(1, finishPurchase(Activity.RESULT_OK, data));

		// gem1 is paid and not consumed: the service refuses to sell it again.
		NativeLibrary.calls.clear();
		PurchaseInterface.productRequestStart("gem1", "42");
		// Neither failed attempt consumed gem1, so the service answers 7, which reaches the native
		// side as 1.
		assertEquals(1, lastNativeCall("nativePurchaseCallback"));
		assertEquals(0, PurchaseInterface.getNotificationCount());
	}
}
