/*
 * Starts the game activity under Robolectric and checks what it builds and reports. One test walks
 * the content view down to the Cocos2dxGLSurfaceView, then reads the cmsid and marketid from its
 * renderer's JSON env. It also reads GameActivity's static getters through Host.onGL and compares
 * them with the activity and its package name. The other test calls sendInvitationWithSMS and
 * reads the started intent from the activity's shadow, first with a composer available and then
 * with Robolectric checking that started activities resolve.
 */
package kr.co.sysavan.babysharkjump.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import org.cocos2dx.lib.Cocos2dxEditText;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class GameActivityScreenTest {

    @Test
    public void startBuildsTheViewsAroundTheGLViewAndAnswersTheEnv() throws Exception {
        GameActivity activity = Host.startGame().get();

        // The activity's own layout is the first child of android.R.id.content. The assertions fix
        // its child order as FrameLayout, edit text, then the ad layout holding the GL view, so
        // reordering views in GameActivity breaks these indexes.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(3, root.getChildCount());
        assertEquals(FrameLayout.class, root.getChildAt(0).getClass());
        assertTrue(root.getChildAt(1) instanceof Cocos2dxEditText);
        RelativeLayout adLayout = (RelativeLayout) root.getChildAt(2);
        Cocos2dxGLSurfaceView gl = (Cocos2dxGLSurfaceView) adLayout.getChildAt(0);
        JSONObject env = gl.getCocos2dxRenderer().getEnvJson();
        assertEquals(Constants.mCmsId, env.getString("cmsid"));
        assertEquals("googlemarket", env.getString("marketid"));

        // The array lets the lambda hand values out, since it can capture only effectively final
        // locals; the asserts then run on the test thread.
        String[] got = new String[4];
        Host.onGL(activity, () -> {
            got[0] = GameActivity.getCmsId();
            got[1] = GameActivity.getPkgName();
            got[2] = GameActivity.getAppId();
            got[3] = GameActivity.getStore();
        });
        assertSame(activity, GameActivity.getContext());
        assertEquals("YOUR_CMS_ID", got[0]);
        // getPkgName and getAppId both give the package name in this build.
        assertEquals(activity.getPackageName(), got[1]);
        assertEquals(activity.getPackageName(), got[2]);
        assertEquals("googlemarket", got[3]);
    }

    @Test
    public void smsInviteOpensTheComposerWithTheMessage() {
        GameActivity activity = Host.startGame().get();
        Host.onGL(activity, () -> GameActivity.sendInvitationWithSMS("Jump with me!"));

        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertEquals("Jump with me!", sms.getStringExtra("sms_body"));

        // a tablet with no messaging app: nothing opens and the game goes on
        shadowOf(activity.getApplication()).checkActivities(true);
        // With resolution checks on, no activity matches the SMS intent. The test needs the call
        // to return without throwing and to start nothing.
        Host.onGL(activity, () -> GameActivity.sendInvitationWithSMS("Jump with me!"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
