/*
 * Checks how AppUiLocalePolicy maps language tags onto the languages that have resources, of which
 * English is the only one, and how it falls back when the saved and device languages are
 * unsupported. The second test runs with a French device configuration and writes the saved choice
 * straight into the market selection preferences.
 */
package com.altedex.app;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class AppUiLocalePolicyTest {
    @Test
    public void tagsMapToShippedLanguagesOnly() {
        assertEquals("en", AppUiLocalePolicy.supportedResourceLanguage("en"));
        // Surrounding spaces and a region, whether written with a dash or an underscore, are
        // dropped, leaving the base language.
        assertEquals("en", AppUiLocalePolicy.supportedResourceLanguage(" en-US "));
        assertEquals("en", AppUiLocalePolicy.supportedResourceLanguage("en_GB"));
        // An unsupported, undetermined or null tag maps to the empty string, not to a language.
        assertEquals("", AppUiLocalePolicy.supportedResourceLanguage("fr-FR"));
        assertEquals("", AppUiLocalePolicy.supportedResourceLanguage("und"));
        assertEquals("", AppUiLocalePolicy.supportedResourceLanguage(null));
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void unsupportedSavedAndDeviceLanguagesFallBackToEnglish() {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("altedex_market_selection", Context.MODE_PRIVATE).edit()
                .putString("app_language_v1", "de-DE").commit();
        assertEquals("fr-FR", AppUiLocalePolicy.systemDeviceLanguageTag());
        assertEquals("en", AppUiLocalePolicy.resolvedResourceLanguage(app));
        assertEquals(Collections.singletonList("en"), AppUiLocalePolicy.supportedResourceLanguages());

        app.getSharedPreferences("altedex_market_selection", Context.MODE_PRIVATE).edit()
                .putString("app_language_v1", "en-US").commit();
        // With en-US saved, the localized context reports en as its first locale and resolves
        // strings the same way as the app context.
        Context localized = AppUiLocalePolicy.localizedContext(app);
        assertEquals("en", localized.getResources().getConfiguration().getLocales().get(0).toLanguageTag());
        assertEquals(app.getString(R.string.share_story_open_unavailable),
                localized.getString(R.string.share_story_open_unavailable));
    }
}
