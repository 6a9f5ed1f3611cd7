/*
 * Adapts asynchronous Firebase tasks to the callback interface, for fetching an FCM registration
 * token, deleting the Firebase Installation and unregistering messaging. Each operation returns at
 * once if the callback is null. Otherwise it starts the task, and its listener runs on the
 * supplied executor and reports either a result or a non-null error. A RuntimeException thrown
 * while starting the task is passed to the callback instead of being rethrown. The configuration
 * check delegates to the shared Firebase setup.
 */
package com.altedex.app;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.concurrent.Executor;

final class FirebaseAppFidProvider implements AppFirebaseFidProvider {
    private static final String PUSH_LOG_TAG = "PornuvoPush";

    /**
     * Executor on which each task listener, and so each callback, runs.
     */
    private final Executor callbackExecutor;

    FirebaseAppFidProvider(Executor callbackExecutor) {
        this.callbackExecutor = callbackExecutor;
    }

    @Override
    public boolean isConfigured(Context context) {
        // The check also performs initialization, so calling it has side effects on Firebase
        // setup.
        return AppFirebaseConfiguration.initialize(context);
    }

    @Override
    public void registerAndGetFid(Callback<String> callback) {
        if (callback == null) return;
        try {
            FirebaseMessaging messaging = FirebaseMessaging.getInstance();
            // Turns off automatic token generation, so a token is produced only through the
            // explicit getToken request below.
            messaging.setAutoInitEnabled(false);
            Log.i(PUSH_LOG_TAG,
                    "Requesting FCM registration token directly");
            messaging.getToken().addOnCompleteListener(callbackExecutor, task -> {
                if (task.isSuccessful()) {
                    Log.i(PUSH_LOG_TAG,
                            "FCM token received");
                    // On success the token is passed as the result with a null error.
                    callback.onComplete(task.getResult(), null);
                } else {
                    Exception error = failure(task,
                            "FCM registration token is unavailable.");
                    Log.e(PUSH_LOG_TAG,
                            "FCM token request failed: "
                                    + error.getClass().getSimpleName()
                                    + ": "
                                    + error.getMessage());
                    callback.onComplete(null, error);
                }
            });
        } catch (RuntimeException error) {
            callback.onComplete(null, error);
        }
    }

    @Override
    public void deleteInstallation(Callback<Void> callback) {
        if (callback == null) return;
        try {
            // Uses the default FirebaseApp, which must already be initialized or getInstance
            // throws.
            FirebaseInstallations.getInstance(FirebaseApp.getInstance())
                    .delete()
                    .addOnCompleteListener(callbackExecutor, task -> {
                        if (task.isSuccessful()) {
                            callback.onComplete(null, null);
                        } else {
                            callback.onComplete(null, failure(task,
                                    "Firebase Installation ID refresh failed."));
                        }
                    });
        } catch (RuntimeException error) {
            callback.onComplete(null, error);
        }
    }

    @Override
    public void unregisterMessaging(Callback<Void> callback) {
        if (callback == null) return;
        try {
            FirebaseMessaging.getInstance().unregister().addOnCompleteListener(
                    callbackExecutor,
                    task -> {
                        if (task.isSuccessful()) callback.onComplete(null, null);
                        else callback.onComplete(null, failure(task,
                                "Firebase messaging unregistration failed."));
                    });
        } catch (RuntimeException error) {
            callback.onComplete(null, error);
        }
    }

    /**
     * Returns the task's own exception when there is one, otherwise a new IllegalStateException
     * with the given message, so failure callbacks never receive a null error.
     */
    private static Exception failure(Task<?> task, String message) {
        Exception exception = task.getException();
        return exception == null ? new IllegalStateException(message) : exception;
    }
}
