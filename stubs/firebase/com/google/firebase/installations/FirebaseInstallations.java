/*
 * Stand-in for Firebase Installations, whose service can't be reached here: deleting the
 * installation drops the messaging token kept on the device, so the next request makes a new one.
 */
package com.google.firebase.installations;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

public final class FirebaseInstallations {
    private final FirebaseApp app;

    private FirebaseInstallations(FirebaseApp app) {
        this.app = app;
    }

    public static FirebaseInstallations getInstance(FirebaseApp app) {
        return new FirebaseInstallations(app);
    }

    public Task<Void> delete() {
        FirebaseMessaging.forgetToken(app.getApplicationContext());
        return Tasks.forResult(null);
    }
}
