/*
 * Serves a media player's random-access reads from an http or https URL by sending bounded
 * byte-range GET requests of at most 512 KiB. readAt tries sources in order: an optional readable
 * prefix, then a small LRU cache of blocks, then the block currently streaming, and only then a
 * new range window from openWindow. fill then pulls just enough bytes from the open stream to
 * cover the read. Reads and getSize serialize on readLock, while close may run on another thread
 * and tears down the active connection through volatile fields. Every blocking step rechecks
 * closure, cancellation, prefix scope and one overall deadline, and a failure-kind string plus
 * counters and timings are exposed through snapshot.
 */
package com.altedex.app;

import android.media.MediaDataSource;
import android.net.Uri;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class AppScrubHttpDataSource extends MediaDataSource {
    /**
     * Size of each range request; openWindow asks for at most this many bytes and rejects any
     * response longer than it.
     */
    static final int RANGE_CHUNK_BYTES = 512 * 1024;
    /**
     * Cap on the bytes held by cached blocks; for example, five 512 KiB blocks total 2.5 MiB, so
     * remember evicts the least recently used one to get back to 2 MiB.
     */
    static final int CACHE_LIMIT_BYTES = 2 * 1024 * 1024;
    static final int CONNECT_TIMEOUT_MS = 3_000;
    static final int READ_TIMEOUT_MS = 3_000;
    /**
     * Largest slice returned by one readAt call and largest single stream read in fill, so each
     * call waits on at most 32 KiB of network data.
     */
    static final int READ_STEP_BYTES = 32 * 1024;
    /**
     * Single budget for the whole life of the source, counted from construction; connect and read
     * timeouts are clipped to whatever part of it remains.
     */
    static final long TOTAL_DEADLINE_MS = 8_000L;
    /**
     * Matches a satisfied Content-Range such as "bytes 0-524287/1000000"; the total may be "*"
     * when the server does not know it.
     */
    private static final Pattern CONTENT_RANGE =
            Pattern.compile("(?i)^bytes\\s+(\\d+)-(\\d+)/(\\d+|\\*)$");
    private static final Pattern UNSATISFIED_RANGE =
            Pattern.compile("(?i)^bytes\\s+\\*/(\\d+)$");

    private final URL sourceUrl;
    private final Cancellation cancellation;
    private final AppAuthorizedMediaCache.ReadablePrefix prefix;
    private final ConnectionFactory connections;
    private final long deadlineAtMs;
    private final Object readLock = new Object();
    /**
     * Access-ordered, so iteration starts at the least recently used block; keyed by block start
     * and guarded by its own monitor because close clears it without holding readLock.
     */
    private final LinkedHashMap<Long, CachedBlock> cache =
            new LinkedHashMap<>(4, 0.75f, true);
    /**
     * Sum of the allocated bytes.length of cached blocks, not of their filled bytes.
     */
    private int cacheBytes;
    private volatile boolean closed;
    /**
     * Stays -1 until a response or the prefix reveals the total; once known it caps range ends and
     * marks end of stream.
     */
    private volatile long contentLength = -1L;
    /**
     * Together with activeInput and activeBlock, this is the window being streamed; they are
     * volatile so close on another thread can see and release them.
     */
    private volatile HttpURLConnection activeConnection;
    private volatile InputStream activeInput;
    private volatile CachedBlock activeBlock;
    private volatile int rangeRequests;
    private volatile int lastHttpStatus;
    private volatile int peakCacheBytes;
    private volatile long receivedBytes;
    /**
     * Last failure category; "none" means no failure so far, and several paths only record a kind
     * while it is still "none".
     */
    private volatile String failureKind = "none";
    private volatile int prefixAvailableBytes;
    private volatile long prefixHitBytes;
    private volatile long headerWaitMs;
    private volatile long bodyReadMs;
    private volatile int completedRanges;
    private volatile int abortedRanges;

    AppScrubHttpDataSource(
            Uri uri,
            AtomicInteger generation,
            int expectedGeneration
    ) throws IOException {
        // The source counts as cancelled when no counter is given or once the shared counter moves
        // away from expectedGeneration, so bumping it cancels every source made for an older
        // generation.
        this(uri, () -> generation == null || (
                generation.get() != expectedGeneration
        ));
    }

    AppScrubHttpDataSource(
            Uri uri,
            Cancellation cancellation
    ) throws IOException {
        this(uri, cancellation, (AppAuthorizedMediaCache.ReadablePrefix) null);
    }

    AppScrubHttpDataSource(
            Uri uri,
            Cancellation cancellation,
            AppAuthorizedMediaCache.ReadablePrefix prefix
    ) throws IOException {
        // Default transport opens the URL directly; the cast relies on the http/https check made
        // in the main constructor.
        this(uri, cancellation, prefix, (URL url) -> (
                (HttpURLConnection) url.openConnection()
        ));
    }

    AppScrubHttpDataSource(
            Uri uri,
            Cancellation cancellation,
            ConnectionFactory connections
    ) throws IOException {
        this(uri, cancellation, null, connections);
    }

    AppScrubHttpDataSource(
            Uri uri,
            Cancellation cancellation,
            AppAuthorizedMediaCache.ReadablePrefix prefix,
            ConnectionFactory connections
    ) throws IOException {
        if (uri == null) {
            throw new IOException("Missing media URL.");
        }
        String scheme = uri.getScheme();
        // Only http or https with a non-empty host is accepted; URLs carrying user info or a
        // fragment are refused.
        if (!(
                "http".equalsIgnoreCase(scheme)
                        || "https".equalsIgnoreCase(scheme)
        ) || uri.getHost() == null || uri.getHost().isEmpty()
                || uri.getUserInfo() != null
                || uri.getFragment() != null) {
            throw new IOException("Unsupported media URL.");
        }
        try {
            sourceUrl = new URL(uri.toString());
        } catch (Exception e) {
            throw new IOException("Invalid media URL.");
        }
        // A null cancellation is treated as never cancelled.
        this.cancellation = cancellation == null
                ? () -> false : cancellation;
        if (connections == null) {
            throw new IOException("Missing media transport.");
        }
        this.connections = connections;
        // The prefix must cover this exact URL string; ensureUsable repeats the check on every
        // step, so a prefix whose scope lapses stops the source mid-read.
        if (prefix != null && !prefix.validFor(sourceUrl.toString())) {
            throw new IOException("Media prefix scope mismatch.");
        }
        this.prefix = prefix;
        prefixAvailableBytes = prefix == null ? 0 : prefix.length();
        // The deadline runs from construction, not from the first read, so a source left idle for
        // eight seconds fails on first use.
        deadlineAtMs = SystemClock.elapsedRealtime() + TOTAL_DEADLINE_MS;
    }

    @Override
    public long getSize() throws IOException {
        synchronized (readLock) {
            ensureUsable();
            if (contentLength >= 0L) {
                return contentLength;
            }
            if (prefix != null) {
                long prefixLength = prefix.totalLength();
                if (prefixLength >= 0L) {
                    contentLength = prefixLength;
                    return prefixLength;
                }
            }
            openWindow(0L);
            return contentLength;
        }
    }

    @Override
    public int readAt(
            long position,
            byte[] buffer,
            int bufferOffset,
            int size
    ) throws IOException {
        if (buffer == null) {
            throw new NullPointerException("buffer");
        }
        if (bufferOffset < 0 || size < 0
                || bufferOffset > buffer.length - size) {
            throw new IndexOutOfBoundsException(
                    "Invalid read buffer range."
            );
        }
        if (position < 0L) {
            throw new IllegalArgumentException("Negative media position.");
        }
        // Requires position + size to fit in a long so later end arithmetic cannot overflow.
        if (position > Long.MAX_VALUE - size) {
            throw new IllegalArgumentException("Media read position overflow.");
        }
        if (size == 0) {
            return 0;
        }
        synchronized (readLock) {
            ensureUsable();
            // The prefix is consulted on every call and its total refreshes contentLength; any
            // positive count is returned as is, even if shorter than size, while zero or less
            // falls through to the network path.
            if (prefix != null) {
                long prefixLength = prefix.totalLength();
                if (prefixLength >= 0L) {
                    contentLength = prefixLength;
                }
                prefixAvailableBytes = prefix.length();
                int fromPrefix = prefix.readAt(
                        position,
                        buffer,
                        bufferOffset,
                        size
                );
                if (fromPrefix > 0) {
                    prefixHitBytes += fromPrefix;
                    return fromPrefix;
                }
            }
            // A position at or past the known length ends the stream without a request.
            if (contentLength >= 0L && position >= contentLength) {
                return -1;
            }
            // A cache hit serves only bytes already filled in that block, capped at one read step.
            CachedBlock cached = cachedFor(position);
            if (cached != null) {
                return copy(
                        cached,
                        position,
                        buffer,
                        bufferOffset,
                        Math.min(size, READ_STEP_BYTES)
                );
            }
            CachedBlock block = activeBlock;
            // The active block is reused only when position lies inside its allocated span;
            // otherwise a new window starting exactly at position replaces it.
            if (block == null || position < block.start
                    || position - block.start >= block.bytes.length) {
                block = openWindow(position);
            }
            // Only a 416 at or past the end of the object yields a zero-length block, so this
            // means end of stream.
            if (block.bytes.length == 0) {
                return -1;
            }
            // Fits in an int because the block spans at most RANGE_CHUNK_BYTES.
            int offsetInBlock = (int) (position - block.start);
            int toRead = Math.min(
                    Math.min(size, READ_STEP_BYTES),
                    block.bytes.length - offsetInBlock
            );
            int end = offsetInBlock + toRead;
            // fill blocks until the block holds bytes up to end; the ensureUsable that follows
            // catches a close or cancellation that happened during the wait, before any bytes are
            // copied out.
            fill(block, end);
            ensureUsable();
            return copy(block, position, buffer, bufferOffset, toRead);
        }
    }

    @Override
    public void close() {
        closed = true;
        closeWindow();
        synchronized (cache) {
            cache.clear();
            cacheBytes = 0;
        }
    }

    Snapshot snapshot() {
        // Each volatile field is read separately, so the values need not come from one instant.
        return new Snapshot(
                rangeRequests, lastHttpStatus,
                peakCacheBytes, receivedBytes, contentLength, failureKind,
                prefixAvailableBytes, prefixHitBytes,
                headerWaitMs, bodyReadMs, completedRanges, abortedRanges
        );
    }

    /**
     * Scans all blocks and keeps the last match in iteration order, which is the most recently
     * used block whose filled bytes cover position; the final get also marks it as recently used.
     */
    private CachedBlock cachedFor(long position) {
        synchronized (cache) {
            Long selected = null;
            for (Map.Entry<Long, CachedBlock> entry : cache.entrySet()) {
                if (position >= entry.getKey()
                        && position - entry.getKey() < entry.getValue().filled) {
                    selected = entry.getKey();
                }
            }
            return selected == null ? null : cache.get(selected);
        }
    }

    /**
     * Copies min(size, filled - offset) bytes: a block starting at 1000 with 500 filled, read at
     * 1200 with size 32768, yields 300. Throws when nothing is filled at the position.
     */
    private int copy(
            CachedBlock block,
            long position,
            byte[] buffer,
            int bufferOffset,
            int size
    ) throws IOException {
        ensureUsable();
        int offsetInBlock = (int) (position - block.start);
        int available = block.filled - offsetInBlock;
        int toRead = Math.min(size, available);
        if (toRead <= 0) {
            throw failure("cache_incomplete", "Media bytes are not available.");
        }
        System.arraycopy(
                block.bytes,
                offsetInBlock,
                buffer,
                bufferOffset,
                toRead
        );
        return toRead;
    }

    private CachedBlock openWindow(long position) throws IOException {
        ensureUsable();
        closeWindow();
        // The request ends at position + 512 KiB - 1, saturating to Long.MAX_VALUE near the top of
        // the range; position 0 asks for "bytes=0-524287".
        long requestedEnd = position > Long.MAX_VALUE - RANGE_CHUNK_BYTES + 1L
                ? Long.MAX_VALUE : position + RANGE_CHUNK_BYTES - 1L;
        // With a known length the end is clipped to the last byte: position 1000000 with length
        // 1200000 gives 1199999.
        long end = contentLength >= 0L
                ? Math.min(requestedEnd, contentLength - 1L) : requestedEnd;
        HttpURLConnection openedConnection = null;
        CachedBlock block = null;
        boolean transferredOwnership = false;
        try {
            openedConnection = connections.open(sourceUrl);
            HttpURLConnection connection = openedConnection;
            // Published before the response arrives, so close can disconnect it while
            // getResponseCode is blocked.
            activeConnection = connection;
            ensureUsable();
            int remainingMs = remainingTimeoutMs();
            connection.setConnectTimeout(Math.min(CONNECT_TIMEOUT_MS, remainingMs));
            connection.setReadTimeout(Math.min(READ_TIMEOUT_MS, remainingMs));
            // Redirects are not followed, so any 3xx answer ends in the http_status failure.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("GET");
            connection.setUseCaches(false);
            connection.setRequestProperty("Range", "bytes=" + position + "-" + end);
            // Identity encoding keeps body bytes equal to the requested range, so offsets and the
            // Content-Length check line up.
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setRequestProperty("Cache-Control", "no-cache");
            rangeRequests++;
            long headerStartedMs = SystemClock.elapsedRealtime();
            int status;
            try {
                status = connection.getResponseCode();
            } finally {
                headerWaitMs += Math.max(
                        0L,
                        SystemClock.elapsedRealtime() - headerStartedMs
                );
            }
            lastHttpStatus = status;
            ensureUsable();
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED
                    || status == HttpURLConnection.HTTP_FORBIDDEN) {
                throw failure("http_auth", "Media range request failed (HTTP " + status + ").");
            }
            if (status == 416) {
                long rejectedLength = parseUnsatisfiedLength(
                        connection.getHeaderField("Content-Range")
                );
                if (rejectedLength >= 0L) {
                    contentLength = rejectedLength;
                }
                if (rejectedLength < 0L || position < rejectedLength) {
                    throw failure("range_rejected", "Media server rejected a valid byte range.");
                }
                block = new CachedBlock(position, 0);
                return block;
            }
            if (status != HttpURLConnection.HTTP_PARTIAL) {
                // A 200 would deliver the whole object regardless of the range, so it is refused
                // instead of buffered.
                if (status == HttpURLConnection.HTTP_OK) {
                    throw failure("range_unsupported", "Media server does not support byte ranges.");
                }
                throw failure("http_status", "Media range request failed (HTTP " + status + ").");
            }
            RangeInfo range = parseContentRange(connection.getHeaderField("Content-Range"));
            // The response must begin exactly at position, end no later than the requested end and
            // stay inside the stated total.
            if (range == null || range.start != position
                    || range.end < range.start || range.end > end
                    || (range.total >= 0L && range.end >= range.total)) {
                throw failure("range_invalid", "Media server returned an invalid byte range.");
            }
            // A total different from an earlier response means the object changed between
            // requests.
            if (contentLength >= 0L && range.total >= 0L
                    && contentLength != range.total) {
                throw failure("object_changed", "Media length changed during extraction.");
            }
            if (range.total >= 0L) {
                contentLength = range.total;
            }
            int length = checkedLength(range.start, range.end);
            String contentLengthHeader = connection.getHeaderField("Content-Length");
            if (contentLengthHeader != null) {
                final long declaredLength;
                try {
                    declaredLength = Long.parseLong(contentLengthHeader.trim());
                } catch (NumberFormatException e) {
                    throw failure("length_invalid", "Media server returned an invalid range length.");
                }
                if (declaredLength != length) {
                    throw failure("length_invalid", "Media range length did not match.");
                }
            }
            if (length > RANGE_CHUNK_BYTES) {
                throw failure("range_unbounded", "Media range exceeded the bounded read size.");
            }
            // A range shorter than requested is accepted only if it reaches the object's end, is a
            // full chunk or reaches the requested end; for example, asking 0-524287 of a
            // 100000-byte object and getting 0-99999/100000 passes because 99999 + 1 equals the
            // total.
            boolean boundaryReached = (range.total >= 0L
                    && range.end + 1L >= range.total)
                    || length == RANGE_CHUNK_BYTES
                    || range.end >= end;
            if (!boundaryReached) {
                throw failure("range_incomplete", "Media server returned an incomplete byte range.");
            }
            // The block is cached before any body byte arrives; cachedFor only serves the part
            // fill has already written.
            activeInput = connection.getInputStream();
            ensureUsable();
            block = new CachedBlock(position, length);
            remember(block);
            activeBlock = block;
            transferredOwnership = true;
            return block;
        } catch (IOException e) {
            if (closed || cancellation.isCancelled()) {
                throw failure("cancelled", "Media frame request cancelled.");
            }
            if (SystemClock.elapsedRealtime() >= deadlineAtMs) {
                failureKind = "deadline";
                throw new SocketTimeoutException("Media frame request exceeded its time limit.");
            }
            if ("none".equals(failureKind)) {
                failureKind = e instanceof java.net.SocketTimeoutException
                        ? "socket_timeout" : "network_io";
            }
            throw e;
        } finally {
            // Only a streaming 206 window stays open; every other outcome releases the connection.
            if (!transferredOwnership) {
                // If this call's connection is still the active one, closeWindow releases it and
                // counts the abort; if close already detached it, it is disconnected directly.
                if (activeConnection == openedConnection) {
                    closeWindow();
                } else if (openedConnection != null) {
                    openedConnection.disconnect();
                }
            }
        }
    }

    /**
     * Reads in steps of at most 32 KiB until block.filled reaches required, resetting the read
     * timeout each step to the smaller of 3 s and the remaining budget; a zero-byte read just
     * loops. Once the whole block is filled the window closes as a completed range, and any
     * failure closes it so the next read opens a fresh one.
     */
    private void fill(CachedBlock block, int required) throws IOException {
        try {
            while (block.filled < required) {
                ensureUsable();
                InputStream input = activeInput;
                // Stops when close has dropped the stream or another window has replaced this
                // block.
                if (input == null || activeBlock != block) {
                    throw failure("range_closed", "Media range was closed.");
                }
                HttpURLConnection connection = activeConnection;
                if (connection != null) {
                    connection.setReadTimeout(Math.min(
                            READ_TIMEOUT_MS,
                            remainingTimeoutMs()
                    ));
                }
                long readStartedMs = SystemClock.elapsedRealtime();
                int read;
                try {
                    read = input.read(
                            block.bytes,
                            block.filled,
                            Math.min(READ_STEP_BYTES, required - block.filled)
                    );
                } finally {
                    bodyReadMs += Math.max(
                            0L,
                            SystemClock.elapsedRealtime() - readStartedMs
                    );
                }
                if (read < 0) {
                    throw failure("range_short", "Media range ended before its declared boundary.");
                }
                if (read == 0) {
                    continue;
                }
                block.filled += read;
                receivedBytes += read;
            }
            if (block.filled == block.bytes.length) {
                closeWindow();
            }
        } catch (IOException e) {
            if (closed || cancellation.isCancelled()) {
                failureKind = "cancelled";
            } else if ("none".equals(failureKind)) {
                failureKind = e instanceof java.net.SocketTimeoutException
                        ? "socket_timeout" : "network_io";
            }
            closeWindow();
            throw e;
        }
    }

    /**
     * Re-adding the same start first subtracts the old block's size. Eviction walks from the least
     * recently used entry; the new block is last in order and never exceeds 512 KiB, so the older
     * blocks are removed before it would be.
     */
    private void remember(CachedBlock block) throws IOException {
        synchronized (cache) {
            ensureUsable();
            CachedBlock previous = cache.put(block.start, block);
            if (previous != null) {
                cacheBytes -= previous.bytes.length;
            }
            cacheBytes += block.bytes.length;
            Iterator<Map.Entry<Long, CachedBlock>> iterator =
                    cache.entrySet().iterator();
            while (cacheBytes > CACHE_LIMIT_BYTES && iterator.hasNext()) {
                Map.Entry<Long, CachedBlock> oldest = iterator.next();
                cacheBytes -= oldest.getValue().bytes.length;
                iterator.remove();
            }
            peakCacheBytes = Math.max(peakCacheBytes, cacheBytes);
        }
    }

    /**
     * A window counts as completed only if its block is fully filled and there is no closure,
     * cancellation or recorded failure; its stream is then closed without disconnect. Any other
     * window is disconnected and counted as aborted, and a stream-close error downgrades a clean
     * window to aborted.
     */
    private void closeWindow() {
        InputStream input = activeInput;
        HttpURLConnection connection = activeConnection;
        CachedBlock block = activeBlock;
        boolean completedCleanly = input != null && block != null
                && block.filled == block.bytes.length
                && !closed && !cancellation.isCancelled()
                && "none".equals(failureKind);
        activeInput = null;
        activeConnection = null;
        activeBlock = null;
        if (!completedCleanly && connection != null) {
            connection.disconnect();
            abortedRanges++;
        }
        if (input != null) {
            try {
                input.close();
            } catch (IOException e) {
                if (completedCleanly && connection != null) {
                    connection.disconnect();
                    abortedRanges++;
                }
                completedCleanly = false;
            }
        }
        if (completedCleanly) {
            completedRanges++;
        }
    }

    /**
     * Closure and cancellation are checked first, so they are reported as "cancelled" even if the
     * prefix scope or deadline has also lapsed.
     */
    private void ensureUsable() throws IOException {
        if (closed) {
            throw failure("cancelled", "Media frame source is closed.");
        }
        if (cancellation.isCancelled()) {
            throw failure("cancelled", "Media frame request cancelled.");
        }
        if (prefix != null && !prefix.validFor(sourceUrl.toString())) {
            throw failure("prefix_scope", "Media prefix scope expired.");
        }
        if (SystemClock.elapsedRealtime() >= deadlineAtMs) {
            failureKind = "deadline";
            throw new SocketTimeoutException("Media frame request exceeded its time limit.");
        }
    }

    private IOException failure(String kind, String message) {
        failureKind = kind;
        return new IOException(message);
    }

    private int remainingTimeoutMs() throws IOException {
        ensureUsable();
        long remainingMs = deadlineAtMs - SystemClock.elapsedRealtime();
        if (remainingMs <= 0L) {
            throw new SocketTimeoutException("Media frame request exceeded its time limit.");
        }
        // Clamped to at least 1 ms because a timeout of 0 means no timeout for HttpURLConnection.
        return (int) Math.max(1L, Math.min(Integer.MAX_VALUE, remainingMs));
    }

    private static int checkedLength(long start, long end) throws IOException {
        // The range is inclusive: 0-524287 gives 524288.
        long length = end - start + 1L;
        if (length <= 0L || length > Integer.MAX_VALUE) {
            throw new IOException("Invalid media range length.");
        }
        return (int) length;
    }

    /**
     * Returns null when the header is absent, malformed or holds numbers too large for a long.
     */
    private static RangeInfo parseContentRange(String value) {
        if (value == null) {
            return null;
        }
        Matcher matcher = CONTENT_RANGE.matcher(value.trim());
        if (!matcher.matches()) {
            return null;
        }
        try {
            long total = "*".equals(matcher.group(3))
                    ? -1L : Long.parseLong(matcher.group(3));
            return new RangeInfo(
                    Long.parseLong(matcher.group(1)),
                    Long.parseLong(matcher.group(2)),
                    total
            );
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static long parseUnsatisfiedLength(String value) {
        if (value == null) {
            return -1L;
        }
        Matcher matcher = UNSATISFIED_RANGE.matcher(value.trim());
        if (!matcher.matches()) {
            return -1L;
        }
        try {
            return Long.parseLong(matcher.group(1));
        } catch (NumberFormatException e) {
            return -1L;
        }
    }

    /**
     * Polled at each check instead of being notified, so a cancellation takes effect at the next
     * check.
     */
    interface Cancellation {
        boolean isCancelled();
    }

    interface ConnectionFactory {
        HttpURLConnection open(URL url) throws IOException;
    }

    /**
     * bytes is allocated to the full range length up front; filled counts the valid leading bytes
     * and only fill advances it.
     */
    private static final class CachedBlock {
        final long start;
        final byte[] bytes;
        volatile int filled;

        CachedBlock(long start, int length) {
            this.start = start;
            this.bytes = new byte[length];
        }
    }

    private static final class RangeInfo {
        final long start;
        final long end;
        final long total;

        RangeInfo(long start, long end, long total) {
            this.start = start;
            this.end = end;
            this.total = total;
        }
    }

    static final class Snapshot {
        final int requests;
        final int status;
        final int peakCacheBytes;
        final long bytes;
        final long totalBytes;
        final String failure;
        final int prefixBytes;
        final long prefixHits;
        final long headerWaitMs;
        final long bodyReadMs;
        final int completedRanges;
        final int abortedRanges;

        Snapshot(
                int requests,
                int status,
                int peakCacheBytes,
                long bytes,
                long totalBytes,
                String failure,
                int prefixBytes,
                long prefixHits,
                long headerWaitMs,
                long bodyReadMs,
                int completedRanges,
                int abortedRanges
        ) {
            this.requests = requests;
            this.status = status;
            this.peakCacheBytes = peakCacheBytes;
            this.bytes = bytes;
            this.totalBytes = totalBytes;
            this.failure = failure;
            this.prefixBytes = prefixBytes;
            this.prefixHits = prefixHits;
            this.headerWaitMs = headerWaitMs;
            this.bodyReadMs = bodyReadMs;
            this.completedRanges = completedRanges;
            this.abortedRanges = abortedRanges;
        }
    }

}
