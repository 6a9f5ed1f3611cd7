package com.altedex.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Delivery events of operational messages (posted, dismissed) wait in a persisted queue until the
 * server accepts them. Also runs the inbox refresh that reconciles posted notifications. All
 * network work runs on one background thread.
 */
final class AppOperationalMessageRepository {
    /** A JSON array of {key, deliveryId, event, ownerHash}, oldest first. */
    private static final String QUEUE_KEY = "pending_delivery_events_v1";
    private static final int MAX_PENDING_EVENTS = 100;
    private static final int INBOX_PAGE_SIZE = 100;
    private static final int MAX_INBOX_PAGES = 10;
    private static final Object LOCK = new Object();
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "altedex-operational-messages");
        thread.setDaemon(true);
        return thread;
    });
    private static final AppOperationalMessageClient CLIENT =
            new AppOperationalMessageClient(BuildConfig.API_BASE_URL);
    private static volatile Runnable inboxRefreshListener;

    private AppOperationalMessageRepository() {
    }

    /** The market is not part of the event request, so it is not kept. */
    static void recordNotificationPosted(Context context, String deliveryId, String market,
                                         String ownerHash) {
        enqueue(context, deliveryId, "notification_posted", ownerHash);
    }

    static void recordDismissed(Context context, String deliveryId, String market, String ownerHash) {
        enqueue(context, deliveryId, "dismiss", ownerHash);
    }

    static void retryPendingEvents(Context context) {
        if (context == null) return;
        final Context app = appContext(context);
        EXECUTOR.execute(() -> sendPendingEvents(app, CLIENT, AppEventClient.userId(),
                AppEventClient.sessionToken()));
    }

    /** Drops the queued events of the given account (the one that signed out or was left). */
    static void discardPendingEventsForAccount(Context context, String userId) {
        String ownerHash = AppPushRegistrationManager.hash(userId);
        if (context == null || ownerHash.isEmpty()) return;
        Context app = appContext(context);
        synchronized (LOCK) {
            JSONArray current = readQueue(app);
            JSONArray retained = new JSONArray();
            for (int index = 0; index < current.length(); index++) {
                JSONObject item = current.optJSONObject(index);
                if (item != null && !ownerHash.equals(item.optString("ownerHash", ""))) {
                    retained.put(item);
                }
            }
            writeQueue(app, retained);
        }
    }

    /**
     * Reconciles the posted notifications with the server inbox, then tells the registered inbox
     * listener (on the main thread) to reload.
     */
    static void requestInboxRefresh(Context context) {
        if (context == null) return;
        final Context app = appContext(context);
        EXECUTOR.execute(() -> {
            reconcileWithInbox(app, CLIENT, AppEventClient.userId(), AppEventClient.sessionToken());
            final Runnable listener = inboxRefreshListener;
            if (listener == null) return;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (inboxRefreshListener == listener) listener.run();
            });
        });
    }

    /** The visible inbox registers here to reload after a refresh; null unregisters. */
    static void setInboxRefreshListener(Runnable listener) {
        inboxRefreshListener = listener;
    }

    /**
     * Sends the signed-in user's queued events, oldest first, and removes each one the server
     * accepted or rejected for good. A transient failure stops the run and keeps the rest for the
     * next retry. Events of other accounts wait.
     */
    static void sendPendingEvents(Context context, AppOperationalMessageClient client,
                                  String userId, String token) {
        String ownerHash = AppPushRegistrationManager.hash(userId);
        if (ownerHash.isEmpty() || token == null || token.isEmpty()) return;
        JSONArray pending;
        synchronized (LOCK) {
            pending = readQueue(context);
        }
        for (int index = 0; index < pending.length(); index++) {
            JSONObject item = pending.optJSONObject(index);
            if (item == null || !ownerHash.equals(item.optString("ownerHash", ""))) continue;
            String key = item.optString("key", "");
            try {
                // The key stays the same on every retry, so the server counts the event once.
                client.recordEvent(item.optString("deliveryId", ""), userId,
                        item.optString("event", ""), key, token);
            } catch (Exception error) {
                if (!isRejected(error)) return;
            }
            remove(context, key);
        }
    }

    private static void enqueue(Context context, String deliveryId, String event, String ownerHash) {
        if (context == null || ownerHash == null || ownerHash.isEmpty() || deliveryId == null
                || !deliveryId.matches(
                "(?i)[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")) {
            return;
        }
        Context app = appContext(context);
        String key = UUID.nameUUIDFromBytes((ownerHash + "\n" + deliveryId + "\n" + event)
                .getBytes(StandardCharsets.UTF_8)).toString();
        synchronized (LOCK) {
            JSONArray current = readQueue(app);
            JSONArray next = new JSONArray();
            for (int index = 0; index < current.length(); index++) {
                JSONObject item = current.optJSONObject(index);
                if (item != null && !key.equals(item.optString("key", ""))) next.put(item);
            }
            try {
                next.put(new JSONObject()
                        .put("key", key)
                        .put("deliveryId", deliveryId)
                        .put("event", event)
                        .put("ownerHash", ownerHash));
            } catch (JSONException ignored) {
                return;
            }
            // The oldest events are forgotten beyond MAX_PENDING_EVENTS.
            JSONArray bounded = new JSONArray();
            for (int index = Math.max(0, next.length() - MAX_PENDING_EVENTS);
                 index < next.length(); index++) {
                bounded.put(next.optJSONObject(index));
            }
            writeQueue(app, bounded);
        }
        retryPendingEvents(app);
    }

    /** Client-side rejections and 4xx answers other than 401, 408 and 429 will never succeed. */
    private static boolean isRejected(Exception error) {
        if (error instanceof IllegalArgumentException) return true;
        if (!(error instanceof AppOperationalMessageClient.ApiException)) return false;
        int status = ((AppOperationalMessageClient.ApiException) error).statusCode;
        return status >= 400 && status < 500 && status != 401 && status != 408 && status != 429;
    }

    private static void remove(Context context, String key) {
        synchronized (LOCK) {
            JSONArray current = readQueue(context);
            JSONArray retained = new JSONArray();
            for (int index = 0; index < current.length(); index++) {
                JSONObject item = current.optJSONObject(index);
                if (item != null && !key.equals(item.optString("key", ""))) retained.put(item);
            }
            writeQueue(context, retained);
        }
    }

    /**
     * Looks up the owner's pending notifications in the inbox, page by page, until all are found
     * or the inbox ends. Only then is the snapshot complete, so that notifications missing from
     * it are cancelled; on a failure only expired ones are.
     */
    private static void reconcileWithInbox(Context context, AppOperationalMessageClient client,
                                           String userId, String token) {
        String ownerHash = AppPushRegistrationManager.hash(userId);
        if (ownerHash.isEmpty() || token == null || token.isEmpty()) return;
        long startedAtMs = System.currentTimeMillis();
        Map<String, String> pending = AppOperationalMessageService
                .getNotificationReconciliationCandidates(context, ownerHash, startedAtMs);
        Map<String, String> snapshot = new HashMap<>();
        boolean complete = false;
        if (!pending.isEmpty()) {
            try {
                String cursor = "";
                for (int page = 0; page < MAX_INBOX_PAGES && !complete; page++) {
                    JSONObject response = client.getInbox(userId, INBOX_PAGE_SIZE, cursor, token);
                    JSONArray items = response.optJSONArray("items");
                    if (items == null) throw new JSONException("Inbox items are missing.");
                    for (int index = 0; index < items.length(); index++) {
                        JSONObject item = items.optJSONObject(index);
                        if (item != null && AppOperationalNotificationReconciler
                                .isInboxVisibleStatus(item.optString("status", ""))) {
                            snapshot.put(item.optString("deliveryId", ""),
                                    item.optString("category", ""));
                        }
                    }
                    cursor = response.isNull("nextCursor") ? "" : response.optString("nextCursor", "");
                    complete = cursor.isEmpty() || snapshot.keySet().containsAll(pending.keySet());
                }
            } catch (Exception ignored) {
                complete = false;
            }
        }
        AppOperationalMessageService.reconcileNotifications(context, ownerHash, snapshot, complete,
                startedAtMs);
    }

    private static JSONArray readQueue(Context context) {
        try {
            return new JSONArray(context
                    .getSharedPreferences(AppPushRegistrationManager.PREFS, Context.MODE_PRIVATE)
                    .getString(QUEUE_KEY, "[]"));
        } catch (Exception ignored) {
            return new JSONArray();
        }
    }

    private static void writeQueue(Context context, JSONArray queue) {
        context.getSharedPreferences(AppPushRegistrationManager.PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(QUEUE_KEY, queue.toString())
                .apply();
    }

    private static Context appContext(Context context) {
        Context app = context.getApplicationContext();
        return app == null ? context : app;
    }
}
