/*
 * Keeps an in-memory, least-recently-used cache of the first bytes of media responses, and gates
 * all access behind leases tied to the current owner and market context. updateContext and clear
 * advance an epoch, which invalidates every outstanding lease and drops the cached entries and
 * open write batches; an owner change also advances ownerRevision and queues a disk retention pass
 * on the worker thread. factory wraps an upstream DataSource in a PrefixSource, which serves
 * requests from a cached prefix or captures a new one, and wraps that in AppPlayedMediaSource.
 * Played-media disk reads and writes go through the attached store, with the lease checked before
 * and after each call, and write batches coalesce contiguous writes into aligned 64 KiB chunks.
 * All mutable state is guarded by lock, and the counter fields are atomic.
 */
package com.altedex.app;

import android.net.Uri;
import android.os.SystemClock;

import androidx.media3.common.C;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

final class AppAuthorizedMediaCache {
    /**
     * Process-wide instance that uses the monotonic elapsed-realtime clock and one daemon thread,
     * so queued disk cleanups run one at a time in submission order and never keep the process
     * alive.
     */
    static final AppAuthorizedMediaCache SHARED = new AppAuthorizedMediaCache(() -> SystemClock.elapsedRealtime(),
            Executors.newSingleThreadExecutor(task -> {
                Thread thread = new Thread(task, "altedex-media-prefix");
                thread.setDaemon(true);
                return thread;
            }));
    /**
     * MAX_ENTRIES and MAX_BYTES bound the memory cache to 8 entries and 4 MiB in total, and
     * PREFIX_BYTES caps each entry at 512 KiB, so eight full prefixes exactly fill the byte
     * budget.
     */
    static final int MAX_ENTRIES = 8;
    static final int MAX_BYTES = 4 * 1024 * 1024;
    static final int PREFIX_BYTES = 512 * 1024;
    /**
     * Each write batch buffers at most one aligned 65,536-byte block, and at most four batches may
     * be open at once.
     */
    static final int PLAYED_WRITE_BATCH_BYTES = 65_536;
    static final int MAX_PLAYED_WRITE_BATCHES = 4;

    private final Object lock = new Object();
    private final Clock clock;
    private final Executor worker;
    /**
     * Access-ordered map: every get or put moves the key to the end, so the first key in iteration
     * is the least recently used one, and put evicts from there.
     */
    private final LinkedHashMap<String, Entry> entries = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Counts the open PrefixSource instances per epoch-qualified key; open increments it and close
     * decrements it.
     */
    private final HashMap<String, Integer> foreground = new HashMap<>();
    private String owner = "";
    private String market = "";
    private boolean contextObserved;
    private boolean diskCleanupQueued;
    /**
     * Advanced by every reset; a lease carries the epoch it was issued in and is invalid once the
     * epoch differs.
     */
    private long epoch;
    /**
     * Advanced only when the owner id changes, not on a market-only change, so writePlayed can
     * tell an owner switch apart from other invalidations.
     */
    private long ownerRevision;
    /**
     * Running sum of the prefix lengths in entries, kept in step by put and removeLocked.
     */
    private int bytes;
    /**
     * Volatile so hasDiskCache can read it without taking the lock; every other access happens
     * under the lock.
     */
    private volatile AppPlayedMediaDiskCache disk;
    private final HashSet<PlayedWriteBatch> playedWriteBatches = new HashSet<>();
    private final AtomicLong cacheHitBytes = new AtomicLong();
    private final AtomicLong cacheMiss = new AtomicLong();
    private final AtomicLong preloadBytes = new AtomicLong();
    private final AtomicLong diskHitBytes = new AtomicLong();
    private final AtomicLong diskMiss = new AtomicLong();
    private final AtomicLong diskIoFailure = new AtomicLong();
    /**
     * Batch statistics, guarded by lock and reported in BATCH_* index order by
     * playedWriteBatchCounters.
     */
    private long batchAppends;
    private long batchBytes;
    private long batchFlushCalls;
    private long batchDiscardedBytes;
    private long batchSlotMisses;
    private int batchPeak;
    private long batchCloseFailures;
    /**
     * Indices into the array returned by playedWriteBatchCounters.
     */
    static final int BATCH_APPENDS = 0;
    static final int BATCH_BYTES = 1;
    static final int BATCH_FLUSH_CALLS = 2;
    static final int BATCH_DISCARDED_BYTES = 3;
    static final int BATCH_SLOT_MISSES = 4;
    static final int BATCH_ACTIVE = 5;
    static final int BATCH_PEAK = 6;
    static final int BATCH_CLOSE_FAILURES = 7;

    AppAuthorizedMediaCache(Clock clock, Executor worker) {
        this.clock = clock;
        this.worker = worker;
    }

    /**
     * Normalizes both values the same way lease does (null becomes "", trimmed, market upper-cased
     * with Locale.ROOT), so " us" and "US" are one market; an owner longer than 2048 characters
     * clears both, and an empty owner then makes lease refuse every request.
     */
    void updateContext(String ownerId, String marketCode) {
        String safeOwner = ownerId == null ? "" : ownerId.trim();
        String safeMarket = marketCode == null ? "" : marketCode.trim().toUpperCase(Locale.ROOT);
        if (safeOwner.length() > 2048) {
            safeOwner = "";
            safeMarket = "";
        }
        synchronized (lock) {
            // The very first call queues a disk cleanup even when the context is unchanged, so the
            // store is pruned to the current owner as soon as that owner is known.
            boolean firstUpdate = !contextObserved;
            contextObserved = true;
            if (owner.equals(safeOwner) && market.equals(safeMarket)) {
                if (firstUpdate) {
                    queueOwnerCleanupLocked();
                }
                return;
            }
            // A market-only change still resets memory but keeps ownerRevision, so disk data
            // written under the same owner is not discarded by writePlayed.
            if (!owner.equals(safeOwner)) {
                ownerRevision++;
            }
            owner = safeOwner;
            market = safeMarket;
            resetLocked();
            queueOwnerCleanupLocked();
        }
    }

    void clear() {
        synchronized (lock) {
            resetLocked();
        }
    }

    /**
     * Advancing the epoch first invalidates every Lease and ReadablePrefix issued so far; open
     * batches are closed and their unflushed bytes are counted as discarded.
     */
    private void resetLocked() {
        epoch++;
        discardAllPlayedWriteBatchesLocked();
        entries.clear();
        foreground.clear();
        bytes = 0;
    }

    /**
     * Returns null when any argument is null, no owner is set, the normalized owner or market
     * differs from the current one, or expiresAt has already passed. The key is the hex SHA-256 of
     * owner, market and URL joined by newlines, so the same URL under two owners never shares an
     * entry. The lease has no content identity until bindContent adds one.
     */
    Lease lease(String url, String expectedOwner, String expectedMarket, long expiresAt) {
        if (url == null || expectedOwner == null || expectedMarket == null) {
            return null;
        }
        synchronized (lock) {
            if (owner.isEmpty() || !owner.equals(expectedOwner.trim())
                    || !market.equals(expectedMarket.trim().toUpperCase(Locale.ROOT)) || expiresAt <= clock.now()) {
                return null;
            }
            return new Lease(sha256(owner + "\n" + market + "\n" + url), url, expiresAt, epoch,
                    AppMediaContentIdentity.hash(owner), null, ownerRevision);
        }
    }

    /**
     * Attaching a different store, or null, closes every open batch, because each batch is tied to
     * the store it was created with; cleanup is queued only once a context has been seen.
     */
    void attachDiskCache(AppPlayedMediaDiskCache store) {
        synchronized (lock) {
            if (disk != store) {
                discardAllPlayedWriteBatchesLocked();
            }
            disk = store;
            if (contextObserved) {
                queueOwnerCleanupLocked();
            }
        }
    }

    boolean hasDiskCache() {
        return disk != null;
    }

    /**
     * An invalid lease comes back unchanged. Otherwise the result is a new Lease object with the
     * same key, epoch and revision, and content is kept only when its source equals the lease URL
     * and its ownerHash matches, else null, which turns off disk reads and writes for that lease.
     * Identity checks elsewhere therefore need the provider to hand out this new object.
     */
    Lease bindContent(Lease lease, AppMediaContentIdentity content) {
        synchronized (lock) {
            if (!validLocked(lease)) {
                return lease;
            }
            AppMediaContentIdentity safeContent = content == null || !lease.url.equals(content.source)
                    || !lease.ownerHash.equals(content.ownerHash) ? null : content;
            return new Lease(lease.key, lease.url, lease.expiresAt, lease.epoch, lease.ownerHash, safeContent,
                    lease.ownerRevision);
        }
    }

    /**
     * Requires the lease to be valid (same epoch, not expired) and to be the very object the
     * provider currently returns; an equal but different Lease fails.
     */
    void checkCurrentLease(Lease expected, LeaseProvider provider) throws IOException {
        synchronized (lock) {
            Lease current = provider.current();
            if (!validLocked(expected) || current != expected) {
                throw new IOException("Current media authorization expired.");
            }
        }
    }

    /**
     * The lease is checked both before and after the disk read, so a context change during the
     * read throws even if the buffer was already filled. Disk failures are counted and treated as
     * a zero-byte miss.
     */
    int readPlayed(Lease expected, LeaseProvider provider, long position, byte[] buffer, int offset, int length)
            throws IOException {
        synchronized (lock) {
            checkCurrentLease(expected, provider);
            int read = 0;
            try {
                if (disk != null && expected.content != null) {
                    read = disk.read(expected.content, position, buffer, offset, length);
                }
            } catch (IOException | RuntimeException ignored) {
                diskIoFailure.incrementAndGet();
            }
            checkCurrentLease(expected, provider);
            if (read > 0) {
                diskHitBytes.addAndGet(read);
            } else {
                diskMiss.incrementAndGet();
            }
            return read;
        }
    }

    /**
     * Returns fallback unchanged when there is no store, the lease has no content, or the store
     * throws.
     */
    long nextPlayedPosition(Lease expected, LeaseProvider provider, long position, long fallback)
            throws IOException {
        synchronized (lock) {
            checkCurrentLease(expected, provider);
            try {
                if (disk != null && expected.content != null) {
                    fallback = disk.nextCachedPosition(expected.content, position, fallback);
                }
            } catch (IOException | RuntimeException ignored) {
                diskIoFailure.incrementAndGet();
            }
            checkCurrentLease(expected, provider);
            return fallback;
        }
    }

    long[] playedCounters() {
        return new long[] { diskHitBytes.get(), diskMiss.get(), diskIoFailure.get() };
    }

    /**
     * Disk write errors are counted, not thrown. Afterwards, if the lease is no longer current,
     * the written content is discarded only when the owner changed after the lease was issued, and
     * then checkCurrentLease throws; after an expiry or a market-only change the data stays.
     */
    void writePlayed(Lease expected, LeaseProvider provider, long position, byte[] source, int offset, int length)
            throws IOException {
        synchronized (lock) {
            checkCurrentLease(expected, provider);
            try {
                if (disk != null && expected.content != null) {
                    disk.write(expected.content, position, source, offset, length);
                }
            } catch (IOException | RuntimeException ignored) {
                diskIoFailure.incrementAndGet();
            }
            if (provider.current() != expected || !validLocked(expected)) {
                // Data written for a previous owner must not stay on disk.
                if (expected.ownerRevision != ownerRevision) {
                    try {
                        if (disk != null && expected.content != null) {
                            disk.discard(expected.content);
                        }
                    } catch (IOException | RuntimeException ignored) {
                    }
                }
                checkCurrentLease(expected, provider);
            }
        }
    }

    /**
     * First closes any batch whose lease is invalid or superseded, or whose store was replaced,
     * which frees slots. It returns null when there is no store, the lease has no content, or all
     * four slots are taken, and only the last case counts as a slot miss.
     */
    PlayedWriteBatch beginPlayedWriteBatch(Lease expected, LeaseProvider provider) throws IOException {
        synchronized (lock) {
            checkCurrentLease(expected, provider);
            for (PlayedWriteBatch stale : new ArrayList<>(playedWriteBatches)) {
                if (!validLocked(stale.lease) || stale.live.current() != stale.lease || stale.store != disk) {
                    discardPlayedWriteBatchLocked(stale);
                }
            }
            if (disk == null || expected.content == null) {
                return null;
            }
            if (playedWriteBatches.size() >= MAX_PLAYED_WRITE_BATCHES) {
                batchSlotMisses++;
                return null;
            }
            PlayedWriteBatch batch = new PlayedWriteBatch(this, expected, provider, disk);
            playedWriteBatches.add(batch);
            batchPeak = Math.max(batchPeak, playedWriteBatches.size());
            return batch;
        }
    }

    /**
     * Throws for null or for a batch owned by another cache, and throws when the batch lease is no
     * longer current; it closes the batch and returns false when the batch is already closed, no
     * longer registered, or its store was replaced.
     */
    private boolean currentPlayedWriteBatchLocked(PlayedWriteBatch batch) throws IOException {
        if (batch == null || batch.cache != this) {
            throw new IOException("Foreign played writer.");
        }
        checkCurrentLease(batch.lease, batch.live);
        if (batch.closed || !playedWriteBatches.contains(batch) || batch.store != disk) {
            discardPlayedWriteBatchLocked(batch);
            return false;
        }
        return true;
    }

    /**
     * Writes the buffered span through writePlayed, and clears length in finally so a failed write
     * is never retried. While the flushing flag is set, a discard closes the batch but leaves it
     * in the set, and finally removes it. The batch is checked again after the write.
     */
    private boolean flushPlayedWriteBatchLocked(PlayedWriteBatch batch) throws IOException {
        if (!currentPlayedWriteBatchLocked(batch)) {
            return false;
        }
        if (batch.length == 0) {
            return true;
        }
        int length = batch.length;
        long start = batch.at;
        batch.flushing = true;
        try {
            batchFlushCalls++;
            writePlayed(batch.lease, batch.live, start, batch.bytes, 0, length);
        } finally {
            batch.length = 0;
            batch.flushing = false;
            if (batch.closed) {
                playedWriteBatches.remove(batch);
            }
        }
        return currentPlayedWriteBatchLocked(batch);
    }

    /**
     * Batches exist only for leases with content, so totalBytes is available; the span must lie
     * inside the content, fit in source, and be 1 to 65,536 bytes long, so it touches at most two
     * aligned blocks.
     */
    boolean appendPlayedWriteBatch(PlayedWriteBatch batch, long position, byte[] source, int offset, int length)
            throws IOException {
        synchronized (lock) {
            if (!currentPlayedWriteBatchLocked(batch)) {
                return false;
            }
            if (position < 0 || length <= 0 || offset < 0 || offset > source.length - length
                    || position >= batch.lease.content.totalBytes || length > batch.lease.content.totalBytes - position
                    || length > PLAYED_WRITE_BATCH_BYTES) {
                throw new IOException("Invalid demand cache span.");
            }
            batchAppends++;
            batchBytes += length;
            int copied = 0;
            while (copied < length) {
                long absolute = position + copied;
                if (batch.length > 0) {
                    // The buffer grows only when the next byte directly follows the buffered end
                    // and falls in the same 64 KiB-aligned block as the buffer start; otherwise
                    // the buffer is flushed and a new one starts.
                    boolean contiguous = absolute == batch.at + batch.length
                            && absolute / PLAYED_WRITE_BATCH_BYTES == batch.at / PLAYED_WRITE_BATCH_BYTES;
                    if (!contiguous && !flushPlayedWriteBatchLocked(batch)) {
                        return false;
                    }
                }
                if (batch.length == 0) {
                    batch.at = absolute;
                }
                // Room left before the next 64 KiB boundary. Example: an append of 10,000 bytes at
                // 60,000 copies 5,536 bytes up to 65,536 and flushes there, then 4,464 bytes start
                // a new buffer at 65,536.
                int room = PLAYED_WRITE_BATCH_BYTES - (int) (absolute % PLAYED_WRITE_BATCH_BYTES);
                int count = Math.min(length - copied, room);
                System.arraycopy(source, offset + copied, batch.bytes, batch.length, count);
                batch.length += count;
                copied += count;
                // Checked again after each copy, so a lease that expires or is replaced partway
                // through an append throws instead of buffering more.
                checkCurrentLease(batch.lease, batch.live);
                // Flushes as soon as the buffer reaches a block boundary, so each disk write
                // covers at most one aligned 64 KiB block.
                if ((batch.at + batch.length) % PLAYED_WRITE_BATCH_BYTES == 0
                        && !flushPlayedWriteBatchLocked(batch)) {
                    return false;
                }
            }
            return currentPlayedWriteBatchLocked(batch);
        }
    }

    /**
     * Flushes what remains and then always closes the batch, even when the flush throws; the error
     * still reaches the caller. A null batch throws from the flush, and nothing is discarded.
     */
    void finishPlayedWriteBatch(PlayedWriteBatch batch) throws IOException {
        synchronized (lock) {
            try {
                flushPlayedWriteBatchLocked(batch);
            } finally {
                if (batch != null && batch.cache == this) {
                    discardPlayedWriteBatchLocked(batch);
                }
            }
        }
    }

    /**
     * Never throws: it flushes only when the batch is open, registered, on the current store, from
     * the current owner revision, and its lease is valid and current. Any failure is counted in
     * batchCloseFailures, and the batch is always closed afterwards.
     */
    void finishPlayedWriteBatchOnClose(PlayedWriteBatch batch) {
        synchronized (lock) {
            if (batch == null || batch.cache != this) {
                return;
            }
            try {
                if (!batch.closed && playedWriteBatches.contains(batch) && batch.store == disk
                        && batch.lease.ownerRevision == ownerRevision && validLocked(batch.lease)
                        && batch.live.current() == batch.lease) {
                    flushPlayedWriteBatchLocked(batch);
                }
            } catch (IOException | RuntimeException ignored) {
                batchCloseFailures++;
            } finally {
                discardPlayedWriteBatchLocked(batch);
            }
        }
    }

    void discardPlayedWriteBatch(PlayedWriteBatch batch) {
        synchronized (lock) {
            if (batch != null && batch.cache == this) {
                discardPlayedWriteBatchLocked(batch);
            }
        }
    }

    /**
     * Idempotent once closed; unflushed bytes count as discarded and the buffer is released.
     * During a flush, removal from the set is left to the flush's finally block.
     */
    private void discardPlayedWriteBatchLocked(PlayedWriteBatch batch) {
        if (batch.closed) {
            return;
        }
        batchDiscardedBytes += batch.length;
        batch.length = 0;
        batch.bytes = null;
        batch.closed = true;
        if (!batch.flushing) {
            playedWriteBatches.remove(batch);
        }
    }

    /**
     * Iterates over a copy because each discard removes the batch from the set.
     */
    private void discardAllPlayedWriteBatchesLocked() {
        for (PlayedWriteBatch batch : new ArrayList<>(playedWriteBatches)) {
            discardPlayedWriteBatchLocked(batch);
        }
    }

    long[] playedWriteBatchCounters() {
        synchronized (lock) {
            return new long[] { batchAppends, batchBytes, batchFlushCalls, batchDiscardedBytes, batchSlotMisses,
                    playedWriteBatches.size(), batchPeak, batchCloseFailures };
        }
    }

    /**
     * Checks only the epoch, not expiry, so an open source keeps reading after its lease expires
     * but fails after a context reset.
     */
    private boolean sameContext(Lease lease) {
        synchronized (lock) {
            return lease != null && lease.epoch == epoch;
        }
    }

    /**
     * Expired entries are removed lazily when they are looked up, and a hit refreshes the entry's
     * recency in the access-ordered map.
     */
    private Entry get(Lease lease) {
        synchronized (lock) {
            if (!validLocked(lease)) {
                return null;
            }
            Entry entry = entries.get(lease.key);
            if (entry != null && entry.expiresAt <= clock.now()) {
                removeLocked(lease.key);
                return null;
            }
            return entry;
        }
    }

    private boolean validLocked(Lease lease) {
        return lease != null && lease.epoch == epoch && lease.expiresAt > clock.now();
    }

    /**
     * At most one cleanup is pending at a time. The task reads owner when it runs, so later owner
     * changes made before it starts are covered by the same pass. An empty owner is passed as "".
     * If the executor rejects the task, the flag is cleared so the next call tries again.
     */
    private void queueOwnerCleanupLocked() {
        if (disk == null || diskCleanupQueued) {
            return;
        }
        diskCleanupQueued = true;
        try {
            worker.execute(() -> {
                synchronized (lock) {
                    try {
                        if (disk != null) {
                            disk.retainOwner(owner.isEmpty() ? "" : AppMediaContentIdentity.hash(owner));
                        }
                    } catch (IOException | RuntimeException ignored) {
                    } finally {
                        diskCleanupQueued = false;
                    }
                }
            });
        } catch (RuntimeException ignored) {
            diskCleanupQueued = false;
        }
    }

    /**
     * Granted only when the lease is the provider's current one, the URL matches exactly, and the
     * cached entry holds a complete moov box; the returned handle checks all of this again on
     * every access.
     */
    ReadablePrefix readablePrefix(Lease lease, String exactUrl, LeaseProvider provider) {
        synchronized (lock) {
            if (exactUrl == null || lease == null || provider == null || provider.current() != lease
                    || !lease.url.equals(exactUrl)) {
                return null;
            }
            Entry entry = get(lease);
            if (entry == null || !entry.metadataComplete) {
                return null;
            }
            return new ReadablePrefix(this, lease, exactUrl, provider);
        }
    }

    /**
     * Walks the top-level MP4 boxes: a 4-byte big-endian size, then a 4-byte type. A size of 1
     * means a 64-bit size follows, accepted only when its high word is zero. It fails on a size
     * below the header length, a box reaching past the 512 KiB limit from its offset, or a
     * non-moov box not fully present. Example: a 32-byte ftyp followed by a 1000-byte moov gives
     * true once size is at least 1032. A size of 0 fails as too small.
     */
    private static boolean completeMp4Metadata(byte[] data, int size) {
        int offset = 0;
        while (offset <= size - 8) {
            long declared = unsigned32(data, offset);
            int headerSize = 8;
            if (declared == 1) {
                if (offset > size - 16) {
                    return false;
                }
                long high = unsigned32(data, offset + 8);
                declared = unsigned32(data, offset + 12);
                if (high != 0) {
                    return false;
                }
                headerSize = 16;
            }
            if (declared < headerSize || declared > PREFIX_BYTES - offset) {
                return false;
            }
            boolean moov = data[offset + 4] == 'm' && data[offset + 5] == 'o'
                    && data[offset + 6] == 'o' && data[offset + 7] == 'v';
            if (moov) {
                return offset + declared <= size;
            }
            if (offset + declared > size) {
                return false;
            }
            offset += (int) declared;
        }
        return false;
    }

    /**
     * Reads four bytes as a big-endian unsigned value, always non-negative.
     */
    private static long unsigned32(byte[] data, int offset) {
        return ((long) (data[offset] & 0xff) << 24) | ((long) (data[offset + 1] & 0xff) << 16)
                | ((data[offset + 2] & 0xff) << 8L) | (data[offset + 3] & 0xff);
    }

    /**
     * Ignores empty or oversized values and invalid leases, and never replaces an entry with a
     * shorter prefix, so a second commit of a longer capture wins. The new entry is the most
     * recent one and is at most 512 KiB, so the eviction loop stops before it reaches that entry.
     */
    private void put(Lease lease, byte[] value, long totalLength) {
        if (value.length == 0 || value.length > PREFIX_BYTES) {
            return;
        }
        synchronized (lock) {
            if (!validLocked(lease)) {
                return;
            }
            Entry existing = entries.get(lease.key);
            if (existing != null && existing.bytes.length > value.length) {
                return;
            }
            removeLocked(lease.key);
            entries.put(lease.key, new Entry(value, totalLength, lease.expiresAt));
            bytes += value.length;
            while (entries.size() > MAX_ENTRIES || bytes > MAX_BYTES) {
                removeLocked(entries.keySet().iterator().next());
            }
        }
    }

    private void removeLocked(String key) {
        Entry removed = entries.remove(key);
        if (removed != null) {
            bytes -= removed.bytes.length;
        }
    }

    /**
     * Keys do not include the epoch, so a lease from an earlier epoch is ignored rather than
     * allowed to remove a current entry with the same key.
     */
    private void evict(Lease lease) {
        if (lease == null) {
            return;
        }
        synchronized (lock) {
            if (lease.epoch == epoch) {
                removeLocked(lease.key);
            }
        }
    }

    /**
     * Includes the epoch so counts registered before a reset never merge with the same key after
     * it.
     */
    private String foregroundKey(Lease lease) {
        return lease.epoch + ":" + lease.key;
    }

    /**
     * Each created source stacks a fresh PrefixSource over a fresh upstream source, and all layers
     * share the same provider.
     */
    DataSource.Factory factory(DataSource.Factory upstream, LeaseProvider provider) {
        return () -> new AppPlayedMediaSource(this,
                new PrefixSource(upstream.createDataSource(), provider), provider);
    }

    String numericStats() {
        synchronized (lock) {
            return "cacheHitBytes=" + cacheHitBytes.get() + " cacheMiss=" + cacheMiss.get()
                    + " preloadBytes=" + preloadBytes.get() + " cacheEntries=" + entries.size()
                    + " cacheBytes=" + bytes + " diskHitBytes=" + diskHitBytes.get()
                    + " diskMiss=" + diskMiss.get() + " diskIoFailure=" + diskIoFailure.get();
        }
    }

    /**
     * Returns 64 lowercase hex characters; any digest failure becomes an IllegalStateException.
     */
    private static String sha256(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder(64);
            for (byte item : digest) {
                builder.append(String.format(Locale.ROOT, "%02x", item & 0xff));
            }
            return builder.toString();
        } catch (Exception error) {
            throw new IllegalStateException("Media key unavailable.");
        }
    }

    interface Clock {
        long now();
    }

    interface LeaseProvider {
        Lease current();
    }

    /**
     * Immutable; checkCurrentLease compares leases by object identity. The shorter constructors
     * default ownerHash to "", content to null and ownerRevision to 0.
     */
    static final class Lease {
        final String key;
        final String url;
        final long expiresAt;
        final long epoch;
        final String ownerHash;
        final AppMediaContentIdentity content;
        final long ownerRevision;

        Lease(String key, String url, long expiresAt, long epoch) {
            this(key, url, expiresAt, epoch, "", null);
        }

        Lease(String key, String url, long expiresAt, long epoch, String ownerHash,
                AppMediaContentIdentity content) {
            this(key, url, expiresAt, epoch, ownerHash, content, 0);
        }

        Lease(String key, String url, long expiresAt, long epoch, String ownerHash,
                AppMediaContentIdentity content, long ownerRevision) {
            this.key = key;
            this.url = url;
            this.expiresAt = expiresAt;
            this.epoch = epoch;
            this.ownerHash = ownerHash;
            this.content = content;
            this.ownerRevision = ownerRevision;
        }
    }

    /**
     * Mutable state is guarded by the cache lock; at is the absolute media position of bytes[0]
     * and length is the number of bytes buffered. Once closed is set it stays set, and bytes
     * becomes null.
     */
    static final class PlayedWriteBatch {
        final AppAuthorizedMediaCache cache;
        final Lease lease;
        final LeaseProvider live;
        final AppPlayedMediaDiskCache store;
        byte[] bytes = new byte[PLAYED_WRITE_BATCH_BYTES];
        long at;
        int length;
        boolean closed;
        boolean flushing;

        PlayedWriteBatch(AppAuthorizedMediaCache cache, Lease lease, LeaseProvider live,
                AppPlayedMediaDiskCache store) {
            this.cache = cache;
            this.lease = lease;
            this.live = live;
            this.store = store;
        }
    }

    /**
     * metadataComplete is computed once, from the whole prefix, when the entry is created.
     */
    private static final class Entry {
        final byte[] bytes;
        final long totalLength;
        final long expiresAt;
        final boolean metadataComplete;

        Entry(byte[] bytes, long totalLength, long expiresAt) {
            this.bytes = bytes;
            this.totalLength = totalLength;
            this.expiresAt = expiresAt;
            metadataComplete = completeMp4Metadata(bytes, bytes.length);
        }
    }

    /**
     * A handle onto one cached prefix that revalidates lease, provider and URL on every call and
     * throws IOException once its scope is gone. If the entry itself was evicted or expired,
     * totalLength gives -1, length gives 0 and readAt gives 0.
     */
    static final class ReadablePrefix {
        private final AppAuthorizedMediaCache cache;
        private final Lease lease;
        private final String exactUrl;
        private final LeaseProvider live;
        
        private ReadablePrefix(AppAuthorizedMediaCache cache, Lease lease, String exactUrl,
                LeaseProvider live) {
            this.cache = cache;
            this.lease = lease;
            this.exactUrl = exactUrl;
            this.live = live;
        }
        
        boolean validFor(String cleanUrl) {
            synchronized (cache.lock) {
                return live.current() == lease && exactUrl.equals(cleanUrl)
                        && lease.url.equals(cleanUrl) && cache.validLocked(lease);
            }
        }
        
        private Entry checked() throws IOException {
            if (!validFor(exactUrl)) {
                throw new IOException("Media prefix scope expired.");
            }
            return cache.get(lease);
        }
        
        long totalLength() throws IOException {
            synchronized (cache.lock) {
                Entry entry = checked();
                return entry == null ? -1 : entry.totalLength;
            }
        }
        
        int length() throws IOException {
            synchronized (cache.lock) {
                Entry entry = checked();
                return entry == null ? 0 : entry.bytes.length;
            }
        }
        
        /**
         * Copies up to length bytes, capped at the end of the prefix; a position at or past that
         * end yields 0, and the bytes copied count as cache hits.
         */
        int readAt(long position, byte[] buffer, int offset, int length) throws IOException {
            synchronized (cache.lock) {
                Entry entry = checked();
                if (entry == null || position >= entry.bytes.length) {
                    return 0;
                }
                int count = (int) Math.min(length, entry.bytes.length - position);
                System.arraycopy(entry.bytes, (int) position, buffer, offset, count);
                cache.cacheHitBytes.addAndGet(count);
                return count;
            }
        }
    }

    /**
     * Preallocated to the prefix limit, and gives the moov check direct access to the internal
     * buffer without a copy; synchronized to match the stream's own synchronized writes.
     */
    private static final class PrefixCapture extends ByteArrayOutputStream {
        PrefixCapture() {
            super(PREFIX_BYTES);
        }

        synchronized boolean completeMoov() {
            return completeMp4Metadata(buf, count);
        }
    }

    /**
     * Serves a request from the cached prefix while the position stays inside it, then opens
     * upstream at the current position. When it reads from position 0 with no entry, it copies up
     * to 512 KiB into a capture and commits it when the moov box completes, when the prefix fills,
     * at end of input, and on close. Only one open at a time is allowed; close resets all per-open
     * state so the instance can be reused.
     */
    private final class PrefixSource implements DataSource {
        private final DataSource upstream;
        private final LeaseProvider provider;
        private Lease lease;
        private DataSpec spec;
        private PrefixCapture capture;
        private Entry cached;
        private long totalLength = C.LENGTH_UNSET;
        private long position;
        private long remaining;
        private boolean upstreamOpen;
        private boolean failed;
        private boolean registered;
        private boolean metadataPublished;

        PrefixSource(DataSource upstream, LeaseProvider provider) {
            this.upstream = upstream;
            this.provider = provider;
        }

        @Override
        public void addTransferListener(TransferListener transferListener) {
            upstream.addTransferListener(transferListener);
        }

        @Override
        public long open(DataSpec dataSpec) throws IOException {
            if (spec != null) {
                throw new IOException("Previous media source is still open.");
            }
            spec = dataSpec;
            position = dataSpec.position;
            remaining = dataSpec.length;
            Lease candidate = provider.current();
            if (candidate != null && candidate.url.equals(dataSpec.uri.toString())
                    && dataSpec.httpMethod == DataSpec.HTTP_METHOD_GET
                    && dataSpec.httpBody == null) {
                synchronized (lock) {
                    if (validLocked(candidate)) {
                        lease = candidate;
                        String key = foregroundKey(candidate);
                        foreground.put(key, foreground.getOrDefault(key, 0) + 1);
                        registered = true;
                    }
                }
            }
            // With a null lease, get returns null because validLocked rejects it.
            cached = get(lease);
            // A request starting inside the prefix is served from memory, and upstream opens only
            // later. remaining comes from the stored total, e.g. total 2,000,000 at position
            // 100,000 gives 1,900,000.
            if (cached != null && position < cached.bytes.length) {
                totalLength = cached.totalLength;
                if (remaining == C.LENGTH_UNSET && totalLength != C.LENGTH_UNSET) {
                    remaining = Math.max(0, totalLength - position);
                }
                return remaining;
            }
            cached = null;
            cacheMiss.incrementAndGet();
            return openUpstream();
        }

        /**
         * Opens upstream at the current position by offsetting from the spec start, so after
         * 300,000 cached bytes from position 0 upstream starts at 300,000. Capture starts only at
         * position 0 with a lease and no entry, and the total length is kept only for an unbounded
         * request. Any failure marks the source failed, which blocks commits, and evicts the
         * entry.
         */
        private long openUpstream() throws IOException {
            try {
                long upstreamLength = upstream.open(spec.subrange(position - spec.position));
                upstreamOpen = true;
                if (remaining == C.LENGTH_UNSET) {
                    remaining = upstreamLength;
                }
                if (position == 0 && lease != null && get(lease) == null) {
                    totalLength = spec.length == C.LENGTH_UNSET ? upstreamLength : C.LENGTH_UNSET;
                    capture = new PrefixCapture();
                    metadataPublished = false;
                }
                return upstreamLength;
            } catch (IOException | RuntimeException error) {
                failed = true;
                evict(lease);
                throw error;
            }
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            if (length == 0) return 0;
            if (spec == null) throw new IOException("Media source is not open.");
            // A context reset between reads fails the source, which also stops any later commit.
            if (lease != null && !sameContext(lease)) {
                failed = true;
                throw new IOException("Media owner context changed.");
            }
            if (remaining == 0) return C.RESULT_END_OF_INPUT;
            if (cached != null) {
                // The entry is looked up again on each read; if it was evicted, has expired, or
                // belongs to an old epoch, or the position has passed the prefix, reading falls
                // through to upstream.
                if (get(lease) == null || position >= cached.bytes.length) {
                    cached = null;
                } else {
                    int count = (int) Math.min(length, cached.bytes.length - position);
                    if (remaining != C.LENGTH_UNSET) count = (int) Math.min(count, remaining);
                    System.arraycopy(cached.bytes, (int) position, buffer, offset, count);
                    position += count;
                    if (remaining != C.LENGTH_UNSET) remaining -= count;
                    cacheHitBytes.addAndGet(count);
                    return count;
                }
            }
            if (!upstreamOpen) {
                long opened = openUpstream();
                // After serving the prefix, the upstream length must equal the bytes still
                // expected; a mismatch is treated as a changed response, so the entry is evicted
                // and the read fails.
                if (remaining != C.LENGTH_UNSET && opened != C.LENGTH_UNSET && opened != remaining) {
                    failed = true;
                    evict(lease);
                    throw new IOException("Media response length changed after cached prefix.");
                }
            }
            try {
                int read = upstream.read(buffer, offset, length);
                if (read == C.RESULT_END_OF_INPUT) {
                    if (capture != null) {
                        // For an unbounded request, the position at end of input is the full
                        // length and becomes the stored total.
                        if (spec.length == C.LENGTH_UNSET) totalLength = position;
                        commit();
                    }
                    return read;
                }
                if (read > 0) {
                    // Only the first 512 KiB are captured, and min trims a read that crosses the
                    // limit. The first commit, at moov completion, lets readablePrefix see
                    // complete metadata early; a later commit when the capture fills replaces it
                    // with the longer copy.
                    if (capture != null && capture.size() < PREFIX_BYTES) {
                        capture.write(buffer, offset, Math.min(read, PREFIX_BYTES - capture.size()));
                        if (!metadataPublished && capture.completeMoov()) {
                            metadataPublished = true;
                            commit();
                        }
                        if (capture.size() == PREFIX_BYTES) commit();
                    }
                    position += read;
                    if (remaining != C.LENGTH_UNSET) remaining -= read;
                }
                return read;
            } catch (IOException | RuntimeException error) {
                failed = true;
                evict(lease);
                throw error;
            }
        }

        /**
         * Commits only while a capture is active and nothing has failed; put then drops empty
         * captures and captures shorter than the stored entry.
         */
        private void commit() {
            if (capture != null && !failed) {
                put(lease, capture.toByteArray(), totalLength);
            }
        }

        @Override
        public Uri getUri() {
            return spec == null ? null : spec.uri;
        }

        @Override
        public Map<String, List<String>> getResponseHeaders() {
            return upstreamOpen ? upstream.getResponseHeaders() : Collections.emptyMap();
        }

        /**
         * Commits whatever was captured and closes upstream; the finally block always unregisters
         * the source and resets every field, even when upstream close throws.
         */
        @Override
        public void close() throws IOException {
            try {
                if (!failed) commit();
                upstream.close();
            } finally {
                if (registered) {
                    synchronized (lock) {
                        String key = foregroundKey(lease);
                        int count = foreground.getOrDefault(key, 0);
                        if (count <= 1) foreground.remove(key);
                        else foreground.put(key, count - 1);
                    }
                }
                spec = null;
                capture = null;
                cached = null;
                lease = null;
                totalLength = C.LENGTH_UNSET;
                upstreamOpen = false;
                failed = false;
                registered = false;
                metadataPublished = false;
            }
        }
    }
}
