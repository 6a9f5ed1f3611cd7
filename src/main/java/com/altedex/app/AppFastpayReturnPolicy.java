/*
 * Holds the rules for acting on a returned payment: which order statuses are final or failed, when
 * a status query may start, and how notices are shown. Statuses are trimmed but compared
 * case-sensitively, so "Verified" counts as neither final nor a failure.
 */
package com.altedex.app;

final class AppFastpayReturnPolicy {
    private AppFastpayReturnPolicy() {
    }

    static boolean shouldRefreshMembership(String status) {
        return "verified".equals(normalize(status));
    }

    static boolean isTerminal(String status) {
        String normalized = normalize(status);
        return "verified".equals(normalized)
                || "rejected".equals(normalized)
                || "revoked".equals(normalized);
    }

    static boolean isFailure(String status) {
        String normalized = normalize(status);
        return "rejected".equals(normalized) || "revoked".equals(normalized);
    }

    /**
     * Every condition must hold: the user is signed in, no query is running, the reference is well
     * formed, and the query's recorded session key is non-empty and equals the current one, so a
     * reference saved under another session is never queried.
     */
    static boolean canQuery(
            String outTradeNo,
            String queriedSessionKey,
            String currentSessionKey,
            boolean authenticated,
            boolean queryInFlight
    ) {
        return authenticated
                && !queryInFlight
                && outTradeNo != null
                && outTradeNo.matches("[A-Za-z0-9_-]{6,64}")
                && queriedSessionKey != null
                && !queriedSessionKey.isEmpty()
                && queriedSessionKey.equals(currentSessionKey);
    }

    /**
     * Returns the message only when its owner key, once trimmed and non-empty, equals the current
     * key; otherwise it returns an empty string.
     */
    static String noticeForOwner(String message, String messageSessionKey, String currentSessionKey) {
        String owner = normalize(messageSessionKey);
        String current = normalize(currentSessionKey);
        return !owner.isEmpty() && owner.equals(current) && message != null ? message : "";
    }

    /**
     * Joins the trimmed parts with a newline, so "Active" and "Payment verified" give
     * "Active\nPayment verified"; an empty side is dropped.
     */
    static String detailWithNotice(String baseDetail, String notice) {
        String detail = baseDetail == null ? "" : baseDetail.trim();
        String message = notice == null ? "" : notice.trim();
        if (message.isEmpty()) return detail;
        if (detail.isEmpty()) return message;
        return detail + "\n" + message;
    }

    private static String normalize(String status) {
        return status == null ? "" : status.trim();
    }
}
