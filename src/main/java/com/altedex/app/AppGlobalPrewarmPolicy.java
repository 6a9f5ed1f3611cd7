/*
 * Pure decision rules for global prewarming: an invite is prewarmed only when the device can
 * watch, the backend allows it and no prompt is pending.
 */
package com.altedex.app;

final class AppGlobalPrewarmPolicy {
    private AppGlobalPrewarmPolicy() {}

    static boolean shouldPrewarmInvite(
        boolean watchCapable,
        boolean backendEnabled,
        boolean pendingPrompt
    ) {
        return watchCapable && backendEnabled && !pendingPrompt;
    }

    static boolean shouldUseFullEpisode(boolean fullEpisodesEnabled) {
        return fullEpisodesEnabled;
    }
}
