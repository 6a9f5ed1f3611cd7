/*
 * Static helpers decide which membership catalog product a paywall preselects, whether a paywall
 * experiment may change that default, and whether a tapped plan counts as a valid, trackable
 * selection. experimentDefault first settles on the current code or the first usable product, then
 * applies the experiment only when exposure is confirmed, the presentation's variant agrees with
 * its one-time flag, the selected plan is weekly and a different lifetime product exists. select
 * validates a chosen product against market and locale, separately from that default. Every string
 * input goes through trim, so null and blank values are treated alike.
 */
package com.altedex.app;

import java.util.List;
import java.util.Locale;

final class AppPaywallPlanSelection {
    private AppPaywallPlanSelection() {
    }

    /**
     * Walks the list in order and returns the first non-null product's trimmed non-blank code, so
     * list order alone decides the recommendation; a null list, an empty list or one without
     * usable codes gives "".
     */
    static String recommendedProductCode(List<AppMembershipCatalogClient.Product> products) {
        if (products == null) return "";
        for (AppMembershipCatalogClient.Product product : products) {
            String productCode = product == null ? "" : trim(product.productCode);
            if (!productCode.isEmpty()) return productCode;
        }
        return "";
    }

    /**
     * The returned exposureAssignment is non-null only when every experiment gate passes;
     * otherwise callers get just the plain default code.
     */
    static ExperimentDefault experimentDefault(
            List<AppMembershipCatalogClient.Product> products,
            String currentProductCode,
            AppExperimentClient.PaywallPresentation presentation,
            boolean experimentExposureConfirmed) {
        String current = trim(currentProductCode);
        // The current code survives only if some product's trimmed code equals it; a blank or
        // unknown current code falls back to the recommended one.
        String selected = containsProduct(products, current) ? current : recommendedProductCode(products);
        if (!experimentExposureConfirmed
                || presentation == null
                || !isSupportedPaywallPresentation(presentation)) {
            return new ExperimentDefault(selected, null);
        }
        // When selected is "", findProduct returns null, planKeyForProduct then yields "" and the
        // weekly check below exits.
        AppMembershipCatalogClient.Product selectedProduct = findProduct(products, selected);
        AppMembershipCatalogClient.Product lifetime = null;
        if (products != null) {
            for (AppMembershipCatalogClient.Product product : products) {
                // Takes the first lifetime product, matched case-insensitively, whose code is
                // non-blank and differs from the selected one.
                if (product != null && "lifetime".equalsIgnoreCase(trim(product.billingKind))
                        && !trim(product.productCode).isEmpty()
                        && !trim(product.productCode).equals(selected)) {
                    lifetime = product;
                    break;
                }
            }
        }
        if (lifetime == null || !"weekly".equals(planKeyForProduct(selectedProduct))) {
            return new ExperimentDefault(selected, null);
        }
        // Example: products [weekly W, lifetime L] with no current code select W. A control
        // variant with oneTimeSelected false returns W plus the assignment. A one_time_default
        // variant with true returns L's productCode as stored, untrimmed, plus the assignment.
        return new ExperimentDefault(presentation.oneTimeSelected ? lifetime.productCode : selected, presentation.assignment);
    }

    /**
     * Example: current "w1", a weekly product "w2", market " global", locale "en-US" and payments
     * on give code "w2", market "GLOBAL", selected true and shouldTrackEvent true. With payments
     * off, selected stays true but tracking is false.
     */
    static Selection select(String currentProductCode, AppMembershipCatalogClient.Product product,
            String market, String locale, boolean paymentsEnabled) {
        String productCode = product == null ? "" : trim(product.productCode);
        String planKey = planKeyForProduct(product);
        String normalizedMarket = trim(market).toUpperCase(Locale.ROOT);
        String normalizedLocale = trim(locale);
        boolean valid = !productCode.isEmpty()
                && "GLOBAL".equals(normalizedMarket)
                && normalizedLocale.matches("(?i)[a-z]{2,3}(?:-[a-z0-9]{2,8})*");
        boolean changed = valid && !productCode.equals(trim(currentProductCode));
        // An invalid selection blanks the code but still reports the computed plan key and the
        // normalized market and locale.
        return new Selection(valid ? productCode : "", planKey, normalizedMarket, normalizedLocale,
                valid, changed && paymentsEnabled && !planKey.isEmpty());
    }

    /**
     * "weekly" requires a subscription with unit week and a count of exactly 1, so a two-week or
     * monthly plan maps to ""; kind and unit are trimmed and compared ignoring case.
     */
    static String planKeyForProduct(AppMembershipCatalogClient.Product product) {
        if (product == null) return "";
        if ("lifetime".equalsIgnoreCase(trim(product.billingKind))) return "lifetime";
        if ("subscription".equalsIgnoreCase(trim(product.billingKind))
                && "week".equalsIgnoreCase(trim(product.billingPeriodUnit))
                && product.billingPeriodCount == 1) {
            return "weekly";
        }
        return "";
    }

    /**
     * Only two pairings pass: variant "control" with no one-time preselection, or
     * "one_time_default" with it, and the assignment must also satisfy
     * isSupportedPaywallAssignment.
     */
    private static boolean isSupportedPaywallPresentation(AppExperimentClient.PaywallPresentation presentation) {
        AppExperimentClient.Assignment assignment = presentation.assignment;
        return AppExperimentClient.isSupportedPaywallAssignment(assignment)
                && (("control".equals(assignment.variant) && !presentation.oneTimeSelected)
                || ("one_time_default".equals(assignment.variant) && presentation.oneTimeSelected));
    }

    private static boolean containsProduct(List<AppMembershipCatalogClient.Product> products, String productCode) {
        if (productCode.isEmpty() || products == null) return false;
        for (AppMembershipCatalogClient.Product product : products) {
            if (product != null && productCode.equals(trim(product.productCode))) return true;
        }
        return false;
    }

    private static AppMembershipCatalogClient.Product findProduct(
            List<AppMembershipCatalogClient.Product> products,
            String productCode
    ) {
        if (products == null || productCode == null || productCode.isEmpty()) return null;
        for (AppMembershipCatalogClient.Product product : products) {
            if (product != null && productCode.equals(trim(product.productCode))) return product;
        }
        return null;
    }

    private static String trim(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * True when at least half the frame's width and half its height intersect. Example: frame
     * 300x200 and intersection 150x99 give 198 < 200, so false. A zero or negative frame dimension
     * is never visible.
     */
    static boolean isPaywallPlanVisible(int intersectionWidth, int intersectionHeight, int frameWidth, int frameHeight) {
        return frameWidth > 0 && frameHeight > 0
                && intersectionWidth * 2 >= frameWidth
                && intersectionHeight * 2 >= frameHeight;
    }

    static final class Selection {
        final String productCode;
        final String planKey;
        final String market;
        final String locale;
        final boolean selected;
        final boolean shouldTrackEvent;

        private Selection(String productCode, String planKey, String market, String locale,
                boolean selected, boolean shouldTrackEvent) {
            this.productCode = productCode;
            this.planKey = planKey;
            this.market = market;
            this.locale = locale;
            this.selected = selected;
            this.shouldTrackEvent = shouldTrackEvent;
        }
    }

    static final class ExperimentDefault {
        final String selectedProductCode;
        final AppExperimentClient.Assignment exposureAssignment;

        private ExperimentDefault(String selectedProductCode, AppExperimentClient.Assignment exposureAssignment) {
            this.selectedProductCode = selectedProductCode;
            this.exposureAssignment = exposureAssignment;
        }
    }
}
