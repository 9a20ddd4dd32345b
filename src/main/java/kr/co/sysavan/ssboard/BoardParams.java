/*
 * Collects the settings for opening a board page as a string map whose keys and values are trimmed
 * on insertion, whether they come from the chained setters, in bulk, from a URI's query or from a
 * flat JSON object. buildUrl joins the base url, the boardset and board uids and an optional write
 * segment, then appends buildQuery's output. buildQuery adds OS and app details to a copy of the
 * map and URL-encodes every entry except five keys that are kept out of the query.
 */
package kr.co.sysavan.ssboard;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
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

import org.json.JSONObject;

public final class BoardParams extends HashMap<String, String> {

    public static final int BOARD_PROTOCOL_VER = 1;

    // 필수 파라미터
    public static final String URL_KEY = "url";

    public static final String APP_ID_KEY = "app_id";
    public static final String APP_VER_KEY = "app_ver";

    public static final String PLAYER_KEY = "player_key";
    public static final String USER_NAME_KEY = "name";
    public static final String USER_TITLE_KEY = "title";
    public static final String USER_PROFILE_IMAGE_URL_KEY = "image_url";
    public static final String BOARDSET_UID_KEY = "boardset_uid";
    public static final String BOARD_UID_KEY = "board_uid";
    public static final String BOARD_TITLE_KEY = "board_title";
    public static final String BOARD_IMAGE_URL_KEY = "board_image_url";

    public static final String OVERVIEWMODE_KEY = "overview";
    public static final String OVERWRITEUSERAGENT_KEY = "overwriteuseragent";

    // 자동 설정
    public static final String OS_KEY = "os";
    public static final String OS_VALUE = "android";
    public static final String OS_VER_KEY = "os_ver";

    /**
     * Read once when the class loads; buildQuery sends this API level, such as "30", as os_ver on
     * every query.
     */
    private static final String osVersion = String.valueOf(Build.VERSION.SDK_INT);

    public static final String USER_AGENT = "SSBoard_aos";

    public static final String DEFAULT_URL = "https://board.example/";

    // field
    private boolean forWriting = false;

    /**
     * Only stored here by setCloseListener; it is package-private, so other classes in this
     * package can read it.
     */
    CloseListener closeListener = null;

    /**
     * Starts with url set to DEFAULT_URL, so the map has a base address even if setUrl is never
     * called; no other key is preset.
     */
    public BoardParams() {
        super();

        // 기본값을 넣어둔다
        this.setUrl(DEFAULT_URL);
    }

    // 쿼리 파라미터 이름을 직접 파싱한다 (SDK 11 미만용)
    private static Set<String> parseQueryKeys(Uri uri) {

        Set<String> queryParameterNames = new LinkedHashSet<String>();
        // Opaque URIs such as "mailto:x" have no hierarchical query, so an empty set is returned,
        // as it is when the query is absent.
        if (uri.isOpaque()) {
            return queryParameterNames;
        }
        String query = uri.getEncodedQuery();
        if (query == null) {
            return queryParameterNames;
        }

        // Names are gathered in order of first appearance and a repeated name is kept once, so
        // "a=1&b&a=2" yields [a, b].
        Set<String> paramNames = new LinkedHashSet<String>();
        int start = 0;
        do {
            int next = query.indexOf('&', start);
            int end = (next == -1) ? query.length() : next;

            // An '=' past the current '&' belongs to a later pair, so the name then runs to the
            // end of this segment: in "a=1&b&a=2" the segment "b" finds '=' at index 7, beyond its
            // end at 5, and takes "b".
            int separator = query.indexOf('=', start);
            if (separator > end || separator == -1) {
                separator = end;
            }

            String name = query.substring(start, separator);
            try {
                // Names are decoded because put(Uri) passes them to getQueryParameter, which takes
                // a decoded name; a failed decode only drops that name.
                paramNames.add(URLDecoder.decode(name, "utf-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // Move start past the '&'.
            start = end + 1;
        } while (start < query.length());
        queryParameterNames.addAll(paramNames);
        return queryParameterNames;
    }

    /**
     * Throws IllegalStateException naming the key when it is absent; a key mapped to null counts
     * as present.
     */
    private void requireKey(String key) {
        if (!this.containsKey(key)) {
            throw new IllegalStateException(key + " is not set");
        }
    }

    private String buildUrl(Context context) {

        return String.format(
                "%s/%s/%s%s?%s",
                this.get(URL_KEY),
                this.get(BOARDSET_UID_KEY),
                this.get(BOARD_UID_KEY),
                this.isForWriting() ? "/write" : "",
                this.buildQuery(context));
    }

    /**
     * Works on a copy, so the OS and app entries added here never end up in this map.
     */
    final String buildQuery(Context context) {
        // 제외되어야 하는 키
        // url 관련, boardset_uid, board_uid

        HashMap<String, String> params = new HashMap<String, String>(this);

        // OS 정보를 넣고, 앱 버전이 없으면 채워준다
        params.put(OS_KEY, OS_VALUE);
        // os and os_ver always overwrite caller values, while app_id and app_ver are filled only
        // when the caller left them unset.
        params.put(BoardParams.OS_VER_KEY, osVersion);
        if (!params.containsKey(APP_ID_KEY)) params.put(APP_ID_KEY, SSBoardLauncher.appKey);

        if (!params.containsKey(BoardParams.APP_VER_KEY)) {
            try {
                // app_ver falls back to this package's versionName; if the lookup throws, the
                // error is logged and app_ver is left out.
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                params.put(BoardParams.APP_VER_KEY, pInfo.versionName);
            } catch (Exception e) {
                Log.e("ssboard", "", e);
            }
        }

        StringBuilder buffer = new StringBuilder();
        // Pairs follow HashMap iteration order, not insertion order, and the five excluded keys
        // are compared case-insensitively.
        for (Entry<String, String> entry : params.entrySet()) {
            if (!URL_KEY.equalsIgnoreCase(entry.getKey())
                    && !OVERVIEWMODE_KEY.equalsIgnoreCase(entry.getKey())
                    && !BOARDSET_UID_KEY.equalsIgnoreCase(entry.getKey())
                    && !BOARD_UID_KEY.equalsIgnoreCase(entry.getKey())
                    && !OVERWRITEUSERAGENT_KEY.equalsIgnoreCase(entry.getKey())) {
                try {
                    // Keys and values are URL-encoded as UTF-8, so "a b" becomes "a+b"; an entry
                    // whose encoding throws, such as one with a null value, is logged and dropped
                    // instead of failing the whole query.
                    buffer.append(String.format(
                            "&%s=%s",
                            URLEncoder.encode(entry.getKey(), "utf-8"),
                            URLEncoder.encode(entry.getValue(), "utf-8")));
                } catch (Exception e) {
                    Log.e("ssboard", "", e);
                }
            }
        }

        String result = buffer.toString();

        // Each pair is written with a leading '&', so only the first one is stripped; the result
        // is never empty because os is always added.
        if (result.startsWith("&")) {
            result = result.substring(1);
        }

        return result;
    }

    public final boolean isForWriting() {
        return forWriting;
    }

    public final BoardParams setUrl(String url) {
        this.put(URL_KEY, url);
        return this;
    }

    public final BoardParams setAppId(String appId) {
        this.put(APP_ID_KEY, appId);
        return this;
    }

    public final BoardParams setAppVer(String appVer) {
        this.put(APP_VER_KEY, appVer);
        return this;
    }

    public final BoardParams setPlayerKey(String playerKey) {
        this.put(PLAYER_KEY, playerKey);
        return this;
    }

    public final BoardParams setUserName(String name) {
        this.put(USER_NAME_KEY, name);
        return this;
    }

    public final BoardParams setUserTitle(String title) {
        this.put(USER_TITLE_KEY, title);
        return this;
    }

    public final BoardParams setUserProfileImageUrl(String imageUrl) {
        this.put(USER_PROFILE_IMAGE_URL_KEY, imageUrl);
        return this;
    }

    public final BoardParams setBoardsetUid(String boardsetUid) {
        this.put(BOARDSET_UID_KEY, boardsetUid);
        return this;
    }

    public final BoardParams setBoardUid(String boardUid) {
        this.put(BOARD_UID_KEY, boardUid);
        return this;
    }

    public final BoardParams setBoardTitle(String boardTitle) {
        this.put(BOARD_TITLE_KEY, boardTitle);
        return this;
    }

    public final BoardParams setBoardImageUrl(String boardImageUrl) {
        this.put(BOARD_IMAGE_URL_KEY, boardImageUrl);
        return this;
    }

    /**
     * Nothing clears this flag; once it is set, every buildUrl call on this object adds "/write".
     */
    public final BoardParams setForWriting() {
        this.forWriting = true;
        return this;
    }

    public final BoardParams setCloseListener(CloseListener listener) {
        this.closeListener = listener;
        return this;
    }

    @Override
    public final String put(String key, String value) {
        // The setters, put(Uri), put(JSONObject) and putAll all go through here, trimming key and
        // value so " name " and "name" are one entry; a null value stays null, while a null key
        // throws NullPointerException.
        return super.put(key.trim(), value == null ? value : value.trim());
    }

    @SuppressLint("deprecation")
    public final void put(Uri uri) {
        if (uri != null) {
            // optional 파라미터
            Set<String> paramNames;
            // Uri.getQueryParameterNames exists only from API 11, so older devices use the manual
            // parser.
            if (Build.VERSION.SDK_INT < 11) { // less than 3.0
                paramNames = BoardParams.parseQueryKeys(uri);
            }
            else {
                paramNames = uri.getQueryParameterNames();
            }
            for (String key : paramNames) {
                // For a repeated name only the first value is taken, already decoded; names that
                // return null are skipped, and existing entries with the same key are overwritten.
                String value = uri.getQueryParameter(key);
                if (value != null) {
                    this.put(key, value);
                }
            }
        }
    }

    public final void put(JSONObject json) {
        // 깊이는 1이라고 가정한다
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Non-string values arrive in their string form, so a nested object is stored as its
            // JSON text; keys that yield null are skipped.
            String value = json.optString(key, null);
            if (value != null) {
                this.put(key, value);
            }
        }
    }

    public final String toJSONString() {
        // Serializes the map entries only; forWriting and the close listener are not included.
        return new JSONObject(this).toString();
    }

    @Override
    public final void putAll(Map<? extends String, ? extends String> map) {
        // Routed through put so that bulk inserts are trimmed the same way as single ones.
        for (Entry<? extends String, ? extends String> v : map.entrySet()) {
            this.put(v.getKey(), v.getValue());
        }
    }

}
