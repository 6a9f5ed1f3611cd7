/*
 * Downloads media previews in the background into the shared authorized media cache so later
 * playback can read them from disk. schedule filters and deduplicates targets, records their keys
 * in SCHEDULED and queues each on one daemon thread, so prefetches run one at a time. A generation
 * counter, raised by cancelAll, is captured at scheduling and compared inside each task. This lets
 * cancelAll stop queued and running prefetches without touching the executor. A key leaves
 * SCHEDULED when its task ends, so the same target can be scheduled again later.
 */
package com.altedex.app;

import android.os.SystemClock;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class AppPreviewFeedPrefetcher {
    static final class Target {
        final String episodeId;
        final String url;
        final String owner;
        final String country;
        final long expiresAtElapsedMs;
        final AppMediaContentIdentity content;
        Target(String episodeId, String url, String owner, String country, long expiresAtElapsedMs) {
            this(episodeId, url, owner, country, expiresAtElapsedMs, null);
        }
        Target(
                String episodeId,
                String url,
                String owner,
                String country,
                long expiresAtElapsedMs,
                AppMediaContentIdentity content
        ) {
            // Null fields become empty strings and every field is trimmed, so key() and the
            // emptiness checks never see null.
            this.episodeId = episodeId == null ? "" : episodeId.trim();
            this.url = url == null ? "" : url.trim();
            this.owner = owner == null ? "" : owner.trim();
            this.country = country == null ? "" : country.trim();
            this.expiresAtElapsedMs = expiresAtElapsedMs;
            this.content = content;
        }
        String key() {
            // The identity used for deduplication, both in eligibleTargets and in SCHEDULED.
            return owner + "|" + country + "|" + episodeId + "|" + url;
        }
    }

    private static final int MAX_PREVIEW_BYTES = 16 * 1024 * 1024;
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(pool -> {
        Thread thread = new Thread(pool, "streamhost-adjacent-preview-prefetch");
        thread.setDaemon(true); return thread;
    });
    private static final Set<String> SCHEDULED = new HashSet<>();
    /**
     * Guarded by the class lock; SCHEDULED is guarded by its own monitor.
     */
    private static long generation;

    private AppPreviewFeedPrefetcher() {}

    static synchronized long currentGeneration() { return generation; }

    static synchronized void cancelAll() {
        // Clearing SCHEDULED lets the same targets be queued again under the new generation.
        generation++;
        synchronized (SCHEDULED) { SCHEDULED.clear(); }
    }

    static synchronized boolean isCurrentGeneration(long scheduledGeneration) {
        return scheduledGeneration == generation;
    }

    static List<Target> eligibleTargets(List<Target> source) {
        List<Target> targets = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        if (source == null) return targets;
        for (Target target : source) {
            // Skips a target when owner or country is empty, or when episodeId is not a hyphenated
            // UUID with version 1 to 8 and variant 8 to b. It also skips one whose expiry is 5
            // seconds or less away on the elapsed-realtime clock.
            if (target == null || target.owner.isEmpty() || target.country.isEmpty()
                    || !target.episodeId.matches("(?i)[0-9a-f]{8}-[0-9a-f]{4}-[1-8][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}")
                    || target.expiresAtElapsedMs - SystemClock.elapsedRealtime() <= 5_000L) continue;
            // URLs are normalized against the API base before deduplication, so two spellings of
            // one URL collapse to one target; a URL the policy rejects drops the target.
            String url = AppMediaUrlPolicy.normalize(BuildConfig.API_BASE_URL, target.url, false);
            if (url == null) continue;
            Target normalized = new Target(
                    target.episodeId, url, target.owner, target.country, target.expiresAtElapsedMs, target.content);
            if (seen.add(normalized.key())) targets.add(normalized);
        }
        return targets;
    }

    static void schedule(List<Target> requested) {
        // The generation is read once, so every task queued by this call goes stale together if
        // cancelAll runs.
        final long scheduledGeneration = currentGeneration();
        for (Target target : eligibleTargets(requested)) {
            synchronized (SCHEDULED) {
                // A key that is already queued or running is not queued a second time.
                if (!SCHEDULED.add(target.key())) continue;
            }
            EXECUTOR.execute(() -> prefetch(target, scheduledGeneration));
        }
    }

    private static void prefetch(Target target, long prefetchGeneration) {
        HttpURLConnection connection = null;
        try {
            // Bind the playback context, lease and content identity before
            // opening media; the generation is rechecked after every read so a
            // cancelled prefetch stops writing to disk.
            if (!isCurrentGeneration(prefetchGeneration)) return;
            AppAuthorizedMediaCache.SHARED.updateContext(target.owner, target.country);
            AppAuthorizedMediaCache.Lease base =
                    AppAuthorizedMediaCache.SHARED.lease(
                            target.url, target.owner, target.country, target.expiresAtElapsedMs);
            // The prefetch ends without a lease, or with a lease lacking content identity, since
            // bytes are stored only against identified content.
            if (base == null) return;
            AppAuthorizedMediaCache.Lease lease =
                    AppAuthorizedMediaCache.SHARED.bindContent(base, target.content);
            if (lease == null || lease.content == null) return;
            connection = (HttpURLConnection) new URL(lease.url).openConnection();
            connection.setConnectTimeout(10_000); connection.setReadTimeout(30_000);
            // Redirects are not followed, so only the leased URL itself is fetched.
            connection.setInstanceFollowRedirects(false); connection.setUseCaches(false);
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) return;
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[65536];
                int read;
                long written = 0L;
                // Bytes are written at their offset from the start of the response, and the
                // provider always returns the same lease: reads of 65536 then 1000 bytes are
                // written at offsets 0 and 65536.
                while ((read = input.read(buffer)) >= 0) {
                    if (!isCurrentGeneration(prefetchGeneration)) return;
                    if (read == 0) continue;
                    long previous = written; written += read;
                    // The download stops as soon as the total would exceed 16 MiB; that chunk is
                    // not written, but earlier chunks stay in the cache.
                    if (written > MAX_PREVIEW_BYTES) return;
                    final byte[] readBuffer = buffer;
                    final long writeOffset = previous, readCount = read;
                    AppAuthorizedMediaCache.SHARED.writePlayed(
                            lease, () -> lease, writeOffset, readBuffer, 0, (int) readCount);
                }
            }
        } catch (Exception discarded) {
            // Prefetch is best effort; failures are ignored.
        } finally {
            if (connection != null) connection.disconnect();
            // Releases the key on every exit path, including early returns and errors.
            synchronized (SCHEDULED) { SCHEDULED.remove(target.key()); }
        }
    }
}
