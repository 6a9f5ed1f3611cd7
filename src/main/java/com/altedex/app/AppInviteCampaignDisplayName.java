/*
 * Chooses the campaign label for an invite: the trimmed campaign code, unless it is empty or a
 * retired test marker, in which case the trimmed production name is used instead.
 */
package com.altedex.app;

import java.util.Locale;

/** Resolves the campaign label shown for an invite, skipping test-only markers. */
public final class AppInviteCampaignDisplayName {
    private AppInviteCampaignDisplayName() {}

    public static String forDisplay(String campaignCode, String productionName) {
        String name = productionName == null ? "" : productionName.trim();
        String code = campaignCode == null ? "" : campaignCode.trim();
        return code.isEmpty() || isRetiredMarker(code) ? name : code;
    }

    /**
     * Upper-cases first, so "qa_only-x" counts as retired. "QA_ONLYX" does not, because a marker
     * must match exactly or be followed by "_" or "-".
     */
    private static boolean isRetiredMarker(String code) {
        String upper = code.toUpperCase(Locale.ROOT);
        return upper.equals("QA_ONLY") || upper.startsWith("QA_ONLY_") || upper.startsWith("QA_ONLY-")
                || upper.equals("SYNTHETIC_FIXTURE") || upper.startsWith("SYNTHETIC_FIXTURE_")
                || upper.startsWith("SYNTHETIC_FIXTURE-")
                || upper.equals("SYNTHETIC_TEST") || upper.startsWith("SYNTHETIC_TEST_")
                || upper.startsWith("SYNTHETIC_TEST-");
    }
}
