/*
 * Keeps a process-wide cache of coupons keyed by KEY_PREFIX plus the normalized coupon number, and
 * stores each coupon as JSON text run through the encryptor. The key comes from
 * UdidProvider.getSSUDID. Coupons are kept in private preferences and, when initialize got a user
 * ID, also as one file per coupon in a per-user directory on shared external storage. initialize
 * must run first because it is the only place prefs is assigned. Every public entry point then
 * calls syncCoupons, which rebuilds the cache from both stores and copies coupons found only in
 * preferences out to files. The remaining methods build request configs from intents and launch
 * the coupon activity or dialog.
 */
package kr.co.sysavan.sscoupon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kr.co.sysavan.sspatcher.AppContext;
import kr.co.sysavan.sspatcher.SsFileHelper;
import kr.co.sysavan.sspatcher.SsLogger;
import kr.co.sysavan.sspatcher.TextEncryptor;
import kr.co.sysavan.sspatcher.UdidProvider;

import org.json.JSONException;
import org.json.JSONObject;

public final class CouponManager {

    public static boolean DEBUG;

    private static final String LOG_TAG = "sscoupon";

    private static final String PREFS_NAME = "sscoupondb";
    private static final String KEY_PREFIX = "sscpn1_";

    private static final String EXTERNAL_DIR = "sysavan/.sscoupon";

    static AppContext prefsProvider = AppContext.sharedInstance();
    private static SharedPreferences prefs = null;
    private static File externalDir = null;
    /**
     * Cache of coupons keyed by KEY_PREFIX plus the normalized number; it is cleared and rebuilt
     * whenever syncCoupons actually reloads.
     */
    private static final ConcurrentHashMap<String, Coupon> couponMap = new ConcurrentHashMap<String, CouponManager.Coupon>();
    /**
     * Read by CouponRequestConfig.toQueryString as the app_id when a config does not set one.
     */
    static String appId = null;

    /**
     * Null until initialize runs; while it is null, encrypt and decrypt return their input
     * unchanged.
     */
    private static String encryptionKey = null;

    /**
     * Starts true so the first syncCoupons call always loads; a load clears it as soon as it
     * begins.
     */
    private static boolean dirty = true;
    /**
     * Set by initialize when a user ID gives an external directory, so the next sync reloads even
     * if dirty is false; cleared once that sync reaches external storage.
     */
    private static boolean useExternalStorage = false;
    private static TextEncryptor encryptor;
    static {
        encryptor = new TextEncryptor();
    }

    /**
     * Immutable coupon record; toString yields the JSON that is stored, and the JSONObject
     * constructor reads the same three keys back.
     */
    public static final class Coupon {
        public final String couponNumber;
        public final String itemID;
        public final long addedTime;

        private final String couponCodeKey = "coupon_code";
        private final String itemIdKey = "item_id";
        private final String addedTimeKey = "addedtime";

        public Coupon(String couponNumber, String itemID, long addTime) {
            // Stored normalized, so "ab-12 cd" becomes "AB12CD" and a null number becomes an empty
            // string.
            this.couponNumber = CouponManager.normalizeCouponNumber(couponNumber);
            this.itemID = itemID;
            this.addedTime = addTime;
        }

        /**
         * Throws JSONException when a key is missing or cannot be converted; syncCoupons catches
         * that and skips the entry.
         */
        public Coupon(JSONObject json) throws JSONException {
            this.couponNumber = CouponManager.normalizeCouponNumber(json.getString(couponCodeKey));
            this.itemID = json.getString(itemIdKey);
            this.addedTime = json.getLong(addedTimeKey);
        }

        @Override
        public final String toString() {
            JSONObject json = new JSONObject();
            try {
                json.put(couponCodeKey, CouponManager.normalizeCouponNumber(this.couponNumber));
                json.put(itemIdKey, this.itemID);
                json.put(addedTimeKey, this.addedTime);
            } catch (JSONException ignored) {
            }
            return json.toString();
        }
    }

    /**
     * Syncs first so the cache is loaded before the new entry is added, then writes the same
     * encrypted text under the same key to preferences and, if possible, to a file named by that
     * key. A coupon with the same normalized number replaces the earlier one. A failed file write
     * is only logged and leaves the preference copy in place.
     */
    static synchronized void saveCoupon(Coupon cp) {
        syncCoupons();

        if (cp != null) {
            String key = KEY_PREFIX + normalizeCouponNumber(cp.couponNumber);
            couponMap.put(key, cp);
            String text = encrypt(cp.toString());
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key, text);
            // commit writes synchronously, so the preference copy exists before the file write is
            // tried.
            editor.commit();

            if (externalDir != null && SsFileHelper.checkSharedExternalStorageAvailable()) {
                if (! externalDir.exists()) {
                    externalDir.mkdirs();
                }
                try {
                    File f = new File(externalDir, key);
                    SsFileHelper.writeTextToFile(f, text);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "", e);
                }
            }
        }
    }

    /**
     * Strips all whitespace and hyphens, then upper-cases with a fixed locale so the result does
     * not depend on the device language; " ab-12 cd" and "AB12CD" both map to the key
     * sscpn1_AB12CD.
     */
    private static String normalizeCouponNumber(String coupon) {
        if (coupon == null) return "";
        return coupon.replaceAll("\\s", "").replace("-", "").toUpperCase(Locale.US);
    }

    /**
     * On failure the error is logged and the input text is returned unchanged.
     */
    private static String encrypt(String text) {
        if (CouponManager.encryptionKey != null) {
            try {
                text = encryptor.encryptText(CouponManager.encryptionKey, text);
            } catch (Exception e) {
                Log.e(LOG_TAG, "", e);
            }
        }
        return text;
    }

    /**
     * On failure the input comes back unchanged, so the JSON parse that follows decides whether
     * the entry is usable.
     */
    private static String decrypt(String text) {
        if (CouponManager.encryptionKey != null) {
            try {
                text = encryptor.decryptText(CouponManager.encryptionKey, text);
            } catch (Exception e) {
                Log.e(LOG_TAG, "", e);
            }
        }
        return text;
    }

    /**
     * Normalizes the argument the same way saving does, so formatting differences do not matter;
     * gives null when no cached coupon has that normalized number.
     */
    public static synchronized Coupon getCoupon(String coupon) {
        syncCoupons();

        String key = KEY_PREFIX + normalizeCouponNumber(coupon);
        return couponMap.get(key);
    }

    /**
     * Returns a config only for a data URI whose act parameter equals "coupon", ignoring case, for
     * example ?act=COUPON&coupon_code=ab12. Every query parameter, act included, is copied in,
     * then url is reset to the default, so a url parameter in the link is discarded. Any other
     * intent gives null.
     */
    public static CouponRequestConfig getCouponRequestConfigFromIntent(Intent intent) {
        syncCoupons();
        if (intent != null) {
            Uri data = intent.getData();
            if (data != null) {
                String act = data.getQueryParameter("act");
                if (act != null && "coupon".equalsIgnoreCase(act)) {
                    CouponRequestConfig config = new CouponRequestConfig();
                    config.put(data);
                    config.setUrl(CouponRequestConfig.DEFAULT_URL);
                    return config;
                }
            }
        }
        return null;
    }

    /**
     * Returns a new list, so later changes to the cache do not affect it; the order follows the
     * hash map and is unspecified.
     */
    public static synchronized List<Coupon> getCoupons() {
        syncCoupons();

        return new ArrayList<Coupon>(couponMap.values());
    }

    /**
     * Re-enters the class lock through getCoupon, which applies the same normalization.
     */
    public static synchronized boolean hasCoupon(String couponNumber) {
        return getCoupon(couponNumber) != null;
    }

    /**
     * A null userId leaves external storage off, so coupons then live in preferences only;
     * otherwise the path merges EXTERNAL_DIR with the user ID, giving each user a separate folder.
     * The encryption key is set before the sync so stored text can be decrypted.
     */
    public static void initialize(Context ctx, String appId, String userId) {
        AppContext.initialize(ctx);

        prefs = prefsProvider.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (userId != null) {
            String rel = SsFileHelper.safeMergePath(EXTERNAL_DIR, userId);
            externalDir = SsFileHelper.getSharedExternalFile(rel);
            useExternalStorage = true;
        }
        CouponManager.appId = appId;
        CouponManager.encryptionKey = UdidProvider.getSSUDID(ctx);
        syncCoupons();
    }

    /**
     * The config travels as a JSON string extra, so only its map entries reach the activity and
     * its listener fields do not; config must not be null.
     */
    public static void startSSCouponActivity(Activity activity, int requestCode, CouponRequestConfig config) {
        syncCoupons();

        Intent intent = new Intent(activity, SSCouponActivity.class);
        intent.putExtra("config", config.toJSONString());
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * The dialog is already showing when it is returned.
     */
    public static CouponDialog startSSCouponDialog(Context context, CouponRequestConfig config) {
        syncCoupons();

        CouponDialog dialog = new CouponDialog(context, config);
        dialog.show();
        return dialog;
    }

    /**
     * Reloads only when dirty is set, or when external storage is flagged and currently available;
     * otherwise the cache is left as it is.
     */
    public static void syncCoupons() {
        boolean localDirty = CouponManager.dirty
                || (CouponManager.useExternalStorage && SsFileHelper.checkSharedExternalStorageAvailable());
        if (localDirty == false) return;

        // Cleared before loading so a nested call made while this load runs does not start another
        // reload.
        CouponManager.dirty = false;

        CouponManager.couponMap.clear();

        Map<String, Coupon> sharedPrefsMap = new HashMap<String, CouponManager.Coupon>();

        // The key names are copied into a set first, and each value is then read back by key.
        HashSet<String> keys = new HashSet<String>(prefs.getAll().keySet());
        for (String key : keys) {
            if (key.startsWith(KEY_PREFIX)) {
                String text = prefs.getString(key, null);
                if (text != null) {
                    try {
                        text = decrypt(text);
                        Coupon couponObj = new Coupon(new JSONObject(text));
                        if ((! TextUtils.isEmpty(couponObj.itemID))
                                && (! TextUtils.isEmpty(couponObj.couponNumber))) {
                            // The key is rebuilt from the stored number, so an entry saved under a
                            // differently formatted key still lands under its normalized key.
                            key = KEY_PREFIX + normalizeCouponNumber(couponObj.couponNumber);
                            couponMap.put(key, couponObj);
                            // By the end of the file pass, sharedPrefsMap holds only the coupons
                            // that no file provided.
                            sharedPrefsMap.put(key, couponObj);
                        }
                    } catch (Exception e) {
                        SsLogger.e(LOG_TAG, "", e);
                    }
                }
            }
        }

        if (externalDir != null && SsFileHelper.checkSharedExternalStorageAvailable()) {
            // Cleared together with dirty before the loop, so the saveCoupon calls below find
            // nothing to reload when they call syncCoupons.
            CouponManager.useExternalStorage  = false;
            File[] files = externalDir.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (f.canRead() && f.isFile()) {
                        try {
                            // Files of 1 MiB (1024 * 1024 bytes) or more are skipped without being
                            // read.
                            if (f.length() < 1024 * 1024) {
                                String text = SsFileHelper.readTextFromFile(f);
                                text = decrypt(text);
                                Coupon couponObj = new Coupon(new JSONObject(text));
                                if ((! TextUtils.isEmpty(couponObj.itemID))
                                        && (! TextUtils.isEmpty(couponObj.couponNumber))) {
                                    String key = KEY_PREFIX + normalizeCouponNumber(couponObj.couponNumber);
                                    // Preferences take precedence: a file copy only fills a key
                                    // that preferences did not provide.
                                    if (couponMap.containsKey(key) == false) {
                                        couponMap.put(key, couponObj);
                                    }
                                    // This coupon already has a file, so it is not written out
                                    // below.
                                    sharedPrefsMap.remove(key);
                                }
                            }
                        } catch (Exception e) {
                            SsLogger.e(LOG_TAG, "", e);
                        }
                    }
                }
            }

            // Coupons found only in preferences are written out to external storage as well
            for (Coupon cp : sharedPrefsMap.values()) {
                // saveCoupon also rewrites the preference entry with freshly encrypted text; this
                // only runs in a sync that reached external storage.
                saveCoupon(cp);
            }
        }
    }

}
