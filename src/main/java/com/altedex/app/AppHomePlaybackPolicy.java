/*
 * Validates server JSON for the home screen and decides how playback may start. route() picks
 * wait, preview or full playback from session and membership state. progress() checks a
 * saved-progress record and returns a normalized copy. firstPublished() builds a record of the
 * same shape, starting at zero, for the lowest-numbered published episode of a collection. The
 * last two share uuid() for identifiers and integral() for numbers, so both produce the same
 * episodeNumber, positionSeconds and durationSeconds fields.
 */
package com.altedex.app;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AppHomePlaybackPolicy {
    enum Route { WAIT, PREVIEW, FULL }

    /**
     * Returns WAIT while busy, signed out or with no membership status yet, and PREVIEW for any
     * non-member. A member gets FULL only when full is true; otherwise a member also gets WAIT.
     */
    static Route route(
            boolean busy,
            boolean signedIn,
            AppMembershipClient.Status status,
            boolean full
    ) {
        if (busy || !signedIn || status == null) {
            return Route.WAIT;
        }
        if (!status.hasActiveMembership) {
            return Route.PREVIEW;
        }
        return full ? Route.FULL : Route.WAIT;
    }

    /**
     * Requires the whole string to match 8-4-4-4-12 hex in either case, with a version digit of 1
     * to 8 and a variant digit of 8, 9, a or b. Null gives false.
     */
    static boolean uuid(String value) {
        return value != null && value.matches(
                "(?i)[0-9a-f]{8}-[0-9a-f]{4}-[1-8][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}");
    }

    /**
     * Accepts any Number, whether Integer, Long or Double, but not strings or null. The value must
     * be finite, whole, at least 1 (or 0 when positive is false) and no more than
     * Integer.MAX_VALUE. For example, 12.0 gives 12, while 12.5 or a positive 0 throws.
     */
    private static int integral(Object value, boolean positive) throws JSONException {
        if (!(value instanceof Number)) {
            throw new JSONException("Expected an integral number");
        }
        double number = ((Number) value).doubleValue();
        int min = positive ? 1 : 0;
        if (!Double.isFinite(number)
                || number != Math.floor(number)
                || number < min
                || number > Integer.MAX_VALUE) {
            throw new JSONException("Invalid episode or progress number");
        }
        return (int) number;
    }

    static JSONObject progress(JSONObject body) throws JSONException {
        // A body without a "progress" key breaks the contract and throws. An explicit JSON null is
        // allowed and means there is no saved progress, so the method returns null.
        if (body == null || !body.has("progress")) {
            throw new JSONException("Missing library progress contract");
        }
        if (body.isNull("progress")) {
            return null;
        }
        JSONObject progress = body.getJSONObject("progress");
        if (!uuid(progress.optString("collectionId"))
                || !uuid(progress.optString("episodeId"))) {
            throw new JSONException("Invalid progress identity");
        }
        int episode = integral(progress.opt("episodeNumber"), true);
        int position = integral(progress.opt("positionSeconds"), false);
        // isNull is also true when the key is absent, so a missing or null duration becomes 0,
        // meaning unknown.
        int duration = progress.isNull("durationSeconds")
                ? 0
                : integral(progress.opt("durationSeconds"), true);
        // The bound is only checked when the duration is known: position 130 with duration 120
        // throws, but with duration 0 it passes.
        if (duration > 0 && position > duration) {
            throw new JSONException("Progress exceeds duration");
        }
        if (progress.has("completed")
                && !(progress.opt("completed") instanceof Boolean)) {
            throw new JSONException("Invalid completion flag");
        }
        // Builds a fresh object through a toString round trip, so the caller's JSON is left
        // unchanged, then overwrites the numbers with their validated int forms. A completed
        // episode reports position 0.
        JSONObject safe = new JSONObject(progress.toString())
                .put("episodeNumber", episode)
                .put("durationSeconds", duration)
                .put("positionSeconds", progress.optBoolean("completed", false)
                        ? 0
                        : position);
        return safe;
    }

    static JSONObject firstPublished(
            JSONObject contract,
            String requestedCollectionId
    ) throws JSONException {
        // The requested id must be a valid UUID and must equal the contract's "id", ignoring case.
        if (contract == null
                || !uuid(requestedCollectionId)
                || !requestedCollectionId.equalsIgnoreCase(
                contract.optString("id"))) {
            throw new JSONException("Collection identity mismatch");
        }
        JSONArray episodes = contract.getJSONArray("episodes");
        JSONObject first = null;
        int firstNumber = Integer.MAX_VALUE;
        for (int index = 0; index < episodes.length(); index++) {
            JSONObject candidate = episodes.optJSONObject(index);
            // Skips entries that are not objects or lack a valid id. Status, isPublished and
            // collectionId exclude an entry only when the field is present and disagrees, so an
            // entry without them still counts as published.
            if (candidate == null
                    || !uuid(candidate.optString("id"))
                    || (candidate.has("status")
                    && !"published".equals(candidate.optString("status")))
                    || (candidate.has("isPublished")
                    && !Boolean.TRUE.equals(candidate.opt("isPublished")))
                    || (candidate.has("collectionId")
                    && !requestedCollectionId.equalsIgnoreCase(
                    candidate.optString("collectionId")))) {
                continue;
            }
            // An invalid episodeNumber drops only that candidate rather than failing the whole
            // contract.
            try {
                int number = integral(candidate.opt("episodeNumber"), true);
                // A strict less-than keeps the earlier array entry when two episodes share a
                // number.
                if (first == null || number < firstNumber) {
                    first = candidate;
                    firstNumber = number;
                }
            } catch (JSONException ignored) {
            }
        }
        if (first == null) {
            throw new JSONException("No published episode");
        }
        // collectionId keeps the caller's casing. Position and duration start at 0, matching the
        // unknown-duration form used by progress().
        return new JSONObject()
                .put("collectionId", requestedCollectionId)
                .put("collectionTitle", contract.optString("title", ""))
                .put("collectionSynopsis", contract.optString("synopsis", ""))
                .put("episodeId", first.getString("id"))
                .put("episodeNumber", firstNumber)
                .put("positionSeconds", 0)
                .put("durationSeconds", 0);
    }
}
