/*
 * Reports the 30-minute membership test activation as unavailable. Both load and activate go
 * through request, which, while the caller's waiting supplier is true, posts an
 * IllegalStateException through dispatch (the main looper by default) and does not touch the
 * network. Because request only ever delivers an error, the parse step inside each callback is
 * skipped and the caller receives a null result with that error. The static parseCapability and
 * parseReceipt validate a JSON envelope that they share through envelope. send holds an HTTP
 * exchange with bearer auth, timeouts, no redirects and a 32 KiB response cap.
 */
package com.altedex.app;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONObject;

/** Fail-closed client for the backend's 30-minute membership test activation. */
final class AppMembershipTestActivationClient {
    static final String PATH = "/app/memberships/test-activation";
    static final String PLAN = "qa-test-activation-30m-v1";
    private static final int MAX_RESPONSE_BYTES = 32 * 1024;
    private static final int CONNECT_TIMEOUT_MS = 5_000;
    private static final int READ_TIMEOUT_MS = 8_000;
    /**
     * Shared by every instance built with the one-argument constructor, so their work runs one
     * task at a time on a single daemon thread that does not keep the process alive.
     */
    private static final Executor EXECUTOR =
            Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable, "altedex-test-membership");
                thread.setDaemon(true);
                return thread;
            });

    private interface JsonCallback {
        void complete(JSONObject response, Exception error);
    }

    interface ConnectionFactory {
        HttpURLConnection open(URL url) throws Exception;
    }

    interface CapabilityCallback {
        void complete(Capability capability, Exception error);
    }

    interface ActivationCallback {
        void complete(Receipt receipt, Exception error);
    }

    static final class Capability {
        final boolean canActivate;

        Capability(boolean canActivate) {
            this.canActivate = canActivate;
        }
    }

    /**
     * Holds entitlement fields exactly as parseReceipt accepted them; validFrom and validUntil
     * stay raw strings, although they were checked to lie exactly 30 minutes apart.
     */
    static final class Receipt {
        final String id;
        final String status;
        final String validFrom;
        final String validUntil;
        final boolean reused;

        Receipt(
                String id, String status, String validFrom, String validUntil, boolean reused) {
            this.id = id;
            this.status = status;
            this.validFrom = validFrom;
            this.validUntil = validUntil;
            this.reused = reused;
        }
    }

    private final String base;
    private final Executor executor;
    private final Consumer<Runnable> dispatch;
    private final ConnectionFactory connections;

    /**
     * Production wiring: callbacks are posted to the main looper, and connections come straight
     * from URL.openConnection.
     */
    AppMembershipTestActivationClient(String baseUrl) {
        this(baseUrl, EXECUTOR,
                runnable -> new Handler(Looper.getMainLooper()).post(runnable),
                url -> (HttpURLConnection) url.openConnection());
    }

    AppMembershipTestActivationClient(
            String baseUrl, Executor executor, Consumer<Runnable> dispatch,
            ConnectionFactory connections) {
        // Trailing slashes are stripped so that PATH, which starts with one, joins cleanly: "
        // host/api// " becomes "host/api". A null URL gives an empty base, which send rejects
        // before opening anything.
        base = baseUrl != null ? baseUrl.trim().replaceAll("/+$", "") : "";
        this.executor = executor;
        this.dispatch = dispatch;
        this.connections = connections;
    }

    /**
     * Turns request's JSON outcome into a Capability. A parse failure replaces the error, so the
     * callback gets a result or an error, never both.
     */
    void load(BooleanSupplier waiting, CapabilityCallback callback) {
        request(false, waiting, (response, error) -> {
            Capability capability = null;
            if (error == null) {
                try {
                    capability = parseCapability(response);
                } catch (Exception caught) {
                    error = caught;
                }
            }
            callback.complete(capability, error);
        });
    }

    /**
     * Same shape as load; the true flag selects POST, and parseReceipt's stricter checks decide
     * success.
     */
    void activate(BooleanSupplier waiting, ActivationCallback callback) {
        request(true, waiting, (response, error) -> {
            Receipt receipt = null;
            if (error == null) {
                try {
                    receipt = parseReceipt(response);
                } catch (Exception caught) {
                    error = caught;
                }
            }
            callback.complete(receipt, error);
        });
    }

    private void request(boolean post, BooleanSupplier waiting, JsonCallback callback) {
        // Test activation is reported as unavailable without contacting the backend.
        if (waiting.getAsBoolean()) {
            // waiting is read again inside the posted runnable, so a caller that stopped waiting
            // before the main-thread turn gets no callback. If waiting is already false at the
            // call, no callback is made at all.
            dispatch.accept(() -> {
                if (waiting.getAsBoolean()) {
                    callback.complete(null, new IllegalStateException("Test activation unavailable"));
                }
            });
        }
    }

    /**
     * True only while waiting holds, someone is signed in, user id and token are non-empty, and
     * the live user id, account type and identity generation still equal the given snapshot.
     */
    private static boolean sessionMatches(
            BooleanSupplier waiting,
            String userId,
            String token,
            String accountType,
            long generation) {
        return waiting.getAsBoolean()
                && AppIdentityClient.isSignedIn()
                && !userId.isEmpty()
                && !token.isEmpty()
                && userId.equals(AppIdentityClient.userId())
                && accountType.equals(AppIdentityClient.accountType())
                && generation == AppIdentityClient.progressIdentityGeneration();
    }

    /**
     * Runs send on the calling thread, then hands the outcome to dispatch. current is checked
     * before sending and again inside the dispatched runnable, so an outcome that outlives its
     * context is dropped without a callback.
     */
    private void fetch(BooleanSupplier current, boolean post, String token, JsonCallback callback) {
        if (!current.getAsBoolean()) {
            return;
        }
        JSONObject response = null;
        Exception error = null;
        try {
            response = send(post, token, current);
        } catch (Exception caught) {
            error = caught;
        }
        JSONObject finalResponse = response;
        Exception finalError = error;
        dispatch.accept(() -> {
            if (current.getAsBoolean()) {
                callback.complete(finalResponse, finalError);
            }
        });
    }

    /**
     * Redirects are disabled, so a 3xx reply surfaces as a non-200 status and fails instead of
     * being followed with the bearer token attached.
     */
    private JSONObject send(
            boolean post, String token, BooleanSupplier current) throws Exception {
        if (base.isEmpty() || !current.getAsBoolean()) {
            throw new IllegalStateException("Test activation unavailable");
        }
        HttpURLConnection connection =
                connections.open(new URL(base + PATH));
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(post ? "POST" : "GET");
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Cache-Control", "no-store");
        connection.setRequestProperty("Authorization", "Bearer " + token);
        try {
            if (post) {
                // Re-checked right before writing, so no POST goes out for a context that ended
                // while the connection was being set up.
                if (!current.getAsBoolean()) {
                    throw new IllegalStateException("Context changed");
                }
                // The body is a fixed empty JSON object; fixed-length streaming sends its 2-byte
                // length rather than chunking.
                byte[] body = "{}".getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body);
                }
            }
            int status = connection.getResponseCode();
            // Only 200 counts; any other status, including 201 or 204, becomes an exception before
            // the body is read.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException("Test activation unavailable (HTTP " + status + ")");
            }
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream body = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[2048];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // The cap is checked before each append: with 31,000 bytes buffered, a
                    // 2,048-byte read makes 33,048, which is over 32,768 and aborts. A body of
                    // exactly 32,768 bytes passes.
                    if (body.size() + read > MAX_RESPONSE_BYTES) {
                        throw new IllegalStateException("Response too large");
                    }
                    body.write(buffer, 0, read);
                }
                return new JSONObject(new String(body.toByteArray(), StandardCharsets.UTF_8));
            }
        } finally {
            // Runs on success and after every exception, including the status and size failures
            // above.
            connection.disconnect();
        }
    }

    /**
     * Checks the fields shared by capability and receipt replies. durationMinutes is compared as a
     * double, so 30 and 30.0 pass, while 30.5 or the string "30" fail.
     */
    private static void envelope(JSONObject response) {
        if (response == null
                || !Boolean.TRUE.equals(response.opt("enabled"))
                || !Boolean.TRUE.equals(response.opt("testMode"))
                || !(response.opt("durationMinutes") instanceof Number)
                || ((Number) response.opt("durationMinutes")).doubleValue() != 30.0d) {
            throw new IllegalStateException("Invalid test capability");
        }
    }

    static Capability parseCapability(JSONObject response) {
        envelope(response);
        Object canActivate = response.opt("canActivate");
        // canActivate must be a real JSON boolean; a string "true" or a missing key is rejected
        // rather than defaulted.
        if (!(canActivate instanceof Boolean)) {
            throw new IllegalStateException("Invalid test capability");
        }
        return new Capability((Boolean) canActivate);
    }

    static Receipt parseReceipt(JSONObject response) {
        envelope(response);
        Object reused = response.opt("reused");
        JSONObject entitlement = response.optJSONObject("entitlement");
        if (!(reused instanceof Boolean) || entitlement == null) {
            throw new IllegalStateException("Invalid test receipt");
        }
        // Missing fields default to empty strings, which then fail the id pattern, the status list
        // or the timestamp parse below.
        String id = entitlement.optString("id", "");
        String status = entitlement.optString("status", "");
        String from = entitlement.optString("validFrom", "");
        String until = entitlement.optString("validUntil", "");
        Long start = AppInviteCountdown.parseEndsAtMs(from);
        Long finish = AppInviteCountdown.parseEndsAtMs(until);
        // The id needs the 8-4-4-4-12 hex layout in either case, and the window must be exactly 30
        // × 60 × 1000 = 1,800,000 ms: endpoints that far apart pass, and one millisecond more or
        // less fails.
        if (!id.matches("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}")
                || !PLAN.equals(entitlement.opt("planCode"))
                || !"subscription".equals(entitlement.opt("entitlementKind"))
                || !Arrays.asList(
                "active", "expired", "revoked", "unavailable").contains(status)
                || start == null
                || finish == null
                || finish - start != 30L * 60L * 1_000L) {
            throw new IllegalStateException("Invalid test receipt");
        }
        return new Receipt(id, status, from, until, (Boolean) reused);
    }
}
