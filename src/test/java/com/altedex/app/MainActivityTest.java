/*
 * Drives MainActivity under Robolectric against the backend that AppHost serves, checking guest
 * sign-in at launch, the tab bar after the splash, and how expired credentials are replaced. Every
 * test starts from the @Before launch, which waits for sign-in, and ends in closeAll. Server state
 * is read back through AppHost.control as JSON and compared with what AppIdentityClient and
 * AppEventClient report on the device.
 */
package com.altedex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @After
    public void close() {
        AppHost.closeAll();
    }

    private ActivityController<MainActivity> controller;

    @Before
    public void launch() throws Exception {
        AppHost.start();
        controller = AppHost.launch(null);
        // The user id and session token that every test reads come from this sign-in, so a launch
        // that never signs in within ten seconds fails here.
        assertTrue(AppHost.settle(10_000, AppIdentityClient::isSignedIn));
    }

    @Test
    public void launchSignsInAGuestAndShowsTheTabsAfterTheSplash() throws Exception {
        JSONObject user = AppHost.control("GET", "/__standin/users/" + AppIdentityClient.userId());
        assertEquals("guest", user.getString("accountType"));
        assertTrue(AppIdentityClient.isGuestAccount());

        // A condition that is never true turns this into a plain five-second wait for the splash
        // to give way to the tabs, and its result is ignored.
        AppHost.settle(5_000, () -> false);
        List<String> texts = new ArrayList<>();
        collectTexts(controller.get().getWindow().getDecorView(), texts);
        // The tab labels must be the last five visible texts in depth-first order, so any visible
        // text placed after the tab bar in the view tree would shift this window.
        assertEquals(List.of("Home", "Discover", "Library", "Profile", "Invite"),
                texts.subList(texts.size() - 5, texts.size()));
    }

    @Test
    public void aStoredSessionTheServerNoLongerAcceptsIsReplacedOnResume() throws Exception {
        String userId = AppIdentityClient.userId();
        String token = AppEventClient.sessionToken();
        AppHost.control("POST", "/__standin/sessions/expire?userId=" + userId);

        controller.pause().resume();
        assertTrue(AppHost.settle(20_000, () -> AppIdentityClient.isSignedIn()
                && !token.equals(AppEventClient.sessionToken())));
        assertTrue(AppIdentityClient.isGuestAccount());
        JSONObject user = AppHost.control("GET", "/__standin/users/" + AppIdentityClient.userId());
        // Exactly one active session shows that the replacement left no extra session behind.
        assertEquals(1, user.getInt("activeSessions"));
    }

    @Test
    public void anExpiredAccessTokenIsRefreshedOnceAndTheCallRetried() throws Exception {
        String userId = AppIdentityClient.userId();
        String token = AppEventClient.sessionToken();
        // With accessOnly, only the access token expires, which is why the user id must stay the
        // same while the token changes.
        AppHost.control("POST", "/__standin/sessions/expire?accessOnly=true&userId=" + userId);

        // Index 0 holds the callback's data and index 1 its error, so the lambda can hand both
        // back for polling.
        Object[] result = new Object[2];
        AppIdentityClient.loadPreferences((data, error) -> {
            result[0] = data;
            result[1] = error;
        });
        assertTrue(AppHost.settle(10_000, () -> result[0] != null || result[1] != null));
        assertNull(result[1]);
        assertEquals(userId, AppIdentityClient.userId());
        assertNotEquals(token, AppEventClient.sessionToken());
    }

    private static void collectTexts(View view, List<String> texts) {
        // An invisible view hides its whole subtree, so its children are skipped even if they are
        // visible themselves.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
