/*
 * Keeps a per-account copy of the library screen's data (current progress, saved collections and
 * watch history) in shared preferences, so the screen can be drawn before the server answers.
 * Every path that stores data first runs it through sanitize, which keeps only listed fields with
 * valid UUIDs, bounded strings and checked numbers. The result is wrapped in an envelope that
 * holds the owner string, the save time and any local progress the server has not yet confirmed.
 * Reads and updates discard envelopes that are older than seven days, dated in the future, or
 * stored for a different owner. Poster URLs are reduced to stable locators and carried forward
 * across saves for the same collection.
 */
package com.altedex.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AppLibraryDisplaySnapshot {
    /**
     * Preferences file name; changing it leaves every stored snapshot unread rather than migrating
     * it.
     */
    private static final String PREFS = "library_display_snapshot_v1";
    /**
     * UUID text form with a version digit from 1 to 8 and a variant character of 8, 9, a or b; it
     * is used inside the poster path pattern and, with a case-insensitive flag, by uuid().
     */
    private static final String UUID = "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[1-8][0-9a-fA-F]{3}-[89abAB][0-9a-fA-F]{3}-[0-9a-fA-F]{12}";
    /**
     * Matches the whole URL path, ignoring case: either a collection's original poster image under
     * content-posters, or a numbered attempt's poster.jpg under processed, optionally behind
     * local-preview. attempt-0 and attempt-01 fail because the attempt number must start with a
     * digit from 1 to 9.
     */
    private static final Pattern IMMUTABLE_POSTER = Pattern.compile(
            ".*/(?:content-posters/" + UUID + "/original\\.(?:jpg|jpeg|png|webp)|"
                    + "(?:local-preview/)?processed/" + UUID + "/" + UUID
                    + "/attempt-[1-9][0-9]*/poster\\.jpg)$",
            Pattern.CASE_INSENSITIVE);
    /**
     * Only these query keys survive in a stable locator; every other parameter is dropped without
     * rejecting the URL.
     */
    private static final Set<String> POSTER_STABLE_QUERY = new HashSet<>(Arrays.asList("variant"));
    /**
     * This cap counts input entries examined, not entries kept, so invalid items among the first
     * 100 shrink the result.
     */
    private static final int MAX_SAVED = 100;
    /**
     * This cap counts kept history entries; invalid items are skipped without using it up.
     */
    private static final int MAX_HISTORY = 50;
    /**
     * Seven days in milliseconds (604,800,000); envelopes older than this are treated as absent.
     */
    private static final long MAX_AGE_MS = 7L * 24L * 60L * 60L * 1000L;

    /**
     * Value returned by read: the sanitized display plus the wall-clock time it was written, so
     * callers can judge how stale it is.
     */
    static final class Snapshot {
        final JSONObject display;
        final long savedAtMs;
        Snapshot(JSONObject display, long savedAtMs) {
            this.display = display;
            this.savedAtMs = savedAtMs;
        }
    }

    private AppLibraryDisplaySnapshot() {}

    /**
     * Returns null when the owner is invalid, nothing is stored, the JSON is malformed, the owner
     * field differs, or the entry is too old or stamped in the future. The display is sanitized
     * again on the way out, so stored data reaches callers only after the same checks as on write.
     */
    static Snapshot read(Context context, String baseUrl, String anonymousId, String altedexUserId) {
        String owner = owner(baseUrl, anonymousId, altedexUserId);
        if (owner == null) return null;
        String encoded = preferences(context).getString(key(owner), "");
        if (encoded == null || encoded.isEmpty()) return null;
        try {
            JSONObject envelope = new JSONObject(encoded);
            long savedAtMs = envelope.optLong("savedAtMs", 0);
            // A missing savedAtMs gives 0 and therefore a huge age, which is rejected. A negative
            // age means the save time lies ahead of the device clock; such entries are rejected
            // rather than kept indefinitely.
            long age = System.currentTimeMillis() - savedAtMs;
            if (!owner.equals(envelope.optString("owner", "")) || age < 0 || age > MAX_AGE_MS) {
                return null;
            }
            JSONObject display = sanitize(envelope.optJSONObject("display"));
            return display == null ? null : new Snapshot(display, savedAtMs);
        } catch (JSONException ignored) {
            return null;
        }
    }

    /**
     * Stores a fresh server display and returns what was stored, or null for an invalid owner or
     * input. For matching collections, poster locators from the previous snapshot replace those in
     * the new data. Pending local progress survives only if it is newer than the server's
     * progress.
     */
    static JSONObject saveLive(
            Context context,
            String baseUrl,
            String anonymousId,
            String altedexUserId,
            JSONObject remote
    ) {
        String owner = owner(baseUrl, anonymousId, altedexUserId);
        JSONObject display = sanitize(remote);
        if (owner == null || display == null) return null;
        JSONObject existing = envelope(context, owner);
        if (existing != null) {
            mergePosterLocators(display, existing.optJSONObject("display"));
        }
        JSONObject localProgress = existing == null ? null : existing.optJSONObject("localProgress");
        long localProgressAtMs = existing == null ? 0L : existing.optLong("localProgressAtMs", 0L);
        JSONObject remoteProgress = display.optJSONObject("progress");
        // An absent or unparseable updatedAt yields 0, so stored local progress with any positive
        // timestamp then wins. Equal timestamps go to the server: local 5000 against remote 5000
        // drops the local copy.
        long remoteProgressAtMs = parseTimestamp(remoteProgress == null
                ? "" : remoteProgress.optString("updatedAt", ""));
        // Local progress wins only when it is newer than the server's progress.
        if (localProgress == null || localProgressAtMs <= remoteProgressAtMs) {
            // Clearing it here also removes the pending progress from the written envelope, so a
            // later save cannot reapply it.
            localProgress = null;
            localProgressAtMs = 0L;
        } else {
            try {
                display.put("progress", localProgress);
            } catch (JSONException ignored) {}
        }
        // Kept local progress is written back with its original timestamp, not the current time,
        // so its comparison with later server data stays fair.
        write(context, owner, display, localProgress, localProgressAtMs);
        return display;
    }

    /**
     * Stores the server's answer to a progress update. Unlike saveLive, it always clears pending
     * local progress, because this response acknowledges it. Poster locators are still carried
     * over from the previous snapshot.
     */
    static JSONObject saveAcknowledged(
            Context context,
            String baseUrl,
            String anonymousId,
            String altedexUserId,
            JSONObject response
    ) {
        String owner = owner(baseUrl, anonymousId, altedexUserId);
        JSONObject display = sanitize(response);
        if (owner == null || display == null) return null;
        JSONObject existing = envelope(context, owner);
        if (existing != null) {
            mergePosterLocators(display, existing.optJSONObject("display"));
        }
        write(context, owner, display, null, 0L);
        return display;
    }

    /**
     * Records progress made on this device before the server confirms it, stamped with the current
     * time so saveLive can compare it with the server's updatedAt. Invalid progress returns null
     * and writes nothing. Without a usable snapshot, a minimal display with an empty saved list is
     * created.
     */
    static JSONObject recordLocalProgress(
            Context context,
            String baseUrl,
            String anonymousId,
            String altedexUserId,
            JSONObject progress
    ) {
        String owner = owner(baseUrl, anonymousId, altedexUserId);
        JSONObject sanitizedProgress = sanitizeProgress(progress);
        if (owner == null || sanitizedProgress == null) return null;
        JSONObject envelope = envelope(context, owner);
        JSONObject display = sanitize(envelope == null ? null : envelope.optJSONObject("display"));
        if (display == null) {
            display = new JSONObject();
            try {
                display.put("savedCollections", new JSONArray());
            } catch (JSONException ignored) {}
        }
        JSONObject existing = display.optJSONObject("progress");
        // When the progress stays on the same collection, the stored poster locator is copied
        // across. It fills in a missing poster and also overrides one the caller supplied.
        if (existing != null && sanitizedProgress.optString("collectionId", "")
                .equalsIgnoreCase(existing.optString("collectionId", ""))) {
            String preserved = posterLocatorForCollection(
                    existing.optString("posterLocator", ""),
                    sanitizedProgress.optString("collectionId", ""));
            if (!preserved.isEmpty()) {
                try {
                    sanitizedProgress.put("posterLocator", preserved);
                } catch (JSONException ignored) {}
            }
        }
        try {
            display.put("progress", sanitizedProgress);
        } catch (JSONException ignored) {}
        write(context, owner, display, sanitizedProgress, System.currentTimeMillis());
        return display;
    }

    /**
     * Sets a poster locator on every entry for the collection in progress, saved collections and
     * watch history, and also on pending local progress. Returns null and writes nothing when the
     * owner or collection ID is invalid, the URL gives no locator for that collection, no valid
     * snapshot exists, or no entry matched.
     */
    static JSONObject recordPosterLocator(
            Context context,
            String baseUrl,
            String anonymousId,
            String altedexUserId,
            String collectionId,
            String posterLocator
    ) {
        String owner = owner(baseUrl, anonymousId, altedexUserId);
        String locator = posterLocatorForCollection(posterLocator, collectionId);
        if (owner == null || !uuid(collectionId) || locator.isEmpty()) return null;
        JSONObject envelope = envelope(context, owner);
        JSONObject display = sanitize(envelope == null ? null : envelope.optJSONObject("display"));
        // A non-null display implies a non-null envelope, because sanitize returns null for null
        // input; the later envelope reads depend on this.
        if (display == null) return null;
        boolean changed = false;
        try {
            JSONObject progress = display.optJSONObject("progress");
            if (progress != null && collectionId.equalsIgnoreCase(progress.optString("collectionId", ""))) {
                progress.put("posterLocator", locator);
                changed = true;
            }
            JSONArray saved = display.optJSONArray("savedCollections");
            for (int index = 0; saved != null && index < saved.length(); index++) {
                JSONObject item = saved.optJSONObject(index);
                if (item != null && collectionId.equalsIgnoreCase(item.optString("collectionId", ""))) {
                    item.put("posterLocator", locator);
                    changed = true;
                }
            }
            JSONArray history = display.optJSONArray("watchHistory");
            for (int index = 0; history != null && index < history.length(); index++) {
                JSONObject item = history.optJSONObject(index);
                if (item != null && collectionId.equalsIgnoreCase(item.optString("collectionId", ""))) {
                    item.put("posterLocator", locator);
                    changed = true;
                }
            }
        } catch (JSONException ignored) {
            return null;
        }
        if (!changed) return null;
        // The envelope's pending local progress is updated too, so a later saveLive that prefers
        // local progress does not bring back the old poster.
        JSONObject localProgress = envelope.optJSONObject("localProgress");
        if (localProgress != null && collectionId.equalsIgnoreCase(localProgress.optString("collectionId", ""))) {
            try {
                localProgress.put("posterLocator", locator);
            } catch (JSONException ignored) {}
        }
        // The original localProgressAtMs is reused, so adding a poster does not make local
        // progress look newer than the server's.
        write(context, owner, display, localProgress, envelope.optLong("localProgressAtMs", 0L));
        return display;
    }

    /**
     * Removes this owner's snapshot; an invalid owner does nothing. apply() commits the change
     * asynchronously.
     */
    static void invalidate(Context context, String baseUrl, String anonymousId, String altedexUserId) {
        String owner = owner(baseUrl, anonymousId, altedexUserId);
        if (owner != null) preferences(context).edit().remove(key(owner)).apply();
    }

    /**
     * Builds a new object instead of filtering in place, so unknown fields are dropped; returns
     * null only for null input or a JSON failure. progress is always present, as JSON null when
     * invalid, and savedCollections is always an array. watchHistory appears only when the source
     * had an array there, so an empty history stays distinct from none.
     */
    private static JSONObject sanitize(JSONObject source) {
        if (source == null) return null;
        JSONObject output = new JSONObject();
        try {
            JSONObject progress = sanitizeProgress(source.optJSONObject("progress"));
            output.put("progress", progress == null ? JSONObject.NULL : progress);
            JSONArray savedOutput = new JSONArray();
            JSONArray savedInput = source.optJSONArray("savedCollections");
            // Example: 120 saved items with 5 invalid among the first 100 yield 95 entries; items
            // after index 99 are never examined.
            for (int index = 0; savedInput != null && index < Math.min(savedInput.length(), MAX_SAVED); index++) {
                JSONObject item = savedInput.optJSONObject(index);
                if (item == null || !uuid(item.optString("collectionId", ""))) continue;
                JSONObject saved = new JSONObject();
                saved.put("collectionId", item.optString("collectionId", ""));
                saved.put("title", bounded(item.optString("title", ""), 200));
                saved.put("synopsis", bounded(item.optString("synopsis", ""), 1000));
                // Negative episode counts are clamped to 0.
                saved.put("episodeCount", Math.max(0, item.optInt("episodeCount", 0)));
                String poster = posterLocatorForCollection(
                        item.optString("posterLocator", ""),
                        item.optString("collectionId", ""));
                if (!poster.isEmpty()) saved.put("posterLocator", poster);
                savedOutput.put(saved);
            }
            output.put("savedCollections", savedOutput);
            if (source.opt("watchHistory") instanceof JSONArray) {
                JSONArray historyOutput = new JSONArray();
                JSONArray historyInput = source.optJSONArray("watchHistory");
                for (int index = 0; historyInput != null && index < historyInput.length()
                        && historyOutput.length() < MAX_HISTORY; index++) {
                    JSONObject item = sanitizeHistoryItem(historyInput.optJSONObject(index));
                    if (item != null) {
                        historyOutput.put(item);
                    }
                }
                output.put("watchHistory", historyOutput);
            }
            return output;
        } catch (JSONException ignored) {
            return null;
        }
    }

    /**
     * Accepts progress only with UUID episode and collection IDs, an episode number of at least 1
     * and a position of zero or more. A duration of 0, or none, counts as unknown and allows any
     * position; otherwise the position must be smaller, so 600 of 600 seconds is rejected. A
     * negative duration is stored as 0, and updatedAt is only cut to 40 characters here, not
     * checked.
     */
    private static JSONObject sanitizeProgress(JSONObject progress) {
        if (progress == null) return null;
        if (!uuid(progress.optString("episodeId", "")) || !uuid(progress.optString("collectionId", ""))) return null;
        int episodeNumber = progress.optInt("episodeNumber", 0);
        int position = progress.optInt("positionSeconds", -1);
        int duration = progress.optInt("durationSeconds", 0);
        if (episodeNumber <= 0 || position < 0 || (duration > 0 && position >= duration)) return null;
        JSONObject safe = new JSONObject();
        try {
            safe.put("episodeId", progress.optString("episodeId", ""));
            safe.put("collectionId", progress.optString("collectionId", ""));
            safe.put("episodeNumber", episodeNumber);
            safe.put("positionSeconds", position);
            safe.put("durationSeconds", Math.max(0, duration));
            safe.put("collectionTitle", bounded(progress.optString("collectionTitle", ""), 200));
            safe.put("collectionSynopsis", bounded(progress.optString("collectionSynopsis", ""), 1000));
            safe.put("updatedAt", bounded(progress.optString("updatedAt", ""), 40));
            String poster = posterLocatorForCollection(
                    progress.optString("posterLocator", ""),
                    progress.optString("collectionId", ""));
            if (!poster.isEmpty()) safe.put("posterLocator", poster);
            return safe;
        } catch (JSONException ignored) {
            return null;
        }
    }

    /**
     * Stricter than sanitizeProgress: completed must be a real JSON boolean, updatedAt must parse
     * to a positive time, and the duration may not be negative. A position may equal the duration
     * only when completed is true: 600 of 600 passes if completed and fails otherwise, and 601 of
     * 600 always fails.
     */
    private static JSONObject sanitizeHistoryItem(JSONObject item) {
        if (item == null) return null;
        if (!uuid(item.optString("episodeId", "")) || !uuid(item.optString("collectionId", ""))) return null;
        int episodeNumber = item.optInt("episodeNumber", 0);
        int position = item.optInt("positionSeconds", -1);
        int duration = item.optInt("durationSeconds", 0);
        Object completedValue = item.opt("completed");
        String updatedAt = bounded(item.optString("updatedAt", ""), 40);
        if (episodeNumber <= 0 || position < 0 || duration < 0 || !(completedValue instanceof Boolean)
                || parseTimestamp(updatedAt) <= 0 || (duration > 0 && position > duration)) {
            return null;
        }
        boolean completed = (Boolean) completedValue;
        if (!completed && duration > 0 && position >= duration) return null;
        JSONObject safe = new JSONObject();
        try {
            safe.put("episodeId", item.optString("episodeId", ""));
            safe.put("episodeNumber", episodeNumber);
            safe.put("episodeTitle", bounded(item.optString("episodeTitle", ""), 200));
            safe.put("collectionId", item.optString("collectionId", ""));
            safe.put("collectionCode", bounded(item.optString("collectionCode", ""), 100));
            safe.put("collectionTitle", bounded(item.optString("collectionTitle", ""), 200));
            safe.put("collectionSynopsis", bounded(item.optString("collectionSynopsis", ""), 1000));
            safe.put("positionSeconds", position);
            safe.put("durationSeconds", duration);
            safe.put("completed", completed);
            safe.put("updatedAt", updatedAt);
            String poster = posterLocatorForCollection(
                    item.optString("posterLocator", ""),
                    item.optString("collectionId", ""));
            if (!poster.isEmpty()) safe.put("posterLocator", poster);
            return safe;
        } catch (JSONException ignored) {
            return null;
        }
    }

    /**
     * Null becomes an empty string; a 250-character title bounded to 200 keeps its first 200
     * chars.
     */
    private static String bounded(String value, int maximum) {
        if (value == null) return "";
        return value.substring(0, Math.min(value.length(), maximum));
    }

    /**
     * For each new entry whose collection also appears in the previous display, a valid locator
     * from that previous entry replaces the new one. Entries whose previous match has no valid
     * locator keep what they had, and only the first previous match per collection is used.
     */
    private static void mergePosterLocators(JSONObject display, JSONObject envelopeDisplay) {
        if (display == null || envelopeDisplay == null) return;
        JSONObject progress = display.optJSONObject("progress");
        JSONObject existingProgress = envelopeDisplay.optJSONObject("progress");
        if (progress != null && existingProgress != null && progress.optString("collectionId", "")
                .equalsIgnoreCase(existingProgress.optString("collectionId", ""))) {
            String locator = posterLocatorForCollection(
                    existingProgress.optString("posterLocator", ""),
                    progress.optString("collectionId", ""));
            if (!locator.isEmpty()) {
                try {
                    progress.put("posterLocator", locator);
                } catch (JSONException ignored) {}
            }
        }
        JSONArray saved = display.optJSONArray("savedCollections");
        JSONArray existingSaved = envelopeDisplay.optJSONArray("savedCollections");
        for (int index = 0; saved != null && index < saved.length(); index++) {
            JSONObject item = saved.optJSONObject(index);
            if (item == null) continue;
            for (int existingIndex = 0; existingSaved != null
                    && existingIndex < existingSaved.length(); existingIndex++) {
                JSONObject existing = existingSaved.optJSONObject(existingIndex);
                if (existing != null && item.optString("collectionId", "")
                        .equalsIgnoreCase(existing.optString("collectionId", ""))) {
                    String locator = posterLocatorForCollection(
                            existing.optString("posterLocator", ""),
                            item.optString("collectionId", ""));
                    if (!locator.isEmpty()) {
                        try { item.put("posterLocator", locator); } catch (JSONException ignored) {}
                    }
                    break;
                }
            }
        }
        JSONArray history = display.optJSONArray("watchHistory");
        JSONArray existingHistory = envelopeDisplay.optJSONArray("watchHistory");
        for (int index = 0; history != null && index < history.length(); index++) {
            JSONObject item = history.optJSONObject(index);
            if (item == null) continue;
            for (int existingIndex = 0; existingHistory != null
                    && existingIndex < existingHistory.length(); existingIndex++) {
                JSONObject existing = existingHistory.optJSONObject(existingIndex);
                if (existing != null && item.optString("collectionId", "")
                        .equalsIgnoreCase(existing.optString("collectionId", ""))) {
                    String locator = posterLocatorForCollection(
                            existing.optString("posterLocator", ""),
                            item.optString("collectionId", ""));
                    if (!locator.isEmpty()) {
                        try { item.put("posterLocator", locator); } catch (JSONException ignored) {}
                    }
                    break;
                }
            }
        }
    }

    // Normalizes an HTTPS poster URL with an immutable path, keeping only allowed query parameters;
    // returns an empty string for anything else.
    static String stablePosterLocator(String posterUrl) {
        // Inputs longer than 4096 characters are rejected before parsing.
        if (posterUrl == null || posterUrl.isEmpty() || posterUrl.length() > 4096) return "";
        final URL parsed;
        try {
            parsed = new URL(posterUrl.trim());
        } catch (Exception ignored) {
            return "";
        }
        // Rejects schemes other than HTTPS, missing hosts, embedded credentials, fragments and any
        // percent escape in the path. The whole path must then match the poster pattern, since
        // matches() anchors both ends.
        if (!"https".equalsIgnoreCase(parsed.getProtocol()) || parsed.getHost() == null
                || parsed.getHost().isEmpty() || parsed.getUserInfo() != null
                || parsed.getRef() != null || parsed.getPath().contains("%") || !IMMUTABLE_POSTER
                .matcher(parsed.getPath()).matches()) return "";
        try {
            StringBuilder query = new StringBuilder();
            Set<String> sensitiveQueryKeys = new HashSet<>();
            String rawQuery = parsed.getQuery();
            if (rawQuery != null && !rawQuery.isEmpty()) {
                // The -1 limit keeps empty trailing pieces: "variant=a&" yields an empty parameter
                // whose key is empty and is skipped.
                for (String parameter : rawQuery.split("&", -1)) {
                    int separator = parameter.indexOf('=');
                    String key = URLDecoder.decode(
                            separator < 0 ? parameter : parameter.substring(0, separator),
                            "UTF-8").toLowerCase(Locale.ROOT);
                    String value = URLDecoder.decode(
                            separator < 0 ? "" : parameter.substring(separator + 1), "UTF-8");
                    if (!POSTER_STABLE_QUERY.contains(key)) continue;
                    // A repeated allowed key, or a value that is empty, longer than 64 characters
                    // or made of anything but letters, digits, dot, underscore and hyphen, rejects
                    // the whole URL, not just the parameter: variant=a&variant=b returns an empty
                    // string.
                    if (!sensitiveQueryKeys.add(key) || !value.matches("[A-Za-z0-9._-]{1,64}")) {
                        return "";
                    }
                    if (query.length() > 0) query.append('&');
                    query.append(key).append('=').append(value);
                }
            }
            int port = parsed.getPort();
            // Scheme and host are lowercased while the path keeps its case. An explicit port is
            // kept even when it is 443; credentials, fragment and dropped parameters never appear.
            // Kept parameters stay in their input order.
            return parsed.getProtocol().toLowerCase(Locale.ROOT) + "://"
                    + parsed.getHost().toLowerCase(Locale.ROOT)
                    + (port < 0 ? "" : ":" + port) + parsed.getPath()
                    + (query.length() == 0 ? "" : "?" + query);
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Returns the stable locator only when its lowercased path contains content-posters followed
     * by this collection's lowercased ID. A locator for another collection, any path without that
     * segment, or an invalid collection ID yields an empty string.
     */
    static String posterLocatorForCollection(String posterUrl, String collectionId) {
        String stable = stablePosterLocator(posterUrl);
        if (stable.isEmpty() || !uuid(collectionId)) return "";
        try {
            String path = new URL(stable).getPath().toLowerCase(Locale.ROOT);
            return path.contains("/content-posters/" + collectionId.toLowerCase(Locale.ROOT) + "/")
                    ? stable : "";
        } catch (Exception ignored) {
            return "";
        }
    }

    private static boolean uuid(String value) {
        // The (?i) flag makes the match ignore case; null is never a UUID.
        return value != null && value.matches("(?i)" + UUID);
    }

    /**
     * Converts ISO-style timestamps with a zone or offset, with or without milliseconds, to epoch
     * milliseconds, and returns 0 for anything else. Only the first fractional part longer than
     * three digits is cut, so ".123456Z" becomes ".123Z" before parsing.
     */
    private static long parseTimestamp(String value) {
        if (value == null || value.isEmpty()) return 0;
        String normalized = value.replaceFirst("\\.([0-9]{3})[0-9]+", ".$1");
        String[] patterns = {"yyyy-MM-dd'T'HH:mm:ss.SSSX", "yyyy-MM-dd'T'HH:mm:ssX"};
        for (String pattern : patterns) {
            SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.ROOT);
            formatter.setLenient(false);
            // UTC is only a default here; the X field in each pattern sets the actual offset.
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            ParsePosition position = new ParsePosition(0);
            Date parsed = formatter.parse(normalized, position);
            // Requiring the parse to reach the end rejects trailing text that parse would
            // otherwise ignore.
            if (parsed != null && position.getIndex() == normalized.length()) {
                return parsed.getTime();
            }
        }
        return 0;
    }

    /**
     * Replaces the whole entry and stamps savedAtMs with the current time, so every write restarts
     * the seven-day window. Missing local progress is stored as JSON null, and a JSON failure
     * skips the write silently.
     */
    private static void write(
            Context context,
            String owner,
            JSONObject display,
            JSONObject localProgress,
            long localProgressAtMs
    ) {
        try {
            JSONObject envelope = new JSONObject()
                    .put("owner", owner)
                    .put("savedAtMs", System.currentTimeMillis())
                    .put("display", display)
                    .put("localProgressAtMs", localProgressAtMs)
                    .put("localProgress", localProgress == null ? JSONObject.NULL : localProgress);
            preferences(context).edit().putString(key(owner), envelope.toString()).apply();
        } catch (JSONException ignored) {}
    }

    /**
     * Applies the same parse, owner and age checks as read, but returns the raw envelope
     * unsanitized, for callers that also need localProgress and localProgressAtMs.
     */
    private static JSONObject envelope(Context context, String owner) {
        String encoded = preferences(context).getString(key(owner), "");
        if (encoded == null || encoded.isEmpty()) return null;
        try {
            JSONObject envelope = new JSONObject(encoded);
            long age = System.currentTimeMillis() - envelope.optLong("savedAtMs", 0);
            return owner.equals(envelope.optString("owner", "")) && age >= 0 && age <= MAX_AGE_MS
                    ? envelope : null;
        } catch (JSONException ignored) {
            return null;
        }
    }

    private static SharedPreferences preferences(Context context) {
        // Opened in MODE_PRIVATE so other apps cannot read the file.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Requires a non-blank base URL, a UUID anonymous ID and a non-null user ID, which may be
     * empty. Only the anonymous ID is lowercased, so base URLs that differ in case or a trailing
     * slash give different owners and separate snapshots.
     */
    private static String owner(String baseUrl, String anonymousId, String altedexUserId) {
        if (baseUrl == null || baseUrl.trim().isEmpty() || !uuid(anonymousId)
                || altedexUserId == null) return null;
        return "global-v2|" + baseUrl + "|" + anonymousId.toLowerCase(Locale.ROOT)
                + "|" + altedexUserId;
    }

    /**
     * Hashes the owner with SHA-256 into "snapshot_" plus 64 lowercase hex characters, giving a
     * fixed-length key. If hashing fails, every owner shares the fallback key, but the owner check
     * in read and envelope still rejects another owner's entry.
     */
    private static String key(String owner) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(owner.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder("snapshot_");
            // Masking with 0xff turns each signed byte into 0 to 255, so negative bytes also print
            // as two hex digits.
            for (byte value : digest) hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            return hex.toString();
        } catch (Exception ignored) {
            return "snapshot_unavailable";
        }
    }
}
