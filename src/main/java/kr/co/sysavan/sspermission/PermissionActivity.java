/*
 * Runs the runtime-permission flow for the manifest permissions that PermissionManager splits into
 * required and optional lists. onCreate loads both lists and keeps only the denied ones. A
 * subclass then starts either showPermissionDialog, which may show an explanatory dialog first, or
 * requestPermission directly. checkPermissions builds a pending list and asks for one permission
 * at a time, using the list index as request code, so each result callback requests the next one
 * and the last starts a new round. After three rounds, or once nothing is pending,
 * finishPermissionCheck turns what is still denied into a PermissionResult for endCheckPermission.
 */
package kr.co.sysavan.sspermission;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionActivity extends Activity
{
    /**
     * Counts completed request rounds; reset to 0 when the check finishes or when all required
     * permissions are granted while the dialog is showing.
     */
    private int attemptCount = 0;
    private final static int MAX_ATTEMPTS = 3;

    /**
     * SUCCESS_ALL means nothing is left denied; SUCCESS_REQUIRED means only optional ones are
     * denied; FAIL means a required one is denied; FAIL_FINISH comes from the quit button when
     * force-finish is on.
     */
    public enum PermissionResult
    {
        SUCCESS_ALL,
        SUCCESS_REQUIRED,
        FAIL,
        FAIL_FINISH,
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sspermission_activity_permission);

        // The manager reads resources, package info and preferences through this activity, so it
        // is set before the lists are loaded.
        PermissionManager.inst().setActivity(this);
        PermissionManager.inst().initPermissionList();
        requiredPermissions = new ArrayList<>();
        optionalPermissions = new ArrayList<>();

        // Below Android 6.0 both lists stay empty, since there are no runtime permissions to ask
        // for.
        if (PermissionManager.inst().availableOSVersion())
        {
            requiredPermissions.addAll(PermissionManager.inst().getRequiredPermissions());
            optionalPermissions.addAll(PermissionManager.inst().getOptionalPermissions());

            filterDeniedPermissions(requiredPermissions);
            filterDeniedPermissions(optionalPermissions);
        }
    }

    /**
     * Rewrites permList in place to hold only permissions not yet granted, keeping their order; an
     * empty list stays empty.
     */
    private void filterDeniedPermissions(List<String> permList)
    {
        List<String> deniedList = new ArrayList<>();
        for(String perm : permList)
        {
            if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED)
                deniedList.add(perm);
        }
        permList.clear();
        permList.addAll(deniedList);
    }

    private List<String> requiredPermissions;
    private List<String> optionalPermissions;
    private List<String> pendingPermissions;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back ends the whole app rather than this screen: the task goes to the background, the
        // activity finishes and the process is killed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            moveTaskToBack(true);						// 태스크를 백그라운드로 이동
            finish();									// 액티비티 종료
            android.os.Process.killProcess(android.os.Process.myPid());	// 앱 프로세스 종료
            return true;
        }else return super.onKeyDown(keyCode,event);
    }


    @Override
    protected void onPause()
    {
        overridePendingTransition(R.anim.sspermission_activity_fade_in, R.anim.sspermission_activity_fade_out);
        super.onPause();

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // requestCode is the index passed in requestPermissionAt, so the next permission is at
        // index + 1. Example: with pending [A, B], the result for code 0 requests B; the result
        // for code 1 counts a round and calls requestPermission again. Grant results are not read
        // here; the next round's filtering decides.
        if (requestCode + 1 < pendingPermissions.size())
        {
            requestPermissionAt(pendingPermissions, requestCode + 1);
        } else {
            attemptCount++;
            requestPermission();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private PermissionDialog permissionDialog;

    public void showPermissionDialog()
    {
        // Three cases. If the language is listed and the dialog is still enabled, the dialog is
        // shown. If the language is not listed, the flow goes straight to the requests. Otherwise
        // the dialog was already passed, so the current denied lists become a result at once.
        if(PermissionManager.inst().checkLanguage() && PermissionManager.inst().showPermissonDialog())
        {
            permissionDialog = new PermissionDialog(PermissionActivity.this, new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The button checks the manager's full lists, not the filtered ones;
                    // checkPermissions filters them again before asking.
                    boolean optionalPermissionRequested = PermissionManager.inst().shouldRequestOptionalPermissionsOnceAfterPermissionDialog();

                    if(PermissionManager.inst().availableOSVersion()
                            && ((PermissionManager.inst().getRequiredPermissions().size() > 0)
                            || (optionalPermissionRequested && PermissionManager.inst().getOptionalPermissions().size() > 0)))
                        PermissionActivity.this.checkPermissions(true);
                    else {
                        PermissionActivity.this.finishPermissionCheck();
                    }
                }
            });
            // Not cancelable, so the dialog closes only through a dismiss in checkPermissions or
            // endCheckPermission.
            permissionDialog.setCancelable(false);
            permissionDialog.show();
            return;
        }
        else if(!PermissionManager.inst().checkLanguage())
        {
            requestPermission();
            return;
        }
        finishPermissionCheck();
    }

    public void showAllowPermissionDialog()
    {
        String message = getString(R.string.sspermission_allow_message);
        // The confirm button has no action of its own; pressing it just closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(PermissionActivity.this, R.style.Theme_AppCompat_Light_Dialog_Alert).setMessage(message)
                .setPositiveButton(
                        R.string.sspermission_allow_confirm,
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                            }
                        });
        builder.create().show();
    }
    public void requestPermission()
    {
        checkPermissions(false);
    }

    /**
     * afterPermissionDialog is true only when called from the dialog button. Only then can the
     * ask-once flag add optional permissions.
     */
    private void checkPermissions(boolean afterPermissionDialog)
    {
        // Without runtime permissions nothing is requested, and the result comes from the lists as
        // they stand.
        if (!PermissionManager.inst().availableOSVersion())
        {
            finishPermissionCheck();
            return;
        }
        else if (attemptCount < MAX_ATTEMPTS)
        {
            pendingPermissions = new ArrayList<>();

            // Re-filter so permissions granted in the last round, or in settings, are not asked
            // for again.
            filterDeniedPermissions(requiredPermissions);
            filterDeniedPermissions(optionalPermissions);

            boolean optionalPermRequested = afterPermissionDialog && PermissionManager.inst().shouldRequestOptionalPermissionsOnceAfterPermissionDialog();

            // While required permissions are denied, optional ones join only if the ask-once flag
            // applies after the dialog.
            if (requiredPermissions.size() > 0) {
                pendingPermissions.addAll(requiredPermissions);

                if (optionalPermRequested) {
                    pendingPermissions.addAll(optionalPermissions);
                }
            } else {

                // All required permissions are granted, so the explanatory dialog is closed and
                // the round count starts over.
                if(permissionDialog != null && permissionDialog.isShowing())
                {
                    permissionDialog.dismiss();
                    attemptCount = 0;
                }

                // skipOptionalRequest defaults to true, so optional permissions are asked for here
                // only after a success has cleared it or when the ask-once flag applies.
                if (!PermissionManager.inst().skipOptionalRequest() || optionalPermRequested)
                    pendingPermissions.addAll(optionalPermissions);
            }

            if (pendingPermissions.size() > 0) {
                requestPermissionAt(pendingPermissions, 0);
            } else {
                finishPermissionCheck();
            }
            return;
        }

        // After MAX_ATTEMPTS rounds, stop asking and report whatever is still denied.
        filterDeniedPermissions(requiredPermissions);
        filterDeniedPermissions(optionalPermissions);
        finishPermissionCheck();
    }

    /**
     * Asks for one permission, with its index as request code. A stored flag under the permission
     * name marks it as asked before. When the platform also reports no rationale to show, which is
     * how a permanent denial appears, the settings dialog is shown instead and the chain stops.
     */
    private void requestPermissionAt(List<String> permList, int index)
    {
        if(!ActivityCompat.shouldShowRequestPermissionRationale(this, permList.get(index)))
        {
            if (PermissionManager.inst().getPrefBoolean(permList.get(index), false))
            {
                showDeniedDialog();
                return;
            }
            else
                PermissionManager.inst().setPrefBoolean(permList.get(index), true);
        }
        ActivityCompat.requestPermissions(PermissionActivity.this, new String[]{ permList.get(index) }, index);
    }


    private void showDeniedDialog()
    {
        String message = getString(R.string.sspermission_denied_message);
        AlertDialog.Builder builder = new AlertDialog.Builder(PermissionActivity.this, R.style.Theme_AppCompat_Light_Dialog_Alert).setMessage(message)
            .setPositiveButton(
                R.string.sspermission_denied_go_setting,
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        try
                        {
                            // Opens this app's details page in system settings so the permission
                            // can be granted by hand; if nothing handles that, it falls back to
                            // the general app list.
                            Intent intent = new Intent(
                                    android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                    .setData(Uri.parse("package:" + getPackageName()));
                            startActivity(intent);

                        }
                        catch(ActivityNotFoundException e)
                        {
                            e.printStackTrace();
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                            startActivity(intent);
                        }
                    }
                });
        // The quit button is offered only while a required permission is still denied.
        if(requiredPermissions.size() > 0)
            builder.setNegativeButton(
                    R.string.sspermission_denied_finish,
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            PermissionActivity.this.endCheckPermission(PermissionManager.inst().forceFinishFailRequest() ? PermissionResult.FAIL_FINISH : PermissionResult.FAIL);
                        }
                    });
        builder.create().show();
    }

    /**
     * Both SUCCESS results store that the dialog need not show again, which also clears
     * skip-optional, and close the dialog. FAIL_FINISH closes it and finishes the activity. FAIL
     * does nothing here, so subclasses handle it.
     */
    public void endCheckPermission(PermissionResult result)
    {
        if(PermissionResult.SUCCESS_ALL == result)
        {
            PermissionManager.inst().setShowPermissonDialog(false);

            if(permissionDialog != null && permissionDialog.isShowing())
                permissionDialog.dismiss();
        }
        else if(PermissionResult.SUCCESS_REQUIRED == result)
        {
            PermissionManager.inst().setShowPermissonDialog(false);
            if(permissionDialog != null && permissionDialog.isShowing())
                permissionDialog.dismiss();
        }
        else if(PermissionResult.FAIL_FINISH == result)
        {
            if(permissionDialog != null && permissionDialog.isShowing())
                permissionDialog.dismiss();
            finish();
        }
    }

    private void finishPermissionCheck()
    {
        attemptCount = 0;

        PermissionResult result;

        // Example: no required permission denied and one optional denied gives SUCCESS_REQUIRED;
        // any required permission denied gives FAIL, whatever the optional list holds.
        if (requiredPermissions.size() == 0 && optionalPermissions.size() == 0)
            result = PermissionResult.SUCCESS_ALL;
        else if (requiredPermissions.size() == 0)
            result = PermissionResult.SUCCESS_REQUIRED;
        else
            result = PermissionResult.FAIL;

        endCheckPermission(result);
    }
}
