/*
 * Builds the report and support sheets. Page wraps a form dialog from AppProfileSheetUi.form and,
 * for each step of a flow, swaps what its content container holds: a loading spinner, a message, a
 * choice list, record rows or a message thread. It drives the single primary button through
 * action. Composer fills one Page with a category picker, subject and message fields and an error
 * box, and reuses the page's primary button as its submit button. Every click handler first checks
 * that its dialog is still showing, so taps that arrive after dismissal are dropped.
 * Content-replacing calls clear the container first, while caption and pagination add to what is
 * already there, so those two must come after the replacing call.
 */
package com.altedex.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/** Report and support sheets built on the shared profile form sheet. */
public final class AppReportSupportSheetUi {
    /**
     * Private constructor: the class only groups static builders and nested types.
     */
    private AppReportSupportSheetUi() {}

    /**
     * Entry point for building a bare Page; Composer uses it both for its form sheet and for each
     * category picker sheet.
     */
    public static Page page(Activity activity, AppSheetSurfaceUi.Colors colors, int icon, String title, String closeLabel) {
        return new Page(activity, colors, icon, title, closeLabel);
    }

    /**
     * Builds a text input styled for the sheet. The LengthFilter caps input at maxLength
     * characters, so with 120 a pasted 200-character string keeps only its first 120; setFilters
     * replaces any filters already on the view. Multiline inputs add the multi-line flag,
     * top-start gravity and a height of five to eight lines; single-line ones rely on the 52dp
     * minimum height alone.
     */
    private static EditText field(Activity activity, AppSheetSurfaceUi.Colors colors, String hint, boolean multiline, int maxLength) {
        EditText input = new EditText(activity);
        input.setHint(hint);
        input.setTextColor(colors.text);
        input.setHintTextColor(colors.muted);
        input.setTextSize(15);
        input.setSingleLine(!multiline);
        int inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | (multiline ? InputType.TYPE_TEXT_FLAG_MULTI_LINE : 0);
        input.setInputType(inputType);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        input.setPadding(dp(activity, 14), dp(activity, 12), dp(activity, 14), dp(activity, 12));
        input.setMinHeight(dp(activity, 52));
        input.setBackground(AppSheetSurfaceUi.round(activity, colors.field, 12, colors.border, 1));
        if (multiline) {
            input.setGravity(Gravity.TOP | Gravity.START);
            input.setMinLines(5);
            input.setMaxLines(8);
        }
        return input;
    }

    /**
     * Full-width, content-high params with a 12dp gap below, shared by both Composer text fields.
     */
    private static LinearLayout.LayoutParams fieldParams(Activity activity) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = dp(activity, 12);
        return params;
    }

    /**
     * Vertical LinearLayout used for the content container and for each loading, record and
     * message block.
     */
    private static LinearLayout vertical(Activity activity) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /** Marks the view selected and reports that state to accessibility services. */
    private static void exposeSelectedState(View option, boolean selected) {
        option.setSelected(selected);
        // The delegate reads host.isSelected() each time node info is built, so a later
        // setSelected call is reported without installing a new delegate; it replaces any delegate
        // set on the view before.
        option.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setSelected(host.isSelected());
            }
        });
    }

    /**
     * Shorthand for AppSheetSurfaceUi.dp, through which every size in this file passes.
     */
    private static int dp(Activity activity, int value) {
        return AppSheetSurfaceUi.dp(activity, value);
    }

    /** A sheet whose content container is replaced for each step of the flow. */
    public static final class Page {
        /**
         * Kept so each step method can build fresh views with the same activity and palette.
         */
        private final Activity activity;
        private final AppSheetSurfaceUi.Colors colors;
        /**
         * Public so callers can reach the dialog and container directly; Composer adds its fields
         * straight into content.
         */
        public final Dialog dialog;
        public final LinearLayout content;
        /**
         * The form's primary button, hidden until action supplies both a label and a handler.
         */
        public final TextView primary;

        /**
         * Hands content to AppProfileSheetUi.form as the sheet body, then keeps the dialog and
         * primary button the form returns.
         */
        private Page(Activity activity, AppSheetSurfaceUi.Colors colors, int icon, String title, String closeLabel) {
            this.activity = activity;
            this.colors = colors;
            this.content = vertical(activity);
            content.setTag("report_support_content");
            AppProfileSheetUi.Form form = AppProfileSheetUi.form(
                    activity, colors, icon, title, null, closeLabel, closeLabel, content);
            this.dialog = form.dialog;
            this.primary = form.primary;
            // Finds the sheet view tagged profile_form_sheet in the dialog's decor view and retags
            // it report_support_sheet, matching the prefix used on every other view here.
            dialog.getWindow().getDecorView().findViewWithTag("profile_form_sheet")
                    .setTag("report_support_sheet");
            primary.setTag("report_support_primary");
            // The button starts hidden; step methods show it again through action when they have
            // something to offer.
            primary.setVisibility(View.GONE);
        }

        /**
         * Checked by every click handler in this class so late taps on a dismissed sheet do
         * nothing.
         */
        public boolean isShowing() { return dialog.isShowing(); }
        public void dismiss() { dialog.dismiss(); }

        /**
         * Shows the primary button only when both label and action are non-null, so action("Send",
         * null) hides it. Each call installs a new listener, so only the most recent handler runs,
         * and that listener skips the handler once the dialog is no longer showing.
         */
        public void action(String label, Runnable action) {
            primary.setVisibility(label == null || action == null ? View.GONE : View.VISIBLE);
            primary.setText(label);
            primary.setOnClickListener(view -> {
                if (isShowing() && action != null) action.run();
            });
        }

        /**
         * Replaces the content with a centred spinner and message, and hides the primary button
         * through action(null, null) so nothing can be triggered while waiting.
         */
        public void loading(String message) {
            content.removeAllViews();
            action(null, null);
            LinearLayout state = vertical(activity);
            state.setTag("report_support_loading_state");
            state.setGravity(Gravity.CENTER_HORIZONTAL);
            state.setPadding(dp(activity, 16), dp(activity, 20),
                    dp(activity, 16), dp(activity, 20));
            state.setBackground(AppSheetSurfaceUi.round(activity, colors.field, 16, colors.border, 1));

            ProgressBar progress = new ProgressBar(activity);
            progress.setIndeterminateTintList(ColorStateList.valueOf(colors.accent));
            progress.setTag("report_support_loading");
            // The spinner is kept out of accessibility; the live-region message below is what
            // screen readers announce.
            progress.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(
                    dp(activity, 32), dp(activity, 32));
            progressParams.bottomMargin = dp(activity, 12);
            state.addView(progress, progressParams);

            TextView text = AppSheetSurfaceUi.text(activity, message, 14, colors.muted, false);
            text.setTag("report_support_loading_message");
            text.setGravity(Gravity.CENTER);
            // A polite live region lets screen readers announce the message after any speech
            // already in progress.
            text.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            state.addView(text, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            content.addView(state, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        /**
         * Replaces the content with one boxed message and sets the primary button through action,
         * so a null label or handler leaves the button hidden.
         */
        public void message(String message, String action, Runnable handler) {
            content.removeAllViews();
            TextView text = AppSheetSurfaceUi.text(activity, message, 15, colors.muted, false);
            text.setTag("report_support_message");
            text.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            text.setPadding(dp(activity, 15), dp(activity, 15), dp(activity, 15), dp(activity, 15));
            text.setBackground(AppSheetSurfaceUi.round(activity, colors.field, 16, colors.border, 1));
            content.addView(text, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            action(action, handler);
        }

        public void choices(String[] labels, Choice callback, String action, Runnable handler) {
            // No preselection: -1 never equals a row index, so no option is highlighted or marked
            // selected.
            choices(labels, -1, callback, action, handler);
        }

        /**
         * Replaces the content with one full-width button per label, each ending in a chevron. The
         * option whose index equals selected gets an accent border and the selected accessibility
         * state; an out-of-range value such as labels.length marks nothing. A tap hands the
         * option's index to callback, so tapping the third label calls onSelect(2).
         */
        public void choices(String[] labels, int selected, Choice callback, String action, Runnable handler) {
            content.removeAllViews();
            for (int i = 0; i < labels.length; i++) {
                // An effectively final copy of the loop counter, so each click lambda captures its
                // own index.
                int index = i;
                TextView option = AppSheetSurfaceUi.button(activity, colors, labels[index], false);
                option.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
                option.setContentDescription(labels[index]);
                option.setTag("report_support_choice_" + index);
                // Applied to every option, so unselected rows also carry the delegate and report
                // selected as false.
                exposeSelectedState(option, index == selected);
                if (index == selected) option.setBackground(AppSheetSurfaceUi.round(
                        activity, colors.field, 12, colors.accent, 1));
                option.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_app_chevron, 0);
                option.setCompoundDrawablePadding(dp(activity, 10));
                option.setCompoundDrawableTintList(ColorStateList.valueOf(colors.muted));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.bottomMargin = dp(activity, 8);
                content.addView(option, params);
                option.setOnClickListener(view -> { if (isShowing()) callback.onSelect(index); });
            }
            action(action, handler);
        }

        /**
         * Inserts a small muted caption at the top of the current content without clearing it.
         * Because message, choices, records and detail clear the container, call caption after
         * them; calling it twice stacks both captions with the newest on top.
         */
        public void caption(String label) {
            TextView caption = AppSheetSurfaceUi.text(activity, label, 13, colors.muted, false);
            caption.setTag("report_support_caption");
            caption.setPadding(0, 0, 0, dp(activity, 12));
            content.addView(caption, 0, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        /** Shows one row per record, separated by thin rules. */
        public void records(Record[] values, String action, Runnable handler) {
            // Clearing first means any caption or pagination has to be added after this call.
            content.removeAllViews();
            for (int i = 0; i < values.length; i++) {
                Record record = values[i];
                LinearLayout row = vertical(activity);
                row.setTag("report_support_record_" + i);
                row.setMinimumHeight(dp(activity, 64));
                row.setPadding(dp(activity, 12), dp(activity, 10), dp(activity, 12), dp(activity, 10));
                TextView title = AppSheetSurfaceUi.text(
                        activity, record.title, 15, colors.text, true);
                title.setTag("report_support_record_title_" + i);
                TextView status = AppSheetSurfaceUi.text(
                        activity, record.status, 13, colors.accent, false);
                status.setTag("report_support_record_status_" + i);
                // RecordHeading places title and status side by side or stacked, depending on the
                // available width and on line breaks; an empty status is hidden.
                row.addView(new RecordHeading(activity, title, status), new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                // Metadata and body lines are added only for non-empty strings, so null and ""
                // both leave no line and no padding.
                if (record.metadata != null && !record.metadata.isEmpty()) {
                    TextView metadata = AppSheetSurfaceUi.text(
                            activity, record.metadata, 13, colors.muted, false);
                    metadata.setTag("report_support_record_metadata_" + i);
                    metadata.setPadding(0, dp(activity, 6), 0, 0);
                    row.addView(metadata, new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));
                }
                if (record.body != null && !record.body.isEmpty()) {
                    TextView body = AppSheetSurfaceUi.text(
                            activity, record.body, 15, colors.text, false);
                    body.setTag("report_support_record_body_" + i);
                    // Body text can be selected and copied.
                    body.setTextIsSelectable(true);
                    body.setLineSpacing(0, 1.4f);
                    body.setPadding(0, dp(activity, 8), 0, 0);
                    row.addView(body, new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));
                }
                // A record with no action gets neither a click target nor a button, and its
                // actionLabel is ignored.
                if (record.action != null) {
                    if (record.actionLabel == null) {
                        // Without an action label the whole row is the click target.
                        row.setClickable(true);
                        row.setFocusable(true);
                        // Joins title and status with " · " so screen readers get the row's main
                        // text when the row itself is the target.
                        row.setContentDescription(record.title + " · " + record.status);
                        row.setOnClickListener(view -> {
                            if (isShowing()) record.action.run();
                        });
                    } else {
                        // With a label, only the full-width button under the texts is clickable
                        // and the row stays plain.
                        TextView button = AppSheetSurfaceUi.button(
                                activity, colors, record.actionLabel, false);
                        button.setTag("report_support_record_action_" + i);
                        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                        buttonParams.topMargin = dp(activity, 8);
                        row.addView(button, buttonParams);
                        button.setOnClickListener(view -> {
                            if (isShowing()) record.action.run();
                        });
                    }
                }
                // A one-pixel rule separates consecutive records.
                content.addView(row, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                // Rules go only between rows: three records produce two rules and a single record
                // none.
                if (i < values.length - 1) {
                    View rule = new View(activity);
                    rule.setBackgroundColor(colors.border);
                    content.addView(rule, new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, dp(activity, 1)));
                }
            }
            // The primary button follows the same label-and-handler rule as in action.
            action(action, handler);
        }

        /** Adds previous and next buttons for whichever callbacks are present. */
        public void pagination(String previousLabel, Runnable previous,
                String nextLabel, Runnable next) {
            // With neither callback nothing is added, not even an empty row. This method appends
            // to the current content, so it belongs after records or choices.
            if (previous == null && next == null) return;
            LinearLayout row = new LinearLayout(activity);
            row.setTag("report_support_pagination");
            // Font scales above 1.2 stack the buttons: at 1.3 each button takes its own full-width
            // row, at 1.0 they share one row.
            boolean stacked = activity.getResources().getConfiguration().fontScale > 1.2f;
            row.setOrientation(stacked ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
            String[] labels = {previousLabel, nextLabel};
            Runnable[] actions = {previous, next};
            // Index 0 is previous and 1 is next, so each button's label and tag follow its role
            // even when only one is present.
            for (int i = 0; i < 2; i++) {
                Runnable action = actions[i];
                if (action == null) continue;
                String label = labels[i];
                TextView button = AppSheetSurfaceUi.button(activity, colors, label, false);
                button.setTag(i == 0 ? "report_support_previous" : "report_support_next");
                // Horizontally each button gets zero width and weight 1, so two buttons split the
                // row evenly and a lone one fills it.
                row.addView(button, row.getOrientation() == LinearLayout.VERTICAL
                        ? new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT)
                        : new LinearLayout.LayoutParams(
                                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                button.setOnClickListener(view -> { if (isShowing()) action.run(); });
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.topMargin = dp(activity, 12);
            content.addView(row, params);
        }

        public void detail(String heading, String subject, String[] timestamps,
                String[] bodies, String action, Runnable handler) {
            // Passes an empty authors array, so every meta line shows just its timestamp.
            detail(heading, subject, timestamps, bodies, new String[0], action, handler);
        }

        /**
         * Replaces the content with an accent heading, a large subject and one boxed row per
         * message. Only min(timestamps.length, bodies.length) rows are built, so three timestamps
         * with two bodies give two rows and the third timestamp is not shown.
         */
        public void detail(String heading, String subject, String[] timestamps,
                String[] bodies, String[] authors, String action, Runnable handler) {
            content.removeAllViews();
            content.addView(AppSheetSurfaceUi.text(activity, heading, 13, colors.accent, true),
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            TextView title = AppSheetSurfaceUi.text(activity, subject, 18, colors.text, true);
            title.setTag("report_support_ticket_subject");
            title.setPadding(0, dp(activity, 8), 0, dp(activity, 8));
            content.addView(title, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            for (int i = 0; i < Math.min(timestamps.length, bodies.length); i++) {
                LinearLayout row = vertical(activity);
                row.setTag("report_support_message_" + i);
                row.setPadding(dp(activity, 14), dp(activity, 12), dp(activity, 14), dp(activity, 12));
                row.setBackground(AppSheetSurfaceUi.round(activity, colors.field, 12, colors.border, 1));
                // The author is appended only when one exists at that index and is non-empty:
                // timestamp "t" with author "a" gives "t · a", while a missing, null or empty
                // author leaves just "t".
                String meta = timestamps[i] + (i < authors.length && authors[i] != null && !authors[i].isEmpty()
                        ? " · " + authors[i] : "");
                TextView time = AppSheetSurfaceUi.text(activity, meta, 13, colors.accent, true);
                time.setTag("report_support_message_metadata_" + i);
                row.addView(time);
                TextView body = AppSheetSurfaceUi.text(activity, bodies[i], 15, colors.text, false);
                body.setLineSpacing(0, 1.4f);
                body.setPadding(0, dp(activity, 7), 0, 0);
                // Message text can be selected and copied.
                body.setTextIsSelectable(true);
                row.addView(body, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.bottomMargin = dp(activity, 10);
                content.addView(row, params);
            }
            action(action, handler);
        }
    }

    /**
     * Support form on one Page: a category picker button, a 120-character subject, a
     * 4000-character message and a hidden error box, with the page's primary button used as
     * submit. The public fields and categoryIndex expose what was entered, while busy, error and
     * retry switch the form between editing, sending and failed states.
     */
    public static final class Composer {
        public final Page page;
        public final TextView category;
        public final EditText subject;
        public final EditText message;
        public final TextView submit;
        private final TextView error;
        /**
         * Holds the most recently opened category picker so dismissing the form can close it too.
         */
        private Page categoryPage;
        /**
         * Starts at 0, matching categories[0], the label the button shows first.
         */
        private int selectedCategory;

        public Composer(Activity activity, AppSheetSurfaceUi.Colors colors, String title,
                String closeLabel, String submitLabel, String categoryHeading, String[] categories,
                String subjectHint, String messageHint) {
            this.page = page(activity, colors, R.drawable.ic_app_help, title, closeLabel);
            page.content.addView(AppSheetSurfaceUi.text(activity, categoryHeading, 13, colors.muted, true));
            // categories[0] is read directly, so the array must hold at least one entry.
            category = AppSheetSurfaceUi.button(activity, colors, categories[0], false);
            category.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
            category.setTag("report_support_category");
            category.setContentDescription(categories[0]);
            category.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_app_chevron, 0);
            category.setCompoundDrawableTintList(ColorStateList.valueOf(colors.muted));
            LinearLayout.LayoutParams categoryParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            categoryParams.topMargin = dp(activity, 6);
            categoryParams.bottomMargin = dp(activity, 12);
            page.content.addView(category, categoryParams);
            subject = field(activity, colors, subjectHint, false, 120);
            subject.setTag("report_support_subject");
            page.content.addView(subject, fieldParams(activity));
            message = field(activity, colors, messageHint, true, 4000);
            message.setTag("report_support_body");
            page.content.addView(message, fieldParams(activity));
            error = AppSheetSurfaceUi.text(activity, "", 14, colors.accent, false);
            error.setTag("report_support_form_error");
            error.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            error.setPadding(dp(activity, 12), dp(activity, 10), dp(activity, 12), dp(activity, 10));
            error.setBackground(AppSheetSurfaceUi.round(activity, colors.field, 12, colors.accent, 1));
            error.setVisibility(View.GONE);
            page.content.addView(error);
            // submit is the same view as page.primary; here it is shown and labelled, and busy
            // later toggles its enabled state and text.
            submit = page.primary;
            submit.setVisibility(View.VISIBLE);
            submit.setText(submitLabel);

            // Each tap builds a new picker Page with the current choice highlighted and replaces
            // the reference in categoryPage. The choice callback acts only while the form is still
            // showing and ignores indexes outside the categories array; a valid pick updates the
            // stored index, the button text and its description, then closes the picker.
            category.setOnClickListener(view -> {
                if (!page.isShowing()) return;
                categoryPage = page(activity, colors, R.drawable.ic_app_help, categoryHeading, closeLabel);
                categoryPage.choices(categories, selectedCategory, index -> {
                    if (page.isShowing() && index >= 0 && index < categories.length) {
                        selectedCategory = index;
                        category.setText(categories[index]);
                        category.setContentDescription(categories[index]);
                        categoryPage.dismiss();
                    }
                }, null, null);
            });
            // Dismissing the form also dismisses the latest picker so it cannot stay open on its
            // own; this replaces any dismiss listener set on the dialog before.
            page.dialog.setOnDismissListener(dialog -> { if (categoryPage != null) categoryPage.dismiss(); });
        }

        /**
         * Index into the constructor's categories array; stays 0 until another category is picked.
         */
        public int categoryIndex() { return selectedCategory; }

        /**
         * Toggles every input and the submit button together and dims submit to 58% opacity while
         * busy. The label always replaces submit's text, so pass the normal submit label when
         * clearing busy. Entering the busy state hides any earlier error, while leaving it keeps
         * the error as it was.
         */
        public void busy(boolean busy, String label) {
            category.setEnabled(!busy);
            subject.setEnabled(!busy);
            message.setEnabled(!busy);
            submit.setEnabled(!busy);
            submit.setAlpha(busy ? .58f : 1f);
            submit.setText(label);
            if (busy) error.setVisibility(View.GONE);
        }

        /** Shows the given message in the form's error box. */
        public void error(String message) {
            error.setText(message);
            // Stays visible until the next busy(true) call hides it.
            error.setVisibility(View.VISIBLE);
        }

        /** Re-enables the form with the given submit label and shows the error message. */
        public void retry(String submitLabel, String message) {
            // busy(false) leaves the error box alone, so the message set next stays visible
            // alongside the re-enabled form.
            busy(false, submitLabel);
            error(message);
        }
    }

    /**
     * Callback for Page.choices; receives the zero-based index of the tapped label.
     */
    public interface Choice { void onSelect(int index); }

    /** Display data for one row shown by {@link Page#records}. */
    public static final class Record {
        /**
         * Package-private and read only by Page.records; null or empty metadata and body omit
         * their lines, and a null action makes the row inert.
         */
        final String title;
        final String status;
        final String metadata;
        final String body;
        final String actionLabel;
        final Runnable action;

        public Record(String title, String status, String metadata,
                String body, String actionLabel, Runnable action) {
            this.title = title;
            this.status = status;
            this.metadata = metadata;
            this.body = body;
            this.actionLabel = actionLabel;
            this.action = action;
        }
    }

    /** Title and status side by side, stacked when they don't fit or contain line breaks. */
    private static final class RecordHeading extends LinearLayout {
        /**
         * Kept so measurement can compute the 8dp gap and 4dp offset.
         */
        private final Activity activity;
        private final TextView title;
        private final TextView status;

        RecordHeading(Activity activity, TextView title, TextView status) {
            super(activity);
            this.activity = activity;
            this.title = title;
            this.status = status;
            // Visibility is decided once from the status text present at construction.
            status.setVisibility(status.length() == 0 ? View.GONE : View.VISIBLE);
            setOrientation(LinearLayout.HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);
            // Starts horizontal: the title fills the remaining width with weight 1 and the status
            // keeps its natural width, 8dp to the right.
            addView(title, new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            statusParams.leftMargin = dp(activity, 8);
            addView(status, statusParams);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Measuring both texts with an UNSPECIFIED spec yields their natural single-line
            // widths before any wrapping.
            int unconstrained = View.MeasureSpec.makeMeasureSpec(
                    0, View.MeasureSpec.UNSPECIFIED);
            title.measure(unconstrained, unconstrained);
            status.measure(unconstrained, unconstrained);
            // The gap counts only when status has text, matching the margin used in the horizontal
            // arrangement.
            int statusVisibleGap = status.length() == 0 ? 0 : dp(activity, 8);
            int rowWidth = Math.max(0, View.MeasureSpec.getSize(widthMeasureSpec)
                    - getPaddingLeft() - getPaddingRight());
            // Stack when the unwrapped texts don't fit into a bounded width.
            boolean constrained = View.MeasureSpec.getMode(widthMeasureSpec)
                    != View.MeasureSpec.UNSPECIFIED;
            // With 300px available, a 200px title, an 80px status and a 16px gap total 296, so the
            // row stays horizontal; a 220px title totals 316 and stacks. An UNSPECIFIED width spec
            // keeps the horizontal arrangement unless a line break rules it out.
            boolean horizontal = !constrained || title.getMeasuredWidth()
                    + status.getMeasuredWidth() + statusVisibleGap <= rowWidth;
            // Stack whenever either text contains a line break.
            horizontal &= status.getText().toString().indexOf('\n') < 0;
            horizontal &= title.getText().toString().indexOf('\n') < 0;

            LinearLayout.LayoutParams titleParams = (LinearLayout.LayoutParams) title.getLayoutParams();
            LinearLayout.LayoutParams statusParams = (LinearLayout.LayoutParams) status.getLayoutParams();
            // When stacked, title and status both take the full width, the title loses its weight,
            // the left margin is dropped and a non-empty status sits 4dp below the title.
            int desiredWidth = horizontal ? 0 : LinearLayout.LayoutParams.MATCH_PARENT;
            int desiredWeight = horizontal ? 1 : 0;
            int desiredStatusWidth = horizontal
                    ? LinearLayout.LayoutParams.WRAP_CONTENT
                    : LinearLayout.LayoutParams.MATCH_PARENT;
            int desiredStatusMargin = horizontal ? statusVisibleGap : 0;
            int desiredStatusTop = horizontal || status.length() == 0 ? 0 : dp(activity, 4);
            // Params are rewritten only on a real change, because setLayoutParams requests another
            // layout and doing so on every pass would keep triggering layouts.
            boolean changed = getOrientation() != (horizontal
                    ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL)
                    || titleParams.width != desiredWidth
                    || statusParams.width != desiredStatusWidth
                    || statusParams.leftMargin != desiredStatusMargin
                    || statusParams.topMargin != desiredStatusTop;
            if (changed) {
                setOrientation(horizontal ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
                titleParams.width = desiredWidth;
                titleParams.weight = desiredWeight;
                statusParams.width = desiredStatusWidth;
                statusParams.leftMargin = desiredStatusMargin;
                statusParams.topMargin = desiredStatusTop;
                title.setLayoutParams(titleParams);
                status.setLayoutParams(statusParams);
            }
            // Measures with the parameters just chosen, so the arrangement takes effect in this
            // same pass.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
