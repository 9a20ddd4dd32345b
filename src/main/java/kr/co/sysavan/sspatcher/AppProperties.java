/*
 * Keeps app-wide string properties in one private preferences file and notifies registered
 * listeners of changes. This class offers no way to remove a listener. setAppProperty compares,
 * writes and then notifies, while isPaidUser reads one known key.
 */
package kr.co.sysavan.sspatcher;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * <p>앱 전체에서 사용하는 속성(key/value)을 저장한다.</p>
 * Values persist in SharedPreferences. A set that changes a value tells every listener, on the
 * caller's thread, after the new value is stored.
 */
public final class AppProperties {
    private static final String PREFS_NAME = "ssapp_properties";
    private static final String KEY_PAID_USER = "paid_user";

    /**
     * Copy-on-write iteration lets a listener register others during a notification without a
     * ConcurrentModificationException, and addIfAbsent keeps one entry per listener.
     */
    private static final CopyOnWriteArrayList<OnSSAppPropertyChangeListener> listeners =
            new CopyOnWriteArrayList<OnSSAppPropertyChangeListener>();

    public interface OnSSAppPropertyChangeListener {
        void onChangedSSAppPropertyValue(Context context, String key, String oldValue, String newValue);
    }

    private AppProperties() {
    }

    public static void addSSAppPropertyOnChangeListener(OnSSAppPropertyChangeListener listener) {
        listeners.addIfAbsent(listener);
    }

    public static String getAppProperty(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static void setAppProperty(Context context, String key, String value) {
        String oldValue;
        // The lock makes read-compare-write atomic between concurrent setters. apply updates the
        // in-memory map at once, so the next read sees the value even before it reaches disk.
        // Listeners are called after the lock is released.
        synchronized (AppProperties.class) {
            oldValue = getAppProperty(context, key, null);
            // TextUtils.equals treats two nulls as equal, so writing null to a missing key, or
            // writing a value over itself, notifies nobody.
            if (TextUtils.equals(oldValue, value)) {
                return;
            }
            prefs(context).edit().putString(key, value).apply();
        }

        for (OnSSAppPropertyChangeListener listener : listeners) {
            listener.onChangedSSAppPropertyValue(context, key, oldValue, value);
        }
    }

    /**
     * "paid_user" is "paid" or "free", written by the purchase manager.
     */
    public static boolean isPaidUser(Context context) {
        return "paid".equalsIgnoreCase(getAppProperty(context, KEY_PAID_USER, ""));
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
