/*
 * Holds the shared permission settings in a lazily created single instance. It splits the
 * manifest's requested permissions into required and optional lists using two string-array
 * resources, reports whether the device language is in LanguageSet and whether runtime permissions
 * exist, and stores boolean flags in SharedPreferences. Every lookup goes through the activity
 * given to setActivity, so that call must come first. The preference methods return the default or
 * do nothing while the activity is null. The force-finish flag lives only in memory.
 */
package kr.co.sysavan.sspermission;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class PermissionManager
{
    /**
     * Created on the first call and reused after that; each activity registers itself on this same
     * instance through setActivity.
     */
    public static PermissionManager inst()
    {
        if (instance == null)
        {
            instance = new PermissionManager();
        }
        return instance;
    }

    private static PermissionManager instance = null;

    private final static String KEY_SHOW_PERMISSION_DIALOG = "SHOW_PERMISSION_DIALOG";
    private final static String KEY_SKIP_OPTIONAL_REQUEST = "SKIP_OPTIONAL_REQUEST";

    private final static String KEY_REQUEST_OPTIONAL_ONCE = "REQUEST_OPTIONAL_PERMISSIONS_ONCE_AFTER_PERMISSION_DIALOG";

    /**
     * Permission Dialog 를 보여줄지 결정하는 경우 사용하기 위함.
     */
    public void setShowPermissonDialog(boolean showPermissionDialog)
    {
        // Turning the dialog off also clears skip-optional, so later checks include denied
        // optional permissions.
        inst().setPrefBoolean(KEY_SHOW_PERMISSION_DIALOG, showPermissionDialog);

        if(!showPermissionDialog)
            inst().setSkipOptionalRequest(false);
    }

    public boolean showPermissonDialog()
    {
        // Defaults to true, so the dialog shows until a successful check turns it off.
        return inst().getPrefBoolean(KEY_SHOW_PERMISSION_DIALOG, true);
    }

    public void setSkipOptionalRequest(boolean skipOptionalRequest)
    {
        inst().setPrefBoolean(KEY_SKIP_OPTIONAL_REQUEST, skipOptionalRequest);
    }

    public boolean skipOptionalRequest()
    {
        // Defaults to true, so optional permissions are skipped until
        // setShowPermissonDialog(false) clears the flag.
        return inst().getPrefBoolean(KEY_SKIP_OPTIONAL_REQUEST, true);
    }

    public void setRequestOptionalPermissionsOnceAfterPermissionDialog(boolean request)
    {
        inst().setPrefBoolean(KEY_REQUEST_OPTIONAL_ONCE, request);
    }

    public boolean shouldRequestOptionalPermissionsOnceAfterPermissionDialog()
    {
        return inst().getPrefBoolean(KEY_REQUEST_OPTIONAL_ONCE, false);
    }

    private Activity activity = null;

    public boolean availableOSVersion()
    {
        // Runtime permissions exist from Android 6.0 (API 23) on.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    // 현재 언어가 LanguageSet 에 포함되는지 확인한다.
    public boolean checkLanguage()
    {
        String currentLang;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            // Only the first locale's language code is used, lowercased; example: a ko_KR locale
            // gives "ko", which matches the default set.
            currentLang = activity.getResources().getConfiguration().getLocales().get(0).getLanguage().toLowerCase(Locale.US);
        }
        else
        {
            currentLang = activity.getResources().getConfiguration().locale.getLanguage().toLowerCase(Locale.US);
        }

        List<String> languageList = Arrays.asList(PermissionManager.LanguageSet);

        return languageList.contains(currentLang);
    }

    /**
     * Public and mutable, so other code can replace the set before checkLanguage runs.
     */
    public static String[] LanguageSet = new String[]{ "ko" };

    public List<String> getRequiredPermissions()
    {
        return requiredPermissions;
    }

    public List<String> getOptionalPermissions()
    {
        return optionalPermissions;
    }

    private List<String> requiredPermissions;
    private List<String> optionalPermissions;


    public void initPermissionList()
    {
        PackageManager pm = activity.getPackageManager();
        PackageInfo info = null;
        try
        {
            info = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS);
            // A package with no requested permissions yields two empty lists.
            String[] requestedPermissions =  (info != null && info.requestedPermissions != null)?(info.requestedPermissions):(new String[0]);
            String[] required = activity.getResources().getStringArray(R.array.permission_required);
            String[] optional = activity.getResources().getStringArray(R.array.permission_optional);

            requiredPermissions = new ArrayList<>();
            optionalPermissions = new ArrayList<>();

            // requested permissions -> required / optional permissions 둘로 나누기
            for(String permission : requestedPermissions)
            {
                // A permission in both arrays counts as required, and one in neither array is
                // dropped; list order follows the manifest.
                if(Arrays.asList(required).contains(permission))
                    requiredPermissions.add(permission);
                else if(Arrays.asList(optional).contains(permission))
                    optionalPermissions.add(permission);
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // If the package lookup fails, both lists keep their previous values, which are null
            // on the first call.
            e.printStackTrace();
        }
    }

    public void setActivity(Activity activity)
    {
        this.activity = activity;
    }

    public boolean getPrefBoolean(String key, boolean defValue)
    {
        if (activity == null)
            return defValue;

        // Each key gets its own preferences file, named after the key, holding one entry under
        // that same key.
        SharedPreferences pref = activity.getSharedPreferences(key, Context.MODE_PRIVATE);
        if (pref == null)
            return defValue;

        return pref.getBoolean(key, defValue);
    }

    public void setPrefBoolean(String key, boolean value)
    {
        if (activity == null)
            return;

        SharedPreferences pref = activity.getSharedPreferences(key, Context.MODE_PRIVATE);
        if (pref != null)
        {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null)
            {
                editor.putBoolean(key, value);
                editor.apply();
            }
        }
    }

    /**
     * Not persisted, so it is false again after a process restart.
     */
    public boolean mForceFinish = false;
    public void setForceFinishFailRequest( boolean isForceFinish )
    {
        mForceFinish = isForceFinish;
    }
    public boolean forceFinishFailRequest()
    {
        return mForceFinish;
    }

}
