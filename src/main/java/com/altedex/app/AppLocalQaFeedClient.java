/*
 * Fetches the debug-only local QA catalog from the App API, validates it strictly and hands the
 * result to a callback. load checks the enable gate and the configured base URL, then runs the
 * injected Requester on the executor, feeds its JSON to parse, and posts one Callback.onComplete
 * with either a Feed or a Failure through the Dispatcher. parse rejects the whole catalog on the
 * first bad collection or episode and builds immutable Feed, Collection and Episode values, using
 * resolvePlaybackUrl to pin every stream URL to the API's own origin and route. The default
 * request path uses HttpURLConnection with fixed timeouts, no redirects and a response size cap,
 * and by default callbacks land on the main thread via a lazily created Handler.
 */
package com.altedex.app;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class AppLocalQaFeedClient {
    /**
     * Connect and read timeouts in milliseconds for the default request; a timeout is not an
     * HttpRequestException, so load reports it as a Failure with status 0.
     */
    private static final int CONNECT_TIMEOUT_MS = 5_000;
    private static final int READ_TIMEOUT_MS = 8_000;
    /**
     * Response cap of 1 MiB (1024 × 1024 bytes), enforced by readBounded.
     */
    private static final int MAX_RESPONSE_BYTES = 1_048_576;
    /**
     * One shared daemon thread, so catalog requests from every instance using it run one after
     * another and the thread never keeps the process alive on its own.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "altedex-local-qa-feed");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Created lazily by mainHandler(); volatile so the unsynchronized first read sees a fully
     * built Handler.
     */
    private static volatile Handler mainHandler;

    private final String apiBaseUrl;
    private final boolean debugBuild;
    private final boolean localQaFeedEnabled;
    private final Requester requester;
    private final Executor executor;
    private final Dispatcher dispatcher;

    /**
     * Default wiring: empty base URL and both flags false, so load always reports the disabled
     * failure (-2); requests would go through request() on EXECUTOR with results posted to the
     * main thread.
     */
    AppLocalQaFeedClient() {
        this("", false, false, AppLocalQaFeedClient::request, EXECUTOR,
                task -> mainHandler().post(task));
    }

    /**
     * Convenience constructor that treats the feed flag as on, leaving debugBuild as the only
     * gate.
     */
    AppLocalQaFeedClient(String apiBaseUrl,
            boolean debugBuild,
            Requester requester,
            Executor executor,
            Dispatcher dispatcher) {
        this(apiBaseUrl, debugBuild, true, requester, executor, dispatcher);
    }

    AppLocalQaFeedClient(String apiBaseUrl,
            boolean debugBuild,
            boolean localQaFeedEnabled,
            Requester requester,
            Executor executor,
            Dispatcher dispatcher) {
        // Trailing slashes are stripped so catalogUrl and logging see one form, e.g. a value
        // ending in "/api//" with surrounding spaces ends in "/api".
        this.apiBaseUrl = normalizeBase(apiBaseUrl);
        this.debugBuild = debugBuild;
        this.localQaFeedEnabled = localQaFeedEnabled;
        this.requester = requester;
        this.executor = executor;
        this.dispatcher = dispatcher;
    }

    boolean isEnabled() {
        return AppLocalQaFeedPolicy.shouldUseLocalQaFeed(debugBuild, localQaFeedEnabled);
    }

    String configuredApiBaseUrl() {
        return apiBaseUrl;
    }

    String configuredCatalogUrl() {
        return catalogUrl(apiBaseUrl);
    }

    /**
     * Checks run in a fixed order: disabled (-2) wins over unconfigured (-1), and both are
     * reported through the dispatcher without touching the executor. Otherwise the request,
     * parsing and logging happen on the executor, and the callback receives either a Feed with a
     * null Failure or a null Feed with a Failure. A null callback still performs the request but
     * reports nothing.
     */
    void load(Callback callback) {
        if (!isEnabled()) {
            dispatch(callback, null, new Failure(-2, "The local QA feed is disabled outside debug builds."));
            return;
        }
        if (apiBaseUrl.isEmpty()) {
            dispatch(callback, null, new Failure(-1, "The App API is not configured for this build."));
            return;
        }
        String url = catalogUrl(apiBaseUrl);
        if (debugBuild && localQaFeedEnabled) {
            Log.i("LocalQaFeedRuntime", "catalog request configuredBase=" + apiBaseUrl
                    + ", catalogUrl=" + url);
        }
        executor.execute(() -> {
            Feed feed = null;
            Failure failure = null;
            try {
                // Uses the strict parse, so any episode not marked approved fails the whole load.
                feed = parse(requester.get(url), apiBaseUrl);
                if (debugBuild && localQaFeedEnabled) {
                    // Only the first collection and its first episode are sampled for the log
                    // line; an empty catalog logs "none" and 0.
                    Collection firstCollection = feed.collections.isEmpty()
                            ? null : feed.collections.get(0);
                    Episode firstPlayableEpisode = firstCollection == null || firstCollection.episodes.isEmpty()
                            ? null : firstCollection.episodes.get(0);
                    Log.i("LocalQaFeedRuntime", "catalog parsed configuredBase=" + apiBaseUrl
                            + ", collectionCount=" + feed.collections.size()
                            + ", firstCollectionId=" + (firstCollection == null ? "none" : firstCollection.id)
                            + ", firstCollectionEpisodeCount=" + (firstCollection == null ? 0 : firstCollection.episodes.size())
                            + ", firstPreviewUrl="
                            + (firstPlayableEpisode == null ? "none" : firstPlayableEpisode.playbackUrl));
                }
            } catch (HttpRequestException exception) {
                // HTTP failures keep the server status so callers can tell them apart from
                // transport or parse errors, which get 0 below.
                failure = new Failure(exception.statusCode, exception.getMessage());
            } catch (Exception exception) {
                failure = new Failure(0, exception.getMessage());
            }
            if (failure != null && debugBuild && localQaFeedEnabled) {
                Log.e("LocalQaFeedRuntime", "catalog failed configuredBase=" + apiBaseUrl
                        + ", catalogUrl=" + url
                        + ", status=" + failure.statusCode
                        + ", message=" + failure.message);
            }
            // Runs after logging, once per load, whether parsing succeeded or failed.
            dispatch(callback, feed, failure);
        });
    }

    /**
     * Normalizes the base itself, so static callers may pass unnormalized input; an empty or null
     * base gives "" rather than a bare route.
     */
    static String catalogUrl(String apiBaseUrl) {
        String base = normalizeBase(apiBaseUrl);
        return base.isEmpty() ? "" : base + "/app/local-qa/catalog";
    }

    static Feed parse(JSONObject body, String apiBaseUrl) throws IOException {
        return parse(body, apiBaseUrl, false);
    }

    /**
     * Every rule is all-or-nothing: the first invalid item throws IOException and nothing partial
     * is returned. The root, each collection and each episode must carry localQaOnly=true, and the
     * root needs a non-blank notice and a collections array, which may be empty.
     * allowPendingReview decides whether "pending_review" episodes are admitted alongside
     * "approved" ones; any other status, including a missing one, is rejected.
     */
    static Feed parse(JSONObject body, String apiBaseUrl, boolean allowPendingReview) throws IOException {
        if (body == null || !body.optBoolean("localQaOnly", false)) {
            throw new IOException("The local QA catalog did not identify itself as local-only.");
        }
        String notice = body.optString("notice", "").trim();
        if (notice.isEmpty()) {
            throw new IOException("The local QA catalog omitted its review notice.");
        }
        JSONArray rawCollections = body.optJSONArray("collections");
        if (rawCollections == null) {
            throw new IOException("The local QA catalog did not include a collections list.");
        }
        List<Collection> collections = new ArrayList<>();
        Set<String> collectionIds = new HashSet<>();
        for (int collectionIndex = 0; collectionIndex < rawCollections.length(); collectionIndex++) {
            JSONObject rawCollection = rawCollections.optJSONObject(collectionIndex);
            if (rawCollection == null || !rawCollection.optBoolean("localQaOnly", false)) {
                throw new IOException("The local QA catalog included a collection without its local-only marker.");
            }
            String collectionId = requirePathId(rawCollection.optString("id", ""), "collection");
            // Duplicates are found case-insensitively with the root locale, so "Pilot" and "pilot"
            // count as the same collection.
            if (!collectionIds.add(collectionId.toLowerCase(Locale.ROOT))) {
                throw new IOException("The local QA catalog repeated a collection ID.");
            }
            String title = rawCollection.optString("title", "").trim();
            if (title.isEmpty()) {
                throw new IOException("The local QA catalog included an untitled collection.");
            }
            JSONArray rawEpisodes = rawCollection.optJSONArray("episodes");
            // A collection needs at least one episode, unlike the top-level list.
            if (rawEpisodes == null || rawEpisodes.length() == 0) {
                throw new IOException("The local QA collection did not include episodes.");
            }
            List<Episode> episodes = new ArrayList<>();
            Set<String> episodeIds = new HashSet<>();
            Set<Integer> episodeNumbers = new HashSet<>();
            for (int episodeIndex = 0; episodeIndex < rawEpisodes.length(); episodeIndex++) {
                JSONObject rawEpisode = rawEpisodes.optJSONObject(episodeIndex);
                if (rawEpisode == null || !rawEpisode.optBoolean("localQaOnly", false)) {
                    throw new IOException("The local QA catalog included an episode without its local-only marker.");
                }
                String episodeId = requirePathId(rawEpisode.optString("id", ""), "episode");
                // A missing or non-numeric episode number reads as 0 and is rejected by the
                // positive-number check below.
                int episodeNumber = rawEpisode.optInt("episodeNumber", 0);
                String episodeTitle = rawEpisode.optString("title", "").trim();
                String rightsReviewStatus = rawEpisode.optString("rightsReviewStatus", "").trim();
                if (episodeNumber <= 0 || episodeTitle.isEmpty()) {
                    throw new IOException("The local QA catalog included an invalid episode.");
                }
                boolean approvedMedia = "approved".equalsIgnoreCase(rightsReviewStatus);
                boolean reviewableMedia = "pending_review".equalsIgnoreCase(rightsReviewStatus);
                if (!approvedMedia && !(allowPendingReview && reviewableMedia)) {
                    throw new IOException("The local QA catalog included media in an ineligible review state.");
                }
                // Episode IDs are compared case-insensitively and numbers exactly, only within
                // this collection; two collections may each have an episode 1.
                if (!episodeIds.add(episodeId.toLowerCase(Locale.ROOT))
                        || !episodeNumbers.add(episodeNumber)) {
                    throw new IOException("The local QA catalog repeated an episode ID or number.");
                }
                // Runs after the duplicate check, so only unique episodes reach URL validation.
                String playbackUrl = resolvePlaybackUrl(
                        apiBaseUrl, episodeId, rawEpisode.optString("playbackUrl", ""));
                episodes.add(new Episode(episodeId, episodeNumber, episodeTitle, rightsReviewStatus,
                        playbackUrl, rawEpisode.optInt("durationSeconds", 0)));
            }
            // Sorted by episodeNumber after validation, so input order 3, 1, 2 yields 1, 2, 3
            // whatever order the server used.
            episodes.sort(Comparator.comparingInt(episode -> episode.episodeNumber));
            JSONObject rawPreviewMetrics = rawCollection.optJSONObject("previewMetrics");
            // -1 means unknown: it is used when previewMetrics or a single count is missing, and
            // any value below -1 is rejected; 0 and above are kept as given.
            int previewLikeCount = rawPreviewMetrics == null ? -1 : rawPreviewMetrics.optInt("likeCount", -1);
            int previewCommentCount = rawPreviewMetrics == null ? -1 : rawPreviewMetrics.optInt("commentCount", -1);
            int previewSaveCount = rawPreviewMetrics == null ? -1 : rawPreviewMetrics.optInt("saveCount", -1);
            if (previewLikeCount < -1
                    || previewCommentCount < -1
                    || previewSaveCount < -1) {
                throw new IOException("The local QA catalog included invalid preview metrics.");
            }
            collections.add(new Collection(collectionId,
                    title,
                    rawCollection.optString("description", ""),
                    rawCollection.optString("brandLabel", ""),
                    rawCollection.optString("posterArt", ""),
                    previewLikeCount,
                    previewCommentCount,
                    previewSaveCount,
                    episodes));
        }
        return new Feed(notice, collections);
    }

    /**
     * Accepts an absolute URL or a path starting with "/"; a path is resolved against the API
     * origin only (scheme and authority), not the base path. The result must share the base's
     * scheme, host and effective port, use http or https, carry no user info, query or fragment,
     * and have exactly the path basePath + "/app/local-qa/episodes/<id>/stream". For base path
     * "/v1" and episode "ep1", "/v1/app/local-qa/episodes/ep1/stream" passes, while the same path
     * with "?t=1", or one not starting with "/", throws.
     */
    private static String resolvePlaybackUrl(String apiBaseUrl,
            String episodeId,
            String rawPlaybackUrl) throws IOException {
        String rawValue = rawPlaybackUrl == null ? "" : rawPlaybackUrl.trim();
        if (rawValue.isEmpty()) {
            throw new IOException("The local QA catalog omitted an episode playback URL.");
        }
        try {
            URL base = new URL(apiBaseUrl);
            URI rawUri = URI.create(rawValue);
            if (!rawUri.isAbsolute() && !rawValue.startsWith("/")) {
                throw new IOException("The local QA playback URL must be rooted at the App API origin.");
            }
            URL origin = new URL(base.getProtocol() + "://" + base.getAuthority() + "/");
            URL resolved = rawUri.isAbsolute() ? rawUri.toURL() : new URL(origin, rawValue);
            String basePath = base.getPath();
            // Strips trailing slashes so base paths "/v1/" and "/v1" expect the same stream path;
            // an empty path gives a route starting at "/app".
            while (basePath.endsWith("/") && !basePath.isEmpty()) {
                basePath = basePath.substring(0, basePath.length() - 1);
            }
            String expectedPath = basePath + "/app/local-qa/episodes/"
                    + episodeId + "/stream";
            String scheme = resolved.getProtocol();
            if (!sameOrigin(base, resolved)
                    || resolved.getUserInfo() != null
                    || resolved.getQuery() != null
                    || resolved.getRef() != null
                    || !expectedPath.equals(resolved.getPath())
                    || (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme))) {
                throw new IOException("The local QA playback URL did not match its same-origin stream route.");
            }
            return resolved.toExternalForm();
        } catch (IllegalArgumentException | MalformedURLException exception) {
            throw new IOException("The local QA catalog included an invalid playback URL.", exception);
        }
    }

    private static boolean sameOrigin(URL first, URL second) {
        return first.getProtocol().equalsIgnoreCase(second.getProtocol())
                && first.getHost().equalsIgnoreCase(second.getHost())
                && effectivePort(first) == effectivePort(second);
    }

    /**
     * Fills in the scheme's default port, so an explicit 443 on https, or 80 on any other scheme,
     * compares equal to an omitted port.
     */
    private static int effectivePort(URL url) {
        if (url.getPort() != -1) {
            return url.getPort();
        }
        return "https".equalsIgnoreCase(url.getProtocol()) ? 443 : 80;
    }

    /**
     * Trims, then allows 1 to 128 characters from letters, digits and ". _ ~ -", so an ID can be
     * placed into the stream path without escaping.
     */
    private static String requirePathId(String rawId, String label) throws IOException {
        String id = rawId == null ? "" : rawId.trim();
        if (!id.matches("[A-Za-z0-9._~-]{1,128}")) {
            throw new IOException("The local QA catalog included an invalid " + label + " ID.");
        }
        return id;
    }

    /**
     * Default Requester. Redirects are not followed, so a 3xx response becomes an
     * HttpRequestException with that status. Bodies for 400 and above come from the error stream,
     * and a missing stream reads as "{}". Non-2xx responses use the server's message when
     * apiErrorMessage finds one, else a generic text with the status; a blank 2xx body becomes an
     * empty object, which parse then rejects for lacking localQaOnly.
     */
    static JSONObject request(String url) throws Exception {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setRequestProperty("Accept", "application/json");
            int status = connection.getResponseCode();
            InputStream stream = status >= 400
                    ? connection.getErrorStream() : connection.getInputStream();
            String payload = stream == null ? "{}" : readBounded(stream, MAX_RESPONSE_BYTES);
            if (status < 200 || status >= 300) {
                String message = apiErrorMessage(payload);
                if (message.isEmpty()) {
                    message = "Local QA catalog request failed (HTTP " + status + ").";
                }
                throw new HttpRequestException(status, message);
            }
            return payload.trim().isEmpty() ? new JSONObject() : new JSONObject(payload);
        } finally {
            if (connection != null) {
                // Runs on every exit, including after an HttpRequestException or a read-limit
                // failure.
                connection.disconnect();
            }
        }
    }

    /**
     * Reads in 4096-byte chunks and counts bytes before writing, so a body of exactly limit bytes
     * passes and one byte more throws. Decoding as UTF-8 happens only after the whole body is
     * buffered, so multi-byte characters split across chunks stay intact. Closing the buffered
     * wrapper also closes the given stream.
     */
    private static String readBounded(InputStream input, int limit) throws IOException {
        try (BufferedInputStream buffered = new BufferedInputStream(input);
                ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int total = 0;
            int count;
            while ((count = buffered.read(buffer)) != -1) {
                total += count;
                if (total > limit) {
                    throw new IOException("The local QA catalog exceeded the client limit.");
                }
                output.write(buffer, 0, count);
            }
            return output.toString(StandardCharsets.UTF_8.name());
        }
    }

    /**
     * Every outcome goes through the dispatcher; with the default one, even the early disabled or
     * unconfigured failures arrive later on the main thread rather than inside load.
     */
    private void dispatch(Callback callback, Feed feed, Failure failure) {
        if (callback != null) {
            dispatcher.post(() -> callback.onComplete(feed, failure));
        }
    }

    /**
     * Double-checked lazy creation: the fast path reads the volatile field once, and the class
     * lock ensures only one Handler is built.
     */
    private static Handler mainHandler() {
        Handler existing = mainHandler;
        if (existing != null) {
            return existing;
        }
        synchronized (AppLocalQaFeedClient.class) {
            if (mainHandler == null) {
                mainHandler = new Handler(Looper.getMainLooper());
            }
            return mainHandler;
        }
    }

    private static String normalizeBase(String value) {
        if (value == null) {
            return "";
        }
        String normalized = value.trim();
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    /**
     * Returns the trimmed "message" string, or the first non-blank entry when it is an array; a
     * non-JSON body, a missing field or any other type gives "".
     */
    private static String apiErrorMessage(String body) {
        try {
            Object message = new JSONObject(body).opt("message");
            if (message instanceof String) {
                return ((String) message).trim();
            }
            if (message instanceof JSONArray) {
                JSONArray values = (JSONArray) message;
                for (int index = 0; index < values.length(); index++) {
                    String value = values.optString(index, "").trim();
                    if (!value.isEmpty()) {
                        return value;
                    }
                }
            }
        } catch (Exception ignored) {
            return "";
        }
        return "";
    }

    /**
     * Gets one of a Feed or a Failure per load call; the other argument is null.
     */
    interface Callback {
        void onComplete(Feed feed, Failure failure);
    }

    /**
     * Supplies the catalog JSON for a URL; any exception it throws becomes a Failure, with
     * HttpRequestException keeping its status.
     */
    interface Requester {
        JSONObject get(String url) throws Exception;
    }

    interface Dispatcher {
        void post(Runnable task);
    }

    /**
     * Immutable result of a successful parse; localQaOnly is fixed true because parse only builds
     * a Feed from a catalog that declared it.
     */
    static final class Feed {
        final boolean localQaOnly = true;
        final String notice;
        final List<Collection> collections;

        Feed(String notice, List<Collection> collections) {
            this.notice = notice;
            // Copied into an unmodifiable list so later changes to the caller's list do not show
            // through.
            this.collections = Collections.unmodifiableList(new ArrayList<>(collections));
        }
    }

    /**
     * The shorter constructors default the text fields to "" and the three preview counts to -1
     * (unknown); text fields are trimmed and null becomes "".
     */
    static final class Collection {
        final String id;
        final String title;
        final String description;
        final String brandLabel;
        final String posterArt;
        final int previewLikeCount;
        final int previewCommentCount;
        final int previewSaveCount;
        final List<Episode> episodes;
        final boolean localQaOnly = true;

        Collection(String id, String title, List<Episode> episodes) {
            this(id, title, "", "", "", episodes);
        }

        Collection(String id, String title, String description, List<Episode> episodes) {
            this(id, title, description, "", "", episodes);
        }

        Collection(String id, String title, String description, String brandLabel, List<Episode> episodes) {
            this(id, title, description, brandLabel, "", episodes);
        }

        Collection(String id, String title, String description, String brandLabel,
                String posterArt, List<Episode> episodes) {
            this(id, title, description, brandLabel, posterArt, -1, -1, -1, episodes);
        }

        Collection(String id, String title, String description, String brandLabel,
                String posterArt, int previewLikeCount, int previewCommentCount,
                int previewSaveCount, List<Episode> episodes) {
            this.id = id;
            this.title = title;
            this.description = description == null ? "" : description.trim();
            this.brandLabel = brandLabel == null ? "" : brandLabel.trim();
            this.posterArt = posterArt == null ? "" : posterArt.trim();
            this.previewLikeCount = previewLikeCount;
            this.previewCommentCount = previewCommentCount;
            this.previewSaveCount = previewSaveCount;
            this.episodes = Collections.unmodifiableList(new ArrayList<>(episodes));
        }
    }

    /**
     * The shorter constructors default the review status to "pending_review", which parse only
     * admits with allowPendingReview and which AppLocalQaProductPreviewPolicy.firstPlayableEpisode
     * never treats as previewable.
     */
    static final class Episode {
        final String id;
        final int episodeNumber;
        final String title;
        final String rightsReviewStatus;
        final String playbackUrl;
        final int durationSeconds;
        final boolean localQaOnly = true;

        Episode(String id, int episodeNumber, String title, String playbackUrl) {
            this(id, episodeNumber, title, "pending_review", playbackUrl, 0);
        }

        Episode(String id, int episodeNumber, String title,
                String playbackUrl, int durationSeconds) {
            this(id, episodeNumber, title, "pending_review", playbackUrl, durationSeconds);
        }

        Episode(String id, int episodeNumber, String title, String rightsReviewStatus,
                String playbackUrl, int durationSeconds) {
            this.id = id;
            this.episodeNumber = episodeNumber;
            this.title = title;
            this.rightsReviewStatus = rightsReviewStatus == null ? "" : rightsReviewStatus.trim();
            this.playbackUrl = playbackUrl;
            // Negative durations are clamped to 0, the same value parse uses when the catalog
            // omits durationSeconds.
            this.durationSeconds = Math.max(0, durationSeconds);
        }
    }

    /**
     * statusCode is -2 for disabled, -1 for no base URL, 0 for non-HTTP errors, or else the HTTP
     * status; message is never null.
     */
    static final class Failure {
        final int statusCode;
        final String message;

        Failure(int statusCode, String message) {
            this.statusCode = statusCode;
            this.message = message == null ? "" : message;
        }
    }

    /**
     * Carries the HTTP status through the exception path so load can copy it into Failure.
     */
    private static final class HttpRequestException extends IOException {
        final int statusCode;

        HttpRequestException(int statusCode, String message) {
            super(message);
            this.statusCode = statusCode;
        }
    }
}
