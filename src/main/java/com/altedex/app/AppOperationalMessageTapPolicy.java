/*
 * Pure checks used when handling a tap on an operational message: whether the target is allowed,
 * whether the account and message context still match, and whether a pending call-to-action result
 * is still current. isValidTarget and isCurrentCtaResolution both go through isSameContext, which
 * normalizes each side with messageContext and treats a malformed value as a mismatch.
 */
package com.altedex.app;

import androidx.annotation.Nullable;

import java.util.Locale;

/** Target, account and context checks for operational message taps. */
final class AppOperationalMessageTapPolicy {
    private AppOperationalMessageTapPolicy() {
    }

    /**
     * An open is recorded only when the authenticated tap was accepted and the target passes
     * isValidTarget.
     */
    static boolean shouldRecordOpened(
            boolean authenticatedTapAccepted,
            @Nullable String targetType,
            @Nullable String screenKey,
            @Nullable String contentType,
            @Nullable String contentId,
            @Nullable String messageContext,
            @Nullable String currentContext
    ) {
        return authenticatedTapAccepted
                && isValidTarget(
                targetType,
                screenKey,
                contentType,
                contentId,
                messageContext,
                currentContext);
    }

    /**
     * True only for a status of exactly "active" while pageAttached is false.
     */
    static boolean isActiveDetail(@Nullable String status, boolean pageAttached) {
        return "active".equals(status) && !pageAttached;
    }

    static boolean isSameAccount(@Nullable String expected, @Nullable String current) {
        // A null or empty expected account never matches, even when current is also empty.
        return expected != null && !expected.isEmpty() && expected.equals(current);
    }

    static boolean isCurrentCtaResolution(
            @Nullable String expectedAccount,
            @Nullable String currentAccount,
            @Nullable String messageContext,
            @Nullable String currentContext,
            boolean detailActive,
            int expectedToken,
            int currentToken,
            int expectedSurfaceGeneration,
            int currentSurfaceGeneration) {
        // All five checks must hold. For example, an expected token of 3 against a current token
        // of 4 rejects an otherwise matching result.
        return isSameAccount(expectedAccount, currentAccount)
                && isSameContext(messageContext, currentContext)
                && detailActive
                && expectedToken == currentToken
                && expectedSurfaceGeneration == currentSurfaceGeneration;
    }

    static boolean isValidTarget(
            @Nullable String targetType,
            @Nullable String screenKey,
            @Nullable String contentType,
            @Nullable String contentId,
            @Nullable String messageContext,
            @Nullable String currentContext) {
        // The context is checked first, so a context mismatch rejects even an allowed target.
        if (!isSameContext(messageContext, currentContext)) {
            return false;
        }
        if ("screen".equals(targetType)) {
            return "home".equals(screenKey)
                    || "library".equals(screenKey)
                    || "membership".equals(screenKey)
                    || "referrals".equals(screenKey);
        }
        // A content target needs a collection or episode type and an ID shaped like a UUID.
        return "content".equals(targetType)
                && ("collection".equals(contentType) || "episode".equals(contentType))
                && isUuid(contentId);
    }

    static boolean isSameContext(@Nullable String left, @Nullable String right) {
        try {
            // Null and blank both normalize to "", so they match each other.
            return messageContext(left).equals(messageContext(right));
        } catch (IllegalArgumentException invalidContext) {
            return false;
        }
    }

    /**
     * Trims and upper-cases with Locale.ROOT. Example: " kr " becomes "KR", "" stays "", and "kor"
     * throws.
     */
    static String messageContext(@Nullable String value) {
        String normalized = value == null
                ? ""
                : value.trim().toUpperCase(Locale.ROOT);
        if (!normalized.isEmpty() && !normalized.matches("[A-Z]{2}")) {
            throw new IllegalArgumentException("Invalid local message context.");
        }
        return normalized;
    }

    private static boolean isUuid(@Nullable String value) {
        // Checks the 8-4-4-4-12 hex shape without regard to case; version bits are not checked.
        return value != null && value.matches(
                "(?i)[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");
    }
}
