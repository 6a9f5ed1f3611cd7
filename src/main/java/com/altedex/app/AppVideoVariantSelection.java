/*
 * Holds a validated video-language preference and its mode. It derives the automatic language from
 * the app's resolved UI resource language through AppUiLocalePolicy, falling back to "en" when
 * that language is unsupported. read() builds an automatic selection from that language.
 * declaredLanguages narrows a caller's language list to supported resource languages.
 */
package com.altedex.app;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Immutable playback intent plus its persisted, app-scoped language preference. */
final class AppVideoVariantSelection {
    static final String AUTOMATIC = "automatic";
    static final String EXPLICIT = "explicit";
    private static final String PREFS = "altedex_video_language_v1";
    private static final String MODE = "mode";
    private static final String LANGUAGE = "language";
    private static final String REGION = "region";

    final String preferredLanguage;
    final String mode;

    AppVideoVariantSelection(String preferredLanguage, String mode) {
        // The language is normalised through AppVideoVariantPolicy.locale. An empty result is
        // allowed only in explicit mode, and any mode other than the two constants is rejected.
        // Example: ("", "explicit") passes, while ("en", "auto") fails the second check.
        String order = AppVideoVariantPolicy.locale(preferredLanguage);
        if (order.isEmpty() && !EXPLICIT.equals(mode)) {
            throw new IllegalArgumentException("Invalid automatic video language");
        }
        if (!AUTOMATIC.equals(mode) && !EXPLICIT.equals(mode))
            throw new IllegalArgumentException("Invalid video language mode");
        this.preferredLanguage = order;
        this.mode = mode;
    }

    static AppVideoVariantSelection read(Context context) {
        return new AppVideoVariantSelection(automaticLanguage(context), AUTOMATIC);
    }
    static String supportedLanguage(String deviceLocale) {
        return AppUiLocalePolicy.supportedResourceLanguage(deviceLocale);
    }
    static String automaticLanguage(Context context) {
        String supported = supportedLanguage(AppUiLocalePolicy.resolvedResourceLanguage(context));
        return supported.isEmpty() ? "en" : supported;
    }

    /**
     * Output follows the order of supportedResourceLanguages, not the input order. The inner break
     * adds a resource language once even if several inputs map to it. A null input yields an empty
     * unmodifiable list.
     */
    static List<String> declaredLanguages(List<String> languages) {
        ArrayList<String> supported = new ArrayList<>();
        if (languages == null) return Collections.unmodifiableList(supported);
        for (String resourceLanguage : AppUiLocalePolicy.supportedResourceLanguages()) {
            for (String candidate : languages) {
                if (resourceLanguage.equals(supportedLanguage(candidate))) {
                    supported.add(resourceLanguage);
                    break;
                }
            }
        }
        return Collections.unmodifiableList(supported);
    }
    static String selectedRegion(Context context) { return ""; }
    static boolean save(Context context, String language, boolean explicit) {
        return save(context, language, explicit, "");
    }
    static boolean save(Context context, String language, boolean explicit, String region) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(MODE, AUTOMATIC).putString(LANGUAGE, "")
            .putString(REGION, "").commit();
    }
    /**
     * Joins mode and language, for example "automatic:en-US", or "explicit:" for an empty explicit
     * language.
     */
    String key() { return mode + ':' + preferredLanguage; }
}
