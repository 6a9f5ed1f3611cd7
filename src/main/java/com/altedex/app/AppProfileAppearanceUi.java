/*
 * Creates the Appearance tile's Action from three parts: the theme label with the current mode as
 * a smaller, secondary-colored second line, a custom-drawn switch icon, and the caller's toggle
 * callback. The icon is a View that draws in a 24-unit design square scaled to the smaller side of
 * the view. Its thumb sits on the right in light mode and on the left in dark mode.
 */
package com.altedex.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;

import java.util.Objects;

/**
 * Builds the profile Appearance quick action that toggles appearance directly.
 *
 * <p>The icon is a small track with the thumb in the light-mode or dark-mode
 * position.
 */
public final class AppProfileAppearanceUi {
    private AppProfileAppearanceUi() {
    }

    /**
     * Builds the appearance quick action with the current mode as a secondary
     * label line and a mode-specific switch icon.
     */
    public static AppProfileCommonActionsUi.Action action(
            Context context,
            CharSequence themeLabel,
            CharSequence currentModeLabel,
            boolean lightMode,
            int accentColor,
            int secondaryTextColor,
            Runnable toggleAppearance
    ) {
        // These checks fail fast with the parameter name. The Action constructor also rejects a
        // null label or callback, but only after the label has been built.
        Objects.requireNonNull(context, "context");
        Objects.requireNonNull(themeLabel, "themeLabel");
        Objects.requireNonNull(currentModeLabel, "currentModeLabel");
        Objects.requireNonNull(toggleAppearance, "toggleAppearance");

        SpannableStringBuilder labelText = new SpannableStringBuilder(themeLabel);
        // detailStart skips the newline appended next, so the spans cover only the mode text. For
        // a 5-character theme label, the mode text starts at index 6.
        int detailStart = labelText.length() + 1;
        labelText.append('\n').append(currentModeLabel);
        // Both spans share one range and use exclusive flags, so text later inserted at either
        // edge does not take on the smaller size or the secondary color.
        labelText.setSpan(
                new RelativeSizeSpan(0.85f),
                detailStart,
                labelText.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        );
        labelText.setSpan(
                new ForegroundColorSpan(secondaryTextColor),
                detailStart,
                labelText.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        );
        return new AppProfileCommonActionsUi.Action(
                labelText,
                new ModeSwitchIcon(context, lightMode, accentColor),
                toggleAppearance
        );
    }

    /**
     * Mode switch icon: a translucent accent track with an accent thumb, showing
     * a sun in light mode and a crescent in dark mode.
     */
    private static final class ModeSwitchIcon extends View {
        private final boolean lightMode;
        private final int accentColor;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * The track spans the full 24-unit width and is 16 units tall, centered on y = 12. The
         * thumb circles use the same center line.
         */
        private final RectF track = new RectF(0f, 4f, 24f, 20f);

        ModeSwitchIcon(Context context, boolean lightMode, int accentColor) {
            super(context);
            this.lightMode = lightMode;
            this.accentColor = accentColor;
            // The icon is decorative, because the tile's content description carries its meaning.
            // makeTile in AppProfileCommonActionsUi sets this flag again on every icon.
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // The scale converts design units to pixels uniformly, so a 48-pixel square view gets
            // scale 2. On a non-square view, the drawing fits the smaller side and is anchored at
            // the top-left corner.
            float scale = Math.min(getWidth(), getHeight()) / 24f;
            // The save and restore calls bracket the scale, so it does not carry over to anything
            // drawn on the canvas afterwards.
            canvas.save();
            canvas.scale(scale, scale);
            paint.setStyle(Paint.Style.FILL);
            // The track keeps the accent's RGB and replaces its alpha byte with 0x4d, so it is a
            // translucent version of the thumb color.
            paint.setColor((accentColor & 0x00ffffff) | 0x4d000000);
            canvas.drawRoundRect(track, 8f, 8f, paint);
            // The thumb is centered at x = 16 in light mode and x = 8 in dark mode. Its 6.5 radius
            // leaves 1.5 units of track above and below it (5.5 to 18.5 inside 4 to 20).
            float centerX = lightMode ? 16f : 8f;
            paint.setColor(accentColor);
            canvas.drawCircle(centerX, 12f, 6.5f, paint);
            paint.setColor(0xff271416);
            if (lightMode) {
                canvas.drawCircle(centerX, 12f, 1.7f, paint);
                // drawLine strokes with this width and cap even though the style is still FILL.
                paint.setStrokeWidth(0.75f);
                paint.setStrokeCap(Paint.Cap.ROUND);
                for (int index = 0; index < 8; index++) {
                    // Eight rays are drawn at 45-degree steps. Each runs from radius 2.6 to 3.7,
                    // which leaves a gap around the 1.7-radius disk drawn above.
                    double angle = Math.PI * index / 4.0;
                    float startX = centerX + (float) Math.cos(angle) * 2.6f;
                    float startY = 12f + (float) Math.sin(angle) * 2.6f;
                    float endX = centerX + (float) Math.cos(angle) * 3.7f;
                    float endY = 12f + (float) Math.sin(angle) * 3.7f;
                    canvas.drawLine(startX, startY, endX, endY, paint);
                }
            } else {
                // The paint is still in FILL style, so with useCenter false the 230-degree arc
                // starting at 45 degrees is filled between the arc and its chord. The arc lies
                // inside a 6.6-unit circle centered on the thumb, spanning y 8.7 to 15.3.
                canvas.drawArc(
                        centerX - 3.3f,
                        8.7f,
                        centerX + 3.3f,
                        15.3f,
                        45f,
                        230f,
                        false,
                        paint
                );
            }
            canvas.restore();
        }
    }
}
