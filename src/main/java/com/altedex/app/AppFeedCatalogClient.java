/*
 * Loads the app catalog page from the backend, either directly or through AppPageDataCache, and
 * passes the parsed JSON and a Failure to callbacks on the main thread. Both paths clamp the page
 * size to 1–50 and build the same query, and every accepted response must contain an items array.
 * CACHE_POLICY strips preview and playback links before a page goes to disk. When a cached page is
 * shown, it rewrites relative expiry times by the page's age and drops stale previews. Without a
 * cache or a base URL, loadCached falls back to load.
 */
package com.altedex.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class AppFeedCatalogClient {
    /**
     * Two daemon worker threads, shared by all instances, run the uncached fetches started by
     * load.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "altedex-app-catalog");
        thread.setDaemon(true);
        return thread;
    });
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    static final AppPageDataCache.Policy CACHE_POLICY = new AppPageDataCache.Policy() {
        // Changes the given body in place and returns the same object; a body without an items
        // array throws IOException instead.
        @Override
        public JSONObject forDisk(JSONObject body) throws Exception {
            JSONArray items = body.optJSONArray("items");
            if (items == null) {
                throw new IOException("Cached catalog items were invalid.");
            }
            for (int index = 0; index < items.length(); index++) {
                JSONObject item = items.optJSONObject(index);
                if (item != null) {
                    clearPreview(item);
                }
            }
            // Preview and playback URLs never enter the durable catalog cache;
            // poster URLs and their relative expiry values remain.
            return body;
        }

        @Override
        public AppPageDataCache.Display forCached(
                JSONObject body,
                long savedAtMillis,
                long nowMillis,
                boolean expired
        ) throws Exception {
            JSONArray items = body.optJSONArray("items");
            if (items == null) {
                throw new IOException("Cached catalog items were invalid.");
            }
            // Rounds the age up to whole seconds and never lets it go below zero; for example,
            // saved 1,500 ms ago gives (1500 + 999) / 1000 = 2 seconds.
            long ageSeconds = Math.max(0, (nowMillis - savedAtMillis + 999) / 1000);
            // Both flags start true for an expired entry and otherwise turn true when a preview is
            // dropped; a lapsed poster raises only changed.
            boolean changed = expired;
            boolean pruneLoadedWorks = expired;
            for (int index = 0; index < items.length(); index++) {
                JSONObject item = items.optJSONObject(index);
                if (item == null) continue;
                if (!item.optString("previewVideoUrl", "").isEmpty()) {
                    long remaining = item.optLong("previewExpiresInSeconds", 0) - ageSeconds;
                    // A preview with 30 seconds or less left is dropped; for example, 300 seconds
                    // at save with 280 seconds of age leaves 20, so it is cleared. Otherwise the
                    // stored value becomes the time left now.
                    if (expired || remaining <= 30) {
                        clearPreview(item);
                        changed = true;
                        pruneLoadedWorks = true;
                    } else {
                        item.put("previewExpiresInSeconds", remaining);
                    }
                }
                if (item.has("posterExpiresInSeconds")
                        && !item.isNull("posterExpiresInSeconds")) {
                    long remaining = item.optLong("posterExpiresInSeconds", 0) - ageSeconds;
                    // A lapsed poster keeps its URL but is marked cache-only with zero time left;
                    // a live one has the flag reset to false, which does not count as a change.
                    if (remaining <= 0) {
                        item.put("posterExpiresInSeconds", 0);
                        item.put("posterCacheOnly", true);
                        changed = true;
                    } else {
                        item.put("posterExpiresInSeconds", remaining);
                        item.put("posterCacheOnly", false);
                    }
                }
            }
            return new AppPageDataCache.Display(body, changed, pruneLoadedWorks);
        }
    };

    interface Callback {
        void onComplete(JSONObject body, Failure failure);
    }

    interface CachedCallback {
        void onResult(
                JSONObject body,
                Failure failure,
                AppPageDataCache.State cache
        );
    }

    /**
     * statusCode holds the HTTP status, -1 when no base URL is configured, or 0 for any other
     * error, including timeouts, bad JSON and a missing items list.
     */
    static final class Failure {
        final int statusCode;
        final String message;

        Failure(int statusCode, String message) {
            this.statusCode = statusCode;
            this.message = message == null ? "" : message;
        }

        boolean isConfigurationFailure() {
            return statusCode == -1;
        }

        boolean isNetworkFailure() {
            return statusCode == 0;
        }
    }

    private final String apiBaseUrl;
    private final AppPageDataCache pageCache;

    AppFeedCatalogClient(String apiBaseUrl) {
        this(apiBaseUrl, (AppPageDataCache) null);
    }

    AppFeedCatalogClient(Context context, String apiBaseUrl) {
        this(apiBaseUrl, AppPageDataCache.forContext(context));
    }

    /**
     * A null cache makes loadCached behave like load.
     */
    AppFeedCatalogClient(String apiBaseUrl, AppPageDataCache pageCache) {
        this.apiBaseUrl = normalizeBase(apiBaseUrl);
        this.pageCache = pageCache;
    }

    void loadCached(
            String region,
            String language,
            String search,
            String genre,
            int limit,
            boolean refresh,
            CachedCallback callback
    ) {
        // Without a callback nothing is fetched.
        if (callback == null) return;
        String normalizedRegion = region == null ? "" : region.trim().toUpperCase(java.util.Locale.ROOT);
        String normalizedLanguage = language == null ? "" : language.trim();
        String normalizedSearch = search == null ? "" : search.trim();
        String normalizedGenre = genre == null ? "" : genre.trim();
        // Clamps the page size, so 0 becomes 1 and 100 becomes 50.
        int pageSize = Math.max(1, Math.min(50, limit));
        if (pageCache == null || apiBaseUrl.isEmpty()) {
            // The fallback gets the raw arguments because load normalizes them itself; a missing
            // base URL then gives the -1 configuration failure.
            load(region, language, search, genre, limit,
                    (body, failure) -> callback.onResult(body, failure,
                            new AppPageDataCache.State(false, true, false, false,
                                    System.currentTimeMillis())));
            return;
        }
        // The key uses the normalized values, so a region of " us " and one of "US" share one
        // entry.
        String key = cacheKey(normalizedRegion, normalizedLanguage,
                normalizedSearch, normalizedGenre, pageSize);
        // Country and language are left out when empty, while q and genre are always sent, even
        // when empty.
        String path = "/app/catalog?limit=" + pageSize
                + (normalizedRegion.isEmpty() ? "" : "&country=" + encode(normalizedRegion))
                + (normalizedLanguage.isEmpty()
                ? ""
                : "&language=" + encode(normalizedLanguage))
                + "&q=" + encode(normalizedSearch)
                + "&genre=" + encode(normalizedGenre);
        // Passes the key, the refresh flag, ten minutes in milliseconds (10 × 60,000 = 600,000)
        // and the policy. The fetcher applies the same items check as load, and the handler maps
        // errors as load does and posts the result to the main thread.
        pageCache.load(
                key,
                refresh,
                10 * 60_000L,
                CACHE_POLICY,
                () -> {
                    JSONObject body = request(apiBaseUrl + path);
                    if (body.optJSONArray("items") == null) {
                        throw new IOException("The catalog response did not include an items list.");
                    }
                    return body;
                },
                (body, error, state) -> {
                    Failure failure = error == null
                            ? null
                            : error instanceof HttpRequestException
                            ? new Failure(
                            ((HttpRequestException) error).statusCode,
                            error.getMessage())
                            : new Failure(0, error.getMessage());
                    MAIN.post(() -> callback.onResult(body, failure, state));
                });
    }

    /**
     * Must normalize exactly as loadCached does; otherwise the key would differ and the cached
     * entry would not be removed.
     */
    void invalidate(
            String region,
            String language,
            String search,
            String genre,
            int limit
    ) {
        AppPageDataCache cache = pageCache;
        if (cache != null) {
            cache.invalidate(cacheKey(
                    region == null ? "" : region.trim().toUpperCase(java.util.Locale.ROOT),
                    language == null ? "" : language.trim(),
                    search == null ? "" : search.trim(),
                    genre == null ? "" : genre.trim(),
                    Math.max(1, Math.min(50, limit))));
        }
    }

    private String cacheKey(
            String region,
            String language,
            String search,
            String genre,
            int limit
    ) {
        return AppPageDataCache.key(
                "feed-global-v2", apiBaseUrl, region, language, search, genre,
                String.valueOf(limit),
                "");
    }

    /**
     * The preview fields are set to JSON null rather than removed, while playbackUrl is removed
     * outright.
     */
    private static void clearPreview(JSONObject item) throws Exception {
        item.put("previewVideoUrl", JSONObject.NULL);
        item.put("previewExpiresInSeconds", JSONObject.NULL);
        item.remove("playbackUrl");
    }

    void load(
            String region,
            String language,
            String search,
            String genre,
            int limit,
            Callback callback
    ) {
        String normalizedRegion = region == null
                ? ""
                : region.trim().toUpperCase(java.util.Locale.ROOT);
        String normalizedLanguage = language == null ? "" : language.trim();
        // Even the configuration failure is delivered by a post to the main thread, never
        // synchronously.
        if (apiBaseUrl.isEmpty()) {
            dispatch(callback, null, new Failure(
                    -1, "The App API is not configured for this build."));
            return;
        }
        int pageSize = Math.max(1, Math.min(50, limit));
        String path = "/app/catalog?limit=" + pageSize
                + (normalizedRegion.isEmpty() ? "" : "&country=" + encode(normalizedRegion))
                + (normalizedLanguage.isEmpty()
                ? ""
                : "&language=" + encode(normalizedLanguage))
                + "&q=" + encode(search == null ? "" : search.trim())
                + "&genre=" + encode(genre == null ? "" : genre.trim());
        EXECUTOR.execute(() -> {
            JSONObject result = null;
            Failure failure = null;
            try {
                // An empty 2xx body parses as an empty object and so fails the items check below.
                result = request(apiBaseUrl + path);
                if (result.optJSONArray("items") == null) {
                    throw new IOException("The catalog response did not include an items list.");
                }
            } catch (HttpRequestException error) {
                failure = new Failure(error.statusCode, error.getMessage());
            } catch (Exception error) {
                failure = new Failure(0, error.getMessage());
            }
            dispatch(callback, result, failure);
        });
    }

    private static JSONObject request(String url) throws Exception {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Redirects are not followed, so a 3xx status lands in the error branch with its own
            // code.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(5_000);
            connection.setReadTimeout(8_000);
            connection.setRequestProperty("Accept", "application/json");
            int status = connection.getResponseCode();
            InputStream stream = status >= 400
                    ? connection.getErrorStream()
                    : connection.getInputStream();
            // A missing stream becomes "{}", and bodies over 1 << 20 = 1,048,576 bytes are
            // refused.
            String body = stream == null ? "{}" : readBounded(stream, 1 << 20);
            if (status < 200 || status >= 300) {
                // The error text comes from the body's message field when there is one; otherwise
                // a generic message with the status is used.
                String message = apiErrorMessage(body);
                if (message.isEmpty()) {
                    message = "Catalog request failed (HTTP " + status + ").";
                }
                throw new HttpRequestException(status, message);
            }
            return body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private static String readBounded(InputStream stream, int maxBytes) throws java.io.IOException {
        try (BufferedInputStream input = new BufferedInputStream(stream);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int total = 0;
            for (int read; (read = input.read(buffer)) != -1; ) {
                total += read;
                // The check runs before the chunk is written, so a body of exactly maxBytes is
                // allowed.
                if (total > maxBytes) {
                    throw new java.io.IOException(
                            "The catalog response exceeded the client limit.");
                }
                output.write(buffer, 0, read);
            }
            return output.toString(StandardCharsets.UTF_8.name());
        }
    }

    private static void dispatch(
            Callback callback,
            JSONObject body,
            Failure failure
    ) {
        if (callback != null) {
            MAIN.post(() -> callback.onComplete(body, failure));
        }
    }

    /**
     * Form-encodes the value, so "sci fi" becomes "sci+fi".
     */
    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, StandardCharsets.UTF_8.name());
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Removes every trailing slash, so a base ending in "/api//" ends in "/api"; null becomes
     * empty, which load reports as not configured.
     */
    private static String normalizeBase(String value) {
        if (value == null) return "";
        String normalized = value.trim();
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    private static final class HttpRequestException extends java.io.IOException {
        final int statusCode;

        HttpRequestException(int statusCode, String message) {
            super(message);
            this.statusCode = statusCode;
        }
    }

    /**
     * A string message is trimmed; an array gives its first non-empty element, so ["", "Too long"]
     * gives "Too long"; anything else gives an empty string.
     */
    private static String apiErrorMessage(String body) {
        try {
            Object message = new JSONObject(body).opt("message");
            if (message instanceof String) return ((String) message).trim();
            if (message instanceof JSONArray) {
                JSONArray values = (JSONArray) message;
                for (int index = 0; index < values.length(); index++) {
                    String part = values.optString(index, "").trim();
                    if (!part.isEmpty()) return part;
                }
            }
        } catch (Exception ignored) {
            // Unparseable bodies fall back to the HTTP status message.
        }
        return "";
    }
}
