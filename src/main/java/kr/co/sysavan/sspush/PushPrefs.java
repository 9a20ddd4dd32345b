/*
 * Thin wrapper over the private SharedPreferences file named by PrefName; each call reopens it by
 * name through the given context, and writes use commit(), so they are on disk when the call
 * returns.
 */
package kr.co.sysavan.sspush;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Push settings and state, kept in one private preferences file.
 */
final class PushPrefs {
    static final String PrefName = "sspush";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PrefName, Context.MODE_PRIVATE);
    }

    /**
     * Never returns null: a missing key gives "".
     */
    static String getString(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    /**
     * Returns true only when the stored value changed. A null value removes the key.
     */
    static synchronized boolean setString(Context context, String key, String value) {
        // Comparing first skips a disk write when nothing changed, and synchronized keeps the
        // compare and the write together among setString callers; since a missing key reads as "",
        // storing "" over it returns false.
        if (getString(context, key).equals(value)) {
            return false;
        }
        prefs(context).edit().putString(key, value).commit();
        return true;
    }

    static int getInt(Context context, String key, int defValue) {
        return prefs(context).getInt(key, defValue);
    }

    static void setInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).commit();
    }

    static boolean getBoolean(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    static void setBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).commit();
    }
}
