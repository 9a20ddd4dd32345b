// Stand-in for the Facebook sharing helper's session store: keeps the access token in preferences.
package com.ssbooks.share;

import android.content.Context;
import android.content.SharedPreferences;

import com.ssbooks.share.facebook.FacebookClient;

public class SessionStore {
    private static final String PREFS = "facebook-session";
    private static final String KEY_TOKEN = "access_token";

    public static boolean save(FacebookClient session, Context context) {
        return prefs(context).edit().putString(KEY_TOKEN, session.getAccessToken()).commit();
    }

    public static boolean restore(FacebookClient session, Context context) {
        session.setAccessToken(prefs(context).getString(KEY_TOKEN, null));
        return session.isSessionValid();
    }

    public static void clear(Context context) {
        prefs(context).edit().clear().commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
