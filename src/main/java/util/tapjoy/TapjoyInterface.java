/*
 * Thin Java entry points that pass the running activity to native methods for Tapjoy setup, video
 * and offer wall. The strings the native methods return are ignored.
 */
package util.tapjoy;

import org.cocos2dx.cpp.AppActivity;

public class TapjoyInterface {
	static final String TAG = "TapjoyInterface";
	public static TapjoyInterface instance = new TapjoyInterface();
	// Implemented in native code
	public static native String initTapjoy(Object context);
	public static void initTapjoyAndroid(){ initTapjoy(AppActivity.getActivity()); }
	public static native String showVideo(Object context);
	public static void showVideoAndroid(){ showVideo(AppActivity.getActivity()); }
	public static native String showWall(Object context);
	public static void showWallAndroid(){ showWall(AppActivity.getActivity()); }
}
