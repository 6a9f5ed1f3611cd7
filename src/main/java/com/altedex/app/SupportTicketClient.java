/*
 * Sends authenticated JSON requests to a support-ticket HTTP service and reports each result on
 * the main thread. The public methods build a path and optional body and pass them to request,
 * which checks that a base URL is set, runs requestOnce on a two-thread daemon pool, and retries
 * once with a refreshed token after a 401. requestOnce performs a single HTTP exchange, caps the
 * response at 1,000,000 bytes and turns any non-2xx status into an ApiException carrying that
 * status. Every result reaches the caller through dispatch, which posts to the main looper and
 * drops a null callback.
 */
package com.altedex.app;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class SupportTicketClient {
    /**
     * Daemon threads do not keep the process alive; at most two requests run at once and the rest
     * queue.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2, task -> {
        Thread thread = new Thread(task, "altedex-support-tickets");
        thread.setDaemon(true);
        return thread;
    });
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private final String baseUrl;

    /**
     * On success response is non-null and error is null; on failure response is null and error is
     * set.
     */
    interface Callback { void onComplete(JSONObject response, Exception error); }

    SupportTicketClient(String baseUrl) {
        String normalized = baseUrl == null ? "" : baseUrl.trim();
        while (normalized.endsWith("/")) normalized = normalized.substring(0, normalized.length() - 1);
        this.baseUrl = normalized;
    }

    void listMine(int page, int limit, String token, Callback callback) {
        // Page is at least 1 and limit stays within 1..50, so page 0 with limit 80 becomes
        // page=1&limit=50.
        request("GET", "/app/support/tickets?page=" + Math.max(1, page) + "&limit="
                + Math.min(50, Math.max(1, limit)), null, null, token, callback);
    }

    void getMine(String publicId, String token, Callback callback) {
        request("GET", "/app/support/tickets/" + publicId, null, null, token, callback);
    }

    void submit(String category, String subject, String message, String idempotencyKey,
                String token, Callback callback) {
        // JSONObject.put declares a checked JSONException; any failure is delivered through the
        // callback instead of being thrown.
        try {
            JSONObject body = new JSONObject()
                    .put("category", category)
                    .put("subject", subject)
                    .put("message", message);
            request("POST", "/app/support/tickets", body, idempotencyKey, token, callback);
        } catch (Exception exception) {
            dispatch(callback, null, exception);
        }
    }

    private void request(String method, String path, JSONObject body, String idempotencyKey,
                         String token, Callback callback) {
        // A missing base URL fails at once but is still reported on the main thread.
        if (baseUrl.isEmpty()) {
            dispatch(callback, null, new IllegalStateException("Support service is not configured for this build."));
            return;
        }
        String accessToken = token == null ? "" : token.trim();
        // The session user id is resolved before the background work starts; an empty id disables
        // the refresh retry below.
        String sessionUserId = AppEventClient.userIdForAccessToken(accessToken);
        EXECUTOR.execute(() -> {
            JSONObject response = null;
            Exception error = null;
            try {
                try {
                    response = requestOnce(method, path, body, idempotencyKey, accessToken);
                } catch (ApiException firstFailure) {
                    // A rejected token is refreshed once and the request retried with the new one.
                    if (firstFailure.statusCode != 401 || sessionUserId.isEmpty()) {
                        throw firstFailure;
                    }
                    String replacementToken = AppIdentityClient.refreshAfterUnauthorized(accessToken, sessionUserId);
                    // A null, empty or unchanged token means a retry would not help, so the first
                    // failure is reported.
                    if (replacementToken == null || replacementToken.isEmpty()
                            || replacementToken.equals(accessToken)) {
                        throw firstFailure;
                    }
                    try {
                        response = requestOnce(method, path, body, idempotencyKey, replacementToken);
                    } catch (ApiException retryFailure) {
                        // A second 401 with the new token clears the session for that user.
                        if (retryFailure.statusCode == 401) {
                            AppIdentityClient.clearSessionAfterUnauthorized(
                                    replacementToken, sessionUserId);
                        }
                        throw retryFailure;
                    }
                }
            } catch (Exception failure) {
                error = failure;
            }
            dispatch(callback, response, error);
        });
    }

    private JSONObject requestOnce(
            String method,
            String path,
            JSONObject body,
            String idempotencyKey,
            String accessToken
    ) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        // Redirects are not followed, so a 3xx response fails the status check below.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(method);
        // The connect timeout is 5 seconds and the read timeout 10 seconds.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(10000);
        connection.setRequestProperty("Cache-Control", "no-store");
        connection.setRequestProperty("Accept", "application/json");
        if (accessToken != null && !accessToken.isEmpty()) {
            connection.setRequestProperty("Authorization", "Bearer " + accessToken);
        }
        if (idempotencyKey != null && !idempotencyKey.trim().isEmpty()) {
            connection.setRequestProperty("Idempotency-Key", idempotencyKey.trim());
        }
        byte[] payload = body == null ? null : body.toString().getBytes(StandardCharsets.UTF_8);
        if (payload != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // Fixed-length streaming sends the exact byte count of the UTF-8 payload written
            // below.
            connection.setFixedLengthStreamingMode(payload.length);
        }
        try {
            if (payload != null) {
                try (OutputStream output = new BufferedOutputStream(connection.getOutputStream())) {
                    output.write(payload);
                }
            }
            int status = connection.getResponseCode();
            // For status 400 and above the error stream is read, which may be null, leaving the
            // text empty.
            InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String text = "";
            if (stream != null) {
                try (InputStream input = new BufferedInputStream(stream);
                     ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[4096];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        // The limit is checked before writing: with 998,000 bytes stored and 4,096
                        // more read, the total of 1,002,096 exceeds it and the request fails.
                        if (output.size() + read > 1_000_000) {
                            throw new IllegalStateException("Support response exceeded the size limit.");
                        }
                        output.write(buffer, 0, read);
                    }
                    text = new String(output.toByteArray(), StandardCharsets.UTF_8);
                }
            }
            if (status < 200 || status >= 300) {
                String message = "Support request failed (HTTP " + status + ").";
                try {
                    // A string "message" field, or the first element of a "message" array,
                    // replaces the generic text.
                    Object value = new JSONObject(text).opt("message");
                    if (value instanceof String) message = (String) value;
                    else if (value instanceof JSONArray && ((JSONArray) value).length() > 0) {
                        message = ((JSONArray) value).optString(0, message);
                    }
                } catch (Exception ignored) {
                    // Keeps the generic HTTP status message when the body is not JSON.
                }
                throw new ApiException(status, message);
            }
            // An empty 2xx body, as with 204, yields an empty JSON object.
            return text.isEmpty() ? new JSONObject() : new JSONObject(text);
        } finally {
            // The connection is released on every outcome, including thrown errors.
            connection.disconnect();
        }
    }

    /**
     * As an unchecked exception it passes through the executor task, and statusCode lets request
     * detect a 401.
     */
    private static final class ApiException extends IllegalStateException {
        final int statusCode;

        ApiException(int statusCode, String message) {
            super(message);
            this.statusCode = statusCode;
        }
    }

    private static void dispatch(Callback callback, JSONObject response, Exception error) {
        if (callback == null) return;
        MAIN.post(() -> callback.onComplete(response, error));
    }
}
