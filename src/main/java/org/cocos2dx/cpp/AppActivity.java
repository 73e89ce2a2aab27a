/*
 * Hosts the game in one FrameLayout and gives the native side static entry points that need no
 * reference to the activity. onCreate stores the instance in sActivity and starts billing; every
 * static method then reaches the activity, its layout and the Noah object through static fields.
 * initNoah must therefore run after onCreate and before any banner or review call. The banner
 * methods share sBanner, which deleteBanner resets so that the next showBanner builds a new view.
 * Activity results go to AppBillingManager when it claims the request code, and to the framework
 * otherwise.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.net.URISyntaxException;

import noah.sdk.Noah;
import util.purchase.AppBillingManager;

/**
 * The game's activity. The native side reaches it through getActivity() and the static Noah
 * methods, from its own thread, so their view work runs on the UI thread.
 */
public class AppActivity extends Activity {
	/**
	 * Set by each onCreate; onDestroy leaves it in place.
	 */
	private static AppActivity sActivity;
	private static Noah sNoah;
	/**
	 * Null until the first showBanner and again after deleteBanner; it is read and written only
	 * inside runnables on the UI thread.
	 */
	private static View sBanner;
	/**
	 * The content view; showBanner adds the banner to it.
	 */
	private FrameLayout mLayout;

	public static Object getActivity() {
		return sActivity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sActivity = this;
		mLayout = new FrameLayout(this);
		setContentView(mLayout);
		// AppBillingManager takes the key from the native side.
		AppBillingManager.initialize(this, null);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results that billing does not claim go to super, so other activity results are still
		// handled by the framework.
		if (AppBillingManager.isMyRequestCode(requestCode)) {
			AppBillingManager.handleActivityResult(requestCode, resultCode, data);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onDestroy() {
		// Billing is released before the framework's own teardown runs.
		AppBillingManager.destruction();
		super.onDestroy();
	}

	public static void initNoah(boolean isDebug) {
		// Replaces any earlier Noah object; a banner that the old object made stays in sBanner.
		sNoah = new Noah(sActivity, isDebug);
	}

	/**
	 * Adds the SDK's banner at the bottom the first time, and shows it.
	 */
	public static void showBanner() throws URISyntaxException {
		sActivity.runOnUiThread(new Runnable() {
			public void run() {
				// The view is created only while none exists, so repeated calls don't stack views;
				// after closeBanner the same view is simply made visible again.
				if (sBanner == null) {
					sBanner = sNoah.createBanner();
					// Full width, its own height and Gravity.BOTTOM place it across the foot of
					// the screen, over the game.
					sActivity.mLayout.addView(sBanner, new FrameLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
				}
				sBanner.setVisibility(View.VISIBLE);
			}
		});
	}

	public static void closeBanner() throws URISyntaxException {
		sActivity.runOnUiThread(new Runnable() {
			public void run() {
				// Hiding keeps the view in the layout, so a later showBanner reuses it.
				if (sBanner != null) sBanner.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Removes the banner, so that the next showBanner makes a new one.
	 */
	public static void deleteBanner() throws URISyntaxException {
		sActivity.runOnUiThread(new Runnable() {
			public void run() {
				// The view is removed through the parent it has at run time, which is the layout
				// showBanner added it to.
				if (sBanner != null) ((ViewGroup) sBanner.getParent()).removeView(sBanner);
				sBanner = null;
			}
		});
	}

	public static void showReview() throws URISyntaxException {
		sActivity.runOnUiThread(new Runnable() {
			public void run() {
				sNoah.showReview();
			}
		});
	}
}
