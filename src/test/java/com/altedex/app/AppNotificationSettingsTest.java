/*
 * Checks how AppNotificationSettings combines the POST_NOTIFICATIONS grant, the app's notification
 * switch and a stored asked-before flag into a PermissionState, and that isGranted agrees with
 * that state. Each test works on the Robolectric application: it changes permission grants, the
 * NotificationManager shadow or shared preferences, then reads both methods again.
 */
package com.altedex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;

import com.altedex.app.AppNotificationSettings.PermissionState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppNotificationSettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void missingGrantReadsNotRequestedUntilAskedThenDenied() {
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertEquals(PermissionState.NOT_REQUESTED, AppNotificationSettings.permissionState(app));
        assertFalse(AppNotificationSettings.isGranted(app));

        // Writing the asked-before flag into the push registration preferences turns the same
        // missing grant from NOT_REQUESTED into DENIED; commit stores it before the next read.
        app.getSharedPreferences(AppPushRegistrationManager.PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean(AppPushRegistrationManager.PERMISSION_REQUESTED_KEY, true).commit();
        assertEquals(PermissionState.DENIED, AppNotificationSettings.permissionState(app));
        assertFalse(AppNotificationSettings.isGranted(app));
    }

    @Test
    public void grantCountsOnlyWhileNotificationsAreSwitchedOn() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertEquals(PermissionState.GRANTED, AppNotificationSettings.permissionState(app));
        assertTrue(AppNotificationSettings.isGranted(app));

        // The permission is still granted here, yet switching notifications off makes the state
        // DENIED, so the grant alone is not enough.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertEquals(PermissionState.DENIED, AppNotificationSettings.permissionState(app));
        assertFalse(AppNotificationSettings.isGranted(app));
    }

    @Test
    public void unreadableStateIsUnknownAndNotGranted() {
        // A null context yields UNKNOWN, and isGranted counts that as not granted.
        assertEquals(PermissionState.UNKNOWN, AppNotificationSettings.permissionState(null));
        assertFalse(AppNotificationSettings.isGranted(null));
    }
}
