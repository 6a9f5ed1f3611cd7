/*
 * Builds one-line key=value trace strings describing playback events for a single player instance.
 * Each instance takes its own number from a process-wide counter. setContext stores the mode and
 * episode, prepared stores the duration, and renderedFirstFrame counts first frames; base()
 * prefixes these onto every line. seekRequested records a pending seek, and the next
 * seekDiscontinuity reports it and then clears it. Negative times print as -1.
 */
package com.altedex.app;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

final class AppPlaybackDebugTrace {
    static final int MODE_PREVIEW = 0;
    static final int MODE_EPISODE = 1;
    static final int MODE_RESOURCE = 2;

    static final int SEEK_UNKNOWN = 0;
    static final int SEEK_PREPARED_RESUME = 1;
    static final int SEEK_USER = 2;
    static final int SEEK_START_CORRECTION = 3;

    /**
     * Episode ids are printed only when they match this 8-4-4-4-12 hex UUID shape, lowercased;
     * null or anything else prints as none.
     */
    private static final Pattern UUID =
            Pattern.compile("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");
    private static final AtomicInteger NEXT_PLAYER_SEQUENCE = new AtomicInteger();

    /**
     * Taken from the static counter at construction, so instances are numbered 1, 2, 3… and lines
     * from different players can be told apart.
     */
    private final int playerSequence = NEXT_PLAYER_SEQUENCE.incrementAndGet();
    private int mode = MODE_PREVIEW;
    private int episodeNumber;
    private String episodeId = "none";
    private long playerDurationMs = -1L;
    private int renderedFirstFrameCount;
    private int seekSequence;
    private int pendingSeekSequence;
    private int pendingSeekSource;
    private long pendingSeekTargetMs = -1L;

    String setContext(int requestedMode, int requestedEpisodeNumber, String rawEpisodeId) {
        // Unknown modes fall back to MODE_PREVIEW and negative episode numbers clamp to 0, so mode
        // is always one of the three constants.
        mode = requestedMode == MODE_EPISODE || requestedMode == MODE_RESOURCE ? requestedMode : MODE_PREVIEW;
        episodeNumber = Math.max(0, requestedEpisodeNumber);
        episodeId = safePublicEpisodeId(rawEpisodeId);
        return base(1);
    }

    String metricPrefix() {
        return base(0) + " ";
    }

    String prepared(long durationMs, long positionMs) {
        playerDurationMs = duration(durationMs);
        return base(2) + " positionMs=" + position(positionMs);
    }

    String renderedFirstFrame(long positionMs) {
        renderedFirstFrameCount++;
        return base(3) + " positionMs=" + position(positionMs);
    }

    String seekRequested(int source, long targetPositionMs, long beforeMs) {
        // Example: the first request seekRequested(SEEK_USER, 30000, 12000) emits seekSeq=1
        // seekSource=2 targetMs=30000 beforeMs=12000. A source such as 9 would print as
        // SEEK_UNKNOWN (0).
        pendingSeekSequence = ++seekSequence;
        pendingSeekSource = seekSource(source);
        pendingSeekTargetMs = position(targetPositionMs);
        return base(4)
                + " seekSeq=" + pendingSeekSequence
                + " seekSource=" + pendingSeekSource
                + " targetMs=" + pendingSeekTargetMs
                + " beforeMs=" + position(beforeMs);
    }

    String seekDiscontinuity(long beforePositionMs, long afterPositionMs) {
        String trace = base(5)
                + " seekSeq=" + pendingSeekSequence
                + " seekSource=" + pendingSeekSource
                + " targetMs=" + pendingSeekTargetMs
                + " beforeMs=" + position(beforePositionMs)
                + " afterMs=" + position(afterPositionMs);
        // Cleared after the line is built, so a second discontinuity with no new request prints
        // seekSeq=0 seekSource=0 targetMs=-1.
        pendingSeekSequence = 0;
        pendingSeekSource = SEEK_UNKNOWN;
        pendingSeekTargetMs = -1L;
        return trace;
    }

    String numericError(int errorCode) {
        return base(6) + " errorCode=" + errorCode;
    }

    String prepareRequested() {
        return base(8);
    }

    private String base(int event) {
        return "event=" + event
                + " playerSeq=" + playerSequence
                + " mode=" + mode
                + " episodeNumber=" + episodeNumber
                + " episodeId=" + episodeId
                + " playerDurationMs=" + playerDurationMs
                + " firstFrameCount=" + renderedFirstFrameCount;
    }

    private static String safePublicEpisodeId(String rawEpisodeId) {
        return rawEpisodeId != null && UUID.matcher(rawEpisodeId).matches()
                ? rawEpisodeId.toLowerCase(Locale.ROOT) : "none";
    }

    private static long duration(long durationMs) {
        return durationMs >= 0L ? durationMs : -1L;
    }

    private static long position(long positionMs) {
        return positionMs >= 0L ? positionMs : -1L;
    }

    private static int seekSource(int source) {
        return source == SEEK_PREPARED_RESUME || source == SEEK_USER
                || source == SEEK_START_CORRECTION ? source : SEEK_UNKNOWN;
    }
}
