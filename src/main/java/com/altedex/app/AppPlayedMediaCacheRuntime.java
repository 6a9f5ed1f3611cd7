/*
 * Process-wide holder that builds the played-media disk cache and keeps it cleaned. Cleanup runs
 * hourly from an in-process timer and every six hours from a JobScheduler job. All cache work runs
 * in order on one daemon thread. Cleanup requests made before setup finishes see a null cache and
 * skip.
 */
package com.altedex.app;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

import java.io.File;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

final class AppPlayedMediaCacheRuntime {
    static final int JOB_ID = 1_053_007;

    private static final ScheduledExecutorService WORK =
            Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread thread = new Thread(runnable, "altedex-played-cache");
                thread.setDaemon(true);
                return thread;
            });
    private static final AtomicBoolean PENDING = new AtomicBoolean();
    private static volatile AppPlayedMediaDiskCache disk;
    /**
     * Guarded by the class lock, including where the setup task clears it after a failure so a
     * later initialize can retry.
     */
    private static boolean started;
    /**
     * Stays true even when setup fails, so a retried initialize never adds a second hourly timer.
     */
    private static boolean timerScheduled;

    private AppPlayedMediaCacheRuntime() {
    }

    static synchronized void initialize(Context context) {
        if (started) return;
        Context applicationContext = context.getApplicationContext();
        started = true;
        WORK.execute(() -> {
            try {
                File root = new File(applicationContext.getNoBackupFilesDir(), "played-media-v1").getCanonicalFile();
                AppPlayedMediaDiskCache cache = new AppPlayedMediaDiskCache(root, System::currentTimeMillis);
                cache.cleanup();
                // Published only after the first cleanup finishes; the volatile field makes it
                // visible to the cleanup tasks.
                disk = cache;
                AppAuthorizedMediaCache.SHARED.attachDiskCache(cache);
            } catch (Exception ignored) {
                synchronized (AppPlayedMediaCacheRuntime.class) {
                    started = false;
                }
            }
        });
        if (!timerScheduled) {
            timerScheduled = true;
            WORK.scheduleWithFixedDelay(
                    AppPlayedMediaCacheRuntime::requestCleanup,
                    1L,
                    1L,
                    TimeUnit.HOURS);
        }
        try {
            JobScheduler scheduler = (JobScheduler) applicationContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // Skipped when the job is already pending, so repeated initialization does not replace
            // the existing periodic job.
            if (scheduler != null && scheduler.getPendingJob(JOB_ID) == null) {
                scheduler.schedule(new JobInfo.Builder(
                        JOB_ID,
                        new ComponentName(applicationContext, AppPlayedMediaCleanupJob.class))
                        .setPeriodic(TimeUnit.HOURS.toMillis(6L))
                        .build());
            }
        } catch (RuntimeException ignored) {
        }
    }

    static void requestCleanup() {
        // Coalesces requests: while one cleanup is queued or running, further calls return at
        // once.
        if (!PENDING.compareAndSet(false, true)) return;
        WORK.execute(() -> {
            try {
                AppPlayedMediaDiskCache cache = disk;
                if (cache != null) cache.cleanup();
            } catch (Exception ignored) {
            } finally {
                PENDING.set(false);
            }
        });
    }

    static void cleanupForJob(Runnable onFinished) {
        // Runs on the same single thread as setup. A job that calls initialize first therefore
        // sees the cache, unless setup failed.
        WORK.execute(() -> {
            try {
                AppPlayedMediaDiskCache cache = disk;
                if (cache != null) cache.cleanup();
            } catch (Exception ignored) {
            } finally {
                onFinished.run();
            }
        });
    }
}
