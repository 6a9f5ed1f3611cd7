// Part of the stand-in for the app's API server, which cannot be had here (see BackendStandIn).
package com.altedex.backend;

import static com.altedex.backend.BackendStandIn.API;
import static com.altedex.backend.BackendStandIn.now;
import static com.altedex.backend.BackendStandIn.time;

import com.altedex.backend.BackendStandIn.Call;
import com.altedex.backend.BackendStandIn.Fail;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Push installations and operational messages: each installation's registration, its category
 * preferences, each user's inbox with its cursor, reads and delivery events (an Idempotency-Key
 * counts once), and a control path that queues a message for a user and answers the FCM data
 * payload a push of it would carry.
 */
final class Notifications {
    private static final String UUID_RE =
            "(?i)[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}";
    private static final Set<String> CATEGORIES =
            Set.of("new_episode", "new_collection", "marketing", "service_notice");
    private static final Set<String> EVENTS = Set.of("notification_posted", "opened", "click", "dismiss");
    private static final long LIFETIME_MS = 7L * 24 * 60 * 60 * 1000;

    private static final class Installation {
        String owner;
        String fid;
        String market;
        String language;
        String appVersion;
        String permission;
        String status;
        String updatedAt;
    }

    private static final class Preferences {
        boolean newEpisode = true;
        boolean newCollection = true;
        boolean marketing;
        String updatedAt;
    }

    private static final class Delivery {
        final String id = UUID.randomUUID().toString();
        final String campaignId = UUID.randomUUID().toString();
        final long createdAtMs = System.currentTimeMillis();
        final Map<String, Long> events = new LinkedHashMap<>();
        String owner;
        String category;
        String locale;
        String title;
        String body;
        String market;
        String readAt;
        Map<String, Object> cta;
    }

    private final Identity identity;
    private final Map<String, Installation> installations = new HashMap<>();
    /** By owner user id + "|" + installation id. */
    private final Map<String, Preferences> preferences = new HashMap<>();
    /** Oldest first. */
    private final List<Delivery> deliveries = new ArrayList<>();
    /** Idempotency-Key of an event to the delivery id + "|" + event it recorded. */
    private final Map<String, String> eventKeys = new HashMap<>();

    Notifications(Identity identity) {
        this.identity = identity;
    }

    void register(BackendStandIn server) {
        server.on("GET", API + "/app/push-installations/{id}/status", this::installationStatus);
        server.on("PUT", API + "/app/push-installations/{id}", this::registerInstallation);
        server.on("DELETE", API + "/app/push-installations/{id}", this::revokeInstallation);
        server.on("GET", API + "/app/operation-message-preferences", this::preferences);
        server.on("PUT", API + "/app/operation-message-preferences", this::savePreferences);
        server.on("GET", API + "/app/operation-messages/inbox", this::inbox);
        server.on("GET", API + "/app/operation-messages/deliveries/{id}", call -> item(delivery(call)));
        server.on("PUT", API + "/app/operation-messages/deliveries/{id}/read", this::read);
        server.on("POST", API + "/app/operation-messages/deliveries/{id}/events", this::event);
        server.on("POST", "/__standin/operation-messages", this::queue);
        server.on("GET", "/__standin/operation-messages/{id}", this::storedDelivery);
        server.on("GET", "/__standin/push-installations/{id}", this::storedInstallation);
    }

    /** A refresh is required when another live installation holds the same FID. */
    private Object installationStatus(Call call) throws Fail {
        String owner = identity.session(call).user.id;
        String id = uuid(call.param(1));
        Installation found = installations.get(id);
        if (found == null || !found.owner.equals(owner)) {
            return Json.object("installationId", id, "status", "unregistered", "fidRefreshRequired", false);
        }
        boolean shared = false;
        for (Map.Entry<String, Installation> other : installations.entrySet()) {
            shared |= found.fid != null && !other.getKey().equals(id) && found.fid.equals(other.getValue().fid);
        }
        return Json.object("installationId", id, "status", found.status, "fidRefreshRequired", shared,
                "updatedAt", found.updatedAt);
    }

    /** A granted installation is active with its FID; a denied one needs the permission first. */
    private Object registerInstallation(Call call) throws Fail {
        String owner = identity.session(call).user.id;
        String id = uuid(call.param(1));
        idempotencyKey(call);
        Map<String, Object> body = call.body();
        Installation next = new Installation();
        next.owner = owner;
        next.fid = string(body, "fid");
        next.market = string(body, "market");
        next.language = string(body, "language");
        next.appVersion = string(body, "appVersion");
        next.permission = string(body, "systemNotificationPermission");
        boolean granted = "granted".equals(next.permission);
        if (!"android".equals(body.get("platform")) || !next.market.matches("|[A-Z]{2}")
                || next.language.length() > 32 || !next.language.matches("(?i)[a-z]{2,3}(?:-[a-z0-9]{2,8})*")
                || next.appVersion.isEmpty() || next.appVersion.length() > 64
                || (granted ? next.fid.trim().isEmpty() || next.fid.length() > 256
                        : !"denied".equals(next.permission) || body.containsKey("fid"))) {
            throw new Fail(400, "invalid_installation", "platform android, market, language, appVersion and "
                    + "systemNotificationPermission are required; fid only (and always) when granted.");
        }
        Installation current = installations.get(id);
        if (!granted && current != null && owner.equals(current.owner)
                && "permission_required".equals(current.status)) {
            throw new Fail(409, "notification_permission_required",
                    "This installation already waits for the notification permission.");
        }
        next.fid = granted ? next.fid : null;
        next.status = granted ? "active" : "permission_required";
        next.updatedAt = now();
        installations.put(id, next);
        return installation(id, next);
    }

    private Object revokeInstallation(Call call) throws Fail {
        String owner = identity.session(call).user.id;
        String id = uuid(call.param(1));
        idempotencyKey(call);
        Installation found = installations.get(id);
        if (found == null || !found.owner.equals(owner)) {
            throw new Fail(404, "installation_not_found", "No push installation " + id + ".");
        }
        found.status = "revoked";
        found.fid = null;
        found.updatedAt = now();
        return installation(id, found);
    }

    private Object preferences(Call call) throws Fail {
        String owner = identity.session(call).user.id;
        String id = uuid(call.query("installationId"));
        return preferences(owner, id, preferences.getOrDefault(owner + "|" + id, new Preferences()));
    }

    private Object savePreferences(Call call) throws Fail {
        String owner = identity.session(call).user.id;
        String id = uuid(call.query("installationId"));
        Object categories = call.body().get("categories");
        Map<?, ?> values = categories instanceof Map ? (Map<?, ?>) categories : Map.of();
        if (!(values.get("newEpisode") instanceof Boolean) || !(values.get("newCollection") instanceof Boolean)
                || !(values.get("marketing") instanceof Boolean)) {
            throw new Fail(400, "invalid_preferences",
                    "categories needs newEpisode, newCollection and marketing as booleans.");
        }
        Preferences saved = new Preferences();
        saved.newEpisode = (Boolean) values.get("newEpisode");
        saved.newCollection = (Boolean) values.get("newCollection");
        saved.marketing = (Boolean) values.get("marketing");
        saved.updatedAt = now();
        preferences.put(owner + "|" + id, saved);
        return preferences(owner, id, saved);
    }

    /** Newest first; the cursor names the last delivery of the page before. */
    private Object inbox(Call call) throws Fail {
        String owner = identity.session(call).user.id;
        int limit;
        try {
            limit = Integer.parseInt(call.query("limit"));
        } catch (NumberFormatException notANumber) {
            limit = 0;
        }
        if (limit < 1 || limit > 100) throw new Fail(400, "invalid_limit", "limit must be 1 to 100.");
        List<Delivery> visible = new ArrayList<>();
        int unread = 0;
        for (int index = deliveries.size() - 1; index >= 0; index--) {
            Delivery delivery = deliveries.get(index);
            if (!delivery.owner.equals(owner) || expired(delivery)) continue;
            visible.add(delivery);
            if (delivery.readAt == null) unread++;
        }
        int start = 0;
        if (!call.query("cursor").isEmpty()) {
            start = -1;
            try {
                String after = new String(Base64.getUrlDecoder().decode(call.query("cursor")), StandardCharsets.UTF_8);
                for (int index = 0; index < visible.size(); index++) {
                    if (visible.get(index).id.equals(after)) start = index + 1;
                }
            } catch (IllegalArgumentException badCursor) {
                start = -1;
            }
            if (start < 0) throw new Fail(400, "invalid_cursor", "The cursor is unknown or expired.");
        }
        int end = Math.min(visible.size(), start + limit);
        List<Object> items = new ArrayList<>();
        for (Delivery delivery : visible.subList(start, end)) items.add(item(delivery));
        return Json.object("items", items, "unreadCount", unread, "nextCursor", end < visible.size()
                ? Base64.getUrlEncoder().withoutPadding().encodeToString(
                        visible.get(end - 1).id.getBytes(StandardCharsets.UTF_8))
                : null);
    }

    private Object read(Call call) throws Fail {
        Delivery delivery = delivery(call);
        if (delivery.readAt == null) delivery.readAt = now();
        return item(delivery);
    }

    private Object event(Call call) throws Fail {
        Delivery delivery = delivery(call);
        String key = idempotencyKey(call);
        String event = string(call.body(), "event");
        if (!EVENTS.contains(event)) {
            throw new Fail(400, "invalid_event", "event must be one of " + EVENTS + ".");
        }
        String request = delivery.id + "|" + event;
        String seen = eventKeys.putIfAbsent(key, request);
        if (seen != null && !seen.equals(request)) {
            throw new Fail(409, "idempotency_key_reused", "This Idempotency-Key was used for another event.");
        }
        if (seen == null) delivery.events.merge(event, 1L, Long::sum);
        return Json.object("deliveryId", delivery.id, "event", event, "recorded", true, "duplicate", seen != null);
    }

    /** Queues a message: ?userId=&title=&body=[&category=&locale=&market=&ctaType=&ctaTarget=&ctaTargetType=&ctaTargetId=]. */
    private Object queue(Call call) throws Fail {
        Delivery delivery = new Delivery();
        delivery.owner = call.query("userId");
        delivery.category = call.query("category").isEmpty() ? "service_notice" : call.query("category");
        delivery.locale = call.query("locale").isEmpty() ? "en" : call.query("locale");
        delivery.title = call.query("title");
        delivery.body = call.query("body");
        delivery.market = call.query("market");
        String ctaType = call.query("ctaType");
        if (!identity.users.containsKey(delivery.owner)) {
            throw new Fail(404, "user_not_found", "No user '" + delivery.owner + "'.");
        }
        if (!CATEGORIES.contains(delivery.category) || delivery.title.isEmpty() || delivery.body.isEmpty()
                || !delivery.market.matches("|[A-Z]{2}") || !ctaType.matches("|screen|content")) {
            throw new Fail(400, "invalid_message", "title, body, a known category, market XX and ctaType screen|content.");
        }
        if (!ctaType.isEmpty()) {
            delivery.cta = Json.object("type", ctaType, "target", call.query("ctaTarget"),
                    "targetType", call.query("ctaTargetType"), "targetId", call.query("ctaTargetId"));
        }
        deliveries.add(delivery);
        Map<String, Object> data = item(delivery);
        data.keySet().retainAll(Set.of("deliveryId", "campaignId", "category", "locale", "title", "body",
                "expiresAtUtc"));
        data.put("schemaVersion", "1");
        return Json.object("deliveryId", delivery.id, "data", data);
    }

    private Object storedDelivery(Call call) throws Fail {
        for (Delivery delivery : deliveries) {
            if (!delivery.id.equalsIgnoreCase(call.param(1))) continue;
            Map<String, Object> out = item(delivery);
            out.put("userId", delivery.owner);
            out.put("events", delivery.events);
            return out;
        }
        throw new Fail(404, "delivery_not_found", "No delivery " + call.param(1) + ".");
    }

    /** The installation, if registered, and the preferences its owner (or ?userId=) keeps for it. */
    private Object storedInstallation(Call call) throws Fail {
        String id = uuid(call.param(1));
        Installation found = installations.get(id);
        String owner = found == null ? call.query("userId") : found.owner;
        if (!identity.users.containsKey(owner)) {
            throw new Fail(404, "installation_not_found", "No push installation " + id + ".");
        }
        Map<String, Object> out = found == null ? new LinkedHashMap<>() : installation(id, found);
        out.put("userId", owner);
        if (found != null && found.fid != null) out.put("fid", found.fid);
        out.put("preferences", preferences(owner, id, preferences.getOrDefault(owner + "|" + id, new Preferences())));
        return out;
    }

    /** The caller's own unexpired delivery named in the path. */
    private Delivery delivery(Call call) throws Fail {
        String owner = identity.session(call).user.id;
        String id = uuid(call.param(1));
        for (Delivery delivery : deliveries) {
            if (delivery.id.equalsIgnoreCase(id) && delivery.owner.equals(owner) && !expired(delivery)) {
                return delivery;
            }
        }
        throw new Fail(404, "delivery_not_found", "No message " + id + ".");
    }

    private static Map<String, Object> item(Delivery delivery) {
        return Json.object(
                "deliveryId", delivery.id,
                "campaignId", delivery.campaignId,
                "category", delivery.category,
                "locale", delivery.locale,
                "title", delivery.title,
                "body", delivery.body,
                "createdAtUtc", time(delivery.createdAtMs),
                "expiresAtUtc", time(delivery.createdAtMs + LIFETIME_MS),
                "readAtUtc", delivery.readAt,
                "status", delivery.readAt == null ? "unread" : "read",
                "market", delivery.market.isEmpty() ? null : delivery.market,
                "cta", delivery.cta);
    }

    private static Map<String, Object> installation(String id, Installation installation) {
        return Json.object(
                "installationId", id,
                "status", installation.status,
                "systemNotificationPermission", installation.permission,
                "market", installation.market,
                "language", installation.language,
                "appVersion", installation.appVersion,
                "updatedAt", installation.updatedAt);
    }

    private Map<String, Object> preferences(String owner, String id, Preferences values) {
        Installation installation = installations.get(id);
        boolean live = installation != null && installation.owner.equals(owner)
                && !"revoked".equals(installation.status);
        return Json.object(
                "installationId", id,
                "categories", Json.object("newEpisode", values.newEpisode,
                        "newCollection", values.newCollection, "marketing", values.marketing),
                "systemNotificationPermission", live ? installation.permission : null,
                "updatedAtUtc", values.updatedAt);
    }

    private static boolean expired(Delivery delivery) {
        return delivery.createdAtMs + LIFETIME_MS <= System.currentTimeMillis();
    }

    static String idempotencyKey(Call call) throws Fail {
        String key = call.header("Idempotency-Key");
        if (key.isEmpty() || key.length() > 128) {
            throw new Fail(400, "invalid_idempotency_key", "An Idempotency-Key of 1 to 128 characters is required.");
        }
        return key;
    }

    static String uuid(String value) throws Fail {
        if (!value.matches(UUID_RE)) throw new Fail(400, "invalid_id", "'" + value + "' is not a UUID.");
        return value.toLowerCase(Locale.ROOT);
    }

    private static String string(Map<String, Object> body, String key) {
        Object value = body.get(key);
        return value instanceof String ? (String) value : "";
    }
}
