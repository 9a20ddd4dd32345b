package kr.co.sysavan.ssgamelib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONObject;

/**
 * Posts to KakaoStory as a storylink:// URI whose query parameters carry the given values,
 * url-encoded with the given encoding.
 */
public class StoryLink {
	private static final String LINK_URI = "storylink://post";

	private final Context context;

	private StoryLink(Context context) {
		this.context = context;
	}

	public static StoryLink getLink(Context context) {
		return new StoryLink(context);
	}

	/** True when an installed app takes storylink:// links. */
	public boolean isAvailableIntent() {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(LINK_URI));
		// MATCH_DEFAULT_ONLY mirrors how startActivity resolves an implicit intent, so true here
		// means the later start has a target.
		return !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
	}

	/** urlInfo is sent as a JSON object. Nothing starts when no app takes the link. */
	public void openKakaoLink(Activity activity, String post, String appId, String appVer, String url,
			String encoding, Map<String, Object> urlInfo) {
		if (!isAvailableIntent())
			return;
		try {
			// Form encoding keeps each value inside its own parameter: a space becomes + and &
			// becomes %26. For example, urlInfo {"title":"a b"} is sent as
			// %7B%22title%22%3A%22a+b%22%7D.
			String uri = LINK_URI + "?post=" + URLEncoder.encode(post, encoding)
					+ "&appid=" + URLEncoder.encode(appId, encoding)
					+ "&appver=" + URLEncoder.encode(appVer, encoding)
					+ "&url=" + URLEncoder.encode(url, encoding)
					+ "&urlinfo=" + URLEncoder.encode(new JSONObject(urlInfo).toString(), encoding);
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
}
