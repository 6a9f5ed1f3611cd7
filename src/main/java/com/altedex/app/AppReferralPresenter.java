/*
 * Turns referral service values into user-facing English strings for the invite, campaign,
 * commission, payout and withdrawal sections. Every input goes through safe, which trims and maps
 * null to empty, and numeric text is shown only when it parses as a non-negative decimal.
 * campaignRules and cashCommission build multi-line text one rule at a time and skip any line
 * whose values fail validation. campaignRules falls back to a fixed unavailable message when no
 * rule remains.
 */
package com.altedex.app;

import java.math.BigDecimal;

final class AppReferralPresenter {

    private AppReferralPresenter() {}

    static boolean canShareOfficialLink(String inviteStatus, String inviteUrl) {
        // Needs the status "available" in any letter case and a non-blank URL; the URL's format is
        // not checked.
        return "available".equalsIgnoreCase(safe(inviteStatus)) && !safe(inviteUrl).isEmpty();
    }

    static String officialShareUrl(String inviteStatus, String inviteUrl) {
        // The null result lets callers turn off share actions instead of sharing an empty or
        // padded URL.
        return canShareOfficialLink(inviteStatus, inviteUrl) ? inviteUrl.trim() : null;
    }

    static String inviteLinkStatusMessage(String inviteStatus, String inviteUrl, boolean linkShareSucceeded) {
        // A failed share is checked first, so the reload hint appears even when the status reads
        // available.
        if (!linkShareSucceeded) {
            return "Your personal invite link is unavailable right now. Reload the page to refresh it.";
        }
        if (canShareOfficialLink(inviteStatus, inviteUrl)) {
            return "This link is unique to your account. Copy it or share it directly.";
        }
        // Reached when the status is available but the URL is blank, which gets its own message
        // apart from a non-available status.
        if ("available".equalsIgnoreCase(safe(inviteStatus))) {
            return "We couldn't verify your personal invite link. Copying and sharing are unavailable right now.";
        }
        return "Your personal invite link is currently unavailable. Copying and sharing are disabled. Please try again later.";
    }

    static String inviteLinkCopyFeedback(boolean linkShareSucceeded) {
        return linkShareSucceeded
                ? "Personal invite link copied."
                : "Couldn't copy your personal invite link. Please try again.";
    }

    static String campaignRules(boolean campaignRulesSucceeded,
            String endsAt,
            String freePremiumDays,
            String commissionPercent,
            Boolean includeRenewals,
            String minimumUsd,
            String currencyCode) {
        if (!campaignRulesSucceeded) {
            return "No active referral campaign rules are available for this market.";
        }
        StringBuilder rules = new StringBuilder();
        // Each rule's text is built before validation, and appendRule drops it when the flag is
        // false. For example, freePremiumDays "7" adds "Invite reward: 7 membership days per
        // successful invite.", while "0" or "7.5" adds nothing.
        appendRule(rules,
                "Invite reward: " + number(freePremiumDays) + " membership days per successful invite.",
                isPositiveInteger(freePremiumDays));
        // A null includeRenewals drops the whole commission line; renewalRule still runs, but its
        // empty result is thrown away with the line.
        appendRule(rules,
                "Subscription commission: " + number(commissionPercent)
                        + "% on verified orders" + renewalRule(includeRenewals) + ".",
                isNonNegativeDecimal(commissionPercent) && includeRenewals != null);
        String minimum = number(minimumUsd);
        String currency = safe(currencyCode);
        // Needs a minimum above zero and a non-blank currency, so "0" or a missing currency hides
        // this line.
        appendRule(rules,
                "Minimum withdrawal request: " + currency + " " + minimum + ".",
                isPositiveDecimal(minimumUsd) && !currency.isEmpty());
        String endsDate = safe(endsAt);
        // Keeps only the first ten characters, the length of a yyyy-MM-dd prefix; shorter values
        // add no line, and the prefix itself is not validated.
        if (endsDate.length() >= 10) {
            appendRule(rules, "Campaign ends " + endsDate.substring(0, 10) + ".", true);
        }
        // This differs from the earlier message: rules were loaded, but every field failed
        // validation.
        return rules.length() == 0
                ? "Campaign rules are unavailable from the referral service."
                : rules.toString();
    }

    static String inviteCounts(Integer successfulInvites, Integer paidAccounts) {
        // Both counts must be present and non-negative; one bad value hides both.
        if (successfulInvites == null || paidAccounts == null
                || successfulInvites < 0 || paidAccounts < 0) {
            return "Referral activity is unavailable from the referral service.";
        }
        return "Lifetime successful invites: " + successfulInvites
                + "  \u00b7  Verified paid subscription accounts: " + paidAccounts;
    }

    static String membershipReward(Integer campaignFreePremiumDays,
            Integer totalMembershipDaysCredited,
            boolean campaignRulesSucceeded) {
        StringBuilder reward = new StringBuilder();
        // Credited days and the campaign reward are independent parts joined by a middle dot; zero
        // credited days is still shown.
        if (totalMembershipDaysCredited != null && totalMembershipDaysCredited >= 0) {
            reward.append("Lifetime membership days credited: ").append(totalMembershipDaysCredited);
        }
        if (campaignRulesSucceeded && campaignFreePremiumDays != null && campaignFreePremiumDays > 0) {
            if (reward.length() > 0) {
                reward.append(" \u00b7 ");
            }
            reward.append("Current campaign reward: ")
                    .append(campaignFreePremiumDays)
                    .append(" days per successful invite");
        } else {
            // This branch always appends, so the result is never empty; with no credited days it
            // is only the unavailable sentence.
            if (reward.length() > 0) {
                reward.append(" \u00b7 ");
            }
            reward.append("Current campaign reward details are unavailable.");
        }
        return reward.toString();
    }

    static String cashCommission(String cashCommissionStatus,
            String cashCommissionSource,
            String cashCommissionUsd,
            String availableBalanceUsd,
            String reservedForWithdrawalsUsd,
            String minimumWithdrawalUsd,
            Boolean minimumWithdrawalRequestAvailable) {
        // The source is checked before the status, so an unverified source hides everything even
        // when the status is recorded.
        if (!"verified_order_ledger".equalsIgnoreCase(safe(cashCommissionSource))) {
            return "Cash commissions and withdrawal eligibility are unavailable until server-side production order verification is connected.";
        }
        if (!"recorded".equalsIgnoreCase(safe(cashCommissionStatus))) {
            return "No verified cash commissions are recorded for the current campaign yet.";
        }
        StringBuilder output = new StringBuilder("Current campaign recorded commissions");
        String recordedAmount = safe(cashCommissionUsd);
        // The recorded amount is shown as given after trimming and is not checked as a number,
        // unlike the USD fields below, which go through number.
        if (!recordedAmount.isEmpty()) {
            output.append(": ").append(recordedAmount);
        }
        String available = number(availableBalanceUsd);
        if (!available.isEmpty()) {
            output.append("\nUnreserved commission balance: USD ").append(available);
        }
        String reserved = number(reservedForWithdrawalsUsd);
        if (!reserved.isEmpty()) {
            output.append("\nReserved for open requests: USD ").append(reserved);
        }
        String minimum = number(minimumWithdrawalUsd);
        if (!minimum.isEmpty()) {
            output.append("\nMinimum withdrawal request: USD ").append(minimum);
        }
        // A null availability leaves the line out rather than guessing either way.
        if (minimumWithdrawalRequestAvailable != null) {
            output.append("\nWithdrawal request availability: ")
                    .append(minimumWithdrawalRequestAvailable
                            ? "available from the server"
                            : "not available from the server");
        }
        return output.toString();
    }

    static String payoutSettlement(String payoutSettlementStatus) {
        String safeStatus = safe(payoutSettlementStatus);
        // Matching ignores case; any other value, including null, falls through to the unavailable
        // message.
        if ("not_configured".equalsIgnoreCase(safeStatus)) {
            return "Payout settlement is not configured. Approval or a withdrawal request does not send payment.";
        }
        if ("configured".equalsIgnoreCase(safeStatus)) {
            return "Payout settlement is reported as configured by the service.";
        }
        return "Payout settlement status is unavailable. A withdrawal request does not confirm payment.";
    }

    static String withdrawalConfirmation(boolean acknowledged,
            boolean existedAlready,
            String workflowStatus) {
        // An empty string tells the caller there is nothing to show.
        if (!acknowledged) {
            return "";
        }
        String status = safe(workflowStatus);
        // A blank workflow status is replaced by generic wording, so the parentheses are never
        // empty.
        if (status.isEmpty()) {
            status = "accepted by the service";
        }
        return existedAlready
                ? "Existing withdrawal request confirmed (" + status + "). No payment has been sent."
                : "Withdrawal request accepted (" + status + "). No payment has been sent.";
    }

    private static String renewalRule(Boolean includeRenewals) {
        if (includeRenewals == null) {
            return "";
        }
        return includeRenewals ? "; renewals included" : "; renewals excluded";
    }

    /**
     * A newline is added only between rules, so the result never starts with one.
     */
    private static void appendRule(StringBuilder output, String rule, boolean valid) {
        if (!valid) {
            return;
        }
        if (output.length() > 0) {
            output.append('\n');
        }
        output.append(rule);
    }

    /**
     * Returns the trimmed value or "": " 12.50 " gives "12.50", while "-1" and "abc" give "".
     * Exponent forms such as "1E+2" pass unchanged.
     */
    private static String number(String value) {
        String safeValue = safe(value);
        return isNonNegativeDecimal(safeValue) ? safeValue : "";
    }

    private static boolean isPositiveInteger(String value) {
        try {
            // parseInt rejects decimals, so "7.0" fails here even though number accepts it.
            return Integer.parseInt(safe(value)) > 0;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    private static boolean isPositiveDecimal(String value) {
        try {
            return new BigDecimal(safe(value)).signum() > 0;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    private static boolean isNonNegativeDecimal(String value) {
        try {
            return new BigDecimal(safe(value)).signum() >= 0;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }
}
