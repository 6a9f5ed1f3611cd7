/*
 * Records whether one subject scope holds a membership, as the latest end time among entitlements
 * of kind subscription or lifetime that have started. Every call reads time through observeNow,
 * which passes the wall and elapsed readings, with the previous result and elapsed reading, to
 * AppInviteCountdown.advanceNow and stores the result in the shared now. accept must run before
 * active can report true.
 */
package com.altedex.app;

final class AppEpisodeMembershipGate {
    private String scope = "";
    private long until;
    private long now;
    private long elapsed = -1;

    long observeNow(long wallMs, long nowElapsedMs) {
        now = AppInviteCountdown.advanceNow(wallMs, nowElapsedMs, now, elapsed);
        elapsed = nowElapsedMs;
        return now;
    }

    void clear() {
        scope = "";
        until = 0;
    }

    void accept(
            String subjectScope, AppMembershipClient.Status status, long wallMs, long nowElapsedMs) {
        // Clearing first means a missing scope, a null status or an inactive status leaves no
        // grant from an earlier call.
        clear();
        long baseline = observeNow(wallMs, nowElapsedMs);
        if (subjectScope == null || subjectScope.isEmpty()
                || status == null || !status.hasActiveMembership) {
            return;
        }
        long latest = 0;
        for (AppMembershipClient.Entitlement entitlement : status.entitlements) {
            if (entitlement == null) continue;
            Long startsAt = AppInviteCountdown.parseEndsAtMs(entitlement.validFrom);
            // An entitlement with an unparsable validFrom, or one not yet started at the baseline,
            // is skipped.
            if (startsAt == null || startsAt > baseline) continue;
            long endsAt;
            if ("lifetime".equals(entitlement.kind) && entitlement.validUntil == null) {
                endsAt = Long.MAX_VALUE;
            } else {
                Long parsed = AppInviteCountdown.parseEndsAtMs(entitlement.validUntil);
                if (parsed == null || parsed <= baseline) continue;
                endsAt = parsed;
            }
            // Entitlements of other kinds are parsed but never extend the grant.
            if ("subscription".equals(entitlement.kind) || "lifetime".equals(entitlement.kind)) {
                latest = Math.max(latest, endsAt);
            }
        }
        if (latest > baseline) {
            scope = subjectScope;
            until = latest;
        }
    }

    boolean active(String subjectScope, long wallMs, long nowElapsedMs) {
        long baseline = observeNow(wallMs, nowElapsedMs);
        // A null or different scope wipes the stored grant, so switching between scopes needs a
        // new accept.
        if (subjectScope == null || !scope.equals(subjectScope)) {
            clear();
            return false;
        }
        return !scope.isEmpty() && until > baseline;
    }

    long remaining(String subjectScope, long wallMs, long nowElapsedMs) {
        if (!active(subjectScope, wallMs, nowElapsedMs)) return 0;
        // now was just updated by active. Example: until 10_000 and now 4_000 give 6_000, and a
        // lifetime grant stays Long.MAX_VALUE.
        return until == Long.MAX_VALUE ? Long.MAX_VALUE : until - now;
    }
}
