/*
 * Shows the board's SSBoardWebView in a full-screen translucent dialog and relays its commands. A
 * close command or a permitted back key schedules dismissal, and the dismiss listener registered
 * in the constructor forwards to the close listener carried by BoardParams. backButtonEnabled is
 * shared between the web view's listener and onKeyDown, so the page can turn off dismissal by the
 * back key.
 */
package kr.co.sysavan.ssboard;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

public final class SSBoardDialog extends Dialog implements DialogInterface.OnDismissListener {

	/**
	 * Created when the class loads, so posted dismissals run on the looper of that thread.
	 */
	private static Handler handler = new Handler();

	SSBoardWebView webView = null;
	BoardParams config = null;
	boolean backButtonEnabled = true;

	public SSBoardDialog(Context context, BoardParams config) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		setOnDismissListener(this);
		this.config = config;
	}


	/**
	 * Posts dismiss instead of calling it directly, so the dismissal runs after the current
	 * callback, such as a key event or a web view command, has returned.
	 */
	final void dismissSafely() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				dismiss();
			}
		});
	}


	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceIds.LayoutIds.ssboard_dlg);

		webView = (SSBoardWebView) findViewById(ResourceIds.ViewIds.board_webview);
		webView.initializeWebView(config, new SSBoardWebView.CommandListener() {
			@Override
			public void onCommandEnableBackButton(boolean value) {
				backButtonEnabled = value;
			}

			@Override
			public void onCommandClose() {
				dismissSafely();
			}
		});
	}

	@Override
	public final void onDismiss(DialogInterface dialog) {
		// Both checks matter, since the dialog may be built with a null config or a config without
		// a close listener.
		if (config != null && config.closeListener != null) {
			config.closeListener.onClose();
		}
	}

	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is always consumed, so the default dialog cancel never runs; it dismisses
		// the dialog only while backButtonEnabled is true.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (backButtonEnabled) {
				dismissSafely();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
