/*
 * Builds one debug log line from the media cache's numeric stats, its played and write-batch
 * counter arrays and, when given, a snapshot of the data source's read stats. Release builds
 * return before doing any work.
 */
package com.altedex.app;

import android.util.Log;

import java.util.Arrays;

/** Debug-build logging of the media cache's counters; silent in release builds. */
final class AppCacheDiagnostics {
    private static final String TAG = "AppCacheMetrics";

    private AppCacheDiagnostics() {}

    static boolean collectNetworkStats(boolean requested) {
        // Network stats are collected only when a debug build also asked for them, so a release
        // build always gets false.
        return BuildConfig.DEBUG && requested;
    }

    static void emit(
            boolean hadContent,
            AppAuthorizedMediaCache cache,
            AppStrictMediaDataSource.ReadStats stats) {
        if (!BuildConfig.DEBUG || cache == null) return;
        // played: disk hit bytes, disk misses, disk I/O failures; batches: the BATCH_* order.
        String line = "content=" + hadContent + " " + cache.numericStats()
                + " played=" + Arrays.toString(cache.playedCounters())
                + " batches=" + Arrays.toString(cache.playedWriteBatchCounters());
        // Read stats are optional; a null stats object just leaves the open and read fields off
        // the line.
        if (stats != null) {
            AppStrictMediaDataSource.ReadStats.Snapshot reads = stats.snapshot();
            line += " opened=" + reads.opened + " openFailures=" + reads.openFailures
                    + " openMs=" + reads.openMs + " bytesRead=" + reads.bytesRead
                    + " readMs=" + reads.readMs + " readFailures=" + reads.readFailures;
        }
        Log.d(TAG, line);
    }
}
