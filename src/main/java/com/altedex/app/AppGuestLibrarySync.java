/*
 * Turns stored preference values into an immutable snapshot of saved collection ids and guest
 * watch progress. It then compares that snapshot with a server restore response to decide whether
 * local progress is saved, left alone or checked again later. It also gives a capped exponential
 * retry delay, rules for picking and matching a migration owner, and a WriteBatch that reports
 * when a fixed set of indexed operations has finished. Everything is static and stateless except
 * WriteBatch, whose state belongs to one batch.
 */
package com.altedex.app;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONObject;

/** Pure local-snapshot and reconciliation rules for guest library sync. */
final class AppGuestLibrarySync {
    /**
     * 86,400 seconds, one day. Local positions are clamped to it, and larger remote positions make
     * the decision RETRY.
     */
    static final int MAX_POSITION_SECONDS = 24 * 60 * 60;

    /**
     * A key with this prefix, followed by a UUID and holding Boolean TRUE, marks that collection
     * as saved.
     */
    private static final String SAVED_COLLECTION_ID_PREFIX =
        "saved_collection_id_";
    /**
     * Accepts version digits 1 through 8 and variant nibbles 8, 9, a or b, in any case. Accepted
     * ids are lowercased by the callers.
     */
    private static final Pattern UUID_PATTERN = Pattern.compile(
        "^[0-9a-f]{8}-[0-9a-f]{4}-[1-8][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}$",
        Pattern.CASE_INSENSITIVE
    );

    private AppGuestLibrarySync() {
    }

    /**
     * SAVE asks for the local position to be written. NO_CHANGE leaves the server value alone.
     * RETRY means the restore response was missing or unusable.
     */
    enum ProgressAction {
        SAVE,
        NO_CHANGE,
        RETRY
    }

    /**
     * When hasProgress is false, episodeId is "" and positionSeconds is 0, but updatedAtMs still
     * holds the stored value clamped at 0.
     */
    static final class LocalSnapshot {
        final Set<String> collectionIds;
        final String episodeId;
        final int positionSeconds;
        final long updatedAtMs;
        final boolean hasProgress;

        private LocalSnapshot(
            Set<String> collectionIds,
            String episodeId,
            int positionSeconds,
            long updatedAtMs,
            boolean hasProgress
        ) {
            this.collectionIds = Collections.unmodifiableSet(collectionIds);
            this.episodeId = episodeId;
            this.positionSeconds = positionSeconds;
            this.updatedAtMs = updatedAtMs;
            this.hasProgress = hasProgress;
        }

        boolean hasSyncableData() {
            return hasProgress || !collectionIds.isEmpty();
        }

        /**
         * Sorting makes the string independent of set order. Ids {b, a} with no progress give
         * "a;b;|". With progress on episode e, 120 s, updatedAtMs 5000, the result is
         * "a;b;|e|120|5000".
         */
        String fingerprint() {
            List<String> sortedCollectionIds = new ArrayList<>(collectionIds);
            Collections.sort(sortedCollectionIds);
            StringBuilder builder = new StringBuilder();
            for (String collectionId : sortedCollectionIds) {
                builder.append(collectionId).append(';');
            }
            builder.append('|');
            if (hasProgress) {
                builder.append(episodeId)
                    .append('|')
                    .append(positionSeconds)
                    .append('|')
                    .append(updatedAtMs);
            }
            return builder.toString();
        }
    }

    static final class ProgressDecision {
        final ProgressAction action;
        final int positionSeconds;

        ProgressDecision(ProgressAction action, int positionSeconds) {
            this.action = action;
            this.positionSeconds = positionSeconds;
        }
    }

    /** Copies the given preference entries into an immutable snapshot. */
    static LocalSnapshot snapshot(Map<String, ?> values) {
        // A null map yields an empty snapshot with no collections and no progress.
        Set<String> collectionIds = new LinkedHashSet<>();
        if (values != null) {
            for (Map.Entry<String, ?> entry : values.entrySet()) {
                // Only a Boolean TRUE value counts. A string "true" or FALSE is skipped.
                if (!Boolean.TRUE.equals(entry.getValue())
                    || !entry.getKey().startsWith(SAVED_COLLECTION_ID_PREFIX)) {
                    continue;
                }

                String collectionId =
                    entry.getKey().substring(SAVED_COLLECTION_ID_PREFIX.length());
                // A suffix that is not a UUID is dropped. Lowercasing makes mixed-case duplicates
                // collapse in the set.
                if (isUuid(collectionId)) {
                    collectionIds.add(collectionId.toLowerCase(Locale.ROOT));
                }
            }
        }

        String episodeId = stringValue(
            values == null ? null : values.get("guest_watch_episode_id_v1")
        );
        // The episode number is used only as a gate. If it is missing, non-numeric or not
        // positive, progress is invalid.
        int episodeNumber = intValue(
            values == null
                ? null
                : values.get("guest_watch_episode_number_v1"),
            0
        );
        int positionSeconds = intValue(
            values == null ? null : values.get("guest_watch_position_v1"),
            0
        );
        long updatedAtMs = longValue(
            values == null ? null : values.get("guest_watch_updated_v1"),
            0L
        );
        // For example, a valid UUID with episode 3 and position 100000 counts as progress, and the
        // stored position is clamped to 86400.
        boolean hasProgress = isUuid(episodeId)
            && episodeNumber > 0
            && positionSeconds >= 0;
        return new LocalSnapshot(
            collectionIds,
            hasProgress ? episodeId.toLowerCase(Locale.ROOT) : "",
            hasProgress ? Math.min(positionSeconds, MAX_POSITION_SECONDS) : 0,
            Math.max(0L, updatedAtMs),
            hasProgress
        );
    }

    /**
     * Decides whether local progress should be saved over the progress in a
     * server restore response, or whether the check must be retried.
     */
    static ProgressDecision reconcileProgress(
        LocalSnapshot local,
        JSONObject restore
    ) {
        // With no local progress there is nothing to push, so the restore response is not even
        // examined.
        if (local == null || !local.hasProgress) {
            return decision(ProgressAction.NO_CHANGE, 0);
        }
        // A missing "progress" key means RETRY, but an explicit null (below) means the server has
        // no progress, so local progress is saved.
        if (restore == null || !restore.has("progress")) {
            return decision(ProgressAction.RETRY, 0);
        }

        Object progressValue = restore.opt("progress");
        if (progressValue == null || JSONObject.NULL.equals(progressValue)) {
            return decision(ProgressAction.SAVE, local.positionSeconds);
        }
        if (!(progressValue instanceof JSONObject)) {
            return decision(ProgressAction.RETRY, 0);
        }

        JSONObject progress = (JSONObject) progressValue;
        String remoteEpisodeId = progress.optString("episodeId", "").trim();
        Object positionValue = progress.opt("positionSeconds");
        Object updatedAtValue = progress.opt("updatedAt");
        // Types are strict. An id that is not a UUID, a position that is not a Number, or an
        // updatedAt that is not a String each give RETRY.
        if (!isUuid(remoteEpisodeId)
            || !(positionValue instanceof Number)
            || !(updatedAtValue instanceof String)) {
            return decision(ProgressAction.RETRY, 0);
        }

        BigDecimal remotePosition;
        try {
            // Going through BigDecimal checks range and whole-number status exactly, without
            // double rounding.
            remotePosition = new BigDecimal(positionValue.toString());
        } catch (NumberFormatException error) {
            return decision(ProgressAction.RETRY, 0);
        }
        long remoteUpdatedAtMs = parseTimestampMs((String) updatedAtValue);
        // 12.0 strips to scale 0 and passes. 12.5 has scale 1, 86401 is over the cap, and an
        // unparseable updatedAt gives 0. Each of these gives RETRY.
        if (remotePosition.signum() < 0
            || remotePosition.compareTo(
                BigDecimal.valueOf(MAX_POSITION_SECONDS)
            ) > 0
            || remotePosition.stripTrailingZeros().scale() > 0
            || remoteUpdatedAtMs <= 0L) {
            return decision(ProgressAction.RETRY, 0);
        }

        // Cannot throw here, because the value is already known to be a whole number between 0 and
        // 86400.
        int remoteSeconds = remotePosition.intValueExact();
        // For the same episode, local wins only when it is further ahead. Local 300 against remote
        // 250 gives SAVE 300, and equal positions give NO_CHANGE.
        if (local.episodeId.equalsIgnoreCase(remoteEpisodeId)) {
            return local.positionSeconds > remoteSeconds
                ? decision(ProgressAction.SAVE, local.positionSeconds)
                : decision(ProgressAction.NO_CHANGE, 0);
        }
        // For a different episode, the newer timestamp wins. A local timestamp of 0 never wins.
        return (local.updatedAtMs > 0L && local.updatedAtMs > remoteUpdatedAtMs)
            ? decision(ProgressAction.SAVE, local.positionSeconds)
            : decision(ProgressAction.NO_CHANGE, 0);
    }

    /**
     * Computes 2000 << exponent with the exponent clamped to 0 through 5, capped at 60000.
     * Attempts 0 to 4 give 2000, 4000, 8000, 16000 and 32000 ms. Attempt 5 and above give 64000,
     * capped to 60000. Negative attempts give 2000.
     */
    static long retryDelayMs(int retryAttempt) {
        int exponent = Math.max(0, Math.min(retryAttempt, 5));
        return Math.min(60_000L, 2_000L << exponent);
    }

    /** Returns the first non-blank owner, trimmed, in order of preference. */
    static String resolveMigrationOwner(
        String readyOwner,
        String pendingOwner,
        String keystonePendingOwner
    ) {
        if (readyOwner != null && !readyOwner.trim().isEmpty()) {
            return readyOwner.trim();
        }
        if (pendingOwner != null && !pendingOwner.trim().isEmpty()) {
            return pendingOwner.trim();
        }
        // The last owner is returned trimmed even if blank, so a blank or null third owner gives
        // "".
        return keystonePendingOwner == null
            ? ""
            : keystonePendingOwner.trim();
    }

    /** True only for a non-empty exact owner match. */
    static boolean isMigrationOwner(String expectedOwner, String presentedOwner) {
        // Comparison is case-sensitive and untrimmed, and an empty expected owner never matches.
        return expectedOwner != null
            && presentedOwner != null
            && !expectedOwner.isEmpty()
            && expectedOwner.equals(presentedOwner);
    }

    /** Aggregates a fixed set of operations with stable indices. */
    static final class WriteBatch {
        /**
         * Tracks which indices have reported, how many remain, and whether any reported failure.
         * The failure flag never resets.
         */
        private final boolean[] complete;
        private int remaining;
        private boolean failed;

        WriteBatch(int operationCount) {
            if (operationCount < 1) {
                throw new IllegalArgumentException("A write batch needs an operation.");
            }
            complete = new boolean[operationCount];
            remaining = operationCount;
        }

        /** Returns true only on the callback that completes the batch. */
        boolean complete(int operationIndex, boolean success) {
            // Out-of-range or repeated indices are ignored and return false, so a duplicate
            // callback cannot count twice or complete the batch.
            if (operationIndex < 0
                || operationIndex >= complete.length
                || complete[operationIndex]) {
                return false;
            }

            complete[operationIndex] = true;
            // For a batch of 2: complete(0, false) returns false, complete(0, true) is ignored,
            // and complete(1, true) returns true. hasFailure() then stays true.
            failed |= !success;
            remaining -= 1;
            return remaining == 0;
        }

        boolean hasFailure() {
            return failed;
        }
    }

    private static ProgressDecision decision(
        ProgressAction action,
        int positionSeconds
    ) {
        return new ProgressDecision(action, positionSeconds);
    }

    private static boolean isUuid(String value) {
        // The value is trimmed before matching, so padded UUIDs pass. Callers that store the value
        // trim or lowercase it themselves.
        return value != null && UUID_PATTERN.matcher(value.trim()).matches();
    }

    /**
     * Expects an ISO-8601 instant such as one ending in Z. Bad or null input gives 0, which
     * callers treat as invalid.
     */
    private static long parseTimestampMs(String value) {
        try {
            return Instant.parse(value.trim()).toEpochMilli();
        } catch (DateTimeParseException | NullPointerException error) {
            return 0L;
        }
    }

    private static String stringValue(Object value) {
        // Any non-string, including null, becomes "".
        return value instanceof String ? ((String) value).trim() : "";
    }

    private static int intValue(Object value, int defaultValue) {
        return value instanceof Number ? ((Number) value).intValue() : defaultValue;
    }

    private static long longValue(Object value, long defaultValue) {
        return value instanceof Number ? ((Number) value).longValue() : defaultValue;
    }
}
