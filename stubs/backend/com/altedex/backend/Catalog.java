// Part of the stand-in for the app's API server, which cannot be had here (see BackendStandIn).
package com.altedex.backend;

import static com.altedex.backend.BackendStandIn.API;

import com.altedex.backend.BackendStandIn.Call;
import com.altedex.backend.BackendStandIn.Fail;
import com.altedex.backend.BackendStandIn.Reply;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Home feed paths of the stand-in: the catalog and its posters, one story with its episodes, the
 * caller's membership (no account has one here unless a test grants it, so full episodes are
 * refused and previews granted), an episode's video variants, playback grants, and the media they
 * grant, served with byte ranges. A variant is prepared on its first playback request and is ready
 * a second later; until then playback answers 202 processing. A full grant opens a watch-progress
 * session (see Watching).
 */
final class Catalog {
    /** The placeholder every episode plays: a solid-colour MP4, read once at start. */
    private static final Path MEDIA = Path.of("stubs/backend/media/placeholder.mp4");
    private static final long MEDIA_TTL_SECONDS = 300;
    private static final long PROCESSING_MS = 1_000;
    private static final List<String> LANGUAGES = List.of("en", "es");
    private static final Pattern RANGE = Pattern.compile("bytes=([0-9]{1,18})-([0-9]{0,18})");
    /** Title, synopsis, genres, episode count. */
    private static final String[][] STORIES = {
            {"The Lighthouse Ledger", "A bookkeeper inherits a lighthouse on a windy coast, and with it"
                    + " a ledger of debts that nobody in town remembers owing. Every entry leads her"
                    + " to a neighbour with something to hide.", "Mystery,Drama", "12"},
            {"Second Shift Hearts", "Two night-shift nurses trade notes and coffee until one note"
                    + " goes missing.", "Romance,Drama", "20"},
            {"Kite Season", "A grounded pilot teaches a village to build kites.", "Family,Drama", "8"},
            {"Paper Crown", "The heir to a stationery empire must win her company back from her"
                    + " own board.", "Drama,Business", "16"},
            {"Last Train to Marlow", "Strangers on a stalled night train share the same missing"
                    + " hour.", "Thriller,Mystery", "10"},
    };

    static final class Story {
        final String id = UUID.randomUUID().toString();
        final String[] fields;
        final List<String> episodes = new ArrayList<>();
        final Color colour;

        Story(String[] fields, int index) {
            this.fields = fields;
            colour = Color.getHSBColor(index / (float) STORIES.length, 0.55f, 0.6f);
            for (int n = Integer.parseInt(fields[3]); n > 0; n--) episodes.add(UUID.randomUUID().toString());
        }
    }

    private static final class Grant {
        final String episodeId;
        final long expiresAt;
        /** The status every GET of this grant answers instead of the media (0: none). */
        final int refused;

        Grant(String episodeId, long expiresAt, int refused) {
            this.episodeId = episodeId;
            this.expiresAt = expiresAt;
            this.refused = refused;
        }
    }

    /** A watch-progress session a full grant opened: its checkpoints go to PUT /app/library/progress. */
    record ProgressSession(String userId, String episodeId, long expiresAt) { }

    private final Identity identity;
    /** Whether a user id holds an active membership (Membership). */
    final Predicate<String> member;
    private final List<Story> stories = new ArrayList<>();
    private final Map<String, Story> byEpisode = new HashMap<>();
    /** episode|scope|language → when its variant is (or becomes) ready. */
    private final Map<String, Long> readyAt = new HashMap<>();
    private final Map<String, String> variantIds = new HashMap<>();
    private final Map<String, Grant> grants = new HashMap<>();
    private final Map<String, byte[]> posters = new HashMap<>();
    private final List<Object> log = new ArrayList<>();
    private final byte[] media;
    private final String mediaSha256;
    final long mediaSeconds;
    private int refuseNextGrant;
    final Map<String, ProgressSession> progressSessions = new HashMap<>();
    private long progressRevisions;

    Catalog(Identity identity, Predicate<String> member) throws Exception {
        this.identity = identity;
        this.member = member;
        for (int index = 0; index < STORIES.length; index++) {
            Story story = new Story(STORIES[index], index);
            stories.add(story);
            for (String episode : story.episodes) byEpisode.put(episode, story);
        }
        media = Files.readAllBytes(MEDIA);
        mediaSha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(media));
        mediaSeconds = durationSeconds(media);
    }

    Map<String, Object> libraryEntry(Call call, String collectionId) {
        for (Story story : stories) {
            if (!story.id.equalsIgnoreCase(collectionId)) continue;
            return Json.object("collectionId", story.id, "title", story.fields[0], "synopsis", story.fields[1],
                    "episodeCount", story.episodes.size(),
                    "posterLocator", origin(call) + API + "/content-posters/" + story.id + "/original.png");
        }
        return null;
    }

    String collectionOf(String episodeId) {
        Story story = byEpisode.get(episodeId);
        return story == null ? null : story.id;
    }

    void register(BackendStandIn server) {
        server.on("GET", API + "/app/catalog", this::catalog);
        server.on("GET", API + "/content-posters/{id}/original.png", this::poster);
        server.on("GET", API + "/app/collections/{id}", this::collection);
        server.on("GET", API + "/app/episodes/{id}/video-variants", this::variants);
        server.on("POST", API + "/app/playback", this::playback);
        server.on("GET", API + "/app/media/{token}", this::media);
        server.on("GET", "/__standin/playback-log", call -> Json.object("entries", log));
        // The next playback grant's media answers this status (403 unless told), as a revoked grant would.
        server.on("POST", "/__standin/media/refuse-next-grant", call -> {
            refuseNextGrant = call.query("status").isEmpty() ? 403 : Integer.parseInt(call.query("status"));
            return Json.object("refuseNextGrant", refuseNextGrant);
        });
    }

    private Object catalog(Call call) throws Fail {
        String limitText = call.query("limit");
        int limit = limitText.matches("[0-9]{1,2}") ? Integer.parseInt(limitText) : 0;
        if (limit < 1 || limit > 50) throw new Fail(400, "invalid_limit", "limit must be 1 to 50.");
        String search = call.query("q").trim().toLowerCase(Locale.ROOT);
        String genre = call.query("genre").trim();
        List<Object> items = new ArrayList<>();
        for (Story story : stories) {
            List<String> genres = Arrays.asList(story.fields[2].split(","));
            if (items.size() == limit
                    || !(story.fields[0] + "\n" + story.fields[1]).toLowerCase(Locale.ROOT).contains(search)
                    || !genre.isEmpty() && genres.stream().noneMatch(genre::equalsIgnoreCase)) {
                continue;
            }
            items.add(Json.object(
                    "id", story.id,
                    "title", story.fields[0],
                    "synopsis", story.fields[1],
                    "genres", genres,
                    "posterUrl", origin(call) + API + "/content-posters/" + story.id + "/original.png",
                    "posterExpiresInSeconds", 24 * 3600,
                    "episodeCount", story.episodes.size(),
                    "firstEpisode", Json.object(
                            "id", story.episodes.get(0), "episodeNumber", 1, "accessType", "free")));
        }
        return Json.object("items", items);
    }

    /** A 360x640 PNG in the story's colour, drawn once per story. */
    private Object poster(Call call) throws Exception {
        Story story = null;
        for (Story candidate : stories) {
            if (candidate.id.equalsIgnoreCase(call.param(1))) story = candidate;
        }
        if (story == null) throw new Fail(404, "poster_not_found", "No poster " + call.param(1) + ".");
        byte[] png = posters.get(story.id);
        if (png == null) {
            BufferedImage image = new BufferedImage(360, 640, BufferedImage.TYPE_INT_RGB);
            Graphics2D canvas = image.createGraphics();
            canvas.setPaint(new GradientPaint(0, 0, story.colour.brighter(), 0, 640, story.colour.darker().darker()));
            canvas.fillRect(0, 0, 360, 640);
            canvas.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            png = out.toByteArray();
            posters.put(story.id, png);
        }
        return new Reply(200, "image/png", png).header("Cache-Control", "public, max-age=86400");
    }

    private Object variants(Call call) throws Fail {
        identity.session(call);
        String episodeId = call.param(1).toLowerCase(Locale.ROOT);
        String scope = scope(call.query("scope"));
        List<Object> variants = new ArrayList<>();
        for (String language : LANGUAGES) {
            Long ready = readyAt.get(episodeId + "|" + scope + "|" + language);
            variants.add(Json.object("language", language, "status",
                    ready != null && ready <= System.currentTimeMillis() ? "ready" : "processing"));
        }
        story(episodeId);
        return Json.object("episodeId", episodeId, "scope", scope, "sourceVersion", "placeholder-" + mediaSha256.substring(0, 12),
                "variants", variants);
    }

    private Object playback(Call call) throws Exception {
        Identity.Session session = identity.session(call);
        Map<String, Object> body = call.body();
        String episodeId = String.valueOf(body.get("episodeId")).toLowerCase(Locale.ROOT);
        Story story = story(episodeId);
        String scope = scope(String.valueOf(body.get("scope")));
        String preferred = String.valueOf(body.get("preferredLanguage"));
        String mode = String.valueOf(body.get("languageMode"));
        if (!preferred.matches("[A-Za-z]{2,3}(-[A-Za-z0-9]{2,8}){0,3}")
                || !mode.equals("automatic") && !mode.equals("explicit")) {
            throw new Fail(400, "invalid_request", "preferredLanguage and languageMode are required.");
        }
        String language = preferred.split("-")[0].toLowerCase(Locale.ROOT);
        boolean exact = LANGUAGES.contains(language);
        if (!exact && mode.equals("explicit")) {
            throw new Fail(404, "VIDEO_VARIANT_UNAVAILABLE", "No video in " + preferred + ".");
        }
        if (scope.equals("full") && !member.test(session.user.id)) {
            log.add(Json.object("kind", "playback", "episodeId", episodeId, "scope", scope, "status", 403));
            throw new Fail(403, "membership_required", "Full episodes need an active membership.");
        }
        String resolved = exact ? language : "en";
        String key = episodeId + "|" + scope + "|" + resolved;
        long now = System.currentTimeMillis();
        long ready = readyAt.computeIfAbsent(key, unused -> now + PROCESSING_MS);
        // A fallback language is never processed on demand: the 202 answer must match the request.
        if (exact && now < ready) {
            log.add(Json.object("kind", "playback", "episodeId", episodeId, "scope", scope, "status", 202));
            return Reply.json(202, Json.object("status", "processing", "episodeId", episodeId,
                    "scope", scope, "requestedLanguage", preferred, "resolvedLanguage", resolved,
                    "stage", "transcoding", "retryAfterSeconds", 1));
        }
        String token = BackendStandIn.token();
        grants.put(token, new Grant(episodeId, now + MEDIA_TTL_SECONDS * 1000, refuseNextGrant));
        refuseNextGrant = 0;
        int number = story.episodes.indexOf(episodeId) + 1;
        Map<String, Object> answer = Json.object(
                "status", "ready",
                "episode", Json.object("id", episodeId, "collectionId", story.id, "episodeNumber", number,
                        "accessType", number == 1 ? "free" : "membership", "durationSeconds", mediaSeconds),
                "videoLanguage", Json.object("requested", preferred, "resolved", resolved,
                        "selection", exact ? "exact" : "automatic_fallback"),
                "streamUrl", origin(call) + API + "/app/media/" + token,
                "expiresInSeconds", MEDIA_TTL_SECONDS,
                "contentIdentity", Json.object(
                        "variantId", variantIds.computeIfAbsent(key, unused -> UUID.randomUUID().toString()),
                        "outputSha256", mediaSha256, "scope", scope, "locale", resolved,
                        "outputBytes", media.length));
        if (scope.equals("full")) {
            String revision = Long.toString(++progressRevisions);
            progressSessions.put(revision, new ProgressSession(session.user.id, episodeId, now + 3_600_000));
            answer.put("progressSessionRevision", revision);
            answer.put("progressSessionExpiresAt", BackendStandIn.time(now + 3_600_000));
        }
        log.add(Json.object("kind", "playback", "episodeId", episodeId, "scope", scope, "status", 200,
                "userId", session.user.id));
        return answer;
    }

    /** The granted media with byte ranges: 200 whole, 206 for a range, 416 past the end. */
    private Object media(Call call) throws Fail {
        Grant grant = grants.get(call.param(1));
        int refused = grant == null ? 404 : grant.refused != 0 ? grant.refused
                : grant.expiresAt <= System.currentTimeMillis() ? 403 : 0;
        log.add(Json.object("kind", "media", "episodeId", grant == null ? null : grant.episodeId,
                "status", refused == 0 ? 200 : refused));
        if (refused != 0) throw new Fail(refused, "media_unavailable", "The media grant is unknown, expired or refused.");
        String range = call.header("Range");
        long start = 0;
        long end = media.length - 1;
        if (!range.isEmpty()) {
            Matcher match = RANGE.matcher(range);
            if (match.matches()) {
                start = Long.parseLong(match.group(1));
                if (!match.group(2).isEmpty()) end = Math.min(end, Long.parseLong(match.group(2)));
            }
            // Any Range value outside the single form bytes=start-end, or bytes=start-, gets 416
            // here. Under HTTP, a suffix range such as bytes=-500 means the last 500 bytes and is
            // served. A list of ranges is served or answered whole, and a range unit the server
            // does not know must be ignored, giving the full 200 answer.
            if (!match.matches() || start >= media.length || end < start) {
                return new Reply(416, "video/mp4", new byte[0]).header("Content-Range", "bytes */" + media.length);
            }
        }
        Reply reply = new Reply(range.isEmpty() ? 200 : 206, "video/mp4",
                Arrays.copyOfRange(media, (int) start, (int) end + 1))
                .header("Accept-Ranges", "bytes").header("Cache-Control", "private, no-store");
        return range.isEmpty() ? reply : reply.header("Content-Range", "bytes " + start + "-" + end + "/" + media.length);
    }

    /** One story with its episodes, in order; every episode after the first is for members. */
    private Object collection(Call call) throws Fail {
        for (Story story : stories) {
            if (!story.id.equalsIgnoreCase(call.param(1))) continue;
            List<Object> episodes = new ArrayList<>();
            for (int index = 0; index < story.episodes.size(); index++) {
                episodes.add(Json.object("id", story.episodes.get(index), "collectionId", story.id,
                        "episodeNumber", index + 1, "status", "published", "accessType", index == 0 ? "free" : "membership",
                        "durationSeconds", mediaSeconds));
            }
            return Json.object("id", story.id, "title", story.fields[0], "synopsis", story.fields[1],
                    "episodeCount", episodes.size(), "episodes", episodes);
        }
        throw new Fail(404, "collection_not_found", "No story " + call.param(1) + ".");
    }


    Story story(String episodeId) throws Fail {
        Story story = byEpisode.get(episodeId);
        if (story == null) throw new Fail(404, "VIDEO_VARIANT_UNAVAILABLE", "No episode " + episodeId + ".");
        return story;
    }

    private static String scope(String scope) throws Fail {
        if (!scope.equals("preview") && !scope.equals("full")) {
            throw new Fail(400, "invalid_scope", "scope must be preview or full.");
        }
        return scope;
    }

    private static String origin(Call call) {
        return "https://" + call.header("Host");
    }

    /** The movie header's duration, rounded up to whole seconds. */
    private static long durationSeconds(byte[] mp4) {
        for (int at = 4; at + 24 <= mp4.length; at++) {
            if (mp4[at] == 'm' && mp4[at + 1] == 'v' && mp4[at + 2] == 'h' && mp4[at + 3] == 'd' && mp4[at + 4] == 0) {
                ByteBuffer header = ByteBuffer.wrap(mp4, at + 16, 8);
                long timescale = header.getInt();
                return Math.max(1, (header.getInt() + timescale - 1) / timescale);
            }
        }
        throw new IllegalStateException("No movie header in " + MEDIA);
    }
}
