/*
 * Renders an invite countdown as a custom ViewGroup of four value and unit TextView pairs, driven
 * by the ACTIVE, ENDED and HIDDEN states of AppInviteCountdown. A caller first calls render with
 * the new value, which updates text, visibility and palette and records whether the state and
 * urgency changed. It then calls animateCurrentState, which reads those recorded flags to run a
 * fade-in and a color blend. Every animation captures a shared generation counter that
 * cancelAnimations increments, so listeners of superseded animators do nothing. onMeasure chooses
 * either one row of four cells or a two-by-two grid and stores per-row heights that onLayout
 * reuses to place the cells.
 */
package com.altedex.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.Locale;

/** Theme-aware countdown view with day, hour, minute and second cells. */
final class AppInviteCountdownUi extends ViewGroup {

    /**
     * Duration of the entry fade and slide in milliseconds; COLOR_MS is the duration of the
     * urgency color blend.
     */
    static final long ENTRY_MS = 200L;
    static final long COLOR_MS = 250L;
    static final long NUMBER_MS = 0L;

    /**
     * Indices 0 to 3 hold days, hours, minutes and seconds, and the same index in units holds that
     * cell's label; in the ENDED state digits[0] alone shows the ended text.
     */
    private final TextView[] digits = new TextView[4];
    private final TextView[] units = new TextView[4];
    private final boolean light;
    private GradientDrawable background;
    private Animator entryAnimation;
    private Animator colorAnimation;
    /**
     * State and urgency from the last render call; animateCurrentState, onMeasure and onLayout all
     * read them.
     */
    private AppInviteCountdown.State renderedState = AppInviteCountdown.State.HIDDEN;
    private boolean renderedUrgent;
    /**
     * Set by render only when an ACTIVE state stays ACTIVE with a different urgency, and cleared
     * at the end of animateCurrentState, so one blend runs per change.
     */
    private boolean urgentChanged;
    private Colors currentColors;
    /**
     * Palette that was in force before the latest render, used as the starting point of the color
     * blend.
     */
    private Colors previousColors;
    private Locale numberLocale;
    /**
     * Token captured by each animation; cancelAnimations increments it, so a listener from an
     * older animation sees a mismatch and leaves the view alone.
     */
    private int animationGeneration;
    /**
     * Either 4 or 2, set by onMeasure outside the ENDED state; an ENDED measure pass keeps the
     * last value.
     */
    private int columns = 4;
    /**
     * Tallest digit and tallest unit for each of at most two rows, filled in onMeasure and read by
     * onLayout, so layout depends on a prior measure pass.
     */
    private final int[] digitHeights = new int[2];
    private final int[] unitHeights = new int[2];

    AppInviteCountdownUi(Context context, boolean light) {
        super(context);
        this.light = light;
        // Digits are formatted with the first configured locale unless setNumberLocale replaces
        // it.
        numberLocale = context.getResources().getConfiguration().getLocales().get(0);
        setTag("invite_campaign_deadline_container");
        setPadding(dp(10), dp(8), dp(10), dp(8));
        setMinimumHeight(dp(56));
        // The live region stays off so ticks are not announced automatically; the container's
        // content description, set in render, carries the spoken text.
        setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_NONE);

        int[] labels = {
                R.string.invite_countdown_unit_days,
                R.string.invite_countdown_unit_hours,
                R.string.invite_countdown_unit_minutes,
                R.string.invite_countdown_unit_seconds
        };
        // Views are added in pairs, so the child order is digit0, unit0, digit1, unit1 and so on.
        for (int index = 0; index < digits.length; index++) {
            digits[index] = child(context, 22, true);
            // Tabular figures give every digit the same advance width, so a cell does not change
            // width as the seconds change.
            digits[index].setFontFeatureSettings("tnum");
            // The first cell gets tags distinct from the other three, because in the ENDED state
            // digits[0] serves as the single value view and units[0] as the label.
            digits[index].setTag(index == 0
                    ? "invite_campaign_deadline"
                    : "invite_countdown_value_" + index);
            units[index] = child(context, 11, false);
            units[index].setTag(index == 0
                    ? "invite_countdown_label"
                    : "invite_countdown_unit_" + index);
            units[index].setText(context.getString(labels[index]));
            addView(digits[index]);
            addView(units[index]);
        }
        // Stays gone until render receives a value that is not HIDDEN.
        setVisibility(View.GONE);
    }

    /**
     * Ended takes precedence over urgent, and urgent over the normal palette, each with a light
     * and a dark variant; each call returns a new Colors instance.
     */
    static Colors palette(boolean light, boolean urgent, boolean ended) {
        if (ended) {
            return light
                    ? new Colors(0xfff3f1ed, 0xffd8d2c8, 0xff6b655d, 0xff6b655d)
                    : new Colors(0xff24262b, 0xff454850, 0xffb6b3ae, 0xffb6b3ae);
        }
        if (urgent) {
            return light
                    ? new Colors(0xfffff0ec, 0xfff0a08e, 0xffa63b2a, 0xffa63b2a)
                    : new Colors(0xff3a2020, 0xffa35349, 0xffffaea0, 0xffffaea0);
        }
        return light
                ? new Colors(0xfffff0d5, 0xffe9b65b, 0xff7a4700, 0xff6b3a00)
                : new Colors(0xff302514, 0xff76531e, 0xffffcf75, 0xffffe1a2);
    }

    /**
     * Builds one cell: bold sans-serif for numbers, medium weight for units, centered, wrapping
     * onto any number of lines without ellipsis, and hidden from accessibility so only the
     * container's description is read.
     */
    private TextView child(Context context, int sp, boolean number) {
        TextView view = new TextView(context);
        view.setTextSize(sp);
        view.setTypeface(Typeface.create(number ? "sans-serif" : "sans-serif-medium",
                number ? Typeface.BOLD : Typeface.NORMAL));
        view.setGravity(Gravity.CENTER);
        view.setMaxLines(Integer.MAX_VALUE);
        view.setEllipsize(null);
        view.setHorizontallyScrolling(false);
        view.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        return view;
    }

    TextView labelView() { return units[0]; }

    TextView valueView() { return digits[0]; }

    TextView digitView(int index) { return digits[index]; }

    TextView unitView(int index) { return units[index]; }

    int columnCount() { return columns; }

    /**
     * True only when the last non-ENDED measure found that four cells do not fit in one row.
     */
    boolean isStacked() { return columns == 2; }

    /**
     * A null locale is ignored and the current one is kept; the new locale takes effect at the
     * next render.
     */
    void setNumberLocale(Locale locale) {
        if (locale != null) numberLocale = locale;
    }

    /**
     * Requires exactly four labels in days, hours, minutes, seconds order and throws otherwise;
     * only labels whose text differs are reset.
     */
    void setUnitLabels(CharSequence[] labels) {
        if (labels == null || labels.length != 4) {
            throw new IllegalArgumentException("Four countdown units required");
        }
        for (int index = 0; index < labels.length; index++) {
            if (!units[index].getText().toString().contentEquals(labels[index])) {
                units[index].setText(labels[index]);
            }
        }
    }

    /**
     * Must run before animateCurrentState, which consumes the state, urgency and previous palette
     * recorded here.
     */
    void render(
            AppInviteCountdown.Value value,
            String prefix,
            String ended,
            String description,
            boolean urgent) {
        // Unless both the previous and the new state are ACTIVE, running animations are stopped
        // and alpha, offset and colors snap to their final values.
        if (renderedState != AppInviteCountdown.State.ACTIVE
                || value.state != AppInviteCountdown.State.ACTIVE) {
            cancelAnimations();
        }
        // Saved before currentColors is replaced below, so previousColors holds the palette of the
        // prior render.
        previousColors = currentColors;
        urgentChanged = renderedState == AppInviteCountdown.State.ACTIVE
                && value.state == AppInviteCountdown.State.ACTIVE
                && renderedUrgent != urgent;
        boolean stateChanged = renderedState != value.state;
        renderedState = value.state;
        renderedUrgent = urgent;
        // HIDDEN returns before the palette step, so currentColors keeps the last palette that was
        // shown.
        if (value.state == AppInviteCountdown.State.HIDDEN) {
            for (int index = 0; index < digits.length; index++) {
                digits[index].setText("");
                digits[index].setVisibility(GONE);
                units[index].setVisibility(GONE);
            }
            setContentDescription(null);
            setVisibility(GONE);
            return;
        }
        boolean terminal = value.state == AppInviteCountdown.State.ENDED;
        // Font and minimum height change only on a state change: ENDED uses a smaller
        // medium-weight message in a box at least 40dp high, ACTIVE a bold 22sp value in a box at
        // least 56dp high.
        if (stateChanged) {
            digits[0].setTextSize(terminal ? 14f : 22f);
            digits[0].setTypeface(Typeface.create(
                    terminal ? "sans-serif-medium" : "sans-serif",
                    terminal ? Typeface.NORMAL : Typeface.BOLD));
            setMinimumHeight(dp(terminal ? 40 : 56));
        }
        if (terminal) {
            digits[0].setText(ended);
            digits[0].setVisibility(VISIBLE);
            for (int index = 0; index < digits.length; index++) {
                units[index].setVisibility(GONE);
                if (index > 0) digits[index].setVisibility(GONE);
            }
        } else {
            // Grouping is off and at least two integer digits are shown: 5 hours becomes "05", and
            // 1234 days stays "1234" rather than a grouped form.
            NumberFormat format = NumberFormat.getIntegerInstance(numberLocale);
            format.setGroupingUsed(false);
            format.setMinimumIntegerDigits(2);
            long[] values = new long[] { value.days, value.hours, value.minutes, value.seconds };
            for (int index = 0; index < values.length; index++) {
                CharSequence text = format.format(values[index]);
                // Text is replaced only when it differs, so unchanged cells are not reset on every
                // tick.
                if (!text.toString().contentEquals(digits[index].getText())) {
                    digits[index].setText(text);
                }
                digits[index].setVisibility(VISIBLE);
                units[index].setVisibility(VISIBLE);
            }
        }
        Colors target = palette(light, urgent, terminal);
        // Only the background and digit colors are compared; on the first render currentColors is
        // null, so colors are always applied then.
        boolean colorChanged = currentColors == null
                || currentColors.background != target.background
                || currentColors.digits != target.digits;
        currentColors = target;
        // The rounded background drawable is created once and afterwards recolored in place.
        if (background == null) {
            background = new GradientDrawable();
            background.setCornerRadius(dp(10));
            setBackground(background);
        }
        if (colorChanged) applyFinalColors();
        setContentDescription(description);
        setVisibility(VISIBLE);
    }

    /**
     * changed requests the entry fade and slide; the color blend runs only when render recorded an
     * urgency change and a previous palette exists. Outside ACTIVE, when the view is not visible,
     * or with animations off, everything is cancelled and snapped to its end state instead.
     */
    void animateCurrentState(boolean changed) {
        if (renderedState != AppInviteCountdown.State.ACTIVE
                || getVisibility() != VISIBLE
                || !animationsEnabled()) {
            cancelAnimations();
            return;
        }
        // Captured so the listeners below can tell whether cancelAnimations has run since this
        // call.
        int generation = animationGeneration;
        if (changed) {
            // The view starts transparent and 4dp lower, then rises to its resting position while
            // fading in.
            setAlpha(0f);
            setTranslationY(dp(4));
            AnimatorSet set = new AnimatorSet();
            set.playTogether(
                    ObjectAnimator.ofFloat(this, ALPHA, 0f, 1f),
                    ObjectAnimator.ofFloat(this, TRANSLATION_Y, dp(4), 0f));
            set.setDuration(ENTRY_MS);
            set.setInterpolator(new DecelerateInterpolator());
            entryAnimation = set;
            set.addListener(new AnimatorListenerAdapter() {
                @Override public void onAnimationEnd(Animator animation) {
                    // Restores the end values only if no cancel happened in between; a cancel has
                    // already restored them itself.
                    if (animationGeneration == generation) {
                        entryAnimation = null;
                        setAlpha(1f);
                        setTranslationY(0f);
                    }
                }
            });
            set.start();
        }
        if (urgentChanged && previousColors != null) {
            // Endpoints are fixed here, so later renders do not move the endpoints of a blend that
            // is already running.
            Colors start = previousColors;
            Colors end = currentColors;
            ArgbEvaluator evaluator = new ArgbEvaluator();
            ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(COLOR_MS);
            animator.setInterpolator(new DecelerateInterpolator());
            colorAnimation = animator;
            // Each of the four colors is blended separately with ArgbEvaluator; at fraction 0.5
            // every channel sits halfway between the two palettes.
            animator.addUpdateListener(current -> {
                if (animationGeneration != generation) return;
                float fraction = (float) current.getAnimatedValue();
                applyColors(
                        (int) evaluator.evaluate(fraction, start.background, end.background),
                        (int) evaluator.evaluate(fraction, start.border, end.border),
                        (int) evaluator.evaluate(fraction, start.label, end.label),
                        (int) evaluator.evaluate(fraction, start.digits, end.digits));
            });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override public void onAnimationEnd(Animator animation) {
                    if (animationGeneration == generation) {
                        colorAnimation = null;
                        applyFinalColors();
                    }
                }
            });
            animator.start();
        }
        // Cleared so a later call without a new urgency change does not repeat the blend.
        urgentChanged = false;
    }

    /**
     * A global animator duration scale of zero or below disables animation, and if reading the
     * setting throws, the check falls through. From API 26, ValueAnimator.areAnimatorsEnabled
     * decides; earlier versions return true.
     */
    private boolean animationsEnabled() {
        try {
            float scale = Settings.Global.getFloat(
                    getContext().getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f);
            if (scale <= 0f) return false;
        } catch (RuntimeException ignored) { }
        return Build.VERSION.SDK_INT < 26 || ValueAnimator.areAnimatorsEnabled();
    }

    /**
     * The generation is incremented before cancelling, so onAnimationEnd callbacks fired by cancel
     * see a stale token and skip their cleanup. The view is then reset to full opacity, no offset
     * and the current palette.
     */
    void cancelAnimations() {
        animationGeneration++;
        if (entryAnimation != null) entryAnimation.cancel();
        if (colorAnimation != null) colorAnimation.cancel();
        colorAnimation = null;
        entryAnimation = null;
        setAlpha(1f);
        setTranslationY(0f);
        applyFinalColors();
    }

    boolean hasRunningAnimations() {
        return entryAnimation != null || colorAnimation != null;
    }

    /**
     * Does nothing before the first visible render, since neither the palette nor the background
     * drawable exists yet.
     */
    private void applyFinalColors() {
        if (currentColors != null && background != null) {
            applyColors(currentColors.background, currentColors.border,
                    currentColors.label, currentColors.digits);
        }
    }

    /**
     * The caller must ensure background is not null; the border stroke is 1dp wide.
     */
    private void applyColors(int backgroundColor, int border, int label, int value) {
        background.setColor(backgroundColor);
        background.setStroke(dp(1), border);
        for (int index = 0; index < digits.length; index++) {
            digits[index].setTextColor(value);
            units[index].setTextColor(label);
        }
    }

    @Override protected void onDetachedFromWindow() {
        cancelAnimations();
        super.onDetachedFromWindow();
    }

    /**
     * Each cell is first measured unconstrained to find the widest digit or unit plus 8dp of
     * spacing; four such cells plus padding give the wanted width.
     */
    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        int maximumCell = 0;
        int unconstrained = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        for (int index = 0; index < 4; index++) {
            digits[index].measure(unconstrained, unconstrained);
            units[index].measure(unconstrained, unconstrained);
            maximumCell = Math.max(maximumCell, Math.max(
                    digits[index].getMeasuredWidth(), units[index].getMeasuredWidth()) + dp(8));
        }
        int contentWidth = maximumCell * 4 + getPaddingLeft() + getPaddingRight();
        int availableWidth = Math.max(0, resolveSize(contentWidth, widthSpec)
                - getPaddingLeft() - getPaddingRight());
        // ENDED measures digits[0] across the full inner width and takes the height from it alone,
        // leaving columns unchanged.
        if (renderedState == AppInviteCountdown.State.ENDED) {
            digits[0].measure(MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.EXACTLY),
                    unconstrained);
            int height = Math.max(getSuggestedMinimumHeight(),
                    getPaddingTop() + getPaddingBottom() + digits[0].getMeasuredHeight());
            setMeasuredDimension(resolveSize(contentWidth, widthSpec),
                    resolveSize(height, heightSpec));
            return;
        }
        // Example at density 2 with a widest cell of 70px: maximumCell is 86, and an available
        // width of 300 gives 75 per cell, which is too narrow. columns becomes 2, and each cell is
        // 150 minus 16, or 134px wide.
        columns = maximumCell <= availableWidth / 4 ? 4 : 2;
        int cellWidth = Math.max(0, (availableWidth / columns) - dp(8));
        // Row heights are reset first because with four columns row 1 stays unused and must not
        // keep old values.
        for (int row = 0; row < 2; row++) digitHeights[row] = unitHeights[row] = 0;
        for (int index = 0; index < 4; index++) {
            // With four columns every index falls in row 0; with two, indices 0 and 1 form row 0
            // and indices 2 and 3 form row 1.
            int row = index / columns;
            digits[index].measure(MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY),
                    unconstrained);
            units[index].measure(MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY),
                    unconstrained);
            digitHeights[row] = Math.max(digitHeights[row], digits[index].getMeasuredHeight());
            unitHeights[row] = Math.max(unitHeights[row], units[index].getMeasuredHeight());
        }
        // The 8dp gap between rows must match the gap that onLayout uses for row 1.
        int contentHeight = digitHeights[0] + unitHeights[0]
                + (columns == 2 ? dp(8) + digitHeights[1] + unitHeights[1] : 0);
        int height = Math.max(getSuggestedMinimumHeight(),
                getPaddingTop() + getPaddingBottom() + contentHeight);
        setMeasuredDimension(resolveSize(contentWidth, widthSpec), resolveSize(height, heightSpec));
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        if (renderedState == AppInviteCountdown.State.ENDED) {
            // Centered vertically in the full height; horizontally it spans the padded width, and
            // its own gravity centers the text.
            int digitTop = (getHeight() - digits[0].getMeasuredHeight()) / 2;
            digits[0].layout(getPaddingLeft(), digitTop,
                    getWidth() - getPaddingRight(), digitTop + digits[0].getMeasuredHeight());
            return;
        }
        int cellWidth = availableWidth / columns;
        for (int index = 0; index < 4; index++) {
            int row = index / columns;
            int column = index % columns;
            // Right-to-left layouts mirror the column order, so days appear on the right.
            if (getLayoutDirection() == LAYOUT_DIRECTION_RTL) column = columns - 1 - column;
            // The 4dp inset is half of the 8dp that onMeasure takes off each cell width, which
            // leaves equal margins on both sides.
            int x = getPaddingLeft() + column * cellWidth + dp(4);
            int rowTop = getPaddingTop() + (row == 0 ? 0 : digitHeights[0] + unitHeights[0] + dp(8));
            // A shorter digit is centered within its row's tallest digit height, and its unit
            // starts right below that height.
            int digitTop = rowTop + (digitHeights[row] - digits[index].getMeasuredHeight()) / 2;
            digits[index].layout(x, digitTop, x + digits[index].getMeasuredWidth(),
                    digitTop + digits[index].getMeasuredHeight());
            int unitTop = rowTop + digitHeights[row];
            units[index].layout(x, unitTop, x + units[index].getMeasuredWidth(),
                    unitTop + units[index].getMeasuredHeight());
        }
    }

    /**
     * Converts dp to pixels with rounding: at density 2.75, dp(10) is 27.5, which rounds to 28.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Four ARGB colors that make up one palette: container fill, 1dp border, unit labels and digit
     * text.
     */
    static final class Colors {
        final int background;
        final int border;
        final int label;
        final int digits;

        Colors(int background, int border, int label, int digits) {
            this.background = background;
            this.border = border;
            this.label = label;
            this.digits = digits;
        }
    }
}
