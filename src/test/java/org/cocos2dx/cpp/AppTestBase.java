/*
 * Shared fixture for the Robolectric tests. Before each test it clears the native side's call
 * record, gives that side a viewer id and the Base64 public key, installs the billing service,
 * builds AppActivity and runs the main looper until billing reports setup. After each test it
 * destroys the activity and clears the static setup flag. waitFor and lastNativeCall let tests
 * wait for asynchronous results and read what the native side received.
 */
package org.cocos2dx.cpp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.BillingService;
import stubs.NativeLibrary;
import util.purchase.AppBillingManager;

/**
 * Starts AppActivity as the host does, with the stand-ins of Play's billing service and of the
 * native library in place, and waits until billing is set up.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/**
	 * Static, so the RSA pair is made once and shared by all tests; tests sign purchases with its
	 * private key.
	 */
	protected static KeyPair keys;
	protected BillingService billing;
	protected ActivityController<AppActivity> controller;
	protected AppActivity activity;

	@Before
	public void startApp() throws Exception {
		if (keys == null) keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		// calls is static and would otherwise carry earlier tests' entries into lastNativeCall.
		NativeLibrary.calls.clear();
		NativeLibrary.viewerId = "42";
		// The key the app verifies purchases with; it matches the private key that tests pass to
		// BillingService.complete.
		NativeLibrary.publicKey = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
		// Installed before the activity is built, because onCreate starts the billing setup that
		// binds this service.
		billing = BillingService.install();
		// INTERNET is a normal permission: the device grants it at install.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.INTERNET);
		// The Facebook SDK binds Play Services' ad-id service in the background.
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
		// setup() runs create, start, postCreate, resume and visible, as a launch does.
		controller = Robolectric.buildActivity(AppActivity.class).setup();
		activity = controller.get();
		// Setup completes through the service connection callback, so the main looper has to run
		// before isSetup can turn true.
		waitFor(() -> AppBillingManager.isSetup);
	}

	@After
	public void stopApp() {
		controller.pause().stop().destroy();
		// isSetup is static; resetting it keeps the next test's waitFor from passing before that
		// test's own setup finishes.
		AppBillingManager.isSetup = false;
	}

	/** Runs the UI thread's tasks until done holds, for at most five seconds. */
	protected static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Up to 500 rounds of 10 ms, so at most about five seconds. It returns without failing
		// when time runs out, and the caller's next assertion reports the failure.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			// The sleep lets worker threads post their results; idle then runs everything queued
			// on the main looper.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The argument of the native side's last call of name, or null. */
	protected static Object lastNativeCall(String name) {
		// Searches from the end, so the newest call of that name wins; each entry holds the name
		// at index 0 and the argument at index 1.
		for (int i = NativeLibrary.calls.size() - 1; i >= 0; i--) {
			if (NativeLibrary.calls.get(i)[0].equals(name)) return NativeLibrary.calls.get(i)[1];
		}
		return null;
	}
}
