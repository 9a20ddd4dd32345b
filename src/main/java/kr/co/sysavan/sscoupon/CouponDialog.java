/*
 * Full-screen translucent dialog that hosts an SSCouponWebView: onCreate inflates the layout and
 * hands the config plus a CommandListener to the web view, whose "close" command and back key both
 * end in postDismiss. The "set" command toggles backButtonEnabled, which onKeyDown reads. Every
 * dismissal, however triggered, reaches onDismiss and notifies the config's register listener
 * through onClose.
 */
package kr.co.sysavan.sscoupon;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

public final class CouponDialog extends Dialog implements DialogInterface.OnDismissListener {
	SSCouponWebView webView = null;
	CouponRequestConfig params = null;
	boolean backButtonEnabled = true;

	/**
	 * Static and shared by all dialogs; it is bound to the looper of the thread that first loads
	 * this class.
	 */
	private static Handler dismissHandler = new Handler();

	public CouponDialog(Context context, CouponRequestConfig params) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		setOnDismissListener(this);

		this.params = params;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(CouponResources.Layout.sscoupon_dlg);

		webView = findViewById(CouponResources.Id.coupon_webview);
		webView.initializeWebView(params, new SSCouponWebView.CommandListener() {
			@Override
			public void onCommandClose() {
				postDismiss();
			}

			@Override
			public void onCommandEnableBackButton(boolean enabled) {
				backButtonEnabled = enabled;
			}
		});
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		if (params != null && params.registerResultListener != null) {
			params.registerResultListener.onClose();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is always consumed, so while the page has disabled it, pressing back does
		// nothing at all.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (backButtonEnabled) {
				postDismiss();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Dismissal is posted rather than done directly, so when it is triggered from inside a WebView
	 * callback it runs only after that callback returns.
	 */
	public void postDismiss() {
		dismissHandler.post(new Runnable() {
			@Override
			public void run() {
				CouponDialog.this.dismiss();
			}
		});
	}
}
