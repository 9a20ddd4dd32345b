// Stand-in for the Facebook response parser: a Graph response as JSON, its "error" object thrown as a FacebookError.
package com.ssbooks.share.facebook;

import org.json.JSONException;
import org.json.JSONObject;

public class ResponseUtil {
    public static JSONObject parseJson(String response) throws JSONException {
        JSONObject json = new JSONObject(response);
        if (json.has("error")) {
            throw new FacebookError(json.getJSONObject("error").optString("message"));
        }
        return json;
    }
}
