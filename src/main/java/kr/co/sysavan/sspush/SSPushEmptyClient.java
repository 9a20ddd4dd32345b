/*
 * Implements SSPushClient with no push behavior: initialization only stores an empty token, and
 * the three registration methods do nothing.
 */
package kr.co.sysavan.sspush;

import android.content.Context;

import g.a.a.i.SSPushClient;
import g.a.a.i.SSPushUtils;
import g.a.a.i.SSPushListener;

public class SSPushEmptyClient implements SSPushClient {
    @Override
    public void initialize_sspush(Context context, SSPushListener listener) {
        // The listener argument is never called, so callers receive no callback from
        // initialization.
        SSPushUtils.setSSPushToken(context.getApplicationContext(), "");
    }

    @Override
    public void registerPushService(Context context) {
    }

    @Override
    public void registerToSSPushServer(Context context) {
    }

    @Override
    public void unregisterPushService(Context context) {
    }
}
