/*
 * Exercises watching on the home screen once a guest launch reaches playback. It covers scrubbing
 * the seek bar and the frame preview that scrubbing loads, recovery from a failed frame and an
 * expired frame lease, member progress checkpoints and resume, and the episode drawer. It also
 * covers the lease and frame checks of AppScrubFrameLeaseClient. Tests read the backend's watch
 * and playback logs through AppHost.control to see what was actually served or granted. Native
 * graphics mode gives the decoded preview bitmap real pixels to sample.
 */
package com.altedex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeWatchingTest {
    @After
    public void close() {
        AppHost.closeAll();
    }

    @Test
    public void draggingTheSeekBarShowsThatSecondsFrame() throws Exception {
        MainActivity activity = launchPlaying();
        SeekBar seek = activity.getWindow().getDecorView().findViewWithTag("home_seek_bar");
        // Width and maximum must both be positive before any x is derived from width / max.
        assertTrue(AppHost.settle(5_000, () -> seek.getMax() > 0 && seek.getWidth() > 0));
        // The press at x = 1 starts the drag near the start of the bar.
        touch(seek, MotionEvent.ACTION_DOWN, 1);
        // width / max is the span of one seek unit, so with a 300 px bar and a maximum of 30 the
        // move lands at x = 10. The final check of 1 000 ms shows one unit is one second here.
        touch(seek, MotionEvent.ACTION_MOVE, seek.getWidth() / (float) seek.getMax());
        ImageView frame = activity.getWindow().getDecorView().findViewWithTag("home_scrub_frame");
        if (!AppHost.settle(10_000, () -> frame.getDrawable() instanceof BitmapDrawable)) {
            // The test's clock runs fast, so the preview's grant can be renewed mid-drag, which ends
            // that drag's preview; a user drags again.
            touch(seek, MotionEvent.ACTION_UP, seek.getWidth() / (float) seek.getMax());
            touch(seek, MotionEvent.ACTION_DOWN, 1);
            touch(seek, MotionEvent.ACTION_MOVE, seek.getWidth() / (float) seek.getMax());
        }
        assertTrue(AppHost.settle(10_000, () -> frame.getDrawable() instanceof BitmapDrawable));

        // The frame shown is the one the stand-in drew for second 1 (JPEG keeps the colour within a few steps).
        Bitmap shown = ((BitmapDrawable) frame.getDrawable()).getBitmap();
        int pixel = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
        JSONArray log = AppHost.control("GET", "/__standin/watch-log").getJSONArray("entries");
        // The newest watch-log entry is taken to be the frame now on screen, and it must be for
        // second 1.
        JSONObject served = log.getJSONObject(log.length() - 1);
        assertEquals(1, served.getInt("second"));
        int drawn = Color.parseColor(served.getString("rgb"));
        // Each channel of the sampled centre pixel must differ from the logged colour by less than
        // 8, so a drawn red of 100 accepts 93 to 107.
        assertTrue(Math.abs(Color.red(pixel) - Color.red(drawn)) < 8 && Math.abs(Color.green(pixel) - Color.green(drawn)) < 8
                && Math.abs(Color.blue(pixel) - Color.blue(drawn)) < 8);

        touch(seek, MotionEvent.ACTION_UP, seek.getWidth() / (float) seek.getMax());
        // Releasing commits the seek, so the player sits at exactly 1 000 ms.
        assertEquals(1_000, activity.player.getCurrentPosition());
    }

    @Test
    public void aFrameThatFailsOnceLeavesLaterDragsShowingFrames() throws Exception {
        MainActivity activity = launchPlaying();
        SeekBar seek = activity.getWindow().getDecorView().findViewWithTag("home_seek_bar");
        assertTrue(AppHost.settle(5_000, () -> seek.getMax() > 0 && seek.getWidth() > 0));
        ImageView frame = activity.getWindow().getDecorView().findViewWithTag("home_scrub_frame");
        String unavailable = activity.getString(R.string.home_scrub_preview_unavailable);
        ArrayList<View> shown = new ArrayList<>();
        // Arms the backend to fail only the next frame request.
        AppHost.control("POST", "/__standin/frames/fail-next");
        // Each drag starts at the far end, so its move passes the touch slop whatever the length.
        touch(seek, MotionEvent.ACTION_DOWN, seek.getWidth() - 1);
        touch(seek, MotionEvent.ACTION_MOVE, seek.getWidth() / (float) seek.getMax());
        // Only shown views are found.
        assertTrue(AppHost.settle(10_000, () -> {
            ((View) frame.getParent()).findViewsWithText(shown, unavailable, View.FIND_VIEWS_WITH_TEXT);
            // findViewsWithText appends on every poll, so the list only grows; any hit is enough.
            return !shown.isEmpty();
        }));
        touch(seek, MotionEvent.ACTION_UP, seek.getWidth() / (float) seek.getMax());

        // The frame lease's 120 s run out; a drag after that still shows its frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        // The condition is always false, so this waits the full 3 000 ms and its result is
        // ignored.
        AppHost.settle(3_000, () -> false);
        touch(seek, MotionEvent.ACTION_DOWN, seek.getWidth() - 1);
        touch(seek, MotionEvent.ACTION_MOVE, seek.getWidth() / (float) seek.getMax());
        assertTrue(AppHost.settle(10_000, () -> frame.getDrawable() instanceof BitmapDrawable));
        touch(seek, MotionEvent.ACTION_UP, seek.getWidth() / (float) seek.getMax());
    }

    @Test
    public void aMemberPlayingTwentySecondsSavesAnAcknowledgedCheckpoint() throws Exception {
        launchPlaying();
        String userId = AppIdentityClient.userId();
        // Grants the guest's user id a membership that ends far in the future; the app only sees
        // it after the relaunch below.
        AppHost.control("POST", "/__standin/memberships?userId=" + userId + "&until=2099-01-01T00:00:00.000Z");
        AppHost.closeAll();
        // Reopened as a member: the full episode plays and its progress is saved.
        MainActivity activity = AppHost.launch(null).get();
        assertTrue(AppHost.settle(30_000, () -> activity.player != null && activity.player.isPlaying()));
        // Timed from the moment playback starts, and a checkpoint must arrive within 20 000 ms of
        // it.
        long started = SystemClock.elapsedRealtime();
        assertTrue(AppHost.settle(30_000, () -> AppHost.lastCheckpoint() != null));
        assertTrue(SystemClock.elapsedRealtime() - started <= 20_000);

        JSONObject saved = AppHost.lastCheckpoint();
        String episode = AppHost.control("GET", "/api/v1/app/catalog?limit=1").getJSONArray("items")
                .getJSONObject(0).getJSONObject("firstEpisode").getString("id");
        // The session's first checkpoint carries sequence 1 and an accepted result for the
        // catalog's first episode.
        assertEquals(userId + " " + episode + " 1 accepted", saved.getString("userId") + " "
                + saved.getString("episodeId") + " " + saved.getInt("checkpointSequence") + " " + saved.getString("result"));
        // Reopened again, the episode resumes from the saved position.
        AppHost.closeAll();
        MainActivity again = AppHost.launch(null).get();
        assertTrue(AppHost.settle(30_000, () -> again.player != null && again.player.isPlaying()));
        // positionSeconds is in seconds and the player position in milliseconds, hence the factor
        // of 1 000.
        assertTrue(again.player.getCurrentPosition() >= saved.getInt("positionSeconds") * 1_000);
    }

    @Test
    public void theEpisodeDrawerListsTheStorysEpisodesAndPlaysTheChosenOne() throws Exception {
        MainActivity activity = launchPlaying();
        String story = AppHost.control("GET", "/api/v1/app/catalog?limit=1").getJSONArray("items").getJSONObject(0).getString("id");
        JSONArray episodes = AppHost.control("GET", "/api/v1/app/collections/" + story).getJSONArray("episodes");
        ((View) activity.getWindow().getDecorView().findViewWithTag("feed_action_caption_episodes").getParent()).performClick();
        Dialog drawer = ShadowDialog.getLatestDialog();
        View sheet = drawer.getWindow().getDecorView();
        // Rows are tagged from 1, so the row numbered by the episode count is the last one, and
        // its presence means the list has finished filling.
        assertTrue(AppHost.settle(10_000, () -> sheet.findViewWithTag("episode_row_" + episodes.length()) != null));
        assertEquals("Episode 1 · Now playing", ((TextView) sheet.findViewWithTag("episode_row_1")).getText().toString());

        AppFeedVideoPlayer before = activity.player;
        // Row 3 is the third episode, index 2 in the collection's episode array.
        sheet.findViewWithTag("episode_row_3").performClick();
        assertFalse(drawer.isShowing());
        assertTrue(AppHost.settle(30_000, () -> activity.player != before && activity.player != null
                && activity.player.isPlaying()));
        JSONArray log = AppHost.control("GET", "/__standin/playback-log").getJSONArray("entries");
        String granted = "";
        // Keeps the episode of the last granted playback entry, which must be the chosen one.
        for (int index = 0; index < log.length(); index++) {
            JSONObject entry = log.getJSONObject(index);
            if (entry.getString("kind").equals("playback") && entry.getInt("status") == 200) granted = entry.getString("episodeId");
        }
        assertEquals(episodes.getJSONObject(2).getString("id"), granted);
    }

    @Test
    public void aFrameLeaseOutsideTheRulesIsRefused() throws Exception {
        String episode = UUID.randomUUID().toString();
        // Forty-three base64 characters carry 258 bits, two more than 32 bytes, so a canonical
        // token ends in a character whose two low bits are zero; A is 0 and passes, while B is 1
        // and does not.
        String token = "A".repeat(43);
        JSONObject lease = new JSONObject().put("protocol", "target_second_frame_v1").put("episodeId", episode)
                .put("scope", "preview").put("generationId", UUID.randomUUID().toString()).put("leaseToken", token)
                .put("expiresAt", "2099-01-01T00:00:00Z").put("expiresInSeconds", 120).put("minTargetSecond", 0)
                .put("maxTargetSecond", 17).put("mimeType", "image/jpeg").put("maxImageBytes", 131072);
        long now = SystemClock.elapsedRealtime();
        // The untouched lease parses and keeps its maximum of 17; the same clock reading is passed
        // as both of the last two arguments.
        assertEquals(17, AppScrubFrameLeaseClient.parseLease(lease.toString(), episode, "preview", now + 60_000, now, now).maximum);
        // A preview past second 17, a string count, a longer life than 300 s, a token that is not canonical
        // base64 of 32 bytes, another episode, another image budget, one field too many.
        Object[][] bad = {{"maxTargetSecond", 18}, {"expiresInSeconds", "120"}, {"expiresInSeconds", 301},
                {"leaseToken", "A".repeat(42) + "B"}, {"episodeId", UUID.randomUUID().toString()},
                {"maxImageBytes", 65536}, {"country", "GB"}};
        for (Object[] change : bad) {
            // Each case edits a fresh copy of the valid lease, so exactly one field differs. Only
            // an IOException counts as a refusal, and any other exception ends the test.
            String raw = new JSONObject(lease.toString()).put((String) change[0], change[1]).toString();
            try {
                AppScrubFrameLeaseClient.parseLease(raw, episode, "preview", now + 60_000, now, now);
                fail("accepted " + change[0] + "=" + change[1]);
            } catch (IOException refused) {
                // As the rules say.
            }
        }
        // A frame whose presentation interval does not hold the asked second.
        assertTrue(AppScrubFrameLeaseClient.containsTarget("1000", "2000", "1", "1000", 1));
        assertFalse(AppScrubFrameLeaseClient.containsTarget("1000", "2000", "1", "1000", 2));
    }

    private static MainActivity launchPlaying() throws Exception {
        AppHost.start();
        MainActivity activity = AppHost.launch(null).get();
        assertTrue(AppHost.settle(30_000, () -> activity.player != null && activity.player.isPlaying()));
        return activity;
    }

    private static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are equal and y is the view's vertical middle, so only the
        // action and x vary; x is relative to the view.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
