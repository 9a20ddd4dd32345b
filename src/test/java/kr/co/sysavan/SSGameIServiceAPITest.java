/*
 * Drives the SSGameIServiceAPI bridge the way the game does. Each call is posted onto the GL
 * thread, the test waits for the named native callback, and then it checks the callback arguments
 * and the form fields the local server recorded. Every test starts from a fresh game activity and
 * a server rooted in a temporary folder, with the player logged out and the local meta cache
 * cleared, so no keys or cached values carry over between tests. The tests cover registration,
 * meta reads and writes, counters, events and payments. They also cover the failure answers given
 * when the device is offline, when the server returns an error, and when it returns a body of the
 * wrong shape.
 */
package kr.co.sysavan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import kr.co.sysavan.babysharkjump.base.GameActivity;
import kr.co.sysavan.sspatcher.SysaVanApi;
import kr.co.sysavan.sspatcher.UdidProvider;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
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
public class SSGameIServiceAPITest {
    /**
     * JUnit creates a new folder for each test and deletes it afterwards, so nothing the server
     * stores survives into the next test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private GameActivity activity;
    private GameServer server;

    @Before
    public void start() throws Exception {
        // Waits for the started game activity, because every bridge call below is posted onto its
        // GL thread.
        activity = Host.startGame().get();
        server = Host.startServer(folder.getRoot());
        // Logging out and clearing the local meta cache reset the bridge's static state, which
        // would otherwise last from one test to the next in the same JVM.
        SSGameIServiceAPI.playerLogout();
        SSGameIServiceAPI.clearLocalMeta();
    }

    @After
    public void stop() {
        // @After runs even when the test fails, so the server never outlives its test.
        Host.stopServer(server);
    }

    /** Calls the bridge from the GL thread as the game does; returns the arguments of the native callback. */
    private Object[] game(Runnable call, String callback) {
        // Clearing first means awaitNative can only match a callback caused by this call, not one
        // left over from an earlier call with the same name.
        NativeGame.clear();
        Host.onGL(activity, call);
        NativeGame.Call answer = Host.awaitNative(callback);
        // If the callback never comes, the failure message is the callback's name.
        assertNotNull(callback, answer);
        return answer.args;
    }

    /**
     * Keeps only the recorded requests whose path matches exactly, in the order server.requests()
     * returned them. A path with a query string or a different trailing slash does not match.
     */
    private List<GameServer.Request> sent(String path) {
        List<GameServer.Request> list = server.requests();
        list.removeIf(r -> !r.path.equals(path));
        return list;
    }

    private Map<String, String> last(String path) {
        List<GameServer.Request> list = sent(path);
        // Returns the form fields of the newest matching request. If none was sent, get throws
        // IndexOutOfBoundsException and the test fails.
        return list.get(list.size() - 1).form;
    }

    @Test
    public void registersToRealmAndKeepsTheKeys() throws Exception {
        // The first registration answers success and a new player. The request carries the realm
        // and this device's SSUDID as device_id.
        assertArrayEquals(new Object[] { true, true }, game(() -> SSGameIServiceAPI.playerRegisterToRealm("jump"), "onPlayerRegisterToRealm"));
        assertEquals("jump", last("/player/register/").get("realm"));
        assertEquals(UdidProvider.getSSUDID(activity), last("/player/register/").get("device_id"));
        assertTrue(SSGameIServiceAPI.isLoggedIn());
        assertEquals("player1", SSGameIServiceAPI.getPlayerName());

        // the stored keys answer without a request
        assertArrayEquals(new Object[] { true, false }, game(() -> SSGameIServiceAPI.playerRegisterToRealm("jump"), "onPlayerRegisterToRealm"));
        // The count is still 1, which is what proves the second answer came from memory.
        assertEquals(1, sent("/player/register/").size());

        // Logging out drops the login state and the name, so the next registration has to go to
        // the server again.
        SSGameIServiceAPI.playerLogout();
        assertFalse(SSGameIServiceAPI.isLoggedIn());
        assertEquals("", SSGameIServiceAPI.getPlayerName());
        // the same device comes back as a returning player
        assertArrayEquals(new Object[] { true, false }, game(() -> SSGameIServiceAPI.playerRegisterToRealm("jump"), "onPlayerRegisterToRealm"));
        // The count rises to 2, so logout forced a real request. The same name comes back with
        // new=false.
        assertEquals(2, sent("/player/register/").size());
        assertEquals("player1", SSGameIServiceAPI.getPlayerName());

        // unregisters the key given, also once logged out
        String key = SysaVanApi.inst().getPrivateKey();
        // The key is read while still logged in. It is then passed to playerUnRegister explicitly,
        // so unregistering does not rely on the logged-in state.
        SSGameIServiceAPI.playerLogout();
        CompletableFuture<Boolean> unregistered = new CompletableFuture<>();
        // The callback receives a Boolean. Completing the future with it lets the test block with
        // a 10 s limit instead of polling.
        SysaVanApi.inst().playerUnRegister(key, unregistered::complete);
        assertTrue(unregistered.get(10, TimeUnit.SECONDS));
        assertEquals(key, last("/player/unregister/").get("private_key"));
    }

    @Test
    public void registersThroughFacebookAndKakaoAndReadsTheirMeta() throws Exception {
        // The four Facebook arguments go out, in this order, as the form fields realm, user_id,
        // access_token and client_id.
        assertArrayEquals(new Object[] { true, true },
                game(() -> SSGameIServiceAPI.playerRegisterToFacebook("jump", "fb1", "fbtoken", "fbapp"), "onPlayerRegisterToFacebook"));
        Map<String, String> form = last("/player/connect/facebook/register/");
        assertEquals("[jump, fb1, fbtoken, fbapp]", List.of(form.get("realm"), form.get("user_id"), form.get("access_token"), form.get("client_id")).toString());
        // Stores a profile meta while the Facebook player is current; the lookup by Facebook id
        // reads it back below.
        game(() -> SSGameIServiceAPI.playerSetMetaByKey("profile", "{\"level\":3}"), "onPlayerSetMetaByKey");

        // Kakao registration also answers { true, true } and adds the SDK version as sdkver.
        assertArrayEquals(new Object[] { true, true },
                game(() -> SSGameIServiceAPI.playerRegisterToKakao("jump", "kk1", "kktoken", "kkapp", "1.9"), "onPlayerRegisterToKakao"));
        assertEquals("1.9", last("/player/connect/kakao/register/").get("sdkver"));

        // The answer is { success, meta JSON string, tag echoed back }. Level 3 is the value
        // stored above.
        Object[] fb = game(() -> SSGameIServiceAPI.playerGetMetaByFacebookId("fb1", "fbapp", "profile", "tag1"), "onPlayerGetMetaByFacebookId");
        assertEquals(true, fb[0]);
        assertEquals(3, new JSONObject((String) fb[1]).getInt("level"));
        assertEquals("tag1", fb[2]);
        Object[] kakao = game(() -> SSGameIServiceAPI.playerGetMetaByKakaoId("kk1", "kkapp", "profile", "tag2"), "onPlayerGetMetaByKakaoId");
        // kk1 was registered as a new player after the profile was set, so its meta holds only the
        // _tag key carrying the tag passed in.
        assertEquals("[true, {\"_tag\":\"tag2\"}, tag2]", List.of(kakao).toString());
        // An unknown id fails with the empty object, but the tag still comes back.
        assertArrayEquals(new Object[] { false, "{}", "tag3" },
                game(() -> SSGameIServiceAPI.playerGetMetaByKakaoId("nobody", "kkapp", "profile", "tag3"), "onPlayerGetMetaByKakaoId"));
    }

    @Test
    public void metaIsSetReadClearedAndCachedEncrypted() throws Exception {
        // The meta calls below run as a registered player.
        game(() -> SSGameIServiceAPI.playerRegisterToRealm("jump"), "onPlayerRegisterToRealm");
        assertArrayEquals(new Object[] { true }, game(() -> SSGameIServiceAPI.playerSetMetaByKey("score", "{\"best\":10}"), "onPlayerSetMetaByKey"));
        assertArrayEquals(new Object[] { true, "{\"best\":10}" }, game(() -> SSGameIServiceAPI.playerGetMetaByKey("score"), "onPlayerGetMetaByKey"));
        // After the set and the get, the local cache answers synchronously with the same string,
        // without any callback.
        assertEquals("{\"best\":10}", SSGameIServiceAPI.playerGetLocalMetaByKey("score"));

        game(() -> SSGameIServiceAPI.playerSetMetaByKey("profile", "{\"level\":1}"), "onPlayerSetMetaByKey");
        // sets score and reads profile back: native gets profile's value, cached under profile
        assertArrayEquals(new Object[] { true, "{\"level\":1}", "t1" },
                game(() -> SSGameIServiceAPI.playerSetMetaExtensionByKey("score", "{\"best\":12}", "t1", "profile", "max"), "onPlayerSetMetaExtensionByKey"));
        // One set_meta request carries all five arguments, as key, value, _tag, getkey and
        // operator.
        Map<String, String> form = last("/player/set_meta/");
        assertEquals("[score, {\"best\":12}, t1, profile, max]",
                List.of(form.get("key"), form.get("value"), form.get("_tag"), form.get("getkey"), form.get("operator")).toString());
        // The read-back value is cached under getkey (profile), not under the key that was written
        // (score).
        assertEquals("{\"level\":1}", SSGameIServiceAPI.playerGetLocalMetaByKey("profile"));
        // mInfo is read by reflection. get(null) works because it is a static field, and it holds
        // a Map.
        Field cache = SSGameIServiceAPI.class.getDeclaredField("mInfo");
        cache.setAccessible(true);
        String stored = (String) ((Map<?, ?>) cache.get(null)).get("profile");
        // The raw stored string does not contain the plain text "level", so the cache keeps values
        // in an encoded form while playerGetLocalMetaByKey returns them decoded.
        assertFalse(stored.contains("level"));

        // Clearing echoes its tag. A later read of the cleared key succeeds with the empty object
        // {}.
        assertArrayEquals(new Object[] { true, "t2" }, game(() -> SSGameIServiceAPI.playerClearMetaByKey("score", "t2"), "onPlayerClearMetaByKey"));
        assertArrayEquals(new Object[] { true, "{}" }, game(() -> SSGameIServiceAPI.playerGetMetaByKey("score"), "onPlayerGetMetaByKey"));
        // After clearLocalMeta, a missing key reads as the empty string, not as {}.
        SSGameIServiceAPI.clearLocalMeta();
        assertEquals("", SSGameIServiceAPI.playerGetLocalMetaByKey("profile"));
    }

    @Test
    public void counterReadsAndIncreases() {
        // counter answers { success, name, value }. Passing false only reads, so a fresh counter
        // reads 0.
        assertArrayEquals(new Object[] { true, "coins", 0 }, game(() -> SSGameIServiceAPI.counter("coins", false), "onCounter"));
        assertArrayEquals(new Object[] { true, "coins", 1 }, game(() -> SSGameIServiceAPI.counter("coins", true), "onCounter"));
        // The increase is posted to /counter/coins with the form field value "1".
        assertEquals("1", last("/counter/coins").get("value"));
        // A plain read afterwards returns 1, so the increase was kept on the server.
        assertArrayEquals(new Object[] { true, "coins", 1 }, game(() -> SSGameIServiceAPI.counter("coins", false), "onCounter"));
    }

    @Test
    public void eventListKeepsOnlyEventsThatCanStillBeApplied() throws Exception {
        // The event calls send the default time zone's offset, so the test pins the zone here and
        // restores it in finally; without that, later tests would run in Seoul time.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Seoul"));
        try {
            // Event 2 alone gets true. In the list below, event 2 stays after being applied once
            // while event 1 drops out, and this flag is the only difference between them.
            server.addEvent(1, false);
            server.addEvent(2, true);
            server.addEvent(3, false);
            game(() -> SSGameIServiceAPI.playerRegisterToRealm("jump"), "onPlayerRegisterToRealm");
            // eventApply answers { success, event id, applied count }. A second apply of event 1
            // fails with count 0.
            assertArrayEquals(new Object[] { true, 1, 1 }, game(() -> SSGameIServiceAPI.eventApply(1), "onEventApply"));
            assertArrayEquals(new Object[] { false, 1, 0 }, game(() -> SSGameIServiceAPI.eventApply(1), "onEventApply"));
            assertArrayEquals(new Object[] { true, 2, 1 }, game(() -> SSGameIServiceAPI.eventApply(2), "onEventApply"));
            // Seoul is UTC+9, sent in seconds with an explicit plus sign: 9 × 3600 = +32400.
            assertTrue(sent("/event/apply/").get(0).query.endsWith("&event_id=1&tz_offset=+32400"));

            // With all=true the list is a JSON array string. Event 1 is gone after its single
            // apply; 2 and 3 remain, in id order.
            Object[] list = game(() -> SSGameIServiceAPI.eventList(true), "onEventList");
            assertEquals(true, list[0]);
            JSONArray events = new JSONArray((String) list[1]);
            assertEquals(2, events.length());
            assertEquals(2, events.getJSONObject(0).getInt("event_id"));
            assertEquals(3, events.getJSONObject(1).getInt("event_id"));
            // The query ends with realm, offset and all, in that order. The realm is sent even
            // though eventList takes no realm argument.
            assertTrue(sent("/event/").get(0).query.endsWith("&realm=jump&tz_offset=+32400&all=true"));

            TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));   // west of UTC: one minus sign
            game(() -> SSGameIServiceAPI.eventApply(3), "onEventApply");
            // Index 3 is the fourth apply request, after applies of 1, 1 and 2. Five hours west of
            // UTC gives -5 × 3600 = -18000.
            assertTrue(sent("/event/apply/").get(3).query.endsWith("&event_id=3&tz_offset=-18000"));
            game(() -> SSGameIServiceAPI.eventList(true), "onEventList");
            assertTrue(sent("/event/").get(1).query.endsWith("&tz_offset=-18000&all=true"));
        } finally {
            // Restores the JVM's original zone even when an assertion above failed.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void sendsPaymentToKakao() {
        // The seven arguments map to user_id, client_id, platform, os, price, currency and
        // country_iso. Success is the callback's only argument.
        assertArrayEquals(new Object[] { true },
                game(() -> SSGameIServiceAPI.sendPaymentToKakao("kk1", "kkapp", "android", "os", "1100", "KRW", "KR"), "onSendPaymentToKakao"));
        Map<String, String> form = last("/player/connect/kakao/payment/");
        assertEquals("[kk1, kkapp, android, os, 1100, KRW, KR]", List.of(form.get("user_id"), form.get("client_id"),
                form.get("platform"), form.get("os"), form.get("price"), form.get("currency"), form.get("country_iso")).toString());
    }

    @Test
    public void offlineCallsReportFailure() {
        // Setting the active network to null makes the device look offline to any code that asks
        // ConnectivityManager.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Every call still fires its callback with false, plus neutral defaults: {} for reads, 0
        // for counts, and tags and ids echoed back.
        assertArrayEquals(new Object[] { false, false }, game(() -> SSGameIServiceAPI.playerRegisterToRealm("jump"), "onPlayerRegisterToRealm"));
        assertArrayEquals(new Object[] { false }, game(() -> SSGameIServiceAPI.playerSetMetaByKey("score", "{}"), "onPlayerSetMetaByKey"));
        assertArrayEquals(new Object[] { false, "{}" }, game(() -> SSGameIServiceAPI.playerGetMetaByKey("score"), "onPlayerGetMetaByKey"));
        assertArrayEquals(new Object[] { false, "t" }, game(() -> SSGameIServiceAPI.playerClearMetaByKey("score", "t"), "onPlayerClearMetaByKey"));
        assertArrayEquals(new Object[] { false, "coins", 0 }, game(() -> SSGameIServiceAPI.counter("coins", true), "onCounter"));
        assertArrayEquals(new Object[] { false, "{}" }, game(() -> SSGameIServiceAPI.eventList(false), "onEventList"));
        assertArrayEquals(new Object[] { false, 7, 0 }, game(() -> SSGameIServiceAPI.eventApply(7), "onEventApply"));
        assertArrayEquals(new Object[] { false }, game(() -> SSGameIServiceAPI.sendPaymentToKakao("a", "b", "c", "d", "e", "f", "g"), "onSendPaymentToKakao"));
        // No request reached any API path, so the offline check happens before sending, not after
        // a failed request.
        assertTrue(server.requests().stream().noneMatch(r -> r.path.startsWith("/player/") || r.path.startsWith("/counter/") || r.path.startsWith("/event/")));
    }

    @Test
    public void serverErrorsReportFailure() throws Exception {
        // A separate MockWebServer answers by path. Registration gets keys, the event list gets an
        // object instead of an array, Kakao gets a refusal, set_meta gets a reply with no value,
        // and everything else gets HTTP 500.
        MockWebServer mock = new MockWebServer();
        mock.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                if (path.equals("/player/register/")) {
                    return new MockResponse().setBody("{\"public_key\":\"pk\",\"private_key\":\"sk\",\"name\":\"n\",\"realm\":\"jump\",\"new\":true}");
                } else if (path.startsWith("/event/?")) {
                    return new MockResponse().setBody("{\"events\":[]}");
                } else if (path.equals("/player/connect/kakao/register/")) {
                    return new MockResponse().setBody("{\"success\":false,\"message\":\"invalid token\"}");
                } else if (path.equals("/player/set_meta/")) {
                    return new MockResponse().setBody("{\"success\":true}");
                }
                return new MockResponse().setResponseCode(HttpURLConnection.HTTP_INTERNAL_ERROR);
            }
        });
        mock.start();
        // Sets the server base URL to the mock's root.
        System.setProperty("kr.co.sysavan.server", mock.url("/").toString());
        try {
            // Registration succeeds against the mock's fixed key pair.
            assertArrayEquals(new Object[] { true, true }, game(() -> SSGameIServiceAPI.playerRegisterToRealm("jump"), "onPlayerRegisterToRealm"));
            // an error answer carries no keys: it fails and the keys held stay
            assertArrayEquals(new Object[] { false, false },
                    game(() -> SSGameIServiceAPI.playerRegisterToKakao("jump", "kk1", "bad", "kkapp", "1.9"), "onPlayerRegisterToKakao"));
            assertEquals("sk", SysaVanApi.inst().getPrivateKey());
            // An HTTP 500 answer maps to false with the same defaults as the offline case.
            assertArrayEquals(new Object[] { false, "t" }, game(() -> SSGameIServiceAPI.playerClearMetaByKey("score", "t"), "onPlayerClearMetaByKey"));
            assertArrayEquals(new Object[] { false, "coins", 0 }, game(() -> SSGameIServiceAPI.counter("coins", false), "onCounter"));
            assertArrayEquals(new Object[] { false, "{}" }, game(() -> SSGameIServiceAPI.playerGetMetaByKey("score"), "onPlayerGetMetaByKey"));
            // the list must be an array; the read-back value an object
            assertArrayEquals(new Object[] { false, "{}" }, game(() -> SSGameIServiceAPI.eventList(true), "onEventList"));
            // set_meta replies success but carries no read-back value, so the extension call fails
            // and reports {} with the tag.
            assertArrayEquals(new Object[] { false, "{}", "t" },
                    game(() -> SSGameIServiceAPI.playerSetMetaExtensionByKey("score", "1", "t", "score", ""), "onPlayerSetMetaExtensionByKey"));
            assertArrayEquals(new Object[] { false }, game(() -> SSGameIServiceAPI.sendPaymentToKakao("a", "b", "c", "d", "e", "f", "g"), "onSendPaymentToKakao"));
        } finally {
            // Shutting down in finally frees the mock's port whatever the outcome.
            mock.shutdown();
        }
    }
}
