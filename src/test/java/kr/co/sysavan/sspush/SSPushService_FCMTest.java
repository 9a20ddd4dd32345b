/*
 * Feeds RemoteMessage objects to SSPushService_FCM and inspects what the shadow
 * NotificationManager then holds. A plain notification payload is shown with the app's icon and
 * colour, and it opens GameActivity with the data map as extras. An sspush_json data entry instead
 * supplies the title, coloured text, badge count and a picture fetched over HTTP from a test
 * server. A JSON that cannot be parsed stops the notification from being shown at all.
 */
package kr.co.sysavan.sspush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.util.Collections;
import java.util.List;

import kr.co.sysavan.babysharkjump.base.GameActivity;
import kr.co.sysavan.babysharkjump.googlemarket.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.GameServer;
import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class SSPushService_FCMTest {
    private Application app;
    private SSPushService_FCM service;

    @Before
    public void start() {
        Host.startGame();
        app = RuntimeEnvironment.getApplication();
        // The game is started first, then a fresh service is created for each test.
        service = Robolectric.setupService(SSPushService_FCM.class);
    }

    private List<Notification> shown() {
        // Reads the notifications posted so far through the shadow manager.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void notificationPayloadIsShownAndOpensTheGameWithTheData() {
        service.onMessageReceived(new RemoteMessage("m1", Collections.singletonMap("stage", "3"),
                new RemoteMessage.Notification("Hello", "Come and play")));

        assertEquals(1, shown().size());
        Notification n = shown().get(0);
        assertEquals("Hello", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Come and play", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.sspush_noti_icon, n.getSmallIcon().getResId());
        assertEquals(app.getResources().getInteger(R.integer.sspush_noti_color), n.color);
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(GameActivity.class.getName(), open.getComponent().getClassName());
        // The data map entry stage=3 arrives in the open intent as a string extra.
        assertEquals("3", open.getStringExtra("stage"));
    }

    @Test
    public void sspushJsonShowsColouredTextBadgeAndPicture() throws Exception {
        // The server serves the drawable folder, so the request for sspush_noti_icon.png is
        // answered with a real image.
        GameServer server = Host.startServer(new File("src/main/res/drawable"));
        try {
            String json = "{\"title\":\"Event\",\"msg\":\"#colortxt#Get [ff0000]gold[-] now\",\"badge_cnt\":5,"
                    + "\"img_url\":\"http://img.example/sspush_noti_icon.png\"}";
            service.onMessageReceived(new RemoteMessage("m2", Collections.singletonMap("sspush_json", json), null));
            // Polls for up to 5 seconds (500 waits of 10 ms), since the notification is not yet
            // posted when onMessageReceived returns.
            for (int i = 0; i < 500 && shown().isEmpty(); i++) {
                Thread.sleep(10);
            }

            assertEquals(1, shown().size());
            Notification n = shown().get(0);
            assertEquals("Event", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            Spanned text = (Spanned) n.extras.getCharSequence(Notification.EXTRA_TEXT);
            assertEquals("Get gold now", text.toString());
            // The [ff0000]gold[-] tag becomes a span over "gold" alone, coloured 0xffff0000, which
            // is that red with full alpha. The tags themselves are removed from the text.
            ForegroundColorSpan red = text.getSpans(0, text.length(), ForegroundColorSpan.class)[0];
            assertEquals("gold", text.subSequence(text.getSpanStart(red), text.getSpanEnd(red)).toString());
            assertEquals(0xffff0000, red.getForegroundColor());
            // badge_cnt sets both the notification number and a BADGE_COUNT_UPDATE broadcast
            // carrying badge_count 5.
            assertEquals(5, n.number);
            assertNotNull(n.extras.getParcelable(Notification.EXTRA_PICTURE));
            assertTrue(server.requests().toString().contains("GET /sspush_noti_icon.png"));
            Intent badge = lastBadge();
            assertEquals(5, badge.getIntExtra("badge_count", -1));
        } finally {
            Host.stopServer(server);
        }
    }

    @Test
    public void unreadableSspushJsonShowsNothing() {
        service.onMessageReceived(new RemoteMessage("m3", Collections.singletonMap("sspush_json", "{not json"),
                new RemoteMessage.Notification("Hello", "Come and play")));
        // The payload title and body are present, yet the broken sspush_json prevents anything
        // from being shown.
        assertTrue(shown().isEmpty());
    }

    private Intent lastBadge() {
        // Keeps the last matching broadcast, so the newest badge count wins. It returns null when
        // no such broadcast was sent.
        Intent last = null;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(i.getAction())) {
                last = i;
            }
        }
        return last;
    }
}
