/*
 * Requests a playback stream URL for an episode over HTTPS, with HTTP work on a worker executor
 * and every decision and callback handled through a main-thread Handler. Each attempt is a Call
 * whose shared state (token, pinned source version, resolved language, poll count, cancel flag,
 * open connection) is read on the worker and updated on the handler. The flow runs an availability
 * GET, then a playback POST. A 202 reply records the resolved language and schedules another
 * availability poll, and that language's variant status decides whether to POST again, keep
 * polling or fail. One 401 token refresh, a two-minute limit, a 20-poll cap and staleness checks
 * bound each call.
 */
package com.altedex.app;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AppPlaybackClient {
    /**
     * Process-wide counter giving each Call a distinct attempt number for trace lines, starting at
     * 1 because incrementAndGet is used.
     */
    private static final AtomicLong TRACE_SEQUENCE = new AtomicLong();
    static final String TRACE_TAG = "PornuvoDelivery";
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Shared pool of two daemon threads used by the one-argument constructor, so queued deliveries
     * do not keep the process alive.
     */
    private static final ExecutorService WORKER = Executors.newFixedThreadPool(
            2,
            task -> { Thread thread = new Thread(task, "video-variant-delivery");
                thread.setDaemon(true);
                return thread; });
    private final String base;
    private final Executor worker;
    private final Handler main;
    private final Connections connections;
    /**
     * Read on the worker when each playback POST is built and sent only when not "source", so a
     * change also affects later requests of calls already running.
     */
    String deliveryProfile = "source";

    enum TracePhase { LOCAL, QUEUED, AVAILABILITY, PLAYBACK }

    enum TraceReason {
        BEGIN, REQUEST, HTTP, VALIDATED, PROCESSING, COMPLETE, FAILURE,
        CANCELLED, WAIT_LIMIT, CONTEXT_STALE, SOURCE_CHANGED,
        TIMEOUT, DNS, TRANSPORT, JSON, CONTRACT, EXCEPTION,
        RETRY_CONSUMED, RETRY_STALE, RETRY_FRESH_ROUTE, PREVIEW_RETRY,
        MEMBERSHIP_BEGIN, MEMBERSHIP_STALE, MEMBERSHIP_SUPERSEDED, MEMBERSHIP_SETTLED
    }

    /**
     * Order matters: SocketTimeoutException and UnknownHostException are IOException subclasses,
     * so testing IOException first would label them TRANSPORT.
     */
    static TraceReason exceptionReason(Exception failure) {
        if (failure instanceof SocketTimeoutException) return TraceReason.TIMEOUT;
        if (failure instanceof UnknownHostException) return TraceReason.DNS;
        if (failure instanceof IOException) return TraceReason.TRANSPORT;
        if (failure instanceof JSONException) return TraceReason.JSON;
        if (failure instanceof IllegalArgumentException || failure instanceof IllegalStateException) {
            return TraceReason.CONTRACT;
        }
        return TraceReason.EXCEPTION;
    }

    static void traceLocal(TraceReason reason) { trace(null, TracePhase.LOCAL, reason, 0); }

    /**
     * Logs nothing unless the tag is loggable at DEBUG. Status is clamped to 0..599, so -1 logs 0
     * and 700 logs 599; a null call logs attempt 0 with zero elapsed time and polls.
     */
    static void trace(Call call, TracePhase phase, TraceReason reason, int status) {
        if (!Log.isLoggable(TRACE_TAG, Log.DEBUG)) return;
        Log.d(TRACE_TAG, "attempt=" + (call == null ? 0L : call.traceSequence)
                + " phase=" + phase.name() + " reason=" + reason.name()
                + " status=" + Math.max(0, Math.min(599, status))
                + " elapsedMs=" + (call == null ? 0L : Math.max(0L,
                SystemClock.elapsedRealtime() - call.started))
                + " polls=" + (call == null ? 0 : Math.max(0, call.polls))
                + " cancelled=" + (call != null && call.cancelled));
    }

    /**
     * Lets a caller supply connections other than URL.openConnection, which the one-argument
     * constructor uses.
     */
    interface Connections {
        HttpURLConnection open(URL url) throws IOException;
    }

    /**
     * onComplete reaches the caller at most once per Call, because finish marks the call cancelled
     * first; the default onWaitLimit replays the last processing body, if any, through
     * onProcessing.
     */
    interface Callback {
        void onComplete(JSONObject body, Failure failure);
        default void onProcessing(JSONObject body) {}
        default void onWaitLimit(JSONObject lastProcessing) {
            if (lastProcessing != null) onProcessing(lastProcessing);
        }
    }
    /**
     * A statusCode of 0 comes from the exception path, which covers network errors but also
     * validation and size-limit failures, so isNetworkFailure is true for those too.
     */
    static final class Failure {
        final int statusCode;
        final String message;
        final String code;
        Failure(int status, String body) { this(status, body, ""); }
        Failure(int status, String body, String errorCode) {
            statusCode = status; message = body; code = errorCode;
        }
        boolean isNetworkFailure() { return statusCode == 0; }
        boolean isVariantTerminal() {
            return code != null && code.startsWith("VIDEO_VARIANT_");
        }
    }
    /**
     * One playback attempt; bearer, cancelled and connection are volatile because the worker and
     * the main handler both touch them.
     */
    final class Call {
        final String episode, country, scope, preferred, mode;
        final BooleanSupplier current;
        final Callback callback;
        final long started = SystemClock.elapsedRealtime();
        final long traceSequence = TRACE_SEQUENCE.incrementAndGet();
        /**
         * Captured at creation; valid() turns false once the signed-in user differs.
         */
        final String owner;
        volatile String bearer;
        /**
         * Empty until the first availability response; later responses must report the same value.
         */
        String sourceVersion = "";
        /**
         * Empty until a playback request answers 202 with a resolved language.
         */
        String resolved = "";
        int polls;
        boolean refreshed;
        volatile boolean cancelled;
        volatile HttpURLConnection connection;
        JSONObject lastProcessing;
        Runnable poll, expiry;
        Call(String episodeId, String country, String scope,
             String preferredLanguage, String languageMode,
             String bearerToken, BooleanSupplier currentRequest, Callback resultCallback) {
            episode = episodeId; this.country = country; this.scope = scope;
            preferred = preferredLanguage; mode = languageMode;
            bearer = bearerToken == null ? "" : bearerToken;
            owner = AppIdentityClient.userId();
            current = currentRequest; callback = resultCallback;
            // The expiry fires after the same 120 seconds that valid() enforces, so an idle call
            // still reaches the wait-limit path.
            expiry = () -> { if (!cancelled) stopAtWaitLimit(); };
            main.postDelayed(expiry, 120_000L);
        }
        /**
         * Fails on cancellation, a request that is no longer current, a user change, or age of two
         * minutes even if the expiry has not yet run.
         */
        boolean valid() {
            return !cancelled && current.getAsBoolean()
                    && owner.equals(AppIdentityClient.userId())
                    && SystemClock.elapsedRealtime() - started < 120_000L;
        }
        /**
         * Disconnecting the in-flight connection makes a blocked worker read fail; that result is
         * then dropped because valid() is false. No callback is invoked.
         */
        void cancel() {
            trace(this, TracePhase.QUEUED, TraceReason.CANCELLED, 0);
            cancelled = true; if (poll != null) main.removeCallbacks(poll);
            if (expiry != null) main.removeCallbacks(expiry);
            HttpURLConnection pending = connection; if (pending != null) pending.disconnect();
        }
        /**
         * An invalid call is routed to stopAtWaitLimit, which does nothing if already cancelled.
         * Otherwise the call is marked cancelled before the callback so any later finish, poll or
         * expiry is a no-op.
         */
        void finish(JSONObject body, Failure failure) {
            if (!valid()) { stopAtWaitLimit(); return; }
            trace(this, TracePhase.QUEUED,
                    failure == null ? TraceReason.COMPLETE : TraceReason.FAILURE,
                    failure == null ? 0 : failure.statusCode);
            cancelled = true; if (poll != null) main.removeCallbacks(poll);
            if (expiry != null) main.removeCallbacks(expiry); callback.onComplete(body, failure);
        }
        /**
         * A stale context (request no longer current or user changed) cancels silently; only a
         * genuine timeout reports onWaitLimit with the last processing snapshot.
         */
        void stopAtWaitLimit() {
            if (cancelled) return;
            if (!current.getAsBoolean() || !owner.equals(AppIdentityClient.userId())) {
                trace(this, TracePhase.QUEUED, TraceReason.CONTEXT_STALE, 0);
                cancel(); return;
            }
            trace(this, TracePhase.QUEUED, TraceReason.WAIT_LIMIT, 0);
            JSONObject last = lastProcessing;
            cancel(); callback.onWaitLimit(last);
        }
        /**
         * Only bodies the policy calls processing are snapshotted, as a deep copy; a copy failure
         * keeps the previous snapshot. Validity is checked again after onProcessing because the
         * callback may cancel or replace the request.
         */
        void processing(JSONObject body) {
            if (!valid()) { if (!cancelled) stopAtWaitLimit(); return; }
            if (AppVideoVariantPolicy.processing(body)) {
                try {lastProcessing = new JSONObject(body.toString());}
                catch (Exception ignored) {}
            }
            trace(this, TracePhase.QUEUED, TraceReason.PROCESSING, 0);
            callback.onProcessing(body); if (!valid()) { stopAtWaitLimit(); return; }
            // polls is incremented before comparing, so at most 20 polls are scheduled and the
            // 21st processing response stops the call.
            if (++polls > 20) { stopAtWaitLimit(); return; }
            // Example: started at 0, now at 115000 ms, retrySeconds gives 5, so 115000 + 5000 - 0
            // = 120000 reaches the limit and the call stops instead of polling.
            long milliseconds = 1000L * AppVideoVariantPolicy.retrySeconds(body, polls);
            // Give up when the next poll would land past the overall wait limit.
            if (SystemClock.elapsedRealtime() + milliseconds - started >= 120_000L) {
                stopAtWaitLimit(); return;
            }
            // Each poll re-reads availability first rather than posting playback directly.
            poll = () -> request(this, true); main.postDelayed(poll, milliseconds);
        }
    }
    AppPlaybackClient(String apiDomain) {
        this(apiDomain, WORKER, MAIN, url -> (HttpURLConnection) url.openConnection());
    }
    AppPlaybackClient(String apiDomain, Executor executor, Handler callbackHandler,
                      Connections openedConnections) {
        // Trailing slashes are stripped so base + "/app/playback" has one slash; a null domain
        // becomes "", which fails the https check so every request fails as CONTRACT.
        base = apiDomain == null ? "" : apiDomain.replaceAll("/+$", "");
        worker = executor;
        main = callbackHandler;
        connections = openedConnections;
    }

    /**
     * Creating the Call starts its two-minute expiry before the first availability request; the
     * caller keeps the returned Call to cancel it.
     */
    Call createPlaybackUrl(String episodeId, String country, String scope,
                           String preferredLanguage, String languageMode,
                           String bearerToken,
                           BooleanSupplier currentRequest, Callback callback) {
        Call call = new Call(episodeId, country, scope, preferredLanguage, languageMode,
                bearerToken, currentRequest, callback);
        trace(call, TracePhase.QUEUED, TraceReason.BEGIN, 0);
        request(call, true); return call;
    }

    /**
     * availability selects the GET on the variants endpoint versus the POST to playback; the
     * worker does the HTTP and hands the outcome to the main handler.
     */
    private void request(Call call, boolean availability) {
        if (!call.valid()) { call.stopAtWaitLimit(); return; }
        worker.execute(() -> {
            Failure failure = null; JSONObject body = null; HttpURLConnection openedConnection = null;
            boolean refreshedRequest = false;
            int responseStatus = 0;
            TracePhase tracePhase = availability ? TracePhase.AVAILABILITY : TracePhase.PLAYBACK;
            try {
                // Rechecked on the worker because time passes in the queue; stopping is posted to
                // the main handler, where call state and callbacks are handled.
                if (!call.valid()) { main.post(call::stopAtWaitLimit);
                    return; }
                // Inputs are validated on every request; any failure is caught below and reported
                // as a status-0 unavailable failure.
                if (!base.startsWith("https://")
                        || !AppScrubFrameLeaseClient.uuid(call.episode)
                        || !AppVideoVariantPolicy.scope(call.scope)
                        || AppVideoVariantPolicy.locale(call.preferred).isEmpty()
                        || (!"automatic".equals(call.mode)
                        && !"explicit".equals(call.mode))) {
                    throw new IllegalArgumentException();
                }
                String path = availability
                        ? "/app/episodes/" + call.episode + "/video-variants?scope=" + call.scope
                        : "/app/playback";
                trace(call, tracePhase, TraceReason.REQUEST, 0);
                openedConnection = connections.open(new URL(base + path));
                // Published so cancel() can disconnect it from the main thread, then validity is
                // checked again now that the connection exists.
                HttpURLConnection request = openedConnection; call.connection = openedConnection;
                if (!call.valid()) { main.post(call::stopAtWaitLimit); return; }
                // Redirects are not followed, so a 3xx lands in the non-2xx branch as a failure.
                request.setInstanceFollowRedirects(false); request.setUseCaches(false);
                request.setConnectTimeout(8000); request.setReadTimeout(15000);
                request.setRequestMethod(availability ? "GET" : "POST"); request.setRequestProperty("Accept",
                        "application/json");
                request.setRequestProperty("Cache-Control", "no-store");
                if (!call.bearer.isEmpty()) request.setRequestProperty("Authorization",
                        "Bearer " + call.bearer);
                if (!availability) {
                    JSONObject requestBody = new JSONObject().put("episodeId", call.episode)
                            .put("scope", call.scope)
                            .put("preferredLanguage", call.preferred)
                            .put("languageMode", call.mode);
                    if (!"source".equals(deliveryProfile)) {
                        requestBody.put("deliveryProfile", deliveryProfile);
                    }
                    byte[] bytes = requestBody.toString().getBytes(StandardCharsets.UTF_8);
                    request.setDoOutput(true);
                    request.setRequestProperty("Content-Type",
                            "application/json; charset=utf-8");
                    // The fixed length is the exact UTF-8 byte count, and validity is checked once
                    // more just before the body is written.
                    request.setFixedLengthStreamingMode(bytes.length);
                    if (!call.valid()) { main.post(call::stopAtWaitLimit); return; }
                    try (OutputStream stream = request.getOutputStream()) {
                        stream.write(bytes);
                    }
                }
                int status = responseStatus = request.getResponseCode();
                trace(call, tracePhase, TraceReason.HTTP, status);
                // Error statuses read the error stream; a null stream becomes an empty object so
                // optString still works below.
                try (InputStream stream = status >= 400
                        ? request.getErrorStream() : request.getInputStream()) {
                    body = stream == null ? new JSONObject() : read(stream, call);
                }
                // One token refresh per call; a fresh token re-sends the same request.
                if (status == 401 && !call.refreshed && !call.owner.isEmpty()
                        && !call.bearer.isEmpty() && call.valid()) {
                    // Set before calling refresh so even a failed refresh consumes the single
                    // attempt. The refresh blocks this worker thread, and an empty, unchanged or
                    // late token means no resend.
                    call.refreshed = true;
                    String refreshed = AppIdentityClient.refreshAfterUnauthorized(
                            call.bearer, call.owner);
                    if (refreshed != null && !refreshed.isEmpty()
                            && !refreshed.equals(call.bearer) && call.valid()) {
                        call.bearer = refreshed;
                        refreshedRequest = true;
                    }
                }
                // Clears the session when a refresh was tried and failed, or when the resent
                // request still got 401; calls without owner or bearer never reach this.
                if (status == 401 && call.refreshed && !refreshedRequest && call.valid()) {
                    AppIdentityClient.clearSessionAfterUnauthorized(call.bearer, call.owner);
                }
                // While a resend is pending, the 401 body is not judged as a failure.
                if (!refreshedRequest) {
                    if (status < 200 || status >= 300) {
                        String serverCode = body.optString("code", "");
                        // Example: 404 with code "NOT_FOUND" becomes VIDEO_VARIANT_UNAVAILABLE,
                        // 409 with "VIDEO_VARIANT_FAILED" keeps its code, and a 500 keeps whatever
                        // code was sent, possibly "".
                        if ((status == 404 || status == 409)
                                && !serverCode.startsWith("VIDEO_VARIANT_")) {
                            serverCode = "VIDEO_VARIANT_UNAVAILABLE";
                        }
                        failure = new Failure(status, "Video is unavailable.", serverCode);
                    } else if (availability) {
                        // Availability accepts only 200; another 2xx such as 204 is treated as a
                        // contract failure.
                        if (status != 200) throw new IllegalArgumentException();
                        AppVideoVariantPolicy.validateVariants(body, call.episode,
                                call.country, call.scope);
                    } else {
                        AppVideoVariantPolicy.validateResponse(body, call.episode, call.scope,
                                call.preferred, call.mode, status);
                        // Only a 200 carries a stream; its URL must normalize against base and
                        // yield a capability token, and the normalized form replaces the raw value
                        // in the body.
                        if (status == 200) {
                            String stream = AppMediaUrlPolicy.normalize(base,
                                    body.optString("streamUrl"), false);
                            if (stream == null || AppVideoVariantPolicy.mediaCapabilityToken(
                                    base, stream).isEmpty()) {
                                throw new IllegalArgumentException();
                            }
                            if ("full".equals(call.scope)) {
                                AppProgressCheckpointSession.validateAuthorization(
                                        body, !call.owner.isEmpty());
                            }
                            body.put("streamUrl", stream);
                        }
                    }
                }
                if (!refreshedRequest && failure == null) {
                    trace(call, tracePhase, TraceReason.VALIDATED, status);
                }
            } catch (Exception error) {
                // Any exception, including a disconnect by cancel or the size limit in read,
                // discards the body and yields status 0.
                trace(call, tracePhase, exceptionReason(error), responseStatus);
                body = null;
                failure = new Failure(0, "Video is unavailable.",
                        "VIDEO_VARIANT_UNAVAILABLE");
            } finally {
                // Always clears the published connection so cancel() does not disconnect a
                // finished request.
                call.connection = null; if (openedConnection != null) openedConnection.disconnect();
            }
            boolean retry = refreshedRequest; Failure finalFailure = failure;
            JSONObject result = body;
            TracePhase resultPhase = tracePhase;
            int resultStatus = responseStatus;
            main.post(() -> {
                // Rechecked on the main handler because the call may have been cancelled or
                // expired while the worker ran.
                if (!call.valid()) { call.stopAtWaitLimit(); return; }
                // A resend repeats the same request kind with the new bearer.
                if (retry) { request(call, availability); return; }
                if (finalFailure != null) { call.finish(null,
                        finalFailure); return; }
                if (availability) {
                    String version = result.optString("sourceVersion");
                    // The first availability response pins the source version; any later mismatch
                    // ends the call with 409.
                    if (!call.sourceVersion.isEmpty()
                            && !call.sourceVersion.equals(version)) {
                        trace(call, resultPhase, TraceReason.SOURCE_CHANGED, 409);
                        call.finish(null,
                                new Failure(409, "Video source changed.",
                                        "VIDEO_VARIANT_UNAVAILABLE"));
                        return;
                    }
                    call.sourceVersion = version;
                    // On the first pass no language is resolved yet, so availability just leads to
                    // the playback POST.
                    if (call.resolved.isEmpty()) { request(call, false); return; }
                    JSONArray variants = result.optJSONArray("variants");
                    // The first variant matching the resolved language decides: ready posts again,
                    // processing polls, failed gives 409 VIDEO_VARIANT_FAILED, and no match or any
                    // other status gives 404 VIDEO_VARIANT_UNAVAILABLE.
                    String status = "unavailable"; if (variants != null) {
                        for (int index = 0; index < variants.length(); index++) {
                            JSONObject option = variants.optJSONObject(index);
                            if (option != null && AppVideoVariantPolicy.sameLanguage(
                                    call.resolved, option.optString("language"))) {
                                status = option.optString("status"); break;
                            }
                        }
                    }
                    if ("ready".equals(status)) request(call, false);
                    else if ("processing".equals(status)) call.processing(result);
                    else call.finish(null, new Failure(
                            "failed".equals(status) ? 409 : 404, "Video is unavailable.",
                            "failed".equals(status)
                                    ? "VIDEO_VARIANT_FAILED"
                                    : "VIDEO_VARIANT_UNAVAILABLE"));
                    return;
                }
                // A 202 records the resolved language so later availability polls check that
                // language's variant.
                if (resultStatus == 202) {
                    call.resolved = result.optString("resolvedLanguage");
                    call.processing(result); return;
                }
                try {
                    // Success carries the pinned source version to the caller; a failed put is
                    // ignored.
                    result.put("clientSourceVersion", call.sourceVersion);
                } catch (Exception ignored) {}
                call.finish(result, null); });
        });
    }

    /**
     * Reads 4096-byte chunks, stopping if the call turns invalid or the total would pass 1_048_576
     * bytes; for example 1,046,000 held plus 4096 read throws. The whole text must parse as a JSON
     * object.
     */
    private static JSONObject read(InputStream input, Call call) throws Exception {
        try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            for (int count; (count = input.read(buffer)) != -1; ) {
                if (!call.valid() || output.size() + count > 1_048_576) {
                    throw new IllegalStateException();
                }
                output.write(buffer, 0, count);
            }
            return new JSONObject(output.toString("UTF-8"));
        }
    }
}
