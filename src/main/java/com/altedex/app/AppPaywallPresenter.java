/*
 * Builds immutable paywall display state from story and episode details and membership status
 * flags. Text comes either from fixed English strings or from Android string resources read
 * through a Context. Both present overloads map the flags to a MembershipState with the same
 * precedence, blank a default access notice, cap the notice's length and derive whether recovery
 * is offered. The billing-label and terms helpers turn a catalog product into text. Each planTerms
 * overload detects an unusable period by comparing against its own billingPeriodLabel fallback, so
 * the two must keep returning identical strings.
 */
package com.altedex.app;

import android.content.Context;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Pure paywall presentation state. Membership read failure is not treated as inactive. */
final class AppPaywallPresenter {
    /**
     * CHECKING, ACTIVE_VERIFIED and NO_ACTIVE_MEMBERSHIP each come from one flag combination in
     * present; STATUS_UNAVAILABLE comes from two.
     */
    enum MembershipState { CHECKING, ACTIVE_VERIFIED, NO_ACTIVE_MEMBERSHIP, STATUS_UNAVAILABLE }
    enum Section { HERO, ACCESS_NOTICE, PLAN_OPTIONS, PLAN_BENEFITS, ACCOUNT_STATUS, CHECKOUT_STATUS }

    /**
     * Render order differs from the enum's declaration order, because benefits come before plan
     * options; one unmodifiable list is shared by every Presentation.
     */
    private static final List<Section> SECTION_ORDER = Collections.unmodifiableList(Arrays.asList(
            Section.HERO,
            Section.ACCESS_NOTICE,
            Section.PLAN_BENEFITS,
            Section.PLAN_OPTIONS,
            Section.ACCOUNT_STATUS,
            Section.CHECKOUT_STATUS
    ));

    /**
     * Value object filled by present; sectionOrder is always SECTION_ORDER, whatever the
     * constructor receives.
     */
    static final class Presentation {
        final String storyTitle;
        final String episodeContext;
        final String accessNotice;
        final String membershipStateLabel;
        final String membershipStateDetail;
        final String checkoutLabel;
        final String checkoutDetail;
        final boolean checkoutEnabled;
        final MembershipState membershipState;
        final boolean membershipRecoveryAvailable;
        final List<Section> sectionOrder;

        Presentation(String storyTitle, String episodeContext, String accessNotice,
                     String membershipStateLabel, String membershipStateDetail,
                     String checkoutLabel, String checkoutDetail, boolean checkoutEnabled,
                     MembershipState membershipState, boolean membershipRecoveryAvailable) {
            this.storyTitle = storyTitle;
            this.episodeContext = episodeContext;
            this.accessNotice = accessNotice;
            this.membershipStateLabel = membershipStateLabel;
            this.membershipStateDetail = membershipStateDetail;
            this.checkoutLabel = checkoutLabel;
            this.checkoutDetail = checkoutDetail;
            this.checkoutEnabled = checkoutEnabled;
            this.membershipState = membershipState;
            this.membershipRecoveryAvailable = membershipRecoveryAvailable;
            this.sectionOrder = SECTION_ORDER;
        }
    }

    private AppPaywallPresenter() {
    }

    /**
     * English variant of the Context overload below, with identical state logic; keep the two in
     * step when changing either.
     */
    static Presentation present(
            String storyTitle,
            int episodeNumber,
            String episodeTitle,
            boolean membershipStatusAvailable,
            boolean membershipCheckInProgress,
            boolean membershipLoaded,
            boolean membershipActive,
            String nativeAccessNotice
    ) {
        String cleanTitle = trim(storyTitle);
        String title = cleanTitle.isEmpty() ? "Member episodes" : cleanTitle;
        String context;
        // A zero or negative episode number gives a generic label instead. Example: 3 and "Pilot"
        // give "EP 03  ·  Pilot"; with %02d, 123 prints in full as "EP 123".
        if (episodeNumber > 0) {
            String cleanEpisodeTitle = trim(episodeTitle);
            String displayTitle = cleanEpisodeTitle.isEmpty() ? "Episode" : cleanEpisodeTitle;
            context = String.format(Locale.US, "EP %02d  ·  %s", episodeNumber, displayTitle);
        } else {
            context = "MEMBERSHIP ACCESS";
        }
        MembershipState membershipState;
        String stateLabel;
        String stateDetail;
        // Precedence matters: an unavailable status wins over an in-progress check, which wins
        // over loaded data. Loaded-but-inactive is the only path to NO_ACTIVE_MEMBERSHIP, and the
        // final branch covers "available, not checking, not loaded".
        if (!membershipStatusAvailable) {
            membershipState = MembershipState.STATUS_UNAVAILABLE;
            stateLabel = "STATUS UNAVAILABLE";
            stateDetail =
                    "We couldn't verify membership with the server. Access is not granted until verification succeeds.";
        } else if (membershipCheckInProgress) {
            membershipState = MembershipState.CHECKING;
            stateLabel = "CHECKING STATUS";
            stateDetail = "Checking membership for the current account…";
        } else if (membershipLoaded && membershipActive) {
            membershipState = MembershipState.ACTIVE_VERIFIED;
            stateLabel = "ACTIVE · VERIFIED";
            stateDetail = "This account has an active membership verified by the server.";
        } else if (membershipLoaded) {
            membershipState = MembershipState.NO_ACTIVE_MEMBERSHIP;
            stateLabel = "NO ACTIVE MEMBERSHIP";
            stateDetail = "No active membership is currently verified for this account.";
        } else {
            membershipState = MembershipState.STATUS_UNAVAILABLE;
            stateLabel = "STATUS UNAVAILABLE";
            stateDetail =
                    "We couldn't verify membership with the server. Access is not granted until verification succeeds.";
        }
        String access = trim(nativeAccessNotice);
        // A notice equal to this fixed default text, ignoring case, is blanked.
        if ("Explore Luma Plus".equalsIgnoreCase(access)) {
            access = "";
        }
        // Notices longer than 240 characters are cut to 237, trimmed, and given a single ellipsis
        // character. A 300-character notice therefore ends at no more than 238 characters.
        if (access.length() > 240) access = access.substring(0, 237).trim() + "…";
        // True exactly in the two branches that set STATUS_UNAVAILABLE: status unavailable, or
        // neither checking nor loaded. CHECKING, ACTIVE_VERIFIED and NO_ACTIVE_MEMBERSHIP all give
        // false.
        boolean recoveryAvailable =
                !membershipStatusAvailable || (!membershipCheckInProgress && !membershipLoaded);
        // The checkout label and detail are fixed disabled-payment text, while checkoutEnabled
        // simply mirrors membershipStatusAvailable.
        return new Presentation(title, context, access, stateLabel, stateDetail,
                "Membership checkout is disabled",
                "Local payments are disabled. This build will not charge you or change membership status.",
                membershipStatusAvailable, membershipState, recoveryAvailable);
    }

    /**
     * Same flow as the English overload, but every user-facing string is a resource read through
     * context; displayTitle is resolved even when no episode number is shown.
     */
    static Presentation present(
            Context context,
            String storyTitle,
            int episodeNumber,
            String episodeTitle,
            boolean membershipStatusAvailable,
            boolean membershipCheckInProgress,
            boolean membershipLoaded,
            boolean membershipActive,
            String nativeAccessNotice
    ) {
        String cleanTitle = trim(storyTitle);
        String title = cleanTitle.isEmpty() ? context.getString(R.string.paywall_member_episodes) : cleanTitle;
        String cleanEpisodeTitle = trim(episodeTitle);
        String displayTitle = cleanEpisodeTitle.isEmpty()
                ? context.getString(R.string.paywall_episode_fallback)
                : cleanEpisodeTitle;
        String episodeContext;
        if (episodeNumber > 0) {
            // The first configured locale controls number formatting in the episode context
            // string.
            Locale language = Locale.forLanguageTag(context.getResources().getConfiguration().getLocales().get(0).toLanguageTag());
            episodeContext = String.format(language, context.getString(R.string.home_episode_context),
                    episodeNumber, displayTitle);
        } else {
            episodeContext = context.getString(R.string.paywall_membership_access);
        }
        MembershipState membershipState;
        String stateLabel;
        String stateDetail;
        if (!membershipStatusAvailable) {
            membershipState = MembershipState.STATUS_UNAVAILABLE;
            stateLabel = context.getString(R.string.paywall_status_unavailable);
            stateDetail = context.getString(R.string.paywall_status_unavailable_detail);
        } else if (membershipCheckInProgress) {
            membershipState = MembershipState.CHECKING;
            stateLabel = context.getString(R.string.paywall_status_checking);
            stateDetail = context.getString(R.string.paywall_status_checking_detail);
        } else if (membershipLoaded && membershipActive) {
            membershipState = MembershipState.ACTIVE_VERIFIED;
            stateLabel = context.getString(R.string.paywall_status_active);
            stateDetail = context.getString(R.string.paywall_status_active_detail);
        } else if (membershipLoaded) {
            membershipState = MembershipState.NO_ACTIVE_MEMBERSHIP;
            stateLabel = context.getString(R.string.paywall_status_none);
            stateDetail = context.getString(R.string.paywall_status_none_detail);
        } else {
            membershipState = MembershipState.STATUS_UNAVAILABLE;
            stateLabel = context.getString(R.string.paywall_status_unavailable);
            stateDetail = context.getString(R.string.paywall_status_unavailable_detail);
        }
        String access = trim(nativeAccessNotice);
        // Blanks both the fixed English default and its localized title, each compared ignoring
        // case.
        if ("Explore Luma Plus".equalsIgnoreCase(access)
                || context.getString(R.string.profile_membership_explore_title).equalsIgnoreCase(access)) {
            access = "";
        }
        if (access.length() > 240) access = access.substring(0, 237).trim() + "…";
        boolean recoveryAvailable =
                !membershipStatusAvailable || (!membershipCheckInProgress && !membershipLoaded);
        return new Presentation(title, episodeContext, access, stateLabel, stateDetail,
                context.getString(R.string.paywall_checkout_unavailable),
                context.getString(R.string.paywall_checkout_detail),
                membershipStatusAvailable, membershipState, recoveryAvailable);
    }

    /**
     * Kind and unit must match exactly, without trimming or case folding, unlike
     * AppPaywallPlanSelection.planKeyForProduct. Example: count 1 and "week" give "Every week";
     * count 3 and "month" give "Every 3 months"; "Week" or count 0 gives the unavailable text.
     */
    static String billingPeriodLabel(AppMembershipCatalogClient.Product product) {
        if (product == null) return "Billing period unavailable";
        if ("lifetime".equals(product.billingKind)) return "Lifetime";
        if (!"subscription".equals(product.billingKind) || product.billingPeriodCount < 1) {
            return "Billing period unavailable";
        }
        String unit = product.billingPeriodUnit == null ? "" : product.billingPeriodUnit;
        switch (unit) {
            case "day":
            case "week":
            case "month":
            case "year":
                String noun = product.billingPeriodCount == 1
                        ? unit
                        : product.billingPeriodCount + " " + unit + "s";
                return "Every " + noun;
            default:
                return "Billing period unavailable";
        }
    }

    /**
     * Chooses a singular or plural noun resource, then formats it with the every-one or every-many
     * pattern; count 3 in months passes 3 plus the plural noun.
     */
    static String billingPeriodLabel(Context context, AppMembershipCatalogClient.Product product) {
        if (product == null) return context.getString(R.string.paywall_period_unavailable);
        if ("lifetime".equals(product.billingKind)) return context.getString(R.string.paywall_period_lifetime);
        if (!"subscription".equals(product.billingKind) || product.billingPeriodCount < 1) {
            return context.getString(R.string.paywall_period_unavailable);
        }
        String unit = product.billingPeriodUnit == null ? "" : product.billingPeriodUnit;
        String noun;
        switch (unit) {
            case "day":
                noun = context.getString(product.billingPeriodCount == 1 ? R.string.paywall_day : R.string.paywall_days);
                break;
            case "week":
                noun = context.getString(product.billingPeriodCount == 1 ? R.string.paywall_week : R.string.paywall_weeks);
                break;
            case "month":
                noun = context.getString(product.billingPeriodCount == 1 ? R.string.paywall_month : R.string.paywall_months);
                break;
            case "year":
                noun = context.getString(product.billingPeriodCount == 1 ? R.string.paywall_year : R.string.paywall_years);
                break;
            default:
                return context.getString(R.string.paywall_period_unavailable);
        }
        if (product.billingPeriodCount == 1) {
            return context.getString(R.string.paywall_period_every_one, noun);
        }
        return context.getString(R.string.paywall_period_every_many, product.billingPeriodCount, noun);
    }

    /**
     * Always formats with Locale.US through the two-argument formatter overload; a malformed
     * amount or currency yields "".
     */
    static String priceLabel(AppMembershipCatalogClient.Product product) {
        if (product == null) return "";
        return AppPaywallPriceFormatter.format(product.price, product.currencyCode);
    }

    /**
     * Joins non-blank parts as sentences separated by ". ": title, price, billing period,
     * description and the selected or tap-to-select hint. Example: "Weekly", "USD 4.99", "Every
     * week", a blank description and the selected hint give "Weekly. USD 4.99. Every week. "
     * followed by that hint.
     */
    static String planSelectionAccessibilityLabel(
            Context context,
            AppMembershipCatalogClient.Product plan,
            boolean selected
    ) {
        if (plan == null) return context.getString(R.string.paywall_invalid_catalog);
        StringBuilder label = new StringBuilder();
        appendSentence(label, trim(plan.title));
        appendSentence(label, priceLabel(plan));
        appendSentence(label, billingPeriodLabel(context, plan));
        appendSentence(label, trim(plan.description));
        appendSentence(label, context.getString(selected
                ? R.string.paywall_selected_accessibility
                : R.string.paywall_tap_select_accessibility));
        return label.toString();
    }

    static String planTerms(AppMembershipCatalogClient.Product product) {
        if (product == null) {
            return "Trial and billing terms are unavailable until the current membership catalog loads.";
        }
        if ("lifetime".equals(product.billingKind)) {
            return "Trial information is not provided by the current catalog. The catalog lists lifetime access with no recurring period.";
        }
        if (!"subscription".equals(product.billingKind)) {
            return "Trial information is not provided by the current catalog. Billing details are unavailable for this catalog product.";
        }
        // Relies on billingPeriodLabel returning exactly this fallback text for an unusable
        // subscription period.
        if ("Billing period unavailable".equals(billingPeriodLabel(product))) {
            return "Trial information is not provided by the current catalog. The subscription period is unavailable in this catalog.";
        }
        return "Trial information is not provided by the current catalog. Renewal and cancellation details are not provided by the web catalog.";
    }

    static String planTerms(Context context, AppMembershipCatalogClient.Product product) {
        if (product == null) return context.getString(R.string.paywall_trial_unavailable);
        String trialUnknown = context.getString(R.string.paywall_trial_not_provided);
        if ("lifetime".equals(product.billingKind)) {
            return context.getString(R.string.paywall_lifetime_terms, trialUnknown);
        }
        if (!"subscription".equals(product.billingKind)) {
            return trialUnknown + " " + context.getString(R.string.paywall_unknown_billing_kind);
        }
        String period = billingPeriodLabel(context, product);
        // Works because the Context billingPeriodLabel returns exactly this resource string for
        // any unusable period.
        if (context.getString(R.string.paywall_period_unavailable).equals(period)) {
            return context.getString(R.string.paywall_subscription_period_missing, trialUnknown);
        }
        return context.getString(R.string.paywall_subscription_terms_current, trialUnknown);
    }

    private static String trim(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Blank values add nothing; the separator is added only between sentences, so there is never a
     * leading ". ".
     */
    private static void appendSentence(StringBuilder target, String value) {
        if (value == null || value.trim().isEmpty()) return;
        if (target.length() > 0) target.append(". ");
        target.append(value.trim());
    }
}
