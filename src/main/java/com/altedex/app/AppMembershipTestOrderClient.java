/*
 * Drives simulated membership test orders for one fixed registered account. capability checks the
 * backend's test flags, create posts a new order, resolve posts a success or failure result for an
 * order, and read fetches an order's current state. Each goes through request, which snapshots the
 * user id, account type, session token and identity generation, then re-checks them together with
 * the caller's waiting supplier before queueing, before sending and before delivering. send
 * performs the HTTP exchange on the executor, and dispatch (the main looper by default) delivers
 * the outcome. parseOrder enforces the no-payment, 30-minute receipt rules and the created, failed
 * and succeeded states.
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
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONObject;

/** Fail-closed client for membership test orders. */
final class AppMembershipTestOrderClient {
    static final String ACCOUNT = "0a5bec69-fd41-42de-b4e4-c3c7ca0a4ff4";
    static final String CAPABILITY = "/app/memberships/test-activation";
    static final String ORDERS = "/app/memberships/test-orders";
    static final String WEEKLY = "luma-plus-weekly";
    static final String LIFETIME = "luma-plus-lifetime";
    private static final int MAX_RESPONSE_BYTES = 32 * 1024;
    private static final int CONNECT_TIMEOUT_MS = 5_000;
    private static final int READ_TIMEOUT_MS = 8_000;
    /**
     * Shared by every instance built with the one-argument constructor, so order requests run one
     * at a time on a single daemon thread that does not keep the process alive.
     */
    private static final Executor EXECUTOR =
            Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable, "pornuvo-test-orders");
                thread.setDaemon(true);
                return thread;
            });

    interface ConnectionFactory {
        HttpURLConnection open(URL url) throws Exception;
    }

    /**
     * In this class a callback receives either a result or an error, never both, because each
     * parse failure replaces the result with its exception.
     */
    interface Callback<T> {
        void complete(T result, Exception error);
    }

    /**
     * Carries no data; getting one means parseCapability accepted every required flag.
     */
    static final class Capability {}

    /**
     * requestId and productCode are the caller's values, which parseOrder confirmed the reply
     * echoes. simulatedResult is null while status is "created".
     */
    static final class Order {
        final String id;
        final String requestId;
        final String productCode;
        final String status;
        final String simulatedResult;

        Order(
                String id,
                String requestId,
                String productCode,
                String status,
                String simulatedResult) {
            this.id = id;
            this.requestId = requestId;
            this.productCode = productCode;
            this.status = status;
            this.simulatedResult = simulatedResult;
        }
    }

    private final String base;
    private final Executor executor;
    private final Consumer<Runnable> dispatch;
    private final ConnectionFactory connections;

    AppMembershipTestOrderClient(String baseUrl) {
        this(baseUrl, EXECUTOR,
                runnable -> new Handler(Looper.getMainLooper()).post(runnable),
                url -> (HttpURLConnection) url.openConnection());
    }

    AppMembershipTestOrderClient(
            String baseUrl,
            Executor executor,
            Consumer<Runnable> dispatch,
            ConnectionFactory connections) {
        // Trailing slashes are stripped so paths starting with "/" join cleanly. A null URL gives
        // an empty base, which send rejects.
        base = baseUrl != null ? baseUrl.trim().replaceAll("/+$", "") : "";
        this.executor = executor;
        this.dispatch = dispatch;
        this.connections = connections;
    }

    /**
     * Only a registered account whose user id equals ACCOUNT qualifies. request re-evaluates this
     * on every check, so signing out or switching accounts cancels pending work.
     */
    static boolean eligible() {
        return AppIdentityClient.isRegisteredAccount() && ACCOUNT.equals(AppIdentityClient.userId());
    }

    static boolean product(String productCode) {
        return WEEKLY.equals(productCode) || LIFETIME.equals(productCode);
    }

    /**
     * Case-insensitive 8-4-4-4-12 hex with a version digit of 1–8 starting the third group and 8,
     * 9, a or b starting the fourth. A null value returns false instead of throwing.
     */
    static boolean uuid(String value) {
        return value != null && value.matches(
                "(?i)[0-9a-f]{8}-[0-9a-f]{4}-[1-8][0-9a-f]{3}-"
                        + "[89ab][0-9a-f]{3}-[0-9a-f]{12}");
    }

    /**
     * The 14 characters of "qa-test-order-" are skipped, so the prefix followed by a valid uuid
     * passes. A bare prefix fails because the empty remainder is not a uuid.
     */
    static boolean isTestPlan(String planCode) {
        return planCode != null
                && planCode.startsWith("qa-test-order-")
                && uuid(planCode.substring(14));
    }

    /**
     * The capability endpoint must answer 200, and parseCapability turns the JSON into a
     * Capability or an error.
     */
    void capability(BooleanSupplier waiting, Callback<Capability> callback) {
        request("GET", CAPABILITY, null, HttpURLConnection.HTTP_OK, waiting,
                (response, error) -> {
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
     * Bad ids or product codes throw synchronously on the caller's thread instead of reaching the
     * callback. The new order's id is not known yet, so parseAndComplete gets null as the expected
     * id, and the server must answer 201.
     */
    void create(String requestId, String productCode, BooleanSupplier waiting, Callback<Order> callback) {
        if (!uuid(requestId) || !product(productCode)) {
            throw new IllegalArgumentException("Invalid test order selection");
        }
        JSONObject body = new JSONObject();
        try {
            body.put("requestId", requestId);
            body.put("productCode", productCode);
        } catch (Exception caught) {
            throw new IllegalStateException(caught);
        }
        request("POST", ORDERS, body, HttpURLConnection.HTTP_CREATED, waiting,
                (response, error) -> parseAndComplete(response, error, null, requestId, productCode, callback));
    }

    void resolve(Order order, String result, BooleanSupplier waiting, Callback<Order> callback) {
        // Only "success" or "failure" may be simulated. The order's own id, request id and product
        // code are then required to reappear unchanged in the reply.
        if (order == null || !uuid(order.id) || !("success".equals(result) || "failure".equals(result))) {
            throw new IllegalArgumentException("Invalid simulated result");
        }
        JSONObject body = new JSONObject();
        try {
            body.put("result", result);
        } catch (Exception caught) {
            throw new IllegalStateException(caught);
        }
        request("POST", ORDERS + "/" + order.id + "/result", body, HttpURLConnection.HTTP_OK,
                waiting,
                (response, error) -> {
                    Order parsed = null;
                    if (error == null) {
                        try {
                            parsed = parseOrder(response, order.id, order.requestId, order.productCode);
                            // parseOrder only checks that the result fits the status; this also
                            // rejects a reply that records the other outcome, such as "failure"
                            // when "success" was posted.
                            if (!result.equals(parsed.simulatedResult)) {
                                throw new IllegalStateException("Different test result");
                            }
                        } catch (Exception caught) {
                            error = caught;
                        }
                    }
                    callback.complete(parsed, error);
                });
    }

    /**
     * Re-reads an existing order. Its id, request id and product code must all match the reply, so
     * a different order under the same path is rejected.
     */
    void read(Order order, BooleanSupplier waiting, Callback<Order> callback) {
        if (order == null || !uuid(order.id)) {
            throw new IllegalArgumentException("Invalid test order");
        }
        request("GET", ORDERS + "/" + order.id, null, HttpURLConnection.HTTP_OK, waiting,
                (response, error) -> parseAndComplete(
                        response, error, order.id, order.requestId, order.productCode, callback));
    }

    /**
     * Shared completion step for create and read. A transport error passes through untouched, and
     * a parse failure becomes the error with a null order.
     */
    private void parseAndComplete(
            JSONObject response,
            Exception error,
            String expectedId,
            String requestId,
            String productCode,
            Callback<Order> callback) {
        Order order = null;
        if (error == null) {
            try {
                order = parseOrder(response, expectedId, requestId, productCode);
            } catch (Exception caught) {
                error = caught;
            }
        }
        callback.complete(order, error);
    }

    private void request(
            String method,
            String path,
            JSONObject body,
            int expectedStatus,
            BooleanSupplier waiting,
            Callback<JSONObject> callback) {
        // Snapshot taken on the caller's thread; current compares it with live identity state, so
        // any sign-in change or generation bump between steps makes every later check fail.
        String userId = AppIdentityClient.userId();
        String accountType = AppIdentityClient.accountType();
        String token = AppEventClient.sessionToken();
        long generation = AppIdentityClient.progressIdentityGeneration();
        BooleanSupplier current = () -> waiting.getAsBoolean()
                && eligible()
                && userId.equals(AppIdentityClient.userId())
                && accountType.equals(AppIdentityClient.accountType())
                && generation == AppIdentityClient.progressIdentityGeneration()
                && !token.isEmpty();
        // If the context is already stale, nothing is queued and the callback never runs; callers
        // get silence, not an error.
        if (!current.getAsBoolean()) {
            return;
        }
        executor.execute(() -> {
            // Checked again on the executor thread, since the task may wait behind earlier
            // requests on the single shared thread.
            if (!current.getAsBoolean()) {
                return;
            }
            JSONObject response = null;
            Exception error = null;
            try {
                response = send(method, path, body, expectedStatus, token, current);
            } catch (Exception caught) {
                error = caught;
            }
            JSONObject finalResponse = response;
            Exception finalError = error;
            // The outcome is delivered only if the context still holds on the dispatch thread;
            // otherwise it is dropped without a callback.
            dispatch.accept(() -> {
                if (current.getAsBoolean()) {
                    callback.complete(finalResponse, finalError);
                }
            });
        });
    }

    private JSONObject send(
            String method,
            String path,
            JSONObject body,
            int expectedStatus,
            String token,
            BooleanSupplier current) throws Exception {
        // An empty base, from a null URL, fails here before any connection is opened.
        if (base.isEmpty() || !current.getAsBoolean()) {
            throw new IllegalStateException("Test order unavailable");
        }
        HttpURLConnection connection = connections.open(new URL(base + path));
        // Redirects are disabled so the bearer token is never forwarded, and a 3xx reply fails the
        // exact status check below.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(method);
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Cache-Control", "no-store");
        connection.setRequestProperty("Authorization", "Bearer " + token);
        try {
            if (body != null) {
                // Re-checked right before the body is written, so nothing is posted for a context
                // that ended during connection setup.
                if (!current.getAsBoolean()) {
                    throw new IllegalStateException("Test context changed");
                }
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(bytes);
                }
            }
            int status = connection.getResponseCode();
            // The status must match exactly: a 200 where create expects 201 fails, as does any
            // redirect.
            if (status != expectedStatus) {
                throw new IllegalStateException("Test request did not complete");
            }
            try (InputStream input = connection.getInputStream();
                    ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[2048];
                int count;
                while ((count = input.read(chunk)) != -1) {
                    // Checked before each append: 31,000 buffered bytes plus a 2,048-byte read
                    // makes 33,048, over the 32,768 cap, so the read aborts. Exactly 32,768 bytes
                    // passes.
                    if (output.size() + count > MAX_RESPONSE_BYTES) {
                        throw new IllegalStateException("Test response too large");
                    }
                    output.write(chunk, 0, count);
                }
                return new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
            }
        } finally {
            // Runs on success and after every exception, including the status and size failures.
            connection.disconnect();
        }
    }

    static Capability parseCapability(JSONObject response) {
        // durationMinutes must equal Integer 30; a reply parsed as 30.0 (a Double) or as a Long
        // fails this check.
        if (response == null
                || !Boolean.TRUE.equals(response.opt("enabled"))
                || !Boolean.TRUE.equals(response.opt("testOnly"))
                || !Boolean.TRUE.equals(response.opt("testMode"))
                || !Boolean.TRUE.equals(response.opt("testOrdersEnabled"))
                || !"test_provider".equals(response.opt("provider"))
                || !Integer.valueOf(30).equals(response.opt("durationMinutes"))) {
            throw new IllegalStateException("Invalid test capability");
        }
        return new Capability();
    }

    static Order parseOrder(
            JSONObject response, String expectedId, String requestId, String productCode) {
        // chargedAmount must be the exact string "0.00"; the number 0 or the string "0" fails.
        // duplicate has to be a boolean, but its value is not kept.
        if (response == null
                || !Boolean.TRUE.equals(response.opt("testOnly"))
                || !Boolean.TRUE.equals(response.opt("testMode"))
                || !Boolean.TRUE.equals(response.opt("noPayment"))
                || !"test_provider".equals(response.opt("provider"))
                || !"0.00".equals(response.opt("chargedAmount"))
                || !Integer.valueOf(30).equals(response.opt("durationMinutes"))
                || !(response.opt("duplicate") instanceof Boolean)
                || !requestId.equals(response.opt("requestId"))
                || !productCode.equals(response.opt("productCode"))) {
            throw new IllegalStateException("Invalid test order receipt");
        }
        String id = response.optString("id", "");
        String status = response.optString("status", "");
        Object rawResult = response.opt("simulatedResult");
        Object rawEntitlement = response.opt("entitlement");
        // An absent key or JSON null becomes null; any non-string value becomes "", which then
        // fails every state rule below, including "created" because "" is not null.
        String result = rawResult == null || rawResult == JSONObject.NULL
                ? null
                : rawResult instanceof String ? (String) rawResult : "";
        // On create expectedId is null, so any valid uuid is accepted; on resolve and read the id
        // must equal the known one.
        if (!uuid(id)
                || (expectedId != null && !expectedId.equals(id))
                || AppInviteCountdown.parseEndsAtMs(response.optString("createdAt", "")) == null) {
            throw new IllegalStateException("Test order identity changed");
        }
        // created allows no result and no entitlement; failed needs "failure" and no entitlement;
        // succeeded needs "success" and an entitlement. Any other status is rejected.
        if ("created".equals(status)) {
            if (result != null || (rawEntitlement != null && rawEntitlement != JSONObject.NULL)) {
                throw new IllegalStateException("Invalid created test order");
            }
        } else if ("failed".equals(status)) {
            if (!"failure".equals(result)
                    || (rawEntitlement != null && rawEntitlement != JSONObject.NULL)) {
                throw new IllegalStateException("Invalid failed test order");
            }
        } else if ("succeeded".equals(status)) {
            JSONObject entitlement = response.optJSONObject("entitlement");
            // The grant's planCode must be "qa-test-order-" plus this order's own id, which ties
            // the entitlement to this order.
            if (!"success".equals(result)
                    || entitlement == null
                    || !Boolean.TRUE.equals(entitlement.opt("testOnly"))
                    || !("qa-test-order-" + id).equals(entitlement.opt("planCode"))
                    || !"subscription".equals(entitlement.opt("entitlementKind"))) {
                throw new IllegalStateException("Invalid test grant");
            }
            Long start = AppInviteCountdown.parseEndsAtMs(entitlement.optString("validFrom", ""));
            Long finish = AppInviteCountdown.parseEndsAtMs(entitlement.optString("validUntil", ""));
            // The grant window must be exactly 1,800,000 ms; one millisecond more or less fails.
            if (start == null || finish == null || finish - start != 30L * 60L * 1_000L) {
                throw new IllegalStateException("Invalid test grant duration");
            }
        } else {
            throw new IllegalStateException("Invalid test order state");
        }
        // Every settled order, whether failed or succeeded, must carry a parseable completedAt; a
        // created order is not asked for one.
        if (!"created".equals(status)
                && AppInviteCountdown.parseEndsAtMs(response.optString("completedAt", "")) == null) {
            throw new IllegalStateException("Invalid test completion time");
        }
        return new Order(id, requestId, productCode, status, result);
    }
}
