/*
 * Obtains a short-lived frame lease for an episode over HTTPS, then downloads single JPEG frames
 * at whole target seconds under that lease and decodes them into bitmaps. Call lease() first, then
 * frame() for each target; the returned Lease holds the token, the allowed second range and
 * elapsed-clock expiry that frame() checks again. Each request goes through open(), which binds
 * the connection to a Call so cancel() from another thread can disconnect it, and a finally block
 * detaches and disconnects it. Call also holds the deadline that caps every connect and read
 * timeout, and check() runs between steps so cancellation, interruption or the deadline stops work
 * early.
 */
package com.altedex.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

class AppScrubFrameLeaseClient {
    static final String PROTOCOL = "target_second_frame_v1";
    static final int MAX_BYTES = 128 * 1024;
    static final int MAX_DIMENSION = 320;
    private static final Pattern UUID = Pattern.compile(
        "[0-9a-fA-F]{8}(?:-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}");
    /**
     * The exact key set a lease response must have; its size of 11 is the count compared against
     * in lease().
     */
    private static final Set<String> LEASE_FIELDS = new HashSet<>(Arrays.asList(
        "protocol", "episodeId", "scope", "generationId", "leaseToken",
        "expiresAt", "expiresInSeconds", "minTargetSecond", "maxTargetSecond",
        "mimeType", "maxImageBytes"));
    private final String base;
    private final Connections connections;

    AppScrubFrameLeaseClient(String raw) { this(raw, url -> (HttpURLConnection)url.openConnection()); }

    AppScrubFrameLeaseClient(String raw, Connections connections) {
        String normalized = "";
        try {
            URI u = new URI(raw == null ? "" : raw);
            if ("https".equalsIgnoreCase(u.getScheme()) && u.getHost() != null
                && u.getRawUserInfo() == null && u.getRawQuery() == null
                && u.getRawFragment() == null && "/api/v1".equals(u.getRawPath()))
                normalized = u.toASCIIString();
        } catch (Exception ignored) { }
        base = normalized;
        this.connections = connections;
    }

    /**
     * Posts the episode and scope, requires status 200 and a bounded body of at most 4096 bytes,
     * checks the key set in the raw text, then hands the body to parseLease with the elapsed times
     * taken before and after the request.
     */
    Lease lease(String episode, String country, String scope, String bearer,
                long requestedExpiry, Call call) throws IOException {
        if (!uuid(episode) || (!scope.equals("full") && !scope.equals("preview")))
            throw new IOException("Invalid frame scope.");
        long start = SystemClock.elapsedRealtime();
        HttpURLConnection c = null;
        try {
            c = open("/app/scrub-frame-leases", bearer, call);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            c.setRequestProperty("Accept", "application/json");
            byte[] body;
            try {
                JSONObject j = new JSONObject().put("episodeId", episode).put("scope", scope);
                // Country is sent only when it is exactly two upper-case letters; otherwise it is
                // left out and the request still goes ahead.
                if (country != null && country.matches("[A-Z]{2}")) j.put("country", country);
                body = j.toString().getBytes(StandardCharsets.UTF_8);
            } catch (Exception e) {
                throw new IOException("Invalid frame scope.");
            }
            // Fixed-length mode sends exactly body.length bytes, so the length is set before the
            // output stream is opened.
            c.setFixedLengthStreamingMode(body.length);
            call.check();
            try (OutputStream out = c.getOutputStream()) { call.check(); out.write(body); }
            call.check();
            int s = c.getResponseCode();
            if (s != 200) throw new Failure(s);
            // The read timeout is reset after the response code so that reading the body gets only
            // the time left before the deadline.
            c.setReadTimeout(call.timeout());
            String text;
            try (InputStream in = c.getInputStream()) {
                text = new String(readBounded(in, 4096, call), StandardCharsets.UTF_8);
            }
            // Scan the raw text for keys, since JSONObject would silently collapse duplicates.
            Matcher matcher = Pattern.compile("\"([A-Za-z][A-Za-z0-9]*)\"\\s*:").matcher(text);
            Set<String> fields = new HashSet<>();
            int count = 0;
            while (matcher.find()) {
                count++;
                if (!fields.add(matcher.group(1))) throw new IOException("Duplicate lease field.");
            }
            // Both checks are needed: the set rules out missing or extra names, and the count
            // rules out a repeated key that the set alone would hide.
            if (count != 11 || !fields.equals(LEASE_FIELDS))
                throw new IOException("Unexpected lease fields.");
            return parseLease(text, episode, scope, requestedExpiry, start,
                SystemClock.elapsedRealtime());
        } finally {
            if (c != null) { call.detach(c); c.disconnect(); }
        }
    }

    /**
     * Rechecks the parsed object strictly: exact keys, protocol, the requested episode and scope,
     * a UUID generation, a token of the right form, JPEG type, a byte limit equal to MAX_BYTES and
     * a minimum second of 0. Any parse or type error becomes the same IOException.
     */
    static Lease parseLease(String raw, String episode, String scope,
                            long requestedExpiry, long start, long read) throws IOException {
        try {
            JSONObject j = new JSONObject(raw);
            Set<String> fields = new HashSet<>(); Iterator<String> keys = j.keys();
            while (keys.hasNext()) fields.add(keys.next());
            if (!fields.equals(LEASE_FIELDS) ||
                !PROTOCOL.equals(string(j, "protocol")) ||
                !episode.equals(string(j, "episodeId")) ||
                !scope.equals(string(j, "scope")) ||
                !uuid(string(j, "generationId")) ||
                !token(string(j, "leaseToken")) ||
                !"image/jpeg".equals(string(j, "mimeType")) ||
                integer(j, "maxImageBytes") != MAX_BYTES ||
                integer(j, "minTargetSecond") != 0)
                throw new IOException("Invalid frame lease.");
            int inSeconds = integer(j, "expiresInSeconds");
            int max = integer(j, "maxTargetSecond");
            // Lifetime must be 1 to 300 seconds, and the last second 0 to 3599; preview scope
            // allows at most second 17.
            if (inSeconds < 1 || inSeconds > 300 || max < 0 || max > 3_599 ||
                (scope.equals("preview") && max > 17))
                throw new IOException("Invalid frame lease range.");
            String expiry = string(j, "expiresAt");
            // The absolute expiry must parse as UTC but its value is only stored, not used in the
            // elapsed-time arithmetic.
            parseUtc(expiry);
            // Lifetime shrinks by the request round-trip and is capped by the caller's deadline.
            long observedLifetime = inSeconds * 1_000L -
                Math.max(0L, read - start);
            // Worked example: inSeconds 60, start 1000, read 1400 gives 60000 - 400 = 59600 ms;
            // requestedExpiry 31400 leaves 30000 ms, so lifetime is 30000 and expiresElapsed is
            // 31400.
            long remainingRequest = Math.max(0L, requestedExpiry - read);
            long lifetime = Math.min(observedLifetime, remainingRequest);
            if (lifetime <= 0L) throw new IOException("Expired frame lease.");
            // renewAfterElapsed is read plus the server lifetime plus 2 seconds, e.g. 1400 + 62000
            // = 63400 in the example above, and is not capped by the caller's deadline.
            return new Lease(episode, scope, string(j, "generationId"),
                string(j, "leaseToken"), read + lifetime, 0, max, expiry,
                read + (inSeconds + 2L) * 1_000L);
        } catch (IOException e) { throw e; }
        catch (Exception e) { throw new IOException("Invalid frame lease."); }
    }

    /**
     * Rejects a null, malformed, out-of-range or already expired lease before any network work,
     * then validates response headers before reading the body, reads at most MAX_BYTES, and
     * requires the byte count to equal the declared Content-Length.
     */
    Bitmap frame(Lease lease, int target, String country, String bearer, Call call)
            throws IOException {
        if (lease == null || !uuid(lease.episode) || !uuid(lease.generation) ||
            !token(lease.token) || (!lease.scope.equals("full") &&
            !lease.scope.equals("preview")) || target < lease.minimum ||
            target > lease.maximum || SystemClock.elapsedRealtime() >= lease.expiresElapsed)
            throw new IOException("Frame target or lease expired.");
        HttpURLConnection c = null;
        try {
            String query = country != null && country.matches("[A-Z]{2}")
                ? "?country=" + country : "";
            c = open("/app/scrub-frame-leases/" + lease.token + "/frames/" + target +
                query, bearer, call);
            c.setRequestMethod("GET"); c.setRequestProperty("Accept", "image/jpeg");
            call.check();
            int s = c.getResponseCode();
            if (s != 200) throw new Failure(s);
            int expected = validateHeaders(c, lease, target);
            c.setReadTimeout(call.timeout());
            byte[] bytes;
            try (InputStream in = c.getInputStream()) {
                bytes = readBounded(in, MAX_BYTES, call);
            }
            call.check();
            if (bytes.length != expected) throw new IOException("Frame byte length mismatch.");
            // Width and height are read from the headers a second time here; decode() compares
            // them with what the JPEG itself reports.
            Bitmap bitmap = decode(bytes, positiveInt(header(c, "X-Scrub-Width"), MAX_DIMENSION),
                positiveInt(header(c, "X-Scrub-Height"), MAX_DIMENSION));
            try {
                call.check();
                // A bitmap finished after cancellation, the deadline or lease expiry is recycled
                // before the error is thrown, so the caller never receives it.
                if (SystemClock.elapsedRealtime() >= lease.expiresElapsed)
                    throw new IOException("Frame lease expired during decode.");
            } catch (IOException e) { bitmap.recycle(); throw e; }
            return bitmap;
        } finally { if (c != null) { call.detach(c); c.disconnect(); } }
    }

    /**
     * The checks run before the URL is built, so an empty base or a bearer containing CR or LF
     * never reaches a request header.
     */
    private HttpURLConnection open(String path, String bearer, Call call) throws IOException {
        call.check();
        if (base.isEmpty() || bearer == null || bearer.isEmpty() ||
            bearer.indexOf('\r') >= 0 || bearer.indexOf('\n') >= 0)
            throw new IOException("Frame session unavailable.");
        HttpURLConnection c = connections.open(new URL(base + path));
        try {
            // The connection is bound first so a cancel() arriving during setup can already
            // disconnect it; redirects and caches are disabled on every request.
            call.bind(c); c.setInstanceFollowRedirects(false); c.setUseCaches(false);
            c.setConnectTimeout(call.timeout()); c.setReadTimeout(call.timeout());
            c.setRequestProperty("Authorization", "Bearer " + bearer);
            c.setRequestProperty("Accept-Encoding", "identity");
            c.setRequestProperty("Cache-Control", "no-store");
            return c;
        } catch (IOException | RuntimeException e) { call.detach(c); c.disconnect(); throw e; }
    }

    /**
     * Every listed header must appear exactly once with the expected value; the returned
     * Content-Length, limited to MAX_BYTES, is the exact body size frame() will require.
     */
    static int validateHeaders(HttpURLConnection c, Lease lease, int target) throws IOException {
        if (!"image/jpeg".equalsIgnoreCase(header(c, "Content-Type")) ||
            !privateNoStore(header(c, "Cache-Control")) ||
            !"nosniff".equalsIgnoreCase(header(c, "X-Content-Type-Options")) ||
            !PROTOCOL.equals(header(c, "X-Scrub-Protocol")) ||
            !lease.generation.equals(header(c, "X-Scrub-Generation")) ||
            !Integer.toString(target).equals(header(c, "X-Scrub-Target-Second")))
            throw new IOException("Frame metadata mismatch.");
        // Content-Encoding may be missing, but if it is present it must be identity, matching the
        // Accept-Encoding sent by open().
        String encoding = optionalHeader(c, "Content-Encoding");
        if (encoding != null && !"identity".equalsIgnoreCase(encoding))
            throw new IOException("Unexpected frame encoding.");
        int length = positiveInt(header(c, "Content-Length"), MAX_BYTES);
        positiveInt(header(c, "X-Scrub-Width"), MAX_DIMENSION);
        positiveInt(header(c, "X-Scrub-Height"), MAX_DIMENSION);
        if (!containsTarget(header(c, "X-Scrub-Start-Tick"),
            header(c, "X-Scrub-End-Tick"), header(c, "X-Scrub-Timebase-Num"),
            header(c, "X-Scrub-Timebase-Den"), target))
            throw new IOException("Frame presentation interval mismatch.");
        return length;
    }

    // True when target seconds lies in [start, end) ticks of the num/den timebase.
    static boolean containsTarget(String start, String end, String num, String den, int target)
            throws IOException {
        // Worked example: start 90000, end 180000, num 1, den 90000 and target 1 give t = 90000;
        // 90000 <= 90000 and 90000 < 180000, so it is true. BigInteger avoids overflow on values
        // of up to 80 digits.
        if (target < 0 || target > 3_599) return false;
        BigInteger s = decimal(start, true), e = decimal(end, false);
        BigInteger n = decimal(num, false), d = decimal(den, false);
        if (e.compareTo(s) <= 0) return false;
        BigInteger t = BigInteger.valueOf(target).multiply(d);
        return s.multiply(n).compareTo(t) <= 0 && t.compareTo(e.multiply(n)) < 0;
    }

    /**
     * Only the start tick may be zero; leading zeros and signs are rejected, and the length cap
     * bounds the BigInteger work.
     */
    private static BigInteger decimal(String v, boolean allowZero) throws IOException {
        if (v == null || v.length() > 80 ||
            !v.matches(allowZero ? "0|[1-9][0-9]*" : "[1-9][0-9]*"))
            throw new IOException("Invalid frame integer.");
        return new BigInteger(v);
    }

    static Bitmap decode(byte[] bytes, int width, int height) throws IOException {
        // Bounds and the fixed leading and trailing byte pairs are checked before BitmapFactory is
        // called, so a body that is not a complete JPEG of allowed size is rejected cheaply.
        if (bytes == null || bytes.length < 4 || bytes.length > MAX_BYTES ||
            width < 1 || height < 1 || width > MAX_DIMENSION || height > MAX_DIMENSION ||
            (bytes[0] & 255) != 255 || (bytes[1] & 255) != 216 ||
            (bytes[bytes.length - 2] & 255) != 255 || (bytes[bytes.length - 1] & 255) != 217)
            throw new IOException("Invalid complete JPEG.");
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // The bounds-only pass reads dimensions without allocating pixels, so a size mismatch
            // is caught before the full decode allocates memory.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
            if (bounds.outWidth != width || bounds.outHeight != height ||
                !"image/jpeg".equals(bounds.outMimeType))
                throw new IOException("JPEG dimensions mismatch.");
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            if (bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height ||
                bitmap.getAllocationByteCount() > MAX_DIMENSION * MAX_DIMENSION * 4)
                throw new IOException("Invalid decoded frame.");
            return bitmap;
        } catch (OutOfMemoryError e) {
            if (bitmap != null) bitmap.recycle();
            throw new IOException("Frame decode unavailable."); }
        catch (IOException e) { if (bitmap != null) bitmap.recycle(); throw e; }
        catch (RuntimeException e) {
            if (bitmap != null) bitmap.recycle();
            throw new IOException("Frame decode unavailable."); }
    }

    // Reads at most max bytes; one extra byte is requested so an oversized body is detected.
    static byte[] readBounded(InputStream in, int max, Call call) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(max, 4096));
        byte[] buffer = new byte[4096]; int zeros = 0; int n;
        while (true) {
            // beforeRead() fails once the deadline passes and narrows the connection's read
            // timeout to the time that remains, so each blocking read is bounded.
            call.beforeRead();
            // Asking for at most max + 1 - size bytes means a body of exactly max bytes ends on
            // end of stream, while one more byte trips the budget check; with max 4096 and 4096
            // bytes held, the request is for 1 byte.
            n = in.read(buffer, 0, Math.min(buffer.length, max + 1 - out.size()));
            call.check();
            if (n < 0) break;
            // More than three zero-length reads in a row end the loop with an error instead of
            // spinning; any non-empty read resets the counter.
            if (n == 0 && ++zeros > 3) throw new IOException("Empty frame stream.");
            if (n == 0) continue;
            zeros = 0;
            if (out.size() + n > max) throw new IOException("Frame byte budget exceeded.");
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Wraps optionalHeader so that a missing or empty value is an error.
     */
    private static String header(HttpURLConnection c, String name) throws IOException {
        String value = optionalHeader(c, name);
        if (value == null || value.isEmpty()) throw new IOException("Missing frame metadata.");
        return value;
    }

    /**
     * Matches names case-insensitively and skips the null-keyed status entry. Two or more values
     * under matching names, a value over 128 characters, one with surrounding whitespace, or one
     * with CR or LF is rejected.
     */
    private static String optionalHeader(HttpURLConnection c, String name) throws IOException {
        Map<String, List<String>> headers = c.getHeaderFields();
        if (headers == null) throw new IOException("Missing frame metadata.");
        String value = null; int count = 0;
        for (Map.Entry<String, List<String>> e : headers.entrySet())
            if (e.getKey() != null && name.equalsIgnoreCase(e.getKey())) {
                if (e.getValue() == null) throw new IOException("Invalid frame header.");
                for (String v : e.getValue()) { value = v; count++; }
            }
        if (count > 1 || (value != null && (value.length() > 128 || !value.equals(value.trim()) ||
            value.indexOf('\r') >= 0 || value.indexOf('\n') >= 0)))
            throw new IOException("Ambiguous frame header.");
        return value;
    }

    /**
     * Up to six digits with no leading zero or sign, so parseInt cannot overflow before the max
     * check.
     */
    private static int positiveInt(String value, int max) throws IOException {
        if (value == null || value.length() > 6 || !value.matches("[1-9][0-9]*"))
            throw new IOException("Invalid frame size.");
        int n = Integer.parseInt(value);
        if (n > max) throw new IOException("Frame size exceeds limit.");
        return n;
    }

    /**
     * Accepts exactly two distinct comma-separated directives, private and no-store, in either
     * order and any case; "private, private" fails the size check.
     */
    private static boolean privateNoStore(String value) {
        String[] parts = value.split(",", -1);
        if (parts.length != 2) return false;
        Set<String> directives = new HashSet<>();
        for (String part : parts) directives.add(part.trim().toLowerCase(Locale.ROOT));
        return directives.size() == 2 && directives.contains("private") &&
            directives.contains("no-store");
    }

    private static String string(JSONObject j, String key) throws Exception {
        Object v = j.get(key); if (!(v instanceof String)) throw new IOException("Invalid lease string."); return (String)v;
    }
    /**
     * Only Integer or Long values are accepted, so fractional numbers and numeric strings fail;
     * longs outside int range are rejected before the cast.
     */
    private static int integer(JSONObject j, String key) throws Exception {
        Object v = j.get(key); if (!(v instanceof Integer) && !(v instanceof Long)) throw new IOException("Invalid lease integer.");
        long n = ((Number)v).longValue(); if (n < Integer.MIN_VALUE || n > Integer.MAX_VALUE) throw new IOException("Lease integer overflow."); return (int)n;
    }
    static boolean uuid(String v) { return v != null && UUID.matcher(v).matches(); }

    // A lease token is exactly 32 bytes in canonical unpadded URL-safe Base64.
    private static boolean token(String v) {
        if (v == null || !v.matches("[A-Za-z0-9_-]{43}")) return false;
        // Decoding and re-encoding must give back the same string, which rejects inputs whose
        // unused trailing bits are not zero.
        try { byte[] bytes = Base64.decode(v, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP); return bytes.length == 32 && v.equals(Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP)); }
        catch (IllegalArgumentException e) { return false; }
    }

    /**
     * Accepts a Z or +00:00 suffix and up to nine fractional digits, but parses only the
     * whole-second part strictly; the formatted string is 20 characters, so the parse must consume
     * all of it.
     */
    private static long parseUtc(String raw) throws IOException {
        Matcher m = Pattern.compile("(\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2})(?:\\.(\\d{1,9}))?(?:Z|\\+00:00)").matcher(raw);
        if (!m.matches()) throw new IOException("Invalid lease expiry.");
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        f.setLenient(false); f.setTimeZone(TimeZone.getTimeZone("UTC"));
        ParsePosition p = new ParsePosition(0);
        Date d = f.parse(m.group(1) + "Z", p);
        if (d == null || p.getIndex() != 20) throw new IOException("Invalid lease expiry.");
        String fraction = m.group(2);
        // The fraction is padded or cut to milliseconds: "5" becomes "500" and "123456" becomes
        // "123".
        return d.getTime() + (fraction == null ? 0 : Integer.parseInt((fraction + "000").substring(0, 3)));
    }

    /**
     * Immutable lease state; expiresElapsed and renewAfterElapsed are on the
     * SystemClock.elapsedRealtime() scale, and minimum and maximum bound the target seconds
     * frame() accepts.
     */
    static final class Lease {
        final String episode, scope, generation, token; final long expiresElapsed;
        final int minimum, maximum; final String absoluteExpiry; final long renewAfterElapsed;
        Lease(String episode, String scope, String generation, String token,
              long expiresElapsed, int minimum, int maximum, String absoluteExpiry,
              long renewAfterElapsed) {
            this.episode = episode; this.scope = scope; this.generation = generation;
            this.token = token; this.expiresElapsed = expiresElapsed; this.minimum = minimum;
            this.maximum = maximum; this.absoluteExpiry = absoluteExpiry;
            this.renewAfterElapsed = renewAfterElapsed;
        }
    }
    interface Connections { HttpURLConnection open(URL url) throws IOException; }
    /**
     * Cancellation and deadline state shared by one operation; cancel() may come from another
     * thread, so the flag is atomic and the bound connection is volatile.
     */
    static final class Call {
        final AtomicBoolean cancelled = new AtomicBoolean(); final long deadline;
        private volatile HttpURLConnection connection;
        Call(long deadline) { this.deadline = deadline; }
        void check() throws IOException {
            if (cancelled.get() || Thread.currentThread().isInterrupted() ||
                SystemClock.elapsedRealtime() >= deadline)
                throw new IOException("Frame operation cancelled or expired.");
        }
        void bind(HttpURLConnection c) throws IOException { connection = c;
            // If cancel() ran before binding, it had no connection to close, so the new connection
            // is disconnected here and check() throws.
            if (cancelled.get()) { c.disconnect(); check(); } }
        void cancel() { cancelled.set(true); HttpURLConnection c = connection; if (c != null) c.disconnect(); }
        /**
         * Clears only when the same connection is still bound, so a later request's connection is
         * never cleared by an earlier cleanup.
         */
        void detach(HttpURLConnection c) { if (connection == c) connection = null; }
        /**
         * Returns the time left before the deadline, kept between 1 and 3000 ms, and throws first
         * if the call is already cancelled or expired.
         */
        int timeout() throws IOException { check(); return (int)Math.max(1L, Math.min(3_000L, deadline - SystemClock.elapsedRealtime())); }
        void beforeRead() throws IOException { int t = timeout(); HttpURLConnection c = connection; if (c != null) c.setReadTimeout(t); }
    }
    static final class Failure extends IOException { final int status; Failure(int status) { super("Protected frame request unavailable."); this.status = status; } }
}
