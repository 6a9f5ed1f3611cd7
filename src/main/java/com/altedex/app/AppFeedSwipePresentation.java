/*
 * Pure checks that decide, from playback flags and a status string, whether the swipe feed shows
 * its play button and its language state.
 */
package com.altedex.app;

final class AppFeedSwipePresentation {
    private AppFeedSwipePresentation() { }

    static boolean showPlayButton(boolean isPlaying, boolean isFailed, String status) {
        return !isPlaying && !isFailed && !"processing".equals(status);
    }

    static boolean showLanguageState(String status, boolean suspended) {
        // Because && binds tighter than ||, suspended alone is enough; otherwise any status other
        // than ready or processing, null included, shows the state.
        return suspended || !"ready".equals(status) && !"processing".equals(status);
    }
}
