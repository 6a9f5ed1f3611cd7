/*
 * Receives Firebase data messages, turns each accepted one into a system notification, and keeps a
 * per-device record of what was posted so that later deliveries can be deduplicated, reconciled
 * against the inbox or cancelled. onMessageReceived checks notification permission, the
 * registration owner and the parsed payload, creates the channels, and hands off to
 * postNotificationWithImage. That method posts at once for text-only payloads, or posts after an
 * image download on a single background thread. The record is a JSON array in SharedPreferences,
 * and every read and rewrite of it runs under the static DEDUP_LOCK. Foreground deliveries go to
 * low-importance silent channels and also request an inbox refresh.
 */
package com.altedex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AppOperationalMessageService extends FirebaseMessagingService {
    /**
     * The delivery and campaign extras ride on the tap intent. The owner-hash extra and
     * ACTION_DISMISSED are used only on the delete intent sent to
     * AppOperationalMessageDismissedReceiver.
     */
    public static final String EXTRA_DELIVERY_ID = "OPERATIONAL_DELIVERY_ID";
    public static final String EXTRA_CAMPAIGN_ID = "OPERATIONAL_CAMPAIGN_ID";
    static final String EXTRA_OWNER_HASH = "OPERATIONAL_OWNER_HASH";
    static final String ACTION_DISMISSED =
            "com.altedex.app.OPERATIONAL_MESSAGE_DISMISSED";

    private static final String LOG_TAG = "OperationalPush";
    private static final String API_BASE_URL = BuildConfig.API_BASE_URL;

    /**
     * Each of the four categories has a background channel and a foreground twin. The system keys
     * the user's per-channel settings on these IDs, so they must stay stable.
     */
    private static final String CHANNEL_NEW_EPISODE = "operation_new_episode";
    private static final String CHANNEL_NEW_COLLECTION = "operation_new_collection";
    private static final String CHANNEL_MARKETING = "operation_marketing";
    private static final String CHANNEL_SERVICE_NOTICE = "operation_service_notice";
    private static final String CHANNEL_FOREGROUND_NEW_EPISODE =
            "operation_foreground_new_episode";
    private static final String CHANNEL_FOREGROUND_NEW_COLLECTION =
            "operation_foreground_new_collection";
    private static final String CHANNEL_FOREGROUND_MARKETING =
            "operation_foreground_marketing";
    private static final String CHANNEL_FOREGROUND_SERVICE_NOTICE =
            "operation_foreground_service_notice";
    /**
     * Preferences key of the posted-delivery record. Each entry holds deliveryId, expiresAtMs,
     * ownerHash, category and postedAtMs, and rememberPosted keeps only the newest MAX_DEDUP_IDS
     * entries.
     */
    private static final String DEDUP_KEY = "posted_delivery_ids_v1";
    private static final int MAX_DEDUP_IDS = 256;
    /**
     * Static, so posting from any service instance and the static reconcile and cancel methods are
     * serialized against each other.
     */
    private static final Object DEDUP_LOCK = new Object();

    /**
     * One worker thread, so image-bearing messages are downloaded and posted one at a time in
     * submission order, off the thread that delivered the message.
     */
    private final ExecutorService imageExecutor =
            Executors.newSingleThreadExecutor();

    @Override
    public void onCreate() {
        super.onCreate();
        // Sets up the clients before any message arrives, since onMessageReceived reads
        // AppEventClient.userId().
        initializeAppClients();
    }

    @Override
    public void onDestroy() {
        // Queued image posts still finish; the worker thread then exits.
        imageExecutor.shutdown();
        super.onDestroy();
    }

    @Override
    public void onRegistered(@NonNull String fid) {
        // Registration changes are handed straight to AppPushRegistrationManager; this service
        // keeps no state for them.
        AppPushRegistrationManager.get(this).onRegisteredFid(fid);
    }

    @Override
    public void onUnregistered(@NonNull String fid) {
        AppPushRegistrationManager.get(this).onUnregisteredFid(fid);
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {
        // A null message or a message without data is dropped before any client or permission
        // work.
        Map<String, String> data = message == null ? null : message.getData();
        if (data == null) {
            return;
        }
        Log.i(LOG_TAG, "Operational FCM message received");
        // Repeats the check-and-initialize step so the clients are ready before the user ID is
        // read below.
        initializeAppClients();
        if (!AppNotificationSettings.isGranted(this)) {
            Log.w(LOG_TAG, "Operational message dropped: notification permission");
            return;
        }

        // The hash of the signed-in user must match the registration owner. The same hash is then
        // stored in the record and on the dismiss intent, so reconcile and cancel can be scoped to
        // the owner.
        String ownerHash = AppPushRegistrationManager.hash(AppEventClient.userId());
        if (!AppPushRegistrationManager.isCurrentRegistrationOwner(this, ownerHash)) {
            Log.w(LOG_TAG, "Operational message dropped: owner mismatch");
            return;
        }
        // Parsing takes the receive time; a null result drops the message without posting
        // anything.
        AppOperationalMessagePayload payload = AppOperationalMessagePayload.parse(
                data,
                System.currentTimeMillis());
        if (payload == null) {
            Log.w(LOG_TAG, "Operational message dropped: invalid payload");
            return;
        }
        Log.i(LOG_TAG, "Operational message payload accepted");

        // Foreground state is read once here and carried into the post, so a delayed image post
        // still uses the state at arrival.
        boolean foreground = AlteDexApplication.isForeground();
        // Must run before posting, because postNotification returns without posting when the
        // target channel does not exist on Android 8+.
        ensureChannels(this);
        postNotificationWithImage(payload, ownerHash, foreground);
        if (foreground) {
            AppOperationalMessageRepository.requestInboxRefresh(this);
        }
    }

    private void postNotificationWithImage(
            @NonNull AppOperationalMessagePayload payload,
            @NonNull String ownerHash,
            boolean foreground
    ) {
        // With no image URL, the notification is posted on the calling thread. Otherwise download
        // and post both happen on the executor, and a failed download yields a null bitmap and a
        // text notification, so an image problem never drops the message.
        if (payload.imageUrl.isEmpty()) {
            postNotification(
                    payload.deliveryId,
                    payload.campaignId,
                    payload.category,
                    payload.title,
                    payload.body,
                    payload.expiresAtMs,
                    ownerHash,
                    foreground,
                    null);
            return;
        }
        imageExecutor.execute(() -> postNotification(
                payload.deliveryId,
                payload.campaignId,
                payload.category,
                payload.title,
                payload.body,
                payload.expiresAtMs,
                ownerHash,
                foreground,
                downloadImage(payload.imageUrl)));
    }

    private void postNotification(
            @NonNull String deliveryId,
            @NonNull String campaignId,
            @NonNull String category,
            @NonNull String title,
            @NonNull String body,
            long expiresAtMs,
            @NonNull String ownerHash,
            boolean foreground,
            @Nullable Bitmap image
    ) {
        NotificationManager manager =
                getSystemService(NotificationManager.class);
        // Permission is checked again here because an image post can run well after
        // onMessageReceived checked it.
        if (manager == null || !AppNotificationSettings.isGranted(this)) {
            return;
        }
        String channelId = channelFor(category, foreground);
        // On Android 8+, a missing channel or one the user switched off ends the post with no
        // record written. A later copy of the same delivery can then still post.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                    manager.getNotificationChannel(channelId);
            if (channel == null
                    || channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                return;
            }
        }

        // The data URI keeps each delivery's PendingIntent distinct.
        Intent contentIntent = new Intent(this, MainActivity.class)
                .setData(Uri.parse("altedex://operation-message/" + deliveryId))
                .putExtra(EXTRA_DELIVERY_ID, deliveryId)
                .putExtra(EXTRA_CAMPAIGN_ID, campaignId)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code is the delivery ID's hash. FLAG_UPDATE_CURRENT refreshes the extras when a
        // matching pending intent already exists, and FLAG_IMMUTABLE stops the receiver from
        // altering them.
        PendingIntent contentPendingIntent = PendingIntent.getActivity(
                this,
                deliveryId.hashCode(),
                contentIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Fires when the user clears the notification. It carries the owner hash and market
        // captured at post time, and uses its own data URI so it stays distinct from the tap
        // intent.
        PendingIntent deletePendingIntent = PendingIntent.getBroadcast(
                this,
                deliveryId.hashCode(),
                new Intent(this, AppOperationalMessageDismissedReceiver.class)
                        .setAction(ACTION_DISMISSED)
                        .setData(Uri.parse("altedex://operation-message-dismissed/" + deliveryId))
                        .putExtra(EXTRA_DELIVERY_ID, deliveryId)
                        .putExtra(EXTRA_OWNER_HASH, ownerHash)
                        .putExtra("market", AppEventClient.marketCountry()),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, channelId)
                : new Notification.Builder(this);
        // A bitmap selects BigPictureStyle with the large icon hidden in the expanded view;
        // otherwise BigTextStyle shows the whole body. Private visibility hides the content on a
        // secure lock screen, and auto-cancel removes the notification on tap.
        builder.setSmallIcon(R.drawable.ic_stat_operation_message)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(image == null
                        ? new Notification.BigTextStyle().bigText(body)
                        : new Notification.BigPictureStyle()
                        .bigPicture(image)
                        .bigLargeIcon((Bitmap) null)
                        .setBigContentTitle(title)
                        .setSummaryText(body))
                .setCategory(Notification.CATEGORY_MESSAGE)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true)
                .setOnlyAlertOnce(true)
                .setAutoCancel(true)
                .setContentIntent(contentPendingIntent)
                .setDeleteIntent(deletePendingIntent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The notification removes itself at expiry. For example, an expiry 60,000 ms away
            // gives a 60-second timeout, and a past expiry is clamped to 1 ms so the timeout stays
            // positive.
            builder.setTimeoutAfter(Math.max(1L, expiresAtMs - System.currentTimeMillis()));
        } else {
            // Below Android 8 there are no channels, so loudness is set per notification:
            // foreground gets low priority, no sound and a zero-length vibration, and background
            // gets the system defaults.
            builder.setPriority(foreground
                    ? Notification.PRIORITY_LOW
                    : Notification.PRIORITY_DEFAULT);
            if (foreground) {
                builder.setSound(null).setVibrate(new long[]{0L});
            } else {
                builder.setDefaults(Notification.DEFAULT_ALL);
            }
        }
        Notification notification = builder.build();

        // Re-check owner and permission under the lock right before posting.
        synchronized (DEDUP_LOCK) {
            if (!AppPushRegistrationManager.isCurrentRegistrationOwner(this, ownerHash)
                    || !AppNotificationSettings.isGranted(this)) {
                return;
            }
            // Also true when the payload's expiresAtMs has already passed, so an expired delivery
            // is logged as deduplicated and not shown.
            if (hasBeenPosted(this, deliveryId, expiresAtMs)) {
                Log.i(LOG_TAG, "Operational message deduplicated");
                return;
            }
            try {
                // Tag and ID must match the pair used by the cancel calls in
                // reconcileNotifications and cancelAllForAccountChange.
                manager.notify("operation-message:" + deliveryId,
                        deliveryId.hashCode(),
                        notification);
                Log.i(LOG_TAG, "Operational system notification posted");
                // Written only after notify succeeds. The post time stored here is what
                // reconciliation compares against its cutoff.
                rememberPosted(
                        this,
                        deliveryId,
                        expiresAtMs,
                        ownerHash,
                        category,
                        System.currentTimeMillis());
            } catch (SecurityException ignored) {
                // A rejected post records nothing and reports no posted event.
                return;
            }
        }
        // Reached only after a successful post; this runs outside the lock.
        AppOperationalMessageRepository.recordNotificationPosted(
                this,
                deliveryId,
                AppEventClient.marketCountry(),
                ownerHash);
    }

    @Nullable
    private Bitmap downloadImage(@NonNull String imageUrl) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(imageUrl).openConnection();
            // Redirects are not followed, so any 3xx response fails the status check below and
            // returns null.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            connection.setRequestProperty("Accept", "image/jpeg,image/png,image/webp");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            // The limit is 2,097,152 bytes. getContentLength returns -1 when the length header is
            // missing, so such responses are not rejected here.
            if (connection.getContentLength() > 2 * 1024 * 1024) {
                return null;
            }
            // decodeStream returns null for data it cannot decode, which also leads to a text
            // notification.
            return BitmapFactory.decodeStream(connection.getInputStream());
        } catch (IOException | RuntimeException ignored) {
            Log.w(LOG_TAG, "Notification image unavailable; using text notification");
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Initializes each client only if it reports that it is not yet initialized, so repeated calls
     * from onCreate and onMessageReceived are harmless.
     */
    private void initializeAppClients() {
        if (!AppEventClient.isInitialized()) {
            AppEventClient.initialize(this, API_BASE_URL);
        }
        if (!AppIdentityClient.isInitialized()) {
            AppIdentityClient.initialize(this, API_BASE_URL);
        }
    }

    /**
     * Returns true when an unexpired entry has the same ID or when the incoming expiry is already
     * past. The store is rewritten with every object entry. Example: a stored "a" expiring at
     * now+1000 makes "a" a duplicate, but if it expired at now-1, "a" posts again.
     */
    private static boolean hasBeenPosted(
            @NonNull Context context,
            @NonNull String deliveryId,
            long expiresAtMs
    ) {
        JSONArray current = readDedup(context);
        JSONArray retained = new JSONArray();
        long now = System.currentTimeMillis();
        boolean duplicate = false;
        for (int index = 0; index < current.length(); index++) {
            JSONObject item = current.optJSONObject(index);
            if (item == null) {
                continue;
            }
            String postedId = item.optString("deliveryId", "");
            long postedExpiry = item.optLong("expiresAtMs", 0L);
            // Expired entries are kept but never count as duplicates.
            if (postedExpiry <= now) {
                retained.put(item);
                continue;
            }
            if (deliveryId.equals(postedId)) {
                duplicate = true;
            }
            retained.put(item);
        }
        persistDedup(context, retained);
        return duplicate || expiresAtMs <= now;
    }

    /**
     * Removes any earlier entry with this ID, appends the new one, then keeps the newest 256.
     * Example: 256 stored entries plus the new one make 257, so copying starts at index 1 and the
     * oldest entry is dropped.
     */
    private static void rememberPosted(
            @NonNull Context context,
            @NonNull String deliveryId,
            long expiresAtMs,
            @NonNull String ownerHash,
            @NonNull String category,
            long postedAtMs
    ) {
        JSONArray current = readDedup(context);
        JSONArray retained = new JSONArray();
        for (int index = 0; index < current.length(); index++) {
            JSONObject item = current.optJSONObject(index);
            if (item != null && !deliveryId.equals(item.optString("deliveryId", ""))) {
                retained.put(item);
            }
        }
        JSONObject item = new JSONObject();
        try {
            item.put("deliveryId", deliveryId);
            item.put("expiresAtMs", expiresAtMs);
            item.put("ownerHash", ownerHash);
            item.put("category", category);
            item.put("postedAtMs", postedAtMs);
            retained.put(item);
        } catch (Exception ignored) {
            return;
        }
        JSONArray bounded = new JSONArray();
        for (int index = Math.max(0, retained.length() - MAX_DEDUP_IDS);
             index < retained.length(); index++) {
            bounded.put(retained.optJSONObject(index));
        }
        persistDedup(context, bounded);
    }

    @NonNull
    private static JSONArray readDedup(@NonNull Context context) {
        try {
            return new JSONArray(context
                    .getSharedPreferences("altedex_operational_push", Context.MODE_PRIVATE)
                    .getString(DEDUP_KEY, "[]"));
        } catch (Exception ignored) {
            return new JSONArray();
        }
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so
     * the next readDedup sees the change. Write failures are ignored.
     */
    private static void persistDedup(
            @NonNull Context context,
            @NonNull JSONArray ids
    ) {
        try {
            context.getSharedPreferences("altedex_operational_push", Context.MODE_PRIVATE)
                    .edit()
                    .putString(DEDUP_KEY, ids.toString())
                    .apply();
        } catch (Exception ignored) {
        }
    }

    @NonNull
    private static String channelFor(@NonNull String category, boolean foreground) {
        switch (category) {
            case "new_collection":
                return foreground
                        ? CHANNEL_FOREGROUND_NEW_COLLECTION
                        : CHANNEL_NEW_COLLECTION;
            case "marketing":
                return foreground
                        ? CHANNEL_FOREGROUND_MARKETING
                        : CHANNEL_MARKETING;
            case "new_episode":
                return foreground
                        ? CHANNEL_FOREGROUND_NEW_EPISODE
                        : CHANNEL_NEW_EPISODE;
            default:
                return foreground
                        ? CHANNEL_FOREGROUND_SERVICE_NOTICE
                        : CHANNEL_SERVICE_NOTICE;
        }
    }

    /** What the system holds for each category's channel, shown on the notification settings page. */
    static OperationMessagesUi.NotificationChannels channelStates(@NonNull Context context) {
        // Creates the channels first so channelState finds them on first use instead of reporting
        // UNKNOWN.
        ensureChannels(context);
        // Four background states, then four foreground states, each in the order new episode, new
        // collection, marketing, service notice. The order must match the constructor's
        // parameters.
        return new OperationMessagesUi.NotificationChannels(
                channelState(context, "new_episode", false), channelState(context, "new_collection", false),
                channelState(context, "marketing", false), channelState(context, "service_notice", false),
                channelState(context, "new_episode", true), channelState(context, "new_collection", true),
                channelState(context, "marketing", true), channelState(context, "service_notice", true));
    }

    /**
     * UNKNOWN when there is no manager or no channel. DISABLED only when the importance is
     * IMPORTANCE_NONE; any other importance counts as ENABLED.
     */
    private static OperationMessagesUi.ChannelState channelState(
            @NonNull Context context, @NonNull String category, boolean foreground) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        NotificationChannel channel = manager == null ? null
                : manager.getNotificationChannel(channelFor(category, foreground));
        if (channel == null) return OperationMessagesUi.ChannelState.UNKNOWN;
        return channel.getImportance() == NotificationManager.IMPORTANCE_NONE
                ? OperationMessagesUi.ChannelState.DISABLED
                : OperationMessagesUi.ChannelState.ENABLED;
    }

    /**
     * Re-creating an existing channel ID keeps the user's settings but refreshes the name and
     * description. Calling this on every accepted message and every settings read therefore
     * relabels the channels using strings resolved through AppUiLocalePolicy.localizedContext.
     */
    static void ensureChannels(@NonNull Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager =
                context.getSystemService(NotificationManager.class);
        if (manager == null) {
            return;
        }
        Context channelContext = AppUiLocalePolicy.localizedContext(context);
        createChannel(manager, CHANNEL_NEW_EPISODE,
                channelContext.getString(R.string.notification_channel_new_episode),
                channelContext.getString(R.string.notification_channel_new_episode_description));
        createChannel(manager, CHANNEL_NEW_COLLECTION,
                channelContext.getString(R.string.notification_channel_new_collection),
                channelContext.getString(R.string.notification_channel_new_collection_description));
        createChannel(manager, CHANNEL_MARKETING,
                channelContext.getString(R.string.notification_channel_marketing),
                channelContext.getString(R.string.notification_channel_marketing_description));
        createChannel(manager, CHANNEL_SERVICE_NOTICE,
                channelContext.getString(R.string.notification_channel_service),
                channelContext.getString(R.string.notification_channel_service_description));
        createSilentChannel(manager, CHANNEL_FOREGROUND_NEW_EPISODE,
                channelContext.getString(R.string.notification_channel_foreground_new_episode),
                channelContext.getString(R.string.notification_channel_foreground_description));
        createSilentChannel(manager, CHANNEL_FOREGROUND_NEW_COLLECTION,
                channelContext.getString(R.string.notification_channel_foreground_new_collection),
                channelContext.getString(R.string.notification_channel_foreground_description));
        createSilentChannel(manager, CHANNEL_FOREGROUND_MARKETING,
                channelContext.getString(R.string.notification_channel_foreground_marketing),
                channelContext.getString(R.string.notification_channel_foreground_description));
        createSilentChannel(manager, CHANNEL_FOREGROUND_SERVICE_NOTICE,
                channelContext.getString(R.string.notification_channel_foreground_service),
                channelContext.getString(R.string.notification_channel_foreground_description));
    }

    /**
     * Default importance, so sound and vibration follow the system defaults for the channel.
     */
    private static void createChannel(
            @NonNull NotificationManager manager,
            @NonNull String id,
            @NonNull String name,
            @NonNull String description
    ) {
        NotificationChannel channel = new NotificationChannel(
                id,
                name,
                NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(description);
        manager.createNotificationChannel(channel);
    }

    /**
     * Low importance, with sound and vibration also turned off explicitly.
     */
    private static void createSilentChannel(
            @NonNull NotificationManager manager,
            @NonNull String id,
            @NonNull String name,
            @NonNull String description
    ) {
        NotificationChannel channel = new NotificationChannel(
                id,
                name,
                NotificationManager.IMPORTANCE_LOW);
        channel.setDescription(description);
        channel.setSound(null, null);
        channel.enableVibration(false);
        manager.createNotificationChannel(channel);
    }

    /**
     * Returns delivery IDs and categories of the owner's unexpired managed
     * notifications posted at or before the given time.
     */
    @NonNull
    static Map<String, String> getNotificationReconciliationCandidates(
            @NonNull Context context,
            @NonNull String ownerHash,
            long postedBeforeMs
    ) {
        Map<String, String> candidates = new HashMap<>();
        // A missing context or owner hash yields an empty map.
        if (context == null || ownerHash == null || ownerHash.isEmpty()) {
            return candidates;
        }
        // Held so a concurrent post or cleanup cannot rewrite the record during the read.
        synchronized (DEDUP_LOCK) {
            JSONArray current = readDedup(context);
            List<AppOperationalNotificationReconciler.PostedNotification> postedItems =
                    new ArrayList<>();
            for (int index = 0; index < current.length(); index++) {
                JSONObject item = current.optJSONObject(index);
                if (item != null) {
                    postedItems.add(new AppOperationalNotificationReconciler.PostedNotification(
                            item.optString("deliveryId", ""),
                            item.optString("ownerHash", ""),
                            item.optString("category", ""),
                            item.optLong("postedAtMs", 0L),
                            item.optLong("expiresAtMs", 0L)));
                }
            }
            // The reconciler applies the owner, category, cutoff and expiry filters.
            candidates.putAll(AppOperationalNotificationReconciler.pendingByDeliveryId(
                    postedItems,
                    ownerHash,
                    postedBeforeMs,
                    System.currentTimeMillis()));
        }
        return candidates;
    }

    /**
     * Cancels the current owner's notifications that the reconciler marks as
     * stale and drops their dedup entries.
     */
    static void reconcileNotifications(
            @NonNull Context context,
            @NonNull String ownerHash,
            @NonNull Map<String, String> snapshotCategoryByDeliveryId,
            boolean inboxSnapshotComplete,
            long snapshotStartedAtMs
    ) {
        // The owner is checked before taking the lock as a quick exit, then again inside, because
        // the account can change while waiting.
        if (context == null || ownerHash == null || ownerHash.isEmpty()
                || !isCurrentOwner(ownerHash)) {
            return;
        }
        NotificationManager manager =
                context.getSystemService(NotificationManager.class);
        if (manager == null) {
            return;
        }
        synchronized (DEDUP_LOCK) {
            if (!isCurrentOwner(ownerHash)) {
                return;
            }
            JSONArray current = readDedup(context);
            List<AppOperationalNotificationReconciler.PostedNotification> postedItems =
                    new ArrayList<>();
            for (int index = 0; index < current.length(); index++) {
                JSONObject item = current.optJSONObject(index);
                if (item != null) {
                    postedItems.add(new AppOperationalNotificationReconciler.PostedNotification(
                            item.optString("deliveryId", ""),
                            item.optString("ownerHash", ""),
                            item.optString("category", ""),
                            item.optLong("postedAtMs", 0L),
                            item.optLong("expiresAtMs", 0L)));
                }
            }
            // snapshotStartedAtMs is passed as the cutoff, so deliveries posted after the snapshot
            // began are skipped rather than judged against it.
            Set<String> staleIds =
                    AppOperationalNotificationReconciler.staleDeliveryIds(
                            postedItems,
                            ownerHash,
                            snapshotCategoryByDeliveryId,
                            inboxSnapshotComplete,
                            snapshotStartedAtMs,
                            System.currentTimeMillis());
            // Returning here leaves the record unwritten when nothing is stale.
            if (staleIds.isEmpty()) {
                return;
            }

            JSONArray retained = new JSONArray();
            for (int index = 0; index < current.length(); index++) {
                JSONObject item = current.optJSONObject(index);
                if (item == null) {
                    continue;
                }
                String deliveryId = item.optString("deliveryId", "");
                // Entries that are not stale, or that belong to another owner but share a stale
                // ID, are kept untouched.
                if (!staleIds.contains(deliveryId)
                        || !ownerHash.equals(item.optString("ownerHash", ""))) {
                    retained.put(item);
                    continue;
                }
                try {
                    // Same tag and ID pair that postNotification used with notify.
                    manager.cancel("operation-message:" + deliveryId, deliveryId.hashCode());
                } catch (SecurityException ignored) {
                    // Keep the dedup marker for a later reconciliation attempt.
                    retained.put(item);
                }
            }
            persistDedup(context, retained);
        }
    }

    /**
     * A null or empty user ID makes this false, so no hash matches while no user ID is set.
     */
    private static boolean isCurrentOwner(@NonNull String ownerHash) {
        String currentId = AppEventClient.userId();
        return currentId != null
                && !currentId.isEmpty()
                && ownerHash.equals(AppPushRegistrationManager.hash(currentId));
    }

    /**
     * Cancels every recorded operational notification and clears the dedup store.
     */
    static void cancelAllForAccountChange(@NonNull Context context) {
        // Cancels recorded notifications of every owner, skipping entries without an ID, then
        // empties the whole store under the lock.
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) {
            return;
        }
        synchronized (DEDUP_LOCK) {
            JSONArray current = readDedup(context);
            for (int index = 0; index < current.length(); index++) {
                JSONObject item = current.optJSONObject(index);
                if (item == null) {
                    continue;
                }
                String deliveryId = item.optString("deliveryId", "");
                if (!deliveryId.isEmpty()) {
                    manager.cancel("operation-message:" + deliveryId, deliveryId.hashCode());
                }
            }
            persistDedup(context, new JSONArray());
        }
    }
}
