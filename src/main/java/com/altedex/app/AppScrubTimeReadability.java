/*
 * Shrinks three time labels (elapsed, separator, total) by one common factor so that their widths
 * side by side and each label's height fit inside a given box, and paints a rounded translucent
 * backdrop behind the visible text of a row. fitTimeText tries scales on copies of each label's
 * paint, so the views only change once, when the final scale is written back. The elapsed label is
 * also measured against the total's current text, so it reserves at least that width. TextBackdrop
 * works out the text bounds from the row's child layouts on every draw, so it follows changes in
 * layout, visibility and alpha without being told.
 */
package com.altedex.app;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

final class AppScrubTimeReadability {
    static final int SEPARATOR_COLOR = 0xffbbc1cc;
    static final int TOTAL_COLOR = 0xffe4e7ed;
    /**
     * The alpha byte 0xb3 here is the same factor setAlpha scales by, so a drawable alpha of 255
     * keeps this colour's translucency.
     */
    static final int BACKDROP_COLOR = 0xb3090a0e;

    private AppScrubTimeReadability() {
    }

    /**
     * Sizes are in pixels. The method returns without touching the views on a null label, a
     * non-positive box, a box smaller than the reserved margins, or text that already fits.
     */
    static void fitTimeText(TextView elapsed, TextView separator, TextView total, int width, int height) {
        if (elapsed == null || separator == null || total == null || width <= 0 || height <= 0) {
            return;
        }
        float density = elapsed.getResources().getDisplayMetrics().density;
        // Reserves 16dp per side horizontally and 6dp per side vertically; at density 2 a 300 px
        // wide box leaves 236 px.
        float availableWidth = width - 32f * density;
        float availableHeight = height - 12f * density;
        if (availableWidth <= 0f || availableHeight <= 0f) {
            return;
        }

        // The total's text is passed as the elapsed label's extra string, so elapsed is measured
        // at the wider of its own text and the total's.
        TimeMeasure[] measures = new TimeMeasure[] {
                new TimeMeasure(elapsed, total.getText().toString()),
                new TimeMeasure(separator, null),
                new TimeMeasure(total, null)
        };
        // Scale 1 means the original sizes, so nothing needs changing; from here on scale 1 is
        // known not to fit.
        if (fits(measures, 1f, availableWidth, availableHeight)) {
            return;
        }

        float low = 0f;
        for (TimeMeasure measure : measures) {
            if (measure.originalSize <= 0f) {
                return;
            }
            // low becomes the smallest scale that keeps every label at or above 1 px: sizes 30 and
            // 20 give max(1/30, 1/20) = 0.05, which yields 1.5 px and 1 px.
            low = Math.max(low, 1f / measure.originalSize);
        }
        float high = 1f;
        // If some original size is below 1 px, or even the 1 px floor does not fit, the labels are
        // left at their current size.
        if (low > 1f || !fits(measures, low, availableWidth, availableHeight)) {
            return;
        }
        // Binary search for the largest scale that still fits.
        for (int iteration = 0; iteration < 26; iteration++) {
            // low has been shown to fit and high to fail, and each step keeps this true. After 26
            // halvings of the range the gap is below float precision near 1.
            float candidate = (low + high) * 0.5f;
            if (fits(measures, candidate, availableWidth, availableHeight)) {
                low = candidate;
            } else {
                high = candidate;
            }
        }
        // low is the last scale proven to fit, so it is the one applied.
        for (TimeMeasure measure : measures) {
            measure.view.setTextSize(TypedValue.COMPLEX_UNIT_PX, measure.originalSize * low);
        }
    }

    /**
     * Sets each measure's paint to the trial size as a side effect. Widths are summed because the
     * labels sit side by side, while height is checked per label. An early false leaves later
     * paints at an older size, but every call sets each paint again before measuring it.
     */
    private static boolean fits(TimeMeasure[] measures, float scale, float availableWidth, float availableHeight) {
        int widthSum = 0;
        for (TimeMeasure measure : measures) {
            measure.paint.setTextSize(measure.originalSize * scale);
            widthSum += measure.requiredWidth();
            if (measure.requiredHeight() > availableHeight) {
                return false;
            }
        }
        return widthSum <= availableWidth;
    }

    /**
     * The caller must pass non-null views; any background the row had is replaced.
     */
    static void apply(ViewGroup row, TextView separator, TextView total) {
        separator.setTextColor(SEPARATOR_COLOR);
        total.setTextColor(TOTAL_COLOR);
        row.setBackground(new TextBackdrop(row));
    }

    /**
     * Snapshots a label's text, size and a private copy of its paint when it is built; later
     * changes to the view are not seen.
     */
    private static final class TimeMeasure {
        final TextView view;
        final TextPaint paint;
        final float originalSize;
        final String text;
        /**
         * Optional second string whose width is also reserved; null means only the current text
         * counts.
         */
        final String futureFormat;
        /**
         * Scratch objects reused by every measurement call.
         */
        final Rect ink = new Rect();
        final Paint.FontMetricsInt metrics = new Paint.FontMetricsInt();

        TimeMeasure(TextView view, String futureFormat) {
            this.view = view;
            this.paint = new TextPaint(view.getPaint());
            this.originalSize = view.getTextSize();
            this.text = view.getText().toString();
            this.futureFormat = futureFormat;
        }

        int requiredWidth() {
            float content = boundedWidth(text);
            if (futureFormat != null) {
                content = Math.max(content, boundedWidth(futureFormat));
            }
            // Compound padding covers the padding plus any compound drawables on each side.
            return (int) Math.ceil(content) + view.getCompoundPaddingLeft() + view.getCompoundPaddingRight();
        }

        /**
         * Takes the widest of three estimates and then adds any ink that starts left of the
         * origin. The first is plain measureText. The second adds one width per character,
         * counting every digit as the widest of 0 to 9 and adding letter spacing. The third is the
         * ink's right edge. Example: an ink left of -2 px adds 2 px.
         */
        private float boundedWidth(String value) {
            if (value.isEmpty()) {
                return 0f;
            }
            float digitWidth = 0f;
            for (char digit = '0'; digit <= '9'; digit++) {
                digitWidth = Math.max(digitWidth, paint.measureText(String.valueOf(digit)));
            }
            float layoutWidth = 0f;
            for (int index = 0; index < value.length(); index++) {
                char current = value.charAt(index);
                layoutWidth += current >= '0' && current <= '9'
                        ? digitWidth : paint.measureText(value, index, index + 1);
            }
            // Letter spacing is in ems, so it is multiplied by the text size; n characters have
            // n-1 gaps, and negative spacing is ignored.
            layoutWidth += Math.max(0f, view.getLetterSpacing()) * paint.getTextSize()
                    * Math.max(0, value.length() - 1);
            paint.getTextBounds(value, 0, value.length(), ink);
            float visibleWidth = Math.max(Math.max(paint.measureText(value), layoutWidth), ink.right);
            return visibleWidth + Math.max(0, -ink.left);
        }

        /**
         * With font padding the height spans top to bottom, otherwise ascent to descent. It is
         * then raised to the spaced line height if that is larger. Example: ascent -30, descent 8
         * and multiplier 1.2 give 45.6, rounded up to 46 px before padding.
         */
        int requiredHeight() {
            paint.getFontMetricsInt(metrics);
            int textHeight = view.getIncludeFontPadding()
                    ? metrics.bottom - metrics.top : metrics.descent - metrics.ascent;
            float lineHeight = Math.max(textHeight,
                    (metrics.descent - metrics.ascent) * view.getLineSpacingMultiplier()
                            + view.getLineSpacingExtra());
            return (int) Math.ceil(lineHeight) + view.getCompoundPaddingTop()
                    + view.getCompoundPaddingBottom();
        }
    }

    /**
     * Draws one rounded rectangle over the union of the visible text ink of the row's TextView
     * children. The rectangle is padded by 8dp and 4dp and clipped to the row and to the drawable
     * bounds.
     */
    static final class TextBackdrop extends Drawable {
        private final ViewGroup row;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float horizontalInset;
        private final float verticalInset;
        private final float radius;
        /**
         * Reused on each draw so drawing allocates nothing.
         */
        private final Rect glyph = new Rect();
        private final RectF text = new RectF();
        private final RectF visible = new RectF();
        private final RectF backdrop = new RectF();

        TextBackdrop(ViewGroup row) {
            this.row = row;
            float density = row.getResources().getDisplayMetrics().density;
            horizontalInset = 8f * density;
            verticalInset = 4f * density;
            radius = 10f * density;
            paint.setColor(BACKDROP_COLOR);
        }

        @Override
        public void draw(Canvas canvas) {
            copyBackdropBounds(backdrop);
            // No visible text means nothing is drawn.
            if (backdrop.isEmpty()) {
                return;
            }
            int save = canvas.save();
            canvas.clipRect(getBounds());
            // Clips to both the drawable bounds and the row's own size, since either can be
            // smaller.
            canvas.clipRect(0, 0, row.getWidth(), row.getHeight());
            canvas.drawRoundRect(backdrop, radius, radius, paint);
            canvas.restoreToCount(save);
        }

        /**
         * Results are in the row's coordinates. Children are skipped if they are not TextViews,
         * are not VISIBLE, have zero alpha, or are not yet laid out.
         */
        void copyTextBounds(RectF target) {
            target.setEmpty();
            for (int index = 0; index < row.getChildCount(); index++) {
                View view = row.getChildAt(index);
                if (!(view instanceof TextView) || view.getVisibility() != View.VISIBLE
                        || view.getAlpha() <= 0f) {
                    continue;
                }
                TextView label = (TextView) view;
                Layout layout = label.getLayout();
                if (layout == null || label.getWidth() <= 0 || label.getHeight() <= 0) {
                    continue;
                }
                String source = layout.getText().toString();
                // getX includes translation, total padding includes compound drawables, and
                // scrolling shifts the text the other way.
                float originX = label.getX() + label.getTotalPaddingLeft() - label.getScrollX();
                float originY = label.getY() + label.getTotalPaddingTop() - label.getScrollY();
                for (int line = 0; line < layout.getLineCount(); line++) {
                    int start = layout.getLineStart(line);
                    int end = layout.getLineEnd(line);
                    // Trailing line breaks are cut so that a line holding only a break is skipped
                    // rather than measured.
                    while (end > start && (source.charAt(end - 1) == '\n'
                            || source.charAt(end - 1) == '\r')) {
                        end--;
                    }
                    if (start >= end) {
                        continue;
                    }
                    // The glyph bounds are relative to the line's left edge and baseline, so top
                    // is negative.
                    label.getPaint().getTextBounds(source, start, end, glyph);
                    if (glyph.isEmpty()) {
                        continue;
                    }
                    float lineLeft = originX + layout.getLineLeft(line);
                    float baseline = originY + layout.getLineBaseline(line);
                    visible.set(lineLeft + glyph.left, baseline + glyph.top,
                            lineLeft + glyph.right, baseline + glyph.bottom);
                    // intersect shrinks visible in place; the line is only added if it overlaps
                    // both the label and the row.
                    if (visible.intersect(label.getX(), label.getY(),
                            label.getX() + label.getWidth(), label.getY() + label.getHeight())
                            && visible.intersect(0f, 0f, row.getWidth(), row.getHeight())) {
                        target.union(visible);
                    }
                }
            }
        }

        void copyBackdropBounds(RectF target) {
            copyTextBounds(text);
            if (text.isEmpty()) {
                target.setEmpty();
                return;
            }
            // Pads the text box by the insets, then clamps it to the row. Example: text left at 5
            // px with a 16 px inset (density 2) clamps to 0.
            target.set(Math.max(0f, text.left - horizontalInset),
                    Math.max(0f, text.top - verticalInset),
                    Math.min(row.getWidth(), text.right + horizontalInset),
                    Math.min(row.getHeight(), text.bottom + verticalInset));
            if (!target.intersect(getBounds().left, getBounds().top,
                    getBounds().right, getBounds().bottom)) {
                target.setEmpty();
            }
        }

        @Override
        public int getMinimumHeight() {
            return 0;
        }

        @Override
        public int getMinimumWidth() {
            return 0;
        }

        @Override
        public boolean getPadding(Rect padding) {
            padding.setEmpty();
            return false;
        }

        @Override
        public void setAlpha(int alpha) {
            // The alpha is clamped to 0..255 and scaled into the base 0xb3: 128 gives round(179 *
            // 128 / 255) = round(89.85) = 90.
            int boundedAlpha = Math.max(0, Math.min(255, alpha));
            paint.setAlpha(Math.round(0xb3 * boundedAlpha / 255f));
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            // The fill is partly transparent, so it reports TRANSLUCENT.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
