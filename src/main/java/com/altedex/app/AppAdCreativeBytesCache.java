/*
 * Keeps verified copies of ad creative bytes in an in-memory LRU map and in a directory of paired
 * .bin/.meta files, and loads each key through a single flight. A Grant is built only from a
 * current assignment and an S3-style presigned HTTPS URL; it carries the expected SHA-256 and
 * size, a lease deadline and the cache key. load checks the grant, then tries memory, then disk,
 * then the Fetcher, and verifies the bytes against the grant at each step. Concurrent loads of the
 * same key wait on the first caller's Flight instead of fetching again. The memory map, its byte
 * count and the flight table share one lock, while disk work is serialized on a separate lock.
 */
package com.altedex.app;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

final class AppAdCreativeBytesCache {
    /**
     * Upper size bounds per creative type, checked when a Grant is built; GIF_MAX_BYTES also
     * serves as the production RAM budget.
     */
    static final int GIF_MAX_BYTES = 8 * 1024 * 1024;
    static final int IMAGE_MAX_BYTES = 20 * 1024 * 1024;
    /**
     * Subtracted from both the stream lease and the signed URL expiry, so a grant lapses 5 seconds
     * before either would.
     */
    static final long LEASE_MARGIN_MS = 5000L;
    /**
     * 259200000 ms is 72 hours; entries older than this, counted from when they were first stored,
     * are dropped from memory and disk.
     */
    static final long RETENTION_MS = 259200000L;

    /**
     * Wall time is compared with the signed URL expiry and stored timestamps, while elapsed time
     * measures the lease deadline and trace durations.
     */
    interface Clock {
        long wallMillis();
        long elapsedMillis();
    }

    /**
     * Called first in each load, so a caller can reject the current thread before any work starts.
     */
    interface WorkerGuard { void check(); }

    /**
     * Budgets for both tiers: entries caps the count in memory and on disk alike, and flights caps
     * how many distinct keys may load at once, which the constructor limits to 1 or 2.
     */
    static final class Limits {
        final long ramBytes;
        final long diskBytes;
        final int entries;
        final int flights;

        Limits(long ramBytes, long diskBytes, int entries, int flights) {
            if (ramBytes < 0 || diskBytes < 0 || entries < 1
                    || flights < 1 || flights > 2) {
                throw new IllegalArgumentException("Invalid creative cache limits.");
            }
            this.ramBytes = ramBytes;
            this.diskBytes = diskBytes;
            this.entries = entries;
            this.flights = flights;
        }

        /**
         * 8 MiB of RAM, 32 MiB of disk, 8 entries and 2 concurrent flights; an image larger than 8
         * MiB is therefore kept only on disk.
         */
        static Limits production() {
            int diskRoot = 32 * 1024 * 1024;
            return new Limits(AppAdCreativeBytesCache.GIF_MAX_BYTES,
                    diskRoot, 8, 2);
        }

    }

    /**
     * Returns the body for the signed URL; an exception or a null result makes the load fail.
     */
    interface Fetcher { byte[] fetch(String signedUrl) throws Exception; }
    /**
     * Stage codes passed to the Observer, one for each path that produced the bytes and one for
     * joining another caller's load.
     */
    static final int RAM_HIT = 1;
    static final int DISK_HIT = 2;
    static final int NETWORK_VERIFIED = 3;
    static final int FLIGHT_JOIN = 4;

    interface Observer { void onStage(int stage, long bytes, long elapsedMillis); }

    /**
     * Description of the bytes one assignment may use, with a one-way invalidation flag so that
     * once it stops being current it stays that way.
     */
    static final class Grant {
        final String creativeType;
        final long sizeBytes;
        final String key;
        private final String signedUrl;
        final String sha256;
        private final Clock clock;
        private final BooleanSupplier assignmentCurrent;
        private final long deadlineElapsed;
        private final long signedExpiryWall;
        private final AtomicBoolean invalidated = new AtomicBoolean(false);

        private Grant(String assetId, String creativeType, String signedUrl,
                String sha256, long sizeBytes, Clock clock,
                BooleanSupplier assignmentCurrent, long leaseMillis,
                long signedExpiryWall) throws Exception {
            this.creativeType = creativeType;
            this.signedUrl = signedUrl;
            this.sha256 = sha256;
            this.sizeBytes = sizeBytes;
            this.clock = clock;
            this.assignmentCurrent = assignmentCurrent;
            // addExact turns an overflowing deadline into an exception, which fromFreshAssignment
            // converts to null.
            this.deadlineElapsed = Math.addExact(clock.elapsedMillis(), leaseMillis);
            this.signedExpiryWall = signedExpiryWall;
            // The key hashes asset id, type, hash and size together, so a changed expected hash or
            // size yields a different entry; the asset id arrives lowercased so case variants
            // share a key.
            this.key = digest(("ad-byte-v1\n" + assetId + "\n" + creativeType
                    + "\n" + sha256 + "\n" + sizeBytes)
                            .getBytes(StandardCharsets.UTF_8));
        }

        /**
         * Returns null instead of throwing for invalid input or any exception. Example: a 60 s
         * stream lease with the URL expiring 120 s from now gives min(60000, 120000) - 5000 =
         * 55000 ms; a URL expiring 4 s from now gives -1000 and no grant.
         */
        static Grant fromFreshAssignment(String assetId, String creativeType,
                String signedUrl, String sha256, long sizeBytes,
                long streamLeaseSeconds, Clock clock,
                BooleanSupplier assignmentCurrent) {
            try {
                // The asset id must be UUID-shaped and the hash lowercase hex, the same form
                // digest produces.
                if (clock == null || assignmentCurrent == null
                        || !assignmentCurrent.getAsBoolean()
                        || assetId == null || !assetId.matches(
                                "(?i)[0-9a-f]{8}-[0-9a-f]{4}-[1-8][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}")
                        || (!"image".equals(creativeType) && !"gif".equals(creativeType))
                        || sha256 == null || !sha256.matches("[a-f0-9]{64}")
                        || sizeBytes < 1) return null;
                if (sizeBytes > ("gif".equals(creativeType) ? GIF_MAX_BYTES : IMAGE_MAX_BYTES)) return null;
                if (streamLeaseSeconds < 1 || streamLeaseSeconds > 300) return null;
                long signedExpiryWall = signedExpiry(signedUrl);
                long signedUrlLeaseMillis = signedExpiryWall - clock.wallMillis();
                long ttl = Math.min(streamLeaseSeconds * 1000L, signedUrlLeaseMillis)
                        - LEASE_MARGIN_MS;
                // A zero or negative ttl means the URL or the lease ends within the 5 s margin.
                if (ttl <= 0 || ttl > 300000L) return null;
                return new Grant(assetId.toLowerCase(Locale.ROOT), creativeType,
                        signedUrl, sha256, sizeBytes, clock, assignmentCurrent,
                        ttl,
                        signedExpiryWall - LEASE_MARGIN_MS);
            } catch (Exception error) {
                return null;
            }
        }

        /**
         * A false check or an exception from the supplier or clock latches invalidated, so later
         * calls return false without consulting them again.
         */
        boolean isCurrent() {
            if (invalidated.get()) return false;
            try {
                boolean eligible = assignmentCurrent.getAsBoolean()
                        && clock.elapsedMillis() < deadlineElapsed
                        && clock.wallMillis() < signedExpiryWall;
                // Rechecking the flag catches another thread that invalidated the grant while this
                // one was evaluating.
                if (!eligible || invalidated.get()) {
                    invalidated.set(true); return false;
                }
                return true;
            } catch (RuntimeException error) {
                invalidated.set(true); return false;
            }
        }
        /**
         * The smaller of the time left on the lease and on the margin-adjusted URL expiry, or 0
         * once the grant is no longer current.
         */
        long remainingMillis() { return !isCurrent() ? 0 : Math.max(0, Math.min(deadlineElapsed - clock.elapsedMillis(), signedExpiryWall - clock.wallMillis())); }
        /**
         * Exact string comparison; the loader uses it to refuse a grant paired with a different
         * URL.
         */
        boolean matchesUrl(String candidateUrl) { return signedUrl.equals(candidateUrl); }

        /**
         * Accepts only HTTPS presigned URLs in AWS Signature V4 form and returns the instant they
         * stop being valid, X-Amz-Date plus X-Amz-Expires seconds; e.g. X-Amz-Expires=120 yields
         * the signing time plus 120000 ms.
         */
        private static long signedExpiry(String signedUrl) throws Exception {
            URL url = new URL(signedUrl);
            if (!"https".equalsIgnoreCase(url.getProtocol())
                    || url.getUserInfo() != null || url.getRef() != null
                    || url.getQuery() == null) {
                throw new IOException("Unsupported creative lease.");
            }
            Map<String,String> query = new HashMap<>();
            // Names are decoded and lowercased before the duplicate check, so two names differing
            // only in case count as duplicates and are rejected.
            for (String pair : url.getQuery().split("&")) {
                String[] part = pair.split("=", 2);
                String name = URLDecoder.decode(part[0], "UTF-8")
                        .toLowerCase(Locale.ROOT);
                String value = part.length > 1 ? URLDecoder.decode(part[1], "UTF-8") : "";
                if (query.put(name, value) != null) {
                    throw new IOException("Duplicate lease parameter.");
                }
            }
            if (!"AWS4-HMAC-SHA256".equals(query.get("x-amz-algorithm"))
                    || !query.getOrDefault("x-amz-signature", "").matches("[a-fA-F0-9]{64}")
                    || query.getOrDefault("x-amz-credential", "").isEmpty()
                    || query.getOrDefault("x-amz-signedheaders", "").isEmpty()) {
                throw new IOException("Unsupported creative lease.");
            }
            String amzDate = query.getOrDefault("x-amz-date", "");
            if (!amzDate.matches("[0-9]{8}T[0-9]{6}Z")) {
                throw new IOException("Invalid creative lease time.");
            }
            // A missing X-Amz-Expires defaults to 0 and fails the range check; a non-numeric value
            // throws NumberFormatException.
            long amzExpires = Long.parseLong(query.getOrDefault("x-amz-expires", "0"));
            if (amzExpires < 1 || amzExpires > 300) {
                throw new IOException("Invalid creative lease duration.");
            }
            // Strict UTC parsing; the ParsePosition check below rejects input with characters left
            // over.
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.ROOT); format.setLenient(false); format.setTimeZone(TimeZone.getTimeZone("UTC")); ParsePosition position = new ParsePosition(0);
            Date signedAt = format.parse(amzDate, position);
            if (signedAt == null || position.getIndex() != amzDate.length()) {
                throw new IOException("Invalid creative lease time.");
            }
            return Math.addExact(signedAt.getTime(), amzExpires * 1000L);
        }
    }

    /**
     * createdAt is the wall time the bytes were first stored and is carried over when a disk hit
     * is promoted, so retention is not reset.
     */
    private static final class Entry {
        final byte[] bytes;
        final long createdAt;
        Entry(byte[] bytes, long createdAt) { this.bytes = bytes; this.createdAt = createdAt; }
    }

    /**
     * Result slot for one load in progress; the leader writes it before releasing the latch, and
     * waiters read it only after await returns.
     */
    private static final class Flight {
        final CountDownLatch done = new CountDownLatch(1);
        byte[] bytes; Exception failure;
    }

    /**
     * First int of each .meta file; a file that lacks it is treated as invalid.
     */
    private static final int MAGIC = 0x41444231;
    private final File directory;
    private final Clock clock;
    private final WorkerGuard worker;
    private final Limits limits;
    private final Observer observer;
    private final Object lock = new Object();
    private final Object diskLock = new Object();
    /**
     * Access-ordered, so each get moves an entry to the end and the iterator's first key is the
     * least recently used one.
     */
    private final LinkedHashMap<String, Entry> memory = new LinkedHashMap<>(16, .75f, true);
    /**
     * Keys currently being loaded, each mapped to the Flight that later callers join.
     */
    private final Map<String, Flight> flights = new HashMap<>();
    /**
     * Sum of byte lengths held in memory, kept in step by putMemory and removeMemory under lock.
     */
    private long memoryBytes;

    AppAdCreativeBytesCache(File directory, Clock clock, WorkerGuard worker,
            Limits limits) { this(directory, clock, worker, limits, (s,b,ms) -> {}); }
    AppAdCreativeBytesCache(File directory, Clock clock, WorkerGuard worker,
            Limits limits, Observer observer) {
        this.directory = Objects.requireNonNull(directory);
        this.clock = Objects.requireNonNull(clock);
        this.worker = Objects.requireNonNull(worker);
        this.limits = Objects.requireNonNull(limits);
        this.observer = Objects.requireNonNull(observer);
    }

    /**
     * Returns a fresh copy of verified bytes, trying memory, disk and the fetcher in that order;
     * only the flight leader runs those steps. Any failure inside the leader reaches the leader
     * and all waiters as one generic IOException.
     */
    byte[] load(Grant grant, Fetcher fetcher) throws Exception {
        worker.check(); long started = clock.elapsedMillis();
        if (grant == null || !grant.isCurrent()) {
            throw new IOException("Creative assignment is no longer current.");
        }
        Flight flight; boolean leader;
        synchronized (lock) {
            flight = flights.get(grant.key);
            leader = flight == null;
            if (leader) {
                // With production limits, a third distinct key arriving while two loads run is
                // refused at once rather than queued.
                if (flights.size() >= limits.flights) {
                    throw new IOException("Creative cache is busy.");
                }
                flight = new Flight(); flights.put(grant.key, flight);
            }
        }
        if (!leader) {
            trace(FLIGHT_JOIN, 0, started);
            // Waiters give up after 40 seconds; the leader keeps running and still publishes its
            // result to any waiters left.
            if (!flight.done.await(40, TimeUnit.SECONDS)) {
                throw new IOException("Creative byte wait timed out.");
            }
        } else {
            try {
                byte[] bytes = readMemory(grant);
                if (bytes != null) trace(RAM_HIT, bytes.length, started);
                if (bytes == null) {
                    bytes = readDisk(grant);
                    if (bytes != null) trace(DISK_HIT, bytes.length, started);
                }
                if (bytes == null) {
                    bytes = Objects.requireNonNull(fetcher.fetch(grant.signedUrl));
                    verify(grant, bytes); trace(NETWORK_VERIFIED, bytes.length, started);
                    // One timestamp serves both tiers, so the memory and disk copies expire
                    // together.
                    long storedAt = clock.wallMillis();
                    putMemory(grant.key, bytes, storedAt);
                    // The fetched bytes are still returned when the disk write fails.
                    try { writeDisk(grant, bytes, storedAt); }
                    catch (IOException ignored) { /* Disk copy is best effort. */ }
                }
                flight.bytes = bytes;
            } catch (Exception error) {
                flight.failure = new IOException("Creative bytes could not be loaded or verified.");
            } finally {
                // The flight is removed before the latch opens, so a caller arriving afterwards
                // starts a new flight, which can then find the bytes in memory.
                synchronized (lock) { flights.remove(grant.key); }
                flight.done.countDown();
            }
        }
        // Waiters rethrow the same exception object the leader created.
        if (flight.failure != null) throw flight.failure;
        // Checked again because the wait may have outlasted the grant's lease.
        if (flight.bytes == null || !grant.isCurrent()) {
            throw new IOException("Creative assignment ended before bytes were ready.");
        }
        verify(grant, flight.bytes);
        // Each caller gets its own copy, so it cannot alter the array shared through the flight or
        // memory.
        return Arrays.copyOf(flight.bytes, flight.bytes.length);
    }

    /**
     * Drops the entry instead of returning it once it is past retention or no longer matches the
     * grant's size and hash.
     */
    private byte[] readMemory(Grant grant) throws Exception {
        Entry entry; synchronized (lock) { entry = memory.get(grant.key); }
        if (entry == null) return null;
        if (!retained(entry.createdAt)) {
            synchronized (lock) { removeMemory(grant.key); } return null;
        }
        try {
            verify(grant, entry.bytes); return entry.bytes;
        } catch (IOException mismatch) {
            synchronized (lock) { removeMemory(grant.key); } return null;
        }
    }

    /**
     * Stores a private copy and evicts least recently used entries until the entry count and the
     * byte budget both fit; a payload bigger than ramBytes is not stored. Example with 8 entries:
     * adding a ninth removes the one read longest ago.
     */
    private void putMemory(String key, byte[] bytes, long createdAt) {
        if (bytes.length > limits.ramBytes) return;
        synchronized (lock) {
            removeMemory(key);
            memory.put(key, new Entry(Arrays.copyOf(bytes, bytes.length), createdAt));
            memoryBytes += bytes.length;
            // The new entry sits at the end and alone fits both budgets, so eviction stops before
            // reaching it.
            while (memory.size() > limits.entries || memoryBytes > limits.ramBytes) {
                String eldest = memory.keySet().iterator().next(); removeMemory(eldest);
            }
        }
    }

    private void removeMemory(String key) {
        Entry removed = memory.remove(key);
        if (removed != null) memoryBytes -= removed.bytes.length;
    }

    /**
     * Accepts a disk copy only when its metadata matches the grant exactly and the bytes rehash
     * correctly; a mismatch or read error deletes both files and reports a miss.
     */
    private byte[] readDisk(Grant grant) throws Exception {
        synchronized (diskLock) {
            pruneDisk(); File bytesFile = cacheFile(grant.key, ".bin");
            File metaFile = cacheFile(grant.key, ".meta");
            try {
                long createdAt;
                try (DataInputStream input = new DataInputStream(new FileInputStream(metaFile))) {
                    if (input.readInt() != MAGIC) throw new IOException();
                    createdAt = input.readLong();
                    long expiry = input.readLong(); int size = input.readInt();
                    String sha = input.readUTF();
                    // The stored expiry must equal createdAt plus RETENTION_MS and no bytes may
                    // follow the hash, so a truncated or extended metadata file is rejected.
                    if (!retained(createdAt) || expiry != Math.addExact(createdAt, RETENTION_MS)
                            || size != grant.sizeBytes
                            || !sha.equals(grant.sha256) || input.read() != -1) {
                        throw new IOException();
                    }
                }
                // Checking the length first keeps the read at the expected size; readBoundedFile
                // still stops if the file grows while being read.
                if (bytesFile.length() != grant.sizeBytes) throw new IOException();
                byte[] bytes = readBoundedFile(bytesFile, (int) grant.sizeBytes);
                // Touching the modification time marks the entry as recently used for pruneDisk's
                // oldest-first eviction.
                verify(grant, bytes); bytesFile.setLastModified(clock.wallMillis());
                putMemory(grant.key, bytes, createdAt);
                return bytes;
            } catch (IOException error) {
                removeDisk(grant.key); return null;
            }
        }
    }

    /**
     * Writes both files under temporary names, then replaces the committed pair by rename; pruning
     * first makes room for one more entry of this size. Returns without writing when the payload
     * alone exceeds diskBytes.
     */
    private void writeDisk(Grant grant, byte[] bytes, long createdAt) throws IOException {
        if (bytes.length > limits.diskBytes) return;
        synchronized (diskLock) {
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("Creative cache directory unavailable.");
            }
            pruneDisk(bytes.length, 1);
            File binary = cacheFile(grant.key, ".bin"); File meta = cacheFile(grant.key, ".meta");
            File binaryTemp = cacheFile(grant.key, ".bin.tmp"); File metaTemp = cacheFile(grant.key, ".meta.tmp");
            // After a successful rename the temporary names no longer exist, so the deletions in
            // finally only clear leftovers from a failed write.
            try {
                try (FileOutputStream output = new FileOutputStream(binaryTemp)) { output.write(bytes); }
                try (DataOutputStream output = new DataOutputStream(new FileOutputStream(metaTemp))) {
                    output.writeInt(MAGIC); output.writeLong(createdAt);
                    output.writeLong(Math.addExact(createdAt, RETENTION_MS)); output.writeInt(bytes.length);
                    output.writeUTF(grant.sha256);
                }
                // If any delete or rename fails, the exception reaches load, which ignores it.
                if ((binary.exists() && !binary.delete()) || (meta.exists() && !meta.delete()) || !binaryTemp.renameTo(binary) || !metaTemp.renameTo(meta)) throw new IOException("Creative cache commit failed.");
                cacheFile(grant.key, ".bin").setLastModified(createdAt);
                // The second prune deletes .meta files whose .bin was evicted and rechecks the
                // limits with the new pair counted.
                pruneDisk();
            } finally { binaryTemp.delete(); metaTemp.delete(); }
        }
    }

    /**
     * Reads at most maxBytes, failing as soon as more arrive.
     */
    private static byte[] readBoundedFile(File file, int maxBytes) throws IOException {
        try (FileInputStream input = new FileInputStream(file);
                ByteArrayOutputStream output = new ByteArrayOutputStream(maxBytes)) {
            byte[] buffer = new byte[8192]; int read, total = 0;
            while ((read = input.read(buffer)) != -1) {
                total += read;
                if (total > maxBytes) throw new IOException("Creative cache payload changed.");
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    private void pruneDisk() { pruneDisk(0, 0); }
    /**
     * Deletes leftover temporaries, drops .bin files with unreadable or expired metadata or a size
     * outside 1 to IMAGE_MAX_BYTES, then evicts by oldest modification time until count plus
     * incomingEntries and bytes plus incomingBytes fit. Example: with 8 stored and one incoming,
     * the oldest is removed.
     */
    private void pruneDisk(long incomingBytes, int incomingEntries) { File[] files = directory.listFiles();
        if (files == null) return; ArrayList<File> retained = new ArrayList<>();
        long retainedBytes = 0;
        for (File file : files) {
            String name = file.getName();
            if (name.matches("^[a-f0-9]{64}\\.(bin|meta)\\.tmp$")) { file.delete(); continue; }
            if (name.matches("^[a-f0-9]{64}\\.bin$")) {
                String base = name.substring(0, 64); boolean goodMetadata = false;
                try (DataInputStream input = new DataInputStream(new FileInputStream(cacheFile(base, ".meta")))) {
                    goodMetadata = input.readInt() == MAGIC && retained(input.readLong());
                } catch (IOException error) { }
                if (!goodMetadata || file.length() < 1 || file.length() > IMAGE_MAX_BYTES) { removeDisk(base); continue; }
                retained.add(file); retainedBytes += file.length();
            }
        }
        retained.sort(Comparator.comparingLong(File::lastModified));
        while (!retained.isEmpty() && (retained.size() + incomingEntries > limits.entries
                || retainedBytes + incomingBytes > limits.diskBytes)) {
            File eldest = retained.remove(0); retainedBytes -= eldest.length();
            removeDisk(eldest.getName().substring(0, 64));
        }
        // Metadata with no matching .bin is deleted last, after evictions have run.
        for (File file : files) if (file.getName().matches("^[a-f0-9]{64}\\.meta$")
                    && !cacheFile(file.getName().substring(0, 64), ".bin").exists()) file.delete();
    }
    /**
     * An entry dated in the future or created 72 hours ago or more counts as expired, so moving
     * the wall clock backwards invalidates cached copies.
     */
    private boolean retained(long createdAt) { long now = clock.wallMillis(); return createdAt >= 0 && now >= createdAt && now - createdAt < AppAdCreativeBytesCache.RETENTION_MS; }
    private File cacheFile(String key, String suffix) { return new File(directory, key + suffix); }
    private void removeDisk(String key) { cacheFile(key, ".bin").delete(); cacheFile(key, ".meta").delete(); }
    /**
     * Compares against the grant's lowercase hex, the same form digest produces.
     */
    private static void verify(Grant grant, byte[] bytes) throws IOException { if (bytes.length != grant.sizeBytes || !digest(bytes).equals(grant.sha256)) throw new IOException("Creative byte identity mismatch."); }
    /**
     * Observer exceptions are swallowed so tracing cannot fail a load, and the elapsed time is
     * clamped at zero.
     */
    private void trace(int stage, long bytes, long started) { try { observer.onStage(stage, bytes, Math.max(0, clock.elapsedMillis() - started)); } catch (RuntimeException ignored) {} }
    /**
     * Returns SHA-256 as 64 lowercase hex characters.
     */
    static String digest(byte[] bytes) { try { byte[] hash = MessageDigest.getInstance("SHA-256").digest(bytes); StringBuilder out = new StringBuilder(64); for (byte b : hash) out.append(String.format(Locale.ROOT, "%02x", b & 255)); return out.toString(); } catch (Exception error) { throw new IllegalStateException("SHA-256 unavailable."); } }
}
