/*
 * Holds one scheduled local notification and converts it to and from a JSONObject, the form in
 * which it is stored and put into intents. Times are written as 14-digit yyyyMMddHHmmss strings
 * through one shared formatter that every constructor sets to GMT, so a value written by
 * toJsonObject parses back to the same instant.
 */
package kr.co.sysavan.sspush;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import kr.co.sysavan.sspatcher.SsLogger;

import org.json.JSONObject;

public final class LocalPushItem {
	public static final String TAG = "SSLocalPushItem";

	public int reqcode = 0;
	public Calendar firetime = null;
	public String msg = "";
	public String data = "";
	public String pictureUri = "";
	public String title = "";
	public boolean silentMode = false;

	public int noti_id = 0; // imediated push noti id

	public static final String DateFormatPattern = "yyyyMMddHHmmss";
	public static final SimpleDateFormat DateFormat = new SimpleDateFormat(DateFormatPattern, Locale.US);

	public LocalPushItem(int reqcode, Calendar firetime, String msg, String data, String pictureUri, boolean isSilentMode) {
		this(reqcode, firetime, msg, data, pictureUri, isSilentMode, null);
	}

	public LocalPushItem(int reqcode, Calendar firetime, String msg, String data, String pictureUri, boolean isSilentMode, String title) {
		this(reqcode, firetime, msg, data, isSilentMode, title);

		this.pictureUri = pictureUri;
	}

	public LocalPushItem(int reqcode, Calendar firetime, String msg, String data, boolean isSilentMode) {
		this(reqcode, firetime, msg, data, isSilentMode, "");
	}

	public LocalPushItem(int reqcode, Calendar firetime, String msg, String data, boolean isSilentMode, String title) {
		DateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

		this.reqcode = reqcode;
		this.firetime = firetime;
		this.msg = msg;
		this.data = data;
		this.silentMode = isSilentMode;

		this.title = title;
	}

	/**
	 * If a key is missing or malformed, the exception is only logged: fields read before it keep
	 * their values and the rest stay at their defaults. reqcode and firetime are required and
	 * every other key has a fallback; title defaults to null here but to an empty string in the
	 * five-argument constructor.
	 */
	public LocalPushItem(JSONObject jobj) {
		try {
			DateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
			this.reqcode = jobj.getInt("reqcode");
			this.firetime = Calendar.getInstance();
			this.firetime.setTime(DateFormat.parse(jobj.getString("firetime")));
			this.msg = jobj.optString("msg", "");
			this.data = jobj.optString("data", "");
			this.pictureUri = jobj.optString("picturepath", "");
			this.silentMode = jobj.optBoolean("silentmode", false);

			this.noti_id = jobj.optInt("noti_id", 0);
			this.title = jobj.optString("title", null);
		}
		catch (Exception e) {
			SsLogger.error(TAG, "", e);
		}
	}

	public static String picUriFromAsset(String path) {
		if (path.startsWith("/")) {
			path = path.substring(1);
		}
		return "file:///android_asset/" + path;
	}

	public static String picUriFromFile(File file) {
		return file.toURI().toString();
	}


	/**
	 * If a put throws, for example because firetime is null, the error is swallowed and the
	 * returned object holds only the keys added before it.
	 */
	public final JSONObject toJsonObject() {
		JSONObject jobj = new JSONObject();
		try {
			jobj.put("reqcode", reqcode);
			jobj.put("firetime", DateFormat.format(firetime.getTime()));
			jobj.put("msg", msg);
			jobj.put("data", data);
			jobj.put("picturepath", pictureUri);
			jobj.put("silentmode", silentMode);

			jobj.put("noti_id", noti_id);
			jobj.put("title", title);
		}
		catch (Exception e) {
		}

		return jobj;
	}

}
