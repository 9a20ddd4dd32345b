// Stand-in for Firebase's FirebaseInstanceId: a token made once per install and kept in preferences.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized Task<InstanceIdResult> getInstanceId() {
        Context context = FirebaseApp.getInstance().getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences("firebase_instance_id", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            // In this stub the token is a random UUID made on the device; the real token is issued
            // by the Firebase servers.
            token = UUID.randomUUID().toString();
            prefs.edit().putString("token", token).commit();
        }
        return new Task<>(new InstanceIdResult(token));
    }
}
