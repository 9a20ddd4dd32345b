/*
 * Shows PermissionDialog on its own. The activity registers itself with the manager, loads the
 * permission lists and shows the dialog, whose button only dismisses it without requesting
 * anything.
 */
package kr.co.sysavan.sspermission;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public class SampleDialog extends Activity
{
    private PermissionDialog permissionDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sspermission_activity_permission);

        PermissionManager.inst().setActivity(this);
        PermissionManager.inst().initPermissionList();

        permissionDialog = new PermissionDialog(this, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                permissionDialog.dismiss();
            }
        });
        permissionDialog.show();
    }
}
