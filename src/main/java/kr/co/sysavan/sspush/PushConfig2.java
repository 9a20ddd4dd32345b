package kr.co.sysavan.sspush;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.util.Log;

import java.util.List;

import kr.co.sysavan.sspatcher.SsLogger;

/**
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
public final class PushConfig2 {

    /**
     * Only the create* factories call this. It resolves the launch class and the notification icon
     * defaults here. Each lookup failure is logged, and the field keeps the value it already had.
     */
    private PushConfig2(Context context, String theCMSID, PushConfig.PushProvider pushProvider) {
        this.appContext = context.getApplicationContext();

        this.cmsID = theCMSID;
        this.pushProvider = pushProvider;

        PackageManager pm = context.getPackageManager();
        Intent launchIntent = pm.getLaunchIntentForPackage(context.getPackageName());
        // Packages without a launcher entry get null here. The fallback accepts a main activity
        // only when exactly one matches. Zero or several matches leave launchClassName empty.
        if (launchIntent == null) {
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
    public String launchClassName = "";
    public int iconResValue = 0;
    public int iconCircleResValue = 0;
    public int iconCircleColorValue = 0xff9e9e9e;
    public boolean badgeEnable = false;

    public boolean useLargeAndSmallIconBoth = false;

    /**
     * 푸시를 포그라운드에서도 보여줄 것인가. 기본은 true.
     */
    public boolean showPushOnForeground = true;

    /**
     * 반드시 생성자를 create* 메소드를 통해서만 생성할 것.
     */
    public static PushConfig2 createDefaultConfig_FCM(Context context, String theCMSID) {
        PushConfig2 config = new PushConfig2(context, theCMSID, PushConfig.PushProvider.GoogleFCM);
        return config;
    }

    /**
     * Gives the same result as createDefaultConfig_FCM(context,
     * theCMSID).setSmallPushIcon(iconCircleResValue, iconCircleColorValue).
     */
    @Deprecated
    public static PushConfig2 createDefaultConfig_FCM(Context context, String theCMSID, int iconCircleResValue, int iconCircleColorValue) {
        PushConfig2 config = new PushConfig2(context, theCMSID, PushConfig.PushProvider.GoogleFCM);
        config.iconCircleResValue = iconCircleResValue;
        config.iconCircleColorValue = iconCircleColorValue;
        return config;
    }

    public static PushConfig2 createDefaultConfig_ADM(Context context, String theCMSID) {
        PushConfig2 config = new PushConfig2(context, theCMSID, PushConfig.PushProvider.AmazonADM);
        return config;
    }

    public static PushConfig2 createDefaultConfig_Baidu(Context context, String theCMSID, String theBaiduApiKey) {
        PushConfig2 config = new PushConfig2(context, theCMSID, PushConfig.PushProvider.Baidu);
        config.baiduApiKey = theBaiduApiKey;
        return config;
    }

    public static PushConfig2 createDefaultConfig_MiPush(Context context,
                                                         String theCMSID, String theMipushAppId, String theMipushAppKey) {
        PushConfig2 config = new PushConfig2(context, theCMSID, PushConfig.PushProvider.XiaomiMiPush);
        config.mipushAppId = theMipushAppId;
        config.mipushAppKey = theMipushAppKey;
        return config;
    }

    /**
     * 푸시를 사용하지 않길 원할 때.
     */
    public static PushConfig2 createDefaultConfig_None(Context context, String theCMSID) {
        PushConfig2 config = new PushConfig2(context, theCMSID, PushConfig.PushProvider.None);
        return config;
    }

    /**
     * Overrides whatever the constructor read from manifest meta-data. Returns this so calls can
     * be chained after a factory.
     */
    public final PushConfig2 setSmallPushIcon(int iconCircleResValue, int iconCircleColorValue) {
        this.iconCircleResValue = iconCircleResValue;
        this.iconCircleColorValue = iconCircleColorValue;

        return this;
    }

    public final PushConfig2 setShowPushOnForeground(boolean show) {
        this.showPushOnForeground = show;

        return this;
    }

    public final PushConfig2 setUseLargeAndSmallPushIconBoth(boolean use) {
        this.useLargeAndSmallIconBoth = use;

        return this;
    }

    void applyPushSettings(Context context) {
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
}
