/*
 * Talks to the app's JSON HTTP backend for operational messages: notification preferences, the
 * inbox, single deliveries, read marks, delivery events, and push-installation registration,
 * status and revocation. Each public method checks its identifiers, builds a path and an optional
 * JSON body, then calls requestWithRefresh. On an HTTP 401, requestWithRefresh gets a fresh token
 * and retries once. requestOnce opens the connection through the injected Connections, sends the
 * request, and reads at most 1,000,000 bytes. It returns a JSONObject for any 2xx response and
 * throws ApiException for any other status. The base URL is fixed at construction, and if it is
 * empty every request fails before any connection is opened.
 */
package com.altedex.app;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class AppOperationalMessageClient implements AppPushRegistrationApi {
    private final String baseUrl;
    private final Connections connections;

    /**
     * Opens the connection for each request, so callers can supply their own transport; the
     * one-argument constructor uses URL.openConnection cast to HttpURLConnection.
     */
    interface Connections {
        HttpURLConnection open(URL url) throws Exception;
    }

    /**
     * Carries the HTTP status, plus the backend's "code" field when the error body has one; code
     * is never null, so callers can compare it directly.
     */
    static final class ApiException extends IllegalStateException {
        final int statusCode;
        final String code;

        ApiException(int statusCode, String code, String message) {
            super(message);
            this.statusCode = statusCode;
            this.code = code == null ? "" : code;
        }
    }

    AppOperationalMessageClient(String baseUrl) {
        this(baseUrl, url -> (HttpURLConnection) url.openConnection());
    }

    AppOperationalMessageClient(String baseUrl, Connections connections) {
        // The transport is checked here, so a null never reaches requestOnce.
        if (connections == null) throw new IllegalArgumentException("HTTP transport is required.");
        this.connections = connections;
        String next = baseUrl == null ? "" : baseUrl.trim();
        while (next.endsWith("/")) next = next.substring(0, next.length() - 1);
        this.baseUrl = next;
    }

    JSONObject getPreferences(String userId, String token) throws Exception {
        // The userId argument is sent as the installationId query value and must be UUID-shaped,
        // otherwise IllegalArgumentException is thrown before any request.
        return requestWithRefresh("GET", "/app/operation-message-preferences?installationId=" + safeInstallationId(userId), null, token, null);
    }

    /**
     * Sends {"categories":{"newEpisode":..,"newCollection":..,"marketing":..}} to the same
     * installation-keyed preferences path that getPreferences reads.
     */
    JSONObject savePreferences(boolean episode, boolean collection, boolean marketing, String userId, String token) throws Exception {
        JSONObject categories = new JSONObject()
                .put("newEpisode", episode)
                .put("newCollection", collection)
                .put("marketing", marketing);
        JSONObject payload = new JSONObject().put("categories", categories);
        return requestWithRefresh("PUT", "/app/operation-message-preferences?installationId=" + safeInstallationId(userId), payload, token, null);
    }

    JSONObject getInbox(String userId, int limit, String before, String token) throws Exception {
        // Language and version come from AppEventClient; inboxPath decides which of them are
        // actually sent.
        return requestWithRefresh("GET", inboxPath(userId, AppEventClient.appLanguage(), AppEventClient.appVersion(),
                limit, before), null, token, null);
    }

    /**
     * Builds the inbox query string; parameters that fail validation are left out rather than
     * raising an error. Example: limit 500, language "en_US" and version "2.3.1-beta" give
     * limit=100, language=en-US and appVersion=2.3.1.
     */
    static String inboxPath(String userId, String language, String appVersion, int limit, String before)
            throws Exception {
        // The limit is clamped to 1..100, so 0 or a negative value becomes 1.
        String next = "/app/operation-messages/inbox?limit=" + clamp(limit, 1, 100);
        // The paging cursor is added only when non-empty, and it is URL-encoded because it is
        // opaque text.
        if (before != null && !before.isEmpty()) next += "&cursor=" + encode(before);
        final String normalizedLanguage = language == null ? "" : language.trim().replace('_', '-');
        // Accepts at most 16 characters: a 2–3 letter primary subtag followed by subtags of 1–8
        // alphanumerics; Locale then canonicalises the case.
        if (normalizedLanguage.length() <= 16
                && normalizedLanguage.matches("(?i)[a-z]{2,3}(?:-[a-z0-9]{1,8})*")) {
            next += "&language=" + encode(Locale.forLanguageTag(normalizedLanguage).toLanguageTag());
        }
        final String normalizedVersion = appVersion == null ? "" : appVersion.trim();
        final Matcher version = Pattern
                .compile("^([0-9]+(?:\\.[0-9]+){0,4})(?:[-+][A-Za-z0-9.-]+)?$")
                .matcher(normalizedVersion);
        // Keeps one to five numeric components and drops any "-" or "+" suffix; "1.2.3.4.5.6" has
        // six components, so no appVersion is sent.
        if (normalizedVersion.length() <= 64 && version.matches()
                && version.group(1).length() <= 32) {
            next += "&appVersion=" + encode(version.group(1));
        }
        return next;
    }

    @Override
    public JSONObject getInstallationStatus(String installationId, String token) throws Exception {
        // The status lookup is the only call that passes true, so it bypasses HTTP caches.
        return requestWithRefresh("GET", installationStatusPath(installationId), null, token, null, true);
    }

    static String installationStatusPath(String installationId) {
        return "/app/push-installations/" + safeInstallationId(installationId) + "/status";
    }

    JSONObject getDelivery(String deliveryId, String userId, String token) throws Exception {
        return requestWithRefresh("GET", "/app/operation-messages/deliveries/" + safeDeliveryId(deliveryId), null, token, null);
    }

    JSONObject markRead(String deliveryId, String token) throws Exception {
        // Sends an empty "{}" body, so this PUT still carries a JSON Content-Type and a fixed
        // length.
        return requestWithRefresh("PUT", "/app/operation-messages/deliveries/" + safeDeliveryId(deliveryId) + "/read", new JSONObject(), token, null);
    }

    JSONObject recordEvent(String deliveryId, String userId, String event, String idempotencyKey, String token) throws Exception {
        // Only these four event names are accepted; anything else fails before a request is built.
        if (!"notification_posted".equals(event) && !"opened".equals(event) && !"click".equals(event) && !"dismiss".equals(event)) {
            throw new IllegalArgumentException("Unsupported operational-message event.");
        }
        // Reusing the caller's key lets a repeated call be deduplicated. With no key, each call
        // gets a new random UUID, and the 401 retry inside requestWithRefresh reuses it.
        final String key = idempotencyKey == null || idempotencyKey.isEmpty()
                ? UUID.randomUUID().toString()
                : idempotencyKey;
        JSONObject payload = new JSONObject().put("event", event);
        return requestWithRefresh("POST", "/app/operation-messages/deliveries/" + safeDeliveryId(deliveryId) + "/events",
                payload, token, key);
    }

    @Override
    public JSONObject registerInstallation(String installationId, String fid, String country, String locale,
                                            String appVersion, String token) throws Exception {
        // The fid must be non-blank and at most 256 characters before any other field is checked.
        if (fid == null || fid.trim().isEmpty() || fid.length() > 256) {
            throw new IllegalArgumentException("Firebase registration is unavailable.");
        }
        // The granted registration includes the fid; registerDeniedInstallation sends the same
        // fields without it and with permission "denied".
        JSONObject payload = new JSONObject()
                .put("fid", fid)
                .put("platform", "android")
                .put("market", safeCountry(country))
                .put("language", safeLocale(locale))
                .put("appVersion", safeVersion(appVersion))
                .put("systemNotificationPermission", "granted");
        // Each call generates a new idempotency key, which is shared only with its own 401 retry.
        return requestWithRefresh("PUT", "/app/push-installations/" + safeInstallationId(installationId), payload,
                token, UUID.randomUUID().toString());
    }

    @Override
    public void registerDeniedInstallation(String installationId, String country, String locale,
                                           String appVersion, String token) throws Exception {
        JSONObject payload = new JSONObject()
                .put("platform", "android")
                .put("market", safeCountry(country))
                .put("language", safeLocale(locale))
                .put("appVersion", safeVersion(appVersion))
                .put("systemNotificationPermission", "denied");
        // The response body is discarded; failures still surface as exceptions.
        requestWithRefresh("PUT", "/app/push-installations/" + safeInstallationId(installationId), payload,
                token, UUID.randomUUID().toString());
    }

    @Override
    public JSONObject revokeInstallation(String installationId, String token) throws Exception {
        return requestWithRefresh("DELETE", "/app/push-installations/" + safeInstallationId(installationId),
                null, token, UUID.randomUUID().toString());
    }

    private JSONObject requestWithRefresh(String method, String path, JSONObject payload, String token,
                                          String idempotencyKey) throws Exception {
        return requestWithRefresh(method, path, payload, token, idempotencyKey, false);
    }

    private JSONObject requestWithRefresh(String method, String path, JSONObject payload, String token,
                                          String idempotencyKey, boolean clearHttpCaches) throws Exception {
        // Fails fast before any connection is opened when construction got a blank base URL.
        if (baseUrl.isEmpty()) throw new IllegalStateException("The App API is unavailable.");
        // A null token becomes "", and requestOnce then sends the request with no Authorization
        // header.
        final String requestToken = token == null ? "" : token;
        try {
            return requestOnce(method, path, payload, requestToken, idempotencyKey, clearHttpCaches);
        } catch (ApiException error) {
            // Only 401 triggers a refresh; other statuses and non-ApiException failures propagate
            // unchanged.
            if (error.statusCode != HttpURLConnection.HTTP_UNAUTHORIZED) throw error;
            final String userId = AppEventClient.userIdForAccessToken(requestToken);
            // When no user can be derived from the token, no refresh is attempted and a uniform
            // "unauthorized" error is thrown.
            if (userId.isEmpty()) {
                throw new ApiException(error.statusCode, "unauthorized", "Your app session has expired.");
            }
            final String freshToken = AppIdentityClient.refreshAfterUnauthorized(requestToken, userId);
            if (freshToken == null || freshToken.isEmpty()) {
                throw new ApiException(error.statusCode, "unauthorized", "Your app session has expired.");
            }
            // The retry is not wrapped, so a second 401 surfaces as the backend's own ApiException
            // and never loops.
            return requestOnce(method, path, payload, freshToken, idempotencyKey, clearHttpCaches);
        }
    }

    private JSONObject requestOnce(String method, String path, JSONObject payload, String token,
                                   String idempotencyKey) throws Exception {
        return requestOnce(method, path, payload, token, idempotencyKey, false);
    }

    private JSONObject requestOnce(String method, String path, JSONObject payload, String token,
                                   String idempotencyKey, boolean clearHttpCaches) throws Exception {
        // Every request goes to the fixed base URL plus a path that starts with "/".
        final HttpURLConnection request = connections.open(new URL(baseUrl + path));
        request.setRequestMethod(method);
        if (clearHttpCaches) {
            request.setUseCaches(false);
            request.setRequestProperty("Cache-Control", "no-cache, no-store");
            request.setRequestProperty("Pragma", "no-cache");
        }
        // Waits 12 s to connect and 18 s for each read.
        request.setConnectTimeout(12000);
        request.setReadTimeout(18000);
        request.setRequestProperty("Accept", "application/json");
        if (token != null && !token.isEmpty()) request.setRequestProperty("Authorization", "Bearer " + token);
        if (idempotencyKey != null && !idempotencyKey.isEmpty()) request.setRequestProperty("Idempotency-Key", idempotencyKey);
        // The payload is serialized once, so the fixed length set below matches the bytes written.
        final byte[] bytes = payload == null ? null : payload.toString().getBytes(StandardCharsets.UTF_8);
        if (bytes != null) {
            request.setDoOutput(true);
            request.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // Sets Content-Length up front and streams without buffering the whole body; it must
            // be called before the connection starts.
            request.setFixedLengthStreamingMode(bytes.length);
        }
        try {
            if (bytes != null) {
                // The body must be written before getResponseCode, which sends the request and
                // reads the status.
                try (OutputStream output = new BufferedOutputStream(request.getOutputStream())) {
                    output.write(bytes);
                }
            }
            final int status = request.getResponseCode();
            // Error bodies come from the error stream, which can be null; readLimited turns null
            // into "".
            final InputStream stream = status >= 400 ? request.getErrorStream() : request.getInputStream();
            final String text = readLimited(stream);
            // Any status outside 2xx, including 1xx and 3xx such as 304, becomes an ApiException.
            if (status < 200 || status >= 300) throw apiException(status, text);
            // An empty 2xx body becomes an empty object; a body that is not a JSON object makes
            // JSONObject throw.
            return text.isEmpty() ? new JSONObject() : new JSONObject(text);
        } finally {
            // Disconnects on both success and failure.
            request.disconnect();
        }
    }

    /**
     * Reads the whole stream into memory and decodes it as UTF-8 only at the end.
     */
    private static String readLimited(InputStream stream) throws Exception {
        if (stream == null) return "";
        try (InputStream input = new BufferedInputStream(stream); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) {
                // The cap is checked before each chunk is written: with 999,000 bytes held, a
                // further 4,096-byte read (1,003,096) throws.
                if (output.size() + read > 1_000_000) throw new IllegalStateException("App response exceeded its size limit.");
                output.write(buffer, 0, read);
            }
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Falls back to a status-only message. It prefers a trimmed non-empty "message" string,
     * otherwise the first element of a non-empty "message" array; for example
     * {"message":["a","b"]} gives "a". An HTML 503 body keeps the default text and an empty code.
     */
    private static ApiException apiException(int status, String text) {
        String code = "";
        String message = "Operational messages request failed (HTTP " + status + ").";
        try {
            JSONObject value = new JSONObject(text);
            code = value.optString("code", "");
            Object rawMessage = value.opt("message");
            if (rawMessage instanceof String && !((String) rawMessage).trim().isEmpty()) {
                message = ((String) rawMessage).trim();
            } else if (rawMessage instanceof JSONArray && ((JSONArray) rawMessage).length() > 0) {
                message = ((JSONArray) rawMessage).optString(0, message);
            }
        } catch (Exception ignored) {
            // Preserve the status-based message when the backend did not return JSON.
        }
        return new ApiException(status, code, message);
    }

    private static String safeDeliveryId(String value) {
        // Checks the case-insensitive 8-4-4-4-12 hex shape on the untrimmed value, so surrounding
        // spaces fail; the value is returned unchanged.
        if (value == null || !value.matches("(?i)[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")) {
            throw new IllegalArgumentException("Invalid message identifier.");
        }
        return value;
    }

    private static String safeInstallationId(String value) {
        // Installation IDs are checked against the same UUID shape.
        return safeDeliveryId(value);
    }

    private static String safeCountry(String value) {
        // Example: " us " becomes "US". "GLOBAL" in any case maps to an empty market, and an empty
        // market is allowed.
        final String next = value == null ? "" : value.trim().toUpperCase(Locale.ROOT);
        if ("GLOBAL".equals(next)) return "";
        if (!next.isEmpty() && !next.matches("[A-Z]{2}")) {
            throw new IllegalArgumentException("Invalid operational-message market.");
        }
        return next;
    }

    private static String safeLocale(String value) {
        final String next = value == null ? "" : value.trim();
        // Stricter than the inbox filter: subtags need 2–8 characters, empty input is rejected,
        // and underscores are not converted, so "en_US" throws.
        if (next.length() > 32 || !next.matches("(?i)[a-z]{2,3}(?:-[a-z0-9]{2,8})*")) {
            throw new IllegalArgumentException("Select a valid app language to enable notifications.");
        }
        return next;
    }

    private static String safeVersion(String value) {
        // A null, blank or longer-than-64-character version becomes "unknown" instead of raising
        // an error.
        final String next = value == null ? "unknown" : value.trim();
        return next.isEmpty() || next.length() > 64 ? "unknown" : next;
    }

    private static String encode(String value) throws Exception {
        // Uses form encoding, so a space becomes "+"; null is encoded as "".
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8.name());
    }

    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
