/*
 * Builds a horizontally scrolling strip of one to four tappable text tabs, styles the chosen one,
 * and keeps the selection and the scroll position in step on taps. The public create overloads
 * pack their labels into an array for the private builder. That builder makes each tab with
 * makeTab, applies setSelection, and wires click listeners that restyle the tabs, bring the tapped
 * tab into view through scrollToTab, and then report the index. The selection is held only in the
 * views' styling, and the Tab array captured by the listeners is the only shared state.
 */
package com.altedex.app;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.RippleDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Objects;

/**
 * Horizontal row of selectable text tabs, each with an underline for the selected one.
 */
public final class AppLibraryTabsUi {
  /**
   * Tags for each tab's TextView, matched by position; the array's length also caps how many
   * labels create accepts.
   */
  private static final String[] TEXT_TAGS = new String[] {
      "library_section_continue",
      "library_section_saved",
      "library_section_downloads",
      "library_section_history"
  };

  /**
   * Receives the zero-based index of a tab the user taps; it is not called for the initial
   * selection.
   */
  public interface OnSelect {
    void onSelect(int index);
  }

  /**
   * Colors applied by setSelection; underline also tints the press ripple at reduced alpha.
   */
  public static final class Palette {
    public final int selectedText;
    public final int idleText;
    public final int underline;

    public Palette(int selectedText, int idleText, int underline) {
      this.selectedText = selectedText;
      this.idleText = idleText;
      this.underline = underline;
    }
  }

  private AppLibraryTabsUi() {
  }

  public static HorizontalScrollView create(Context context, Palette palette,
      CharSequence label0, CharSequence label1, CharSequence label2,
      int selectedIndex, OnSelect onSelect) {
    return create(context, palette, new CharSequence[] { label0, label1, label2 }, selectedIndex, onSelect);
  }

  public static HorizontalScrollView create(Context context, Palette palette,
      CharSequence label0, CharSequence label1, CharSequence label2, CharSequence label3,
      int selectedIndex, OnSelect onSelect) {
    return create(context, palette, new CharSequence[] { label0, label1, label2, label3 },
        selectedIndex, onSelect);
  }

  private static HorizontalScrollView create(Context context, Palette palette, CharSequence[] labels,
      int selectedIndex, OnSelect onSelect) {
    Objects.requireNonNull(context, "context");
    Objects.requireNonNull(palette, "palette");
    Objects.requireNonNull(onSelect, "onSelect");
    // Requires one to TEXT_TAGS.length labels, so every tab has a tag at the same index.
    if (labels == null || labels.length < 1 || labels.length > TEXT_TAGS.length) {
      throw new IllegalArgumentException("labels");
    }
    for (int index = 0; index < labels.length; index++) {
      Objects.requireNonNull(labels[index], "label" + index);
    }
    // An out-of-range selection is clamped rather than rejected: with three labels, 7 becomes 2
    // and -1 becomes 0.
    final int initialIndex = Math.max(0, Math.min(labels.length - 1, selectedIndex));

    HorizontalScrollView scroll = new HorizontalScrollView(context);
    scroll.setTag("library_section_shortcuts_scroller");
    scroll.setHorizontalScrollBarEnabled(false);
    scroll.setFillViewport(false);
    scroll.setClipToPadding(false);
    scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
    // The scroller is skipped by accessibility services; each tab root carries its own label
    // instead.
    scroll.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

    LinearLayout row = new LinearLayout(context);
    row.setTag("library_section_shortcuts");
    row.setOrientation(LinearLayout.HORIZONTAL);
    // Captured by every click listener, so all tabs restyle from the same array.
    final Tab[] tabRefs = new Tab[labels.length];
    for (int index = 0; index < labels.length; index++) {
      Tab tab = makeTab(context, palette, labels[index], TEXT_TAGS[index]);
      tabRefs[index] = tab;
      row.addView(tab.root, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
          dp(context, 48)));
    }
    scroll.addView(row, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));
    // Initial styling is applied without invoking onSelect.
    setSelection(tabRefs, palette, initialIndex);
    for (int index = 0; index < tabRefs.length; index++) {
      final int itemIndex = index;
      // Restyle first, then scroll, and only then notify the caller, so the callback sees the
      // strip already updated.
      tabRefs[index].root.setOnClickListener(button -> {
        setSelection(tabRefs, palette, itemIndex);
        scrollToTab(scroll, tabRefs[itemIndex].root);
        onSelect.onSelect(itemIndex);
      });
    }
    // Deferred until after layout, because scrollToTab does nothing while the scroller's width is
    // still zero.
    scroll.post(() -> scrollToTab(scroll, tabRefs[initialIndex].root));
    return scroll;
  }

  private static Tab makeTab(Context context, Palette palette, CharSequence label, String textTag) {
    LinearLayout root = new LinearLayout(context);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setGravity(Gravity.CENTER_HORIZONTAL);
    root.setMinimumWidth(dp(context, 72));
    root.setMinimumHeight(dp(context, 48));
    root.setPadding(dp(context, 12), 0, dp(context, 12), 0);
    root.setClickable(true);
    root.setFocusable(true);
    root.setContentDescription(label);
    // Keeps the underline's RGB but forces alpha to 0x1C, giving a faint press ripple over a
    // transparent base.
    root.setBackground(new RippleDrawable(
        ColorStateList.valueOf((palette.underline & 0x00FFFFFF) | 0x1C000000),
        new ColorDrawable(Color.TRANSPARENT), null));

    TextView text = new TextView(context);
    text.setTag(textTag);
    text.setText(label);
    text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
    text.setSingleLine(true);
    // No ellipsis: labels keep their full width, and the row's wrap_content width lets the
    // scroller scroll to long tabs.
    text.setEllipsize(null);
    text.setGravity(Gravity.CENTER);
    text.setIncludeFontPadding(false);
    text.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    // Zero height with weight 1 lets the text take all height left above the 2dp underline,
    // centered within it.
    root.addView(text, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0, 1f));

    View underline = new View(context);
    root.addView(underline, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        dp(context, 2)));
    return new Tab(root, text, underline);
  }

  /**
   * Restyles every tab so that only the one at selectedIndex is bold, colored and underlined; an
   * index outside the array leaves all tabs idle.
   */
  private static void setSelection(Tab[] tabs, Palette palette, int selectedIndex) {
    for (int index = 0; index < tabs.length; index++) {
      boolean selected = index == selectedIndex;
      tabs[index].root.setSelected(selected);
      tabs[index].text.setSelected(selected);
      tabs[index].text.setTextColor(selected ? palette.selectedText : palette.idleText);
      tabs[index].text.setTypeface(Typeface.DEFAULT, selected ? Typeface.BOLD : Typeface.NORMAL);
      tabs[index].underline.setBackgroundColor(selected ? palette.underline : Color.TRANSPARENT);
    }
  }

  /**
   * Scrolls as little as possible to show the whole tab. Example: width 300, scrollX 0, tab
   * spanning 240 to 360 scrolls to 60; a tab already fully visible causes no scroll.
   */
  private static void scrollToTab(HorizontalScrollView scroll, View tab) {
    if (scroll.getWidth() <= 0) {
      return;
    }
    int tabLeft = tab.getLeft();
    int tabRight = tab.getRight();
    int viewLeft = scroll.getScrollX();
    int viewRight = viewLeft + scroll.getWidth();
    if (tabLeft < viewLeft) {
      scroll.smoothScrollTo(tabLeft, 0);
    } else if (tabRight > viewRight) {
      scroll.smoothScrollTo(tabRight - scroll.getWidth(), 0);
    }
  }

  /**
   * Converts dp to pixels, rounding to the nearest pixel; at density 2.75, 48dp becomes 132.
   */
  private static int dp(Context context, float value) {
    return Math.round(value * context.getResources().getDisplayMetrics().density);
  }

  /**
   * Holds the views that setSelection restyles for one tab.
   */
  private static final class Tab {
    final LinearLayout root;
    final TextView text;
    final View underline;

    Tab(LinearLayout root, TextView text, View underline) {
      this.root = root;
      this.text = text;
      this.underline = underline;
    }
  }
}
