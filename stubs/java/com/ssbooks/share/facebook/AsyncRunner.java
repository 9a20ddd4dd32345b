// Stand-in for the Facebook Graph request runner: there is no Graph service, so each request answers an error on a background thread.
package com.ssbooks.share.facebook;

import android.os.Bundle;

import com.ssbooks.share.BaseRequestListener;

public class AsyncRunner {
    public AsyncRunner(FacebookClient session) {
    }

    public void request(final String graphPath, Bundle parameters, String httpMethod, final BaseRequestListener listener, final Object state) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // In this stub every Graph request gets this error on a new thread, and no network
                // call is made, unlike the real runner.
                listener.onComplete("{\"error\":{\"type\":\"OAuthException\",\"message\":\"No Graph service for " + graphPath + "\"}}", state);
            }
        }).start();
    }
}
