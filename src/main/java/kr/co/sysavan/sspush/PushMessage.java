/*
 * Builds a push notification's display data from a Bundle of string extras, which an embedded JSON
 * object can override, and can write that data back out as a Bundle. create packs its arguments
 * under the keys parse reads, so both ways in share one parsing path. parse fills the fields from
 * the Bundle, the PushConfig icon settings and the JSON. It then falls back to the app label for a
 * missing title and turns a color-tagged message into HTML or plain text.
 */
package kr.co.sysavan.sspush;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Push message structure.
 *
 */
public final class PushMessage{
    public String msg_id;
    public int badge_cnt;
    public boolean is_html;

    public int largeIconResId;
    public int smallIconResId;
    public int smallIconCircleColor;

    public String img_url;
    public String title;
    public String msg;
    public String campaign_id;
    public int max_show_cnt;
    
    public String linkedPopupEventIdPrefix;

    public static final String ASSET_IMG_URI_PREFIX = "file:///android_asset/";

    static final String HTML_COLOR_TAG_PREFIX = "#colortxt#";

    /**
     * Empty strings keep msg_id, msg and campaign_id non-null, while title and img_url start as
     * null.
     */
    public PushMessage() {
        msg_id = "";
        badge_cnt = 0;
        is_html = false;

        largeIconResId = 0;
        smallIconResId = 0;
        smallIconCircleColor = -1;

        img_url = null;
        title = null;
        msg = "";
        campaign_id = "";
        max_show_cnt = 0;

        linkedPopupEventIdPrefix = "";
    }

    /**
     * No badge key is passed, so badge_cnt can come only from the JSON.
     */
    public static PushMessage create(Context context, String msgId, String title, String msg, String sspushJson) {
        PushMessage retValue = new PushMessage();

        Bundle bundle = new Bundle();
        bundle.putString("msg_id", msgId);
        bundle.putString("title", title);
        bundle.putString("msg", msg);
        bundle.putString("sspush_json", sspushJson);

        retValue.parse(context, bundle);

        return retValue;
    }

    /**
     * Assumes str starts with HTML_COLOR_TAG_PREFIX, which is cut off by length without a check.
     * For example, "#colortxt#Hi [ff0000]red[-]!" becomes "Hi <font color=#ff0000>red</font>!" on
     * Android N and later, and "Hi red!" on older versions.
     */
    private static String convertColorTags(String str) {
        String retStr = str.substring(HTML_COLOR_TAG_PREFIX.length());

        int closeTagIndex = retStr.lastIndexOf("[-]");
        if (closeTagIndex >= 0) {
            int openBracket = -1;
            int closeBracket = -1;

            // Works from the last "[-]" backwards. A rewrite changes text only from openBracket on,
            // so indices before openBracket stay valid in the new string. A span that is not six
            // characters wide is left unchanged, and the search moves further left. When no '[' is
            // found, openBracket is -1 and the loop ends.
            do {
                closeBracket = retStr.lastIndexOf(']', closeTagIndex);
                openBracket = retStr.lastIndexOf('[', closeBracket);

                // Brackets seven apart enclose exactly six characters, the width of an RGB hex
                // code; the characters themselves are not checked.
                if (openBracket >= 0 && closeBracket >= 0 && closeBracket-openBracket == 7) {
                    StringBuilder sb = new StringBuilder();

                    // HTML 표기로 변환. Android 버전별로 달라진다.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        sb.append(retStr, 0, openBracket);
                        sb.append("<font color=#");
                        sb.append(retStr, openBracket + 1, closeBracket);
                        sb.append(">");
                        sb.append(retStr, closeBracket + 1, closeTagIndex);
                        sb.append("</font>");

                        // Adding 3 skips the "[-]" close tag, and the guard skips the append when
                        // that tag ends the string.
                        if (retStr.length() > closeTagIndex+3) {
                            sb.append(retStr, closeTagIndex + 3, retStr.length());
                        }
                    } else {
                        sb.append(retStr, 0, openBracket);
                        sb.append(retStr, closeBracket + 1, closeTagIndex);
                        if (retStr.length() > closeTagIndex+3) {
                            sb.append(retStr, closeTagIndex + 3, retStr.length());
                        }
                    }

                    retStr = sb.toString();
                }

                // Searches only left of the bracket just handled, so converted or skipped spans
                // are never revisited.
                closeTagIndex = retStr.lastIndexOf("[-]", openBracket);
            } while (closeTagIndex >= 0);
        }

        return retStr;
    }

    /**
     * The keys differ from those parse reads: parse reads "badge" but this writes "badge_cnt",
     * there is no sspush_json, and is_html is not stored. Passing this Bundle back to parse
     * therefore does not restore every field.
     */
    public final Bundle convertToBundle() {
        Bundle b = new Bundle();
        b.putString("msg_id", this.msg_id);
        b.putInt("badge_cnt", this.badge_cnt);
        b.putInt("large_icon_resid", largeIconResId);
        b.putInt("small_icon_resid", smallIconResId);
        b.putInt("small_icon_color_value", smallIconCircleColor);

        b.putString("img_url", this.img_url);
        b.putString("title", this.title);
        b.putString("msg", this.msg);
        b.putString("campaign_id", this.campaign_id);
        b.putInt("max_show_cnt", this.max_show_cnt);
        b.putString("linked_popup_event_id_prefix", this.linkedPopupEventIdPrefix);

        return b;
    }

    /**
     * return true if extra parameters included, otherwise return false.
     */
    public final boolean parse(Context context, Bundle bundle){
        // Bundle values are read first and JSON values override them. Only then is the title
        // defaulted and the message converted, so a title or color-tagged message from the JSON is
        // handled the same way.
        PackageManager pm = context.getPackageManager();
        boolean hasExtraParameter = false;

        msg_id = bundle.getString("msg_id");
        if (msg_id == null)
            msg_id = "";

        msg = bundle.getString("msg");
        if (msg == null) msg = "";

        title = bundle.getString("title");

        largeIconResId = PushConfig.getLargeIconResId(context);
        // A configured id of 0 or -1 counts as unset, and the app's own icon is used instead.
        if (largeIconResId == -1 || largeIconResId == 0) {
            ApplicationInfo ai = context.getApplicationInfo();
            largeIconResId = ai.icon;
        }

        smallIconResId = PushConfig.getSmallIconResId(context);
        smallIconCircleColor = PushConfig.getSmallIconCircleColor(context);

        try {
            // A badge string that is not an int is ignored, and badge_cnt keeps its current value.
            String badgeCntStr = bundle.getString("badge");
            if (badgeCntStr != null && badgeCntStr.length() > 0) {
                badge_cnt = Integer.parseInt(badgeCntStr);
            }
        } catch (Exception e) {
        }

        String sspushJson = bundle.getString("sspush_json");

        if(sspushJson != null){
            try {
                JSONObject jsonObj = new JSONObject(sspushJson);

                // badge_cnt, title and msg fall back to the Bundle values. img_url, campaign_id,
                // max_show_cnt and the prefix reset to null, empty or 0 when their keys are
                // absent.
                badge_cnt = jsonObj.optInt("badge_cnt", badge_cnt);
                img_url = jsonObj.optString("img_url", null);
                title = jsonObj.optString("title", title);
                msg = jsonObj.optString("msg", msg);
                campaign_id = jsonObj.optString("campaign_id", "").trim();
                max_show_cnt = jsonObj.optInt("max_show_cnt", 0);
                linkedPopupEventIdPrefix = jsonObj.optString("linked_popup_event_id_prefix", "");

                hasExtraParameter = true;
            } catch (JSONException e) {
                Log.e(PushConfig.TAG, "", e);
            }
        }

        // Only null triggers the app-label fallback, so an empty title is kept.
        if (title == null) {
            ApplicationInfo ai = context.getApplicationInfo();
            title = ai.loadLabel(pm).toString();
        }
        title = title.trim();

        // is_html follows the raw prefix, so it is true even before N, where the tags are stripped
        // rather than turned into HTML.
        is_html = msg.startsWith(HTML_COLOR_TAG_PREFIX);
        if (is_html) {
            msg = convertColorTags(msg);
        }

        return hasExtraParameter;
    }
}
