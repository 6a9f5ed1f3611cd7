/*
 * Gives callers one process-wide creative cache under the app cache directory, created on first
 * use with production limits, and refuses to run any of it on the main thread.
 */
package com.altedex.app;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;

final class AppAdCreativeCacheLoader {
    private static AppAdCreativeBytesCache cache;
    /**
     * Wall time comes from the system clock and elapsed time from SystemClock.elapsedRealtime,
     * which keeps counting through deep sleep and ignores wall clock changes.
     */
    static final AppAdCreativeBytesCache.Clock CLOCK =
            new AppAdCreativeBytesCache.Clock() {
                @Override public long wallMillis() {
                    return System.currentTimeMillis();
                }
                @Override public long elapsedMillis() {
                    return SystemClock.elapsedRealtime();
                }
            };

    private AppAdCreativeCacheLoader() {}

    static byte[] load(Context context, AppAdCreativeBytesCache.Grant grant,
            String signedUrl, AppAdCreativeBytesCache.Fetcher fetcher)
            throws Exception {
        checkWorker();
        // A grant built for a different URL is rejected before the cache is touched.
        if (grant == null || !grant.matchesUrl(signedUrl)) {
            throw new IOException("Creative assignment does not match.");
        }
        return cache(context).load(grant, fetcher);
    }

    /**
     * Synchronized so concurrent first calls build one instance; later context arguments are
     * ignored.
     */
    private static synchronized AppAdCreativeBytesCache cache(Context context) {
        checkWorker();
        if (cache == null) {
            Context applicationContext = context.getApplicationContext();
            // Falls back to the given context when it has no application context.
            File root = new File((applicationContext != null ? applicationContext : context)
                    .getCacheDir(), "ad_creative_bytes_v1");
            cache = new AppAdCreativeBytesCache(root, CLOCK,
                    AppAdCreativeCacheLoader::checkWorker,
                    AppAdCreativeBytesCache.Limits.production(),
                    (stage, bytes, millis) -> { });
        }
        return cache;
    }

    private static void checkWorker() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Creative cache requires a worker.");
        }
    }
}
