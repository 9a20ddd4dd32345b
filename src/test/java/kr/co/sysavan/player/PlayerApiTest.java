/*
 * Drives ServiceApi's player, counter, event and vid APIs against stubs.GameServer, which is
 * rooted in a temporary folder, or against a MockWebServer for failures. Every call takes a
 * listener that completes a CompletableFuture. answer waits up to 20 seconds for it, so a listener
 * that never fires fails the test with a timeout instead of hanging. Before each test ServiceApi
 * is initialized, the server starts, and the " Jump " player is logged out; after each test the
 * server stops. Many checks compare List.of(results).toString() with a literal such as "[true,
 * 1]".
 */
package kr.co.sysavan.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import stubs.GameServer;
import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class PlayerApiTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private GameServer server;
    private SsApiPlayer player;

    @Before
    public void start() throws Exception {
        // ServiceApi is initialized with the started activity before any of its instances is asked
        // for.
        ServiceApi.initialize(Host.startGame().get());
        server = Host.startServer(folder.getRoot());
        // The realm has spaces and a capital, yet the register request checked below carries
        // "jump", trimmed and lower-cased.
        player = ServiceApi.playerInstance(" Jump ");
        // Logging out first means every test starts without a player key, so each test that needs
        // a player calls register itself.
        player.playerLogout();
    }

    @After
    public void stop() {
        Host.stopServer(server);
    }

    /** The listeners are called on the service thread: this waits for the answer. */
    private static Object[] answer(CompletableFuture<Object[]> future) throws Exception {
        return future.get(20, TimeUnit.SECONDS);
    }

    private Object[] register() throws Exception {
        CompletableFuture<Object[]> registered = new CompletableFuture<>();
        // The listener gets ok and isNew; a first registration on a freshly started server gives
        // [true, true].
        player.playerRegister((ok, isNew) -> registered.complete(new Object[] { ok, isNew }));
        return answer(registered);
    }

    @Test
    public void playerRegistersAndKeepsMeta() throws Exception {
        assertEquals("[true, true]", List.of(register()).toString());
        assertTrue(server.requests().stream().anyMatch(r -> r.path.equals("/register/") && "jump".equals(r.form.get("realm"))));
        // The name is read back after registration; the expected value is the one the stub server
        // assigns.
        assertEquals("player1", player.getPlayerName());

        CompletableFuture<Object[]> set = new CompletableFuture<>();
        // Meta values are wrapped in JsonValue; the stored object {"best":10} comes back from
        // playerGetMeta as a JsonValue holding the same object.
        player.playerSetMeta("score", JsonValue.valueOf(new JSONObject().put("best", 10)), ok -> set.complete(new Object[] { ok }));
        assertEquals(true, answer(set)[0]);
        CompletableFuture<Object[]> got = new CompletableFuture<>();
        player.playerGetMeta("score", (ok, data) -> got.complete(new Object[] { ok, data }));
        Object[] meta = answer(got);
        assertEquals(true, meta[0]);
        assertEquals(10, ((JsonValue) meta[1]).getJSONObject().getInt("best"));
    }

    @Test
    public void counterAndEventsAnswerTheirListeners() throws Exception {
        register();
        CompletableFuture<Object[]> set = new CompletableFuture<>();
        // The listener gets ok, the counter id and the server's record, whose value field echoes
        // the 5 that was set. counterDetailGet then returns the title "Coins" set here.
        ServiceApi.counterInstance().counterDetailSet("coins", 5, "Coins", null, (ok, id, rs) -> set.complete(new Object[] { ok, id, rs }));
        Object[] counter = answer(set);
        assertEquals("[true, coins, 5]", List.of(counter[0], counter[1], ((JSONObject) counter[2]).getInt("value")).toString());
        CompletableFuture<Object[]> get = new CompletableFuture<>();
        ServiceApi.counterInstance().counterDetailGet("coins", (ok, id, rs) -> get.complete(new Object[] { ok, rs }));
        assertEquals("Coins", ((JSONObject) answer(get)[1]).getString("title"));

        // The two events differ only in the second flag. After event 1 is applied, eventList with
        // true returns just one entry, event 2.
        server.addEvent(1, false);
        server.addEvent(2, true);
        CompletableFuture<Object[]> applied = new CompletableFuture<>();
        // Applying reports a count of 1, and eventCheck then reports the same count for event 1.
        ServiceApi.eventInstance().eventApplyByEventId(player, 1, (ok, count) -> applied.complete(new Object[] { ok, count }));
        assertEquals("[true, 1]", List.of(answer(applied)).toString());
        CompletableFuture<Object[]> checked = new CompletableFuture<>();
        ServiceApi.eventInstance().eventCheck(player, 1, (ok, count) -> checked.complete(new Object[] { ok, count }));
        assertEquals("[true, 1]", List.of(answer(checked)).toString());
        // event 1 is applied and allows no second time
        CompletableFuture<Object[]> listed = new CompletableFuture<>();
        ServiceApi.eventInstance().eventList(player, true, (ok, arr) -> listed.complete(new Object[] { ok, arr }));
        Object[] list = answer(listed);
        assertEquals("[true, 1, 2]", List.of(list[0], ((JSONArray) list[1]).length(),
                ((JSONArray) list[1]).getJSONObject(0).getInt("event_id")).toString());
    }

    @Test
    public void eventApplySendsAWestZonesOffsetWithOneSign() throws Exception {
        register();
        // The default zone is saved and restored in finally because TimeZone.setDefault changes
        // the JVM-wide setting for every later test.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-05:00"));
        try {
            CompletableFuture<Object[]> applied = new CompletableFuture<>();
            ServiceApi.eventInstance().eventApplyByEventId(player, 1, (ok, count) -> applied.complete(new Object[] { ok, count }));
            answer(applied);
        } finally {
            TimeZone.setDefault(zone);
        }
        // GMT-05:00 is -5 × 3600 = -18000 seconds. The query must end with exactly "-18000", so a
        // doubled or mixed sign fails this check.
        assertTrue(server.requests().stream().anyMatch(r -> r.path.equals("/event/apply/") && r.query.endsWith("&tz_offset=-18000")));
    }

    @Test
    public void serverErrorsFailRegistrationAndFreeTheirConnection() throws Exception {
        MockWebServer mock = new MockWebServer();
        // Two answers are queued in order. The first register gets an HTTP 500 with a plain body,
        // and the second gets a 200 whose JSON reports success false.
        mock.enqueue(new MockResponse().setResponseCode(HttpURLConnection.HTTP_INTERNAL_ERROR).setBody("busy"));
        mock.enqueue(new MockResponse().setBody("{\"success\":false,\"message\":\"realm closed\"}"));
        mock.start();
        // The system property sets the base URL the client uses; it is set before registering so
        // both requests reach the mock server.
        System.setProperty("kr.co.sysavan.server", mock.url("/").toString());
        try {
            assertEquals("[false, false]", List.of(register()).toString());
            assertEquals("[false, false]", List.of(register()).toString());
            // Neither failure leaves a private key behind.
            assertNull(player.getPrivateKey());
            // the failed answer was closed, so its connection carries the next request
            mock.takeRequest();
            // The first takeRequest consumes the first request. A sequence number of 0 for the
            // second would mean it opened a new socket.
            assertEquals(1, mock.takeRequest().getSequenceNumber());
        } finally {
            mock.shutdown();
        }
    }

    @Test
    public void vidAnswersIpAndSignedUrls() throws Exception {
        CompletableFuture<Object[]> geo = new CompletableFuture<>();
        // The geo IP answer echoes the requested address and leaves the country null here.
        ServiceApi.vidInstance().vidRequestGeoIp("127.0.0.2", (ok, ip, country) -> geo.complete(new Object[] { ok, ip, country }));
        Object[] ip = answer(geo);
        assertEquals("[true, 127.0.0.2]", List.of(ip[0], ip[1]).toString());
        assertNull(ip[2]);

        // The file episode/url, under the folder the server was started from, supplies the JSON
        // returned for the signed-URL call.
        File episode = new File(folder.getRoot(), "episode/url");
        episode.getParentFile().mkdirs();
        Files.write(episode.toPath(), ("{\"episode_files\":[{\"url\":\"http://media.example/e1.mp4\",\"key\":\"k1\","
                + "\"default\":true,\"mb_per_min\":2.5}]}").getBytes(StandardCharsets.UTF_8));
        CompletableFuture<ArrayList<VidApi.SignedUrl>> urls = new CompletableFuture<>();
        ServiceApi.vidInstance().vidSignedUrl("uid7", urls::complete);
        VidApi.SignedUrl url = urls.get(20, TimeUnit.SECONDS).get(0);
        // Each JSON entry maps url, key, default and mb_per_min onto url, key, isDefault and
        // quality.
        assertEquals("http://media.example/e1.mp4 k1 true 2.5", url.url + " " + url.key + " " + url.isDefault + " " + url.quality);
        // The uid goes to the server as a form field.
        assertTrue(server.requests().stream().anyMatch(r -> "uid7".equals(r.form.get("uid"))));
    }

    @Test
    public void setMetaExtensionGivesTheServersValue() throws Exception {
        register();
        CompletableFuture<Object[]> set = new CompletableFuture<>();
        player.playerSetMeta("profile", JsonValue.valueOf(new JSONObject().put("level", 2)), ok -> set.complete(new Object[] { ok }));
        answer(set);

        CompletableFuture<Object[]> other = new CompletableFuture<>();
        // With "profile" as the fourth argument, the answer carries the stored profile object
        // {"level":2} rather than the score value 7, and returns the tag "t".
        player.playerSetMetaExtension("score", JsonValue.valueOf(7), "t", "profile", null, (ok, data, tag) -> other.complete(new Object[] { ok, data, tag }));
        Object[] profile = answer(other);
        assertEquals("[true, 2, t]", List.of(profile[0], ((JsonValue) profile[1]).getJSONObject().getInt("level"), profile[2]).toString());
        CompletableFuture<Object[]> same = new CompletableFuture<>();
        // With empty strings in place of the tag and the other key, the answer is the value just
        // set, 8, and the tag comes back empty, printed as "[true, 8, ]".
        player.playerSetMetaExtension("score", JsonValue.valueOf(8), "", "", null, (ok, data, tag) -> same.complete(new Object[] { ok, data, tag }));
        assertEquals("[true, 8, ]", List.of(answer(same)).toString());
    }

    @Test
    public void clearMetaReportsTheRequestsOutcome() throws Exception {
        register();
        CompletableFuture<Object[]> cleared = new CompletableFuture<>();
        // Clearing meta passes the tag back to the listener along with the outcome.
        player.playerClearMeta("score", "t", (ok, tag) -> cleared.complete(new Object[] { ok, tag }));
        assertEquals("[true, t]", List.of(answer(cleared)).toString());

        CompletableFuture<Object[]> gone = new CompletableFuture<>();
        player.playerUnRegister(ok -> gone.complete(new Object[] { ok }));
        assertEquals(true, answer(gone)[0]);
        // Unregistering clears both the private key and the player name.
        assertNull(player.getPrivateKey());
        assertNull(player.getPlayerName());
        // a new account, then a server that no longer knows its key
        register();
        Host.stopServer(server);
        // The restarted server uses the same folder, yet the clear now fails. The tag still
        // reaches the listener on failure.
        server = Host.startServer(folder.getRoot());
        CompletableFuture<Object[]> failed = new CompletableFuture<>();
        player.playerClearMeta("score", "t", (ok, tag) -> failed.complete(new Object[] { ok, tag }));
        assertEquals("[false, t]", List.of(answer(failed)).toString());
    }
}
