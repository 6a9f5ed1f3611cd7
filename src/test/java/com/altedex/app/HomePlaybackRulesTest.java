/*
 * Checks the home playback rules in three ways: a launch where the backend refuses one media grant
 * and the app recovers, the decision table of AppHomePlaybackPolicy.route, and how
 * AppMediaUrlPolicy.normalize treats a local QA stream URL parsed by AppLocalQaFeedClient. Only
 * the first test starts the backend; the other two call the policy classes directly.
 */
package com.altedex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomePlaybackRulesTest {
    @After
    public void close() {
        AppHost.closeAll();
    }

    @Test
    public void aRefusedMediaSourceIsReplacedByAFreshOneAndThePreviewPlays() throws Exception {
        AppHost.start();
        // Armed before the launch, so the first media request the app makes is the one refused
        // with 403.
        AppHost.control("POST", "/__standin/media/refuse-next-grant?status=403");
        MainActivity activity = AppHost.launch(null).get();
        assertTrue(AppHost.settle(30_000, () -> activity.player != null && activity.player.isPlaying()));

        List<String> answers = new ArrayList<>();
        JSONArray log = AppHost.control("GET", "/__standin/playback-log").getJSONArray("entries");
        // Consecutive entries with the same kind and status collapse into one, and the first entry
        // is always kept because last starts empty; for example playback 202, playback 202,
        // playback 200 becomes playback 202, playback 200.
        for (int index = 0; index < log.length(); index++) {
            JSONObject entry = log.getJSONObject(index);
            String last = answers.isEmpty() ? "" : answers.get(answers.size() - 1);
            String answer = entry.getString("kind") + " " + entry.getInt("status");
            if (!answer.equals(last)) answers.add(answer);
        }
        // After the refused media grant the app must get a new playback grant and then a media
        // answer of 200; subList throws if fewer than five distinct steps were logged.
        assertEquals(List.of("playback 202", "playback 200", "media 403", "playback 200", "media 200"),
                answers.subList(0, 5));
    }

    @Test
    public void withoutAMembershipASignedInUserGetsThePreview() {
        AppMembershipClient.Status unpaid = new AppMembershipClient.Status(false, List.of());
        AppMembershipClient.Status member = new AppMembershipClient.Status(true, List.of(
                new AppMembershipClient.Entitlement("weekly", "subscription", "2020-01-01T00:00:00.000Z", null)));
        // The baseline call gives PREVIEW for the unpaid status. Each WAIT line changes one
        // argument from that baseline, and the member status gives FULL unless the last argument
        // is false.
        assertEquals(AppHomePlaybackPolicy.Route.PREVIEW, AppHomePlaybackPolicy.route(false, true, unpaid, true));
        assertEquals(AppHomePlaybackPolicy.Route.WAIT, AppHomePlaybackPolicy.route(true, true, unpaid, true));
        assertEquals(AppHomePlaybackPolicy.Route.WAIT, AppHomePlaybackPolicy.route(false, false, unpaid, true));
        assertEquals(AppHomePlaybackPolicy.Route.WAIT, AppHomePlaybackPolicy.route(false, true, null, true));
        assertEquals(AppHomePlaybackPolicy.Route.FULL, AppHomePlaybackPolicy.route(false, true, member, true));
        assertEquals(AppHomePlaybackPolicy.Route.WAIT, AppHomePlaybackPolicy.route(false, true, member, false));
    }

    /** A debug build's local QA story plays its catalog's stream URL, which only a preview may open. */
    @Test
    public void aLocalQaCatalogStreamIsAMediaRouteForAPreviewOnly() throws Exception {
        // The stream sits under the build's own API base, so parse keeps it as the episode's
        // playback URL, and normalize must return it unchanged only when the flag is true.
        String stream = BuildConfig.API_BASE_URL + "/app/local-qa/episodes/local-qa-episode-1/stream";
        JSONObject episode = new JSONObject().put("localQaOnly", true).put("id", "local-qa-episode-1")
                .put("episodeNumber", 1).put("title", "One").put("rightsReviewStatus", "approved").put("playbackUrl", stream);
        JSONObject story = new JSONObject().put("localQaOnly", true).put("id", "pilot").put("title", "Pilot")
                .put("episodes", new JSONArray().put(episode));
        AppLocalQaFeedClient.Feed feed = AppLocalQaFeedClient.parse(new JSONObject().put("localQaOnly", true)
                .put("notice", "QA only").put("collections", new JSONArray().put(story)), BuildConfig.API_BASE_URL);

        String played = feed.collections.get(0).episodes.get(0).playbackUrl;
        assertEquals(stream, AppMediaUrlPolicy.normalize(BuildConfig.API_BASE_URL, played, true));
        assertNull(AppMediaUrlPolicy.normalize(BuildConfig.API_BASE_URL, played, false));
    }
}
