/*
 * Tracks the timing of one splash animation without touching Android, using an injected clock and
 * scheduler. At most one timeout is pending: each schedule cancels the previous one and bumps a
 * serial, so a stale runnable that still fires does nothing. A 3.5 s prepare timeout starts at
 * construction, and the first frame replaces it with a 4 s playback timeout. Completion or failure
 * then schedules finish so motion stays up at least 3 s, and onFinished runs at most once.
 */
package com.altedex.app;

/** Owns one branded splash phase and makes every terminal transition idempotent. */
final class AppStartupBrandPhase {
    interface Clock { long elapsed(); }
    interface Scheduler {
        void post(Runnable action, long delayMillis);
        void cancel(Runnable action);
    }
    interface Listener {
        void onFallback();
        void onFinished(boolean brandMotionWasVisible);
    }

    static final long PREPARE_TIMEOUT_MS = 3_500L;
    static final long PLAYBACK_TIMEOUT_MS = 4_000L;
    static final long MOTION_VISIBLE_FLOOR_MS = 3_000L;

    private final Clock clock;
    private final Scheduler scheduler;
    private final Listener listener;
    private final long startedAt;
    /**
     * A value of -1 means no frame has rendered yet.
     */
    private long firstFrameAt = -1L;
    private long serial;
    private Runnable pending;
    private boolean finished;
    private boolean completed;
    private boolean failed;
    private boolean retired;

    AppStartupBrandPhase(Clock clock, Scheduler scheduler, Listener listener) {
        this.clock = clock;
        this.scheduler = scheduler;
        this.listener = listener;
        startedAt = clock.elapsed();
        schedule(PREPARE_TIMEOUT_MS, this::onFailure);
    }

    /**
     * Once any terminal flag is set, every later playback event is ignored.
     */
    boolean acceptsPlayback() { return !retired && !finished && !failed && !completed; }

    boolean onFirstFrame() {
        if (!acceptsPlayback()) return false;
        // Only the first frame records a time and starts the playback timeout; repeated calls just
        // return true.
        if (firstFrameAt < 0L) {
            firstFrameAt = clock.elapsed();
            // Bound playback once the first frame appears.
            schedule(PLAYBACK_TIMEOUT_MS, this::onFailure);
        }
        return true;
    }

    void onPlaybackCompleted() {
        if (!acceptsPlayback()) return;
        // A completion with no frame ever seen is handled as a failure.
        if (firstFrameAt < 0) { onFailure(); return; }
        completed = true;
        // Example: first frame at 1000, completion at 3500 gives a 500 ms wait; completion at 4500
        // or later finishes at once.
        schedule(Math.max(0L, firstFrameAt + MOTION_VISIBLE_FLOOR_MS - clock.elapsed()),
            () -> finish(true));
    }

    void onFailure() {
        if (!acceptsPlayback()) return;
        failed = true;
        listener.onFallback();
        // Example: a prepare timeout fires at startedAt + 3500, so the delay is max(0, -500) = 0
        // and finish runs right away.
        long start = firstFrameAt < 0 ? startedAt : firstFrameAt;
        schedule(Math.max(0L, start + MOTION_VISIBLE_FLOOR_MS - clock.elapsed()),
            () -> finish(false));
    }

    private void schedule(long delay, Runnable action) {
        if (retired || finished) return;
        cancelPending();
        long expected = serial;
        pending = () -> {
            // The serial check stops a runnable that was already dequeued before its cancel from
            // running its action.
            if (retired || finished || expected != serial) return;
            pending = null;
            action.run();
        };
        scheduler.post(pending, delay);
    }

    private void cancelPending() {
        // Bumping the serial invalidates the current pending runnable even if the scheduler had
        // already started it.
        serial++;
        if (pending != null) scheduler.cancel(pending);
        pending = null;
    }

    private void finish(boolean motionWasVisible) {
        if (retired || finished) return;
        finished = true;
        cancelPending();
        listener.onFinished(motionWasVisible);
    }

    void release() {
        if (retired) return;
        retired = true;
        cancelPending();
    }
}
