/*
 * Wraps a player account web API for one realm. Instances come from inst after a one-time
 * initialize, and each public call builds a form body or query URL from the current baseUrl, sends
 * it through ServiceApi.createHttpRequestTask on the instance's executor, and reports back through
 * a listener. Registration and login keep the returned public key, private key and player name
 * both in instance fields and in a per-realm SharedPreferences file; the getters read the field
 * first and fall back to that file. Most meta and info calls send those keys straight from the
 * fields, so one of the register or login calls must have succeeded in the same process before
 * them. playerUnRegister and playerLogout clear the stored keys again, while a device id, created
 * once and persisted, is reused by later calls.
 */
package kr.co.sysavan.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;

import kr.co.sysavan.sspatcher.OneThreadExecutor;
import kr.co.sysavan.sspatcher.SsLogger;
import kr.co.sysavan.sspatcher.UdidProvider;

import okhttp3.FormBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SSS API Wrapper for Android
 * 
 * @brief This class facilitates complicated communication with a server.
 */
public final class SsApiPlayer {
    /**
     * Log tag for this class's Log and SsLogger messages.
     */
    private static final String TAG = "sssapi_player";
    private static final int POOL_SIZE = 1;
    /**
     * Default base URL that the constructor gives every new instance; setUrl replaces it for that
     * instance only.
     */
    public static final String SSSAPI_PLAYER_URL = "https://player.api.example";
    public static final String SSSAPI_PLAYER_TEST_URL = "https://player-test.api.example";

    // listener interfaces begin

    public interface ConnectKakaoPaymentListener {
        /**
         * Receives true only when the request got a response whose JSON has success set to true;
         * transport errors, null bodies and unparseable bodies all give false.
         */
        void onSSSApiConnectkakaoSendPayment(boolean success);
    }

    /**
     * register
     */
    public interface RegisterListener {
        /**
         * 
         * @param success
         *            Whether the request is success or failure
         * 
         * @param isNewUser
         *            is it a new or old registered player
         */
        void onSSSApiPlayerRegistered(boolean success, boolean isNewUser);
    }

    /**
     * unregister
     */
    public interface UnRegisterListener {
        /**
         * success reflects only whether the unregister request itself succeeded, because the
         * response body is never read.
         */
        void onSSSApiPlayerUnRegistered(boolean success);
    }

    /**
     * login
     */
    public interface LoginListener {
        /**
         * 
         * @brief callback of playerLogin
         * 
         * @param success
         *            Whether the request is success or failure
         */
        void onSSSApiPlayerLoggedin(boolean success);
    }

    /**
     * data is the whole parsed response on success and null on every failure, including a body
     * that parses but is not a JSON object.
     */
    public interface GetInfoListener {
        void onSSSApiPlayerGetInfo(boolean success, JsonValue data);
    }

    /**
     * success is true whenever the body parses with JsonValue.parse, whatever the server put in
     * it, so the caller must inspect data itself.
     */
    public interface GetMetaListener {
        void onSSSApiPlayerGetMeta(boolean success, JsonValue data);
    }

    /**
     * Shared by both connect-id meta lookups; on success _tag is the tag echoed by the server, or
     * an empty string when the response has none.
     */
    public interface MetaByConnectIdListener {
        void onSSSApiPlayerGetMetaByConnectId(boolean success, JsonValue data, String _tag);
    }

    /**
     * Receives true only when the set_meta response JSON carries success set to true.
     */
    public interface SetMetaListener {
        void onSSSApiPlayerSetMeta(boolean success);
    }

    /**
     * data holds the value the server returned under the getkey field, or under key when no getkey
     * was given; it is null on failure.
     */
    public interface SetMetaExtensionListener {
        void onSSSApiPlayerSetMetaExtension(boolean success, JsonValue data, String _tag);
    }

    /**
     * success is the transport result only, and _tag is always the tag the caller passed in, never
     * one from the server.
     */
    public interface ClearMetaListener {
        void onSSSApiPlayerClearMeta(boolean success, String _tag);
    }

    /**
     * error is null on success, the server's message when the failure response carries one, and
     * the literal "error" otherwise.
     */
    public interface SetInfoListener {
        void onSSSApiPlayerSetInfo(boolean success, String error);
    }

    // listener interfaces end

    private static Context appContext;
    /**
     * Cache of instances keyed by normalized realm, so inst("Game") and inst(" game ") return the
     * same object; nothing in this class removes entries.
     */
    private static ConcurrentHashMap<String, SsApiPlayer> instances = new ConcurrentHashMap<String, SsApiPlayer>();

    /**
     * In-memory copies of the stored credentials and name; null makes the getters fall back to the
     * preferences file. Set by the register and login callbacks and cleared by playerUnRegister
     * and playerLogout.
     */
    private String publicKey = null;
    private String privateKey = null;
    private String playerName = null;
    /**
     * Filled only from playerGetInfo and playerSetInfo responses and never written to preferences,
     * so it is lost with the process.
     */
    private String email = null;
    /**
     * Prefix of every request URL; each method reads it when it builds its request, so setUrl
     * affects only requests built after it.
     */
    private String baseUrl = null;

    /**
     * Normalized realm (trimmed, lower-cased), also used as the suffix of the preferences file
     * name and sent in the register and login bodies.
     */
    private final String realm;

    /**
     * Executor that every request task of this instance runs on; chosen once in the constructor.
     */
    ThreadPoolExecutor executor;
    /**
     * Static and memory-only, so it is shared by all realm instances and starts null in each new
     * process; playerRegisterToXiaomi sets it after success and checks it in its
     * already-registered test.
     */
    private static String xiaomiSessionId = null;

    /**
     * Each realm gets its own preferences file, e.g. realm "com.example.game" opens
     * "SSApiPlayerPref_com.example.game", so keys of different realms never mix. appContext is
     * used without a null check here, so initialize must have run before any getter or request
     * method; the empty-realm guard cannot trip for instances made by inst, which refuses blank
     * realms.
     */
    private SharedPreferences getPrefs() {
        if (TextUtils.isEmpty(realm))
            throw new IllegalStateException("Developer bug");
        String fileName = String.format("SSApiPlayerPref_%s", realm);
        return appContext.getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }

    /**
     * Does nothing before initialize. apply() updates the in-memory preferences at once and writes
     * to disk in the background, so a getPref right after already sees the new value. Passing null
     * removes the key, as the SharedPreferences contract defines.
     */
    private void putPref(String key, String value) {
        if (appContext == null)
            return;
        SharedPreferences prefs = getPrefs();
        if (prefs == null)
            return;
        SharedPreferences.Editor ed = prefs.edit();
        if (ed == null)
            return;
        ed.putString(key, value);
        ed.apply();
    }

    private synchronized void setExecutor(ThreadPoolExecutor executor) {
        this.executor = executor;
    }

    /**
     * Makes realm lookups insensitive to case and surrounding whitespace; Locale.US keeps the
     * lower-casing independent of the device locale, whose rules for letters such as the dotted
     * and dotless i differ.
     */
    private static String normalizeRealm(String realm) {
        if (realm == null)
            return null;
        return realm.trim().toLowerCase(Locale.US);
    }

    /**
     * Returns null for a key that was never stored, which every caller treats as "not registered
     * yet" or "no device id yet".
     */
    private String getPref(String key) {
        SharedPreferences prefs = getPrefs();
        if (prefs == null)
            return null;
        return prefs.getString(key, null);
    }

    /** Parses a registration answer. One without both keys, such as an error object, throws. */
    private static JSONObject parseKeys(String resultString) throws JSONException {
        JSONObject json = new JSONObject(resultString);
        // optString returns an empty string for an absent key, so isEmpty catches both a missing
        // and an empty key.
        if (json.optString("public_key").isEmpty() || json.optString("private_key").isEmpty())
            throw new JSONException("Keys are missing");
        return json;
    }

    /**
     * Checks contains first so no editor is opened for a key that is already absent; like putPref
     * it does nothing before initialize.
     */
    private void removePref(String key) {
        if (appContext == null)
            return;
        SharedPreferences prefs = getPrefs();
        if (prefs == null)
            return;
        if (prefs.contains(key) == false)
            return;
        SharedPreferences.Editor ed = prefs.edit();
        if (ed == null)
            return;
        ed.remove(key);
        ed.apply();
    }

    /**
     * You must initialize once before use. call it in onCreate() of
     * Application object.
     * 
     * @param context
     *            application context
     */
    public static synchronized void initialize(Context context) {
        // Only the first call has any effect; later calls, even with another context, are ignored.
        // Keeping the application context rather than the given one avoids holding on to a
        // short-lived Activity.
        if (appContext == null) {
            appContext = context.getApplicationContext();
            ServiceApi.initialize(appContext);
            // A version of zero or less is treated as a first run, and the current player version
            // is saved once.
            if (ServiceApi.getVersion("player") <= 0) // first time
                ServiceApi.saveVersion("player");
        }
    }

    /**
     * Private so instances come only from inst, which guarantees a non-blank normalized realm and
     * one instance per realm.
     */
    private SsApiPlayer(String realm) {
        this.realm = realm;
        this.baseUrl = SSSAPI_PLAYER_URL;
        // With the flag set, each realm gets its own executor named after the realm, so its
        // requests do not queue on the shared ServiceApi.executor.
        if (ServiceApi.config_UseSeperateThreadPool) {
            setExecutor(new OneThreadExecutor("sssapi_player_" + realm));
        } else
            setExecutor(ServiceApi.executor);
    }

    /**
     * 
     * @param realm
     *            realm name. You're recommended to use bundle name. but you can
     *            use your own string(not recommended because it can be
     *            conflicted with others).
     * @return instance of player
     */
    public static synchronized SsApiPlayer inst(String realm) {
        String normalizedRealm = normalizeRealm(realm);
        SsApiPlayer inst = instances.get(normalizedRealm);
        if (inst != null) {
            return inst;
        }
        // A realm that is blank after trimming yields null and is not cached, so callers must
        // check the result before use.
        if (TextUtils.isEmpty(normalizedRealm))
            return null;

        // inst is synchronized, so the get-then-put pair cannot create two instances for the same
        // realm.
        SsApiPlayer newInst = new SsApiPlayer(normalizedRealm);
        instances.put(normalizedRealm, newInst);
        return newInst;
    }

    public final synchronized String getPlayerName() {
        // The field set by a register or login callback wins; after a process restart it is null
        // and the stored name is read instead. A name changed by playerSetInfo lives only in the
        // field.
        return this.playerName == null ? getPref("SSAPI_PLAYER_INFO_NAME") : this.playerName;
    }

    public final synchronized String getPrivateKey() {
        // Falls back to the stored key when the field is null, so it works after a restart; the
        // request methods read the field directly and do not use this getter.
        return this.privateKey == null ? getPref("SSAPI_PRIVATE_KEY") : this.privateKey;
    }

    public final synchronized String getPublicKey() {
        return this.publicKey == null ? getPref("SSAPI_PUBLIC_KEY") : this.publicKey;
    }

    public final synchronized String getRealm() {
        return this.realm;
    }

    public final void connectKakaoSendPayment(String userId, String clientId, String platform, String os, String price, String currency,
            String countryIso, final ConnectKakaoPaymentListener listener) {
        // Unlike most calls this sends no player keys; only the success flag in the answer decides
        // the result.
        final String url = String.format("%s/connect/kakao/payment/", baseUrl);
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("user_id", userId);
        builder.add("client_id", clientId);
        builder.add("platform", platform);
        builder.add("os", os);
        builder.add("price", price);
        builder.add("currency", currency);
        builder.add("country_iso", countryIso);

        FormBody requestBody = builder.build();
        ServiceApi.createHttpRequestTask(appContext, url, requestBody, new HttpRequestTask.ResponseHandler() {
            @Override
            public void handleResponse(boolean success, String resultString) {
                boolean syncSuccess = false;
                // do/while(false) serves as a breakable block: the break skips parsing and leaves
                // syncSuccess false.
                do {
                    if (success == false || resultString == null)
                        break;
                    try {
                        JSONObject json = new JSONObject(resultString);
                        // An absent success field counts as false, and any parse exception is
                        // swallowed below with syncSuccess still false.
                        if (json.optBoolean("success", false)) {
                            syncSuccess = true;
                        }
                    } catch (Exception exception) {
                    }
                } while (false);
                listener.onSSSApiConnectkakaoSendPayment(syncSuccess);
            }
        })
                .execute(this.executor);
    }

    /**
     * Set the base URL of sssapi server.
     * 
     * @param url
     *            url of the server
     */
    public final void setUrl(String url) {
        // No validation or slash handling is done; paths are appended as "/register/" and so on,
        // so a base ending in '/' yields a double slash in every URL.
        this.baseUrl = url;
    }

    /**
     * Create player account
     * 
     * @param listener
     *            EventHandler
     */

    public final void playerRegister(final RegisterListener listener) {
        // Reads preferences rather than the fields, so a registration stored by an earlier process
        // is found.
        final String oldPublicKey = getPref("SSAPI_PUBLIC_KEY");
        final String oldPrivateKey = getPref("SSAPI_PRIVATE_KEY");

        // If already registered
        if (oldPublicKey != null && oldPrivateKey != null) {
            // Shortcut: no request is made, and the listener runs synchronously on the caller's
            // thread with (true, false) before this method returns.
            publicKey = oldPublicKey;
            privateKey = oldPrivateKey;

            playerName = getPref("SSAPI_PLAYER_INFO_NAME");
            SsLogger.d(TAG, "Already registered. Call listener with local data, user_id=" + playerName);
            listener.onSSSApiPlayerRegistered(true, false);
            return;
        }

        // The device id is generated once and persisted, so every later call that sends device_id
        // uses the same value.
        String deviceId = getPref("SSAPI_DEVICE_ID");
        if (deviceId == null) {
            deviceId = UdidProvider.getSSUDID(appContext);
            putPref("SSAPI_DEVICE_ID", deviceId);
        }

        final String url = String.format("%s/register/", baseUrl);
        FormBody.Builder builder = new FormBody.Builder();
        // The realm is sent in its normalized form, which is also what the server's answer is
        // compared against below.
        builder.add("realm", realm);
        builder.add("device_id", deviceId);
        FormBody body = builder.build();

        ServiceApi.createHttpRequestTask(appContext, url, body, new HttpRequestTask.ResponseHandler() {
            @Override
            public void handleResponse(boolean success, String resultString) {
                boolean isSuccess = false;
                boolean isNew = false;
                JSONObject json = null;

                // success is the transport flag; a successful transport with a null body still
                // counts as failure.
                if (success && resultString != null) {
                    try {
                        // An answer without both keys, such as an error object, throws here and
                        // counts as failure.
                        json = parseKeys(resultString);
                        // Fields are assigned only after parseKeys accepted both keys, so a
                        // rejected answer leaves any earlier values in place.
                        publicKey = json.optString("public_key");
                        privateKey = json.optString("private_key");
                        playerName = json.optString("name");
                        String realmOnServer = json.optString("realm");
                        // A different realm on the server is only logged; the keys are still
                        // accepted and stored.
                        if (!realm.equals(realmOnServer)) {
                            Log.e(TAG, "Realm is different [" + realm + "] != [" + realmOnServer + "]");
                        }
                        // optBoolean gives false when "new" is absent, so such an answer reports
                        // an existing account.
                        isNew = json.optBoolean("new");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // json stays null when parseKeys threw, so nothing is persisted and isSuccess
                    // remains false.
                    if (json != null) {
                        putPref("SSAPI_PUBLIC_KEY", publicKey);
                        putPref("SSAPI_PRIVATE_KEY", privateKey);
                        putPref("SSAPI_REALM", realm);
                        putPref("SSAPI_PLAYER_INFO_NAME", playerName);
                        isSuccess = true;
                    }
                }
                // Called once on every path of the handler, with isNew false whenever registration
                // failed.
                listener.onSSSApiPlayerRegistered(isSuccess, isNew);
            }
        })
                .execute(this.executor);
    }

    /**
     * Create or recover player account from facebook id
     * 
     * @param userId
     *            userId
     * @param accessToken
     *            access token
     * @param clientId
     *            client id
     * @param listener
     *            EventHandler
     */
    public final synchronized void playerRegisterToFacebook(String userId, String accessToken, String clientId,
            final RegisterListener listener) {
        if (TextUtils.isEmpty(this.realm))
            throw new IllegalStateException("Realm is empty");

        final String oldPublicKey = getPref("SSAPI_PUBLIC_KEY");
        final String oldPrivateKey = getPref("SSAPI_PRIVATE_KEY");
        // The stored connect id is part of the already-registered test below, so an account set up
        // by playerRegister alone still sends this request once; playerLogout removes that id, so
        // the request is sent again afterwards.
        final String oldFacebookId = getPref("SSAPI_FACEBOOK_USERID");

        // If already registered
        if (oldPublicKey != null && oldPrivateKey != null && oldFacebookId != null) {
            publicKey = oldPublicKey;
            privateKey = oldPrivateKey;

            playerName = getPref("SSAPI_PLAYER_INFO_NAME");
            SsLogger.d(TAG, "Already registered. Call listener with local data, user_id=" + playerName);
            listener.onSSSApiPlayerRegistered(true, false);
            return;
        }

        String deviceId = getPref("SSAPI_DEVICE_ID");
        if (deviceId == null) {
            deviceId = UdidProvider.getSSUDID(appContext);
            putPref("SSAPI_DEVICE_ID", deviceId);
        }
        SsLogger.d(TAG, String.format("device id = %s", deviceId));

        final String url = String.format("%s/connect/facebook/register/", baseUrl);
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("realm", realm);
        builder.add("user_id", userId);
        builder.add("access_token", accessToken);
        builder.add("client_id", clientId);

        FormBody body = builder.build();

        // Captured so the callback stores exactly the id that was sent, which then lets the next
        // call take the shortcut.
        final String facebookUserId = userId;
        ServiceApi.createHttpRequestTask(appContext, url, body, new HttpRequestTask.ResponseHandler() {
            @Override
            public void handleResponse(boolean success, String resultString) {
                boolean isSuccess = false;
                boolean isNew = false;
                JSONObject json = null;

                if (success && resultString != null) {
                    try {
                        // Same parse-then-store rules as playerRegister; on success the connect
                        // user id is stored as well.
                        json = parseKeys(resultString);
                        publicKey = json.optString("public_key");
                        privateKey = json.optString("private_key");
                        playerName = json.optString("name");
                        String realmOnServer = json.optString("realm");
                        if (!realm.equals(realmOnServer)) {
                            Log.e(TAG, "Realm is different [" + realm + "] != [" + realmOnServer + "]");
                        }
                        isNew = json.optBoolean("new");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (json != null) {
                        putPref("SSAPI_PUBLIC_KEY", publicKey);
                        putPref("SSAPI_PRIVATE_KEY", privateKey);
                        putPref("SSAPI_REALM", realm);
                        putPref("SSAPI_PLAYER_INFO_NAME", playerName);
                        putPref("SSAPI_FACEBOOK_USERID", facebookUserId);
                        isSuccess = true;
                    }
                }
                listener.onSSSApiPlayerRegistered(isSuccess, isNew);
            }
        })
                .execute(this.executor);
    }

    public final synchronized void playerRegisterToXiaomi(String appId, String userUid, String sessionString, final RegisterListener listener) {
        if (TextUtils.isEmpty(this.realm))
            throw new IllegalStateException("Realm is empty");

        final String oldPublicKey = getPref("SSAPI_PUBLIC_KEY");
        final String oldPrivateKey = getPref("SSAPI_PRIVATE_KEY");

        // If already registered
        if (oldPublicKey != null && oldPrivateKey != null && !TextUtils.isEmpty(xiaomiSessionId)) {
            // The shortcut needs xiaomiSessionId, which is memory-only, so in a new process the
            // request is sent again even though the session string was saved to preferences.
            publicKey = oldPublicKey;
            privateKey = oldPrivateKey;

            playerName = getPref("SSAPI_PLAYER_INFO_NAME");
            SsLogger.d(TAG, "Already registered. Call listener with local data, user_id=" + playerName);
            listener.onSSSApiPlayerRegistered(true, false);
            return;
        }

        String deviceId = getPref("SSAPI_DEVICE_ID");
        if (deviceId == null) {
            deviceId = UdidProvider.getSSUDID(appContext);
            putPref("SSAPI_DEVICE_ID", deviceId);
        }
        SsLogger.d(TAG, String.format("device id = %s", deviceId));

        final String url = String.format("%s/connect/xiaomi/register/", baseUrl);

        FormBody.Builder builder = new FormBody.Builder();
        builder.add("realm", realm);
        builder.add("user_uid", userUid);
        builder.add("session_string", sessionString);
        builder.add("app_id", appId);

        FormBody body = builder.build();

        // Copies captured for the callback, which persists all three values only after a
        // successful answer.
        final String xiaomiUserUid = userUid;
        final String xiaomiAppId = appId;
        final String xiaomiSessionString = sessionString;

        ServiceApi.createHttpRequestTask(appContext, url, body, new HttpRequestTask.ResponseHandler() {
            @Override
            public void handleResponse(boolean success, String resultString) {
                boolean isSuccess = false;
                boolean isNew = false;
                JSONObject json = null;

                if (success && resultString != null) {
                    try {
                        json = parseKeys(resultString);
                        publicKey = json.optString("public_key");
                        privateKey = json.optString("private_key");
                        playerName = json.optString("name");
                        String realmOnServer = json.optString("realm");
                        if (!realm.equals(realmOnServer)) {
                            Log.e(TAG, "Realm is different [" + realm + "] != [" + realmOnServer + "]");
                        }
                        isNew = json.optBoolean("new");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (json != null) {
                        putPref("SSAPI_PUBLIC_KEY", publicKey);
                        putPref("SSAPI_PRIVATE_KEY", privateKey);
                        putPref("SSAPI_REALM", realm);
                        putPref("SSAPI_PLAYER_INFO_NAME", playerName);
                        // Save xiaomi data for further use
                        putPref("SSAPI_XIAOMI_USERUID", xiaomiUserUid);
                        putPref("SSAPI_XIAOMI_APPID", xiaomiAppId);
                        putPref("SSAPI_XIAOMI_SESSIONID", xiaomiSessionString);
                        // Sets the static session marker, so later calls in this process take the
                        // shortcut for any realm instance that also has both keys stored.
                        xiaomiSessionId = xiaomiSessionString;
                        isSuccess = true;
                    }
                }
                listener.onSSSApiPlayerRegistered(isSuccess, isNew);
            }
        })
                .execute(this.executor);
    }

    public final void playerRegisterToKakao(String userId, String accessToken, String clientId, String sdkVer,
            final RegisterListener listener) {
        final String oldPublicKey = getPref("SSAPI_PUBLIC_KEY");
        final String oldPrivateKey = getPref("SSAPI_PRIVATE_KEY");
        // SSAPI_KAKAO_USERID is part of the already-registered test; playerLogout removes it, so
        // the next call after a logout contacts the server.
        final String oldKakaoId = getPref("SSAPI_KAKAO_USERID");

        // If already registered
        if (oldPublicKey != null && oldPrivateKey != null && oldKakaoId != null) {
            publicKey = oldPublicKey;
            privateKey = oldPrivateKey;

            playerName = getPref("SSAPI_PLAYER_INFO_NAME");
            SsLogger.d(TAG, "Already registered. Call listener with local data, user_id=" + playerName);
            listener.onSSSApiPlayerRegistered(true, false);
            return;
        }

        // Only makes sure a device id is persisted for later calls; this request body does not
        // include it.
        String deviceId = getPref("SSAPI_DEVICE_ID");
        if (deviceId == null) {
            putPref("SSAPI_DEVICE_ID", UdidProvider.getSSUDID(appContext));
        }

        final String url = String.format("%s/connect/kakao/register/", baseUrl);
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("realm", realm);
        builder.add("user_id", userId);
        builder.add("access_token", accessToken);
        builder.add("client_id", clientId);
        builder.add("sdkver", sdkVer);

        FormBody body = builder.build();

        // Captured so the callback stores the id that was sent, enabling the shortcut on the next
        // call.
        final String kakaoIdFinal = userId;
        ServiceApi.createHttpRequestTask(appContext, url, body, new HttpRequestTask.ResponseHandler() {
            @Override
            public void handleResponse(boolean success, String resultString) {
                boolean isSuccess = false;
                boolean isNew = false;
                JSONObject json = null;

                if (success && resultString != null) {
                    try {
                        // Same parse-then-store rules as playerRegister, plus the connect user id
                        // on success.
                        json = parseKeys(resultString);
                        publicKey = json.optString("public_key");
                        privateKey = json.optString("private_key");
                        playerName = json.optString("name");
                        String realmOnServer = json.optString("realm");
                        if (!realm.equals(realmOnServer)) {
                            Log.e(TAG, "Realm is different [" + realm + "] != [" + realmOnServer + "]");
                        }
                        isNew = json.optBoolean("new");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (json != null) {
                        putPref("SSAPI_PUBLIC_KEY", publicKey);
                        putPref("SSAPI_PRIVATE_KEY", privateKey);
                        putPref("SSAPI_REALM", realm);
                        putPref("SSAPI_PLAYER_INFO_NAME", playerName);
                        putPref("SSAPI_KAKAO_USERID", kakaoIdFinal);
                        isSuccess = true;
                    }
                }
                listener.onSSSApiPlayerRegistered(isSuccess, isNew);
            }
        })
                .execute(this.executor);
    }

    /**
     * Sign-in to the server
     * 
     * @param email
     *            account e-mail address
     * @param password
     *            password
     * @param listener
     *            EventHandler
     */

    public final void playerLogin(String email, String password, final LoginListener listener) {
        final String url = String.format("%s/login/", baseUrl);

        // Same persisted device id as the register calls, created here when login comes first.
        String deviceId = getPref("SSAPI_DEVICE_ID");
        if (deviceId == null) {
            deviceId = UdidProvider.getSSUDID(appContext);
            putPref("SSAPI_DEVICE_ID", deviceId);
        }

        FormBody.Builder builder = new FormBody.Builder();
        builder.add("realm", realm);
        builder.add("email", email);
        builder.add("password", password);
        builder.add("device_id", deviceId);
        FormBody body = builder.build();

        ServiceApi.createHttpRequestTask(appContext, url, body, new HttpRequestTask.ResponseHandler() {
            @Override
            public void handleResponse(boolean success, String resultString) {
                boolean isSuccess = false;
                JSONObject json = null;

                do {
                    if (success && resultString != null) {
                        try {
                            // Unlike registration, login relies on the server's success flag
                            // rather than on both keys being present; a success answer lacking
                            // them stores empty strings through optString.
                            json = new JSONObject(resultString);

                            if (json.optBoolean("success") == true) {
                                publicKey = json.optString("public_key");
                                privateKey = json.optString("private_key");
                                String realmOnServer = json.optString("realm");
                                if (!realm.equals(realmOnServer)) {
                                    Log.e(TAG, "Realm is different [" + realm + "] != [" + realmOnServer + "]");
                                }
                                playerName = json.optString("name");
                                putPref("SSAPI_PUBLIC_KEY", publicKey);
                                putPref("SSAPI_PRIVATE_KEY", privateKey);
                                putPref("SSAPI_REALM", realm);
                                putPref("SSAPI_PLAYER_INFO_NAME", playerName);
                                isSuccess = true;
                            } else {
                                // The message is only logged; the listener receives a bare false
                                // with no reason.
                                String error = json.optString("message");
                                SsLogger.e("SSAPI", error);
                            }
                        } catch (Exception exception) {
                        }
                    }
                } while (false);

                // Unlike registration, login does not report whether the account is new.
                listener.onSSSApiPlayerLoggedin(isSuccess);
            }
        })
                .execute(this.executor);
    }

    public final void playerGetInfo(final GetInfoListener listener) {
        // Uses the publicKey field, not getPublicKey(), so a register or login call must have set
        // it in this process; the key is placed in the query without URL encoding.
        final String url = String.format("%s/get_info?public_key=%s", baseUrl, publicKey);

        ServiceApi.createHttpRequestTask(appContext, url, null, new HttpRequestTask.ResponseHandler() {
            @Override
            public void handleResponse(boolean success, String resultString) {
                boolean syncSuccess = false;
                JsonValue data = null;
                do {
                    if (success == false || resultString == null)
                        break;
                    try {
                        // JsonValue.parse must accept the body and getJSONObject must find an
                        // object; if either throws, data is reset to null, so the listener never
                        // gets data together with false.
                        data = JsonValue.parse(resultString);
                        JSONObject json = data.getJSONObject();
                        // Caches name and email in memory only; preferences keep the name stored
                        // at registration.
                        playerName = json.optString("name");
                        email = json.optString("email");
                        syncSuccess = true;

                    } catch (Exception e) {
                        SsLogger.e(TAG, "", e);
                        data = null;
                    }
                } while (false);
                listener.onSSSApiPlayerGetInfo(syncSuccess, data);
            }
        })
                .execute(this.executor);
    }

    public final void playerGetMeta(String key, final GetMetaListener listener) {
        // key and publicKey go into the query as they are, so key must already be URL-safe, and
        // publicKey must have been set by a register or login call in this process.
        final String url = String.format("%s/get_meta?public_key=%s&key=%s", baseUrl, publicKey, key);

        ServiceApi.createHttpRequestTask(appContext, url, null, new HttpRequestTask.ResponseHandler() {
            @Override
            public void handleResponse(boolean success, String resultString) {
                boolean isSuccess = false;
                JsonValue data = null;
                do {
                    if (success && resultString != null) {
                        try {
                            // Any body JsonValue.parse accepts counts as success, including an
                            // error object from the server.
                            data = JsonValue.parse(resultString);
                            isSuccess = true;
                        } catch (Exception exception) {
                            SsLogger.e(TAG, "", exception);
                        }
                    }
                } while (false);
                listener.onSSSApiPlayerGetMeta(isSuccess, data);
            }
        })
                .execute(this.executor);
    }

    /**
     * Looks up meta by connect user id and client id; no player keys are sent, so this works
     * without registering first.
     */
    public final void playerGetMetaByKakaoId(String kakaoId, String clientId, String key, String _tag, final MetaByConnectIdListener listener) {
        final String url = String.format("%s/connect/kakao/meta/", baseUrl);
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("key", key);
        builder.add("user_id", kakaoId);
        builder.add("client_id", clientId);
        // A blank tag is not sent; on success the callback still returns the server's _tag, or ""
        // when the answer has none.
        if (_tag != null && _tag.trim().length() > 0)
            builder.add("_tag", _tag);
        FormBody body = builder.build();

        final String tagFinal = _tag;

        ServiceApi.createHttpRequestTask(appContext, url, body, new HttpRequestTask.ResponseHandler() {
            @Override
            public void handleResponse(boolean success, String resultString) {
                boolean isSuccess = false;
                JsonValue data = null;
                String tag = "";
                do {
                    if (success && resultString != null) {
                        try {
                            // The body is parsed twice, as a JSONObject to read "_tag" and as a
                            // JsonValue for the caller, so a non-object body fails the first parse
                            // and is reported as failure. Example: sent _tag "slot2", server
                            // echoes it, callback gets "slot2"; server omits it, callback gets "".
                            JSONObject json = new JSONObject(resultString);
                            tag = json.optString("_tag", "");
                            data = JsonValue.parse(resultString);
                            isSuccess = true;
                        } catch (Exception exception) {
                            SsLogger.e(TAG, "", exception);
                        }
                    }
                } while (false);
                // on failure the caller's own tag is handed back
                listener.onSSSApiPlayerGetMetaByConnectId(isSuccess, data, isSuccess ? tag : tagFinal);
            }
        })
                .execute(this.executor);
    }

    public final void playerGetMetaByFacebookId(String facebookId, String clientId, String key, String _tag,
            final MetaByConnectIdListener listener) {
        // Same request and callback rules as playerGetMetaByKakaoId, against the other connect
        // endpoint.
        final String url = String.format("%s/connect/facebook/meta/", baseUrl);
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("key", key);
        builder.add("user_id", facebookId);
        builder.add("client_id", clientId);
        if (_tag != null && _tag.trim().length() > 0)
            builder.add("_tag", _tag);
        FormBody body = builder.build();

        final String tagFinal = _tag;

        ServiceApi.createHttpRequestTask(appContext, url, body, new HttpRequestTask.ResponseHandler() {
            @Override
            public void handleResponse(boolean success, String resultString) {
                boolean isSuccess = false;
                JsonValue data = null;
                String tag = "";
                do {
                    if (success && resultString != null) {
                        try {
                            // As in the other lookup, success needs only a JSON object body, not a
                            // success flag in it.
                            JSONObject json = new JSONObject(resultString);
                            tag = json.optString("_tag", "");
                            data = JsonValue.parse(resultString);
                            isSuccess = true;
                        } catch (Exception exception) {
                            SsLogger.e(TAG, "", exception);
                        }
                    }
                } while (false);
                // on failure the caller's own tag is handed back
                listener.onSSSApiPlayerGetMetaByConnectId(isSuccess, data, isSuccess ? tag : tagFinal);
            }
        })
                .execute(this.executor);
    }

    public final void playerSetMeta(String key, JsonValue value, final SetMetaListener listener) {
        final String url = String.format("%s/set_meta/", baseUrl);
        FormBody.Builder builder = new FormBody.Builder();

        // Building the body inside try lets a failure, such as a null value making getJsonString
        // throw, be reported as false right away on the caller's thread, with no request sent.
        try {
            builder.add("value", value.getJsonString());
            // Reads the privateKey field directly, so a register or login call must have set it in
            // this process.
            builder.add("private_key", privateKey);
            builder.add("key", key);
        } catch (Exception exception) {
            listener.onSSSApiPlayerSetMeta(false);
            return;
        }

        FormBody body = builder.build();

        ServiceApi.createHttpRequestTask(appContext, url, body, new HttpRequestTask.ResponseHandler() {
            @Override
            public void handleResponse(boolean success, String resultString) {
                boolean isSuccess = false;
                try {
                    if (success && resultString != null) {
                        JSONObject json = new JSONObject(resultString);
                        // Only an explicit success true counts; a missing flag, a null body or an
                        // unparseable body all report false.
                        if (json.optBoolean("success", false)) {
                            isSuccess = true;
                        }
                    }
                } catch (Exception exception) {

                }
                listener.onSSSApiPlayerSetMeta(isSuccess);
            }
        })
                .execute(this.executor);
    }

    /**
     * @brief Sets a meta value with an optional tag, result key and operator.
     * 
     * @param key
     *            meta key
     * @param value
     *            JSON value which you want to set.
     * @param _tag
     *            (optional) tag sent with the request and returned in the callback
     * @param getKey
     *            (optional) sent as "getkey" instead of the key
     * @param operator
     *            (optional) operator sent with the request
     * @param listener
     *            eventhandler
     */
    public final void playerSetMetaExtension(String key, JsonValue value, String _tag, String getKey, String operator,
            final SetMetaExtensionListener listener) {
        final String url = String.format("%s/set_meta/", baseUrl);

        FormBody.Builder builder = new FormBody.Builder();

        try {
            builder.add("value", value.getJsonString());
            builder.add("private_key", privateKey);
            // "key" is added before key may be replaced by getKey below, so the request carries
            // the original key while the response is read under the replacement.
            builder.add("key", key);
            if (_tag != null && _tag.trim().length() > 0)
                builder.add("_tag", _tag);
            if (getKey != null && getKey.trim().length() > 0)
                key = getKey;
            if (operator != null && operator.trim().length() > 0)
                builder.add("operator", operator);
            builder.add("getkey", key);
        } catch (Exception exception) {
            // Any build failure reports false with no data and the caller's tag, synchronously and
            // without a request.
            listener.onSSSApiPlayerSetMetaExtension(false, null, _tag);
            return;
        }

        FormBody body = builder.build();

        final String finalKey = key;
        final String tagFinal = _tag;
        ServiceApi.createHttpRequestTask(appContext, url, body, new HttpRequestTask.ResponseHandler() {
            @Override
            public void handleResponse(boolean success, String resultString) {
                boolean isSuccess = false;
                JsonValue data = null;
                String tag = "";
                do {
                    if (success && resultString != null) {
                        try {
                            JSONObject json = new JSONObject(resultString);
                            if (json.optBoolean("success", false)) {
                                tag = json.optString("_tag", "");
                                // json.get throws when the answer lacks that field, which lands in
                                // the catch and reports failure even though the server said
                                // success.
                                Object value = json.get(finalKey);
                                // A string value is wrapped with JsonValue.valueOf so it stays a
                                // string; numbers, objects and arrays are re-parsed from their
                                // JSON text.
                                data = value instanceof String ? JsonValue.valueOf((String) value) : JsonValue.parse(value.toString());
                                isSuccess = true;
                            }
                        } catch (Exception exception) {
                            SsLogger.e(TAG, "", exception);
                        }
                    }
                } while (false);
                // on failure the caller's own tag is handed back
                listener.onSSSApiPlayerSetMetaExtension(isSuccess, data, isSuccess ? tag : tagFinal);
            }
        })
                .execute(this.executor);
    }

    public final void playerClearMeta(String key, String tag, final ClearMetaListener listener) {
        final String url = String.format("%s/clear_meta/", baseUrl);
        FormBody.Builder builder = new FormBody.Builder();

        // Reads privateKey from the field, like the other meta write calls.
        builder.add("private_key", privateKey);
        builder.add("key", key);
        if (tag != null && tag.trim().length() > 0)
            builder.add("_tag", tag);
        FormBody body = builder.build();
        final String tagFinal = tag;
        ServiceApi.createHttpRequestTask(appContext, url, body, new HttpRequestTask.ResponseHandler() {
            @Override
            public void handleResponse(boolean success, String resultString) {
                // Reports only the transport result without reading the body, and always hands
                // back the caller's own tag.
                listener.onSSSApiPlayerClearMeta(success, tagFinal);
            }
        })
                .execute(this.executor);
    }

    public final void playerSetInfo(String name, String email, String password, String old_password, final SetInfoListener listener) {
        final String url = String.format("%s/set_info/", baseUrl);
        FormBody.Builder builder = new FormBody.Builder();

        builder.add("private_key", privateKey);
        // Only non-null fields are sent, so a caller changes just what it passes; an empty string
        // is still sent.
        if (name != null)
            builder.add("name", name);
        if (email != null)
            builder.add("email", email);
        if (password != null)
            builder.add("password", password);
        if (old_password != null)
            builder.add("old_password", old_password);

        FormBody body = builder.build();

        ServiceApi.createHttpRequestTask(appContext, url, body, new HttpRequestTask.ResponseHandler() {
            @Override
            public void handleResponse(boolean success, String resultString) {
                boolean isSuccess = false;
                do {
                    if (success && resultString != null) {
                        try {
                            JSONObject json = new JSONObject(resultString);
                            if (json.optBoolean("success", false)) {
                                // On success the cached name and email follow what was sent; the
                                // name stored in preferences is left unchanged.
                                if (name != null)
                                    playerName = name;
                                if (email != null)
                                    SsApiPlayer.this.email = email;
                                listener.onSSSApiPlayerSetInfo(true, null);
                                // Returning here skips the generic failure call below, so the
                                // listener runs exactly once.
                                return;
                            } else if (json.isNull("message") == false) {
                                listener.onSSSApiPlayerSetInfo(false, json.getString("message"));
                                return;
                            }
                        } catch (Exception exception) {

                        }
                    }
                } while (false);
                listener.onSSSApiPlayerSetInfo(false, "error");
            }
        })
                .execute(this.executor);
    }

    /**
     * Unregister player.
     */
    public final void playerUnRegister(final UnRegisterListener listener) {

        final String url = String.format("%s/unregister/", baseUrl);

        // Same persisted device id as the register and login calls.
        String deviceId = getPref("SSAPI_DEVICE_ID");
        if (deviceId == null) {
            deviceId = UdidProvider.getSSUDID(appContext);
            putPref("SSAPI_DEVICE_ID", deviceId);
        }

        FormBody.Builder builder = new FormBody.Builder();
        // privateKey comes from the field, so a register or login call in this process must come
        // first.
        builder.add("private_key", privateKey);
        builder.add("device_id", deviceId);
        FormBody body = builder.build();

        ServiceApi.createHttpRequestTask(appContext, url, body, new HttpRequestTask.ResponseHandler() {
            @Override
            public void handleResponse(boolean success, String resultString) {
                boolean resultSuccess = false;

                // Only the transport flag is checked; the body is not read. SSAPI_DEVICE_ID stays,
                // so a later registration reuses it.
                if (success) {
                    resultSuccess = true;
                    // Writing null through putPref removes each key, which makes the next
                    // playerRegister contact the server instead of taking its shortcut.
                    putPref("SSAPI_PUBLIC_KEY", null);
                    putPref("SSAPI_PRIVATE_KEY", null);
                    putPref("SSAPI_REALM", null);
                    putPref("SSAPI_PLAYER_INFO_NAME", null);
                    // The getters prefer these fields over preferences, so they are cleared too.
                    publicKey = null;
                    privateKey = null;
                    playerName = null;
                }

                listener.onSSSApiPlayerUnRegistered(resultSuccess);
            }
        })
                .execute(this.executor);
    }

    /**
     * logout from the server.
     */
    public final synchronized void playerLogout() {
        // Purely local: no request is sent. Removing the keys and connect ids makes the next
        // register call go to the server, while SSAPI_DEVICE_ID is kept so the same device id is
        // sent again.
        removePref("SSAPI_PUBLIC_KEY");
        removePref("SSAPI_PRIVATE_KEY");
        removePref("SSAPI_REALM");
        removePref("SSAPI_PLAYER_INFO_NAME");
        removePref("SSAPI_KAKAO_USERID");
        removePref("SSAPI_FACEBOOK_USERID");

        // The getters and request methods prefer these fields, so without clearing them the old
        // keys would stay in use until the process ends.
        publicKey = null;
        privateKey = null;
        playerName = null;
        email = null; // this means, email won't be set next login;
    }
}
