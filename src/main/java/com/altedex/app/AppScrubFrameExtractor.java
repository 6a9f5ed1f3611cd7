/*
 * Decodes one preview frame of a video at a requested position on a background thread and hands it
 * to a preview image on the main thread. request builds a Task keyed by the caller's AtomicInteger
 * owner, cancels any earlier task for that owner, and submits it to a single-worker executor. The
 * worker picks a data source by URI scheme, reads the video dimensions, decodes a frame scaled to
 * about 480 px on its long side, and logs each phase with timings. A task counts as current only
 * while it is not cancelled and the owner counter still equals its id. This is checked repeatedly
 * so that stale work stops early and its bitmap is recycled rather than shown.
 */
package com.altedex.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.IdentityHashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Static-only holder; the private constructor keeps it from being instantiated.
 */
final class AppScrubFrameExtractor {
    private AppScrubFrameExtractor() {}

    // Single worker with a one-slot queue: a new request replaces (and cancels) the queued one.
    private static final ThreadPoolExecutor EXECUTOR = new ThreadPoolExecutor(
            1,
            1,
            0L,
            TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<Runnable>(1),
            runnable -> {
                Thread thread = new Thread(runnable, "scrub-frame-extractor");
                // Daemon, so an idle or busy worker does not keep the process's JVM from exiting.
                thread.setDaemon(true);
                return thread;
            },
            (runnable, executor) -> {
                // After shutdown the rejected runnable is dropped silently.
                if (executor.isShutdown()) {
                    return;
                }
                // Rejection only happens while the worker is busy and the slot is full, so
                // removing and cancelling the queued task frees the slot for the re-execute below.
                Runnable dropped = executor.getQueue().poll();
                if (dropped instanceof Task) {
                    ((Task) dropped).cancel();
                }
                executor.execute(runnable);
            });
    private static final Object TASK_LOCK = new Object();
    /**
     * Maps each owner counter, by object identity, to its newest task; every access holds
     * TASK_LOCK.
     */
    private static final IdentityHashMap<AtomicInteger, Task> CURRENT =
            new IdentityHashMap<>();

    /**
     * Overload for callers without a cache prefix; forwards null.
     */
    static void request(
            Context context,
            Uri source,
            long positionMs,
            AtomicInteger owner,
            int requestId,
            Handler mainHandler,
            View viewerRoot,
            ImageView previewImage,
            TextView statusView,
            TextView failedView) {
        request(context, source, positionMs, owner, requestId, mainHandler,
                viewerRoot, previewImage, statusView, failedView, null);
    }

    static void request(
            Context context,
            Uri source,
            long positionMs,
            AtomicInteger owner,
            int requestId,
            Handler mainHandler,
            View viewerRoot,
            ImageView previewImage,
            TextView statusView,
            TextView failedView,
            AppAuthorizedMediaCache.ReadablePrefix cachePrefix) {
        // A request already superseded is never queued, e.g. owner=5 with requestId=4 returns
        // here.
        if (context == null || source == null || owner == null
                || mainHandler == null || owner.get() != requestId) {
            return;
        }
        // Uses the application context so the task does not pin the caller's context, and clamps
        // the position, so -200 ms becomes 0.
        Task task = new Task(
                context.getApplicationContext(),
                source,
                Math.max(0L, positionMs),
                owner,
                requestId,
                mainHandler,
                viewerRoot,
                previewImage,
                statusView,
                failedView,
                cachePrefix);
        Task previous;
        synchronized (TASK_LOCK) {
            // The swap is done under the lock, but the old task is cancelled outside it. Its
            // unlink then finds the new task in the map and leaves that entry alone.
            previous = CURRENT.put(owner, task);
        }
        if (previous != null) {
            previous.cancel();
        }
        task.log("queued", "");
        // If the worker is busy and a task is already waiting, the rejection handler evicts the
        // waiting one.
        EXECUTOR.execute(task);
    }

    /**
     * Drops and cancels the owner's task; the owner counter is left unchanged, so the task's
     * cancelled flag is what stops it.
     */
    static void cancel(AtomicInteger owner) {
        if (owner == null) {
            return;
        }
        Task task;
        synchronized (TASK_LOCK) {
            task = CURRENT.remove(owner);
        }
        if (task != null) {
            task.cancel();
        }
    }

    /**
     * True when view is root or has root among its ancestors; the walk ends at the first parent
     * that is not a View.
     */
    private static boolean within(View view, View root) {
        View current = view;
        while (current != null) {
            if (current == root) {
                return true;
            }
            ViewParent parent = current.getParent();
            current = parent instanceof View ? (View) parent : null;
        }
        return false;
    }

    private static AppScrubHttpDataSource createRemoteDataSource(
            Uri source,
            AppScrubHttpDataSource.Cancellation cancellation,
            AppAuthorizedMediaCache.ReadablePrefix cachePrefix) throws IOException {
        return new AppScrubHttpDataSource(source, cancellation, cachePrefix);
    }

    /**
     * Returns the decoded bitmap, or null with task.error set to a short kind. The finally block
     * closes the remote source, releases the retriever and times that cleanup on every path.
     */
    private static Bitmap extractFrame(Task task) {
        MediaMetadataRetriever retriever = null;
        AppScrubHttpDataSource remote = null;
        try {
            retriever = new MediaMetadataRetriever();
            String scheme = task.source.getScheme();
            task.log("source_start", "");
            if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                // The cancellation callback answers true once the task is no longer current.
                remote = createRemoteDataSource(
                        task.source,
                        () -> !task.current(),
                        task.prefix);
                // Bound before setDataSource so that a cancel during the slow source setup can
                // reach and close this source.
                task.bind(remote);
                retriever.setDataSource(remote);
            } else if ("file".equalsIgnoreCase(scheme)) {
                // file URIs pass the plain path; any other scheme goes through the context's
                // content resolution.
                retriever.setDataSource(task.source.getPath());
            } else {
                retriever.setDataSource(task.context, task.source);
            }
            task.log("source_ready", "");
            // Source setup can take long, so staleness is checked again before reading metadata.
            if (!task.current()) {
                task.error = "cancelled";
                return null;
            }
            int width = parseDimension(retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int height = parseDimension(retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            task.log("metadata", " width=" + width + " height=" + height);
            // Missing or unparsable metadata parses to 0 and ends here as "dimensions".
            if (width <= 0 || height <= 0) {
                task.error = "dimensions";
                return null;
            }
            if (!task.current()) {
                task.error = "cancelled";
                return null;
            }
            int longSide = Math.max(width, height);
            if (Build.VERSION.SDK_INT >= 27) {
                // Scale only shrinks: 1920x1080 gives scale 0.25 and a 480x270 target, while
                // 320x240 gives min(1, 1.5) = 1 and stays 320x240.
                float scale = Math.min(1f, 480f / longSide);
                int targetWidth = Math.max(1, Math.round(width * scale));
                int targetHeight = Math.max(1, Math.round(height * scale));
                task.log("decode_start", "");
                long nativeStartedAt = SystemClock.elapsedRealtime();
                Bitmap scaledFrame;
                try {
                    // Milliseconds become microseconds, so 1500 ms is requested as 1,500,000.
                    scaledFrame = retriever.getScaledFrameAtTime(
                            task.positionMs * 1000L,
                            MediaMetadataRetriever.OPTION_CLOSEST,
                            targetWidth,
                            targetHeight);
                } finally {
                    // Recorded in finally so the timing and decode_return log exist even when the
                    // native call throws.
                    task.nativeCallMs = Math.max(
                            0L,
                            SystemClock.elapsedRealtime() - nativeStartedAt);
                    task.log("decode_return", " nativeCallMs=" + task.nativeCallMs);
                }
                if (scaledFrame == null) {
                    task.error = "decode_null";
                }
                return scaledFrame;
            }
            // This path decodes at full size, so anything over 1920*1080 = 2,073,600 pixels is
            // refused. For example, 2560x1440 = 3,686,400 is refused. The long casts keep the
            // product from overflowing int.
            if ((long) width * (long) height > 1920L * 1080L) {
                task.error = "dimensions_limit";
                return null;
            }
            task.log("decode_start", "");
            long nativeStartedAt = SystemClock.elapsedRealtime();
            Bitmap frame;
            try {
                frame = retriever.getFrameAtTime(
                        task.positionMs * 1000L,
                        MediaMetadataRetriever.OPTION_CLOSEST);
            } finally {
                task.nativeCallMs = Math.max(
                        0L,
                        SystemClock.elapsedRealtime() - nativeStartedAt);
                task.log("decode_return", " nativeCallMs=" + task.nativeCallMs);
            }
            if (frame == null) {
                task.error = "decode_null";
                return null;
            }
            // Frames whose metadata long side is at most 480 are returned unscaled.
            if (longSide <= 480) {
                return frame;
            }
            // The scale comes from the metadata size but is applied to the bitmap's own size, e.g.
            // 1280x720 gives 0.375 and 480x270.
            float scale = 480f / longSide;
            int targetWidth = Math.max(1, Math.round(frame.getWidth() * scale));
            int targetHeight = Math.max(1, Math.round(frame.getHeight() * scale));
            Bitmap scaled = Bitmap.createScaledBitmap(frame, targetWidth, targetHeight, true);
            // createScaledBitmap can hand back the same bitmap; the source is recycled only when a
            // new one was made.
            if (scaled != frame) {
                frame.recycle();
            }
            return scaled;
        } catch (OutOfMemoryError failure) {
            task.error = "oom";
            return null;
        } catch (Exception failure) {
            // A failure after the task went stale is labelled cancelled. Otherwise the kind
            // follows the exception type, with any other Exception reported as native_state.
            task.error = task.current()
                    ? failure instanceof IOException
                            ? "io"
                            : failure instanceof SecurityException
                                    ? "security"
                                    : failure instanceof IllegalArgumentException
                                            ? "argument"
                                            : "native_state"
                    : "cancelled";
            return null;
        } finally {
            // Close and release errors are swallowed so one failing step does not skip the other
            // or the timing.
            long cleanupStartedAt = SystemClock.elapsedRealtime();
            if (remote != null) {
                try {
                    remote.close();
                } catch (Exception ignored) {
                }
            }
            if (retriever != null) {
                try {
                    retriever.release();
                } catch (Exception ignored) {
                }
            }
            task.cleanupMs = Math.max(
                    0L,
                    SystemClock.elapsedRealtime() - cleanupStartedAt);
        }
    }

    /**
     * Null, empty or non-integer text yields 0; "1920" yields 1920 and "abc" yields 0.
     */
    private static int parseDimension(String value) {
        if (value == null || value.isEmpty()) {
            return 0;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /**
     * One decode request. The view arguments are held through weak references so a queued or
     * running decode does not keep them alive.
     */
    private static final class Task implements Runnable {
        final Context context;
        final Uri source;
        final long positionMs;
        final AtomicInteger owner;
        final int id;
        final Handler handler;
        final AppAuthorizedMediaCache.ReadablePrefix prefix;
        final WeakReference<View> root;
        final WeakReference<ImageView> image;
        final WeakReference<TextView> loading;
        final WeakReference<TextView> unavailable;
        /**
         * Set at most once, by cancel.
         */
        final AtomicBoolean cancelled = new AtomicBoolean();
        final long created = SystemClock.elapsedRealtime();
        long started;
        long nativeCallMs;
        long cleanupMs;
        /**
         * Overwritten by extractFrame with the failure kind; it stays "none" on success.
         */
        String error = "none";
        /**
         * Volatile because cancel may read it from a thread other than the worker.
         */
        volatile AppScrubHttpDataSource remote;

        Task(
                Context context,
                Uri source,
                long positionMs,
                AtomicInteger owner,
                int id,
                Handler handler,
                View root,
                ImageView image,
                TextView loading,
                TextView unavailable,
                AppAuthorizedMediaCache.ReadablePrefix prefix) {
            this.context = context;
            this.source = source;
            this.positionMs = positionMs;
            this.owner = owner;
            this.id = id;
            this.handler = handler;
            this.prefix = prefix;
            this.root = new WeakReference<>(root);
            this.image = new WeakReference<>(image);
            this.loading = new WeakReference<>(loading);
            this.unavailable = new WeakReference<>(unavailable);
        }

        /**
         * Either a cancel or the owner moving to a newer id makes the task stale.
         */
        boolean current() {
            return !cancelled.get() && owner.get() == id;
        }

        /**
         * When a cache prefix was given, it must also still be valid for this source's URI string
         * before anything is shown.
         */
        boolean renderCurrent() {
            AppAuthorizedMediaCache.ReadablePrefix activePrefix = prefix;
            return current()
                    && (activePrefix == null || activePrefix.validFor(source.toString()));
        }

        /**
         * Removes the entry only if it still points at this task, so a newer task for the same
         * owner stays registered.
         */
        void unlink() {
            synchronized (TASK_LOCK) {
                if (CURRENT.get(owner) == this) {
                    CURRENT.remove(owner);
                }
            }
        }

        void cancel() {
            // compareAndSet makes the body run once even if cancel is called from several threads.
            if (!cancelled.compareAndSet(false, true)) {
                return;
            }
            AppScrubHttpDataSource activeRemote = remote;
            if (activeRemote != null) {
                // Closes any source already bound from the cancelling thread.
                activeRemote.close();
            }
            // Takes the task out of the executor queue if it is still waiting there.
            EXECUTOR.remove(this);
            unlink();
            log("cancelled", "");
        }

        void bind(AppScrubHttpDataSource dataSource) {
            remote = dataSource;
            // If cancel ran before remote was set, it saw null, so bind closes the source itself.
            if (!current()) {
                dataSource.close();
            }
        }

        void log(String phase, String detail) {
            // elapsedMs is measured from task creation, so it includes queue time.
            Log.i("LumaScrubFrame", "request=" + id
                    + " targetMs=" + positionMs
                    + " phase=" + phase
                    + " elapsedMs=" + Math.max(
                            0L,
                            SystemClock.elapsedRealtime() - created)
                    + detail);
        }

        @Override
        public void run() {
            // A task that went stale while queued is dropped without decoding.
            if (!current()) {
                unlink();
                return;
            }
            started = SystemClock.elapsedRealtime();
            log("started", " queueMs=" + Math.max(0L, started - created));
            Bitmap frame = extractFrame(this);
            // The source was closed in extractFrame's finally; its counters are still read here
            // for the log.
            AppScrubHttpDataSource activeRemote = remote;
            AppScrubHttpDataSource.Snapshot remoteSnapshot = activeRemote == null
                    ? null
                    : activeRemote.snapshot();
            log("finished", " decoded=" + (frame != null)
                    + " current=" + current()
                    + " errorKind=" + error
                    + " nativeCallMs=" + nativeCallMs
                    + " cleanupMs=" + cleanupMs
                    + (remoteSnapshot == null ? "" : " rangeRequests=" + remoteSnapshot.requests
                    + " networkBytes=" + remoteSnapshot.bytes
                    + " httpStatus=" + remoteSnapshot.status
                    + " sourceError=" + remoteSnapshot.failure
                    + " prefixBytes=" + remoteSnapshot.prefixBytes
                    + " prefixHitBytes=" + remoteSnapshot.prefixHits
                    + " cachePeakBytes=" + remoteSnapshot.peakCacheBytes
                    + " headerWaitMs=" + remoteSnapshot.headerWaitMs
                    + " bodyReadMs=" + remoteSnapshot.bodyReadMs
                    + " completedRanges=" + remoteSnapshot.completedRanges
                    + " abortedRanges=" + remoteSnapshot.abortedRanges));
            // Cleared so a later cancel does not close the source a second time.
            remote = null;
            unlink();
            // Stale results are recycled on the worker instead of being posted.
            if (!current()) {
                if (frame != null && !frame.isRecycled()) {
                    frame.recycle();
                }
                return;
            }
            // Views are touched only on the handler's thread, and every condition is checked again
            // there because it may change before the post runs.
            handler.post(
                    () -> {
                        View currentRoot = root.get();
                        ImageView currentImage = image.get();
                        TextView currentLoading = loading.get();
                        TextView currentUnavailable = unavailable.get();
                        // The frame is dropped and recycled if the request is stale, the prefix is
                        // no longer valid, the root is collected or detached, the image is
                        // collected, or the image is no longer inside the root.
                        if (!renderCurrent()
                                || currentRoot == null
                                || currentRoot.getParent() == null
                                || currentImage == null
                                || !within(currentImage, currentRoot)) {
                            if (frame != null && !frame.isRecycled()) {
                                frame.recycle();
                            }
                            return;
                        }
                        // A failed decode or a plain ImageView is applied at once. On failure the
                        // image is cleared and made INVISIBLE, which keeps its layout space, and
                        // the unavailable text is shown.
                        if (frame == null
                                || !(currentImage instanceof AppScrubPreviewImage)) {
                            if (currentLoading != null) {
                                currentLoading.setVisibility(View.GONE);
                            }
                            if (frame != null) {
                                currentImage.setImageBitmap(frame);
                                currentImage.setVisibility(View.VISIBLE);
                                if (currentUnavailable != null) {
                                    currentUnavailable.setVisibility(View.GONE);
                                }
                            } else {
                                currentImage.setImageDrawable(null);
                                currentImage.setVisibility(View.INVISIBLE);
                                if (currentUnavailable != null) {
                                    currentUnavailable.setVisibility(View.VISIBLE);
                                }
                            }
                            log("applied", " decoded=" + (frame != null));
                            return;
                        }
                        // The preview image receives the frame, request id, position and creation
                        // time. It also gets a check that repeats the render conditions and a
                        // callback that hides both status views and logs draw_applied.
                        boolean staged = ((AppScrubPreviewImage) currentImage).stage(
                                frame,
                                id,
                                positionMs,
                                created,
                                () -> renderCurrent()
                                        && currentRoot.getParent() != null
                                        && within(currentImage, currentRoot),
                                () -> {
                                    if (currentLoading != null) {
                                        currentLoading.setVisibility(View.GONE);
                                    }
                                    if (currentUnavailable != null) {
                                        currentUnavailable.setVisibility(View.GONE);
                                    }
                                    log("draw_applied", " decoded=true");
                                });
                        // When staging succeeds, the preview image now holds the frame, so it is
                        // not recycled here.
                        if (staged) {
                            log("assigned", " decoded=true awaitingDraw=true"
                                    + " imageWidth=" + currentImage.getWidth()
                                    + " imageHeight=" + currentImage.getHeight()
                                    + " attached=" + (currentImage.isAttachedToWindow() ? 1 : 0)
                                    + " shown=" + (currentImage.isShown() ? 1 : 0));
                            return;
                        }
                        // If staging was refused, the frame goes unused and is recycled.
                        if (!frame.isRecycled()) {
                            frame.recycle();
                        }
                    });
        }
    }
}
