package com.altedex.app;

import java.net.URI;
import java.net.URLDecoder;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/** Parses HTTPS and custom-scheme invite links. */
final class AppInviteLinkParser {
    private static final int MAX_UTM_VALUE_LENGTH = 200;
    private static final int MAX_QUERY_PARAMETERS = 8;
    private static final String[] UTM_FIELDS = {
            "source", "medium", "campaign", "id", "term", "content"
    };

    /**
     * Holds one parsed invite; countryHint is never null and is empty when the link gave no
     * country.
     */
    static final class Result {
        final String code;
        final String countryHint;
        private final JSONObject utm;

        /**
         * If the UTM object fails validation this field becomes null, and both accessors then
         * yield an empty object ("{}" when serialized).
         */
        private Result(String code, String countryHint, JSONObject utm) {
            this.code = code;
            this.countryHint = countryHint == null ? "" : countryHint;
            this.utm = validatedUtm(utm);
        }

        /**
         * Returns a new validated copy on each call, so callers cannot change the stored object.
         */
        JSONObject utm() { return validatedUtm(utm); }
        String utmJson() { return serializeUtm(utm); }
    }

    private AppInviteLinkParser() {}

    static Result parse(String url, boolean allowLocalConfiguredHost,
            String configuredScheme, String configuredHost, int configuredPort,
            String productionHost, int productionPort) {
        // Null, blank or unparseable URLs, and any URL with a fragment or user info, yield null.
        if (url == null || url.trim().isEmpty()) return null;
        URI uri;
        try {
            uri = new URI(url.trim());
        } catch (Exception ignored) {
            return null;
        }
        if (uri.getScheme() == null || uri.getRawFragment() != null
                || uri.getUserInfo() != null) return null;
        String scheme = uri.getScheme().toLowerCase(Locale.ROOT);
        String host = uri.getHost();
        if (host == null) return null;
        String normalizedHost = host.toLowerCase(Locale.ROOT);

        if ("altedex".equals(scheme)) {
            if (!"invite".equals(normalizedHost) || uri.getPort() != -1) return null;
            String path = uri.getRawPath();
            if (path == null || path.isEmpty()) return inviteFromQuery(uri.getRawQuery());
            if (uri.getRawQuery() != null || !path.startsWith("/") || path.length() < 2
                    || path.indexOf('/', 1) >= 0) return null;
            String code = normalizeCode(decode(path.substring(1)));
            return code == null ? null : new Result(code, "", new JSONObject());
        }

        // Web links must have exactly /invite or /invite/ as the raw path, so encoded or longer
        // paths are rejected before the origin check.
        if (uri.getRawPath() == null
                || (!"/invite".equals(uri.getRawPath())
                && !"/invite/".equals(uri.getRawPath()))) return null;
        if (!matchesConfiguredWebsiteOrigin(uri, allowLocalConfiguredHost,
                configuredScheme, configuredHost, configuredPort,
                productionHost, productionPort)) return null;
        return inviteFromQuery(uri.getRawQuery());
    }

    static boolean isConfiguredWebsiteOrigin(String url, boolean allowLocalConfiguredHost,
            String configuredScheme, String configuredHost, int configuredPort,
            String productionHost, int productionPort) {
        if (url == null || url.trim().isEmpty()) return false;
        try {
            return matchesConfiguredWebsiteOrigin(
                    new URI(url.trim()), allowLocalConfiguredHost,
                    configuredScheme, configuredHost, configuredPort,
                    productionHost, productionPort);
        } catch (Exception ignored) {
            return false;
        }
    }

    private static boolean matchesConfiguredWebsiteOrigin(
            URI uri, boolean allowLocalConfiguredHost,
            String configuredScheme, String configuredHost, int configuredPort,
            String productionHost, int productionPort) {
        if (uri.getScheme() == null || uri.getHost() == null
                || uri.getRawUserInfo() != null || uri.getRawFragment() != null) return false;
        String scheme = uri.getScheme().toLowerCase(Locale.ROOT);
        String host = uri.getHost().toLowerCase(Locale.ROOT);
        if ("https".equals(scheme) && productionHost != null && !productionHost.isEmpty()
                && productionHost.equalsIgnoreCase(host)
                && effectivePort(uri, scheme) == productionPort) return true;
        // A debug host is accepted only when allowed and when scheme, host and effective port all
        // match the configuration.
        return allowLocalConfiguredHost
                && configuredScheme != null && configuredHost != null
                && configuredScheme.equalsIgnoreCase(scheme)
                && isConfiguredDebugHost(configuredHost, host)
                && effectivePort(uri, scheme) == configuredPort;
    }

    private static Result inviteFromQuery(String query) {
        if (query == null || query.isEmpty()) return null;
        JSONObject utm = new JSONObject();
        Set<String> seen = new HashSet<>();
        // The -1 limit keeps trailing empty pieces, so "invite=ab12&" produces an empty pair and
        // is rejected; more than eight pairs are rejected as well.
        String[] pairs = query.split("&", -1);
        if (pairs.length < 1 || pairs.length > MAX_QUERY_PARAMETERS) return null;
        String invite = null;
        String country = "";
        for (String pair : pairs) {
            if (pair.isEmpty()) return null;
            int separator = pair.indexOf('=');
            if (separator < 0) return null;
            String rawKey = pair.substring(0, separator);
            // Keys are decoded before the duplicate check, so invite and %69nvite count as the
            // same key; URLDecoder also turns + into a space.
            String key = decode(rawKey);
            String value = decode(pair.substring(separator + 1));
            if (key == null || value == null || !seen.add(key)) return null;
            if ("invite".equals(key)) {
                invite = value;
            } else if ("country".equals(key)) {
                // Country must be exactly two ASCII letters and is stored uppercase, so "de"
                // becomes "DE".
                if (!value.matches("(?i)[A-Z]{2}")) return null;
                country = value.toUpperCase(Locale.ROOT);
            } else if (utmField(key) != null) {
                if (value.length() > MAX_UTM_VALUE_LENGTH || containsControlCharacter(value)) return null;
                try {
                    utm.put(utmField(key), value);
                } catch (JSONException ignored) {
                    return null;
                }
            } else {
                // Any key not handled above makes the whole link invalid.
                return null;
            }
        }
        // A missing invite parameter leaves invite null, which normalizeCode rejects. Example:
        // invite=ab_12&country=de&utm_source=x gives code AB_12, country DE and utm
        // {"source":"x"}.
        String code = normalizeCode(invite);
        return code == null ? null : new Result(code, country, utm);
    }

    /**
     * Maps a query key to its stored UTM name, or returns null for any other key.
     */
    private static String utmField(String name) {
        switch (name) {
            case "utm_source": return "source";
            case "utm_medium": return "medium";
            case "utm_campaign": return "campaign";
            case "utm_id": return "id";
            case "utm_term": return "term";
            case "utm_content": return "content";
            default: return null;
        }
    }

    /**
     * Any ISO control character, including tab and newline, counts.
     */
    private static boolean containsControlCharacter(String value) {
        for (int index = 0; index < value.length(); index++) {
            if (Character.isISOControl(value.charAt(index))) return true;
        }
        return false;
    }

    /** Returns a copy holding only the allowed UTM fields, or null when any entry is invalid. */
    static JSONObject validatedUtm(JSONObject source) {
        // Null input gives an empty object; otherwise every key must be one of UTM_FIELDS with a
        // string value, and fields are copied into a new object in UTM_FIELDS order.
        JSONObject result = new JSONObject();
        if (source == null) return result;
        Set<String> allowed = new HashSet<>();
        for (String field : UTM_FIELDS) allowed.add(field);
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = source.opt(key);
            if (!allowed.contains(key) || !(value instanceof String)) return null;
            String text = (String) value;
            if (text.length() > MAX_UTM_VALUE_LENGTH || containsControlCharacter(text)) {
                return null;
            }
        }
        try {
            for (String field : UTM_FIELDS) {
                if (source.has(field)) result.put(field, source.getString(field));
            }
        } catch (JSONException ignored) {
            return null;
        }
        return result;
    }

    /** Serializes the validated UTM fields; null when validation fails. */
    static String serializeUtm(JSONObject source) {
        JSONObject validated = validatedUtm(source);
        return validated == null ? null : validated.toString();
    }

    /**
     * Never returns null: empty, unparseable or invalid stored text all give an empty object.
     */
    static JSONObject restoreUtm(String stored) {
        if (stored == null || stored.isEmpty()) return new JSONObject();
        try {
            JSONObject validated = validatedUtm(new JSONObject(stored));
            return validated == null ? new JSONObject() : validated;
        } catch (JSONException ignored) {
            return new JSONObject();
        }
    }

    /**
     * Accepts 4 to 32 ASCII letters, digits, underscores or hyphens and uppercases them; anything
     * else, including null, gives null.
     */
    private static String normalizeCode(String value) {
        return value != null && value.matches("(?i)[A-Z0-9_-]{4,32}")
                ? value.toUpperCase(Locale.ROOT) : null;
    }

    /**
     * Malformed escapes such as "%zz" make URLDecoder throw, and that becomes null.
     */
    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * A URL without an explicit port gets 443 for https and 80 for http; any other scheme gives
     * -1.
     */
    private static int effectivePort(URI uri, String scheme) {
        if (uri.getPort() >= 0) return uri.getPort();
        if ("https".equals(scheme)) return 443;
        if ("http".equals(scheme)) return 80;
        return -1;
    }

    /** A configured loopback host also accepts the emulator's host alias 10.0.2.2. */
    private static boolean isConfiguredDebugHost(String configuredHost, String actualHost) {
        if (configuredHost.equalsIgnoreCase(actualHost)) return true;
        return ("localhost".equalsIgnoreCase(configuredHost)
                || "127.0.0.1".equals(configuredHost))
                && "10.0.2.2".equals(actualHost);
    }
}
