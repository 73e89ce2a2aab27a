/*
 * Robolectric tests that call the static bridge classes the native side uses and then check,
 * through shadows, what the activity started, showed or passed back. AppTestBase creates the
 * activity and waits for billing setup before each test body runs.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import util.noah.NoahInterface;
import util.purchase.AppBillingManager;
import util.purchase.PurchaseInterface;
import util.share.line.LineInterface;
import util.store.StoreInterface;
import util.tapjoy.TapjoyInterface;

public class AppActivityTest extends AppTestBase {
	/**
	 * The page expected when the package jp.naver.line.android is not installed.
	 */
	static final String LINE_STORE_PAGE = "https://play.google.com/store/apps/details?id=jp.naver.line.android";

	@Test
	public void appStarts() {
		assertSame(activity, AppActivity.getActivity());
		assertEquals("org.cocos2dx.cpp", activity.getPackageName());
		// isSetup becomes true only after billing setup finishes, which AppTestBase waits for.
		assertTrue(AppBillingManager.isSetup);
	}

	@Test
	public void storePageIsViewed() {
		StoreInterface.showStore("market://details?id=org.cocos2dx.cpp");
		// getNextStartedActivity removes and returns the oldest start not yet read, so each check
		// reads the starts in order.
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("market://details?id=org.cocos2dx.cpp", started.getDataString());
	}

	void installLine() {
		PackageInfo line = new PackageInfo();
		line.packageName = "jp.naver.line.android";
		// Registering the package is enough for the shadow package manager to report the app as
		// installed.
		shadowOf(activity.getPackageManager()).installPackage(line);
	}

	@Test
	public void lineTextGoesToLineOrItsStorePage() throws Exception {
		// This first call runs before installLine, so the store page opens instead.
		LineInterface.postMsg("hello you&me");
		assertEquals(LINE_STORE_PAGE, shadowOf(activity).getNextStartedActivity().getDataString());

		installLine();
		LineInterface.postMsg("hello you&me");
		// In this URI a space becomes %20 and & becomes %26, unlike the form encoding tested
		// below, where a space becomes +.
		assertEquals("line://msg/text/hello%20you%26me", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void lineImageIsCopiedIntoTheAppsFiles() throws Exception {
		File shot = new File(activity.getCacheDir(), "shot.jpg");
		// Three known bytes let the copy be compared byte for byte.
		Files.write(shot.toPath(), new byte[] { 1, 2, 3 });
		installLine();
		LineInterface.postImg(shot.getPath());

		String image = shadowOf(activity).getNextStartedActivity().getDataString();
		String prefix = "line://msg/image" + activity.getFilesDir().getAbsolutePath() + "/";
		// Only the copy's folder and its .jpg ending are fixed, not its name; on failure the
		// message shows the actual URI.
		assertTrue(image, image.startsWith(prefix) && image.endsWith(".jpg"));
		// The rest of the URI after the prefix is the copy's file name inside getFilesDir.
		File copy = new File(activity.getFilesDir(), image.substring(prefix.length()));
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(copy.toPath()));
	}

	@Test
	public void facebookShareStartsTheSdksActivity() throws Exception {
		File shot = new File(activity.getCacheDir(), "shot.jpg");
		Files.write(shot.toPath(), new byte[] { 4, 5 });
		LineInterface.postFacebookImgAndMsg(shot.getPath(), "my score");

		// The image is first copied to the fixed name screenShot.jpg in the app's files folder.
		assertArrayEquals(new byte[] { 4, 5 }, Files.readAllBytes(new File(activity.getFilesDir(), "screenShot.jpg").toPath()));
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.facebook.FacebookActivity", started.getComponent().getClassName());
		// The SDK's dialog gets the message, not an error.
		Bundle args = started.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS");
		assertNull(args.getString("error_description"));
		// The message arrives as the name entry of the params bundle.
		assertEquals("my score", args.getBundle("params").getString("name"));
	}

	@Test
	public void noahBannerIsShownHiddenAndRemovedAndReviewPrompted() {
		// The first child of the content view is the FrameLayout that AppActivity set; the banner
		// is looked up inside it.
		ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		NoahInterface.initNoah(true);
		// The test runs on the UI thread, where runOnUiThread runs its action at once, so the view
		// exists on the next line.
		NoahInterface.showBanner();
		View banner = layout.getChildAt(0);
		assertEquals(View.VISIBLE, banner.getVisibility());
		NoahInterface.closeBanner();
		assertEquals(View.GONE, banner.getVisibility());
		NoahInterface.deleteBanner();
		// deleteBanner took the view out of the layout, leaving it empty.
		assertEquals(0, layout.getChildCount());
		NoahInterface.showBanner();
		// showBanner after deleteBanner builds a new view rather than reusing the removed one.
		assertNotSame(banner, layout.getChildAt(0));
		// sBanner is static; clearing it keeps this view from being reused with a later test's
		// activity.
		NoahInterface.deleteBanner();

		NoahInterface.showReview();
		// The latest AlertDialog is the one that showReview opened.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void noahReviewDoneAndTapjoyHandTheActivityToTheNativeSide() {
		NoahInterface.doneReview();
		// stubs.NativeLibrary records each call's name and argument; each of these calls should
		// pass the activity itself.
		assertSame(activity, lastNativeCall("doneReview"));
		TapjoyInterface.initTapjoyAndroid();
		assertSame(activity, lastNativeCall("initTapjoy"));
		TapjoyInterface.showVideoAndroid();
		assertSame(activity, lastNativeCall("showVideo"));
		TapjoyInterface.showWallAndroid();
		assertSame(activity, lastNativeCall("showWall"));
	}

	@Test
	public void urlEncodeAndDecode() {
		// Form encoding: a space becomes +, & and = are escaped, and あ becomes its three UTF-8
		// bytes.
		assertEquals("a+b%26c%3D%E3%81%82", PurchaseInterface.urlEncode("a b&c=あ"));
		assertEquals("a b&c=あ", PurchaseInterface.urlDecode("a+b%26c%3D%E3%81%82"));
	}
}
