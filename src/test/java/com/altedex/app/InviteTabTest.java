/*
 * Covers the Invite tab and referral flows against a backend that AppHost starts before every
 * test. It checks the user's code and campaign countdown, and binding a new guest to an inviter
 * through a launch link, a later link or a token in the installed APK. It also checks story
 * sharing, payout details and withdrawal requests. Backend state is read and shaped through
 * AppHost.control, other devices are simulated by direct API calls in paidInvitee, and the UI is
 * driven by tags, exact texts and content descriptions located with find. Each test waits for
 * sign-in first, because codes and referral counts belong to the signed-in user id.
 */
package com.altedex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class InviteTabTest {
    @After
    public void close() {
        AppHost.closeAll();
    }

    @Before
    public void backend() throws Exception {
        AppHost.start();
    }

    @Test
    public void theTabShowsTheUsersCodeAndTheCampaignCountdown() throws Exception {
        MainActivity activity = launch(null);
        // Read from the backend record, so the tab must show exactly the code the server assigned.
        String code = referrals(AppIdentityClient.userId()).getString("inviteCode");
        openInvite(activity);
        View screen = activity.getWindow().getDecorView();
        // Matches one text view holding the code, a line break, then the full invite link carrying
        // that same code.
        assertTrue(AppHost.settle(10_000, () -> find(screen, code + "\nhttps://media-app.example/invite?invite=" + code) != null));
        View countdown = screen.findViewWithTag("invite_campaign_deadline_container");
        assertTrue(countdown.isShown());
        assertEquals("20", ((TextView) screen.findViewWithTag("invite_campaign_deadline")).getText().toString());
        assertTrue(find(screen, "SPRING-2026") != null);
    }

    @Test
    public void anInviteLinkOpenedOnFirstLaunchBindsTheNewGuestToItsInviter() throws Exception {
        JSONObject inviter = AppHost.control("POST", "/__standin/referrals/inviters");
        // Delivered as the launch intent, so the link is handled on the very first start.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://media-app.example/invite?invite="
                + inviter.getString("inviteCode") + "&country=US")));
        String inviterId = inviter.getString("userId");
        assertTrue(AppHost.settle(10_000, () -> "Invite applied. Welcome!".equals(ShadowToast.getTextOfLatestToast())));
        // The inviter's count of successful invites rises to exactly one.
        assertEquals(1, invites(inviterId));
    }

    @Test
    public void anInstallFromAnInvitersDownloadIsBoundOnceTheMarketIsChosen() throws Exception {
        JSONObject inviter = AppHost.control("POST", "/__standin/referrals/inviters");
        // The download token issued for that code is written into a built APK before the app
        // starts, so the app finds it in its own package.
        install(AppHost.control("POST", "/__standin/downloads?inviteCode=" + inviter.getString("inviteCode"))
                .getString("downloadToken"));
        MainActivity activity = launch(null);
        String inviterId = inviter.getString("userId");
        AppHost.settle(2_000, () -> false);
        assertEquals(0, invites(inviterId)); // reserved until a market country is known

        ArrayList<View> tabs = new ArrayList<>();
        // Tabs are matched by content description, and the first match is clicked.
        activity.getWindow().getDecorView().findViewsWithText(tabs, "Profile", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        tabs.get(0).performClick();
        activity.getWindow().getDecorView().findViewWithTag("profile_common_app_language").performClick();
        assertTrue(AppHost.settle(10_000, () -> AppHost.dialogView("profile_choice_0") != null));
        AppHost.dialogView("profile_choice_0").performClick(); // United States · US
        AppHost.dialogView("profile_choice_0").performClick(); // English
        // Choosing a country is what releases the reserved binding.
        assertTrue(AppHost.settle(10_000, () -> invites(inviterId) == 1));
    }

    @Test
    public void aGuestCannotClaimItsOwnLinkButClaimsAnotherUsersLink() throws Exception {
        MainActivity activity = launch(null);
        String own = referrals(AppIdentityClient.userId()).getString("inviteCode");
        // Uses the app's own scheme, handed to the running activity through onNewIntent.
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("altedex://invite/" + own)));
        assertTrue(AppHost.settle(10_000, () -> "You can't use your own invite link.".equals(ShadowToast.getTextOfLatestToast())));

        JSONObject inviter = AppHost.control("POST", "/__standin/referrals/inviters");
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("altedex://invite/" + inviter.getString("inviteCode"))));
        String inviterId = inviter.getString("userId");
        assertTrue(AppHost.settle(10_000, () -> invites(inviterId) == 1));
        // The guest's own record gains nothing from either attempt.
        assertEquals(0, invites(AppIdentityClient.userId()));
    }

    @Test
    public void sharingAStoryOpensTheChooserWithTheCanonicalStoryLink() throws Exception {
        MainActivity activity = launch(null);
        String code = referrals(AppIdentityClient.userId()).getString("inviteCode");
        JSONObject first = AppHost.control("GET", "/api/v1/app/catalog?limit=1")
                .getJSONArray("items").getJSONObject(0);
        String story = first.getString("id");
        ArrayList<View> shown = new ArrayList<>();
        ArrayList<View> share = new ArrayList<>();
        View screen = activity.getWindow().getDecorView();
        // Waits until the first story's title is on screen, so the share action belongs to that
        // story.
        assertTrue(AppHost.settle(10_000, () -> {
            screen.findViewsWithText(shown, first.optString("title"), View.FIND_VIEWS_WITH_TEXT);
            return !shown.isEmpty();
        }));
        screen.findViewsWithText(share, "Share", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        share.get(0).performClick();
        // The share goes out as a chooser wrapping a send intent, whose text is the story link
        // with the user's invite code appended.
        assertTrue(AppHost.settle(10_000, () -> shadowOf(activity).peekNextStartedActivity() != null));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://media-app.example/series/" + story + "?invite=" + code,
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void savedPayoutDetailsAreReadBackWhenTheFormOpensAgain() throws Exception {
        MainActivity activity = launch(null);
        openInvite(activity);
        // After a save, the form's button reads Edit instead of Add, which is how the reopened
        // form is reached.
        savePayout(activity, "Ada Lovelace", "ada@mail.test");
        View form = openPayoutForm(activity, "Edit payout details");
        assertEquals("Ada Lovelace", ((TextView) form.findViewWithTag("payout_account_holder")).getText().toString());
        assertEquals("ada@mail.test", ((TextView) form.findViewWithTag("payout_account_identifier")).getText().toString());
    }

    @Test
    public void aWithdrawalBelowTheChosenRulesMinimumIsRefused() throws Exception {
        MainActivity activity = launch(null);
        String user = AppIdentityClient.userId();
        String code = referrals(user).getString("inviteCode");
        // Invitees under rule versions 1 and 2 give the user balances under two separate rules.
        paidInvitee(code, 1);
        paidInvitee(code, 2);
        View screen = openInvite(activity);
        assertTrue(AppHost.settle(10_000, () -> shown(screen, "Request withdrawal")));
        find(screen, "Request withdrawal").performClick();
        View form = latestDialog();
        form.findViewWithTag("remaining_withdrawal_rule_selector").performClick();
        // Choice index 1 is the second rule, and its label then shows the amount available under
        // it.
        latestDialog().findViewWithTag("profile_choice_1").performClick();
        assertEquals("Rule 2 · USD 12.50 available",
                ((TextView) form.findViewWithTag("remaining_withdrawal_rule_selector")).getText().toString());
        TextView amount = (TextView) find(form, "Amount (USD)");
        // Five is below the rule's minimum of ten, and the message appears without any wait, so
        // this check runs in the form before any request.
        amount.setText("5");
        form.findViewWithTag("profile_form_primary").performClick();
        assertTrue(find(form, "The minimum withdrawal for this rule is USD 10.00.") != null);

        // Eleven passes the minimum, but no payout details have been saved yet, so the request is
        // refused and nothing is reserved.
        amount.setText("11");
        form.findViewWithTag("profile_form_primary").performClick();
        assertTrue(AppHost.settle(10_000, () -> find(form, "Save your payout details before requesting a withdrawal.") != null));
        assertEquals("0.00", referrals(user).getString("reservedForWithdrawalsUsd"));
    }

    @Test
    public void anAcceptedWithdrawalIsListedUnderReviewAndCanBeCanceled() throws Exception {
        MainActivity activity = launch(null);
        String user = AppIdentityClient.userId();
        // A single invitee buying under rule 2 counts as one paid account.
        paidInvitee(referrals(user).getString("inviteCode"), 2);
        assertEquals(1, referrals(user).getInt("paidAccounts"));
        View screen = openInvite(activity);
        savePayout(activity, "Ada Lovelace", "ada@mail.test");
        assertTrue(AppHost.settle(10_000, () -> shown(screen, "Request withdrawal")));
        find(screen, "Request withdrawal").performClick();
        View form = latestDialog();
        ((TextView) find(form, "Amount (USD)")).setText("11");
        form.findViewWithTag("profile_form_primary").performClick();
        // The accepted request is listed with its amount and pending status and reserves 11.00;
        // canceling it lists it as canceled and brings the reserve back to 0.00.
        assertTrue(AppHost.settle(10_000, () -> find(screen, "USD 11.00 · "
                + activity.getString(R.string.invite_status_pending_review)) != null));
        assertEquals("11.00", referrals(user).getString("reservedForWithdrawalsUsd"));
        find(screen, "Cancel").performClick();
        assertTrue(AppHost.settle(10_000, () -> find(screen, "USD 11.00 · "
                + activity.getString(R.string.invite_status_canceled)) != null));
        assertEquals("0.00", referrals(user).getString("reservedForWithdrawalsUsd"));
    }

    /** Another device: a guest who joins through the code under that rule version, then buys the lifetime plan. */
    private static void paidInvitee(String code, int ruleVersion) throws Exception {
        AppHost.control("POST", "/__standin/referrals/rule-version?number=" + ruleVersion);
        JSONObject device = new JSONObject().put("installationCredential",
                (UUID.randomUUID().toString().replace("-", "") + "-device-key").substring(0, 43));
        String session = AppHost.call("POST", "/api/v1/app-auth/guest/session", "", device).getString("token");
        // put adds the code and country to the same device object, so the claim also carries the
        // installation credential.
        AppHost.call("POST", "/api/v1/app/referrals/claim", session, device.put("code", code).put("country", "US"));
        String order = AppHost.call("POST", "/api/v1/app/memberships/fastpay/orders", session, new JSONObject()
                .put("productCode", "luma-plus-lifetime").put("device", "mobile").put("returnTarget", "app"))
                .getString("outTradeNo");
        // The control route verifies the order by its trade number, completing the purchase that
        // makes the invitee a paid account.
        AppHost.control("POST", "/__standin/fastpay/orders/" + order + "/verify");
    }

    /** The device installs the APK the download page served, the token in its APK Signing Block. */
    private static void install(String token) throws Exception {
        byte[] value = token.getBytes(StandardCharsets.US_ASCII);
        // The block size counts everything after its own leading field. That is the pair's 8-byte
        // length and 4-byte id, the token, the repeated 8-byte size and the 16-byte magic. A
        // 10-byte token gives 12 + 10 + 24 = 46.
        long size = 12 + value.length + 24;
        // Room is added for the leading 8-byte size and a 22-byte ZIP end-of-central-directory
        // record, 76 bytes for that 10-byte token; APK and ZIP fields are little-endian.
        ByteBuffer apk = ByteBuffer.allocate((int) size + 8 + 22).order(ByteOrder.LITTLE_ENDIAN);
        apk.putLong(size).putLong(4 + value.length).putInt(0x64746b31).put(value)
                .putLong(size).put("APK Sig Block 42".getBytes(StandardCharsets.US_ASCII));
        // An empty central directory right after the block, and the end record pointing at it.
        apk.putInt(0x06054b50).putLong(0).putInt(0).putInt((int) size + 8).putShort((short) 0);
        File file = File.createTempFile("base", ".apk");
        Files.write(file.toPath(), apk.array());
        // Points the app's source directory at the file, so code that reads its own APK reads this
        // one.
        RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir = file.getPath();
    }

    private static MainActivity launch(Intent intent) throws Exception {
        MainActivity activity = AppHost.launch(intent).get();
        // Waits until AppIdentityClient reports a signed-in user, since every test then reads that
        // user's id.
        assertTrue(AppHost.settle(10_000, AppIdentityClient::isSignedIn));
        return activity;
    }

    /** Selects the Invite tab; returns its cards shown once loaded (the placeholders aside). */
    private static View openInvite(MainActivity activity) {
        ArrayList<View> tabs = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(tabs, "Invite", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        tabs.get(0).performClick();
        return activity.getWindow().getDecorView().findViewWithTag("invite_ui_ready");
    }

    private static void savePayout(MainActivity activity, String holder, String identifier) throws Exception {
        View form = openPayoutForm(activity, "Add payout details");
        ((TextView) form.findViewWithTag("payout_account_holder")).setText(holder);
        ((TextView) form.findViewWithTag("payout_account_identifier")).setText(identifier);
        form.findViewWithTag("payout_save_button").performClick();
        // The Edit label appearing is the sign that the save went through.
        assertTrue(AppHost.settle(10_000, () -> shown(activity.getWindow().getDecorView(), "Edit payout details")));
    }

    /** Opens the payout form from the Invite tab and waits until it has read the saved details. */
    private static View openPayoutForm(MainActivity activity, String button) throws Exception {
        View screen = activity.getWindow().getDecorView().findViewWithTag("invite_ui_ready");
        assertTrue(AppHost.settle(10_000, () -> shown(screen, button)));
        find(screen, button).performClick();
        View form = latestDialog();
        // The holder field is enabled once the saved details are read, and the status line must
        // then be hidden.
        assertTrue(AppHost.settle(10_000, () -> form.findViewWithTag("payout_account_holder").isEnabled()));
        assertFalse(form.findViewWithTag("payout_editor_status").isShown());
        return form;
    }

    private static View latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails at once if the newest dialog has already closed.
        assertTrue(dialog.isShowing());
        return dialog.getWindow().getDecorView();
    }

    private static JSONObject referrals(String userId) throws Exception {
        return AppHost.control("GET", "/__standin/referrals/" + userId);
    }

    private static int invites(String userId) {
        try {
            // Any failure reading the record returns -1, so polling conditions stay false instead
            // of throwing.
            return referrals(userId).getInt("successfulInvites");
        } catch (Exception unavailable) {
            return -1;
        }
    }

    private static boolean shown(View screen, String text) {
        View view = find(screen, text);
        return view != null && view.isShown();
    }

    private static View find(View view, String text) {
        // Matches a TextView's exact text or any view's content description; a view with no
        // description yields the text null through String.valueOf.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())
                || text.equals(String.valueOf(view.getContentDescription()))) {
            return view;
        }
        // Searches depth first in child order and returns the first match, so the earliest view in
        // the tree wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
