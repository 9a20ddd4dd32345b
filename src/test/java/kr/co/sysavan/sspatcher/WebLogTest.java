/*
 * Checks that web log rows queued in the local weblog database are posted to a server and deleted
 * only after a successful answer. Each post is a URL-encoded data= form holding cms_id and a log
 * array. The patcher is started first, and its own rows are allowed to go out. The log is then
 * pointed at a MockWebServer that fails once and then succeeds, and the stored row's status is
 * polled after each post.
 */
package kr.co.sysavan.sspatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import kr.co.sysavan.SSGamePatcher;
import kr.co.sysavan.babysharkjump.base.GameActivity;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.GameServer;
import stubs.GameStart;
import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class WebLogTest {
    /**
     * The last request that post() received. It is kept so the test can read the request's
     * sequence number after post() has returned only the rows.
     */
    private static RecordedRequest posted;

    /** The status of each stored row whose data holds the text, in order. */
    private static String rows(String text) {
        // Each call opens a fresh helper and closes the database afterwards, so polling loops
        // never hold a connection between checks.
        SQLiteDatabase db = new WeblogDbHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
        StringBuilder statuses = new StringBuilder();
        // Statuses are joined with single spaces and trimmed, so two matching rows read "queueing
        // queueing" and no matching row reads as nothing at all.
        try (Cursor cursor = db.rawQuery("SELECT _status FROM weblog WHERE _data LIKE ?", new String[] { "%" + text + "%" })) {
            while (cursor.moveToNext()) {
                statuses.append(cursor.getString(0)).append(' ');
            }
        }
        db.close();
        return statuses.toString().trim();
    }

    /** Asks the log to send (as each new log does) until the server gets a post; returns the posted log rows. */
    private static JSONArray post(MockWebServer mock) throws Exception {
        RecordedRequest request = null;
        // Runs up to 400 rounds of 50 ms, about 20 seconds, and asks to send in each round until a
        // request arrives.
        for (int i = 0; i < 400 && request == null; i++) {
            WebLog.inst().sendLogToServer();
            request = mock.takeRequest(50, TimeUnit.MILLISECONDS);
        }
        assertNotNull(request);
        posted = request;
        String body = request.getBody().readUtf8();
        assertTrue(body, body.startsWith("data="));
        // substring(5) drops the "data=" prefix, and the rest is URL-decoded as UTF-8 before it is
        // parsed as JSON.
        JSONObject data = new JSONObject(URLDecoder.decode(body.substring(5), StandardCharsets.UTF_8));
        assertEquals(GameActivity.getCmsId(), data.getString("cms_id"));
        return data.getJSONArray("log");
    }

    /**
     * Polls the statuses of rows containing the text every 50 ms, for up to about 20 seconds. It
     * then asserts, so a timeout reports the last statuses seen.
     */
    private static void awaitRows(String text, String statuses) throws Exception {
        for (int i = 0; i < 400 && !rows(text).equals(statuses); i++) {
            Thread.sleep(50);
        }
        assertEquals(statuses, rows(text));
    }

    @Test
    public void queuedRowsArePostedAsDataAndDeletedOnlyOnSuccess() throws Exception {
        GameActivity activity = Host.startGame().get();
        GameServer server = Host.startServer(GameStart.serverFolder(GameActivity.getCmsId()));
        MockWebServer mock = new MockWebServer();
        try {
            Host.onGL(activity, () -> SSGamePatcher.initPatcher(GameActivity.getCmsId(), GameActivity.getAppId()));
            assertNotNull(Host.awaitNative("onPatchComplete"));
            for (int i = 0; i < 400 && rows("").contains("sending"); i++) {
                Thread.sleep(50);   // the patcher's own logs are still on their way
            }
            // The first post gets a 500 with a body and the second gets a 204. The row must
            // survive the failure and go back to queueing, then disappear after the success.
            mock.enqueue(new MockResponse().setResponseCode(HttpURLConnection.HTTP_INTERNAL_ERROR).setBody("busy"));
            mock.enqueue(new MockResponse().setResponseCode(HttpURLConnection.HTTP_NO_CONTENT));
            // The URL is switched only after the patcher's rows have settled, so both queued
            // answers go to this test's event row.
            WebLog.inst().setServerUrl(mock.url("/q.php").toString());

            WebLog.inst().addEventLog("level_clear", "stage", 7);
            assertTrue(post(mock).toString().contains("{\"event\":\"level_clear\""));
            awaitRows("level_clear", "queueing");

            JSONArray again = post(mock);
            assertTrue(again.toString().contains("\"stage\":7"));
            assertEquals(1, posted.getSequenceNumber());   // the first answer was closed: its connection serves again
            awaitRows("level_clear", "");
        } finally {
            mock.shutdown();
            Host.stopServer(server);
        }
    }
}
