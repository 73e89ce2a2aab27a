/*
 * Stand-in for the Noah ad SDK, with only what AppActivity calls: its banner is a plain
 * solid-colour view with a word on it, its review prompt a plain dialog. It shows no real ads.
 */
package noah.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class Noah {
	private final Activity mActivity;
	private final boolean mDebug;

	public Noah(Activity activity, boolean debug) {
		mActivity = activity;
		mDebug = debug;
	}

	public View createBanner() {
		TextView banner = new TextView(mActivity);
		banner.setText(mDebug ? "TEST AD" : "AD");
		banner.setTextColor(Color.WHITE);
		banner.setBackgroundColor(Color.rgb(0, 70, 140));
		banner.setGravity(Gravity.CENTER);
		banner.setMinHeight(100);
		return banner;
	}

	public void showReview() {
		new AlertDialog.Builder(mActivity).setMessage("Review").setPositiveButton("OK", null).show();
	}
}
