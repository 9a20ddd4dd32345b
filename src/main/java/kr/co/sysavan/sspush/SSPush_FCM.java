/*
 * Provides the FCM back end: it fetches the instance token, stores it, and keeps the device's FCM
 * topic subscriptions in line with its timezone, language, country, whether remote push is enabled
 * and paid status. Registering, unregistering and a change of the paid_user property each start
 * fetchInstanceToken. Its callback stores the token, marks the state dirty when the token changed
 * and calls registerToSSPushServer. That method compares the wanted topics with those stored in
 * fcm_registered_topics, subscribes or unsubscribes the difference and updates the stored list
 * after each successful call. When the state is dirty it then calls
 * SubscribeTask.sendToSSPushServer.
 */
package kr.co.sysavan.sspush;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeSet;

import kr.co.sysavan.sspatcher.AppProperties;
import kr.co.sysavan.sspatcher.SsLogger;

public class SSPush_FCM extends Activity implements PushProvider {
	static final String TAG = PushConfig.TAG_PREFIX + "_Google";

	public static final String ACTION_BROADCAST_FCM_TOKEN_CHANGED = "kr.co.sysavan.sspush.intent.TOKEN_CHANGED";
	private static final String PUSH_TYPE = "fcm";


	/**
	 * Refetching the token reruns registerToSSPushServer, which adds or drops ss_paid_user for the
	 * new value.
	 */
	private AppProperties.OnSSAppPropertyChangeListener propertyChangeListener = new AppProperties.OnSSAppPropertyChangeListener() {
		@Override
		public void onChangedSSAppPropertyValue(Context context, String key, String oldValue, String newValue) {
			if ("paid_user".equalsIgnoreCase(key)) {
				fetchInstanceToken(context);
			}
		}
	};

	@Override
	public void initialize_sspush(Context context, PushConfig config) {
		Context appContext = context.getApplicationContext();
		PushConfig.initialize(appContext, SSPush_FCM.class.getName());

		if (!isPlayServicesAvailable(appContext)) {
			SsLogger.error(TAG, "Google Play Service not available");
			return;
		}

		if (PushConfig.isRemotePushNotiEnabled(appContext)) {
			AppProperties.addSSAppPropertyOnChangeListener(propertyChangeListener);

			registerPushService(appContext);
		}
		else {
			unregisterPushService(appContext);
		}
	}

	private static boolean isPlayServicesAvailable(Context context) {
		int errorCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
		return errorCode == ConnectionResult.SUCCESS;
	}

	@Override
	public void registerPushService(Context context) {
		if (isPlayServicesAvailable(context)) {
			fetchInstanceToken(context);
		}
		else {
			Log.i(TAG, "No valid Google Play Services APK found.");
		}
	}

	/**
	 * Also only refetches the token; with remote push disabled, the topic sync that follows leaves
	 * out the ss_appid_ topic and so unsubscribes from it.
	 */
	@Override
	public void unregisterPushService(Context context) {
		if (isPlayServicesAvailable(context)) {
			fetchInstanceToken(context);
		}
		else {
			Log.i(TAG, "No valid Google Play Services APK found.");
		}
	}

	@Override
	public void registerToSSPushServer(Context context) {

		{
			// subscribe to FCM Topic
			Locale locale = Locale.getDefault();
			if (locale == null) {
				locale = context.getResources().getConfiguration().locale;
			}

			// subscribe결과 새로운 토픽은 등록되고, 기존에 있던것에 등록되어있는것은 변동되지 않음.

			TreeSet<String> wantedTopics = new TreeSet<String>();

			// always
			TimeZone tz = TimeZone.getDefault();
			String lang = locale.getLanguage().toLowerCase(Locale.US);
			// Java reports Hebrew and Indonesian with the old codes iw and in, so they are mapped
			// to he and id to match the topic names.
			if ("iw".equals(lang)) {
				lang = "he";
			}
			else if ("in".equals(lang)) {
				lang = "id";
			}
			String coun = locale.getCountry().toUpperCase(Locale.US);

			// Raw offset in whole hours, truncated toward zero and ignoring daylight saving: +5:30
			// gives ss_tz_5 and -3:30 gives ss_tz_-3.
			wantedTopics.add(String.format(Locale.US, "ss_tz_%d", tz.getRawOffset() / 1000 / 3600));
			wantedTopics.add(String.format(Locale.US, "ss_lang_%s", lang));

			String supportedLanguages = "zh,ko,de,ru,ms,es,en,vi,pt,ar,hi,id,ja,th,nl,fr,it,el"; // 실제로 지원되는 언어
			// These checks test substrings of comma-separated lists. A ko_KR locale, for example,
			// yields ss_lang_ko, ss_lang_cjk and ss_country_KR but no ss_lang_etc, ss_country_etc
			// or ss_lang_ko-KR.
			if (!supportedLanguages.contains(lang)) {
				wantedTopics.add("ss_lang_etc");
			}
			// cjk (chinese, korean, japanese)
			if ("zh,ko,ja".contains(lang)) {
				wantedTopics.add("ss_lang_cjk");
			}
			// lang-coun (en, zh, es, pt)
			if ("en,zh,es,pt".contains(lang)) {
				wantedTopics.add(String.format(Locale.US, "ss_lang_%s-%s", lang, coun));
			}
			// for Chinese
			if ("zh".equals(lang)) {
				// Mainland China and Singapore get the Simplified topic, and every other country,
				// including an empty one, gets Traditional.
				if (coun.equals("CN") || coun.equals("SG")) {
					wantedTopics.add("ss_lang_zh-Hans");
				}
				else {
					wantedTopics.add("ss_lang_zh-Hant");
				}
			}
			wantedTopics.add(String.format(Locale.US, "ss_country_%s", coun));
			String supportedCountries = "TW,KR,DE,RU,MY,MX,US,VN,BR,ES,AE,GB,IN,ID,JP,CN,TH,HK,NL,FR,IT,GR";
			if (!supportedCountries.contains(coun)) {
				wantedTopics.add("ss_country_etc");
			}

			if (PushConfig.isRemotePushNotiEnabled(context)) {
				String packageName = context.getPackageName();
				wantedTopics.add("ss_appid_" + packageName);
			}

			if (AppProperties.isPaidUser(context)) {
				wantedTopics.add("ss_paid_user");
			}

			Log.i(TAG, "Topics for FCM : " + TextUtils.join(",", wantedTopics));
			// 이미 등록시킨 토픽들 가져오기
			HashSet<String> alreadyTopics = new HashSet<>(Arrays.asList(PushPrefs.getString(context, "fcm_registered_topics").split(",")));
			alreadyTopics.removeAll(Arrays.asList("", null));
			// 앞으로 unsubscribe해야할 토픽들
			HashSet<String> topicsToUnsub = new HashSet<>(alreadyTopics);
			topicsToUnsub.removeAll(wantedTopics);
			// 앞으로 subscribe해야할 토픽들
			HashSet<String> topicsToSub = new HashSet<>(wantedTopics);
			topicsToSub.removeAll(alreadyTopics);

			// Each callback rereads the stored list, changes one topic and writes it back under
			// this lock, so callbacks from this call do not overwrite each other. A failed call
			// leaves the list unchanged, so the next sync retries that topic.
			final Object lock = new Object();
			for (final String topic : topicsToUnsub) {
				try {
					FirebaseMessaging.getInstance().unsubscribeFromTopic(topic).addOnCompleteListener(new OnCompleteListener<Void>() {
						@Override
						public void onComplete(@NonNull Task<Void> task) {
							if (!task.isSuccessful()) {
								Log.e(TAG, "Unsubscribe Topic failed : " + topic);
							}
							else {
								synchronized (lock) {
									HashSet<String> registeredTopics = new HashSet<>(Arrays.asList(PushPrefs.getString(context, "fcm_registered_topics").split(",")));
									registeredTopics.removeAll(Arrays.asList("", null));
									registeredTopics.remove(topic);
									PushPrefs.setString(context, "fcm_registered_topics", TextUtils.join(",", registeredTopics));
								}
								Log.d(TAG, "Unsubscribe Topic succ: " + topic);
							}
						}
					});
				}
				catch (Exception e) {
					Log.e(TAG, "", e);
				}
			}
			for (final String topic : topicsToSub) {
				try {
					FirebaseMessaging.getInstance().subscribeToTopic(topic).addOnCompleteListener(new OnCompleteListener<Void>() {
						@Override
						public void onComplete(@NonNull Task<Void> task) {
							if (!task.isSuccessful()) {
								Log.e(TAG, "Subscribe Topic failed : " + topic);
							}
							else {
								synchronized (lock) {
									HashSet<String> registeredTopics = new HashSet<>(Arrays.asList(PushPrefs.getString(context, "fcm_registered_topics").split(",")));
									registeredTopics.removeAll(Arrays.asList("", null));
									registeredTopics.add(topic);
									PushPrefs.setString(context, "fcm_registered_topics", TextUtils.join(",", registeredTopics));
								}
								Log.d(TAG, "Subscribe Topic succ: " + topic);
							}
						}
					});
				}
				catch (Exception e) {
					Log.e(TAG, "", e);
				}
			}
		}

		{//for analytics
			setAgreedUserProperty(context);
		}

		// dirty flag for `sendToSSPushServer`
		int cnt = PushPrefs.getInt(context, "register_cnt2", -1) + 1;
		// The counter starts at -1, so the first call stores 0 and sets dirty, and after that
		// every tenth call forces a resend even without a token change.
		PushPrefs.setInt(context, "register_cnt2", cnt);
		if (cnt % 10 == 0) {
			PushPrefs.setBoolean(context, "dirty", true);
		}

		// Sending is skipped unless dirty was set, for example by a changed token in
		// fetchInstanceToken or by the tenth-call counter above.
		if(PushPrefs.getBoolean(context, "dirty", false)) {
			SubscribeTask.sendToSSPushServer(context, PUSH_TYPE, "fcm_device_token");
		}
	}

	private static void setAgreedUserProperty(Context context) {
		String agreed = PushConfig.isRemotePushNotiEnabled(context) ? "true" : "false";

		FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
		firebaseAnalytics.setUserProperty("sspush_agreed", agreed);
	}

	/**
	 * synchronized only covers starting the request; the completion listener runs later and is not
	 * covered by it.
	 */
	private synchronized void fetchInstanceToken(final Context context) {

		FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
			@Override
			public void onComplete(@NonNull Task<InstanceIdResult> task) {
				if (!task.isSuccessful()) {
					Log.w(TAG, "getInstanceId failed", task.getException());
					return;
				}

				InstanceIdResult iid = task.getResult();

				String regid = iid.getToken();

				SsLogger.debug(TAG, "InstanceID(Registration ID=" + regid);

				if (TextUtils.isEmpty(regid)) {
					return;
				}

				// 이전 토큰 말고 새로운 토큰을 발급 받았을 때 dirty = true;
				boolean tokenChanged = PushPrefs.setString(context, "fcm_device_token", regid);
				if (tokenChanged) {
					// change dirty
					PushPrefs.setBoolean(context, "dirty", true);
				}

				registerToSSPushServer(context);

				if (tokenChanged) {
					LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_BROADCAST_FCM_TOKEN_CHANGED));
				}
			}
		});
	}

	/**
	 * Returns the last token that fetchInstanceToken stored.
	 */
	public static String getFCMDeviceToken(Context ctx) {
		return PushPrefs.getString(ctx, "fcm_device_token");
	}
}
