/*
 * A vertical sheet with a header, a scroll area taking the remaining height, and a footer. bind
 * must run once before measurement, and onMeasure may then move the footer between the bottom of
 * the sheet and the end of the scroll content depending on the available height. scrollingFooter
 * records the current placement and starts false, matching bind's pinned footer.
 */
package com.altedex.app;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/** Moves the footer into the scrolling content when the available height is short. */
final class AppPaywallSheetLayout extends LinearLayout {
    private ScrollView scroll;
    private LinearLayout content;
    private View footer;
    private boolean scrollingFooter;

    AppPaywallSheetLayout(Context context) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);
        setTag("paywall_visual_sheet");
    }

    /**
     * addView requires each view to be detached from any parent; a zero height with weight 1 lets
     * the scroll area absorb the leftover space.
     */
    void bind(View header, ScrollView scroll, LinearLayout content, View footer) {
        this.scroll = scroll;
        this.content = content;
        this.footer = footer;
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        addView(footer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example: at density 2, the threshold is 960 px; UNSPECIFIED height never scrolls the
        // footer.
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Below 480dp of constrained height the footer scrolls with the content.
        boolean scrolling = MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED
                && height < Math.round(getResources().getDisplayMetrics().density * 480f);
        // Moves the footer only when placement changes; appended last to content, it follows all
        // other scrolling content.
        if (footer != null && scrollingFooter != scrolling) {
            ((ViewGroup) footer.getParent()).removeView(footer);
            if (scrolling) {
                content.addView(footer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            } else {
                addView(footer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            scrollingFooter = scrolling;
        }
        // Runs after any move so this pass measures the updated hierarchy.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    boolean hasScrollingFooter() {
        return scrollingFooter;
    }
}
