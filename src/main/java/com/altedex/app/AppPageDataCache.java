/*
 * Caches JSON page payloads by key in a bounded in-memory LRU map and in one AtomicFile per key on
 * disk. A load joins any request already in flight for its key. It looks the key up on a single
 * lookup thread, shows any cached copy through the caller's Policy, and fetches on a small network
 * pool unless the copy is fresh. The fetch result goes to memory at once and to disk on a single
 * writer thread. Per-key generations and a global epoch keep requests that started before an
 * invalidation from storing their results. Callbacks run on cache threads while the lock is held,
 * and each receives its own copy of the payload.
 */
package com.altedex.app;

import android.content.Context;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class AppPageDataCache {
    /**
     * The 1,228,800-byte cap applies to the whole envelope: larger files are deleted when read,
     * and larger envelopes are never written.
     */
    private static final int MAX_ENTRY_BYTES = 1_200 * 1_024;
    /**
     * This one limit caps both the memory map and the number of files on disk.
     */
    static final int MAX_ENTRIES = 48;
    /**
     * The 8 MiB (8,388,608 bytes) total disk budget is enforced by trimDisk.
     */
    static final long MAX_DISK_BYTES = 8L * 1_024L * 1_024L;
    /**
     * Hard expiry of 24 hours (86,400,000 ms); validAge rejects anything older, whatever the fresh
     * window.
     */
    static final long MAX_AGE_MS = 24L * 60L * 60L * 1_000L;
    /**
     * Freshness windows of 10 and 5 minutes (600,000 and 300,000 ms), in the unit that load and
     * peekMemory take as freshWindowMs.
     */
    static final long FEED_FRESH_MS = 10L * 60L * 1_000L;
    static final long MEMBERSHIP_FRESH_MS = 5L * 60L * 1_000L;

    /**
     * One lookup thread runs lookups and late snapshot deliveries one at a time; all three pools
     * use daemon threads, so they do not keep the process alive.
     */
    private static final ExecutorService CACHE_LOOKUPS = Executors.newSingleThreadExecutor(runnable -> {
        final Thread thread = new Thread(runnable, "altedex-page-data-cache");
        thread.setDaemon(true);
        return thread;
    });
    private static final ExecutorService NETWORK_WORKERS = Executors.newFixedThreadPool(3, runnable -> {
        final Thread thread = new Thread(runnable, "altedex-page-data-network");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * With a single writer, writes and deletes for the same file run in the order they were
     * queued, so an invalidation's delete lands after any write queued before it.
     */
    private static final ExecutorService DISK_WRITES = Executors.newSingleThreadExecutor(runnable -> {
        final Thread thread = new Thread(runnable, "altedex-page-data-disk");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Holds one instance per cache directory path, so every caller shares the same pending, memory
     * and generation state; it is guarded by forContext's synchronization.
     */
    private static final Map<String, AppPageDataCache> SHARED = new HashMap<>();

    static synchronized AppPageDataCache forContext(Context context) {
        // The application context makes the directory the same from any component; the given
        // context is used if none is returned.
        final Context application = context.getApplicationContext();
        final File directory = new File(
                (application != null ? application : context).getFilesDir(),
                "page-display-cache-v1"
        );
        final String key = directory.getAbsolutePath();
        AppPageDataCache cache = SHARED.get(key);
        if (cache == null) {
            cache = new AppPageDataCache(directory, System::currentTimeMillis);
            SHARED.put(key, cache);
        }
        return cache;
    }

    private final File directory;
    private final Clock clock;
    private final Object lock = new Object();
    /**
     * Access-ordered: each get moves the entry to the tail, so the head is always the least
     * recently used entry, which putMemory evicts.
     */
    private final LinkedHashMap<String, Entry> memory = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Holds at most one in-flight request per key; later loads for that key subscribe to it
     * instead of starting another.
     */
    private final HashMap<String, Pending> pending = new HashMap<>();
    /**
     * Bumped by invalidate. A Pending records the value at creation, and current() compares the
     * two.
     */
    private final HashMap<String, Long> generations = new HashMap<>();
    /**
     * Keys that invalidate has cleared: their disk files are neither read nor promoted into
     * memory.
     */
    private final HashSet<String> invalidatedKeys = new HashSet<>();
    private long epoch;
    /**
     * Set by invalidateAll and never cleared anywhere in this class, so after that call this
     * instance no longer consults disk.
     */
    private boolean ignoreDisk;

    AppPageDataCache(File directory, Clock clock) {
        this.directory = directory;
        this.clock = clock;
    }

    /**
     * Encodes the parts as a JSON array, so ("a,b") and ("a","b") give different keys (["a,b"]
     * versus ["a","b"]) where a plain join would collide.
     */
    static String key(String... parts) {
        return new JSONArray(Arrays.asList(parts)).toString();
    }

    /**
     * Synchronous memory-only read that never touches disk or the network. Returns null if the
     * entry is missing or expired, if the policy throws or gives no value, or if the entry changed
     * while the policy ran.
     */
    MemorySnapshot peekMemory(String key, long freshWindowMs, Policy policy) {
        final Entry entry;
        synchronized (lock) {
            entry = memory.get(key);
            if (!validAge(entry, clock.now())) return null;
        }
        try {
            final Display display = policy.forCached(
                    new JSONObject(entry.json),
                    entry.savedAt,
                    clock.now(),
                    entry.fromDisk
            );
            synchronized (lock) {
                // The policy ran outside the lock; an identity check drops the result if an
                // invalidation or a new fetch replaced the entry meanwhile.
                if (memory.get(key) != entry || !validAge(entry, clock.now())) return null;
            }
            if (display == null || display.value == null) return null;
            final long age = clock.now() - entry.savedAt;
            // For example, an entry saved 7 minutes ago with a 5-minute window (300,000 ms) is
            // returned with stale true.
            return new MemorySnapshot(display.value, entry.savedAt, age >= freshWindowMs);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * A callback may fire twice for one load: once with a non-final cached snapshot, then once
     * with the final result. A null callback returns without starting any work.
     */
    void load(
            String key,
            boolean forceRefresh,
            long freshWindowMs,
            Policy policy,
            Fetcher fetcher,
            Callback callback
    ) {
        if (callback == null) return;
        final Subscriber subscriber = new Subscriber(callback);
        final Pending request;
        synchronized (lock) {
            final Pending existing = pending.get(key);
            if (existing != null) {
                // Force flags are ORed, so a joiner can upgrade the request to a refresh as long
                // as the lookup has not yet judged the entry fresh.
                existing.forceRefresh |= forceRefresh;
                existing.subscribers.add(subscriber);
                // A late joiner still receives the snapshot already found; snapshotDelivered keeps
                // earlier subscribers from getting it again.
                if (existing.snapshot != null) {
                    CACHE_LOOKUPS.execute(() ->
                            deliverSnapshots(existing, policy, freshWindowMs));
                }
                return;
            }
            // The generation and epoch are captured now, so a later invalidate or invalidateAll
            // makes current() false for this request.
            request = new Pending(
                    key,
                    generations.getOrDefault(key, 0L),
                    epoch,
                    forceRefresh
            );
            request.subscribers.add(subscriber);
            pending.put(key, request);
        }
        CACHE_LOOKUPS.execute(() ->
                loadRequest(request, freshWindowMs, policy, fetcher));
    }

    private void loadRequest(
            Pending request,
            long freshWindowMs,
            Policy policy,
            Fetcher fetcher
    ) {
        Entry entry;
        final boolean canUseDisk;
        synchronized (lock) {
            entry = memory.get(request.key);
            canUseDisk = !ignoreDisk && !invalidatedKeys.contains(request.key);
        }
        // An expired memory entry counts as absent so that disk is tried instead.
        if (!validAge(entry, clock.now())) entry = null;
        if (entry == null && canUseDisk) {
            // readDisk also promotes a valid file into memory.
            entry = readDisk(request.key);
        }
        if (entry != null) {
            try {
                final Display entryDisplay = policy.forCached(
                        new JSONObject(entry.json),
                        entry.savedAt,
                        clock.now(),
                        entry.fromDisk
                );
                synchronized (lock) {
                    // A cached copy counts as fresh only if no refresh was forced, its age is
                    // under the window, and the policy does not ask for a refresh. For example,
                    // with a window of 600,000 ms and an entry saved 200,000 ms ago, the result is
                    // final with no fetch.
                    final boolean fresh = !request.forceRefresh
                            && clock.now() - entry.savedAt < freshWindowMs
                            && !entryDisplay.requiresRefresh;
                    if (fresh) {
                        finish(
                                request,
                                entryDisplay.value,
                                null,
                                new State(
                                        true,
                                        true,
                                        false,
                                        entryDisplay.displayOnly,
                                        entry.savedAt
                                )
                        );
                        return;
                    }
                    // A copy that is not fresh is kept so that it can be shown now and handed to
                    // later joiners while the fetch runs.
                    request.snapshot = entry;
                }
                deliverSnapshots(request, policy, freshWindowMs);
            } catch (Exception ignored) {
                removeEntry(request.key);
                entry = null;
            }
        }
        final Entry remaining = entry;
        NETWORK_WORKERS.execute(() ->
                fetchRequest(request, remaining, freshWindowMs, policy, fetcher));
    }

    private void fetchRequest(
            Pending request,
            Entry remaining,
            long freshWindowMs,
            Policy policy,
            Fetcher fetcher
    ) {
        // The time is taken before the fetch, so savedAt marks when the request started.
        final long fetchedAt = clock.now();
        try {
            final JSONObject fresh = fetcher.fetch();
            // A null response is handled as a failure and takes the fallback path.
            if (fresh == null) throw new IOException("Page response was empty.");
            final Entry entry = new Entry(fresh.toString(), fetchedAt, false);
            // forDisk runs before any state changes; if it throws, nothing is stored and the
            // fallback path handles the error.
            final JSONObject persisted = policy.forDisk(new JSONObject(entry.json));
            synchronized (lock) {
                // After an invalidation the fetched result still reaches the subscribers but is
                // not cached.
                if (current(request)) putMemory(request.key, entry);
            }
            DISK_WRITES.execute(() -> {
                synchronized (lock) {
                    // Checked again on the disk thread, because an invalidation may land between
                    // queueing this write and running it.
                    if (!current(request)) return;
                }
                writeDisk(request.key, entry.savedAt, persisted);
            });
            finish(
                    request,
                    fresh,
                    null,
                    new State(false, true, false, false, fetchedAt)
            );
        } catch (Exception error) {
            // Without a usable fallback the final state reports fromCache false, stale true,
            // displayOnly true and savedAt 0.
            Display remainingDisplay = null;
            long remainingSavedAt = 0L;
            boolean remainingStale = true;
            boolean remainingDisplayOnly = true;
            // The fallback's age is checked again because time has passed during the fetch.
            if (remaining != null && validAge(remaining, clock.now())) {
                try {
                    remainingDisplay = policy.forCached(
                            new JSONObject(remaining.json),
                            remaining.savedAt,
                            clock.now(),
                            remaining.fromDisk
                    );
                    remainingDisplayOnly = remainingDisplay.displayOnly;
                    remainingSavedAt = remaining.savedAt;
                    remainingStale = clock.now() - remaining.savedAt >= freshWindowMs;
                } catch (Exception ignored) {
                    remainingDisplay = null;
                }
            }
            final Display terminalDisplay = remainingDisplay;
            finish(
                    request,
                    terminalDisplay == null ? null : terminalDisplay.value,
                    error,
                    new State(
                            terminalDisplay != null && terminalDisplay.value != null,
                            true,
                            remainingStale,
                            remainingDisplayOnly,
                            remainingSavedAt
                    )
            );
        }
    }

    /**
     * Sends the pending snapshot as a non-final state to each subscriber that has not yet had it.
     */
    private void deliverSnapshots(Pending request, Policy policy, long freshWindowMs) {
        try {
            final Entry snapshot;
            synchronized (lock) {
                // completion is checked both before and after the policy call, since the fetch may
                // finish in between.
                if (request.complete) return;
                snapshot = request.snapshot;
            }
            if (snapshot == null || !validAge(snapshot, clock.now())) return;
            final Display display = policy.forCached(
                    new JSONObject(snapshot.json),
                    snapshot.savedAt,
                    clock.now(),
                    snapshot.fromDisk
            );
            synchronized (lock) {
                if (request.complete) return;
                for (Subscriber subscriber : request.subscribers) {
                    if (subscriber.snapshotDelivered) continue;
                    subscriber.snapshotDelivered = true;
                    post(subscriber.callback, display.value, null, new State(
                            true,
                            false,
                            clock.now() - snapshot.savedAt >= freshWindowMs,
                            display.displayOnly,
                            snapshot.savedAt
                    ));
                }
            }
        } catch (Exception ignored) {
            // A snapshot that cannot satisfy its display contract remains hidden.
        }
    }

    /**
     * Completes a request only once; the pending slot is cleared only if it still holds this
     * request, because invalidate may have replaced it with a newer one.
     */
    private void finish(
            Pending request,
            JSONObject result,
            Exception error,
            State state
    ) {
        synchronized (lock) {
            if (request.complete) return;
            request.complete = true;
            if (pending.get(request.key) == request) pending.remove(request.key);
            for (Subscriber subscriber : request.subscribers) {
                post(subscriber.callback, result, error, state);
            }
        }
    }

    /**
     * A string round trip gives each callback its own deep copy, so no callback can change the
     * cache's object or another callback's. If copying fails, the callback receives a null
     * payload.
     */
    private static void post(
            Callback callback,
            JSONObject result,
            Exception error,
            State state
    ) {
        JSONObject copy = null;
        try {
            if (result != null) copy = new JSONObject(result.toString());
        } catch (Exception ignored) {
            copy = null;
        }
        callback.onResult(copy, error, state);
    }

    /**
     * Later loads for the key start a new request that reads neither memory nor disk. An in-flight
     * request still finishes to its subscribers but stores nothing, and queued writes skip because
     * current() is false.
     */
    void invalidate(String key) {
        synchronized (lock) {
            memory.remove(key);
            invalidatedKeys.add(key);
            generations.put(key, generations.getOrDefault(key, 0L) + 1L);
            pending.remove(key);
        }
        DISK_WRITES.execute(() -> new AtomicFile(fileForKey(key)).delete());
    }

    /**
     * Clearing the generations alone would make older requests look current again; bumping the
     * epoch prevents that. Every regular file in the directory is then deleted.
     */
    void invalidateAll() {
        synchronized (lock) {
            memory.clear();
            pending.clear();
            generations.clear();
            invalidatedKeys.clear();
            epoch++;
            ignoreDisk = true;
        }
        DISK_WRITES.execute(() -> {
            final File[] files = directory.listFiles();
            if (files == null) return;
            for (File file : files) {
                if (file.isFile()) file.delete();
            }
        });
    }

    /**
     * Reads shared maps and must be called while holding the lock.
     */
    private boolean current(Pending request) {
        return request.epoch == epoch
                && request.generation == generations.getOrDefault(request.key, 0L);
    }

    /**
     * An entry is valid only if savedAt is positive, not in the future, and less than 24 hours
     * old. For example, savedAt 1,000 and now 86,401,000 give an age of exactly 86,400,000, which
     * is rejected.
     */
    private boolean validAge(Entry entry, long now) {
        return entry != null
                && entry.savedAt > 0L
                && now >= entry.savedAt
                && now - entry.savedAt < MAX_AGE_MS;
    }

    /**
     * Caller holds the lock; inserting a 49th entry removes the head, the least recently used one.
     */
    private void putMemory(String key, Entry entry) {
        memory.put(key, entry);
        while (memory.size() > MAX_ENTRIES) {
            memory.remove(memory.keySet().iterator().next());
        }
    }

    private void removeEntry(String key) {
        synchronized (lock) {
            memory.remove(key);
        }
        DISK_WRITES.execute(() -> new AtomicFile(fileForKey(key)).delete());
    }

    /**
     * Reads in 4 KiB chunks and stops once the cap is exceeded. Any failure, including a missing
     * or corrupt file, deletes the file and returns null.
     */
    private Entry readDisk(String key) {
        final AtomicFile file = new AtomicFile(fileForKey(key));
        try (FileInputStream input = file.openRead();
             ByteArrayOutputStream raw = new ByteArrayOutputStream()) {
            final byte[] buffer = new byte[4_096];
            while (true) {
                final int count = input.read(buffer);
                if (count == -1) break;
                if (raw.size() + count > MAX_ENTRY_BYTES) {
                    throw new IOException("Cache entry too large.");
                }
                raw.write(buffer, 0, count);
            }
            final JSONObject envelope = new JSONObject(raw.toString(StandardCharsets.UTF_8.name()));
            final JSONObject data = envelope.optJSONObject("data");
            final Entry entry = new Entry(
                    data == null ? "" : data.toString(),
                    envelope.optLong("savedAt", 0L),
                    true
            );
            // The stored key must equal the requested one, so a file holding another key's data is
            // rejected even though its name matched.
            if (envelope.optInt("version", 0) != 1
                    || !key.equals(envelope.optString("key"))
                    || data == null
                    || !validAge(entry, clock.now())) {
                throw new IOException("Cache entry expired or invalid.");
            }
            synchronized (lock) {
                // The entry is still returned after an invalidation but is not promoted into
                // memory.
                if (!ignoreDisk && !invalidatedKeys.contains(key)) {
                    putMemory(key, entry);
                }
            }
            return entry;
        } catch (Exception ignored) {
            file.delete();
            return null;
        }
    }

    /**
     * Writes the same version 1 envelope that readDisk expects; an oversized envelope is skipped
     * without error, and failWrite discards a partial write.
     */
    private void writeDisk(String key, long savedAt, JSONObject data) {
        final AtomicFile file = new AtomicFile(fileForKey(key));
        FileOutputStream output = null;
        try {
            if (!directory.isDirectory() && !directory.mkdirs()) return;
            final byte[] bytes = new JSONObject()
                    .put("version", 1)
                    .put("key", key)
                    .put("savedAt", savedAt)
                    .put("data", data)
                    .toString()
                    .getBytes(StandardCharsets.UTF_8);
            if (bytes.length > MAX_ENTRY_BYTES) return;
            output = file.startWrite();
            output.write(bytes);
            file.finishWrite(output);
            // The modification time is set to the save time, so trimDisk orders and ages files by
            // when the data was fetched.
            file.getBaseFile().setLastModified(savedAt);
            trimDisk();
        } catch (Exception ignored) {
            if (output != null) file.failWrite(output);
        }
    }

    /**
     * Deletes files oldest first until there are at most 48, they total at most 8 MiB, and the
     * oldest left is under 24 hours old. For example, 50 small, recent files lose their two
     * oldest.
     */
    private void trimDisk() {
        final File[] files = directory.listFiles((dir, name) -> name.endsWith(".json"));
        if (files == null) return;
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        long total = 0L;
        for (File file : files) total += file.length();
        int count = files.length;
        for (File file : files) {
            if (count <= MAX_ENTRIES
                    && total <= MAX_DISK_BYTES
                    && clock.now() - file.lastModified() < MAX_AGE_MS) {
                break;
            }
            total -= file.length();
            count--;
            new AtomicFile(file).delete();
        }
    }

    /**
     * SHA-256 of the key as 64 hex characters plus ".json", giving a fixed-length file name for
     * any key. IllegalStateException is thrown if the digest cannot be computed.
     */
    File fileForKey(String key) {
        try {
            final byte[] bytes = MessageDigest.getInstance("SHA-256")
                    .digest(key.getBytes(StandardCharsets.UTF_8));
            final StringBuilder name = new StringBuilder();
            for (byte value : bytes) {
                // Masking with 0xff turns negative bytes into 0–255, so each byte formats as
                // exactly two digits.
                name.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            }
            return new File(directory, name + ".json");
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    interface Clock {
        long now();
    }

    interface Fetcher {
        JSONObject fetch() throws Exception;
    }

    interface Callback {
        void onResult(JSONObject payload, Exception error, State state);
    }

    /**
     * forCached decides what a stored payload shows and whether it needs a refresh; forDisk
     * decides what gets persisted. An exception from either treats the entry as unusable.
     */
    interface Policy {
        Display forCached(
                JSONObject payload,
                long savedAt,
                long now,
                boolean diskEntry
        ) throws Exception;

        JSONObject forDisk(JSONObject payload) throws Exception;
    }

    static final class Display {
        final JSONObject value;
        final boolean requiresRefresh;
        final boolean displayOnly;

        Display(JSONObject value, boolean requiresRefresh, boolean displayOnly) {
            this.value = value;
            this.requiresRefresh = requiresRefresh;
            this.displayOnly = displayOnly;
        }
    }

    static final class MemorySnapshot {
        final JSONObject value;
        final long savedAtMillis;
        final boolean stale;

        MemorySnapshot(JSONObject value, long savedAtMillis, boolean stale) {
            this.value = value;
            this.savedAtMillis = savedAtMillis;
            this.stale = stale;
        }
    }

    /**
     * Stored as a string so that each read parses a fresh object that callers cannot share.
     */
    private static final class Entry {
        final String json;
        final long savedAt;
        final boolean fromDisk;

        Entry(String json, long savedAt, boolean fromDisk) {
            this.json = json;
            this.savedAt = savedAt;
            this.fromDisk = fromDisk;
        }
    }

    /**
     * The mutable fields are read and written only under the cache lock.
     */
    private static final class Pending {
        final String key;
        final long generation;
        final long epoch;
        boolean forceRefresh;
        boolean complete;
        Entry snapshot;
        final ArrayList<Subscriber> subscribers = new ArrayList<>();

        Pending(String key, long generation, long epoch, boolean forceRefresh) {
            this.key = key;
            this.generation = generation;
            this.epoch = epoch;
            this.forceRefresh = forceRefresh;
        }
    }

    private static final class Subscriber {
        final Callback callback;
        boolean snapshotDelivered;

        Subscriber(Callback callback) {
            this.callback = callback;
        }
    }

    /**
     * isFinal is false only for snapshot deliveries. savedAtMillis is 0 when a failure had no
     * fallback.
     */
    static final class State {
        final boolean fromCache;
        final boolean isFinal;
        final boolean stale;
        final boolean displayOnly;
        final long savedAtMillis;

        State(
                boolean fromCache,
                boolean isFinal,
                boolean stale,
                boolean displayOnly,
                long savedAtMillis
        ) {
            this.fromCache = fromCache;
            this.isFinal = isFinal;
            this.stale = stale;
            this.displayOnly = displayOnly;
            this.savedAtMillis = savedAtMillis;
        }
    }
}
