/*
 * Draws a caption over a feed video in one of two forms. Collapsed, it shows an optional meta
 * line, a single-line title and synopsis, and a more label when either would be cut. Expanded, it
 * shows a scrollable, selectable full text with a less control. Height is capped at 30% of the
 * video's on-screen height: a collapsed caption taller than that is hidden, and an expanded one
 * that cannot fit the less control collapses. A binding supplier is checked before each toggle and
 * on each measure. Once it reports stale or throws, or the view detaches, the caption retires:
 * texts are cleared and toggling stops for good.
 */
package com.altedex.app;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

final class AppHomeInlineTextUi extends LinearLayout {
    private final View video;
    private final ScrollView scroll;
    private final LinearLayout collapsed;
    private final LinearLayout row;
    private final TextView meta;
    private final TextView title;
    private final TextView synopsis;
    private final TextView more;
    private final TextView expandedMeta;
    private final TextView fullTitle;
    private final TextView fullSynopsis;
    private final TextView less;
    private final String expandedLabel;
    private final String collapsedLabel;
    /**
     * A false result or an exception retires the caption; null counts as always current.
     */
    private final BooleanSupplier binding;
    private final View.OnLayoutChangeListener videoLayoutWatch;
    /**
     * retired is set only by retire and never cleared. captionSuppressed mirrors the accessibility
     * mode set by suppressCaption. expandedTop and expandedBottom are computed in the expanded
     * branch of onMeasure and read by onLayout.
     */
    private boolean expanded;
    private boolean retired;
    private boolean captionSuppressed;
    private int expandedTop;
    private int expandedBottom;

    AppHomeInlineTextUi(Context context, View video, TextView meta, String title, String synopsis,
                        float titleSize, float synopsisSize, int titleColor, int synopsisColor,
                        String moreLabel, String lessLabel, String expandedDescription,
                        String collapsedDescription, BooleanSupplier binding) {
        super(context);
        this.video = video;
        this.meta = meta;
        expandedLabel = expandedDescription;
        collapsedLabel = collapsedDescription;
        this.binding = binding;
        setTag("feed_inline_text");
        setOrientation(VERTICAL);
        // The given meta view is added to this layout and hidden while expanded; its text is
        // copied into expandedMeta for the scrollable block.
        if (meta != null) addView(meta, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        collapsed = new LinearLayout(context);
        collapsed.setOrientation(VERTICAL);
        addView(collapsed, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // The collapsed title and synopsis are single-line with an end ellipsis; updateOverflow
        // decides whether the more label appears beside the synopsis.
        this.title = copy(context, title, titleSize, titleColor, true);
        this.title.setTag("feed_story_title");
        this.title.setLetterSpacing(-.02f);
        single(this.title);
        LayoutParams titleParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        titleParams.topMargin = dp(1);
        collapsed.addView(this.title, titleParams);

        row = new LinearLayout(context);
        row.setTag("feed_synopsis_row");
        row.setGravity(Gravity.CENTER_VERTICAL);
        this.synopsis = copy(context, synopsis, synopsisSize, synopsisColor, false);
        this.synopsis.setTag("feed_collection_synopsis");
        single(this.synopsis);
        // Zero width with weight 1 gives the synopsis only the row's leftover width, so the more
        // label keeps its full width.
        row.addView(this.synopsis, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        more = copy(context, moreLabel, synopsisSize, synopsisColor, true);
        more.setTag("feed_synopsis_more");
        more.setMaxLines(1);
        more.setVisibility(GONE);
        LayoutParams moreParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        moreParams.setMarginStart(dp(6));
        row.addView(more, moreParams);
        LayoutParams rowParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        rowParams.topMargin = dp(4);
        collapsed.addView(row, rowParams);

        // While a finger is on the expanded text, ancestors are asked not to intercept, so the
        // scroll view gets vertical drags; the request is released on up or cancel. ViewGroup
        // passes such requests up through each ancestor.
        scroll = new ScrollView(context) {
            @Override public boolean dispatchTouchEvent(MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) getParent().requestDisallowInterceptTouchEvent(true);
                boolean handled = super.dispatchTouchEvent(event);
                if (event.getActionMasked() == MotionEvent.ACTION_UP
                        || event.getActionMasked() == MotionEvent.ACTION_CANCEL) getParent().requestDisallowInterceptTouchEvent(false);
                return handled;
            }
        };
        scroll.setTag("feed_inline_scroll");
        scroll.setFillViewport(false);
        scroll.setVisibility(GONE);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(VERTICAL);
        scroll.addView(content, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // The meta string is copied once here; retire clears both copies.
        expandedMeta = meta == null ? null : copy(context, meta.getText().toString(), 1f,
                meta.getCurrentTextColor(), true);
        if (expandedMeta != null) {
            // Meta's own pixel size, typeface and spacing override the sp size set by copy, so
            // both meta lines render alike.
            expandedMeta.setTextSize(TypedValue.COMPLEX_UNIT_PX, meta.getTextSize());
            expandedMeta.setTypeface(meta.getTypeface());
            expandedMeta.setLetterSpacing(meta.getLetterSpacing());
            single(expandedMeta);
            content.addView(expandedMeta, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        fullTitle = copy(context, title, titleSize, titleColor, true);
        fullTitle.setTag("feed_inline_full_title");
        fullTitle.setLetterSpacing(-.02f);
        // Only the expanded copies are selectable; the collapsed views stay plain click targets.
        fullTitle.setTextIsSelectable(true);
        content.addView(fullTitle, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        fullSynopsis = copy(context, synopsis, synopsisSize, synopsisColor, false);
        fullSynopsis.setTag("feed_inline_full_synopsis");
        fullSynopsis.setTextIsSelectable(true);
        LayoutParams bodyParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        bodyParams.topMargin = dp(4);
        content.addView(fullSynopsis, bodyParams);
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        less = copy(context, lessLabel, synopsisSize, synopsisColor, true);
        less.setTag("feed_inline_less");
        less.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        // The 48dp minimum touch height also sets the smallest height cap at which the expanded
        // state survives onMeasure.
        less.setMinHeight(dp(48));
        less.setPadding(dp(8), dp(4), dp(8), dp(4));
        less.setVisibility(GONE);
        addView(less, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // Title, synopsis and the more label open the full text; less closes it.
        this.title.setOnClickListener(view -> expand(true));
        this.synopsis.setOnClickListener(view -> expand(true));
        this.more.setOnClickListener(view -> expand(true));
        less.setOnClickListener(view -> expand(false));
        // Asks this caption's parent chain to stop intercepting while less is pressed, so a parent
        // cannot turn the tap into a drag. Returning false leaves click handling intact.
        less.setOnTouchListener((view, event) -> {
            if (getParent() != null) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
                    getParent().requestDisallowInterceptTouchEvent(true);
                else if (event.getActionMasked() == MotionEvent.ACTION_UP
                        || event.getActionMasked() == MotionEvent.ACTION_CANCEL)
                    getParent().requestDisallowInterceptTouchEvent(false);
            }
            return false;
        });
        // One delegate serves all four controls. It exposes the caption as a checkable toggle,
        // checked when expanded, offers only the action that changes the state, and routes both
        // actions through expand so binding and retirement checks still apply.
        AccessibilityDelegate delegate = new AccessibilityDelegate() {
            @Override public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setCheckable(true);
                info.setChecked(expanded);
                info.addAction(expanded ? AccessibilityNodeInfo.AccessibilityAction.ACTION_COLLAPSE
                        : AccessibilityNodeInfo.AccessibilityAction.ACTION_EXPAND);
            }

            @Override public boolean performAccessibilityAction(View host, int action, Bundle args) {
                if (action == AccessibilityNodeInfo.ACTION_EXPAND) {
                    expand(true);
                    return true;
                }
                if (action == AccessibilityNodeInfo.ACTION_COLLAPSE) {
                    expand(false);
                    return true;
                }
                return super.performAccessibilityAction(host, action, args);
            }
        };
        for (View view : new View[]{this.title, this.synopsis, this.more, less}) {
            view.setFocusable(true);
            view.setAccessibilityDelegate(delegate);
        }
        // Sets the initial collapsed state description.
        state();
        // The height cap comes from the video's size, so a change in the video's width or height
        // re-measures the caption; moves that keep the size are ignored.
        videoLayoutWatch = (view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (!retired && (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop)) {
                requestLayout();
            }
        };
        if (video != null) video.addOnLayoutChangeListener(videoLayoutWatch);
        // The width is known after each collapsed layout, so the more label's visibility is
        // recomputed there.
        addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (!expanded && !retired) updateOverflow();
        });
    }

    boolean expanded() { return expanded; }

    /**
     * A throwing supplier is treated like a stale binding.
     */
    private boolean bindingCurrent() {
        try {
            return binding == null || binding.getAsBoolean();
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    void expand(boolean value) {
        // A stale binding retires the caption whatever value was asked for. A retired or already
        // matching state makes the call a no-op.
        if (!bindingCurrent()) {
            retire();
            requestLayout();
            return;
        }
        if (retired || expanded == value) return;
        expanded = value;
        // The collapsed block and the scrollable full text switch as a unit;
        // reopened text always starts at the top.
        scroll.scrollTo(0, 0);
        if (meta != null) meta.setVisibility(value ? GONE : VISIBLE);
        collapsed.setVisibility(value ? GONE : VISIBLE);
        scroll.setVisibility(value ? VISIBLE : GONE);
        less.setVisibility(value ? VISIBLE : GONE);
        state();
        requestLayout();
    }

    /**
     * State descriptions need API 30; below that, only the delegate's checked flag reports the
     * state.
     */
    private void state() {
        if (Build.VERSION.SDK_INT >= 30) {
            for (View view : new View[]{title, synopsis, more, less}) {
                view.setStateDescription(expanded ? expandedLabel : collapsedLabel);
            }
        }
    }

    private void updateOverflow() {
        // Width inside padding; before the first layout it is 0 and nothing changes.
        int available = getWidth() - getPaddingLeft() - getPaddingRight();
        if (available <= 0) return;
        // Text overflows if it holds a line break or its unwrapped width exceeds that width, e.g.
        // a 650px title in 600px shows more.
        boolean textOverflow = overflow(title, available) || overflow(synopsis, available);
        int targetMore = textOverflow ? VISIBLE : GONE;
        if (more.getVisibility() != targetMore) more.setVisibility(targetMore);
        // The row stays visible with an empty synopsis when the more label must be shown.
        row.setVisibility(synopsis.length() > 0 || textOverflow ? VISIBLE : GONE);
    }

    private boolean overflow(TextView textView, int available) {
        return TextUtils.indexOf(textView.getText(), '\n') >= 0
                || TextUtils.indexOf(textView.getText(), '\r') >= 0
                || android.text.Layout.getDesiredWidth(textView.getText(), textView.getPaint()) > available;
    }

    int videoVisibleHeight() {
        if (video == null) return 0;
        // Prefers the laid-out height and falls back to the measured one before layout.
        int height = video.getHeight() > 0 ? video.getHeight() : video.getMeasuredHeight();
        Rect visible = new Rect();
        // When attached, a hidden or fully off-screen video gives 0, and a partly visible one is
        // clipped to its visible rect. A 1000px video with 700px on screen gives 700. While
        // detached, the full height is used.
        if (video.isAttachedToWindow()
                && (!video.isShown() || !video.getGlobalVisibleRect(visible))) {
            height = 0;
        } else if (video.isAttachedToWindow()) {
            height = Math.min(height, visible.height());
        }
        return Math.max(0, height);
    }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        // Re-checking the binding here retires a stale caption before any size is computed.
        if (!retired && !bindingCurrent()) retire();
        // E.g. 700px of visible video allows 210px, further limited by the parent's height when it
        // sets one.
        int allowedHeight = (int) (videoVisibleHeight() * 0.30f);
        if (MeasureSpec.getMode(heightSpec) != MeasureSpec.UNSPECIFIED) {
            allowedHeight = Math.min(allowedHeight, MeasureSpec.getSize(heightSpec));
        }
        if (!expanded) {
            measureCollapsed(widthSpec, heightSpec, allowedHeight);
            return;
        }
        int availableWidth = MeasureSpec.getSize(widthSpec);
        int innerWidth = Math.max(0, availableWidth - getPaddingLeft() - getPaddingRight());
        int atMost = MeasureSpec.makeMeasureSpec(innerWidth, MeasureSpec.EXACTLY);
        // less is measured first at the exact inner width; its height plus 1dp is the smallest cap
        // the expanded state accepts.
        less.measure(atMost, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int minimum = less.getMeasuredHeight() + dp(1);
        if (allowedHeight < minimum) {
            // If the less control cannot fit, collapse; the collapsed caption
            // is then hidden unless it fits the same height cap.
            expand(false);
            measureCollapsed(widthSpec, heightSpec, allowedHeight);
            return;
        }
        // Expanded text fits under the cap, so it is never hidden.
        suppressCaption(false);
        // Padding shrinks to fit: top gets at most half the space left after less, and bottom at
        // most the rest. With a 300 cap, less 144 and padding 30/30: body 156, top 30, bottom 30,
        // scroll at most 96.
        int bodyHeight = Math.max(0, allowedHeight - less.getMeasuredHeight());
        expandedTop = Math.min(getPaddingTop(), bodyHeight / 2);
        expandedBottom = Math.min(getPaddingBottom(),
                Math.max(0, bodyHeight - expandedTop));
        int scrollHeight = Math.max(0, allowedHeight - expandedTop - expandedBottom
                - less.getMeasuredHeight());
        // The scroll view gets at most the remaining height, and longer text scrolls inside it.
        scroll.measure(atMost, MeasureSpec.makeMeasureSpec(scrollHeight, MeasureSpec.AT_MOST));
        int resolvedWidth = resolveSize(availableWidth, widthSpec);
        int height = expandedTop + expandedBottom + scroll.getMeasuredHeight()
                + less.getMeasuredHeight();
        // Final height never exceeds the cap; resolveSize fits the width to the spec.
        setMeasuredDimension(resolvedWidth, Math.min(allowedHeight, height));
    }

    private void suppressCaption(boolean suppress) {
        // The accessibility mode is only touched on a real change.
        if (captionSuppressed == suppress) return;
        captionSuppressed = suppress;
        // Hiding descendants keeps a suppressed caption out of the accessibility tree as well as
        // off screen.
        int mode = suppress ? IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
                : IMPORTANT_FOR_ACCESSIBILITY_AUTO;
        setImportantForAccessibility(mode);
    }

    private void measureCollapsed(int widthSpec, int heightSpec, int allowedHeight) {
        // Normal vertical measuring of the visible children; e.g. a 120px caption under a 90px cap
        // is then reported as 0 tall.
        super.onMeasure(widthSpec, heightSpec);
        // A caption taller than the allowed height is hidden rather than shortened.
        boolean suppressed = getMeasuredHeight() > allowedHeight;
        suppressCaption(suppressed);
        if (suppressed) setMeasuredDimension(getMeasuredWidth(), 0);
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // A suppressed caption lays every child out as an empty rect, so nothing draws.
        if (captionSuppressed) {
            for (int index = 0; index < getChildCount(); index++) {
                getChildAt(index).layout(0, 0, 0, 0);
            }
            return;
        }
        if (!expanded) {
            super.onLayout(changed, left, top, right, bottom);
            return;
        }
        // Expanded layout is manual because meta and the collapsed block are gone: the scroll view
        // starts at the reduced top padding from onMeasure, and less sits right below it.
        int y = expandedTop;
        scroll.layout(getPaddingLeft(), y, getWidth() - getPaddingRight(),
                y + scroll.getMeasuredHeight());
        y += scroll.getMeasuredHeight();
        less.layout(getPaddingLeft(), y, getWidth() - getPaddingRight(),
                y + less.getMeasuredHeight());
    }

    private void retire() {
        // Retirement is permanent: afterwards expand returns early, the overflow listener skips,
        // and the video watcher stops requesting layouts. Texts are cleared and the collapsed
        // visibilities are restored.
        retired = true;
        expanded = false;
        scroll.scrollTo(0, 0);
        for (TextView view : new TextView[]{title, synopsis, fullTitle, fullSynopsis}) {
            view.setText("");
        }
        if (meta != null) meta.setText("");
        if (expandedMeta != null) expandedMeta.setText("");
        collapsed.setVisibility(VISIBLE);
        scroll.setVisibility(GONE);
        less.setVisibility(GONE);
        more.setVisibility(GONE);
        state();
    }

    @Override protected void onDetachedFromWindow() {
        // A detached caption retires, so it stays empty if attached again. Removing the listener
        // means the video no longer keeps a reference to this view.
        retire();
        if (video != null) video.removeOnLayoutChangeListener(videoLayoutWatch);
        super.onDetachedFromWindow();
    }

    /**
     * setTextSize(float) takes sp. Saving is turned off, so restored instance state never brings
     * back old text.
     */
    private static TextView copy(Context context, String text, float size, int color,
                                 boolean bold) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setTypeface(Typeface.DEFAULT, bold ? Typeface.BOLD : Typeface.NORMAL);
        view.setIncludeFontPadding(false);
        view.setMinWidth(0);
        view.setHorizontallyScrolling(false);
        view.setSaveEnabled(false);
        view.setFreezesText(false);
        return view;
    }

    private static void single(TextView view) {
        view.setMaxLines(1);
        view.setEllipsize(TextUtils.TruncateAt.END);
    }

    /**
     * Rounds dp to pixels, e.g. 6dp at density 2.75 is 16.5, rounded to 17px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
