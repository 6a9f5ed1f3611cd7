/*
 * Fetches a privacy export over HTTP on one background thread and writes it to a content URI, tied
 * throughout to the account identity scope captured when the download starts. Nearly every step
 * checks that the scope is still current and the download not canceled, including the token read,
 * connection setup, each read and each write chunk. A scope change fires a listener that cancels
 * stale downloads, and their open connections are disconnected on a separate thread. A 401 gets
 * one token refresh and one retry. Completion is reported at most once and is posted to the main
 * thread inside the owner scope.
 */
package com.altedex.app;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

/** Downloads privacy export files for the current account into a caller-chosen document. */
final class PrivacyExportClient {
    /**
     * readBounded fails as soon as the next chunk would push the buffered body past this size, so
     * one byte over 15 MiB is rejected.
     */
    private static final int MAX_RESPONSE_BYTES = 15 * 1024 * 1024;

    /**
     * One worker thread, so downloads run one at a time in submission order. It is a daemon
     * thread, so it does not keep the process alive.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "altedex-privacy-export");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Disconnects run here so that cancel() never blocks its caller on network teardown and is not
     * queued behind the download that holds the worker.
     */
    private static final ExecutorService CANCELLATIONS = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "altedex-privacy-export-cancel");
        thread.setDaemon(true);
        return thread;
    });
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Holds only downloads that got past the token read. cancelStaleDownloads scans it, and finish
     * removes entries.
     */
    private static final Set<Download> ACTIVE_DOWNLOADS = ConcurrentHashMap.newKeySet();

    interface Callback {
        void onComplete(Exception error);
    }

    /**
     * As a CancellationException, and so unchecked, it can be thrown out of the scoped lambdas
     * without declaring it.
     */
    static final class IdentityChangedException extends CancellationException {
        final String code = "CONSUMER_IDENTITY_CHANGED";

        IdentityChangedException() {
            super("Data export was canceled because the account changed.");
        }
    }

    private static final class Download {
        final AppEventClient.IdentityScope owner;
        final Callback callback;
        /**
         * Set once and never cleared. completionPosted guards finish, and connection exposes the
         * in-flight request so cancel can disconnect it.
         */
        final AtomicBoolean canceled = new AtomicBoolean();
        final AtomicBoolean completionPosted = new AtomicBoolean();
        final AtomicReference<HttpURLConnection> connection = new AtomicReference<>();

        Download(AppEventClient.IdentityScope owner, Callback callback) {
            this.owner = owner;
            this.callback = callback;
        }

        boolean current() {
            return !canceled.get() && AppEventClient.isIdentityScopeCurrent(owner);
        }

        /**
         * It cancels before throwing, so the first check that sees a stale scope also disconnects
         * and reports completion.
         */
        void requireCurrent() {
            if (!current()) {
                cancel();
                throw new IdentityChangedException();
            }
        }

        /**
         * The compareAndSet limits the disconnect to the first call. finish runs on every call,
         * but its own guard makes repeats do nothing.
         */
        void cancel() {
            if (canceled.compareAndSet(false, true)) {
                HttpURLConnection activeConnection = connection.get();
                if (activeConnection != null) {
                    CANCELLATIONS.execute(() -> {
                        try {
                            activeConnection.disconnect();
                        } catch (RuntimeException ignored) {
                        }
                    });
                }
            }
            finish(new IdentityChangedException());
        }

        void local(AppEventClient.IdentityScopeAction action) throws Exception {
            requireCurrent();
            boolean committed = AppEventClient.runWithIdentityScope(owner, () -> {
                // Checked again here because a cancel can land between requireCurrent and entry
                // into the scope.
                if (canceled.get()) {
                    throw new IdentityChangedException();
                }
                action.run();
            });
            // A false result from the scoped run is handled the same as an identity change.
            if (!committed) {
                cancel();
                throw new IdentityChangedException();
            }
        }

        void finish(Exception error) {
            // The first caller wins, so a success racing a cancel yields exactly one callback.
            // Without a callback, the download only leaves the active set.
            if (!completionPosted.compareAndSet(false, true)) {
                return;
            }
            if (callback == null) {
                ACTIVE_DOWNLOADS.remove(this);
                return;
            }
            MAIN.post(() -> {
                try {
                    // If the download was canceled after the error was chosen, the callback gets
                    // IdentityChangedException instead. If the scoped run reports false, the
                    // callback is still invoked, outside the scope, with an identity change.
                    boolean current = AppEventClient.runWithIdentityScope(owner,
                            () -> callback.onComplete(canceled.get() ? new IdentityChangedException() : error));
                    if (!current) {
                        callback.onComplete(new IdentityChangedException());
                    }
                } catch (RuntimeException throwable) {
                    // Failures from the callback propagate on the main looper, with checked
                    // exceptions wrapped. The finally block still removes the download from the
                    // set.
                    throw throwable;
                } catch (Exception throwable) {
                    throw new IllegalStateException("Data export callback failed.", throwable);
                } finally {
                    ACTIVE_DOWNLOADS.remove(this);
                }
            });
        }
    }

    /**
     * A single shared Runnable, passed to addIdentityScopeListener by every constructor call.
     */
    private static final Runnable IDENTITY_CHANGED = PrivacyExportClient::cancelStaleDownloads;
    private final ContentResolver resolver;
    private final String baseUrl;

    PrivacyExportClient(ContentResolver resolver, String buildApiBase) {
        this.resolver = resolver;
        String normalized = buildApiBase == null ? "" : buildApiBase.trim();
        while (normalized.endsWith("/")) normalized = normalized.substring(0, normalized.length() - 1);
        this.baseUrl = normalized;
        AppEventClient.addIdentityScopeListener(IDENTITY_CHANGED);
    }

    private static void cancelStaleDownloads() {
        for (Download download : ACTIVE_DOWNLOADS) {
            if (!download.current()) download.cancel();
        }
    }

    void downloadTo(Uri destination, String requestId, String userId, Callback callback) {
        // A null user id becomes "" before the scope is captured.
        String expectedUserId = userId == null ? "" : userId.trim();
        downloadTo(destination, requestId, expectedUserId,
                AppEventClient.captureIdentityScope(expectedUserId), callback);
    }

    void downloadTo(Uri destination, String requestId, String expectedOwnerUserId,
                    AppEventClient.IdentityScope owner, Callback callback) {
        Download download = new Download(owner, callback);
        // With no scope, cancel reports IdentityChangedException through finish.
        if (owner == null) {
            download.cancel();
            return;
        }
        if (baseUrl.isEmpty()) {
            download.finish(new IllegalStateException("Privacy export is not configured for this build."));
            return;
        }
        // Only the length and character set are checked, so 36 hex digits or hyphens in any order
        // pass.
        if (destination == null || requestId == null || !requestId.matches("[0-9a-fA-F-]{36}")) {
            download.finish(new IllegalArgumentException("The export destination or request ID is invalid."));
            return;
        }
        final String token;
        try {
            // The lambda cannot assign a local, so the token comes out through a one-element
            // array.
            final String[] holder = new String[1];
            download.local(() -> {
                holder[0] = AppEventClient.sessionToken();
                // Registering in the same scoped action as the token read means only downloads
                // holding a token are tracked for cancellation.
                ACTIVE_DOWNLOADS.add(download);
            });
            token = holder[0];
        } catch (Exception error) {
            download.finish(error);
            return;
        }
        EXECUTOR.execute(() -> {
            Exception failure = null;
            try {
                download.requireCurrent();
                byte[] body;
                try {
                    body = fetch(download, requestId, token);
                } catch (ApiException error) {
                    download.requireCurrent();
                    // Only a 401 gets the refresh-and-retry path, and only once. Any other status
                    // is rethrown unchanged.
                    if (error.statusCode != 401) throw error;
                    String replacement = AppIdentityClient.refreshAfterUnauthorized(
                            token, owner.userId, owner);
                    download.requireCurrent();
                    // If the refresh yields nothing new, the original 401 is reported rather than
                    // repeating the same request.
                    if (replacement == null || replacement.isEmpty() || replacement.equals(token)) throw error;
                    try {
                        body = fetch(download, requestId, replacement);
                    } catch (ApiException replayError) {
                        download.requireCurrent();
                        // A 401 on the refreshed token as well clears that session before the
                        // error is reported.
                        if (replayError.statusCode == 401) {
                            AppIdentityClient.clearSessionAfterUnauthorized(
                                    replacement, owner.userId, owner);
                        }
                        throw replayError;
                    }
                }
                download.requireCurrent();
                final OutputStream[] outputHolder = new OutputStream[1];
                download.local(() -> {
                    // Mode "wt" truncates the destination, so a shorter export does not leave old
                    // bytes at the end. It is opened inside the scope like every other local step.
                    outputHolder[0] = resolver.openOutputStream(destination, "wt");
                    if (outputHolder[0] == null) {
                        throw new IllegalStateException("Could not open the selected file for writing.");
                    }
                });
                try (OutputStream output = outputHolder[0]) {
                    int written = 0;
                    // Each 8 KiB chunk is written in its own scoped call, so a scope change stops
                    // the write partway. For example, 20000 bytes are written as 8192, 8192 and
                    // 3616.
                    while (written < body.length) {
                        int count = Math.min(8192, body.length - written);
                        // Effectively final copies, because the lambda cannot capture the changing
                        // loop counter.
                        byte[] currentBody = body;
                        int currentWritten = written;
                        download.local(() -> output.write(currentBody, currentWritten, count));
                        written += count;
                    }
                    download.local(output::flush);
                }
                download.requireCurrent();
            } catch (Exception error) {
                // Any error raised after the download stopped being current is reported as an
                // identity change rather than its own cause.
                failure = download.current() ? error : new IdentityChangedException();
            }
            // A null failure means success.
            download.finish(failure);
        });
    }

    /**
     * Carries the HTTP status so downloadTo can tell a 401 from other failures.
     */
    private static final class ApiException extends IllegalStateException {
        final int statusCode;

        ApiException(int statusCode, String message) {
            super(message);
            this.statusCode = statusCode;
        }
    }

    private byte[] fetch(Download download, String requestId, String token) throws Exception {
        download.requireCurrent();
        String encoded = URLEncoder.encode(requestId, StandardCharsets.UTF_8.name());
        HttpURLConnection connection = (HttpURLConnection) new URL(
                baseUrl + "/app/privacy-requests/" + encoded + "/export").openConnection();
        byte[] body;
        try {
            // Redirects are not followed, so a 3xx status lands in the failure branch below.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Authorization", "Bearer " + token);
            connection.setRequestProperty("Cache-Control", "no-store");
            connection.setRequestProperty("Accept", "application/json");
            // The connection is published inside the scope so that cancel() can disconnect it. The
            // check after it catches a cancel that happened before the publish.
            download.local(() -> download.connection.set(connection));
            download.requireCurrent();
            int status = connection.getResponseCode();
            download.requireCurrent();
            // The error stream is used for status 400 and above. If it is null, readBounded
            // returns an empty body.
            body = readBounded(download, status >= 400
                    ? connection.getErrorStream() : connection.getInputStream());
            download.requireCurrent();
            if (status < 200 || status >= 300) {
                String message = "Data export request failed (HTTP " + status + ").";
                try {
                    // The message is taken from a string "message" field or from the first element
                    // of an array. Unparsable bodies keep the default HTTP-status text.
                    Object raw = new JSONObject(new String(body, StandardCharsets.UTF_8)).opt("message");
                    if (raw instanceof String) message = (String) raw;
                    else if (raw instanceof JSONArray && ((JSONArray) raw).length() > 0) {
                        message = ((JSONArray) raw).optString(0, message);
                    }
                } catch (Exception ignored) {
                }
                throw new ApiException(status, message);
            }
        } finally {
            // The slot is cleared only if it still holds this connection, so a later request's
            // connection is never dropped.
            download.connection.compareAndSet(connection, null);
            connection.disconnect();
        }
        return body;
    }

    private byte[] readBounded(Download download, InputStream input) throws Exception {
        // An empty body makes the JSON parse in fetch fail, so the default message is used.
        if (input == null) return new byte[0];
        try (BufferedInputStream source = new BufferedInputStream(input);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            while (true) {
                // The checks on both sides of a blocking read stop the loop as soon as a cancel's
                // disconnect wakes the read.
                download.requireCurrent();
                int count = source.read(buffer);
                download.requireCurrent();
                if (count == -1) break;
                // The limit is checked before writing, so the buffer never holds more than
                // MAX_RESPONSE_BYTES.
                if (output.size() + count > MAX_RESPONSE_BYTES) {
                    throw new IllegalStateException("Data export exceeded the 15 MiB limit.");
                }
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        }
    }
}
