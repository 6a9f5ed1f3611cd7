/*
 * Static checks for the video-playback flow. They normalise language tags, validate processing
 * (202) and ready (200) playback responses and variant listings against the requested episode,
 * scope and language, and compute poll back-off. They also extract a media token from a stream URL
 * and compare request contexts. Each validator throws IllegalArgumentException at the first
 * mismatch rather than repairing data. locale() is the shared normaliser that every language
 * comparison goes through. ContextKey bundles a request's inputs and compares them field by field.
 */
package com.altedex.app;

import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/** Tiny side-effect-free authority for media selection and stale-route defense. */
final class AppVideoVariantPolicy {
    static final int MAX_POLLS = 20;
    /**
     * Upper bound in seconds for both the reported and the authoritative preview duration in
     * checkedDurationSeconds.
     */
    static final int PREVIEW_MAX_SECONDS = 30;
    static final long MAX_POLL_ELAPSED_MS = 120_000;

    private AppVideoVariantPolicy() {}

    /**
     * Returns a canonical language tag, or "" for null, for "off", or for anything not shaped as a
     * 2–3 letter language plus up to three 2–8 character subtags. Example: " en-us " is trimmed,
     * matches, and becomes "en-US"; "english" fails the pattern.
     */
    static String locale(String raw) {
        if (raw == null || "off".equalsIgnoreCase(raw.trim())
                || !raw.trim().matches("[A-Za-z]{2,3}(?:-[A-Za-z0-9]{2,8}){0,3}")) {
            return "";
        }
        Locale locale = Locale.forLanguageTag(raw.trim());
        // A tag such as "und" passes the pattern but yields an empty language, so it also maps to
        // "".
        return locale.getLanguage().isEmpty() ? "" : locale.toLanguageTag();
    }

    /**
     * Languages must be non-empty and equal. A requested script must match exactly, and no
     * requested script means the resolved side must have none. The resolved country may be missing
     * but must not differ. Example: requested en-US with resolved en gives true; requested en with
     * resolved en-GB gives false.
     */
    static boolean sameLanguage(String requested, String resolved) {
        Locale a = Locale.forLanguageTag(locale(requested));
        Locale b = Locale.forLanguageTag(locale(resolved));
        return !a.getLanguage().isEmpty() && a.getLanguage().equals(b.getLanguage())
            && (a.getScript().isEmpty() ? b.getScript().isEmpty() : a.getScript().equals(b.getScript()))
            && (a.getCountry().equals(b.getCountry()) || b.getCountry().isEmpty());
    }

    static boolean scope(String value) {
        return "full".equals(value) || "preview".equals(value);
    }

    static boolean processing(JSONObject payload) {
        return payload != null && "processing".equals(payload.optString("status"));
    }

    static int retrySeconds(JSONObject payload, int pollCount) {
        // The floor grows with the poll count (1, 3, 5 …, capped at 15). The server's
        // retryAfterSeconds (default 3) can raise it but not lower it, and the result is clamped
        // to 1–30. Example: pollCount 4 gives floor 9, so advised 3 yields 9 and advised 45 yields
        // 30.
        int floor = Math.min(15, pollCount * 2 + 1);
        int advised = payload == null ? 3 : payload.optInt("retryAfterSeconds", 3);
        return Math.max(1, Math.min(30, Math.max(advised, floor)));
    }

    static void validateResponse(JSONObject payload, String episodeId, String scope, String requested,
            String policy, int status) throws Exception {
        // These inputs are checked before the status branch, so a bad scope or an unusable
        // requested language throws for either status.
        if (payload == null || !scope(scope) || locale(requested).isEmpty()) {
            throw new IllegalArgumentException("Invalid video selection");
        }
        // A 202 is a processing reply. It may contain only the listed keys and no streamUrl. It
        // must echo the episode (case-insensitively), the scope and the normalised requested
        // language, and give a resolved language that sameLanguage accepts.
        if (status == 202) {
            Iterator<?> fields = payload.keys();
            while (fields.hasNext()) {
                String key = String.valueOf(fields.next());
                if (!Arrays.asList("status", "episodeId", "scope", "requestedLanguage",
                        "resolvedLanguage", "stage", "retryAfterSeconds").contains(key)) {
                    throw new IllegalArgumentException("Unexpected processing field");
                }
            }
            if (!processing(payload) || payload.has("streamUrl")
                    || !episodeId.equalsIgnoreCase(payload.optString("episodeId"))
                    || !scope.equals(payload.optString("scope"))) {
                throw new IllegalArgumentException("Invalid processing response");
            }
            if (locale(payload.optString("resolvedLanguage")).isEmpty()
                    || !sameLanguage(requested, payload.optString("resolvedLanguage"))
                    || !locale(requested).equals(locale(payload.optString("requestedLanguage")))) {
                throw new IllegalArgumentException("Processing language mismatch");
            }
            return;
        }
        // Any status other than 202 must be a 200 ready payload with a matching episode id and a
        // videoLanguage object.
        JSONObject episode = payload.optJSONObject("episode");
        JSONObject language = payload.optJSONObject("videoLanguage");
        if (status != 200 || !"ready".equals(payload.optString("status")) || episode == null
                || !episodeId.equalsIgnoreCase(episode.optString("id")) || language == null) {
            throw new IllegalArgumentException("Invalid ready video response");
        }
        String resolved = locale(language.optString("resolved"));
        String requestedLocale = locale(language.optString("requested"));
        if (resolved.isEmpty() || !locale(requested).equals(requestedLocale)) {
            throw new IllegalArgumentException("Video language mismatch");
        }
        // Checks run in order: empty selection, an exact selection whose languages differ, a
        // fallback under a non-automatic policy, then any value that is neither exact nor
        // automatic_fallback.
        String selection = language.optString("selection");
        if (selection.isEmpty()
                || "exact".equals(selection) && !sameLanguage(requested, resolved)) {
            throw new IllegalArgumentException("Video selection metadata mismatch");
        }
        if ("automatic_fallback".equals(selection) && !"automatic".equals(policy)) {
            throw new IllegalArgumentException("Explicit video language cannot fall back");
        }
        if (!"exact".equals(selection) && !"automatic_fallback".equals(selection)) {
            throw new IllegalArgumentException("Unknown video language selection");
        }
        // The stream capability must be present, with an expiry of 1–300 seconds; a missing or
        // non-numeric expiresInSeconds reads as 0 and fails.
        if (payload.optString("streamUrl").isEmpty() || payload.optInt("expiresInSeconds") <= 0
                || payload.optInt("expiresInSeconds") > 300) {
            throw new IllegalArgumentException("Missing video capability");
        }
        // Passing 0.0 as the authoritative duration means a preview needs only its own duration to
        // be at most 30 s.
        checkedDurationSeconds(episode.opt("durationSeconds"), scope, 0.0);
    }

    static double finiteDuration(Object value) {
        // Accepts any Number from 1 to Integer.MAX_VALUE seconds; strings, NaN and infinities are
        // rejected, which keeps the later int cast in range.
        if (!(value instanceof Number)) throw new IllegalArgumentException("Duration must be numeric");
        double seconds = ((Number) value).doubleValue();
        if (!Double.isFinite(seconds) || seconds < 1 || seconds > Integer.MAX_VALUE)
            throw new IllegalArgumentException("Invalid duration");
        return seconds;
    }

    static int checkedDurationSeconds(Object value, String scope, double authoritativeDuration) {
        if (!scope(scope)) throw new IllegalArgumentException("Invalid duration scope");
        double finiteSeconds = finiteDuration(value);
        // For previews the authoritative duration must be finite and between 0 and 30. A value of
        // 0 skips the comparison; otherwise the reported duration may not exceed it. The result is
        // floored, so 29.9 becomes 29.
        if ("preview".equals(scope) && (!Double.isFinite(authoritativeDuration)
                || authoritativeDuration < 0 || authoritativeDuration > PREVIEW_MAX_SECONDS
                || finiteSeconds > PREVIEW_MAX_SECONDS
                || authoritativeDuration > 0 && finiteSeconds > authoritativeDuration))
            throw new IllegalArgumentException("Preview exceeds original cap");
        return (int) Math.floor(finiteSeconds);
    }

    static JSONObject validateVariants(JSONObject payload, String episodeId, String country,
            String scope) throws Exception {
        // Requires a matching episode and scope, a non-empty sourceVersion and a variants array.
        // Only whitelisted keys are allowed at both levels. Returns the same object unchanged.
        if (payload == null || !episodeId.equalsIgnoreCase(payload.optString("episodeId"))
                || !scope.equals(payload.optString("scope")) || payload.optString("sourceVersion").isEmpty()
                || payload.optJSONArray("variants") == null)
            throw new IllegalArgumentException("Invalid video variants");
        Iterator<?> outerFields = payload.keys();
        while (outerFields.hasNext()) {
            if (!Arrays.asList("episodeId", "country", "scope", "sourceVersion",
                    "variants", "retryAfterSeconds").contains(String.valueOf(outerFields.next())))
                throw new IllegalArgumentException("Unexpected video-variant field");
        }
        JSONArray variants = payload.getJSONArray("variants");
        HashSet<String> locales = new HashSet<>();
        for (int i = 0; i < variants.length(); i++) {
            JSONObject variant = variants.getJSONObject(i);
            String state = variant.optString("status");
            Iterator<?> innerFields = variant.keys();
            while (innerFields.hasNext()) {
                if (!Arrays.asList("language", "status", "stage")
                        .contains(String.valueOf(innerFields.next())))
                    throw new IllegalArgumentException("Unexpected variant field");
            }
            // Duplicates are found on the normalised tag, so "en-us" and "en-US" collide.
            if (!locales.add(locale(variant.optString("language")))) {
                throw new IllegalArgumentException("Duplicate video language");
            }
            // && binds tighter than ||, so this rejects an empty language, a status outside the
            // four known ones, or a streamUrl or url key.
            if (locale(variant.optString("language")).isEmpty()
                    || !"ready".equals(state) && !"processing".equals(state)
                    && !"failed".equals(state) && !"unavailable".equals(state)
                    || variant.has("streamUrl") || variant.has("url")) {
                throw new IllegalArgumentException("Invalid video variant state");
            }
        }
        return payload;
    }

    /** Accepts only a same-origin {@code /app/media/<opaque>} URL and returns the path token. */
    static String mediaCapabilityToken(String apiBaseUrl, String absoluteUrl) {
        try {
            URI api = new URI(apiBaseUrl);
            URI stream = new URI(absoluteUrl);
            // Scheme, host and effective port must equal the API base's, and the stream URL may
            // carry no user info, query or fragment.
            if (api.getHost() == null || stream.getHost() == null || stream.getRawUserInfo() != null
                    || stream.getRawFragment() != null || stream.getRawQuery() != null
                    || !api.getScheme().equalsIgnoreCase(stream.getScheme())
                    || !api.getHost().equalsIgnoreCase(stream.getHost())
                    || port(api) != port(stream)) {
                return "";
            }
            // Trailing slashes are stripped, so a base path of /api/v1/ gives the prefix
            // /api/v1/app/media/. The remainder must be exactly 43 letters, digits, _ or -, so a
            // further slash fails.
            String basePath = api.getRawPath() == null ? "" : api.getRawPath();
            while (basePath.endsWith("/")) basePath = basePath.substring(0, basePath.length() - 1);
            String prefix = basePath + "/app/media/";
            String path = stream.getRawPath();
            if (path == null || !path.startsWith(prefix)) return "";
            String token = path.substring(prefix.length());
            return token.matches("[A-Za-z0-9_-]{43}") ? token : "";
        } catch (Exception ignored) {
            return "";
        }
    }

    private static int port(URI uri) {
        // Fills in the default port so an explicit :443 on https equals the implicit one; any
        // scheme other than https defaults to 80.
        if (uri.getPort() >= 0) return uri.getPort();
        return "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
    }

    static final class ContextKey {
        final String episode, country, scope, owner, preference;
        final long identity;
        final int clip, episodeNumber, playbackGeneration, selectionGeneration;
        ContextKey(String episode, String country, String scope, String owner, long identity,
                int clip, int episodeNumber, int playbackGeneration, int selectionGeneration,
                String preference) {
            this.episode = episode; this.country = country; this.scope = scope; this.owner = owner;
            this.identity = identity; this.clip = clip; this.episodeNumber = episodeNumber;
            this.playbackGeneration = playbackGeneration;
            this.selectionGeneration = selectionGeneration; this.preference = preference;
        }
        /**
         * Compares every field, using Objects.equals so null strings match null; a null other is
         * never the same.
         */
        boolean same(ContextKey other) {
            return other != null && identity == other.identity && clip == other.clip
                && episodeNumber == other.episodeNumber
                && playbackGeneration == other.playbackGeneration
                && selectionGeneration == other.selectionGeneration
                && Objects.equals(episode, other.episode) && Objects.equals(country, other.country)
                && Objects.equals(scope, other.scope) && Objects.equals(owner, other.owner)
                && Objects.equals(preference, other.preference);
        }
    }
}
