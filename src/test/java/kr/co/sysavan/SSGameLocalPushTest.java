/*
 * Checks local push scheduling through the bridge. addLocalPush takes a key, a local time as
 * yyyyMMddHHmmss, a message, an int and a data string; it stores an item and sets an RTC_WAKEUP
 * alarm. A fired alarm shows a notification whose tap intent reopens GameActivity with the data.
 * Registration finishes on another thread, so tests poll before asserting. Stored items are found
 * by request code, which equals the key's hashCode.
 */
package kr.co.sysavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import kr.co.sysavan.babysharkjump.base.GameActivity;
import kr.co.sysavan.babysharkjump.googlemarket.R;
import kr.co.sysavan.sspush.LocalPushItem;
import kr.co.sysavan.sspush.SSLocalPush;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class SSGameLocalPushTest {
    private Application app;
    private GameActivity activity;
    private ShadowAlarmManager alarms;

    @Before
    public void start() {
        activity = Host.startGame().get();
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Calendar months are zero-based, hence month - 1. clear() drops the current milliseconds so
     * the result is exact to the second. The time is built in the default zone, which is what the
     * alarm times are compared against.
     */
    private static long localTime(int year, int month, int day, int hour, int minute, int second) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(year, month - 1, day, hour, minute, second);
        return cal.getTimeInMillis();
    }

    /** Registration runs on the bridge's own thread; waits up to 5 s for its result. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // The check after the loop turns a timeout into a test failure.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private LocalPushItem stored(String key) {
        for (LocalPushItem item : SSLocalPush.getRegisteredLocalPushes(app)) {
            // Returns the first item whose request code matches; returns null when there is none.
            if (item.reqcode == key.hashCode()) {
                return item;
            }
        }
        return null;
    }

    @Test
    public void firedAlarmShowsNotificationOpeningTheGameWithData() throws Exception {
        Host.onGL(activity, () -> SSGameLocalPush.addLocalPush("daily", "20991231235959", "Come back!", 0, "{\"stage\":3}"));
        // Waits for the alarm rather than the record, since the alarm is what this test fires.
        await(() -> !alarms.getScheduledAlarms().isEmpty());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // 20991231235959 parses as 31 Dec 2099 23:59:59 local time.
        assertEquals(localTime(2099, 12, 31, 23, 59, 59), alarm.triggerAtTime);

        alarms.fireAlarm(alarm);
        // idle() lets the work started by the alarm post its notification.
        Host.idle();

        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, shown.size());
        Notification n = shown.get(0);
        // The title is the app's name; the message becomes the text.
        assertEquals(app.getString(R.string.app_name), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Come back!", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.sspush_noti_icon, n.getSmallIcon().getResId());
        assertEquals(app.getResources().getInteger(R.integer.sspush_noti_color), n.color);
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(GameActivity.class.getName(), open.getComponent().getClassName());
        // The extra is JSON holding the data string that was passed and an empty picturepath.
        JSONObject info = new JSONObject(open.getStringExtra(SSLocalPush.INTENT_EXTRA_DATA_KEY));
        assertEquals("{\"stage\":3}", info.getString("data"));
        assertEquals("", info.getString("picturepath"));
        // A fired push is removed from the stored list.
        assertTrue(SSLocalPush.getRegisteredLocalPushes(app).isEmpty());
    }

    @Test
    public void sameKeyReplacesAndPastTimeIsIgnored() throws Exception {
        Host.onGL(activity, () -> {
            SSGameLocalPush.addLocalPush("a", "20990101090000", "one", 0, "{}");
            // The same key a with a later time replaces the first entry. The past time that
            // follows is dropped and leaves that replacement in place.
            SSGameLocalPush.addLocalPush("a", "20990102100000", "two", 0, "{}");
            SSGameLocalPush.addLocalPush("a", "20000101000000", "past", 0, "{}");
            SSGameLocalPush.addLocalPush("b", "20990103110000", "other", 0, "{}");
        });
        // b is the last call, so waiting for it assumes the calls are handled in order.
        await(() -> stored("b") != null);

        assertEquals(2, SSLocalPush.getRegisteredLocalPushes(app).size());
        assertEquals("two", stored("a").msg);
        assertEquals(localTime(2099, 1, 2, 10, 0, 0), stored("a").firetime.getTimeInMillis());
        // One alarm per key, and a's at 2 Jan 2099 10:00 is the earliest.
        assertEquals(2, alarms.getScheduledAlarms().size());
        assertEquals(localTime(2099, 1, 2, 10, 0, 0), alarms.peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void removeCancelsAlarmAndRecord() throws Exception {
        Host.onGL(activity, () -> {
            SSGameLocalPush.addLocalPush("a", "20990101090000", "one", 0, "{}");
            SSGameLocalPush.addLocalPush("b", "20990102090000", "two", 0, "{}");
            SSGameLocalPush.addLocalPush("c", "20990103090000", "three", 0, "{}");
        });
        await(() -> stored("c") != null);

        Host.onGL(activity, () -> SSGameLocalPush.removeLocalPush("a"));
        assertEquals(null, stored("a"));
        // Only a's record and alarm are gone; b and c keep theirs.
        assertEquals(2, alarms.getScheduledAlarms().size());

        // Removes every record and every alarm together.
        Host.onGL(activity, SSGameLocalPush::removeAllLocalPushes);
        assertTrue(SSLocalPush.getRegisteredLocalPushes(app).isEmpty());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
