/*
 * Drives the permission flow of the sample activities under Robolectric, where storage is the
 * required permission and camera the optional one. Requests are answered through the activity's
 * onRequestPermissionsResult. Each test checks which request codes were asked and which
 * PermissionResult values reached endCheckPermission. Dialogs are found through ShadowDialog, and
 * the main looper is idled after each answer or button press so the next posted step runs before
 * the assertions. PermissionManager.inst() keeps its settings between tests, so the force-finish
 * flag is reset after each one.
 */
package kr.co.sysavan.sspermission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kr.co.sysavan.sspermission.PermissionActivity.PermissionResult;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE; // required
    private static final String CAMERA = Manifest.permission.CAMERA; // optional

    /** The samples as an app uses them, keeping the results their endCheckPermission gets. */
    public static class Direct extends SamplePermissionActivity {
        /**
         * Every result the flow delivers, in order. Tests compare the whole list, so an extra or
         * repeated call also fails.
         */
        final List<PermissionResult> results = new ArrayList<>();

        @Override
        public void endCheckPermission(PermissionResult result) {
            results.add(result);
            super.endCheckPermission(result);
        }
    }

    /**
     * The same recorder, over the sample that shows the explanation dialog before asking.
     */
    public static class WithDialog extends SamplePermissionActivityWithDialog {
        final List<PermissionResult> results = new ArrayList<>();

        @Override
        public void endCheckPermission(PermissionResult result) {
            results.add(result);
            super.endCheckPermission(result);
        }
    }

    @After
    public void noForcedFinish() {
        // Without this reset, the force-finish setting turned on in
        // aRequiredDenialOffersSettingsOrQuit would make later tests finish on failure.
        PermissionManager.inst().setForceFinishFailRequest(false);
    }

    private static void assertAsked(Activity activity, int requestCode, String permission) {
        // Only the most recent request is checked, so each call confirms that exactly one
        // permission went out with the expected code.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(requestCode, request.requestCode);
        assertArrayEquals(new String[] { permission }, request.requestedPermissions);
    }

    private static void answer(Activity activity, int requestCode, String permission, boolean grant) {
        if (grant) {
            // The grant is recorded on the application first, so any later permission check by the
            // flow sees it as granted and does not depend only on the callback.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        }
        activity.onRequestPermissionsResult(requestCode, new String[] { permission },
                new int[] { grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED });
        // Runs whatever the result handler posted, such as the next request or the denial dialog.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void afterTheDialogDeniedPermissionsAreAskedOneAtATime() {
        // Selects Korean resources, so the dialog is built under the ko qualifier.
        RuntimeEnvironment.setQualifiers("+ko");
        WithDialog activity = Robolectric.buildActivity(WithDialog.class).setup().get();
        // This is set after setup, while the dialog is already showing and nothing has been asked
        // yet. It therefore only takes effect when confirm is pressed.
        PermissionManager.inst().setRequestOptionalPermissionsOnceAfterPermissionDialog(true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PermissionDialog);
        assertNull(shadowOf(activity).getLastRequestedPermission());

        dialog.findViewById(R.id.confirm).performClick();
        // Request codes count up from 0 as permissions are asked one at a time: storage first with
        // code 0, then camera with code 1, only after storage has been answered.
        assertAsked(activity, 0, STORAGE);
        answer(activity, 0, STORAGE, true);
        assertAsked(activity, 1, CAMERA);
        answer(activity, 1, CAMERA, false);

        assertFalse(dialog.isShowing());
        // The denied camera permission is optional, so the only result is SUCCESS_REQUIRED and no
        // denial dialog follows.
        assertEquals(Arrays.asList(PermissionResult.SUCCESS_REQUIRED), activity.results);
    }

    @Test
    public void grantedPermissionsPassAndOptionalOnesAreSkipped() {
        // Storage is granted before the start, so nothing is asked, not even the optional camera.
        // The result is SUCCESS_REQUIRED, not SUCCESS_ALL.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        Direct activity = Robolectric.buildActivity(Direct.class).setup().get();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(Arrays.asList(PermissionResult.SUCCESS_REQUIRED), activity.results);
    }

    @Test
    public void anAppDeclaringNoPermissionsStartsWithoutAsking() {
        Application app = RuntimeEnvironment.getApplication();
        // Clearing the package's requested permissions leaves nothing to check, and the flow
        // reports SUCCESS_ALL without any request.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).requestedPermissions = null;
        Direct activity = Robolectric.buildActivity(Direct.class).setup().get();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(Arrays.asList(PermissionResult.SUCCESS_ALL), activity.results);
    }

    @Test
    public void aRequiredDenialOffersSettingsOrQuit() {
        Direct first = Robolectric.buildActivity(Direct.class).setup().get();
        assertAsked(first, 0, STORAGE);
        answer(first, 0, STORAGE, false);
        // The denial dialog's message text must be the sspermission_denied_message string.
        AlertDialog denied = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(first.getString(R.string.sspermission_denied_message),
                ((TextView) denied.findViewById(android.R.id.message)).getText().toString());
        denied.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Quitting without force-finish reports FAIL and leaves the activity running.
        assertEquals(Arrays.asList(PermissionResult.FAIL), first.results);
        assertFalse(first.isFinishing());

        // asked once already: the next start goes straight to the dialog
        Direct second = Robolectric.buildActivity(Direct.class).setup().get();
        assertNull(shadowOf(second).getLastRequestedPermission());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The settings button opens the app details screen for this package, with the data set to
        // package:<name>.
        Intent settings = shadowOf(second).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:" + second.getPackageName()), settings.getData());

        // With force-finish on, the same quit button reports FAIL_FINISH and finishes the
        // activity.
        PermissionManager.inst().setForceFinishFailRequest(true);
        Direct third = Robolectric.buildActivity(Direct.class).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList(PermissionResult.FAIL_FINISH), third.results);
        assertTrue(third.isFinishing());
    }

    @Test
    public void sampleDialogShowsTheDialogAndItsButtonClosesIt() throws Exception {
        // Each of the four screens must be declared in the manifest, because getActivityInfo
        // throws when a component is not found.
        for (Class<?> screen : Arrays.asList(PermissionActivity.class, SamplePermissionActivity.class,
                SamplePermissionActivityWithDialog.class, SampleDialog.class)) {
            Activity any = Robolectric.buildActivity(Activity.class).get();
            assertNotNull(any.getPackageManager().getActivityInfo(new ComponentName(any, screen), 0));
        }
        // SampleDialog only shows the dialog, and pressing confirm must dismiss it.
        Robolectric.buildActivity(SampleDialog.class).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PermissionDialog);
        dialog.findViewById(R.id.confirm).performClick();
        assertFalse(dialog.isShowing());
    }
}
