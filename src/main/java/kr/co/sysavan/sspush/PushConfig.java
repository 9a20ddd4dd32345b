/*
 * Builds push settings through a create* factory, which resolves the launch class and the manifest
 * icon defaults. The chained setters can adjust them before the result goes to initializeSSPush.
 * That call copies the fields into PushPrefs through the static set* helpers, records locale and
 * device details with a dirty flag, and starts the provider found by class name. The static get*
 * helpers read the same keys and supply the defaults used before any initialization, so readers
 * need no PushConfig instance. Badge counts are stored in PushPrefs and also sent as a launcher
 * broadcast naming the stored launch class.
 */
package kr.co.sysavan.sspush;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executor;

import kr.co.sysavan.sspatcher.OneThreadExecutor;
import kr.co.sysavan.sspatcher.SsLogger;
import kr.co.sysavan.sspatcher.UdidProvider;

/**
 * Push entry point. The settings of a PushConfig are kept in PushPrefs, so the receivers and
 * services that show a push read the same values in any process start.
 * <p>
 * 푸시 설정 클래스.
 * 해당 클래스를 직접 생성하지 않고, 아래 팩토리 메소드로 간편하게 생성 가능.
 * <ul>
 *  <li>{@link #createDefaultConfig_None(Context, String)}</li>
 *  <li>{@link #createDefaultConfig_ADM(Context, String)}</li>
 *  <li>{@link #createDefaultConfig_Baidu(Context, String, String)}</li>
 *  <li>{@link #createDefaultConfig_FCM(Context, String)}</li>
 *  <li>{@link #createDefaultConfig_MiPush(Context, String, String, String)}</li>
 * </ul>
 */
public final class PushConfig {
    static final String TAG_PREFIX = "SSPush";
    static final String TAG = TAG_PREFIX;

    public enum PushProvider {
        GoogleFCM, AmazonADM, Baidu, XiaomiMiPush, None
    }

    /**
     * Also schedules the debounced server requests; the requests themselves run on executor.
     */
    static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    /**
     * Static, so every PushConfig and every caller share the same executor for the whole process.
     */
    static final Executor executor = new OneThreadExecutor("SSPush");

    /**
     * Only the create* factories call this. It resolves the launch class and the notification icon
     * defaults here. Each lookup failure is logged, and the field keeps the value it already had.
     */
    private PushConfig(Context context, String theCMSID, PushConfig.PushProvider pushProvider) {
        // The application context is kept instead of the caller's, so holding the config does not
        // hold an Activity.
        this.appContext = context.getApplicationContext();

        this.cmsID = theCMSID;
        this.pushProvider = pushProvider;

        PackageManager pm = context.getPackageManager();
        // getLaunchIntentForPackage resolves the activity with the launcher category. Its class
        // becomes launchClassName, which is later stored as intent_class and sent with badge
        // updates.
        Intent launchIntent = pm.getLaunchIntentForPackage(context.getPackageName());
        // Packages without a launcher entry get null here. The fallback accepts a main activity
        // only when exactly one matches. Zero or several matches leave launchClassName empty.
        if (launchIntent == null) {
            // Without CATEGORY_LAUNCHER, this matches any MAIN activity the package declares.
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setPackage(context.getPackageName());
            List<ResolveInfo> acts = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (acts.size() == 1) {
                try {
                    String packageClassName = acts.get(0).activityInfo.name;
                    // Loading the class confirms it exists in this app. If loading fails, the
                    // error is logged and launchIntent stays null.
                    Class<?> packageClazz = appContext.getClassLoader().loadClass(packageClassName);
                    launchIntent = new Intent(appContext, packageClazz);
                } catch (Exception e) {
                    SsLogger.error(PushConfig.TAG, "", e);
                }
            }
        }

        if (launchIntent != null) {
            try {
                // getComponent() can return null. The resulting exception is caught and
                // launchClassName stays "".
                this.launchClassName = launchIntent.getComponent().getClassName();
            } catch (Exception e) {
                SsLogger.error(PushConfig.TAG, "", e);
            }
        }

        try {
            PackageManager pkgManager = context.getPackageManager();
            // GET_META_DATA is required; without it, metaData is always null.
            ApplicationInfo ai = pkgManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            // metaData is null when the manifest declares none. The exception is then caught and
            // both icon fields keep their initializers. If metaData exists but lacks a key, the
            // icon becomes 0 and the color keeps its 0xff9e9e9e default.
            this.iconCircleResValue = bundle.getInt("com.google.firebase.messaging.default_notification_icon", 0);
            this.iconCircleColorValue = bundle.getInt("com.google.firebase.messaging.default_notification_color", this.iconCircleColorValue);
        } catch (Exception e) {
            Log.e(PushConfig.TAG, "", e);
        }
    }

    /**
     * Field initializers run before the constructor body, so values set in the constructor
     * override these defaults.
     */
    final Context appContext;
    public final String cmsID;
    public final PushConfig.PushProvider pushProvider;
    public String baiduApiKey;
    public String mipushAppId;
    public String mipushAppKey;
    /**
     * Stays "" when no launch class is found, and that empty name is then stored and sent with
     * badge broadcasts.
     */
    public String launchClassName = "";
    /**
     * No factory or setter here changes it, so unless a caller assigns the field directly, 0 is
     * stored as the large icon.
     */
    public int iconResValue = 0;
    public int iconCircleResValue = 0;
    public int iconCircleColorValue = 0xff9e9e9e;
    /**
     * Defaults to false, in which case applyPushSettings clears any stored badge count. The field
     * is public and has no setter here.
     */
    public boolean badgeEnable = false;

    /**
     * Stored as use_large_and_small_icon; readers get false before initializeSSPush runs.
     */
    public boolean useLargeAndSmallIconBoth = false;

    /**
     * 푸시를 포그라운드에서도 보여줄 것인가. 기본은 true.
     */
    public boolean showPushOnForeground = true;

    /**
     * 반드시 생성자를 create* 메소드를 통해서만 생성할 것.
     */
    public static PushConfig createDefaultConfig_FCM(Context context, String theCMSID) {
        return new PushConfig(context, theCMSID, PushConfig.PushProvider.GoogleFCM);
    }

    /**
     * Gives the same result as createDefaultConfig_FCM(context,
     * theCMSID).setSmallPushIcon(iconCircleResValue, iconCircleColorValue).
     */
    @Deprecated
    public static PushConfig createDefaultConfig_FCM(Context context, String theCMSID, int iconCircleResValue, int iconCircleColorValue) {
        // The two icon values replace what the constructor read from manifest meta-data.
        PushConfig config = new PushConfig(context, theCMSID, PushConfig.PushProvider.GoogleFCM);
        config.iconCircleResValue = iconCircleResValue;
        config.iconCircleColorValue = iconCircleColorValue;
        return config;
    }

    public static PushConfig createDefaultConfig_ADM(Context context, String theCMSID) {
        return new PushConfig(context, theCMSID, PushConfig.PushProvider.AmazonADM);
    }

    public static PushConfig createDefaultConfig_Baidu(Context context, String theCMSID, String theBaiduApiKey) {
        PushConfig config = new PushConfig(context, theCMSID, PushConfig.PushProvider.Baidu);
        // The key is kept only on the config; initializeSSPush starts no provider for Baidu.
        config.baiduApiKey = theBaiduApiKey;
        return config;
    }

    public static PushConfig createDefaultConfig_MiPush(Context context,
                                                         String theCMSID, String theMipushAppId, String theMipushAppKey) {
        PushConfig config = new PushConfig(context, theCMSID, PushConfig.PushProvider.XiaomiMiPush);
        config.mipushAppId = theMipushAppId;
        config.mipushAppKey = theMipushAppKey;
        return config;
    }

    /**
     * 푸시를 사용하지 않길 원할 때.
     */
    public static PushConfig createDefaultConfig_None(Context context, String theCMSID) {
        // Still runs the constructor's lookups. initializeSSPush with this config stores an empty
        // push_type and starts nothing.
        return new PushConfig(context, theCMSID, PushConfig.PushProvider.None);
    }

    /**
     * Overrides whatever the constructor read from manifest meta-data. Returns this so calls can
     * be chained after a factory.
     */
    public final PushConfig setSmallPushIcon(int iconCircleResValue, int iconCircleColorValue) {
        this.iconCircleResValue = iconCircleResValue;
        this.iconCircleColorValue = iconCircleColorValue;

        return this;
    }

    public final PushConfig setShowPushOnForeground(boolean show) {
        // Like the other setters, this matters only before initializeSSPush, which copies the
        // fields into PushPrefs once.
        this.showPushOnForeground = show;

        return this;
    }

    public final PushConfig setUseLargeAndSmallPushIconBoth(boolean use) {
        this.useLargeAndSmallIconBoth = use;

        return this;
    }

    /**
     * Copies the instance fields into PushPrefs, so receivers and services can read them through
     * the static getters without this object.
     */
    void applyPushSettings(Context context) {
        // The intent class is stored first, so the reset broadcast below already names the current
        // launch class.
        PushConfig.setIntentClass(context, launchClassName);
        PushConfig.setIconResId(context, iconResValue);
        PushConfig.setCircleIconResId(context, iconCircleResValue);
        PushConfig.setCircleIconColor(context, iconCircleColorValue);
        PushConfig.setBadgeEnabled(context, badgeEnable);
        PushConfig.setUseLargeAndSmallIconBoth(context, useLargeAndSmallIconBoth);
        // With badges off, any stored count is cleared so an earlier value is not kept.
        if (!badgeEnable)
            PushConfig.resetBadgeCount(context);
    }

    /**
     * Applies the config, stores the app id and device info sent to the push server, then starts
     * the configured provider. Only GoogleFCM has a provider; any other choice clears the stored
     * push type and starts nothing.
     */
    public static void initializeSSPush(PushConfig config) {
        Context context = config.appContext;

        config.applyPushSettings(context);
        // Written here, outside applyPushSettings, so applyPushSettings on its own leaves the
        // previous value.
        PushPrefs.setBoolean(context, "show_push_on_foreground", config.showPushOnForeground);

        Locale locale = Locale.getDefault();
        // |= does not short-circuit, so every setString runs, and a single true result is enough
        // to set dirty.
        boolean changed = PushPrefs.setString(context, "appid_old_cmsid", config.cmsID);
        changed |= PushPrefs.setString(context, "langugage", locale.getLanguage());
        changed |= PushPrefs.setString(context, "country", locale.getCountry());
        changed |= PushPrefs.setString(context, "timezone", TimeZone.getDefault().getID());
        // device_uid is the same SSUDID that SSGameProperty uses as its encryption key.
        changed |= PushPrefs.setString(context, "device_uid", UdidProvider.getSSUDID(context));
        changed |= PushPrefs.setString(context, "app_version", getAppVersion(context));
        changed |= PushPrefs.setString(context, "device_name", Build.DEVICE);
        changed |= PushPrefs.setString(context, "device_model", Build.MODEL);
        changed |= PushPrefs.setString(context, "device_version", Build.VERSION.RELEASE);
        // 서버에 보낸 정보가 바뀌면 다음 등록 때 다시 보낸다
        if (changed) {
            PushPrefs.setBoolean(context, "dirty", true);
        }

        // Every provider except GoogleFCM maps to "", which initialize stores and createProvider
        // turns into null.
        String providerClassName = config.pushProvider == PushProvider.GoogleFCM ? SSPush_FCM.class.getName() : "";
        initialize(context, providerClassName);
        kr.co.sysavan.sspush.PushProvider provider = createProvider(providerClassName);
        if (provider != null) {
            // The settings are already in PushPrefs at this point, so the provider can read them
            // through the static getters.
            provider.initialize_sspush(context, config);
        }
        else {
            Log.w(TAG, "No push provider for " + config.pushProvider);
        }
    }

    private static String getAppVersion(Context context) {
        try {
            // versionName is null when the manifest sets none; a package that cannot be read gives
            // "".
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
        // The name is stored even when no provider instance can be made from it.
        PushPrefs.setString(context, "push_type", providerClassName);
    }

    static String getPushType(Context context) {
        return PushPrefs.getString(context, "push_type");
    }

    /**
     * Returns null for an empty or unknown class name.
     */
    static kr.co.sysavan.sspush.PushProvider createProvider(String providerClassName) {
        if (TextUtils.isEmpty(providerClassName)) {
            return null;
        }
        try {
            // The class needs a public no-argument constructor. A class that is not a PushProvider
            // fails the cast. Both failures are logged and give null.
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
        // Nothing in this class writes remote_push_enabled, so here it reads the true default
        // unless another writer sets it.
        return PushPrefs.getBoolean(context, "remote_push_enabled", true);
    }

    static void setIntentClass(Context context, String className) {
        PushPrefs.setString(context, "intent_class", className);
    }

    static String getIntentClass(Context context) {
        // Returns whatever PushPrefs gives for a missing key until applyPushSettings has stored
        // the launch class.
        return PushPrefs.getString(context, "intent_class");
    }

    static void setIconResId(Context context, int resId) {
        PushPrefs.setInt(context, "large_icon_resid", resId);
    }

    static int getLargeIconResId(Context context) {
        return PushPrefs.getInt(context, "large_icon_resid", 0);
    }

    static void setCircleIconResId(Context context, int resId) {
        // Circle icon values are kept under the small_icon keys, which getSmallIconResId and
        // getSmallIconCircleColor read.
        PushPrefs.setInt(context, "small_icon_resid", resId);
    }

    static int getSmallIconResId(Context context) {
        return PushPrefs.getInt(context, "small_icon_resid", 0);
    }

    static void setCircleIconColor(Context context, int color) {
        PushPrefs.setInt(context, "small_icon_color", color);
    }

    static int getSmallIconCircleColor(Context context) {
        // The fallback matches the field default, so an unset color reads the same before and
        // after initialization.
        return PushPrefs.getInt(context, "small_icon_color", 0xff9e9e9e);
    }

    static void setUseLargeAndSmallIconBoth(Context context, boolean use) {
        PushPrefs.setBoolean(context, "use_large_and_small_icon", use);
    }

    static boolean isUseLargeAndSmallIconBoth(Context context) {
        return PushPrefs.getBoolean(context, "use_large_and_small_icon", false);
    }

    static boolean isShowPushOnForeground(Context context) {
        return PushPrefs.getBoolean(context, "show_push_on_foreground", true);
    }

    static void setBadgeEnabled(Context context, boolean enabled) {
        PushPrefs.setBoolean(context, "badge_enabled", enabled);
    }

    public static boolean isBadgeEnabled(Context context) {
        // Defaults to false, so SSGamePush.setBadgeCnt does nothing until initializeSSPush has
        // stored badgeEnable as true.
        return PushPrefs.getBoolean(context, "badge_enabled", false);
    }

    static void resetBadgeCount(Context context) {
        // Goes through setBadgeCount, so clearing the count also broadcasts a count of 0 to the
        // launcher.
        setBadgeCount(context, 0);
    }

    /**
     * Stores the count and tells the launcher to show it on the app icon of the launch class.
     */
    public static void setBadgeCount(Context context, int count) {
        // The count is stored whether or not any launcher receives the broadcast.
        PushPrefs.setInt(context, "badge_cnt", count);

        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        // The class name comes from intent_class, so a count set before initializeSSPush carries
        // the value from any earlier initialization, or none.
        intent.putExtra("badge_count_class_name", getIntentClass(context));
        context.sendBroadcast(intent);
    }
}
