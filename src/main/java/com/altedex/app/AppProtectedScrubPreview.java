/*
 * Fetches scrub-preview thumbnails for one protected source under a time-limited lease and stages
 * them into a preview image view. prepare() checks a Binding, bumps a generation counter and
 * queues a lease fetch on a single-thread executor whose queue holds one task. request() records
 * the pending Frame and then starts a frame fetch, waits for the lease, or fails it. Worker
 * lambdas touch only the client, their Call, readyBitmap and the log; every other state change
 * happens in callbacks posted to main, where generation and valid() checks drop stale results. A
 * repeating watch runnable and a one-shot renewal runnable expire or refresh the lease.
 */
package com.altedex.app;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** Schedules bounded scrub-frame work for the currently-owned protected source. */
final class AppProtectedScrubPreview {
    /**
     * Immutable description of what a lease is fetched for; same() compares the identity fields,
     * and player by reference, but ignores deadline and current.
     */
    static final class Binding {
        final String owner;
        final String bearer;
        final long identityEpoch;
        final String episode;
        final String country;
        final String scope;
        final String source;
        final Object player;
        final long deadline;
        /**
         * Read through guard(), so a null supplier or one that throws counts as no longer current.
         */
        final BooleanSupplier current;

        Binding(String owner, String bearer, long identityEpoch,
                String episode, String country, String scope,
                String source, Object player, long deadline,
                BooleanSupplier current) {
            this.owner = owner;
            this.bearer = bearer;
            this.identityEpoch = identityEpoch;
            this.episode = episode;
            this.country = country;
            this.scope = scope;
            this.source = source;
            this.player = player;
            this.deadline = deadline;
            this.current = current;
        }

        /**
         * Null-safe only for other; this binding's string fields must be non-null, which prepare()
         * relies on since it calls same() before its own checks.
         */
        boolean same(Binding other) {
            return other != null
                && owner.equals(other.owner)
                && bearer.equals(other.bearer)
                && identityEpoch == other.identityEpoch
                && episode.equals(other.episode)
                && country.equals(other.country)
                && scope.equals(other.scope)
                && source.equals(other.source)
                && player == other.player;
        }
    }

    /**
     * One pending preview request. It stays relevant only while owner still holds id, so a caller
     * supersedes it by changing that counter; views are held weakly so a discarded screen can be
     * collected.
     */
    private static final class Frame {
        final Binding binding;
        final long generation;
        final int target;
        final AtomicInteger owner;
        final int id;
        final long deadline;
        final WeakReference<View> root;
        final WeakReference<ImageView> image;
        final WeakReference<TextView> loading;
        final WeakReference<TextView> unavailable;
        /**
         * Set once the image reports a draw, after which current() no longer applies the frame
         * deadline.
         */
        boolean drawn;

        Frame(Binding binding, long generation, int target,
                AtomicInteger owner, int id, long deadline, View root,
                ImageView image, TextView loading, TextView unavailable) {
            this.binding = binding;
            this.generation = generation;
            this.target = target;
            this.owner = owner;
            this.id = id;
            this.deadline = deadline;
            this.root = new WeakReference<>(root);
            this.image = new WeakReference<>(image);
            this.loading = new WeakReference<>(loading);
            this.unavailable = new WeakReference<>(unavailable);
        }
    }

    private final AppScrubFrameLeaseClient client;
    private final Handler main;
    private final ThreadPoolExecutor executor;
    /**
     * Tokens of leases accepted since the last invalidate, mapped to their absolute expiry; a
     * repeated token is refused, and at 128 entries no further lease or renewal is loaded until
     * invalidate() clears it.
     */
    private final Map<String, String> knownTokens = new
        LinkedHashMap<>();
    private Binding binding;
    private AppScrubFrameLeaseClient.Lease lease;
    private Task leaseWork;
    private Task frameWork;
    private Runnable renewal;
    /**
     * Bumped by prepare() and invalidate(); callbacks carrying an older value return without
     * acting.
     */
    private long generation;
    /**
     * True once no lease is on its way, which lets request() fail a frame at once instead of
     * leaving it loading.
     */
    private boolean leaseFinished;
    private boolean closed;
    private Frame pending;
    private Bitmap displayed;
    private AppScrubFrameLeaseClient.Lease displayedLease;
    /**
     * Minus one means no target is on display.
     */
    private int displayedTarget = -1;
    private boolean displayedDrawn;
    private WeakReference<ImageView> displayedView =
        new WeakReference<>(null);
    /**
     * Hand-off from the worker to main: the worker swaps its bitmap in, recycling any unclaimed
     * earlier one, and the main callback claims it with compareAndSet, so a bitmap taken by
     * cancelFrame is recycled there and the callback stops.
     */
    private final AtomicReference<Bitmap> readyBitmap =
        new AtomicReference<>();

    AppProtectedScrubPreview(String origin, Handler main) {
        // One thread, a one-slot queue and AbortPolicy allow one running and one queued task; a
        // further execute throws RejectedExecutionException, which submit() handles. The daemon
        // thread does not keep the process alive.
        this(new AppScrubFrameLeaseClient(origin), main,
            new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(1), runnable -> {
                Thread thread = new Thread(runnable,
                    "protected-scrub-frame");
                thread.setDaemon(true);
                return thread;
            }, new ThreadPoolExecutor.AbortPolicy()));
    }

    AppProtectedScrubPreview(AppScrubFrameLeaseClient client,
            Handler main, ThreadPoolExecutor executor) {
        this.client = client;
        this.main = main;
        this.executor = executor;
    }

    /**
     * Returns early when the same binding is still valid, so repeated calls do not refetch the
     * lease.
     */
    void prepare(Binding candidate) {
        if (closed) return;
        if (this.binding != null && this.binding.same(candidate)
            && valid(this.binding)) {
            return;
        }
        // State is dropped before the candidate is checked, so a rejected candidate still clears
        // the previous binding.
        invalidate();
        if (candidate == null
            || candidate.owner.isEmpty()
            || candidate.bearer.isEmpty()
            || candidate.player == null
            || !AppScrubFrameLeaseClient.uuid(candidate.episode)
            || (!candidate.scope.equals("full")
                && !candidate.scope.equals("preview"))
            || !candidate.source.regionMatches(true, 0,
                "https://", 0, 8)
            || candidate.deadline
                <= SystemClock.elapsedRealtime()
            || !guard(candidate.current)) {
            return;
        }
        this.binding = candidate;
        // The incremented generation ties this lease fetch to the new binding; watch then polls
        // validity and expiry.
        loadLease(candidate, ++generation);
        main.post(watch);
    }

    private void loadLease(Binding source, long version) {
        // A fetch already in flight or a full token map sets leaseFinished, so frames that are
        // waiting fail rather than hang.
        if (!valid(source) || leaseWork != null
            || knownTokens.size() >= 128) {
            leaseFinished = true;
            return;
        }
        leaseFinished = false;
        Log.i("LumaScrubFrame",
            "phase=protected_lease_queued generation=" + version);
        // The fetch budget is 3.5 s or the time left on the binding, whichever is shorter; a
        // binding deadline 10 s away gives 3,500 ms.
        AppScrubFrameLeaseClient.Call call =
            new AppScrubFrameLeaseClient.Call(Math.min(
            source.deadline,
            SystemClock.elapsedRealtime() + 3_500L));
        leaseWork = new Task(call, () -> {
            // Status becomes 200 only when the lease call and call.check() both succeed; a Failure
            // supplies its own status, and any other exception or OutOfMemoryError leaves 0.
            AppScrubFrameLeaseClient.Lease result = null;
            int status = 0;
            try {
                result = client.lease(source.episode,
                    source.country, source.scope,
                    source.bearer, source.deadline, call);
                call.check();
                status = 200;
            } catch (AppScrubFrameLeaseClient.Failure failed) {
                status = failed.status;
                result = null;
            } catch (Exception | OutOfMemoryError ignored) {
                result = null;
            }
            AppScrubFrameLeaseClient.Lease acquired =
                result;
            int responseStatus = status;
            main.post(() -> {
                // A bumped generation or an invalid source means this result belongs to an
                // abandoned binding and is dropped.
                if (generation != version || !valid(source)) {
                    return;
                }
                leaseWork = null;
                leaseFinished = true;
                // A lease is accepted only if it is unexpired, matches the binding's episode and
                // scope, and carries an unseen token; watch is reposted so its next tick can use
                // the new expiry.
                if (acquired != null
                    && acquired.expiresElapsed
                        > SystemClock.elapsedRealtime()
                    && source.episode.equals(acquired.episode)
                    && source.scope.equals(acquired.scope)
                    && !knownTokens.containsKey(
                        acquired.token)) {
                    knownTokens.put(acquired.token,
                        acquired.absoluteExpiry);
                    lease = acquired;
                    scheduleRenewal(source, version, acquired);
                    main.removeCallbacks(watch);
                    main.post(watch);
                }
                Log.i("LumaScrubFrame",
                    "phase=protected_lease_result generation="
                        + version + " ready=" + (lease != null)
                        + " httpStatus=" + responseStatus);
                // A frame requested while the lease was loading is started or failed here.
                Frame waitingFrame = pending;
                if (waitingFrame != null) {
                    if (lease == null) {
                        failed(waitingFrame);
                    } else {
                        start(waitingFrame);
                    }
                }
            });
        });
        submit(leaseWork);
    }

    /**
     * Replaces any earlier renewal. The holder array lets the runnable compare itself with the
     * renewal field, so a superseded runnable that still fires does nothing.
     */
    private void scheduleRenewal(Binding expectedSource, long version,
            AppScrubFrameLeaseClient.Lease scheduledLease) {
        if (renewal != null) {
            main.removeCallbacks(renewal);
        }
        if (knownTokens.size() >= 128) {
            renewal = null;
            return;
        }
        Runnable[] holder = new Runnable[1];
        holder[0] = () -> {
            if (renewal != holder[0]) return;
            renewal = null;
            if (binding != expectedSource
                || generation != version) return;
            if (!valid(expectedSource)) {
                invalidate();
                return;
            }
            // Renews only when the lease is gone or unchanged; expireLease(true) keeps a pending
            // frame loading while loadLease() fetches with the same version.
            if (lease == null || lease == scheduledLease) {
                expireLease(true);
                loadLease(expectedSource, version);
            }
        };
        renewal = holder[0];
        // The delay is at least 1 ms, so a renewAfterElapsed already in the past runs the renewal
        // almost immediately.
        main.postDelayed(renewal,
            Math.max(1L, scheduledLease.renewAfterElapsed
                - SystemClock.elapsedRealtime()));
    }

    private void expireLease() {
        expireLease(false);
    }

    /**
     * Drops the lease along with any frame fetch, unclaimed bitmap and staged bitmap. With
     * invalidating true a new lease is expected, so the pending frame stays loading unless past
     * its deadline; with false it fails when no renewal or lease fetch remains.
     */
    private void expireLease(boolean invalidating) {
        lease = null;
        if (frameWork != null) {
            frameWork.cancel();
            frameWork = null;
        }
        recycle(readyBitmap.getAndSet(null));
        clearDisplayed();
        if (pending != null) {
            pending.drawn = false;
            if (SystemClock.elapsedRealtime() >= pending.deadline
                || (!invalidating && renewal == null
                    && leaseWork == null)) {
                failed(pending);
            } else {
                TextView loading = pending.loading.get();
                TextView unavailable =
                    pending.unavailable.get();
                if (loading != null) {
                    loading.setVisibility(View.VISIBLE);
                }
                if (unavailable != null) {
                    unavailable.setVisibility(View.GONE);
                }
            }
        }
        leaseFinished = !invalidating && renewal == null
            && leaseWork == null;
    }

    void request(int target, AtomicInteger owner,
            int id, long deadline, View root,
            ImageView image, TextView loading,
            TextView unavailable) {
        // A repeat request for the same target, owner and id while still current is ignored.
        if (pending != null
            && pending.target == target
            && pending.owner == owner
            && pending.id == id
            && current(pending)) {
            return;
        }
        // Passing true keeps the previously drawn bitmap visible while the new frame loads.
        cancelFrame(true);
        if (lease != null
            && SystemClock.elapsedRealtime()
                >= lease.expiresElapsed) {
            expireLease();
        }
        // The frame captures the active binding and generation; with no binding, current() is
        // false and the frame fails below.
        Frame frame = new Frame(binding, generation,
            target, owner, id, deadline, root, image,
            loading, unavailable);
        pending = frame;
        // Targets are whole seconds from 0 to 3,599, later multiplied by 1,000 for milliseconds.
        if (!current(frame)
            || target < 0
            || target > 3_599) {
            failed(frame);
            return;
        }
        if (lease != null) {
            start(frame);
            return;
        }
        // Without a lease the frame waits only while a lease fetch or renewal is outstanding and
        // leaseFinished is false.
        if (leaseFinished || (renewal == null
            && leaseWork == null)) {
            failed(frame);
        }
    }

    private void start(Frame frame) {
        AppScrubFrameLeaseClient.Lease request = lease;
        // An expired lease goes through expireLease(), which decides whether the pending frame
        // waits or fails.
        if (request != null
            && SystemClock.elapsedRealtime()
                >= request.expiresElapsed) {
            expireLease();
            return;
        }
        if (!current(frame) || request == null
            || frame.target < request.minimum
            || frame.target > request.maximum
            || (SystemClock.elapsedRealtime()
                >= request.expiresElapsed)) {
            failed(frame);
            return;
        }
        // A bitmap already drawn for the same lease and target is restaged without another fetch.
        if (displayedDrawn && displayed != null
            && !displayed.isRecycled()
            && displayedLease == request
            && displayedTarget == frame.target) {
            apply(frame, displayed, request);
            return;
        }
        if (frameWork != null) {
            frameWork.cancel();
            frameWork = null;
        }
        // The budget is the earliest of frame deadline, binding deadline and lease expiry; with 2
        // s, 60 s and 30 s left it is 2 s.
        AppScrubFrameLeaseClient.Call call =
            new AppScrubFrameLeaseClient.Call(Math.min(
            frame.deadline, Math.min(
            frame.binding.deadline,
            request.expiresElapsed)));
        frameWork = new Task(call, () -> {
            AppScrubFrameLeaseClient.Lease snapshot =
                request;
            frameLog(frame, "protected_get_started", " remainingMs="
                + Math.max(0L, call.deadline
                - SystemClock.elapsedRealtime()));
            Bitmap result = null;
            int status = 0;
            try {
                result = client.frame(snapshot,
                    frame.target,
                    frame.binding.country,
                    frame.binding.bearer, call);
                call.check();
                status = 200;
            } catch (AppScrubFrameLeaseClient.Failure failed) {
                status = failed.status;
            } catch (Exception
                | OutOfMemoryError ignored) {
                status = 0;
            }
            Bitmap decoded = result;
            int responseStatus = status;
            frameLog(frame, "protected_get_return", " decoded="
                + (decoded != null) + " httpStatus="
                + responseStatus);
            // On the worker, a bitmap that was cancelled or arrives late is recycled here and
            // never posted.
            if (decoded != null) {
                if (call.cancelled.get()
                    || SystemClock.elapsedRealtime()
                        >= call.deadline) {
                    recycle(decoded);
                    return;
                }
                recycle(readyBitmap.getAndSet(decoded));
            }
            main.post(() -> {
                // When readyBitmap no longer holds this bitmap, a cancel or newer result already
                // took and recycled it; a null result skips this test.
                if (decoded != null
                    && !readyBitmap.compareAndSet(
                        decoded, null)) {
                    return;
                }
                // recycle() ignores null, so failed fetches pass through this path harmlessly.
                if (!current(frame)
                    || lease != snapshot
                    || SystemClock.elapsedRealtime()
                        >= snapshot.expiresElapsed) {
                    recycle(decoded);
                    return;
                }
                frameWork = null;
                if (decoded == null) {
                    // These statuses drop the whole binding, its lease and its renewal, while any
                    // other failure fails only this frame and the lease is still renewed.
                    if (responseStatus == 401
                        || responseStatus == 403
                        || responseStatus == 404
                        || responseStatus == 409) {
                        invalidate();
                    } else {
                        failed(frame);
                    }
                    return;
                }
                apply(frame, decoded, snapshot);
            });
        });
        submit(frameWork);
    }

    /**
     * Stages a bitmap into the frame's AppScrubPreviewImage when its root is attached and contains
     * the image. On rejection a bitmap that is already displayed is released through
     * clearDisplayed(), so the displayed fields never point at a recycled bitmap.
     */
    private void apply(Frame frame, Bitmap candidate,
            AppScrubFrameLeaseClient.Lease source) {
        View root = frame.root.get();
        ImageView image = frame.image.get();
        if (!current(frame) || root == null
            || root.getParent() == null
            || !(image instanceof AppScrubPreviewImage)
            || !within(image, root)) {
            if (candidate == displayed) {
                clearDisplayed();
            } else {
                recycle(candidate);
            }
            return;
        }
        Bitmap previous = displayed;
        ImageView previousView = displayedView.get();
        ImageView scrubImage = image;
        AppScrubPreviewImage scrub =
            (AppScrubPreviewImage) scrubImage;
        int requestId = frame.id;
        // A target of 125 gives 125,000 ms; staged images hide 4 s before the frame deadline.
        long targetMs = frame.target * 1_000L;
        long hideAt = frame.deadline - 4_000L;
        // Handed to the image so it can recheck frame, lease, expiry and attachment before it
        // draws.
        AppScrubPreviewImage.Current valid = () ->
            current(frame)
                && lease == source
                && SystemClock.elapsedRealtime()
                    < source.expiresElapsed
                && root.getParent() != null
                && within(scrubImage, root);
        // Runs once the image has drawn: marks the frame and the display as drawn and hides both
        // status labels.
        Runnable shown = () -> {
            if (!current(frame) || lease != source) return;
            frame.drawn = true;
            displayedDrawn = true;
            TextView loading = frame.loading.get();
            TextView unavailable = frame.unavailable.get();
            if (loading != null) {
                loading.setVisibility(View.GONE);
            }
            if (unavailable != null) {
                unavailable.setVisibility(View.GONE);
            }
            frameLog(frame, "protected_draw_applied", "");
        };
        if (!scrub.stage(candidate, requestId,
            targetMs, hideAt, valid, shown)) {
            // If stage refuses the bitmap, clearDisplayed() recycles the previous one, so only a
            // different candidate is recycled here.
            if (candidate != previous) {
                recycle(candidate);
            }
            clearDisplayed();
            return;
        }
        displayed = candidate;
        displayedLease = source;
        displayedTarget = frame.target;
        // Stays false until the image calls shown, which gates reuse in start() and
        // retainDisplayed().
        displayedDrawn = false;
        displayedView = new WeakReference<>(image);
        // The previous view is blanked only when a different view now shows the frame, and the old
        // bitmap is recycled only after the new one is staged.
        if (previousView != null && previousView != image) {
            previousView.setImageDrawable(null);
            previousView.setVisibility(View.INVISIBLE);
        }
        if (previous != candidate) {
            recycle(previous);
        }
        frameLog(frame, "protected_assigned",
            " awaitingDraw=true width="
                + candidate.getWidth()
                + " height=" + candidate.getHeight());
    }

    void cancelFrame() {
        cancelFrame(false);
    }

    /**
     * Cancels the pending frame and reports whether a drawn bitmap is still on screen.
     */
    boolean retainFrame() {
        cancelFrame(true);
        return displayed != null && displayedDrawn;
    }

    /**
     * With retain true, a drawn bitmap survives when retainDisplayed() accepts it; otherwise the
     * display is cleared.
     */
    private void cancelFrame(boolean retain) {
        if (frameWork != null) {
            frameWork.cancel();
            frameWork = null;
        }
        pending = null;
        recycle(readyBitmap.getAndSet(null));
        if (retain && retainDisplayed()) return;
        clearDisplayed();
    }

    /**
     * Keeps only a drawn, unrecycled bitmap that belongs to the current unexpired lease of a valid
     * binding; the image is given a condition it can recheck later.
     */
    private boolean retainDisplayed() {
        Binding source = binding;
        AppScrubFrameLeaseClient.Lease shown =
            displayedLease;
        ImageView view = displayedView.get();
        if (!displayedDrawn || displayed == null
            || displayed.isRecycled() || shown == null
            || lease != shown
            || !valid(source)
            || (SystemClock.elapsedRealtime()
                >= shown.expiresElapsed)
            || !(view instanceof AppScrubPreviewImage)) {
            return false;
        }
        return ((AppScrubPreviewImage) view).retain(
            () -> valid(source) && lease == shown
                && (SystemClock.elapsedRealtime()
                    < shown.expiresElapsed));
    }

    void invalidate() {
        // Bumping generation first makes every posted lease or frame callback return without
        // acting.
        generation++;
        main.removeCallbacks(watch);
        stopRenewal();
        if (leaseWork != null) {
            leaseWork.cancel();
            leaseWork = null;
        }
        // The frame is captured before cancelFrame() clears pending, so its views can still show
        // the unavailable label once everything is dropped.
        Frame frame = pending;
        cancelFrame();
        lease = null;
        binding = null;
        leaseFinished = false;
        knownTokens.clear();
        if (frame != null && frame.owner != null
            && frame.owner.get() == frame.id) {
            TextView loading = frame.loading.get();
            TextView unavailable =
                frame.unavailable.get();
            View root = frame.root.get();
            ImageView image = frame.image.get();
            if (root != null
                && root.getParent() != null
                && image != null
                && within(image, root)) {
                if (loading != null) {
                    loading.setVisibility(View.GONE);
                }
                if (unavailable != null) {
                    unavailable.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * closed is set after invalidate() so that invalidate's own checks still run; shutdownNow
     * interrupts a running task, and prepare() does nothing afterwards.
     */
    void close() {
        invalidate();
        closed = true;
        executor.shutdownNow();
    }

    /**
     * Polls at most every 250 ms, sooner when the binding deadline or the lease expiry is nearer,
     * but never under 1 ms; a lease expiring in 90 ms gives a 90 ms delay. It stops once the
     * binding is gone or the preview is closed.
     */
    private final Runnable watch =
        new Runnable() {
            @Override
            public void run() {
                Binding b = binding;
                if (b == null || closed) return;
                if (!valid(b)) {
                    invalidate();
                    return;
                }
                if (lease != null
                    && SystemClock.elapsedRealtime()
                        >= lease.expiresElapsed) {
                    expireLease();
                }
                long remainder =
                    b.deadline - SystemClock.elapsedRealtime();
                if (lease != null) {
                    remainder = Math.min(remainder,
                        lease.expiresElapsed
                            - SystemClock.elapsedRealtime());
                }
                main.postDelayed(this,
                    Math.max(1L, Math.min(250L,
                    remainder)));
            }
        };

    private void stopRenewal() {
        if (renewal != null) {
            main.removeCallbacks(renewal);
            renewal = null;
        }
    }

    /**
     * The view is emptied before the bitmap is recycled, so it never draws a recycled bitmap.
     */
    private void clearDisplayed() {
        ImageView view = displayedView.get();
        if (view != null) {
            view.setImageDrawable(null);
            view.setVisibility(View.INVISIBLE);
        }
        Bitmap previous = displayed;
        displayed = null;
        displayedLease = null;
        displayedTarget = -1;
        displayedDrawn = false;
        displayedView.clear();
        recycle(previous);
    }

    /**
     * Ignores frames that are no longer pending or whose owner has moved on; if the views are
     * detached, pending is cleared but nothing is shown.
     */
    private void failed(Frame frame) {
        if (pending != frame || frame.owner == null
            || frame.owner.get() != frame.id) {
            return;
        }
        pending = null;
        View root = frame.root.get();
        ImageView image = frame.image.get();
        if (root == null || root.getParent() == null
            || image == null || !within(image, root)) {
            return;
        }
        // A drawn bitmap from the live lease stays visible beside the unavailable label; otherwise
        // the image is blanked.
        if (!retainDisplayed()) {
            clearDisplayed();
            image.setImageDrawable(null);
            image.setVisibility(View.INVISIBLE);
        }
        TextView loading = frame.loading.get();
        TextView unavailable = frame.unavailable.get();
        if (loading != null) {
            loading.setVisibility(View.GONE);
        }
        if (unavailable != null) {
            unavailable.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The binding must still be the active one by reference, be before its deadline, and pass its
     * supplier.
     */
    private boolean valid(Binding b) {
        return !closed && b != null && binding == b
            && (SystemClock.elapsedRealtime() < b.deadline)
            && guard(b.current);
    }

    /**
     * A drawn frame stays current after its deadline, while an undrawn one expires.
     */
    private boolean current(Frame frame) {
        return pending == frame && frame.binding != null
            && generation == frame.generation
            && valid(frame.binding)
            && frame.owner != null
            && frame.owner.get() == frame.id
            && (frame.drawn
                || SystemClock.elapsedRealtime()
                    < frame.deadline);
    }

    /**
     * A null supplier or a RuntimeException counts as false.
     */
    private static boolean guard(BooleanSupplier supplier) {
        try {
            return supplier != null && supplier.getAsBoolean();
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    private static void recycle(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    private static void frameLog(Frame frame, String phase,
            String detail) {
        Log.i("LumaScrubFrame", "request=" + frame.id
            + " targetMs=" + (frame.target * 1_000L)
            + " phase=" + phase + detail);
    }

    /**
     * Walks the parent chain and stops at the first parent that is not a View.
     */
    private static boolean within(View child, View ancestor) {
        for (View current = child; current != null;) {
            if (current == ancestor) return true;
            ViewParent parent =
                current.getParent();
            current = parent instanceof View
                ? (View) parent : null;
        }
        return false;
    }

    /**
     * A rejected task is cancelled, and on main whichever slot still refers to it is cleared and
     * any pending frame is failed.
     */
    private void submit(Task task) {
        try {
            executor.execute(task);
        } catch (RejectedExecutionException ignored) {
            task.cancel();
            main.post(() -> {
                boolean lost = false;
                if (task == leaseWork) {
                    leaseWork = null;
                    leaseFinished = true;
                    lost = true;
                }
                if (task == frameWork) {
                    frameWork = null;
                    lost = true;
                }
                if (lost && pending != null) {
                    failed(pending);
                }
            });
        }
    }

    /**
     * Runs work on the executor and records its thread so cancel() can interrupt it; exceptions
     * are swallowed, and OutOfMemoryError also cancels the call.
     */
    private final class Task implements Runnable {
        volatile Thread runner;
        final AppScrubFrameLeaseClient.Call call;
        final Runnable work;

        Task(AppScrubFrameLeaseClient.Call call,
                Runnable work) {
            this.call = call;
            this.work = work;
        }

        @Override
        public void run() {
            runner = Thread.currentThread();
            try {
                work.run();
            } catch (Exception ignored) {
            } catch (OutOfMemoryError memoryError) {
                call.cancel();
            } finally {
                runner = null;
            }
        }

        /**
         * Cancels the call, removes the task if it is still queued and interrupts it if it is
         * running.
         */
        void cancel() {
            call.cancel();
            executor.remove(this);
            Thread thread = runner;
            if (thread != null) thread.interrupt();
        }
    }
}
