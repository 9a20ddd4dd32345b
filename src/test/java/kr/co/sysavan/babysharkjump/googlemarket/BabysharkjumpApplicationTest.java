/*
 * Checks what the Robolectric application, which must be BabysharkjumpApplication, sets up at
 * start. It checks Constants.mAppId and mStore, a default FirebaseApp, and push settings stored in
 * the "sspush" SharedPreferences. The test calls nothing itself: every value is read after the
 * application's own startup has run.
 */
package kr.co.sysavan.babysharkjump.googlemarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;

import kr.co.sysavan.babysharkjump.base.Constants;
import kr.co.sysavan.babysharkjump.base.GameActivity;
import kr.co.sysavan.sspush.SSPush_FCM;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BabysharkjumpApplicationTest {

    @Test
    public void startFillsConstantsStartsFirebaseAndPush() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof BabysharkjumpApplication);
        assertEquals(app.getPackageName(), Constants.mAppId);
        assertEquals("googlemarket", Constants.mStore);
        assertNotNull(FirebaseApp.getInstance());

        // Each key is read with a default that fails its assertion if startup did not write it:
        // null for strings, 0 for ints, and false for the badge flag.
        SharedPreferences push = app.getSharedPreferences("sspush", Context.MODE_PRIVATE);
        assertEquals(Constants.mCmsId, push.getString("appid_old_cmsid", null));
        assertEquals(R.drawable.sspush_noti_icon, push.getInt("small_icon_resid", 0));
        // The color is compared with the integer resource, so changing sspush_noti_color needs no
        // change here.
        assertEquals(app.getResources().getInteger(R.integer.sspush_noti_color), push.getInt("small_icon_color", 0));
        assertTrue(push.getBoolean("badge_enabled", false));
        assertEquals(GameActivity.class.getName(), push.getString("intent_class", null));
        assertEquals(SSPush_FCM.class.getName(), push.getString("push_type", null));
    }
}
