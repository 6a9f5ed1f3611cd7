/*
 * Draws the seek bar as two flat rectangles of a fixed height along the bottom padding edge: the
 * filled part in the progress tint and the rest in the background tint. onDraw does not call
 * super, so the default progress drawable and thumb are never painted. The fill mirrors in
 * right-to-left layouts, and colors fade to 38% alpha while the view is disabled.
 */
package com.altedex.app;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.SeekBar;

final class AppHomeProgressSeekBar extends SeekBar {
    private final Paint trackPaint = new Paint();
    private final int trackHeightPx;

    AppHomeProgressSeekBar(Context context, int trackHeightPx) {
        super(context);
        // A non-positive height is raised to 1 px so the track always has some thickness.
        this.trackHeightPx = Math.max(1, trackHeightPx);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        float left = getPaddingLeft();
        float right = getWidth() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom();
        // The track sits on the bottom padding line and is cut short by the top padding when the
        // view is shorter than the track height.
        float top = Math.max(getPaddingTop(), bottom - trackHeightPx);
        if (right <= left || bottom <= top) {
            return;
        }
        // A max of at least 1 avoids dividing by zero, and the fraction is clamped to 0..1. For
        // example, progress 30 of max 120 on a 200 px content width fills 50 px.
        float max = Math.max(1, getMax());
        float fraction = Math.max(0f, Math.min(1f, getProgress() / max));
        boolean rtl = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        // In RTL the fill grows from the right edge leftward, so the background takes the left
        // remainder.
        float progress = rtl
                ? right - (right - left) * fraction
                : left + (right - left) * fraction;
        float progressLeft = rtl ? progress : left;
        float progressRight = rtl ? right : progress;
        float backgroundLeft = rtl ? left : progress;
        float backgroundRight = rtl ? progress : right;
        trackPaint.setColor(stateColor(
                getProgressBackgroundTintList(), Color.WHITE));
        canvas.drawRect(backgroundLeft, top, backgroundRight, bottom, trackPaint);
        trackPaint.setColor(stateColor(getProgressTintList(), Color.WHITE));
        canvas.drawRect(progressLeft, top, progressRight, bottom, trackPaint);
    }

    /**
     * Resolves the tint for the current drawable state and falls back to white with no tint. When
     * disabled, the alpha is scaled so that 255 becomes round(96.9) = 97.
     */
    private int stateColor(ColorStateList tint, int fallback) {
        int resolved = tint == null
                ? fallback
                : tint.getColorForState(
                getDrawableState(), tint.getDefaultColor());
        if (isEnabled()) {
            return resolved;
        }
        float disabledAlpha = 0.38f;
        return Color.argb(
                Math.round(Color.alpha(resolved) * disabledAlpha),
                Color.red(resolved),
                Color.green(resolved),
                Color.blue(resolved));
    }
}
