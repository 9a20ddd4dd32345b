/*
 * Supplies one shared single-thread executor for network work, created lazily under the class
 * lock. shutdown is overridden to only log an error, so this call never stops the pool.
 */
package kr.co.sysavan.sspatcher;

import android.util.Log;

/**
 * Network작업용 쓰레드풀.
 */
public final class NetworkThreadExecutor extends OneThreadExecutor {
    private static NetworkThreadExecutor instance;

    private NetworkThreadExecutor() {
    }

    public static synchronized NetworkThreadExecutor inst() {
        if (instance == null) {
            instance = new NetworkThreadExecutor();
        }
        return instance;
    }

    @Override
    public final void shutdown() {
        Log.e("SSNetworkThreadExecutor", "Don't call SSNetworkThreadExecutor.shutdown()");
    }
}
