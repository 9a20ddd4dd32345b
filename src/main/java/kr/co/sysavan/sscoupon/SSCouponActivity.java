/*
 * Shows a coupon web view in an activity. onCreate inflates the layout and fills a
 * CouponRequestConfig from the JSON string in the "config" intent extra. It then hands the config
 * to the web view along with a listener whose close command finishes the activity.
 */
package kr.co.sysavan.sscoupon;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONObject;

public class SSCouponActivity extends Activity {

    SSCouponWebView webView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(CouponResources.Layout.sscoupon_dlg);

        final CouponRequestConfig config = new CouponRequestConfig();

        // A missing or malformed extra is only logged, and the config is used as constructed.
        try {
            config.put(new JSONObject(this.getIntent().getStringExtra("config")));
        }
        catch (Exception e) {
            Log.e("sscoupon", "", e);
        }

        webView = (SSCouponWebView)this.findViewById(CouponResources.Id.coupon_webview);

        webView.initializeWebView(config, new SSCouponWebView.CommandListener() {
            @Override
            public final void onCommandClose() {
                // 액티비티를 닫는다
                SSCouponActivity.this.finish();
            }

            // Commands to enable or disable the back button are ignored.
            @Override
            public final void onCommandEnableBackButton(boolean enableBackButton) {
            }

        });
    }

}
