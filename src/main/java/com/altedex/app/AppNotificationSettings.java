package com.altedex.app;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/** Reads whether this app may post notifications. */
final class AppNotificationSettings {
    enum PermissionState { GRANTED, NOT_REQUESTED, DENIED, UNKNOWN }

    private AppNotificationSettings() {
    }

    static boolean isGranted(Context context) {
        return permissionState(context) == PermissionState.GRANTED;
    }

    /**
     * On API 33+ a missing POST_NOTIFICATIONS grant reads as DENIED once the app has asked for it
     * (PERMISSION_REQUESTED_KEY), else NOT_REQUESTED. Notifications switched off in the system
     * settings read as DENIED. UNKNOWN when the state cannot be read.
     */
    static PermissionState permissionState(Context context) {
        if (context == null) return PermissionState.UNKNOWN;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                boolean requested = context
                        .getSharedPreferences(AppPushRegistrationManager.PREFS, Context.MODE_PRIVATE)
                        .getBoolean(AppPushRegistrationManager.PERMISSION_REQUESTED_KEY, false);
                return requested ? PermissionState.DENIED : PermissionState.NOT_REQUESTED;
            }
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            if (manager == null) return PermissionState.UNKNOWN;
            return manager.areNotificationsEnabled()
                    ? PermissionState.GRANTED
                    : PermissionState.DENIED;
        } catch (RuntimeException ignored) {
            return PermissionState.UNKNOWN;
        }
    }
}
