package util.share.line;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.sql.Date;
import java.text.SimpleDateFormat;

import org.cocos2dx.cpp.AppActivity;

public class LineInterface {
	
	static final String TAG = "LineInterface";

	private static LineInterface instance = new LineInterface();
	private static ShareDialog shareDialog = null;
	/**
	 * NameNotFoundException from the lookup is the only signal used for "not installed"; any
	 * successful lookup counts as installed.
	 */
	public static boolean appInstalled(Context c, String targetPackage) {
	    PackageManager pm=c.getPackageManager();
	    try {
	        pm.getPackageInfo(targetPackage,PackageManager.GET_ACTIVITIES);
	    }
	    catch (PackageManager.NameNotFoundException e) {
	        return false;
	    }
	    return true;
	}
	
	public static void postMsg(String string) throws URISyntaxException
	{
		Log.e("", "postMsg");
		String id = "jp.naver.line.android";
		// The installed check decides between sending the message to the app and showing the store
		// listing.
		final boolean linePackage = appInstalled((Activity) AppActivity.getActivity(), id);
		String str = null;
		if (linePackage) {
			String EncString = "";
			try {
				// URLEncoder uses form encoding, which writes spaces as "+", so they are rewritten
				// as %20; "hi there" becomes "hi%20there". If encoding fails, EncString stays
				// empty and the intent is still sent.
				EncString = URLEncoder.encode(string, "UTF-8").replace("+", "%20");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			str = "line://msg/text/" + EncString;
			// A malformed URI here throws URISyntaxException out to the caller rather than being
			// caught.
			Intent intent = Intent.parseUri(str, Intent.URI_INTENT_SCHEME);
			((Activity) AppActivity.getActivity()).startActivity(intent);
		} else {
			// This is the fallback when the app is missing; a failure to launch the store page is
			// only logged.
			Intent intent1 = new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://play.google.com/store/apps/details?id="
							+ id));
			try {
				((Activity) AppActivity.getActivity()).startActivity(intent1);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public static void postImg(String filePath) throws URISyntaxException
	{
		Log.e("", "postImg");
		byte[] buffer;
		String id = "jp.naver.line.android";
		final boolean linePackage = appInstalled((Activity) AppActivity.getActivity(), id);
		if (linePackage) {
			
			
			// The Date is captured once, so the file written and the path placed in the URI use
			// the same 14-digit name. Two calls within the same second reuse and overwrite that
			// name.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			Date date = new Date(System.currentTimeMillis());
			
			try{
				//パスを指定してファイルを取り出す
				InputStream in = new FileInputStream(filePath);
				
				//ファイルのオープン
				FileOutputStream out = ((Activity) AppActivity.getActivity()).openFileOutput(sdf.format(date) + ".jpg", Context.MODE_WORLD_READABLE);
				
				//ファイルの書き込み
				buffer = new byte[1024];
				int len;
				// The file is copied in 1024-byte chunks until read returns -1 at end of stream.
				while((len = in.read(buffer)) > 0){
					out.write(buffer, 0, len);
				}
				
				//ファイルのクローズ
				out.close();
				in.close();
			}
			catch(IOException e)
			{
				e.printStackTrace();
				// After a copy failure no intent is sent.
				return;
			}
			// The URI points at the copied file's absolute path in the files directory, not at the
			// original filePath.
			String lineString = "line://msg/image" + ((Activity) AppActivity.getActivity()).getFilesDir().getAbsolutePath() + "/" + sdf.format(date) + ".jpg";
			Log.e("", lineString);
			Intent intent = Intent.parseUri(lineString, Intent.URI_INTENT_SCHEME);
			((Activity) AppActivity.getActivity()).startActivity(intent);
		} else {
			Intent intent1 = new Intent(Intent.ACTION_VIEW,Uri.parse("https://play.google.com/store/apps/details?id=" + id));
			try {
				((Activity) AppActivity.getActivity()).startActivity(intent1);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public static void postTwitterImgAndMsg(String filePath, String msg) throws URISyntaxException
	{
		Log.e("", "postTwitterImgAndMsg");
	}
	
	public static void postFacebookImgAndMsg(String filePath, String msg) throws URISyntaxException
	{
		Log.e("", "postFacebookImgAndMsg");
		try{
			// The SDK is initialised only together with the first creation of the dialog.
			if(shareDialog == null){
				FacebookSdk.sdkInitialize(((Activity) AppActivity.getActivity()).getApplicationContext());
				shareDialog = new ShareDialog((Activity) AppActivity.getActivity());
			}
		//パスを指定してファイルを取り出す
		InputStream in = new FileInputStream(filePath);
		
		//ファイルのオープン
		FileOutputStream out = ((Activity) AppActivity.getActivity()).openFileOutput("screenShot.jpg", Context.MODE_PRIVATE);
		
		//ファイルの書き込み
		int len;
		byte[] buffer = new byte[1024];
		while((len = in.read(buffer)) > 0){
			out.write(buffer, 0, len);
		}
		
		//ファイルのクローズ
		out.close();
		in.close();
		
		Log.e("", "ShareDialog");
		// If the dialog cannot show link content, the method returns without any feedback.
		if (ShareDialog.canShow(ShareLinkContent.class)) {
			Log.e("", "ShareDialog1");
			try{
				ShareLinkContent linkContent = new ShareLinkContent.Builder()
				.setContentTitle(msg)
				.setContentUrl(Uri.parse("http://developers.facebook.com/android"))
				.build();

				// The msg argument becomes the title of the shared link.
				shareDialog.show(linkContent);
			}catch(FacebookException e){
				e.printStackTrace();
			}
		}
		}catch (IOException e)
		{e.printStackTrace();}
	}
}
