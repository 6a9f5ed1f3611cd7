/*
 * Turns periodic position samples into whole seconds of watched time. Only forward steps of 1 to
 * 5000 ms between consecutive playing samples count. Once 15 s is pending, whole seconds are
 * returned, and the sub-second remainder carries over.
 */
package com.altedex.app;

final class AppPlaybackProgressTracker {
    static final long MAX_CONTIGUOUS_ADVANCE_MS = 5_000L;
    static final int REPORT_INTERVAL_SECONDS = 15;
    private static final long REPORT_INTERVAL_MS = REPORT_INTERVAL_SECONDS * 1_000L;

    private long lastPositionMs = -1L;
    private long pendingWatchedMs;

    Integer sample(long positionMs, boolean playing, boolean playerAttached, boolean bytesLoading) {
        // A detached player, no byte loading, or a negative position discards both the baseline
        // and the pending time.
        if (!playerAttached || !bytesLoading || positionMs < 0L) {
            reset();
            return null;
        }
        if (!playing) {
            resetBaseline();
            return null;
        }
        if (lastPositionMs < 0L) {
            lastPositionMs = positionMs;
            return null;
        }

        // Example: the baseline is 10000 and a sample reads 11000, so 1000 ms is added. A jump to
        // 20000 is dropped, but the baseline still moves there.
        long delta = positionMs - lastPositionMs;
        lastPositionMs = positionMs;
        if (delta <= 0L || delta > MAX_CONTIGUOUS_ADVANCE_MS) return null;

        pendingWatchedMs += delta;
        return pendingWatchedMs >= REPORT_INTERVAL_MS ? takeWholeSeconds() : null;
    }

    Integer flush(boolean playerAttached, boolean bytesLoading) {
        resetBaseline();
        if (!playerAttached || !bytesLoading) {
            pendingWatchedMs = 0L;
            return null;
        }
        // Flushes at least one whole second; below 1000 ms, the time stays pending.
        return pendingWatchedMs >= 1_000L ? takeWholeSeconds() : null;
    }

    void resetBaseline() {
        lastPositionMs = -1L;
    }

    void reset() {
        lastPositionMs = -1L;
        pendingWatchedMs = 0L;
    }

    private Integer takeWholeSeconds() {
        // At most 60 seconds go out per call. Example: pending 15700 returns 15 and keeps 700.
        int seconds = (int) Math.min(60L, pendingWatchedMs / 1_000L);
        pendingWatchedMs -= seconds * 1_000L;
        return seconds > 0 ? seconds : null;
    }
}
