/*
 * Builds a bottom-sheet dialog in code. panel() creates the rounded vertical container, and text()
 * and button() create styled children for it. round() supplies the rounded, optionally bordered
 * drawable that both the panel and the buttons use. show() wraps a prepared panel in a dimmed,
 * transparent, bottom-anchored Dialog and returns it already shown, so the caller can dismiss it
 * later. Every size is written in dp and converted to pixels through dp(), so the intended order
 * is to build a panel, add children to it, then call show().
 */
package com.altedex.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Objects;

/** Builds bottom-sheet panels, text, buttons and the dialog hosting them. */
public final class AppSheetSurfaceUi
{
    private AppSheetSurfaceUi() {}

    /** Theme colors used by sheet surfaces. */
    public static final class Colors
    {
        /**
         * All fields are packed ARGB color ints; accent and accentText are the fill and label
         * colors of primary buttons.
         */
        public final int surface, field, border, text, muted, accent, accentText;

        public Colors(int surface, int field, int border, int text, int muted,
                      int accent, int accentText)
        {
            this.surface = surface;
            this.field = field;
            this.border = border;
            this.text = text;
            this.muted = muted;
            this.accent = accent;
            this.accentText = accentText;
        }
    }

    public static LinearLayout panel(Activity activity, Colors colors)
    {
        Objects.requireNonNull(activity, "activity");
        Objects.requireNonNull(colors, "colors");
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        // The panel gets 22dp of padding at the sides and bottom and a tighter 13dp at the top.
        int pad = dp(activity, 22f);
        panel.setPadding(pad, dp(activity, 13f), pad, pad);
        // The panel background uses 24dp corners and a 1dp border in the border color.
        panel.setBackground(round(activity, colors.surface, 24, colors.border, 1));
        panel.setClipToPadding(false);
        return panel;
    }

    public static TextView text(Activity activity, CharSequence value, int sp,
                                int color, boolean bold)
    {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setTypeface(Typeface.DEFAULT, bold ? Typeface.BOLD : Typeface.NORMAL);
        // Adds 2dp of extra spacing between lines, with the multiplier left at 1.
        view.setLineSpacing(dp(activity, 2f), 1f);
        view.setIncludeFontPadding(false);
        return view;
    }

    public static TextView button(Activity activity, Colors colors,
                                  CharSequence label, boolean primary)
    {
        // Primary buttons use the accent fill with accentText labels; secondary buttons use the
        // field fill, a border stroke and the normal text color.
        TextView button = text(activity, label, 14,
            primary ? colors.accentText : colors.text, true);
        button.setGravity(Gravity.CENTER);
        // A 52dp minimum height keeps every button a comfortable touch target even when its label
        // is short.
        button.setMinHeight(dp(activity, 52f));
        button.setPadding(dp(activity, 16f), dp(activity, 12f),
            dp(activity, 16f), dp(activity, 12f));
        // The ripple below keeps the accent's RGB and replaces its alpha with 0x33, so 0xFF3366FF
        // becomes 0x333366FF, about 20% opacity. With no mask layer, the ripple is clipped to this
        // rounded fill.
        GradientDrawable fill = round(activity,
            primary ? colors.accent : colors.field, 12,
            primary ? colors.accent : colors.border, 1);
        // Translucent accent ripple over the rounded fill.
        button.setBackground(new RippleDrawable(
            ColorStateList.valueOf((colors.accent & 0x00ffffff) | 0x33000000),
            fill, null));
        // A TextView neither takes touches nor focus by default, so both are enabled here.
        button.setClickable(true);
        button.setFocusable(true);
        return button;
    }

    public static GradientDrawable round(Activity activity, int color, int radiusDp,
                                         int strokeColor, int strokeDp)
    {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(activity, radiusDp));
        // A strokeDp of 0 or less draws no border at all, and strokeColor is then ignored.
        if (strokeDp > 0) drawable.setStroke(dp(activity, strokeDp), strokeColor);
        return drawable;
    }

    /** Shows a keyboard-aware translucent bottom sheet hosting the prepared panel. */
    public static Dialog show(Activity activity, LinearLayout panel)
    {
        Objects.requireNonNull(activity, "activity");
        Objects.requireNonNull(panel, "panel");
        Dialog dialog = new Dialog(activity);
        FrameLayout container = new FrameLayout(activity);
        // The initial padding is 12dp on the sides and bottom; the insets listener later raises
        // the bottom padding when the system inset is larger.
        container.setPadding(dp(activity, 12f), 0, dp(activity, 12f), dp(activity, 12f));
        // Keep the sheet above the bottom system window insets.
        container.setOnApplyWindowInsetsListener((view, insets) -> {
            // Example: a 96px bottom inset at density 3 beats 36px (12dp), so the bottom padding
            // becomes 96px.
            int bottom = Math.max(dp(activity, 12f), insets.getSystemWindowInsetBottom());
            view.setPadding(dp(activity, 12f), 0, dp(activity, 12f), bottom);
            // The insets are returned unconsumed, so other views can still react to them.
            return insets;
        });
        // The starting width is the screen width minus 24dp, capped at 480dp. At density 3 on a
        // 1080px screen that is min(1008, 1440) = 1008px; Math.max keeps it at least 1px.
        int maxWidth = Math.min(activity.getResources().getDisplayMetrics().widthPixels - dp(activity, 24f),
            dp(activity, 480f));
        container.addView(panel, new FrameLayout.LayoutParams(Math.max(1, maxWidth),
            FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        // Clamp the panel width to the container's available width.
        container.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            int available = container.getWidth() - container.getPaddingLeft()
                - container.getPaddingRight();
            // Before the first measure the width is 0, so nothing is clamped yet.
            if (available <= 0) return;
            int width = Math.min(available, dp(activity, 480f));
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) panel.getLayoutParams();
            if (params.width != width) {
                params.width = width;
                panel.setLayoutParams(params);
            }
        });
        dialog.setContentView(container);
        Window window = dialog.getWindow();
        if (window != null) {
            // The transparent window lets the panel's rounded corners show, while 0.68 dims the
            // screen behind the sheet.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.gravity = Gravity.BOTTOM;
            attributes.dimAmount = .68f;
            window.setAttributes(attributes);
            // With adjust-resize the window shrinks for the keyboard, so the bottom-anchored panel
            // stays visible above it.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        dialog.show();
        // The full-width, wrap-height layout is applied after show(), once the dialog window is in
        // place.
        if (window != null) window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT);
        return dialog;
    }

    public static int dp(Activity activity, float value)
    {
        // The result is rounded to the nearest pixel; for example, 22dp at density 2.75 gives 60.5
        // and rounds to 61.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
