// Part of the stand-in for the app's API server, which cannot be had here (see BackendStandIn).
package com.altedex.backend;

import static com.altedex.backend.BackendStandIn.API;
import static com.altedex.backend.BackendStandIn.now;
import static com.altedex.backend.Identity.string;
import static com.altedex.backend.Notifications.idempotencyKey;
import static com.altedex.backend.Notifications.uuid;

import com.altedex.backend.BackendStandIn.Call;
import com.altedex.backend.BackendStandIn.Fail;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

/**
 * Community paths: episode likes, comments with their reports and appeals, video reports and
 * blocks between users. Users show each other only an opaque subject key. Episodes and their
 * stories are the catalog's.
 */
final class Community {
    private static final Set<String> REASONS =
            Set.of("spam", "harassment", "sexual", "violence", "self_harm", "copyright", "other");
    private static final int PAGE = 20;
    /** Reports from this many different users hide a comment until its appeal is decided. */
    private static final int HIDE_AFTER_REPORTS = 3;

    private static final class Comment {
        final String id = UUID.randomUUID().toString();
        final String createdAt = now();
        String episodeId;
        String author;
        String body;
        String displayName;
        final Map<String, String> reports = new LinkedHashMap<>();
        Map<String, Object> appeal;

        boolean hidden() {
            return reports.size() >= HIDE_AFTER_REPORTS;
        }
    }

    private final Identity identity;
    private final Map<String, Set<String>> likes = new HashMap<>();
    private final List<Comment> comments = new ArrayList<>();
    private final Map<String, Comment> commentEvents = new HashMap<>();
    private final Map<String, Map<String, Object>> videoReports = new LinkedHashMap<>();
    private final Map<String, Map<String, String>> blocks = new HashMap<>();

    /** The catalog's story (collection) id of an episode, or null for an unknown episode. */
    private final Function<String, String> collectionOf;

    Community(Identity identity, Function<String, String> collectionOf) {
        this.identity = identity;
        this.collectionOf = collectionOf;
    }

    void register(BackendStandIn server) {
        server.on("GET", API + "/app/episodes/{id}/like", call -> like(call, null));
        server.on("PUT", API + "/app/episodes/{id}/like", call -> like(call, true));
        server.on("DELETE", API + "/app/episodes/{id}/like", call -> like(call, false));
        server.on("GET", API + "/app/comments", this::comments);
        server.on("POST", API + "/app/comments", this::postComment);
        server.on("POST", API + "/app/comments/{id}/reports", this::reportComment);
        server.on("POST", API + "/app/comments/{id}/appeals", this::appeal);
        server.on("GET", API + "/app/comment-appeals", this::appeals);
        server.on("POST", API + "/app/video-reports", this::reportVideo);
        server.on("GET", API + "/app/blocks", call -> Json.object("items", blocked(user(call))));
        server.on("POST", API + "/app/blocks", call -> block(call, true));
        server.on("POST", API + "/app/blocks/unblock", call -> block(call, false));
    }

    /** What this user did here, for the account's data export. */
    Map<String, Object> dataOf(String user) {
        List<Object> liked = new ArrayList<>();
        likes.forEach((episode, users) -> {
            if (users.contains(user)) liked.add(episode);
        });
        List<Object> written = new ArrayList<>();
        List<Object> reported = new ArrayList<>();
        for (Comment comment : comments) {
            if (comment.author.equals(user)) written.add(comment(comment, user));
            if (comment.reports.containsKey(user)) {
                reported.add(Json.object("commentId", comment.id, "reason", comment.reports.get(user)));
            }
        }
        List<Object> videos = new ArrayList<>();
        for (Map<String, Object> report : videoReports.values()) {
            if (user.equals(report.get("userId"))) videos.add(report);
        }
        return Json.object("likedEpisodes", liked, "comments", written, "commentReports", reported,
                "videoReports", videos, "blockedUsers", blocked(user));
    }

    private String user(Call call) throws Fail {
        return identity.session(call).user.id;
    }

    private String episode(String id) throws Fail {
        String episode = uuid(id);
        if (collectionOf.apply(episode) == null) throw new Fail(404, "episode_not_found", "No episode " + id + ".");
        return episode;
    }

    /** Reads (liked null), sets or clears this user's like; answers the state and the count. */
    private Object like(Call call, Boolean liked) throws Fail {
        String user = user(call);
        String episode = episode(call.param(1));
        if (Boolean.TRUE.equals(liked) && !Boolean.TRUE.equals(call.body().get("liked"))) {
            throw new Fail(400, "invalid_request", "liked must be true; DELETE clears a like.");
        }
        Set<String> users = likes.computeIfAbsent(episode, key -> new HashSet<>());
        if (Boolean.TRUE.equals(liked)) users.add(user);
        if (Boolean.FALSE.equals(liked)) users.remove(user);
        return Json.object("episodeId", episode, "liked", users.contains(user), "likeCount", users.size());
    }

    /** Newest first, PAGE at a time; before names the last comment of the page before. */
    private Object comments(Call call) throws Fail {
        String viewer = call.bearer().isEmpty() ? "" : user(call);
        String episode = episode(call.query("episodeId"));
        Map<String, String> blockedByViewer = blocks.getOrDefault(viewer, Map.of());
        List<Comment> visible = new ArrayList<>();
        for (int index = comments.size() - 1; index >= 0; index--) {
            Comment comment = comments.get(index);
            boolean mine = comment.author.equals(viewer);
            if (comment.episodeId.equals(episode) && (mine || !comment.hidden()
                    && !blockedByViewer.containsKey(subjectKey(comment.author)))) {
                visible.add(comment);
            }
        }
        int start = 0;
        if (!call.query("before").isEmpty()) {
            start = -1;
            for (int index = 0; index < visible.size(); index++) {
                if (visible.get(index).id.equals(call.query("before"))) start = index + 1;
            }
            if (start < 0) throw new Fail(400, "invalid_cursor", "No comment " + call.query("before") + " here.");
        }
        int end = Math.min(visible.size(), start + PAGE);
        List<Object> items = new ArrayList<>();
        for (Comment comment : visible.subList(start, end)) items.add(comment(comment, viewer));
        return Json.object("items", items, "nextCursor", end < visible.size() ? visible.get(end - 1).id : null);
    }

    private Object postComment(Call call) throws Fail {
        String user = user(call);
        Map<String, Object> body = call.body();
        String eventId = uuid(string(body, "eventId"));
        Comment seen = commentEvents.get(eventId);
        if (seen != null) return comment(seen, user);
        Comment comment = new Comment();
        comment.episodeId = episode(string(body, "episodeId"));
        comment.author = user;
        comment.body = string(body, "body").trim();
        comment.displayName = string(body, "displayName").trim();
        if (comment.body.isEmpty() || comment.body.length() > 500 || comment.displayName.length() > 40) {
            throw new Fail(400, "invalid_comment", "A comment needs 1 to 500 characters; a displayName at most 40.");
        }
        if (comment.displayName.isEmpty()) comment.displayName = null;
        comments.add(comment);
        commentEvents.put(eventId, comment);
        return comment(comment, user);
    }

    private Object reportComment(Call call) throws Fail {
        String user = user(call);
        Comment comment = comment(call.param(1));
        String reason = string(call.body(), "reason");
        if (!REASONS.contains(reason)) throw new Fail(400, "invalid_reason", "reason must be one of " + REASONS + ".");
        if (comment.author.equals(user)) throw new Fail(400, "own_comment", "You can't report your own comment.");
        boolean duplicate = comment.reports.putIfAbsent(user, reason) != null;
        return Json.object("commentId", comment.id, "status", "received", "duplicate", duplicate);
    }

    /** The author of a hidden comment asks, once, for it to be reviewed again. */
    private Object appeal(Call call) throws Fail {
        String user = user(call);
        Comment comment = comment(call.param(1));
        String reason = string(call.body(), "reason").trim();
        if (!comment.author.equals(user) || !comment.hidden()) {
            throw new Fail(409, "cannot_appeal", "Only your own hidden comments can be appealed.");
        }
        if (comment.appeal != null) throw new Fail(409, "appeal_exists", "This comment was already appealed.");
        if (reason.length() < 10 || reason.length() > 1000) {
            throw new Fail(400, "invalid_appeal", "An appeal needs 10 to 1000 characters.");
        }
        comment.appeal = Json.object("appealId", UUID.randomUUID().toString(), "status", "pending",
                "reason", reason, "createdAt", now());
        return appealOf(comment);
    }

    private Object appeals(Call call) throws Fail {
        String user = user(call);
        List<Object> items = new ArrayList<>();
        for (int index = comments.size() - 1; index >= 0; index--) {
            Comment comment = comments.get(index);
            if (comment.author.equals(user) && comment.appeal != null) items.add(appealOf(comment));
        }
        return Json.object("items", items);
    }

    /** One report per user and episode; the Idempotency-Key replays the first answer. */
    private Object reportVideo(Call call) throws Fail {
        String user = user(call);
        String key = idempotencyKey(call);
        Map<String, Object> body = call.body();
        String episode = episode(string(body, "episodeId"));
        String reason = string(body, "reason");
        if (!uuid(string(body, "collectionId")).equals(collectionOf.apply(episode)) || !REASONS.contains(reason)) {
            throw new Fail(400, "invalid_report", "The episode's collectionId and a reason of " + REASONS + " are required.");
        }
        Map<String, Object> replay = videoReports.get(user + "|" + key);
        if (replay != null) return replay;
        for (Map<String, Object> report : videoReports.values()) {
            if (user.equals(report.get("userId")) && episode.equals(report.get("episodeId"))) {
                throw new Fail(409, "already_reported", "You already reported this episode.");
            }
        }
        Map<String, Object> report = Json.object("reportId", UUID.randomUUID().toString(), "userId", user,
                "collectionId", collectionOf.apply(episode), "episodeId", episode, "reason", reason,
                "status", "received", "createdAt", now());
        videoReports.put(user + "|" + key, report);
        return report;
    }

    private Object block(Call call, boolean block) throws Fail {
        String user = user(call);
        String target = string(call.body(), "targetSubjectKey");
        uuid(string(call.body(), "eventId"));
        if (target.equals(subjectKey(user))) throw new Fail(400, "cannot_block_self", "You can't block yourself.");
        if (!identity.users.keySet().stream().anyMatch(id -> subjectKey(id).equals(target))) {
            throw new Fail(404, "user_not_found", "No user with this subject key.");
        }
        Map<String, String> mine = blocks.computeIfAbsent(user, key -> new LinkedHashMap<>());
        if (block) mine.putIfAbsent(target, now());
        else mine.remove(target);
        return Json.object("targetSubjectKey", target, "blocked", mine.containsKey(target));
    }

    private List<Object> blocked(String user) {
        List<Object> items = new ArrayList<>();
        blocks.getOrDefault(user, Map.of()).forEach((key, at) ->
                items.add(Json.object("subjectKey", key, "blockedAt", at)));
        return items;
    }

    private Comment comment(String id) throws Fail {
        for (Comment comment : comments) {
            if (comment.id.equalsIgnoreCase(id)) return comment;
        }
        throw new Fail(404, "comment_not_found", "No comment " + id + ".");
    }

    private static Map<String, Object> comment(Comment comment, String viewer) {
        boolean mine = comment.author.equals(viewer);
        return Json.object("commentId", comment.id, "episodeId", comment.episodeId, "body", comment.body,
                "displayName", comment.displayName, "subjectKey", subjectKey(comment.author), "mine", mine,
                "status", comment.hidden() ? "hidden" : "visible", "createdAt", comment.createdAt,
                "appeal", mine ? comment.appeal : null);
    }

    private static Map<String, Object> appealOf(Comment comment) {
        Map<String, Object> out = new LinkedHashMap<>(comment.appeal);
        out.put("commentId", comment.id);
        out.put("commentBody", comment.body);
        return out;
    }

    /** The opaque key others see for a user: 43 URL-safe characters. */
    private static String subjectKey(String userId) {
        try {
            return Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256")
                    .digest(("subject|" + userId).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception missing) {
            throw new IllegalStateException(missing);
        }
    }
}
