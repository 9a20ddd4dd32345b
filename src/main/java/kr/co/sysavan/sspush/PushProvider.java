/*
 * Contract that each push back end implements to set up, register, unregister and sync with the
 * push server.
 */
package kr.co.sysavan.sspush;

import android.content.Context;

interface PushProvider {

	void initialize_sspush(Context context, PushConfig config);

	void registerPushService(Context context);

	void unregisterPushService(Context context);

	void registerToSSPushServer(Context context);

}
