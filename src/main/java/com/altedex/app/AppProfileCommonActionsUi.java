/*
 * Lays out three Action tiles in a vertical container, either stacked full-width or in rows of
 * two, choosing between them from the current screen width and font scale. create turns each
 * Action into a tile through makeTile. Each tile has a rounded, bordered panel under an accent
 * ripple, the Action's icon and its label, and it routes clicks to the Action's Runnable. Tile
 * tags come from ACTION_TAGS by position, so the order of the arguments to create decides which
 * tag each tile gets. All sizes are given in dp and converted to pixels with the display density.
 */
package com.altedex.app;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Objects;

/**
 * Builds the Profile tab's shared app actions (Notifications, App Language and
 * Appearance) as tiles with a rounded panel background and accent ripple.
 */
public final class AppProfileCommonActionsUi {
    /**
     * Screens 384 dp wide or wider may use rows of two, while 383 dp and below stack the tiles.
     */
    private static final int PHONE_COLUMN_MIN_SCREEN_WIDTH_DP = 384;
    /**
     * A font scale at or above 1.18 forces the single column at any width.
     */
    private static final float PHONE_COLUMN_MAX_FONT_SCALE = 1.18f;
    /**
     * These tags are indexed in parallel with the actions array in create: 0 is notifications, 1
     * is app language and 2 is appearance.
     */
    private static final String[] ACTION_TAGS = new String[]{
            "profile_common_notifications",
            "profile_common_app_language",
            "profile_common_appearance"
    };

    /**
     * Theme colors used for the generated tiles.
     */
    public static final class Colors {
        /**
         * panel fills the tile's shape and border is its 1 dp stroke. text colors the label, and
         * accent tints the ripple at alpha 38.
         */
        public final int panel;
        public final int border;
        public final int text;
        public final int accent;

        public Colors(int panel, int border, int text, int accent) {
            this.panel = panel;
            this.border = border;
            this.text = text;
            this.accent = accent;
        }
    }

    /**
     * One tile. The icon is hidden from accessibility because the container
     * receives the label as its content description.
     */
    public static final class Action {
        public final CharSequence label;
        public final View icon;
        public final Runnable onClick;

        public Action(CharSequence label, View icon, Runnable onClick) {
            this.label = Objects.requireNonNull(label, "label");
            this.icon = Objects.requireNonNull(icon, "icon");
            this.onClick = Objects.requireNonNull(onClick, "onClick");
        }
    }

    private AppProfileCommonActionsUi() {
    }

    /**
     * Creates the section in order: a single stacked column when
     * {@link #useSingleColumn} says so, otherwise rows of two tiles.
     */
    public static LinearLayout create(
            Context context,
            Colors colors,
            Action notifications,
            Action appLanguage,
            Action appearance
    ) {
        Objects.requireNonNull(context, "context");
        Objects.requireNonNull(colors, "colors");
        // The requireNonNull calls run in argument order, so the first null argument is the one
        // named in the exception.
        Action[] actions = new Action[]{
                Objects.requireNonNull(notifications, "notifications"),
                Objects.requireNonNull(appLanguage, "appLanguage"),
                Objects.requireNonNull(appearance, "appearance")
        };
        // The layout choice is made once here from the current configuration, and the returned
        // layout does not check it again.
        boolean singleColumn = useSingleColumn(
                context.getResources().getConfiguration().screenWidthDp,
                context.getResources().getConfiguration().fontScale
        );
        LinearLayout layout = new LinearLayout(context);
        layout.setTag("profile_common_actions");
        layout.setOrientation(LinearLayout.VERTICAL);
        if (singleColumn) {
            // In stacked mode, each tile fills the width with horizontal content, and every tile
            // after the first gets an 8 dp top gap.
            for (int index = 0; index < actions.length; index++) {
                LinearLayout button = makeTile(
                        context,
                        colors,
                        actions[index],
                        ACTION_TAGS[index],
                        true
                );
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                if (index > 0) {
                    params.topMargin = dp(context, 8f);
                }
                layout.addView(button, params);
            }
            return layout;
        }
        // Grid mode has two rows of two slots, which gives four slots for three actions. Row 1
        // holds only the appearance tile at index 2, and index 3 reaches the break.
        for (int row = 0; row < 2; row++) {
            LinearLayout rowView = new LinearLayout(context);
            rowView.setOrientation(LinearLayout.HORIZONTAL);
            // Baseline alignment is off, so tiles with different label heights are not shifted to
            // line up their text baselines.
            rowView.setBaselineAligned(false);
            for (int column = 0; column < 2; column++) {
                int index = row * 2 + column;
                if (index >= actions.length) {
                    break;
                }
                LinearLayout button = makeTile(
                        context,
                        colors,
                        actions[index],
                        ACTION_TAGS[index],
                        false
                );
                // Zero width with weight 1 splits a row equally. In row 1 the appearance tile is
                // the only weighted child, so it takes the full row width. MATCH_PARENT height
                // inside a wrap-content row makes both tiles in a row as tall as the taller one.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        0,
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        1f
                );
                if (column > 0) {
                    params.leftMargin = dp(context, 8f);
                }
                rowView.addView(button, params);
            }
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            if (row > 0) {
                rowParams.topMargin = dp(context, 8f);
            }
            layout.addView(rowView, rowParams);
        }
        return layout;
    }

    /**
     * Horizontal tiles, used in stacked mode, put the icon left of a weighted label and have a 56
     * dp minimum height. Vertical tiles, used in grid mode, put the icon above a full-width label,
     * with a 76 dp minimum height and 2 dp more padding at the top and bottom.
     */
    private static LinearLayout makeTile(
            Context context,
            Colors colors,
            Action action,
            String tag,
            boolean horizontal
    ) {
        LinearLayout button = new LinearLayout(context);
        button.setTag(tag);
        button.setOrientation(horizontal ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        button.setGravity(horizontal
                ? Gravity.CENTER_VERTICAL : Gravity.TOP);
        button.setMinimumHeight(dp(context, horizontal ? 56f : 76f));
        button.setPadding(
                dp(context, 13f),
                dp(context, horizontal ? 10f : 12f),
                dp(context, 13f),
                dp(context, horizontal ? 10f : 12f)
        );
        GradientDrawable material = new GradientDrawable();
        material.setColor(colors.panel);
        material.setCornerRadius(dp(context, 12f));
        material.setStroke(dp(context, 1f), colors.border);
        // The ripple uses the accent at alpha 38 over the panel shape. With a null mask, the
        // ripple is bounded by that content shape.
        button.setBackground(new RippleDrawable(
                ColorStateList.valueOf(withAlpha(colors.accent, 38)),
                material,
                null
        ));

        // The icon and label are both excluded from accessibility, and the tile carries the label
        // as its content description, so a screen reader announces a single clickable item.
        action.icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                dp(context, 24f),
                dp(context, 24f)
        );
        if (horizontal) {
            iconParams.rightMargin = dp(context, 12f);
        } else {
            iconParams.bottomMargin = dp(context, 9f);
        }
        // The Action's own icon view is attached here, so an Action's icon can be shown by only
        // one tile at a time.
        button.addView(action.icon, iconParams);

        TextView label = new TextView(context);
        label.setText(action.label);
        label.setTextColor(colors.text);
        // The single-argument setTextSize takes sp, so the label grows with the same font scale
        // that drives useSingleColumn.
        label.setTextSize(13f);
        label.setTypeface(null, Typeface.BOLD);
        label.setIncludeFontPadding(false);
        label.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams labelParams = horizontal
                ? new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                : new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        button.addView(label, labelParams);

        // The full label becomes the description, including the appearance tile's second line with
        // the mode name.
        button.setContentDescription(action.label);
        button.setClickable(true);
        button.setFocusable(true);
        // The listener ignores the clicked view and runs the Action's callback on every click.
        button.setOnClickListener(view -> action.onClick.run());
        return button;
    }

    private static int dp(Context context, float value) {
        // Values are rounded to the nearest pixel: 8 dp at density 2.75 gives 22 px, and 13 dp
        // gives 35.75, which rounds to 36 px.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Returns whether the tiles should stack in a single full-width column: for
     * an unknown width, a width below {@value #PHONE_COLUMN_MIN_SCREEN_WIDTH_DP}
     * dp, or a large font scale.
     */
    public static boolean useSingleColumn(int screenWidthDp, float fontScale) {
        // Some examples: (360, 1.0) stacks because of the width, (411, 1.0) uses the grid, and
        // (411, 1.18) stacks because of the font scale.
        return screenWidthDp <= 0
                || screenWidthDp < PHONE_COLUMN_MIN_SCREEN_WIDTH_DP
                || fontScale >= PHONE_COLUMN_MAX_FONT_SCALE;
    }

    private static int withAlpha(int color, int alpha) {
        // The alpha byte is replaced and the RGB is kept. For example, withAlpha(0xff2196f3, 38)
        // gives 0x262196f3, since 38 is 0x26.
        return (alpha << 24) | (color & 0x00ffffff);
    }
}
