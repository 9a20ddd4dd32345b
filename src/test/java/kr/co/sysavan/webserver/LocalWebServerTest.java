/*
 * Starts LocalWebServer on the default port and uses OkHttp to fetch a plain file (whole and by
 * byte range), entries of an NPK package written by the test, and an app asset. The server's start
 * callback is awaited by idling the main looper. The server is stopped in finally, so a failing
 * assertion does not leave it running.
 */
package kr.co.sysavan.webserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import kr.co.sysavan.android_npk2.NPKHelper;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class LocalWebServerTest {
    private final OkHttpClient client = new OkHttpClient();

    /**
     * Sends a GET and adds a Range header only when one is given.
     */
    private Response get(String url, String range) throws Exception {
        Request.Builder request = new Request.Builder().url(url);
        if (range != null) {
            request.header("Range", range);
        }
        return client.newCall(request.build()).execute();
    }

    @Test
    public void servesAnAssetAFileAndNpkEntries() throws Exception {
        Application app = Host.startGame().get().getApplication();
        File movie = new File(app.getFilesDir(), "movie.txt");
        // The file is eleven bytes, so its byte offsets run from 0 to 10.
        Files.write(movie.toPath(), "movie bytes".getBytes(StandardCharsets.UTF_8));
        File npk = new File(app.getFilesDir(), "pack.npk");
        // Each entry is written as a writeUTF name, an int length and the bytes, giving the bodies
        // "entry clip/a.txt" and "entry clip/b.txt".
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(npk))) {
            for (String name : new String[] { "clip/a.txt", "clip/b.txt" }) {
                byte[] bytes = ("entry " + name).getBytes(StandardCharsets.UTF_8);
                out.writeUTF(name);
                out.writeInt(bytes.length);
                out.write(bytes);
            }
        }

        // A one-element array, so the lambda can set it.
        boolean[] started = { false };
        LocalWebServer.inst().startWebServer(app, LocalWebServer.DefaultPort, () -> started[0] = true);
        try {
            // Polls the main looper for up to 10 seconds until the start callback runs.
            for (long end = System.currentTimeMillis() + 10000; !started[0] && System.currentTimeMillis() < end; ) {
                Host.idle();
            }
            assertTrue(LocalWebServer.inst().isStarted());
            String base = LocalWebServer.inst().getBaseUrl();
            assertTrue(base.startsWith("http://127.0.0.1:"));

            String file = base + LocalWebServer.convertToFilePath(movie.getAbsolutePath());
            assertEquals("movie bytes", get(file, null).body().string());
            // the movie player reads by ranges
            Response part = get(file, "bytes=6-");
            assertEquals(HttpURLConnection.HTTP_PARTIAL, part.code());
            // bytes=6- on 11 bytes covers offsets 6 to 10, so the header reads 6-10/11 and the
            // body is the last five characters of "movie bytes".
            assertEquals("bytes 6-10/11", part.header("Content-Range"));
            assertEquals("bytes", part.body().string());

            assertEquals("entry clip/a.txt", get(base + LocalWebServer.convertToNPKPath(npk.getAbsolutePath(), "clip/a.txt"), null).body().string());
            assertEquals("entry clip/b.txt", get(base + LocalWebServer.convertToNPKPath(npk.getAbsolutePath(), "clip/b.txt", 1, 2, 3, 4), null).body().string());
            // An entry that is not in the package must answer 404.
            assertEquals(HttpURLConnection.HTTP_NOT_FOUND, get(base + LocalWebServer.convertToNPKPath(npk.getAbsolutePath(), "clip/c.txt"), null).code());
            // a package closed by its owner is opened again for the next request
            NPKHelper.openNPKPackage(npk.getAbsolutePath(), 1, 2, 3, 4).close();
            assertEquals("entry clip/a.txt", get(base + LocalWebServer.convertToNPKPath(npk.getAbsolutePath(), "clip/a.txt"), null).body().string());

            // an asset of the package (its AssetManager holds the framework's assets too)
            byte[] asset;
            try (InputStream in = app.getAssets().open("images/clock_font.png")) {
                asset = in.readAllBytes();
            }
            // The response is compared byte for byte with the same asset read through the
            // AssetManager.
            assertArrayEquals(asset, get(base + LocalWebServer.convertToAssetPath("/images/clock_font.png"), null).body().bytes());
        } finally {
            LocalWebServer.inst().stopWebServer();
        }
        // After stopping, the server must report that it is no longer running.
        assertFalse(LocalWebServer.inst().isRunningWebServer());
    }
}
