/*
 * Media3 DataSource that fetches one HTTP media resource per open(), after AppMediaUrlPolicy has
 * normalized and approved its URL. open() sends a GET without redirects or compression and adds a
 * Range header when the DataSpec asks for an offset or a length. It accepts only 200 or 206
 * responses whose Content-Range and Content-Length agree with the request. read() streams the body
 * while counting down the expected bytes, and close() releases the stream and connection and
 * resets per-open state so the instance can be opened again. An optional ReadStats, shared by all
 * sources one Factory creates, accumulates counts, timings and in-flight durations.
 */
package com.altedex.app;

import android.net.Uri;
import android.os.SystemClock;

import androidx.media3.common.C;
import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Opens only policy-approved media URLs, without following redirects, and validates byte ranges. */

final class AppStrictMediaDataSource extends BaseDataSource {
        /**
         * Produces the connection for an already normalized URL. The shorter constructors supply
         * one that casts URL.openConnection() to HttpURLConnection.
         */
        interface ConnectionFactory {
                HttpURLConnection open(String url) throws IOException;
        }

        /**
         * The counters are atomic so that sources on different threads can update them. The two
         * in-flight counts use this object's monitor instead, because each increment or decrement
         * must be paired with setting or clearing the matching start time.
         */
        static final class ReadStats {
                final AtomicLong opened = new AtomicLong();
                final AtomicLong openFailures = new AtomicLong();
                final AtomicLong openNanos = new AtomicLong();
                final AtomicLong bytesRead = new AtomicLong();
                final AtomicLong readNanos = new AtomicLong();
                final AtomicLong readFailures = new AtomicLong();
                /**
                 * Elapsed-realtime ms at which the current run of overlapping opens began, or 0
                 * when none is in flight. readStartedElapsedMs follows the same rule for reads.
                 */
                volatile long openStartedElapsedMs;
                volatile long readStartedElapsedMs;
                // Guarded by this object: how many opens and reads are in flight.
                int openInFlight;
                int readInFlight;

                /**
                 * Nanosecond totals are truncated to whole ms. In-flight durations are measured
                 * from the start fields, with 0 meaning nothing is in flight; an open stamped at
                 * 10000 ms and sampled at 10250 ms reports 250.
                 */
                Snapshot snapshot() {
                        long now = SystemClock.elapsedRealtime();
                        long started = openStartedElapsedMs;
                        long readStarted = readStartedElapsedMs;
                        return new Snapshot(
                                opened.get(),
                                openFailures.get(),
                                openNanos.get() / 1_000_000L,
                                bytesRead.get(),
                                readNanos.get() / 1_000_000L,
                                readFailures.get(),
                                started == 0L ? 0L : Math.max(0L, now - started),
                                readStarted == 0L ? 0L : Math.max(0L, now - readStarted)
                        );
                }

                static final class Snapshot {
                        final long opened;
                        final long openFailures;
                        final long openMs;
                        final long bytesRead;
                        final long readMs;
                        final long readFailures;
                        final long openInFlightMs;
                        final long readInFlightMs;

                        Snapshot(
                                long opened,
                                long openFailures,
                                long openMs,
                                long bytesRead,
                                long readMs,
                                long readFailures,
                                long openInFlightMs,
                                long readInFlightMs
                        ) {
                                this.opened = opened;
                                this.openFailures = openFailures;
                                this.openMs = openMs;
                                this.bytesRead = bytesRead;
                                this.readMs = readMs;
                                this.readFailures = readFailures;
                                this.openInFlightMs = openInFlightMs;
                                this.readInFlightMs = readInFlightMs;
                        }
                }
        }

        private final String apiBaseUrl;
        private final boolean allowLocalQa;
        private final ReadStats readStats;
        private final ConnectionFactory connections;
        /**
         * Per-open state, set by a successful open() and cleared by close() or a failed open().
         * bytesRemaining is C.LENGTH_UNSET when the length is unknown.
         */
        private HttpURLConnection connection;
        private InputStream input;
        private Uri uri;
        private long bytesRemaining;
        private boolean opened;

        AppStrictMediaDataSource(String apiBaseUrl, boolean allowLocalQa) {
                this(apiBaseUrl, allowLocalQa, null);
        }

        AppStrictMediaDataSource(
                String apiBaseUrl,
                boolean allowLocalQa,
                ReadStats readStats
        ) {
                this(apiBaseUrl, allowLocalQa, readStats, url -> (HttpURLConnection) new URL(url)
                        .openConnection());
        }

        AppStrictMediaDataSource(String apiBaseUrl, boolean allowLocalQa,
                ReadStats readStats, ConnectionFactory connections) {
                // Marks this as a network source for BaseDataSource's transfer listeners.
                super(true);
                this.apiBaseUrl = apiBaseUrl;
                this.allowLocalQa = allowLocalQa;
                this.readStats = readStats;
                this.connections = connections;
        }

        @Override
        public long open(DataSpec dataSpec) throws IOException {
                // Callers must close() between opens. A failed open leaves connection null and
                // opened false, so a retry is allowed.
                if (opened || connection != null) {
                        throw new IOException("Previous media source is still open.");
                }
                // A null result from the policy, any method other than GET, or a request body
                // refuses the open before any connection is made.
                String currentUrl = AppMediaUrlPolicy.normalize(
                        apiBaseUrl,
                        dataSpec.uri.toString(),
                        allowLocalQa);
                if (currentUrl == null || dataSpec.httpMethod != DataSpec.HTTP_METHOD_GET
                        || dataSpec.httpBody != null) {
                        throw new IOException("Media route is unavailable.");
                }
                transferInitializing(dataSpec);
                // Open time is added in finally, so failed opens count too, and the in-flight
                // marker is reset to 0 once no open is in flight.
                long startedNanos = readStats == null
                        ? 0L
                        : SystemClock.elapsedRealtimeNanos();
                // Only the first of several overlapping opens stamps the start time, so
                // openInFlightMs covers the whole overlapping period.
                if (readStats != null) {
                        synchronized (readStats) {
                                if (readStats.openInFlight++ == 0) {
                                        readStats.openStartedElapsedMs = SystemClock.elapsedRealtime();
                                }
                        }
                }
                try {
                        HttpURLConnection next = connections.open(currentUrl);
                        // Assigned before configuring, so the catch block can disconnect it if a
                        // later step throws.
                        connection = next;
                        // With redirects off, a 3xx response reaches the status check and is
                        // rejected, so only the approved URL is fetched.
                        next.setInstanceFollowRedirects(false);
                        next.setRequestMethod("GET");
                        next.setConnectTimeout(8_000);
                        next.setReadTimeout(15_000);
                        // Identity encoding keeps Content-Length and Content-Range in raw body
                        // bytes, which the validation and the byte countdown rely on.
                        next.setRequestProperty("Accept-Encoding", "identity");
                        // Position 100 with length 50 sends bytes=100-149, and position 100 with
                        // an unset length sends bytes=100-. A very large length makes the end wrap
                        // negative, which the overflow check rejects.
                        if (dataSpec.position > 0L || dataSpec.length != C.LENGTH_UNSET) {
                                String range = "bytes=" + dataSpec.position + "-";
                                if (dataSpec.length != C.LENGTH_UNSET && dataSpec.length > 0L) {
                                        long end = dataSpec.position + dataSpec.length - 1L;
                                        if (end < dataSpec.position) {
                                                throw new IOException("Media byte range overflow.");
                                        }
                                        range += end;
                                }
                                next.setRequestProperty("Range", range);
                        }
                        // HttpStatusException keeps the rejected code for callers.
                        int status = next.getResponseCode();
                        if (status != HttpURLConnection.HTTP_OK
                                        && status != HttpURLConnection.HTTP_PARTIAL) {
                                throw new HttpStatusException(status);
                        }
                        long responseLength = validatedResponseLength(
                                dataSpec,
                                status,
                                next.getHeaderField("Content-Range"),
                                next.getHeaderField("Content-Length"));
                        input = next.getInputStream();
                        uri = Uri.parse(currentUrl);
                        // A requested length takes precedence; validation has already checked that
                        // any declared response length equals it.
                        bytesRemaining = dataSpec.length != C.LENGTH_UNSET
                                ? dataSpec.length
                                : responseLength;
                        opened = true;
                        transferStarted(dataSpec);
                        if (readStats != null) readStats.opened.incrementAndGet();
                        return responseLength;
                } catch (IOException | RuntimeException error) {
                        if (readStats != null) readStats.openFailures.incrementAndGet();
                        if (connection != null) connection.disconnect();
                        connection = null;
                        input = null;
                        uri = null;
                        if (error instanceof IOException) throw (IOException) error;
                        throw new IOException("Media source could not open.", error);
                } finally {
                        if (readStats != null) {
                                readStats.openNanos.addAndGet(Math.max(
                                        0L,
                                        SystemClock.elapsedRealtimeNanos() - startedNanos));
                                synchronized (readStats) {
                                        if (--readStats.openInFlight == 0) {
                                                readStats.openStartedElapsedMs = 0L;
                                        }
                                }
                        }
                }
        }

        /**
         * Returns the number of bytes the response will deliver, or C.LENGTH_UNSET when a 200
         * response has no Content-Length. With position 100, length 50, status 206, Content-Range
         * bytes 100-149/1000 and Content-Length 50, the result is 50. A total of 149 or less, a
         * start other than 100, or a Content-Length other than 50 throws.
         */
        static long validatedResponseLength(
                DataSpec dataSpec,
                int status,
                String contentRange,
                String contentLength
        ) throws IOException {
                try {
                        long headerLength = C.LENGTH_UNSET;
                        if (contentLength != null) {
                                String trimmed = contentLength.trim();
                                // Accepts up to 19 digits with no sign. A value above
                                // Long.MAX_VALUE throws NumberFormatException, which the outer
                                // catch turns into an IOException.
                                if (!trimmed.matches("[0-9]{1,19}")) {
                                        throw new IOException("Invalid media content length.");
                                }
                                headerLength = Long.parseLong(trimmed);
                        }
                        // A 200 answer to an offset request would deliver the body from byte 0, so
                        // reading it would return the wrong bytes.
                        if (dataSpec.position > 0L && status != HttpURLConnection.HTTP_PARTIAL) {
                                throw new IOException("Media server ignored the requested byte range.");
                        }
                        // A 206 is accepted even for position 0, but its declared start must equal
                        // the requested position exactly.
                        if (status == HttpURLConnection.HTTP_PARTIAL) {
                                String declared = contentRange == null
                                        ? ""
                                        : contentRange.trim();
                                Matcher range = Pattern.compile(
                                                "bytes ([0-9]{1,19})-([0-9]{1,19})/"
                                                        + "([0-9]{1,19}|\\*)")
                                        .matcher(declared);
                                if (!range.matches()) {
                                        throw new IOException("Invalid media content range.");
                                }
                                long start = Long.parseLong(range.group(1));
                                long end = Long.parseLong(range.group(2));
                                if (start != dataSpec.position || end < start) {
                                        throw new IOException("Media range position changed.");
                                }
                                // The range is inclusive, so 100-149 is 50 bytes. addExact turns
                                // the one overflowing case, 0 through Long.MAX_VALUE, into an
                                // IOException.
                                long length = Math.addExact(end - start, 1L);
                                // An unknown total, written as *, skips this check. A known total
                                // must be larger than the last byte index.
                                if (!"*".equals(range.group(3))
                                                && Long.parseLong(range.group(3)) <= end) {
                                        throw new IOException("Media range total is invalid.");
                                }
                                if (dataSpec.length != C.LENGTH_UNSET
                                                && length != dataSpec.length) {
                                        throw new IOException("Media range end changed.");
                                }
                                if (headerLength != C.LENGTH_UNSET && headerLength != length) {
                                        throw new IOException(
                                                "Media range content length changed.");
                                }
                                return length;
                        }
                        // For 200 responses only a declared Content-Length is compared. If it is
                        // absent, the response is accepted and its length is reported as unknown.
                        if (dataSpec.length != C.LENGTH_UNSET
                                        && headerLength != C.LENGTH_UNSET
                                        && headerLength != dataSpec.length) {
                                throw new IOException("Media content length changed.");
                        }
                        return headerLength;
                } catch (NumberFormatException | ArithmeticException error) {
                        throw new IOException("Media range overflow.", error);
                }
        }

        @Override
        public int read(byte[] target, int offset, int length) throws IOException {
                // A zero-length request returns 0 even before the open check.
                if (length == 0) return 0;
                if (!opened || input == null) {
                        throw new IOException("Media source is not open.");
                }
                // Reached once the requested or declared length has been fully consumed.
                if (bytesRemaining == 0L) return C.RESULT_END_OF_INPUT;
                // The cast cannot overflow, because the minimum never exceeds the int length
                // argument.
                int readLength = bytesRemaining == C.LENGTH_UNSET
                        ? length
                        : (int) Math.min(length, bytesRemaining);
                long startedNanos = readStats != null
                        ? SystemClock.elapsedRealtimeNanos()
                        : 0L;
                if (readStats != null) {
                        synchronized (readStats) {
                                if (readStats.readInFlight++ == 0) {
                                        readStats.readStartedElapsedMs = SystemClock.elapsedRealtime();
                                }
                        }
                }
                int count;
                try {
                        count = input.read(target, offset, readLength);
                } catch (IOException | RuntimeException error) {
                        if (readStats != null) {
                                readStats.readFailures.incrementAndGet();
                        }
                        throw error;
                } finally {
                        if (readStats != null) {
                                readStats.readNanos.addAndGet(Math.max(
                                        0L,
                                        SystemClock.elapsedRealtimeNanos() - startedNanos));
                                synchronized (readStats) {
                                        if (--readStats.readInFlight == 0) {
                                                readStats.readStartedElapsedMs = 0L;
                                        }
                                }
                        }
                }
                // End of stream before an expected count is reached counts as a read failure and
                // raises EOFException. With an unknown length it is a normal end.
                if (count == -1) {
                        if (bytesRemaining != C.LENGTH_UNSET && bytesRemaining > 0L) {
                                if (readStats != null) {
                                        readStats.readFailures.incrementAndGet();
                                }
                                throw new EOFException();
                        }
                        return C.RESULT_END_OF_INPUT;
                }
                // Only data-bearing results reach this point. Each one shortens bytesRemaining and
                // is reported to ReadStats and to the transfer listeners.
                if (bytesRemaining != C.LENGTH_UNSET) bytesRemaining -= count;
                if (readStats != null) readStats.bytesRead.addAndGet(count);
                bytesTransferred(count);
                return count;
        }

        @Override
        public Uri getUri() {
                return uri;
        }

        @Override
        public Map<String, List<String>> getResponseHeaders() {
                // Empty before open and after close, since both leave connection null.
                return connection == null ? Collections.emptyMap() : connection.getHeaderFields();
        }

        @Override
        public void close() throws IOException {
                // The cleanup in finally runs even when closing the stream fails, and that failure
                // is rethrown only afterwards. transferEnded fires only after a successful open
                // set opened, and a second close() finds nothing to release.
                IOException stream = null;
                try {
                        if (input != null) input.close();
                } catch (IOException error) {
                        stream = error;
                } finally {
                        input = null;
                        if (connection != null) connection.disconnect();
                        connection = null;
                        uri = null;
                        bytesRemaining = 0L;
                        if (opened) {
                                opened = false;
                                transferEnded();
                        }
                }
                if (stream != null) throw stream;
        }

    /**
     * Exposes the rejected HTTP status as statusCode, separate from other IO failures.
     */
    static final class HttpStatusException extends IOException {
            final int statusCode;

    HttpStatusException(int statusCode) {
                    super("Media response rejected (HTTP " + statusCode + ").");
            this.statusCode = statusCode;
    }
    }

    /**
     * Every source it creates shares this factory's ReadStats, so the counters aggregate across
     * all of them.
     */
    static final class Factory implements DataSource.Factory {
            private final String apiBaseUrl;
            private final boolean allowLocalQa;
            private final ReadStats readStats;

    Factory(String apiBaseUrl, boolean allowLocalQa) {
                    this(apiBaseUrl, allowLocalQa, null);
    }

    Factory(String apiBaseUrl, boolean allowLocalQa, ReadStats readStats) {
                    this.apiBaseUrl = apiBaseUrl;
            this.allowLocalQa = allowLocalQa;
            this.readStats = readStats;
    }

    @Override
            public DataSource createDataSource() {
                    return new AppStrictMediaDataSource(
                            apiBaseUrl, allowLocalQa, readStats);
            }
    }
}
