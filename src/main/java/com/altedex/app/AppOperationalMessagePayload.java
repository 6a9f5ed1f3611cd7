/*
 * Turns a push data map into an immutable operational-message payload, or null when the message
 * must be dropped. parse requires schemaVersion "1", UUID-shaped delivery and campaign IDs, a
 * known category, non-empty locale, title and body, and an expiry later than the given time. Text
 * fields have control characters replaced and are cut to their limits; an image URL is kept only
 * if it matches a single fixed HTTPS image path.
 */
package com.altedex.app;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

final class AppOperationalMessagePayload {
    final String deliveryId;
    final String campaignId;
    final String category;
    final String locale;
    final String title;
    final String body;
    final String imageUrl;
    /**
     * Expiry in epoch milliseconds, parsed as UTC; parse rejects any value not after nowMs.
     */
    final long expiresAtMs;

    private AppOperationalMessagePayload(String deliveryId, String campaignId, String category,
                                         String locale, String title, String body,
                                         String imageUrl, long expiresAtMs) {
        this.deliveryId = deliveryId;
        this.campaignId = campaignId;
        this.category = category;
        this.locale = locale;
        this.title = title;
        this.body = body;
        this.imageUrl = imageUrl;
        this.expiresAtMs = expiresAtMs;
    }

    static AppOperationalMessagePayload parse(Map<String, String> data, long nowMs) {
        if (data == null || !"1".equals(data.get("schemaVersion"))) return null;
        final String deliveryId = safeUuid(data.get("deliveryId"));
        final String campaignId = safeUuid(data.get("campaignId"));
        final String category = safeCategory(data.get("category"));
        final String locale = safeText(data.get("locale"), 32);
        final String title = safeText(data.get("title"), 120);
        final String body = safeText(data.get("body"), 500);
        final String imageUrl = safeImageUrl(data.get("imageUrl"));
        final long expiresAtMs = parseUtc(data.get("expiresAtUtc"));
        // imageUrl is optional, but a key that is present with a blank or rejected value drops the
        // whole message. An unparseable expiry is -1, which is rejected for any non-negative
        // nowMs.
        if (deliveryId.isEmpty() || campaignId.isEmpty() || category.isEmpty()
                || locale.isEmpty() || title.isEmpty() || body.isEmpty()
                || expiresAtMs <= nowMs || (data.containsKey("imageUrl") && imageUrl.isEmpty())) return null;
        return new AppOperationalMessagePayload(deliveryId, campaignId, category, locale, title, body,
                imageUrl, expiresAtMs);
    }

    private static String safeImageUrl(String value) {
        if (value == null || value.trim().isEmpty()) return "";
        final String next = value.trim();
        // Caps the URL at 512 characters and requires a fixed host, path prefix and extension,
        // with a 36-character hex-and-hyphen name.
        return next.length() <= 512
                && next.matches("(?i)https://app\\.example/operation-message-images/[0-9a-f-]{36}\\.(?:jpg|png|webp)")
                ? next : "";
    }

    private static String safeUuid(String value) {
        if (value == null) return "";
        final String next = value.trim();
        return next.matches("(?i)[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")
                ? next : "";
    }

    private static String safeCategory(String value) {
        // Matching is exact and case-sensitive with no trimming, so " marketing" or "Marketing" is
        // rejected.
        return "new_episode".equals(value) || "new_collection".equals(value)
                || "marketing".equals(value) || "service_notice".equals(value) ? value : "";
    }

    private static String safeText(String value, int maximum) {
        if (value == null) return "";
        // Replaces control characters other than newline and tab with spaces. A 130-character
        // title is cut to 120 and trimmed again, so the result can be shorter than the limit.
        final String next = value.replaceAll("[\\p{Cntrl}&&[^\\n\\t]]", " ").trim();
        return next.length() > maximum ? next.substring(0, maximum).trim() : next;
    }

    private static long parseUtc(String value) {
        if (value == null || value.isEmpty()) return -1;
        // Tries the milliseconds pattern first, then whole seconds; X accepts "Z" or a numeric
        // offset. Parsing is strict, and input with trailing text is rejected.
        for (String pattern : new String[] {"yyyy-MM-dd'T'HH:mm:ss.SSSX", "yyyy-MM-dd'T'HH:mm:ssX"}) {
            final SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.US);
            formatter.setLenient(false);
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            final ParsePosition position = new ParsePosition(0);
            final Date parsed = formatter.parse(value, position);
            if (parsed != null && position.getIndex() == value.length()) return parsed.getTime();
        }
        return -1;
    }
}
