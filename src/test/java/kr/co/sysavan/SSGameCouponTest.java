/*
 * Checks the coupon dialog opened by SSGameCoupon: the register page URL it loads, and the
 * commands its WebViewClient intercepts. A successful register command stores the coupon in shared
 * preferences and in a file on external storage. It also tells the game through
 * onSSGameCouponRegister and loads the command's next page. Set and check-already-used commands
 * steer the page and the back key, and close dismisses the dialog. Storage permission is granted
 * before each game start, and the player is logged out after each test.
 */
package kr.co.sysavan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.webkit.WebView;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import kr.co.sysavan.babysharkjump.base.Constants;
import kr.co.sysavan.babysharkjump.base.GameActivity;
import kr.co.sysavan.sscoupon.CouponManager;
import kr.co.sysavan.sscoupon.CouponResources;
import kr.co.sysavan.sspatcher.AppContext;
import kr.co.sysavan.sspatcher.SsFileHelper;
import kr.co.sysavan.sspatcher.SysaVanApi;
import kr.co.sysavan.sspatcher.UdidProvider;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class SSGameCouponTest {
    private GameActivity activity;

    @Before
    public void start() {
        // a device whose user allowed storage
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = Host.startGame().get();
    }

    @After
    public void logout() {
        SysaVanApi.inst().playerLogout();
    }

    /**
     * Runs the show call on the game thread and returns the newest dialog, which must already be
     * showing.
     */
    private Dialog show(Runnable call) {
        Host.onGL(activity, call);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String loaded(Dialog dialog) {
        return shadowOf((WebView) dialog.findViewById(CouponResources.Id.wv_main)).getLastLoadedUrl();
    }

    private static void navigate(Dialog dialog, String url) {
        WebView view = dialog.findViewById(CouponResources.Id.wv_main);
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url));
        // Idling lets any work the command posted to the main looper run before the test checks
        // the page or dialog.
        Host.idle();
    }

    /**
     * The code and next URL are encoded so that spaces, dashes and the next URL's own query
     * survive as single parameter values.
     */
    private static String register(String status, String code, String item, String next) {
        return "sscoupon://coupon?action=register&status=" + status + "&coupon_code=" + Uri.encode(code)
                + "&item_id=" + item + "&next_url=" + Uri.encode(next);
    }

    @Test
    public void registeredCouponIsSavedEncryptedAndTheGameGetsItsItem() throws Exception {
        SysaVanApi.inst().setPlayer("realm", "priv-2", "pub-2", "Shark");
        Dialog dialog = show(() -> SSGameCoupon.showRegisterPageWithTimeZone("act", "+32400", "level", "3"));

        Uri url = Uri.parse(loaded(dialog));
        assertEquals("https://coupon.apps.example/webview/v1/", url.buildUpon().clearQuery().build().toString());
        assertEquals(new HashSet<>(Arrays.asList("partner", "player_key", "auto", "condition", "tz_offset", "os",
                "os_ver", "app_ver", "device_id", "app_id")), url.getQueryParameterNames());
        assertEquals("sysavan", url.getQueryParameter("partner"));
        assertEquals("priv-2", url.getQueryParameter("player_key"));
        // The condition parameter is JSON built from the key and value given to the show call.
        assertEquals("3", new JSONObject(url.getQueryParameter("condition")).getString("level"));
        assertEquals("+32400", url.getQueryParameter("tz_offset"));
        // The device id is sent whether or not a player is logged in, as the next test also
        // checks.
        assertEquals(UdidProvider.getSSUDID(activity), url.getQueryParameter("device_id"));
        assertEquals(Constants.mCmsId, url.getQueryParameter("app_id"));

        navigate(dialog, register("success", "ab-12 cd", "gem10", "https://coupon.apps.example/done"));
        // On success the game gets true and the item id.
        assertArrayEquals(new Object[] { true, "gem10" }, Host.awaitNative("onSSGameCouponRegister").args);
        assertEquals("https://coupon.apps.example/done", loaded(dialog));

        // The key is the prefix plus the code upper-cased with its dash and space removed, so
        // "ab-12 cd" is stored as AB12CD.
        String stored = AppContext.sharedInstance().getSharedPreferences("sscoupondb", Context.MODE_PRIVATE).getString("sscpn1_AB12CD", null);
        assertNotNull(stored);
        // The stored value must not hold the item id as plain text.
        assertFalse(stored, stored.contains("gem10"));
        File file = new File(Environment.getExternalStorageDirectory(), "sysavan/.sscoupon/babysharkjump/sscpn1_AB12CD");
        // The external file must hold exactly the same text as the preference.
        assertEquals(stored, SsFileHelper.readTextFromFile(file));

        // Starting the game again must not lose the saved coupon.
        Host.startGame();
        // Lookups normalize codes the same way, so a dashed or space-prefixed code finds AB12CD.
        assertEquals("gem10", CouponManager.getCoupon("AB12-CD").itemID);
        assertTrue(CouponManager.hasCoupon(" ab12cd"));
        assertTrue(CouponManager.getCoupons().stream().anyMatch(c -> c.couponNumber.equals("AB12CD")));
    }

    @Test
    public void withoutPlayerKeyTheDeviceIdIsSentAndAFailureTellsTheGame() {
        SysaVanApi.inst().playerLogout();
        Dialog dialog = show(() -> SSGameCoupon.showRegisterPage("act", "a", "1", "b"));

        Uri url = Uri.parse(loaded(dialog));
        assertNull(url.getQueryParameter("player_key"));
        assertNull(url.getQueryParameter("tz_offset"));
        assertEquals(UdidProvider.getSSUDID(activity), url.getQueryParameter("device_id"));
        // Only the complete key and value pair is kept; the trailing "b" has no value and is left
        // out of the JSON.
        assertEquals("{\"a\":\"1\"}", url.getQueryParameter("condition"));

        navigate(dialog, register("error_expired", "NO-1", "gem", "https://coupon.apps.example/fail"));
        // A non-success status reports false with an empty item id, and nothing is stored for the
        // code.
        assertArrayEquals(new Object[] { false, "" }, Host.awaitNative("onSSGameCouponRegister").args);
        assertEquals("https://coupon.apps.example/fail", loaded(dialog));
        assertFalse(CouponManager.hasCoupon("NO-1"));

        navigate(dialog, "sscoupon://coupon?action=close");
        assertFalse(dialog.isShowing());
    }

    @Test
    public void setAndCheckAlreadyUsedCommandsDriveThePage() {
        Dialog dialog = show(() -> SSGameCoupon.showRegisterPage("act"));
        // The code is registered as HELD1, which the check below treats as owned.
        navigate(dialog, register("success", "held-1", "gem", "https://coupon.apps.example/done"));

        String check = "sscoupon://coupon?action=check_alreadyused&item_id=gem&yes_next_url=https%3A%2F%2Fc.example%2Fyes"
                + "&no_next_url=https%3A%2F%2Fc.example%2Fno&coupon_code=";
        // A held code sends the page to yes_next_url, and any other code to no_next_url.
        navigate(dialog, check + "HELD1");
        assertEquals("https://c.example/yes", loaded(dialog));
        navigate(dialog, check + "OTHER");
        assertEquals("https://c.example/no", loaded(dialog));

        String set = "sscoupon://coupon?action=set&enable_backbutton=false&load_url=https%3A%2F%2Fc.example%2Fp2";
        // The command loads load_url, and enable_backbutton=false makes the back key do nothing.
        navigate(dialog, set);
        assertEquals("https://c.example/p2", loaded(dialog));
        // the same command again within two seconds is skipped, not loaded as a page
        navigate(dialog, set);
        assertEquals("https://c.example/p2", loaded(dialog));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Host.idle();
        assertTrue(dialog.isShowing());
        // Upper-case SET with different parameters is a new command, not a repeat, so it turns the
        // back key on and the next back press closes the dialog.
        navigate(dialog, "sscoupon://coupon?action=SET&enable_backbutton=true");
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Host.idle();
        assertFalse(dialog.isShowing());
    }
}
