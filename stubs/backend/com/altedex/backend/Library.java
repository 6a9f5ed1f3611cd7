// Part of the stand-in for the app's API server, which cannot be had here (see BackendStandIn).
package com.altedex.backend;

import static com.altedex.backend.BackendStandIn.API;

import com.altedex.backend.BackendStandIn.Call;
import com.altedex.backend.BackendStandIn.Fail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Library paths of the stand-in: the caller's saved stories, newest first. Saving and removing
 * answer the whole library, as reading it does; its progress and history are the watch progress
 * saved (Watching).
 */
final class Library {
    private final Identity identity;
    private final Catalog catalog;
    private final Watching watching;
    /** User id → saved collection id → when it was saved. */
    private final Map<String, LinkedHashMap<String, String>> saved = new HashMap<>();

    Library(Identity identity, Catalog catalog, Watching watching) {
        this.identity = identity;
        this.catalog = catalog;
        this.watching = watching;
    }

    void register(BackendStandIn server) {
        server.on("GET", API + "/app/library", call -> library(call, identity.session(call).user));
        server.on("PUT", API + "/app/library/collections/{id}", call -> save(call, true));
        server.on("DELETE", API + "/app/library/collections/{id}", call -> save(call, false));
    }

    private Object save(Call call, boolean keep) throws Fail {
        Identity.User user = identity.session(call).user;
        Map<String, Object> entry = catalog.libraryEntry(call, call.param(1));
        if (entry == null) throw new Fail(404, "collection_not_found", "No story " + call.param(1) + ".");
        LinkedHashMap<String, String> mine = saved.computeIfAbsent(user.id, unused -> new LinkedHashMap<>());
        String id = (String) entry.get("collectionId");
        if (!keep) mine.remove(id);
        else if (!mine.containsKey(id)) mine.put(id, BackendStandIn.now());
        return library(call, user);
    }

    private Map<String, Object> library(Call call, Identity.User user) throws Fail {
        List<Object> items = new ArrayList<>();
        for (Map.Entry<String, String> item : saved.getOrDefault(user.id, new LinkedHashMap<>()).entrySet()) {
            Map<String, Object> entry = catalog.libraryEntry(call, item.getKey());
            entry.put("savedAt", item.getValue());
            items.add(0, entry);
        }
        return Json.object("progress", watching.progress(user), "savedCollections", items,
                "watchHistory", watching.history(user));
    }
}
