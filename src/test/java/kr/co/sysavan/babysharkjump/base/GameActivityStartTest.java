package kr.co.sysavan.babysharkjump.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import kr.co.sysavan.SSGamePatcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.GameServer;
import stubs.GameStart;
import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class GameActivityStartTest {

    @Test
    public void startPatchesAndTellsTheGame() throws Exception {
        GameActivity activity = Host.startGame().get();
        GameServer server = Host.startServer(GameStart.serverFolder(GameActivity.getCmsId()));
        try {
            Host.onGL(activity, () -> SSGamePatcher.initPatcher(GameActivity.getCmsId(), GameActivity.getAppId()));
            assertNotNull(Host.awaitNative("onPatchComplete"));
            assertEquals("patched by the start\n", SSGamePatcher.getTextDataFromUrl("/patch/start.txt"));
        } finally {
            Host.stopServer(server);
        }
    }
}
