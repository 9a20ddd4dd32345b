/*
 * Receives FCM messages and token refreshes. A message is turned into a PushMessage, either from
 * its notification payload or, with precedence, from an sspush_json data field. That message goes
 * to PushNotifier with all data fields as extras, while a token refresh triggers re-registration
 * on the main thread.
 */
package kr.co.sysavan.sspush;

import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.Random;

import kr.co.sysavan.sspatcher.SsLogger;

public class SSPushService_FCM extends FirebaseMessagingService {

	static final String TAG = PushConfig.TAG_PREFIX + "_Service_Google";

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		Map<String, String> data = remoteMessage.getData();
		RemoteMessage.Notification n = remoteMessage.getNotification();

		PushMessage msg = null;

		if (n != null) {
			msg = PushMessage.create(getApplicationContext(), remoteMessage.getMessageId(), n.getTitle(), n.getBody(), null);
		}

		// When sspush_json is present but fails to parse, msg becomes null and the message is
		// dropped even if a notification payload was present.
		String sspushJson = data.get("sspush_json");
		if (!TextUtils.isEmpty(sspushJson)) {
			msg = new PushMessage();

			Bundle extras = new Bundle();
			extras.putString("msg_id", remoteMessage.getMessageId());
			extras.putString("sspush_json", sspushJson);

			if (!msg.parse(getApplicationContext(), extras)) {

				msg = null;
			}
		}

		Bundle extras = new Bundle();
		for (Map.Entry<String, String> entry : data.entrySet()) {
			extras.putString(entry.getKey(), entry.getValue());
		}

		if (msg != null) {
			// Each message gets a freshly drawn random notification id.
			PushNotifier.handleMessage(getApplicationContext(), msg, new Random().nextInt(), extras, "fcm");
		}
	}

	@Override
	public void onNewToken(String token) {
		SsLogger.debug(TAG, "onNewToken()");
		PushConfig.MAIN_HANDLER.post(new Runnable() {
			@Override
			public final void run() {
				// Only acts when the configured provider is SSPush_FCM, so other back ends ignore
				// FCM token refreshes.
				PushProvider provider = PushConfig.createProvider(PushConfig.getPushType(SSPushService_FCM.this));
				if (provider != null) {
					if (provider.getClass().equals(SSPush_FCM.class)) {
						provider.registerPushService(SSPushService_FCM.this);
					}
				}
			}
		});
	}

}
