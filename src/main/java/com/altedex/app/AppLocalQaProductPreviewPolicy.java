/*
 * Combines the feed gate with a collection's own localQaOnly flag and picks the episode used for a
 * collection preview.
 */
package com.altedex.app;

/**
 * Per-collection product-preview decisions for the debug local QA feed.
 */
final class AppLocalQaProductPreviewPolicy {
    private AppLocalQaProductPreviewPolicy() {
    }

    static boolean isEnabled(boolean debugBuild,
            boolean localQaFeedEnabled,
            boolean collectionLocalQaOnly) {
        return AppLocalQaFeedPolicy.shouldEnableProductPreview(debugBuild, localQaFeedEnabled)
                && collectionLocalQaOnly;
    }

    static AppLocalQaFeedClient.Episode firstPlayableEpisode(boolean debugBuild,
            boolean localQaFeedEnabled,
            AppLocalQaFeedClient.Collection collection) {
        // A null collection fails the gate, so the loop never sees null.
        if (!isEnabled(debugBuild, localQaFeedEnabled, collection != null && collection.localQaOnly)) {
            return null;
        }
        // Looks for episode number 1 rather than the list head, and passes false as
        // localQaFeedOnly so only approved episodes qualify; returns null when none has a
        // non-blank playback URL.
        for (AppLocalQaFeedClient.Episode episode : collection.episodes) {
            if (episode != null
                    && episode.episodeNumber == 1
                    && episode.localQaOnly
                    && AppLocalQaFeedPolicy.mayPreviewLocalQaEpisode(
                    debugBuild, localQaFeedEnabled, false,
                    episode.localQaOnly, episode.rightsReviewStatus)
                    && episode.playbackUrl != null
                    && !episode.playbackUrl.trim().isEmpty()) {
                return episode;
            }
        }
        return null;
    }
}
