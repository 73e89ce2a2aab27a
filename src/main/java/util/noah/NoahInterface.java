/*
 * Static bridge that exposes AppActivity's Noah banner and review calls to native code. Each
 * method forwards to AppActivity. The banner and review wrappers print a URISyntaxException
 * instead of throwing it. doneReview passes the current activity into a native method.
 */
package util.noah;

import java.net.URISyntaxException;

import org.cocos2dx.cpp.AppActivity;

public class NoahInterface {
    static final String TAG = "NoahInterface";
    private static NoahInterface instance = new NoahInterface();

    /**
     * Noah初期化
     */
    public static void initNoah(boolean isDebug){
    	AppActivity.initNoah(isDebug);
    }
    /**
     * Noahバナー表示
     */
    public static void showBanner(){
        // A URISyntaxException is printed and swallowed, so the caller never learns that the call
        // failed.
        try {
			AppActivity.showBanner();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Noahバナー削除
     */
    public static void closeBanner(){
        try {
			AppActivity.closeBanner();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
    }
    
    public static void deleteBanner(){
        try {
			AppActivity.deleteBanner();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
    }
    /**
     * Noahレビュー表示
     */
    public static void showReview(){
        try {
			AppActivity.showReview();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
    }
    /**
     * Noahレビュー終了
     */
    public static void doneReview(){
    	// Passes AppActivity.getActivity() to the native overload and discards the string it
    	// returns.
    	doneReview(AppActivity.getActivity());
    }
    public static native String doneReview(Object activity);
}
