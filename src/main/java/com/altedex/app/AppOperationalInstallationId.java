package com.altedex.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The installation id sent to the push-installation and preference endpoints: one random UUID per
 * install, kept where AppPushRegistrationManager checks it (INSTALLATION_ID_KEY).
 */
final class AppOperationalInstallationId {
    private static final Object LOCK = new Object();

    private AppOperationalInstallationId() {
    }

    /**
     * A missing or malformed stored value is replaced by a new UUID, committed before it is
     * returned so that later reads see the same id.
     */
    static String forApi(Context context) {
        SharedPreferences preferences = context.getApplicationContext()
                .getSharedPreferences(AppPushRegistrationManager.PREFS, Context.MODE_PRIVATE);
        synchronized (LOCK) {
            String stored = preferences.getString(AppPushRegistrationManager.INSTALLATION_ID_KEY, "");
            if (stored != null && stored.matches(
                    "(?i)[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")) {
                return stored;
            }
            String next = UUID.randomUUID().toString();
            preferences.edit().putString(AppPushRegistrationManager.INSTALLATION_ID_KEY, next).commit();
            return next;
        }
    }
}
