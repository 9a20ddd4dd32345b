/*
 * Exercises SSGameContentProxy downloads end to end. A request made on the game thread starts an
 * SSDownloadTask, and each state change reaches the game as onSSGameContentProxyDownloadState(url,
 * received, total, state); the helpers turn these into "received/total/state" strings. Files come
 * from a local game server rooted in a temporary folder, whose request log shows how often a path
 * was fetched, or from a MockWebServer when headers or timing must be controlled. Tests then read
 * back the stored file, the proxy's size and free-space queries, and deletion. Both servers exist
 * per test and are stopped after it.
 */
package kr.co.sysavan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Base64;

import java.io.File;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kr.co.sysavan.babysharkjump.base.GameActivity;
import kr.co.sysavan.ssgamelib.SSDownloadTask;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.GameServer;
import stubs.Host;
import stubs.NativeGame;

@RunWith(RobolectricTestRunner.class)
public class SSGameContentProxyTest {
    /**
     * These are the codes the game receives as the last state value. The progress entries seen in
     * these tests carry 1.
     */
    private static final int FINISHED = 2, ALREADY_FINISHED = 3, CANCELED = 4, ERROR = 5, INVALID_CHECKSUM = 6;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final MockWebServer mock = new MockWebServer();
    private GameActivity activity;
    private GameServer server;

    @Before
    public void start() throws Exception {
        activity = Host.startGame().get();
        server = Host.startServer(folder.getRoot());
    }

    @After
    public void stop() throws Exception {
        Host.stopServer(server);
        mock.shutdown();
    }

    /** Puts the file on the game server; returns its url. */
    private String serve(String name, byte[] data) throws Exception {
        SSGamePatcherTest.write(folder.getRoot(), "content/" + name, data);
        return "http://files.example/content/" + name;
    }

    private static byte[] data(int size) {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            // Adding i / 251 shifts the pattern every 251 bytes, so it never repeats with a
            // 256-byte period. For example, byte 1 is 31 and byte 251 is (7781 + 1) mod 256 = 102,
            // so a chunk written at the wrong offset changes the content.
            data[i] = (byte) (i * 31 + i / 251);
        }
        return data;
    }

    private int gets(String path) {
        int count = 0;
        for (GameServer.Request request : server.requests()) {
            // Counts hits on one path, so a download answered from disk shows up as no new
            // request.
            count += request.path.equals(path) ? 1 : 0;
        }
        return count;
    }

    private void download(String url, boolean checkValidation) {
        Host.onGL(activity, () -> SSGameContentProxy.download(url, "local", checkValidation));
    }

    /** The states the game received for url, as "received/total/state". */
    private static List<String> states(String url) {
        List<String> states = new ArrayList<>();
        for (NativeGame.Call call : NativeGame.calls()) {
            // Keeps only this url's state calls, in the order they arrived.
            if (call.method.equals("onSSGameContentProxyDownloadState") && call.args[0].equals(url)) {
                states.add(call.args[1] + "/" + call.args[2] + "/" + call.args[3]);
            }
        }
        return states;
    }

    /** Waits for the state and returns the last one received for url. */
    private static String await(String url, int state) {
        // Polls for up to 20 s, idling between checks so callbacks posted to the main thread get
        // delivered.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            for (String received : states(url)) {
                // Returns the first entry with that state. On timeout it returns the whole list,
                // so the failing assertion shows what did arrive.
                if (received.endsWith("/" + state)) {
                    return received;
                }
            }
            Host.idle();
        }
        return String.valueOf(states(url));
    }

    @Test
    public void downloadReportsProgressThenFinishedThenAlreadyFinishedAndKeepsTheFile() throws Exception {
        byte[] body = data(100000);
        String url = serve("pack.bin", body);

        download(url, true);
        // The finished entry reports the full size as both received and total.
        assertEquals("100000/100000/" + FINISHED, await(url, FINISHED));
        List<String> states = states(url);
        // Before any bytes count, there are two reports at zero received: the first has total -1
        // and the second carries the real size.
        assertEquals(Arrays.asList("0/-1/1", "0/100000/1"), states.subList(0, 2));
        long last = 0;
        // Every entry between those two and the final one must be progress with the full total and
        // a strictly larger received count.
        for (String progress : states.subList(2, states.size() - 1)) {
            long received = Long.parseLong(progress.split("/")[0]);
            assertTrue(progress, received > last && progress.endsWith("/100000/1"));
            last = received;
        }
        assertArrayEquals(body, Files.readAllBytes(new File(SSGameContentProxy.getFilePathFromUrl(url)).toPath()));

        NativeGame.clear();
        // The file is already complete on disk, so the second call reports 1/1 with
        // ALREADY_FINISHED and the server still saw a single GET.
        download(url, true);
        assertEquals("1/1/" + ALREADY_FINISHED, await(url, ALREADY_FINISHED));
        assertEquals(1, gets("/content/pack.bin"));

        assertEquals(100000, SSGameContentProxy.getContentSize(url));
        assertEquals(100000, SSGameContentProxy.getDonwloadedSize(url));
        long free = SSGameContentProxy.getFreeSpace();
        assertTrue(SSGameContentProxy.checkFreeSpace(100000));
        // Twice the free space can never fit, whatever the device reports.
        assertFalse(SSGameContentProxy.checkFreeSpace(free * 2));
        assertTrue(SSGameContentProxy.deleteFile(url));
        assertEquals(0, SSGameContentProxy.getContentSize(url));
        // After deletion the size is 0, and a second delete has nothing to remove, so it returns
        // false.
        assertFalse(SSGameContentProxy.deleteFile(url));
    }

    @Test
    public void checksumDifferingFromTheServersIsReportedOnlyWhenValidationIsAsked() throws Exception {
        // The header holds the MD5 of a different body, so the seven-byte payload cannot match it.
        String md5OfOther = Base64.encodeToString(MessageDigest.getInstance("MD5").digest("other".getBytes()), Base64.NO_WRAP);
        mock.enqueue(new MockResponse().setBody("payload").setHeader("Content-MD5", md5OfOther));
        String url = mock.url("/content/bad.bin").toString();

        download(url, true);
        assertEquals("7/7/" + INVALID_CHECKSUM, await(url, INVALID_CHECKSUM));
        // With validation off, the file kept from the first run counts as already finished even
        // though its checksum failed.
        download(url, false);
        assertEquals("1/1/" + ALREADY_FINISHED, await(url, ALREADY_FINISHED));
    }

    @Test
    public void missingFileOrNoNetworkIsAnError() throws Exception {
        String missing = "http://files.example/content/missing.bin";
        download(missing, false);
        // A file the server lacks ends at 0 received and total -1, the same values as a download's
        // first report.
        assertEquals("0/-1/" + ERROR, await(missing, ERROR));

        String url = serve("offline.bin", data(10));
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the proxy must report the error once, as 1/1, without sending
        // any request.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        download(url, false);
        assertEquals("1/1/" + ERROR, await(url, ERROR));
        assertEquals(1, states(url).size());
        assertEquals(0, gets("/content/offline.bin"));
    }

    @Test
    public void canceledDownloadsAreReportedAndTheNextOneResumes() throws Exception {
        byte[] body = data(128 * 1024);
        List<String> ranges = new ArrayList<>();
        mock.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String range = request.getHeader("Range");
                ranges.add(String.valueOf(range));
                if (range == null) {
                    // Without a Range header the full body is sent 4096 bytes every 100 ms, so the
                    // 131072 bytes take about 3.2 s and a cancel can land midway.
                    return new MockResponse().setBody(new Buffer().write(body)).throttleBody(4096, 100, TimeUnit.MILLISECONDS);
                }
                // A resume header such as bytes=N- reduces to N once every non-digit is removed,
                // and the rest of the body is served with status 206.
                int from = Integer.parseInt(range.replaceAll("\\D", ""));
                return new MockResponse().setResponseCode(HttpURLConnection.HTTP_PARTIAL).setBody(new Buffer().write(body, from, body.length - from));
            }
        });
        String url = mock.url("/content/big.bin").toString();
        String queued = mock.url("/content/queued.bin").toString();

        download(url, false);
        download(queued, false);
        long end = System.currentTimeMillis() + 20000;
        // Three states means at least one progress report after the two initial ones, so the
        // transfer has started.
        while (states(url).size() < 3 && System.currentTimeMillis() < end) {
            Host.idle();
        }
        // The queued download is canceled before the running one stops, so it reports only a
        // canceled state.
        Host.onGL(activity, () -> SSGameContentProxy.cancelDownload(queued));
        Host.onGL(activity, SSGameContentProxy::cancelAllDownloads);
        String canceled = await(url, CANCELED);
        // The canceled entry keeps the total of 131072 and the bytes received so far.
        assertTrue(canceled, canceled.endsWith("/131072/" + CANCELED));
        await(queued, CANCELED);   // the queued task runs, and reports, after the first one stops
        assertEquals(Arrays.asList("0/-1/" + CANCELED), states(queued));

        download(url, false);
        assertEquals("131072/131072/" + FINISHED, await(url, FINISHED));
        assertArrayEquals(body, Files.readAllBytes(new File(SSGameContentProxy.getFilePathFromUrl(url)).toPath()));
        // The first recorded request is the full one. The second must resume from the byte count
        // the cancel reported, which also shows the queued url was never fetched.
        assertEquals("bytes=" + canceled.split("/")[0] + "-", ranges.get(1));
    }

    @Test
    public void progressOlderThanTheLastReportedIsDropped() throws Exception {
        String url = serve("stale.bin", data(100000));
        CountDownLatch release = new CountDownLatch(1);
        // Holds the game thread on the latch until the task's result is Ok, so state reports for
        // the game build up meanwhile.
        activity.runOnGLThread(() -> {
            SSGameContentProxy.download(url, "local", false);
            try {
                release.await();   // the game's thread is busy while the download runs
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        long end = System.currentTimeMillis() + 20000;
        SSDownloadTask task;
        // Polls the proxy's task map, keyed by makeKeyFromUrl, every 10 ms for up to 20 s until
        // the task exists and its result is Ok.
        while (((task = SSGameContentProxy.mMapDownloadTasks.get(SSGameContentProxy.makeKeyFromUrl(url))) == null
                || task.getDownloadResult() != SSDownloadTask.DownloadResult.Ok) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        release.countDown();

        await(url, FINISHED);
        // Of the progress reports that built up while the thread was held, only the last reaches
        // the game before FINISHED.
        assertEquals(Arrays.asList("0/-1/1", "0/100000/1", "100000/100000/1", "100000/100000/2"), states(url));
    }
}
