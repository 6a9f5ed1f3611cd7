/*
 * Builds parts for sheets using AppSheetSurfaceUi: a progress dialog with a title, spinner and
 * message that cannot be dismissed by the user, a themed text input, and a start-aligned selector
 * button. Colors come from the shared AppSheetSurfaceUi.Colors, and sizes are given in dp units
 * converted by AppSheetSurfaceUi.dp.
 */
package com.altedex.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public final class AppRemainingSheetUi {

    private AppRemainingSheetUi() {}

    public static Dialog progress(Activity activity, AppSheetSurfaceUi.Colors colors, String title, String message) {
        LinearLayout layout = AppSheetSurfaceUi.panel(activity, colors);
        // The tag lets this layout be found with findViewWithTag.
        layout.setTag("remaining_export_progress_sheet");
        layout.addView(AppSheetSurfaceUi.text(activity, title, 21, colors.text, true),
                new LinearLayout.LayoutParams(-1, -2));
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        ProgressBar progress = new ProgressBar(activity);
        progress.setIndeterminateTintList(ColorStateList.valueOf(colors.accent));
        row.addView(progress, new LinearLayout.LayoutParams(dp(activity, 32), dp(activity, 32)));
        TextView text = AppSheetSurfaceUi.text(activity, message, 15, colors.muted, false);
        // A polite live region makes screen readers announce message changes without cutting off
        // current speech.
        text.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        // Zero width with weight 1 gives the message all the width left beside the fixed 32 dp
        // spinner.
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, -2, 1);
        textParams.leftMargin = dp(activity, 14);
        row.addView(text, textParams);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
        rowParams.topMargin = dp(activity, 20);
        rowParams.bottomMargin = dp(activity, 9);
        layout.addView(row, rowParams);
        Dialog dialog = AppSheetSurfaceUi.show(activity, layout);
        // Back presses and outside touches cannot close it, so the caller must dismiss the
        // returned dialog.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    public static EditText input(Activity activity, AppSheetSurfaceUi.Colors colors, String label, int inputType, boolean multiline) {
        EditText input = new EditText(activity);
        input.setTextSize(15);
        input.setTextColor(colors.text);
        input.setHintTextColor(colors.muted);
        input.setHint(label);
        // The label serves as both hint and content description, so the field keeps an accessible
        // name after typing hides the hint.
        input.setContentDescription(label);
        input.setInputType(inputType);
        input.setPadding(dp(activity, 14), dp(activity, 12), dp(activity, 14), dp(activity, 12));
        input.setMinHeight(dp(activity, 52));
        input.setBackground(AppSheetSurfaceUi.round(activity, colors.field, 12, colors.border, 1));
        if (multiline) {
            // A multiline field shows at least 4 lines and grows to at most 8 before scrolling.
            input.setMinLines(4);
            input.setMaxLines(8);
        }
        return input;
    }

    public static TextView selector(Activity activity, AppSheetSurfaceUi.Colors colors, String text) {
        TextView selector = AppSheetSurfaceUi.button(activity, colors, text, false);
        // Overrides the button's gravity so the text sits at the start and is centered vertically.
        selector.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        // The tag lets this selector be found with findViewWithTag.
        selector.setTag("remaining_withdrawal_rule_selector");
        return selector;
    }

    private static int dp(Activity activity, int value) {
        return AppSheetSurfaceUi.dp(activity, value);
    }
}
