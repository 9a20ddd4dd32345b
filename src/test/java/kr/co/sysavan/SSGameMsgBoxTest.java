/*
 * Tests for SSGameMsgBox boxes opened from the GL thread. show resets the box, adds the buttons in
 * order, opens a plain or input box, and returns the latest AlertDialog. result clicks one dialog
 * button and returns the arguments of the native callback it caused. The tests pin how button
 * order maps to dialog buttons and to the index sent back, what cancel sends, and that a request
 * made while a box is open is dropped.
 */
package kr.co.sysavan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.app.AlertDialog;
import android.widget.EditText;

import kr.co.sysavan.babysharkjump.base.GameActivity;
import kr.co.sysavan.ssgamelib.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.Host;
import stubs.NativeGame;

@RunWith(RobolectricTestRunner.class)
public class SSGameMsgBoxTest {
    private GameActivity activity;

    @Before
    public void start() {
        activity = Host.startGame().get();
    }

    /** Shows a box from the GL thread as the native game does; returns the dialog on screen. */
    private AlertDialog show(boolean input, String title, int seq, String... buttons) {
        Host.onGL(activity, () -> {
            // Buttons are added after reset in the order given, and that order sets the index the
            // game gets back.
            SSGameMsgBox.reset();
            for (String button : buttons) {
                SSGameMsgBox.addBtn(button);
            }
            if (input) {
                SSGameMsgBox.showMsgInputBox(title, "message", seq, 0);
            } else {
                SSGameMsgBox.showMsgBox(title, "message", seq, 0);
            }
        });
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static Object[] result(AlertDialog dialog, int button, String method) {
        // Clearing first makes awaitNative find the call caused by this click, not one left over
        // from an earlier box.
        NativeGame.clear();
        dialog.getButton(button).performClick();
        NativeGame.Call call = Host.awaitNative(method);
        assertNotNull(call);
        return call.args;
    }

    @Test
    public void pressedButtonReachesTheGameWithItsIndex() {
        AlertDialog one = show(false, "one", 11, "OK");
        assertEquals("OK", one.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // The arguments are the request's seq followed by the pressed button's index.
        assertArrayEquals(new Object[] { 11, 0 }, result(one, AlertDialog.BUTTON_POSITIVE, "onSSGameMsgBoxResult"));

        AlertDialog two = show(false, "two", 12, "Yes", "No");
        // With two buttons the first is the positive button (0) and the second the negative button
        // (1).
        assertArrayEquals(new Object[] { 12, 1 }, result(two, AlertDialog.BUTTON_NEGATIVE, "onSSGameMsgBoxResult"));

        AlertDialog three = show(false, "three", 13, "A", "B", "C");
        // With three buttons, A is positive (0), B is neutral (1) and C is negative (2), so
        // neutral gives 1 here.
        assertArrayEquals(new Object[] { 13, 1 }, result(three, AlertDialog.BUTTON_NEUTRAL, "onSSGameMsgBoxResult"));
        // The click closed the box, so a new request with seq 14 is needed to press C.
        three = show(false, "three", 14, "A", "B", "C");
        assertArrayEquals(new Object[] { 14, 2 }, result(three, AlertDialog.BUTTON_NEGATIVE, "onSSGameMsgBoxResult"));
    }

    @Test
    public void inputBoxSendsTypedTextAndCancelSends99() {
        AlertDialog box = show(true, "name?", 21, "OK", "Cancel");
        ((EditText) box.findViewById(R.id.editTextDialogUserInput)).setText("Shark");
        assertArrayEquals(new Object[] { 21, 0, "Shark" },
                result(box, AlertDialog.BUTTON_POSITIVE, "onSSGameMsgInputBoxResult"));

        box = show(true, "name?", 22, "OK", "Cancel");
        ((EditText) box.findViewById(R.id.editTextDialogUserInput)).setText("typed");
        NativeGame.clear();
        // Cancelling sends index 99 with an empty string, ignoring the text typed in the field.
        box.cancel();
        assertArrayEquals(new Object[] { 22, 99, "" }, Host.awaitNative("onSSGameMsgInputBoxResult").args);
    }

    @Test
    public void repeatedRequestIsDroppedUntilItsResultIsDelivered() {
        AlertDialog first = show(false, "again", 31, "OK");
        // While the first box is open, a second request is dropped: the same dialog stays on
        // screen and seq 31, not 32, comes back.
        assertSame(first, show(false, "AGAIN", 32, "OK"));
        assertArrayEquals(new Object[] { 31, 0 }, result(first, AlertDialog.BUTTON_POSITIVE, "onSSGameMsgBoxResult"));

        AlertDialog next = show(false, "again", 33, "OK");
        // Once the first result is delivered, a request opens a new dialog again.
        assertNotSame(first, next);
        assertArrayEquals(new Object[] { 33, 0 }, result(next, AlertDialog.BUTTON_POSITIVE, "onSSGameMsgBoxResult"));
    }
}
