/*
 * Checks GameActivity.confirmPermissions. With Korean qualifiers, the first call shows a
 * PermissionDialog with storage and camera rows, and onConfirmPermissions(true) reaches the game
 * only after confirm is tapped. Later calls, and any other language, report at once without a
 * dialog.
 */
package kr.co.sysavan.babysharkjump.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;

import kr.co.sysavan.sspermission.PermissionDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.Host;
import stubs.NativeGame;

@RunWith(RobolectricTestRunner.class)
public class GameActivityPermissionsTest {

    private static int confirmations() {
        int n = 0;
        for (NativeGame.Call call : NativeGame.calls()) {
            if (call.method.equals("onConfirmPermissions")) {
                // Every confirmation must carry exactly one argument, true, or the count fails the
                // test.
                assertEquals(Arrays.asList(true), Arrays.asList(call.args));
                n++;
            }
        }
        return n;
    }

    @Test
    public void koreanDeviceSeesTheDialogOnceThenConfirms() {
        // The +ko qualifier makes the device language Korean for this test only.
        RuntimeEnvironment.setQualifiers("+ko");
        GameActivity activity = Host.startGame().get();
        Host.onGL(activity, GameActivity::confirmPermissions);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PermissionDialog);
        assertTrue(dialog.isShowing());
        assertEquals(0, confirmations());
        RecyclerView rows = dialog.findViewById(kr.co.sysavan.sspermission.R.id.recyclerview);
        // required title + storage, optional title + camera, option description, notice
        assertEquals(6, rows.getAdapter().getItemCount());
        // Measuring and laying out the list creates its view holders, so rows 1 and 3 can be found
        // by position.
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 2000);
        ImageView storage = rows.findViewHolderForAdapterPosition(1).itemView.findViewById(kr.co.sysavan.sspermission.R.id.imgItem);
        assertEquals(R.drawable.sspermission_item_storage, shadowOf(storage.getDrawable()).getCreatedFromResId());
        ImageView camera = rows.findViewHolderForAdapterPosition(3).itemView.findViewById(kr.co.sysavan.sspermission.R.id.imgItem);
        assertEquals(R.drawable.sspermission_item_camera, shadowOf(camera.getDrawable()).getCreatedFromResId());

        dialog.findViewById(kr.co.sysavan.sspermission.R.id.confirm).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(1, confirmations());

        // shown once: the next time the game is told at once
        ShadowDialog.reset();
        Host.onGL(activity, GameActivity::confirmPermissions);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(2, confirmations());
    }

    @Test
    public void otherLanguageConfirmsAtOnce() {
        GameActivity activity = Host.startGame().get();
        Host.onGL(activity, GameActivity::confirmPermissions);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(1, confirmations());
    }
}
