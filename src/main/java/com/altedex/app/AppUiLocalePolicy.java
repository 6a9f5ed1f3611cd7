package com.altedex.app;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.LocaleList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;

/**
 * The UI languages the app ships resources for (R.xml.locale_config) and the one it shows: the
 * saved App language, else the device language, else English.
 */
final class AppUiLocalePolicy {
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    /** AppMarketClient keeps the chosen App language here. */
    private static final String MARKET_PREFS = "altedex_market_selection";
    private static final String MARKET_LANGUAGE_KEY = "app_language_v1";
    private static final List<String> FALLBACK = Collections.singletonList("en");
    /** Null until the locale config was read from a Context; statics see FALLBACK until then. */
    private static volatile List<String> supported;

    private AppUiLocalePolicy() {}

    /** The device's own first language, not the app's, e.g. "en-US". */
    static String systemDeviceLanguageTag() {
        LocaleList locales = Resources.getSystem().getConfiguration().getLocales();
        Locale locale = locales.isEmpty() ? Locale.getDefault() : locales.get(0);
        return locale.toLanguageTag();
    }

    /** The config's order, each language once. */
    static List<String> supportedResourceLanguages() {
        List<String> languages = supported;
        return languages != null ? languages : FALLBACK;
    }

    /**
     * The shipped language for a tag: an exact match first, then by base language, so "en-US"
     * gives "en". Blank, "und" or unshipped tags give "".
     */
    static String supportedResourceLanguage(String languageTag) {
        if (languageTag == null || languageTag.trim().isEmpty()) return "";
        Locale locale = Locale.forLanguageTag(languageTag.trim().replace('_', '-'));
        if (locale.getLanguage().isEmpty()) return "";
        List<String> languages = supportedResourceLanguages();
        for (String language : languages) {
            if (language.equalsIgnoreCase(locale.toLanguageTag())) return language;
        }
        for (String language : languages) {
            if (Locale.forLanguageTag(language).getLanguage().equals(locale.getLanguage())) {
                return language;
            }
        }
        return "";
    }

    static String resolvedResourceLanguage(Context context) {
        Context application = load(context);
        String saved = application.getSharedPreferences(MARKET_PREFS, Context.MODE_PRIVATE)
                .getString(MARKET_LANGUAGE_KEY, "");
        String language = supportedResourceLanguage(saved);
        if (language.isEmpty()) language = supportedResourceLanguage(systemDeviceLanguageTag());
        return language.isEmpty() ? "en" : language;
    }

    /** A context whose resources use the resolved UI language; the passed context is unchanged. */
    static Context localizedContext(Context context) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(Locale.forLanguageTag(resolvedResourceLanguage(context)));
        return context.createConfigurationContext(configuration);
    }

    /** Reads the locale config once; a config that cannot be read is tried again next time. */
    private static Context load(Context context) {
        Context application = context.getApplicationContext();
        if (application == null) application = context;
        if (supported != null) return application;
        ArrayList<String> languages = new ArrayList<>();
        try (XmlResourceParser parser = application.getResources().getXml(R.xml.locale_config)) {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;
                    event = parser.next()) {
                if (event != XmlPullParser.START_TAG || !"locale".equals(parser.getName())) continue;
                String name = parser.getAttributeValue(ANDROID_NS, "name");
                String tag = name == null ? "" : Locale.forLanguageTag(name.trim()).toLanguageTag();
                if (!tag.equals("und") && !languages.contains(tag)) languages.add(tag);
            }
        } catch (Exception ignored) {
            return application;
        }
        if (!languages.isEmpty()) supported = Collections.unmodifiableList(languages);
        return application;
    }
}
