/*
 * Maps screen size in dp and the system font scale to dp sizes and layout switches for the tab
 * shell. Each scale-dependent method first passes the font scale through normalizedFontScale, so
 * an invalid scale acts as 1 and large ones stop at 2. The width thresholds are 360, 480 and 720
 * dp, and the height thresholds are 640 and 720 dp. The methods are pure and keep no state.
 */
package com.altedex.app;

/** Pure size selection for the tab shell across screen sizes and font scales. */
final class AppTabLayoutPolicy {
	private static final int COMPACT_WIDTH_DP = 360;

	private AppTabLayoutPolicy() { /* Pure policy. */ }

	static int contentTopPaddingDp(int screenHeightDp, float fontScale) {
			float scale = normalizedFontScale(fontScale);
			// Either a short screen or a large font picks the tightest padding. At height 800,
			// scale 1.2 gives 10 and scale 1.0 gives 14.
			if (screenHeightDp <= 640 || scale >= 1.35f) return 8;
			return screenHeightDp <= 720 || scale >= 1.2f ? 10 : 14;
	}

	/**
	 * Grows 8 dp per unit of scale from 48 but is held between 56 and 64, so scale 1 gives 56 and
	 * scale 1.5 gives 60.
	 */
	static int searchBarHeightDp(float fontScale) {
			return Math.max(56, Math.min(64,
					(int) Math.ceil(48f + normalizedFontScale(fontScale) * 8f)));
	}

	/**
	 * Never smaller than baseDp, and grows by at most 25 percent: base 24 at scale 2 gives 30.
	 */
	static int adaptiveIconSizeDp(int baseDp, float fontScale) {
			return Math.max(baseDp, (int) Math.ceil(
					baseDp * Math.min(normalizedFontScale(fontScale), 1.25f)));
	}

	static int headerAdHeightDp(int screenHeightDp, float fontScale) {
			float scale = normalizedFontScale(fontScale);
			if (screenHeightDp <= 640 || scale >= 1.4f) return 108;
			return screenHeightDp <= 720 || scale >= 1.2f ? 128 : 154;
	}

	static boolean stackProfileAccountHeader(int screenWidthDp, float fontScale) {
			return screenWidthDp <= COMPACT_WIDTH_DP
					|| normalizedFontScale(fontScale) >= 1.25f;
	}

	static boolean stackCompactContent(int screenWidthDp, float fontScale) {
			return screenWidthDp <= COMPACT_WIDTH_DP
					|| normalizedFontScale(fontScale) >= 1.25f;
	}

	static int pageHeadingArtworkSizeDp(int screenWidthDp, float fontScale) {
			return screenWidthDp <= COMPACT_WIDTH_DP
					|| normalizedFontScale(fontScale) >= 1.25f ? 72 : 86;
	}

	/**
	 * Takes the larger of artwork plus font growth and two lines each of title and body text at
	 * 1.3 line height. At width 400 and scale 1 the text needs 55 + 57 = 112, so the artwork
	 * height of 122 wins.
	 */
	static int pageHeadingMinimumHeightDp(int screenWidthDp, float fontScale) {
			int artwork = screenWidthDp <= COMPACT_WIDTH_DP ? 112 : 122;
			float scale = normalizedFontScale(fontScale);
			int growth = Math.max(0, (int) Math.ceil((scale - 1f) * 48f));
			int title = (int) Math.ceil(21f * scale * 1.3f * 2f);
			int body = (int) Math.ceil(11f * scale * 1.3f * 2f) + 28;
			return Math.max(artwork + growth, title + body);
	}

	static int inviteHeroMinimumHeightDp(int screenWidthDp, float fontScale) {
			float scale = normalizedFontScale(fontScale);
			// The scale is already normalized, so passing it on again changes nothing. At width
			// 360 and scale 1.5 the height is 158 + 32 = 190.
			if (!stackCompactContent(screenWidthDp, scale)) return 158;
			return 158 + (int) Math.ceil(Math.max(0f, scale - 1f) * 64f);
	}

	/**
	 * Line counts below 1 count as one and negative chrome counts as zero. The result never drops
	 * below 48 dp or below baseDp.
	 */
	static int adaptiveControlHeightDp(int baseDp, float textDp,
			float fontScale, int lines, int chromeDp) {
			float scale = normalizedFontScale(fontScale);
			int textHeight = (int) Math.ceil(
					textDp * scale * 1.3f * Math.max(1, lines));
			return Math.max(48, Math.max(baseDp, textHeight + Math.max(0, chromeDp)));
	}

	static int profileQuickActionMinimumHeightDp(
			float fontScale, boolean stacked) {
			return adaptiveControlHeightDp(
					stacked ? 64 : 67, 13f, fontScale, 2, 16);
	}

	static int profileMenuRowMinimumHeightDp(float fontScale) {
			return adaptiveControlHeightDp(57, 15f, fontScale, 2, 18);
	}

	static int inviteHighlightMinimumHeightDp(
			float fontScale, boolean stacked) {
			return adaptiveControlHeightDp(
					stacked ? 74 : 86, 15f, fontScale, 3, 20);
	}

	/**
	 * NaN, infinite, zero and negative scales fall back to 1, and anything above 2 is capped at 2.
	 */
	private static float normalizedFontScale(float fontScale) {
			return Float.isNaN(fontScale) || Float.isInfinite(fontScale)
					|| fontScale <= 0f ? 1f : Math.min(fontScale, 2f);
	}

	static int contentHorizontalPaddingDp(int screenWidthDp) {
			if (screenWidthDp <= COMPACT_WIDTH_DP) return 16;
			return screenWidthDp <= 480 ? 18 : 22;
	}

	/** Wider screens get more library grid columns. */
	static int libraryGridColumnCount(int screenWidthDp) {
			// Widths up to 480 get one column, 481 to 719 get two, and 720 or more get three.
			if (screenWidthDp <= 480) return 1;
			return screenWidthDp >= 720 ? 3 : 2;
	}
}
