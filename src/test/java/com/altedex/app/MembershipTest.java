/*
 * Walks the membership paywall end to end under Robolectric: the Profile tab opens it, checkout
 * starts a FastPay order and opens its pay page, and return links bring the app back to report the
 * order. The server's own order and membership records, read through AppHost.control, are set
 * against what the paywall dialog shows. The helpers find views by tag in the latest dialog and by
 * visible text in the window, and checkout stores the started pay-page intent in a field so the
 * wait condition can set it. Each test calls launch itself before opening the paywall.
 */
package com.altedex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MembershipTest {
    private ActivityController<MainActivity> controller;
    private Intent payPage;

    @Test
    public void aNonMemberSeesThePlansAndCheckoutOpensThePayPageWhileTheOrderStaysPending() throws Exception {
        launch();
        AppEventClient.setMarketSelection("US", "en"); // the paywall experiment needs a market
        openPaywall();
        assertEquals("No active membership", text("paywall_membership_state"));
        assertNotNull(plan("Weekly membership"));
        // The price is read from the card found by its exact title, so it checks Lifetime's own
        // price and not that of another plan.
        assertEquals("USD 49.99", ((TextView) plan("Lifetime membership").findViewWithTag("paywall_plan_price"))
                .getText().toString());
        // The experiment's variant picks the default plan once its exposure is recorded.
        assertTrue(AppHost.settle(10_000, () -> {
            String variant = AppIdentityClient.assignedExperimentVariant("android-paywall-default-plan");
            // An empty variant means the exposure is not yet recorded, so the wait continues.
            // Otherwise the Lifetime card must be selected exactly when the variant is
            // "one_time_default": for that variant isSelected must be true, and for any other
            // variant it must be false.
            return !variant.isEmpty() && plan("Lifetime membership").isSelected() == "one_time_default".equals(variant);
        }));

        String outTradeNo = checkout();
        // Opening the pay page alone must not settle the order; the server still holds it as
        // pending.
        assertEquals("pending", order(outTradeNo).getString("status"));
        controller.newIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("streamapp://fastpay/return?out_trade_no=" + outTradeNo)));
        assertTrue(AppHost.settle(10_000, () -> text("paywall_checkout_detail").endsWith(
                controller.get().getString(R.string.fastpay_return_pending))));
        // A return link for an unverified order shows the pending notice but leaves the status
        // unchanged.
        assertEquals("No active membership", text("paywall_membership_state"));
    }

    @Test
    public void onlyAVerifiedOrderMakesTheMembershipActive() throws Exception {
        launch();
        openPaywall();
        String outTradeNo = checkout();
        AppHost.control("POST", "/__standin/fastpay/orders/" + outTradeNo + "/verify");
        // The https form of the return link must work as well as the custom scheme used in the
        // first test.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(
                "https://streamapp.example/api/v1/app/memberships/fastpay/return?out_trade_no=" + outTradeNo)));
        assertTrue(AppHost.settle(10_000, () -> "Membership active".equals(text("paywall_membership_state"))));
        assertTrue(controller.get().currentMembershipStatus().hasActiveMembership);
        // Closing the paywall shows that the active status also appears in the main window and not
        // only in the dialog.
        ShadowDialog.getLatestDialog().dismiss();
        assertFalse(views(controller.get().getWindow().getDecorView(), "Membership active").isEmpty());
        // A return link for an order this account did not start is not even asked about.
        controller.newIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("streamapp://fastpay/return?out_trade_no=fp_not_from_this_device")));
        AppHost.settle(1_000, () -> false);
        // The paywall was dismissed just above, so a dialog still not showing means the foreign
        // order's link opened nothing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void anIneligibleAccountIsRefusedTestOrdersAndTestActivationReportsUnavailable() throws Exception {
        launch();
        AppIdentityClient.registerWithPassword("qa-like@example.com", "secret-pass", (data, error) -> { });
        assertTrue(AppHost.settle(10_000, AppIdentityClient::isRegisteredAccount));
        openPaywall();
        // The test-order control is absent for this account.
        assertNull(AppHost.dialogView("paywall_test_order"));
        boolean[] answered = {false};
        // The callback only flips a flag; the assertion further down requires it not to have run
        // during the wait that follows.
        new AppMembershipTestOrderClient(BuildConfig.API_BASE_URL).capability(() -> true,
                (capability, error) -> answered[0] = true);
        AppHost.dialogView("paywall_test_activation").performClick();
        assertTrue(AppHost.settle(10_000, () -> AppHost.dialogView("paywall_qa_status") != null
                && "Test activation is unavailable.".equals(text("paywall_qa_status"))));
        assertFalse(answered[0]);
        JSONObject stored = AppHost.control("GET", "/__standin/memberships/" + AppIdentityClient.userId());
        // Zero refused calls on the server shows that the client did not send the test activation
        // at all before reporting it unavailable.
        assertEquals(0, stored.getInt("refusedQaCalls"));
        assertEquals("No active membership", text("paywall_membership_state"));
    }

    private void launch() throws Exception {
        AppHost.start();
        // The activity is built and set up directly here, unlike the other test classes, which use
        // AppHost.launch.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(AppHost.settle(10_000, AppIdentityClient::isSignedIn));
        ArrayList<View> found = new ArrayList<>();
        controller.get().getWindow().getDecorView()
                .findViewsWithText(found, "Profile", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // The tab is matched by content description, and the first match is taken.
        found.get(0).performClick();
    }

    /** Profile → membership: the paywall with the stand-in's plans and the account's status. */
    private void openPaywall() throws Exception {
        assertTrue(AppHost.settle(10_000, () -> controller.get().getWindow().getDecorView()
                .findViewWithTag("profile_membership") != null));
        controller.get().getWindow().getDecorView().findViewWithTag("profile_membership").performClick();
        assertTrue(AppHost.settle(10_000, () -> plan("Lifetime membership") != null
                && !"Checking membership…".equals(text("paywall_membership_state"))));
    }

    /** Continue to FastPay: the pay page opens in a Custom Tab; returns the order's reference. */
    private String checkout() throws Exception {
        AppHost.dialogView("paywall_checkout").performClick();
        assertTrue(AppHost.settle(10_000,
                () -> (payPage = shadowOf(controller.get()).getNextStartedActivity()) != null));
        assertEquals(Intent.ACTION_VIEW, payPage.getAction());
        assertEquals("pay.fastpay.example", payPage.getData().getHost());
        // The last segment of the pay page's path is the order's out_trade_no, which the server
        // lookups and return links use.
        return payPage.getData().getLastPathSegment();
    }

    private static JSONObject order(String outTradeNo) throws Exception {
        JSONArray orders = AppHost.control("GET", "/__standin/memberships/" + AppIdentityClient.userId())
                .getJSONArray("orders");
        for (int i = 0; i < orders.length(); i++) {
            if (outTradeNo.equals(orders.getJSONObject(i).getString("outTradeNo"))) return orders.getJSONObject(i);
        }
        // A missing order fails the test rather than returning null.
        throw new AssertionError("no order " + outTradeNo);
    }

    /** The plan card titled exactly so. */
    private static View plan(String title) {
        for (View found : views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), title)) {
            // findViewsWithText matches any view whose text contains the title regardless of case,
            // so the tag and an exact comparison narrow it to the real title view.
            if ("paywall_plan_title".equals(found.getTag()) && title.contentEquals(((TextView) found).getText())) {
                // The card is taken to be the title's grandparent, so a change in how deeply the
                // title sits in the card changes what this returns.
                return (View) found.getParent().getParent();
            }
        }
        return null;
    }

    private static ArrayList<View> views(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found;
    }

    private static String text(String tag) {
        // The tagged view must exist in the dialog; an absent tag makes this throw.
        return ((TextView) AppHost.dialogView(tag)).getText().toString();
    }

}
