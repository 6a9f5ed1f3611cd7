/*
 * Decides whether an episode's access type and stream authority allow playback, and turns a
 * "ready" full-playback response into a Lease tied to the requested context, one source URL and an
 * expiry on the elapsed clock. Lease.permits later checks that lease again against the active
 * context, the current source and the elapsed clock. The static helpers answer membership
 * questions: refresh on lease expiry, revocation on a membership change, and a paywall on a 403.
 * ManualRetry holds at most one pending retry action, which fires only while its captured context
 * still reports itself current.
 */
package com.altedex.app;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;

final class AppEpisodeAccessPolicy {
    static final String FREE = "free";
    static final String MEMBERSHIP = "membership";

    private AppEpisodeAccessPolicy() {
    }

    /**
     * The match is exact and case-sensitive; null or any other string is unknown, which also makes
     * requiresMembership, accessAllowsPlayback and membershipChangeRevokes false.
     */
    static boolean isKnownAccessType(String accessType) {
        return FREE.equals(accessType) || MEMBERSHIP.equals(accessType);
    }

    // Every known access type is treated as membership-gated.
    static boolean requiresMembership(String accessType) {
        return isKnownAccessType(accessType);
    }

    // Playback is allowed only for a known access type backed by a ready stream authority.
    static boolean accessAllowsPlayback(String accessType, boolean readyStreamAuthority) {
        return isKnownAccessType(accessType) && readyStreamAuthority;
    }

    // A lease expiring at or before now requires a refresh; expiry alone never mutates membership.
    static boolean membershipRefreshRequired(Long premiumLeaseExpiresAtWallMs, long nowWallMs) {
        // A null expiry means no lease is recorded, so no refresh is needed. Example: expiry 1_000
        // with now 1_000 gives true, and with now 999 gives false.
        return premiumLeaseExpiresAtWallMs != null && premiumLeaseExpiresAtWallMs <= nowWallMs;
    }

    // A membership change revokes any lease whose access type requires membership.
    static boolean membershipChangeRevokes(Lease lease) {
        return lease != null && requiresMembership(lease.accessType);
    }

    // Only a 403 refusal opens the membership purchase prompt.
    static boolean shouldShowMembershipPaywall(int responseCode) {
        return responseCode == 403;
    }

    // An accepted authority has one source identity and one capability expiry.
    // The private constructor makes the issued response part of the value.
    static final class Lease {
        final String accessType;
        final String source;
        final String sourceVersion;
        final AppVideoVariantPolicy.ContextKey context;
        final long issuedElapsedMs;
        final long expiresElapsedMs;

        private Lease(
                String accessType, String source, String sourceVersion,
                AppVideoVariantPolicy.ContextKey context, long issuedElapsedMs, long ttlMs) {
            this.accessType = accessType;
            this.source = source;
            this.sourceVersion = sourceVersion;
            this.context = context;
            this.issuedElapsedMs = issuedElapsedMs;
            // fromReady caps issuedElapsedMs at Long.MAX_VALUE - 300_000 and ttlMs at 300_000, so
            // this sum cannot overflow.
            expiresElapsedMs = issuedElapsedMs + ttlMs;
        }

        /**
         * The checks run in groups, and any failure throws IllegalArgumentException naming the
         * group. A lease is built only after every group passes.
         */
        static Lease fromReady(
                JSONObject response, String baseUrl, AppVideoVariantPolicy.ContextKey requested,
                String expectedCollectionId, long issuedElapsedMs) throws Exception {
            JSONObject episode = response == null ? null : response.optJSONObject("episode");
            // The response must be "ready" with an episode object. The requested context must be
            // "full" scope, with a non-empty owner and preference and a non-negative identity.
            if (response == null || !"ready".equals(response.optString("status"))
                    || episode == null || requested == null || !"full".equals(requested.scope)
                    || requested.owner == null || requested.owner.isEmpty()
                    || requested.preference == null || requested.preference.isEmpty()
                    || requested.identity < 0) {
                throw new IllegalArgumentException("Full playback context mismatch");
            }
            // The episode id must pass the AppScrubFrameLeaseClient.uuid check and equal the
            // requested episode, and the collection id must equal the expected one.
            if (!AppScrubFrameLeaseClient.uuid(requested.episode)
                    || requested.episodeNumber <= 0
                    || !requested.episode.equals(episode.optString("id"))
                    || !AppScrubFrameLeaseClient.uuid(expectedCollectionId)
                    || !expectedCollectionId.equals(episode.optString("collectionId"))) {
                throw new IllegalArgumentException("Full playback context mismatch");
            }
            Object episodeNumber = episode.opt("episodeNumber");
            Object expiresInSeconds = response.opt("expiresInSeconds");
            // The episode number is compared as a double, so 3 and 3.0 both match a requested 3. A
            // numeric string is not a Number and is refused.
            if (!(episodeNumber instanceof Number)
                    || ((Number) episodeNumber).doubleValue() != requested.episodeNumber
                    || !(expiresInSeconds instanceof Number)) {
                throw new IllegalArgumentException("Invalid numeric authority");
            }
            double ttlInSeconds = ((Number) expiresInSeconds).doubleValue();
            // The TTL must be whole seconds from 1 to 300. Example: 120 becomes 120_000 ms, while
            // 12.5, 0, 301 and NaN are refused.
            if (!Double.isFinite(ttlInSeconds) || ttlInSeconds != Math.floor(ttlInSeconds)
                    || ttlInSeconds <= 0 || ttlInSeconds > 300
                    || issuedElapsedMs < 0
                    || issuedElapsedMs > Long.MAX_VALUE - 300_000L) {
                throw new IllegalArgumentException("Invalid capability expiry");
            }
            AppVideoVariantPolicy.checkedDurationSeconds(
                    episode.opt("durationSeconds"), "full", 0.0);
            String accessType = episode.optString("accessType");
            String source = response.optString("streamUrl");
            String normalized = AppMediaUrlPolicy.normalize(baseUrl, source, false);
            String sourceVersion = response.optString("clientSourceVersion");
            // The stream URL must already equal its normalized form, so a URL that normalization
            // would rewrite is refused rather than replaced. It also needs a non-empty capability
            // token and a non-empty client source version.
            if (!isKnownAccessType(accessType) || normalized == null
                    || !normalized.equals(source)
                    || AppVideoVariantPolicy.mediaCapabilityToken(baseUrl, source).isEmpty()
                    || sourceVersion.isEmpty()) {
                throw new IllegalArgumentException("Invalid full capability");
            }
            // The cast is exact because the TTL was checked to be a whole number of at most 300.
            return new Lease(
                    accessType, source, sourceVersion, requested, issuedElapsedMs,
                    (long) ttlInSeconds * 1_000L);
        }

        /**
         * Every condition must hold, and the time window is half-open. Example: issued at 5_000
         * with a 60_000 TTL permits at 64_999 but not at 65_000, and a reading before 5_000 is
         * refused.
         */
        boolean permits(
                boolean readyStreamAuthority, AppVideoVariantPolicy.ContextKey active,
                String currentSource, long nowElapsedMs) {
            return accessAllowsPlayback(accessType, readyStreamAuthority) && context.same(active)
                    && source.equals(currentSource)
                    && nowElapsedMs >= issuedElapsedMs && nowElapsedMs < expiresElapsedMs;
        }
    }

    // A retry is allowed only while the captured context still reports itself current.
    // The retry closes the permit before invoking the caller, so each user action spends one try.
    static final class ManualRetry {
        private BooleanSupplier current;
        private Runnable action;

        boolean requiresManualRetry() {
            return action != null;
        }

        /**
         * This replaces any retry already pending, so only the latest action and context are kept.
         */
        void waitLimit(BooleanSupplier current, Runnable action) {
            if (current == null || action == null) {
                throw new IllegalArgumentException("Missing retry context");
            }
            this.current = current;
            this.action = action;
        }

        void clear() {
            current = null;
            action = null;
        }

        /**
         * Returns true only when it drops a pending retry whose context reports not current. With
         * nothing pending, or a still-current context, it returns false and changes nothing.
         */
        boolean discardIfStale() {
            if (action == null || current == null || current.getAsBoolean()) {
                return false;
            }
            clear();
            return true;
        }

        boolean retry() {
            BooleanSupplier context = current;
            Runnable continuation = action;
            // Clearing before the run means the action is spent even when the context is stale,
            // and an action that calls waitLimit again keeps its new registration.
            clear();
            if (continuation == null || context == null || !context.getAsBoolean()) {
                return false;
            }
            continuation.run();
            return true;
        }
    }
}
