/*
 * Wraps one JSON value (object, array or scalar) and keeps both its text and its decoded form.
 * Values built from a JSONObject or JSONArray take their text from toString(). All other values
 * are built from JSON text and decoded by decodeValue. The accessors below then report or cast
 * that decoded form.
 */
package kr.co.sysavan.player;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonValue {

    private static final String LOG_TAG = "sssapi";
    private String jsonString;
    private Object value;

    private JsonValue(String jsonString) {
        this.jsonString = jsonString;
        this.value = decodeValue(jsonString);
    }

    private JsonValue(JSONArray value) {
        this.jsonString = value.toString();
        this.value = value;
    }

    private JsonValue(JSONObject value) {
        this.jsonString = value.toString();
        this.value = value;
    }

    /**
     * org.json cannot parse a bare scalar, so the text is embedded as the value of key "k" and
     * read back. For example "[1,2]" becomes { "k" : [1,2]} and yields a JSONArray, while "42"
     * yields a number. Malformed text is logged and gives null.
     */
    private static Object decodeValue(String s) {
        try {
            JSONObject wrapper_obj = new JSONObject(String.format("{ \"k\" : %s}", s));
            return wrapper_obj.get("k");
        } catch (JSONException e) {
            Log.e(LOG_TAG, "", e);
        }
        return null;
    }

    public static JsonValue parse(String jsonString) {
        return new JsonValue(jsonString);
    }

    public static JsonValue valueOf(Number number) {
        String jsonString = null;
        try {
            jsonString = JSONObject.numberToString(number);
        } catch (JSONException e) {
            e.printStackTrace();
            // When org.json rejects the number, no JsonValue is built and the caller gets null
            // instead.
            return null;
        }
        return new JsonValue(jsonString);
    }

    public static JsonValue valueOf(String s) {
        return new JsonValue(JSONObject.quote(s));
    }

    public static JsonValue valueOf(JSONArray jsonArray) {
        return new JsonValue(jsonArray);
    }

    public static JsonValue valueOf(JSONObject jsonObject) {
        return new JsonValue(jsonObject);
    }

    public static JsonValue valueOf(boolean b) {
        // The literal JSON text "true" or "false" decodes back to a Boolean.
        return new JsonValue((b) ? "true" : "false");
    }

    public final JSONArray getJSONArray() {
        return (JSONArray) value;
    }

    public final JSONObject getJSONObject() {
        return (JSONObject) value;
    }

    public final String getJsonString() {
        return jsonString;
    }

    /**
     * A null value, left by text that failed to decode, also falls through to Value.
     */
    public final JsonType getObjType() {
        if (value instanceof JSONObject) {
            return JsonType.JsonObject;
        } else if (value instanceof JSONArray) {
            return JsonType.JsonArray;
        }
        return JsonType.Value;
    }

    public final Object getValueObject() {
        return value;
    }

    public final boolean isArray() {
        return value instanceof JSONArray;
    }

    public final boolean isObject() {
        return value instanceof JSONObject;
    }

    @Override
    public final String toString() {
        return getJsonString();
    }

    public enum JsonType {
        JsonObject,
        JsonArray,
        Value,
    }
}
