/*
 * Fetches the signed-in user's membership status from a REST endpoint on a background thread and
 * delivers the result on the main thread. loadCurrentStatus captures the user ID and session
 * token, then on a shared single worker calls request, which performs one authenticated GET, and
 * parseStatus, which strictly validates the JSON into a Status of Entitlement records. A 401
 * response triggers one token refresh and one retry. Status.primaryEntitlement picks the
 * entitlement to show, and diagnosticCategory turns failures into short log labels.
 */
package com.altedex.app;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AppMembershipClient {
    /**
     * One daemon worker is shared by every instance, so status loads run one at a time in
     * submission order and the thread does not keep the process alive.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "altedex-app-membership");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Callbacks are posted through this handler so they always run on the main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private final String apiBaseUrl;

    static final class Entitlement {
        final String planCode;
        final String kind;
        final String validFrom;
        final String validUntil;
        /**
         * True only when the response carried testOnly as boolean true; the four-argument
         * constructor defaults it to false.
         */
        final boolean testOnly;
        Entitlement(String planCode, String kind, String validFrom, String validUntil) {
            this(planCode, kind, validFrom, validUntil, false);
        }
        Entitlement(String planCode, String kind, String validFrom, String validUntil, boolean testOnly) {
            this.planCode = planCode;
            this.kind = kind;
            this.validFrom = validFrom;
            this.validUntil = validUntil;
            this.testOnly = testOnly;
        }
    }

    static final class Status {
        final boolean hasActiveMembership;
        final List<Entitlement> entitlements;

        Status(boolean hasActiveMembership, List<Entitlement> entitlements) {
            this.hasActiveMembership = hasActiveMembership;
            // The incoming list is copied before wrapping, so later changes to the caller's list
            // do not show through.
            this.entitlements = Collections.unmodifiableList(new ArrayList<>(entitlements));
        }

        // The first lifetime entitlement wins; otherwise the subscription with the latest known end.
        Entitlement primaryEntitlement() {
            Entitlement best = null;
            for (Entitlement entitlement : entitlements) {
                if (entitlement == null) {
                    continue;
                }
                // Example: subscription S1 with an unparseable end, then subscription S2 whose end
                // parses. S1 becomes best, and S2 replaces it because bestEnd is null. A later
                // lifetime L replaces S2, and any further lifetime or subscription is then
                // skipped. Equal end times keep the earlier entry.
                if (best != null) {
                    boolean lifetime = "lifetime".equals(entitlement.kind);
                    if (lifetime != "lifetime".equals(best.kind)) {
                        if (!lifetime) {
                            continue;
                        }
                    } else {
                        if (lifetime) {
                            continue;
                        }
                        Long end = AppInviteCountdown.parseEndsAtMs(entitlement.validUntil);
                        Long bestEnd = AppInviteCountdown.parseEndsAtMs(best.validUntil);
                        // An entry whose end does not parse never displaces the current best, but
                        // one that does parse beats a best whose own end did not.
                        if (end == null || (bestEnd != null && end <= bestEnd)) {
                            continue;
                        }
                    }
                }
                best = entitlement;
            }
            return best;
        }
    }

    /**
     * error is null on success and status is null on failure; userId is the ID captured when the
     * load began.
     */
    interface Callback {
        void onComplete(String userId, Status status, Exception error);
    }

    AppMembershipClient(String apiBaseUrl) {
        // A null URL becomes empty and trailing slashes are removed, so 'host/api//' becomes
        // 'host/api' and request can append its path. An empty base makes every load fail with the
        // unavailable-build error.
        String cleanedApiBaseUrl = apiBaseUrl == null ? "" : apiBaseUrl.trim();
        this.apiBaseUrl = cleanedApiBaseUrl.replaceAll("/+$", "");
    }

    void loadCurrentStatus(Callback callback) {
        // With no callback nothing is queued, since there is nowhere to deliver the result.
        if (callback == null) {
            return;
        }
        // Identity and token are read on the calling thread before queuing, so the request uses
        // the session current at call time even if it changes while the task waits on the worker.
        String expectedUserId = AppIdentityClient.isSignedIn()
                ? AppIdentityClient.userId()
                : "";
        String expectedSessionToken = AppEventClient.sessionToken();
        EXECUTOR.execute(() -> {
            Status status = null;
            Exception error = null;
            try {
                // These checks throw inside the try, so they reach the callback as errors instead
                // of escaping the worker thread.
                if (expectedUserId.isEmpty() || expectedSessionToken.isEmpty()) {
                    throw new IllegalStateException("Sign in to check membership status.");
                }
                if (apiBaseUrl.isEmpty()) {
                    throw new IllegalStateException("Membership status is unavailable in this build.");
                }
                JSONObject body;
                try {
                    body = request(expectedSessionToken);
                } catch (ApiException authFailure) {
                    // Only a 401 earns one refresh; any other HTTP failure goes straight to the
                    // callback.
                    if (authFailure.statusCode != 401) throw authFailure;
                    String refreshed = AppIdentityClient.refreshAfterUnauthorized(
                            expectedSessionToken, expectedUserId);
                    // If the refresh yields no new token, a retry would resend the same rejected
                    // token, so the original 401 is reported instead.
                    if (refreshed == null || refreshed.isEmpty() || refreshed.equals(expectedSessionToken)) {
                        throw authFailure;
                    }
                    try {
                        body = request(refreshed);
                    } catch (ApiException retryFailure) {
                        // A second 401 with the fresh token is passed to
                        // clearSessionAfterUnauthorized, together with the user ID, before the
                        // failure is reported.
                        if (retryFailure.statusCode == 401) {
                            AppIdentityClient.clearSessionAfterUnauthorized(refreshed, expectedUserId);
                        }
                        throw retryFailure;
                    }
                }
                status = parseStatus(body);
            } catch (Exception requestError) {
                error = requestError;
                // Only the category is logged, not the exception message or the response body.
                Log.w("LumaMembershipStatus", "read failed: " + diagnosticCategory(requestError));
            }
            // These are copied into effectively final locals so the posted lambda can capture
            // them.
            Status finalStatus = status;
            Exception finalError = error;
            MAIN.post(() -> callback.onComplete(expectedUserId, finalStatus, finalError));
        });
    }

    /**
     * Order matters. ApiException extends IllegalStateException, so it is tested first.
     * SocketTimeoutException and UnknownHostException are IOExceptions, so they come before the
     * generic transport case. A 503 yields 'http_503'. The sign-in and unavailable-build checks,
     * like any other IllegalStateException, fall to 'session_or_contract'.
     */
    static String diagnosticCategory(Exception error) {
        if (error instanceof ApiException) {
            return "http_" + ((ApiException) error).statusCode;
        }
        if (error instanceof SocketTimeoutException) {
            return "timeout";
        }
        if (error instanceof UnknownHostException) {
            return "dns";
        }
        if (error instanceof IOException) {
            return "transport";
        }
        if (error instanceof JSONException) {
            return "json";
        }
        return "session_or_contract";
    }

    private JSONObject request(String token) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(apiBaseUrl + "/app/memberships/me")
                .openConnection();
        try {
            // With redirects off, a 3xx response is not followed and ends up as an ApiException
            // below.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(8000);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Cache-Control", "no-store");
            connection.setRequestProperty(
                    "Authorization",
                    "Bearer " + token
            );
            int statusCode = connection.getResponseCode();
            // HttpURLConnection throws from getInputStream on error codes, so 4xx and 5xx bodies
            // are read from the error stream, which may be null.
            InputStream stream = statusCode >= 400
                    ? connection.getErrorStream()
                    : connection.getInputStream();
            String body = "";
            if (stream != null) {
                try (BufferedInputStream input = new BufferedInputStream(stream);
                     ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[2048];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        output.write(buffer, 0, read);
                    }
                    body = new String(output.toByteArray(), StandardCharsets.UTF_8);
                }
            }
            // The error body is read but discarded; only the status code travels in the
            // ApiException.
            if (statusCode < 200 || statusCode >= 300) {
                throw new ApiException(
                        statusCode,
                        "Membership status request failed (HTTP " + statusCode + ")."
                );
            }
            // A 2xx response with no body is treated as a contract failure, and malformed JSON
            // surfaces as a JSONException from the constructor.
            if (body.isEmpty()) {
                throw new IllegalStateException("Membership status response was empty.");
            }
            return new JSONObject(body);
        } finally {
            // Disconnect runs on every path, including the exceptions above.
            connection.disconnect();
        }
    }

    private static Status parseStatus(JSONObject body) {
        // opt returns null for missing keys, so absent and wrongly typed fields both fail this
        // check; a string such as "true" is not accepted as a boolean.
        Object active = body.opt("hasActiveMembership");
        Object entitlementsValue = body.opt("entitlements");
        if (!(active instanceof Boolean) || !(entitlementsValue instanceof JSONArray)) {
            throw new IllegalStateException("Membership status response was incomplete.");
        }
        JSONArray array = (JSONArray) entitlementsValue;
        ArrayList<Entitlement> entitlements = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item == null) {
                throw new IllegalStateException("Membership entitlement response was invalid.");
            }
            String planCode = item.optString("planCode", "").trim();
            String kind = item.optString("entitlementKind", "").trim();
            String validFrom = item.optString("validFrom", "").trim();
            // validUntil may be absent or JSON null, which means no end and is stored as null. A
            // string value is trimmed. Any other type becomes empty and is rejected below, as is a
            // blank string.
            Object endsValue = item.opt("validUntil");
            String validUntil;
            if (endsValue == null || endsValue == JSONObject.NULL) {
                validUntil = null;
            } else if (endsValue instanceof String) {
                validUntil = ((String) endsValue).trim();
            } else {
                validUntil = "";
            }
            if (planCode.isEmpty()
                    || validFrom.isEmpty()
                    || (!"subscription".equals(kind) && !"lifetime".equals(kind))
                    || (validUntil != null && validUntil.isEmpty())) {
                throw new IllegalStateException("Membership entitlement response was invalid.");
            }
            // testOnly is optional: absent or null means false, but a present non-boolean value
            // rejects the whole response.
            Object testOnlyValue = item.opt("testOnly");
            if (testOnlyValue != null
                    && testOnlyValue != JSONObject.NULL
                    && !(testOnlyValue instanceof Boolean)) {
                throw new IllegalStateException("Membership test classification was invalid.");
            }
            entitlements.add(new Entitlement(
                    planCode,
                    kind,
                    validFrom,
                    validUntil,
                    Boolean.TRUE.equals(testOnlyValue)
            ));
        }
        boolean hasActiveMembership = (Boolean) active;
        // An inactive status may still carry entitlements, but an active one with none is
        // rejected, so primaryEntitlement always has at least one entry to pick from.
        if (hasActiveMembership && entitlements.isEmpty()) {
            throw new IllegalStateException("Active membership response did not include an entitlement.");
        }
        return new Status(hasActiveMembership, entitlements);
    }

    /**
     * Carries the HTTP status so loadCurrentStatus can detect 401s and diagnosticCategory can
     * label failures.
     */
    private static final class ApiException extends IllegalStateException {
        final int statusCode;

        ApiException(int statusCode, String message) {
            super(message);
            this.statusCode = statusCode;
        }
    }
}
