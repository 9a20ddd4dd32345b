package kr.co.sysavan.ssboard;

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
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kr.co.sysavan.sspatcher.SsLogger;

import org.json.JSONObject;

public class SSBoardWebView extends RelativeLayout {


	/**
	 * Callbacks through which the web view reaches its host; SSBoardDialog and SSBoardActivity
	 * each supply one.
	 */
	public interface CommandListener {
		void onCommandEnableBackButton(boolean enable);

		void onCommandClose();
	}

	public static String TAG = "ssboard";

	private static Handler handler = new Handler();

	private WebView webView = null;
	private RelativeLayout loadingFailLayout = null;

	/**
	 * True from the moment loadUrl or reloadUrl starts a load until a page finishes or an error
	 * arrives. onPageFinished hides the failure panel only while this is still true.
	 */
	private boolean loading = false;
	/**
	 * Extra request headers passed with every WebView.loadUrl call made through loadUrl.
	 */
	private HashMap<String, String> extraHeaders = new HashMap<String, String>();

	/**
	 * Set by loadUrl when clearHistory is true, so the next finished page clears the history
	 * again. It is reset after every finished page, whether or not it was set.
	 */
	private boolean clearHistoryPending = false;
	private ProgressDialog progressDialog = null;
	private CommandListener commandListener = null;

	private CloseListener closeListener = null;


	/**
	 * Routes the inner WebView's navigation and page lifecycle events back into this view. Links
	 * go through loadUrl or handleBoardCommand, and page start, finish and error toggle the
	 * overlays.
	 */
	public final class BoardWebViewClient extends WebViewClient {

		private static final String logTag = "webclient";

		/**
		 * Time and URL of the previous shouldOverrideUrlLoading call, used to drop an ssboard
		 * command repeated within two seconds.
		 */
		private long lastUrlTime;
		private String lastUrl;

		public BoardWebViewClient () {
			lastUrlTime = 0;
			lastUrl = "";
		}

		/**
		 * Returns an empty string instead of null when the parameter is absent, so callers can
		 * compare without a null check.
		 */
		private String getQueryParam(Uri uri, String name) {
			String value = uri.getQueryParameter(name);
			if (value == null) {
				value = "";
			}

			return value;
		}

		private void handleBoardCommand(String url) {
			Uri uri = Uri.parse(url);
			if(SSBoardLauncher.DEBUG) {
				SsLogger.debug(logTag, "processBoardCommand  host: " + uri.getHost() + " query: " + uri.getQuery());
				Toast.makeText(getContext(), "" + uri.getQuery(), Toast.LENGTH_SHORT).show();
			}
			String action = getQueryParam(uri, "action");
			if (action.equalsIgnoreCase("close")) {
				if (commandListener != null) {
					commandListener.onCommandClose();
				}
			}
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}


		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// A URL that equals the previous one, ignoring case, and arrives less than 2000 ms
			// after it counts as a repeat. For example, the same link at t=1000 and t=2500 gives
			// 2500 < 3000, so the second is a repeat. The time and URL are updated even for
			// repeats, so a link repeated every second stays suppressed.
			long currentTime = System.currentTimeMillis();
			boolean process = true;
			if (url.equalsIgnoreCase(lastUrl) && currentTime < lastUrlTime + 2000)
				process = false;
			lastUrlTime = currentTime;
			lastUrl = url;

			if (process) {
				SsLogger.info(logTag, "urlLoading: " + url);
				if (url.startsWith("ssboard://")) {
					handleBoardCommand(url);
				} else {
					loadUrl(url, false);
				}
			} else if (!url.startsWith("ssboard://")) {
				loadUrl(url, false);
			}

			CookieSyncManager.getInstance().sync();

			// Returning true tells the WebView the app handled the URL itself, because every load
			// is sent through this view's loadUrl.
			return true;
		}


		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			
			SsLogger.debug(logTag, "onPageFinished url: " + url);
			CookieSyncManager.getInstance().sync();
			
			// After onReceivedError, loading is already false here, so a failed load keeps its
			// failure panel visible while the loading overlay below is hidden.
			if (loading) {
				loading = false;
				setLoadingFailPageVisible(false);
			}

			// Clears the history once the start page has finished, so the back list does not keep
			// entries from before it.
			if (clearHistoryPending) {
				view.clearHistory();
			}
			clearHistoryPending = false;
			
			setLoadingNowPageVisible(false);
		}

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
			
			// Clearing loading before showing the panel stops the following onPageFinished from
			// hiding the panel again.
			loading = false;
			setLoadingFailPageVisible(true);
		}
	}


	private void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		progressDialog = null;
	}

	/**
	 * Replaces any dialog already showing, so at most one non-cancelable spinner is held at a
	 * time.
	 */
	private void showProgress(String msg) {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}

		progressDialog = null;
		progressDialog = new ProgressDialog(getContext());
		progressDialog.setCancelable(false);
		progressDialog.setMessage(msg);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.show();
	}

	public SSBoardWebView(Context context) {
		this(context, null);
	}

	public SSBoardWebView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Inflates ssboard_webview into this layout and wires the failure panel: OK asks the listener
	 * to close, and retry calls reloadUrl. The panel starts hidden. The listener stays null until
	 * initializeWebView runs, so OK does nothing before then.
	 */
	public SSBoardWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		View v = View.inflate(context, ResourceIds.LayoutIds.ssboard_webview, null);
		addView(v);


		webView = (WebView) findViewById(ResourceIds.ViewIds.wv_main);
		webView.setBackgroundColor(Color.BLACK);

		loadingFailLayout = (RelativeLayout) findViewById(ResourceIds.ViewIds.rl_loading_failed);
		findViewById(ResourceIds.ViewIds.btn_ok).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (commandListener != null) {
					commandListener.onCommandClose();
				}
			}
		});
		findViewById(ResourceIds.ViewIds.btn_retry).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				reloadUrl();
			}
		});

		setLoadingFailPageVisible(false);
	}

	/**
	 * Treats null, empty and whitespace-only strings as empty.
	 */
	public static boolean isEmptyString(String s) {
		if (s == null) {
			return true;
		} else {
			if (s.trim().length() == 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Copies each entry into a JSONObject, casting every key to String. Any failure, such as a
	 * non-String key, is logged, and the entries copied up to that point are returned; a null map
	 * gives an empty object.
	 */
	public static JSONObject makeJSonObjectFromMap(Map<?, ?> map) {
		JSONObject jsObj = new JSONObject();
		try {
			Set<?> set = map.entrySet();
			Iterator<?> iterator = set.iterator();

			while (iterator.hasNext()) {
				Map.Entry<?, ?> mapEntry = (Map.Entry<?, ?>) iterator.next();
				String key = (String) mapEntry.getKey();
				Object value = mapEntry.getValue();
				jsObj.put(key, value);
			}
		} catch (Exception ex) {
			SsLogger.debug("Utils", "error makeJSonObjectFromMap");
		}

		return jsObj;
	}

	/**
	 * Pairs consecutive arguments as key and value, and an odd count throws. For example, ("a", 1,
	 * "b", 2) gives {a=1, b=2}, and a repeated key keeps its last value.
	 */
	public static Map<Object, Object> makeKeyValueMap(Object... keyValues) {
		if (keyValues.length % 2 != 0)
			throw new IllegalStateException("parameter count must be even!");
		Map<Object, Object> map = new HashMap<Object, Object>();
		for (int i = 0; i < keyValues.length; i += 2) {
			map.put(keyValues[i], keyValues[i + 1]);
		}
		return map;
	}

	/**
	 * Sends a blocking HEAD request on the calling thread and returns true only for status 200.
	 * Any exception, including a malformed URL or a network error, yields false.
	 */
	public static boolean precheckUrl(String url) {
		boolean ret = false;
		HttpURLConnection connection = null;

		try {
			URL myUrl = new URL(url);

			connection = (HttpURLConnection) myUrl.openConnection();
			connection.setRequestMethod("HEAD");
			int code = connection.getResponseCode();
			connection.disconnect();

			ret = (code == HttpURLConnection.HTTP_OK);
		} catch (Exception ex) {
		}

		return ret;
	}

	/**
	 * Synchronized and null-guarded, so a second call, for example one after onDetachedFromWindow,
	 * does nothing.
	 */
	public synchronized void destroyWebView() {
		if (webView != null) {
			webView.destroy();
			webView = null;
		}
	}

	public void executeComicoJSFunction(Map<?, ?> params) {
		// Wraps the params as JSON in a runCommand(...) call. For example, {cmd=open} becomes
		// runCommand({"cmd":"open"}).
		String comiCommand = "runCommand(" + makeJSonObjectFromMap(params).toString() + ")";
		SsLogger.debug("executeComicoJSFunction", comiCommand);
		executeJSFunction(comiCommand);
	}

	public void executeJSFunction(String command) {
		// Runs the script through a javascript: URL on the inner WebView. This skips this view's
		// loadUrl, so the loading flag and overlay are untouched.
		webView.loadUrl("javascript:" + command);
	}

	public String getCurrentUrl() {
		return webView.getUrl();
	}

	/**
	 * Steps back in history when possible and otherwise only stops the current load. The history
	 * list is read only for the log line.
	 */
	public void goBack() {
		final WebBackForwardList historyList = webView.copyBackForwardList();
		final int historySize = historyList.getSize();
		final int currentIndex = historyList.getCurrentIndex();

		Log.d("btn_back", "historySize : " + currentIndex + " " + historySize);

		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			webView.stopLoading();
		}
	}

	public void initializeWebView(BoardParams config, CommandListener commandListener) {
		// Each flag is on only when its value is the string true, in any case; a missing key gives
		// false.
		final boolean overview = "true".equalsIgnoreCase(config.get("overview"));
		final boolean overwriteUserAgent = "true".equalsIgnoreCase(config.get("overwriteuseragent"));
		
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new BoardWebViewClient());
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setSupportZoom(false);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setSupportMultipleWindows(true);
		webView.getSettings().setLoadWithOverviewMode(overview);
		webView.getSettings().setUseWideViewPort(overview);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.setVerticalFadingEdgeEnabled(false);
		webView.setHorizontalFadingEdgeEnabled(false);
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);

		if(overwriteUserAgent) {
			webView.getSettings().setUserAgentString(BoardParams.USER_AGENT);
		}
		
		 webView.requestFocus(View.FOCUS_DOWN); 
	        // Requests focus on touch down or up when the view lacks it. Returning false leaves
	        // the event for the WebView to handle.
	        webView.setOnTouchListener(
	             new View.OnTouchListener() {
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
	             }
	     );
	     webView.setBackgroundColor(Color.DKGRAY);
				
		// resumeTimers applies to all WebViews in the process, so this also resumes JavaScript
		// timers paused by another WebView.
		webView.resumeTimers();
		
		this.commandListener = commandListener;
		this.closeListener = config.closeListener;
		
		// Builds url/boardset_uid/board_uid, adds /write when isForWriting is true, then appends
		// ?query from buildQuery. For example, url H, boardset 1 and board 2 for writing give
		// H/1/2/write?Q. History is cleared so the back list starts at this page.
		loadUrl(String.format("%s/%s/%s%s?%s",
				config.get("url"), config.get("boardset_uid"), config.get("board_uid"), config.isForWriting() ? "/write" : "",
				config.buildQuery(getContext())), true);
		
	
	}

	/**
	 * Every page load goes through here, so the loading flag and overlay are set first and
	 * extraHeaders are always sent. With clearHistory, the history is cleared now and again when
	 * the page finishes.
	 */
	public void loadUrl(String url, boolean clearHistory) {
		if (clearHistory) {
			webView.clearHistory();
			clearHistoryPending = true;
		}

		loading = true;
		setLoadingNowPageVisible(loading);

		if (!isEmptyString(url)) {
			if (url.equals(webView.getUrl())) {
				url = webView.getUrl();
			}
		}

		webView.loadUrl(url, extraHeaders);
	}

	@Override
	protected void onDetachedFromWindow() {
		// Hides the soft keyboard before the view goes away, then destroys the WebView, so the
		// view cannot load pages after this.
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getWindowToken(), 0);

		destroyWebView();

		super.onDetachedFromWindow();
	}

	/**
	 * Shows the loading overlay, steps the WebView back, then loads the URL that was current
	 * through loadUrl without clearing history.
	 */
	public void reloadUrl() {
		loading = true;
		setLoadingNowPageVisible(loading);

		String currentUrl = webView.getUrl();
		webView.goBack();
		loadUrl(currentUrl, false);
	}

	/**
	 * Shown by onReceivedError, and hidden by onPageFinished only while a load is still marked as
	 * active.
	 */
	public void setLoadingFailPageVisible(boolean visible) {
		loadingFailLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Looks the overlay up on every call. Page start and every load turn it on, and page finish
	 * turns it off.
	 */
	public void setLoadingNowPageVisible(boolean visible) {
		findViewById(ResourceIds.ViewIds.rl_loading_now).setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void stopLoad() {
		webView.stopLoading();
	}
}
