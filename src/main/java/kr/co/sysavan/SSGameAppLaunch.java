/*
 * Exposes static entry points that install, detect and launch other apps by delegating to
 * AppLauncher. installApp and runApp hand their work to the queue message stored by
 * setQueueMessage, which must be called before either. Both return true at once, so their return
 * value never tells whether the install or launch worked. getProperPkgName and isInstalled run
 * directly on the caller's thread.
 */
package kr.co.sysavan;

import android.app.Application;
import android.text.TextUtils;

import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;
import kr.co.sysavan.sspatcher.SsMarket;
import kr.co.sysavan.utils.AppLauncher;
import kr.co.sysavan.utils.AppUtils;

public class SSGameAppLaunch {
	static CommonGLQueueMessage mQueueMessage;

	public static interface SSGameAppLaunchQueueMessage extends CommonGLQueueMessage {}
	
	/**
	 * The UTM values are copied into a fresh referrer only inside the queued runnable, so null
	 * values pass through unchanged.
	 */
	public static boolean installApp(final String packageName, final String appUrl, final String utmMedium, final String utmCampaign) {
		mQueueMessage.run(new Runnable() {
			@Override
			public void run() {
				SsMarket.MarketReferrer referrer = new SsMarket.MarketReferrer();
				referrer.utmMedium = utmMedium;
				referrer.utmCampaign = utmCampaign;
				AppLauncher.ProcessInstall(packageName, appUrl, referrer);
			}
		});
		return true;
	}

	public static String getProperPkgName(String packageName, String appUrl) {
		return AppLauncher.getProperPkgName(packageName, appUrl);
	}
	
	public static boolean isInstalled(String packageName, String scheme) {
		return AppLauncher.isInstalled(packageName, scheme);
	}
	
	/**
	 * Tries up to three launches, stopping at the first success: URL with package, then package
	 * alone, then URL alone. For example, an empty package name skips the first two and goes
	 * straight to the URL.
	 */
	public static boolean runApp(final String appUrl, final String packageName) {
		mQueueMessage.run(new Runnable() {
			@Override
			public void run() {
				// DeepLink 연결이 지원시 무조건 실행 시킨다.
				boolean result = false;
				if (!TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(appUrl))
				{
					result = AppLauncher.RunAppByUrl(appUrl, packageName);
				}
				
				if (!result)
				{
					// 패키지명만으로 다시 실행을 시도한다.
					if (!TextUtils.isEmpty(packageName))
						result = AppLauncher.RunApp(packageName);
				}
				if (!result)
				{
					if (!TextUtils.isEmpty(appUrl))
					{
						// 그래도 실패시 appUrl 로 실행 시키기
						AppLauncher.RunAppByUrl(appUrl);
					}
				}
			}			
		});
		return true;
	}
	
	public static void setApplication(Application app) {
		AppUtils.setApp(app);
		AppLauncher.setGameEngineMode(true);
	}
	
	public static void setQueueMessage(CommonGLQueueMessage mq) {
		mQueueMessage = mq;
	}
	
}
