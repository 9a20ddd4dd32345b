// Stand-in for the Facebook sign-in client: holds no session until signed in, and every sign-in is cancelled.
package com.ssbooks.share.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class FacebookClient {
    private String accessToken;

    public FacebookClient(String appId) {
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String token) {
        accessToken = token;
    }

    public boolean isSessionValid() {
        return accessToken != null;
    }

    public void authorize(Activity activity, String[] permissions, DialogListener listener) {
        // In this stub every sign-in is cancelled at once; the real client opens the Facebook
        // sign-in dialog.
        listener.onCancel();
    }

    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
    }

    public interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError error);

        void onError(DialogError error);

        void onCancel();
    }
}
