/*
 * Checks registration with the push server and Firebase topic subscription. Starting the game
 * sends one POST form to /<cms id>/subscribe/ with the device token and locale details. It also
 * subscribes topics derived from the package, language, country, time zone and the paid_user
 * property. Tests change the default locale and time zone, so both are captured at construction
 * and restored afterwards. settle() runs before every check, so debounced main-looper work and the
 * push executor have both finished.
 */
package kr.co.sysavan.sspush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kr.co.sysavan.babysharkjump.base.GameActivity;
import kr.co.sysavan.sspatcher.AppProperties;
import kr.co.sysavan.sspatcher.UdidProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.GameServer;
import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class SSPush_FCMTest {
    /**
     * Captured when JUnit creates the instance, before any test changes the defaults, and restored
     * in stop().
     */
    private final Locale locale = Locale.getDefault();
    private final TimeZone timeZone = TimeZone.getDefault();
    private Application app;
    private GameServer server;

    @Before
    public void start() throws Exception {
        // The Application has asked for the token; its answer waits on the main looper.
        FirebaseMessaging.topics.clear();
        // Started before the game, so its request log holds every request the game sends.
        server = Host.startServer(new File("target"));
        Host.startGame();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stop() {
        Host.stopServer(server);
        Locale.setDefault(locale);
        TimeZone.setDefault(timeZone);
    }

    /** Runs the main looper past the 100 ms debounce and waits for the push thread to finish its work. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 3; i++) {
            Host.idle();
        }
        CountDownLatch done = new CountDownLatch(1);
        // The countdown is queued on PushConfig.executor behind the work already there, which
        // relies on the executor running tasks in order. If it does not run within ten seconds,
        // the test fails.
        PushConfig.executor.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    private List<GameServer.Request> subscribes() throws InterruptedException {
        settle();
        List<GameServer.Request> list = new ArrayList<>();
        for (GameServer.Request r : server.requests()) {
            // Matches on the path suffix only; the exact path, including the cms id, is asserted
            // in the first test.
            if (r.path.endsWith("/subscribe/")) {
                list.add(r);
            }
        }
        return list;
    }

    @Test
    public void startSubscribesTopicsAndSendsTheDevice() throws Exception {
        List<GameServer.Request> sent = subscribes();
        assertEquals(1, sent.size());
        assertEquals("POST", sent.get(0).method);
        assertEquals("/" + GameActivity.getCmsId() + "/subscribe/", sent.get(0).path);
        Map<String, String> form = sent.get(0).form;
        assertFalse(SSPush_FCM.getFCMDeviceToken(app).isEmpty());
        assertEquals(SSPush_FCM.getFCMDeviceToken(app), form.get("devicetoken"));
        assertEquals("fcm", form.get("method"));
        assertEquals(Locale.getDefault().getLanguage(), form.get("language"));
        assertEquals(Locale.getDefault().getCountry(), form.get("country"));
        assertEquals(TimeZone.getDefault().getID(), form.get("timezone"));
        assertEquals(UdidProvider.getSSUDID(app), form.get("deviceuid"));
        assertEquals("1.0", form.get("appversion"));
        assertEquals(Build.MODEL, form.get("devicemodel"));
        assertEquals("active", form.get("status"));

        assertTrue(FirebaseMessaging.topics.contains("ss_appid_" + app.getPackageName()));
        assertTrue(FirebaseMessaging.topics.contains("ss_lang_" + Locale.getDefault().getLanguage()));
        assertTrue(FirebaseMessaging.topics.contains("ss_country_" + Locale.getDefault().getCountry()));
        // ss_paid_user stays absent until the paid_user property says paid.
        assertFalse(FirebaseMessaging.topics.contains("ss_paid_user"));
        assertEquals("true", FirebaseAnalytics.userProperties.get("sspush_agreed"));
    }

    @Test
    public void newTokenIsSentOnlyWhenItChanged() throws Exception {
        assertEquals(1, subscribes().size());
        SSPushService_FCM service = Robolectric.setupService(SSPushService_FCM.class);

        // Announcing the token that was already sent must not send again, so the count stays at 1.
        service.onNewToken(SSPush_FCM.getFCMDeviceToken(app));
        assertEquals(1, subscribes().size());

        // The new token is stored in the firebase_instance_id preferences before onNewToken is
        // called, and the second request must carry it as devicetoken.
        FirebaseApp.getInstance().getApplicationContext().getSharedPreferences("firebase_instance_id", Context.MODE_PRIVATE)
                .edit().putString("token", "token-2").commit();
        service.onNewToken("token-2");
        List<GameServer.Request> sent = subscribes();
        assertEquals(2, sent.size());
        assertEquals("token-2", sent.get(1).form.get("devicetoken"));
    }

    @Test
    public void paidUserChangeResyncsTopics() throws Exception {
        subscribes();
        // Changing paid_user alone, without another registration call, updates the topics once the
        // work has settled.
        AppProperties.setAppProperty(app, "paid_user", "paid");
        settle();
        assertTrue(FirebaseMessaging.topics.contains("ss_paid_user"));

        AppProperties.setAppProperty(app, "paid_user", "free");
        settle();
        assertFalse(FirebaseMessaging.topics.contains("ss_paid_user"));
    }

    @Test
    public void topicsFollowLanguageCountryAndTimeZone() throws Exception {
        subscribes();
        String appTopic = "ss_appid_" + app.getPackageName();

        Locale.setDefault(new Locale("zh", "TW"));
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Seoul"));
        new SSPush_FCM().registerToSSPushServer(app);
        settle();
        // The set must match exactly, so the earlier locale's topics are gone. Asia/Seoul is
        // UTC+9, giving ss_tz_9, and Chinese in Taiwan adds the cjk group plus the zh-TW and
        // zh-Hant forms.
        assertEquals(new HashSet<>(Arrays.asList("ss_tz_9", "ss_lang_zh", "ss_lang_cjk", "ss_lang_zh-TW",
                "ss_lang_zh-Hant", "ss_country_TW", appTopic)), FirebaseMessaging.topics);

        Locale.setDefault(new Locale("iw", "IL"));
        TimeZone.setDefault(TimeZone.getTimeZone("America/St_Johns"));
        new SSPush_FCM().registerToSSPushServer(app);
        settle();
        // The old language code iw is expected as he. A language and a country outside the named
        // groups also add ss_lang_etc and ss_country_etc.
        assertEquals(new HashSet<>(Arrays.asList("ss_tz_-3", "ss_lang_he", "ss_lang_etc", "ss_country_IL",
                "ss_country_etc", appTopic)), FirebaseMessaging.topics);
    }
}
