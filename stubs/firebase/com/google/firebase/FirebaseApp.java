/*
 * Stand-in for Firebase, whose push service can't be reached here: the default app, holding the
 * options and the application context that messaging keeps its token in.
 */
package com.google.firebase;

import android.content.Context;

public final class FirebaseApp {
    private static FirebaseApp defaultApp;

    private final Context context;
    private final FirebaseOptions options;

    private FirebaseApp(Context context, FirebaseOptions options) {
        this.context = context;
        this.options = options;
    }

    public static synchronized FirebaseApp getInstance() {
        if (defaultApp == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process.");
        }
        return defaultApp;
    }

    public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options) {
        if (defaultApp != null) throw new IllegalStateException("FirebaseApp [DEFAULT] already exists!");
        defaultApp = new FirebaseApp(context.getApplicationContext(), options);
        return defaultApp;
    }

    public FirebaseOptions getOptions() { return options; }

    public Context getApplicationContext() { return context; }
}
