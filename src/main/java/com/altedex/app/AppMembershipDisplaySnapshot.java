/*
 * Holds a short-lived, account-scoped summary of the last verified membership check for display.
 * scope hashes the API base, auth mode, user ID and country into a 64-character hex key.
 * fromVerifiedResponse and fromVerifiedFields build a snapshot only from valid data, and encode
 * and decode round-trip it as seven-key JSON. canDisplay, which decode also applies, accepts a
 * snapshot only for the same scope, within 24 hours of the check and before any known expiry.
 */
package com.altedex.app;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

final class AppMembershipDisplaySnapshot {
    static final String PREFERENCES = "altedex_membership_display_v1";
    static final String STORAGE_KEY = "last_known";
    /**
     * 24 hours in milliseconds, which is 86,400,000.
     */
    static final long DISPLAY_TTL_MS = 24L * 60L * 60L * 1000L;

    /**
     * A hex SHA-256 key that ties the snapshot to one account context; canDisplay compares it by
     * equality.
     */
    final String scope;
    final boolean wasActive;
    final String planCode;
    final String kind;
    final String validUntil;
    final long checkedAtMs;

    private AppMembershipDisplaySnapshot(
            String scope,
            boolean wasActive,
            String planCode,
            String kind,
            String validUntil,
            long checkedAtMs
    ) {
        this.scope = scope;
        this.wasActive = wasActive;
        this.planCode = planCode;
        this.kind = kind;
        this.validUntil = validUntil;
        this.checkedAtMs = checkedAtMs;
    }

    static String scope(String apiBaseUrl, String authMode, String userId, String country) {
        // A missing part, an auth mode other than guest or registered, or a country that is not
        // two uppercase letters each yield an empty scope, which validScope later rejects.
        if (apiBaseUrl == null || apiBaseUrl.trim().isEmpty()
                || userId == null || userId.trim().isEmpty()
                || (!"guest".equals(authMode) && !"registered".equals(authMode))
                || country == null || !country.matches("[A-Z]{2}")) {
            return "";
        }
        String base = apiBaseUrl.trim().replaceAll("/+$", "");
        StringBuilder scopeString = new StringBuilder("membership-display-v1");
        for (String part : new String[]{base, authMode, userId.trim(), country}) {
            // Each part is length-prefixed, for example "\n5:guest", so different splits of the
            // same characters, such as 'ab'+'c' and 'a'+'bc', hash differently.
            scopeString.append('\n').append(part.length()).append(':').append(part);
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(scopeString.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte value : digest) {
                hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException error) {
            // An empty scope on failure makes fromVerifiedFields return null rather than store an
            // unscoped snapshot.
            return "";
        }
    }

    static AppMembershipDisplaySnapshot fromVerifiedResponse(
            String scope,
            AppMembershipClient.Status status,
            long checkedAtMs
    ) {
        if (status == null) {
            return null;
        }
        // An inactive result is stored with empty fields, whatever entitlements came with it.
        if (!status.hasActiveMembership) {
            return fromVerifiedFields(scope, false, null, null, null, checkedAtMs);
        }
        if (status.entitlements.isEmpty()) {
            return null;
        }
        // A null validUntil from the chosen entitlement becomes an empty, open-ended expiry in
        // fromVerifiedFields.
        AppMembershipClient.Entitlement primary = status.primaryEntitlement();
        if (primary == null) {
            return null;
        }
        return fromVerifiedFields(
                scope,
                true,
                primary.planCode,
                primary.kind,
                primary.validUntil,
                checkedAtMs
        );
    }

    static AppMembershipDisplaySnapshot fromVerifiedFields(
            String scope,
            boolean hasActive,
            String planCode,
            String kind,
            String validUntil,
            long checkedAtMs
    ) {
        if (!validScope(scope) || checkedAtMs <= 0) {
            return null;
        }
        if (!hasActive) {
            return new AppMembershipDisplaySnapshot(scope, false, "", "", "", checkedAtMs);
        }
        // The planCode length is checked before trimming, so the 256 limit counts surrounding
        // whitespace.
        if (planCode == null || planCode.trim().isEmpty() || planCode.length() > 256
                || (!"subscription".equals(kind) && !"lifetime".equals(kind))) {
            return null;
        }
        String cleanUntil = validUntil == null ? "" : validUntil.trim();
        // expiryMs gives -1 for an unparseable time, which is never above a positive checkedAtMs,
        // so bad expiries and already-passed expiries are both rejected.
        if (cleanUntil.length() > 64
                || (!cleanUntil.isEmpty() && expiryMs(cleanUntil) <= checkedAtMs)) {
            return null;
        }
        return new AppMembershipDisplaySnapshot(
                scope,
                true,
                planCode.trim(),
                kind,
                cleanUntil,
                checkedAtMs
        );
    }

    boolean canDisplay(String expectedScope, long nowMs) {
        // A nowMs earlier than checkedAtMs, meaning the clock moved back, is refused. The age
        // limit is exclusive: checked at 1,000 and now 86,401,000 gives exactly 86,400,000, which
        // is already too old.
        if (!validScope(expectedScope) || !scope.equals(expectedScope)
                || checkedAtMs <= 0
                || nowMs < checkedAtMs
                || nowMs - checkedAtMs >= DISPLAY_TTL_MS) {
            return false;
        }
        // An active snapshot with an expiry stays displayable only while that expiry is after
        // nowMs; inactive or open-ended snapshots depend only on age.
        return !wasActive || validUntil.isEmpty() || expiryMs(validUntil) > nowMs;
    }

    String encode() {
        try {
            return new JSONObject()
                    .put("v", 1)
                    .put("scope", scope)
                    .put("active", wasActive)
                    .put("plan", planCode)
                    .put("kind", kind)
                    .put("until", validUntil)
                    .put("checkedAt", checkedAtMs)
                    .toString();
        } catch (JSONException error) {
            // decode refuses the empty string returned here.
            return "";
        }
    }

    static AppMembershipDisplaySnapshot decode(String encoded, String expectedScope, long nowMs) {
        if (encoded == null || encoded.isEmpty() || encoded.length() > 2048) {
            return null;
        }
        try {
            JSONObject object = new JSONObject(encoded);
            // Exactly the seven keys that encode writes are required. checkedAt may arrive as
            // Integer or Long because org.json uses Integer for a number that fits.
            if (object.length() != 7
                    || !(object.opt("v") instanceof Integer)
                    || object.getInt("v") != 1
                    || !(object.opt("scope") instanceof String)
                    || !(object.opt("active") instanceof Boolean)
                    || !(object.opt("plan") instanceof String)
                    || !(object.opt("kind") instanceof String)
                    || !(object.opt("until") instanceof String)
                    || !(object.opt("checkedAt") instanceof Long
                    || object.opt("checkedAt") instanceof Integer)) {
                return null;
            }
            String planCode = object.getString("plan");
            String kind = object.getString("kind");
            String validUntil = object.getString("until");
            boolean wasActive = object.getBoolean("active");
            // An inactive snapshot must have empty plan, kind and until, matching what
            // fromVerifiedFields writes; an active one must meet the same plan and kind rules.
            if (planCode.length() > 256
                    || validUntil.length() > 64
                    || (wasActive
                    ? planCode.trim().isEmpty()
                    || (!"subscription".equals(kind) && !"lifetime".equals(kind))
                    : !planCode.isEmpty() || !kind.isEmpty() || !validUntil.isEmpty())) {
                return null;
            }
            AppMembershipDisplaySnapshot snapshot = new AppMembershipDisplaySnapshot(
                    object.getString("scope"),
                    wasActive,
                    planCode,
                    kind,
                    validUntil,
                    object.getLong("checkedAt")
            );
            // Scope, age and expiry are checked through canDisplay, so a stale or foreign snapshot
            // decodes to null.
            return snapshot.canDisplay(expectedScope, nowMs) ? snapshot : null;
        } catch (RuntimeException | JSONException error) {
            return null;
        }
    }

    /**
     * Accepts only 64 lowercase hex characters, the form scope produces.
     */
    private static boolean validScope(String scope) {
        return scope != null && scope.matches("[a-f0-9]{64}");
    }

    /**
     * Accepts a fixed-shape ISO-8601 instant with optional three-digit milliseconds and either Z
     * or a ±HH:MM offset. The regex gates the string before parsing. Strict parsing then rejects
     * out-of-range fields such as month 13, and the whole string must be consumed. Returns -1 when
     * neither pattern fits.
     */
    private static long expiryMs(String timestamp) {
        if (!timestamp.matches(
                "\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}(?:\\.\\d{3})?(?:Z|[+-]\\d{2}:\\d{2})"
        )) {
            return -1;
        }
        for (String pattern : new String[]{
                "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
                "yyyy-MM-dd'T'HH:mm:ssXXX"
        }) {
            SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.US);
            formatter.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = formatter.parse(timestamp, position);
            if (date != null && position.getIndex() == timestamp.length()) {
                return date.getTime();
            }
        }
        return -1;
    }
}
