/*
 * Checks that SSGamePush.setBadgeCnt, called on the game's GL thread, broadcasts a launcher badge
 * update carrying the count, the app's package and GameActivity as the class to badge.
 */
package kr.co.sysavan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.util.List;

import kr.co.sysavan.babysharkjump.base.GameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class SSGamePushTest {

    @Test
    public void setBadgeCntTellsTheLauncher() {
        GameActivity activity = Host.startGame().get();
        Host.onGL(activity, () -> SSGamePush.setBadgeCnt(3));

        Application app = RuntimeEnvironment.getApplication();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The badge intent is taken as the latest broadcast, so any sent earlier while the game
        // starts do not affect the checks.
        Intent badge = sent.get(sent.size() - 1);
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", badge.getAction());
        assertEquals(3, badge.getIntExtra("badge_count", -1));
        assertEquals(app.getPackageName(), badge.getStringExtra("badge_count_package_name"));
        assertEquals(GameActivity.class.getName(), badge.getStringExtra("badge_count_class_name"));
    }
}
