/*
 * Tracks the state of one progress-saving session for a user and episode, built from a server
 * authorization. It numbers each checkpoint write and decides, from the server's reply, whether
 * that write can be committed. A session with a revision is "ordered": it expires, sends its
 * revision and sequence with each write, and the replies are strictly validated. A session without
 * a revision only commits its latest write. The mutating methods are synchronized, so next() and
 * acknowledge() may run on different threads. Any inconsistency raises IllegalArgumentException
 * with a code string as its message.
 */
package com.altedex.app;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tracks checkpoint sequencing for one authorized progress session and validates the server's
 * acknowledgements.
 */
final class AppProgressCheckpointSession {
    /**
     * Long.MAX_VALUE in decimal, compared as a string against 19-digit revisions.
     */
    private static final String MAX_REVISION = "9223372036854775807";
    /**
     * Process-wide counter, so each session gets a distinct, increasing authorizationGeneration.
     */
    private static final AtomicLong AUTHORIZATION_GENERATION = new AtomicLong();

    final String userId;
    final String accountType;
    final long identityGeneration;
    final String country;
    final String episodeId;
    final String revision;
    final boolean ordered;
    final long expiresAtMs;
    final long authorizationGeneration;

    /**
     * The last issued sequence number. It starts at 0, so the first write gets 1, and
     * acknowledge() can raise it to the server's stored value.
     */
    private int sequence;
    /**
     * The highest sequence the server has reported as stored; it only increases.
     */
    private int acknowledgedSequence;
    /**
     * Once set, the session rejects further writes and commits nothing.
     */
    private boolean invalid;

    private AppProgressCheckpointSession(String userId, String accountType, long identityGeneration,
                                         String country, String episodeId, String revision,
                                         long expiresAtMs) {
        this.userId = userId;
        this.accountType = accountType;
        this.identityGeneration = identityGeneration;
        this.country = country;
        this.episodeId = episodeId;
        this.revision = revision;
        ordered = revision != null;
        this.expiresAtMs = expiresAtMs;
        authorizationGeneration = AUTHORIZATION_GENERATION.incrementAndGet();
    }

    /** Accepts decimal revisions from 1 to Long.MAX_VALUE without leading zeros. */
    static boolean validRevision(Object value) {
        if (!(value instanceof String)) {
            return false;
        }
        String text = (String) value;
        // The regex allows at most 19 digits with no leading zero. Only 19-digit strings need the
        // string comparison against MAX_REVISION, which orders equal-length digit strings
        // numerically.
        return text.matches("[1-9][0-9]{0,18}")
                && (text.length() < 19 || text.compareTo(MAX_REVISION) <= 0);
    }

    /** Numeric order over unpadded decimal strings; a longer string is always greater. */
    private static int compareRevision(String left, String right) {
        // Numeric order holds only because validRevision rules out leading zeros. For example,
        // "99" against "100" gives length 2 against 3, so "99" is smaller.
        if (left.length() == right.length()) {
            return left.compareTo(right);
        }
        return Integer.compare(left.length(), right.length());
    }

    /**
     * Parses a UTC timestamp ending in Z, with an optional fraction of one to three digits, into
     * epoch milliseconds. Any mismatch throws.
     */
    private static long expiry(Object value) {
        if (!(value instanceof String)) throw invalid("INVALID_PROGRESS_AUTHORIZATION");
        String text = (String) value;
        if (!text.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}(\\.[0-9]{1,3})?Z")) {
            throw invalid("INVALID_PROGRESS_AUTHORIZATION");
        }
        int dot = text.indexOf('.');
        String parseable;
        // The fraction is padded to exactly three digits to fit the SSS pattern. No fraction
        // becomes ".000", and ".5" becomes ".500" (500 ms), not 5 ms.
        if (dot < 0) {
            parseable = text.substring(0, text.length() - 1) + ".000Z";
        } else {
            String fraction = text.substring(dot + 1, text.length() - 1);
            while (fraction.length() < 3) fraction += "0";
            parseable = text.substring(0, dot + 1) + fraction + "Z";
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Non-lenient parsing rejects out-of-range fields, such as month 13, instead of rolling
        // them over.
        format.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date parsed = format.parse(parseable, position);
        // Checking the end position rejects input that parses only as a prefix.
        if (parsed == null || position.getIndex() != parseable.length()) {
            throw invalid("INVALID_PROGRESS_AUTHORIZATION");
        }
        return parsed.getTime();
    }

    /**
     * Accepts absent session fields, or explicit nulls when not required; otherwise both fields
     * must be present and valid.
     */
    static void validateAuthorization(JSONObject authorization, boolean manifestSupport) {
        if (authorization == null) {
            throw invalid("INVALID_PROGRESS_AUTHORIZATION");
        }
        boolean hasRevision = authorization.has("progressSessionRevision");
        boolean hasExpiry = authorization.has("progressSessionExpiresAt");
        // Explicit nulls in both fields are tolerated only when manifestSupport is false. With
        // true, they fall through and fail validRevision.
        if (!manifestSupport && hasRevision && hasExpiry
                && authorization.isNull("progressSessionRevision")
                && authorization.isNull("progressSessionExpiresAt")) {
            return;
        }
        if (!hasRevision && !hasExpiry) {
            return;
        }
        // If one field is present, both must be present, the revision must be well formed, and the
        // expiry must parse. The expiry's value is discarded here; only the check matters.
        if (!hasRevision || !hasExpiry
                || !validRevision(authorization.opt("progressSessionRevision"))) {
            throw invalid("INVALID_PROGRESS_AUTHORIZATION");
        }
        expiry(authorization.opt("progressSessionExpiresAt"));
    }

    /** Builds a session for the given identity and episode from a validated authorization. */
    static AppProgressCheckpointSession fromAuthorization(JSONObject authorization,
                                                          String userId, String accountType,
                                                          long identityGeneration,
                                                          String country, String episodeId) {
        // Rejects an empty user or episode, any account type other than guest or registered, a
        // negative generation, or a null country.
        if (userId == null || userId.isEmpty()
                || (!"guest".equals(accountType) && !"registered".equals(accountType))
                || identityGeneration < 0 || country == null
                || episodeId == null || episodeId.isEmpty()) {
            throw invalid("INVALID_PROGRESS_IDENTITY");
        }
        validateAuthorization(authorization, true);
        // After validation, has() of the revision here means both fields are present and valid. A
        // missing revision yields an unordered session whose expiry is Long.MAX_VALUE.
        boolean present = authorization.has("progressSessionRevision");
        return new AppProgressCheckpointSession(userId, accountType, identityGeneration, country,
                episodeId,
                present ? (String) authorization.opt("progressSessionRevision") : null,
                present ? expiry(authorization.opt("progressSessionExpiresAt")) : Long.MAX_VALUE);
    }

    synchronized Write next(int positionSeconds) {
        return next(positionSeconds, System.currentTimeMillis());
    }

    /** Rejects unusable sessions; an exhausted sequence invalidates the session instead of wrapping. */
    synchronized Write next(int positionSeconds, long nowMs) {
        if (!usable(nowMs)) throw invalid("PROGRESS_AUTHORIZATION_CHANGED");
        if (positionSeconds < 0 || positionSeconds > 86400) throw invalid("INVALID_PROGRESS_POSITION");
        if (sequence == Integer.MAX_VALUE) {
            invalid = true;
            throw invalid("PROGRESS_SEQUENCE_EXHAUSTED");
        }
        return new Write(this, positionSeconds, ++sequence);
    }

    synchronized boolean usable(long nowMs) {
        // Expiry applies only to ordered sessions; an unordered session is usable until
        // invalidated.
        return !invalid && (!ordered || nowMs < expiresAtMs);
    }

    synchronized void invalidate() {
        invalid = true;
    }

    /**
     * Not synchronized; it reads only final fields.
     */
    boolean matches(String userId, String accountType, long identityGeneration,
                    String country, String episodeId) {
        return this.userId.equals(userId) && this.accountType.equals(accountType)
                && this.identityGeneration == identityGeneration
                && this.country.equals(country) && this.episodeId.equals(episodeId);
    }

    /**
     * Accepts only integral boxed types, so a Double such as 3.0 is rejected even when its value
     * is in range.
     */
    private static boolean integer(Object value, long min, long max) {
        if (!(value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte)) {
            return false;
        }
        long number = ((Number) value).longValue();
        return number >= min && number <= max;
    }

    /**
     * Checks a server reply against the Write it answers and returns whether to commit it. Ordered
     * replies need exactly one of accepted, duplicate or stale to be true. The echoed request must
     * equal the write's revision, sequence and position, and the stored fields must be well
     * formed.
     */
    synchronized Decision acknowledge(Write attempt, JSONObject body) {
        if (attempt == null || attempt.owner != this || body == null
                || !(body.opt("savedCollections") instanceof JSONArray)) {
            throw invalid("INVALID_PROGRESS_RESPONSE");
        }
        if (!ordered) {
            // Without ordering, only the most recently issued write commits; a reply to an older
            // write is ignored.
            return new Decision(!invalid && attempt.sequence == sequence, false, false);
        }
        JSONObject checkpoint = body.optJSONObject("checkpoint");
        JSONObject request = checkpoint == null ? null : checkpoint.optJSONObject("request");
        JSONObject stored = checkpoint == null ? null : checkpoint.optJSONObject("stored");
        if (checkpoint == null || request == null || stored == null) {
            throw invalid("INVALID_PROGRESS_RESPONSE");
        }
        String[] statuses = {"accepted", "duplicate", "stale"};
        int statusCount = 0;
        for (String status : statuses) {
            if (!(checkpoint.opt(status) instanceof Boolean)) throw invalid("INVALID_PROGRESS_RESPONSE");
            if (checkpoint.optBoolean(status)) statusCount++;
        }
        if (statusCount != 1 || !revision.equals(request.opt("progressSessionRevision"))
                || !integer(request.opt("checkpointSequence"), 1, Integer.MAX_VALUE)
                || request.optInt("checkpointSequence") != attempt.sequence
                || !integer(request.opt("positionSeconds"), 0, 86400)
                || request.optInt("positionSeconds") != attempt.positionSeconds
                || !validRevision(stored.opt("progressSessionRevision"))
                || !integer(stored.opt("checkpointSequence"), 1, Integer.MAX_VALUE)
                || !integer(stored.opt("positionSeconds"), 0, 86400)
                || !(stored.opt("completed") instanceof Boolean)) {
            throw invalid("INVALID_PROGRESS_RESPONSE");
        }
        int revisionOrder = compareRevision(
                (String) stored.opt("progressSessionRevision"), revision);
        // Compares the server's stored checkpoint with this write, by revision first and then by
        // sequence. A stale reply must show a stored checkpoint strictly ahead. Any other reply
        // must show exactly this write. A stored checkpoint behind the write is always rejected.
        int order = revisionOrder != 0
                ? revisionOrder
                : Integer.compare(stored.optInt("checkpointSequence"), attempt.sequence);
        boolean stale = checkpoint.optBoolean("stale");
        if (order < 0 || (stale ? order <= 0 : order != 0)) {
            throw invalid("INVALID_PROGRESS_RESPONSE");
        }
        // A newer stored revision means another session has taken over, so this one is invalidated
        // and reports superseded.
        if (revisionOrder > 0) {
            invalid = true;
            return new Decision(false, true, true);
        }
        // Adopting the server's higher sequence makes later writes from next() continue after it.
        // For example, stored sequence 7 with local 4 makes the next write 8.
        sequence = Math.max(sequence, stored.optInt("checkpointSequence"));
        acknowledgedSequence = Math.max(acknowledgedSequence, stored.optInt("checkpointSequence"));
        // Commits only a non-stale reply for the newest write whose stored sequence is the highest
        // acknowledged so far.
        return new Decision(!invalid && !stale && attempt.sequence == sequence
                && stored.optInt("checkpointSequence") == acknowledgedSequence, false, stale);
    }

    private static IllegalArgumentException invalid(String message) {
        return new IllegalArgumentException(message);
    }

    /**
     * One checkpoint write issued by next(); acknowledge() accepts it only for the session that
     * created it.
     */
    static final class Write {
        final AppProgressCheckpointSession owner;
        final int positionSeconds;
        final int sequence;
        /**
         * A fresh random key for each Write object, created when the write is issued.
         */
        final String idempotencyKey = UUID.randomUUID().toString();

        private Write(AppProgressCheckpointSession owner, int positionSeconds, int sequence) {
            this.owner = owner;
            this.positionSeconds = positionSeconds;
            this.sequence = sequence;
        }

        /**
         * Unordered sessions send only the position; ordered ones add the revision and sequence
         * that acknowledge() expects echoed back.
         */
        JSONObject body() throws Exception {
            JSONObject value = new JSONObject()
                    .put("positionSeconds", positionSeconds);
            if (owner.ordered) {
                value.put("progressSessionRevision", owner.revision)
                        .put("checkpointSequence", sequence);
            }
            return value;
        }
    }

    /**
     * The outcome of acknowledge(). Commit means the write can be treated as saved. Superseded
     * means a newer revision replaced this session, and the session is now invalid. Stale means
     * the server already held a later checkpoint.
     */
    static final class Decision {
        final boolean commit;
        final boolean superseded;
        final boolean stale;

        Decision(boolean commit, boolean superseded, boolean stale) {
            this.commit = commit;
            this.superseded = superseded;
            this.stale = stale;
        }
    }
}
