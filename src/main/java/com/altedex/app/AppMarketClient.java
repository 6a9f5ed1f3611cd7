/*
 * Loads the list of country markets from the App API through AppPageDataCache, validates every
 * entry, keeps the last good list in memory, and stores the chosen country and App language in
 * private SharedPreferences. loadMarketsCached gives the cache a network fetch and a validating
 * policy. Its result handler parses the value, publishes configuredMarkets, sets
 * configurationLoaded, reconciles the saved selection with the new list, and then posts the
 * outcome to the main thread. The selection writers go through setSelection, which refuses to
 * write until a list has loaded. Language resolution tries a saved or requested language first,
 * then the device language, then the market default.
 */
package com.altedex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class AppMarketClient {

  static final String COUNTRY_KEY = "country_code_v1";
  private static final String LANGUAGE_KEY = "app_language_v1";
  private static final String CONTENT_LANGUAGE_UPDATED_AT_KEY =
      "catalog_content_language_updated_at_v1";

  private static final String PREFS = "altedex_market_selection";
  /**
   * Five minutes (5 × 60 × 1000 = 300000 ms), passed to the page cache as the freshness window for
   * the markets entry.
   */
  static final long MARKETS_FRESH_MS = 5 * 60 * 1000L;
  /**
   * Both hooks call parseMarkets only to validate and discard its result, so a payload that cannot
   * be parsed throws instead of being written to disk or shown from cache; the JSON is passed
   * through unchanged.
   */
  private static final AppPageDataCache.Policy CACHE_POLICY = new AppPageDataCache.Policy() {
    @Override
    public JSONObject forDisk(JSONObject value) throws Exception {
      parseMarkets(value);
      return value;
    }

    @Override
    public AppPageDataCache.Display forCached(
        JSONObject value, long cachedAtMs, long nowMs, boolean stale) throws Exception {
      parseMarkets(value);
      return new AppPageDataCache.Display(value, stale, true);
    }
  };

  interface Callback {
    void onComplete(List<Market> markets, Exception error);
  }

  interface CachedCallback {
    void onResult(
        List<Market> markets, Exception error, AppPageDataCache.State state);
  }

  private final String apiBaseUrl;
  private final SharedPreferences preferences;
  private final AppPageDataCache pageCache;
  /**
   * True only while configuredMarkets holds a successfully parsed list; volatile, like
   * configuredMarkets, so that readers on any thread see what the cache result handler last wrote.
   */
  private volatile boolean configurationLoaded;
  /**
   * Shared by all instances and created lazily by mainHandler().
   */
  private static volatile Handler mainHandler;
  private volatile List<Market> configuredMarkets = Collections.emptyList();

  AppMarketClient(Context context, String apiBaseUrl) {
    this(context, apiBaseUrl, AppPageDataCache.forContext(context));
  }
  AppMarketClient(
      Context context,
      String apiBaseUrl,
      AppPageDataCache pageCache) {
    this.apiBaseUrl = normalizeBase(apiBaseUrl);
    this.preferences =
        context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    this.pageCache = pageCache;
  }
  /**
   * Forces a refresh and forwards only the final state, so intermediate cached deliveries never
   * reach a Callback; a null callback is allowed.
   */
  void loadMarkets(Callback callback) {
    loadMarketsCached(true, (markets, error, state) -> {
      if (state.isFinal && callback != null) {
        callback.onComplete(markets, error);
      }
    });
  }

  void loadMarketsCached(boolean forceRefresh, CachedCallback callback) {
    // The cache key includes the normalized base URL, so different API bases never share a cached
    // market list.
    pageCache.load(
        AppPageDataCache.key("markets-v1", apiBaseUrl),
        forceRefresh,
        MARKETS_FRESH_MS,
        CACHE_POLICY,
        () -> {
          // normalizeBase turns null, blank or slash-only input into "", and this check fails the
          // fetch instead of requesting a relative URL.
          if (apiBaseUrl.isEmpty()) {
            throw new IOException("The App API is not configured for this build.");
          }
          return fetchMarketsResponse();
        },
        (value, error, state) -> {
          List<Market> loaded = null;
          if (value != null) {
            // The value is parsed again here because the cache may deliver a stored payload; a
            // parse failure replaces any cache error with the parse error.
            try {
              List<Market> parsed = parseMarkets(value);
              configuredMarkets =
                  Collections.unmodifiableList(new ArrayList<>(parsed));
              configurationLoaded = true;
              // Runs after configurationLoaded is set, because setSelection inside
              // initializeSelection returns false while it is unset.
              initializeSelection(parsed);
              loaded = parsed;
            } catch (Exception parseError) {
              error = parseError;
            }
          }
          // Only a final state with nothing usable clears the in-memory list, so a non-final
          // delivery without a value keeps the markets that are already loaded.
          if (loaded == null && state.isFinal) {
            configuredMarkets = Collections.emptyList();
            configurationLoaded = false;
          }
          // The callback always gets a list, empty on failure, never null.
          List<Market> deliveredMarkets =
              loaded != null ? loaded : Collections.emptyList();
          Exception deliveredError = error;
          if (callback == null) return;
          Handler main = AppMarketClient.mainHandler;
          if (main == null) {
            main = mainHandler();
          }
          // The result is always posted rather than called directly, so callbacks run on the main
          // looper after the current cache callback returns.
          main.post(() ->
              callback.onResult(deliveredMarkets, deliveredError, state));
        });
  }

  /**
   * Double-checked locking: the volatile field makes a Handler created under the lock visible to
   * later unsynchronized reads.
   */
  private static Handler mainHandler() {
    Handler value = AppMarketClient.mainHandler;
    if (value != null) return value;
    synchronized (AppMarketClient.class) {
      value = AppMarketClient.mainHandler;
      if (value == null) {
        value = new Handler(Looper.getMainLooper());
        AppMarketClient.mainHandler = value;
      }
      return value;
    }
  }

  List<Market> markets() {
    return configuredMarkets;
  }

  boolean isConfigurationLoaded() {
    return configurationLoaded;
  }

  Market selectedMarket() {
    if (!configurationLoaded) return null;
    // The stored code is uppercased and looked up in the current list, so a saved country that the
    // latest list dropped gives null.
    String code = preferences.getString(COUNTRY_KEY, "").toUpperCase(Locale.ROOT);
    for (Market market : configuredMarkets) {
      if (market.countryCode.equals(code)) return market;
    }
    return null;
  }

  String selectedCountry() {
    Market market = selectedMarket();
    return market == null ? "" : market.countryCode;
  }

  String selectedAppLanguage() {
    Market market = selectedMarket();
    if (market == null) return "";
    String saved = preferences.getString(LANGUAGE_KEY, "");
    // The saved language counts only while it is still one of the market's locales, compared
    // case-insensitively; it is returned as stored, not in the list's spelling.
    return containsLocale(market.appLocales, saved) ? saved : "";
  }

  String preferredLanguage(Market market) {
    // The saved language applies only when the market asked about is the selected one; any other
    // market falls through to the device and default rules.
    String savedLanguage =
        market != null && market.countryCode.equals(selectedCountry())
            ? selectedAppLanguage()
            : "";
    return resolveMarketLanguage(
        market,
        savedLanguage,
        AppUiLocalePolicy.systemDeviceLanguageTag());
  }

  /**
   * Tries the saved language by best match, then the device tag, then the market default. For
   * example, with locales [en-US, de-DE], saved "" and device "de-AT": no exact match, no locale
   * equal to "de", but the base of de-DE matches, so the result is "de-DE".
   */
  static String resolveMarketLanguage(
      Market market, String savedLanguage, String preferredDeviceLanguageTag) {
    if (market == null || market.appLocales.isEmpty()) {
      return "";
    }
    String contentPreferred = marketLocaleForContentLanguage(market, savedLanguage);
    if (!contentPreferred.isEmpty()) {
      return contentPreferred;
    }
    String deviceMatch = bestLocaleMatch(market.appLocales, preferredDeviceLanguageTag);
    if (deviceMatch != null) {
      return deviceMatch;
    }
    // configuredLocale returns "" when the default is not listed, so the result can be empty.
    return configuredLocale(market.appLocales, market.defaultAppLocale);
  }

  static String marketLocaleForContentLanguage(Market market, String language) {
    if (market == null) return "";
    String match = bestLocaleMatch(market.appLocales, language);
    return match == null ? "" : match;
  }

  String appLanguageForSelectedMarket() {
    return selectedAppLanguage();
  }

  boolean supportsSelectedMarketLanguage(String language) {
    Market market = selectedMarket();
    // Needs an exact case-insensitive match; unlike bestLocaleMatch there is no base-language
    // fallback.
    return market != null && !configuredLocale(market.appLocales, language).isEmpty();
  }

  /**
   * Requires a listed country and a listed locale. It stores the canonical country code and the
   * language as given after trimming, and commit() writes synchronously and reports success.
   */
  boolean setSelection(String countryCode, String appLanguage) {
    if (!configurationLoaded) return false;
    String normalizedCountry =
        countryCode == null ? "" : countryCode.trim().toUpperCase(Locale.ROOT);
    String normalizedLanguage = appLanguage == null ? "" : appLanguage.trim();
    Market market = findCountry(configuredMarkets, normalizedCountry);
    if (market == null || !containsLocale(market.appLocales, normalizedLanguage)) {
      return false;
    }
    return preferences
        .edit()
        .putString(COUNTRY_KEY, market.countryCode)
        .putString(LANGUAGE_KEY, normalizedLanguage)
        .commit();
  }

  /**
   * Maps the requested language to a market locale by best match and rejects the call when nothing
   * matches; on success it stamps the content-language update time.
   */
  boolean setSelectionByUser(String countryCode, String preferredLanguage) {
    if (!configurationLoaded) return false;
    String normalizedCountry =
        countryCode == null ? "" : countryCode.trim().toUpperCase(Locale.ROOT);
    Market market = findCountry(configuredMarkets, normalizedCountry);
    String language = marketLocaleForContentLanguage(market, preferredLanguage);
    if (market == null || language.isEmpty()) {
      return false;
    }
    if (!setSelection(normalizedCountry, language)) return false;
    return markContentLanguageUpdated(System.currentTimeMillis());
  }

  /**
   * The loaded check happens inside setSelection. When the requested language matches no locale,
   * this falls back to the device language and then the market default instead of failing.
   */
  boolean setMarketByUser(String countryCode, String preferredLanguage) {
    String normalizedCountry =
        countryCode == null ? "" : countryCode.trim().toUpperCase(Locale.ROOT);
    Market market = null;
    for (Market candidate : configuredMarkets) {
      if (candidate.countryCode.equals(normalizedCountry)) {
        market = candidate;
        break;
      }
    }
    if (market == null) return false;
    String language = marketLocaleForContentLanguage(market, preferredLanguage);
    if (language.isEmpty()) {
      language =
          resolveMarketLanguage(
              market,
              "",
              AppUiLocalePolicy.systemDeviceLanguageTag());
    }
    if (language.isEmpty()) return false;
    if (!setSelection(normalizedCountry, language)) return false;
    return markContentLanguageUpdated(System.currentTimeMillis());
  }

  /**
   * 0 means never stamped, cleared, or reset by an empty server language.
   */
  long appLanguageUpdatedAtMs() {
    return preferences.getLong(CONTENT_LANGUAGE_UPDATED_AT_KEY, 0L);
  }

  /**
   * A non-blank server language that matches no locale is rejected. A null or blank one resets to
   * the device or default language and stores a timestamp of 0. Returns true only when the
   * effective selected language actually changed.
   */
  boolean applyServerAppLanguage(String language, long updatedAtMs) {
    Market market = selectedMarket();
    if (market == null) return false;
    String previousLanguage = selectedAppLanguage();
    String locale = marketLocaleForContentLanguage(market, language);
    if (locale.isEmpty()) {
      if (language != null && !language.trim().isEmpty()) return false;
      locale =
          resolveMarketLanguage(
              market,
              "",
              AppUiLocalePolicy.systemDeviceLanguageTag());
    }
    if (locale.isEmpty()) return false;
    if (!setSelection(market.countryCode, locale)) return false;
    // apply() writes asynchronously, unlike the commit() in setSelection.
    preferences
        .edit()
        .putLong(
            CONTENT_LANGUAGE_UPDATED_AT_KEY,
            contentLanguageUpdatedAt(language, updatedAtMs))
        .apply();
    return !previousLanguage.equals(selectedAppLanguage());
  }

  /**
   * For example ("", 123) gives 0, ("de", -5) gives 0 and ("de", 123) gives 123.
   */
  static long contentLanguageUpdatedAt(String language, long updatedAtMs) {
    return language == null || language.trim().isEmpty() ? 0 : Math.max(0, updatedAtMs);
  }

  /**
   * Unlike resolveMarketLanguage, the explicit preference must match exactly, and the last
   * fallback is an English locale, which may be "".
   */
  static String resolveAppLanguage(
      List<String> appLocales,
      String preferredLanguage,
      String preferredDeviceLanguageTag) {
    String explicitPreference = configuredLocale(appLocales, preferredLanguage);
    if (!explicitPreference.isEmpty()) {
      return explicitPreference;
    }
    String deviceMatch = bestLocaleMatch(appLocales, preferredDeviceLanguageTag);
    if (deviceMatch != null) {
      return deviceMatch;
    }
    return englishAppLocale(appLocales);
  }

  /**
   * Best match for "en": an exact "en" wins, otherwise the first locale whose base is en, so
   * [de-DE, en-GB] gives "en-GB".
   */
  static String englishAppLocale(List<String> appLocales) {
    String locale = bestLocaleMatch(appLocales, "en");
    return locale == null ? "" : locale;
  }

  static String requireEnglishAppLocale(List<String> appLocales) throws IOException {
    String locale = englishAppLocale(appLocales);
    if (locale.isEmpty()) {
      throw new IOException("The market service returned a market without an English App language.");
    }
    return locale;
  }

  /**
   * Called for each entry in parseMarkets, so one market with a bad default makes the whole
   * response fail instead of just skipping that market.
   */
  static String requireMarketDefaultAppLocale(List<String> appLocales, String defaultAppLocale)
      throws IOException {
    String locale = configuredLocale(appLocales, defaultAppLocale);
    if (locale.isEmpty()
        || !"en".equals(AppUiLocalePolicy.supportedResourceLanguage(locale))) {
      throw new IOException(
          "The market service returned a default App language that is not an enabled English locale.");
    }
    return locale;
  }

  /**
   * Returns the list's own spelling of the matched locale.
   */
  static String configuredLocale(List<String> appLocales, String locale) {
    if (appLocales == null || locale == null || locale.trim().isEmpty()) return "";
    String normalized = locale.trim();
    for (String candidate : appLocales) {
      if (candidate.equalsIgnoreCase(normalized)) return candidate;
    }
    return "";
  }

  void clearSelection() {
    preferences.edit()
        .remove(COUNTRY_KEY)
        .remove(LANGUAGE_KEY)
        .remove(CONTENT_LANGUAGE_UPDATED_AT_KEY)
        .apply();
  }

  /**
   * Keeps the saved country only if it is still in the list and there is a language for it;
   * otherwise every selection key, the timestamp included, is removed. The language is recomputed
   * from the saved one and written back, and the timestamp is left alone.
   */
  private void initializeSelection(List<Market> markets) {
    String savedCountry =
        preferences.getString(COUNTRY_KEY, "").toUpperCase(Locale.ROOT);
    String initialCountry = resolveInitialMarketCountry(markets, savedCountry);
    Market market = findCountry(markets, initialCountry);
    if (market == null) {
      clearSelection();
      return;
    }
    String language =
        resolveMarketLanguage(
            market,
            preferences.getString(LANGUAGE_KEY, ""),
            AppUiLocalePolicy.systemDeviceLanguageTag());
    if (language.isEmpty()) {
      clearSelection();
      return;
    }
    setSelection(market.countryCode, language);
  }

  /**
   * No country is picked when none is saved; "" leads initializeSelection to clear the selection.
   */
  static String resolveInitialMarketCountry(List<Market> markets, String savedCountry) {
    return resolveSavedMarketCountry(markets, savedCountry);
  }

  static String resolveSavedMarketCountry(List<Market> markets, String savedCountry) {
    String normalized =
        savedCountry == null ? "" : savedCountry.trim().toUpperCase(Locale.ROOT);
    Market saved = findCountry(markets == null ? Collections.emptyList() : markets, normalized);
    return saved == null ? "" : saved.countryCode;
  }

  /**
   * Negative times are stored as 0.
   */
  private boolean markContentLanguageUpdated(long updatedAtMs) {
    return preferences
        .edit()
        .putLong(CONTENT_LANGUAGE_UPDATED_AT_KEY, Math.max(0, updatedAtMs))
        .commit();
  }

  /**
   * Redirects are not followed, so a 3xx is reported as a failed request with its status. Connect
   * and read time out after 5 s and 8 s.
   */
  private JSONObject fetchMarketsResponse() throws Exception {
    HttpURLConnection connection = null;
    try {
      URL url = new URL(apiBaseUrl + "/app/markets");
      connection = (HttpURLConnection) url.openConnection();
      connection.setInstanceFollowRedirects(false);
      connection.setRequestMethod("GET");
      connection.setConnectTimeout(5000);
      connection.setReadTimeout(8000);
      connection.setRequestProperty("Accept", "application/json");
      int status = connection.getResponseCode();
      InputStream stream =
          status >= 400 ? connection.getErrorStream() : connection.getInputStream();
      // 256 × 1024 = 262144 bytes at most. With no stream the body becomes "{}", which has no
      // message and, on a 2xx, fails parsing because there is no markets array.
      String body = stream == null ? "{}" : readBounded(stream, 256 * 1024);
      if (status < 200 || status >= 300) {
        String message = "Market configuration request failed (HTTP " + status + ").";
        String apiMessage = apiErrorMessage(body);
        throw new IOException(apiMessage.isEmpty() ? message : message + " " + apiMessage);
      }
      JSONObject response = new JSONObject(body);
      // Validated before returning, so the cache never stores a response that parseMarkets
      // rejects.
      parseMarkets(response);
      return response;
    } finally {
      if (connection != null) connection.disconnect();
    }
  }

  /**
   * A missing markets array throws. Non-object entries, codes that are not two letters, blank
   * names and repeated codes are skipped, the first entry for a code winning. An empty array gives
   * an empty, valid list.
   */
  private static List<Market> parseMarkets(JSONObject response) throws Exception {
    JSONArray values = response.optJSONArray("markets");
    if (values == null) throw new IOException("The market service returned an invalid response.");
    ArrayList<Market> markets = new ArrayList<>();
    for (int index = 0; index < values.length(); index++) {
      JSONObject item = values.optJSONObject(index);
      if (item == null) continue;
      String countryCode =
          item.optString("countryCode", "").trim().toUpperCase(Locale.ROOT);
      String countryName = item.optString("countryName", "").trim();
      List<String> appLocales = readLocales(item.optJSONArray("appLocales"));
      String defaultAppLocale = item.optString("defaultAppLocale", "").trim();
      List<String> subtitleLocales = readLocales(item.optJSONArray("subtitleLocales"));
      if (!countryCode.matches("[A-Z]{2}")
          || countryName.isEmpty()
          || findCountry(markets, countryCode) != null) {
        continue;
      }
      String validatedDefaultAppLocale =
          requireMarketDefaultAppLocale(appLocales, defaultAppLocale);
      markets.add(
          new Market(
              countryCode,
              countryName,
              appLocales,
              validatedDefaultAppLocale,
              subtitleLocales));
    }
    return markets;
  }

  /**
   * Accepts tags such as "en", "pt-BR" or "zh-Hant-TW" and rejects underscores; case-insensitive
   * duplicates are dropped, keeping the first spelling.
   */
  private static List<String> readLocales(JSONArray values) {
    ArrayList<String> locales = new ArrayList<>();
    for (int index = 0; values != null && index < values.length(); index++) {
      String locale = values.optString(index, "").trim();
      if (locale.matches("(?i)[a-z]{2,3}(?:-[a-z0-9]{2,8})*")
          && !containsLocale(locales, locale)) {
        locales.add(locale);
      }
    }
    return locales;
  }

  /**
   * Uses a string message, or the first non-blank entry of a message array; a body that is not
   * JSON gives "".
   */
  private static String apiErrorMessage(String body) {
    try {
      Object value = new JSONObject(body).opt("message");
      if (value instanceof String) return ((String) value).trim();
      if (value instanceof JSONArray) {
        JSONArray messages = (JSONArray) value;
        for (int index = 0; index < messages.length(); index++) {
          String text = messages.optString(index, "").trim();
          if (!text.isEmpty()) return text;
        }
      }
    } catch (Exception ignored) {
    }
    return "";
  }

  private static Market findCountry(List<Market> markets, String countryCode) {
    for (Market market : markets) {
      if (market.countryCode.equals(countryCode)) return market;
    }
    return null;
  }

  /**
   * Only the candidate is trimmed; list entries from readLocales are already trimmed.
   */
  private static boolean containsLocale(List<String> appLocales, String candidate) {
    if (candidate == null || candidate.trim().isEmpty()) return false;
    for (String locale : appLocales) {
      if (locale.equalsIgnoreCase(candidate.trim())) return true;
    }
    return false;
  }

  /**
   * Three passes: an exact match, then a locale equal to the preferred base language, then any
   * locale with the same base. For "pt_BR" with [pt-PT, pt] the second pass returns "pt"; with
   * [pt-PT] only, the third returns "pt-PT". "und" is the BCP 47 tag for an undetermined language.
   */
  private static String bestLocaleMatch(List<String> appLocales, String preferredLanguage) {
    if (preferredLanguage == null
        || preferredLanguage.trim().isEmpty()
        || "und".equalsIgnoreCase(preferredLanguage)) {
      return null;
    }
    for (String locale : appLocales) {
      if (locale.equalsIgnoreCase(preferredLanguage)) return locale;
    }
    String deviceBase =
        preferredLanguage.replace('_', '-').split("-", 2)[0];
    for (String locale : appLocales) {
      if (locale.equalsIgnoreCase(deviceBase)) return locale;
    }
    for (String locale : appLocales) {
      String localeBase =
          locale.replace('_', '-').split("-", 2)[0];
      if (localeBase.equalsIgnoreCase(deviceBase)) return locale;
    }
    return null;
  }

  private static String readBounded(InputStream stream, int maximumBytes) throws IOException {
    try (BufferedInputStream input = new BufferedInputStream(stream);
        ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] chunk = new byte[2048];
      int total = 0;
      int read;
      // The running total is checked before writing, so a body over the limit throws without
      // buffering the excess; bytes are decoded as UTF-8 only after the whole body has been read.
      while ((read = input.read(chunk)) != -1) {
        total += read;
        if (total > maximumBytes) {
          throw new IOException("The market configuration exceeded the client limit.");
        }
        output.write(chunk, 0, read);
      }
      return output.toString(StandardCharsets.UTF_8.name());
    }
  }

  private static String normalizeBase(String value) {
    if (value == null) return "";
    String normalized = value.trim();
    while (normalized.endsWith("/")) {
      normalized = normalized.substring(0, normalized.length() - 1);
    }
    return normalized;
  }

  /**
   * Immutable view of one market; appLocales is copied into an unmodifiable list, and parseMarkets
   * passes the subtitle locales in as videoLocales.
   */
  static final class Market {
    final String countryCode;
    final String countryName;
    final List<String> appLocales;
    final String defaultAppLocale;
    final List<String> videoLocales;

    /**
     * The default locale is derived from the English entry and may be "".
     */
    Market(String countryCode, String countryName, List<String> appLocales) {
      this(countryCode, countryName, appLocales, englishAppLocale(appLocales));
    }

    Market(
        String countryCode,
        String countryName,
        List<String> appLocales,
        String defaultAppLocale) {
      this(countryCode, countryName, appLocales, defaultAppLocale, Collections.emptyList());
    }

    Market(
        String countryCode,
        String countryName,
        List<String> appLocales,
        String defaultAppLocale,
        List<String> videoLocales) {
      this.countryCode = countryCode;
      this.countryName = countryName;
      this.appLocales = Collections.unmodifiableList(new ArrayList<>(appLocales));
      this.defaultAppLocale = defaultAppLocale == null ? "" : defaultAppLocale.trim();
      this.videoLocales =
          AppVideoVariantSelection.declaredLanguages(videoLocales);
    }

    /**
     * For example "Germany · DE".
     */
    String label() {
      return countryName + " · " + countryCode;
    }
  }
}
