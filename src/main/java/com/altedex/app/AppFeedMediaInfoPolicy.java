/*
 * Decides whether a video playback failure is handled, which happens only for the current listener
 * and error type 805.
 */
package com.altedex.app;

final class AppFeedMediaInfoPolicy {
    private AppFeedMediaInfoPolicy() { }

    static boolean shouldHandleVideoPlaybackFailure(boolean listenerIsCurrent, int mediaErrorType) {
        return listenerIsCurrent && mediaErrorType == 805;
    }
}
