/*
 * Client for the app's HTTP JSON API on Android. Each public method builds a path and an optional
 * JSON body, then hands them to the requestWithIdempotency chain. That chain runs the call on a
 * background executor, sets headers and timeouts, retries once after a 401 with a refreshed
 * credential, and reports through a Callback. State is shared at two levels. The process-wide
 * SESSION_ID and two daemon executors are static. Each instance holds the normalized base URL, a
 * persisted anonymous ID, the app version, and the language and market that trackEvent reads.
 * Callers can cancel through the returned RequestHandle, and BooleanSupplier owner checks gate
 * dispatch on the current identity.
 */
package com.altedex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AppDeliveryClient {
    /**
     * Names the SharedPreferences file that holds the anonymous ID. BASE_URL_PREF is a separate
     * file where the constructor records the normalized base URL.
     */
    private static final String PREFS = "altedex_app_events";
    private static final String BASE_URL_PREF = "altedex_app_delivery";
    private static final String ANONYMOUS_ID_KEY = "anonymous_id_v1";
    /**
     * Generated once when the class loads, so every event from this process carries the same
     * session ID, whichever instance sends it.
     */
    private static final String SESSION_ID = UUID.randomUUID().toString();
    /**
     * General request pool with two worker threads. The threads are daemon threads, so they never
     * keep the JVM alive on their own.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "altedex-app-delivery");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Single worker, so watch-progress writes run one at a time, in the order they were submitted.
     */
    private static final ExecutorService PROGRESS_EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "altedex-watch-progress");
        thread.setDaemon(true);
        return thread;
    });

    private final Context context;
    private final String apiBaseUrl;
    private final String anonymousId;
    private final String appVersion;
    /**
     * Volatile because the setters may run on a different thread from the trackEvent calls that
     * read these fields.
     */
    private volatile String appLanguage = "";
    private volatile String marketCountry = "";

    /**
     * Uses the application context, so the client holds no reference to an Activity. The anonymous
     * ID is read or created here, once per instance.
     */
    public AppDeliveryClient(Context context, String apiBaseUrl) {
        this.context = context.getApplicationContext();
        this.apiBaseUrl = normalizeBase(apiBaseUrl);
        this.anonymousId = ensureAnonymousId(this.context);
        this.appVersion = readAppVersion(this.context);
        SharedPreferences prefs = this.context.getSharedPreferences(BASE_URL_PREF, Context.MODE_PRIVATE);
        // apply() writes asynchronously, so the stored base URL may not be on disk when the
        // constructor returns.
        prefs.edit().putString("api_base_url", this.apiBaseUrl).apply();
    }

    public void setAppLanguage(String appLanguage) {
        // Null becomes empty, and trackEvent omits appLanguage entirely when it is empty.
        this.appLanguage = appLanguage == null ? "" : appLanguage.trim();
    }

    public void setMarketSelection(String marketCountry, String appLanguage) {
        // Trimmed and uppercased with Locale.ROOT, so " us " is stored as "US". trackEvent only
        // sends values matching two uppercase letters, so "USA" is stored but never sent.
        this.marketCountry = marketCountry == null ? "" : marketCountry.trim().toUpperCase(Locale.ROOT);
        setAppLanguage(appLanguage);
    }

    public String getAnonymousId() {
        return anonymousId;
    }

    String functionalBaseUrl() {
        return apiBaseUrl;
    }

    String functionalAppVersion() {
        return appVersion;
    }

    public void getAds(
        String placement,
        String countryCode,
        String language,
        String bearerToken,
        Callback callback
    ) {
        // Each query value passes through encode, so a null placement or country is sent as an
        // empty parameter rather than the text "null".
        String path = "/app/ads?placement=" + encode(placement)
            + "&country=" + encode(countryCode)
            + "&language=" + encode(language)
            + "&appVersion=" + encode(appVersion);
        // Goes through request(), so the X-Anonymous-ID header is attached and no Idempotency-Key
        // is sent.
        request("GET", path, null, bearerToken, callback);
    }

    public RequestHandle getVideoVariants(
        String episodeId,
        String countryCode,
        String scope,
        String bearerToken,
        BooleanSupplier stillCurrent,
        Callback callback
    ) {
        // The episode ID must be exactly 36 hex digits or hyphens; the hyphen positions are not
        // checked. On failure the error reaches the callback synchronously on the calling thread,
        // and the returned handle is tied to no request.
        if (!episodeId.matches("[A-Fa-f0-9-]{36}") || !AppVideoVariantPolicy.scope(scope)) {
            dispatchError(callback, new IOException("Invalid video variant context."));
            return new RequestHandle();
        }
        String path = "/app/episodes/" + encode(episodeId)
            + "/video-variants?scope=" + encode(scope);
        // stillCurrent is passed down as well, so the worker checks it before each HTTP attempt,
        // not only when the result arrives.
        return requestWithIdempotency("GET", path, null, bearerToken, null, false, EXECUTOR, stillCurrent, (response, error) -> {
            // A result that arrives after the caller's context has moved on is dropped, and the
            // callback is never invoked.
            if (!stillCurrent.getAsBoolean()) return;
            if (error != null) { callback.onComplete(null, error); return; }
            Exception validationError;
            try {
                // Any exception thrown by validation replaces the response, so a callback never
                // receives both a response and an error.
                AppVideoVariantPolicy.validateVariants(response, episodeId, countryCode, scope);
                validationError = null;
            } catch (Exception caught) {
                validationError = caught;
            }
            callback.onComplete(validationError == null ? response : null, validationError);
        });
    }

    public void getMyInvite(String countryCode, String bearerToken, Callback callback) {
        // Returns before any request is queued, since the validated result could not be delivered
        // anyway.
        if (callback == null) return;
        requestWithIdempotency("GET", "/app/referrals/me", null, bearerToken, null, false, (response, error) -> {
            if (error != null) {
                callback.onComplete(null, error);
                return;
            }
            Exception validationError;
            try {
                // Passes an empty expected market, so only the presence and shape of the server's
                // country field is checked.
                validatedReferralCountry(response, "");
                validationError = null;
            } catch (Exception caught) {
                validationError = caught;
            }
            callback.onComplete(validationError == null ? response : null, validationError);
        });
    }

    public void getReferralStats(String countryCode, String bearerToken, Callback callback) {
        if (callback == null) return;
        requestWithIdempotency("GET", "/app/referrals/stats", null, bearerToken, null, false, (response, error) -> {
            if (error != null) {
                callback.onComplete(null, error);
                return;
            }
            Exception validationError;
            try {
                // A country differing from countryCode becomes a ReferralMarketChangedException
                // for the callback. A null or empty countryCode skips that comparison.
                validatedReferralCountry(response, countryCode);
                validationError = null;
            } catch (Exception caught) {
                validationError = caught;
            }
            callback.onComplete(validationError == null ? response : null, validationError);
        });
    }

    /** Returns the server-resolved market, rejecting one that differs from a non-empty expected market. */
    static String validatedReferralCountry(JSONObject stats, String advisoryCountry) throws IOException {
        // The country must be a JSON string. A number, JSON null or missing key all count as
        // omitted. For example, {"country":"DE"} passes, while {"country":"de"} fails the
        // two-uppercase-letter check.
        String resolved = stats == null ? null : stats.opt("country") instanceof String ? stats.optString("country") : null;
        if (resolved == null || !resolved.matches("[A-Z]{2}")) {
            throw new IOException("The referral response omitted its server-resolved market.");
        }
        // A null or empty expected market skips the comparison. With an expected market of "US"
        // and a resolved market of "CA", this throws.
        if (advisoryCountry != null
            && !advisoryCountry.isEmpty()
            && !advisoryCountry.equals(resolved)) {
            throw new ReferralMarketChangedException();
        }
        return resolved;
    }

    public void claimGuestReferral(
        String installationCredential,
        String code,
        String country,
        String bearerToken,
        Callback callback
    ) {
        // Delegates with null UTM data. Whether that passes validation is decided by validatedUtm.
        claimGuestReferral(installationCredential, code, country, null, bearerToken, callback);
    }

    public void claimGuestReferral(
        String installationCredential,
        String code,
        String country,
        JSONObject utm,
        String bearerToken,
        Callback callback
    ) {
        JSONObject body;
        try {
            // Invalid UTM data surfaces as a JSONException and goes to the callback without any
            // network call.
            body = buildGuestReferralClaimPayload(installationCredential, code, country, utm);
        } catch (JSONException error) {
            dispatchError(callback, error);
            return;
        }
        // Sent with no Idempotency-Key and no X-Anonymous-ID header. Only the bearer token and the
        // body identify the caller.
        requestWithIdempotency("POST", "/app/referrals/claim", body, bearerToken, null, false, callback);
    }

    static JSONObject buildGuestReferralClaimPayload(
        String installationCredential,
        String code,
        String country
    ) throws JSONException {
        return buildGuestReferralClaimPayload(installationCredential, code, country, null);
    }

    static JSONObject buildGuestReferralClaimPayload(
        String installationCredential,
        String code,
        String country,
        JSONObject utm
    ) throws JSONException {
        // A null result from validatedUtm is treated as invalid attribution and aborts the claim.
        // An empty non-null result simply leaves the utm key out, as the check below shows.
        JSONObject safeUtm = AppInviteLinkParser.validatedUtm(utm);
        if (safeUtm == null) throw new JSONException("Referral UTM attribution was invalid.");
        JSONObject body = new JSONObject()
            .put("installationCredential", installationCredential)
            .put("code", code)
            .put("country", country);
        if (safeUtm.length() > 0) body.put("utm", safeUtm);
        return body;
    }

    public void getReferralWallet(String bearerToken, Callback callback) {
        requestWithIdempotency("GET", "/app/referrals/wallet", null, bearerToken, null, false, callback);
    }

    public void saveReferralWallet(JSONObject wallet, String bearerToken, Callback callback) {
        // A fresh random key is created per call, so separate calls never share a key. Within one
        // call, the same key is reused on the internal 401 retry.
        requestWithIdempotency(
            "PUT",
            "/app/referrals/wallet",
            wallet,
            bearerToken,
            UUID.randomUUID().toString(),
            false,
            callback
        );
    }

    public RequestHandle getReferralWalletEdit(
        String paymentMethod,
        String bearerToken,
        Callback callback
    ) {
        // walletEditPath throws IllegalArgumentException synchronously to the caller for an
        // unknown method; that error does not reach the callback. The owner supplier fails the
        // request through the callback if the signed-in user changes before dispatch.
        return requestWithIdempotency(
            "GET",
            walletEditPath(paymentMethod),
            null,
            bearerToken,
            null,
            false,
            EXECUTOR,
            walletEditOwner(bearerToken),
            callback
        );
    }

    public RequestHandle saveReferralWalletDetails(
        JSONObject wallet,
        String bearerToken,
        Callback callback
    ) {
        return requestWithIdempotency(
            "PUT",
            "/app/referrals/wallet",
            wallet,
            bearerToken,
            UUID.randomUUID().toString(),
            false,
            EXECUTOR,
            walletEditOwner(bearerToken),
            callback
        );
    }

    /**
     * Validation happens before the path is built, and the method is then appended as given,
     * without going through encode.
     */
    static String walletEditPath(String paymentMethod) {
        if (!AppWalletEditSession.validMethod(paymentMethod)) {
            throw new IllegalArgumentException("Unknown payout method");
        }
        return "/app/referrals/wallet/edit?paymentMethod=" + paymentMethod;
    }

    /**
     * Captures the token's user ID and the identity generation at call time. For example, if the
     * token maps to user "u1" at generation 5 and the generation later reads 6, the supplier
     * returns false even though the user is the same.
     */
    private BooleanSupplier walletEditOwner(String bearerToken) {
        String userId = AppEventClient.userIdForAccessToken(bearerToken);
        long generation = AppIdentityClient.progressIdentityGeneration();
        // An empty user ID, meaning the token maps to no user, makes the supplier false at once,
        // so the request fails before connecting.
        return () -> !userId.isEmpty()
            && userId.equals(AppIdentityClient.userId())
            && generation == AppIdentityClient.progressIdentityGeneration();
    }

    /**
     * Turns a wallet error body into an ApiException listing which known fields the server
     * complained about. The message may be a single value or an array. For a field "f", the
     * message "f must not be empty" matches but "fx is invalid" does not. The set follows FIELDS
     * order and collapses duplicates, while the server's message text and code are not kept.
     */
    static ApiException walletError(int status, JSONObject body) {
        Set<String> fields = new LinkedHashSet<>();
        Object messageValue = body.opt("message");
        JSONArray messages = messageValue instanceof JSONArray
            ? (JSONArray) messageValue
            : new JSONArray().put(messageValue);
        for (String field : AppWalletEditSession.FIELDS) {
            for (int index = 0; index < messages.length(); index++) {
                String message = messages.optString(index, "");
                if (message.equals(field) || message.startsWith(field + " ")) fields.add(field);
            }
        }
        return new ApiException(status, "", "wallet request failed", fields);
    }

    public void getReferralWithdrawals(String bearerToken, Callback callback) {
        // The default page is 20 items with no cursor, i.e. the first page.
        getReferralWithdrawals(bearerToken, 20, null, callback);
    }

    public void getReferralWithdrawals(String bearerToken, int limit, String cursor, Callback callback) {
        requestWithIdempotency(
            "GET", AppReferralWithdrawalPagination.requestPath(limit, cursor), null,
            bearerToken, null, false, callback
        );
    }

    /**
     * The same requestId is sent in the body and as the Idempotency-Key header.
     */
    public void requestFullReferralWithdrawal(String requestId, String bearerToken, Callback callback) {
        JSONObject body;
        try {
            body = buildFullReferralWithdrawalPayload(requestId);
        } catch (Exception error) {
            // Build failures are wrapped in an IOException that keeps the original as its cause,
            // and no request is sent.
            dispatchError(callback, new IOException("Could not prepare withdrawal request.", error));
            return;
        }
        requestWithIdempotency("POST", "/app/referrals/withdrawals", body, bearerToken, requestId, false, callback);
    }

    static JSONObject buildFullReferralWithdrawalPayload(String requestId) throws Exception {
        JSONObject body = new JSONObject();
        body.put("requestId", requestId);
        // A full withdrawal carries no amount or program; withdrawAll and the fixed currency code
        // USD stand in for them.
        body.put("withdrawAll", true);
        body.put("currencyCode", "USD");
        return body;
    }

    public void requestReferralWithdrawal(
        String requestId,
        String programId,
        String amount,
        String bearerToken,
        Callback callback
    ) {
        requestReferralWithdrawal(requestId, programId, amount, null, bearerToken, callback);
    }

    public void requestReferralWithdrawal(
        String requestId,
        String programId,
        String amount,
        Integer ruleVersionNumber,
        String bearerToken,
        Callback callback
    ) {
        JSONObject body;
        try {
            // Non-numeric text such as "abc" or a null amount makes BigDecimal throw, and a rule
            // version of 0 or less throws IllegalArgumentException. Every one of these is reported
            // with the same amount message.
            body = buildReferralWithdrawalPayload(requestId, programId, amount, ruleVersionNumber);
        } catch (Exception error) {
            dispatchError(callback, new IOException("Enter a valid withdrawal amount.", error));
            return;
        }
        requestWithIdempotency(
            "POST",
            "/app/referrals/withdrawals",
            body,
            bearerToken,
            requestId,
            false,
            callback
        );
    }

    static JSONObject buildReferralWithdrawalPayload(
        String requestId,
        String programId,
        String amount,
        Integer ruleVersionNumber
    ) throws Exception {
        JSONObject body = new JSONObject();
        body.put("requestId", requestId);
        body.put("programId", programId);
        // Parsed with BigDecimal rather than as a double, so the amount is checked as a decimal
        // number before any request is built.
        body.put("amount", new BigDecimal(amount));
        body.put("currencyCode", "USD");
        // A null rule version leaves the key out. A value of 3 is sent as "ruleVersionNumber": 3,
        // while 0 or -1 is rejected below.
        if (ruleVersionNumber == null) return body;
        if (ruleVersionNumber <= 0) throw new IllegalArgumentException("Invalid referral rule version.");
        body.put("ruleVersionNumber", ruleVersionNumber);
        return body;
    }

    public void cancelReferralWithdrawal(String id, String bearerToken, Callback callback) {
        // An empty JSON object is sent as the body, so this POST carries "{}" with a JSON content
        // type.
        requestWithIdempotency(
            "POST",
            "/app/referrals/withdrawals/" + encode(id) + "/cancel",
            new JSONObject(),
            bearerToken,
            null,
            false,
            callback
        );
    }

    public void getMyLibrary(String anonymousId, String bearerToken, Callback callback) {
        // The library is read with the bearer token alone. No anonymous ID header is sent, since
        // sendAnonymousId is false.
        requestWithIdempotency("GET", "/app/library", null, bearerToken, null, false, callback);
    }

    public void saveWatchProgress(
        String episodeId,
        int positionSeconds,
        String anonymousId,
        String bearerToken,
        Callback callback
    ) {
        JSONObject body = new JSONObject();
        try {
            // Negative positions are clamped, so -3 is sent as 0.
            body.put("positionSeconds", Math.max(0, positionSeconds));
        } catch (JSONException ignored) {
            // Native JSON object values are always accepted.
        }
        // Runs on the single progress thread, so this write queues behind any earlier progress
        // writes. A new idempotency key is made for each call.
        requestWithIdempotency(
            "PUT",
            "/app/library/progress/" + encode(episodeId),
            body,
            bearerToken,
            UUID.randomUUID().toString(),
            false,
            PROGRESS_EXECUTOR,
            callback
        );
    }

    /** Sends a progress checkpoint only while its owner still matches the current identity. */
    void saveWatchProgress(
        AppProgressCheckpointSession.Write write,
        String bearerToken,
        Callback callback
    ) {
        // A null checkpoint is reported through the callback instead of throwing.
        if (write == null) {
            dispatchError(callback, new IOException("Missing progress checkpoint."));
            return;
        }
        AppProgressCheckpointSession owner = write.owner;
        // Matches the checkpoint's owner against the live user, account type and identity
        // generation, using the owner's own country and episode. It also requires the owner to be
        // usable at the current time. The worker re-evaluates it before each HTTP attempt.
        BooleanSupplier stillCurrent = () -> owner.matches(
            AppIdentityClient.userId(),
            AppIdentityClient.accountType(),
            AppIdentityClient.progressIdentityGeneration(),
            owner.country,
            owner.episodeId
        ) && owner.usable(System.currentTimeMillis());
        // Checked once here as well, so a checkpoint that is already stale fails immediately
        // without being queued.
        if (!stillCurrent.getAsBoolean()) {
            dispatchError(callback, new IOException("Progress owner changed."));
            return;
        }
        // write.body() and encode run on the calling thread, so anything they throw is caught here
        // and sent to the callback.
        try {
            requestWithIdempotency(
                "PUT",
                "/app/library/progress/" + encode(owner.episodeId),
                write.body(),
                bearerToken,
                write.idempotencyKey,
                false,
                PROGRESS_EXECUTOR,
                stillCurrent,
                callback
            );
        } catch (Exception error) {
            dispatchError(callback, error);
        }
    }

    public void setCollectionSaved(
        String collectionId,
        String anonymousId,
        boolean saved,
        String bearerToken,
        Callback callback
    ) {
        // PUT saves and DELETE unsaves; neither sends a body. A new idempotency key is made for
        // each call.
        requestWithIdempotency(
            saved ? "PUT" : "DELETE",
            "/app/library/collections/" + encode(collectionId),
            null,
            bearerToken,
            UUID.randomUUID().toString(),
            false,
            callback
        );
    }

    /** Reads one episode's current like state for an authenticated account. */
    public RequestHandle getEpisodeLikeState(
        String episodeId,
        String contentLanguage,
        String accessToken,
        Callback callback
    ) {
        // The content language does not change the request; episodeLikePath builds the path from
        // the episode ID only.
        return requestWithIdempotency(
            "GET", episodeLikePath(episodeId, contentLanguage), null, accessToken, null, false, callback
        );
    }

    /** Sets or clears the like on one episode. */
    public RequestHandle setEpisodeLiked(
        String episodeId,
        String contentLanguage,
        boolean liked,
        String accessToken,
        Callback callback
    ) {
        JSONObject body = new JSONObject();
        // The body is only attached for PUT. Clearing a like sends a DELETE with no body.
        try { body.put("liked", liked); } catch (JSONException ignored) {}
        return requestWithIdempotency(
            liked ? "PUT" : "DELETE", episodeLikePath(episodeId, contentLanguage),
            liked ? body : null, accessToken, null, false, callback
        );
    }

    /**
     * The path depends only on the episode ID.
     */
    private static String episodeLikePath(String episodeId, String contentLanguage) {
        return "/app/episodes/" + encode(episodeId) + "/like";
    }

    public void getPrivacyRequests(String bearerToken, Callback callback) {
        requestWithIdempotency("GET", "/app/privacy-requests", null, bearerToken, null, false, callback);
    }

    public void submitPrivacyRequest(
        String type,
        String clientRequestId,
        String bearerToken,
        Callback callback
    ) {
        JSONObject body = new JSONObject();
        // A null type is skipped by put, so the body becomes an empty object.
        put(body, "type", type);
        // The caller's clientRequestId becomes the Idempotency-Key. A null or blank ID sends no
        // key.
        requestWithIdempotency(
            "POST",
            "/app/privacy-requests",
            body,
            bearerToken,
            clientRequestId,
            false,
            callback
        );
    }

    public void recordReferralClick(
        String code,
        String country,
        String clientEventId,
        String anonymousId,
        Callback callback
    ) {
        // No bearer token is sent. The anonymous ID goes both in the body (when non-null) and,
        // through request(), as the X-Anonymous-ID header.
        JSONObject body = referralAction(code, country, clientEventId);
        put(body, "anonymousId", anonymousId);
        request("POST", "/app/referrals/click", body, null, callback);
    }

    public void attributeReferralAfterSignup(
        String code,
        String country,
        String clientEventId,
        String bearerToken,
        Callback callback
    ) {
        JSONObject body = referralAction(code, country, clientEventId);
        // The locally stored anonymous ID is added only with analytics consent and only when it is
        // non-blank; otherwise attribution relies on the bearer token and code alone.
        if (AppEventClient.isAnalyticsConsentGranted()) {
            String localAnonymousId = AppEventClient.anonymousId();
            if (localAnonymousId != null && !localAnonymousId.trim().isEmpty()) {
                put(body, "anonymousId", localAnonymousId);
            }
        }
        requestWithIdempotency(
            "POST", "/app/referrals/attribution", body, bearerToken, null, false, callback
        );
    }

    /** Reads comments for an episode; a non-blank cursor is sent as the before parameter. */
    public void getComments(
        String episodeId,
        String contentLanguage,
        String beforeCursor,
        String bearerToken,
        Callback callback
    ) {
        String path = "/app/comments?episodeId=" + encode(episodeId);
        // A null or blank cursor is left out, which asks for the first page.
        if (beforeCursor != null && !beforeCursor.trim().isEmpty()) {
            path += "&before=" + encode(beforeCursor);
        }
        request("GET", path, null, bearerToken, callback);
    }

    /** Submits one comment for an episode. */
    public void submitComment(
        String episodeId,
        String contentLanguage,
        String body,
        String optionalDisplayNameCandidate,
        String bearerToken,
        Callback callback
    ) {
        // action adds a random eventId to the body, and put leaves displayName out when no
        // candidate is given.
        JSONObject request = action("episodeId", episodeId, "body", body);
        put(request, "displayName", optionalDisplayNameCandidate);
        request("POST", "/app/comments", request, bearerToken, callback);
    }

    /** Reports one comment with a reason and optional details. */
    public void reportComment(
        String commentId,
        String contentLanguage,
        String publicReasonCode,
        String optionalDetails,
        String bearerToken,
        Callback callback
    ) {
        // A null optionalDetails leaves the details key out; the report still carries a random
        // eventId from action.
        JSONObject request = action("reason", publicReasonCode);
        put(request, "details", optionalDetails);
        request("POST", "/app/comments/" + encode(commentId) + "/reports", request,
            bearerToken, callback);
    }

    /** Reports one video with a reason code. */
    public void reportVideo(
        String collectionId,
        String episodeId,
        String contentLanguage,
        String publicReasonCode,
        String bearerToken,
        Callback callback
    ) {
        JSONObject request = new JSONObject();
        put(request, "collectionId", collectionId);
        put(request, "episodeId", episodeId);
        put(request, "reason", publicReasonCode);
        // A fresh idempotency key is sent for each report, and null IDs are left out of the body.
        requestWithIdempotency("POST", "/app/video-reports", request, bearerToken,
            UUID.randomUUID().toString(), false, callback);
    }

    /** Reads the authenticated account's comment appeal decisions. */
    public void getMyCommentAppeals(String bearerToken, Callback callback) {
        request("GET", "/app/comment-appeals", null, bearerToken, callback);
    }

    /** Reads in-app notifications for the signed-in account. */
    public void getAppNotifications(String bearerToken, Callback callback) {
        request("GET", "/app/notifications", null, bearerToken, callback);
    }

    /** Marks one authenticated account notification as read. */
    public void markAppNotificationRead(
        String notificationId,
        String bearerToken,
        Callback callback
    ) {
        // An empty JSON object is sent, so the PUT carries a JSON body even though it has no
        // fields.
        request(
            "PUT", "/app/notifications/" + encode(notificationId) + "/read",
            new JSONObject(), bearerToken, callback
        );
    }

    /** Submits an appeal for one comment. */
    public void submitCommentAppeal(
        String commentId,
        String explanation,
        String bearerToken,
        Callback callback
    ) {
        JSONObject request = new JSONObject();
        put(request, "reason", explanation);
        request("POST", "/app/comments/" + encode(commentId) + "/appeals",
            request, bearerToken, callback);
    }

    /** Reads the authenticated member's blocked-user list. */
    public void getBlockedUsers(String bearerToken, Callback callback) {
        request("GET", "/app/blocks", null, bearerToken, callback);
    }

    /** Blocks one user by subject key. */
    public void blockUser(String subjectKey, String bearerToken, Callback callback) {
        // The body is the subject key plus a random eventId.
        request("POST", "/app/blocks",
            action("targetSubjectKey", subjectKey), bearerToken, callback);
    }

    /** Removes one block by subject key. */
    public void unblockUser(String subjectKey, String bearerToken, Callback callback) {
        request("POST", "/app/blocks/unblock",
            action("targetSubjectKey", subjectKey), bearerToken, callback);
    }

    public void trackEvent(
        String eventName,
        String collectionId,
        String episodeId,
        String slideId,
        JSONObject properties,
        String bearerToken,
        Callback callback
    ) {
        // Any label other than exactly "Allowed", including null, skips the event. The callback
        // then receives {"skipped":true} synchronously on the calling thread, with no network
        // call.
        String consentLabel = AppIdentityClient.consentLabel();
        if (!"Allowed".equals(consentLabel)) {
            JSONObject skipped = new JSONObject();
            try {
                skipped.put("skipped", true);
            } catch (JSONException ignored) {
                // Static field only; JSONObject.put cannot fail for this key.
            }
            dispatchSuccess(callback, skipped);
            return;
        }

        // Each event gets its own random ID. The put helper drops null values, so absent content,
        // episode or source IDs simply leave their keys out.
        JSONObject event = new JSONObject();
        put(event, "eventId", UUID.randomUUID().toString());
        put(event, "eventName", eventName);
        put(event, "anonymousId", anonymousId);
        put(event, "sessionId", SESSION_ID);
        put(event, "appVersion", appVersion);
        put(event, "platform", "android");
        if (!appLanguage.isEmpty()) { put(event, "appLanguage", appLanguage); }
        String videoLanguage = AppEventClient.effectiveVideoLanguage();
        if (!videoLanguage.isEmpty()) { put(event, "videoLanguage", videoLanguage); }
        // Only a well-formed two-letter market is sent; anything else stored by setMarketSelection
        // is left out.
        if (marketCountry.matches("[A-Z]{2}")) { put(event, "countryCode", marketCountry); }
        put(event, "contentId", collectionId);
        put(event, "episodeId", episodeId);
        put(event, "source", slideId);
        // The properties object is attached as given, without copying.
        if (properties != null) {
            try {
                event.put("properties", properties);
            } catch (JSONException ignored) {
            }
        }

        // The single event is wrapped in an events array, and the whole batch is sent with the
        // anonymous ID header.
        JSONArray events = new JSONArray();
        events.put(event);
        JSONObject body = new JSONObject();
        try {
            body.put("events", events);
        } catch (JSONException ignored) {
            // JSONObject accepts the generated JSONArray; this cannot fail.
        }
        request("POST", "/app/events", body, bearerToken, callback);
    }

    /**
     * In the paths in this class, exactly one of the two arguments is non-null. Network results
     * arrive on an executor thread, while early failures and skipped events arrive on the calling
     * thread.
     */
    public interface Callback {
        void onComplete(JSONObject response, Exception error);
    }

    /** Copies the membership reward fields of a response into the target object. */
    static void mergeMembershipRewardLedger(JSONObject target, JSONObject response) {
        // Returns without changing the target when neither field is present. Credited days must be
        // a JSON number. They are truncated with intValue and clamped at zero, so 7.9 becomes 7
        // and -2 becomes 0. A string such as "7" is ignored. An existing membershipReward object
        // in the target is updated in place rather than replaced.
        Object creditedDays = response.opt("membershipRewardDaysCredited");
        String ledger = response.optString("membershipRewardLedger", "").trim();
        if ((creditedDays == null || creditedDays == JSONObject.NULL) && ledger.isEmpty()) return;
        JSONObject reward = target.optJSONObject("membershipReward");
        if (reward == null) reward = new JSONObject();
        try {
            if (creditedDays instanceof Number) {
                int days = Math.max(0, ((Number) creditedDays).intValue());
                reward.put("creditedDays", days);
                target.put("membershipRewardDaysCredited", days);
            }
            if (!ledger.isEmpty()) {
                reward.put("status", ledger);
                target.put("membershipRewardLedger", ledger);
            }
            target.put("membershipReward", reward);
        } catch (JSONException ignored) {
        }
    }

    /**
     * Shorthand for requests that send the anonymous ID header and no idempotency key.
     */
    private void request(
        String method,
        String path,
        JSONObject body,
        String bearerToken,
        Callback callback
    ) {
        requestWithIdempotency(method, path, body, bearerToken, null, true, callback);
    }

    /**
     * Defaults to the general two-thread executor.
     */
    private RequestHandle requestWithIdempotency(
        String method,
        String path,
        JSONObject body,
        String bearerToken,
        String idempotencyKey,
        boolean sendAnonymousId,
        Callback callback
    ) {
        return requestWithIdempotency(
            method, path, body, bearerToken, idempotencyKey, sendAnonymousId,
            EXECUTOR, callback
        );
    }

    /**
     * Defaults to an owner check that never blocks dispatch.
     */
    private RequestHandle requestWithIdempotency(
        String method,
        String path,
        JSONObject body,
        String credential,
        String idempotencyKey,
        boolean sendAnonymousId,
        ExecutorService executor,
        Callback callback
    ) {
        return requestWithIdempotency(
            method, path, body, credential, idempotencyKey, sendAnonymousId,
            executor, () -> true, callback
        );
    }

    private RequestHandle requestWithIdempotency(
        String method,
        String path,
        JSONObject body,
        String credential,
        String idempotencyKey,
        boolean sendAnonymousId,
        ExecutorService executor,
        BooleanSupplier stillCurrent,
        Callback callback
    ) {
        // The handle exists before anything is queued, so the caller can cancel at any point after
        // this method returns.
        RequestHandle handle = new RequestHandle();
        // A missing base URL fails synchronously through the callback, and the returned handle is
        // tied to no request.
        if (apiBaseUrl.isEmpty()) {
            if (!handle.isCancelled()) {
                dispatchError(callback, new IOException("App API base URL is not configured."));
            }
            return handle;
        }
        // Resolved on the caller's thread before queueing. An empty result later disables the 401
        // refresh path.
        String requestUserId = AppEventClient.userIdForAccessToken(credential);
        Future<?> submitted = executor.submit(() -> {
            try {
                // A request cancelled while still queued ends silently, with no callback.
                if (handle.isCancelled()) {
                    return;
                }
                // A null or whitespace-only credential results in no Authorization header at all.
                String activeCredential = credential == null ? "" : credential.trim();
                // A 401 on the first attempt may be retried once with a refreshed credential.
                for (int attempt = 0; attempt < 2; attempt++) {
                    // Re-checked before the retry too, so a cancel during the first attempt stops
                    // the second one.
                    if (handle.isCancelled()) {
                        return;
                    }
                    HttpURLConnection connection = null;
                    try {
                        // Evaluated before every attempt, including the retry. A false result
                        // becomes an IOException for the callback.
                        if (!stillCurrent.getAsBoolean()) {
                            throw new IOException("Progress owner changed before dispatch.");
                        }
                        // The path is appended to the normalized base, whose trailing slashes were
                        // removed. So a base ending in "/" plus "/app/ads" yields a single slash
                        // between them.
                        URL url = new URL(apiBaseUrl + path);
                        connection = (HttpURLConnection) url.openConnection();
                        // Registering the connection lets cancel() disconnect it from another
                        // thread. setConnection disconnects at once if cancel already happened.
                        handle.setConnection(connection);
                        // Redirects are not followed, so a 3xx status falls into the non-2xx
                        // branch and is reported as an ApiException.
                        connection.setInstanceFollowRedirects(false);
                        connection.setRequestMethod(method);
                        // The wallet read and edit endpoints bypass the HTTP cache on both the
                        // client and, through no-store, any intermediaries.
                        boolean walletRead = path.equals("/app/referrals/wallet");
                        if (walletRead || path.startsWith("/app/referrals/wallet/edit?")) {
                            connection.setUseCaches(false);
                            connection.setRequestProperty("Cache-Control", "no-store");
                        }
                        // Timeouts apply per attempt. The read timeout limits each blocking read,
                        // not the whole response.
                        connection.setConnectTimeout(5000);
                        connection.setReadTimeout(8000);
                        connection.setRequestProperty("Accept", "application/json");
                        if (sendAnonymousId) {
                            connection.setRequestProperty("X-Anonymous-ID", anonymousId);
                        }
                        if (!activeCredential.isEmpty()) {
                            connection.setRequestProperty("Authorization", "Bearer " + activeCredential);
                        }
                        // The key is trimmed and captured once, so a 401 retry resends the
                        // identical key.
                        if (idempotencyKey != null && !idempotencyKey.trim().isEmpty()) {
                            connection.setRequestProperty("Idempotency-Key", idempotencyKey.trim());
                        }
                        if (body != null) {
                            byte[] encoded = body.toString().getBytes(StandardCharsets.UTF_8);
                            connection.setDoOutput(true);
                            connection.setRequestProperty(
                                "Content-Type", "application/json; charset=utf-8"
                            );
                            // The fixed length is the UTF-8 byte count, not the character count.
                            // For example, "é" counts as 2 bytes, which keeps Content-Length
                            // exact.
                            connection.setFixedLengthStreamingMode(encoded.length);
                            try (OutputStream output = new BufferedOutputStream(
                                connection.getOutputStream()
                            )) {
                                output.write(encoded);
                            }
                        }

                        // For status 400 and above, the body comes from the error stream, which
                        // may be null; that case is treated as "{}".
                        int statusCode = connection.getResponseCode();
                        InputStream stream = statusCode >= 400
                            ? connection.getErrorStream()
                            : connection.getInputStream();
                        // Responses are capped at 1024 * 1024 = 1,048,576 bytes.
                        String responseText = stream == null
                            ? "{}"
                            : readBounded(stream, 1024 * 1024);
                        // A body that is not a JSON object, such as an HTML error page or a
                        // top-level array, throws a JSONException. That exception is reported in
                        // place of an ApiException.
                        JSONObject json = responseText.trim().isEmpty()
                            ? new JSONObject()
                            : new JSONObject(responseText);
                        // A refresh is tried only on the first attempt, with a non-empty
                        // credential and a known user. If the replacement is null, empty or
                        // unchanged, this 401 falls through to the error below without clearing
                        // the session.
                        if (statusCode == 401 && attempt == 0 && !activeCredential.isEmpty()
                            && !requestUserId.isEmpty()) {
                            String replacement = AppIdentityClient.refreshAfterUnauthorized(
                                activeCredential, requestUserId
                            );
                            if (replacement != null && !replacement.isEmpty()
                                && !replacement.equals(activeCredential)) {
                                activeCredential = replacement;
                                // The finally block below disconnects this first connection before
                                // the loop starts the retry.
                                continue;
                            }
                        }
                        // A 401 even after a refreshed credential clears the session for that
                        // replacement credential.
                        if (statusCode == 401 && attempt != 0) {
                            AppIdentityClient.clearSessionAfterUnauthorized(
                                activeCredential, requestUserId
                            );
                        }
                        // Wallet paths map to walletError so the caller sees which fields were
                        // rejected. Other paths carry the server's code and message, defaulting to
                        // "request failed".
                        if (statusCode < 200 || statusCode >= 300) {
                            if (path.equals("/app/referrals/wallet")
                                || path.startsWith("/app/referrals/wallet/edit?")) {
                                throw walletError(statusCode, json);
                            }
                            throw new ApiException(
                                statusCode,
                                json.optString("code", ""),
                                json.optString("message", "request failed")
                            );
                        }
                        // A success that races with cancel() is dropped, so a cancelled request
                        // never reports a result.
                        if (!handle.isCancelled()) {
                            dispatchSuccess(callback, json);
                        }
                        return;
                    } finally {
                        // compareAndSet clears the slot only if it still holds this connection, so
                        // a newer registration or a cancel that already took it is left alone.
                        handle.clearConnection(connection);
                        if (connection != null) {
                            connection.disconnect();
                        }
                    }
                }
            } catch (Exception error) {
                if (!handle.isCancelled()) {
                    dispatchError(callback, error);
                }
            }
        });
        // Attaching the future after submitting lets setFuture cancel it if cancel() ran in the
        // short window before this line.
        handle.setFuture(submitted);
        return handle;
    }

    /** Reads the stream as UTF-8, failing once more than maximumBytes have been read. */
    private static String readBounded(InputStream stream, int maximumBytes) throws IOException {
        // The running total is checked before each chunk is kept. Exactly 1,048,576 bytes passes,
        // while one more byte fails, even when the overflowing chunk is only partly over.
        try (BufferedInputStream input = new BufferedInputStream(stream);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int total = 0;
            for (int read; (read = input.read(buffer)) != -1;) {
                total += read;
                if (total > maximumBytes) {
                    throw new IOException("App API response exceeded the client limit.");
                }
                output.write(buffer, 0, read);
            }
            // All bytes are decoded at the end, so a multi-byte UTF-8 character split across two
            // 4096-byte reads still decodes correctly.
            return output.toString(StandardCharsets.UTF_8.name());
        }
    }

    /**
     * Builds a body with a fresh random eventId followed by key/value pairs. For example,
     * action("reason", r) gives {eventId, reason}. A trailing unpaired argument is ignored, and a
     * null value is dropped by put.
     */
    private JSONObject action(String... values) {
        JSONObject object = new JSONObject();
        put(object, "eventId", UUID.randomUUID().toString());
        for (int index = 0; index + 1 < values.length; index += 2) {
            put(object, values[index], values[index + 1]);
        }
        return object;
    }

    /**
     * Unlike action, the event ID comes from the caller, so a repeated referral event can reuse
     * its ID.
     */
    private JSONObject referralAction(String code, String country, String eventId) {
        JSONObject body = new JSONObject();
        put(body, "eventId", eventId);
        put(body, "code", code);
        put(body, "country", country);
        return body;
    }

    /**
     * A null value leaves the key absent instead of writing JSON null.
     */
    private static void put(JSONObject object, String key, String value) {
        if (object == null || value == null) {
            return;
        }
        try {
            object.put(key, value);
        } catch (JSONException ignored) {
        }
    }

    /**
     * Trims the value and removes every trailing slash, so a base ending in "//" loses both. Null
     * becomes empty, which later makes every request fail with the not-configured error.
     */
    private static String normalizeBase(String value) {
        if (value == null) {
            return "";
        }
        String normalized = value.trim();
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    /**
     * Returns the explicit port if the URL has one, otherwise 443 for https and 80 for any other
     * protocol.
     */
    private static int effectivePort(URL url) {
        if (url.getPort() >= 0) {
            return url.getPort();
        }
        return "https".equalsIgnoreCase(url.getProtocol()) ? 443 : 80;
    }

    /**
     * Cancellation handle for an already queued or running app API request.
     */
    public static final class RequestHandle {
        /**
         * The flag only moves from false to true. connection holds the in-flight
         * HttpURLConnection, and future is the queued task.
         */
        private final AtomicBoolean cancelled = new AtomicBoolean();
        private final AtomicReference<HttpURLConnection> connection = new AtomicReference<>();
        private volatile Future<?> future;

        public void cancel() {
            // compareAndSet makes the body run once; later calls return immediately.
            if (!cancelled.compareAndSet(false, true)) {
                return;
            }
            // getAndSet hands the connection to exactly one party. Disconnecting from this thread
            // aborts blocking I/O in the worker, whose resulting exception is then suppressed
            // because the flag is set.
            HttpURLConnection activeConnection = connection.getAndSet(null);
            if (activeConnection != null) {
                activeConnection.disconnect();
            }
            Future<?> activeFuture = future;
            if (activeFuture != null) {
                // cancel(true) also interrupts the worker thread if the task is running.
                activeFuture.cancel(true);
            }
        }

        private boolean isCancelled() {
            return cancelled.get();
        }

        private void setFuture(Future<?> submittedFuture) {
            future = submittedFuture;
            // Covers a cancel() that ran after submit but before the future was recorded, when
            // cancel found no future to stop.
            if (isCancelled() && submittedFuture != null) {
                submittedFuture.cancel(true);
            }
        }

        private void setConnection(HttpURLConnection pendingConnection) {
            // Storing first and then checking the flag closes the race with cancel(). Either
            // cancel() sees this connection, or this line sees the flag and disconnects.
            connection.set(pendingConnection);
            if (isCancelled()) {
                pendingConnection.disconnect();
            }
        }

        private void clearConnection(HttpURLConnection completedConnection) {
            connection.compareAndSet(completedConnection, null);
        }
    }

    /** Error for a non-2xx app API response. */
    public static final class ApiException extends IOException {
        /**
         * statusCode is the HTTP status, code is the server's error code (empty when absent), and
         * invalidFields lists rejected wallet fields.
         */
        public final int statusCode;
        public final String code;
        public final Set<String> invalidFields;

        ApiException(int statusCode, String code, String message) {
            this(statusCode, code, message, Collections.emptySet());
        }

        ApiException(
            int statusCode, String code, String message, Set<String> invalidFields
        ) {
            super("App API returned HTTP " + statusCode + ": " + message);
            this.statusCode = statusCode;
            // A null code is stored as an empty string.
            this.code = code == null ? "" : code.trim();
            // Copied into an unmodifiable LinkedHashSet, so later changes to the caller's set do
            // not show here and the field order is kept.
            this.invalidFields = Collections.unmodifiableSet(
                new LinkedHashSet<>(invalidFields)
            );
        }
    }

    /** Thrown when the server-resolved referral market differs from the expected one. */
    static final class ReferralMarketChangedException extends IOException {
        ReferralMarketChangedException() {
            // Carries a fixed retry message; the two differing markets are not stored in the
            // exception.
            super("Referral market changed while refreshing. Please retry.");
        }
    }

    private static String ensureAnonymousId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String stored = preferences.getString(ANONYMOUS_ID_KEY, "");
        // A missing or blank stored value is replaced with a new random UUID.
        if (stored != null && !stored.trim().isEmpty()) {
            return stored;
        }
        String created = UUID.randomUUID().toString();
        // apply() persists asynchronously, and the new ID is returned without waiting for the
        // write.
        preferences.edit().putString(ANONYMOUS_ID_KEY, created).apply();
        return created;
    }

    private static String readAppVersion(Context context) {
        try {
            PackageInfo info;
            // On API 33 and above the PackageInfoFlags overload is used; older releases take the
            // int flags form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(),
                    PackageManager.PackageInfoFlags.of(0)
                );
            } else {
                info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            }
            if (info.versionName != null && !info.versionName.isEmpty()) {
                return info.versionName;
            }
        } catch (Exception ignored) {
            // Falls back to the default version below.
        }
        // Used when versionName is null or empty, or when the lookup throws.
        return "0.0.0";
    }

    private static String encode(String value) {
        try {
            // Form-style encoding, so a space becomes "+" and null becomes an empty string.
            return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8.name());
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * A null callback is allowed; the result is then discarded.
     */
    private static void dispatchSuccess(Callback callback, JSONObject response) {
        if (callback != null) {
            callback.onComplete(response, null);
        }
    }

    /**
     * A null callback is allowed here too, so errors on fire-and-forget calls are discarded.
     */
    private static void dispatchError(Callback callback, Exception error) {
        if (callback != null) {
            callback.onComplete(null, error);
        }
    }
}
