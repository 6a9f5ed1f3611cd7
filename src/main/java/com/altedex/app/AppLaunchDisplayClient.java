/*
 * Fetches an app-launch ad assignment and reports an assignment as shown, using
 * bearer-authenticated HTTPS calls run on a background executor. getAssignment and shown build the
 * path and hand it to request, which does the network work on the worker and returns a Request
 * handle at once. The worker rechecks cancellation and the caller's stillActive supplier before
 * connecting, before writing a body and after reading. It then passes either a parsed JSON
 * Response or the error to the Callback, and drops both once the request is cancelled or inactive.
 */
package com.altedex.app;

import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

final class AppLaunchDisplayClient {
    /**
     * Cap on response body bytes (1 MiB); the read loop fails as soon as the running total passes
     * it.
     */
    private static final int RESPONSE_LIMIT = 1_048_576;
    /**
     * Pool of two daemon threads shared by clients built from an AppDeliveryClient; as daemons
     * they do not keep the JVM alive.
     */
    private static final Executor WORKER =
        Executors.newFixedThreadPool(2, work -> {
            Thread thread = new Thread(work, "altedex-launch-delivery");
            thread.setDaemon(true);
            return thread;
        });

    /**
     * Lets the four-argument constructor take a different connection source, alongside a different
     * executor.
     */
    interface ConnectionFactory {
        HttpURLConnection open(URL url) throws Exception;
    }

    static final class Response {
        final JSONObject body;
        /**
         * Zero when the Date header is missing or unparsable, because getHeaderFieldDate returns
         * its default then.
         */
        final long serverDateMillis;
        /**
         * startedElapsed and receivedElapsed bracket the exchange in SystemClock.elapsedRealtime
         * time, so the server date can be related to the device clock.
         */
        final long startedElapsed;
        final long receivedElapsed;

        Response(
            JSONObject body,
            long serverDateMillis,
            long startedElapsed,
            long receivedElapsed
        ) {
            this.body = body;
            this.serverDateMillis = serverDateMillis;
            this.startedElapsed = startedElapsed;
            this.receivedElapsed = receivedElapsed;
        }
    }

    interface Callback {
        void complete(Response response, Exception error);
    }

    static final class Request {
        private final AtomicBoolean cancelled = new AtomicBoolean();
        /**
         * Written by the worker thread and read by cancel on the caller's thread, hence volatile.
         */
        private volatile HttpURLConnection connection;

        /**
         * Disconnecting makes blocked I/O on the worker fail; that failure is then dropped because
         * the catch block sees the cancelled flag.
         */
        void cancel() {
            cancelled.set(true);
            HttpURLConnection current = connection;
            if (current != null) {
                current.disconnect();
            }
        }

        boolean cancelled() {
            return cancelled.get();
        }
    }

    /**
     * Also raised for 3xx responses, since redirects are not followed.
     */
    static final class Failure extends IOException {
        final int status;

        Failure(int status) {
            super("Launch delivery failed (HTTP " + status + ").");
            this.status = status;
        }
    }

    private final String base;
    private final String appVersion;
    private final Executor worker;
    private final ConnectionFactory connections;

    AppLaunchDisplayClient(AppDeliveryClient delivery) {
        this(
            delivery.functionalBaseUrl(),
            delivery.functionalAppVersion(),
            WORKER,
            url -> (HttpURLConnection) url.openConnection()
        );
    }

    AppLaunchDisplayClient(
        String base,
        String appVersion,
        Executor worker,
        ConnectionFactory connections
    ) {
        this.base = base;
        this.appVersion = appVersion;
        this.worker = worker;
        this.connections = connections;
    }

    String appVersion() {
        return appVersion;
    }

    Request getAssignment(
        String country,
        String language,
        String token,
        BooleanSupplier stillActive,
        Callback callback
    ) {
        // With an empty country and language "en", this gives
        // "/app/ads?placement=app_launch&language=en&appVersion=…&deliveryProtocol=visible_v1". A
        // null language or appVersion makes encode throw on the caller's thread.
        String path =
            "/app/ads?placement=app_launch" +
            (country == null || country.isEmpty()
                ? ""
                : "&country=" + encode(country)) +
            "&language=" + encode(language) +
            "&appVersion=" + encode(appVersion) +
            "&deliveryProtocol=visible_v1";
        return request("GET", path, null, token, stillActive, callback);
    }

    Request shown(
        String assignmentId,
        JSONObject body,
        String token,
        BooleanSupplier stillActive,
        Callback callback
    ) {
        // Checked before the id is placed in the path, so a bad id throws here instead of reaching
        // the callback.
        if (!AppLaunchDisplaySession.uuid(assignmentId)) {
            throw new IllegalArgumentException("Invalid launch assignment.");
        }
        return request(
            "POST",
            "/app/ad-deliveries/" + assignmentId + "/shown",
            body,
            token,
            stillActive,
            callback
        );
    }

    private Request request(
        String method,
        String path,
        JSONObject postedBody,
        String token,
        BooleanSupplier stillActive,
        Callback callback
    ) {
        Request request = new Request();
        worker.execute(() -> {
            long started = SystemClock.elapsedRealtime();
            HttpURLConnection connection = null;
            try {
                // Returns without any callback when the request was cancelled or the caller is no
                // longer active.
                if (request.cancelled() || !stillActive.getAsBoolean()) return;
                // A blank token or non-HTTPS base is reported through the callback as an
                // IOException, not thrown to the caller.
                if (
                    token == null ||
                    token.trim().isEmpty() ||
                    base == null ||
                    !base.startsWith("https://")
                ) {
                    throw new IOException(
                        "An authenticated HTTPS launch delivery is required."
                    );
                }
                connection = connections.open(new URL(base + path));
                // Publishing the connection lets cancel disconnect it. The recheck below covers a
                // cancel that ran before this assignment.
                request.connection = connection;
                if (request.cancelled() || !stillActive.getAsBoolean()) {
                    return;
                }
                connection.setInstanceFollowRedirects(false);
                connection.setUseCaches(false);
                connection.setRequestMethod(method);
                connection.setConnectTimeout(5_000);
                connection.setReadTimeout(8_000);
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("Cache-Control", "no-store");
                connection.setRequestProperty(
                    "Authorization",
                    "Bearer " + token
                );
                if (postedBody != null) {
                    byte[] bytes = postedBody.toString()
                        .getBytes(StandardCharsets.UTF_8);
                    connection.setDoOutput(true);
                    connection.setRequestProperty(
                        "Content-Type",
                        "application/json; charset=utf-8"
                    );
                    // Sends a Content-Length for the exact byte count and must be set before
                    // getOutputStream.
                    connection.setFixedLengthStreamingMode(bytes.length);
                    if (request.cancelled() || !stillActive.getAsBoolean()) {
                        return;
                    }
                    try (OutputStream output = connection.getOutputStream()) {
                        output.write(bytes);
                    }
                }
                // For a GET this is what sends the request.
                int status = connection.getResponseCode();
                if (status < 200 || status >= 300) {
                    throw new Failure(status);
                }
                byte[] bytes;
                try (InputStream input = connection.getInputStream()) {
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    byte[] chunk = new byte[4096];
                    int total = 0;
                    int count;
                    while ((count = input.read(chunk)) != -1) {
                        total += count;
                        // For example, a body of exactly 1,048,576 bytes is read, but 1,048,577
                        // bytes throws.
                        if (total > RESPONSE_LIMIT) {
                            throw new IOException(
                                "Launch response exceeds limit."
                            );
                        }
                        buffer.write(chunk, 0, count);
                    }
                    bytes = buffer.toByteArray();
                }
                // A body that is not a JSON object makes JSONObject throw, which is handled by the
                // catch block below.
                Response response = new Response(
                    new JSONObject(
                        new String(bytes, StandardCharsets.UTF_8)
                    ),
                    connection.getHeaderFieldDate("Date", 0),
                    started,
                    SystemClock.elapsedRealtime()
                );
                if (request.cancelled() || !stillActive.getAsBoolean()) {
                    return;
                }
                callback.complete(response, null);
            } catch (Exception error) {
                if (request.cancelled() || !stillActive.getAsBoolean()) {
                    return;
                }
                // If callback.complete with a response throws, that exception also lands here and
                // the callback is called again with the error.
                callback.complete(null, error);
            } finally {
                // Cleared first so a later cancel does not disconnect a connection this block is
                // already closing.
                request.connection = null;
                if (connection != null) {
                    connection.disconnect();
                }
            }
        });
        return request;
    }

    /**
     * Wraps the checked encoding exception so callers need no try block.
     */
    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (Exception error) {
            throw new IllegalArgumentException(error);
        }
    }
}
