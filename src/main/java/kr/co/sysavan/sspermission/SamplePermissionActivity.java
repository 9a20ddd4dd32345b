/*
 * A minimal subclass that skips the explanatory dialog: onCreate starts the request flow directly,
 * and the endCheckPermission override is where results are handled.
 */
package kr.co.sysavan.sspermission;

import android.os.Bundle;

public class SamplePermissionActivity extends PermissionActivity {

    /**
     * Permission 확인 결과를 받아서 처리한다.
     */


    @Override
    public void endCheckPermission(PermissionResult result)
    {

        super.endCheckPermission(result);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sspermission_activity_permission);

        requestPermission();

    }



}
