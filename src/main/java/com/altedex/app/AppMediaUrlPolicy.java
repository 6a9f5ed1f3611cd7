/*
 * Accepts a media URL only if it is a plain https path on the same origin as the API base,
 * returning its absolute ASCII form or null. The path must match the media-token pattern or, when
 * localQaPreview is set, the local QA stream pattern. A relative path is rebuilt on the base
 * scheme, host and port, while an absolute URL must already share them. Any exception yields null.
 */
package com.altedex.app;

import java.net.URI;
import java.util.Locale;

final class AppMediaUrlPolicy {
    private static final String LOCAL_QA_PATH =
        "/api/v1/app/local-qa/episodes/(?:[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-"
            + "[1-8][0-9a-fA-F]{3}-[89abAB][0-9a-fA-F]{3}-[0-9a-fA-F]{12}"
            + "|local-qa-episode-[1-4])/stream";
    private static final String MEDIA_PATH =
        "/api/v1/app/media/[A-Za-z0-9_-]{43}";

    private AppMediaUrlPolicy() {}

    static String normalize(
        final String apiBaseUrl,
        final String value,
        final boolean localQaPreview
    ) {
        // Surrounding whitespace and backslashes are rejected before parsing.
        if (value == null || value.isEmpty() || !value.equals(value.trim())
                || value.indexOf('\\') >= 0) return null;
        try {
            URI media = new URI(value);
            if (media.isOpaque() || media.getRawUserInfo() != null
                    || media.getRawQuery() != null
                    || media.getRawFragment() != null) return null;
            String path = media.getRawPath();
            // A percent sign is rejected so that encoded characters cannot get past the regex,
            // which runs on the raw path.
            if (path == null || path.indexOf('%') >= 0
                    || path.indexOf('\\') >= 0) return null;
            if (!path.matches(MEDIA_PATH) && !(localQaPreview && path.matches(LOCAL_QA_PATH))) return null;
            if (apiBaseUrl == null) return null;
            URI base = new URI(apiBaseUrl);
            // The base must be https and its path must be exactly /api/v1.
            if (!validOrigin(base)
                    || !"/api/v1".equals(base.getRawPath())
                    || base.getRawQuery() != null
                    || base.getRawFragment() != null) return null;
            if (media.isAbsolute()) {
                if (!sameOrigin(base, media)) return null;
            } else if (value.startsWith("/") && !value.startsWith("//")
                    && media.getRawAuthority() == null) {
                // Only the validated path is carried over. The scheme, host and port all come from
                // the base.
                media = new URI(
                    base.getScheme(),
                    null,
                    base.getHost(),
                    base.getPort(),
                    path,
                    null,
                    null
                );
            } else return null;
            if (!validOrigin(media)
                    || !sameOrigin(base, media)
                    || media.getRawQuery() != null
                    || media.getRawFragment() != null) return null;
            return media.toASCIIString();
        } catch (Exception ignored) {
            return null;
        }
    }

    private static boolean validOrigin(final URI uri) {
        return uri.getScheme() != null
            && uri.getHost() != null
            && !uri.getHost().isEmpty()
            && uri.getRawUserInfo() == null
            && ("https".equals(uri.getScheme().toLowerCase(Locale.ROOT)));
    }

    private static boolean sameOrigin(final URI first, final URI second) {
        return first.getScheme().equalsIgnoreCase(second.getScheme())
            && first.getHost().equalsIgnoreCase(second.getHost())
            && effectivePort(first) == effectivePort(second);
    }

    private static int effectivePort(final URI uri) {
        return uri.getPort() >= 0
            ? uri.getPort()
            : "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
    }
}
