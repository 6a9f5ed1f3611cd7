/*
 * Drives MainActivity through AppHost the way a user would and checks both the screen and the
 * server's records. The tests cover the launch ad and its shown record, Discover's genres and
 * search, saving a story to Library, and a guest's saved story and watch progress moving to the
 * account signed in to. Views are found by tag through a walk of the visible view tree. Waits go
 * through AppHost.settle, which takes a time limit and a condition. Server data is read and set up
 * through AppHost.control, and closeAll runs after each test.
 */
package com.altedex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/** The launch ad, Discover and Library, each from the start as a user meets them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrowseTest {
    @After
    public void close() {
        AppHost.closeAll();
    }

    private MainActivity activity;

    private void launch() throws Exception {
        AppHost.start();
        // A device gives the shown activity's window the focus.
        activity = AppHost.launch(null).windowFocusChanged(true).get();
        // Each test waits here for a signed-in session before it touches the screen.
        assertTrue(AppHost.settle(10_000, AppIdentityClient::isSignedIn));
    }

    @Test
    public void theLaunchAdShowsAfterTheSplashAndTheStandInRecordsItShown() throws Exception {
        launch();
        assertTrue(AppHost.settle(15_000, () -> find(screen(), "launch_ad_learn_more") != null));
        // The display draws frames while the ad is up.
        Bitmap frame = Bitmap.createBitmap(screen().getWidth(), screen().getHeight(), Bitmap.Config.ARGB_8888);
        // Drawing on each poll keeps frames coming until the first delivery record gains shownAt.
        assertTrue(AppHost.settle(10_000, () -> {
            screen().draw(new Canvas(frame));
            return deliveries().optJSONObject(0).has("shownAt");
        }));
        JSONObject shown = deliveries().getJSONObject(0);
        // The shown record must report at least 250 ms visible and the language en.
        assertTrue(shown.getInt("visibleMilliseconds") >= 250);
        assertEquals("en", shown.getString("language"));

        find(screen(), "launch_ad_skip").performClick();
        // Skipping removes the ad but adds no second delivery.
        assertNull(find(screen(), "launch_ad_skip"));
        assertEquals(1, deliveries().length());
    }

    @Test
    public void discoverListsTheStandInsGenresAndASearchNarrowsIt() throws Exception {
        launch();
        AppHost.openTab(activity, "Discover");
        // More than one chip in the row means the genres have arrived.
        assertTrue(AppHost.settle(10_000, () -> texts("discover_genres").size() > 1));
        assertEquals(List.of("All", "Drama", "Mystery", "Romance", "Family", "Business", "Thriller"),
                texts("discover_genres"));

        ((ViewGroup) find(screen(), "discover_genres")).getChildAt(4).performClick();
        // By the order above, child 4 is Family, which narrows the cards to a single title.
        assertTrue(AppHost.settle(10_000, () -> titles().equals(List.of("Kite Season"))));
        ((ViewGroup) find(screen(), "discover_genres")).getChildAt(0).performClick();
        // With All chosen again, the search is submitted through the editor's search action, as a
        // keyboard would submit it.
        EditText search = (EditText) find(screen(), "discover_search");
        search.setText("train");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(AppHost.settle(10_000, () -> titles().size() == 1));
        assertEquals(List.of("Last Train to Marlow"), titles());
    }

    @Test
    public void savingAStoryListsItUnderLibrarysSavedTab() throws Exception {
        launch();
        JSONObject story = AppHost.control("GET", "/api/v1/app/catalog?limit=50").getJSONArray("items").getJSONObject(0);
        // The caption's parent is the tappable rail action, which is why clicks go to getParent.
        TextView save = (TextView) find(screen(), "feed_action_caption_save");
        ArrayList<View> shown = new ArrayList<>();
        assertTrue(AppHost.settle(10_000, () -> {
            // findViewsWithText appends to the list, which is reused across polls, so any match
            // ends the wait.
            screen().findViewsWithText(shown, story.optString("title"), View.FIND_VIEWS_WITH_TEXT);
            return !shown.isEmpty();
        }));
        ((View) save.getParent()).performClick();
        assertTrue(AppHost.settle(10_000, () -> "Saved".contentEquals(save.getText())));

        AppHost.openTab(activity, "Library");
        ((View) find(screen(), "library_section_saved").getParent()).performClick();
        assertTrue(AppHost.settle(10_000, () -> titles().size() == 1));
        assertEquals(List.of(story.getString("title")), titles());
    }

    @Test
    public void aStorySavedAndAnEpisodeWatchedAsAGuestMoveToTheAccountSignedInTo() throws Exception {
        launch();
        boolean[] signedOut = new boolean[1];
        // Registering and then logging out leaves a guest session, and the registered account
        // remains to sign in to later.
        AppIdentityClient.registerWithPassword("reader@example.com", "secret-pass",
                (data, error) -> AppIdentityClient.logout((result, failure) -> signedOut[0] = true));
        assertTrue(AppHost.settle(10_000, () -> signedOut[0] && AppIdentityClient.isGuestAccount()));
        // The guest is a member (a grant only a test makes), so its story plays in full and its progress is saved.
        String guest = AppIdentityClient.userId();
        // The membership runs far enough ahead that it cannot lapse during the test.
        AppHost.control("POST", "/__standin/memberships?userId=" + guest + "&until=2099-01-01T00:00:00.000Z");
        // After a relaunch, the wait ends once a playback checkpoint is saved under the guest's
        // id, which gives the first story watch progress.
        AppHost.closeAll();
        activity = AppHost.launch(null).windowFocusChanged(true).get();
        assertTrue(AppHost.settle(60_000, () -> AppHost.lastCheckpoint() != null
                && guest.equals(AppHost.lastCheckpoint().optString("userId"))));
        JSONArray stories = AppHost.control("GET", "/api/v1/app/catalog?limit=50").getJSONArray("items");
        // The second story is the one saved, so Saved and Continue each expect a different title.
        JSONObject story = stories.getJSONObject(1);
        activity.toggleSaved(story.getString("id"), null);
        // The condition never holds, so this is a plain two-second pause.
        AppHost.settle(2_000, () -> false);

        AppHost.openTab(activity, "Profile");
        find(screen(), "profile_account").performClick();
        AppHost.dialogView("guest_account_sign_in").performClick();
        ((EditText) AppHost.dialogView("account_auth_email")).setText("reader@example.com");
        ((EditText) AppHost.dialogView("account_auth_password")).setText("secret-pass");
        AppHost.dialogView("account_auth_primary").performClick();
        assertTrue(AppHost.settle(10_000, AppIdentityClient::isRegisteredAccount));
        AppHost.openTab(activity, "Library");
        ((View) find(screen(), "library_section_saved").getParent()).performClick();
        String title = story.getString("title");
        // After sign-in, the guest's saved story appears under Saved, and the watched story
        // appears under Continue and History.
        assertTrue(AppHost.settle(10_000, () -> titles().equals(List.of(title))));
        ((View) find(screen(), "library_section_continue").getParent()).performClick();
        String watched = stories.getJSONObject(0).getString("title");
        assertTrue(AppHost.settle(10_000, () -> titles().equals(List.of(watched))));
        ((View) find(screen(), "library_section_history").getParent()).performClick();
        assertTrue(AppHost.settle(10_000, () -> titles().equals(List.of(watched))));
    }

    /**
     * Ad delivery records for the current user; a failure is rethrown unchecked so the method can
     * be used inside lambdas.
     */
    private JSONArray deliveries() {
        try {
            return AppHost.control("GET", "/__standin/ad-deliveries?userId=" + AppIdentityClient.userId())
                    .getJSONArray("items");
        } catch (Exception failure) {
            throw new IllegalStateException(failure);
        }
    }


    /**
     * Texts of the tagged row's children, in order, or an empty list when the row is absent; a
     * child that is not a TextView throws ClassCastException.
     */
    private List<String> texts(String tag) {
        List<String> texts = new ArrayList<>();
        ViewGroup row = (ViewGroup) find(screen(), tag);
        for (int i = 0; row != null && i < row.getChildCount(); i++) {
            texts.add(((TextView) row.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    private View screen() {
        return activity.getWindow().getDecorView();
    }

    /** The titles of the story cards on screen. */
    private List<String> titles() {
        List<View> cards = new ArrayList<>();
        collect(screen(), "story_card", cards);
        List<String> titles = new ArrayList<>();
        // A card's title is read from its first child.
        for (View card : cards) titles.add(((TextView) ((ViewGroup) card).getChildAt(0)).getText().toString());
        return titles;
    }

    /**
     * Depth-first walk that adds visible views carrying the tag, in tree order; a view that is not
     * visible hides its whole subtree.
     */
    private static void collect(View view, String tag, List<View> found) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (tag.equals(view.getTag())) found.add(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), tag, found);
        }
    }

    /**
     * First visible view with the tag in tree order, or null.
     */
    private static View find(View view, String tag) {
        List<View> found = new ArrayList<>();
        collect(view, tag, found);
        return found.isEmpty() ? null : found.get(0);
    }
}
