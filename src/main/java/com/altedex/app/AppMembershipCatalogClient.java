/*
 * Fetches the membership product catalog from the App API with an HTTP GET on one shared
 * background daemon thread. It validates the JSON strictly into immutable Product and Benefit
 * objects and delivers the outcome to callbacks on the main thread. Failures are passed to the
 * callback as an exception rather than thrown. loadCatalog always goes to the network.
 * loadCatalogCached goes through AppPageDataCache with a five-minute TTL and a policy that trims
 * stored fields and hides expired items, and falls back to loadCatalog when the cache cannot be
 * used. Both paths run request and then parseCatalog, which calls parseProduct for each item.
 */
package com.altedex.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AppMembershipCatalogClient {
    /**
     * The only store value both load paths accept; parseProduct also rejects any product for this
     * store that has purchaseEnabled set.
     */
    static final String WEB = "web";

    /**
     * Called on the main thread. On failure, country is empty, products is an empty list and error
     * is set; on success, error is null. Language and store are the trimmed requested values.
     */
    interface Callback {
        void onComplete(String country, String language, String store,
                        List<Product> products, Exception error);
    }

    /**
     * Same values as Callback plus the cache State that describes how the result was obtained.
     */
    interface CachedCallback {
        void onResult(String country, String language, String store,
                      List<Product> products, Exception error, AppPageDataCache.State state);
    }

    /**
     * One entitlement line; parseProduct builds it only from non-blank, trimmed strings.
     */
    static final class Benefit {
        final String code;
        final String title;
        final String description;

        Benefit(String code, String title, String description) {
            this.code = code;
            this.title = title;
            this.description = description;
        }
    }

    /**
     * Immutable validated catalog entry. For lifetime products, billingPeriodUnit is null and
     * billingPeriodCount is 0. A null validUntil means the product has no end.
     */
    static final class Product {
        final String productCode;
        final String store;
        final String storeProductId;
        final boolean purchaseEnabled;
        final String country;
        final String language;
        final String billingKind;
        final String billingPeriodUnit;
        final int billingPeriodCount;
        final String price;
        final String currencyCode;
        final String title;
        final String description;
        final List<Benefit> entitlements;
        final String entitlementsVersion;
        final String validFrom;
        final String validUntil;

        /**
         * Defaults purchaseEnabled to false.
         */
        Product(String productCode, String store, String storeProductId, String country,
                String language, String billingKind, String billingPeriodUnit,
                int billingPeriodCount, String price, String currencyCode,
                String title, String description, List<Benefit> entitlements,
                String entitlementsVersion, String validFrom, String validUntil) {
            this(productCode, store, storeProductId, false, country, language, billingKind,
                    billingPeriodUnit, billingPeriodCount, price, currencyCode, title,
                    description, entitlements, entitlementsVersion, validFrom, validUntil);
        }

        Product(String productCode, String store, String storeProductId,
                boolean purchaseEnabled, String country, String language, String billingKind,
                String billingPeriodUnit, int billingPeriodCount, String price,
                String currencyCode, String title, String description,
                List<Benefit> entitlements, String entitlementsVersion,
                String validFrom, String validUntil) {
            this.productCode = productCode;
            this.store = store;
            this.storeProductId = storeProductId;
            this.purchaseEnabled = purchaseEnabled;
            this.country = country;
            this.language = language;
            this.billingKind = billingKind;
            this.billingPeriodUnit = billingPeriodUnit;
            this.billingPeriodCount = billingPeriodCount;
            this.price = price;
            this.currencyCode = currencyCode;
            this.title = title;
            this.description = description;
            // Copies before wrapping, so later changes to the caller's list do not reach the
            // product; a null list throws here.
            this.entitlements = Collections.unmodifiableList(new ArrayList<>(entitlements));
            this.entitlementsVersion = entitlementsVersion;
            this.validFrom = validFrom;
            this.validUntil = validUntil;
        }
    }

    /**
     * Carries the HTTP status so diagnosticCategory can report it. Because it is an IOException,
     * checks for it must come before the generic IOException check.
     */
    private static final class ApiException extends IOException {
        final int statusCode;

        ApiException(int statusCode, String message) {
            super(message);
            this.statusCode = statusCode;
        }
    }

    /**
     * 512 KiB cap on any response body read, for both success and error bodies.
     */
    private static final int MAX_RESPONSE_BYTES = 512 * 1024;
    /**
     * A single thread means catalog requests run one at a time in submission order. The daemon
     * flag keeps it from holding the process open.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "altedex-membership-catalog");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Normalized base URL; an empty value means the API is not configured, and both load paths
     * treat it as a failure.
     */
    private final String apiBaseUrl;
    /**
     * May be null, in which case loadCatalogCached always falls back to a direct load.
     */
    private final AppPageDataCache pageCache;

    AppMembershipCatalogClient(String apiBaseUrl) {
        this(apiBaseUrl, null);
    }

    AppMembershipCatalogClient(Context context, String apiBaseUrl) {
        this(apiBaseUrl, AppPageDataCache.forContext(context));
    }

    AppMembershipCatalogClient(String apiBaseUrl, AppPageDataCache pageCache) {
        // Trims the value and strips every trailing slash, so a base ending in "/api//" becomes
        // one ending in "/api" before paths are appended.
        this.apiBaseUrl = apiBaseUrl == null ? "" : apiBaseUrl.trim().replaceAll("/+$", "");
        this.pageCache = pageCache;
    }

    void loadCatalogCached(String country, String language, String store, String sessionToken,
                           boolean refresh, CachedCallback callback) {
        if (callback == null) {
            return;
        }
        String requestedLanguage = language == null ? "" : language.trim();
        String requestedStore = store == null ? "" : store.trim();
        // Falls back when there is no cache, no base URL, or the arguments are outside what the
        // cache path supports. The language pattern takes a 2–3 letter code plus optional
        // hyphenated 2–8 character subtags, case-insensitive: "en" and "pt-BR" pass, "english"
        // fails. loadCatalog then reports the matching error itself.
        if (pageCache == null || apiBaseUrl.isEmpty()
                || !requestedLanguage.matches("(?i)[a-z]{2,3}(?:-[a-z0-9]{2,8})*")
                || !WEB.equals(requestedStore)) {
            // Adapts the plain callback and attaches a fixed State stamped with the current time;
            // loadCatalog already posts to the main thread, so no extra handler is needed.
            loadCatalog(country, language, store, sessionToken, (loadedCountry, loadedLanguage, loadedStore, products, error) -> callback.onResult(loadedCountry, loadedLanguage, loadedStore, products, error, new AppPageDataCache.State(false, true, false, false, System.currentTimeMillis())));
            return;
        }
        Handler handler = new Handler(Looper.getMainLooper());
        // The loader parses the response before returning it, so a payload that fails validation
        // becomes a loader failure instead of being handed to the cache as data.
        pageCache.load(cacheKey("", requestedLanguage, requestedStore), refresh, CACHE_TTL_MS, CACHE_POLICY, () -> {
            JSONObject response = request("", requestedLanguage, requestedStore);
            parseCatalog(response, "", requestedLanguage, requestedStore);
            return response;
        }, (response, throwable, state) -> {
            // Defaults used when the cache gives no response or the parse below fails.
            List<Product> products = Collections.emptyList();
            String loadedCountry = "";
            Exception error = throwable;
            // The response may be the filtered display data from CACHE_POLICY, so it is parsed
            // again here. If parseCatalog throws, the country stays empty, because it is read only
            // after a successful parse, and the parse error replaces any cache error.
            if (response != null) {
                try {
                    products = parseCatalog(response, "", requestedLanguage, requestedStore);
                    loadedCountry = response.optString("country", "");
                } catch (Exception exception) {
                    error = exception;
                }
            }
            // Effectively final copies for the posted lambda.
            String resultCountry = loadedCountry;
            List<Product> resultProducts = products;
            Exception resultError = error;
            handler.post(() -> callback.onResult(resultCountry, requestedLanguage, requestedStore,
                    resultProducts, resultError, state));
        });
    }

    void invalidate(String country, String language, String store) {
        // The country is normalized here, but cacheKey does not put it in the key. Any country
        // therefore clears the same entry the load path uses for that language and store.
        if (pageCache != null) pageCache.invalidate(cacheKey(country == null ? "" : country.trim().toUpperCase(Locale.ROOT), language == null ? "" : language.trim(), store == null ? "" : store.trim()));
    }
    /**
     * Five minutes, which is 300,000 ms.
     */
    private static final long CACHE_TTL_MS = 5 * 60 * 1000L;
    static final AppPageDataCache.Policy CACHE_POLICY = new AppPageDataCache.Policy() {
        // Copies only country, language, store and a fixed set of item fields. Nested values such
        // as billingPeriod and entitlements are copied whole. A missing items array throws
        // IOException, and a non-object item throws JSONException from getJSONObject.
        @Override public JSONObject forDisk(JSONObject data) throws Exception { JSONObject sanitized = new JSONObject(); for (String key : new String[] {"country", "language", "store"}) sanitized.put(key, data.opt(key)); JSONArray source = data.optJSONArray("items"); if (source == null) throw new IOException("Cached membership items were invalid."); JSONArray items = new JSONArray(); for (int index = 0; index < source.length(); index++) { JSONObject item = source.getJSONObject(index); JSONObject copy = new JSONObject(); for (String key : new String[] {"productCode", "store", "storeProductId", "purchaseEnabled", "country", "language", "billingKind", "billingPeriod", "price", "currencyCode", "title", "description", "entitlements", "entitlementsVersion", "validFrom", "validUntil"}) if (item.has(key)) copy.put(key, item.get(key)); items.put(copy); } sanitized.put("items", items); return sanitized; }
        // Re-sanitizes, then keeps an item only when validFrom parses, validFrom is at or before
        // now, and validUntil is strictly after now. A missing or null validUntil counts as
        // open-ended. An unparsable validFrom or validUntil yields -1, which drops the item. With
        // now=1000, from=500 and until=1000, the item is dropped. The removed flag records that at
        // least one item was hidden.
        @Override public AppPageDataCache.Display forCached(JSONObject data, long cachedAt, long now, boolean offline) throws Exception { JSONObject sanitized = forDisk(data); JSONArray source = sanitized.getJSONArray("items"); JSONArray visible = new JSONArray(); boolean removed = false; for (int index = 0; index < source.length(); index++) { JSONObject item = source.getJSONObject(index); long from = timestamp(item.optString("validFrom", "")); long until = item.isNull("validUntil") || !item.has("validUntil") ? Long.MAX_VALUE : timestamp(item.optString("validUntil", "")); if (from >= 0 && from <= now && until > now) visible.put(item); else removed = true; } sanitized.put("items", visible); return new AppPageDataCache.Display(sanitized, removed, true); }
    };
    /**
     * Builds the key from a fixed namespace, the base URL, the language and the store. Every other
     * slot, including country, is an empty string.
     */
    private String cacheKey(String country, String language, String store) { return AppPageDataCache.key("membership-display-server-market-v2", apiBaseUrl, "", language, "", "", "", store); }
    /**
     * Tries the millisecond pattern first and then the whole-second pattern, both strict and in
     * UTC. A parse counts only if the whole string is consumed, so trailing text gives -1. Returns
     * epoch milliseconds, or -1 when neither pattern matches.
     */
    private static long timestamp(String value) { for (String format : new String[] {"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'"}) try { SimpleDateFormat parser = new SimpleDateFormat(format, Locale.ROOT); parser.setLenient(false); parser.setTimeZone(TimeZone.getTimeZone("UTC")); ParsePosition position = new ParsePosition(0); Date date = parser.parse(value, position); if (date != null && position.getIndex() == value.length()) return date.getTime(); } catch (Exception ignored) { } return -1; }

    void loadCatalog(String country, String language, String store, String sessionToken, Callback callback) {
        if (callback == null) {
            return;
        }
        String requestedLanguage = language == null ? "" : language.trim();
        String requestedStore = store == null ? "" : store.trim();
        Handler handler = new Handler(Looper.getMainLooper());
        // The whole fetch and parse runs on the shared executor.
        EXECUTOR.execute(() -> {
            List<Product> products = Collections.emptyList();
            Exception error = null;
            String resolvedCountry = "";
            try {
                // These checks sit inside the try, so configuration and argument problems reach
                // the callback as errors instead of being thrown to the caller.
                if (apiBaseUrl.isEmpty()) {
                    throw new IOException("The App API is not configured for this build.");
                }
                if (!requestedLanguage.matches("(?i)[a-z]{2,3}(?:-[a-z0-9]{2,8})*")
                        || !WEB.equals(requestedStore)) {
                    throw new IllegalArgumentException(
                            "Choose a supported App language and store to load membership options.");
                }
                // Country is always requested as empty: catalogUrl omits it, and parseCatalog then
                // skips the country equality check but still requires GLOBAL.
                JSONObject response = request("", requestedLanguage, requestedStore);
                products = parseCatalog(response, "", requestedLanguage, requestedStore);
                resolvedCountry = response.optString("country", "");
            } catch (Exception exception) {
                error = exception;
                // Logs only the coarse category, not the exception message.
                Log.w("LumaMembershipCatalog", "read failed: " + diagnosticCategory(exception));
            }
            List<Product> finalProducts = products;
            Exception finalError = error;
            String finalCountry = resolvedCountry;
            // Delivers the result on the main thread through the handler created by the caller.
            handler.post(() -> callback.onComplete(finalCountry, requestedLanguage,
                    requestedStore, finalProducts, finalError));
        });
    }

    /**
     * Order matters because ApiException, SocketTimeoutException and UnknownHostException are all
     * IOExceptions; ApiException(404) maps to "http_404". Validation failures such as
     * IllegalStateException or IllegalArgumentException fall through to "session_or_contract".
     */
    static String diagnosticCategory(Exception error) {
        if (error instanceof ApiException) {
            return "http_" + ((ApiException) error).statusCode;
        }
        if (error instanceof SocketTimeoutException) {
            return "timeout";
        }
        if (error instanceof UnknownHostException) {
            return "dns";
        }
        if (error instanceof IOException) {
            return "transport";
        }
        if (error instanceof JSONException) {
            return "json";
        }
        return "session_or_contract";
    }

    /**
     * The country argument is not used; only language and store are URL-encoded into the query.
     * For example, "pt-BR" and "web" give base +
     * "/app/memberships/catalog?language=pt-BR&store=web".
     */
    static String catalogUrl(String apiBaseUrl, String country, String language,
                             String store) {
        String trimmed = apiBaseUrl == null ? "" : apiBaseUrl.trim().replaceAll("/+$", "");
        return trimmed + "/app/memberships/catalog?language=" + encode(language)
                + "&store=" + encode(store);
    }

    /**
     * All-or-nothing validation. The top-level country, once upper-cased, must be GLOBAL and must
     * also equal requestedCountry when that is non-empty. Language and store must match the
     * requested values exactly, case included, and items must be an array. An empty array gives an
     * empty list.
     */
    static List<Product> parseCatalog(JSONObject payload, String requestedCountry,
                                      String requestedLanguage, String requestedStore) {
        if (payload == null) {
            throw new IllegalStateException("Membership catalog response was empty.");
        }
        String country = payload.optString("country", "").trim().toUpperCase(Locale.ROOT);
        String language = payload.optString("language", "").trim();
        String store = payload.optString("store", "").trim();
        JSONArray items = payload.optJSONArray("items");
        if (!"GLOBAL".equals(country) || (requestedCountry != null && !requestedCountry.isEmpty() && !country.equals(requestedCountry)) ||
                !language.equals(requestedLanguage) || !store.equals(requestedStore)
                || items == null) {
            throw new IllegalStateException(
                    "Membership catalog response did not match the server market, language, and store.");
        }
        ArrayList<Product> products = new ArrayList<>();
        for (int index = 0; index < items.length(); index++) {
            // One non-object entry fails the whole catalog instead of being skipped.
            JSONObject item = items.optJSONObject(index);
            if (item == null) {
                throw new IllegalStateException("Membership catalog item was invalid.");
            }
            // Passes the resolved GLOBAL country down, so every item must also carry that country.
            products.add(parseProduct(item, country, language, store));
        }
        return Collections.unmodifiableList(products);
    }

    private JSONObject request(String country, String language, String store)
            throws Exception {
        URL url = new URL(catalogUrl(apiBaseUrl, country, language, store));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Redirects are not followed, so a 3xx status falls outside 200–299 and is raised as an
        // ApiException.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(8000);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Cache-Control", "no-store");
        try {
            int status = connection.getResponseCode();
            // The error stream is read only for 400 and above, and it may be null, in which case
            // the body is treated as empty.
            InputStream stream = status >= 400 ? connection.getErrorStream() :
                    connection.getInputStream();
            String body = stream == null ? "" : readBounded(stream, MAX_RESPONSE_BYTES);
            if (status < 200 || status >= 300) {
                // Prefers the server's message field and falls back to a generic text that
                // includes the status.
                String message = errorMessage(body);
                throw new ApiException(status, message.isEmpty()
                        ? "Membership options request failed (HTTP " + status + ")."
                        : message);
            }
            // An empty 2xx body is treated as a transport failure rather than an empty catalog.
            if (body.isEmpty()) {
                throw new IOException("Membership catalog response was empty.");
            }
            return new JSONObject(body);
        } finally {
            // Runs on every path, including thrown errors, so the connection is always released.
            connection.disconnect();
        }
    }

    private static Product parseProduct(JSONObject item, String requestedCountry,
                                        String requestedLanguage, String requestedStore) {
        String productCode = requiredString(item, "productCode");
        String store = requiredString(item, "store");
        String storeProductId = requiredString(item, "storeProductId");
        boolean purchaseEnabled = requiredBoolean(item, "purchaseEnabled");
        String country = requiredString(item, "country").toUpperCase(Locale.ROOT);
        String language = requiredString(item, "language");
        String billingKind = requiredString(item, "billingKind");
        String price = requiredString(item, "price");
        String currency = requiredString(item, "currencyCode").toUpperCase(Locale.ROOT);
        String title = requiredString(item, "title");
        String description = requiredString(item, "description");
        String version = requiredString(item, "entitlementsVersion");
        String validFrom = requiredString(item, "validFrom");
        // An absent or JSON null value gives null, meaning open-ended. A string is trimmed. Any
        // other type becomes "", which the check below rejects.
        Object validUntilValue = item.opt("validUntil");
        String validUntil = validUntilValue == null || validUntilValue == JSONObject.NULL ? null
                : (validUntilValue instanceof String ? ((String) validUntilValue).trim() : "");
        // Price must contain a non-zero digit and have an integer part of 0 or up to 12 digits
        // without a leading zero, with an optional 1–6 decimal places. "9.99" and "0.5" pass;
        // "0.00" and "012" fail. Currency is upper-cased first, then must be three letters.
        if (!store.equals(requestedStore) || !country.equals(requestedCountry) ||
                !language.equals(requestedLanguage) ||
                !price.matches("(?=.*[1-9])(?:0|[1-9]\\d{0,11})(?:\\.\\d{1,6})?") ||
                !currency.matches("[A-Z]{3}")
                || validFrom.isEmpty() || (validUntil != null && validUntil.isEmpty())) {
            throw new IllegalStateException(
                    "Membership catalog product did not match the selected market or had invalid display data.");
        }
        if (WEB.equals(requestedStore) && purchaseEnabled) {
            throw new IllegalStateException("Web membership catalog products cannot enable purchase.");
        }
        String billingPeriodUnit = null;
        int billingPeriodCount = 0;
        // A subscription needs a billingPeriod object whose unit is day, week, month or year and
        // whose count is 1–120. A missing count reads as 0 and is rejected, so
        // {"unit":"month","count":12} passes. Lifetime reads no period, and any other kind fails.
        if ("subscription".equals(billingKind)) {
            JSONObject period = item.optJSONObject("billingPeriod");
            if (period == null) {
                throw new IllegalStateException("Membership subscription period was incomplete.");
            }
            billingPeriodUnit = requiredString(period, "unit");
            billingPeriodCount = period.optInt("count", 0);
            if (!"day".equals(billingPeriodUnit) && !"week".equals(billingPeriodUnit) &&
                    !"month".equals(billingPeriodUnit) && !"year".equals(billingPeriodUnit) ||
                    billingPeriodCount < 1 || billingPeriodCount > 120) {
                throw new IllegalStateException("Membership subscription period was invalid.");
            }
        } else if (!"lifetime".equals(billingKind)) {
            throw new IllegalStateException("Membership billing kind was invalid.");
        }
        // Each product must carry at least one entitlement, and each entitlement needs a non-blank
        // code, title and description.
        JSONArray rawEntitlements = item.optJSONArray("entitlements");
        if (rawEntitlements == null || rawEntitlements.length() == 0) {
            throw new IllegalStateException(
                    "Membership catalog product had no configured entitlement copy.");
        }
        ArrayList<Benefit> entitlements = new ArrayList<>();
        for (int index = 0; index < rawEntitlements.length(); index++) {
            JSONObject entitlement = rawEntitlements.optJSONObject(index);
            if (entitlement == null) {
                throw new IllegalStateException("Membership entitlement copy was invalid.");
            }
            entitlements.add(new Benefit(requiredString(entitlement, "code"),
                    requiredString(entitlement, "title"), requiredString(entitlement, "description")));
        }
        return new Product(productCode, store, storeProductId, purchaseEnabled, country, language,
                billingKind, billingPeriodUnit, billingPeriodCount, price, currency, title,
                description, entitlements, version, validFrom, validUntil);
    }


    /**
     * Accepts only a real JSON boolean, so the string "true" is rejected.
     */
    private static boolean requiredBoolean(JSONObject object, String name) {
        Object value = object.opt(name);
        if (!(value instanceof Boolean)) {
            throw new IllegalStateException("Membership catalog response omitted " + name + ".");
        }
        return (Boolean) value;
    }

    /**
     * Accepts only a non-blank JSON string and returns it trimmed; numbers and other types are
     * rejected.
     */
    private static String requiredString(JSONObject object, String name) {
        Object value = object.opt(name);
        if (value instanceof String && !((String) value).trim().isEmpty()) {
            return ((String) value).trim();
        }
        throw new IllegalStateException("Membership catalog response omitted " + name + ".");
    }

    /**
     * Encodes as UTF-8, turning null into ""; if encoding fails, the parameter is sent empty.
     */
    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (Exception exception) {
            return "";
        }
    }

    /**
     * Counts bytes as they arrive and fails as soon as the total exceeds the limit, so a body of
     * exactly limit bytes is accepted. Closing the buffered wrapper also closes the connection
     * stream. The bytes are decoded as UTF-8.
     */
    private static String readBounded(InputStream stream, int limit) throws IOException {
        try (BufferedInputStream input = new BufferedInputStream(stream);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[2048];
            int total = 0;
            int count;
            while ((count = input.read(buffer)) != -1) {
                total += count;
                if (total > limit) {
                    throw new IOException("Membership catalog response was too large.");
                }
                output.write(buffer, 0, count);
            }
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Reads message as a trimmed string, or as an array whose non-blank entries are joined, so
     * ["a", " ", "b"] gives "a · b". Any other shape, or a body that does not parse, gives "".
     */
    private static String errorMessage(String body) {
        try {
            Object value = new JSONObject(body).opt("message");
            if (value instanceof String) {
                return ((String) value).trim();
            }
            if (value instanceof JSONArray) {
                JSONArray messages = (JSONArray) value;
                ArrayList<String> parts = new ArrayList<>();
                for (int index = 0; index < messages.length(); index++) {
                    String item = messages.optString(index, "").trim();
                    if (!item.isEmpty()) {
                        parts.add(item);
                    }
                }
                return String.join(" · ", parts);
            }
        } catch (Exception ignored) {
        }
        return "";
    }
}
