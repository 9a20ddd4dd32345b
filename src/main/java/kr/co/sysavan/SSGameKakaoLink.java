/*
 * Sends KakaoTalk app links and KakaoStory links, and reads back the data a link carried when it
 * opens the app. addMetaData collects platform entries for the link. openAppLink appends an
 * app-data query parameter to each executeurl and saves that parameter's name in SSGameProperty.
 * checkAppLaunchData later uses the saved name to pull the value out of the launch URL, and
 * getAppLaunchData returns it until clearAppLaunchData runs. openAppLinkWithMsgBox posts to
 * mHandler, which shows a confirm dialog whose OK button calls openAppLink. Story links send the
 * map that setStoryUrlInfo fills. setActivity must be called before any link or install check.
 */
package kr.co.sysavan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

import kr.co.sysavan.utils.AppUtils;
import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;
import kr.co.sysavan.ssgamelib.KakaoLink;
import kr.co.sysavan.ssgamelib.StoryLink;

public class SSGameKakaoLink
{
	static public interface SSGameKakaoLinkQueueMessage extends CommonGLQueueMessage {}

    static Handler mHandler;
    private static Activity mAct = null;
    /**
     * Platform entries for the app link; each one holds os, devicetype, installurl and executeurl.
     * Because they are Hashtables, a null argument to addMetaData throws NullPointerException.
     */
    private static ArrayList<Map<String,String>> mMetaInfoArray = new ArrayList<Map<String,String>>();
    private static Map<String, Object> mStoryUrlInfoAndroid = new Hashtable<String, Object>(1);
    /**
     * Value pulled from the last launch URL. It can be null when that URL lacked the saved
     * parameter.
     */
    private static String mAppLaunchData = "";

    /**
     * SSGameProperty key under which the query parameter name is saved between sending a link and
     * a later launch.
     */
    private static final String LatestAppDataKey = "ssgamekakaolink_appdata";
    
    static {
    	mHandler = new Handler() {
    	    public final void handleMessage(Message msg) {
    	        super.handleMessage(msg);
    	        
        		Bundle bundle = msg.getData();
    	        // msg.what is an index into LinkAction.valuesArray(): a sender's what of 1 maps to
    	        // OpenAppLinkWithMsgBox (2). Index 0 maps to OpenAppLink, which has no case and is
    	        // ignored.
    	        switch(LinkAction.valuesArray()[msg.what]) {
		        case LinkAction.OpenAppLinkWithMsgBox:
		        	openAppLinkWithMsgBoxInternal(bundle.getString("title"), bundle.getString("msg"), 
			        		             bundle.getString("appDataKey"), 
			        		             bundle.getString("appDataVal"), 
					        		     bundle.getString("msgBoxTitle"),
					        		     bundle.getString("msgBoxMsg"),
					        		     bundle.getString("msgBoxOkBtn"),
					        		     bundle.getString("msgBoxCancelBtn"));
		        	break;
    	        }
    	    }    
    	};
    }
    
    /**
     * Action ids start at 1, so senders subtract 1 to get the index the handler uses.
     */
    static final class LinkAction
    {	//메시지 정의
        public static final int OpenAppLink = 1;
        public static final int OpenAppLinkWithMsgBox = 2;
        private static final int[] valuesArray = new int[] { OpenAppLink, OpenAppLinkWithMsgBox };
        public static int[] valuesArray () { return valuesArray.clone(); }
    }
    
    public static void addMetaData(String os, String devicetype, String installurl, String executeurl) {
        Map<String, String> metaInfo = new Hashtable<String, String>(1);
        metaInfo.put("os", os);
        metaInfo.put("devicetype", devicetype);
        metaInfo.put("installurl", installurl);
        metaInfo.put("executeurl", executeurl);
        mMetaInfoArray.add(metaInfo);
    }
    
    public static void checkAppLaunchData(String url) {
    	if ( AppUtils.isEmptyString(url) ) return;
    	
    	Uri uri = Uri.parse(url);
    	String key = SSGameProperty.getString(LatestAppDataKey, "");
    	if ( AppUtils.isEmptyString(key) )
    		mAppLaunchData = "";
    	else {
    		mAppLaunchData = uri.getQueryParameter(key);
    	}
    }
    
    /**
     * Clearing the saved name as well means a later launch URL yields empty data until a new link
     * is sent.
     */
    public static void clearAppLaunchData() {
    	SSGameProperty.setString(LatestAppDataKey, "");
    	mAppLaunchData = "";
    }
    
    public static void clearMetaDatas() {
    	mMetaInfoArray.clear();
    }
    
    public static String getAppLaunchData() {
    	return mAppLaunchData;
    }
    
    public static boolean getIsInstalled() {
        KakaoLink kakaoLink = KakaoLink.getLink(mAct.getApplicationContext());
        if ( kakaoLink.isAvailableIntent() )
        	return true;
        else 
        	return false;
    }
    
    public static boolean getIsStoryInstalled() {
    	StoryLink storyLink = StoryLink.getLink(mAct.getApplicationContext());
        if ( storyLink.isAvailableIntent() )
        	return true;
        else 
        	return false;
    }
    
    /**
     * The key is saved even when empty, which turns off extraction at launch. When the key is
     * empty or no entries exist, the shared list itself is returned. Otherwise the copies get "?"
     * + key + "=" + encoded value appended directly to executeurl: "exec" with key "gd" and value
     * "a b" becomes "exec?gd=a%20b".
     */
    private static ArrayList<Map<String,String>> getMetaDataWithAppData(String appDataKey, String appDataVal) {
    	SSGameProperty.setString(LatestAppDataKey, appDataKey);
    	if ( AppUtils.isEmptyString(appDataKey) )
    		return mMetaInfoArray;

    	if ( mMetaInfoArray.isEmpty() ) return mMetaInfoArray;

    	ArrayList<Map<String,String>> arrList = new ArrayList<Map<String,String>>();

    	for (Map<String, String> map : mMetaInfoArray) {
    		Map<String, String> metaInfo = new Hashtable<String, String>(1);
			metaInfo.put("os", map.get("os"));
			metaInfo.put("devicetype", map.get("devicetype"));
			metaInfo.put("installurl", map.get("installurl"));
			metaInfo.put("executeurl", map.get("executeurl") + "?" + appDataKey + "=" + Uri.encode(appDataVal));
			arrList.add(metaInfo);
		}
    	
    	return arrList;
    }

    /**
     * Returns without saving the key or sending anything when KakaoTalk cannot handle the link
     * intent.
     */
    public static void openAppLink(String title, String msg, String appDataKey, String appDataVal) {
        KakaoLink kakaoLink = KakaoLink.getLink(mAct.getApplicationContext());
        if ( false == kakaoLink.isAvailableIntent() ) return;

        ArrayList<Map<String,String>> arrList = getMetaDataWithAppData(appDataKey, appDataVal);
    	
        try {
			String packagename = mAct.getPackageName();
			// The app's package name and version name go into the link. If the package lookup
			// fails, the trace is printed and nothing is sent.
			String versionName = mAct.getPackageManager().getPackageInfo(mAct.getPackageName(), 0).versionName;
			kakaoLink.openKakaoAppLink(mAct, "http://link.kakao.com", msg, packagename, versionName, title, "UTF-8", arrList);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
    }

    public static void openAppLinkWithMsgBox(String title, String msg, String appDataKey, String appDataVal, String msgBoxTitle, String msgBoxMsg, String msgBoxOkBtn, String msgBoxCancelBtn) {
		Message msg2 = new Message();
		// The index is the action id minus 1, so that the handler maps it back to
		// OpenAppLinkWithMsgBox.
		msg2.what = LinkAction.OpenAppLinkWithMsgBox - 1;
		Bundle b = new Bundle();
		b.putString("title", title);
		b.putString("msg", msg);
		b.putString("appDataKey", appDataKey);
		b.putString("appDataVal", appDataVal);
		b.putString("msgBoxTitle", msgBoxTitle);
		b.putString("msgBoxMsg", msgBoxMsg);
		b.putString("msgBoxOkBtn", msgBoxOkBtn);
		b.putString("msgBoxCancelBtn", msgBoxCancelBtn);
		msg2.setData(b);
		mHandler.sendMessage(msg2);
    }
    
	/**
	 * Runs on the handler's thread. No dialog is shown when KakaoTalk is unavailable, Cancel only
	 * dismisses the dialog, and OK calls openAppLink, which checks availability again.
	 */
	private static void openAppLinkWithMsgBoxInternal(final String title, final String msg, final String appDataKey, final String appDataVal, final String msgBoxTitle, final String msgBoxMsg, final String msgBoxOkBtn, final String msgBoxCancelBtn) {
        KakaoLink kakaoLink = KakaoLink.getLink(mAct.getApplicationContext());
        if ( false == kakaoLink.isAvailableIntent() ) return;
        
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				openAppLink(title, msg, appDataKey, appDataVal);
			}
		};
    	
		AlertDialog.Builder builder = new AlertDialog.Builder(mAct);
		builder.setTitle(msgBoxTitle).setMessage(msgBoxMsg)
			   .setPositiveButton(msgBoxOkBtn, okListener)
			   .setNegativeButton(msgBoxCancelBtn, null)
			   .show();
    }

    public static void openStoryLink(String title, String linkUrl) {
        StoryLink storyLink = StoryLink.getLink(mAct.getApplicationContext());
        if ( !storyLink.isAvailableIntent() ) return;
        
        try {
	        String packagename = mAct.getPackageName();
			String versionName = mAct.getPackageManager().getPackageInfo(mAct.getPackageName(), 0).versionName;
			// A package lookup failure is ignored silently, so no story link is sent.
			storyLink.openKakaoLink(mAct, title, packagename, versionName, linkUrl, "UTF-8", mStoryUrlInfoAndroid);
		} catch (PackageManager.NameNotFoundException e) {
		}
    }

    public static void setActivity(Activity act) { mAct = act; }
    
    /**
     * The map is cleared first so each call replaces the earlier story info. imageurl is stored as
     * a one-element String array, and null arguments throw, since the map is a Hashtable.
     */
    public static void setStoryUrlInfo(String title, String desc, String imageUrl, String type) {
    	mStoryUrlInfoAndroid.clear();
    	mStoryUrlInfoAndroid.put("title", title);
    	mStoryUrlInfoAndroid.put("desc", desc);
    	mStoryUrlInfoAndroid.put("imageurl", new String[] {imageUrl});
        mStoryUrlInfoAndroid.put("type", type);
    }
}
