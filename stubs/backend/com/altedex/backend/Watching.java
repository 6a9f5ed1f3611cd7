// Part of the stand-in for the app's API server, which cannot be had here (see BackendStandIn).
package com.altedex.backend;

import static com.altedex.backend.BackendStandIn.API;

import com.altedex.backend.BackendStandIn.Call;
import com.altedex.backend.BackendStandIn.Fail;
import com.altedex.backend.BackendStandIn.Reply;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * What watching an episode writes and reads: scrub-frame leases and their frames (one solid-colour
 * JPEG per second, each second its own colour), watch-progress checkpoints of the sessions full
 * grants open, and the caller's latest progress, read back to resume.
 */
final class Watching {
    private static final long LEASE_SECONDS = 120;
    private static final int FRAME_WIDTH = 90;
    private static final int FRAME_HEIGHT = 160;

    private record Lease(String userId, String episodeId, String generationId, long expiresAt, int maxSecond) { }

    /** The stored checkpoint of one user's episode. */
    private record Stored(String revision, long sequence, long position, boolean completed, String updatedAt) { }

    private final Identity identity;
    private final Catalog catalog;
    private final Map<String, Lease> leases = new HashMap<>();
    private final Map<String, Stored> progress = new HashMap<>();
    /** userId → the episode it last saved progress for. */
    private final Map<String, String> latest = new HashMap<>();
    /** userId|Idempotency-Key → the answer given, so a retried write gets the same one. */
    private final Map<String, Object> answered = new HashMap<>();
    private final List<Object> log = new ArrayList<>();
    private boolean failNextFrame;

    Watching(Identity identity, Catalog catalog) {
        this.identity = identity;
        this.catalog = catalog;
    }

    void register(BackendStandIn server) {
        server.on("POST", API + "/app/scrub-frame-leases", this::lease);
        server.on("GET", API + "/app/scrub-frame-leases/{token}/frames/{second}", this::frame);
        server.on("PUT", API + "/app/library/progress/{episodeId}", this::saveProgress);
        server.on("GET", "/__standin/watch-log", call -> Json.object("entries", log));
        // The next frame answers 503, as a server that is briefly down would.
        server.on("POST", "/__standin/frames/fail-next", call -> Json.object("failNextFrame", failNextFrame = true));
    }

    /** A lease on one episode's frames: a preview's first 18 seconds at most, a full episode's only for members. */
    private Object lease(Call call) throws Fail {
        Identity.User user = identity.session(call).user;
        Map<String, Object> body = call.body();
        String episodeId = String.valueOf(body.get("episodeId")).toLowerCase(Locale.ROOT);
        String scope = String.valueOf(body.get("scope"));
        catalog.story(episodeId);
        if (!scope.equals("preview") && !scope.equals("full")) {
            throw new Fail(400, "invalid_scope", "scope must be preview or full.");
        }
        if (scope.equals("full") && !catalog.member.test(user.id)) {
            throw new Fail(403, "membership_required", "Full episodes need an active membership.");
        }
        String token = BackendStandIn.token();
        long expiresAt = System.currentTimeMillis() + LEASE_SECONDS * 1000;
        int max = (int) Math.min(scope.equals("preview") ? 17 : 3599, catalog.mediaSeconds);
        Lease lease = new Lease(user.id, episodeId, UUID.randomUUID().toString(), expiresAt, max);
        leases.put(token, lease);
        return Json.object("protocol", "target_second_frame_v1", "episodeId", String.valueOf(body.get("episodeId")), "scope", scope,
                "generationId", lease.generationId, "leaseToken", token, "expiresAt", BackendStandIn.time(expiresAt),
                "expiresInSeconds", LEASE_SECONDS, "minTargetSecond", 0, "maxTargetSecond", max,
                "mimeType", "image/jpeg", "maxImageBytes", 131072);
    }

    private Object frame(Call call) throws Exception {
        Identity.User user = identity.session(call).user;
        Lease lease = leases.get(call.param(1));
        if (lease == null || lease.expiresAt <= System.currentTimeMillis()) {
            throw new Fail(404, "lease_not_found", "The frame lease is unknown or expired.");
        }
        if (!lease.userId.equals(user.id)) throw new Fail(403, "lease_forbidden", "The lease is another user's.");
        if (failNextFrame) {
            failNextFrame = false;
            throw new Fail(503, "unavailable", "The frame service is briefly unavailable.");
        }
        int second = call.param(2).matches("[0-9]{1,4}") ? Integer.parseInt(call.param(2)) : -1;
        if (second < 0 || second > lease.maxSecond) throw new Fail(400, "invalid_target", "The second is outside the lease.");
        Color colour = Color.getHSBColor(second * 0.3f % 1f, 0.7f, 0.9f);
        BufferedImage image = new BufferedImage(FRAME_WIDTH, FRAME_HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D canvas = image.createGraphics();
        canvas.setColor(colour);
        canvas.fillRect(0, 0, FRAME_WIDTH, FRAME_HEIGHT);
        canvas.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        log.add(Json.object("kind", "frame", "episodeId", lease.episodeId, "second", second,
                "rgb", String.format("#%06x", colour.getRGB() & 0xffffff)));
        return new Reply(200, "image/jpeg", jpeg.toByteArray())
                .header("Cache-Control", "private, no-store")
                .header("X-Content-Type-Options", "nosniff")
                .header("X-Scrub-Protocol", "target_second_frame_v1")
                .header("X-Scrub-Generation", lease.generationId)
                .header("X-Scrub-Target-Second", Integer.toString(second))
                .header("X-Scrub-Width", Integer.toString(FRAME_WIDTH))
                .header("X-Scrub-Height", Integer.toString(FRAME_HEIGHT))
                .header("X-Scrub-Start-Tick", Integer.toString(second * 1000))
                .header("X-Scrub-End-Tick", Integer.toString(second * 1000 + 1000))
                .header("X-Scrub-Timebase-Num", "1")
                .header("X-Scrub-Timebase-Den", "1000");
    }

    /**
     * One checkpoint of a progress session: accepted when newer than the stored one, a duplicate
     * when equal, stale when the stored one is newer (a later session or sequence). A write with
     * neither session nor sequence (a guest's progress moving to its account) is always accepted.
     */
    private Object saveProgress(Call call) throws Fail {
        Identity.User user = identity.session(call).user;
        String episodeId = call.param(1).toLowerCase(Locale.ROOT);
        catalog.story(episodeId);
        String key = call.header("Idempotency-Key");
        if (key.isEmpty()) throw new Fail(400, "idempotency_key_required", "Idempotency-Key is required.");
        if (answered.containsKey(user.id + "|" + key)) return answered.get(user.id + "|" + key);
        Map<String, Object> body = call.body();
        Object position = body.get("positionSeconds");
        Object sequence = body.get("checkpointSequence");
        Object revision = body.get("progressSessionRevision");
        boolean plain = revision == null && sequence == null;
        Catalog.ProgressSession session = catalog.progressSessions.get(String.valueOf(revision));
        if (!(position instanceof Long) || (Long) position < 0 || (Long) position > 86400
                || !plain && (!(sequence instanceof Long) || (Long) sequence < 1)) {
            throw new Fail(400, "invalid_progress", "positionSeconds and checkpointSequence are required.");
        }
        if (!plain && (session == null || !session.userId().equals(user.id) || !session.episodeId().equals(episodeId)
                || session.expiresAt() <= System.currentTimeMillis())) {
            throw new Fail(409, "progress_session_invalid", "The progress session is unknown, another's or expired.");
        }
        Stored stored = progress.get(user.id + "|" + episodeId);
        int order = plain || stored == null ? 1 : Long.compare(Long.parseLong((String) revision), Long.parseLong(stored.revision));
        if (order == 0) order = Long.compare((Long) sequence, stored.sequence);
        if (order > 0) {
            // A plain write keeps the session and sequence it follows.
            String kept = !plain ? (String) revision : stored == null ? "0" : stored.revision;
            long after = !plain ? (Long) sequence : stored == null ? 0 : stored.sequence;
            stored = new Stored(kept, after, (Long) position, (Long) position >= catalog.mediaSeconds, BackendStandIn.now());
            progress.put(user.id + "|" + episodeId, stored);
            latest.put(user.id, episodeId);
        }
        String result = order > 0 ? "accepted" : order == 0 ? "duplicate" : "stale";
        log.add(Json.object("kind", "progress", "userId", user.id, "episodeId", episodeId, "positionSeconds", position,
                "checkpointSequence", sequence, "result", result));
        // Saved collections are the Library's; none is saved through these paths.
        Object answer = Json.object("savedCollections", List.of(), "checkpoint", Json.object(
                "accepted", order > 0, "duplicate", order == 0, "stale", order < 0,
                "request", Json.object("progressSessionRevision", revision, "checkpointSequence", sequence,
                        "positionSeconds", position),
                "stored", Json.object("progressSessionRevision", stored.revision, "checkpointSequence", stored.sequence,
                        "positionSeconds", stored.position, "completed", stored.completed)));
        answered.put(user.id + "|" + key, answer);
        return answer;
    }

    /** The user's latest watch progress for GET /app/library (Library); JSON null (not left out) when there is none. */
    Object progress(Identity.User user) throws Fail {
        String episodeId = latest.get(user.id);
        return episodeId == null ? Json.NULL : watched(user.id, episodeId);
    }

    /** Every episode the user's progress was saved for, newest first: the Library's history. */
    List<Object> history(Identity.User user) throws Fail {
        List<String> episodes = new ArrayList<>();
        for (String key : progress.keySet()) {
            if (key.startsWith(user.id + "|")) episodes.add(key.substring(user.id.length() + 1));
        }
        episodes.sort((a, b) -> progress.get(user.id + "|" + b).updatedAt.compareTo(progress.get(user.id + "|" + a).updatedAt));
        List<Object> out = new ArrayList<>();
        for (String episodeId : episodes) out.add(watched(user.id, episodeId));
        return out;
    }

    private Map<String, Object> watched(String userId, String episodeId) throws Fail {
        Catalog.Story story = catalog.story(episodeId);
        Stored stored = progress.get(userId + "|" + episodeId);
        int number = story.episodes.indexOf(episodeId) + 1;
        return Json.object("collectionId", story.id, "episodeId", episodeId, "episodeNumber", number,
                "episodeTitle", "Episode " + number, "positionSeconds", stored.position,
                "durationSeconds", catalog.mediaSeconds, "completed", stored.completed,
                "collectionTitle", story.fields[0], "updatedAt", stored.updatedAt);
    }
}
