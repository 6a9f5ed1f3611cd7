/*
 * Fetches one collection's episode list through the shared page cache and delivers each result on
 * the main thread. A result is dropped when a later begin() has superseded the request. A caller
 * first calls begin() to get an OwnerGuard stamped with a new generation, then calls load().
 * load() keys the cache by base URL, id and language, and runs cached, disk and network bodies
 * alike through check(). It posts each callback through the guard, and getJson() is the bounded
 * HTTP GET it uses for the network fetch.
 */
package com.altedex.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

/**
 * Loads one story's episode list (GET /app/collections/{id}) through the page cache: a cached
 * snapshot first when there is one, then one final result, on the main thread. Results for an
 * owner that a later begin() replaced are dropped.
 */
final class AppCatalogEpisodeResolver {
    /** Same 1 MiB cap as the catalog client. */
    private static final int MAX_RESPONSE_BYTES = 1 << 20;
    /**
     * Ten minutes (10 × 60 × 1000 = 600,000 ms), handed to the page cache as the freshness window
     * for this key.
     */
    static final long FRESH_MS = 10L * 60L * 1_000L;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    interface CachedCallback {
        void onResult(JSONObject collection, Exception error, AppPageDataCache.State state);
    }

    /** One request for one collection; current until the resolver's next begin(). */
    static final class OwnerGuard {
        final String collectionId;
        private final long generation;
        private final AtomicLong owner;

        private OwnerGuard(String collectionId, long generation, AtomicLong owner) {
            this.collectionId = collectionId;
            this.generation = generation;
            this.owner = owner;
        }

        /**
         * Every begin() on the same resolver bumps the shared counter, so a guard stamped 3 turns
         * stale once the counter reads 4.
         */
        boolean current() {
            return owner.get() == generation;
        }
    }

    private final String apiBaseUrl;
    private final AppPageDataCache pageCache;
    private final AtomicLong generation = new AtomicLong();

    AppCatalogEpisodeResolver(Context context, String apiBaseUrl) {
        this(apiBaseUrl, AppPageDataCache.forContext(context));
    }

    AppCatalogEpisodeResolver(String apiBaseUrl, AppPageDataCache pageCache) {
        // A null base becomes "", which later makes every network fetch throw the not-configured
        // error. Trailing slashes are stripped so that appending "/app/collections/" yields a
        // single slash.
        String base = apiBaseUrl == null ? "" : apiBaseUrl.trim();
        while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        this.apiBaseUrl = base;
        this.pageCache = pageCache;
    }

    OwnerGuard begin(String collectionId) {
        // A null id becomes "", which fails the UUID check before any request is made.
        return new OwnerGuard(collectionId == null ? "" : collectionId.trim(),
                generation.incrementAndGet(), generation);
    }

    void load(OwnerGuard owner, String language, boolean refresh, CachedCallback callback) {
        if (callback == null) return;
        String id = owner.collectionId;
        String normalizedLanguage = language == null ? "" : language.trim();
        // Cached and disk bodies pass the same check() as fresh ones, so a stored entry for
        // another id or without an episodes array makes the policy throw instead of returning it.
        AppPageDataCache.Policy policy = new AppPageDataCache.Policy() {
            @Override
            public AppPageDataCache.Display forCached(
                    JSONObject body, long savedAt, long now, boolean diskEntry) throws Exception {
                check(body, id);
                return new AppPageDataCache.Display(body, false, false);
            }

            @Override
            public JSONObject forDisk(JSONObject body) throws Exception {
                check(body, id);
                return body;
            }
        };
        pageCache.load(
                AppPageDataCache.key("collection-episodes-v1", apiBaseUrl, id, normalizedLanguage),
                refresh,
                FRESH_MS,
                policy,
                () -> {
                    // Both guards throw before any network work: an empty base, or an id that is
                    // not a UUID.
                    if (apiBaseUrl.isEmpty()) {
                        throw new IOException("The App API is not configured for this build.");
                    }
                    if (!AppHomePlaybackPolicy.uuid(id)) {
                        throw new IOException("Invalid collection id.");
                    }
                    // The language query is added only when it is non-empty, and it is
                    // URL-encoded, so "pt BR" is sent as "pt+BR".
                    JSONObject body = getJson(apiBaseUrl + "/app/collections/" + id
                            + (normalizedLanguage.isEmpty()
                            ? "" : "?language=" + URLEncoder.encode(normalizedLanguage, "UTF-8")),
                            MAX_RESPONSE_BYTES);
                    check(body, id);
                    return body;
                },
                (body, error, state) -> MAIN.post(() -> {
                    if (owner.current()) callback.onResult(body, error, state);
                }));
    }

    /** The contract AppHomePlaybackPolicy.firstPublished reads: the same id and an episodes array. */
    private static void check(JSONObject body, String id) throws IOException {
        // The id match ignores case, and a missing id field reads as "".
        if (body == null
                || !id.equalsIgnoreCase(body.optString("id", ""))
                || body.optJSONArray("episodes") == null) {
            throw new IOException("The collection response was invalid.");
        }
    }

    /** GET of one JSON object with no redirects, 5 s / 8 s timeouts and a body cap; AppUpdateClient uses it too. */
    static JSONObject getJson(String url, int maxBytes) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Redirects are not followed, so a 3xx fails the 2xx check.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(5_000);
            connection.setReadTimeout(8_000);
            connection.setRequestProperty("Accept", "application/json");
            // getResponseCode sends the request. Any non-2xx status, including an unfollowed
            // redirect, throws before the body is read.
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException("Request failed (HTTP " + status + ").");
            }
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                for (int read; (read = input.read(buffer)) != -1; ) {
                    // The cap is checked before each write. With maxBytes at 1 MiB, a body of
                    // 1,048,577 bytes throws as soon as the chunk crossing the cap arrives.
                    if (output.size() + read > maxBytes) {
                        throw new IOException("The response exceeded the client limit.");
                    }
                    output.write(buffer, 0, read);
                }
                // The body is decoded as UTF-8 and must be a JSON object; an array or malformed
                // text makes JSONObject throw.
                return new JSONObject(output.toString(StandardCharsets.UTF_8.name()));
            }
        } finally {
            // disconnect runs on every path, including a thrown status or size error.
            connection.disconnect();
        }
    }
}
