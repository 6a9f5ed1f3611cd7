/*
 * Parses one withdrawal JSON record into an immutable status and maps it to a string resource for
 * display. parse trims the text fields and decides whether manual handling was accepted, which
 * needs consistent fields across the withdrawal and its manualHandling object. statusResource
 * checks that decision first, then a manual-handling workflow claimed without valid evidence, and
 * only then the financial status.
 */
package com.altedex.app;

import org.json.JSONObject;

final class AppReferralWithdrawalStatus {

    final String financialStatus;
    final String workflowStatus;
    final String acceptedAt;
    final boolean manualHandlingAccepted;
    final boolean testOnly;
    /**
     * True when the workflow claims manual handling but the evidence check failed; it steers
     * statusResource to the unavailable text.
     */
    private final boolean invalidManualEvidence;

    private AppReferralWithdrawalStatus(String financialStatus,
            String workflowStatus,
            String acceptedAt,
            boolean manualHandlingAccepted,
            boolean testOnly,
            boolean invalidManualEvidence) {
        this.financialStatus = financialStatus;
        this.workflowStatus = workflowStatus;
        this.acceptedAt = acceptedAt;
        this.manualHandlingAccepted = manualHandlingAccepted;
        this.testOnly = testOnly;
        this.invalidManualEvidence = invalidManualEvidence;
    }

    static AppReferralWithdrawalStatus parse(JSONObject withdrawal) {
        // text returns "" for a missing or non-string value, so the switch on financialStatus
        // never sees null.
        String status = text(withdrawal, "status");
        String workflow = text(withdrawal, "workflowStatus");
        JSONObject evidence = withdrawal == null ? null : withdrawal.optJSONObject("manualHandling");
        Object withdrawalTestOnly = withdrawal == null ? null : withdrawal.opt("testOnly");
        // Only a real boolean true counts; the string "true" reads as false.
        boolean testOnly = Boolean.TRUE.equals(withdrawalTestOnly);
        String acceptedAt = text(evidence, "acceptedAt");
        Object evidenceTestOnly = evidence == null ? null : evidence.opt("testOnly");
        // Manual handling counts only when every piece of evidence is consistent and no payment is claimed.
        boolean accepted = "approved_pending_payout".equals(status)
                && "manual_handling_accepted".equals(workflow)
                && evidence != null
                && "accepted".equals(text(evidence, "status"))
                && AppInviteCountdown.parseEndsAtMs(acceptedAt) != null
                && withdrawalTestOnly instanceof Boolean
                && evidenceTestOnly instanceof Boolean
                && withdrawalTestOnly.equals(evidenceTestOnly)
                && Boolean.FALSE.equals(evidence.opt("systemTransfer"))
                && Boolean.FALSE.equals(evidence.opt("actualPaymentConfirmed"));
        // acceptedAt is blanked unless the evidence was accepted, so a timestamp from rejected
        // evidence is never exposed.
        return new AppReferralWithdrawalStatus(
                status,
                workflow,
                accepted ? acceptedAt : "",
                accepted,
                testOnly,
                "manual_handling_accepted".equals(workflow) && !accepted);
    }

    int statusResource(boolean showEvidence) {
        // Accepted manual handling overrides whatever the financial status says.
        if (manualHandlingAccepted) {
            return R.string.invite_status_manual_handling_accepted;
        }
        if (invalidManualEvidence) {
            return R.string.invite_status_unavailable;
        }
        switch (financialStatus) {
            case "pending_review":
                return R.string.invite_status_pending_review;
            case "approved_pending_payout":
                // For an approved status, the caller's showEvidence flag picks between the two
                // texts.
                return showEvidence
                        ? R.string.invite_status_approved_manual
                        : R.string.invite_status_approved_unpaid;
            case "paid":
                return R.string.invite_status_paid;
            case "rejected":
                return R.string.invite_status_rejected;
            case "canceled":
                return R.string.invite_status_canceled;
            // Covers unknown and empty statuses.
            default:
                return R.string.invite_status_unavailable;
        }
    }

    private static String text(JSONObject object, String key) {
        Object value = object == null ? null : object.opt(key);
        return value instanceof String ? ((String) value).trim() : "";
    }
}
