/*
 * Follows notification permission from denial to grant and checks what the app's push registration
 * reports to the server at each step. Before sign-in the manager reports PERMISSION_REQUIRED. The
 * startup prompt is denied through the activity's permission callback, which must reach the server
 * and show as blocked in the inbox settings. Granting the permission and resuming the activity
 * must register the installation under the signed-in user with the Firebase messaging token.
 */
package com.altedex.app;

import static com.altedex.app.OperationMessagesTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import com.altedex.app.AppPushRegistrationManager.PushStatus;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {
    @After
    public void close() {
        AppHost.closeAll();
    }

    @Test
    public void aDeniedPermissionIsReportedAndAllowingItRegistersTheInstallation() throws Exception {
        AppHost.start();
        ActivityController<MainActivity> controller = AppHost.launch(null);
        MainActivity activity = controller.get();
        AppPushRegistrationManager push = AppPushRegistrationManager.get(activity);
        // This status is read before sign-in completes.
        assertEquals(PushStatus.PERMISSION_REQUIRED, push.status());
        assertTrue(AppHost.settle(10_000, AppIdentityClient::isSignedIn));

        // After the splash the startup prompt asks for notifications, and the user denies them.
        assertTrue(AppHost.settle(10_000, () -> shadowOf(activity).getLastRequestedPermission() != null));
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // The startup request may name other permissions as well; it must include notifications.
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.POST_NOTIFICATIONS));
        // Every requested permission is denied, not only notifications.
        int[] denied = new int[asked.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied);
        // The installation id is taken once and used for every server lookup below.
        String installation = push.installationIdForApi();
        assertTrue(AppHost.settle(10_000, () -> "permission_required".equals(stored(installation).optString("status"))));
        activity.showMessages();
        activity.getWindow().getDecorView().findViewWithTag("messages_inbox_settings").performClick();
        assertTrue(texts(activity).containsAll(List.of("Blocked", "Open settings")));

        // The user allows notifications in Android's settings and comes back.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // A pause and resume is how the app notices a permission granted outside it.
        controller.pause().resume();
        assertTrue(AppHost.settle(10_000, () -> push.status() == PushStatus.REGISTERED));
        JSONObject registered = stored(installation);
        assertEquals("active", registered.getString("status"));
        assertEquals("granted", registered.getString("systemNotificationPermission"));
        assertEquals(AppIdentityClient.userId(), registered.getString("userId"));
        // The fid on the server must be the token that FirebaseMessaging hands out in this test.
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), registered.getString("fid"));
    }

    private static JSONObject stored(String installation) {
        try {
            return AppHost.control("GET", "/__standin/push-installations/" + installation);
        } catch (Exception notYet) {
            // A record not yet created reads as an empty object, so the wait above keeps polling.
            return new JSONObject();
        }
    }
}
