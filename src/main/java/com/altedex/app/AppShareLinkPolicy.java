/*
 * Validates and normalizes share links. Candidate text must be a single https URL with a host, no
 * user info, no fragment and no port other than 443. Invite links must be accepted by
 * AppInviteLinkParser and carry the code the server reported. Series story links are rebuilt from
 * a verified invite by swapping the path and keeping only the invite and utm query parameters.
 * Every method signals rejection with an empty string rather than null, so callers test the result
 * with isEmpty().
 */
package com.altedex.app;

import android.net.Uri;

import java.net.URI;

final class AppShareLinkPolicy {
    private AppShareLinkPolicy() {}

    static boolean isPublicHttpsText(String candidate) {
        // Cheap checks run before any parsing: null, empty and texts over 2048 characters are
        // rejected outright.
        if (candidate == null || candidate.isEmpty() || candidate.length() > 2048) return false;
        // Any whitespace, control or invisible Unicode formatting character anywhere in the text
        // rejects it, so a link cannot hide extra content.
        for (int i = 0; i < candidate.length(); i++) {
            char character = candidate.charAt(i);
            if (Character.isWhitespace(character) || Character.isISOControl(character)
                || Character.getType(character) == Character.FORMAT) return false;
        }
        try {
            URI uri = new URI(candidate);
            return "https".equals(uri.getScheme()) && uri.getHost() != null
                && uri.getRawUserInfo() == null && uri.getRawFragment() == null
                && (uri.getPort() == -1 || uri.getPort() == 443);
        } catch (Exception ignored) {
            return false;
        }
    }

    static String verifiedInvite(String inviteUrl, String serverCode) {
        // A null server code is treated as a failed verification.
        if (!isPublicHttpsText(inviteUrl) || serverCode == null) return "";
        AppInviteLinkParser.Result parsed = AppInviteLinkParser.parse(
            inviteUrl, false, "", "", -1, BuildConfig.RELEASE_INVITE_HOST, 443);
        // The code comparison ignores case, so a parsed "AbC" matches a server code "abc"; on
        // success the caller's original string is returned unchanged.
        if (parsed == null || !parsed.code.equalsIgnoreCase(serverCode)) return "";
        return inviteUrl;
    }

    static String storyUrl(String seriesId, String inviteUrl, String serverCode) {
        String verifiedInviteUrl = verifiedInvite(inviteUrl, serverCode);
        // The series id is limited to 2 to 64 letters, digits, underscores or hyphens, so it forms
        // a single path segment without escaping.
        if (verifiedInviteUrl.isEmpty() || seriesId == null
            || !seriesId.matches("[A-Za-z0-9_-]{2,64}")) return "";
        Uri inviteUri = Uri.parse(inviteUrl);
        // Scheme, host and port come from the verified invite; only the path and query change.
        Uri.Builder builder = inviteUri.buildUpon()
            .path("/series/" + seriesId)
            .clearQuery();
        String[] preservedKeys = new String[]{
            "invite", "utm_source", "utm_medium", "utm_campaign", "utm_id",
            "utm_term", "utm_content"
        };
        for (String key : preservedKeys) {
            String value = inviteUri.getQueryParameter(key);
            if (value != null) builder.appendQueryParameter(key, value);
        }
        return builder.build().toString();
    }

    static String verifiedStory(String candidateUrl, String seriesId,
                                String inviteUrl, String serverCode) {
        // Exact string equality is required, so a candidate that differs only in parameter order
        // or encoding is still rejected.
        String expected = storyUrl(seriesId, inviteUrl, serverCode);
        return !expected.isEmpty() && isPublicHttpsText(candidateUrl)
            && expected.equals(candidateUrl)
            ? candidateUrl
            : "";
    }

    // Accept only public https invite or series routes, keep the parsed invite
    // code and the utm parameters, and drop every other query parameter.
    static String canonicalShareUrl(String candidate) {
        if (!isPublicHttpsText(candidate)) return "";
        Uri uri = Uri.parse(candidate);
        String path = uri.getPath();
        // A trailing slash is tolerated only on the invite route.
        boolean inviteRoute = "/invite".equals(path) || "/invite/".equals(path);
        boolean seriesRoute = path != null && path.matches("/series/[A-Za-z0-9_-]{2,64}");
        if (!inviteRoute && !seriesRoute) return "";
        // The parser always sees an /invite path built from the candidate's own query, so a series
        // link is accepted only if it also carries an invite code the parser recognizes.
        AppInviteLinkParser.Result parsed = AppInviteLinkParser.parse(
            uri.buildUpon().path("/invite").build().toString(),
            false, "", "", -1, BuildConfig.RELEASE_INVITE_HOST, 443);
        if (parsed == null) return "";
        // Both "/invite" and "/invite/" are normalized to "/invite"; a series path is kept as
        // written.
        Uri.Builder canonical = uri.buildUpon().path(inviteRoute ? "/invite" : path)
            .clearQuery();
        // The invite value written out is the parsed code, not the raw query text.
        canonical.appendQueryParameter("invite", parsed.code);
        String[] utmKeys = new String[]{
            "utm_source", "utm_medium", "utm_campaign", "utm_id", "utm_term",
            "utm_content"
        };
        for (String key : utmKeys) {
            String value = uri.getQueryParameter(key);
            if (value != null) canonical.appendQueryParameter(key, value);
        }
        return canonical.build().toString();
    }
}
