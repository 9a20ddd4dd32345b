// Stand-in for the Facebook sharing helper's session events: passes sign-in results to the added listeners.
package com.ssbooks.share;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SessionEvents {
    private static final List<AuthListener> authListeners = new CopyOnWriteArrayList<>();
    private static final List<LogoutListener> logoutListeners = new CopyOnWriteArrayList<>();

    public static void addAuthListener(AuthListener listener) {
        authListeners.add(listener);
    }

    public static void addLogoutListener(LogoutListener listener) {
        logoutListeners.add(listener);
    }

    public static void onLoginSuccess() {
        for (AuthListener listener : authListeners) {
            listener.onAuthSucceed();
        }
    }

    public static void onLoginError(String error) {
        for (AuthListener listener : authListeners) {
            listener.onAuthFail(error);
        }
    }

    public interface AuthListener {
        void onAuthSucceed();

        void onAuthFail(String error);
    }

    public interface LogoutListener {
        void onLogoutBegin();

        void onLogoutFinish();
    }
}
