// Part of the stand-in for the app's API server, which cannot be had here (see BackendStandIn).
package com.altedex.backend;

import static com.altedex.backend.BackendStandIn.API;

import com.altedex.backend.BackendStandIn.Call;
import com.altedex.backend.BackendStandIn.Fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * The catalog of the stand-in: its stories, searched by title and synopsis and filtered by genre.
 * (The catalog part of the Home feed's Catalog; both keep the same stories.)
 */
final class Catalog {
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

    private static final class Story {
        final String id = UUID.randomUUID().toString();
        final String[] fields;
        final List<String> episodes = new ArrayList<>();

        Story(String[] fields) {
            this.fields = fields;
            for (int n = Integer.parseInt(fields[3]); n > 0; n--) episodes.add(UUID.randomUUID().toString());
        }
    }

    private final List<Story> stories = new ArrayList<>();

    Catalog() {
        for (String[] fields : STORIES) stories.add(new Story(fields));
    }

    void register(BackendStandIn server) {
        server.on("GET", API + "/app/catalog", this::catalog);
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

    /** A story as the library lists it, or null when the catalog has no such story. */
    Map<String, Object> libraryEntry(Call call, String collectionId) {
        for (Story story : stories) {
            if (!story.id.equalsIgnoreCase(collectionId)) continue;
            return Json.object("collectionId", story.id, "title", story.fields[0], "synopsis", story.fields[1],
                    "episodeCount", story.episodes.size(),
                    "posterLocator", origin(call) + API + "/content-posters/" + story.id + "/original.png");
        }
        return null;
    }

    private static String origin(Call call) {
        return "https://" + call.header("Host");
    }
}
