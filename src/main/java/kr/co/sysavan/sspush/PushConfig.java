package kr.co.sysavan.sspush;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executor;

import kr.co.sysavan.sspatcher.OneThreadExecutor;
import kr.co.sysavan.sspatcher.UdidProvider;

/**
 * Push entry point. The settings of a PushConfig2 are kept in PushPrefs, so the receivers and
 * services that show a push read the same values in any process start.
 */
public final class PushConfig {
    static final String TAG_PREFIX = "SSPush";
    static final String TAG = TAG_PREFIX;

    public enum PushProvider {
        GoogleFCM, AmazonADM, Baidu, XiaomiMiPush, None
    }

    static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    /**
     * Schedules the debounced server requests; the requests themselves run on executor.
     */
    static final Handler handler = MAIN_HANDLER;
    static final Executor executor = new OneThreadExecutor("SSPush");

    private PushConfig() {
    }

    /**
     * Applies the config, stores the app id and device info sent to the push server, then starts
     * the configured provider. Only GoogleFCM has a provider; any other choice clears the stored
     * push type and starts nothing.
     */
    public static void initializeSSPush(PushConfig2 config) {
        Context context = config.appContext;

        config.applyPushSettings(context);
        PushPrefs.setBoolean(context, "show_push_on_foreground", config.showPushOnForeground);

        Locale locale = Locale.getDefault();
        boolean changed = PushPrefs.setString(context, "appid_old_cmsid", config.cmsID);
        changed |= PushPrefs.setString(context, "langugage", locale.getLanguage());
        changed |= PushPrefs.setString(context, "country", locale.getCountry());
        changed |= PushPrefs.setString(context, "timezone", TimeZone.getDefault().getID());
        changed |= PushPrefs.setString(context, "device_uid", UdidProvider.getSSUDID(context));
        changed |= PushPrefs.setString(context, "app_version", getAppVersion(context));
        changed |= PushPrefs.setString(context, "device_name", Build.DEVICE);
        changed |= PushPrefs.setString(context, "device_model", Build.MODEL);
        changed |= PushPrefs.setString(context, "device_version", Build.VERSION.RELEASE);
        // 서버에 보낸 정보가 바뀌면 다음 등록 때 다시 보낸다
        if (changed) {
            PushPrefs.setBoolean(context, "dirty", true);
        }

        String providerClassName = config.pushProvider == PushProvider.GoogleFCM ? SSPush_FCM.class.getName() : "";
        initialize(context, providerClassName);
        kr.co.sysavan.sspush.PushProvider provider = createProvider(providerClassName);
        if (provider != null) {
            provider.initialize_sspush(context, config);
        }
        else {
            Log.w(TAG, "No push provider for " + config.pushProvider);
        }
    }

    private static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            Log.e(TAG, "", e);
            return "";
        }
    }

    /**
     * Stores the class name of the provider in use, read back by getPushType.
     */
    static void initialize(Context context, String providerClassName) {
        PushPrefs.setString(context, "push_type", providerClassName);
    }

    static String getPushType(Context context) {
        return PushPrefs.getString2(context, "push_type");
    }

    /**
     * Returns null for an empty or unknown class name.
     */
    static kr.co.sysavan.sspush.PushProvider createProvider(String providerClassName) {
        if (TextUtils.isEmpty(providerClassName)) {
            return null;
        }
        try {
            return (kr.co.sysavan.sspush.PushProvider) Class.forName(providerClassName).newInstance();
        } catch (Exception e) {
            Log.e(TAG, "", e);
            return null;
        }
    }

    /**
     * Remote push is on unless the user turned it off.
     */
    static boolean isRemotePushNotiEnabled(Context context) {
        return PushPrefs.getBoolean2(context, "remote_push_enabled", true);
    }

    static void setIntentClass(Context context, String className) {
        PushPrefs.setString(context, "intent_class", className);
    }

    static String getIntentClass(Context context) {
        return PushPrefs.getString2(context, "intent_class");
    }

    static void setIconResId(Context context, int resId) {
        PushPrefs.setInt(context, "large_icon_resid", resId);
    }

    static int getLargeIconResId(Context context) {
        return PushPrefs.getInt2(context, "large_icon_resid", 0);
    }

    static void setCircleIconResId(Context context, int resId) {
        PushPrefs.setInt(context, "small_icon_resid", resId);
    }

    static int getSmallIconResId(Context context) {
        return PushPrefs.getInt2(context, "small_icon_resid", 0);
    }

    static void setCircleIconColor(Context context, int color) {
        PushPrefs.setInt(context, "small_icon_color", color);
    }

    static int getSmallIconCircleColor(Context context) {
        return PushPrefs.getInt2(context, "small_icon_color", 0xff9e9e9e);
    }

    static void setUseLargeAndSmallIconBoth(Context context, boolean use) {
        PushPrefs.setBoolean(context, "use_large_and_small_icon", use);
    }

    static boolean isUseLargeAndSmallIconBoth(Context context) {
        return PushPrefs.getBoolean2(context, "use_large_and_small_icon", false);
    }

    static boolean isShowPushOnForeground(Context context) {
        return PushPrefs.getBoolean2(context, "show_push_on_foreground", true);
    }

    static void setBadgeEnabled(Context context, boolean enabled) {
        PushPrefs.setBoolean(context, "badge_enabled", enabled);
    }

    public static boolean isBadgeEnabled(Context context) {
        return PushPrefs.getBoolean2(context, "badge_enabled", false);
    }

    static void resetBadgeCount(Context context) {
        setBadgeCount(context, 0);
    }

    /**
     * Stores the count and tells the launcher to show it on the app icon of the launch class.
     */
    public static void setBadgeCount(Context context, int count) {
        PushPrefs.setInt(context, "badge_cnt", count);

        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", getIntentClass(context));
        context.sendBroadcast(intent);
    }
}
