package kr.co.sysavan.sscoupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.WebView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import kr.co.sysavan.babysharkjump.base.Constants;
import kr.co.sysavan.babysharkjump.base.GameActivity;
import kr.co.sysavan.sspatcher.AppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class CouponManagerTest {

    @Test
    public void couponActivityOpensTheCouponPageAndClosesOnCommand() {
        GameActivity game = Host.startGame().get();
        // setPublisher's value is sent as the "partner" query parameter, and setDeviceId's as
        // "device_id".
        CouponRequestConfig config = new CouponRequestConfig().setPublisher("sysavan").setDeviceId("dev-1");
        CouponManager.startSSCouponActivity(game, 5, config);

        ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(5, started.requestCode);
        assertNotNull(game.getPackageManager().resolveActivity(started.intent, 0));
        SSCouponActivity coupon = Robolectric.buildActivity(SSCouponActivity.class, started.intent).setup().get();

        WebView view = coupon.findViewById(CouponResources.Id.wv_main);
        Uri url = Uri.parse(shadowOf(view).getLastLoadedUrl());
        // With no URL set in the config, the page is CouponRequestConfig.DEFAULT_URL plus the
        // query.
        assertEquals(CouponRequestConfig.DEFAULT_URL, url.buildUpon().clearQuery().build().toString());
        assertEquals("sysavan", url.getQueryParameter("partner"));
        assertEquals("dev-1", url.getQueryParameter("device_id"));
        assertEquals(Constants.mCmsId, url.getQueryParameter("app_id"));

        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "sscoupon://coupon?action=close");
        assertTrue(coupon.isFinishing());
    }

    @Test
    public void failedRegistrationGivesTheListenerTheCouponCodeAndError() {
        GameActivity game = Host.startGame().get();
        List<String> failed = new ArrayList<>();
        // The listener records "code error" on failure; both result callbacks return false.
        CouponRequestConfig config = new CouponRequestConfig().setPublisher("sysavan").setRegisterResultListener(new RegisterResultListener() {
            @Override
            public boolean onRegisterResultSuccess(SSCouponWebView webView, CouponManager.Coupon coupon, String nextUrl) {
                return false;
            }

            @Override
            public boolean onRegisterResultFailed(SSCouponWebView webView, String coupon, String error) {
                failed.add(coupon + " " + error);
                return false;
            }

            @Override
            public void onClose() {
            }
        });
        // startSSCouponDialog returns a dialog whose layout holds the same wv_main WebView id as
        // the activity's.
        WebView view = CouponManager.startSSCouponDialog(game, config).findViewById(CouponResources.Id.wv_main);
        // Status error_expired makes this register command a failure, so coupon_code NO-1 and the
        // status reach onRegisterResultFailed. The URL-encoded next_url is not part of the check.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view,
                "sscoupon://coupon?action=register&status=error_expired&coupon_code=NO-1&item_id=gem&next_url=https%3A%2F%2Fc.example%2Ffail");
        // The result is only seen after Host.idle, so the listener does not run inside
        // shouldOverrideUrlLoading itself.
        Host.idle();
        assertEquals("[NO-1 error_expired]", failed.toString());
    }

    @Test
    public void couponKeptInOnlyOneStoreComesBackAfterARestart() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Host.startGame();
        // getCoupon later finds these coupons by "FILE1" and "PREF2", and the stored names are
        // sscpn1_FILE1 and sscpn1_PREF2. So the key drops dashes and spaces and is upper-cased,
        // e.g. "fi-le 1" becomes FILE1.
        CouponManager.saveCoupon(new CouponManager.Coupon("fi-le 1", "gem1", 1L));
        CouponManager.saveCoupon(new CouponManager.Coupon("pr-ef 2", "gem2", 2L));
        File dir = new File(Environment.getExternalStorageDirectory(), "sysavan/.sscoupon/" + Constants.mCouponExternalPath);
        // One coupon loses its preferences entry and the other loses its file, so each now
        // survives in just one store.
        AppContext.sharedInstance().getSharedPreferences("sscoupondb", Context.MODE_PRIVATE).edit().remove("sscpn1_FILE1").commit();
        assertTrue(new File(dir, "sscpn1_PREF2").delete());

        // Starting again loads both coupons back and writes the missing PREF2 file again.
        Host.startGame();
        assertEquals("gem1", CouponManager.getCoupon("FILE1").itemID);
        assertEquals("gem2", CouponManager.getCoupon("PREF2").itemID);
        assertTrue(new File(dir, "sscpn1_PREF2").isFile());
    }
}
