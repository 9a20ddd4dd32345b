/*
 * Checks that pausing GameActivity logs the whole seconds since elapsedTime as a tts entry through
 * WebLog, and that a stay under one second logs nothing. The patcher is first set up against a
 * local GameServer so the logs can be posted. The posted q.php forms are then parsed until the
 * expected seconds appear.
 */
package kr.co.sysavan.babysharkjump.base;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import kr.co.sysavan.SSGamePatcher;
import kr.co.sysavan.sspatcher.WebLog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import stubs.GameServer;
import stubs.GameStart;
import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class GameActivityPlayTimeTest {

    @Test
    public void pauseLogsWholeSecondsPlayedAndNothingUnderASecond() throws Exception {
        ActivityController<GameActivity> game = Host.startGame();
        GameServer server = Host.startServer(GameStart.serverFolder(GameActivity.getCmsId()));
        try {
            Host.onGL(game.get(), () -> SSGamePatcher.initPatcher(GameActivity.getCmsId(), GameActivity.getAppId()));
            assertNotNull(Host.awaitNative("onPatchComplete"));

            // resumed 0.5 s ago, then 7.5 s ago
            GameActivity.elapsedTime = System.currentTimeMillis() - 500;
            game.pause();
            game.resume();
            // 7500 ms gives 7 whole seconds with the fraction dropped, while the first pause after
            // 500 ms would give 0, which must not be logged.
            GameActivity.elapsedTime = System.currentTimeMillis() - 7500;
            game.pause();

            // other tests' play time may reach the log too, so only these values are looked for
            List<Long> seconds = awaitPlayTimes(server, 7);
            assertTrue(seconds.contains(7L));
            assertFalse(seconds.contains(0L));
        } finally {
            // The server is stopped even when an assertion fails.
            Host.stopServer(server);
        }
    }

    /** The seconds of every "tts" entry the web log posted, once one of wanted seconds has arrived. */
    private static List<Long> awaitPlayTimes(GameServer server, long wanted) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        List<Long> seconds = new ArrayList<>();
        // Polls for up to 20 s, rebuilding the list each pass from every request so far, and stops
        // once the wanted value appears.
        while (!seconds.contains(wanted) && System.currentTimeMillis() < end) {
            Host.idle();
            // a batch in flight holds the next one back until the next log is added
            WebLog.inst().sendLogToServer();
            Thread.sleep(20);
            seconds.clear();
            for (GameServer.Request request : server.requests()) {
                if (request.path.endsWith("/q.php")) {
                    // Each q.php request's data field is JSON with a log array, and only entries
                    // whose event is tts add their stime.
                    JSONArray logs = new JSONObject(request.form.get("data")).getJSONArray("log");
                    for (int i = 0; i < logs.length(); i++) {
                        if ("tts".equals(logs.getJSONObject(i).getString("event"))) {
                            seconds.add(logs.getJSONObject(i).getLong("stime"));
                        }
                    }
                }
            }
        }
        return seconds;
    }
}
