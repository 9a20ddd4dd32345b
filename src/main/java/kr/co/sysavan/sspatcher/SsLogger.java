/*
 * Forwards log calls to android.util.Log only while the static DEBUG flag is true, so one switch
 * silences or enables every message routed through here. The long-named methods (debug, info,
 * warn, error) only call the one-letter ones, so they obey the same check.
 */
package kr.co.sysavan.sspatcher;

import android.util.Log;

@SuppressWarnings({"WeakerAccess", "unused"})
public final class SsLogger {
    ////////////////////////////////////////////////////////////////////////////////////////
    ////
    //// 멤버변수
    ////

    public static boolean DEBUG;
    ////////////////////////////////////////////////////////////////////////////////////////
    ////
    //// Public 메소드
    ////

    public static void d(String tag, String msg) {
        // DEBUG has no initializer, so it starts false and nothing is logged until some caller
        // sets it; it is read on every call, so changing it takes effect at once.
        if (DEBUG) {
            Log.d(tag, msg);
        }
    }

    public static void d(String tag, String msg, Throwable err) {
        if (DEBUG) {
            Log.d(tag, msg, err);
        }
    }

    public static void e(String tag, String msg) {
        if (DEBUG) {
            Log.e(tag, msg);
        }
    }

    public static void e(String tag, String msg, Throwable err) {
        if (DEBUG) {
            Log.e(tag, msg, err);
        }
    }

    public static void i(String tag, String msg) {
        if (DEBUG) {
            Log.i(tag, msg);
        }
    }

    public static void i(String tag, String msg, Throwable err) {
        if (DEBUG) {
            Log.i(tag, msg, err);
        }
    }

    // v and w have no Throwable overload, so callers with an exception must use d, i or e.
    public static void v(String tag, String msg) {
        if (DEBUG) {
            Log.v(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (DEBUG) {
            Log.w(tag, msg);
        }
    }

    public static void debug(String tag, String msg) { d(tag, msg); }

    public static void info(String tag, String msg) { i(tag, msg); }

    public static void warn(String tag, String msg) { w(tag, msg); }

    public static void error(String tag, String msg) { e(tag, msg); }

    public static void error(String tag, String msg, Throwable err) { e(tag, msg, err); }

}
