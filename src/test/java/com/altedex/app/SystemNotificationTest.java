/*
 * Checks how pushed operation messages become system notifications: the service posts each
 * message's data to a channel chosen by category, tapping the notification opens the message in
 * the activity, and dismissing it is counted once on the server. Messages are queued on the server
 * with the shared helpers from OperationMessagesTest. push copies the queued FCM data into the
 * service as an incoming message and returns the single notification posted.
 */
package com.altedex.app;

import static com.altedex.app.OperationMessagesTest.queue;
import static com.altedex.app.OperationMessagesTest.stored;
import static com.altedex.app.OperationMessagesTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SystemNotificationTest {
    @After
    public void close() {
        AppHost.closeAll();
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    @Test
    public void aPushedMessageIsPostedItsTapOpensItAndADismissCountsOnce() throws Exception {
        AppHost.start();
        // The permission is granted before launch so the installation can register without a
        // prompt.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ActivityController<MainActivity> controller = AppHost.launch(null);
        assertTrue(AppHost.settle(10_000, AppIdentityClient::isSignedIn));
        assertTrue(AppHost.settle(10_000, () -> AppPushRegistrationManager.get(app).status()
                == AppPushRegistrationManager.PushStatus.REGISTERED));

        Notification tapped = push(queue("title=Episode+4+is+here&body=Watch+it+tonight&category=new_episode"));
        // A new_episode message goes to its own foreground channel.
        assertEquals("operation_foreground_new_episode", tapped.getChannelId());
        // The saved content intent is handed to the activity as a tap on the notification would
        // be.
        controller.newIntent(shadowOf(tapped.contentIntent).getSavedIntent());
        assertTrue(AppHost.settle(5_000, () -> texts(controller.get()).containsAll(
                List.of("Episode 4 is here", "Watch it tonight"))));

        JSONObject offer = queue("title=Offer&body=Half+price&category=marketing");
        String id = offer.getString("deliveryId");
        Notification dismissed = push(offer);
        dismissed.deleteIntent.send();
        // The second send repeats the dismissal, which must not be counted again.
        dismissed.deleteIntent.send();
        assertTrue(AppHost.settle(5_000, () -> stored(id).optJSONObject("events") != null
                && stored(id).optJSONObject("events").has("dismiss")));
        // This extra wait gives a late second dismiss time to arrive before the count is read.
        AppHost.settle(1_000, () -> false);
        assertEquals(1, stored(id).getJSONObject("events").getInt("dismiss"));
        // One posted event for the offer shows that push posted it only once.
        assertEquals(1, stored(id).getJSONObject("events").getInt("notification_posted"));
    }

    /** Hands the queued message's FCM data to the service, as FCM would; answers what it posted. */
    private Notification push(JSONObject queued) throws Exception {
        Map<String, String> data = new HashMap<>();
        JSONObject fields = queued.getJSONObject("data");
        for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
            String key = keys.next();
            data.put(key, fields.getString(key));
        }
        int before = shadowOf(notifications).size();
        Robolectric.setupService(AppOperationalMessageService.class).onMessageReceived(new RemoteMessage(data));
        // A count one higher proves that this message posted exactly one notification.
        assertEquals(before + 1, shadowOf(notifications).size());
        return shadowOf(notifications).getNotification(
                "operation-message:" + queued.getString("deliveryId"), queued.getString("deliveryId").hashCode());
    }
}
