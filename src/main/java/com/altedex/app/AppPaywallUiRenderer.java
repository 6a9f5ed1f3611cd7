/*
 * Builds paywall views in code: it swaps known English catalog strings for localized resources,
 * renders up to two benefit rows for the selected product, and assembles a plan card around a
 * selection view that the caller supplies and keeps. Every color is written in the dark palette
 * and passed through palette, which checks the current theme each time and returns the light
 * counterpart when needed, so the same builders serve both themes. Sizes are given in dp and
 * converted with the display density. Views are tagged with fixed strings so callers can find them
 * again.
 */
package com.altedex.app;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * Holds only static helpers; the private constructor prevents instances.
 */
final class AppPaywallUiRenderer {
    /**
     * palette matches these exact values to choose light replacements, so changing one here means
     * changing its entry there as well.
     */
    private static final int BACKGROUND = 0xff08090d;
    private static final int PANEL = 0xff111319;
    private static final int TEXT = 0xfff6f3f2;
    private static final int MUTED = 0xffb8bbc4;
    private static final int BORDER = 0xff343841;
    private static final int GOLD = 0xffffd08a;

    private AppPaywallUiRenderer() {
    }

    /**
     * Null or blank input gives "". Otherwise the trimmed text is compared exactly against known
     * strings, and the original untrimmed text is returned when none match: "  Member episodes "
     * maps to the resource, but "Other " comes back with its trailing space.
     */
    static String catalogText(Context context, String text) {
        if (text == null) {
            return "";
        }
        String value = text.trim();
        if (value.isEmpty()) {
            return "";
        }
        if ("Member episodes".equals(value)) {
            return context.getString(R.string.paywall_member_episodes);
        }
        if ("One week of Pornuvo Plus membership. Secure checkout with FastPay.".equals(value)) {
            return context.getString(R.string.paywall_weekly_product_description);
        }
        if ("Lifetime Pornuvo Plus membership with a one-time payment. Secure checkout with FastPay.".equals(value)) {
            return context.getString(R.string.paywall_lifetime_product_description);
        }
        if ("Watch member episodes for one week when membership is activated.".equals(value)) {
            return context.getString(R.string.paywall_weekly_benefit_description);
        }
        if ("Lifetime access to member episodes when membership is activated.".equals(value)) {
            return context.getString(R.string.paywall_lifetime_benefit_description);
        }
        return text;
    }

    /**
     * If selected matches nothing in products, or the match has no entitlements, a hidden
     * zero-height placeholder is returned so the caller can still add a view. Benefits with a null
     * or blank title are skipped, and titles are passed through catalogText.
     */
    static View makeBenefits(Context context,
                             List<AppMembershipCatalogClient.Product> products,
                             AppMembershipCatalogClient.Product selected) {
        AppMembershipCatalogClient.Product source = selected(products, selected);
        if (source == null || source.entitlements == null || source.entitlements.isEmpty()) {
            return empty(context);
        }
        LinearLayout list = column(context);
        list.setTag("paywall_benefits");
        // Counts the rows actually added; it sets the gap between rows and enforces the row limit.
        int count = 0;
        for (AppMembershipCatalogClient.Benefit benefit : source.entitlements) {
            if (benefit == null || benefit.title == null || benefit.title.trim().isEmpty()) {
                continue;
            }
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.TOP);
            TextView check = copy(context, "\u2713", 14, GOLD, true);
            check.setGravity(Gravity.CENTER_HORIZONTAL);
            // The check mark is kept from screen readers, so only the label text is announced.
            check.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            row.addView(check, new LinearLayout.LayoutParams(dp(context, 22), ViewGroup.LayoutParams.WRAP_CONTENT));
            TextView label = copy(context, catalogText(context, benefit.title), 14, TEXT, false);
            // Zero width with weight 1 lets the label take the width left after the 22dp check
            // column and wrap inside it.
            row.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Only rows after the first get the 8dp gap, so the list has no space above it.
            if (count > 0) {
                params.topMargin = dp(context, 8);
            }
            list.addView(row, params);
            count++;
            // At most two benefits are shown.
            if (count == 2) {
                break;
            }
        }
        // If every benefit was skipped, the placeholder is returned instead of an empty tagged
        // list.
        return count == 0 ? empty(context) : list;
    }

    /**
     * selectionIndicator must be non-null and not yet attached, because addView below would fail
     * on a view that already has a parent; the caller keeps the reference to show the selection
     * state. The card is the focusable, clickable node, and its text children are marked not
     * important for accessibility, so services see one element.
     */
    static LinearLayout planCard(Context context,
                                 AppMembershipCatalogClient.Product product,
                                 TextView selectionIndicator,
                                 String price,
                                 String period) {
        if (selectionIndicator == null) {
            throw new IllegalArgumentException("A selection view is required.");
        }
        if (selectionIndicator.getParent() != null) {
            throw new IllegalArgumentException("The selection view already belongs to a parent.");
        }
        LinearLayout card = column(context);
        card.setTag("paywall_plan_card");
        card.setPadding(dp(context, 12), dp(context, 8), dp(context, 12), dp(context, 8));
        card.setMinimumHeight(dp(context, 72));
        card.setBackground(panel(context, PANEL, BORDER, 14));
        card.setFocusable(true);
        card.setClickable(true);
        card.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);

        LinearLayout top = new LinearLayout(context);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);
        // A null product gives an empty title.
        TextView title = copy(context, product == null ? "" : product.title, 14, TEXT, true);
        title.setTag("paywall_plan_title");
        // Overrides the unlimited lines set by copy: the title stops at two lines and ends with an
        // ellipsis.
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        titleParams.setMarginEnd(dp(context, 8));
        top.addView(title, titleParams);

        // The size is in dip rather than sp, so it does not grow with the user's font scale and
        // stays inside the fixed 28dp square.
        selectionIndicator.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        selectionIndicator.setTextColor(palette(context, MUTED));
        selectionIndicator.setGravity(Gravity.CENTER);
        selectionIndicator.setMinWidth(dp(context, 28));
        selectionIndicator.setMinHeight(dp(context, 28));
        // 0xff22252d has its own entry in palette, so it also changes in light themes; a 22dp
        // radius on a 28dp square gives a near-circle.
        selectionIndicator.setBackground(panel(context, 0xff22252d, BORDER, 22));
        selectionIndicator.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        selectionIndicator.setFocusable(false);
        selectionIndicator.setClickable(false);
        top.addView(selectionIndicator, new LinearLayout.LayoutParams(dp(context, 28), dp(context, 28)));
        card.addView(top, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout priceRow = new LinearLayout(context);
        priceRow.setOrientation(LinearLayout.HORIZONTAL);
        priceRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView priceLabel = copy(context, price, 18, GOLD, true);
        priceLabel.setTag("paywall_plan_price");
        priceLabel.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        priceRow.addView(priceLabel, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView periodLabel = copy(context, period, 12, MUTED, false);
        periodLabel.setTag("paywall_plan_period");
        periodLabel.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        periodLabel.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // A null or blank period is hidden; as a GONE view it takes no space even though it is
        // weighted.
        if (period == null || period.trim().isEmpty()) {
            periodLabel.setVisibility(View.GONE);
        }
        LinearLayout.LayoutParams periodParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        periodParams.setMarginStart(dp(context, 8));
        priceRow.addView(periodLabel, periodParams);
        // Puts the price row 2dp below the title row.
        card.addView(priceRow, spaced(context, 2));
        return card;
    }

    /**
     * Returns the first product in list order that is the same object as requested, or that has
     * equal productCode, country, language and store. && binds tighter than ||, so the null check
     * guards only the field comparison. A null list or null request gives null.
     */
    private static AppMembershipCatalogClient.Product selected(List<AppMembershipCatalogClient.Product> products,
                                                               AppMembershipCatalogClient.Product requested) {
        if (products == null || requested == null) {
            return null;
        }
        for (AppMembershipCatalogClient.Product product : products) {
            if (product == requested || product != null
                    && same(product.productCode, requested.productCode)
                    && same(product.country, requested.country)
                    && same(product.language, requested.language)
                    && same(product.store, requested.store)) {
                return product;
            }
        }
        return null;
    }

    /**
     * Two nulls count as equal; a null and a non-null do not.
     */
    private static boolean same(String left, String right) {
        return left == null ? right == null : left.equals(right);
    }

    /**
     * The view is GONE and zero high, so it takes no space in the layout.
     */
    private static View empty(Context context) {
        View view = new View(context);
        view.setTag("paywall_benefits_empty");
        view.setVisibility(View.GONE);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        return view;
    }

    private static LinearLayout column(Context context) {
        LinearLayout view = new LinearLayout(context);
        view.setOrientation(LinearLayout.VERTICAL);
        return view;
    }

    /**
     * Null text becomes "". Size is in sp. The line settings are reset so text wraps freely, and
     * 1dp of extra spacing is added between lines.
     */
    private static TextView copy(Context context, String text, int sp, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(text == null ? "" : text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(palette(context, color));
        view.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
        view.setSingleLine(false);
        view.setMaxLines(Integer.MAX_VALUE);
        view.setEllipsize(null);
        view.setHorizontallyScrolling(false);
        view.setLineSpacing(dp(context, 1), 1f);
        return view;
    }

    /**
     * Both the fill and the 1dp stroke go through palette, so the panel follows the theme.
     */
    private static GradientDrawable panel(Context context, int color, int stroke, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(palette(context, color));
        drawable.setCornerRadius(dp(context, radiusDp));
        drawable.setStroke(dp(context, 1), palette(context, stroke));
        return drawable;
    }

    /**
     * Chooses colors directly from light instead of palette, because these values have no entries
     * in palette. Both views must be non-null.
     */
    static void styleCatalogFailure(Context context, TextView error, TextView retry) {
        boolean light = light(context);
        error.setTag("paywall_catalog_error");
        error.setTextColor(light ? 0xff8c2f27 : 0xffffc8bd);
        error.setPadding(dp(context, 12), dp(context, 10), dp(context, 12), dp(context, 10));
        error.setBackground(panel(context,
                light ? 0xfffff1ed : 0xff311e1e,
                light ? 0xffe8b9ae : 0xff784740,
                10));
        retry.setTag("paywall_catalog_retry");
        retry.setTextColor(light ? 0xffffffff : 0xffffe0a3);
        retry.setBackground(panel(context,
                light ? 0xff8c2f27 : 0xff4a3426,
                light ? 0xff8c2f27 : 0xff8f6541,
                10));
    }

    // Treats the theme as light when its background color has a bright red channel.
    private static boolean light(Context context) {
        // If the attribute does not resolve, the theme is treated as dark. For example, 0xfff6f3ed
        // has red 246, above 180, so it counts as light; 0xff08090d has red 8, so it counts as
        // dark.
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(android.R.attr.colorBackground, value, true)
                && Color.red(value.data) > 180;
    }

    // Maps the dark palette to its light-theme counterparts.
    private static int palette(Context context, int color) {
        // The theme is looked up again on every call, so building one card checks it many times.
        if (!light(context)) {
            return color;
        }
        if (color == BACKGROUND) return 0xfff6f3ed;
        if (color == PANEL) return 0xffffffff;
        if (color == TEXT) return 0xff1b1d20;
        if (color == MUTED) return 0xff70747a;
        if (color == GOLD) return 0xff965010;
        if (color == BORDER) return 0xffe4ded5;
        if (color == 0xff22252d) return 0xfff1ece5;
        // Colors not listed here are returned unchanged in both themes.
        return color;
    }

    private static LinearLayout.LayoutParams spaced(Context context, int dp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The parameter dp and the method dp can share a name because Java keeps variable and
        // method names apart.
        params.topMargin = dp(context, dp);
        return params;
    }

    private static int dp(Context context, int value) {
        // Rounds to the nearest pixel: 2dp at density 2.625 is 5.25, which becomes 5 px.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    // Frame whose height is one and a half times its width.
    static final class Cover extends FrameLayout {
        Cover(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Math.max keeps the width at least 1 when the spec gives 0, so the target height is
            // at least round(1.5) = 2.
            int width = Math.max(1, MeasureSpec.getSize(widthMeasureSpec));
            int height = Math.round(width * 1.5f);
            // resolveSize caps the target height at an AT_MOST limit or uses an EXACTLY size. For
            // example, width 400 targets 600, but under AT_MOST 500 the height is 500. The result
            // is passed on as EXACTLY, so children are measured against it.
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(resolveSize(height, heightMeasureSpec),
                    MeasureSpec.EXACTLY));
        }
    }
}
