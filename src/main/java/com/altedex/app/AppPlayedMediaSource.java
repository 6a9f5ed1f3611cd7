/*
 * Serves a requested media byte range to the player, using the authorized disk cache for bytes it
 * already holds for the leased content and the upstream DataSource for the rest. Bytes fetched
 * from upstream for that content are written back to the cache in a batch. open checks the lease
 * and chooses one of two modes: a disk-backed range (identity set) or a plain upstream
 * pass-through (identity null). In disk-backed mode, read alternates between cache.readPlayed and
 * an upstream subrange that covers only the gap up to the next cached byte. Each step re-checks
 * the lease through check, and any failure sets failed so later calls throw until close resets the
 * instance for reuse.
 */
package com.altedex.app;

import android.net.Uri;

import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;

import java.io.EOFException;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

final class AppPlayedMediaSource implements DataSource {
    private final AppAuthorizedMediaCache cache;
    private final DataSource upstream;
    private final AppAuthorizedMediaCache.LeaseProvider provider;

    /**
     * Non-null from open until close, so a second open without a close in between is rejected.
     */
    private DataSpec spec;
    private AppAuthorizedMediaCache.Lease lease;
    /**
     * position is the absolute offset of the next byte to read; remaining counts the bytes still
     * owed, or C.LENGTH_UNSET (-1) when the range is unbounded.
     */
    private long position;
    private long remaining;
    private boolean closed;
    private boolean failed;
    private boolean upstreamOpen;
    private boolean upstreamNeedsClose;
    /**
     * Where the open upstream subrange now stands and how many of its bytes are left; read
     * compares upstreamPosition with position to see that disk reads have moved past it.
     */
    private long upstreamPosition;
    private long upstreamRemaining;
    /**
     * Bytes served from disk since open; once this is non-zero, upstream may no longer shrink the
     * range.
     */
    private long diskServed;
    private AppAuthorizedMediaCache.PlayedWriteBatch writeBatch;
    private AppMediaContentIdentity identity;

    AppPlayedMediaSource(AppAuthorizedMediaCache cache, DataSource upstream,
            AppAuthorizedMediaCache.LeaseProvider provider) {
        this.cache = cache;
        this.upstream = upstream;
        this.provider = provider;
    }

    @Override
    public void addTransferListener(TransferListener transferListener) { upstream.addTransferListener(transferListener); }

    @Override
    public long open(DataSpec requested) throws IOException {
        if (spec != null) throw new IOException("Previous played media source is open.");
        this.spec = requested;
        closed = false;
        failed = false;
        position = requested.position;
        remaining = requested.length;
        diskServed = 0L;
        try {
            lease = provider.current();
            long upstreamLength = -1L;
            // A lease is used only for the exact URL of a plain GET with no body; any other
            // request sharing the lease fails.
            if (lease != null) {
                cache.checkCurrentLease(lease, provider);
                if (!lease.url.equals(requested.uri.toString())
                        || requested.httpMethod != DataSpec.HTTP_METHOD_GET
                        || requested.httpBody != null) {
                    throw new IOException("Media lease source changed.");
                }
                identity = lease.content;
            }
            // Without content identity, or when starting at or past its end, the request bypasses
            // the cache entirely.
            if (identity == null || position >= identity.totalBytes) {
                identity = null;
            }
            // With identity the length is known without contacting upstream: with totalBytes 10000
            // and position 4000, an unbounded request becomes 6000 bytes. A request longer than
            // what remains switches to upstream-only mode, and in disk-backed mode upstream is
            // opened lazily in read.
            if (identity != null) {
                long contiguous = identity.totalBytes - position;
                if (remaining == -1L) remaining = contiguous;
                else if (remaining > contiguous) identity = null;
                upstreamLength = remaining;
            }
            if (identity == null) upstreamLength = openUpstream();
            return upstreamLength;
        } catch (IOException | RuntimeException error) {
            failed = true;
            throw error;
        }
    }

    /**
     * Runs before and after each external call. It fails after close or an error, when the lease
     * is no longer current, or when a lease appears for a source that was opened without one.
     */
    private void check() throws IOException {
        if (closed || spec == null || failed) throw new IOException("Played media source is closed or failed.");
        if (lease != null) cache.checkCurrentLease(lease, provider);
        else if (provider.current() != null) throw new IOException("Media lease changed.");
    }

    private long openUpstream() throws IOException {
        check();
        long knownLength = remaining;
        if (identity != null) {
            // nextPlayedPosition gives where the next cached byte lies, so upstream covers only
            // the gap before it: with position 1000, remaining 5000 and next 3000, knownLength is
            // 2000.
            long next = cache.nextPlayedPosition(lease, provider, position + 1L, position + remaining);
            knownLength = next - position;
            if (knownLength <= 0L || knownLength > remaining) throw new IOException("Invalid played media gap.");
        }
        DataSpec subrange = identity == null
                ? spec.subrange(position - spec.position)
                : spec.subrange(position - spec.position, knownLength);
        // Set before upstream.open so that an open that throws is still closed by closeUpstream,
        // as the DataSource contract requires.
        upstreamNeedsClose = true;
        try {
            long length = upstream.open(subrange);
            upstreamOpen = true;
            check();
            if (length < C.LENGTH_UNSET) throw new IOException("Invalid media length.");
            if (identity != null && length != C.LENGTH_UNSET && length != knownLength) {
                // Upstream reports a different length: fall back to upstream only
                // if nothing was served from disk yet and the range can shrink.
                if (diskServed != 0 || knownLength != remaining || length > knownLength) {
                    throw new IOException("Ready media length changed.");
                }
                identity = null;
                remaining = length;
            }
            // Returns remaining rather than the gap length, so the caller of open sees the length
            // of the whole requested range.
            if (remaining == C.LENGTH_UNSET) remaining = length;
            else length = remaining;
            upstreamPosition = position;
            // In disk-backed mode upstream supplies only the gap, so its budget is knownLength,
            // not remaining.
            upstreamRemaining = identity == null ? remaining : knownLength;
            return length;
        } catch (IOException | RuntimeException error) {
            failed = true;
            throw error;
        }
    }

    private void closeUpstream() throws IOException {
        // upstreamOpen is cleared before closing, but upstreamNeedsClose only after a successful
        // close, so a close that throws is tried again by the next closeUpstream.
        if (!upstreamNeedsClose) return;
        upstreamOpen = false;
        try {
            upstream.close();
            upstreamNeedsClose = false;
        } catch (IOException | RuntimeException error) {
            failed = true;
            throw error;
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        check();
        if (offset < 0 || length < 0 || offset > buffer.length - length) throw new IndexOutOfBoundsException();
        if (length == 0) return 0;
        if (remaining == 0L) return C.RESULT_END_OF_INPUT;
        // Each read is capped at 64 KiB and at the bytes still owed.
        int request = Math.min(length, 65536);
        if (remaining != C.LENGTH_UNSET) request = (int) Math.min(request, remaining);
        int read = 0;
        try {
            if (identity != null) read = cache.readPlayed(lease, provider, position, buffer, offset, request);
            // A disk hit makes the open upstream stale, so it is closed here and reopened at the
            // new position when the next gap is reached.
            if (read > 0) {
                closeUpstream();
                diskServed += read;
            } else {
                // Upstream is reopened in three cases: disk reads moved position past it, its gap
                // is used up, or a cached range now starts before the gap ends, so bytes already
                // on disk are not fetched again.
                boolean nonContiguous = upstreamPosition != position;
                if (upstreamOpen && (nonContiguous || upstreamRemaining == 0L)) closeUpstream();
                if (upstreamOpen && identity != null) {
                    long next = cache.nextPlayedPosition(lease, provider, position + 1L, position + remaining);
                    if (next - position < upstreamRemaining) closeUpstream();
                }
                if (!upstreamOpen) openUpstream();
                // The length fallback in openUpstream may leave zero bytes to read.
                if (remaining == 0L) return C.RESULT_END_OF_INPUT;
                if (remaining != C.LENGTH_UNSET) request = (int) Math.min(request, remaining);
                if (upstreamRemaining != C.LENGTH_UNSET) request = (int) Math.min(request, upstreamRemaining);
                read = upstream.read(buffer, offset, request);
                check();
                // An early end is an error only for a bounded range; when remaining is
                // C.LENGTH_UNSET the end is passed through.
                if (read == C.RESULT_END_OF_INPUT && remaining > 0L) {
                    throw new EOFException("Media source ended before the required bytes were read.");
                }
                if (read < C.RESULT_END_OF_INPUT || read > request) {
                    throw new IOException("Media source exceeded demand.");
                }
                if (read > 0) {
                    upstreamPosition += read;
                    if (upstreamRemaining != C.LENGTH_UNSET) upstreamRemaining -= read;
                    // In disk-backed mode, upstream bytes are appended at their absolute position.
                    // If an append returns false the batch is dropped, and the next upstream read
                    // begins a new one.
                    if (identity != null) {
                        if (writeBatch == null) writeBatch = cache.beginPlayedWriteBatch(lease, provider);
                        if (writeBatch != null && !cache.appendPlayedWriteBatch(writeBatch, position, buffer, offset, read)) writeBatch = null;
                    }
                }
            }
            check();
            // The batch is finished when this read delivers the last bytes owed; any other open
            // batch is finished by close.
            if (writeBatch != null && read > 0 && remaining != C.LENGTH_UNSET && read == remaining) {
                cache.finishPlayedWriteBatch(writeBatch);
                writeBatch = null;
            }
            // position advances only after the last check succeeds, so a read that fails does not
            // move it.
            check();
            if (read > 0) {
                position += read;
                if (remaining != C.LENGTH_UNSET) remaining -= read;
            }
            return read;
        } catch (IOException | RuntimeException error) {
            failed = true;
            cache.discardPlayedWriteBatch(writeBatch);
            writeBatch = null;
            throw error;
        }
    }

    @Nullable @Override public Uri getUri() { return spec == null ? null : spec.uri; }
    /**
     * Headers come from upstream only while its subrange is open; ranges served from disk report
     * none.
     */
    @Override public Map<String, List<String>> getResponseHeaders() { return upstreamOpen ? upstream.getResponseHeaders() : Collections.emptyMap(); }

    @Override
    public void close() throws IOException {
        // The reset runs in finally, so a failing upstream close still clears state and the
        // instance can be opened again; position and remaining are reset by the next open.
        closed = true;
        try {
            closeUpstream();
        } finally {
            cache.finishPlayedWriteBatchOnClose(writeBatch);
            writeBatch = null;
            spec = null;
            lease = null;
            identity = null;
            upstreamOpen = false;
            upstreamNeedsClose = false;
            failed = false;
            diskServed = 0L;
            upstreamPosition = 0L;
            upstreamRemaining = 0L;
        }
    }
}
