/*
 * Builds the bottom-sheet dialogs used on the profile screen: a message sheet with optional
 * primary action, a single-choice list, and a form that wraps caller-supplied content. Each public
 * builder first calls create() to get a Panel with a header (icon, title, close glyph), a
 * height-capped scrolling body and an actions column. It then fills body and actions, calls
 * Panel.show() to get the Dialog, and only afterwards attaches click listeners, because those
 * listeners close over the dialog. Views carry string tags so they can be found in the view tree.
 */
package com.altedex.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class AppProfileSheetUi {
    /**
     * Callback for choices(); receives the position in the values array of the tapped row, after
     * the sheet has been dismissed.
     */
    public interface Choice {
        void onSelect(int index);
    }

    /**
     * Result of form(): the shown dialog plus its confirm button, which form() leaves without a
     * click listener, so whatever confirm should do has to be set on primary.
     */
    public static final class Form {
        public final Dialog dialog;
        public final TextView primary;

        private Form(@NonNull Dialog dialog, @NonNull TextView primary) {
            this.dialog = dialog;
            this.primary = primary;
        }
    }

    /**
     * Bundles the containers built by create() so a builder can add rows to body and buttons to
     * actions before showing the sheet.
     */
    private static final class Panel {
        final Activity activity;
        final LinearLayout root;
        final LinearLayout body;
        final LinearLayout actions;
        final TextView dismiss;

        Panel(Activity activity, LinearLayout root, LinearLayout body, LinearLayout actions,
              TextView dismiss) {
            this.activity = activity;
            this.root = root;
            this.body = body;
            this.actions = actions;
            this.dismiss = dismiss;
        }

        /**
         * The close glyph can only be wired here, once the dialog exists for the listener to
         * dismiss.
         */
        Dialog show() {
            Dialog dialog = AppSheetSurfaceUi.show(activity, root);
            dismiss.setOnClickListener(view -> dialog.dismiss());
            return dialog;
        }
    }

    /** Caps the sheet body at 58% of the screen height so the actions stay visible. */
    private static final class BoundedScroll extends ScrollView {
        BoundedScroll(@NonNull Activity activity) {
            super(activity);
        }

        /**
         * Takes 58% of the display height and also respects any bound from the parent. For
         * example, a 2000 px screen gives 1160; under an AT_MOST 900 spec the cap becomes 900,
         * while under UNSPECIFIED it stays 1160. Passing AT_MOST rather than EXACTLY lets short
         * content stay short.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int natural = Math.round(getResources().getDisplayMetrics().heightPixels * .58f);
            int max = View.MeasureSpec.getMode(heightMeasureSpec) != View.MeasureSpec.UNSPECIFIED
                    ? Math.min(natural, View.MeasureSpec.getSize(heightMeasureSpec)) : natural;
            super.onMeasure(widthMeasureSpec,
                    View.MeasureSpec.makeMeasureSpec(max, View.MeasureSpec.AT_MOST));
        }
    }

    private AppProfileSheetUi() {
    }

    /**
     * Shows an informational sheet. The primary button appears only when both the primary label
     * and onPrimary are non-null; otherwise only the dismiss button is shown.
     */
    public static Dialog message(@NonNull Activity activity,
                                 @NonNull AppSheetSurfaceUi.Colors colors,
                                 @DrawableRes int icon,
                                 @NonNull String title,
                                 @NonNull String message,
                                 @NonNull String close,
                                 @Nullable String primary,
                                 @Nullable Runnable onPrimary) {
        Panel panel = create(activity, colors, icon, title, close);
        TextView body = AppSheetSurfaceUi.text(activity, message, 15, colors.muted, false);
        body.setTag("profile_sheet_message");
        panel.body.addView(body, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Stays null when no primary action was requested, and the later steps use this to decide
        // spacing and wiring.
        TextView primaryButton = null;
        if (primary != null && onPrimary != null) {
            primaryButton = AppSheetSurfaceUi.button(activity, colors, primary, true);
            primaryButton.setTag("profile_sheet_primary");
            panel.actions.addView(primaryButton, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        TextView dismiss = AppSheetSurfaceUi.button(activity, colors, close, false);
        dismiss.setTag("profile_sheet_secondary");
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The 8 dp gap is only needed when the primary button sits above the dismiss button.
        if (primaryButton != null) {
            params.topMargin = dp(activity, 8);
        }
        panel.actions.addView(dismiss, params);
        Dialog dialog = panel.show();
        // Listeners are attached after show() because they need the Dialog instance.
        dismiss.setOnClickListener(view -> dialog.dismiss());
        if (primaryButton != null) {
            primaryButton.setOnClickListener(view -> {
                // Dismisses before running the callback, so the callback may open another sheet
                // without this one still on screen.
                dialog.dismiss();
                onPrimary.run();
            });
        }
        return dialog;
    }

    /**
     * Shows one tappable row per entry in values, highlighting the row whose index equals
     * selected. A selected value outside 0..values.length-1, such as -1, highlights nothing. An
     * empty values array leaves only the optional description.
     */
    public static Dialog choices(@NonNull Activity activity,
                                 @NonNull AppSheetSurfaceUi.Colors colors,
                                 @DrawableRes int icon,
                                 @NonNull String title,
                                 @Nullable String description,
                                 @NonNull String cancel,
                                 @NonNull String[] values,
                                 int selected,
                                 @NonNull Choice onSelect) {
        Panel panel = create(activity, colors, icon, title, cancel);
        panel.root.setTag("profile_choices_sheet");
        // A null or empty description adds no intro view, which shifts the row positions used when
        // listeners are wired below.
        if (description != null && !description.isEmpty()) {
            TextView intro = AppSheetSurfaceUi.text(activity, description, 13, colors.muted, false);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.bottomMargin = dp(activity, 13);
            panel.body.addView(intro, params);
        }
        for (int index = 0; index < values.length; index++) {
            LinearLayout choice = new LinearLayout(activity);
            choice.setTag("profile_choice_" + index);
            choice.setGravity(Gravity.CENTER_VERTICAL);
            choice.setPadding(dp(activity, 14), dp(activity, 9), dp(activity, 13), dp(activity, 9));
            choice.setMinimumHeight(dp(activity, 56));
            // The selected row gets the field fill and an accent border; the other rows get the
            // surface fill and the normal border.
            choice.setBackground(AppSheetSurfaceUi.round(activity,
                    index == selected ? colors.field : colors.surface, 12,
                    index == selected ? colors.accent : colors.border, 1));
            exposeSelectedState(choice, index == selected);
            TextView label = AppSheetSurfaceUi.text(activity, values[index], 15, colors.text,
                    index == selected);
            choice.addView(label, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            if (index == selected) {
                TextView mark = AppSheetSurfaceUi.text(activity, "\u2713", 19, colors.accent, true);
                // The tick is only visual. Selection is announced through exposeSelectedState, and
                // the row's content description is the value text.
                mark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                choice.addView(mark, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            choice.setContentDescription(values[index]);
            choice.setClickable(true);
            choice.setFocusable(true);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.bottomMargin = dp(activity, 8);
            panel.body.addView(choice, params);
        }
        Dialog dialog = panel.show();
        // Rows are found again by child position, because the listeners need the dialog that only
        // exists after show(). With a description "Pick" and three values, the intro is child 0
        // and the rows are children 1 to 3. With no description, the rows are children 0 to 2.
        for (int index = 0; index < values.length; index++) {
            // Copied into a final local so each lambda captures its own index.
            final int selectedIndex = index;
            int choiceIndex = (description == null || description.isEmpty()
                    ? 0 : 1) + index;
            panel.body.getChildAt(choiceIndex).setOnClickListener(view -> {
                // Dismisses first, then reports the chosen index.
                dialog.dismiss();
                onSelect.onSelect(selectedIndex);
            });
        }
        return dialog;
    }

    /**
     * Shows a sheet around a caller-built content view with confirm and cancel buttons. An intro
     * is added only for a non-empty description. Only cancel is wired here.
     */
    public static Form form(@NonNull Activity activity,
                            @NonNull AppSheetSurfaceUi.Colors colors,
                            @DrawableRes int icon,
                            @NonNull String title,
                            @Nullable String description,
                            @NonNull String cancel,
                            @NonNull String primary,
                            @NonNull View content) {
        Panel panel = create(activity, colors, icon, title, cancel);
        panel.root.setTag("profile_form_sheet");
        if (description != null && !description.isEmpty()) {
            TextView intro = AppSheetSurfaceUi.text(activity, description, 14, colors.muted, false);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.bottomMargin = dp(activity, 15);
            panel.body.addView(intro, params);
        }
        // The content view is added as given, so it must not already have a parent.
        panel.body.addView(content, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView confirm = AppSheetSurfaceUi.button(activity, colors, primary, true);
        confirm.setTag("profile_form_primary");
        panel.actions.addView(confirm, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView dismiss = AppSheetSurfaceUi.button(activity, colors, cancel, false);
        dismiss.setTag("profile_form_secondary");
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(activity, 8);
        panel.actions.addView(dismiss, params);
        Dialog dialog = panel.show();
        dismiss.setOnClickListener(view -> dialog.dismiss());
        return new Form(dialog, confirm);
    }

    /**
     * Builds the shared sheet layout with the header first, then the scrolling body, then the
     * actions column. The close glyph's content description is the close or cancel label, so
     * screen readers announce it.
     */
    private static Panel create(Activity activity,
                                AppSheetSurfaceUi.Colors colors,
                                int icon,
                                String title,
                                String close) {
        LinearLayout root = AppSheetSurfaceUi.panel(activity, colors);
        root.setTag("profile_action_sheet");

        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        ImageView titleIcon = new ImageView(activity);
        titleIcon.setImageResource(icon);
        titleIcon.setImageTintList(ColorStateList.valueOf(colors.accent));
        header.addView(titleIcon, new LinearLayout.LayoutParams(
                dp(activity, 28), dp(activity, 28)));
        TextView heading = AppSheetSurfaceUi.text(activity, title, 21, colors.text, true);
        LinearLayout.LayoutParams headingParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        headingParams.leftMargin = dp(activity, 11);
        header.addView(heading, headingParams);
        TextView dismiss = AppSheetSurfaceUi.text(activity, "\u00d7", 26, colors.text, false);
        dismiss.setTag("profile_sheet_close");
        dismiss.setContentDescription(close);
        dismiss.setGravity(Gravity.CENTER);
        // A minimum of 48 dp, together with the 48×48 layout params, gives the small "×" glyph a
        // full-size touch target.
        dismiss.setMinWidth(dp(activity, 48));
        dismiss.setMinHeight(dp(activity, 48));
        dismiss.setClickable(true);
        dismiss.setFocusable(true);
        header.addView(dismiss, new LinearLayout.LayoutParams(
                dp(activity, 48), dp(activity, 48)));
        root.addView(header, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Caps the body height so long content scrolls while the actions below remain on screen.
        ScrollView scroll = new BoundedScroll(activity);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(body, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Zero height with weight 1 lets the scroll area take its share of the root's spare space
        // rather than its full content height.
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
        scrollParams.topMargin = dp(activity, 17);
        root.addView(scroll, scrollParams);

        LinearLayout actions = new LinearLayout(activity);
        actions.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        actionParams.topMargin = dp(activity, 18);
        root.addView(actions, actionParams);

        // The dismiss glyph is handed to Panel, so show() can wire it once the dialog exists.
        return new Panel(activity, root, body, actions, dismiss);
    }

    /** Announces the selected state through the native accessibility selection API. */
    private static void exposeSelectedState(@NonNull View view, boolean selected) {
        view.setSelected(selected);
        // The delegate reads host.isSelected() each time the node info is built, so it reports
        // whatever selected state the view holds at that moment.
        view.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(@NonNull View host,
                                                          @NonNull AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setSelected(host.isSelected());
            }
        });
    }

    /**
     * Converts dp to pixels by delegating to AppSheetSurfaceUi.dp.
     */
    private static int dp(Activity activity, int value) {
        return AppSheetSurfaceUi.dp(activity, value);
    }
}
