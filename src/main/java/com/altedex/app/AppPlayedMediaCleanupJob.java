/*
 * JobService that starts cache setup, runs a cleanup, and then reports the job finished on the
 * main thread.
 */
package com.altedex.app;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Handler;
import android.os.Looper;

public final class AppPlayedMediaCleanupJob extends JobService {
    /**
     * Bumped on each start and stop; a completion finishes the job only if no stop or newer start
     * happened since.
     */
    private int generation;

    @Override
    public boolean onStartJob(JobParameters parameters) {
        final int startGeneration = ++generation;
        AppPlayedMediaCacheRuntime.initialize(this);
        AppPlayedMediaCacheRuntime.cleanupForJob(() ->
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (startGeneration == generation) jobFinished(parameters, false);
                }));
        // Returning true keeps the job running until the posted jobFinished call.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters parameters) {
        generation++;
        return false;
    }
}
