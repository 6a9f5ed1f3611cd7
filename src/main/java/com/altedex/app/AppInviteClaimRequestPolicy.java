/*
 * Builds an immutable Request that fixes the invite code, installation credential, owner and
 * market for one claim. The matching methods later check it against current values. prepare
 * normalizes its inputs and returns null on any invalid or contradictory value. matchesCurrent and
 * matchesPinnedRequest normalize their arguments the same way and compare them field by field
 * against the sealed Request.
 */
package com.altedex.app;

import org.json.JSONObject;

/** Seals market and owner for one pending invite claim. */
final class AppInviteClaimRequestPolicy {
    private AppInviteClaimRequestPolicy() {}

    /**
     * Fields hold already normalized values, and the UTM data is kept only as serialized text.
     */
    static final class Request {
        final String code;
        final String installationCredential;
        final String ownerKey;
        final String country;
        private final String utmJson;
        private Request(String c, String k, String o, String m, String utm) {
            code = c;
            installationCredential = k;
            ownerKey = o;
            country = m;
            utmJson = utm;
        }

        /**
         * Rebuilds the UTM object from the stored text on each call, so the Request keeps no
         * mutable JSON object.
         */
        JSONObject utm() { return AppInviteLinkParser.restoreUtm(utmJson); }
    }

    static Request prepare(String code, String installation, String ownerPin,
            String owner, String marketPin, String market) { return prepare(code, null, installation,
            ownerPin, owner, marketPin, market); }

    static Request prepare(String code, JSONObject utm, String installation, String ownerPin, String owner,
            String marketPin, String currentMarket) {
        code = AppInviteAttributionPolicy.normalizeCode(code);
        String utmJson = AppInviteLinkParser.serializeUtm(utm);
        installation = installation == null ? "" : installation.trim();
        owner = owner == null ? "" : owner.trim();
        ownerPin = ownerPin == null ? "" : ownerPin.trim();
        currentMarket = AppInviteAttributionPolicy.normalizeSelectedMarketCountry(currentMarket);
        marketPin = AppInviteAttributionPolicy.normalizeSelectedMarketCountry(marketPin);
        // Returns null if the code fails normalization, the UTM cannot be serialized, the
        // credential is not 43 characters of [A-Za-z0-9_-], the owner is blank, or the current
        // market is not two letters.
        if (code == null || utmJson == null || !installation.matches("[A-Za-z0-9_-]{43}")
                || owner.isEmpty() || currentMarket.isEmpty()) return null;
        // Pins are optional, but a present pin must agree. For example, marketPin " de" becomes
        // "DE" and returns null against current market "FR".
        if (!ownerPin.isEmpty() && !ownerPin.equals(owner)) return null;
        if (!marketPin.isEmpty() && !marketPin.equals(currentMarket)) return null;
        // A non-empty market pin has just been shown to equal currentMarket, so country always
        // ends up as the normalized current market.
        return new Request(code, installation, owner, !marketPin.isEmpty() ? marketPin : currentMarket, utmJson);
    }

    /**
     * Ignores the credential and UTM data. A pending code that fails normalization yields null,
     * which never equals request.code.
     */
    static boolean matchesCurrent(Request request, String pendingCode, String owner, String currentMarket) {
        if (request == null) return false;
        String code = AppInviteAttributionPolicy.normalizeCode(pendingCode);
        owner = owner == null ? "" : owner.trim();
        currentMarket = AppInviteAttributionPolicy.normalizeSelectedMarketCountry(currentMarket);
        return request.code.equals(code) && request.ownerKey.equals(owner)
                && request.country.equals(currentMarket);
    }

    static boolean matchesPinnedRequest(
            Request request,
            String code,
            String bootstrapInstallationOwnerKey,
            String bootstrapMarketCountry
    ) {
        return matchesPinnedRequest(request, code, bootstrapInstallationOwnerKey, bootstrapMarketCountry, null);
    }

    /** Returns false when any field, including the UTM parameters, differs from the sealed request. */
    static boolean matchesPinnedRequest(
            Request request,
            String code,
            String bootstrapInstallationOwnerKey,
            String bootstrapMarketCountry,
            JSONObject utm
    ) {
        if (request == null) return false;
        code = AppInviteAttributionPolicy.normalizeCode(code);
        bootstrapInstallationOwnerKey = bootstrapInstallationOwnerKey == null ? "" : bootstrapInstallationOwnerKey.trim();
        bootstrapMarketCountry = AppInviteAttributionPolicy.normalizeSelectedMarketCountry(bootstrapMarketCountry);
        // UTM data is compared by its serialized text; if serialization returns null, equals
        // returns false.
        String utmJson = AppInviteLinkParser.serializeUtm(utm);
        return request.code.equals(code) && request.ownerKey.equals(bootstrapInstallationOwnerKey)
                && request.country.equals(bootstrapMarketCountry) && request.utmJson.equals(utmJson);
    }
}
