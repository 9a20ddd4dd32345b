/*
 * Holds the parameters of a coupon web request as a string map whose keys and values are trimmed
 * on every insert, whether they come from fluent setters, a URI query, a JSON object or putAll.
 * The constructor presets the url entry. toQueryString turns a copy of the map into a URL-encoded
 * query, forcing the OS fields and filling app version, device ID and app ID when they are
 * missing. toJSONString serializes the map for passing through an intent. The two listener fields
 * sit beside the map and appear in neither output.
 */
package kr.co.sysavan.sscoupon;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kr.co.sysavan.sspatcher.UdidProvider;

import org.json.JSONObject;

public final class CouponRequestConfig extends HashMap<String, String> {

    /**
     * Read once, when the class loads.
     */
    private static final String sdkVersion = String.valueOf(Build.VERSION.SDK_INT);

    public static final String USER_AGENT = "SSCoupon_aos";

    public static final String AUTO_KEY = "auto";
    public static final String COUPON_CODE_KEY = "coupon_code";
    public static final String PLAYER_KEY = "player_key";
    public static final String PARTNER_KEY = "partner";
    public static final String DEVICE_ID_KEY = "device_id";
    public static final String APP_ID_KEY = "app_id";
    public static final String APP_VER_KEY = "app_ver";

    public static final String OS_KEY = "os";
    public static final String OS_VALUE = "android";
    public static final String OS_VER_KEY = "os_ver";
    public static final String URL_KEY = "url";
    public static final String OVERVIEWMODE_KEY = "overview";
    public static final String OVERWRITEUSERAGENT_KEY = "overwriteuseragent";
    public static final String DEFAULT_URL = "https://coupon.example/webview/v1/";

    public static final int COUPON_PROTOCOL_VER = 1;

    RegisterResultListener registerResultListener = null;
    CheckAlreadyUsedListener checkAlreadyUsedListener = null;

    public CouponRequestConfig() {
        this.setUrl(DEFAULT_URL);
    }

    // Collects the decoded query parameter names; used where Uri.getQueryParameterNames() is unavailable
    private static Set<String> parseQueryKeys(Uri uri) {
        // Walks the encoded query one '&'-separated segment at a time and takes each name up to
        // the first '=' inside the segment, or to its end. For "a=1&b&c=3" the passes cut "a" ('='
        // at 1 comes before '&' at 3), then "b" ('=' at 7 lies past '&' at 5), then "c" (no
        // further '&'), and stop. The set keeps first-seen order and drops duplicates.
        Set<String> queryParamNames = new LinkedHashSet<String>();
        // An opaque URI has no hierarchical query, so the result is empty.
        if (uri.isOpaque()) {
            return queryParamNames;
        }

        String s = uri.getEncodedQuery();
        if (s == null) {
            return queryParamNames;
        }

        Set<String> decodedParamNames = new LinkedHashSet<String>();
        // The loop increment steps past the '&' just found, so each pass starts on the first
        // character of the next segment.
        for(int lastAmpersandPos = 0; true; lastAmpersandPos++) {
            int andPos = s.indexOf('&', lastAmpersandPos);
            int eqPos = s.indexOf('=', lastAmpersandPos);
            int endPos;

            if(andPos == -1) {
                endPos = s.length();
            } else {
                endPos = andPos;
            }

            if(!(eqPos > endPos || eqPos == -1)) {
                endPos = eqPos;
            }

            String queryName = s.substring(lastAmpersandPos, endPos);
            try {
                // URLDecoder also turns '+' into a space, matching form encoding.
                String decodedParamName = URLDecoder.decode(queryName, "utf-8");
                decodedParamNames.add(decodedParamName);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            lastAmpersandPos = andPos;
            // Stops when no '&' remains or the '&' is the last character, so a trailing '&' adds
            // no empty name.
            if(lastAmpersandPos == -1 || lastAmpersandPos + 1 >= s.length()) {
                break;
            }
        }

        queryParamNames.addAll(decodedParamNames);
        return queryParamNames;
    }

    private void requireKey(String k) {
        if (containsKey(k) == false) throw new IllegalStateException(k + " is not set");
    }

    /**
     * Works on a copy, so the added defaults never change this config. os and os_ver always
     * overwrite caller values, while app_ver, device_id and app_id are filled only when absent.
     * url, overview and overwriteuseragent are matched ignoring case and left out. Pairs come out
     * in hash map order, joined by '&' with the leading one stripped; for example coupon_code "AB
     * 1" becomes coupon_code=AB+1.
     */
    final String toQueryString(Context context) {
        Map<String, String> config = new HashMap<String, String>(this);

        config.put(OS_KEY, OS_VALUE);
        config.put(OS_VER_KEY, sdkVersion);

        if (config.containsKey(APP_VER_KEY) == false) {
            try {
                PackageManager pm = context.getPackageManager();
                PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
                config.put(APP_VER_KEY, packageInfo.versionName);
            } catch (Exception e) {
                Log.e("sscoupon", "", e);
            }
        }

        if (config.containsKey(DEVICE_ID_KEY) == false) {
            config.put(DEVICE_ID_KEY, UdidProvider.getSSUDID(context));
        }

        if (config.containsKey(APP_ID_KEY) == false) {
            config.put(APP_ID_KEY, CouponManager.appId);
        }

        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> e : config.entrySet()) {
            if (URL_KEY.equalsIgnoreCase(e.getKey())) continue;
            if (OVERVIEWMODE_KEY.equalsIgnoreCase(e.getKey())) continue;
            if (OVERWRITEUSERAGENT_KEY.equalsIgnoreCase(e.getKey())) continue;

            // A pair whose encoding throws, such as one with a null value like a null app ID, is
            // logged and left out of the query.
            try {
                String k = URLEncoder.encode(e.getKey(), "utf-8");
                String v = URLEncoder.encode(e.getValue(), "utf-8");
                String kv = String.format("%s=%s", k, v);
                builder.append("&").append(kv);
            } catch (Exception ex) {
                Log.e("sscoupon", "", ex);
            }
        }
        String s = builder.toString();
        if (s.startsWith("&")) s = s.substring(1);
        return s;
    }

    /**
     * Every insert funnels through here: the key is trimmed, so a null key throws, and a non-null
     * value is trimmed while a null value is stored as null.
     */
    @Override
    public final String put(String key, String val) {
        key = key.trim();
        if (val != null) val = val.trim();
        return super.put(key, val);
    }

    /**
     * API 11 and later use the platform's name list and older versions use parseQueryKeys. A name
     * whose getQueryParameter result is null is skipped, and a name already in the map is
     * overwritten.
     */
    public final void put(Uri uri) {
        if (uri != null) {
            Set<String> names;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                names = uri.getQueryParameterNames();
            } else {
                names = parseQueryKeys(uri);
            }
            for (String k : names) {
                String v = uri.getQueryParameter(k);
                if (v != null) {
                    this.put(k, v);
                }
            }
        }
    }

    /**
     * Values that are not strings, such as numbers or booleans, are stored in their string form.
     */
    public final void put(JSONObject json) {
        @SuppressWarnings("unchecked")
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String k = keys.next();
            String v = json.optString(k, null);
            if (v != null) {
                this.put(k, v);
            }
        }
    }

    @Override
    public final void putAll(Map<? extends String, ? extends String> map) {
        for (Map.Entry<? extends String, ? extends String> e : map.entrySet()) {
            this.put(e.getKey(), e.getValue());
        }
    }

    public final CouponRequestConfig setAppId(String appId) {
        this.put(APP_ID_KEY, appId);
        return this;
    }

    public final CouponRequestConfig setAppVer(String appVer) {
        this.put(APP_VER_KEY, appVer);
        return this;
    }

    /**
     * Stored as the string "true" or "false", because every value in the map is a string.
     */
    public final CouponRequestConfig setAutoRegister(boolean b) {
        this.put(AUTO_KEY, b ? "true" : "false");
        return this;
    }

    public final CouponRequestConfig setCheckAlreadyUsedResultListener(CheckAlreadyUsedListener listener) {
        this.checkAlreadyUsedListener = listener;
        return this;
    }

    public final CouponRequestConfig setCouponNumber(String couponNumber) {
        this.put(COUPON_CODE_KEY, couponNumber);
        return this;
    }

    public final CouponRequestConfig setDeviceId(String deviceId) {
        this.put(DEVICE_ID_KEY, deviceId);
        return this;
    }

    public final CouponRequestConfig setPlayerKey(String playerKey) {
        this.put(PLAYER_KEY, playerKey);
        return this;
    }

    public final CouponRequestConfig setPublisher(String publisher) {
        this.put(PARTNER_KEY, publisher);
        return this;
    }

    public final CouponRequestConfig setRegisterResultListener(RegisterResultListener listener) {
        this.registerResultListener = listener;
        return this;
    }

    /**
     * The url entry stays in the map and in the JSON form, but toQueryString always leaves it out.
     */
    public final CouponRequestConfig setUrl(String url) {
        this.put(URL_KEY, url);
        return this;
    }

    /**
     * Serializes only the map entries, through org.json's map constructor.
     */
    public final String toJSONString() {
        return new JSONObject(this).toString();
    }
}
