/*
 * Opens other apps and store pages from the application context. Each public store method,
 * ProcessInstall included, ends in postLaunchStore. That method either calls SsMarket.launchMarket
 * at once in game-engine mode or posts it on a shared Handler after 500 ms. Run first looks for an
 * installed package through getProperPkgName, by name or by a URI scheme. It then starts that app
 * with RunApp, or falls back to the store page. Installed-package checks read the full package
 * list from PackageManager on every call.
 */
package kr.co.sysavan.utils;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashSet;
import java.util.List;

import kr.co.sysavan.sspatcher.SsMarket;

public final class AppLauncher {
	/**
	 * Created when the class loads, so it posts to the Looper of the thread that first touches
	 * AppLauncher, and delayed store launches run on that thread.
	 */
	public static Handler mHandler = new Handler();
	/**
	 * When true, store launches run on the caller's thread at once instead of being posted. It is
	 * changed through setGameEngineMode.
	 */
	public static boolean mGameEngineMode = false;

	public static boolean LaunchAmazonStore(String p_MarketCode) {
		return postLaunchStore(SsMarket.MARKET_AMAZON, p_MarketCode, null);
	}
	
	public static boolean LaunchBaiduStore(String p_MarketCode) {
		return postLaunchStore(SsMarket.MARKET_BAIDU, p_MarketCode, null);
	}

	public static boolean LaunchGoogleMarket(String p_MarketCode) {
		return LaunchGoogleMarket(p_MarketCode, null);
	}
	public static boolean LaunchGoogleMarket(String p_MarketCode, SsMarket.MarketReferrer referrer) {
		return postLaunchStore(SsMarket.MARKET_GOOGLEPLAY, p_MarketCode, referrer);
	}

	public static boolean LaunchQihoo360Store(String p_MarketCode) {
		return postLaunchStore(SsMarket.MARKET_QIHOO360, p_MarketCode, null);
	}

	public static boolean LaunchSamsungStore(String p_MarketCode) {
		return postLaunchStore(SsMarket.MARKET_SAMSUNG, p_MarketCode, null);
	}
	
	public static boolean LaunchTStore(String p_MarketCode) {
		return postLaunchStore(SsMarket.MARKET_TSTORE, p_MarketCode, null);
	}

	public static boolean LaunchXiaomiStore(String p_MarketCode) {
		return postLaunchStore(SsMarket.MARKET_XIAOMI, p_MarketCode, null);
	}

	/**
	 * Maps the CMS id, lowercased and trimmed, to a market id and schedules that store's page for
	 * p_MarketCode. An empty market code returns false before the lookup.
	 */
	public static boolean ProcessInstall(String p_CMSID, String p_MarketCode) {
		if (TextUtils.isEmpty(p_MarketCode))
			return false;
		
		int l_MarketID = SsMarket.findMarketFromCMSID( p_CMSID.toLowerCase().trim());
		return postLaunchStore(l_MarketID, p_MarketCode, null);
	}

	public static boolean ProcessInstall(String p_CMSID, String p_MarketCode, SsMarket.MarketReferrer referrer) {
		if (TextUtils.isEmpty(p_MarketCode))
			return false;

		int l_MarketID = SsMarket.findMarketFromCMSID( p_CMSID.toLowerCase().trim());
		return postLaunchStore(l_MarketID, p_MarketCode, referrer);
	}

	/**
	 * When getProperPkgName finds an installed app, this returns RunApp's result. Otherwise it
	 * returns ProcessInstall's result, which only reports that a store launch was scheduled.
	 */
	public static boolean Run(String p_CMSID, String p_PKGName, String p_Scheme, String p_MarketCode) {
		boolean ret = true;
		
		p_PKGName = getProperPkgName(p_PKGName, p_Scheme);

		try {

			if (!p_PKGName.isEmpty())	ret = RunApp(p_PKGName);
			else	ret = ProcessInstall(p_CMSID, p_MarketCode);

		} catch (Exception e) {
			Log.e("SSAppLaunch", "", e);
			ret = false;
		}
		return ret;
	}

	public static boolean RunApp(String p_PKGName) {
		boolean ret = true;
		try {
			PackageManager l_PackageManager = AppUtils.getApp().getPackageManager();
			// getLaunchIntentForPackage returns null for a package with no launcher activity. The
			// next line then throws, the catch logs it, and the method returns false.
			Intent i = l_PackageManager.getLaunchIntentForPackage(p_PKGName);
			i.addCategory(Intent.CATEGORY_LAUNCHER);
			i.setAction(Intent.ACTION_MAIN);
			// NEW_TASK is required because the activity is started from the application context
			// rather than from an Activity.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			AppUtils.getApp().startActivity(i);
		} catch (Exception e) {
			Log.e("SSAppLaunch", "", e);
			ret = false;
		}
		return ret;
	}

	public static boolean RunAppByUrl(String p_Url) {
		return RunAppByUrl(p_Url, null);
	}
	
	/**
	 * When a package name is given, it is used as the package that must handle the URL. Returns
	 * true only if some activity resolves; otherwise nothing starts.
	 */
	public static boolean RunAppByUrl(String p_Url, String p_PKGName) {
		boolean ret = false;
		try {
			PackageManager l_PackageManager = AppUtils.getApp().getPackageManager();

			Intent l_Intent = new Intent(Intent.ACTION_VIEW, Uri.parse(p_Url));

			if (!TextUtils.isEmpty(p_PKGName))
				l_Intent.setPackage(p_PKGName);	// 처리할 앱의 패키지명 지정
			
			// Checking for a resolving activity first keeps startActivity from throwing
			// ActivityNotFoundException when no app handles the URL.
			List<ResolveInfo> l_ResolvedIntentInfoList = l_PackageManager.queryIntentActivities(l_Intent, 0);
			if (!l_ResolvedIntentInfoList.isEmpty()) {
				l_Intent.addFlags( 
						Intent.FLAG_ACTIVITY_NEW_TASK |			// 새 태스크로 시작합니다.
						Intent.FLAG_ACTIVITY_SINGLE_TOP |		// 이미 최상단이면 새로 만들지 않습니다.
						Intent.FLAG_ACTIVITY_CLEAR_TOP);		// 위에 쌓인 액티비티를 정리합니다.
				AppUtils.getApp().startActivity(l_Intent);
				ret = true;
			}
		} catch (Exception e) {
			Log.e("SSAppLaunch", "", e);
		}
		return ret;
	}

	private static boolean launchStore(final int p_MarketCode, final String p_data) {
		return postLaunchStore(p_MarketCode, p_data, null);
	}

	/**
	 * Returns true as soon as the launch is run or posted, so true does not mean the store page
	 * opened. An empty p_data returns false and schedules nothing.
	 */
	private static boolean postLaunchStore(final int p_MarketCode, final String p_data, final SsMarket.MarketReferrer referrer) {
		if (TextUtils.isEmpty(p_data))
			return false;

		Runnable r = new Runnable() {
			@Override
			public void run() {
				SsMarket.launchMarket(AppUtils.getApp(), p_MarketCode, p_data, false, true, referrer);
			}
		};
		// The Runnable captures its arguments, so a later call does not change a launch that is
		// still pending.
		if (mGameEngineMode) r.run();
		else mHandler.postDelayed(r, 500);
		return true;
	}
	
	/**
	 * Names are lowercased before insertion, so lookups must use lowercase keys. Installed names
	 * that differ only in case collapse into one entry.
	 */
	public static HashSet<String> getInstalledPackageNames() {
		HashSet<String> pkgSet = new HashSet<>();
		PackageManager l_PackageManager =  AppUtils.getApp().getPackageManager(); 
		List<PackageInfo> l_PackageInfo = l_PackageManager.getInstalledPackages(0);
		for (int i = 0; i < l_PackageInfo.size(); i++) 
		{
			PackageInfo l_Info = l_PackageInfo.get(i);
			String pkgName = l_Info.packageName.toLowerCase();
			pkgSet.add(pkgName);
		}
		return pkgSet;
	}

	/**
	 * Tries the package name first, in any case, then the first activity resolving the scheme URI.
	 * The name found is returned as the system reports it. Returns "" when neither matches.
	 */
	public static String getProperPkgName(String p_PKGName, String p_Scheme) {
		String lowerPkgName = p_PKGName.trim().toLowerCase();
		boolean isAppInstalledByPName = getInstalledPackageNames().contains(lowerPkgName);

		// 패키지네임이 설치된 경우 해당 패키지명을 반환하고, 없는 경우는 스킴코드로 app을 찾습니다.
		if (isAppInstalledByPName) {
			// The set holds only lowercased names, so the installed list is read again to recover
			// the real casing. Example: input " COM.Example.App " is looked up as
			// "com.example.app", and the installed name is returned with its own casing.
			for (PackageInfo l_Info : AppUtils.getApp().getPackageManager().getInstalledPackages(0))
				if (l_Info.packageName.toLowerCase().equals(lowerPkgName)) return l_Info.packageName;
		} else {
			if(!isAppInstalledByPName && !AppUtils.isEmptyString(p_Scheme)) {
				Intent l_Intent = new Intent(Intent.ACTION_VIEW, Uri.parse(p_Scheme));
				PackageManager l_PackageManager =  AppUtils.getApp().getPackageManager();

				// Only the first resolving activity counts. When several apps handle the scheme,
				// the order from queryIntentActivities decides which package is returned.
				List<ResolveInfo> l_ResolvedIntentInfoList = l_PackageManager.queryIntentActivities(l_Intent, 0);
				if (!l_ResolvedIntentInfoList.isEmpty()) {
					return l_ResolvedIntentInfoList.get(0).activityInfo.packageName;
				}
			}
		}

		// 패키지네임 또는 스킴으로 앱을 찾지 못한 경우 빈값을 반환합니다.
		return "";
	}

	/**
	 * True when the app is found either by package name or by scheme.
	 */
	public static boolean isInstalled(String p_PKGName, String p_Scheme) {
		return !getProperPkgName(p_PKGName, p_Scheme).isEmpty();
	}

	public static void setGameEngineMode(boolean isGameEngineMode) {
		mGameEngineMode = isGameEngineMode;
	}

}
