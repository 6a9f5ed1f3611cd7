/*
 * Abstraction over Firebase installation and messaging operations. Each asynchronous call reports
 * back through Callback, which carries a result and an error.
 */
package com.altedex.app;

import android.content.Context;

interface AppFirebaseFidProvider {
    interface Callback<T> {
        void onComplete(T result, Exception error);
    }

    boolean isConfigured(Context context);

    void deleteInstallation(Callback<Void> callback);

    void unregisterMessaging(Callback<Void> callback);

    void registerAndGetFid(Callback<String> callback);
}
