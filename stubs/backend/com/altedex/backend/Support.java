// Part of the stand-in for the app's API server, which cannot be had here (see BackendStandIn).
package com.altedex.backend;

import static com.altedex.backend.BackendStandIn.API;
import static com.altedex.backend.BackendStandIn.now;
import static com.altedex.backend.Identity.string;
import static com.altedex.backend.Notifications.idempotencyKey;

import com.altedex.backend.BackendStandIn.Call;
import com.altedex.backend.BackendStandIn.Fail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Support tickets and privacy requests of each user, and the data export a ready export request
 * gives: the account's data as the stand-in holds it, put together at download time.
 */
final class Support {
    private static final Set<String> CATEGORIES =
            Set.of("account", "billing", "playback", "video_language", "safety", "other");
    private static final Set<String> PRIVACY_TYPES = Set.of("export", "deletion");

    private static final class Ticket {
        final String publicId = "SUP-" + UUID.randomUUID().toString().substring(0, 8).toUpperCase(Locale.ROOT);
        final String createdAt = now();
        final List<Object> messages = new ArrayList<>();
        String owner;
        String category;
        String subject;
        String request;
    }

    private final Identity identity;
    private final Community community;
    private final List<Ticket> tickets = new ArrayList<>();
    private final Map<String, Ticket> ticketKeys = new HashMap<>();
    private final List<Map<String, Object>> privacyRequests = new ArrayList<>();
    private final Map<String, Map<String, Object>> privacyKeys = new HashMap<>();

    Support(Identity identity, Community community) {
        this.identity = identity;
        this.community = community;
    }

    void register(BackendStandIn server) {
        server.on("GET", API + "/app/support/tickets", this::tickets);
        server.on("POST", API + "/app/support/tickets", this::submit);
        server.on("GET", API + "/app/support/tickets/{id}", call -> ticket(ticket(call), true));
        server.on("GET", API + "/app/privacy-requests", call -> Json.object("items", privacyOf(user(call))));
        server.on("POST", API + "/app/privacy-requests", this::requestPrivacy);
        server.on("GET", API + "/app/privacy-requests/{id}/export", this::export);
    }

    private String user(Call call) throws Fail {
        return identity.session(call).user.id;
    }

    /** Newest first; page from 1, limit 1 to 50. */
    private Object tickets(Call call) throws Fail {
        String user = user(call);
        int page;
        int limit;
        try {
            page = Integer.parseInt(call.query("page"));
            limit = Integer.parseInt(call.query("limit"));
        } catch (NumberFormatException notANumber) {
            page = 0;
            limit = 0;
        }
        if (page < 1 || limit < 1 || limit > 50) throw new Fail(400, "invalid_page", "page from 1 and limit 1 to 50.");
        List<Ticket> mine = new ArrayList<>();
        for (int index = tickets.size() - 1; index >= 0; index--) {
            if (tickets.get(index).owner.equals(user)) mine.add(tickets.get(index));
        }
        List<Object> items = new ArrayList<>();
        long start = (long) (page - 1) * limit;
        for (long index = start; index < Math.min(mine.size(), start + limit); index++) {
            items.add(ticket(mine.get((int) index), false));
        }
        return Json.object("items", items, "page", page, "limit", limit, "total", mine.size(),
                "hasMore", start + limit < mine.size());
    }

    /** A new ticket; the same Idempotency-Key with the same request answers the same ticket. */
    private Object submit(Call call) throws Fail {
        String user = user(call);
        String key = user + "|" + idempotencyKey(call);
        Map<String, Object> body = call.body();
        String category = string(body, "category");
        String subject = string(body, "subject").trim();
        String message = string(body, "message").trim();
        if (!CATEGORIES.contains(category)) throw new Fail(400, "invalid_category", "category must be one of " + CATEGORIES + ".");
        if (subject.isEmpty() || subject.length() > 120) throw new Fail(400, "invalid_subject", "A subject needs 1 to 120 characters.");
        if (message.isEmpty() || message.length() > 4000) throw new Fail(400, "invalid_message", "A message needs 1 to 4000 characters.");
        String request = Json.write(List.of(category, subject, message));
        Ticket seen = ticketKeys.get(key);
        if (seen != null) {
            if (!seen.request.equals(request)) {
                throw new Fail(409, "idempotency_key_reused", "This Idempotency-Key was used for another ticket.");
            }
            return ticket(seen, true);
        }
        Ticket ticket = new Ticket();
        ticket.owner = user;
        ticket.category = category;
        ticket.subject = subject;
        ticket.request = request;
        ticket.messages.add(Json.object("author", "user", "body", message, "createdAt", ticket.createdAt));
        tickets.add(ticket);
        ticketKeys.put(key, ticket);
        return ticket(ticket, true);
    }

    private Ticket ticket(Call call) throws Fail {
        String user = user(call);
        for (Ticket ticket : tickets) {
            if (ticket.owner.equals(user) && ticket.publicId.equals(call.param(1))) return ticket;
        }
        throw new Fail(404, "ticket_not_found", "No ticket " + call.param(1) + ".");
    }

    private static Map<String, Object> ticket(Ticket ticket, boolean withMessages) {
        Map<?, ?> last = (Map<?, ?>) ticket.messages.get(ticket.messages.size() - 1);
        return Json.object("publicId", ticket.publicId, "category", ticket.category, "subject", ticket.subject,
                "status", "open", "createdAt", ticket.createdAt, "updatedAt", last.get("createdAt"),
                "messages", withMessages ? ticket.messages : null);
    }

    /** An export is ready at once (it is put together when downloaded); a deletion waits for review. */
    private Object requestPrivacy(Call call) throws Fail {
        String user = user(call);
        String key = user + "|" + idempotencyKey(call);
        String type = string(call.body(), "type");
        if (!PRIVACY_TYPES.contains(type)) throw new Fail(400, "invalid_type", "type must be one of " + PRIVACY_TYPES + ".");
        Map<String, Object> seen = privacyKeys.get(key);
        if (seen != null && !seen.get("type").equals(type)) {
            throw new Fail(409, "idempotency_key_reused", "This Idempotency-Key was used for another request.");
        }
        if (seen != null) return view(seen);
        String time = now();
        Map<String, Object> request = Json.object("id", UUID.randomUUID().toString(), "type", type,
                "status", "export".equals(type) ? "export_ready" : "pending_review", "createdAt", time,
                "updatedAt", time, "owner", user);
        privacyRequests.add(request);
        privacyKeys.put(key, request);
        return view(request);
    }

    private Object export(Call call) throws Fail {
        String user = user(call);
        for (Map<String, Object> request : privacyRequests) {
            if (request.get("id").equals(call.param(1).toLowerCase(Locale.ROOT)) && user.equals(request.get("owner"))
                    && "export_ready".equals(request.get("status"))) {
                Identity.User account = identity.users.get(user);
                Map<String, Object> out = Json.object("exportedAt", now(), "requestId", request.get("id"),
                        "account", Identity.account(account), "createdAt", account.createdAt,
                        "preferences", Identity.preferences(account));
                out.putAll(community.dataOf(user));
                List<Object> mine = new ArrayList<>();
                for (Ticket ticket : tickets) {
                    if (ticket.owner.equals(user)) mine.add(ticket(ticket, true));
                }
                out.put("supportTickets", mine);
                out.put("privacyRequests", privacyOf(user));
                return out;
            }
        }
        throw new Fail(404, "export_not_found", "No ready export " + call.param(1) + ".");
    }

    private List<Object> privacyOf(String user) {
        List<Object> items = new ArrayList<>();
        for (int index = privacyRequests.size() - 1; index >= 0; index--) {
            if (user.equals(privacyRequests.get(index).get("owner"))) items.add(view(privacyRequests.get(index)));
        }
        return items;
    }

    private static Map<String, Object> view(Map<String, Object> request) {
        Map<String, Object> out = Json.object();
        request.forEach((name, value) -> {
            if (!name.equals("owner")) out.put(name, value);
        });
        return out;
    }
}
