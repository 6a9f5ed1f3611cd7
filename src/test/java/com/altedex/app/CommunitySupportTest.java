/*
 * Drives MainActivity through AppHost to check likes and comments on the Home rail, support
 * tickets sent from Help and safety, and a data export saved through the system document picker.
 * Dialog content is reached by tag with AppHost.dialogView, and screen content with
 * findViewWithTag on the decor view. openHome, launch and sendTicket each start the host and open
 * the app, and every test calls exactly one of them first; closeAll runs after each test.
 */
package com.altedex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CommunitySupportTest {
    private MainActivity activity;

    @After
    public void close() {
        AppHost.closeAll();
    }

    @Test
    public void aRailLikeCountsAndASecondTapTakesItBack() throws Exception {
        openHome();
        // The like caption's parent is the tappable action. The caption shows the count and is
        // selected while the story is liked.
        TextView label = activity.getWindow().getDecorView().findViewWithTag("feed_action_caption_like");
        ((View) label.getParent()).performClick();
        assertTrue(AppHost.settle(10_000, () -> label.isSelected() && "1".equals(label.getText().toString())));
        assertEquals("Liked", label.getContentDescription().toString());
        ((View) label.getParent()).performClick();
        // A second tap clears the selection and brings the count back to 0.
        assertTrue(AppHost.settle(10_000, () -> !label.isSelected() && "0".equals(label.getText().toString())));
    }

    @Test
    public void aCommentWrittenOnTheRailIsListedWithTheWritersName() throws Exception {
        openHome();
        ((View) activity.getWindow().getDecorView().findViewWithTag("feed_action_caption_comments")
                .getParent()).performClick();
        // The comment box is submitted with the report_support_primary button, and the new comment
        // is then listed as record 0.
        assertTrue(AppHost.settle(10_000, () -> AppHost.dialogView("comments_input") != null));
        ((EditText) AppHost.dialogView("comments_input")).setText("What a twist!");
        AppHost.dialogView("report_support_primary").performClick();
        assertTrue(AppHost.settle(10_000, () -> AppHost.dialogView("report_support_record_body_0") != null));
        assertEquals("What a twist!", text("report_support_record_body_0"));
        AppHost.openTab(activity, "Profile");
        // The writer's name comes from the profile card, as the first text of its second child,
        // and must equal the comment record's title.
        ViewGroup card = activity.getWindow().getDecorView().findViewWithTag("profile_card");
        assertEquals(((TextView) ((ViewGroup) card.getChildAt(1)).getChildAt(0)).getText().toString(),
                text("report_support_record_title_0"));
    }

    @Test
    public void aTicketSentFromHelpAndSafetyIsListedAndOpens() throws Exception {
        sendTicket("Episode stops", "Episode 2 stops after a minute.");
        // A sent ticket is listed first with the status Open; opening it shows its subject and a
        // message whose metadata ends with You.
        assertTrue(AppHost.settle(10_000, () -> AppHost.dialogView("report_support_record_0") != null));
        assertEquals("Episode stops", text("report_support_record_title_0"));
        assertEquals("Open", text("report_support_record_status_0"));
        AppHost.dialogView("report_support_record_0").performClick();
        assertTrue(AppHost.settle(10_000, () -> AppHost.dialogView("report_support_ticket_subject") != null));
        assertEquals("Episode stops", text("report_support_ticket_subject"));
        assertTrue(text("report_support_message_metadata_0").endsWith(" · You"));
    }

    @Test
    public void aTicketWithoutASubjectIsRefusedBeforeItIsSent() throws Exception {
        // An empty subject is stopped in the form: the required-subject error shows and the
        // subject field stays enabled.
        sendTicket("", "No subject here.");
        assertEquals(activity.getString(R.string.support_subject_required), text("report_support_form_error"));
        assertTrue(AppHost.dialogView("report_support_subject").isEnabled());
    }

    @Test
    public void aDataExportIsSavedIntoTheFileThePickerGives() throws Exception {
        launch();
        activity.getWindow().getDecorView().findViewWithTag("profile_data_requests").performClick();
        // Two clicks, first on the sheet's primary button and then on the profile sheet's, lead to
        // an export record whose status reads Ready to save.
        assertTrue(AppHost.settle(10_000, () -> AppHost.dialogView("report_support_primary").getVisibility() == View.VISIBLE));
        AppHost.dialogView("report_support_primary").performClick();
        AppHost.dialogView("profile_sheet_primary").performClick();
        assertTrue(AppHost.settle(10_000, () -> AppHost.dialogView("report_support_record_action_0") != null));
        assertEquals("Ready to save", text("report_support_record_status_0"));
        AppHost.dialogView("report_support_record_action_0").performClick();

        // The save action starts an ACTION_CREATE_DOCUMENT picker for a result, and the test
        // answers that picker itself.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        // The document the picker made: its provider's stream writes into a file here.
        File file = File.createTempFile("export", ".json");
        // Robolectric's content resolver opens this uri with the supplier registered below, so
        // whatever the app writes there lands in the temp file.
        Uri document = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Aexport.json");
        shadowOf(activity.getContentResolver()).registerOutputStreamSupplier(document, () -> {
            try {
                return new FileOutputStream(file);
            } catch (IOException error) {
                throw new UncheckedIOException(error);
            }
        });
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(document));
        // The progress sheet closing marks the write as finished; a toast then confirms it.
        assertTrue(AppHost.settle(15_000, () -> AppHost.dialogView("remaining_export_progress_sheet") == null));
        assertEquals(activity.getString(R.string.account_export_saved), ShadowToast.getTextOfLatestToast());
        // The saved file must be JSON whose account id matches the signed-in user and whose first
        // privacy request is an export.
        JSONObject export = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        assertEquals(AppIdentityClient.userId(), export.getJSONObject("account").getString("userId"));
        assertEquals("export", export.getJSONArray("privacyRequests").getJSONObject(0).getString("type"));
    }

    /** The app as opened, once Home shows the first story's like count. */
    private void openHome() throws Exception {
        AppHost.start();
        activity = AppHost.launch(null).get();
        // Waiting for a like count of 0, not just for the view, means the first story's counts
        // have loaded before any tap.
        assertTrue(AppHost.settle(10_000, () -> "0".equals(((TextView) activity.getWindow().getDecorView()
                .findViewWithTag("feed_action_caption_like")).getText().toString())));
    }

    private void launch() throws Exception {
        AppHost.start();
        activity = AppHost.launch(null).get();
        // Unlike openHome, this waits for sign-in and then opens the Profile tab, where the help
        // and data request entries are.
        assertTrue(AppHost.settle(10_000, AppIdentityClient::isSignedIn));
        AppHost.openTab(activity, "Profile");
    }

    /** Profile → Help and safety → Contact support, then the form sent as given. */
    private void sendTicket(String subject, String message) throws Exception {
        launch();
        activity.getWindow().getDecorView().findViewWithTag("profile_help_safety").performClick();
        // Action index 3 opens the support form.
        AppHost.dialogView("help_safety_action_3").performClick();
        ((EditText) AppHost.dialogView("report_support_subject")).setText(subject);
        ((EditText) AppHost.dialogView("report_support_body")).setText(message);
        AppHost.dialogView("report_support_primary").performClick();
    }


    /**
     * Text of a TextView in the open dialog, found by tag.
     */
    private static String text(String tag) {
        return ((TextView) AppHost.dialogView(tag)).getText().toString();
    }
}
