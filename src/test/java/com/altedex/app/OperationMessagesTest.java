/*
 * Tests the in-app message inbox: messages queued for the signed-in user on the server appear in
 * the inbox, open to their detail, and route their link to a tab or a story, while the server
 * counts reads, opens and clicks. Another test changes a notification preference in the inbox
 * settings and polls the server until it is saved. The static helpers queue, stored, texts, find
 * and text are shared with the push and notification test classes. They all search only the
 * visible views of the activity window, in depth-first order.
 */
package com.altedex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class OperationMessagesTest {
    @After
    public void close() {
        AppHost.closeAll();
    }

    private MainActivity activity;

    @Before
    public void launch() throws Exception {
        AppHost.start();
        activity = AppHost.launch(null).get();
        assertTrue(AppHost.settle(10_000, AppIdentityClient::isSignedIn));
    }

    @Test
    public void aQueuedMessageShowsInTheInboxOpensAndItsLinkRoutes() throws Exception {
        String id = queue("title=Weekly+picks&body=Five+new+series&category=new_collection"
                + "&ctaType=screen&ctaTarget=library").getString("deliveryId");
        queue("title=Welcome&body=Your+account+is+ready");

        activity.showMessages();
        assertTrue(AppHost.settle(5_000, () -> texts(activity).containsAll(
                List.of("Weekly picks", "Welcome", "2 unread messages"))));
        activity.getWindow().getDecorView().findViewWithTag("message_inbox_row_" + id).performClick();
        assertTrue(AppHost.settle(5_000, () -> texts(activity).contains("Five new series")
                && stored(id).has("readAtUtc") && stored(id).optJSONObject("events").has("opened")));

        find(activity, text("Open")).performClick();
        assertTrue(AppHost.settle(5_000, () -> !texts(activity).contains("Five new series")));
        // The Library label's text colour must equal this fixed value once the link has routed
        // there.
        assertEquals(0xFFFF5A6E, ((TextView) find(activity, text("Library"))).getCurrentTextColor());
        // One click on Open must be counted exactly once.
        assertEquals(1, stored(id).getJSONObject("events").getInt("click"));
    }

    @Test
    public void aMessageLinkingAStoryOpensThatStoryOnHome() throws Exception {
        // The third catalog item is used, so the catalog must hold at least three.
        JSONObject story = AppHost.control("GET", "/api/v1/app/catalog?limit=20").getJSONArray("items").getJSONObject(2);
        String id = queue("title=New+series&body=Watch+it+now&category=new_collection&ctaType=content"
                + "&ctaTargetType=collection&ctaTargetId=" + story.getString("id")).getString("deliveryId");
        // The home feed must have loaded its story title before the message is opened, or the
        // later check has no view to read.
        assertTrue(AppHost.settle(10_000, () -> activity.getWindow().getDecorView().findViewWithTag("feed_story_title") != null));

        activity.showMessages();
        assertTrue(AppHost.settle(5_000, () -> texts(activity).contains("New series")));
        activity.getWindow().getDecorView().findViewWithTag("message_inbox_row_" + id).performClick();
        assertTrue(AppHost.settle(5_000, () -> texts(activity).contains("Watch it now")));
        find(activity, text("Open")).performClick();
        assertTrue(AppHost.settle(5_000, () -> story.optString("title").contentEquals(
                ((TextView) activity.getWindow().getDecorView().findViewWithTag("feed_story_title")).getText())));
    }

    @Test
    public void aPreferenceChangeIsSavedOnTheServer() throws Exception {
        activity.showMessages();
        activity.getWindow().getDecorView().findViewWithTag("messages_inbox_settings").performClick();
        assertTrue(AppHost.settle(5_000, () -> texts(activity).contains("Promotions and news about the app.")));
        assertTrue(texts(activity).containsAll(List.of("Android channels", "In background · Allowed")));
        find(activity, view -> view instanceof Switch
                && "Offers and news".contentEquals(view.getContentDescription())).performClick();

        String path = "/__standin/push-installations/"
                + AppPushRegistrationManager.get(activity).installationIdForApi()
                + "?userId=" + AppIdentityClient.userId();
        assertTrue(AppHost.settle(5_000, () -> {
            try {
                return AppHost.control("GET", path).getJSONObject("preferences")
                        .getJSONObject("categories").getBoolean("marketing");
            } catch (Exception notYet) {
                return false;
            }
        }));
    }

    /** Queues a message for the signed-in user on the stand-in; answers its id and FCM data. */
    static JSONObject queue(String query) throws Exception {
        return AppHost.control("POST", "/__standin/operation-messages?userId="
                + AppIdentityClient.userId() + "&" + query);
    }

    /** The stand-in's record of a delivery, with its read time and event counts. */
    static JSONObject stored(String deliveryId) {
        try {
            return AppHost.control("GET", "/__standin/operation-messages/" + deliveryId);
        } catch (Exception unavailable) {
            // Errors come back as an empty object, so callers' has and optJSONObject checks stay
            // false and polling continues; getJSONObject on that object would still throw.
            return new JSONObject();
        }
    }

    static List<String> texts(MainActivity activity) {
        List<View> views = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), views);
        return views.stream().filter(view -> view instanceof TextView)
                .map(view -> ((TextView) view).getText().toString()).collect(Collectors.toList());
    }

    /** The first visible view of the screen that matches. */
    static View find(MainActivity activity, Predicate<View> match) {
        List<View> views = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), views);
        // Returns null when nothing matches, so a caller that clicks the result fails there.
        return views.stream().filter(match).findFirst().orElse(null);
    }

    static Predicate<View> text(String text) {
        return view -> view instanceof TextView && text.contentEquals(((TextView) view).getText());
    }

    private static void collect(View view, List<View> views) {
        // A hidden view removes its whole subtree from the search.
        if (view.getVisibility() != View.VISIBLE) return;
        views.add(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), views);
        }
    }
}
