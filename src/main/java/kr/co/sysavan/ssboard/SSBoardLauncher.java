/*
 * Static entry points that open the board as a dialog or as an activity, and that parse a board
 * request from an incoming deep-link Intent. initialize stores the application context and key in
 * static fields. DEBUG turns on extra logging and toasts in the web view client.
 */
package kr.co.sysavan.ssboard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class SSBoardLauncher {

	public static boolean DEBUG = false;

	static Context appContext = null;
	static String appKey = null;

	private static String sessionKey = null;


	/**
	 * Returns null unless the Intent carries data whose act query parameter equals board, ignoring
	 * case. In that case the whole Uri is copied into a new BoardParams.
	 */
	public static BoardParams getBoardRequestConfigFromIntent(Intent intent) {
		BoardParams config = null;
		if (intent != null) {
			final Uri data = intent.getData();
			if (data != null) {
				String act = data.getQueryParameter("act");
				if (act != null) {
					if ("board".equalsIgnoreCase(act)) {
						config = new BoardParams();
						config.put(data);
					}
				}
			}
		}
		return config;
	}

	public static void initialize(Context context, String appKey) {
		// Keeps the application context rather than the one passed in, so the static field does
		// not hold an Activity.
		SSBoardLauncher.appContext = context.getApplicationContext();
		SSBoardLauncher.appKey = appKey;	
	}

	/**
	 * config must be non-null. It travels as a JSON string under the config extra, which
	 * SSBoardActivity parses back.
	 */
	public static void startSSBoardActivity(Activity activity, int requestCode, BoardParams config) {
		Intent intent = new Intent(activity, SSBoardActivity.class);
		intent.putExtra("config",  config.toJSONString());
		activity.startActivityForResult(intent, requestCode);
	}

	public static SSBoardDialog startSSBoardDialog(Context context, BoardParams config) {
		SSBoardDialog dlg = new SSBoardDialog(context, config);
		dlg.show();
		return dlg;
	}
}
