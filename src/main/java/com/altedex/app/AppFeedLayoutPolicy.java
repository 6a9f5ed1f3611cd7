package com.altedex.app;

/**
 * Geometry policy for the Android video feed.
 *
 * <p>Pixel values are returned unless a method name says DP.</p>
 */
final class AppFeedLayoutPolicy {
    private AppFeedLayoutPolicy() { }

    static final class Insets {
        final int left;
        final int top;
        final int right;
        final int bottom;

        Insets(int l, int t, int r, int b) {
            left = l;
            top = t;
            right = r;
            bottom = b;
        }
    }

    /** Pixel rectangle for the video surface. */
    static final class VideoBounds {
        /** Width in display pixels. */
        final int width;
        /** Height in display pixels. */
        final int height;
        /** Horizontal centre adjustment. */
        final int centerOffsetX;
        /** Vertical centre adjustment. */
        final int centerOffsetY;

        VideoBounds(int w, int h, int cx, int cy) {
            width = w;
            height = h;
            centerOffsetX = cx;
            centerOffsetY = cy;
        }
    }

    /** Shared scale input from the smaller logical screen edge. */
    static final float SCALE_REFERENCE_DP = 411f;
    static final float MIN_UI_SCALE = 0.72f;
    static final float MAX_UI_SCALE = 1.12f;

    /**
     * The smaller edge divided by 411, clamped to [0.72, 1.12]. Example: 360 → 0.876, while 1080
     * clamps to 1.12. A zero or negative edge gives 1. Pass values in the same unit as
     * SCALE_REFERENCE_DP.
     */
    static float uiScale(int width, int height) {
        int edge = Math.min(width, height);
        if (edge <= 0) return 1f;
        return Math.max(MIN_UI_SCALE, Math.min(MAX_UI_SCALE,
            edge / SCALE_REFERENCE_DP));
    }

    /**
     * Combines system and cutout insets. The bottom inset is kept only when
     * requested; otherwise it is zero.
     */
    static Insets safeInsets(int statusTop, int statusLeft, int cutoutTop,
                             int statusRight, int statusBottom, int cutoutLeft,
                             int cutoutRight, int cutoutBottom,
                             boolean preservePortraitBottom) {
        // Each edge takes the larger of the status and cutout value, floored at 0. The arguments
        // interleave status and cutout values, so call sites must match each position exactly.
        return new Insets(
            Math.max(0, Math.max(statusLeft, cutoutLeft)),
            Math.max(0, Math.max(statusTop, cutoutTop)),
            Math.max(0, Math.max(statusRight, cutoutRight)),
            preservePortraitBottom ? Math.max(0, Math.max(statusBottom, cutoutBottom)) : 0
        );
    }

    /** Non-negative top inset for portrait video. */
    static int portraitVideoTopInsetPx(int videoTopPx) {
        return Math.max(0, videoTopPx);
    }

    /** Fit a portrait/landscape source into the current safe area. */
    static VideoBounds fitVideo(int feedW, int feedH, Insets safe, float videoAspectRatio) {
        // Invalid sizes, a null safe area or a non-finite or non-positive ratio give empty bounds
        // instead of throwing.
        if (feedW <= 0 || feedH <= 0 || safe == null || Float.isNaN(videoAspectRatio)
            || Float.isInfinite(videoAspectRatio) || videoAspectRatio <= 0f) {
            return new VideoBounds(0, 0, 0, 0);
        }
        // Insets larger than the feed clamp to zero here and then give empty bounds.
        int safeW = Math.max(0, feedW - safe.left - safe.right);
        int safeH = Math.max(0, feedH - safe.top - safe.bottom);
        if (safeW == 0 || safeH == 0) return new VideoBounds(0, 0, 0, 0);

        int fitW;
        int fitH;
        // A safe area wider than the source binds on height (side bars); otherwise it binds on
        // width. Example: safe 1080x2000 with 16:9 gives 1080x608.
        if ((double) safeW / safeH >= videoAspectRatio) {
            fitH = safeH;
            // The result is at least 1 px, and never exceeds the safe area after rounding.
            fitW = Math.min(safeW, Math.max(1, Math.round(fitH * videoAspectRatio)));
        } else {
            fitW = safeW;
            fitH = Math.min(safeH, Math.max(1, Math.round(fitW / videoAspectRatio)));
        }
        // Half the difference of opposing insets, truncated toward zero. Example: top 100 and
        // bottom 40 give +30 on Y.
        return new VideoBounds(fitW, fitH,
            (safe.left - safe.right) / 2,
            (safe.top - safe.bottom) / 2);
    }

    /** Portrait media fills the whole feed, without centre offsets. */
    static VideoBounds immersivePortraitBounds(int feedW, int feedH) {
        if (feedW <= 0 || feedH <= 0) return new VideoBounds(0, 0, 0, 0);
        return new VideoBounds(feedW, feedH, 0, 0);
    }

    /** Scale large enough for the content to cover the target. */
    static float centerCropScale(float sourceAspectRatio, float targetAspectRatio) {
        if (Float.isNaN(sourceAspectRatio) || Float.isInfinite(sourceAspectRatio)
            || sourceAspectRatio <= 0f || Float.isNaN(targetAspectRatio)
            || Float.isInfinite(targetAspectRatio) || targetAspectRatio <= 0f) {
            return 1f;
        }
        // Always ≥ 1 for valid input. Example: 16:9 into 9:16 gives about 3.16.
        return Math.max(sourceAspectRatio / targetAspectRatio,
            targetAspectRatio / sourceAspectRatio);
    }

    /** Scale small enough for every edge of the content to stay visible. */
    static float fitContentScale(float sourceAspectRatio, float targetAspectRatio) {
        if (Float.isNaN(sourceAspectRatio) || Float.isInfinite(sourceAspectRatio)
            || sourceAspectRatio <= 0f || Float.isNaN(targetAspectRatio)
            || Float.isInfinite(targetAspectRatio) || targetAspectRatio <= 0f) {
            return 1f;
        }
        // The reciprocal of the cover scale, so always ≤ 1 for valid input.
        return Math.min(sourceAspectRatio / targetAspectRatio,
            targetAspectRatio / sourceAspectRatio);
    }

    /** Add a small non-negative layout safety gap to content size. */
    static int safeMargin(int contentPx, int safetyPx) {
        return Math.max(0, contentPx) + Math.max(0, safetyPx);
    }

    static final int SEEK_BAR_MIN_TOUCH_TARGET_DP = 48;
    static final int HOME_SEEK_VISIBLE_TRACK_HEIGHT_DP = 3;
    static final int HOME_SEEK_TRACK_TOP_PADDING_DP = 0;
    static final int HOME_SEEK_TOUCH_TARGET_BOTTOM_MARGIN_DP = 0;

    /** Touch target height for a SeekBar, never below the minimum touch size. */
    static int seekBarTouchTargetHeightDp(int configuredHeightDp) {
        // A negative configured height counts as 0, so the result is never below 48.
        return Math.max(SEEK_BAR_MIN_TOUCH_TARGET_DP, Math.max(0, configuredHeightDp));
    }

    /** Inset matching the visible progress drawable in a larger touch view. */
    static int seekBarDrawableInsetDp(int seekBarHeightDp, int visibleTrackHeightDp) {
        // Example: 48 height with a 3 track gives (48 - 3) / 2 = 22.
        return Math.max(0,
            (Math.max(0, seekBarHeightDp) - Math.max(0, visibleTrackHeightDp)) / 2);
    }

    /**
     * Bottom margin that keeps a view's centre in place when its height
     * changes from the expanded to the actual height.
     */
    static int bottomMarginPreservingCenterDp(int defaultBottomMarginDp,
                                              int expandedHeightDp,
                                              int actualHeightDp) {
        // Example: 0 margin, expanded 48, actual 3 gives 22. When actual exceeds expanded, the
        // margin shrinks but is floored at 0.
        return Math.max(0, defaultBottomMarginDp
            + (expandedHeightDp - actualHeightDp) / 2);
    }

    static final int RAIL_LABEL_MIN_HEIGHT_DP = 18;
    static final int RAIL_ACTION_BASE_HEIGHT_DP = 84;
    static final float RAIL_ACTION_LABEL_SP = 11f;
    static final float RAIL_LABEL_LINE_SPACING_MULTIPLIER = 1.3f;

    /** Font scale from which the label budget is doubled. */
    static final float LARGE_RAIL_LABEL_SCALE = 1.25f;

    /**
     * Height for one rail label, grown with the font scale (capped at 2) and
     * doubled for large font scales.
     */
    static int railLabelHeightDp(float uiScale, float fontScale) {
        // A non-finite or non-positive font scale counts as 1; larger scales cap at 2.
        float scale = Float.isNaN(fontScale) || Float.isInfinite(fontScale) || fontScale <= 0f
            ? 1f
            : Math.min(fontScale, 2f);
        int lines = scale >= LARGE_RAIL_LABEL_SCALE ? 2 : 1;
        // Example: scale 1 gives ceil(14.3) = 15, raised to 18. Scale 1.25 gives two lines, 36.
        // Scale 2 gives 58.
        return Math.max(RAIL_LABEL_MIN_HEIGHT_DP,
            (int) Math.ceil(scale * RAIL_ACTION_LABEL_SP * RAIL_LABEL_LINE_SPACING_MULTIPLIER * lines));
    }

    /**
     * Complete action height: a fixed part plus the label, which grows with
     * the font scale only when visible.
     */
    static int railActionHeightDp(float screenScale, float fontScale,
                                  boolean secondLineVisible) {
        // A non-finite screen scale counts as 1. Any other value, including zero or negative, is
        // clamped to [0.72, 1.12].
        float s = Float.isNaN(screenScale) || Float.isInfinite(screenScale)
            ? 1f
            : Math.max(MIN_UI_SCALE, Math.min(MAX_UI_SCALE, screenScale));
        // Example: s = 1 gives 84, and s = 0.72 gives 60, raised to 78.
        int base = Math.max(78, Math.round(RAIL_ACTION_BASE_HEIGHT_DP * s));
        // A hidden label uses 18 + 53 = 71, which never beats the 78 floor. A visible label at
        // font scale 2 gives 111.
        int labelHeight = secondLineVisible
            ? railLabelHeightDp(s, fontScale)
            : RAIL_LABEL_MIN_HEIGHT_DP;
        // Fixed non-label portion of the action.
        return Math.max(base, labelHeight + 53);
    }

    static final int HOME_COLLECTION_BAR_RESERVED_HEIGHT_DP = 49;
    static final int HOME_COLLECTION_BAR_BOTTOM_MARGIN_DP = 3;
    static final int HOME_IMMERSIVE_RAIL_BOTTOM_GAP_DP = 8;

    /** Auto-hide delay for control surfaces. */
    static final long FULLSCREEN_CONTROLS_HIDE_DELAY_MS = 3_000L;

    static final int SCRUB_OVERLAY_DESIGN_HEIGHT_DP = 32;
    static final int SCRUB_OVERLAY_BOTTOM_MARGIN_DP = 64;
    static final int SCRUB_OVERLAY_THUMB_HEIGHT_DP = 28;

    static final int PORTRAIT_HOME_TOP_SCRIM_HEIGHT_DP = 96;

    /**
     * The fullscreen CTA shows only outside fullscreen, when configured, and
     * for landscape media.
     */
    static boolean shouldShowFullscreenCta(boolean isFullscreen,
                                           boolean ctaConfigured,
                                           float mediaAspectRatio) {
        // The 1.05 threshold keeps near-square media from counting as landscape. NaN and infinite
        // ratios never show the CTA.
        return !isFullscreen && ctaConfigured
            && !Float.isNaN(mediaAspectRatio) && !Float.isInfinite(mediaAspectRatio)
            && mediaAspectRatio > 1.05f;
    }

    /** Immersive system UI only when requested for a fullscreen video. */
    static boolean shouldUseImmersiveSystemUi(boolean immersiveRequested,
                                              boolean isFullscreenVideo) {
        return immersiveRequested && isFullscreenVideo;
    }

}
