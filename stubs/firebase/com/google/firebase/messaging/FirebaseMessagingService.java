/*
 * Stand-in for Firebase Cloud Messaging's service, whose push service can't be reached here: the
 * host (a test, the start) hands a message to onMessageReceived as FCM would.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {
    }

    public void onRegistered(String fid) {
    }

    public void onUnregistered(String fid) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
