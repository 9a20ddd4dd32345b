/*
 * Wraps a game backend's HTTP API for player registration, login, metadata, counters, events and
 * payment reports. Each request method first checks connectivity, then builds either a form-field
 * list or a query URL from baseUrl and the cached key fields. It hands an HttpRequestTask to the
 * executor from NetworkThreadExecutor.inst(), and the task's HttpResponseHandler parses the body
 * and reports through a one-method listener. Keys, realm, player name and a device id live both in
 * instance fields and in a private SharedPreferences file, so setApplication must come before any
 * call that touches preferences. Registration and login fill the fields, and the other requests
 * read them directly.
 */
package kr.co.sysavan.sspatcher;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one mutable session: the key fields are written by the register, login and setPlayer calls
 * and read by every later request built on this instance.
 */
public final class SysaVanApi {
    /**
     * Created on the first inst() call and returned unchanged afterwards; the public constructor
     * can still make separate instances, which share the same preferences file but not the fields.
     */
    private static SysaVanApi inst;
    private static Handler handler = new Handler();

    private static String TAG = "ssapi";
    /**
     * Name of the private preferences file that holds the SSAPI_* keys: public and private key,
     * realm, player name, connected user ids and the device id.
     */
    private static String PREFS_NAME = "SSApiPreference";

    /**
     * In-memory session values. Request methods read these fields directly rather than through the
     * getters, so they stay null until setPlayer, a register call or playerLogin fills them, even
     * when preferences already hold stored values.
     */
    private String publicKey = null;
    private String privateKey = null;
    private String playerName = null;
    private String playerEmail = null;
    private String realm = null;
    /**
     * Needed for every preference access and for generating the device id; null until
     * setApplication is called.
     */
    private Application application = null;
    /**
     * Prefix of every request URL, read when each request is built, so setTestUrl only affects
     * requests started after it.
     */
    private String baseUrl = null;

    /**
     * Starts on the production host; setTestUrl switches between it and the beta host.
     */
    public SysaVanApi() {
        baseUrl = "https://api.gamebackend.example";
    }

    /**
     * Returns the shared instance, creating it on the first call.
     */
    public static SysaVanApi inst() {
        if (inst == null)
            inst = new SysaVanApi();

        return inst;
    }

    /**
     * One form field; sendRequest adds each pair to the POST body in list order.
     */
    interface NameValue {
        String getName();

        String getValue();
    }

    /**
     * Each listener below receives the outcome of one request method. When the network check fails
     * or building the parameters throws, the callback runs at once on the caller's thread;
     * otherwise it runs inside the task's sendRequest after the response has been read.
     */
    public interface OnPlayerRegisteredListener {
        void onSSApiPlayerRegistered(boolean success, boolean newflag);
    }

    public interface OnPlayerLoggedinListener {
        void onSSApiPlayerLoggedin(boolean success);
    }

    public interface OnPlayerUnRegisteredListener {
        void onSSApiPlayerUnRegistered(boolean success);
    }

    public interface OnPlayerSetMetaListener {
        void onSSApiPlayerSetMeta(boolean success);
    }

    public interface OnConnectKakaoSendPaymentListener {
        void onSSApiConnectkakaoSendPayment(boolean success);
    }

    /**
     * data is the raw response body string on success and null otherwise.
     */
    public interface OnPlayerGetMetaListener {
        void onSSApiPlayerGetMeta(boolean success, Object data);
    }

    /**
     * success is the transport result only; tagString is the caller's _tag argument passed back
     * unchanged.
     */
    public interface OnPlayerClearMetaListener {
        void onSSApiPlayerClearMeta(boolean success, String tagString);
    }

    /**
     * On success data is the response re-serialized from a JSONObject and tagString is the
     * response's _tag, or "" if it has none; on failure tagString is the caller's own _tag.
     */
    public interface OnPlayerMetaByConnectIdListener {
        void onSSApiPlayerGetMetaByConnectId(boolean success, Object data, String tagString);
    }

    /**
     * On success data is the string form of the nested object read under the target key, and
     * tagString is taken from the response.
     */
    public interface OnPlayerSetMetaExtensionListener {
        void onSSApiPlayerSetMetaExtension(boolean success, Object data, String tagString);
    }

    /**
     * errorMessage is null on success; on failure it holds the server's message, "network error"
     * or "error".
     */
    public interface OnPlayerSetInfoListener {
        void onSSApiPlayerSetInfo(boolean success, String errorMessage);
    }

    public interface OnPlayerGetInfoListener {
        void onSSApiPlayerGetInfo(boolean success, Object data);
    }

    /**
     * data is the raw response body, passed back together with the counter id the caller gave.
     */
    public interface OnCounterDetailGetListener {
        void onSSApiCounterDetailGet(boolean success, String id, Object data);
    }

    public interface OnCounterDetailSetListener {
        void onSSApiCounterDetailSet(boolean success, String id, Object data);
    }

    /**
     * count is the response's "count" on success and 0 on every failure.
     */
    public interface OnEventCheckListener {
        void onSSApiEventCheck(boolean success, int count);
    }

    public interface OnEventAppliedListener {
        void onSSApiEventApplied(boolean success, int count);
    }

    /**
     * list is a filtered JSONArray object rather than a string, or null on failure.
     */
    public interface OnEventListListener {
        void onSSApiEventList(boolean success, Object list);
    }

    /**
     * success is true only for a 2xx response whose body was read; resultString then holds the
     * whole body, otherwise it is null.
     */
    public interface HttpResponseHandler {
        void handleResponse(boolean success, String resultString);
    }

    /**
     * Rejects a null or empty name through TextUtils.isEmpty; the value may be null and is handed
     * to the form builder as given.
     */
    static final class RequestParam implements NameValue {
        private String name;
        private String value;

        public RequestParam(final String name, final String value) {
            if (TextUtils.isEmpty(name)) {
                throw new IllegalArgumentException("Name must not be null");
            }
            this.name = name;
            this.value = value;
        }

        @Override
        public final String getName() {
            return this.name;
        }

        @Override
        public final String getValue() {
            return this.value;
        }
    }

    /**
     * Carries one request: setParam must be called before execute, because sendRequest works only
     * from the url, params and responseHandler fields it sets.
     */
    final class HttpRequestTask extends BackgroundTask {
        /**
         * null selects a GET; any list, even an empty one, selects a form POST.
         */
        private List<NameValue> params = null;
        private String url = "";
        private HttpResponseHandler responseHandler = null;

        // Sends a form POST when params are set, otherwise a GET.
        private Long sendRequest() {
            try {
                // Starting from a GET builder, a post() call below changes the method only when a
                // parameter list is present.
                Request.Builder requestBuilder = new Request.Builder().url(url);

                if (params != null) {
                    FormBody.Builder formBodyBuilder = new FormBody.Builder();
                    for (NameValue v : params) {
                        formBodyBuilder.add(v.getName(), v.getValue());
                    }
                    RequestBody postData = formBodyBuilder.build();
                    requestBuilder.post(postData);
                }

                // execute() blocks the running thread until the response headers arrive or the
                // call fails.
                Call call = SharedHttpClient.getSharedHttpClient().newCall(requestBuilder.build());

                Response response = call.execute();
                // Any non-2xx status becomes an exception so it takes the same (false, null) path
                // as a connection error; such a response is closed unread.
                if (!response.isSuccessful()) {
                    response.close();
                    throw new IOException("Unexpected HTTP response: " + response.code() + " " + response.message());
                } else {
                    // body().string() reads the whole body into memory and closes the response.
                    // This success call sits inside the try, so an exception thrown from the
                    // handler or listener also reaches the catch, and the handler then runs a
                    // second time with (false, null).
                    responseHandler.handleResponse(true, response.body().string());
                }

            } catch (Exception e) {
                // Reached for failures while building, sending or reading the request, and for
                // non-2xx statuses turned into exceptions above.
                SsLogger.d(TAG, String.format("httpRequest exception : %s", e.getMessage()));
                try {
                    // An exception from the handler's failure path is dropped here so that nothing
                    // escapes the task.
                    responseHandler.handleResponse(false, null);
                } catch (Exception e2) {
                }
            }
            // The Long result is always null; callers learn the outcome only through the handler.
            return null;
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            return sendRequest();
        }

        /**
         * Stores the request target, the form fields or null for a GET, and the callback that
         * sendRequest invokes exactly on completion.
         */
        public final void setParam(final String url, final List<NameValue> params, final HttpResponseHandler handler) {
            this.params = params;
            this.url = url;
            this.responseHandler = handler;
        }
    }

    /**
     * true selects the beta host and false the production host; requests already built keep the
     * URL they were given.
     */
    public final void setTestUrl(boolean useBeta) {

        if (useBeta) {
            baseUrl = "https://api-beta.gamebackend.example";
        } else {
            baseUrl = "https://api.gamebackend.example";
        }
    }

    /**
     * Every preference helper does nothing, or returns the default, until setApplication has been
     * called. The contains check avoids an editor write when the key is
     * absent.
     */
    public final void clearPref(String key) {
        if (application == null) {
            return;
        }

        SharedPreferences pref = application.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (pref == null) {
            return;
        }

        if (pref.contains(key) == false) {
            return;
        }

        SharedPreferences.Editor editor = pref.edit();
        if (editor == null) {
            return;
        }

        editor.remove(key);
        editor.apply();
    }

    /**
     * A null value removes the key, since SharedPreferences.Editor.putString treats null that way;
     * playerUnRegister relies on this. apply() makes the change visible in memory at once and
     * writes to disk in the background.
     */
    public final void setPrefString(String key, String value) {
        if (application == null) {
            return;
        }

        SharedPreferences pref = application.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (pref == null) {
            return;
        }

        SharedPreferences.Editor editor = pref.edit();
        if (editor == null) {
            return;
        }

        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Returns defaultValue while application is unset, as well as for a missing key.
     */
    public final String getPrefString(String key, String defaultValue) {
        if (application == null) {
            return defaultValue;
        }

        SharedPreferences pref = application.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (pref == null) {
            return defaultValue;
        }

        return pref.getString(key, defaultValue);
    }


    /**
     * Falls back to the stored key without copying it into the field, so each call reads
     * preferences again until the field is set; a field holding an empty string is returned as is.
     */
    public final String getPrivateKey() {

        if (this.privateKey == null) {
            return getPrefString("SSAPI_PRIVATE_KEY", null);
        }

        return this.privateKey;
    }

    /**
     * Same fallback rule as getPrivateKey, using the stored public key.
     */
    public final String getPublicKey() {

        if (this.publicKey == null) {
            return getPrefString("SSAPI_PUBLIC_KEY", null);
        }

        return this.publicKey;
    }

    /**
     * Same fallback rule; after playerGetInfo has stored "" for a missing name, "" is returned
     * rather than the stored name.
     */
    public final String getPlayerName() {

        if (this.playerName == null) {
            return getPrefString("SSAPI_PLAYER_INFO_NAME", null);
        }

        return this.playerName;
    }

    /**
     * Sets the session in memory only and writes nothing to preferences. A null argument leaves
     * its field null, so the matching getter falls back to the stored value; playerEmail is reset
     * to an empty string.
     */
    public final void setPlayer(String realm, String privateKey, String publicKey, String userName) {

        this.realm = realm;
        this.privateKey = privateKey;
        this.publicKey = publicKey;
        playerName = userName;
        playerEmail = "";
    }

    /**
     * Must come before the register, login and unregister calls, which read preferences and may
     * need the application context to generate a device id.
     */
    public final void setApplication(Application app) {
        application = app;
    }

    /**
     * Parses a registration answer. One without both keys, such as an error object, throws.
     */
    private static JSONObject parseKeys(String jsonData) throws JSONException {
        // Throws for malformed text or a top-level value that is not an object; optString gives ""
        // for a missing key, so a missing key and an empty one are both rejected.
        JSONObject json = new JSONObject(jsonData);
        if (json.optString("public_key").isEmpty() || json.optString("private_key").isEmpty())
            throw new JSONException("Keys are missing");
        return json;
    }

    /**
     * Registers the device as a player for realm, or restores a registration kept in preferences,
     * and reports through listener.
     */
    public final void playerRegister(String realm, final OnPlayerRegisteredListener listener) {

        // Cached path: when all three values are stored, they are loaded into the fields and the
        // listener gets (true, false) at once, with no request and without using the realm
        // argument.
        final String storedPublicKey = getPrefString("SSAPI_PUBLIC_KEY", null);
        final String storedPrivateKey = getPrefString("SSAPI_PRIVATE_KEY", null);
        final String storedRealm = getPrefString("SSAPI_REALM", null);
        if ((storedPublicKey != null) && (storedPrivateKey != null) && (storedRealm != null)) {
            publicKey = storedPublicKey;
            privateKey = storedPrivateKey;
            this.realm = storedRealm;
            playerName = getPrefString("SSAPI_PLAYER_INFO_NAME", null);

            SsLogger.d(TAG, "Already registered. Call listener with local data, user_id=" + playerName);
            listener.onSSApiPlayerRegistered(true, false);
            return;
        }
        // network is not activated.
        if (PatchManager.isNetworkAvailable(application) == false) {
            // A failed network check reports (false, false) synchronously and changes no state.
            listener.onSSApiPlayerRegistered(false, false);
            return;
        }

        // The device id is generated once and then persisted, so later register, login and
        // unregister calls send the same id. While application is unset getPrefString returns null
        // here, and the id is then generated from application's context.
        String deviceId = getPrefString("SSAPI_DEVICE_ID", null);
        if (deviceId == null) {
            deviceId = UdidProvider.getSSUDID(application.getApplicationContext());
            setPrefString("SSAPI_DEVICE_ID", deviceId);
        }

        final String[] url = new String[1];
        url[0] = "";
        List<NameValue> params;

        try {
            url[0] = String.format("%s/player/register/", baseUrl);
            params = new ArrayList<NameValue>();
            // Sent as a form POST with the realm and device id.
            params.add(new RequestParam("realm", realm));
            params.add(new RequestParam("device_id", deviceId));
        } catch (Exception e) {
            params = null;
        }

        HttpRequestTask requestTask = new HttpRequestTask();
        requestTask.setParam(url[0], params, new HttpResponseHandler() {
            @Override
            public void handleResponse(boolean success, String jsonData) {
                boolean result = false;
                boolean newPlayer = false;
                if (success && jsonData != null) {
                    JSONObject json = null;
                    try {
                        // An answer without both keys, such as an error object, throws here, so
                        // json stays null and the stored keys are left as they were.
                        json = parseKeys(jsonData);
                        // The realm from the response replaces the one that was sent, and it is
                        // the value persisted below.
                        publicKey = json.optString("public_key");
                        privateKey = json.optString("private_key");
                        playerName = json.optString("name");
                        SysaVanApi.this.realm = json.optString("realm");
                        newPlayer = json.optBoolean("new");
                    } catch (JSONException e) {
                        //Log Error~!
                        e.printStackTrace();
                    }

                    // The four values are persisted together, and only after parseKeys accepted
                    // the answer, so preferences never hold a partial key set from this call.
                    if (json != null) {
                        setPrefString("SSAPI_PUBLIC_KEY", publicKey);
                        setPrefString("SSAPI_PRIVATE_KEY", privateKey);
                        setPrefString("SSAPI_REALM", SysaVanApi.this.realm);
                        setPrefString("SSAPI_PLAYER_INFO_NAME", playerName);
                        result = true;
                    }
                }
                // Called for every outcome, from the request thread. newPlayer stays false unless
                // the answer carried both keys and "new": true.
                listener.onSSApiPlayerRegistered(result, newPlayer);
            }
        });

        // execute returns immediately; the listener fires later from inside the task.
        requestTask.execute(NetworkThreadExecutor.inst(), new Long[0]);
    }

    /**
     * Registers through a Kakao account, using the caller's user id, access token, client id and
     * SDK version, and reports like playerRegister.
     */
    public final void playerRegisterToKakao(final String realm, final String user_id, final String access_token, final String client_id, final String sdkver, final OnPlayerRegisteredListener listener) {

        // The cached path also needs a stored Kakao user id. The stored id is not compared with
        // user_id, so any stored id counts, while a registration made by playerRegister alone,
        // with no id stored, still goes to the network.
        final String storedPublicKey = getPrefString("SSAPI_PUBLIC_KEY", null);
        final String storedPrivateKey = getPrefString("SSAPI_PRIVATE_KEY", null);
        final String storedRealm = getPrefString("SSAPI_REALM", null);
        final String storedKakaoUserId = getPrefString("SSAPI_KAKAO_USERID", null);
        if ((storedPublicKey != null) && (storedPrivateKey != null) && (storedRealm != null) && (storedKakaoUserId != null)) {
            publicKey = storedPublicKey;
            privateKey = storedPrivateKey;
            this.realm = storedRealm;
            playerName = getPrefString("SSAPI_PLAYER_INFO_NAME", null);

            SsLogger.d(TAG, "Already registered. Call listener with local data, user_id=" + playerName);
            listener.onSSApiPlayerRegistered(true, false);
            return;
        }

        // network is not activated.
        if (PatchManager.isNetworkAvailable(application) == false) {
            listener.onSSApiPlayerRegistered(false, false);
            return;
        }

        String deviceId = getPrefString("SSAPI_DEVICE_ID", null);
        if (deviceId == null) {
            deviceId = UdidProvider.getSSUDID(application.getApplicationContext());
            setPrefString("SSAPI_DEVICE_ID", deviceId);
        }

        final String[] url = new String[1];
        url[0] = "";
        List<NameValue> params;

        try {
            // The form carries realm, user_id, access_token, client_id and sdkver; no device id is
            // sent even though one is generated above.
            url[0] = String.format("%s/player/connect/kakao/register/", baseUrl);
            params = new ArrayList<NameValue>();
            params.add(new RequestParam("realm", realm));
            params.add(new RequestParam("user_id", user_id));
            params.add(new RequestParam("access_token", access_token));
            params.add(new RequestParam("client_id", client_id));
            params.add(new RequestParam("sdkver", sdkver));

        } catch (Exception e) {
            params = null;
        }

        HttpRequestTask requestTask = new HttpRequestTask();
        requestTask.setParam(url[0], params, new HttpResponseHandler() {
            @Override
            public void handleResponse(boolean success, String jsonData) {
                boolean result = false;
                boolean newPlayer = false;
                if (success && jsonData != null) {
                    JSONObject json = null;
                    try {
                        // Same acceptance rule as playerRegister: both keys must be present and
                        // non-empty.
                        json = parseKeys(jsonData);
                        publicKey = json.optString("public_key");
                        privateKey = json.optString("private_key");
                        playerName = json.optString("name");
                        SysaVanApi.this.realm = json.optString("realm");
                        newPlayer = json.optBoolean("new");
                    } catch (JSONException e) {
                        //Log Error~!
                        e.printStackTrace();
                    }

                    if (json != null) {
                        setPrefString("SSAPI_PUBLIC_KEY", publicKey);
                        setPrefString("SSAPI_PRIVATE_KEY", privateKey);
                        setPrefString("SSAPI_REALM", SysaVanApi.this.realm);
                        setPrefString("SSAPI_PLAYER_INFO_NAME", playerName);
                        // Stores the caller's user_id rather than a value from the response; this
                        // is what satisfies the cached-path check next time.
                        setPrefString("SSAPI_KAKAO_USERID", user_id);
                        result = true;
                    }
                }
                listener.onSSApiPlayerRegistered(result, newPlayer);
            }
        });

        requestTask.execute(NetworkThreadExecutor.inst(), new Long[0]);
    }


    /**
     * Registers through a Facebook account; it follows the Kakao variant except for the endpoint,
     * the absence of an sdkver field and the separate stored user id key.
     */
    public final void playerRegisterToFacebook(final String realm, final String user_id, final String access_token, final String client_id, final OnPlayerRegisteredListener listener) {

        final String storedPublicKey = getPrefString("SSAPI_PUBLIC_KEY", null);
        final String storedPrivateKey = getPrefString("SSAPI_PRIVATE_KEY", null);
        final String storedRealm = getPrefString("SSAPI_REALM", null);
        final String storedFacebookUserId = getPrefString("SSAPI_FACEBOOK_USERID", null);
        // The cached path needs a stored Facebook user id, checked for presence only and not
        // against user_id.
        if ((storedPublicKey != null) && (storedPrivateKey != null) && (storedRealm != null) && (storedFacebookUserId != null)) {
            publicKey = storedPublicKey;
            privateKey = storedPrivateKey;
            this.realm = storedRealm;
            playerName = getPrefString("SSAPI_PLAYER_INFO_NAME", null);

            SsLogger.d(TAG, "Already registered. Call listener with local data, user_id=" + playerName);
            listener.onSSApiPlayerRegistered(true, false);
            return;
        }

        // network is not activated.
        if (PatchManager.isNetworkAvailable(application) == false) {
            SsLogger.d(TAG, "network is not activated.");
            listener.onSSApiPlayerRegistered(false, false);
            return;
        }

        String deviceId = getPrefString("SSAPI_DEVICE_ID", null);
        if (deviceId == null) {
            deviceId = UdidProvider.getSSUDID(application.getApplicationContext());
            setPrefString("SSAPI_DEVICE_ID", deviceId);
        }
        // Logs the device id that is generated above; it is not part of the form sent below.
        SsLogger.d(TAG, String.format("device id = %s", deviceId));

        final String[] url = new String[1];
        url[0] = "";
        List<NameValue> params;

        try {
            url[0] = String.format("%s/player/connect/facebook/register/", baseUrl);
            params = new ArrayList<NameValue>();
            params.add(new RequestParam("realm", realm));
            params.add(new RequestParam("user_id", user_id));
            params.add(new RequestParam("access_token", access_token));
            params.add(new RequestParam("client_id", client_id));

        } catch (Exception e) {
            params = null;
        }

        HttpRequestTask requestTask = new HttpRequestTask();
        requestTask.setParam(url[0], params, new HttpResponseHandler() {
            @Override
            public void handleResponse(boolean success, String jsonData) {
                boolean result = false;
                boolean newPlayer = false;
                if (success && jsonData != null) {
                    JSONObject json = null;
                    try {
                        json = parseKeys(jsonData);
                        publicKey = json.optString("public_key");
                        privateKey = json.optString("private_key");
                        playerName = json.optString("name");
                        SysaVanApi.this.realm = json.optString("realm");
                        newPlayer = json.optBoolean("new");
                    } catch (JSONException e) {
                        //Log Error~!
                        e.printStackTrace();
                    }

                    if (json != null) {
                        setPrefString("SSAPI_PUBLIC_KEY", publicKey);
                        setPrefString("SSAPI_PRIVATE_KEY", privateKey);
                        setPrefString("SSAPI_REALM", SysaVanApi.this.realm);
                        setPrefString("SSAPI_PLAYER_INFO_NAME", playerName);
                        // Saving the caller's user_id is what lets the cached path skip the
                        // network on the next call.
                        setPrefString("SSAPI_FACEBOOK_USERID", user_id);
                        result = true;
                    }
                }
                listener.onSSApiPlayerRegistered(result, newPlayer);
            }
        });

        requestTask.execute(NetworkThreadExecutor.inst(), new Long[0]);
    }

    /**
     * Unregisters the player identified by the private_key argument, which is used instead of the
     * privateKey field, together with the device id.
     */
    public final void playerUnRegister(String private_key, final OnPlayerUnRegisteredListener listener) {
        if (PatchManager.isNetworkAvailable(application) == false) {
            listener.onSSApiPlayerUnRegistered(false);
            return;
        }

        final String[] url = new String[1];
        url[0] = "";
        List<NameValue> params;

        // The device id lookup sits inside the try, so a failure while generating it reports false
        // synchronously.
        try {
            url[0] = String.format("%s/player/unregister/", baseUrl);
            String deviceId = getPrefString("SSAPI_DEVICE_ID", null);
            if (deviceId == null) {
                deviceId = UdidProvider.getSSUDID(application.getApplicationContext());
                setPrefString("SSAPI_DEVICE_ID", deviceId);
            }
            params = new ArrayList<NameValue>();
            params.add(new RequestParam("private_key", private_key));
            params.add(new RequestParam("device_id", deviceId));
        } catch (Exception e) {
            listener.onSSApiPlayerUnRegistered(false);
            return;
        }

        HttpRequestTask requestTask = new HttpRequestTask();
        requestTask.setParam(url[0], params, new HttpResponseHandler() {
            @Override
            public void handleResponse(boolean success, String jsonData) {
                boolean result = false;
                // Any 2xx answer counts as success, and the body is not examined. The null values
                // remove the stored keys, realm and name, so the next register call goes to the
                // network; the in-memory fields, the connected user ids and the device id are
                // kept.
                if (success) {
                    setPrefString("SSAPI_PUBLIC_KEY", null);
                    setPrefString("SSAPI_PRIVATE_KEY", null);
                    setPrefString("SSAPI_REALM", null);
                    setPrefString("SSAPI_PLAYER_INFO_NAME", null);
                    result = true;
                }
                listener.onSSApiPlayerUnRegistered(result);
            }
        });

        requestTask.execute(NetworkThreadExecutor.inst(), new Long[0]);
    }

    /**
     * Logs in with email and password for realm, sending the device id; on success the session is
     * replaced by the one in the response.
     */
    public final void playerLogin(String realm, String email, String passwd, final OnPlayerLoggedinListener listener) {
        if (PatchManager.isNetworkAvailable(application) == false) {
            listener.onSSApiPlayerLoggedin(false);
            return;
        }

        // Same device id rule as playerRegister: it is generated once and then persisted.
        String deviceId = getPrefString("SSAPI_DEVICE_ID", null);
        if (deviceId == null) {
            deviceId = UdidProvider.getSSUDID(application.getApplicationContext());
            setPrefString("SSAPI_DEVICE_ID", deviceId);
        }

        final String[] url = new String[1];
        url[0] = "";
        List<NameValue> params;

        try {
            url[0] = String.format("%s/player/login/", baseUrl);
            params = new ArrayList<NameValue>();
            params.add(new RequestParam("realm", realm));
            params.add(new RequestParam("email", email));
            params.add(new RequestParam("password", passwd));
            params.add(new RequestParam("device_id", deviceId));
        } catch (Exception e) {
            listener.onSSApiPlayerLoggedin(false);
            return;
        }

        HttpRequestTask requestTask = new HttpRequestTask();
        requestTask.setParam(url[0], params, new HttpResponseHandler() {
            @Override
            public void handleResponse(boolean success, String jsonData) {
                boolean result = false;
                if (success && jsonData != null) {
                    try {
                        JSONObject json = new JSONObject(jsonData);
                        // Only an explicit "success": true is accepted; a missing flag reads as
                        // false. On acceptance the fields and preferences are overwritten, but no
                        // connected user id is stored.
                        if (json.optBoolean("success") == true) {
                            publicKey = json.optString("public_key");
                            privateKey = json.optString("private_key");
                            SysaVanApi.this.realm = json.optString("realm");
                            playerName = json.optString("name");

                            setPrefString("SSAPI_PUBLIC_KEY", publicKey);
                            setPrefString("SSAPI_PRIVATE_KEY", privateKey);
                            setPrefString("SSAPI_REALM", SysaVanApi.this.realm);
                            setPrefString("SSAPI_PLAYER_INFO_NAME", playerName);
                            result = true;
                        } else {
                            // Logs the server's message, or "" when the response has none; the
                            // listener still receives false.
                            SsLogger.e("SSAPI", json.optString("message"));
                        }
                    } catch (Exception e) {
                        // error occurrned.
                    }
                }

                // Also reached when the body is not a JSON object, because that exception is
                // swallowed above.
                listener.onSSApiPlayerLoggedin(result);
            }
        });

        requestTask.execute(NetworkThreadExecutor.inst(), new Long[0]);
    }

    /**
     * Local only: no request is sent. The device id stays stored, so a later registration sends
     * the same id.
     */
    public final void playerLogout() {
        publicKey = null;
        privateKey = null;
        playerName = null;
        playerEmail = null;
        realm = null;

        clearPref("SSAPI_PUBLIC_KEY");
        clearPref("SSAPI_PRIVATE_KEY");
        clearPref("SSAPI_REALM");
        clearPref("SSAPI_PLAYER_INFO_NAME");
        clearPref("SSAPI_KAKAO_USERID");

        clearPref("SSAPI_FACEBOOK_USERID");
    }

    /**
     * Stores value under key for the current player, identified by the privateKey field, which a
     * register call, playerLogin or setPlayer must have filled.
     */
    public final void playerSetMeta(String key, String value, final OnPlayerSetMetaListener listener) {
        if (PatchManager.isNetworkAvailable(application) == false) {
            listener.onSSApiPlayerSetMeta(false);
            return;
        }

        final String[] url = new String[1];
        url[0] = "";
        List<NameValue> params;

        try {
            url[0] = String.format("%s/player/set_meta/", baseUrl);
            params = new ArrayList<NameValue>();
            params.add(new RequestParam("value", value));
            params.add(new RequestParam("private_key", privateKey));
            params.add(new RequestParam("key", key));

        } catch (Exception e) {
            listener.onSSApiPlayerSetMeta(false);
            return;
        }

        HttpRequestTask requestTask = new HttpRequestTask();
        requestTask.setParam(url[0], params, new HttpResponseHandler() {
            @Override
            public void handleResponse(boolean success, String jsonData) {
                boolean result = false;
                if (success && jsonData != null) {
                    try {
                        JSONObject json = new JSONObject(jsonData);
                        // Needs "success": true in the body; a 2xx answer without it still reports
                        // false.
                        if (json.optBoolean("success", false) == true) {
                            result = true;
                        }
                    } catch (Exception e) {
                        // error occurrned.
                    }
                }
                listener.onSSApiPlayerSetMeta(result);
            }
        });

        requestTask.execute(NetworkThreadExecutor.inst(), new Long[0]);
    }

    /**
     * Sets a meta value and reads one back in the same request. get_target_key selects which key
     * is read back, and operator and _tag are sent only when non-blank.
     */
    public final void playerSetMetaExtension(String key, String value, String _tag, String get_target_key, String operator, final OnPlayerSetMetaExtensionListener listener) {
        if (PatchManager.isNetworkAvailable(application) == false) {
            listener.onSSApiPlayerSetMetaExtension(false, null, _tag);
            return;
        }

        final String[] url = new String[1];
        url[0] = "";
        List<NameValue> params;

        try {
            url[0] = String.format("%s/player/set_meta/", baseUrl);
            params = new ArrayList<NameValue>();
            params.add(new RequestParam("value", value));
            params.add(new RequestParam("private_key", privateKey));
            // "key" is added before key can be reassigned below, so the value is always written
            // under the caller's key. For example, with key "coins" and get_target_key "gems", the
            // form carries key=coins and getkey=gems, and the response is read under "gems".
            params.add(new RequestParam("key", key));

            // trim() makes a whitespace-only tag count as absent, so no _tag field is sent for it.
            if (_tag != null && _tag.trim().length() > 0) {
                params.add(new RequestParam("_tag", _tag));
            }

            if ((get_target_key != null) && (get_target_key.trim().length() > 0)) {
                key = get_target_key;
            }
            if ((operator != null) && (operator.trim().length() > 0)) {
                params.add(new RequestParam("operator", operator));
            }
            params.add(new RequestParam("getkey", key));
        } catch (Exception e) {
            listener.onSSApiPlayerSetMetaExtension(false, null, _tag);
            return;
        }

        // A final copy is needed because key is reassigned above and the anonymous handler can
        // capture only an unchanging local.
        final String get_key = key;
        HttpRequestTask requestTask = new HttpRequestTask();
        requestTask.setParam(url[0], params, new HttpResponseHandler() {
            @Override
            public void handleResponse(boolean success, String jsonData) {
                boolean result = false;
                if (success && jsonData != null) {
                    try {
                        JSONObject json = new JSONObject(jsonData);
                        if (json.optBoolean("success", false) == true) {
                            // getJSONObject throws when the target key is missing or does not hold
                            // an object; that lands in the catch and takes the failure callback
                            // below.
                            listener.onSSApiPlayerSetMetaExtension(true, json.getJSONObject(get_key).toString(), json.optString("_tag", ""));
                            return;
                        }
                    } catch (Exception e) {
                        // error occurrned.
                    }
                }

                // Failure passes the caller's _tag back, while success passes the tag echoed in
                // the response.
                listener.onSSApiPlayerSetMetaExtension(false, null, _tag);
            }
        });

        requestTask.execute(NetworkThreadExecutor.inst(), new Long[0]);
    }

    /**
     * Fetches a counter by id with a GET and passes the body through unparsed.
     */
    public final void counterDetailGet(String id, final OnCounterDetailGetListener listener) {
        if (PatchManager.isNetworkAvailable(application) == false) {
            listener.onSSApiCounterDetailGet(false, id, null);
            return;
        }

        // The id is placed in the path as given; for example, id "daily" gives baseUrl +
        // "/counter/daily", and a null id becomes "null".
        final String url = String.format("%s/counter/%s", baseUrl, id);

        HttpRequestTask requestTask = new HttpRequestTask();
        requestTask.setParam(url, null, new HttpResponseHandler() {
            @Override
            public void handleResponse(boolean success, String jsonData) {
                // Any 2xx answer with a body counts as success, whatever that body contains.
                if (success == true && jsonData != null) {
                    listener.onSSApiCounterDetailGet(true, id, jsonData);
                    return;
                }
                listener.onSSApiCounterDetailGet(false, id, null);
            }
        });

        requestTask.execute(NetworkThreadExecutor.inst(), new Long[0]);
    }

    /**
     * POSTs a new value to the counter id, with title and password as optional fields.
     */
    public final void counterDetailSet(String id, int value, String title, String password, final OnCounterDetailSetListener listener) {
        if (PatchManager.isNetworkAvailable(application) == false) {
            listener.onSSApiCounterDetailSet(false, id, null);
            return;
        }

        final String url = String.format("%s/counter/%s", baseUrl, id);
        List<NameValue> params;

        params = new ArrayList<NameValue>();
        // Locale.US keeps the digits ASCII; for example, -5 is sent as "-5".
        params.add(new RequestParam("value", String.format(Locale.US, "%d", value)));
        // A null title or password is left out of the form rather than sent empty.
        if (title != null) {
            params.add(new RequestParam("title", title));
        }
        if (password != null) {
            params.add(new RequestParam("password", password));
        }

        HttpRequestTask requestTask = new HttpRequestTask();
        requestTask.setParam(url, params, new HttpResponseHandler() {
            @Override
            public void handleResponse(boolean success, String jsonData) {
                // As in counterDetailGet, the raw body is passed through and the transport result
                // alone decides success.
                if (success == true && jsonData != null) {
                    listener.onSSApiCounterDetailSet(true, id, jsonData);
                    return;
                }

                listener.onSSApiCounterDetailSet(false, id, null);
            }
        });

        requestTask.execute(NetworkThreadExecutor.inst(), new Long[0]);
    }

    /**
     * Clears key for the current player; no try wraps the parameter building, so an exception
     * there propagates to the caller.
     */
    public final void playerClearMeta(String key, String _tag, final OnPlayerClearMetaListener listener) {
        if (PatchManager.isNetworkAvailable(application) == false) {
            listener.onSSApiPlayerClearMeta(false, _tag);
            return;
        }

        final String[] url = new String[1];
        url[0] = "";
        List<NameValue> params;
        params = new ArrayList<NameValue>();
        params.add(new RequestParam("private_key", privateKey));
        params.add(new RequestParam("key", key));

        if (_tag != null && _tag.trim().length() > 0) {
            params.add(new RequestParam("_tag", _tag));
        }

        url[0] = String.format("%s/player/clear_meta/", baseUrl);

        HttpRequestTask requestTask = new HttpRequestTask();
        requestTask.setParam(url[0], params, new HttpResponseHandler() {
            @Override
            public void handleResponse(boolean success, String jsonData) {
                // The body is ignored, so the listener gets only the transport result and the
                // caller's tag.
                listener.onSSApiPlayerClearMeta(success, _tag);
            }
        });

        requestTask.execute(NetworkThreadExecutor.inst(), new Long[0]);
    }

    /**
     * Reads one meta value for the player identified by the publicKey field.
     */
    public final void playerGetMeta(String key, final OnPlayerGetMetaListener listener) {
        if (PatchManager.isNetworkAvailable(application) == false) {
            listener.onSSApiPlayerGetMeta(false, null);
            return;
        }

        // publicKey and key are inserted into the query as given; a null publicKey becomes "null".
        final String url = String.format("%s/player/get_meta?public_key=%s&key=%s", baseUrl, publicKey, key);


        HttpRequestTask requestTask = new HttpRequestTask();
        requestTask.setParam(url, null, new HttpResponseHandler() {
            @Override
            public void handleResponse(boolean success, String jsonData) {
                // The raw body is passed on without parsing.
                if (success == true && jsonData != null) {
                    listener.onSSApiPlayerGetMeta(true, jsonData);
                    return;
                }
                listener.onSSApiPlayerGetMeta(false, null);
            }
        });

        requestTask.execute(NetworkThreadExecutor.inst(), new Long[0]);
    }

    /**
     * Reads meta data for a Facebook-connected user by user and client id; the request needs no
     * player key.
     */
    public final void playerGetMetaByFacebookId(String user_id, String client_id, String key, String _tag, final OnPlayerMetaByConnectIdListener listener) {
        if (PatchManager.isNetworkAvailable(application) == false) {
            listener.onSSApiPlayerGetMetaByConnectId(false, null, _tag);
            return;
        }

        final String[] url = new String[1];
        url[0] = "";
        List<NameValue> params;

        try {
            url[0] = String.format("%s/player/connect/facebook/meta/", baseUrl);
            params = new ArrayList<NameValue>();
            params.add(new RequestParam("key", key));
            params.add(new RequestParam("user_id", user_id));
            params.add(new RequestParam("client_id", client_id));
            if (_tag != null && _tag.trim().length() > 0) {
                params.add(new RequestParam("_tag", _tag));
            }
        } catch (Exception e) {
            listener.onSSApiPlayerGetMetaByConnectId(false, null, _tag);
            return;
        }

        HttpRequestTask requestTask = new HttpRequestTask();
        requestTask.setParam(url[0], params, new HttpResponseHandler() {
            @Override
            public void handleResponse(boolean success, String jsonData) {
                if (success && jsonData != null) {
                    try {
                        // Success needs a body that parses as a JSON object. The object is passed
                        // on re-serialized, with the response's _tag or "" when it has none.
                        JSONObject json = new JSONObject(jsonData);
                        listener.onSSApiPlayerGetMetaByConnectId(true, json.toString(), json.optString("_tag", ""));
                        return;
                    } catch (Exception e) {
                        // error occurrned.
                    }
                }

                listener.onSSApiPlayerGetMetaByConnectId(false, null, _tag);
            }
        });

        requestTask.execute(NetworkThreadExecutor.inst(), new Long[0]);
    }

    /**
     * Same as playerGetMetaByFacebookId, but aimed at the Kakao endpoint.
     */
    public final void playerGetMetaByKakaoId(String user_id, String client_id, String key, String _tag, final OnPlayerMetaByConnectIdListener listener) {
        if (PatchManager.isNetworkAvailable(application) == false) {
            listener.onSSApiPlayerGetMetaByConnectId(false, null, _tag);
            return;
        }

        final String[] url = new String[1];
        url[0] = "";
        List<NameValue> params;

        try {
            url[0] = String.format("%s/player/connect/kakao/meta/", baseUrl);
            params = new ArrayList<NameValue>();
            params.add(new RequestParam("key", key));
            params.add(new RequestParam("user_id", user_id));
            params.add(new RequestParam("client_id", client_id));
            if (_tag != null && _tag.trim().length() > 0) {
                params.add(new RequestParam("_tag", _tag));
            }
        } catch (Exception e) {
            listener.onSSApiPlayerGetMetaByConnectId(false, null, _tag);
            return;
        }

        HttpRequestTask requestTask = new HttpRequestTask();
        requestTask.setParam(url[0], params, new HttpResponseHandler() {
            @Override
            public void handleResponse(boolean success, String jsonData) {
                if (success && jsonData != null) {
                    try {
                        // Same rule: a non-object body throws and reports failure with the
                        // caller's _tag.
                        JSONObject json = new JSONObject(jsonData);
                        listener.onSSApiPlayerGetMetaByConnectId(true, json.toString(), json.optString("_tag", ""));
                        return;
                    } catch (Exception e) {
                        // error occurrned.
                    }
                }

                listener.onSSApiPlayerGetMetaByConnectId(false, null, _tag);
            }
        });

        requestTask.execute(NetworkThreadExecutor.inst(), new Long[0]);
    }

    /**
     * Updates profile fields for the current player. A null argument is left out of the form,
     * while private_key is always sent, and the form is built outside any try.
     */
    public final void playerSetInfo(String name, String email, String passwd, String old_password, final OnPlayerSetInfoListener listener) {
        if (PatchManager.isNetworkAvailable(application) == false) {
            listener.onSSApiPlayerSetInfo(false, "network error");
            return;
        }

        final String url = String.format("%s/player/set_info/", baseUrl);
        List<NameValue> params = new ArrayList<NameValue>();
        params.add(new RequestParam("private_key", privateKey));
        if (name != null)
            params.add(new RequestParam("name", name));
        if (email != null)
            params.add(new RequestParam("email", email));
        if (passwd != null)
            params.add(new RequestParam("password", passwd));
        if (old_password != null)
            params.add(new RequestParam("old_password", old_password));

        HttpRequestTask requestTask = new HttpRequestTask();
        requestTask.setParam(url, params, new HttpResponseHandler() {
            @Override
            public void handleResponse(boolean success, String jsonData) {
                if (success == true && jsonData != null) {
                    try {
                        JSONObject json = new JSONObject(jsonData);
                        // On success only the in-memory name and email change; preferences keep
                        // the name stored by the last register or login call, which getPlayerName
                        // returns again after a restart until a new one is stored.
                        if (json.optBoolean("success", false) == true) {
                            // 전역 변수 셋팅.
                            if (name != null) {
                                playerName = name;
                            }
                            if (email != null) {
                                playerEmail = email;
                            }
                            listener.onSSApiPlayerSetInfo(true, null);
                            return;
                        }
                        // isNull is true for both a missing and a JSON-null message. For example,
                        // {"success":false,"message":"bad"} reports "bad", while {"success":false}
                        // falls through to "error".
                        if (json.isNull("message") == false) {
                            listener.onSSApiPlayerSetInfo(false, json.getString("message"));
                            return;
                        }
                    } catch (Exception e) {
                        // error occurrned.
                    }
                }
                // Also covers a non-2xx status, an empty body and a non-object body.
                listener.onSSApiPlayerSetInfo(false, "error");
            }
        });
        requestTask.execute(NetworkThreadExecutor.inst(), new Long[0]);
    }

    /**
     * Fetches the profile of the player named by the publicKey field and refreshes the in-memory
     * name and email.
     */
    public final void playerGetInfo(final OnPlayerGetInfoListener listener) {
        if (PatchManager.isNetworkAvailable(application) == false) {
            listener.onSSApiPlayerGetInfo(false, null);
            return;
        }

        final String url = String.format("%s/player/get_info?public_key=%s", baseUrl, publicKey);


        HttpRequestTask requestTask = new HttpRequestTask();
        requestTask.setParam(url, null, new HttpResponseHandler() {
            @Override
            public void handleResponse(boolean success, String jsonData) {
                if (success == true && jsonData != null) {
                    try {
                        JSONObject json = new JSONObject(jsonData);
                        // optString yields "" for a missing key, so the fields become "" rather
                        // than null, and the getters then return "" instead of falling back to
                        // preferences.
                        playerName = json.optString("name");
                        playerEmail = json.optString("email");
                        // The raw body is passed on after being parsed only to refresh the two
                        // fields.
                        listener.onSSApiPlayerGetInfo(true, jsonData);
                        return;
                    } catch (Exception e) {
                    }
                }
                listener.onSSApiPlayerGetInfo(false, null);
            }
        });

        requestTask.execute(NetworkThreadExecutor.inst(), new Long[0]);
    }

    /**
     * Applies an event by id through a GET whose query carries the private key, the event id and
     * the local offset.
     */
    public final void eventApplyByEventId(int id, final OnEventAppliedListener listener) {
        if (PatchManager.isNetworkAvailable(application) == false) {
            listener.onSSApiEventApplied(false, 0);
            return;
        }

        TimeZone tz = TimeZone.getDefault();
        // getRawOffset is in milliseconds and excludes daylight saving. Divided by 1000 and
        // formatted with %+d, UTC+9 (32400000 ms) gives "+32400", UTC-5 gives "-18000" and UTC
        // gives "+0".
        int offsetMillis = tz.getRawOffset();
        String tz_offset_string = String.format(Locale.US, "%+d", offsetMillis / 1000);

        final String url = String.format(Locale.US, "%s/event/apply/?private_key=%s&event_id=%d&tz_offset=%s", baseUrl, privateKey, id, tz_offset_string);

        HttpRequestTask requestTask = new HttpRequestTask();
        requestTask.setParam(url, null, new HttpResponseHandler() {
            @Override
            public void handleResponse(boolean success, String jsonData) {
                if (success == true && jsonData != null) {
                    try {
                        JSONObject json = new JSONObject(jsonData);
                        if (json.optBoolean("success", false) == true) {
                            // optInt returns 0 when "count" is missing or not numeric.
                            int count = json.optInt("count");
                            listener.onSSApiEventApplied(true, count);
                            return;
                        }
                    } catch (Exception e) {
                    }
                }
                listener.onSSApiEventApplied(false, 0);
            }
        });

        requestTask.execute(NetworkThreadExecutor.inst(), new Long[0]);
    }

    /**
     * Checks an event by id for the player named by the publicKey field.
     */
    public final void eventCheck(int id, final OnEventCheckListener listener) {
        if (PatchManager.isNetworkAvailable(application) == false) {
            listener.onSSApiEventCheck(false, 0);
            return;
        }

        // The event id goes into the path and the public key into the query.
        final String url = String.format(Locale.US, "%s/event/check/%d/?public_key=%s", baseUrl, id, publicKey);

        HttpRequestTask requestTask = new HttpRequestTask();
        requestTask.setParam(url, null, new HttpResponseHandler() {
            @Override
            public void handleResponse(boolean success, String jsonData) {
                if (success == true && jsonData != null) {
                    try {
                        JSONObject json = new JSONObject(jsonData);
                        if (json.optBoolean("success", false) == true) {
                            int count = json.optInt("count");
                            listener.onSSApiEventCheck(true, count);
                            return;
                        }
                    } catch (Exception e) {
                    }
                }
                listener.onSSApiEventCheck(false, 0);
            }
        });

        requestTask.execute(NetworkThreadExecutor.inst(), new Long[0]);
    }

    /**
     * Lists events for the current realm and public key, keeping only those the player can still
     * apply; all is sent as "true" or "false".
     */
    public final void eventList(boolean all, final OnEventListListener listener) {
        if (PatchManager.isNetworkAvailable(application) == false) {
            listener.onSSApiEventList(false, null);
            return;
        }

        TimeZone tz = TimeZone.getDefault();
        int offsetMillis = tz.getRawOffset();
        String tz_offset_string = String.format(Locale.US, "%+d", offsetMillis / 1000);

        // Uses the same raw-offset computation as eventApplyByEventId.
        final String url = String.format("%s/event/?public_key=%s&realm=%s&tz_offset=%s&all=%s", baseUrl, publicKey, realm, tz_offset_string, String.valueOf(all));

        HttpRequestTask requestTask = new HttpRequestTask();
        requestTask.setParam(url, null, new HttpResponseHandler() {
            @Override
            public void handleResponse(boolean success, String jsonData) {
                if (success == true && jsonData != null) {
                    try {
                        // The body must be a top-level JSON array; any other shape throws and
                        // reports (false, null).
                        JSONArray json = new JSONArray(jsonData);

                        JSONArray newJsonArray = new JSONArray();
                        for (int i = 0; i < json.length(); ++i) {
                            JSONObject object = json.optJSONObject(i);
                            if (object != null) {
                                // An event is kept when it allows multiple applications or has not
                                // been applied yet, and a missing applied_count counts as 0. For
                                // example, {"applied_count":1} is dropped, {"applied_count":0} is
                                // kept, {"allow_multiple":true,"applied_count":3} is kept, and
                                // entries that are not objects are skipped.
                                if (object.optBoolean("allow_multiple", false) == true || object.optInt("applied_count", 0) == 0)
                                    newJsonArray.put(object);
                            }
                        }
                        // Unlike the other methods, the listener receives a JSONArray object
                        // rather than a string.
                        listener.onSSApiEventList(true, newJsonArray);
                        return;
                    } catch (Exception e) {
                    }
                }
                listener.onSSApiEventList(false, null);
            }
        });

        requestTask.execute(NetworkThreadExecutor.inst(), new Long[0]);
    }

    /**
     * POST form of the event application, with optional for_public_key and for_name_key naming
     * another player; it uses the same endpoint as eventApplyByEventId.
     */
    public final void recommendEventApply(int event_id, String for_public_key, String for_name_key, final OnEventAppliedListener listener) {
        if (PatchManager.isNetworkAvailable(application) == false) {
            listener.onSSApiEventApplied(false, 0);
            return;
        }

        final String url = String.format("%s/event/apply/", baseUrl);

        List<NameValue> params = new ArrayList<NameValue>();

        // localtime offset
        TimeZone tz = TimeZone.getDefault();
        int offsetMillis = tz.getRawOffset();
        String tz_offset_string = String.format(Locale.US, "%+d", offsetMillis / 1000);
        // Same offset rule as eventApplyByEventId, sent here as a form field.
        params.add(new RequestParam("tz_offset", tz_offset_string));
        params.add(new RequestParam("private_key", privateKey));
        params.add(new RequestParam("event_id", String.format(Locale.US, "%d", event_id)));
        // A null for_* argument leaves its field out of the form.
        if (for_public_key != null)
            params.add(new RequestParam("for_public_key", for_public_key));
        if (for_name_key != null)
            params.add(new RequestParam("for_name_key", for_name_key));

        HttpRequestTask requestTask = new HttpRequestTask();
        requestTask.setParam(url, params, new HttpResponseHandler() {
            @Override
            public void handleResponse(boolean success, String jsonData) {
                if (success == true && jsonData != null) {
                    try {
                        JSONObject json = new JSONObject(jsonData);
                        // Success needs "success": true; count defaults to 0 when absent.
                        if (json.optBoolean("success", false) == true) {
                            int count = json.optInt("count");
                            listener.onSSApiEventApplied(true, count);
                            return;
                        }
                    } catch (Exception e) {
                    }
                }
                listener.onSSApiEventApplied(false, 0);
            }
        });

        requestTask.execute(NetworkThreadExecutor.inst(), new Long[0]);
    }

    /**
     * Reports a payment for a Kakao-connected user; every argument goes into the form as a string,
     * so price and currency are sent exactly as the caller formatted them.
     */
    public final void connectKakaoSendPayment(String user_id, String client_id, String platform, String os, String price, String currency, String country_iso, final OnConnectKakaoSendPaymentListener listener) {
        if (PatchManager.isNetworkAvailable(application) == false) {
            listener.onSSApiConnectkakaoSendPayment(false);
            return;
        }

        final String[] url = new String[1];
        url[0] = "";
        List<NameValue> params;

        try {
            url[0] = String.format("%s/player/connect/kakao/payment/", baseUrl);
            params = new ArrayList<NameValue>();
            params.add(new RequestParam("user_id", user_id));
            params.add(new RequestParam("client_id", client_id));
            params.add(new RequestParam("platform", platform));
            params.add(new RequestParam("os", os));
            params.add(new RequestParam("price", price));
            params.add(new RequestParam("currency", currency));
            params.add(new RequestParam("country_iso", country_iso));

        } catch (Exception e) {
            listener.onSSApiConnectkakaoSendPayment(false);
            return;
        }

        HttpRequestTask requestTask = new HttpRequestTask();
        requestTask.setParam(url[0], params, new HttpResponseHandler() {
            @Override
            public void handleResponse(boolean success, String jsonData) {
                boolean result = false;
                if (success && jsonData != null) {
                    try {
                        JSONObject json = new JSONObject(jsonData);
                        // A 2xx answer without "success": true still reports false.
                        if (json.optBoolean("success", false) == true) {
                            result = true;
                        }
                    } catch (Exception e) {
                        // error occurrned.
                    }
                }
                listener.onSSApiConnectkakaoSendPayment(result);
            }
        });

        requestTask.execute(NetworkThreadExecutor.inst(), new Long[0]);
    }

}
