/*
 * Computes the paywall hero height in dp from the compact flag and the system font scale, and
 * always returns a value from 184 to 204.
 */
package com.altedex.app;

final class AppPaywallLayoutPolicy {
    private AppPaywallLayoutPolicy() {
    }

    static int heroHeightDp(boolean compactPaywall, float systemFontScale) {
        final int base = compactPaywall ? 194 : 200;
        final float safeScale = Float.isNaN(systemFontScale)
                || Float.isInfinite(systemFontScale)
                || systemFontScale <= 0f
                ? 1f
                : Math.min(systemFontScale, 2.0f);
        // Scales under 1.25 keep the base height. For example, scale 1.5 adds round(6.5) = 7, so
        // compact gives 201 and regular gives 207, which is clamped to 204.
        final int adaptive = safeScale < 1.25f
                ? base
                : base + Math.min(10, Math.round((safeScale - 1f) * 13f));
        return Math.max(184, Math.min(204, adaptive));
    }
}
