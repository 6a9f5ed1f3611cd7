/*
 * Decides when a failed or stale media fetch should lead to fetching a fresh URL, and snapshots
 * playback context so that a late result can be checked against current state before it is used.
 * shouldRefreshAfterGet allows a refresh only for 403 or 404, only once, and only with a positive
 * selected index and a non-empty URL. recoverableStatusMessage lets one exact error message enter
 * that same 403 path. Request records the episode, country, user, position and generation.
 * PreparedRecovery adds clip, account and source URL data to a Request and can be retired, after
 * which its isCurrent check is always false.
 */
package com.altedex.app;

import java.util.Objects;

final class AppMediaRecoveryPolicy {
    private AppMediaRecoveryPolicy() {}

    static boolean shouldRefreshAfterGet(
        final int statusCode,
        final boolean alreadyRetried,
        final int selectedIndex,
        final String selectedUrl
    ) {
        // alreadyRetried limits this to one refresh, and because selectedIndex must be above zero,
        // index 0 never refreshes.
        return (statusCode == 403 || statusCode == 404)
            && !alreadyRetried
            && selectedIndex > 0
            && selectedUrl != null && !selectedUrl.isEmpty();
    }

    static int recoverableStatusMessage(final String message) {
        // Calling equals on the literal makes a null message give 0. The match is exact and
        // case-sensitive, so any other wording gives 0 and is not treated as recoverable.
        return "Current media authorization expired.".equals(message) ? 403 : 0;
    }

    static boolean needsFreshUrl(final long expiresAtMillis, final long nowMillis) {
        // A non-positive expiry counts as unknown and always asks for a new URL. For example,
        // expiresAt 100_000 and now 85_000 leave 15_000 ms, which is under the 20_000 ms margin,
        // so this returns true.
        return expiresAtMillis <= 0L || expiresAtMillis - nowMillis < 20_000L;
    }

    static final class Request {
        final int episodeNumber;
        final String episodeId;
        final String country;
        final String userId;
        final int positionSeconds;
        final int positionMs;
        final boolean wasPlaying;
        final int generation;

        Request(
            final int episodeNumber,
            final String episodeId,
            final String country,
            final String userId,
            final int positionSeconds,
            final boolean wasPlaying,
            final int generation
        ) {
            this.episodeNumber = episodeNumber;
            this.episodeId = episodeId;
            this.country = country;
            this.userId = userId;
            // Negative seconds are clamped to 0. The product is computed as a long, so 3_000_000 s
            // becomes 3_000_000_000 ms, which is then capped at Integer.MAX_VALUE.
            this.positionSeconds = Math.max(0, positionSeconds);
            positionMs = (int) Math.min(
                Integer.MAX_VALUE,
                this.positionSeconds * 1_000L
            );
            this.wasPlaying = wasPlaying;
            this.generation = generation;
        }

        Request(
            final int episodeNumber,
            final String episodeId,
            final String country,
            final String userId,
            final long positionMilliseconds,
            final boolean wasPlaying,
            final int generation
        ) {
            this.episodeNumber = episodeNumber;
            this.episodeId = episodeId;
            this.country = country;
            this.userId = userId;
            // The milliseconds are clamped to the range [0, Integer.MAX_VALUE]. The seconds value
            // below then truncates, so 1_999 ms gives 1 s.
            this.positionMs = (int) Math.min(
                Integer.MAX_VALUE,
                Math.max(0L, positionMilliseconds)
            );
            positionSeconds = this.positionMs / 1_000;
            this.wasPlaying = wasPlaying;
            this.generation = generation;
        }

        boolean isCurrent(
            final int currentEpisodeNumber,
            final String currentEpisodeId,
            final String currentCountry,
            final String latestCountry,
            final String currentUserId,
            final int currentGeneration,
            final int currentSequence
        ) {
            // A nonzero sequence always makes the snapshot stale. The country must equal both the
            // current and the latest country. userId is compared in a null-tolerant way, while
            // episodeId and country are dereferenced directly.
            return currentSequence == 0
                && generation == currentGeneration
                && episodeNumber == currentEpisodeNumber
                && episodeId.equals(currentEpisodeId)
                && country.equals(currentCountry)
                && country.equals(latestCountry)
                && Objects.equals(userId, currentUserId);
        }
    }

    static final class PreparedRecovery {
        final Request request;
        final int clipIndex;
        final String accountType;
        final long identityGeneration;
        final String sourceUrl;
        /**
         * volatile makes a retire() call on one thread visible to isCurrent on another.
         */
        private volatile boolean retired;

        PreparedRecovery(
            final Request request,
            final int clipIndex,
            final String accountType,
            final long identityGeneration,
            final String sourceUrl
        ) {
            this.request = request;
            this.clipIndex = clipIndex;
            this.accountType = accountType;
            this.identityGeneration = identityGeneration;
            this.sourceUrl = sourceUrl;
        }

        void retire() { retired = true; }

        boolean isCurrent(
            final int currentEpisodeNumber,
            final String currentEpisodeId,
            final String currentCountry,
            final String latestCountry,
            final String currentUserId,
            final int currentGeneration,
            final int currentSequence,
            final int currentClipIndex,
            final String currentAccountType,
            final long currentIdentityGeneration,
            final String currentSourceUrl,
            final boolean unlocked
        ) {
            // The cheap checks on this object's own fields run before the call into
            // request.isCurrent. A null or empty sourceUrl is never current.
            return !retired
                && unlocked
                && request != null
                && currentEpisodeNumber > 0
                && clipIndex == currentClipIndex
                && Objects.equals(accountType, currentAccountType)
                && identityGeneration == currentIdentityGeneration
                && sourceUrl != null && !sourceUrl.isEmpty()
                && sourceUrl.equals(currentSourceUrl)
                && request.isCurrent(
                    currentEpisodeNumber,
                    currentEpisodeId,
                    currentCountry,
                    latestCountry,
                    currentUserId,
                    currentGeneration,
                    currentSequence
                );
        }
    }
}
