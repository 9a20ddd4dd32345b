/*
 * Opens an app's page in one of eight Android stores, picked by an int market id, by starting an
 * activity. launchMarket dispatches on the id to a private launcher that builds a store-specific
 * intent and turns any exception from startActivity into false. If that fails and needFallback is
 * set, openWebMarket tries a browser URL, which exists only for TStore, Google Play and Amazon.
 * findMarketFromCMSID maps an id string to a market through getMarketCmsName, and MarketReferrer
 * builds the utm referrer sent only to Google Play.
 */
package kr.co.sysavan.sspatcher;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;

@SuppressWarnings("WeakerAccess")
public final class SsMarket {

	////////////////////////////////////////////////////////////////////////////////////////
	////
	//// 멤버변수
	////

	private static final String LOG_TAG = "ssmarket";

	/**
	 * 마켓 (스토어) 번호.
	 */
	public static final int MARKET_TSTORE = 1;
	public static final int MARKET_NAVER = 2;
	public static final int MARKET_GOOGLEPLAY = 3;
	public static final int MARKET_SAMSUNG = 4;
	public static final int MARKET_AMAZON = 5;
	public static final int MARKET_XIAOMI = 6;
	public static final int MARKET_BAIDU = 7;
	public static final int MARKET_QIHOO360 = 8;

	/**
	 * NONE lies outside MARKETS; launchMarket and openWebMarket return false for it instead of
	 * throwing.
	 */
	final public static int NONE = 0;

	/**
	 * findMarketFromCMSID scans in this order and returns the first match, so reordering can
	 * change its result.
	 */
	public static final int[] MARKETS = {MARKET_TSTORE, MARKET_NAVER, MARKET_GOOGLEPLAY, MARKET_SAMSUNG, MARKET_AMAZON, MARKET_XIAOMI, MARKET_BAIDU, MARKET_QIHOO360};

	/**
	 * 마켓의 CMS 이름.
	 */
	public static final String MarketCmsName_TStore = "tstore";
	public static final String MarketCmsName_NaverStore = "nstore";
	public static final String MarketCmsName_GoogleMarket = "googlemarket";
	public static final String MarketCmsName_SamsungStore = "ssapps";
	public static final String MarketCmsName_AmazonStore = "amazon";
	public static final String MarketCmsName_XiaomiStore = "xiaomi";
	public static final String MarketCmsName_BaiduStore = "baidusoft";
	public static final String MarketCmsName_Qihoo360Store = "qihoo360";
	public static final String MarketCmsName_UNKNOWN = "unknown";

	/**
	 * NEW_TASK is required when the context is not an Activity; SINGLE_TOP avoids stacking a
	 * second copy of a store screen already on top.
	 */
	private static final int LAUNCH_FLAGS = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP;


	////////////////////////////////////////////////////////////////////////////////////////
	////
	//// 액티비티를 띄우기 위한 인텐트 팩토리
	////

	private static boolean launchAppStore(Context context, String pkgName) {
		// Catching every exception, including ActivityNotFoundException when no app handles the
		// URI, makes failure a false result that launchMarket can fall back from.
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addFlags(LAUNCH_FLAGS);
			intent.setData(Uri.parse("appstore://store?packageName=" + pkgName));
			context.startActivity(intent);

			return true;

		} catch (Exception e) {
			Log.e(LOG_TAG, "", e);
			return false;
		}
	}

	private static boolean launchMarketDetails(Context context, String pkgName, MarketReferrer referrer) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addFlags(LAUNCH_FLAGS);
			// The whole referrer string is encoded once more, so "utm_source=app_x&utm_medium=y"
			// becomes "utm_source%3Dapp_x%26utm_medium%3Dy" and stays a single referrer parameter
			// instead of splitting into extra query keys.
			intent.setData(Uri.parse("market://details?id=" + pkgName + "&referrer=" + Uri.encode(MarketReferrer.getAsReferrerValue(context, referrer))));

			context.startActivity(intent);

			return true;

		} catch (Exception e) {
			Log.e(LOG_TAG, "", e);
			return false;
		}
	}

	private static boolean launchTStore(Context context, String pkgName, boolean need_COL) {
		try {
			Intent intent;
			if (need_COL) {
				intent = new Intent();
				String message = "PRODUCT_UPDATE";
				// Every "OA" becomes "00", e.g. "OA12OA" gives "001200".
				String productId = pkgName.replaceAll("OA", "00");
				String remoteRequestPage = "0";
				String uri = message + "/" + productId + "/" + remoteRequestPage;

				intent.addFlags(LAUNCH_FLAGS);
				// 통신할 대상 엡의 패키지명
				intent.setClassName("com.skt.skaf.A000Z00040", "com.skt.skaf.A000Z00040.A000Z00040");

				intent.setAction("COLLAB_ACTION");
				intent.putExtra("com.skt.skaf.COL.URI", uri.getBytes());
				intent.putExtra("com.skt.skaf.COL.REQUESTER", "A000Z00040"); // TStore
																			 // ApplicationID

			} else {
				String tStoreUri = "tstore://PRODUCT_VIEW/" + pkgName + "/0";

				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(tStoreUri));
				intent.addFlags(LAUNCH_FLAGS);

			}

			context.startActivity(intent);
			return true;

		} catch (Exception e) {
			Log.e(LOG_TAG, "", e);
			return false;
		}

	}

	private static boolean launchSamsungApps(Context context, String productId) {
		try {
			Intent intent = new Intent();
			intent.setData(Uri.parse("samsungapps://ProductDetail/" + productId));
			intent.addFlags(LAUNCH_FLAGS);
			context.startActivity(intent);

			return true;

		} catch (Exception e) {
			Log.e(LOG_TAG, "", e);
			return false;
		}
	}

	private static boolean launchAmazon(Context context, String productId) {
		try {
			Intent intent = new Intent();
			final Uri amazonUri;
			// An id containing a dot is sent as a package name (p=), otherwise as an ASIN:
			// "com.example.game" uses p=, "B00ABC" uses asin=. openWebMarket applies the same
			// rule.
			if (productId.contains(".")) {
				amazonUri = Uri.parse("amzn://apps/android?p=" + productId);

			} else {
				amazonUri = Uri.parse("amzn://apps/android?asin=" + productId);

			}

			intent.setData(amazonUri);
			intent.addFlags(LAUNCH_FLAGS);
			context.startActivity(intent);

			return true;

		} catch (Exception e) {
			Log.e(LOG_TAG, "", e);
			return false;
		}
	}

	private static boolean launchXiaomi(Context context, String productId) {
		try {
			Intent intent = new Intent();

			intent.setClassName("com.xiaomi.market", "com.xiaomi.market.ui.AppDetailActivity");
			intent.setData(Uri.parse("market://details?id=" + productId));

			intent.addFlags(LAUNCH_FLAGS);
			context.startActivity(intent);

			return true;

		} catch (Exception e) {
			Log.e(LOG_TAG, "", e);
			return false;
		}
	}

	private static boolean launchBaidu(Context context, String productId) {
		try {
			Intent intent = new Intent();

			intent.setClassName("com.baidu.appsearch", "com.baidu.appsearch.UrlHandlerActivity");
			intent.setData(Uri.parse("market://details?id=" + productId));

			intent.addFlags(LAUNCH_FLAGS);
			context.startActivity(intent);

			return true;

		} catch (Exception e) {
			Log.e(LOG_TAG, "", e);
			return false;
		}
	}

	private static boolean launchQihoo360(Context context, String productId) {
		try {
			Intent intent = new Intent();

			intent.setClassName("com.qihoo.appstore", "com.qihoo.appstore.activities.SearchDistributionActivity");
			intent.setData(Uri.parse("market://details?id=" + productId));

			intent.addFlags(LAUNCH_FLAGS);
			context.startActivity(intent);

			return true;

		} catch (Exception e) {
			Log.e(LOG_TAG, "", e);
			return false;
		}
	}


	////////////////////////////////////////////////////////////////////////////////////////
	////
	//// Public 메소드
	////

	/**
	 * CMSID 스트링으로부터 마켓 이름을 분석해 낸다.
	 */
	public static int findMarketFromCMSID(String cmsid) {
		// cmsid must not be null; lowercasing with Locale.US makes matching case-insensitive
		// regardless of device locale.
		cmsid = cmsid.toLowerCase(Locale.US);

		// The first pass only accepts a name preceded by '_', so "amazon_xiaomi" yields
		// MARKET_XIAOMI via "_xiaomi", whereas the second pass alone would return MARKET_AMAZON
		// first.
		for (int market : MARKETS) {
			if (cmsid.contains("_" + getMarketCmsName(market))) {
				return market;
			}
		}

		// Fallback pass: the name may appear anywhere, e.g. "nstore2024" yields MARKET_NAVER.
		for (int market : MARKETS) {
			if (cmsid.contains(getMarketCmsName(market))) {
				return market;
			}
		}

		return NONE;
	}

	/**
	 * Ids outside 1..8, including NONE, map to "unknown".
	 */
	public static String getMarketCmsName(int market) {
		switch (market) {
		case MARKET_TSTORE:
			return MarketCmsName_TStore;

		case MARKET_NAVER:
			return MarketCmsName_NaverStore;

		case MARKET_GOOGLEPLAY:
			return MarketCmsName_GoogleMarket;

		case MARKET_SAMSUNG:
			return MarketCmsName_SamsungStore;

		case MARKET_AMAZON:
			return MarketCmsName_AmazonStore;

		case MARKET_XIAOMI:
			return MarketCmsName_XiaomiStore;

		case MARKET_BAIDU:
			return MarketCmsName_BaiduStore;

		case MARKET_QIHOO360:
			return MarketCmsName_Qihoo360Store;

		default:
			return MarketCmsName_UNKNOWN;
		}
	}

	public static boolean launchMarket(Context context, int market, String pkgName, boolean need_COL, boolean needFallback) {
		return launchMarket(context, market, pkgName, need_COL, needFallback, null);
	}

	public static boolean launchMarket(Context context, int market, String pkgName, boolean need_COL, boolean needFallback, MarketReferrer marketReferrer) {
		// Only NONE returns false here; any other id missing from the switch throws
		// IllegalStateException.
		if (market == NONE) {
			return false;
		}

		boolean result = false;

		switch (market) {
		case MARKET_TSTORE:
			result = launchTStore(context, pkgName, need_COL);
			break;

		case MARKET_NAVER:
			// need_COL affects only TStore and marketReferrer only Google Play; the other
			// launchers ignore them.
			result = launchAppStore(context, pkgName);
			break;

		case MARKET_GOOGLEPLAY:
			result = launchMarketDetails(context, pkgName, marketReferrer);
			break;

		case MARKET_SAMSUNG:
			result = launchSamsungApps(context, pkgName);
			break;

		case MARKET_AMAZON:
			result = launchAmazon(context, pkgName);
			break;

		case MARKET_XIAOMI:
			result = launchXiaomi(context, pkgName);
			break;

		case MARKET_BAIDU:
			result = launchBaidu(context, pkgName);
			break;

		case MARKET_QIHOO360:
			result = launchQihoo360(context, pkgName);
			break;

		default:
			throw new IllegalStateException("Not Implemented");
		}

		// The web page is tried only when the native launch failed and the caller asked for it;
		// otherwise the launcher's result is returned as is.
		if (!result && needFallback) {
			return openWebMarket(context, market, pkgName);

		} else {
			return result;

		}

	}

	public static boolean openWebMarket(Context context, int market, String pkgName) {
		if (market == NONE) {
			return false;
		}

		String uri = null;

		// Naver, Samsung, Xiaomi, Baidu and Qihoo360 leave uri null, so openWebMarket returns
		// false for them.
		switch (market) {
		case MARKET_TSTORE:
			uri = "http://m.tstore.co.kr/userpoc/mp.jsp?pid=" + pkgName;
			break;

		case MARKET_NAVER:
			break;

		case MARKET_GOOGLEPLAY:
			uri = "https://market.android.com/details?id=" + pkgName;
			break;

		case MARKET_SAMSUNG:
			break;

		case MARKET_AMAZON:
			if (pkgName.contains(".")) {
				uri = "https://www.amazon.com/gp/mas/dl/android?p=" + pkgName;

			} else {
				uri = "https://www.amazon.com/gp/mas/dl/android?asin=" + pkgName;

			}
			break;

		case MARKET_XIAOMI:
			break;

		case MARKET_BAIDU:
			break;

		case MARKET_QIHOO360:
			break;

		default:
			throw new IllegalStateException("Not implemented");
		}

		if (TextUtils.isEmpty(uri)) {
			return false;

		} else {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
				intent.addFlags(LAUNCH_FLAGS);
				context.startActivity(intent);

				return true;

			} catch (Exception e) {
				// This path logs through SsLogger, so the error appears only when SsLogger.DEBUG
				// is set, unlike the launchers above.
				SsLogger.e(LOG_TAG, "", e);
				return false;

			}
		}

	}


	/**
	 * 마켓에 전달할 추가 파라미터를 만들기 위한 클래스. 안드로이드 구글 마켓에 인텐트를 통해 대리 접속을 할 때 사용한다.
	 */
	public final static class MarketReferrer {

		/**
		 * 마켓에 넘길 referrer 값 (utm_source, utm_medium, utm_campaign) 을 만들어 낸다.
		 */
		public static String getAsReferrerValue(Context context, SsMarket.MarketReferrer referrer) {
			// utm_source is always present, taken from the package name when referrer is null or
			// its source empty; medium and campaign are added only when non-empty. With referrer
			// null and package "kr.co.sysavan.puzzle", the result is "utm_source=app_puzzle".
			String referrerValue = "utm_source=" + Uri.encode(referrer != null && !TextUtils.isEmpty(referrer.utmSource) ? referrer.utmSource : getUtmSourceFromPackageName(context));
			if (referrer != null) {
				if (!TextUtils.isEmpty(referrer.utmMedium)) {
					referrerValue += "&utm_medium=" + Uri.encode(referrer.utmMedium);
				}
				if (!TextUtils.isEmpty(referrer.utmCampaign)) {
					referrerValue += "&utm_campaign=" + Uri.encode(referrer.utmCampaign);
				}
			}

			return referrerValue;
		}

		public static String getUtmSourceFromPackageName(Context context) {
			String source = context.getPackageName();
			// Prefix and suffix are stripped independently:
			// "kr.co.sysavan.puzzle_android_googlemarket" gives "app_puzzle", while
			// "com.other.app" is kept whole as "app_com.other.app".
			if (source.startsWith("kr.co.sysavan.")) {
				source = source.substring("kr.co.sysavan.".length());
			}

			String RETAIL = "_android_googlemarket";
			if (source.endsWith(RETAIL)) {
				source = source.substring(0, source.length() - RETAIL.length());
			}

			return "app_" + source;
		}

		/**
		 * Referrer 의 소스를 명시적으로 설정한다. 만약 비어 있으면 앱의 패키지 이름으로부터 자동으로 이름을 만든다. 패키지 이름에서
		 * kr.co.sysavan. 접두어와 _android_googlemarket 접미어를 떼고 앞에 app_ 을 붙인다.
		 */
		public String utmSource;

		/**
		 * Referrer 의 매체를 명시적으로 설정한다.
		 */
		public String utmMedium;

		/**
		 * Referrer 의 캠페인 이름을 명시적으로 설정한다.
		 */
		public String utmCampaign;

	}


}
