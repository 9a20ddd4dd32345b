/*
 * Builds a KakaoTalk send-url link from the caller's values and starts it as a VIEW intent.
 * isAvailableIntent is checked first, so a device without a handler gets no activity and no
 * exception. An unknown encoding name, or a map that JSONArray cannot convert, is printed and
 * nothing starts.
 */
package kr.co.sysavan.ssgamelib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends an app link to KakaoTalk as a kakaolink://sendurl URI (API 2.0) whose query parameters
 * carry the given values, url-encoded with the given encoding.
 */
public class KakaoLink {
	private static final String LINK_URI = "kakaolink://sendurl";

	private final Context context;

	private KakaoLink(Context context) {
		this.context = context;
	}

	public static KakaoLink getLink(Context context) {
		return new KakaoLink(context);
	}

	/** True when an installed app takes kakaolink:// links. */
	public boolean isAvailableIntent() {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(LINK_URI));
		// MATCH_DEFAULT_ONLY keeps only the activities that can answer an implicit VIEW intent,
		// the same way startActivity resolves it.
		return !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
	}

	/** metaInfo is sent as {"metainfo":[its maps]}. Nothing starts when no app takes the link. */
	public void openKakaoAppLink(Activity activity, String url, String message, String appId, String appVer,
			String appName, String encoding, ArrayList<Map<String, String>> metaInfo) {
		if (!isAvailableIntent())
			return;
		try {
			// Each map in the list becomes one JSON object, so a list holding the map a→"1" is
			// sent as {"metainfo":[{"a":"1"}]}.
			String meta = new JSONObject().put("metainfo", new JSONArray(metaInfo)).toString();
			// URLEncoder applies form encoding, so a space in message becomes + and & becomes %26,
			// which keeps each value inside its own parameter.
			String uri = LINK_URI + "?msg=" + URLEncoder.encode(message, encoding)
					+ "&url=" + URLEncoder.encode(url, encoding)
					+ "&appid=" + URLEncoder.encode(appId, encoding)
					+ "&appver=" + URLEncoder.encode(appVer, encoding)
					+ "&appname=" + URLEncoder.encode(appName, encoding)
					+ "&apiver=2.0&type=app"
					+ "&metainfo=" + URLEncoder.encode(meta, encoding);
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
		} catch (UnsupportedEncodingException | JSONException e) {
			e.printStackTrace();
		}
	}
}
