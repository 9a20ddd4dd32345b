/*
 * Fills the app-wide values in Constants, then starts Firebase and the push module with an FCM
 * config that shows a badge on the app icon.
 */
package kr.co.sysavan.babysharkjump.googlemarket;

import android.app.Application;

import com.google.firebase.FirebaseApp;

import kr.co.sysavan.babysharkjump.base.Constants;
import kr.co.sysavan.ssiap.PurchaseManager;
import kr.co.sysavan.sspatcher.SsLogger;
import kr.co.sysavan.sspush.PushConfig;

public class BabysharkjumpApplication extends Application
{
	@Override
	public void onCreate() {
		Constants.mCmsId = "YOUR_CMS_ID";

		Constants.mAppId = getPackageName();

		// 이 앱에서 사용할 스토어를 지정합니다.
		Constants.mStore = "googlemarket";

		// 배포하는(게시하는) 스토어를 지정합니다.
		Constants.mPublishingStore = PurchaseManager.Store.GoogleStoreV3;

		SsLogger.DEBUG = false;

		super.onCreate();

		FirebaseApp.initializeApp(this);
		// The config takes its id from Constants.mCmsId, so that field has to be assigned above
		// before this line runs.
		PushConfig pushConfig = PushConfig.createDefaultConfig_FCM(this, Constants.mCmsId)
				.setSmallPushIcon(R.drawable.sspush_noti_icon, getResources().getInteger(R.integer.sspush_noti_color));

		pushConfig.badgeEnable = true;			// 아이콘 뱃지 활성화
		PushConfig.initializeSSPush(pushConfig);
	}
}
