/*
 * Builds the dialog sheets for a help and safety area: a hub of tappable rows, a blocked-users
 * list that moves between loading, empty, error and list states, an unavailable notice, and a
 * scrollable rules text. Every sheet starts from basePanel, which builds the header with an icon,
 * a title, an optional subtitle and a "×" close control. It then adds a BoundedScroll whose height
 * is capped to a share of the display, and shows the panel through AppSheetSurfaceUi.show.
 * wireClose then finds the header's close control by its tag, so it must run after basePanel has
 * built the header. BlockedPage keeps the dialog and its content container, and each state change
 * replaces everything inside that container.
 */
package com.altedex.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;
import java.util.Set;

/** Help/Safety hub, blocked-users page and related sheets. */
public final class AppHelpSafetySheetUi {
    /** Receives the index of the selected row. */
    public interface Action { void onSelect(int index); }
    /**
     * Holds only static builders, so it is never instantiated.
     */
    private AppHelpSafetySheetUi() {}

    /** Shows the hub; tapping a row dismisses the sheet and reports the row index. */
    public static Dialog showHub(Activity activity, AppSheetSurfaceUi.Colors colors, String title, String subtitle,
                                 String close, String[] labels, Action action) {
        // The header carries the shield icon, and its close control is wired only after the dialog
        // exists.
        LinearLayout panel = basePanel(activity, colors, title, subtitle, close, R.drawable.ic_app_shield);
        panel.setTag("help_safety_sheet");
        // The list may take up to 57% of the display height; longer lists scroll inside the sheet
        // while the header stays in place.
        BoundedScroll scroll = new BoundedScroll(activity, 0.57f);
        scroll.setFillViewport(false);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout column = vertical(activity);
        // There are five icons, chosen by i % 5, so more than five labels reuse them in a cycle;
        // for example, row 6 gets index 1, the comment icon.
        int[] iconRes = {R.drawable.ic_app_shield, R.drawable.ic_app_comment,
                R.drawable.ic_app_lock, R.drawable.ic_app_help, R.drawable.ic_app_clock};
        for (int i = 0; i < labels.length; i++) {
            LinearLayout row = vertical(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinimumHeight(dp(activity, 56));
            row.setPadding(dp(activity, 12), dp(activity, 8), dp(activity, 8), dp(activity, 8));
            row.setBackground(AppSheetSurfaceUi.round(activity, colors.field, 14, colors.border, 1));
            row.setClickable(true); row.setFocusable(true); row.setTag("help_safety_action_" + i);
            ImageView leading = icon(activity, iconRes[i % 5], colors.accent);
            // Both icons are decorative; the row's content description, set below to the label, is
            // what accessibility services read.
            leading.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            row.addView(leading, new LinearLayout.LayoutParams(dp(activity, 24), dp(activity, 24)));
            TextView label = AppSheetSurfaceUi.text(activity, labels[i], 15, colors.text, true);
            label.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams text = new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            text.leftMargin = dp(activity, 13); row.addView(label, text);
            ImageView chevron = icon(activity, R.drawable.ic_app_chevron, colors.muted);
            chevron.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            row.addView(chevron, new LinearLayout.LayoutParams(dp(activity, 20), dp(activity, 20)));
            row.setContentDescription(labels[i]);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
            rowParams.bottomMargin = dp(activity, 8); column.addView(row, rowParams);
        }
        scroll.addView(column, new FrameLayout.LayoutParams(-1, -2));
        LinearLayout.LayoutParams below = new LinearLayout.LayoutParams(-1, -2);
        below.topMargin = dp(activity, 20); panel.addView(scroll, below);
        // The click listeners need the Dialog reference, so they are attached in a second loop
        // after show has returned it.
        Dialog dialog = AppSheetSurfaceUi.show(activity, panel);
        wireClose(panel, dialog);
        for (int i = 0; i < labels.length; i++) {
            final int selected = i;
            // The column holds only the rows, so child i is row i. The sheet is dismissed before
            // the callback runs, so the callback can open another sheet without stacking it on
            // this one.
            column.getChildAt(i).setOnClickListener(view -> { dialog.dismiss(); action.onSelect(selected); });
        }
        return dialog;
    }

    /** Shows the blocked-users sheet in its loading state and returns its controller. */
    public static BlockedPage showBlocked(Activity activity, AppSheetSurfaceUi.Colors colors, String title,
                                          String subtitle, String close, String loading, String empty, String error,
                                          String retry, String unblock, String unblockError, Runnable onRetry,
                                          Action onUnblock) {
        // The strings passed to showBlocked are kept by BlockedPage and reused on every state
        // change; the sheet itself is built only once.
        LinearLayout panel = basePanel(activity, colors, title, subtitle, close, R.drawable.ic_app_lock);
        panel.setTag("blocked_users_sheet");
        BoundedScroll scroll = new BoundedScroll(activity, 0.55f);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout content = vertical(activity); scroll.addView(content, new FrameLayout.LayoutParams(-1, -2));
        LinearLayout.LayoutParams below = new LinearLayout.LayoutParams(-1, -2); below.topMargin = dp(activity, 20); panel.addView(scroll, below);
        Dialog dialog = AppSheetSurfaceUi.show(activity, panel);
        wireClose(panel, dialog);
        BlockedPage page = new BlockedPage(activity, colors, dialog, content, loading, empty, error, retry, unblock,
                unblockError, onRetry, onUnblock);
        // The sheet always opens in its loading state, and the caller later switches it with
        // showItems, showError or showUnblockError.
        page.showLoading();
        return page;
    }

    /** Mutable blocked-users content shown inside a single sheet. */
    public static final class BlockedPage {
        private final Activity activity; private final AppSheetSurfaceUi.Colors colors;
        private final Dialog dialog; private final LinearLayout content;
        private final String loading; private final String empty; private final String error; private final String retry; private final String unblock;
        private final String unblockError; private final Runnable onRetry; private final Action onUnblock;
        private BlockedPage(Activity activity, AppSheetSurfaceUi.Colors colors, Dialog dialog, LinearLayout content,
                            String loading, String empty, String error, String retry, String unblock,
                            String unblockError, Runnable onRetry, Action onUnblock) {
            this.activity = activity; this.colors = colors; this.dialog = dialog; this.content = content;
            this.loading = loading; this.empty = empty; this.error = error; this.retry = retry; this.unblock = unblock;
            this.unblockError = unblockError; this.onRetry = onRetry; this.onUnblock = onUnblock;
        }
        /**
         * Lets callers skip updating a page whose sheet the user has already closed.
         */
        public boolean isShowing() { return dialog.isShowing(); }
        public void showLoading() { singleState(loading, false, true, "blocked_users_loading"); }
        public void showEmpty() { singleState(empty, false, false, "blocked_users_empty"); }
        public void showError() { singleState(error, true, false, "blocked_users_error"); }
        public void showUnblockError() { singleState(unblockError, true, false, "blocked_users_unblock_error"); }
        /**
         * Builds a single centered card. loadingState shows a spinner. Otherwise a status icon is
         * shown: the help icon in the accent color when errorState is set, or the lock icon in the
         * muted color for the empty state. errorState also adds a retry button that calls onRetry,
         * so a failed load and a failed unblock offer the same retry action.
         */
        private void singleState(String message, boolean errorState, boolean loadingState, String tag) {
            content.removeAllViews();
            LinearLayout card = vertical(activity); card.setTag(tag); card.setGravity(Gravity.CENTER_HORIZONTAL);
            card.setPadding(dp(activity, 16), dp(activity, 20), dp(activity, 16), dp(activity, 20));
            card.setBackground(AppSheetSurfaceUi.round(activity, colors.field, 16, colors.border, 1));
            if (loadingState) {
                ProgressBar progress = new ProgressBar(activity);
                progress.setIndeterminateTintList(ColorStateList.valueOf(colors.accent));
                progress.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(activity, 30), dp(activity, 30));
                params.bottomMargin = dp(activity, 12); card.addView(progress, params);
            } else {
                ImageView status = icon(activity, errorState ? R.drawable.ic_app_help : R.drawable.ic_app_lock, errorState ? colors.accent : colors.muted);
                status.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(activity, 30), dp(activity, 30));
                params.bottomMargin = dp(activity, 10); card.addView(status, params);
            }
            TextView copy = AppSheetSurfaceUi.text(activity, message, 15, colors.muted, false); copy.setGravity(Gravity.CENTER);
            // A polite live region makes screen readers announce the new message when the state
            // changes, without interrupting current speech.
            copy.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            card.addView(copy, new LinearLayout.LayoutParams(-1, -2));
            if (errorState) {
                TextView action = AppSheetSurfaceUi.button(activity, colors, retry, false); action.setTag("blocked_users_retry");
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2); params.topMargin = dp(activity, 14);
                card.addView(action, params); action.setOnClickListener(view -> onRetry.run());
            }
            content.addView(card, new LinearLayout.LayoutParams(-1, -2));
        }
        /**
         * The row order follows rows, and onUnblock gets that same index, so the caller must keep
         * its list unchanged until it calls showItems again. pending holds raw keys, not compacted
         * ones.
         */
        public void showItems(List<String> rows, Set<String> pending) {
            if (rows.isEmpty()) { showEmpty(); return; }
            content.removeAllViews();
            for (int i = 0; i < rows.size(); i++) {
                String raw = rows.get(i);
                LinearLayout row = vertical(activity);
                // Read on each call, so a rebuild after a configuration change picks up the
                // current width and font scale.
                boolean stacked = stackActionRow(activity);
                row.setOrientation(stacked ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
                row.setGravity(stacked ? Gravity.START : Gravity.CENTER_VERTICAL);
                row.setPadding(dp(activity, 12), dp(activity, 8), dp(activity, 8), dp(activity, 8));
                row.setBackground(AppSheetSurfaceUi.round(activity, colors.field, 14, colors.border, 1));
                row.setTag("blocked_users_row_" + i);
                // Only the shortened key is shown and read aloud; the raw value is still used for
                // the pending check.
                String compact = compactBlockedKey(raw);
                TextView text = AppSheetSurfaceUi.text(activity, compact, 15, colors.text, true);
                row.addView(text);
                TextView action = AppSheetSurfaceUi.button(activity, colors, unblock, false);
                // The one-based position in the description tells apart rows whose shortened keys
                // look alike, for example "Unblock 2: abcdefgh…wxyz".
                action.setTag("blocked_users_unblock_" + i); action.setContentDescription(unblock + " " + (i + 1) + ": " + compact);
                // A key that is already being unblocked gets a disabled, dimmed button, which
                // blocks a second request for it.
                if (pending.contains(raw)) { action.setEnabled(false); action.setAlpha(0.55f); }
                row.addView(action);
                // Applied once now and again on each layout change; applyBlockedRowLayout returns
                // early when nothing differs, so the listener does not cause endless relayouts.
                applyBlockedRowLayout(activity, row, text, action);
                row.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                        applyBlockedRowLayout(activity, row, text, action));
                final int selected = i;
                // The button disables itself before reporting, so a double tap sends one request.
                // It comes back only when the caller rebuilds the rows or changes the state.
                action.setOnClickListener(view -> { action.setEnabled(false); action.setAlpha(0.55f); onUnblock.onSelect(selected); });
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
                params.bottomMargin = dp(activity, 8); content.addView(row, params);
            }
        }
    }

    /** Shows an unavailable message with a close button. */
    public static Dialog showUnavailable(Activity activity, AppSheetSurfaceUi.Colors colors,
                                         String title, String message, String close) {
        // An empty subtitle makes basePanel leave out the subtitle line.
        LinearLayout panel = basePanel(activity, colors, title, "", close, R.drawable.ic_app_shield);
        panel.setTag("help_safety_unavailable_sheet");
        BoundedScroll scroll = new BoundedScroll(activity, 0.55f);
        scroll.setTag("help_safety_unavailable_scroll");
        scroll.setFillViewport(false); scroll.setVerticalScrollBarEnabled(false);
        LinearLayout content = vertical(activity); scroll.addView(content, new FrameLayout.LayoutParams(-1, -2));
        LinearLayout.LayoutParams below = new LinearLayout.LayoutParams(-1, -2); below.topMargin = dp(activity, 20); panel.addView(scroll, below);
        LinearLayout card = vertical(activity); card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setPadding(dp(activity, 16), dp(activity, 18), dp(activity, 16), dp(activity, 18));
        card.setBackground(AppSheetSurfaceUi.round(activity, colors.field, 16, colors.border, 1));
        ImageView glyph = icon(activity, R.drawable.ic_app_shield, colors.accent); glyph.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        card.addView(glyph, new LinearLayout.LayoutParams(dp(activity, 32), dp(activity, 32)));
        TextView body = AppSheetSurfaceUi.text(activity, message, 15, colors.muted, false);
        body.setGravity(Gravity.CENTER); body.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        LinearLayout.LayoutParams text = new LinearLayout.LayoutParams(-1, -2); text.topMargin = dp(activity, 12); card.addView(body, text);
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(-1, -2); cardParams.bottomMargin = dp(activity, 16); content.addView(card, cardParams);
        // This close button sits in the scroll content under the message, so on a short screen it
        // may scroll. Both it and the header "×" dismiss the sheet.
        TextView closeButton = AppSheetSurfaceUi.button(activity, colors, close, false); closeButton.setTag("help_safety_unavailable_close");
        content.addView(closeButton, new LinearLayout.LayoutParams(-1, -2));
        Dialog dialog = AppSheetSurfaceUi.show(activity, panel);
        wireClose(panel, dialog); closeButton.setOnClickListener(view -> dialog.dismiss());
        return dialog;
    }

    /** Shows selectable community-rules text with a close button below it. */
    public static Dialog showReviewRules(Activity activity, AppSheetSurfaceUi.Colors colors, String title,
                                         String subtitle, String rules, String close) {
        LinearLayout panel = basePanel(activity, colors, title, subtitle, close, R.drawable.ic_app_shield);
        panel.setTag("community_rules_review_draft_sheet");
        // The rules text may take up to 60% of the display height and shows a scroll bar, because
        // it is usually long enough to scroll.
        BoundedScroll scroll = new BoundedScroll(activity, 0.6f);
        scroll.setTag("community_rules_review_draft_scroll");
        scroll.setVerticalScrollBarEnabled(true);
        TextView body = AppSheetSurfaceUi.text(activity, rules, 15, colors.text, false);
        body.setTag("community_rules_review_draft_body");
        body.setLineSpacing(dp(activity, 5), 1.08f);
        // Selectable text lets the reader copy parts of the rules.
        body.setTextIsSelectable(true);
        body.setPadding(dp(activity, 4), dp(activity, 8), dp(activity, 4), dp(activity, 16));
        scroll.addView(body, new FrameLayout.LayoutParams(-1, -2));
        LinearLayout.LayoutParams below = new LinearLayout.LayoutParams(-1, -2); below.topMargin = dp(activity, 18); panel.addView(scroll, below);
        TextView closeButton = AppSheetSurfaceUi.button(activity, colors, close, false); closeButton.setTag("community_rules_review_draft_close");
        // Added to the panel instead of the scroll, so the close button stays visible however far
        // the text is scrolled.
        panel.addView(closeButton, new LinearLayout.LayoutParams(-1, -2));
        Dialog dialog = AppSheetSurfaceUi.show(activity, panel);
        wireClose(panel, dialog); closeButton.setOnClickListener(view -> dialog.dismiss());
        return dialog;
    }

    /** Stacks the unblock button under the key on narrow screens or at large font scales. */
    private static boolean stackActionRow(Activity activity) {
        // For example, a 320dp-wide screen stacks, a 400dp screen at font scale 1.3 stacks, and a
        // 400dp screen at 1.15 keeps the key and button side by side.
        return activity.getResources().getConfiguration().screenWidthDp < 360
                || activity.getResources().getConfiguration().fontScale >= 1.3f;
    }

    /**
     * Switches a blocked row between side by side (label weighted to fill, button at wrap width)
     * and stacked (both full width, with a 10dp gap above the button). It returns early when
     * orientation, label weight, button width and button gap already match the target, because setLayoutParams
     * causes a relayout that would fire the layout listener again.
     */
    private static void applyBlockedRowLayout(Activity activity, LinearLayout row, TextView label, TextView action) {
        boolean stacked = stackActionRow(activity);
        // The label was added with plain addView, so its layout params come from the LinearLayout
        // row, which makes the cast hold.
        if (row.getOrientation() == (stacked ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL)
                && ((LinearLayout.LayoutParams) label.getLayoutParams()).weight == (stacked ? 0f : 1f)
                && action.getLayoutParams().width == (stacked ? -1 : -2)
                && ((LinearLayout.LayoutParams) action.getLayoutParams()).topMargin == (stacked ? dp(activity, 10) : 0)) return;
        row.setOrientation(stacked ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        row.setGravity(stacked ? Gravity.START : Gravity.CENTER_VERTICAL);
        label.setLayoutParams(stacked ? new LinearLayout.LayoutParams(-1, -2)
                : new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(stacked ? -1 : -2, -2);
        if (stacked) actionParams.topMargin = dp(activity, 10);
        action.setLayoutParams(actionParams);
    }

    /**
     * Header layout: a 30dp icon, a text column that takes the remaining width, then a 48dp close
     * control. Callers add their own content below the header.
     */
    private static LinearLayout basePanel(Activity activity, AppSheetSurfaceUi.Colors colors, String title,
                                          String subtitle, String close, int iconRes) {
        LinearLayout panel = AppSheetSurfaceUi.panel(activity, colors);
        LinearLayout header = vertical(activity);
        header.setOrientation(LinearLayout.HORIZONTAL); header.setGravity(Gravity.CENTER_VERTICAL);
        ImageView leading = icon(activity, iconRes, colors.accent); leading.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        header.addView(leading, new LinearLayout.LayoutParams(dp(activity, 30), dp(activity, 30)));
        LinearLayout text = vertical(activity); LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, -2, 1);
        textParams.leftMargin = dp(activity, 12); header.addView(text, textParams);
        text.addView(AppSheetSurfaceUi.text(activity, title, 20, colors.text, true));
        // A null or empty subtitle leaves the title alone in the text column.
        if (subtitle != null && !subtitle.isEmpty()) {
            TextView sub = AppSheetSurfaceUi.text(activity, subtitle, 13, colors.muted, false);
            LinearLayout.LayoutParams subParams = new LinearLayout.LayoutParams(-1, -2); subParams.topMargin = dp(activity, 4); text.addView(sub, subParams);
        }
        // The glyph is only visual; the close string becomes its content description, and the 48dp
        // size keeps the touch target large.
        TextView closeButton = AppSheetSurfaceUi.text(activity, "×", 26, colors.text, false);
        closeButton.setGravity(Gravity.CENTER); closeButton.setTag("help_safety_close"); closeButton.setContentDescription(close);
        closeButton.setMinWidth(dp(activity, 48)); closeButton.setMinHeight(dp(activity, 48)); closeButton.setClickable(true); closeButton.setFocusable(true);
        header.addView(closeButton, new LinearLayout.LayoutParams(dp(activity, 48), dp(activity, 48)));
        panel.addView(header, new LinearLayout.LayoutParams(-1, -2)); return panel;
    }

    /**
     * findViewWithTag returns the first match, and each panel holds only one view with this tag,
     * the one basePanel created.
     */
    private static void wireClose(LinearLayout panel, Dialog dialog) { panel.findViewWithTag("help_safety_close").setOnClickListener(view -> dialog.dismiss()); }
    private static ImageView icon(Activity activity, int resource, int color) {
        ImageView icon = new ImageView(activity); icon.setImageResource(resource); icon.setImageTintList(ColorStateList.valueOf(color));
        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE); return icon;
    }
    private static LinearLayout vertical(Activity activity) { LinearLayout layout = new LinearLayout(activity); layout.setOrientation(LinearLayout.VERTICAL); return layout; }
    /**
     * Null or empty gives "…", and keys of up to 12 characters are shown whole. Longer keys keep
     * the first 8 and last 4 characters; for example, "abcdefghijklmnop" (16 characters) becomes
     * "abcdefgh…mnop", 13 characters long.
     */
    private static String compactBlockedKey(String raw) {
        return raw == null || raw.isEmpty() ? "…" : raw.length() <= 12 ? raw
                : raw.substring(0, 8) + "…" + raw.substring(raw.length() - 4);
    }
    /**
     * Shares the density conversion used by the surface helpers, so every sheet measures the same
     * way.
     */
    private static int dp(Activity activity, int value) { return AppSheetSurfaceUi.dp(activity, value); }
    /**
     * Caps its height at fraction times the display height, and also at the parent's offered size
     * when the parent gives one. For example, on a 2000px display with fraction 0.55 the cap is
     * 1100px; if the parent offers 900px, the cap is 900px. Measuring with AT_MOST lets short
     * content stay short, while longer content scrolls.
     */
    private static final class BoundedScroll extends ScrollView {
        private final float fraction; BoundedScroll(Activity activity, float fraction) { super(activity); this.fraction = fraction; }
        @Override protected void onMeasure(int width, int height) {
            int max = Math.round(getResources().getDisplayMetrics().heightPixels * fraction);
            if (View.MeasureSpec.getMode(height) != View.MeasureSpec.UNSPECIFIED)
                max = Math.min(max, View.MeasureSpec.getSize(height));
            super.onMeasure(width, View.MeasureSpec.makeMeasureSpec(max, View.MeasureSpec.AT_MOST));
        }
    }
}
