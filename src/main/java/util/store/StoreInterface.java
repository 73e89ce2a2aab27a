/*
 * Opens any URI string with an ACTION_VIEW intent from the game's current activity, such as a
 * store page or a web link.
 */
package util.store;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import org.cocos2dx.cpp.AppActivity;

public class StoreInterface {
	
	static final String TAG = "LineInterface";

	private static StoreInterface instance = new StoreInterface();
	
	public static void showStore(String postURI)
	{
		Log.e("", "showStore");
		Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(postURI));
		try {
			((Activity) AppActivity.getActivity()).startActivity(intent);
		} catch (Exception e) {
			// Failures, such as no app being able to handle the URI, are only logged.
			e.printStackTrace();
		}
	}
}
