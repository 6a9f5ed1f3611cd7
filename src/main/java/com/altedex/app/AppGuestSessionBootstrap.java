/*
 * Builds the JSON request for a server-backed guest session, sends it through the injected Api,
 * and validates the response into a Session. When install attribution names an expected owner, the
 * response user must match it, and only then is the Session handed to the SessionStore. The
 * shorter createSession and createSessionPayload overloads fill missing arguments with "" or null
 * and delegate to the full forms. referralInvitation builds the optional invitation object, and
 * InstallAttribution checks its install context when constructed. Every validation failure throws
 * before the store is called, so an incomplete or mismatched response is never persisted.
 */
package com.altedex.app;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/** Rules for server-backed guest session bootstrap. */
final class AppGuestSessionBootstrap {
    /** Small injectable boundary around the App API transport. */
    interface Api {
        /**
         * Any exception thrown here propagates out of createSession unchanged.
         */
        JSONObject createGuestSession(JSONObject body) throws Exception;
    }

    /** Durable local identity boundary used after the session response validates. */
    interface SessionStore {
        /**
         * Called only after the response has parsed and passed the owner check.
         */
        void persistGuestSession(Session session) throws Exception;
    }

    /** Install attribution context sent with a guest session request. */
    static final class InstallAttribution {
        final String downloadToken;
        final String baseApkSha256;
        final String country;
        final String expectedOwnerUserId;

        InstallAttribution(
            String downloadToken,
            String baseApkSha256,
            String country,
            String expectedOwnerUserId
        ) {
            // The download token must be 32 to 256 characters of letters, digits, '_' or '-'. The
            // APK hash must be exactly 64 lowercase hex characters, so uppercase is rejected.
            if (
                downloadToken == null || !downloadToken.matches("[A-Za-z0-9_-]{32,256}")
                    || baseApkSha256 == null || !baseApkSha256.matches("[a-f0-9]{64}")
            ) {
                throw new IllegalArgumentException("Invalid install attribution context.");
            }

            this.downloadToken = downloadToken;
            this.baseApkSha256 = baseApkSha256;
            this.country =
                AppInviteAttributionPolicy.normalizeSelectedMarketCountry(country);
            // A null expected owner becomes "", which turns off the owner check in createSession.
            this.expectedOwnerUserId =
                expectedOwnerUserId == null ? "" : expectedOwnerUserId;
        }

        @Override
        public String toString() {
            // Keeps the token and hash out of logs and string output.
            return "InstallAttribution(redacted)";
        }
    }

    /** Persisted App identity returned by the server-side guest bootstrap. */
    static final class Session {
        final String userId;
        final String token;
        final String refreshToken;
        final long expiresAtMs;
        /**
         * Null when the response field is absent or not a JSON boolean.
         */
        final Boolean analyticsConsent;
        /** Server revision of the analytics consent, or 0 when absent or invalid. */
        final int analyticsConsentRevision;
        /** Install attribution status and reason from the response, or empty. */
        final String installAttributionStatus;
        final String installAttributionReason;

        private Session(
            String userId,
            String token,
            String refreshToken,
            long expiresAtMs,
            Boolean analyticsConsent,
            int analyticsConsentRevision,
            String installAttributionStatus,
            String installAttributionReason
        ) {
            this.userId = userId;
            this.token = token;
            this.refreshToken = refreshToken;
            this.expiresAtMs = expiresAtMs;
            this.analyticsConsent = analyticsConsent;
            this.analyticsConsentRevision = analyticsConsentRevision;
            this.installAttributionStatus = installAttributionStatus;
            this.installAttributionReason = installAttributionReason;
        }
    }

    private AppGuestSessionBootstrap() {
    }

    /** Builds a sanitized referral invitation without UTM data. */
    static JSONObject referralInvitation(String code, String country) {
        // Delegates with a null UTM object. The result then depends on what
        // AppInviteLinkParser.validatedUtm returns for null.
        return referralInvitation(code, country, null);
    }

    /** Builds a sanitized referral invitation, or null when any part is invalid. */
    static JSONObject referralInvitation(String code, String market, JSONObject utm) {
        String normalized = AppInviteAttributionPolicy.normalizeCode(code);
        String normalizedCountry =
            AppInviteAttributionPolicy.normalizeSelectedMarketCountry(market);
        // An unrecognized code or an empty normalized country makes the whole invitation null.
        if (normalized == null || normalizedCountry.isEmpty()) {
            return null;
        }
        // Invalid UTM data rejects the whole invitation rather than just dropping the UTM part.
        JSONObject safeUtm = AppInviteLinkParser.validatedUtm(utm);
        if (safeUtm == null) {
            return null;
        }

        try {
            JSONObject invitation = new JSONObject()
                .put("code", normalized)
                .put("country", normalizedCountry);
            // An empty UTM object is left out instead of being sent as {}.
            if (safeUtm.length() > 0) {
                invitation.put("utm", safeUtm);
            }
            return invitation;
        } catch (JSONException error) {
            return null;
        }
    }

    /** A guest with empty credentials is not server-backed. */
    static boolean isServerBackedGuest(
        String accountType,
        String userId,
        String token
    ) {
        // The account type must be exactly "guest", case-sensitive, and both credentials must be
        // non-empty.
        return "guest".equals(accountType)
            && userId != null
            && !userId.isEmpty()
            && token != null
            && !token.isEmpty();
    }

    static JSONObject createSessionPayload(
        String installationCredential,
        String deviceRecoveryId,
        JSONObject referralInvitation
    ) throws Exception {
        return createSessionPayload(
            installationCredential,
            deviceRecoveryId,
            referralInvitation,
            null
        );
    }

    /** Builds the guest-session request body. */
    static JSONObject createSessionPayload(
        String installationCredential,
        String deviceRecoveryId,
        JSONObject referralInvitation,
        InstallAttribution installAttribution
    ) throws Exception {
        // Checked first, so an invalid credential throws before any other argument is examined.
        if (!AppInstallationCredential.isValid(installationCredential)) {
            throw new IllegalStateException("The installation credential was invalid.");
        }
        // Only one first-install attribution source may be sent.
        if (installAttribution != null && referralInvitation != null) {
            // Either source alone is allowed. Passing both throws.
            throw new IllegalArgumentException("Only one first-install attribution source is allowed.");
        }
        JSONObject payload = new JSONObject()
            .put("installationCredential", installationCredential);
        // Optional. Only 64 hex characters in any case are sent, lowercased after trimming.
        // Anything else is left out without an error.
        String recoveryId = deviceRecoveryId == null ? "" : deviceRecoveryId.trim();
        if (recoveryId.matches("(?i)[0-9a-f]{64}")) {
            payload.put("deviceRecoveryId", recoveryId.toLowerCase(Locale.ROOT));
        }
        if (referralInvitation != null) {
            // Re-parsing the string puts a separate copy in the payload, so later changes to the
            // caller's object do not affect it.
            payload.put("referralInvitation", new JSONObject(referralInvitation.toString()));
        }
        if (installAttribution != null) {
            payload.put("installDownloadToken", installAttribution.downloadToken);
            payload.put("installBaseApkSha256", installAttribution.baseApkSha256);
            // The country is left out when normalization produced "".
            if (!installAttribution.country.isEmpty()) {
                payload.put("installCountry", installAttribution.country);
            }
        }
        return payload;
    }

    static JSONObject createSession(
        String installationCredential,
        JSONObject referralInvitation,
        Api api,
        SessionStore store
    ) throws Exception {
        // Passes "" as the recovery id, so the payload has no deviceRecoveryId.
        return createSession(installationCredential, "", referralInvitation, api, store);
    }

    static JSONObject createSession(
        String installationCredential,
        String deviceRecoveryId,
        JSONObject referralInvitation,
        Api api,
        SessionStore store
    ) throws Exception {
        return createSession(
            installationCredential,
            deviceRecoveryId,
            referralInvitation,
            null,
            api,
            store
        );
    }

    /**
     * Requests a guest session, validates the response and its expected owner,
     * then persists the session.
     */
    static JSONObject createSession(
        String installationCredential,
        String deviceRecoveryId,
        JSONObject referralInvitation,
        InstallAttribution installAttribution,
        Api api,
        SessionStore store
    ) throws Exception {
        // The payload is built before the Api call, so argument errors throw before any request is
        // made.
        JSONObject response = api.createGuestSession(
            createSessionPayload(
                installationCredential,
                deviceRecoveryId,
                referralInvitation,
                installAttribution
            )
        );
        Session session = parse(response);
        // The owner check runs only with attribution and a non-empty expected owner. A different
        // userId throws before anything is persisted.
        if (
            installAttribution != null
                && !installAttribution.expectedOwnerUserId.isEmpty()
                && !installAttribution.expectedOwnerUserId.equals(session.userId)
        ) {
            throw new IllegalStateException("The install reservation response owner changed.");
        }
        store.persistGuestSession(session);
        // Returns the raw response, not the parsed Session.
        return response;
    }

    private static Session parse(JSONObject response) throws Exception {
        // A null response leaves every field "", which fails the check below.
        String token = response == null ? "" : response.optString("token", "");
        String refreshToken =
            response == null ? "" : response.optString("refreshToken", "");
        String userId = response == null ? "" : response.optString("userId", "");
        long expiresAtMs = parseTimestampMs(
            response == null ? "" : response.optString("expiresAt", "")
        );
        // requireAccountType runs last, only when the other fields are present. It throws its own
        // error for a missing or unknown type. "registered" passes it but fails the "guest"
        // comparison, giving the incomplete-response error.
        if (
            token.isEmpty()
                || refreshToken.isEmpty()
                || userId.isEmpty()
                || expiresAtMs <= 0
                || !"guest".equals(requireAccountType(response))
        ) {
            throw new IllegalStateException("The default guest-account response was incomplete.");
        }

        Object consent = response.opt("analyticsConsent");
        JSONObject attribution = response.optJSONObject("installAttribution");
        return new Session(
            userId,
            token,
            refreshToken,
            expiresAtMs,
            consent instanceof Boolean ? (Boolean) consent : null,
            consentRevision(response),
            stringField(attribution, "status"),
            stringField(attribution, "reason")
        );
    }

    /**
     * A missing object, a missing key or a non-string value each become "".
     */
    private static String stringField(JSONObject value, String key) {
        Object field = value == null ? null : value.opt(key);
        return field instanceof String ? (String) field : "";
    }

    private static int consentRevision(JSONObject response) {
        Object revision = response == null ? null : response.opt("analyticsConsentRevision");
        if (!(revision instanceof Number)) {
            return 0;
        }
        Number number = (Number) revision;
        long value = number.longValue();
        // 3 gives 3. 3.5 gives longValue 3 but doubleValue 3.5, so 0. -1 and 2147483648 are out of
        // range, so 0.
        if (value < 0L || value > Integer.MAX_VALUE || number.doubleValue() != value) {
            return 0;
        }
        return (int) value;
    }

    private static String requireAccountType(JSONObject response) {
        Object value = response == null ? null : response.opt("accountType");
        if (!(value instanceof String)) {
            throw new IllegalStateException("The App account type was missing.");
        }
        String accountType = ((String) value).trim();
        // Only exactly "guest" or "registered" are accepted after trimming, case-sensitive.
        if (!"guest".equals(accountType) && !"registered".equals(accountType)) {
            throw new IllegalStateException("The App account type was invalid.");
        }
        return accountType;
    }

    private static long parseTimestampMs(String value) {
        if (value == null || value.trim().isEmpty()) {
            return 0;
        }
        try {
            // Requires the exact form with three fraction digits and a literal Z, read as UTC. A
            // value without milliseconds fails, gives 0, and makes parse reject the response. A
            // new formatter is made on every call, so no formatter state is shared between calls.
            SimpleDateFormat format =
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date parsed = format.parse(value);
            return parsed == null ? 0 : parsed.getTime();
        } catch (Exception e) {
            return 0;
        }
    }
}
