/*
 * Drives the home feed against a backend that AppHost starts, and each test begins with the first
 * catalog story already playing. One test checks which preview requests that playback made; the
 * other checks that a swipe moves the feed to the next story with a fresh player. Setup keeps the
 * catalog's first twenty items in stories, so titles are compared by position, and shownTitle
 * reads whatever view carries the feed_story_title tag.
 */
package com.altedex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeFeedTest {
    @After
    public void close() {
        AppHost.closeAll();
    }

    private MainActivity activity;
    private JSONArray stories;

    @Before
    public void launch() throws Exception {
        AppHost.start();
        // Read before the launch, so stories[0] and stories[1] are the items the feed should show
        // first and second.
        stories = AppHost.control("GET", "/api/v1/app/catalog?limit=20").getJSONArray("items");
        activity = AppHost.launch(null).get();
        // No test body runs until a player exists and reports playing, within 20 000 ms.
        assertTrue(AppHost.settle(20_000, () -> activity.player != null && activity.player.isPlaying()));
    }

    @Test
    public void openingTheAppPlaysTheFirstStorysFreePreview() throws Exception {
        assertEquals(stories.getJSONObject(0).getString("title"), shownTitle());
        // Captured so the next check proves the position really advances within 5 s, not just that
        // the player is flagged as playing.
        int position = activity.player.getCurrentPosition();
        assertTrue(AppHost.settle(5_000, () -> activity.player.getCurrentPosition() > position));

        // A guest has no membership, so the route asks for the preview; the first ask waits for processing.
        String episode = stories.getJSONObject(0).getJSONObject("firstEpisode").getString("id");
        // Entries 0 and 1 are taken in log order, and each check joins episode id, scope and
        // status into one string so a mismatch shows all three.
        JSONArray log = AppHost.control("GET", "/__standin/playback-log").getJSONArray("entries");
        JSONObject first = log.getJSONObject(0);
        assertEquals(episode + " preview 202", first.getString("episodeId") + " " + first.getString("scope")
                + " " + first.getInt("status"));
        JSONObject ready = log.getJSONObject(1);
        assertEquals(episode + " preview 200", ready.getString("episodeId") + " " + ready.getString("scope")
                + " " + ready.getInt("status"));
    }

    @Test
    public void swipingUpMovesToTheNextStoryAndPlaysIt() throws Exception {
        AppFeedVideoPlayer before = activity.player;
        View feed = activity.findViewById(android.R.id.content);
        while (!(feed instanceof AppHomeFeedFrame)) feed = ((android.view.ViewGroup) feed).getChildAt(0);
        // A short drag that starts on a rail action stays on this story, and the next one's view goes away again.
        View details = (View) feed.findViewWithTag("feed_action_caption_details").getParent();
        int[] at = new int[2], origin = new int[2];
        details.getLocationInWindow(at);
        feed.getLocationInWindow(origin);
        // Starts at the centre of the details action: its window position minus the feed's gives
        // its offset inside the feed, plus half its size. With 10 px steps the finger ends only 50
        // px higher.
        drag(feed, at[0] - origin[0] + details.getWidth() / 2f, at[1] - origin[1] + details.getHeight() / 2f, 10f);
        assertTrue(AppHost.settle(2_000, () -> activity.getWindow().getDecorView()
                .findViewWithTag(AppFeedSwipeTransition.TAG_INCOMING) == null));
        assertEquals(stories.getJSONObject(0).getString("title"), shownTitle());

        // The longer drag from (160, 300) with 40 px steps moves to y 260, 220, 180 and 140 and
        // lifts at 100, which turns the feed to stories[1].
        drag(feed, 160f, 300f, 40f);
        String next = stories.getJSONObject(1).getString("title");
        assertTrue(AppHost.settle(5_000, () -> next.equals(shownTitle())));
        // The player must be a new instance, not the one captured before the swipe, and it must be
        // playing.
        assertTrue(AppHost.settle(20_000, () -> activity.player != before && activity.player != null
                && activity.player.isPlaying()));
    }

    /** Moves one finger up by step pixels four times from (x, y), then lifts it. */
    private static void drag(View feed, float x, float y, float step) {
        // Every event shares this down time and is stamped 16 ms after the previous one, so the
        // whole gesture spans 80 ms.
        long down = SystemClock.uptimeMillis();
        for (int index = 0; index <= 5; index++) {
            // Index 0 presses, index 5 lifts and 1 to 4 move, so the lift lands one step beyond
            // the last move, at y minus five steps.
            int action = index == 0 ? MotionEvent.ACTION_DOWN : index == 5 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(down, down + index * 16L, action, x, y - index * step, 0);
            feed.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    private String shownTitle() {
        View title = activity.getWindow().getDecorView().findViewWithTag("feed_story_title");
        // Gives an empty string when no title is showing, so callers compare with equals without a
        // null check.
        return title == null ? "" : ((TextView) title).getText().toString();
    }
}
