/*
 * Runs one account operation against a single 30-second deadline on the monotonic elapsed-realtime
 * clock, and reports at most one outcome through the Completion. Workers call check or
 * remainingMillis before blocking work, and attach their futures and connections. Results are
 * committed under the lock through guard or succeed, so a commit cannot interleave with a timeout
 * or cancel. Once finished, release drops the deadline alarm, aborts registered work unless the
 * operation succeeded, and runs finalizers on the closer executor.
 */
package com.altedex.app;

import android.os.SystemClock;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

final class AppAccountAuthOperation {
    interface Timer {
        Ticket after(long delayMs, Runnable task);
    }
    interface Clock {
        long now();
    }
    interface Ticket {
        void cancel();
    }

    static final class TimedOut extends IOException {
        TimedOut() { super("The account operation exceeded its total time limit."); }
    }

    /**
     * Marker interface: fail passes an exception implementing it through unchanged even after
     * markMutationDispatched, instead of wrapping it in OutcomeUnknown.
     */
    interface DefiniteFailure {}
    interface Commit { void run() throws Exception; }
    interface Completion {
        void complete(JSONObject result, Exception failure);
    }

    interface Factory {
        AppAccountAuthOperation create(Completion completion);
    }

    static final class OutcomeUnknown extends IOException {
        OutcomeUnknown(Exception cause) {
            super("The server outcome is not confirmed.", cause);
        }
    }

    static final long TOTAL_MS = 30_000L;
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(
            r -> {
                Thread thread = new Thread(r, "account-operation-deadline");
                thread.setDaemon(true);
                return thread;
            }
    );
    private static final Executor CLOSER = Executors.newFixedThreadPool(2, r -> {
        Thread thread = new Thread(r, "account-operation-close");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * cancel(false) does not interrupt an expire call that is already running on the deadline
     * thread.
     */
    private static final Timer REAL_TIMER = (delayMs, task) -> {
        Future<?> future = TIMER.schedule(task, delayMs, TimeUnit.MILLISECONDS);
        return () -> future.cancel(false);
    };
    private final long deadline;
    private final Clock clock;
    private final Executor closer;
    private final Object lock = new Object();
    private final Completion completion;
    private final List<Future<?>> tasks = new ArrayList<>();
    private final List<HttpURLConnection> connections = new ArrayList<>();
    private final List<Runnable> finalizers = new ArrayList<>();
    private Ticket alarm;
    private boolean finished;
    private boolean cancelled;
    private boolean mutationDispatched;

    AppAccountAuthOperation(Completion completion) {
        this(
                () -> SystemClock.elapsedRealtime(),
                REAL_TIMER,
                CLOSER,
                completion
        );
    }

    AppAccountAuthOperation(Clock clock, Timer timer, Executor closer, Completion completion) {
        this.clock = clock;
        this.closer = closer;
        this.completion = completion;
        deadline = clock.now() + TOTAL_MS;
        // The alarm may fire slightly early or late; expire compares against the clock, so an
        // early firing does nothing.
        Ticket scheduled = timer.after(TOTAL_MS, this::expire);
        synchronized (lock) {
            alarm = scheduled;
            // A Timer may run the task before after returns, and the operation can finish before
            // alarm is stored; release then saw a null alarm, so the ticket is cancelled here
            // instead.
            if (finished) alarm.cancel();
        }
    }

    boolean isOpen() {
        synchronized (lock) {
            return !finished && clock.now() < deadline;
        }
    }

    /**
     * Floors the result at 1 because a timeout of 0 means no limit for Java socket and
     * HttpURLConnection timeouts; if check passes at 29999 and the clock reads 30000 inside the
     * lock, this returns 1, not 0.
     */
    long remainingMillis() throws IOException {
        check();
        synchronized (lock) {
            return Math.max(1L, deadline - clock.now());
        }
    }

    void check() throws IOException {
        if (!isOpen()) {
            // Calling expire lets a caller that notices a passed deadline report TimedOut through
            // the completion before the alarm fires.
            expire();
            throw new IOException(cancelled
                    ? "The account operation was cancelled."
                    : "The account operation is no longer current.");
        }
    }

    /**
     * After this flag is set, fail wraps any error that is not a DefiniteFailure in
     * OutcomeUnknown.
     */
    void markMutationDispatched() throws IOException {
        synchronized (lock) {
            requireOpenLocked();
            mutationDispatched = true;
        }
    }

    /**
     * Caller must hold lock; reports TimedOut even when the operation finished by success or
     * cancel.
     */
    private void requireOpenLocked() throws IOException {
        if (finished || clock.now() >= deadline) throw new TimedOut();
    }

    /**
     * A commit that throws leaves the operation open, so the caller can still succeed or fail it.
     */
    void guard(Commit commit) throws Exception {
        synchronized (lock) {
            requireOpenLocked();
            commit.run();
        }
    }

    void succeed(JSONObject result, Commit commit) throws Exception {
        synchronized (lock) {
            requireOpenLocked();
            commit.run();
            finished = true;
        }
        // abort is false: attached tasks and connections are only forgotten, not cancelled or
        // disconnected.
        release(false);
        if (completion != null) completion.complete(result, null);
    }

    void fail(Exception error) {
        synchronized (lock) {
            if (finished) return;
            finished = true;
            // Once the deadline has passed, any given error is replaced by TimedOut.
            Exception resolved = clock.now() >= deadline ? new TimedOut() : error;
            if (mutationDispatched && !(resolved instanceof DefiniteFailure)) {
                resolved = new OutcomeUnknown(resolved);
            }
            // Reassigned so the resolved error can be used after leaving the lock.
            error = resolved;
        }
        release(true);
        if (completion != null) completion.complete(null, error);
    }

    void expire() {
        synchronized (lock) {
            if (finished || clock.now() < deadline) return;
        }
        fail(new TimedOut());
    }

    /**
     * Finishes without calling the completion; later check calls report cancellation.
     */
    void cancel() {
        synchronized (lock) {
            if (finished) return;
            finished = true;
            cancelled = true;
        }
        release(true);
    }

    void onFinish(Runnable action) {
        boolean runNow;
        synchronized (lock) {
            runNow = finished;
            if (!runNow) finalizers.add(action);
        }
        // Late registrations run at once on the closer, without the RuntimeException catch that
        // release adds.
        if (runNow) closer.execute(action);
    }

    void attach(Future<?> future) {
        boolean cancel;
        synchronized (lock) {
            cancel = finished || clock.now() >= deadline;
            if (!cancel) tasks.add(future);
        }
        // Work attached after the end is cancelled with interruption straight away.
        if (cancel) future.cancel(true);
    }

    void attach(HttpURLConnection connection) throws IOException {
        boolean disconnect;
        synchronized (lock) {
            disconnect = finished || clock.now() >= deadline;
            if (!disconnect) connections.add(connection);
        }
        if (disconnect) {
            // Throws here for a null connection instead of inside the closer task.
            Objects.requireNonNull(connection);
            closer.execute(connection::disconnect);
            // Raises the cancelled or stale IOException, failing with TimedOut first if only the
            // deadline has passed.
            check();
        }
    }

    void detach(HttpURLConnection connection) {
        synchronized (lock) {
            // A detached connection is no longer disconnected by release.
            connections.remove(connection);
        }
    }

    private void release(boolean abort) {
        List<Future<?>> taskSnapshot;
        List<HttpURLConnection> connectionSnapshot;
        List<Runnable> finalizerSnapshot;
        Ticket ticket;
        // Lists are copied and cleared under the lock; cancels, disconnects and finalizers run
        // outside it, so they cannot block or deadlock other calls.
        synchronized (lock) {
            taskSnapshot = new ArrayList<>(tasks);
            tasks.clear();
            connectionSnapshot = new ArrayList<>(connections);
            connections.clear();
            finalizerSnapshot = new ArrayList<>(finalizers);
            finalizers.clear();
            ticket = alarm;
        }
        if (ticket != null) ticket.cancel();
        if (abort) {
            for (Future<?> future : taskSnapshot) future.cancel(true);
            // disconnect can block, so it runs on the closer executor.
            for (HttpURLConnection c : connectionSnapshot) closer.execute(c::disconnect);
        }
        for (Runnable finalizer : finalizerSnapshot) {
            closer.execute(() -> {
                try {
                    finalizer.run();
                } catch (RuntimeException ignored) {
                    // Finalizer failures are ignored.
                }
            });
        }
    }
}
