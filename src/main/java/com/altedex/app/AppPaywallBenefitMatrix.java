/*
 * Merges the benefits of several products into one deduplicated list of comparison rows, in the
 * order they are first seen, and tests whether a product offers a given row.
 */
package com.altedex.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class AppPaywallBenefitMatrix {
    private AppPaywallBenefitMatrix() {
    }

    static List<Row> rows(List<AppMembershipCatalogClient.Product> products) {
        if (products == null || products.isEmpty()) return Collections.emptyList();
        final Map<String, Row> rows = new LinkedHashMap<>();
        for (AppMembershipCatalogClient.Product product : products) {
            if (product == null) continue;
            for (AppMembershipCatalogClient.Benefit benefit : product.entitlements) {
                // A benefit needs both a non-blank code and a non-blank title. The first product
                // listing a code supplies its title and description, and later duplicates are
                // ignored.
                if (benefit == null || trim(benefit.code).isEmpty() || trim(benefit.title).isEmpty()) {
                    continue;
                }
                final String key = trim(benefit.code);
                if (!rows.containsKey(key)) {
                    rows.put(key, new Row(
                            key,
                            trim(benefit.title),
                            trim(benefit.description)
                    ));
                }
            }
        }
        // Returns an unmodifiable copy, so callers cannot change the row order or contents.
        return Collections.unmodifiableList(new ArrayList<>(rows.values()));
    }

    static boolean includes(AppMembershipCatalogClient.Product product, Row row) {
        if (product == null || row == null) return false;
        for (AppMembershipCatalogClient.Benefit benefit : product.entitlements) {
            // Codes are compared after trimming, so a benefit code " pro " matches row "pro";
            // title and description are ignored.
            if (benefit != null && row.code.equals(trim(benefit.code))) return true;
        }
        return false;
    }

    private static String trim(String value) {
        return value == null ? "" : value.trim();
    }

    static final class Row {
        final String code;
        final String title;
        final String description;

        Row(String code, String title, String description) {
            this.code = code;
            this.title = title;
            this.description = description;
        }
    }
}
