/*
 * Runs a patch sequence for the app and shows event popups parsed from the same version JSON. The
 * sequence is a chain of states, each posted to the main looper. It reads the cached version.json,
 * downloads a fresh copy from versionUrl, and compares the app version with the server's. It then
 * loads or downloads the list data and lets a listener fill downloadList. Files are checked by MD5
 * and fetched if needed, and StateEnd shows retry, exit or update dialogs before calling the
 * completion listener. Call setApplication first, then setConfig or setConfigWithVariant,
 * setParentActivity and startPatch; checkEvents uses the versionConfig that the run leaves behind.
 * Event exposure history lives in an SQLite table keyed by event id.
 */
package kr.co.sysavan.sspatcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kr.co.sysavan.sspatcher.popup.ImagePopupView;

/**
 * A single instance, obtained through inst(), holds all configuration, listeners and per-run
 * state, so every caller and every posted runnable sees the same fields.
 */
public final class PatchManager {

	
	/**
	 * 연결된 팝업으로 띄울 이벤트 ID의 접두어를 담는 앱 속성 키
	 */
	public static final String APP_PROPERTY_LINKED_POPUP_EVENT_ID_PREFIX = "sspatcher_linked_popup_event_id_prefix";
	
	/**
	 * 연결된 팝업의 만료 시각(ms)을 담는 앱 속성 키
	 */
	public static final String APP_PROPERTY_LINKED_POPUP_EVENT_EXPIRED_TIME = "sspatcher_linked_popup_expired_time";


	/**
	 * Name of the cached version JSON. The folder that holds it is also the base that
	 * isInsidePrivateFolder uses to accept or reject local paths.
	 */
	private final String VERSION_FILE_NAME = "version.json";
	/**
	 * Set by setConfigWithVariant or setVersionUrl; startPatch returns without doing anything
	 * while this is null.
	 */
	private String versionUrl = null;
	
	/**
	 * Written at the end of commandDispatcher, so it holds the last state that was dispatched, not
	 * the state whose runnable last ran.
	 */
	private PatchState currentState = PatchState.StateNone;
	
	private Application application = null;
	private Activity parentActivity = null;
	private String cmsId = null;
	private String storeId = null;
	/**
	 * Every state's work is posted here, so state steps run one after another on the main thread,
	 * even when a download completion re-enters commandDispatcher.
	 */
	private Handler mainHandler = new Handler(Looper.getMainLooper());
	private VersionConfig versionConfig = null;
	/**
	 * List data from the previous list file, passed as dataPrev to the check listeners so they can
	 * diff it against latestListConfig.
	 */
	private ListConfig prevListConfig = null;
	/**
	 * List data for the current version config. StateEnd and
	 * loadLastestVerConfigsAndListConfigForSafe fill it from the cached file when it is still
	 * missing.
	 */
	private ListConfig latestListConfig = null;
	
	private PatchCompleteListener patchCompleteListener = null;
	private CheckToBeUpdatedListener checkToBeUpdatedListener = null;
	private FirstTimeListener firstTimeListener = null;
	private DownloadStatusListener downloadStatusListener = null;
	private CustomCheckEventListener customCheckEventListener = null;
	private EventPopupClosedListener eventPopupClosedListener = null;
	private GLThreadCheckListener glThreadCheckListener = null;
	
	/**
	 * Replaced by a new DownloadList on each startPatch and cleared at the start of StateDiffList,
	 * so entries never carry over between runs.
	 */
	private DownloadList downloadList = null;
	private boolean checksumEnabled = true;
	private boolean showSplashWindow = true;
	private ProgressDialog progressDialog = null;
	/**
	 * Parsed from the package versionName in setConfigWithVariant; it stays 0 when that name
	 * cannot be read as a number.
	 */
	private double appVersion = 0f;
	private EventDbHelper eventDatabase = null;
	/**
	 * When true, StateEnd never shows the fatal retry/exit dialog, even with no version config.
	 */
	private boolean startableWithoutVersionInfo = false;
	/**
	 * When true, StateEnd runs processDefaultOnPatchComplete, which may show an update dialog and
	 * hold back the completion listener.
	 */
	private boolean processDefaultOnPatchComplete = true;
	/**
	 * Set only by processDefaultOnPatchComplete and reset by startPatch.
	 */
	private boolean popupShown = false;
	private SplashWindowType splashWindowType = SplashWindowType.ProgressBarType;
	/**
	 * Enables a private download executor per run instead of the shared NetworkThreadExecutor.
	 */
	private boolean boostDownloadMode = true;
	private UnityCheckListener unityCheckListener = null;
	private boolean unityMode = false;
	private boolean kidsForFamilyMode = false;
	private long startTimeMillis = System.currentTimeMillis();
	/**
	 * Full-screen overlay of the image popup that is showing, or null. hideEventDialog detaches it
	 * and clears this field.
	 */
	private RelativeLayout eventPopupLayout = null;

	

	
	/**
	 * Created on the first inst() call and returned by every later call.
	 */
	private static PatchManager INSTANCE = null;
	
	
	/**
	 * Private, so inst() is the only way to get an instance.
	 */
	private PatchManager() {
		
		
	}
	
	static String addReferrerToUrl(Context context, String url, PopupEvent event) {
		if (!url.contains("referrer=")) {
			if (url.startsWith("market://details?id=")) {
				SsMarket.MarketReferrer referrer = new SsMarket.MarketReferrer();
				referrer.utmSource = SsMarket.MarketReferrer.getUtmSourceFromPackageName(context);
				referrer.utmMedium = "evtpopup";
				referrer.utmCampaign = event.eventId;
				url += "&referrer=" + Uri.encode(SsMarket.MarketReferrer.getAsReferrerValue(context, referrer));
			}
		}
		return url;
	}


	/**
	 * Finds the event named by the linked popup properties. It returns null when no prefix is set,
	 * when the expiry time has passed, or when no event id starts with the prefix. It reads
	 * versionConfig.eventList, so it needs a parsed config with a non-null list.
	 */
	private PopupEvent getLinkedPopupEvent(long currentTimeMillis) {
		Context context = this.application;

		String keyPrefix = AppProperties.getAppProperty(context, APP_PROPERTY_LINKED_POPUP_EVENT_ID_PREFIX, "").trim();
		if (TextUtils.isEmpty(keyPrefix)) {
			return null;
		}

		// Long.MAX_VALUE survives only when the stored expiry cannot be parsed, and then the
		// linked popup never expires.
		long expiredTimeMillis = Long.MAX_VALUE;
		// A missing expiry reads as "0". Because the current time is always greater than 0, a
		// prefix stored without an expiry is treated as expired and cleared.
		String expiredTimeValue = AppProperties.getAppProperty(context, APP_PROPERTY_LINKED_POPUP_EVENT_EXPIRED_TIME, "0").trim();
		try {
			expiredTimeMillis = Long.parseLong(expiredTimeValue);
		} catch (NumberFormatException e) {
			SsLogger.e(TAG, "", e);
		}

		// Past the expiry the properties are cleared, so later calls return null at the
		// empty-prefix check without scanning events.
		if (currentTimeMillis > expiredTimeMillis) {
			LinkedPopupEvent.clearLinkedPopupProperties();
			return null;
		}

		ArrayList<PopupEvent> eventList = this.versionConfig.eventList;

		int N = eventList.size();
		for (int i = 0; i < N; i++) {
			PopupEvent event = eventList.get(i);
			// The first matching event wins. The properties are cleared before returning, so the
			// linked popup is offered once per property value.
			if (event != null && event.eventId != null && event.eventId.startsWith(keyPrefix)) {
				LinkedPopupEvent.clearLinkedPopupProperties();
				return new LinkedPopupEvent(event);
			}
		}

		return null;
	}
	

	/**
	 * Copy of a matched event that is shown on request. Its onShow writes no exposure row, but
	 * onClickOk still stores "1" for UntilOk events, because that method is not overridden.
	 */
	static final class LinkedPopupEvent extends PopupEvent {
		LinkedPopupEvent(PopupEvent event) {
			super(event);
		}

		@Override
		public final void onShow() {
			// 연결된 팝업은 노출 기록을 남기지 않는다
			recordExposure(false);
		}

		/**
		 * 연결된 팝업 관련 앱 속성을 초기화한다
		 */
		static void clearLinkedPopupProperties() {
			// Uses the singleton's application, so setApplication must have been called before
			// this runs.
			Application application = PatchManager.inst().application;

			AppProperties.setAppProperty(application, APP_PROPERTY_LINKED_POPUP_EVENT_ID_PREFIX, "");
			AppProperties.setAppProperty(application, APP_PROPERTY_LINKED_POPUP_EVENT_EXPIRED_TIME, "0");
		}
	}
	

	/**
	 * Builds a VersionConfig from the version JSON and returns null if any JSONException is
	 * raised. That includes a missing app_info, a missing required event field, and a localpath
	 * that resolves outside the private folder. Events are kept only when their timezone, language
	 * and country checks all pass. Keys are looked up in their language-suffixed form first
	 * through LocalizedJson.
	 */
	private VersionConfig parseVersionConfig(String versionJson) {
		VersionConfig versionConfig = new VersionConfig();

		Locale defLocale = Locale.getDefault();
		String lang = defLocale.getLanguage().toLowerCase(Locale.US);
		String country = defLocale.getCountry().toUpperCase(Locale.US);

		// Locale.getLanguage returns the legacy codes "iw" and "in". They are mapped to "he" and
		// "id" so that keys like "title.he" and the language filter match the modern codes.
		if ("iw".equals(lang)) {
			// 히브리
			lang = "he";
		} else if ("in".equals(lang)) {
			// 인도네시아
			lang = "id";
		}

		// Raw offset without daylight saving, in seconds. For example, UTC+09:00 gives 32400000 ms
		// / 1000 = 32400, which must appear in an event's timezone array for it to pass.
		int timezone = TimeZone.getDefault().getRawOffset() / 1000; // ms -> sec
		
		try {
			JSONObject json = new JSONObject(versionJson);
			LocalizedJson ljs = new LocalizedJson(json, lang);
			// listdata is optional; without it the list URL, hash and local path keep their empty
			// defaults, and StateDownloadList then finds no URL to download.
			LocalizedJson listdata = ljs.optJSONObject(VersionConfig.FieldListData);
			
			if (listdata != null) {
				// 리스트 데이터
				versionConfig.listDataUrl = listdata.optString(VersionConfig.FieldUrl, "");
				versionConfig.listDataHash = listdata.optString(VersionConfig.FieldChecksum, "");
				versionConfig.listDataLocalPath = listdata.optString(VersionConfig.FieldLocalPath, "");
				// Rejects a local path such as "../x" that escapes the folder holding
				// version.json. The throw makes the whole config null rather than dropping just
				// this field.
				if (!TextUtils.isEmpty(versionConfig.listDataLocalPath)
						&& !isInsidePrivateFolder(SsFileHelper.getPrivateLocalFile(versionConfig.listDataLocalPath))) {
					throw new JSONException("invalid localpath");
				}
			}
			
			// Required: getJSONObject throws when app_info is absent, and the catch below turns
			// that into a null config.
			LocalizedJson appInfo = ljs.getJSONObject(VersionConfig.FieldAppInfo);
			
			// 앱
			versionConfig.appInfoNotice = appInfo.optString(VersionConfig.FieldNotice, "");
			// Defaults to -1 when missing, so every app version compares as up to date.
			versionConfig.appInfoVer = appInfo.optDouble(VersionConfig.FieldVersion, -1d);
			// Only the value 1 marks a forced update; 0, 2 or a missing key do not.
			versionConfig.appInfoForceUpdate = appInfo.optInt(VersionConfig.FieldForceUpdate, 0) == 1;
			versionConfig.appInfoActionLogCntPerOnce = appInfo.optInt(VersionConfig.FieldActionLogCntPerOnce, 0);
			
			JSONArray eventsJson = ljs.optJSONArray(VersionConfig.FieldEvent);
			// Stays null when there is no event array; checkEventsInternal and StateDiffList test
			// for this.
			versionConfig.eventList = null;
			if (eventsJson != null) {
				ArrayList<PopupEvent> eventList = new ArrayList<>();
				
				for (int i=0; i < eventsJson.length(); i++) {
					LocalizedJson eljs = new LocalizedJson(eventsJson.getJSONObject(i), lang);
					
					PopupEvent event = new PopupEvent();
					JSONArray times = eljs.optJSONArray(PopupEvent.FieldTimeZone);
					JSONArray langs = eljs.optJSONArray(PopupEvent.FieldLanguage);
					
					// Counts passed checks, one each for timezone, language and country. A missing
					// timezone or language array counts as passed.
					int checkedCount = 0;
					
					
					if (times != null) {
						for (int j=0; j < times.length();j++) {
							if (times.getInt(j) == timezone) {
								checkedCount++;
								break;
							}
						}
					} else {
						checkedCount++;
					}
					
					if (langs != null) {
						for(int j=0; j < langs.length();j++) {
							// Compared case-insensitively against the mapped language, so "KO" in
							// the JSON matches a device language of "ko".
							if (langs.getString(j).compareToIgnoreCase(lang) == 0) {
								checkedCount++;
								break;
							}
						}
					} else {
						checkedCount++;
					}
					

					if (isAllowedCountry(eljs, country)) {
						checkedCount++;
					}

					
					// An event is parsed only when all three checks pass. Inside this block
					// getString and getJSONObject throw on missing fields, and that discards the
					// entire config, not only this event.
					if (checkedCount == 3) {
						event.eventId = eljs.getString(PopupEvent.FieldEventId);
						event.startDate = eljs.getString(PopupEvent.FieldStartDate);
						event.endDate = eljs.getString(PopupEvent.FieldEndDate);
						event.url = eljs.optString(PopupEvent.FieldUrl, "");
						event.urlInApp = eljs.optBoolean(PopupEvent.FieldUrlInApp, false);
						// Defaults used when there is no condition object: no scheme check, and
						// paid set to "both", which accepts paid and unpaid users alike.
						event.conditionCheckScheme = null;
						event.conditionCheckSchemeInstalled = "not";
						event.conditionRunInstalledApp = false;
						event.conditionPaid = "both";

						LocalizedJson condition = eljs.optJSONObject(PopupEvent.FieldCondition);
						if (condition != null) {
							event.conditionCheckScheme = condition.optString(PopupEvent.FieldCondition_CheckScheme, null);
							event.conditionCheckSchemeInstalled = condition.optString(PopupEvent.FieldCondition_CheckSchemeInstalled, "not");
							event.conditionRunInstalledApp = condition.optBoolean(PopupEvent.FieldCondition_RunInstalledApp, false);
							event.conditionPaid = condition.optString(PopupEvent.FieldCondition_Paid, "both");
						}

						LocalizedJson dialog = eljs.getJSONObject(PopupEvent.FieldDialog);
						String dialogType = dialog.getString(PopupEvent.FieldDialogType);
						PopupDialogInfo dialogInfo = new PopupDialogInfo();
						
						// Any dialog type other than "image" (case-insensitive) is treated as an
						// alert, which requires title, message and close_btn.
						if (dialogType.compareToIgnoreCase(PopupEvent.FieldDialogTypeImage) == 0) {
							dialogInfo.type = DialogType.Image;
							LocalizedJson imageInfo = dialog.getJSONObject("image");
							dialogInfo.imageLocalPath = imageInfo.getString(VersionConfig.FieldLocalPath);
							if (!TextUtils.isEmpty(dialogInfo.imageLocalPath)
									&& !isInsidePrivateFolder(SsFileHelper.getPrivateLocalFile(dialogInfo.imageLocalPath))) {
								throw new JSONException("invalid localpath");
							}
							dialogInfo.imageChecksum = imageInfo.getString(VersionConfig.FieldChecksum);
							dialogInfo.imageUrl = imageInfo.getString(VersionConfig.FieldUrl);
							
							// ok_rect is optional, so an image popup can have no OK area;
							// close_rect is required and its absence fails the parse.
							JSONArray okRect = dialog.optJSONArray(PopupEvent.FieldDialogOkRect);
							JSONArray closeRect = dialog.getJSONArray(PopupEvent.FieldDialogCloseRect);

							if (okRect != null) {
								// The JSON holds [x, y, width, height], and Rect takes left, top,
								// right, bottom. For example, [10, 20, 100, 50] becomes Rect(10,
								// 20, 110, 70).
								dialogInfo.imageOk = new Rect(
										okRect.getInt(0), okRect.getInt(1),
										okRect.getInt(0) + okRect.getInt(2), okRect.getInt(1) + okRect.getInt(3));
							}

							dialogInfo.imageClose = new Rect(
									closeRect.getInt(0), closeRect.getInt(1),
									closeRect.getInt(0) + closeRect.getInt(2), closeRect.getInt(1) + closeRect.getInt(3));
						} else {
							dialogInfo.type = DialogType.Alert;
							dialogInfo.title = dialog.getString(PopupEvent.FieldTitle);
							dialogInfo.message = dialog.getString(PopupEvent.FieldMessage);
							dialogInfo.okBtn = dialog.optString(PopupEvent.FieldOkBtn, "");
							dialogInfo.closeBtn = dialog.getString(PopupEvent.FieldCloseBtn);
						}
						
						event.dialog = dialogInfo;
						
						LocalizedJson exposeJson = eljs.getJSONObject(PopupEvent.FieldExpose);
						String cond = exposeJson.getString(PopupEvent.FieldExposeType);
	
						// Matched case-insensitively; a type that matches none of the three leaves
						// exposeType null.
						if (cond.compareToIgnoreCase(PopupEvent.FieldExposeTypePeriod) == 0) {
							event.exposeType = ExposeType.Period;
						} else if (cond.compareToIgnoreCase(PopupEvent.FieldExposeTypeTimes) == 0) {
							event.exposeType = ExposeType.Times;
						} else if (cond.compareToIgnoreCase(PopupEvent.FieldExposeTypeUntilOk) == 0) {
							event.exposeType = ExposeType.UntilOk;
						}
						
						// The value's meaning depends on the type: hours to wait for Period, and
						// the number of showings for Times.
						event.exposeValue = exposeJson.getInt(PopupEvent.FieldExposeValue);
						
						eventList.add(event);
					}
				}
				versionConfig.eventList = eventList;
				
			}
		} catch (JSONException e) {
			versionConfig = null;
		}
		
		return versionConfig;
	}

	/**
	 * Accepts a file only if its canonical path equals the folder holding version.json or lies
	 * beneath it. Canonical paths resolve ".." and symbolic links before the compare. The
	 * separator-terminated prefix stops a sibling such as "files2/a" from matching a base of
	 * "files". A missing parent or an IOException returns false.
	 */
	private boolean isInsidePrivateFolder(File file) {
		try {
			File base = SsFileHelper.getPrivateLocalFile(VERSION_FILE_NAME).getCanonicalFile().getParentFile();
			if (base == null) {
				return false;
			}
			String basePath = base.getPath();
			String path = file.getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return path.equals(basePath) || path.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}



	/**
	 * One parsed popup event together with its exposure rules. History is kept in the
	 * EventDbHelper table as _event_id, _data and _attime. _data holds a next-allowed timestamp
	 * for Period, a remaining count for Times, and "0" or "1" for UntilOk.
	 */
	public static class PopupEvent {
		public static final String FieldEventId = "event_id";
		public static final String FieldStartDate = "start_date";
		public static final String FieldEndDate = "end_date";
		public static final String FieldUrl = "url";
		public static final String FieldUrlInApp = "url_in_app";
		public static final String FieldDialog = "dialog";
		public static final String FieldCondition = "condition";
		public static final String FieldExpose = "expose";
		public static final String FieldTimeZone = "timezone";
		public static final String FieldLanguage = "language";
		public static final String FieldCondition_AllowedCountry = "allowed_country";
		public static final String FieldCondition_RestrictedCountry = "restricted_country";
		public static final String FieldCondition_CheckScheme = "check_scheme";
		public static final String FieldCondition_CheckSchemeInstalled = "installed";
		public static final String FieldCondition_RunInstalledApp = "run_installed_app";
		public static final String FieldCondition_Paid = "paid";

		public static final String FieldDialogTypeAlert = "alert";
		public static final String FieldDialogTypeImage = "image";
		public static final String FieldDialogType = "type";
		public static final String FieldTitle = "title";
		public static final String FieldMessage = "message";
		public static final String FieldOkBtn = "ok_btn";
		public static final String FieldCloseBtn = "close_btn";
		public static final String FieldDialogOkRect = "ok_rect";
		public static final String FieldDialogCloseRect = "close_rect";
		public static final String FieldDialogOkBtn = "ok_btn";
		public static final String FieldDialogCloseBtn = "close_btn";
		public static final String FieldExposeType = "type";
		public static final String FieldExposeValue = "value";
		public static final String FieldExposeTypeTimes = "times";
		public static final String FieldExposeTypePeriod = "period";
		public static final String FieldExposeTypeUntilOk = "until_ok";


		
		public String eventId;
		/**
		 * startDate and endDate are yyyyMMddHHmmss strings, compared numerically against local
		 * time in isAvailable.
		 */
		public String startDate;
		public String endDate;
		/**
		 * isAvailable may overwrite this with conditionCheckScheme so that OK launches the
		 * installed app.
		 */
		public String url;
		public ExposeType exposeType;
		public int exposeValue;
		public PopupDialogInfo dialog;
		public Boolean urlInApp;
		public String conditionCheckScheme;
		public String conditionCheckSchemeInstalled;
		public String conditionPaid;
		public boolean conditionRunInstalledApp;

		PopupEvent() {

		}

		/**
		 * Field-by-field copy; dialog is copied as a reference, so both events share one
		 * PopupDialogInfo.
		 */
		PopupEvent(PopupEvent event) {
			this.eventId = event.eventId;
			this.startDate = event.startDate;
			this.endDate = event.endDate;
			this.url = event.url;
			this.exposeType = event.exposeType;
			this.exposeValue = event.exposeValue;
			this.urlInApp = event.urlInApp;
			this.dialog = event.dialog;
			this.conditionCheckScheme = event.conditionCheckScheme;
			this.conditionCheckSchemeInstalled = event.conditionCheckSchemeInstalled;
			this.conditionPaid = event.conditionPaid;
			this.conditionRunInstalledApp = event.conditionRunInstalledApp;

		}


		/**
		 * Upserts this event's history row. It first checks whether a row exists, then runs UPDATE
		 * or INSERT with the value and the current time in ms as _attime, and closes the database
		 * when done. Every save resets the one-hour cooldown in isAvailable.
		 */
		private void saveEventHistory(String value) {
			long currentTimeMillis = System.currentTimeMillis();
			String cQuery = String.format("SELECT _event_id, _data, _attime FROM %s WHERE _event_id=?", EventDbHelper.getTableName());
	
			SQLiteDatabase db = PatchManager.inst().getDatabase(false);
			Cursor cursor = db.rawQuery(cQuery, new String[]{eventId});
	
			boolean hasId = (cursor.getCount() != 0);
			cursor.close();
	
			String exQuery;
			Object[] bindArgs;
			if (hasId) {
				exQuery = String.format(Locale.US, "UPDATE %s SET _data = ?, _attime = ? WHERE _event_id=?",
						EventDbHelper.getTableName()
				);
				bindArgs = new Object[]{value, String.valueOf(currentTimeMillis), eventId};
			} else {
				exQuery = String.format(Locale.US, "INSERT INTO %s (_event_id, _data, _attime) VALUES (?, ?, ?)",
						EventDbHelper.getTableName()
				);
				bindArgs = new Object[]{eventId, value, String.valueOf(currentTimeMillis)};
			}
			
			db.execSQL(exQuery, bindArgs);
			db.close();
		}
		
		/**
		 * Returns true when an activity in this app's own package handles the URL. The intent is
		 * restricted to that package, so only internal links match. Any exception is logged and
		 * gives false.
		 */
		private static boolean isUrlHandledByApp(String url) {
			try {
				Context context = AppContext.sharedInstance();
				String myPackageName = context.getPackageName();
	
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				intent.setPackage(myPackageName);
	
				List<ResolveInfo> infoList = context.getPackageManager().queryIntentActivities(intent, 0);
	
				for (ResolveInfo info: infoList) {
					String targetPackageName = info.activityInfo.packageName;
					if (myPackageName.equals(targetPackageName)) {
						return true;
	
					}
				}
	
			} catch (Exception e) {
				SsLogger.e(TAG, "", e);
			}
	
			return false;
		}


		/**
		 * @param showPopup false이면 노출 기록을 남기지 않는다
		 */
		final void recordExposure(boolean showPopup) {
			if (!showPopup) {
				return;
			}

			String value = null;
			switch (exposeType) {
			case Period: {
				Calendar calendar = Calendar.getInstance();
				calendar.add(Calendar.HOUR_OF_DAY, exposeValue);
				
				value = String.format(Locale.US, "%04d%02d%02d%02d%02d%02d",
						calendar.get(Calendar.YEAR),
						calendar.get(Calendar.MONTH)+1,
						calendar.get(Calendar.DAY_OF_MONTH),
						calendar.get(Calendar.HOUR_OF_DAY),
						calendar.get(Calendar.MINUTE),
						calendar.get(Calendar.SECOND));
				
				break;
			}
			case Times:
				String query = String.format("SELECT _event_id, _data, _attime FROM %s WHERE _event_id=?", EventDbHelper.getTableName());
				SQLiteDatabase db = PatchManager.inst().getDatabase(true);
				Cursor cursor = db.rawQuery(query, new String[]{eventId});
				
				// A missing row leaves value null, and that branch starts the countdown from
				// exposeValue.
				if (cursor.getCount() != 0) {
					cursor.moveToFirst();
					value = cursor.getString(1);
					
				}
	
				cursor.close();
				db.close();
	
				if (value == null) {
					value = String.valueOf(exposeValue-1);
				} else {
					value = String.valueOf(Long.parseLong(value) - 1);
				}
	
				break;
	
			case UntilOk:
				value = "0";
				break;
			}

			saveEventHistory(value);
		}

		/**
		 * Decides whether the event may be shown now. Checks run in this order: scheme/installed
		 * condition, paid condition, date window, then (unless force) the kids-mode limit, the
		 * history row, the one-hour cooldown and the expose rule. force skips every history-based
		 * check but still needs the conditions and the date window.
		 */
		public boolean isAvailable(long currentTimeMillis, boolean force) {
			Context context = AppContext.sharedInstance();
	
			if (TextUtils.isEmpty(this.conditionCheckScheme) == false && context != null) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(this.conditionCheckScheme));
					// The app counts as installed when any activity resolves the scheme URL.
					boolean isAppInstalled = context.getPackageManager().queryIntentActivities(intent, 0).isEmpty() == false;
	
					SsLogger.d(TAG, "CheckUrlScheme : " + this.conditionCheckScheme + " -> installed : " + isAppInstalled);
	
					// "both" skips the check. "installed" requires the app to be present, and any
					// other value, including the default "not", requires it to be absent.
					if ("both".equalsIgnoreCase(this.conditionCheckSchemeInstalled) == false) {
						if ("installed".equalsIgnoreCase(this.conditionCheckSchemeInstalled) != isAppInstalled) {
							return false;
						}
					}
	
					if (isAppInstalled == true) {
						if (this.conditionRunInstalledApp == true) {
							//현재 url을 설치된 앱 scheme로 변경하면서 설치된 앱을 실행하게 된다.
							this.url = conditionCheckScheme;
						}
					}
	
				} catch (Exception e) {
					// An exception here is logged and the scheme condition is treated as passed.
					SsLogger.e(TAG, "CheckUrlScheme Exception", e);
				}
			}
	
			// "paid" requires a paid user; any other value except "both" or empty requires a
			// non-paid user.
			if (TextUtils.isEmpty(this.conditionPaid) == false && "both".equalsIgnoreCase(this.conditionPaid) == false) {
				if ("paid".equalsIgnoreCase(this.conditionPaid) != AppProperties.isPaidUser(context)) {
					return false;
				}
			}
	
			Calendar calendar = Calendar.getInstance();
			// Local time packed as a yyyyMMddHHmmss number, so numeric order matches time order
			// and it compares directly with startDate and endDate. Both ends of the window are
			// inclusive.
			long currentTime = Long.parseLong(String.format(Locale.US, "%04d%02d%02d%02d%02d%02d",
					calendar.get(Calendar.YEAR),
					calendar.get(Calendar.MONTH)+1,
					calendar.get(Calendar.DAY_OF_MONTH),
					calendar.get(Calendar.HOUR_OF_DAY),
					calendar.get(Calendar.MINUTE),
					calendar.get(Calendar.SECOND)));
	
			if (currentTime >= Long.parseLong(this.startDate)
					&& Long.parseLong(this.endDate) >= currentTime) {

				if (force) {
					return true;
				}
	
				if (PatchManager.inst().isKidsForFamilyMode()) {
					// firstLaunchedTimeMillis is set by startPatch; before that it is 0, so the
					// elapsed time is huge and the six-hour limit never applies.
					long firstElapsed = System.currentTimeMillis() - PatchManager.inst().firstLaunchedTimeMillis;
					
					// Only URLs that leave the app are held back; empty URLs and links this app
					// handles itself still show.
					if (!TextUtils.isEmpty(this.url) && !isUrlHandledByApp(this.url)) {
						if (firstElapsed < 6 * 60 * 60 * 1000) {
							// 최초 실행 후 6시간 이내라면 외부로 나가는 팝업은 보여주지 않는다.
							return false;
						}
					}
				}
	
				String cQuery = String.format("SELECT _event_id, _data, _attime FROM %s WHERE _event_id=?", EventDbHelper.getTableName());
				SQLiteDatabase db = PatchManager.inst().getDatabase(true);
				Cursor cursor = db.rawQuery(cQuery, new String[]{this.eventId});
				String data = null, attime = null;
				long longData = 0, longAttime = 0;
	
				if (cursor.getCount() != 0) {
					cursor.moveToFirst();
					data = cursor.getString(1);
					attime = cursor.getString(2);
				}
	
				cursor.close();
				db.close();
	
	
				// A null or non-numeric value leaves the corresponding long at 0. If data is null
				// the parse stops there and longAttime stays 0.
				try {
					longData = Long.parseLong(data);
					longAttime = Long.parseLong(attime);
				} catch (NumberFormatException e) {
	
				}
	
				if (data == null && attime == null) {
					// 기록이 없으면 열수 있다.
					return true;
				}
				
				// With _attime recorded 30 minutes ago, attime + 3600000 is still at or past now,
				// so the event stays hidden.
				if (longAttime + 1000 * 60 * 60 >= currentTimeMillis) {
					// 마지막 기록 후 1시간 이내라면 보여주지 않는다.
					return false;
				}
	
				switch (this.exposeType) {
				case Period:
					// Period shows again once local time has passed the stored yyyyMMddHHmmss
					// value.
					if (currentTime > longData) {
						return true;
					}
					return false;
	
				case Times:
					// Times shows while the stored remaining count is above zero.
					if (longData > 0) {
						return true;
					}
					return false;
	
				case UntilOk:
					// UntilOk shows until onClickOk stores "1".
					if (longData == 0) {
						return true;
					}
					return false;
	
				}
			} else {
				return false;
			}
	
			return false;
		}



		public void onShow() {
			recordExposure(true);
		}

		/**
		 * For UntilOk it stores "1", which ends further showings. The log type is "scheme" when
		 * isAvailable replaced url with the scheme URL. A null conditionCheckScheme never matches,
		 * so it logs "url".
		 */
		public void onClickOk() {
			if (exposeType == ExposeType.UntilOk) {
				saveEventHistory("1");
			}
	
			WebLog.inst().addEventLog("patcher_event", "event_id", eventId, "button", "ok");
			if (url.equalsIgnoreCase(conditionCheckScheme)) {
				WebLog.inst().addEventLog("patcher_event_ok", "event_id", eventId, "type", "scheme");
			} else {
				WebLog.inst().addEventLog("patcher_event_ok", "event_id", eventId, "type", "url");
			}
		}

		public void onClose() {
			WebLog.inst().addEventLog("patcher_event", "event_id", eventId, "button", "close");
		}

	}

	/**
	 * How the history value is read and advanced; see recordExposure and isAvailable.
	 */
	enum ExposeType {
		Times,
		Period,
		UntilOk,
		
	}
	

	/**
	 * Also used as the SharedPreferences file name in getPreferences.
	 */
	static final String TAG = "sspatcher";

	private final static String KEY_FIRST_LAUNCHED_TIME_MILLIS = "info_first_launched_time_millis";
	private final static String KEY_LATEST_LIST_DATA_FILE = "info_latest_list_data_file";
	/**
	 * Package-private so that PopupEvent.isAvailable can read it for the kids-mode limit.
	 */
	long firstLaunchedTimeMillis = 0;

	/**
	 * Stores the first launch time once and reads it back on later runs. Shifting it back 24 hours
	 * puts it past the six-hour kids-mode limit, so external popups are not held back.
	 */
	private void loadFirstLaunchedTime() {
		SharedPreferences preferences = getPreferences();

		if (!preferences.contains(KEY_FIRST_LAUNCHED_TIME_MILLIS)) {
			this.firstLaunchedTimeMillis = System.currentTimeMillis();

			if (preferences.contains("flag_skipped_first_check_event")) {
				// 최초 이벤트 체크를 건너뛴 기록이 있으면 24시간 전에 실행된 것으로 간주한다.
				this.firstLaunchedTimeMillis -= 24 * 60 * 60 * 1000;
			}

			SharedPreferences.Editor editor = preferences.edit();
			editor.putLong(KEY_FIRST_LAUNCHED_TIME_MILLIS, this.firstLaunchedTimeMillis);
			editor.apply();

		} else {
			this.firstLaunchedTimeMillis = preferences.getLong(KEY_FIRST_LAUNCHED_TIME_MILLIS, System.currentTimeMillis());

		}
	}

	private long getFirstLaunchedTimeMillis() {
		return firstLaunchedTimeMillis;
	}

	
	/**
	 * Holds the "data" string of a list JSON, passed to the check listeners as dataLatest or
	 * dataPrev. It stays "" when the field is missing.
	 */
	public final class ListConfig {
		public String data = "";
		
		public static final String FieldData = "data";

	}
	
	/**
	 * Parsed version JSON. It holds the list-data location and checksum, the server app version
	 * and update flags, and the filtered popup events. The Field constants are the JSON keys.
	 */
	public final class VersionConfig {
		public String listDataUrl = "";
		public String listDataHash = "";
		public String listDataLocalPath = "";
		
		public double appInfoVer = -1f;
		public Boolean appInfoForceUpdate = false;
		public String appInfoNotice = "";
		public int appInfoActionLogCntPerOnce = 0;
		
		public ArrayList<PopupEvent> eventList;


		public static final String FieldEvent = "event";
		public static final String FieldAppInfo = "app_info";
		
		public static final String FieldNotice = "notice";
		public static final String FieldVersion = "version";
		public static final String FieldForceUpdate = "force_update";
		public static final String FieldActionLogCntPerOnce = "action_log_cnt_per_once";
		public static final String FieldUrl = "url";
		public static final String FieldListData = "listdata";
		public static final String FieldChecksum = "checksum";
		public static final String FieldLocalPath = "localpath";
	}
	
	/**
	 * getNetworkMode returns None, Wifi or ThreeG only.
	 */
	public enum NetworkMode {
		None,
		Airplane,
		Wifi,
		ThreeG,
	}
	
	/**
	 * Alert popups use title, message, okBtn and closeBtn. Image popups use the image path,
	 * checksum and URL, plus the OK and close tap areas in image coordinates.
	 */
	public final class PopupDialogInfo {
		public DialogType type;
		public String title;
		public String message;
		public String closeBtn;
		public String okBtn;
		
		public String imageLocalPath;
		public String imageChecksum;
		public String imageUrl;
		public Rect imageOk;
		public Rect imageClose;
	}

	public enum DialogType {
		Alert,
		Image,
	}
	

	/**
	 * "키.언어" 형태의 키가 있으면 그 값을, 없으면 "키"의 값을 읽는다
	 */
	final class LocalizedJson {
		/**
		 * Language code such as "ko". For a name "title", the key "title.ko" is tried before
		 * "title".
		 */
		private String locale;
		private JSONObject json;
		
		public LocalizedJson(JSONObject json, String locale) {
			this.json = json;
			this.locale = locale;
		}
		
		/**
		 * get and the other get* methods throw JSONException when neither key exists, or when the
		 * value has the wrong type.
		 */
		public Object get(String name) throws JSONException {
			String localizedName = String.format("%s.%s", name, locale);
			if (json.has(localizedName)) {
				return json.get(localizedName);
				
			}
			return json.get(name);
		}
		
		public boolean getBoolean(String name) throws JSONException {
			String localizedName = String.format("%s.%s", name, locale);
			if (json.has(localizedName)) {
				return json.getBoolean(localizedName);

			}
			return json.getBoolean(name);
		}
		
		public double getDouble(String name) throws JSONException {
			String localizedName = String.format("%s.%s", name, locale);
			if (json.has(localizedName)) {
				return json.getDouble(localizedName);

			}
			return json.getDouble(name);
		}
		
		public int getInt(String name) throws JSONException {
			String localizedName = String.format("%s.%s", name, locale);
			if (json.has(localizedName)) {
				return json.getInt(localizedName);

			}
			return json.getInt(name);
		}
		
		public JSONArray getJSONArray (String name) throws JSONException {
			String localizedName = String.format("%s.%s", name, locale);
			if (json.has(localizedName)) {
				return json.getJSONArray(localizedName);

			}
			return json.getJSONArray(name);
		}
		
		/**
		 * Wraps the nested object so that its fields are also resolved with the language suffix.
		 */
		public LocalizedJson getJSONObject(String name) throws JSONException {
			String localizedName = String.format("%s.%s", name, locale);
			if (json.has(localizedName)) {
				return new LocalizedJson(json.getJSONObject(localizedName), locale);

			}
			return new LocalizedJson(json.getJSONObject(name), locale);
		}
		
		public long getLong(String name)  throws JSONException {
			String localizedName = String.format("%s.%s", name, locale);
			if (json.has(localizedName)) {
				return json.getLong(localizedName);

			}
			return json.getLong(name);
		}
		
		public String  getString(String name) throws JSONException {
			String localizedName = String.format("%s.%s", name, locale);
			if (json.has(localizedName)) {
				return json.getString(localizedName);

			}
			return json.getString(name);
		}
		
		public Object opt(String name) {
			String localizedName = String.format("%s.%s", name, locale);
			if (json.has(localizedName)) {
				return json.opt(localizedName);

			}
			return json.opt(name);
		}
		
		public boolean optBoolean(String name, boolean fallback) {
			String localizedName = String.format("%s.%s", name, locale);
			if (json.has(localizedName)) {
				return json.optBoolean(localizedName, fallback);

			}
			return json.optBoolean(name, fallback);
		}
		
		public double optDouble(String name, double fallback) {
			String localizedName = String.format("%s.%s", name, locale);
			if (json.has(localizedName)) {
				return json.optDouble(localizedName, fallback);

			}
			return json.optDouble(name, fallback);
		}

		public int optInt (String name, int fallback) {
			String localizedName = String.format("%s.%s", name, locale);
			if (json.has(localizedName)) {
				return json.optInt(localizedName, fallback);

			}
			return json.optInt(name, fallback);
		}
		
		public JSONArray optJSONArray(String name) {
			String localizedName = String.format("%s.%s", name, locale);
			if (json.has(localizedName)) {
				return json.optJSONArray(localizedName);

			}
			return json.optJSONArray(name);
		}
		
		/**
		 * Returns null only when neither the suffixed key nor the plain key is present.
		 */
		public LocalizedJson optJSONObject(String name) {
			String localizedName = String.format("%s.%s", name, locale);
			if (json.has(localizedName)) {
				return new LocalizedJson(json.optJSONObject(localizedName), locale);

			} else if (json.has(name)) {
				return new LocalizedJson(json.optJSONObject(name), locale);

			}
			
			return null;
		}
		
		public long optLong(String name, long fallback) {
			String localizedName = String.format("%s.%s", name, locale);
			if (json.has(localizedName)) {
				return json.optLong(localizedName, fallback);

			}
			return json.optLong(name, fallback);
		}
		
		/**
		 * The fallback applies only inside the chosen key. If "name.lang" exists but is unusable,
		 * the plain "name" is not consulted.
		 */
		public String optString(String name, String fallback) {
			String localizedName = String.format("%s.%s", name, locale);
			if (json.has(localizedName)) {
				return json.optString(localizedName, fallback);

			}
			return json.optString(name, fallback);
		}
	}

	/**
	 * Work list for one run. list holds files to verify or fetch, listDelete holds files to
	 * remove, and downloadCnt counts elements finished by skip, match or download. Progress and
	 * completion are measured against list.size().
	 */
	public final class DownloadList {
		public int downloadCnt = 0;
		public ArrayList<DownloadElement> list;
		public ArrayList<String> listDelete;
		public HashSet<String> urlAndLocalPathSet;
		
		public DownloadList() {
			downloadCnt = 0;
			list = new ArrayList<DownloadElement>();
			listDelete = new ArrayList<String>();
			urlAndLocalPathSet = new HashSet<String>();
		}
		
		/**
		 * An empty localPath falls back to the URL as the path. url + localPath is the duplicate
		 * key, so a second add of the same pair is ignored. Plain concatenation means url "a" with
		 * path "bc" and url "ab" with path "c" share the key "abc".
		 */
		public void addDownloadElement(String url, String hash, String localPath, Boolean deleteLocalFileIfInvalid) {
			if (TextUtils.isEmpty(localPath)) {
				localPath = url;
			}

			String idUrlAndLocal = url + localPath;

			if (urlAndLocalPathSet.contains(idUrlAndLocal)) {
				return;
				
			}
			
			urlAndLocalPathSet.add(idUrlAndLocal);
			
			DownloadElement element = new DownloadElement();
			element.url = url;
			element.hash = hash;
			element.localPath = localPath;
			element.deleteLocalFileIfInvalid = deleteLocalFileIfInvalid;
			list.add(element);
				
		}
		
		/**
		 * No duplicate check. Deletion happens at StateCheckFileAndDownload, and only for paths
		 * inside the private folder.
		 */
		public void addRemoveElement(String localPath) {
				listDelete.add(localPath);
			}
	}
	
	public final class DownloadElement {
		public String url = "";
		public String hash = "";
		public String localPath = "";
		public Boolean deleteLocalFileIfInvalid = true;
	}
	
	
	/**
	 * Creates the instance on first use and returns the same one afterwards.
	 */
	public static PatchManager inst() {
		if (INSTANCE == null) {
			INSTANCE = new PatchManager();
		}
		
		return INSTANCE;
	}
	
	/**
	 * False when there is no connectivity service or no active network; otherwise the active
	 * network's connected state.
	 */
	final public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connManager =
				(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connManager == null) {
			return false;
		}
		
		NetworkInfo netInfo = connManager.getActiveNetworkInfo();
		if (netInfo == null) {
			return false;
		}
		
		return netInfo.isConnected();
	}
	
	
	/**
	 * Wifi for a Wi-Fi network. Any mobile network with a known subtype is reported as ThreeG
	 * whatever its generation. Everything else, including no active network, is None.
	 */
	public static NetworkMode getNetworkMode(Context context) {
		
		ConnectivityManager connManager =
				(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connManager == null) {
			return NetworkMode.None;
		}
		
		NetworkInfo netInfo = connManager.getActiveNetworkInfo();
		if (netInfo == null) {
			return NetworkMode.None;
			
		}
		int type = netInfo.getType();
		int subType = netInfo.getSubtype();
		
		if (type == ConnectivityManager.TYPE_WIFI) {
			return NetworkMode.Wifi;
		} else if (type == ConnectivityManager.TYPE_MOBILE && subType != TelephonyManager.NETWORK_TYPE_UNKNOWN) {
			return NetworkMode.ThreeG;
		}
		
		return NetworkMode.None;
	}
	
	
	public static enum SplashWindowType {
		ProgressBarType,
		SpinType,
	}
	
	
	/**
	 * States run in declaration order, except that a failure or an outdated app jumps straight to
	 * StateEnd.
	 */
	enum PatchState {
		StateNone, // 시작 전
		StateBegin, // 상태 시작
		StateCheckAirplainMode, // 비행기모드 체크
		StateCheckNetwork, // 인터넷 체크
		StateDownloadVersion, // 버전정보 다운로드
		StateDownloadList, // 버전리스트 다운로드
		StateDiffList, // 버전정보 비교
		StateCheckFileAndDownload, // 로컬 파일 검사 및 다운로드 시작
		StateEnd, // 종료
	}
	
	
	/**
	 * When set, StateDiffList calls it and then stops. The host must call
	 * resumeOnCheckToBeUpdatedFileByGLThread to add the image files and continue to downloading.
	 */
	public static interface GLThreadCheckListener {
		boolean onCheck(String dataLatest, String dataPrev, DownloadList downloadList);
	}
	
	/**
	 * Called before the SDK picks an event. Setting outSkipSSPatcherEvent makes checkEvents return
	 * outCheckEventReturnValueIfSkipped without showing anything.
	 */
	public static interface CustomCheckEventListener {
		public void onCustomCheckEvent(CustomCheckEvent eventData);
	}
	
	public static interface EventPopupClosedListener {
		void onClosed(boolean okClicked);
	}
	
	public static final class CustomCheckEvent {
		public Activity inActivity;
		public ViewGroup inRootLayout;
		public boolean outSkipSSPatcherEvent = false;
		public boolean outCheckEventReturnValueIfSkipped = true;
	}
	
	/**
	 * Called on the main thread with downloadList cleared. Entries it adds are downloaded next;
	 * its return value is not read.
	 */
	public static interface CheckToBeUpdatedListener {
		Boolean onCheck(String dataLatest, String dataPrev, DownloadList downloadList);
	}
	
	/**
	 * In unity mode StateDiffList calls only this listener and dispatches no further state itself.
	 */
	public static interface UnityCheckListener {
		boolean onCheck(String dataLatest, String dataPrev);
	}
	
	/**
	 * Called when no cached version.json text exists, before the version download starts.
	 */
	public static interface FirstTimeListener {
		public void onFirstTime();
	}
	
	public static interface PatchCompleteListener {
		public void onComplete();
	}
	
	public static interface DownloadStatusListener {
		public void onDownloadStatus(int current, int max);
	}
	
	public void setUnityMode(boolean enable) {
		this.unityMode = enable;
	}
	
	public void setKidsForFamilyMode(boolean enabled) {
		kidsForFamilyMode = enabled;
	}

	public boolean isKidsForFamilyMode() {
		return kidsForFamilyMode;
	}
	
	public void setOnCheckToBeUpdatedFileUnityListener(UnityCheckListener listener)
	{
		unityCheckListener = listener;
	}
	
	public void setOnCheckToBeUpdatedFileByGLThreadListener(GLThreadCheckListener listener) {
		glThreadCheckListener = listener;
	}
	
	public void setOnCustomCheckEventListener(CustomCheckEventListener listener) {
		customCheckEventListener = listener;
	}
	
	public void setOnEventPopupClosedListener(EventPopupClosedListener listener) {
		eventPopupClosedListener = listener;
	}
	public void setOnCheckToBeUpdatedFileListener(CheckToBeUpdatedListener listener) {
		checkToBeUpdatedListener = listener;
	}
	
	public void setOnFirstTimeAppInstallListener(FirstTimeListener listener) {
		firstTimeListener = listener;
	}
	
	public void setOnPatchCompleteListener(PatchCompleteListener listener) {
		patchCompleteListener = listener;
	}
	
	public void setOnDownloadStatusListener(DownloadStatusListener listener) {
		downloadStatusListener = listener;
	}
	
	public void setProcessDefaultOnPatchComplete(boolean enabled) {
		this.processDefaultOnPatchComplete = enabled;
		
	}
	

	/**
	 * True lets the run complete even when no version config could be downloaded or read from the
	 * cache.
	 */
	public void setStartableWithoutVersionInfo(boolean enabled) {
		startableWithoutVersionInfo = enabled;
		
	}
	
	/**
	 * Affects only the check of the local list file. Files in downloadList are always compared by
	 * MD5.
	 */
	public void setChecksumEnabled(Boolean enabled) {
		checksumEnabled = enabled;
		
	}
	

	
	/**
	 * Must be called before anything else: preferences, the event database, the version parse and
	 * the dialogs all use this application.
	 */
	public void setApplication(Application application) {
		this.application = application;
		AppContext.initialize(application);
		eventDatabase = new EventDbHelper(application);
	}
	
	public void setBoostDownloadMode(boolean enabled) {
		boostDownloadMode = enabled;
		
	}
	
	public void setSplashWindowType(SplashWindowType type) {
		splashWindowType = type;
		
	}
	
	public void setParentActivity(Activity activity) {
		parentActivity = activity;
	}
	
	public void setShowSplashWindow(Boolean show) {
		showSplashWindow = show;
	}
	
	public void setConfig(String cmsId, String storeId) 
	{
		setConfigWithVariant(cmsId, storeId, null);
	}
	
	/**
	 * Stores the ids, sets up web logging and derives appVersion from the package versionName,
	 * then picks the version URL from the activation state. It needs setApplication first, because
	 * it reads the package info.
	 */
	public void setConfigWithVariant(String cmsId, String storeId, String variant) {
		
		SsLogger.d(TAG, String.format("CMSID:%s", cmsId));
		this.cmsId = cmsId;
		this.storeId = storeId;
		
		WebLog.inst().setDefaultInfo(application, this.cmsId, this.storeId, variant);
		
		String versionStr = "0.0";
		try {
			PackageManager pm = application.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(application.getPackageName(), 0);
			versionStr = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			SsLogger.e(TAG, e.getMessage());
		}
		
		try {
			appVersion = Double.valueOf(versionStr);
		} catch(NumberFormatException e) {
			appVersion = 0f;
		}
		// A versionName with more than one dot fails Double.valueOf. The fallback keeps the first
		// part and joins the rest without dots: "1.2.3" finds dots at 1 and 3 and becomes 1.23. A
		// name with a single comma, such as "1,5", becomes "1.5" with one dot, so first equals
		// last and the value stays 0.
		if (appVersion == 0f) {
			try {
				String tempVersionStr = versionStr.replace(",", ".");
				int first = tempVersionStr.indexOf(".");
				int last = tempVersionStr.lastIndexOf(".");
				if (0 < first && 0 < last && first != last) {
					String tempVersionStr2 = tempVersionStr.substring(first).replace(".", "");
					appVersion = Double.valueOf(tempVersionStr.substring(0, first) + "." + tempVersionStr2);
				}
			} catch (Exception e) {
				
			}
		}
		
		// The file name is cmsId and the variant joined by an underscore; "unknown" stands in when
		// no variant was set.
		if (!ActivationCache.isActivated(application)) {
			versionUrl = String.format("https://fs.version-host.example/app/version/%s_%s", cmsId, WebLog.inst().getVariant("unknown"));
		} else {
			versionUrl = String.format("https://app.service.test-host.example/version/%s_%s", cmsId, WebLog.inst().getVariant("unknown"));
		}
	}
	
	
	public void setVersionUrl(String url) {
		versionUrl = url;
	}
	

	public String getVersionUrl() {
		return versionUrl;
	}
	
	public DownloadList getDownloadList() {
		return downloadList;
	}
	
	
	/**
	 * Starts or restarts a run; the retry button in StateEnd calls it again. It resets the popup
	 * flag and the download list, loads or stores the first launch time, then posts StateBegin.
	 */
	public void startPatch() {
		if (application == null) {
			SsLogger.d(TAG, "application not set");
			return;
		}
		
		if (versionUrl == null) {
			SsLogger.d(TAG, "url not set");
			return;
		}
		
	
		if (ActivationCache.isActivated(application)) {
			Toast.makeText(application, "TestMode Activated", Toast.LENGTH_SHORT).show();
		}

		popupShown = false;
		
		// A fresh list, so entries from an earlier run cannot be downloaded again.
		downloadList = new DownloadList();
		
		startTimeMillis = System.currentTimeMillis();

		{
			SharedPreferences preferences = getPreferences();

			if (!preferences.contains(KEY_FIRST_LAUNCHED_TIME_MILLIS)) {
				this.firstLaunchedTimeMillis = System.currentTimeMillis();

				if (preferences.contains("flag_skipped_first_check_event")) {
					// 최초 이벤트 체크를 건너뛴 기록이 있으면 24시간 전에 실행된 것으로 간주한다.
					this.firstLaunchedTimeMillis -= 24 * 60 * 60 * 1000;
				}

				SharedPreferences.Editor editor = preferences.edit();
				editor.putLong(KEY_FIRST_LAUNCHED_TIME_MILLIS, this.firstLaunchedTimeMillis);
				editor.apply();

			} else {
				this.firstLaunchedTimeMillis = preferences.getLong(KEY_FIRST_LAUNCHED_TIME_MILLIS, System.currentTimeMillis());
			}
		}

		commandDispatcher(PatchState.StateBegin);
		
		
	}
	

	/**
	 * Reads the condition object of an event JSON and checks the country against it. A
	 * restricted_country match rejects first. An allowed_country array must then contain the
	 * country, and an empty array rejects every country. With no condition, or neither array, the
	 * country is accepted. With restricted ["kr"], device country "KR" is rejected because entries
	 * are upper-cased.
	 */
	private static boolean isAllowedCountry(LocalizedJson conditionJson, String countryCode) throws JSONException {
		LocalizedJson element = conditionJson.optJSONObject(PopupEvent.FieldCondition);
	
		if (element != null) {
			JSONArray elementArray = element.optJSONArray(PopupEvent.FieldCondition_RestrictedCountry);
			if (elementArray != null && elementArray.length() != 0) {
				List<String> countryList = new ArrayList<String>();
				for (int i = 0; i < elementArray.length(); i++) {
					countryList.add(elementArray.getString(i).toUpperCase(Locale.US));
				}
				if (countryList.contains(countryCode)) {
					return false;
				}
			}
	
			elementArray = element.optJSONArray(PopupEvent.FieldCondition_AllowedCountry);
			if (elementArray != null) {
				if (elementArray.length() == 0) {
					return false;
				}
	
				List<String> countryList = new ArrayList<>();
				for (int i = 0; i < elementArray.length(); i++) {
					countryList.add(elementArray.getString(i).toUpperCase(Locale.US));
				}
	
				return countryList.contains(countryCode);
			}
		}
	
		return true;
	}

	/**
	 * Callers close the returned database after each query or write.
	 */
	final SQLiteDatabase getDatabase(boolean readable) {
		if (readable) {
			return eventDatabase.getReadableDatabase();
		}
		return eventDatabase.getWritableDatabase();
	}

	/**
	 * Deletes every history row, so every event is next treated as never shown.
	 */
	public void resetEventHistory() {
		if (eventDatabase == null) {
			return;
		}
		SQLiteDatabase db = eventDatabase.getWritableDatabase();
		db.delete(EventDbHelper.getTableName(), null, null);
		db.close();
	}


	/**
	 * Path of the list file accepted last, kept so that a changed path can supply prevListConfig.
	 */
	private String getLatestListDataFile() {
		return getPreferences().getString(KEY_LATEST_LIST_DATA_FILE, "");
	}

	private void setLatestListDataFile(String latestListDataPath) {
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putString(KEY_LATEST_LIST_DATA_FILE, latestListDataPath);
		editor.apply();
	}


	private SharedPreferences getPreferences() {
		return application.getSharedPreferences(TAG, Context.MODE_PRIVATE);

	}

	/**
	 * Posts the work of the given state to the main looper; each step dispatches the next one
	 * itself. Download callbacks re-enter through this method, so all state work stays serialized
	 * on the main thread.
	 */
	public void commandDispatcher(PatchState state)
	{
		switch (state) {
		case StateBegin: 
			// The splash dialog needs parentActivity. The horizontal style starts at 0 of 1 until
			// updateProgress sets the real file count.
			mainHandler.post(new Runnable()
			{
				public void run()
				{
					if (showSplashWindow)
					{
						if (splashWindowType == SplashWindowType.SpinType)
						{
							progressDialog = new ProgressDialog(parentActivity);
							progressDialog.setMessage(application.getString(R.string.sspatcher_check_update));
						}
						else if (splashWindowType == SplashWindowType.ProgressBarType)
						{
							progressDialog = new ProgressDialog(parentActivity);
							progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
							progressDialog.setMax(1);
							progressDialog.setProgress(0);
							progressDialog.setMessage(application.getString(R.string.sspatcher_check_update));
						}
						progressDialog.setCanceledOnTouchOutside(false);
						progressDialog.show();
					}
					commandDispatcher(PatchState.StateCheckAirplainMode);
				}
			});
			break;
		case StateCheckAirplainMode:
			// Passes straight through to the network check.
			mainHandler.post(new Runnable()
			{
				public void run()
				{
					commandDispatcher(PatchState.StateCheckNetwork);
				}
			});
			break;
		case StateCheckNetwork:
			mainHandler.post(new Runnable() {
				
				@Override
				public void run()
				{
					// With no network the run ends, and StateEnd falls back to the cached
					// version.json.
					if (!isNetworkAvailable()) {
						commandDispatcher(PatchState.StateEnd);
					}
					else {
						commandDispatcher(PatchState.StateDownloadVersion);
					}
				}
			});
			
			break;
		case StateDownloadVersion:
			mainHandler.post(new Runnable() {
				public void run()
				{
					// The cached config is loaded first, so a parse failure of the download can
					// still leave a usable config. Empty cached text is treated as a first
					// install.
					File file = SsFileHelper.getPrivateLocalFile(VERSION_FILE_NAME);
					String jsonStr = SsFileHelper.readTextFromFile(file);
					
					if (!TextUtils.isEmpty(jsonStr))
					{
						versionConfig = parseVersionConfig(jsonStr);
					}
					else
					{
						//최초 설치.
						if (firstTimeListener != null)
							firstTimeListener.onFirstTime();
						versionConfig = null;
					}
					
					final DownloadTask downloadTask = new DownloadTask(versionUrl);
					SsLogger.d(TAG, String.format("StateDownLoadVersion:%s", versionUrl));

					downloadTask.setOnDownloadCompleteListener(new DownloadTask.DownloadCompleteListener()
					{
						@Override
						public void onComplete(int responseCode, Boolean success, Boolean canceled)
						{
							// A failed or canceled download clears versionConfig, and StateEnd
							// then reparses the cached file.
							if (canceled || !success)
							{
								versionConfig = null;
								commandDispatcher(PatchState.StateEnd);
								return;
							}
							
							if (success && responseCode == HttpURLConnection.HTTP_OK)
							{
								String versionText = downloadTask.getHttpText();
								VersionConfig parsedVersionConfig = parseVersionConfig(versionText);
								
								
								// An unparsable download keeps the cached config from above and
								// ends the run without overwriting the cache.
								if (parsedVersionConfig == null)
								{
									commandDispatcher(PatchState.StateEnd);
									return;
								}
								versionConfig = parsedVersionConfig;
								
								// Only text that parsed is written to the cache.
								SsFileHelper.writeTextToFile(SsFileHelper.getPrivateLocalFile(VERSION_FILE_NAME), versionText);
								
								// Versions are compared as thousandths cut to int: app 1.2 gives
								// 1200 and server 1.25 gives 1250. 1200 < 1250 means the app is
								// older, and a fourth decimal place is ignored.
								int nowAppVersion = (int)(appVersion * 1000f);
								int newAppInfoVer = (int)(parsedVersionConfig.appInfoVer * 1000f);
								// An older app skips the list step; StateEnd then shows the update
								// dialog through processDefaultOnPatchComplete.
								if (nowAppVersion < newAppInfoVer)
								{
									//업데이트 필요.
									commandDispatcher(PatchState.StateEnd);
									SsLogger.d(TAG, String.format("StateDownLoadVersion:%s", "22222"));

									return;
								}
								else
								{
									SsLogger.d(TAG, String.format("StateDownLoadVersion:%d/%d", nowAppVersion, newAppInfoVer));

								}
								commandDispatcher(PatchState.StateDownloadList);
							}
							
						}
						
					});
					
					downloadTask.execute(NetworkThreadExecutor.inst(), new Long[0]);
					
				}
			});
			break;
		case StateDownloadList:
			mainHandler.post(new Runnable(){
				public void run() {
					// The local list is valid when its file exists and its MD5 matches the config
					// hash, or when checksums are disabled.
					Boolean localListValid = false;
					
					SsLogger.d(TAG, "StateDownloadList");
					
					if (versionConfig==null)
						return;
					

					String downloadPath = versionConfig.listDataLocalPath;
					String correctChecksum = versionConfig.listDataHash.trim().toLowerCase(Locale.US);
					
					File file = SsFileHelper.getPrivateLocalFile(downloadPath);

					// 로컬 리스트 파일이 있고 체크섬이 맞으면 다운로드 없이 사용한다.
					if (file.exists())
					{
						if ( !checksumEnabled ) {
							localListValid = true;
						}
						else{
							String checkSum = SsFileHelper.getMD5(file);
							localListValid = correctChecksum.equalsIgnoreCase(checkSum);
						}
					}

					Boolean localListParsed = false;
					ListConfig localListConfig = new ListConfig();
					if (localListValid == true) {
						// A null argument makes it read the file at
						// versionConfig.listDataLocalPath and strip a leading BOM.
						String jsonStr = readListDataFromFile(null);
						if (!TextUtils.isEmpty(jsonStr))
						{
							try {
								JSONObject json = new JSONObject(jsonStr);
								localListConfig.data = json.optString(ListConfig.FieldData, "");
								localListParsed = true;
							} catch (JSONException e) {
								SsLogger.d(TAG, e.toString());
							}
						}
					}

					// Both start as the local config, possibly with empty data, so they are
					// non-null when the check listeners run.
					prevListConfig = localListConfig;
					latestListConfig = localListConfig;
					
					// A valid local list means no download. If the path recorded last differs, for
					// example "list_1.json" while the config now names "list_2.json", the older
					// file's data becomes prevListConfig.
					if (localListValid && localListParsed) {
						// 마지막으로 받은 리스트 파일이 현재 경로와 다르면 이전 리스트로 사용한다.
						String latestListDataFile = getLatestListDataFile();

						if (latestListDataFile.length() > 0 && latestListDataFile.equalsIgnoreCase(versionConfig.listDataLocalPath) == false) {
							
							ListConfig tempListData = new ListConfig();
							String tempData = readListDataFromLocalFile(latestListDataFile);
							
							if (!TextUtils.isEmpty(tempData)) {
								try {
									JSONObject json = new JSONObject(tempData);
									tempListData.data = json.optString(ListConfig.FieldData, "");
									prevListConfig = tempListData;

								} catch (JSONException e) {
									SsLogger.d(TAG, e.toString());

								}
							}								
						}

						setLatestListDataFile(versionConfig.listDataLocalPath);
						SsLogger.d(TAG, String.format("StateDownloadList:%s", "22222"));
					}
					else if (!TextUtils.isEmpty(versionConfig.listDataUrl))
					{
						final DownloadTask downloadTask = new DownloadTask(versionConfig.listDataUrl);
						downloadTask.setRetryCount(3);
						downloadTask.setOnDownloadCompleteListener(new DownloadTask.DownloadCompleteListener()
						{
							@Override
							public void onComplete(int responseCode, Boolean success, Boolean canceled)
							{
								if (canceled || !success)
								{
									//에러
									commandDispatcher(PatchState.StateEnd);
									return;
								}
								
								if (success && responseCode == HttpURLConnection.HTTP_OK)
								{
									ListConfig listData = new ListConfig();
									// The downloaded bytes are decoded and a leading BOM is
									// stripped; this stripped text is what gets written to disk
									// below.
									String tempData = readListDataFromFile(downloadTask.getHttpByte());
									boolean failed = false;
									try {
										JSONObject json = new JSONObject(tempData);					
										listData.data = json.optString(ListConfig.FieldData, "");
									} catch (JSONException e) {
										failed = true;
										SsLogger.d(TAG, e.toString());
									}
									
									if (failed) {
										Log.d(TAG, "Update files are not found.");
										commandDispatcher(PatchState.StateEnd);
										return;
									}
									
									// Empty data ends the run. latestListConfig still holds the
									// local copy with empty data, so StateEnd shows the failure
									// dialog unless startableWithoutVersionInfo is set.
									if (listData.data.isEmpty()) {
										commandDispatcher(PatchState.StateEnd);
										return;
									}
									
									setLatestListDataFile(versionConfig.listDataLocalPath);

									
									latestListConfig = listData;
									
									SsFileHelper.writeTextToFile(SsFileHelper.getPrivateLocalFile(versionConfig.listDataLocalPath), tempData);
									commandDispatcher(PatchState.StateDiffList);
								}
								
							}
						});
						

						downloadTask.execute(NetworkThreadExecutor.inst(), new Long[0]);
						// Returning here means StateDiffList comes only from the download
						// callback.
						return;
					}

					// Reached when the local list was used, or when the config has no list URL.
					commandDispatcher(PatchState.StateDiffList);
				}
			});
			break;
		case StateDiffList:
			mainHandler.post(new Runnable() {
				public void run(){
					SsLogger.d(TAG, "StateDiffList");
					// Reset on every pass, so only entries added by this pass's listener and the
					// image loop are processed.
					downloadList.downloadCnt = 0;
					downloadList.list.clear();
					downloadList.listDelete.clear();
					
					if (unityMode) {
						// 유니티로직
						SsLogger.d(TAG, "StateDiffList:Unity");
						if (unityCheckListener != null) {
							if (progressDialog != null && splashWindowType == SplashWindowType.ProgressBarType) {
								progressDialog.setProgress(1);
							}
							unityCheckListener.onCheck(latestListConfig.data, prevListConfig.data);
						}
					}
					else {
						SsLogger.d(TAG, "StateDiffList:NoneUnity");
						if (glThreadCheckListener != null) {
							if (progressDialog != null && splashWindowType == SplashWindowType.ProgressBarType)
								progressDialog.setProgress(1);
							glThreadCheckListener.onCheck(latestListConfig.data, prevListConfig.data, downloadList);
							
						} else {
							// The listener runs synchronously and fills downloadList. Popup image
							// files are added after it, and the dispatch below follows
							// immediately.
							if (checkToBeUpdatedListener != null &&
									latestListConfig != null && 
									prevListConfig != null
									) {
								SsLogger.d(TAG, "mLatestListConfig != null && mPrevListConfig != null");
								if (progressDialog != null && splashWindowType == SplashWindowType.ProgressBarType)
									progressDialog.setProgress(1);
								checkToBeUpdatedListener.onCheck(latestListConfig.data, prevListConfig.data, downloadList);
							}
							
							if (versionConfig != null) {
								if (versionConfig.eventList != null) {
									for (PopupEvent event : versionConfig.eventList) {
										if (event.dialog.type == DialogType.Image) {
											if (event.dialog.imageUrl != null
													&&  event.dialog.imageLocalPath != null
													&& event.dialog.imageChecksum != null) {
												// Image files with a wrong hash are deleted before
												// they are downloaded again.
												downloadList.addDownloadElement(event.dialog.imageUrl, event.dialog.imageChecksum, event.dialog.imageLocalPath, true);
											}
										}
									}
								}
							}
							
							commandDispatcher(PatchState.StateCheckFileAndDownload);
						}
						
					}
					
				};
			});
			
			break;
		case StateCheckFileAndDownload:
			mainHandler.post(new Runnable() {

 				public void run()
				{
					SsLogger.d(TAG, String.format(Locale.US, "download list cnt(%d)",
							downloadList.list.size()));
					
					// Only paths inside the private folder are deleted; others are skipped without
					// logging.
					for( String deleteFilePath : downloadList.listDelete)
					{
						SsLogger.d(TAG, String.format("remove file(%s)",
								deleteFilePath));
						File downloadFile = SsFileHelper.getPrivateLocalFile(deleteFilePath);
						if (isInsidePrivateFolder(downloadFile)) {
							downloadFile.delete();
						}
					}
					
					updateProgress(0, downloadList.list.size());
					if (downloadStatusListener != null)
						downloadStatusListener.onDownloadStatus(0,  downloadList.list.size());
					
					// Boost needs API 14 or later, and then uses a new executor for this run only.
					boolean useBoost = boostDownloadMode && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) ;
					
					
					
					ThreadPoolExecutor executor = useBoost ? new SSThreadExecutor() : NetworkThreadExecutor.inst();
					for(DownloadElement element : downloadList.list)
					{
						Boolean needToDownload = true;
						// A path outside the private folder is counted as done without
						// downloading, so the count can still reach the list size.
						if (!isInsidePrivateFolder(SsFileHelper.getPrivateLocalFile(element.localPath))) {
							SsLogger.d(TAG, String.format("invalid local path(%s)", element.localPath));
							downloadList.downloadCnt ++;
							updateProgress(downloadList.downloadCnt, downloadList.list.size());
							if (downloadStatusListener != null)
								downloadStatusListener.onDownloadStatus(downloadList.downloadCnt, downloadList.list.size());
							continue;
						}
						String checkSum = SsFileHelper.getMD5(SsFileHelper.getPrivateLocalFile(element.localPath));
						
						// An empty checksum sends the element to download.
						if (!TextUtils.isEmpty(checkSum))
						{
							if (checkSum.toLowerCase(Locale.US).equals(element.hash.toLowerCase(Locale.US)))
							{
								needToDownload = false;
	
								SsLogger.d(TAG, String.format("already downloaded(%s,%s,%s)",
										element.url, 
										element.localPath, 
										element.hash));
	
								downloadList.downloadCnt ++;
								updateProgress(downloadList.downloadCnt, downloadList.list.size());
								if (downloadStatusListener != null)
									downloadStatusListener.onDownloadStatus(downloadList.downloadCnt, downloadList.list.size());
							}
							else{
								//기존 파일이 있지만 해시가 다르다면 삭제하고 다시 다운로드 받는다.
								
								if (element.deleteLocalFileIfInvalid) {
									SsLogger.d(TAG, String.format("old file. delete(%s,%s,%s)",
											element.url, 
											element.localPath, 
											element.hash));
									SsFileHelper.getPrivateLocalFile(element.localPath).delete();
								} 
								
								needToDownload = true;
							}
						} else {
							needToDownload = true;
						}
						
						if (needToDownload) {
							final DownloadTask downloadTask = new DownloadTask(element.url);
							
							downloadTask.setOnDownloadCompleteListener(new DownloadTask.DownloadCompleteListener()
							{
	
								@Override
								public void onComplete(int responseCode, Boolean success, Boolean canceled)
								{
	
									SsLogger.d(TAG,"Result: " + responseCode + " " + success + " " + canceled + " " + String.format("download file (%s,%s,%s)", 
											element.url, 
											element.localPath, 
											element.hash));
									// A failed or non-200 download still counts as finished below
									// and leaves the file unchanged.
									if (success && responseCode == HttpURLConnection.HTTP_OK) {
										File downloadFile = SsFileHelper.getPrivateLocalFile(element.localPath);
										SsFileHelper.writeBytesToFile(downloadFile, downloadTask.getHttpByte());
										
										String localfileChecksum = SsFileHelper.getMD5(downloadFile);
										// A downloaded file whose MD5 differs from the expected
										// hash is deleted, so the next run fetches it again.
										if (localfileChecksum == null || !localfileChecksum.equalsIgnoreCase(element.hash)) {
											SsLogger.d(TAG, String.format("download file but old. delete it (%s,%s,%s)",
													element.url, 
													element.localPath, 
													element.hash));
											downloadFile.delete();
										}

									}
									
									downloadList.downloadCnt ++;
									updateProgress(downloadList.downloadCnt, downloadList.list.size());
									if (downloadStatusListener != null)
										downloadStatusListener.onDownloadStatus(downloadList.downloadCnt, downloadList.list.size());
									
									// The completion that brings the count to the list size ends
									// the run and posts the shutdown of the boost executor.
									if (downloadList.downloadCnt >= downloadList.list.size())
									{
										mainHandler.post(new Runnable()
										{

											@Override
											public void run()
											{
											    if(useBoost) {
											        executor.shutdown();
                                                }
											}
											
										});
										
										// 다 받았다.
										SsLogger.d(TAG, "download finish" );
										commandDispatcher(PatchState.StateEnd);
									}
								}
								
							});
							downloadTask.execute(executor, new Long[0]);

						}
					}
					
					// Ends the run when nothing had to be downloaded, including an empty list,
					// where 0 >= 0.
					if (downloadList.downloadCnt >= downloadList.list.size()) {
						SsLogger.d(TAG, "download finish" );
						commandDispatcher(PatchState.StateEnd);
					}
				}
			});
			break;
		case StateEnd:
		{
			mainHandler.post(new Runnable()
			{

				public void run()
				{
					// Falls back to the cached file when the download failed, gave an unparsable
					// result, or was never tried.
					if (versionConfig == null)
					{
						File file = SsFileHelper.getPrivateLocalFile(VERSION_FILE_NAME);
						String jsonStr = SsFileHelper.readTextFromFile(file);
						
						if (!TextUtils.isEmpty(jsonStr))
						{
							versionConfig = parseVersionConfig(jsonStr);
						}
					}
					

					// Loads list data from the file the config names when the list step never set
					// it, as after a run with no network.
					if (versionConfig != null && latestListConfig == null)
					{
						latestListConfig = new ListConfig();
						String tempData = SsFileHelper.readTextFromFile(SsFileHelper.getPrivateLocalFile(versionConfig.listDataLocalPath));
						if (!TextUtils.isEmpty(tempData)) {
							try {
								JSONObject json = new JSONObject(tempData);
								latestListConfig.data = json.optString(ListConfig.FieldData, "");
							} catch (JSONException e) {
								SsLogger.d(TAG, e.toString());
								
							}
						}
					}
					
					// Dismissal is wrapped in a try because the activity that owns the dialog may
					// already be gone.
					if (progressDialog != null)
					{
						try {
							progressDialog.dismiss();
						} catch( Exception e ) {
							SsLogger.e(TAG, "", e);
						}
						progressDialog = null;
					}
					
					// Without startableWithoutVersionInfo, a missing config, or a list URL with no
					// list data, leads to retry or exit; an app older than the server's skips the
					// list and is left to the update check. Retry restarts from startPatch. Exit or
					// cancel kills the process. When startable and there is no config, the patch
					// completes without the default handling.
					if (!startableWithoutVersionInfo && (versionConfig == null||(TextUtils.isEmpty(versionConfig.listDataUrl) == false&& TextUtils.isEmpty(latestListConfig.data)
							&& (int)(appVersion * 1000f) >= (int)(versionConfig.appInfoVer * 1000f))))
					{
						AlertDialog.Builder alertDlg = new AlertDialog.Builder(parentActivity);
						alertDlg.setMessage(R.string.sspatcher_fatal_failed_to_connect_to_server);
						alertDlg.setTitle(R.string.sspatcher_fatal_dlg_title);
						alertDlg.setPositiveButton(R.string.sspatcher_dlg_retry, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								startPatch();
							}
						});
						alertDlg.setNegativeButton(R.string.sspatcher_dlg_exit,new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								requestKillProcess(parentActivity);
								return;
							}
						});
						alertDlg.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							
							@Override
							public void onCancel(DialogInterface dialog)
							{
								requestKillProcess(parentActivity);
								
							}
							
						});
						// Logged once per time the fatal dialog is shown.
						WebLog.inst().addEventLog("patcher_error", "msg", "first_connection_failed");
						alertDlg.show();
					}
					else
					{
						
						// Logs the app start with the paid flag, sends the UBID and sets the
						// action-log batch size.
						if (versionConfig != null)
						{
							boolean isPayUser = AppProperties.isPaidUser(application) ;
							WebLog.inst().addEventLog("start_app", "pu", isPayUser ? "y" : "n");
							WebLog.inst().sendUBID();
							WebLog.inst().setActionLogCntPerOnce(1);
							
							boolean canComplete = true;
							// processDefaultOnPatchComplete returns false only for a mandatory
							// update, and then the completion listener is not called.
							if (processDefaultOnPatchComplete)
							{
								canComplete = processDefaultOnPatchComplete(parentActivity);
							}
							if (patchCompleteListener != null && canComplete)
								patchCompleteListener.onComplete();
						
						}
						else if (patchCompleteListener != null)
							patchCompleteListener.onComplete();
						
					}
					
				}
				
			});
			break;
		}
		}
		// Reached as soon as the runnable is posted, before it runs.
		currentState = state;
	}
	
	public String readListDataFromFile(byte[] bytes) {
		String data = null;
		if (bytes != null) {
			data = new String(bytes);
			
		} else {
			data = readListDataFromLocalFile(versionConfig.listDataLocalPath);
		}
		
		// UTF-8 BOM 제거
		if (!TextUtils.isEmpty(data) && data.charAt(0) == '\ufeff') {
			data = data.substring(1);
		}
		
		return data;
	}



	/**
	 * fileName is resolved through SsFileHelper.getPrivateLocalFile; this method does not check
	 * whether the result stays in the private folder.
	 */
	public String readListDataFromLocalFile(String fileName) {
		return SsFileHelper.readTextFromFile(SsFileHelper.getPrivateLocalFile(fileName));
	}


	/**
	 * Returns null when the image file is absent or cannot be decoded.
	 */
	public ImagePopupView createImagePopupView(final PopupEvent event) {
		File imageFile = SsFileHelper.getPrivateLocalFile(event.dialog.imageLocalPath);
		Bitmap imageBitmap = null;
		
		if (!imageFile.exists()) {
			return null;
		}
		
		// Decoding is wrapped in Throwable because BitmapFactory can raise OutOfMemoryError on a
		// large image.
		try {
			imageBitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
		} catch (Throwable t) {
			SsLogger.e(TAG, "", t);
			
			return null;
		}
		if (imageBitmap == null) {
			return null;
		}
		
		return new ImagePopupView(parentActivity, imageBitmap);
	}
	
	/**
	 * Only the progress-bar style shows counts. Each call also switches the message to the
	 * updating-now text.
	 */
	private void updateProgress(int value, int max) {
		if (progressDialog == null) {
			return;
		}

		if (splashWindowType == SplashWindowType.ProgressBarType) {
			progressDialog.setMessage(application.getString(R.string.sspatcher_patcher_updating_now));
			progressDialog.setMax(max);
			progressDialog.setProgress(value);
		}
	}
	
	/**
	 * Moves parentActivity's task to the back, finishes the activity and clears the field, then
	 * kills this process.
	 */
	public void requestKillProcess(Context ctx)
	{

		if(parentActivity!=null)
		{
			parentActivity.moveTaskToBack(true);
			parentActivity.finish();
			parentActivity = null;
		}
		
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	/**
	 * Shows an update dialog when the server version is newer. The update is mandatory when
	 * forceUpdate is set, or when a list URL exists but latestListConfig is null; otherwise it is
	 * optional. For app 1.0 (1000) against server 1.1 (1100) with force_update 1, the mandatory
	 * dialog appears. It returns false only in that case.
	 */
	public boolean processDefaultOnPatchComplete(final Activity activity) {
		if (versionConfig != null) {
			double nowAppVersion = 0f;
			String nowAppVersionStr = "0.0";
			
			try {
				PackageManager pm = application.getPackageManager();
				PackageInfo pi = pm.getPackageInfo(application.getPackageName(), 0);
				nowAppVersionStr = pi.versionName;
				
			} catch(Exception e) {
				
			}
			try {
				nowAppVersion = Double.valueOf(nowAppVersionStr);
			} catch(NumberFormatException e) {
				// A name with more than one dot takes setConfigWithVariant's fallback value.
				nowAppVersion = appVersion;
			}
			
			int nowAppVersionInt =(int) (nowAppVersion * 1000f);
			int newAppInfoVer = (int)(versionConfig.appInfoVer * 1000f);
			
			// Both branches need the app to be older. Force, or a missing list config, picks the
			// mandatory dialog.
			if (nowAppVersionInt < newAppInfoVer &&
					(versionConfig.appInfoForceUpdate || 
							(TextUtils.isEmpty(versionConfig.listDataUrl) == false && latestListConfig == null)))
			{
				
				// 업데이트가 반드시 필요하면 안내 후 다이얼로그가 닫힐 때 프로세스를 종료한다.
				Dialog dlg = new AlertDialog.Builder(activity)
				.setTitle(R.string.sspatcher_notice_dlg_title)
				.setMessage(versionConfig.appInfoNotice)
				.setPositiveButton(R.string.sspatcher_dlg_update,new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						WebLog.inst().addEventLog("patcher_update", "button", "ok");
						moveToAppStore();
					}
				})
				.setCancelable(true)
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						WebLog.inst().addEventLog("patcher_update", "button", "cancel");
					}
				})
				.create();
				
				// Dismissal follows every way out, including after the update button opens the
				// store, so the process always ends once this dialog closes.
				dlg.setOnDismissListener(new DialogInterface.OnDismissListener()
				{
					
					@Override
					public void onDismiss(DialogInterface dialog)
					{
						requestKillProcess(activity);
						
					}
				});
				
				dlg.show();
				popupShown = true;
				// False stops StateEnd from calling the completion listener.
				return false;
			}
			else{
				// An optional update offers update and cancel, and the run still completes behind
				// the dialog.
				if (nowAppVersionInt < newAppInfoVer &&
						versionConfig.appInfoForceUpdate == false)
				{
					new AlertDialog.Builder(activity)
					.setTitle(R.string.sspatcher_notice_dlg_title)
					.setMessage(versionConfig.appInfoNotice)
					.setPositiveButton(R.string.sspatcher_dlg_update,new DialogInterface.OnClickListener()
					{
						
						public void onClick(DialogInterface dialog, int which)
						{
							WebLog.inst().addEventLog("patcher_update", "button", "ok");
							moveToAppStore();
						}
					})
					.setNegativeButton(R.string.sspatcher_dlg_cancel, new DialogInterface.OnClickListener()
					{
						
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							WebLog.inst().addEventLog("patcher_update", "button", "cancel");
							return;
						}
					})
					.setCancelable(true)
					.show();
					
					popupShown = false;
					return true;
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Picks the market from cmsId and opens the app's store page. If no market matches or the
	 * launch fails, an unsupported-update event is logged.
	 */
	public void moveToAppStore() {
		String packageName = application.getPackageName();
				
		int market = SsMarket.findMarketFromCMSID(cmsId);
		boolean success = false;
		
		// NONE means none was found. Naver, Google Play, Samsung and Amazon are launched with the
		// package name and all others with storeId.
		if( market != SsMarket.NONE ) {
			switch( market ) {
			case SsMarket.MARKET_NAVER:
			case SsMarket.MARKET_GOOGLEPLAY:
			case SsMarket.MARKET_SAMSUNG:
			case SsMarket.MARKET_AMAZON:
				{
					success = SsMarket.launchMarket(application, market, packageName, true
						, false
						);
				}
				break;
			default:
				{
					success = SsMarket.launchMarket(application, market, storeId, true
						, false
						);
				}
				break;
			}
		} else {
			success = false;
			Log.e(TAG, "moveToAppStore findMarketFromCMSID return NONE");
		}
		if (!success) {
			WebLog.inst().addEventLog("patcher_error", "msg", "update_method_unsupported");
		}
	}

	/**
	 * Returns the latest list config; it may be null before a run or have empty data.
	 */
	public ListConfig getListConfig() {
		return this.latestListConfig;
	}
	
	public VersionConfig getVersionConfig() {
		return this.versionConfig;
	}
	
	public boolean isNetworkAvailable() {
		return isNetworkAvailable(application);
	}
	
	public NetworkMode getNetworkMode() {
		return getNetworkMode(application);
	}
	
	/**
	 * @return the popupShown
	 */
	public boolean isShownPopup() {
		return popupShown;
	}

	/**
	 * Builds, but does not show, the alert for an event; the caller shows it and records exposure.
	 * The OK button is added only when okBtn text exists. Close and back-cancel both log a close
	 * and report okClicked false.
	 */
	public Dialog createTextPopupDialog(final PopupEvent event) {
		final String url = event.url;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
		
		builder.setMessage(event.dialog.message);
		builder.setTitle(event.dialog.title);
		if (!TextUtils.isEmpty(event.dialog.okBtn)) {
			builder.setPositiveButton(event.dialog.okBtn, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					event.onClickOk();
					if (eventPopupClosedListener != null) {
						eventPopupClosedListener.onClosed(true);
					}

					// The referrer is added only to market details URLs, as addReferrerToUrl
					// shows.
					String targetUrl = addReferrerToUrl(application, url, event);
					
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl));
					// FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
					// application context, not from an activity.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK );
					application.startActivity(intent);
				}
			});
		}

		if (!TextUtils.isEmpty(event.dialog.closeBtn))
		{
			builder.setNegativeButton(event.dialog.closeBtn, new DialogInterface.OnClickListener()
			{

				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					SsLogger.d(TAG, "close");
					event.onClose();
					
					if (eventPopupClosedListener != null) {
						eventPopupClosedListener.onClosed(false);
					}
				}

			});
		}
		
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dlg)
			{
				SsLogger.d(TAG, "cancel");
				event.onClose();
				
				if (eventPopupClosedListener != null) {
					eventPopupClosedListener.onClosed(false);
				}
			}
		});
		return builder.create();
	}
	
	/**
	 * Restores focus to the view saved in the overlay's tag, then removes the overlay from its
	 * real parent, or from rootLayout when it has none. The field is cleared even when no overlay
	 * was showing.
	 */
	public void hideEventDialog(ViewGroup rootLayout) {
		if (eventPopupLayout != null) {
			Object restoreFocusTarget = eventPopupLayout.getTag();
			if (restoreFocusTarget != null && restoreFocusTarget instanceof View) {
				try {
					((View)restoreFocusTarget).requestFocus();
				} catch (Throwable e) {
					Log.e(TAG, "", e);
				}
			}
			
			eventPopupLayout.setVisibility(View.GONE);
			eventPopupLayout.removeAllViews();
			
			ViewGroup linkedParent = (ViewGroup) eventPopupLayout.getParent();
			if (linkedParent != null) {
				linkedParent.removeView(eventPopupLayout);
			} else {
				rootLayout.removeView(eventPopupLayout);
			}

		}
		eventPopupLayout = null;
	}
	
	/**
	 * Shows at most one event popup and returns true when it did. It needs a version config with
	 * an event list. Before choosing an event it hides any earlier image overlay and gives the
	 * custom listener a chance to take over. Alert events use a dialog; image events add a
	 * full-screen overlay to the root layout.
	 */
	public boolean checkEventsInternal(ViewGroup inRootLayout, boolean gmMode) {
		if (versionConfig == null) {
			return false;
		}
		
		if (versionConfig.eventList == null) {
			return false;
		}
		
		if (inRootLayout == null) {
			// With no layout given, the activity's window root is used, so parentActivity must be
			// set.
			inRootLayout = (ViewGroup) parentActivity
	                .getWindow().getDecorView().getRootView();
		}

		hideEventDialog(inRootLayout);

		if (customCheckEventListener != null) {
			try {
				CustomCheckEvent customEventData = new CustomCheckEvent();
				customEventData.inActivity = parentActivity;
				customEventData.inRootLayout = inRootLayout;

				customCheckEventListener.onCustomCheckEvent(customEventData);

				if (customEventData.outSkipSSPatcherEvent) {
					return customEventData.outCheckEventReturnValueIfSkipped;
				}

			} catch (Throwable e) {
				// An exception from the listener is logged and the normal event check goes on.
				SsLogger.e(TAG, "", e);

			}
		}

		final PopupEvent event = getEventToShow(gmMode);
		final long currentTime = System.currentTimeMillis();
		
		if (event != null) {
			// isAvailable runs again here with the caller's gmMode before anything is shown; a
			// linked event keeps the gmMode that getEventToShow forced for it.
			if (event.isAvailable(currentTime, gmMode || event instanceof LinkedPopupEvent)) {
				if (event.dialog.type == DialogType.Alert) {
					createTextPopupDialog(event).show();

				} else {
					final ImagePopupView popup = createImagePopupView(event);
					
					// An image not yet downloaded, or not decodable, shows nothing and records no
					// exposure.
					if (popup == null) {
						return false;
					}
					
					final String url = event.url;
					final ViewGroup rootLayout = inRootLayout;
					
					if (event.dialog.imageOk != null) {
						popup.addClickArea(event.dialog.imageOk, new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								event.onClickOk();
								hideEventDialog(rootLayout);
								if (eventPopupClosedListener != null) {
									eventPopupClosedListener.onClosed(true);
								}
								
								String targetUrl = addReferrerToUrl(application, url, event);
								
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl));
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK );
								application.startActivity(intent);
								
							}
						});
					}
					
					if (event.dialog.imageClose != null) {
						popup.addClickArea(event.dialog.imageClose, new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								event.onClose();
								hideEventDialog(rootLayout);
								if (eventPopupClosedListener != null) {
									eventPopupClosedListener.onClosed(false);
								}
							}
							
						});
					}

					// Saved in the overlay's tag so that hideEventDialog can give focus back when
					// the popup closes.
					View restoreFocusTarget = parentActivity.getCurrentFocus();

					eventPopupLayout = new RelativeLayout(parentActivity);
					// A semi-transparent black backdrop fills the root layout behind the centered
					// image.
					eventPopupLayout.setBackgroundColor(Color.argb(175, 0, 0, 0));
					// The cast means the popup must carry RelativeLayout.LayoutParams before it is
					// added here.
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) popup.getLayoutParams();
					params.addRule(RelativeLayout.CENTER_IN_PARENT);
					eventPopupLayout.addView(popup, params);

					inRootLayout.addView(eventPopupLayout, new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT,
							RelativeLayout.LayoutParams.MATCH_PARENT));
					// The overlay takes focus so that its key listener receives the BACK key.
					eventPopupLayout.setFocusableInTouchMode(true);
					eventPopupLayout.setFocusable(true);
					eventPopupLayout.requestFocus();

					eventPopupLayout.setTag(restoreFocusTarget);

					// 뒤쪽 뷰로 터치가 전달되지 않도록 클릭을 소비한다.
					eventPopupLayout.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {

						}
					});

					eventPopupLayout.setOnKeyListener(new View.OnKeyListener() {

						@Override
						public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
							// BACK is consumed on both down and up so the activity never sees it;
							// the popup closes only on ACTION_UP.
							if (keyCode == KeyEvent.KEYCODE_BACK) {
								if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
									event.onClose();
									hideEventDialog(rootLayout);
									if (eventPopupClosedListener != null) {
										eventPopupClosedListener.onClosed(false);
									}
								}

								return true;
							}

							return false;
						}
					});
				}

				// Records exposure after either kind of popup is shown; a LinkedPopupEvent skips
				// the record.
				event.onShow();
				return true;
			}

		}
		return false;
	}
	
	/**
	 * Checks without gmMode, so history and the kids-mode limit apply, and the decor root is used.
	 */
	public boolean checkEvents() {
		return checkEvents(null);
	}
	
	public boolean checkEvents(ViewGroup rootLayout) {
		return checkEventsInternal(rootLayout, false);
	}
	
	/**
	 * Returns the first event in list order whose isAvailable passes. A pending linked event
	 * replaces the whole list and forces gmMode true, which skips the history checks for it. It
	 * needs versionConfig and its eventList to be non-null.
	 */
	public PopupEvent getEventToShow(boolean gmMode) {
		long currentTime = System.currentTimeMillis();

		ArrayList<PopupEvent> eventList = versionConfig.eventList;

		{
			final PopupEvent linkedPopupEvent = getLinkedPopupEvent(currentTime);
			if (linkedPopupEvent != null) {
				eventList = new ArrayList<>(1);
				eventList.add(linkedPopupEvent);
				gmMode = true;
			}
		}

		int N = eventList.size();
		for (int i = 0; i < N; i++) {
			PopupEvent event = eventList.get(i);

			if (event.isAvailable(currentTime, gmMode)) {
				return event;

			}
		}
		
		return null;
	}
	
	/**
	 * True when cached version.json parses and the list file it names has non-empty text.
	 */
	public boolean hasLatestDownloadedVersionConfigAndListData() {
		String jsonStr = SsFileHelper.readTextFromFile(SsFileHelper.getPrivateLocalFile(VERSION_FILE_NAME));
		if (TextUtils.isEmpty(jsonStr)) {
			return false;
		}
		
		VersionConfig parsedVersionConfig = parseVersionConfig(jsonStr);
		if ( parsedVersionConfig != null ) {
			String listData = SsFileHelper.readTextFromFile(SsFileHelper.getPrivateLocalFile(parsedVersionConfig.listDataLocalPath));
			if (TextUtils.isEmpty(listData) == false) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Seeds bundled version and list data on a first run without network; it does nothing when
	 * cached data is already present. versionJsonStr must parse, because its listDataLocalPath
	 * names where listJsonStr is written.
	 */
	public void writeVersionConfigAndListDataForFirstWithoutNetwork(String versionJsonStr, String listJsonStr)
	{
		if ( hasLatestDownloadedVersionConfigAndListData() )
			return;
		
		SsFileHelper.writeTextToFile(SsFileHelper.getPrivateLocalFile(VERSION_FILE_NAME), versionJsonStr);
		VersionConfig parsedVersionConfig = parseVersionConfig(versionJsonStr);
		SsFileHelper.writeTextToFile(SsFileHelper.getPrivateLocalFile(parsedVersionConfig.listDataLocalPath), listJsonStr);
	}

	/**
	 * Continues a run paused by the GL thread listener. The listener must already have filled
	 * downloadList, and versionConfig must be set. Popup images are added before the run moves on
	 * to checking and downloading files.
	 */
	public void resumeOnCheckToBeUpdatedFileByGLThread() {
		if (versionConfig.eventList != null) {
			for (PopupEvent event : versionConfig.eventList) {
				if (event.dialog.type == DialogType.Image
						&& event.dialog.imageUrl != null
						&& event.dialog.imageLocalPath != null
						&& event.dialog.imageChecksum != null) {
					downloadList.addDownloadElement(event.dialog.imageUrl, event.dialog.imageChecksum, event.dialog.imageLocalPath, true);
				}
			}
		}
		commandDispatcher(PatchState.StateCheckFileAndDownload);
	}
	
	
	/**
	 * Fills versionConfig and latestListConfig from the cached files without starting a run.
	 * Unlike StateEnd, it also reloads the list when data is empty, not only when the config is
	 * null.
	 */
	public void loadLastestVerConfigsAndListConfigForSafe()
	{
		if ( versionConfig == null )
		{
			String jsonStr = SsFileHelper.readTextFromFile(SsFileHelper.getPrivateLocalFile(VERSION_FILE_NAME));

			if (!TextUtils.isEmpty(jsonStr))
			{
				versionConfig = parseVersionConfig(jsonStr);
			}
		}
		
		
		if (versionConfig != null && (latestListConfig == null || TextUtils.isEmpty(latestListConfig.data)))
		{	
			latestListConfig = new ListConfig();
			String tempData = SsFileHelper.readTextFromFile(SsFileHelper.getPrivateLocalFile(versionConfig.listDataLocalPath));
			if (!TextUtils.isEmpty(tempData)) {
				try {
					JSONObject json = new JSONObject(tempData);
					latestListConfig.data = json.optString(ListConfig.FieldData, "");
				} catch (JSONException e) {
					SsLogger.d(TAG, e.toString());
					
				}
			}
		}
		
		
	}
}
