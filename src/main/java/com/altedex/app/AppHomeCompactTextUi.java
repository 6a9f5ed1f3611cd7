/*
 * Helpers for one-line feed text. synopsis builds a row with a truncated synopsis and a bold
 * "more" label, which a layout listener shows only when the text cannot fit on one line. The text,
 * the label and the row all share one click action. capCollectionStatus clamps a status view on
 * each header layout pass. Both listeners change a view only when the computed value differs,
 * which keeps them from setting off endless relayouts.
 */
package com.altedex.app;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/** One-line feed text helpers. */
final class AppHomeCompactTextUi {
    private AppHomeCompactTextUi() {}

    static LinearLayout synopsis(Context context, String text, String more, float textSizeSp,
                                 int textColor, View.OnClickListener action) {
        LinearLayout row = new LinearLayout(context);
        row.setTag("feed_synopsis_row");
        row.setGravity(Gravity.CENTER_VERTICAL);

        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTag("feed_collection_synopsis");
        textView.setTextSize(textSizeSp);
        textView.setTextColor(textColor);
        textView.setIncludeFontPadding(false);
        // A zero minimum width lets the weighted text shrink fully, so the end ellipsis appears
        // instead of pushing "more" out of the row.
        textView.setMinWidth(0);
        textView.setMaxLines(1);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        // Turning off horizontal scrolling lets the one-line limit and end ellipsis apply.
        textView.setHorizontallyScrolling(false);
        row.addView(textView, new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        TextView moreView = new TextView(context);
        moreView.setText(more);
        moreView.setTag("feed_synopsis_more");
        moreView.setTextSize(textSizeSp);
        moreView.setTextColor(textColor);
        moreView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        moreView.setIncludeFontPadding(false);
        moreView.setMaxLines(1);
        // Hidden until the layout listener finds the synopsis does not fit on one line.
        moreView.setVisibility(View.GONE);
        // A start margin keeps the gap on the correct side in RTL layouts.
        LinearLayout.LayoutParams moreParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        moreParams.setMarginStart(dp(context, 6));
        row.addView(moreView, moreParams);

        // Shows "more" when the synopsis has line breaks or is wider than the row's content width.
        row.addOnLayoutChangeListener((view, left, top, right, bottom,
                                       oldLeft, oldTop, oldRight, oldBottom) -> {
            // Compares the synopsis's full width with the whole row's content width, not with the
            // narrower slot left beside "more". For example, with 300px available, text measuring
            // 280px keeps "more" hidden and 320px shows it.
            int available = row.getWidth() - row.getPaddingLeft() - row.getPaddingRight();
            // Before the first layout the width is zero, so the check is skipped.
            if (available <= 0) return;
            CharSequence displayed = textView.getText();
            boolean visible = TextUtils.indexOf(displayed, '\n') >= 0
                    || TextUtils.indexOf(displayed, '\r') >= 0
                    || Layout.getDesiredWidth(displayed, textView.getPaint()) > available;
            int expected = visible ? View.VISIBLE : View.GONE;
            // Setting visibility triggers another layout pass, so it changes only when needed, to
            // avoid a loop.
            if (moreView.getVisibility() != expected) moreView.setVisibility(expected);
        });
        textView.setOnClickListener(action);
        moreView.setOnClickListener(action);
        // Tapping anywhere in the row has the same effect as tapping "more", even while "more" is
        // hidden.
        row.setOnClickListener(action);
        return row;
    }

    /** Limits the status to one line and 30% of the header's content width. */
    static void capCollectionStatus(LinearLayout header, TextView status) {
        status.setMinWidth(0);
        status.setMaxLines(1);
        status.setEllipsize(TextUtils.TruncateAt.END);
        header.addOnLayoutChangeListener((view, left, top, right, bottom,
                                          oldLeft, oldTop, oldRight, oldBottom) -> {
            int available = header.getWidth() - header.getPaddingLeft() - header.getPaddingRight();
            if (available <= 0) return;
            // For example, a header with 400px of content width limits the status to 120px; the
            // truncating cast rounds 33.3% widths down.
            int maxWidth = Math.max(0, (int) (available * 0.30f));
            // Only sets the width when it changes, because setMaxWidth requests a layout that
            // would fire this listener again.
            if (status.getMaxWidth() != maxWidth) status.setMaxWidth(maxWidth);
        });
    }

    private static int dp(Context context, int value) {
        // Rounds to the nearest pixel; for example, 6dp at density 2.75 is 16.5, which rounds to
        // 17px.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
