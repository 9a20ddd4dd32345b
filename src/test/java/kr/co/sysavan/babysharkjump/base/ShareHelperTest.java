/*
 * Exercises ShareHelper and FacebookShareHelper against a started GameActivity that has an empty
 * shot.png in its files dir. A share target is made visible by registering a component and an
 * ACTION_SEND image filter with the shadow package manager. checkShareTarget and shareImage run
 * through Host.onGL, and the outgoing intent is read from the activity's shadow. The result sent
 * to native code is read with Host.awaitNative("nativeOnShareImageResult"); the tests expect its
 * first argument to be 0 after a share is started. The Facebook case stores a session first and
 * relies on an image that fails to decode.
 */
package kr.co.sysavan.babysharkjump.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.ssbooks.share.SessionStore;
import com.ssbooks.share.facebook.FacebookClient;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class ShareHelperTest {
    private GameActivity activity;
    private File image;

    @Before
    public void setUp() throws Exception {
        activity = Host.startGame().get();
        image = new File(activity.getFilesDir(), "shot.png");
        // The file only has to exist: its Uri is compared, but its contents are never read.
        image.createNewFile();
    }

    @Test
    public void installedTargetIsSeenAndGetsTheImageWithText() throws Exception {
        // Instagram is installed and takes images sent to it.
        ComponentName share = new ComponentName("com.instagram.android", "com.instagram.android.Share");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("image/*");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Both the activity and its filter are registered, and with that setup Instagram is
        // reported present. Twitter, with nothing registered, is reported missing.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(share);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(share, filter);

        boolean[] seen = new boolean[2];
        Host.onGL(activity, () -> {
            seen[0] = ShareHelper.checkShareTarget(ShareHelper.TARGET_INSTAGRAM);
            seen[1] = ShareHelper.checkShareTarget(ShareHelper.TARGET_TWITTER);
            ShareHelper.shareImage(ShareHelper.TARGET_INSTAGRAM, image.getAbsolutePath(), "Look at my jump!");
        });
        assertTrue(seen[0]);
        assertFalse(seen[1]);

        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.instagram.android", sent.getPackage());
        assertEquals("image/*", sent.getType());
        assertEquals("Look at my jump!", sent.getStringExtra(Intent.EXTRA_TEXT));
        // EXTRA_STREAM must equal Uri.fromFile of the same file, a file Uri built from the
        // absolute path passed to shareImage.
        assertEquals(Uri.fromFile(image), sent.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(0, Host.awaitNative("nativeOnShareImageResult").args[0]);
    }

    @Test
    public void googlePlusGetsTheTextAndImageThroughShareCompat() {
        // No package is registered for this target, yet an intent is still started with the
        // target's package.
        Host.onGL(activity, () -> ShareHelper.shareImage(ShareHelper.TARGET_GOOGLE_PLUS, image.getAbsolutePath(), "Look!"));

        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.google.android.apps.plus", sent.getPackage());
        assertEquals("text/plain", sent.getType());
        assertEquals("Look!", sent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Uri.fromFile(image), sent.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(0, Host.awaitNative("nativeOnShareImageResult").args[0]);
    }

    @Test
    public void facebookShareOfAPictureThatIsGoneDropsItsLoadingDialog() {
        // signed in to Facebook before
        FacebookClient session = new FacebookClient(Constants.FACEBOOK_APP_ID);
        // The token value is arbitrary; the test only needs a stored session that has some token.
        session.setAccessToken("token");
        SessionStore.save(session, activity);

        // as on a device, a picture file that is gone decodes to nothing
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        new FacebookShareHelper(activity, "Look!", new File(activity.getFilesDir(), "gone.png").getPath()).shareFacebook();
        // Host.idle lets queued work finish before the dialog is checked.
        Host.idle();
        // The latest dialog is the loading dialog opened by shareFacebook. It must be dismissed,
        // not left showing, when the picture cannot be loaded.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
