/*
 * Stand-in for Firebase Cloud Messaging, whose service can't be reached here: the registration
 * token is made once on the device and kept in its preferences until unregister or delete.
 */
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;
import java.util.Base64;

public final class FirebaseMessaging {
    private static final String PREFS = "firebase_messaging_stand_in";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Context context;

    private FirebaseMessaging(Context context) {
        this.context = context;
    }

    public static FirebaseMessaging getInstance() {
        return new FirebaseMessaging(FirebaseApp.getInstance().getApplicationContext());
    }

    public void setAutoInitEnabled(boolean enabled) {
        prefs(context).edit().putBoolean("auto_init", enabled).apply();
    }

    public Task<String> getToken() {
        synchronized (FirebaseMessaging.class) {
            String token = prefs(context).getString("token", "");
            if (token.isEmpty()) {
                byte[] bytes = new byte[120];
                RANDOM.nextBytes(bytes);
                token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
                prefs(context).edit().putString("token", token).commit();
            }
            return Tasks.forResult(token);
        }
    }

    public Task<Void> unregister() {
        forgetToken(context);
        return Tasks.forResult(null);
    }

    /** Drops the kept token; FirebaseInstallations.delete calls it too. */
    public static void forgetToken(Context context) {
        prefs(context).edit().remove("token").commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
