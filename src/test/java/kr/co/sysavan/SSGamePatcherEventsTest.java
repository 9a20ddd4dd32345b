/*
 * Tests for popup events that arrive in the version config. showEvents starts a fresh game, serves
 * a config listing the given events (and a picture for image events), waits for the patch to
 * complete, and then calls SSGamePatcher.showEvents on the GL thread as the game does. The tests
 * check alert dialogs and image popups and the URLs their OK opens. They also check which events
 * survive the language and country filters, and how the times, until_ok and period expose rules
 * let PopupEvent.isAvailable repeat an event. gameViews records the content frame's child count
 * before any popup, so a test can tell whether a popup layer is still attached.
 */
package kr.co.sysavan;

import static kr.co.sysavan.SSGamePatcherTest.patch;
import static kr.co.sysavan.SSGamePatcherTest.serve;
import static kr.co.sysavan.SSGamePatcherTest.startFresh;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kr.co.sysavan.babysharkjump.base.GameActivity;
import kr.co.sysavan.sspatcher.AppProperties;
import kr.co.sysavan.sspatcher.PatchManager;
import kr.co.sysavan.sspatcher.popup.ImagePopupView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;

import stubs.GameServer;
import stubs.Host;
import stubs.NativeGame;

@RunWith(RobolectricTestRunner.class)
public class SSGamePatcherEventsTest {
    /**
     * One hour in milliseconds, used to move the clock given to isAvailable forward and to set the
     * linked popup's expiry.
     */
    private static final long HOUR = 60 * 60 * 1000;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private GameServer server;
    /**
     * The content frame's child count before any popup; an image popup adds one child and closing
     * it must restore this count.
     */
    private int gameViews;

    @After
    public void stop() {
        Host.stopServer(server);
    }

    /** An alert event open from 2000 to 2099, with the expose rule given as JSON. */
    private static JSONObject event(String id, String expose) throws Exception {
        return new JSONObject("{'event_id':'" + id + "','start_date':'20000101000000','end_date':'20991231235959',"
                + "'url':'http://event.example/" + id + "','expose':" + expose + ",'dialog':{'type':'alert',"
                + "'title':'Spring','message':'Come and play','ok_btn':'Go','close_btn':'Later'}}");
    }

    /** An image event whose picture the patcher fetches with the files. */
    private static JSONObject imageEvent(byte[] picture) throws Exception {
        // The dialog becomes an image dialog whose close_rect and ok_rect are x, y, width and
        // height in picture pixels. Its image checksum is the picture's MD5, so the downloaded
        // file matches the list.
        return event("evt_image", "{'type':'times','value':3}").put("dialog", new JSONObject(
                "{'type':'image','close_rect':[0,0,10,10],'ok_rect':[10,10,20,20],'image':{'localpath':'evt.png',"
                        + "'url':'http://files.example/img/evt.png','checksum':'" + SSGamePatcherTest.md5(picture) + "'}}"));
    }

    /** Starts the game, patches against a config with these events (and picture), and shows them as the game does. */
    private GameActivity showEvents(byte[] picture, JSONObject... events) throws Exception {
        GameActivity activity = startFresh();
        // Counted before patching so the count holds only the game's own views.
        gameViews = content(activity).getChildCount();
        serve(folder.getRoot(), new JSONObject().put("event", new JSONArray(Arrays.asList(events))));
        if (picture != null) {
            // The picture is written at the path its image URL names under the served root, so the
            // patcher can fetch it with the other files.
            SSGamePatcherTest.write(folder.getRoot(), "img/evt.png", picture);
        }
        server = Host.startServer(folder.getRoot());
        // showEvents runs only after onPatchComplete, because the events come from the config this
        // patch downloaded.
        assertNotNull(patch(activity));
        Host.onGL(activity, SSGamePatcher::showEvents);
        return activity;
    }

    private static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 40 by 30 picture; these sizes are what the scaling check divides the screen by.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static ViewGroup content(GameActivity activity) {
        return activity.findViewById(android.R.id.content);
    }

    @Test
    public void alertEventShowsAndItsOkOpensTheStoreWithTheReferrer() throws Exception {
        // The until_ok rule keeps the event coming back until OK is pressed, and the URL is
        // replaced with a store link so the referrer is added.
        JSONObject event = event("evt_alert", "{'type':'until_ok','value':1}").put("url", "market://details?id=com.example.other");
        GameActivity activity = showEvents(null, event);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Come and play", shadowOf(dialog).getMessage().toString());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(true, Host.awaitNative("onEventPopupClosed").args[0]);
        Application app = RuntimeEnvironment.getApplication();
        Intent opened = shadowOf(app).getNextStartedActivity();
        // OK on a store link appends an encoded referrer whose campaign is the event id, here
        // evt_alert.
        assertEquals("market://details?id=com.example.other&referrer=" + Uri.encode("utm_source=app_babysharkjump"
                + ".googlemarket&utm_medium=evtpopup&utm_campaign=evt_alert"), opened.getDataString());
        // An alert dialog adds no child to the content frame.
        assertEquals(gameViews, content(activity).getChildCount());

        Host.onGL(activity, SSGamePatcher::showEvents);
        // After OK, showing events again opens no dialog, so the latest dialog is still the first
        // one.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());

        // A popup linked to the event shows it once more, its expose rule aside.
        AppProperties.setAppProperty(activity, PatchManager.APP_PROPERTY_LINKED_POPUP_EVENT_ID_PREFIX, "evt_");
        // With a linked-popup id prefix matching evt_alert and an expiry an hour ahead, the event
        // shows once more although OK was already pressed.
        AppProperties.setAppProperty(activity, PatchManager.APP_PROPERTY_LINKED_POPUP_EVENT_EXPIRED_TIME, String.valueOf(System.currentTimeMillis() + HOUR));
        Host.onGL(activity, SSGamePatcher::showEvents);
        assertNotSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void imageEventShowsOverTheGameAndItsOkOpensTheEventUrl() throws Exception {
        byte[] picture = png();
        GameActivity activity = showEvents(picture, imageEvent(picture));
        // The popup layer is the first child added after the game's views; the ImagePopupView is
        // its first child, with the image at index 0 and the OK area at index 1.
        ViewGroup layer = (ViewGroup) ((ViewGroup) content(activity).getChildAt(gameViews)).getChildAt(0);
        ImagePopupView popup = (ImagePopupView) layer.getChildAt(0);
        // The OK area [x 10, y 10, w 20, h 20] in picture pixels sits on the shown image, which is fitted and shrunk to 95%.
        Bitmap decoded = ((BitmapDrawable) ((ImageView) popup.getChildAt(0)).getDrawable()).getBitmap();
        Point screen = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(screen);
        // The image is fitted by the smaller of the two screen-to-picture ratios and then shrunk
        // to 95 percent. For example, a 320 by 480 screen gives min(8, 16) × 0.95, about 7.6, so
        // the OK area starts near 76 px.
        float shown = Math.min((float) screen.x / decoded.getWidth(), (float) screen.y / decoded.getHeight()) * 0.95f;
        RelativeLayout.LayoutParams ok = (RelativeLayout.LayoutParams) popup.getChildAt(1).getLayoutParams();
        assertEquals((int) (10 * shown), ok.leftMargin);
        // The width is the truncated right edge (x plus width, 30) minus the truncated left edge,
        // not the truncated product of 20 and the scale, because the edges are rounded separately.
        assertEquals((int) (30 * shown) - (int) (10 * shown), ok.width);

        popup.getChildAt(1).performClick();
        assertEquals(true, Host.awaitNative("onEventPopupClosed").args[0]);
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // An image event's OK opens its URL as given, with no referrer added, and removes the
        // popup layer.
        assertEquals("http://event.example/evt_image", opened.getDataString());
        assertEquals(gameViews, content(activity).getChildCount());
    }

    @Test
    public void imageThatDoesNotDecodeShowsNothing() throws Exception {
        ShadowBitmapFactory.setAllowInvalidImageData(false);   // a device's decoder gives null
        byte[] junk = SSGamePatcherTest.bytes("not a picture");
        GameActivity activity = showEvents(junk, imageEvent(junk));
        // The picture is still downloaded and kept; only the popup is left out.
        assertTrue(SSGamePatcher.isPatchFileExist("/evt.png"));
        assertEquals(gameViews, content(activity).getChildCount());
        // Nothing was shown, so no close callback comes; a wait of 0 returns null at once.
        assertNull(NativeGame.await("onEventPopupClosed", 0));
    }

    @Test
    public void eventsFollowTheirWindowConditionsAndExposeRules() throws Exception {
        SimpleDateFormat stamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        String country = Locale.getDefault().getCountry();
        String lang = Locale.getDefault().getLanguage();
        String yesterday = stamp.format(new Date(System.currentTimeMillis() - 24 * HOUR));
        String tomorrow = stamp.format(new Date(System.currentTimeMillis() + 24 * HOUR));
        String once = "{'type':'times','value':1}";
        // Each event tests one filter: an ended window, a window not yet open, another language, a
        // restricted country, and an allowed list without this country. twice matches on language
        // and on a lower-case allowed country, while until_ok and daily have no filters.
        showEvents(null, event("ended", once).put("end_date", yesterday), event("coming", once).put("start_date", tomorrow),
                event("other_lang", once).put("language", new JSONArray().put("xx")),
                event("restricted", once).put("condition", new JSONObject().put("restricted_country", new JSONArray().put(country))),
                event("elsewhere", once).put("condition", new JSONObject().put("allowed_country", new JSONArray().put("ZZ"))),
                event("twice", "{'type':'times','value':2}").put("language", new JSONArray().put(lang))
                        .put("condition", new JSONObject().put("allowed_country", new JSONArray().put(country.toLowerCase(Locale.US)))),
                event("until_ok", "{'type':'until_ok','value':1}"), event("daily", "{'type':'period','value':24}"));

        List<PatchManager.PopupEvent> events = PatchManager.inst().getVersionConfig().eventList;
        List<String> ids = new ArrayList<>();
        for (PatchManager.PopupEvent event : events) {
            ids.add(event.eventId);
        }
        // Events outside their date window stay in the list and are rejected later by isAvailable.
        // Those failing a language or country rule are dropped, and a lower-case country code
        // still matches.
        assertEquals(Arrays.asList("ended", "coming", "twice", "until_ok", "daily"), ids);
        long now = System.currentTimeMillis();
        assertFalse(events.get(0).isAvailable(now, false));
        assertFalse(events.get(1).isAvailable(now, false));

        // showEvents already showed twice, so right now it is held back.
        PatchManager.PopupEvent twice = events.get(2);   // shown by showEvents, as the first one open
        assertFalse(twice.isAvailable(now, false));
        // Two hours on it is open again, and a second show uses up its limit of two.
        assertTrue(twice.isAvailable(now + 2 * HOUR, false));
        twice.onShow();
        assertFalse(twice.isAvailable(now + 2 * HOUR, false));

        PatchManager.PopupEvent untilOk = events.get(3);
        untilOk.onShow();
        // Showing an until_ok event does not use it up; only onClickOk does.
        assertTrue(untilOk.isAvailable(now + 2 * HOUR, false));
        untilOk.onClickOk();
        assertFalse(untilOk.isAvailable(now + 2 * HOUR, false));

        PatchManager.PopupEvent daily = events.get(4);
        // A period of 24 hours lets the event show before its first showing, but not again two
        // hours after it.
        assertTrue(daily.isAvailable(now + 2 * HOUR, false));
        daily.onShow();
        assertFalse(daily.isAvailable(now + 2 * HOUR, false));
    }
}
