/*
 * Holds the app, CMS and coupon identifiers, the target store and its purchase store type, and the
 * Facebook app id that FacebookShareHelper gives its client.
 */
package kr.co.sysavan.babysharkjump.base;

import kr.co.sysavan.ssiap.PurchaseManager;

public class Constants {



	public static String mAppId = "sysavan.co.kr_babysharkjump_android_googlemarket";
	public static String mCmsId = "sysavan.co.kr_babysharkjump_android_googlemarket";
	public static String mCouponExternalPath = "babysharkjump";

	public static String mStore = "googlemarket";
	public static PurchaseManager.Store mPublishingStore = PurchaseManager.Store.GoogleStoreV3;

	public static String FACEBOOK_APP_ID = ""; //(TODO) 페이스북 APP ID

}
