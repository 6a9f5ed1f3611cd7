/*
 * Decides whether the home feed rebuilds: it always does, unless a cinema failure coincides with
 * preserving the foreground; then only market availability or a change triggers it.
 */
package com.altedex.app;

final class AppHomeFeedRefreshPolicy {
    private AppHomeFeedRefreshPolicy() {}

    static boolean shouldRebuildAfterIdentityUpdate(boolean hasCinemaFailure, boolean preserveForeground, boolean marketAvailable) {
        return !hasCinemaFailure || !preserveForeground || marketAvailable;
    }

    static boolean shouldRebuildAfterMarketRefresh(boolean hasCinemaFailure, boolean preserveForeground, boolean changed) {
        return !hasCinemaFailure || !preserveForeground || changed;
    }
}
