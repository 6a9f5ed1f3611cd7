/*
 * Filters a referral commission JSON payload down to the buckets that could be withdrawn from now.
 * withdrawableBuckets reads either a "ruleVersions" array, where each entry must carry a positive
 * rule version number, or treats the whole object as one unversioned bucket. Every candidate
 * passes through parseEligibleBucket, which requires a recorded status, the withdrawal flag, a USD
 * minimum, and money fields that parse in range. uniqueWithdrawableBucket and
 * hasMultipleWithdrawableBuckets both call withdrawableBuckets, so each call parses the payload
 * again.
 */
package com.altedex.app;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class AppReferralCommissionBuckets {

    private AppReferralCommissionBuckets() {}

    static List<Bucket> withdrawableBuckets(JSONObject commission) {
        if (commission == null) {
            return Collections.emptyList();
        }
        // The presence of the key decides the shape: if "ruleVersions" exists but is not an array,
        // the result is empty rather than falling back to the unversioned layout.
        if (commission.has("ruleVersions")) {
            Object value = commission.opt("ruleVersions");
            if (!(value instanceof JSONArray)) {
                return Collections.emptyList();
            }
            JSONArray buckets = (JSONArray) value;
            ArrayList<Bucket> withdrawable = new ArrayList<>();
            for (int index = 0; index < buckets.length(); index++) {
                // A non-object entry comes back from optJSONObject as null and parseEligibleBucket
                // rejects it, so a malformed entry drops only itself.
                Bucket bucket = parseEligibleBucket(buckets.optJSONObject(index), true);
                if (bucket != null) {
                    withdrawable.add(bucket);
                }
            }
            return Collections.unmodifiableList(withdrawable);
        }
        // Unversioned shape: ruleVersionNumber may be missing here and then stays null in the
        // Bucket.
        Bucket legacyBucket = parseEligibleBucket(commission, false);
        return legacyBucket == null
                ? Collections.<Bucket>emptyList()
                : Collections.singletonList(legacyBucket);
    }

    static Bucket uniqueWithdrawableBucket(JSONObject commission) {
        List<Bucket> buckets = withdrawableBuckets(commission);
        // Returns null both when nothing is withdrawable and when two or more buckets are;
        // hasMultipleWithdrawableBuckets tells those cases apart.
        return buckets.size() == 1 ? buckets.get(0) : null;
    }

    static boolean hasMultipleWithdrawableBuckets(JSONObject commission) {
        return withdrawableBuckets(commission).size() > 1;
    }

    private static Bucket parseEligibleBucket(JSONObject bucket, boolean versioned) {
        if (bucket == null
                || !"recorded".equalsIgnoreCase(bucket.optString("status", ""))
                || !bucket.optBoolean("withdrawalAvailable", false)) {
            return null;
        }
        // Parsed for both shapes, but only versioned entries are rejected for a missing or
        // non-positive value.
        Integer ruleVersion = positiveInteger(bucket, "ruleVersionNumber");
        if (versioned && ruleVersion == null) {
            return null;
        }
        JSONObject minimum = bucket.optJSONObject("minimumWithdrawal");
        // The currency check trims and ignores case, so " usd " passes.
        if (minimum == null || !"USD".equalsIgnoreCase(minimum.optString("currencyCode", "").trim())) {
            return null;
        }
        String minimumUsd = positiveMoney(minimum, "amount");
        String availableUsd = nonNegativeMoney(bucket, "availableUsd");
        String reservedUsd = nonNegativeMoney(bucket, "reservedUsd");
        // An empty string is how the helpers report a missing, wrong-typed, unparsable or
        // out-of-range value; the minimum must be above zero, the balances zero or more.
        if (minimumUsd.isEmpty() || availableUsd.isEmpty() || reservedUsd.isEmpty()) {
            return null;
        }
        try {
            // compareTo ignores scale: available "5.00" against minimum "5" is equal and kept,
            // while "4.99" is below and the bucket is dropped.
            if (new BigDecimal(availableUsd).compareTo(new BigDecimal(minimumUsd)) < 0) {
                return null;
            }
        } catch (NumberFormatException ignored) {
            return null;
        }
        // The commission percent and includeRenewals are optional: an invalid percent becomes ""
        // and a non-boolean includeRenewals becomes null, and neither rejects the bucket.
        return new Bucket(
                ruleVersion,
                availableUsd,
                reservedUsd,
                minimumUsd,
                nonNegativeMoney(bucket, "subscriptionCommissionPercent"),
                AppReferralJson.booleanOrNull(bucket, "includeRenewals"));
    }

    private static Integer positiveInteger(JSONObject source, String key) {
        Object value = source.opt(key);
        if (!(value instanceof Number) && !(value instanceof String)) {
            return null;
        }
        try {
            // intValueExact accepts a zero fraction and rejects the rest: 2 and "2.0" give 2,
            // "2.5" or a value beyond int range throws and gives null, and 0 gives null.
            int parsed = new BigDecimal(String.valueOf(value).trim()).intValueExact();
            return parsed > 0 ? Integer.valueOf(parsed) : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    private static String positiveMoney(JSONObject source, String key) {
        String money = nonNegativeMoney(source, key);
        if (money.isEmpty()) {
            return "";
        }
        try {
            // Adds a zero check on top of nonNegativeMoney, so "0.00" becomes "" while "0.01" is
            // kept.
            return new BigDecimal(money).signum() > 0 ? money : "";
        } catch (NumberFormatException ignored) {
            return "";
        }
    }

    private static String nonNegativeMoney(JSONObject source, String key) {
        Object value = source.opt(key);
        if (!(value instanceof Number) && !(value instanceof String)) {
            return "";
        }
        try {
            BigDecimal parsed = new BigDecimal(String.valueOf(value).trim());
            // toPlainString removes exponent notation, so "1E+2" is returned as "100"; scale is
            // kept, so "5.10" stays "5.10".
            return parsed.signum() >= 0 ? parsed.toPlainString() : "";
        } catch (NumberFormatException ignored) {
            return "";
        }
    }

    /**
     * Immutable result of parseEligibleBucket; amounts stay as plain decimal strings.
     */
    static final class Bucket {
        final Integer ruleVersionNumber;
        final String availableUsd;
        final String reservedUsd;
        final String minimumUsd;
        final String commissionPercent;
        final Boolean includeRenewals;

        private Bucket(Integer ruleVersionNumber,
                String availableUsd,
                String reservedUsd,
                String minimumUsd,
                String commissionPercent,
                Boolean includeRenewals) {
            this.ruleVersionNumber = ruleVersionNumber;
            this.availableUsd = availableUsd;
            this.reservedUsd = reservedUsd;
            this.minimumUsd = minimumUsd;
            this.commissionPercent = commissionPercent;
            this.includeRenewals = includeRenewals;
        }
    }
}
