/*
 * Tests of the patch flow started by SSGamePatcher.initPatcher against a local GameServer that
 * serves a temporary folder. serve writes the version config, the file list and the listed files
 * into that folder. patch starts the patcher on the GL thread and waits for onPatchComplete, and
 * patcherCalls keeps only the patcher's callbacks so their order can be compared. The tests cover
 * first install, later starts that reuse cached data, failed starts and their retry dialogs,
 * offline starts, update offers, Unity mode, the file helper calls and checksum handling. State
 * outlives a test in three places: the patcher's private folder, the PatchManager singleton and
 * the kr.co.sysavan.server property, which is why startFresh, reflection and stop clear them.
 */
package kr.co.sysavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.os.Process;

import java.io.File;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kr.co.sysavan.babysharkjump.base.GameActivity;
import kr.co.sysavan.sspatcher.PatchManager;
import kr.co.sysavan.sspatcher.R;
import kr.co.sysavan.sspatcher.SsFileHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import stubs.GameServer;
import stubs.Host;
import stubs.NativeGame;

@RunWith(RobolectricTestRunner.class)
public class SSGamePatcherTest {
    /**
     * The callback names the patcher sends to the native game; other native calls are ignored when
     * order is checked.
     */
    static final List<String> PATCHER_CALLS = Arrays.asList("onFirstTimeAppInstall", "onCheckToBeUpdatedFile",
            "onNotiDownloadStatus", "onEventPopupClosed", "onPatchComplete");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private GameServer server;

    @After
    public void stop() {
        if (server != null) {
            Host.stopServer(server);
        }
        // Clearing the property keeps the next test's patcher off the address a failure test set.
        System.clearProperty("kr.co.sysavan.server");
    }

    /** Starts the game with no patcher file of an earlier test: the patcher's folder outlives a test's app. */
    static GameActivity startFresh() {
        GameActivity activity = Host.startGame().get();
        // Only plain files are deleted; folders inside the patcher's folder are left in place.
        for (File file : SsFileHelper.getPrivateLocalFile("").listFiles()) {
            if (file.isFile()) {
                file.delete();
            }
        }
        return activity;
    }

    /**
     * Serves a version config (app_info defaults to version -1) whose list names the files (path, bytes or
     * text, ...) under http://files.example/; returns the list's data, which the game is given.
     */
    static String serve(File root, JSONObject config, Object... files) throws Exception {
        JSONArray names = new JSONArray();
        for (int i = 0; i < files.length; i += 2) {
            byte[] data = files[i + 1] instanceof byte[] ? (byte[]) files[i + 1] : bytes((String) files[i + 1]);
            write(root, (String) files[i], data);
            names.put(new JSONObject().put("url", "http://files.example/" + files[i]).put("checksum", md5(data)));
        }
        // The list file holds the entry array as a string under data, and that string is what
        // serve returns and what onCheckToBeUpdatedFile carries.
        byte[] list = bytes(new JSONObject().put("data", names.toString()).toString());
        write(root, "list/list.json", list);
        // A config given without app_info gets version -1; the update tests give version 2 to get
        // an offer.
        if (!config.has("app_info")) {
            config.put("app_info", new JSONObject().put("version", -1));
        }
        // The list's checksum is what lets a later start keep its cached list, and localpath names
        // the file it is kept in.
        config.put("listdata", new JSONObject().put("url", "http://files.example/list/list.json")
                .put("checksum", md5(list)).put("localpath", "list.json"));
        // The config's path is keyed by the game's CMS id and is the path gets counts in the
        // failure test.
        write(root, "app/version/" + GameActivity.getCmsId() + "_gals", bytes(config.toString()));
        return names.toString();
    }

    static void write(File root, String path, byte[] data) throws Exception {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
    }

    static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    static String md5(byte[] data) throws Exception {
        // A signum of 1 keeps the digest positive, and %032x pads it to 32 lowercase hex digits,
        // so leading zero bytes stay as leading zeros.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
    }

    /** The game's first call, made from its GL thread; waits for the patch to complete. */
    static NativeGame.Call patch(GameActivity activity) {
        Host.onGL(activity, () -> SSGamePatcher.initPatcher(GameActivity.getCmsId(), GameActivity.getAppId()));
        // Tests treat a non-null call as a completed patch.
        return Host.awaitNative("onPatchComplete");
    }

    /** The patcher's callbacks the game received, in order. */
    static List<String> patcherCalls() {
        List<String> calls = new ArrayList<>();
        for (NativeGame.Call call : NativeGame.calls()) {
            if (PATCHER_CALLS.contains(call.method)) {
                // A call prints as its method with its arguments, such as onNotiDownloadStatus(0,
                // 2), which the assertions compare.
                calls.add(call.toString());
            }
        }
        return calls;
    }

    /** Waits for a dialog other than the one shown before. */
    private static AlertDialog awaitDialog(AlertDialog before) {
        // Polls for up to 20 seconds, idling the main looper each round so dialogs posted by the
        // patcher appear. On timeout it returns the unchanged dialog, which the callers' checks
        // then reject.
        long end = System.currentTimeMillis() + 20000;
        while (ShadowAlertDialog.getLatestAlertDialog() == before && System.currentTimeMillis() < end) {
            Host.idle();
        }
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private int gets(String path) {
        int count = 0;
        for (GameServer.Request request : server.requests()) {
            // Counts requests with exactly this path, so a test can tell a cached file (no new
            // request) from a fetched one.
            count += request.path.equals(path) ? 1 : 0;
        }
        return count;
    }

    private boolean awaitWebLog(String event) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            for (GameServer.Request request : server.requests()) {
                // Web logs are form posts to /q.php whose data field holds JSON; the event is
                // matched as a substring of it.
                if (request.path.equals("/q.php") && request.form.get("data").contains("\"event\":\"" + event + "\"")) {
                    return true;
                }
            }
            Host.idle();
        }
        return false;
    }

    @Test
    public void firstStartDownloadsTheListedFilesAndTellsTheGame() throws Exception {
        GameActivity activity = startFresh();
        String list = serve(folder.getRoot(), new JSONObject(), "patch/a.txt", "alpha", "patch/b.txt", "beta");
        server = Host.startServer(folder.getRoot());

        assertNotNull(patch(activity));
        // A first start sends the install notice, then the list, then a status for each file from
        // 0 up to the total, then completion.
        assertEquals(Arrays.asList("onFirstTimeAppInstall()", "onCheckToBeUpdatedFile(\"" + list + "\")",
                "onNotiDownloadStatus(0, 2)", "onNotiDownloadStatus(1, 2)", "onNotiDownloadStatus(2, 2)",
                "onPatchComplete()"), patcherCalls());
        assertEquals("beta", SSGamePatcher.getTextDataFromUrl("http://files.example/patch/b.txt"));
        assertTrue(awaitWebLog("start_app"));
    }

    @Test
    public void laterStartReusesTheCachedConfigAndListWhileItsChecksumHolds() throws Exception {
        String list = serve(folder.getRoot(), new JSONObject(), "patch/a.txt", "alpha");
        server = Host.startServer(folder.getRoot());
        assertNotNull(patch(startFresh()));

        // A second start sends no install notice and fetches neither the list nor the file again,
        // because both checksums still match the cached copies.
        assertNotNull(patch(Host.startGame().get()));
        assertEquals(Arrays.asList("onCheckToBeUpdatedFile(\"" + list + "\")", "onNotiDownloadStatus(0, 1)",
                "onNotiDownloadStatus(1, 1)", "onPatchComplete()"), patcherCalls());
        assertEquals(1, gets("/list/list.json"));
        assertEquals(1, gets("/patch/a.txt"));

        // New file content changes the list's checksum, so the next start fetches the list and the
        // new file.
        String changed = serve(folder.getRoot(), new JSONObject(), "patch/a.txt", "alpha 2");
        assertNotNull(patch(Host.startGame().get()));
        assertEquals(2, gets("/list/list.json"));
        assertEquals(changed, SSGamePatcher.getListConfig());
        assertEquals("alpha 2", SSGamePatcher.getTextDataFromUrl("http://files.example/patch/a.txt"));
    }

    @Test
    public void unreachableOrFailingServerWithNoCacheOffersARetryThatWorks() throws Exception {
        GameActivity activity = startFresh();
        // Pointing the patcher at an address with nothing listening makes its first request fail,
        // and with no cache it shows the connect-failure dialog.
        System.setProperty("kr.co.sysavan.server", "http://127.0.0.1:1");

        Host.onGL(activity, () -> SSGamePatcher.initPatcher(GameActivity.getCmsId(), GameActivity.getAppId()));
        AlertDialog unreachable = awaitDialog(null);
        assertEquals(activity.getString(R.string.sspatcher_fatal_failed_to_connect_to_server),
                shadowOf(unreachable).getMessage().toString());

        server = Host.startServer(folder.getRoot());   // no version config yet: 404
        // The retry button requests the version config once, gets a 404, and opens a new dialog
        // without completing.
        unreachable.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog failing = awaitDialog(unreachable);
        assertNotSame(unreachable, failing);
        assertEquals(1, gets("/app/version/" + GameActivity.getCmsId() + "_gals"));
        assertNull(NativeGame.await("onPatchComplete", 0));

        serve(folder.getRoot(), new JSONObject(), "patch/a.txt", "alpha");
        // The config is now found but its list is not, which still fails with another dialog.
        new File(folder.getRoot(), "list/list.json").delete();   // the config comes, its list does not
        failing.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog listless = awaitDialog(failing);
        assertNotSame(failing, listless);
        assertNull(NativeGame.await("onPatchComplete", 0));

        // Serving again restores the list, so the third retry completes and downloads the file.
        serve(folder.getRoot(), new JSONObject(), "patch/a.txt", "alpha");
        listless.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertNotNull(Host.awaitNative("onPatchComplete"));
        assertEquals("alpha", SSGamePatcher.getTextDataFromUrl("http://files.example/patch/a.txt"));
    }

    @Test
    public void startableWithoutVersionInfoCompletesOfflineWithNoDialog() throws Exception {
        GameActivity activity = startFresh();
        System.setProperty("kr.co.sysavan.server", "http://127.0.0.1:1");
        try {
            Host.onGL(activity, () -> SSGamePatcher.setStartWithoutVersionInfo(true));
            // PatchManager is a singleton that keeps the last list across tests in this process,
            // so the field is cleared by reflection.
            Field list = PatchManager.class.getDeclaredField("latestListConfig");
            list.setAccessible(true);
            list.set(PatchManager.inst(), null);   // a new process holds no list yet
            assertNotNull(patch(activity));
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
            // With start-without-version-info set, an unreachable server still completes the patch
            // with no dialog and an empty list.
            assertEquals("", SSGamePatcher.getListConfig());
        } finally {
            // The setting is static, so it is reset even when an assertion fails.
            SSGamePatcher.setStartWithoutVersionInfo(false);
        }
    }

    @Test
    public void newerAppOnTheServerOffersAnUpdateThatOnlyAForcedOneEnforces() throws Exception {
        serve(folder.getRoot(), new JSONObject("{'app_info':{'version':2,'force_update':0,'notice':'Get 2.0'}}"));
        server = Host.startServer(folder.getRoot());
        assertNotNull(patch(startFresh()));
        AlertDialog optional = awaitDialog(null);
        assertEquals("Get 2.0", shadowOf(optional).getMessage().toString());
        // An optional update shows its notice and the patch still completes, but the list is never
        // fetched.
        assertEquals(0, gets("/list/list.json"));

        // The same config with force_update 1 blocks completion, and dismissing its dialog
        // finishes the activity and kills the process.
        serve(folder.getRoot(), new JSONObject("{'app_info':{'version':2,'force_update':1,'notice':'Must'}}"));
        GameActivity activity = Host.startGame().get();
        Host.onGL(activity, () -> SSGamePatcher.initPatcher(GameActivity.getCmsId(), GameActivity.getAppId()));
        AlertDialog forced = awaitDialog(optional);
        assertEquals("Must", shadowOf(forced).getMessage().toString());
        assertNull(NativeGame.await("onPatchComplete", 0));
        forced.dismiss();
        Host.idle();
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void threePartVersionNameIsOfferedTheUpdateToo() throws Exception {
        GameActivity activity = startFresh();
        PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
        // The installed version name has three parts, and version 2 on the server must still count
        // as newer.
        info.versionName = "1.2.3";
        serve(folder.getRoot(), new JSONObject("{'app_info':{'version':2,'force_update':0,'notice':'Get 2.0'}}"));
        server = Host.startServer(folder.getRoot());
        assertNotNull(patch(activity));
        assertEquals("Get 2.0", shadowOf(awaitDialog(null)).getMessage().toString());
    }

    @Test
    public void unityGameResumesThePatchWithItsOwnList() throws Exception {
        GameActivity activity = startFresh();
        String list = serve(folder.getRoot(), new JSONObject(), "patch/a.txt", "alpha");
        server = Host.startServer(folder.getRoot());
        // Synchronized because the handler's calls and the test's reads may come from different
        // threads.
        List<String> heard = Collections.synchronizedList(new ArrayList<>());
        // In Unity mode the callbacks go to the handler instead of the native game, and the
        // handler lets the patch go on by passing the list back to resumeCheckToBeUpdatedFile.
        SSGamePatcher.setUnityMode(true);
        SSGamePatcher.setUnityHandler(new SSGamePatcher.SSGamePatcherUnityHandler() {
            public void onUnityCheckToBeUpdatedFileUnity(String apilist) {
                SSGamePatcher.resumeCheckToBeUpdatedFile(apilist);
            }

            public void onUnityFirstTimeAppInstall() {
            }

            public void onUnityNotiDownloadStatus(int current, int total) {
                heard.add(current + "/" + total);
            }

            public void onUnityEventPopupClosed(boolean closeByGoto) {
            }

            public void onUnityPatchComplete() {
                heard.add("complete");
            }
        });
        try {
            Host.onGL(activity, () -> SSGamePatcher.initPatcher(GameActivity.getCmsId(), GameActivity.getAppId()));
            long end = System.currentTimeMillis() + 20000;
            while (!heard.contains("complete") && System.currentTimeMillis() < end) {
                Host.idle();
            }
            assertEquals(Arrays.asList("0/1", "1/1", "complete"), heard);
            // No native patcher callback is made in Unity mode.
            assertTrue(patcherCalls().isEmpty());
            assertEquals(list, SSGamePatcher.getListConfig());
            assertEquals("alpha", SSGamePatcher.getTextDataFromUrl("http://files.example/patch/a.txt"));
        } finally {
            // Both settings are static, so they are reset even when an assertion fails.
            SSGamePatcher.setUnityMode(false);
            SSGamePatcher.setUnityHandler(null);
        }
    }

    @Test
    public void patchedFileCallsAnswerFromTheDownloadedFiles() throws Exception {
        GameActivity activity = startFresh();
        String list = serve(folder.getRoot(), new JSONObject(), "patch/sub/a.txt", "alpha");
        server = Host.startServer(folder.getRoot());
        assertNotNull(patch(activity));

        String url = "http://files.example/patch/sub/a.txt";
        String missing = "http://files.example/patch/none.txt";
        // The local name is the URL's path after the host with slashes turned into underscores and
        // the query dropped: patch/sub/a.txt?v=2 gives patch_sub_a.txt.
        assertEquals("patch_sub_a.txt", SSGamePatcher.convertUrlToLocalPath(url + "?v=2"));
        assertEquals("alpha", new String(Files.readAllBytes(new File(SSGamePatcher.getPatchFilePath(url)).toPath())));
        assertTrue(SSGamePatcher.isPatchFileExist(url));
        assertFalse(SSGamePatcher.isPatchFileExist(missing));
        assertEquals("alpha", SSGamePatcher.getTextDataFromUrl(url));
        // A file that was never downloaded gives empty strings instead of errors, from both
        // getTextDataFromUrl and calcMD5.
        assertEquals("", SSGamePatcher.getTextDataFromUrl(missing));
        assertEquals(md5(bytes("alpha")), SSGamePatcher.calcMD5(SSGamePatcher.getPatchFilePath(url)));
        assertEquals("", SSGamePatcher.calcMD5(SSGamePatcher.getPatchFilePath(missing)));
        assertEquals(list, SSGamePatcher.getListConfig());
    }

    @Test
    public void fileNotMatchingItsChecksumIsDeletedAndAStaleOneReplaced() throws Exception {
        GameActivity activity = startFresh();
        serve(folder.getRoot(), new JSONObject(), "patch/a.txt", "alpha", "patch/b.txt", "beta");
        // The served a.txt no longer matches its listed checksum, and a stale local b.txt already
        // sits in the patcher's folder.
        write(folder.getRoot(), "patch/a.txt", bytes("tampered"));
        Files.write(SsFileHelper.getPrivateLocalFile("patch_b.txt").toPath(), bytes("old beta"));
        server = Host.startServer(folder.getRoot());

        assertNotNull(patch(activity));
        // Both files count toward the status, but a.txt, which fails its checksum, is deleted and
        // b.txt is replaced with the served content.
        assertTrue(patcherCalls().contains("onNotiDownloadStatus(2, 2)"));
        assertFalse(SSGamePatcher.isPatchFileExist("http://files.example/patch/a.txt"));
        assertEquals("beta", SSGamePatcher.getTextDataFromUrl("http://files.example/patch/b.txt"));
    }
}
