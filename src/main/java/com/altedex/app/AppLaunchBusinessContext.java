/*
 * Checks a launch-display response against the binding of the request that produced it, and
 * extracts its market country only when the body meets every rule. fromFresh accepts a response
 * only if its binding equals the expected one and resolvedCountry yields a code. It then returns
 * an Authority that keeps the response object, binding and country. Authority.current later
 * repeats the check against the present response and binding, so a replaced response, a changed
 * binding or an altered body invalidates it.
 */
package com.altedex.app;

import org.json.JSONArray;
import org.json.JSONObject;

/** Decides whether a launch-display response carries an authoritative market country. */
final class AppLaunchBusinessContext {
    private AppLaunchBusinessContext() {}

    static final class Binding {
        final String owner; final long identityGeneration; final int scopeGeneration;
        final int marketGeneration; final int requestGeneration; final String language;
        final String apiBase; final int versionCode; final String versionName;
        Binding(String owner, long identityGeneration, int scopeGeneration, int marketGeneration, int requestGeneration,
                String language, String apiBase, int versionCode, String versionName) {
            this.owner = owner; this.identityGeneration = identityGeneration; this.scopeGeneration = scopeGeneration;
            this.marketGeneration = marketGeneration; this.requestGeneration = requestGeneration; this.language = language;
            this.apiBase = apiBase; this.versionCode = versionCode; this.versionName = versionName;
        }
        boolean valid() {
            return owner != null && !owner.isEmpty() && identityGeneration >= 0L && scopeGeneration >= 0
                    && marketGeneration >= 0 && requestGeneration > 0 && language != null && !language.isEmpty()
                    && apiBase != null && apiBase.startsWith("https://") && versionCode > 0
                    && versionName != null && !versionName.isEmpty();
        }
        /**
         * Both sides must be valid and equal field by field; an invalid binding never matches
         * anything, itself included.
         */
        boolean same(Binding other) {
            return valid() && other != null && other.valid() && owner.equals(other.owner)
                    && identityGeneration == other.identityGeneration && scopeGeneration == other.scopeGeneration
                    && marketGeneration == other.marketGeneration && requestGeneration == other.requestGeneration
                    && language.equals(other.language) && apiBase.equals(other.apiBase)
                    && versionCode == other.versionCode && versionName.equals(other.versionName);
        }
    }

    static final class Authority {
        private final AppLaunchDisplayClient.Response response;
        private final Binding binding;
        final String country;
        private Authority(AppLaunchDisplayClient.Response response, Binding binding, String country) {
            this.response = response; this.binding = binding; this.country = country;
        }
        boolean current(AppLaunchDisplayClient.Response currentResponse, Binding currentBinding) {
            // The response is compared by reference, so an equal but distinct response object
            // fails, and the country is recomputed from the current body on every call.
            return currentResponse == response && binding.same(currentBinding)
                    && country.equals(resolvedCountry(currentResponse, binding));
        }
    }

    static Authority fromFresh(
            AppLaunchDisplayClient.Response response,
            Binding binding,
            Binding expectedBinding) {
        // A null, invalid or mismatched binding yields null rather than an Authority.
        if (binding == null || !binding.same(expectedBinding)) {
            return null;
        }
        String country = resolvedCountry(response, binding);
        if (country.isEmpty()) {
            return null;
        }
        return new Authority(response, binding, country);
    }

    private static String resolvedCountry(
            AppLaunchDisplayClient.Response response,
            Binding binding) {
        if (response == null || response.body == null || binding == null || !binding.valid()) return "";
        JSONObject body = response.body;
        Object rawCountry = body.opt("country");
        JSONArray items = body.optJSONArray("items");
        // Any failed rule yields an empty string, which fromFresh treats as no authority. The
        // country must be two uppercase letters, so "us" fails, and the language must equal the
        // binding's. If marketResolved is present it must be the boolean true, so the string
        // "true" fails. If unavailableReason is present it must be JSON null or empty, and items
        // must be a non-empty array.
        if (!(rawCountry instanceof String)
                || !((String) rawCountry).matches("[A-Z]{2}")
                || !"visible_v1".equals(body.opt("deliveryProtocol"))
                || !"app_launch".equals(body.opt("placement"))
                || !binding.language.equals(body.opt("language"))
                || (body.has("marketResolved") && !Boolean.TRUE.equals(body.opt("marketResolved")))
                || (body.has("unavailableReason")
                        && !body.isNull("unavailableReason")
                        && !"".equals(body.opt("unavailableReason")))
                || items == null
                || items.length() == 0) {
            return "";
        }
        return (String) rawCountry;
    }
}
