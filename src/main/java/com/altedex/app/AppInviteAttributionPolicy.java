package com.altedex.app;

import java.util.Locale;

/**
 * Owns guest attribution state decisions that are independent of storage, UI and network details.
 */
final class AppInviteAttributionPolicy {
    enum CaptureMode {
        FIRST_GUEST_BOOTSTRAP,
        LATE_GUEST_CLAIM,
        IGNORE_REGISTERED_ACCOUNT
    }

    interface PendingInvitePersistence { boolean commit(); }

    private AppInviteAttributionPolicy() {}

    /**
     * A login at open always ignores the invite. Otherwise any sign of an earlier bootstrap,
     * another pending invite or an unfinished claim makes it a late claim.
     */
    static CaptureMode captureMode(
            boolean logged_in_at_open,
            boolean same_guest_was_already_bootstrapped,
            boolean another_invite_is_pending_login,
            boolean has_unfinished_server_claim
    ) {
        if (logged_in_at_open) return CaptureMode.IGNORE_REGISTERED_ACCOUNT;
        return same_guest_was_already_bootstrapped
                || another_invite_is_pending_login
                || has_unfinished_server_claim
                ? CaptureMode.LATE_GUEST_CLAIM : CaptureMode.FIRST_GUEST_BOOTSTRAP;
    }

    /**
     * Runs the consume callback only after a successful commit.
     */
    static boolean persistBeforeConsume(PendingInvitePersistence persistence, Runnable consumeInput) {
        // A null persistence or failed commit returns false without running the consumer, so input
        // is never consumed before it is stored.
        if (persistence == null || !persistence.commit()) return false;
        if (consumeInput != null) consumeInput.run();
        return true;
    }

    static String normalizeSelectedMarketCountry(String value) {
        // Locale.ROOT keeps the result independent of the device locale. For example, " us " gives
        // "US", while "USA" or null give "".
        String country = value == null ? "" : value.trim().toUpperCase(Locale.ROOT);
        return country.matches("[A-Z]{2}") ? country : "";
    }

    static String normalizeCode(String value) {
        // Unlike the country, an invalid code gives null, not "". For example, " ab-12 " gives
        // "AB-12", while "abc" (too short) gives null.
        String code = value == null ? null : value.trim().toUpperCase(Locale.ROOT);
        return code != null && code.matches("[A-Z0-9_-]{4,32}") ? code : null;
    }

    /** Keeps the first valid code, falling back to the later one. */
    static String keepFirstValidCode(String first, String later) {
        String firstCode = normalizeCode(first);
        return firstCode != null ? firstCode : normalizeCode(later);
    }

    static String preferredPendingCode(String url, String storedCode) {
        // A valid URL code wins over the stored code; an invalid one falls back to the stored
        // code.
        String urlCode = normalizeCode(url);
        return urlCode != null ? urlCode : normalizeCode(storedCode);
    }

    static boolean isMarketSpecificClaimFailure(String status) {
        // Only this exact status counts, ignoring case and surrounding spaces.
        return "referral_invitation_not_eligible".equalsIgnoreCase(status == null ? "" : status.trim());
    }

    /**
     * A market-specific invitation stays pending while the current market still equals the
     * pinned market. Missing market signals return false.
     */
    static boolean shouldWaitForDifferentMarket(
            boolean claim_request,
            String pinned_market_country,
            String current_market_country
    ) {
        if (!claim_request) return false;
        String pinned = normalizeSelectedMarketCountry(pinned_market_country);
        String current = normalizeSelectedMarketCountry(current_market_country);
        // An empty pinned market never waits, even when the current market is also empty.
        return !pinned.isEmpty() && pinned.equals(current);
    }

    /**
     * Only a bound or already-bound status confirms a bootstrap attribution.
     */
    static boolean isBootstrapAttributionConfirmed(String status) {
        String normalized = normalizeStatus(status);
        return "bound".equalsIgnoreCase(normalized) || "already_bound".equalsIgnoreCase(normalized);
    }

    static boolean isSameAccount(String pending_owner_key, String current_owner_key) {
        // A null or empty pending owner never matches, even an equal empty current key.
        return pending_owner_key != null && !pending_owner_key.isEmpty()
                && pending_owner_key.equals(current_owner_key);
    }

    /**
     * Not-eligible and not-provided statuses keep the local invite for a later guest claim.
     */
    static boolean shouldKeepInviteForGuestClaim(String status) {
        String normalized = normalizeStatus(status);
        return "not_eligible".equalsIgnoreCase(normalized) || "not_provided".equalsIgnoreCase(normalized);
    }

    private static String normalizeStatus(String status) {
        return status == null ? "" : status.trim();
    }

    /** A claim is confirmed only when it is recorded, attributed and bound. */
    static boolean isClaimConfirmed(
            boolean referral_claim_recorded,
            boolean dapi_claim_attributed,
            boolean invitation_bound
    ) {
        return referral_claim_recorded && dapi_claim_attributed && invitation_bound;
    }

    static boolean shouldRetryClaim(boolean pending_code_present, boolean owner_is_logged_in) {
        return pending_code_present && !owner_is_logged_in;
    }

    /**
     * Waits for the bootstrap market while an unbound pending code has a guest owner and a
     * present but not yet resolved pinned market.
     */
    static boolean shouldWaitForBootstrapMarket(
            boolean confirmation_is_bound,
            boolean pending_code_present,
            boolean guest_owner_is_available,
            boolean pinned_market_was_resolved,
            boolean pinned_market_is_present
    ) {
        return !confirmation_is_bound && pending_code_present && guest_owner_is_available
                && !pinned_market_was_resolved && pinned_market_is_present;
    }
}
