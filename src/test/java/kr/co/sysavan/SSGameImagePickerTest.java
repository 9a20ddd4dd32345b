/*
 * Checks the image picker bridge. A call on the GL thread starts a pick activity for a cropped
 * square JPEG written to a temporary file. The activity result then either moves that file to the
 * requested path or reports an empty path. Results are delivered through Robolectric's shadow
 * activity, and the outcome reaches the game through the onSSGameImagePickerResult native
 * callback.
 */
package kr.co.sysavan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.nio.file.Files;

import kr.co.sysavan.babysharkjump.base.GameActivity;
import kr.co.sysavan.sspatcher.SsFileHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import stubs.Host;
import stubs.NativeGame;

@RunWith(RobolectricTestRunner.class)
public class SSGameImagePickerTest {
    private GameActivity activity;
    private File dst;

    @Before
    public void setUp() {
        activity = Host.startGame().get();
        // The target lives in the app's files folder. It need not exist before picking.
        dst = new File(activity.getFilesDir(), "profile.jpg");
    }

    /** Asks for a 256 px square image into dst and returns the picker request the game started. */
    private ShadowActivity.IntentForResult pick() {
        Host.onGL(activity, () -> {
            // The temporary path is set first, so the picker's output lands under the picker
            // folder.
            SSGameImagePicker.setTemporaryPath("picker");
            SSGameImagePicker.pickImageToFile(dst.getAbsolutePath(), 256);
        });
        // Returns the newest intent started for a result; null means pickImageToFile started none.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void pickedImageIsCopiedToTheFileAndItsPathGoesToTheGame() throws Exception {
        ShadowActivity.IntentForResult request = pick();
        Intent picker = request.intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        assertEquals("image/*", picker.getType());
        // The crop extras ask for a 1:1 region scaled to 256 × 256, the size passed to
        // pickImageToFile.
        assertEquals("true", picker.getStringExtra("crop"));
        assertEquals(256, picker.getIntExtra("outputX", 0));
        assertEquals(256, picker.getIntExtra("outputY", 0));
        assertEquals(1, picker.getIntExtra("aspectX", 0));
        assertEquals(1, picker.getIntExtra("aspectY", 0));
        assertEquals("JPEG", picker.getStringExtra("outputFormat"));
        // The app's private files (SsFileHelper keeps the files folder it first saw).
        File temp = new File(((Uri) picker.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        assertEquals(SsFileHelper.getPrivateLocalFile("picker/__temp__image__.jpg"), temp);
        // Length 0: nothing has been written to the temporary file yet.
        assertEquals(0, temp.length());

        // The picker app writes the cropped image where it was asked to, then answers OK.
        byte[] image = { (byte) 0xff, (byte) 0xd8, 1, 2, 3 };
        Files.write(temp.toPath(), image);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent());

        assertEquals(dst.getAbsolutePath(), Host.awaitNative("onSSGameImagePickerResult").args[0]);
        // The bytes arrive at dst unchanged, byte for byte.
        assertArrayEquals(image, Files.readAllBytes(dst.toPath()));
        // The temporary file is removed once its content is at dst.
        assertFalse(temp.exists());
    }

    @Test
    public void cancelGivesAnEmptyPathAndKeepsTheFileOtherResultsAreNotThePickers() throws Exception {
        byte[] old = { 7, 7, 7 };
        Files.write(dst.toPath(), old);
        Intent picker = pick().intent;
        // A cancel result carries a null data intent.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertEquals("", Host.awaitNative("onSSGameImagePickerResult").args[0]);
        // A cancelled pick leaves the old file as it was.
        assertArrayEquals(old, Files.readAllBytes(dst.toPath()));

        NativeGame.clear();
        // Request code 1 is not the picker's, so the handler returns false and sends no callback.
        // idle() drains queued work before the calls are counted.
        assertFalse(SSGameImagePicker.onSSGameImagePickerActivityResult(1, Activity.RESULT_OK, null));
        Host.idle();
        assertEquals(0, NativeGame.calls().size());
    }
}
