/*
 * Stateless boolean gates that local QA behaviour checks before acting. Most checks reduce to
 * shouldUseLocalQaFeed and add one condition of their own, such as a session, a shadow flag or a
 * non-blank URL.
 */
package com.altedex.app;

/**
 * Gates for the local QA feed, which is only used in debug builds with the
 * local QA feed explicitly enabled.
 */
final class AppLocalQaFeedPolicy {
    private AppLocalQaFeedPolicy() {
    }

    static boolean shouldEnableProductPreview(boolean debugBuild, boolean localQaFeedEnabled) {
        return shouldUseLocalQaFeed(debugBuild, localQaFeedEnabled);
    }

    /**
     * Always returns false, whatever the argument; only the two-flag form can enable the feed.
     */
    static boolean shouldUseLocalQaFeed(boolean debugBuild) {
        return false;
    }

    static boolean shouldUseLocalQaFeed(boolean debugBuild, boolean localQaFeedEnabled) {
        return debugBuild && localQaFeedEnabled;
    }

    static boolean shouldBlockProductApiRequests(boolean debugBuild,
            boolean localQaFeedEnabled,
            boolean productApiAllowed) {
        return shouldBlockProductApiRequests(debugBuild, localQaFeedEnabled,
                productApiAllowed, false);
    }

    /**
     * Never blocks outside debug builds. In a debug build the blank-API guard blocks on its own;
     * otherwise blocking needs the feed on and the product API not allowed.
     */
    static boolean shouldBlockProductApiRequests(boolean debugBuild,
            boolean localQaFeedEnabled,
            boolean productApiAllowed,
            boolean blankApiGuardEnabled) {
        return debugBuild && (blankApiGuardEnabled
                || (shouldUseLocalQaFeed(debugBuild, localQaFeedEnabled) && !productApiAllowed));
    }

    static boolean shouldAutoStartLocalQaHomeEpisode(boolean debugBuild,
            boolean localQaFeedEnabled,
            boolean productApiAllowed,
            int loadedCollectionCount,
            int pendingCollectionRequests) {
        return shouldAutoStartLocalQaHomeEpisode(debugBuild, localQaFeedEnabled,
                productApiAllowed, false, loadedCollectionCount,
                pendingCollectionRequests);
    }

    /**
     * True only while product requests are blocked, nothing has loaded and nothing is pending; a
     * negative pending count counts as zero.
     */
    static boolean shouldAutoStartLocalQaHomeEpisode(boolean debugBuild,
            boolean localQaFeedEnabled,
            boolean productApiAllowed,
            boolean blankApiGuardEnabled,
            int loadedCollectionCount,
            int pendingCollectionRequests) {
        return shouldBlockProductApiRequests(debugBuild, localQaFeedEnabled,
                productApiAllowed, blankApiGuardEnabled)
                && loadedCollectionCount == 0
                && pendingCollectionRequests <= 0;
    }

    /**
     * Approved media is previewable in any debug build for a local-only item, even with the feed
     * flag off; pending_review also needs the feed flag and localQaFeedOnly. A null status gives
     * false, and matching ignores case.
     */
    static boolean mayPreviewLocalQaEpisode(boolean debugBuild,
            boolean localQaFeedEnabled,
            boolean localQaFeedOnly,
            boolean localQaOnly,
            String rightsReviewStatus) {
        if (!debugBuild || !localQaOnly || rightsReviewStatus == null) {
            return false;
        }
        if ("approved".equalsIgnoreCase(rightsReviewStatus)) {
            return true;
        }
        return localQaFeedEnabled
                && localQaFeedOnly
                && "pending_review".equalsIgnoreCase(rightsReviewStatus);
    }

    static boolean shouldAutoStartAfterFeedRebuild(boolean debugBuild,
            boolean localQaFeedEnabled,
            int loadedCollectionCount,
            String startPlaybackUrl) {
        // A whitespace-only start URL counts as missing.
        return mayPlayLocalQaEpisode(debugBuild, localQaFeedEnabled)
                && loadedCollectionCount > 0
                && startPlaybackUrl != null
                && !startPlaybackUrl.trim().isEmpty();
    }

    static boolean mayPlayLocalQaEpisode(boolean debugBuild,
            boolean localQaFeedEnabled) {
        return shouldEnableProductPreview(debugBuild, localQaFeedEnabled);
    }

    static boolean maySaveLocalQaCollection(boolean debugBuild,
            boolean localQaFeedEnabled,
            boolean hasSession) {
        return shouldEnableProductPreview(debugBuild, localQaFeedEnabled) && hasSession;
    }

    static boolean mayUseLocalQaHomeInteractions(
            boolean debugBuild,
            boolean localQaFeedEnabled,
            boolean productApiShadowEnabled) {
        return shouldEnableProductPreview(debugBuild, localQaFeedEnabled)
                && productApiShadowEnabled;
    }

    /**
     * Returns null when either part is blank. Both are trimmed and each character outside letters,
     * digits, "_" and "-" becomes "_", so user "u.1" and episode "ep 2" give
     * "local_qa_home_like_v1_u_1_ep_2".
     */
    static String localQaHomeLikePreferenceKey(String userId, String episodeId) {
        if (userId == null || userId.trim().isEmpty()
                || episodeId == null || episodeId.trim().isEmpty()) {
            return null;
        }
        return "local_qa_home_like_v1_"
                + userId.trim().replaceAll("[^A-Za-z0-9_-]", "_") + "_"
                + episodeId.trim().replaceAll("[^A-Za-z0-9_-]", "_");
    }
}
