/*
 * Builds the Invite tab's placeholder view tree in code and provides the custom containers it
 * uses. createPlaceholder produces a vertical column of up to six cards whose texts come from
 * parallel arrays indexed by card, with dash values, a three-row reward grid on card 1 and
 * non-interactive action labels; views are marked with string tags rather than ids. RewardGrid
 * stacks RewardRow children, and each RewardRow measures its three texts itself to choose between
 * one line and a stacked layout. DetailsHost pairs a fallback view with a Gate container whose
 * visibility drives the fallback and optional leading views in opposite directions.
 */
package com.altedex.app;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/** Builds the placeholder shell for the Invite tab. */
final class AppInviteUiRenderer {
    /**
     * Shown in place of every value, both under the titles of cards 1 to 5 and as the middle text
     * of each reward row.
     */
    private static final String PLACEHOLDER_VALUE = "—";

    private AppInviteUiRenderer() {}

    /**
     * Variant that keeps card 0. Every array may be null or shorter than six, and missing entries
     * render as empty text.
     */
    static View createPlaceholder(
            Context context,
            boolean light,
            String[] titles,
            String[] details,
            String[][] disabledActions,
            String[] rewardLabels,
            String[] rewardValues) {
        return createPlaceholder(context, light, titles, details, disabledActions,
                rewardLabels, rewardValues, false);
    }

    /**
     * Same output, but card 0 is never built, so the column starts with card 1, which still gets
     * its 10dp top margin.
     */
    static View createPlaceholderWithoutPersonalLink(
            Context context,
            boolean light,
            String[] titles,
            String[] details,
            String[][] disabledActions,
            String[] rewardLabels,
            String[] rewardValues) {
        return createPlaceholder(context, light, titles, details, disabledActions,
                rewardLabels, rewardValues, true);
    }

    private static View createPlaceholder(
            Context context,
            boolean light,
            String[] titles,
            String[] details,
            String[][] disabledActions,
            String[] rewardLabels,
            String[] rewardValues,
            boolean withoutPersonalLink) {
        LinearLayout root = column(context);
        root.setTag("invite_ui_placeholder");
        // Colors are chosen once per call from the light flag and shared by every card and action.
        int titleColor = light ? 0xff263641 : 0xfff5f2eb;
        int mutedColor = light ? 0xff65747f : 0xffabb1bd;
        int cardFill = light ? 0xfffffcf8 : 0xff15171d;
        int cardStroke = light ? 0xffe5ded4 : 0xff30343d;
        int grayFill = light ? 0xfff0ece6 : 0xff24272f;
        // Exactly six cards, indexes 0 to 5. Array entries past index 5 are ignored, and shorter
        // arrays fall back to empty strings through valueAt.
        for (int index = 0; index < 6; index++) {
            if (withoutPersonalLink && index == 0) {
                continue;
            }
            LinearLayout card = column(context);
            card.setPadding(dp(context, 14), dp(context, 14), dp(context, 14), dp(context, 14));
            card.setBackground(panel(context, cardFill, cardStroke, 14));
            card.addView(copy(context, valueAt(titles, index), 16, titleColor, true),
                    new LinearLayout.LayoutParams(-1, -2));
            // Card 0 has only its title, detail and actions; every other card shows a dash value
            // under its title, tagged invite_ui_placeholder_value.
            if (index != 0) {
                TextView placeholderValue = copy(context, PLACEHOLDER_VALUE, 22, mutedColor, true);
                placeholderValue.setTag("invite_ui_placeholder_value");
                card.addView(placeholderValue, spaced(context, 7));
            }
            String detail = valueAt(details, index);
            // An empty or missing detail adds no view, so no stray 7dp gap appears.
            if (!detail.isEmpty()) {
                card.addView(copy(context, detail, 14, mutedColor, false), spaced(context, 7));
            }
            // Only card 1 carries the reward grid: three rows whose left text comes from
            // rewardLabels, middle text is a dash, and right text comes from rewardValues, using
            // indexes 0 to 2.
            if (index == 1) {
                RewardGrid grid = new RewardGrid(context);
                for (int reward = 0; reward < 3; reward++) {
                    TextView rewardCopy = copy(context, valueAt(rewardLabels, reward), 12, mutedColor, true);
                    TextView rewardValue = copy(context, PLACEHOLDER_VALUE, 16, 0xffffca83, true);
                    rewardValue.setTag("invite_ui_placeholder_value");
                    TextView validityCopy = copy(context, valueAt(rewardValues, reward), 12, mutedColor, false);
                    grid.addView(new RewardRow(context, rewardCopy, rewardValue, validityCopy),
                            new LinearLayout.LayoutParams(-1, -2));
                }
                card.addView(grid, spaced(context, 7));
            }
            // disabledActions is indexed by card like the other arrays; a null outer array, a row
            // past its end or a null row adds no actions.
            String[] actions = disabledActions != null && index < disabledActions.length
                    ? disabledActions[index] : null;
            if (actions != null) {
                for (String action : actions) {
                    // Null or blank labels are skipped, so a row such as {null, " ", "Share"}
                    // yields a single action.
                    if (action == null || action.trim().isEmpty()) {
                        continue;
                    }
                    TextView disabledAction = copy(context, action, 14, mutedColor, true);
                    disabledAction.setTag("invite_ui_disabled_action");
                    disabledAction.setGravity(Gravity.CENTER);
                    disabledAction.setMinHeight(dp(context, 48));
                    disabledAction.setPadding(dp(context, 12), dp(context, 10), dp(context, 12), dp(context, 10));
                    disabledAction.setBackground(panel(context, grayFill, cardStroke, 12));
                    // The label takes no touches or focus; the gray panel and 48dp minimum height
                    // give it a button-like shape.
                    disabledAction.setEnabled(false);
                    disabledAction.setClickable(false);
                    disabledAction.setFocusable(false);
                    card.addView(disabledAction, spaced(context, 10));
                }
            }
            // Card 0 has no top margin; every later card sits 10dp below the one above.
            root.addView(card, spaced(context, index == 0 ? 0 : 10));
        }
        return root;
    }

    /**
     * Depth-first walk that appends every TextView in the subtree in child order; views that are
     * neither TextView nor ViewGroup are ignored.
     */
    private static void collectTextViews(View view, List<TextView> output) {
        if (view instanceof TextView) {
            output.add((TextView) view);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                collectTextViews(group.getChildAt(index), output);
            }
        }
    }

    /** Places the three reward texts side by side when they fit, otherwise stacks them without clipping. */
    static final class RewardRow extends ViewGroup {
        /**
         * The three texts in fixed order: label, value, validity. Index 1 is the value and gets
         * the larger text.
         */
        private final TextView[] copy;
        /**
         * Per-child offsets from the padded content origin, written in onMeasure and read in
         * onLayout, so layout depends on a measure pass having run first.
         */
        private final int[] xOffsets = new int[3];
        private final int[] yOffsets = new int[3];

        RewardRow(Context context, TextView given, TextView get, TextView valid) {
            super(context);
            setTag("invite_ui_reward_row");
            setMinimumHeight(dp(context, 40));
            setPadding(0, dp(context, 4), 0, dp(context, 4));
            copy = new TextView[] {given, get, valid};
            // Each text is reset to unbounded multi-line wrapping with no minimum size, so
            // measurement reflects only its content. Index 1 gets 16sp and the others 13sp,
            // replacing the sizes the caller set.
            for (int index = 0; index < copy.length; index++) {
                TextView view = copy[index];
                view.setTextSize(TypedValue.COMPLEX_UNIT_SP, index == 1 ? 16 : 13);
                view.setSingleLine(false);
                view.setMaxLines(Integer.MAX_VALUE);
                view.setEllipsize(null);
                view.setHorizontallyScrolling(false);
                view.setIncludeFontPadding(true);
                view.setLetterSpacing(0f);
                view.setLineSpacing(0f, 1f);
                view.setMinWidth(0);
                view.setMinimumWidth(0);
                view.setMinHeight(0);
                view.setMinimumHeight(0);
                addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            }
        }

        /**
         * A child counts only if it is not GONE and has text; absent children get no space and no
         * offset.
         */
        private boolean present(int index) {
            return copy[index].getVisibility() != GONE && copy[index].getText().length() > 0;
        }

        /**
         * Measures one child at exactly the given width with unlimited height, so its text wraps
         * to that width and its height grows to fit; a negative limit is clamped to zero.
         */
        private void width(int index, int widthLimit) {
            copy[index].measure(
                    MeasureSpec.makeMeasureSpec(Math.max(0, widthLimit), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            // With no width limit from the parent, the screen width is used as the available
            // width.
            int width = resolveSizeAndState(MeasureSpec.getMode(widthSpec) == MeasureSpec.UNSPECIFIED
                    ? getResources().getDisplayMetrics().widthPixels : MeasureSpec.getSize(widthSpec),
                    widthSpec, 0);
            // Masks off any state bits before subtracting horizontal padding.
            int contentWidth = Math.max(0, (width & MEASURED_SIZE_MASK) - getPaddingLeft() - getPaddingRight());
            int columnSpacing = dp(getContext(), 6);
            int rowSpacing = dp(getContext(), 2);
            int height;
            int[] naturalWidth = new int[3];
            long natural = 0;
            int visible = 0;
            // First pass: reset the offsets, give absent children a 0x0 size so they lay out
            // invisibly, and record each present child's unconstrained width.
            for (int index = 0; index < copy.length; index++) {
                xOffsets[index] = 0;
                yOffsets[index] = 0;
                if (!present(index)) {
                    copy[index].measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY));
                    continue;
                }
                copy[index].measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                naturalWidth[index] = copy[index].getMeasuredWidth();
                natural += naturalWidth[index];
                visible++;
            }
            // The sum is a long and includes one 6dp gap between each pair of present children;
            // for example, widths 120, 100 and 90 at density 1 give 310 + 12 = 322.
            natural += (long) Math.max(0, visible - 1) * columnSpacing;
            // Everything fits on one line: each child gets its natural width, children are placed
            // left to right with 6dp gaps, and shorter ones are centered vertically against the
            // tallest.
            if (natural <= contentWidth) {
                int left = 0;
                height = 0;
                for (int index = 0; index < copy.length; index++) {
                    if (!present(index)) {
                        continue;
                    }
                    width(index, naturalWidth[index]);
                    xOffsets[index] = left;
                    left += naturalWidth[index] + columnSpacing;
                    height = Math.max(height, copy[index].getMeasuredHeight());
                }
                for (int index = 0; index < copy.length; index++) {
                    if (present(index)) {
                        yOffsets[index] = (height - copy[index].getMeasuredHeight()) / 2;
                    }
                }
            } else {
                // Too wide for one line. Continuing the example with contentWidth 300: 322 exceeds
                // 300, but 120 + 6 + 100 = 226 fits, so the first two stay side by side and the
                // validity text drops below at full width.
                int start = 0;
                boolean firstTwoFit = present(0) && present(1)
                        && naturalWidth[0] + naturalWidth[1] + columnSpacing <= contentWidth;
                // Even when the first two don't fit at natural width, they share a line if the
                // value needs at most half the width minus the gap, and the label is squeezed to
                // wrap. Example: widths 250 and 100 in 300 give 356, which fails, but 100 ≤ 147,
                // so the label gets min(250, 300 − 100 − 6) = 194.
                boolean firstTwoSideBySide = firstTwoFit
                        || (present(0) && present(1)
                                && naturalWidth[1] <= Math.max(0, (contentWidth - columnSpacing) / 2));
                if (firstTwoSideBySide) {
                    int firstWidth = Math.min(naturalWidth[0], Math.max(0,
                            contentWidth - naturalWidth[1] - columnSpacing));
                    // The side-by-side pair keeps yOffset 0, so it is top-aligned rather than
                    // centered; the row height is the taller of the two.
                    width(0, firstWidth);
                    width(1, naturalWidth[1]);
                    xOffsets[1] = firstWidth + columnSpacing;
                    height = Math.max(copy[0].getMeasuredHeight(), copy[1].getMeasuredHeight());
                    start = 2;
                } else {
                    // Otherwise every present child is stacked, starting from index 0.
                    height = 0;
                }
                // Each remaining child takes a full-width row; the 2dp gap is added only when
                // something has already been placed above it.
                for (int index = start; index < copy.length; index++) {
                    if (!present(index)) {
                        continue;
                    }
                    if (height > 0) {
                        height += rowSpacing;
                    }
                    width(index, contentWidth);
                    yOffsets[index] = height;
                    height += copy[index].getMeasuredHeight();
                }
            }
            // Padding is added, and the height never drops below the 40dp minimum set in the
            // constructor; the width keeps the value resolved at the start.
            int measuredHeight = Math.max(getSuggestedMinimumHeight(),
                    height + getPaddingTop() + getPaddingBottom());
            setMeasuredDimension(width, resolveSizeAndState(measuredHeight, heightSpec, 0));
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // In right-to-left layouts the x offsets are mirrored from the right padding edge, so
            // the label sits rightmost. Absent children are still laid out, at 0x0.
            boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
            for (int index = 0; index < copy.length; index++) {
                TextView view = copy[index];
                int childLeft = rtl
                        ? right - left - getPaddingRight() - xOffsets[index] - view.getMeasuredWidth()
                        : getPaddingLeft() + xOffsets[index];
                int childTop = getPaddingTop() + yOffsets[index];
                view.layout(childLeft, childTop, childLeft + view.getMeasuredWidth(), childTop + view.getMeasuredHeight());
            }
        }
    }

    /**
     * Vertical list that gives every non-GONE child the full content width and unlimited height,
     * with 2dp between children; the overridden setOrientation keeps it vertical whatever is
     * requested.
     */
    static final class RewardGrid extends LinearLayout {
        RewardGrid(Context context) {
            super(context);
            super.setOrientation(VERTICAL);
            setTag("invite_ui_reward_grid");
        }

        @Override
        public void setOrientation(int orientation) {
            super.setOrientation(VERTICAL);
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            // As in RewardRow, an unbounded parent width falls back to the screen width.
            int width = resolveSizeAndState(MeasureSpec.getMode(widthSpec) == MeasureSpec.UNSPECIFIED
                    ? getResources().getDisplayMetrics().widthPixels : MeasureSpec.getSize(widthSpec),
                    widthSpec, 0);
            int contentWidth = Math.max(0, (width & MEASURED_SIZE_MASK) - getPaddingLeft() - getPaddingRight());
            int height = getPaddingTop() + getPaddingBottom();
            int state = 0;
            int visible = 0;
            for (int index = 0; index < getChildCount(); index++) {
                View child = getChildAt(index);
                if (child.getVisibility() == GONE) {
                    continue;
                }
                // Each child is measured at exactly the content width, so a RewardRow chooses
                // between one line and stacking based on this grid's width.
                child.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                if (visible++ > 0) {
                    height += dp(getContext(), 2);
                }
                height += child.getMeasuredHeight();
                // Child measure states are combined and handed to resolveSizeAndState along with
                // the summed height.
                state = combineMeasuredStates(state, child.getMeasuredState());
            }
            setMeasuredDimension(width, resolveSizeAndState(height, heightSpec, state << MEASURED_HEIGHT_STATE_SHIFT));
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // Layout repeats the measure loop's 2dp spacing, so positions match the measured
            // height; children start at the left padding and keep their measured width.
            int y = getPaddingTop();
            int visible = 0;
            for (int index = 0; index < getChildCount(); index++) {
                View child = getChildAt(index);
                if (child.getVisibility() == GONE) {
                    continue;
                }
                if (visible++ > 0) {
                    y += dp(getContext(), 2);
                }
                child.layout(getPaddingLeft(), y, getPaddingLeft() + child.getMeasuredWidth(),
                        y + child.getMeasuredHeight());
                y += child.getMeasuredHeight();
            }
        }
    }

    /**
     * Always-visible vertical container holding an optional leading view at the top, then the
     * fallback, then the Gate returned by details(). The Gate starts GONE, which shows the
     * fallback; making the Gate VISIBLE hides the fallback and any leading placeholder and shows
     * the leading campaign.
     */
    static final class DetailsHost extends LinearLayout {
        private final Gate ready;

        DetailsHost(Context context, View fallback) {
            super(context);
            setOrientation(VERTICAL);
            setTag("invite_ui_shell");
            // The fallback's tag is overwritten, whatever the caller had set.
            fallback.setTag("invite_ui_placeholder");
            addView(fallback, new LayoutParams(-1, -2));
            ready = new Gate(context, fallback);
            addView(ready, new LayoutParams(-1, -2));
            // Hiding the Gate here runs its override, which makes the fallback VISIBLE, so the
            // host starts in the fallback state.
            ready.setVisibility(GONE);
        }

        /**
         * Returns the Gate itself, so setting its visibility switches the fallback and the leading
         * views as Gate describes.
         */
        public LinearLayout details() {
            return ready;
        }

        /**
         * Inserts the leading view above the fallback and registers the campaign and placeholder
         * with the Gate. It then re-applies the Gate's current visibility so both match at once;
         * while the Gate is GONE, the campaign is hidden and the placeholder shown. A second call
         * adds another leading view and replaces the registered pair.
         */
        void leading(View leading, View campaign, View placeholder) {
            addView(leading, 0, new LayoutParams(-1, -2));
            ready.leadingCampaign = campaign;
            ready.leadingPlaceholder = placeholder;
            ready.setVisibility(ready.getVisibility());
        }

        @Override
        public void setVisibility(int visibility) {
            // Any requested visibility is ignored; the host always stays VISIBLE and only its
            // children change.
            super.setVisibility(VISIBLE);
        }

        private static final class Gate extends LinearLayout {
            private final View fallback;
            private View leadingCampaign;
            private View leadingPlaceholder;

            Gate(Context context, View fallback) {
                super(context);
                this.fallback = fallback;
                setOrientation(VERTICAL);
                setTag("invite_ui_ready");
            }

            @Override
            public void setVisibility(int visibility) {
                super.setVisibility(visibility);
                if (fallback != null) {
                    fallback.setVisibility(visibility == VISIBLE ? GONE : VISIBLE);
                }
                if (leadingCampaign != null) {
                    leadingCampaign.setVisibility(visibility);
                }
                if (leadingPlaceholder != null) {
                    leadingPlaceholder.setVisibility(visibility == VISIBLE ? GONE : VISIBLE);
                }
            }
        }
    }

    private static LinearLayout column(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /**
     * Default typeface, bold or normal, with unlimited wrapping lines and 2dp extra line spacing;
     * RewardRow later overrides the size and line spacing of its own children.
     */
    private static TextView copy(Context context, String text, int sp, int color, boolean strong) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(color);
        view.setTypeface(Typeface.DEFAULT, strong ? Typeface.BOLD : Typeface.NORMAL);
        view.setSingleLine(false);
        view.setMaxLines(Integer.MAX_VALUE);
        view.setEllipsize(null);
        view.setLineSpacing(dp(context, 2), 1f);
        return view;
    }

    private static GradientDrawable panel(Context context, int fill, int stroke, int radius) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(fill);
        shape.setCornerRadius(dp(context, radius));
        shape.setStroke(dp(context, 1), stroke);
        return shape;
    }

    /**
     * Full width and wrap-content height, with the given top margin converted from dp.
     */
    private static LinearLayout.LayoutParams spaced(Context context, int top) {
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(context, top);
        return params;
    }

    private static String valueAt(String[] values, int index) {
        // A null array, an index past the end or a null entry all give an empty string.
        return values == null || index >= values.length || values[index] == null ? "" : values[index];
    }

    private static int dp(Context context, int value) {
        // Converts dp to pixels rounded to the nearest integer; for example, 14dp at density 2.75
        // is 38.5, which rounds to 39.
        float density = context.getResources().getDisplayMetrics().density;
        return Math.round(value * density);
    }
}
