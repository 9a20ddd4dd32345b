/*
 * Shows the board in an activity started by SSBoardLauncher.startSSBoardActivity. It rebuilds
 * BoardParams from the JSON string in the config extra and finishes when the web view sends its
 * close command.
 */
package kr.co.sysavan.ssboard;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONObject;

public class SSBoardActivity extends Activity {

	SSBoardWebView webView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceIds.LayoutIds.ssboard_dlg);

		BoardParams boardRequest = new BoardParams();
		// A missing or malformed extra is only logged, and the board still opens with an empty
		// BoardParams.
		try {
			boardRequest.put(new JSONObject(getIntent().getStringExtra("config")));
		} catch (Exception e) {
			Log.e("ssboard", "", e);
		}

		webView = (SSBoardWebView) findViewById(ResourceIds.ViewIds.board_webview);
		webView.initializeWebView(boardRequest, new SSBoardWebView.CommandListener() {
			@Override
			public void onCommandEnableBackButton(boolean value) {
			}

			@Override
			public void onCommandClose() {
				finish();
			}
		});
	}
}
