/*
 * Compares two snapshots of invite-request state to decide whether a returning callback still
 * applies, or whether a changed session token alone justifies a reload. A caller builds one
 * RequestContext when a request starts and another when its result arrives, then passes both with
 * the activity's active flag. Every check is a pure comparison with no shared state.
 */
package com.altedex.app;

/** Package-local request identity checks for invite callbacks. */
final class AppInviteRequestPolicy {
    static final int INVITE_TAB = 4;

    private AppInviteRequestPolicy() {
    }

    /**
     * Immutable snapshot whose string fields are trimmed, with null stored as empty, so the
     * comparisons below never meet null and treat null and blank values alike.
     */
    static final class RequestContext {
        final int generation;
        final int tab;
        final boolean signedIn;
        final String userId;
        final String accountType;
        final String sessionToken;
        final String country;

        RequestContext(int generation, int tab, boolean signedIn, String userId,
                String accountType, String sessionToken, String country) {
            this.generation = generation;
            this.tab = tab;
            this.signedIn = signedIn;
            this.userId = normalize(userId);
            this.accountType = normalize(accountType);
            this.sessionToken = normalize(sessionToken);
            this.country = normalize(country);
        }
    }

    static boolean isCurrent(
            RequestContext requested,
            RequestContext current,
            boolean activityActive) {
        // Every condition must hold: same generation, both on tab 4, both signed in, a non-empty
        // matching user, matching account type, a non-empty matching token, and a matching country
        // that passes hasRequestMarket. A token that changed between the two snapshots fails here
        // even when everything else matches.
        return requested != null && current != null && activityActive
                && requested.generation == current.generation
                && requested.tab == INVITE_TAB && current.tab == INVITE_TAB
                && requested.signedIn && current.signedIn
                && !requested.userId.isEmpty() && requested.userId.equals(current.userId)
                && requested.accountType.equals(current.accountType)
                && !requested.sessionToken.isEmpty()
                && requested.sessionToken.equals(current.sessionToken)
                && hasRequestMarket(requested.country)
                && requested.country.equals(current.country);
    }

    /**
     * Allows only the exact same signed-in account/market on the active Invite tab to adopt a
     * rotated session token. It never bypasses the generation, owner, account-type, active, or
     * country checks.
     */
    static boolean shouldReloadAfterSessionRotation(
            RequestContext before,
            RequestContext after,
            boolean activityActive) {
        // Mirrors isCurrent except that both tokens must be non-empty and must differ; with equal
        // tokens this returns false and isCurrent decides instead.
        return before != null && after != null && activityActive
                && before.generation == after.generation
                && before.tab == INVITE_TAB && after.tab == INVITE_TAB
                && before.signedIn && after.signedIn
                && !before.userId.isEmpty() && before.userId.equals(after.userId)
                && before.accountType.equals(after.accountType)
                && !before.sessionToken.isEmpty() && !after.sessionToken.isEmpty()
                && !before.sessionToken.equals(after.sessionToken)
                && hasRequestMarket(before.country) && before.country.equals(after.country);
    }

    static boolean hasRequestMarket(String country) {
        // An empty country passes, so a request without a market is accepted as long as both sides
        // agree; otherwise it must be exactly two uppercase letters, so "US" passes while "us" or
        // "USA" fail.
        return country != null && (country.isEmpty() || country.matches("[A-Z]{2}"));
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim();
    }
}
