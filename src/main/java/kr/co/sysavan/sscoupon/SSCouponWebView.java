package kr.co.sysavan.sscoupon;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kr.co.sysavan.sspatcher.SsLogger;

import org.json.JSONObject;

public class SSCouponWebView extends RelativeLayout {
	public static String TAG = "sscoupon";

	public static interface CommandListener {
		public void onCommandClose();

		public void onCommandEnableBackButton(boolean enabled);
	}

	/**
	 * Shared by all instances; command results are posted here so they run after
	 * shouldOverrideUrlLoading has returned.
	 */
	private static Handler handler = new Handler();

	private WebView webView = null;
	private RelativeLayout loadingFailLayout = null;

	/**
	 * Set by loadUrl and reloadUrl and cleared by onReceivedError or onPageFinished. After an
	 * error, onReceivedError has already cleared it, so the following onPageFinished leaves the
	 * failure page showing.
	 */
	private boolean loadingNow = false;

	/**
	 * Always empty here, yet passed with every load, so any entry added would go out on every page
	 * request.
	 */
	private HashMap<String, String> extraHeaders = new HashMap<String, String>();

	/**
	 * clearHistory in loadUrl runs before the new page commits, so the old entry would survive;
	 * this flag makes onPageFinished clear history again once the new page is current.
	 */
	private boolean clearHistoryPending = false;

	private ProgressDialog progressDialog = null;
	private CommandListener commandListener = null;
	/**
	 * Package-private because RegisterResultTask reads it directly.
	 */
	RegisterResultListener callback = null;
	private CheckAlreadyUsedListener checkListener = null;

	public SSCouponWebView(Context context) {
		this(context, null);
	}

	public SSCouponWebView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * btn_ok forwards to commandListener, which stays null until initializeWebView, so a tap
	 * before then is ignored; btn_retry reloads the current page.
	 */
	public SSCouponWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		addView(View.inflate(context,
				CouponResources.Layout.sscoupon_webview, null));

		webView = findViewById(CouponResources.Id.wv_main);
		webView.setBackgroundColor(Color.BLACK);

		loadingFailLayout = findViewById(CouponResources.Id.rl_loading_failed);

		findViewById(CouponResources.Id.btn_ok).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (null != commandListener)
					commandListener.onCommandClose();
			}
		});
		findViewById(CouponResources.Id.btn_retry).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				reloadUrl();
			}
		});

		setLoadingFailPageVisible(false);
	}

	private void showProgressDialog(String message) {
		if (null != progressDialog) {
			progressDialog.dismiss();
		}
		progressDialog = null;

		progressDialog = new ProgressDialog(getContext());
		progressDialog.setCancelable(false);
		progressDialog.setMessage(message);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.show();
	}

	private void dismissProgressDialog() {
		if (null != progressDialog) {
			progressDialog.dismiss();
		}
		progressDialog = null;
	}

	/**
	 * Whitespace counts as empty, e.g. "  " gives true, as does null.
	 */
	public static boolean isEmptyString(final String s) {
		return (s == null || s.trim().length() == 0);
	}

	/**
	 * Keys must be Strings. A non-String key throws ClassCastException, which is caught and
	 * logged, and the object holding the entries put so far is returned. A null map likewise
	 * yields an empty object.
	 */
	public static JSONObject makeJSonObjectFromMap(Map<?, ?> params) {
		JSONObject obj = new JSONObject();
		try {
			Set<?> entries = params.entrySet();
			for (Object entry : entries) {
				@SuppressWarnings("unchecked")
				Entry<Object, Object> typed = (Entry<Object, Object>) entry;
				obj.put((String) typed.getKey(), typed.getValue());
			}
		} catch (Exception e) {
			SsLogger.debug("Utils", "error makeJSonObjectFromMap");
		}
		return obj;
	}

	/**
	 * Arguments alternate key, value; e.g. ("action", "close", "id", 3) gives {action=close,
	 * id=3}, and a repeated key keeps its last value.
	 */
	public static Map<Object, Object> makeKeyValueMap(Object... keyValues) {
		if (0 != (keyValues.length % 2)) {
			throw new IllegalStateException("parameter count must be even!");
		}

		Map<Object, Object> params = new HashMap<Object, Object>();
		for (int i = 0; i < keyValues.length; i += 2) {
			params.put(keyValues[i], keyValues[i + 1]);
		}

		return params;
	}

	/**
	 * Sends a HEAD request on the calling thread and returns true only for status 200. Any
	 * exception (bad URL, no network, or network use on the Android main thread) is swallowed and
	 * gives false.
	 */
	public static boolean precheckUrl(String url) {
		boolean ok = false;

		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("HEAD");
			ok = HttpURLConnection.HTTP_OK == conn.getResponseCode();
			conn.disconnect();
		} catch (Exception e) {
		}

		return ok;
	}

	/**
	 * Null-guarded, so repeated calls do nothing.
	 */
	synchronized public void destroyWebView() {

		if (null != webView) {
			webView.destroy();
			webView = null;
		}
	}

	/**
	 * Wraps the map as JSON in a call to a page-side runCommand, e.g. {a=1} becomes
	 * runCommand({"a":1}).
	 */
	public void executeComicoJSFunction(Map<?, ?> params) {
		String s = "runCommand(";
		s += makeJSonObjectFromMap(params).toString();
		s += ")";

		SsLogger.debug("executeComicoJSFunction", s);

		executeJSFunction(s);
	}

	public void executeJSFunction(String jscript) {
		webView.loadUrl("javascript:" + jscript);
	}

	public String getCurrentUrl() {
		return webView.getUrl();
	}

	/**
	 * With no history to go back to, this only stops the current load and leaves the page in
	 * place.
	 */
	public void goBack() {
		WebBackForwardList backForwardList = webView.copyBackForwardList();
		Log.d("btn_back","historySize : " +backForwardList.getCurrentIndex() +" " + backForwardList.getSize());

		if(webView.canGoBack()){
			webView.goBack();
		}else{
			webView.stopLoading();
		}
	}


	/**
	 * Flags are matched case-insensitively and a missing value counts as false. Listeners are
	 * stored before the first load, so commands from the start page already reach them. The start
	 * URL is base, "?", then the config's query string, e.g. base B and query Q give B?Q, loaded
	 * with history cleared.
	 */
	public void initializeWebView(CouponRequestConfig params,
                                  CommandListener listener) {
		boolean overviewMode = "true".equalsIgnoreCase(params.get("overview"));
		boolean overwriteUserAgent = "true".equalsIgnoreCase(params.get("overwriteuseragent"));

		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new CouponWebViewClient());

		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setSupportZoom(false);

		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setSupportMultipleWindows(true);

		webView.getSettings().setLoadWithOverviewMode(overviewMode);
		// One "overview" flag drives both overview mode and the wide viewport.
		webView.getSettings().setUseWideViewPort(overviewMode);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		webView.setVerticalFadingEdgeEnabled(false);
		webView.setHorizontalFadingEdgeEnabled(false);
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);

		if (overwriteUserAgent) {

			webView.getSettings().setUserAgentString(CouponRequestConfig.USER_AGENT);

		}

		webView.requestFocus(View.FOCUS_DOWN);

		// Take focus again on touch when the view has lost it.
		webView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					if (!v.hasFocus()) {
						v.requestFocus();
					}
					break;
				}

				return false;
			}
		});

		// Replaces the black background set in the constructor.
		webView.setBackgroundColor(Color.DKGRAY);

		// JavaScript timers are process-wide, so this also resumes them for any other WebView.
		webView.resumeTimers();

		commandListener = listener;
		callback = params.registerResultListener;
		checkListener = params.checkAlreadyUsedListener;

		String urlBase = params.get("url");
		String query = params.toQueryString(getContext());
		String url = urlBase + "?" + query;
		loadUrl(url, true);
	}

	/**
	 * Every navigation, whether the start page, a command target or an ordinary link, comes
	 * through here, so the loading overlay is always shown before a load starts.
	 */
	public void loadUrl(String url, boolean clearHistory) {
		if (clearHistory) {
			webView.clearHistory();
			clearHistoryPending = true;
		}

		loadingNow = true;
		setLoadingNowPageVisible(loadingNow);

		if (!isEmptyString(url) && url.equals(webView.getUrl())) {
			url = webView.getUrl();
		}

		webView.loadUrl(url, extraHeaders);
	}

	/**
	 * The keyboard is hidden while the window token is still valid, before the WebView is
	 * destroyed.
	 */
	@Override
	protected void onDetachedFromWindow() {
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getWindowToken(), 0);

		destroyWebView();
		super.onDetachedFromWindow();
	}

	/**
	 * The current URL is read before goBack, then that URL is loaded again without clearing
	 * history.
	 */
	public void reloadUrl() {
		loadingNow = true;
		setLoadingNowPageVisible(loadingNow);

		String currentUrl = webView.getUrl();
		webView.goBack();
		loadUrl(currentUrl, false);
	}

	public void setLoadingFailPageVisible(boolean visible) {
		loadingFailLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void setLoadingNowPageVisible(boolean visible) {
		findViewById(CouponResources.Id.rl_loading_now).setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void stopLoad() {
		webView.stopLoading();
	}

	/**
	 * Intercepts every navigation and always returns true, so the WebView never loads a page on
	 * its own; pages load through loadUrl and commands never reach the network.
	 */
	public final class CouponWebViewClient extends WebViewClient {
		private static final String logTag = "webclient";

		/**
		 * Remember the previous navigation and its time, for the two-second repeat check.
		 */
		private long lastUrlTimeMillis = 0;
		private String lastUrl = "";

		/**
		 * Missing parameters become "", so the equalsIgnoreCase and isEmptyString checks never see
		 * null.
		 */
		private String getQueryParam(Uri parsedUri, String key) {
			String v = parsedUri.getQueryParameter(key);
			return v == null ? "" : v;
		}

		private void processCouponCommand(String url) {
			Uri parseUrl = Uri.parse(url);

			if (CouponManager.DEBUG) {
				SsLogger.debug(logTag, "processCouponCommand  host: " + parseUrl.getHost() + " query: "
						+ parseUrl.getQuery());
				Toast.makeText(getContext(), "" + parseUrl.getQuery(), Toast.LENGTH_SHORT).show();
			}

			String action = getQueryParam(parseUrl, "action");
			if (action.equalsIgnoreCase("register")) {
				String status = getQueryParam(parseUrl, "status");
				String nextUrl = getQueryParam(parseUrl, "next_url");
				String itemId = getQueryParam(parseUrl, "item_id");
				String couponCode = getQueryParam(parseUrl, "coupon_code");

				handler.post(new RegisterResultTask(SSCouponWebView.this, status, couponCode, itemId, nextUrl));
				return;
			} else if (action.equalsIgnoreCase("close")) {
				if (null != commandListener) {
					commandListener.onCommandClose();
				}
			} else if (action.equalsIgnoreCase("set")) {

				String enable_backbutton = getQueryParam(parseUrl, "enable_backbutton");
				String load_url = getQueryParam(parseUrl, "load_url");

				if (null != commandListener) {
					commandListener.onCommandEnableBackButton(!"false".equalsIgnoreCase(enable_backbutton));
				}

				if (!isEmptyString(load_url)) {
					handler.post(new LoadUrlTask(SSCouponWebView.this, load_url));
				}
			} else if (action.equalsIgnoreCase("check_alreadyused")) {
				String couponCode = getQueryParam(parseUrl, "coupon_code");
				String itemId = getQueryParam(parseUrl, "item_id");
				String yesNextUrl = getQueryParam(parseUrl, "yes_next_url");
				String noNextUrl = getQueryParam(parseUrl, "no_next_url");

				boolean hasCoupon = CouponManager.hasCoupon(couponCode);

				if (CouponManager.DEBUG) {
					Toast.makeText(getContext(), "hasCoupon : " + hasCoupon, Toast.LENGTH_SHORT).show();
				}

				boolean consumed = false;
				if (null != checkListener) {
					consumed = checkListener.onCheckAlreadyUsedResult(SSCouponWebView.this, couponCode, itemId,
							yesNextUrl, noNextUrl);
				}

				if (!consumed) {
					if (hasCoupon) {
						loadUrl(yesNextUrl, false);
					} else {
						loadUrl(noNextUrl, false);
					}
				}
			}
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}

		/**
		 * Cookies are flushed after every finished page.
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			SsLogger.debug(logTag, "onPageFinished url: " + url);
			CookieSyncManager.getInstance().sync();

			if (loadingNow) {
				loadingNow = false;
				setLoadingFailPageVisible(false);
			}

			// History is cleared here only for loads started with clearHistory set.
			if (clearHistoryPending) {
				view.clearHistory();
			}

			clearHistoryPending = false;

			setLoadingNowPageVisible(false);
		}

		/**
		 * Also covers navigations not started through loadUrl, so the overlay appears for them as
		 * well.
		 */
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			SsLogger.debug(logTag, "onPageStarted url: " + url + " " + favicon);

			setLoadingNowPageVisible(true);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);

			SsLogger.info(logTag, "onReceivedError ercode:" + errorCode + " des:" + description + " failUrl:" + failingUrl + " weburl:" + view.getUrl());

			loadingNow = false;
			setLoadingFailPageVisible(true);

		}

		/**
		 * Example: URL X at t=1000 and again at t=2500 gives 2500 < 3000, so it is not processed.
		 * The stored time becomes 2500, so a third X at 4000 is also skipped (4000 < 4500).
		 * Ordinary URLs are still loaded when repeated, but repeated sscoupon commands are
		 * dropped. The comparison ignores case.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
			long now = System.currentTimeMillis();
			// The same URL again within two seconds is not handled as a command.
			boolean processLoading = true;
			if (urlNewString.equalsIgnoreCase(lastUrl) && now < (lastUrlTimeMillis + 2000)) {
				processLoading = false;
			}

			lastUrlTimeMillis = now;
			lastUrl = urlNewString;

			if (processLoading) {
				SsLogger.info(logTag, "urlLoading: " + urlNewString);

				// The scheme prefix is matched case-sensitively, unlike the action names.
				if (urlNewString.startsWith("sscoupon://")) {
					Uri parseUrl = Uri.parse(urlNewString);

					if (CouponManager.DEBUG) {
						SsLogger.debug(logTag, "processCouponCommand  host: " + parseUrl.getHost() + " query: "
								+ parseUrl.getQuery());
						Toast.makeText(getContext(), "" + parseUrl.getQuery(), Toast.LENGTH_SHORT).show();
					}

					// An unknown or missing action does nothing, and the navigation is still
					// consumed.
					String action = getQueryParam(parseUrl, "action");
					if (action.equalsIgnoreCase("register")) {
						String status = getQueryParam(parseUrl, "status");
						String nextUrl = getQueryParam(parseUrl, "next_url");
						String itemId = getQueryParam(parseUrl, "item_id");
						String couponCode = getQueryParam(parseUrl, "coupon_code");

						// Posted so the coupon is saved and the listener runs outside this WebView
						// callback.
						handler.post(new RegisterResultTask(SSCouponWebView.this, status, couponCode, itemId, nextUrl));
					} else if (action.equalsIgnoreCase("close")) {
						if (null != commandListener) {
							commandListener.onCommandClose();
						}
					} else if (action.equalsIgnoreCase("set")) {

						String enable_backbutton = getQueryParam(parseUrl, "enable_backbutton");
						String load_url = getQueryParam(parseUrl, "load_url");

						if (null != commandListener) {
							// Only "false", in any case, disables the back button; a missing value
							// gives "" and enables it.
							commandListener.onCommandEnableBackButton(!"false".equalsIgnoreCase(enable_backbutton));
						}

						if (!isEmptyString(load_url)) {
							handler.post(new LoadUrlTask(SSCouponWebView.this, load_url));
						}
					} else if (action.equalsIgnoreCase("check_alreadyused")) {
						String couponCode = getQueryParam(parseUrl, "coupon_code");
						String itemId = getQueryParam(parseUrl, "item_id");
						String yesNextUrl = getQueryParam(parseUrl, "yes_next_url");
						String noNextUrl = getQueryParam(parseUrl, "no_next_url");

						// hasCoupon is decided before the listener runs. The listener receives
						// both URLs and can navigate itself; if it returns false, yes_next_url is
						// loaded when the coupon is already stored and no_next_url otherwise.
						boolean hasCoupon = CouponManager.hasCoupon(couponCode);

						if (CouponManager.DEBUG) {
							Toast.makeText(getContext(), "hasCoupon : " + hasCoupon, Toast.LENGTH_SHORT).show();
						}

						boolean consumed = false;
						if (null != checkListener) {
							consumed = checkListener.onCheckAlreadyUsedResult(SSCouponWebView.this, couponCode, itemId,
									yesNextUrl, noNextUrl);
						}

						if (!consumed) {
							if (!hasCoupon) {
								loadUrl(noNextUrl, false);
							} else {
								loadUrl(yesNextUrl, false);
							}
						}
					}
				} else {
					// Ordinary links go through loadUrl, which keeps history and shows the loading
					// overlay.
					loadUrl(urlNewString, false);
				}
			} else if (!urlNewString.startsWith("sscoupon://")) {
				loadUrl(urlNewString, false);
			}

			CookieSyncManager.getInstance().sync();
			return true;
		}
	}
}
