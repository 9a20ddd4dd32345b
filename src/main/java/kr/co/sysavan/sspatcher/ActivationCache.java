/*
 * Caches whether test mode is on. The value is read once from SSInterProcessDataProvider and
 * reused until clearCache resets it.
 */
package kr.co.sysavan.sspatcher;

import android.content.Context;

public final class ActivationCache {

    public static final String SHAREDDATA_KEY_TEST_MODE = "TESTMODE.testmode";

    private static Boolean cachedActivated;

    public static void clearCache() {
        // Null means not yet read, so the next isActivated call reads the provider again.
        cachedActivated = null;
    }

    public static boolean isActivated(Context context) {
        if (cachedActivated == null) {
            cachedActivated = SSInterProcessDataProvider.isTestMode(context);
        }

        return cachedActivated;
    }
}
