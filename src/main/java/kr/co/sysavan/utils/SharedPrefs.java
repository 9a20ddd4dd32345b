/*
 * Provides static typed get and set wrappers around one private SharedPreferences file, opened
 * from AppUtils.getApp() on every call. When getApp() returns null, getters return the given
 * default and setters do nothing. Each setter writes with commit, so the write finishes on the
 * calling thread before it returns. dump logs every stored entry at debug level.
 */
package kr.co.sysavan.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;

import java.util.Iterator;
import java.util.Map;

public final class SharedPrefs {
    /**
     * Every method opens the file by this name, so changing it makes values stored earlier
     * unreachable through this class.
     */
    private static String prefName = "SSPreferrence";

    /**
     * Each entry is logged as (key)=(value)(type), e.g. (score)=(10)(Integer), or as (key)=(null)
     * for a null value.
     */
    public static void dump() {
        SharedPreferences pref = AppUtils.getApp().getSharedPreferences(prefName, Context.MODE_PRIVATE);
        StringBuilder sb = new StringBuilder();
        sb.append("Dumping shared preferences...\n");
        Map kvSet = pref.getAll();
        Iterator iterator = kvSet.entrySet().iterator();

        while(iterator.hasNext()) {
            Map.Entry kv = (Map.Entry)iterator.next();
            Object v = kv.getValue();
            sb.append(v == null?String.format("(%s)=(null)%n", kv.getKey()):String.format("(%s)=(%s)(%s)%n", kv.getKey(), v, v.getClass().getSimpleName()));
        }

        sb.append("Dump complete\n");
        Log.d("SSPreference", sb.toString());
    }

    /**
     * Android throws ClassCastException when the key holds a value of another type, e.g. a string
     * stored with setPrefString.
     */
    public static Boolean getPrefBoolean(String key, Boolean defValue) {
        if(AppUtils.getApp() == null) {
            return defValue;
        } else {
            SharedPreferences sp = AppUtils.getApp().getSharedPreferences(prefName, Activity.MODE_PRIVATE);
            return sp == null?defValue:Boolean.valueOf(sp.getBoolean(key, defValue));
        }
    }

    /**
     * The default is returned both when no app is available and when the key is missing.
     */
    public static float getPrefFloat(String key, Float defValue) {
        if(AppUtils.getApp() == null) {
            return defValue;
        } else {
            SharedPreferences sp = AppUtils.getApp().getSharedPreferences(prefName, Activity.MODE_PRIVATE);
            return sp == null?defValue:sp.getFloat(key, defValue);
        }
    }

    public static int getPrefInt(String key, int defValue) {
        if(AppUtils.getApp() == null) {
            return defValue;
        } else {
            SharedPreferences sp = AppUtils.getApp().getSharedPreferences(prefName, Activity.MODE_PRIVATE);
            return sp == null?defValue:sp.getInt(key, defValue);
        }
    }

    public static String getPrefString(String key, String defValue) {
        if(AppUtils.getApp() == null) {
            return defValue;
        } else {
            SharedPreferences sp = AppUtils.getApp().getSharedPreferences(prefName, Activity.MODE_PRIVATE);
            return sp == null?defValue:sp.getString(key, defValue);
        }
    }

    public static void setPrefBoolean(String key, Boolean value) {
        if(AppUtils.getApp() == null) {
        } else {
            SharedPreferences sp = AppUtils.getApp().getSharedPreferences(prefName, Activity.MODE_PRIVATE);
            if(sp != null) {
                Editor editor = sp.edit();
                if(editor != null) {
                    editor.putBoolean(key, value);
                    // commit blocks until the value is written to disk. Its boolean result is
                    // ignored, so a failed write is not reported to the caller.
                    editor.commit();
                }
            }

        }
    }

    public static void setPrefFloat(String key, Float value) {
        if(AppUtils.getApp() == null) {
        } else {
            SharedPreferences sp = AppUtils.getApp().getSharedPreferences(prefName, Activity.MODE_PRIVATE);
            if(sp != null) {
                Editor editor = sp.edit();
                if(editor != null) {
                    editor.putFloat(key, value);
                    editor.commit();
                }
            }

        }
    }

    /**
     * Each call opens its own editor and commits one key, so storing several values costs one disk
     * write per value.
     */
    public static void setPrefInt(String key, int value) {
        if(AppUtils.getApp() == null) {
        } else {
            SharedPreferences sp = AppUtils.getApp().getSharedPreferences(prefName, Activity.MODE_PRIVATE);
            if(sp != null) {
                Editor editor = sp.edit();
                if(editor != null) {
                    editor.putInt(key, value);
                    editor.commit();
                }
            }

        }
    }

    /**
     * A null value goes straight to putString, and SharedPreferences treats a null string as
     * removing the key.
     */
    public static void setPrefString(String key, String value) {
        if(AppUtils.getApp() == null) {
        } else {
            SharedPreferences sp = AppUtils.getApp().getSharedPreferences(prefName, Activity.MODE_PRIVATE);
            if(sp != null) {
                Editor editor = sp.edit();
                if(editor != null) {
                    editor.putString(key, value);
                    editor.commit();
                }
            }

        }
    }
}
