/*
 * Shows a full title or account value in a dialog sheet whose text can be selected, with an
 * optional second line, scrolling when the text is long. show builds a Panel holding a headline, a
 * ScrollView with the text, and a close button, then hands it to AppSheetSurfaceUi.show and wraps
 * the Dialog in a Page. Panel's own measure and layout start only once its header, scroll and
 * close fields are set, and cap the sheet at a fraction of the visible window height. Page keeps
 * the views holding the shown text so every dismissal path blanks them.
 */
package com.altedex.app;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

final class AppCompactTextSheetUi {
    private AppCompactTextSheetUi() {}

    /**
     * The account flag picks the 60% height, smaller sizes and a non-bold primary line; the 85%
     * story layout gets sizes 18 and 15 with a bold title. The second line is added only when
     * noise is non-null and non-empty. Closing by button or any other route runs the dismiss
     * listener, which clears the text and then calls onDismiss.
     */
    static Page show(Activity activity, AppSheetSurfaceUi.Colors colors, String title,
            String fullText, String noise, boolean account, String closeLabel, Runnable onDismiss) {
        float heightRatio = account ? 0.60f : 0.85f;
        Panel sheet = new Panel(activity, heightRatio);
        sheet.setTag(account ? "compact_account_sheet" : "compact_story_sheet");
        sheet.setOrientation(LinearLayout.VERTICAL);
        sheet.setPadding(dp(activity, 16), dp(activity, 16), dp(activity, 16), dp(activity, 16));
        sheet.setBackground(AppSheetSurfaceUi.round(activity, colors.surface, 22, colors.border, 1));
        TextView headline = AppSheetSurfaceUi.text(activity, title, 18, colors.text, true);
        sheet.addView(headline, new LinearLayout.LayoutParams(-1, -2));

        ScrollView scroll = new ScrollView(activity);
        scroll.setTag("compact_text_scroll");
        scroll.setFillViewport(false);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(0, dp(activity, 12), 0, dp(activity, 12));
        scroll.addView(content, new FrameLayout.LayoutParams(-1, -2));

        // Holds exactly the views Page.clear blanks: always the primary text, and the second line
        // only when it was added.
        ArrayList<TextView> sensitive = new ArrayList<>();
        TextView primary = copy(activity, colors, fullText, account ? 14 : 18,
                !account);
        primary.setTag(account ? "compact_account_full_value" : "compact_story_full_title");
        content.addView(primary, new LinearLayout.LayoutParams(-1, -2));
        sensitive.add(primary);
        if (noise != null && !noise.isEmpty()) {
            TextView secondary = copy(activity, colors, noise, account ? 12 : 15, false);
            secondary.setTag(account ? "compact_account_type" : "compact_story_full_description");
            LinearLayout.LayoutParams noiseParams = new LinearLayout.LayoutParams(-1, -2);
            noiseParams.topMargin = dp(activity, 10);
            content.addView(secondary, noiseParams);
            sensitive.add(secondary);
        }
        // Panel.onMeasure gives the scroll area a height of its own, so these wrap-content params
        // take effect only before the Panel fields are set.
        sheet.addView(scroll, new LinearLayout.LayoutParams(-1, -2));

        TextView close = AppSheetSurfaceUi.button(activity, colors,
                closeLabel, false);
        close.setTag("compact_text_close");
        sheet.addView(close, new LinearLayout.LayoutParams(-1, -2));
        // All three fields are set before the dialog is shown, because onMeasure and onLayout
        // switch to the custom path as soon as header is non-null and then use scroll and close
        // without null checks.
        sheet.header = headline;
        sheet.scroll = scroll;
        sheet.close = close;
        Dialog dialog = AppSheetSurfaceUi.show(activity, sheet);
        Page page = new Page(dialog, sensitive);
        // The button clears the text before dismissing, and the dismiss listener then clears it
        // again. Other dismissal paths get the clearing only from that listener.
        close.setOnClickListener(v -> page.dismiss());
        // Wipe the shown text and release the click listener however the sheet is closed.
        dialog.setOnDismissListener(d -> {
            page.clear();
            close.setOnClickListener(null);
            if (onDismiss != null) {
                onDismiss.run();
            }
        });
        return page;
    }

    /**
     * Shows the full value with no line limit or ellipsis, wrapping instead of scrolling sideways.
     * Save and freeze are turned off so the view does not keep this text in its saved state.
     */
    private static TextView copy(Activity activity, AppSheetSurfaceUi.Colors colors,
            String value, int size, boolean bold) {
        TextView text = AppSheetSurfaceUi.text(activity, value, size, colors.text,
                bold);
        text.setMaxLines(Integer.MAX_VALUE);
        text.setEllipsize(null);
        text.setHorizontallyScrolling(false);
        text.setTextIsSelectable(true);
        text.setSaveEnabled(false);
        text.setFreezesText(false);
        text.setLineSpacing(dp(activity, 3), 1.0f);
        return text;
    }

    private static int dp(Activity activity, int value) {
        return AppSheetSurfaceUi.dp(activity, value);
    }

    static final class Page {
        final Dialog dialog;
        final ArrayList<TextView> sensitive;

        Page(Dialog dialog, ArrayList<TextView> sensitive) {
            this.dialog = dialog;
            this.sensitive = sensitive;
        }

        void clear() {
            for (TextView view : sensitive) {
                // Focus is cleared before the text is emptied so the text loses focus before it
                // goes.
                view.clearFocus();
                view.setText("");
            }
        }

        void dismiss() {
            // Clearing comes before dismiss so the text is already gone when the dialog closes.
            clear();
            dialog.dismiss();
        }
    }

    /**
     * Stacks header, scroll and close vertically with its own sizing. The activity is kept for
     * reading the window's visible frame.
     */
    private static final class Panel extends LinearLayout {
        final Activity activity;
        final float heightRatio;
        View header;
        View scroll;
        View close;

        Panel(Activity activity, float heightRatio) {
            super(activity);
            this.activity = activity;
            this.heightRatio = heightRatio;
        }

        // Caps the sheet at a fraction of the visible window height; the scroll area
        // gets whatever is left between the header and the close button.
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            if (header == null) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            int width = resolveSize(getResources().getDisplayMetrics().widthPixels,
                    widthMeasureSpec);
            // The height limit is the smaller of display height and visible frame, so the keyboard
            // or system bars shrink the sheet. A zero-height frame falls back to the display
            // height.
            int screenHeight = getResources().getDisplayMetrics().heightPixels;
            Rect visible = new Rect();
            activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(visible);
            if (visible.height() > 0) {
                screenHeight = Math.min(screenHeight, visible.height());
            }
            // With a visible height of 2000 px and ratio 0.85 the target is 1700; a parent limit
            // of 1500 lowers it to 1500.
            int height = Math.round(screenHeight * heightRatio);
            if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
                height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
            }
            int childWidth = MeasureSpec.makeMeasureSpec(
                    Math.max(0, width - getPaddingLeft() - getPaddingRight()),
                    MeasureSpec.EXACTLY);
            int undefined = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            header.measure(childWidth, undefined);
            close.measure(childWidth, undefined);
            // The scroll area gets the rest: height 1700, padding 48+48, header 60, close 144
            // leaves 1400. The floor of zero keeps the spec from going negative.
            int scrollHeight = Math.max(0, height - getPaddingTop() - getPaddingBottom()
                    - header.getMeasuredHeight() - close.getMeasuredHeight());
            scroll.measure(childWidth, MeasureSpec.makeMeasureSpec(scrollHeight,
                    MeasureSpec.AT_MOST));
            // The sheet shrinks to fit short text: 300 px of text gives 48+48+60+300+144 = 600,
            // far under 1700.
            int required = getPaddingTop() + getPaddingBottom()
                    + header.getMeasuredHeight() + scroll.getMeasuredHeight()
                    + close.getMeasuredHeight();
            setMeasuredDimension(width, Math.min(height, required));
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            if (header == null) {
                super.onLayout(changed, left, top, right, bottom);
                return;
            }
            // Children sit top to bottom at their measured heights; the close button ends where
            // the content ends, not at the bottom edge.
            int y = getPaddingTop();
            for (View child : new View[]{header, scroll, close}) {
                child.layout(getPaddingLeft(), y, getWidth() - getPaddingRight(),
                        y + child.getMeasuredHeight());
                y += child.getMeasuredHeight();
            }
        }
    }
}
