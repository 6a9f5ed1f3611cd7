/*
 * Builds a dialog-hosted form where the user picks one of four payout methods and enters an
 * account holder and identifier, plus bank name, country and routing code for the bank-transfer
 * method. `create` builds a `Form` without showing it. Callers then call `fill`, `show`, read the
 * values through the accessors or `details()`, report field errors, status and busy state, and may
 * register method-selection and dismiss callbacks. The index `selectedMethod` picks the identifier
 * label, the hint, the keyboard type and whether the bank fields show. Focus listeners, the
 * panel's inset listener and the scroll's layout listener share `focusedControl`, `imeShown` and
 * `imeHiddenAfterShow`, and use them to grow or collapse a blank clearance view so the focused
 * control can scroll above the keyboard.
 */
package com.altedex.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;
import java.util.Objects;
import java.util.function.Consumer;

/** Bottom-sheet form for editing payout details. */
public final class AppPayoutDetailsSheetUi {
    /**
     * These values are what `paymentMethod()` returns and what `indexOfMethod` matches against.
     */
    public static final String BANK_TRANSFER = "bank_transfer";
    public static final String PAYPAL = "paypal";
    public static final String WISE = "wise";
    public static final String OTHER = "other";

    /**
     * The array order fixes the indices 0–3 used everywhere else. Index 0 (bank transfer) shows
     * the bank fields and index 1 (PayPal) gets the email keyboard. `labels.methods` and
     * `labels.identifiers` are read with the same index, so they must follow this order.
     */
    private static final String[] METHOD_VALUES = {BANK_TRANSFER, PAYPAL, WISE, OTHER};

    /** Caller-supplied copy for the payout sheet. */
    public static final class Labels {
        public final CharSequence title;
        public final CharSequence disclosure;
        public final CharSequence methodHeading;
        public final CharSequence[] methods;
        public final CharSequence accountHolder;
        public final CharSequence[] identifiers;
        public final CharSequence bankName;
        public final CharSequence bankCountry;
        public final CharSequence routingCode;
        public final CharSequence cancel;
        public final CharSequence save;

        /**
         * Every label is null-checked. `methods` and `identifiers` must each hold exactly four
         * non-null entries, ordered like METHOD_VALUES. Both arrays are stored as clones, so later
         * writes to the caller's arrays do not reach the sheet.
         */
        public Labels(CharSequence title, CharSequence disclosure, CharSequence methodHeading, CharSequence[] methods,
                CharSequence accountHolder, CharSequence[] identifiers, CharSequence bankName, CharSequence bankCountry, CharSequence routingCode,
                CharSequence cancel, CharSequence save) {
            this.title = Objects.requireNonNull(title, "title");
            this.disclosure = Objects.requireNonNull(disclosure, "disclosure");
            this.methodHeading = Objects.requireNonNull(methodHeading, "methodHeading");
            this.methods = requireFour(methods, "methods");
            this.accountHolder = Objects.requireNonNull(accountHolder, "accountHolder");
            this.identifiers = requireFour(identifiers, "identifiers");
            this.bankName = Objects.requireNonNull(bankName, "bankName");
            this.bankCountry = Objects.requireNonNull(bankCountry, "bankCountry");
            this.routingCode = Objects.requireNonNull(routingCode, "routingCode");
            this.cancel = Objects.requireNonNull(cancel, "cancel");
            this.save = Objects.requireNonNull(save, "save");
        }
    }

    /**
     * A null or unrecognised method falls back to index 0 through `indexOfMethod`. The returned
     * form is built but not yet shown.
     */
    public static Form create(Activity activity, AppSheetSurfaceUi.Colors colors, Labels labels, String method) {
        return new Form(activity, colors, labels, method);
    }

    /**
     * A null array throws NullPointerException with the array name, and a null entry throws one
     * naming its slot, such as "methods[2]". Any length other than four throws
     * IllegalArgumentException before cloning.
     */
    private static CharSequence[] requireFour(CharSequence[] value, String name) {
        CharSequence[] copy = Objects.requireNonNull(value, name);
        if (copy.length != 4) throw new IllegalArgumentException(name + " must have four values");
        copy = copy.clone();
        for (int i = 0; i < copy.length; i++) Objects.requireNonNull(copy[i], name + "[" + i + "]");
        return copy;
    }

    private static int indexOfMethod(String method) {
        // Calling `equals` on the constant makes a null argument simply fail to match. An unknown
        // value such as "crypto" also ends up here and selects index 0.
        for (int i = 0; i < METHOD_VALUES.length; i++) if (METHOD_VALUES[i].equals(method)) return i;
        return 0;
    }

    /**
     * Leading and trailing whitespace is dropped, so "  GB " becomes "GB".
     */
    private static String trimmed(EditText field) {
        return field.getText().toString().trim();
    }

    /**
     * The delegate reads `host.isSelected()` each time accessibility info is built, so the
     * reported selected state follows the view's flag rather than the value passed in here.
     */
    private static void exposeSelectedState(View view, boolean selected) {
        view.setSelected(selected);
        view.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setSelected(host.isSelected());
            }
        });
    }

    private static int emailInputType() {
        return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
    }

    /**
     * The form owns the whole view tree. Its mutable state below is read and written from view
     * listeners and from runnables posted to the scroll view.
     */
    public static final class Form {
        private final Activity activity;
        private final AppSheetSurfaceUi.Colors colors;
        private final Labels labels;
        private final LinearLayout panel;
        private final BoundedScrollView scroll;
        private final View focusClearance;

        private final TextView methodValue;
        private final TextView identifierLabel;
        private final EditText holder;
        private final EditText identifier;
        private final LinearLayout bankFields;
        private final EditText bankName;
        private final EditText bankCountry;
        private final EditText routingCode;
        private final LinearLayout actions;
        private final TextView cancelButton;
        private final TextView saveButton;
        private final TextView editorStatus;
        private final TextView editorRetry;

        /**
         * Index into METHOD_VALUES and the two label arrays, always between 0 and 3 because it
         * only comes from `indexOfMethod` or a chooser loop index.
         */
        private int selectedMethod;
        /**
         * True only while `fill` sets text programmatically, so the text watchers do not mark the
         * form dirty.
         */
        private boolean filling;
        /**
         * Set by any user edit of the five inputs and overwritten by `fill`.
         */
        private boolean dirty;
        private Dialog dialog;
        /**
         * Non-null while a chooser dialog exists; its own dismiss listener resets it to null.
         */
        private Dialog methodChooser;
        /**
         * Cache of the last stacking decision, so `applyActionLayout` rebuilds layout params only
         * when that decision changes.
         */
        private boolean actionLayoutInitialized;
        private boolean actionsStacked;
        private Consumer<String> methodSelection;
        private Runnable dismissAction;
        /**
         * The control that most recently gained focus. It is cleared only when that same control
         * loses focus.
         */
        private View focusedControl;
        /**
         * `imeShown` records that the keyboard was seen visible. `imeHiddenAfterShow` records that
         * it hid again, which suppresses clearance and auto-scroll until an input regains focus or
         * the keyboard returns.
         */
        private boolean imeShown;
        private boolean imeHiddenAfterShow;
        /**
         * Most recent raw inset readings from `onImeInsetsChanged`.
         */
        private boolean lastReportedImeVisible;
        private int lastReportedImeBottom;
        private int lastReportedBarBottom;
        private String lastLayoutTrace = "";

        private Form(Activity activity, AppSheetSurfaceUi.Colors colors, Labels labels, String method) {
            this.activity = Objects.requireNonNull(activity, "activity");
            this.colors = Objects.requireNonNull(colors, "colors");
            this.labels = Objects.requireNonNull(labels, "labels");
            // Must be set before the views are built, since the method text, identifier label and
            // keyboard type below read it.
            selectedMethod = indexOfMethod(method);

            panel = AppSheetSurfaceUi.panel(activity, colors);
            View grip = new View(activity);
            grip.setBackground(AppSheetSurfaceUi.round(activity, colors.border, 3, colors.border, 0));
            // A 36×4 dp bar, centred, with 18 dp below it.
            LinearLayout.LayoutParams gripParams = new LinearLayout.LayoutParams(dp(36), dp(4));
            gripParams.gravity = Gravity.CENTER_HORIZONTAL;
            gripParams.bottomMargin = dp(18);
            panel.addView(grip, gripParams);
            panel.addView(AppSheetSurfaceUi.text(activity, labels.title, 23, colors.text, true),
                    new LinearLayout.LayoutParams(-1, -2));
            // Title and grip stay fixed above this scroll view. Its height is capped by
            // BoundedScrollView, so a long form scrolls instead of growing the sheet.
            scroll = new BoundedScrollView(activity);
            scroll.setFillViewport(false);
            scroll.setVerticalScrollBarEnabled(false);
            scroll.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                // A height change usually means the window was resized for the keyboard. The
                // insets are re-read directly in case the panel's inset listener did not fire for
                // this change.
                if (bottom - top != oldBottom - oldTop) {
                    reconcileAttachedImeInsets();
                    scroll.post(() -> traceLayout("resize"));
                }
                // When the keyboard has not been dismissed, the clearance is restored and the
                // reveal is posted, so positions are measured after the resized layout has run.
                if (focusedControl != null && !imeHiddenAfterShow && bottom - top != oldBottom - oldTop) {
                    ensureFocusClearance();
                    scroll.post(this::revealFocusedControl);
                }
            });
            LinearLayout content = new LinearLayout(activity);
            content.setOrientation(LinearLayout.VERTICAL);
            content.setPadding(0, dp(15), 0, dp(4));
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, used the same way throughout.
            scroll.addView(content, new FrameLayout.LayoutParams(-1, -2));
            panel.addView(scroll, new LinearLayout.LayoutParams(-1, -2));

            TextView disclosure = AppSheetSurfaceUi.text(activity, labels.disclosure, 12, colors.muted, false);
            disclosure.setTag("payout_disclosure");
            LinearLayout.LayoutParams disclosureParams = new LinearLayout.LayoutParams(-1, -2);
            disclosureParams.bottomMargin = dp(20);
            content.addView(disclosure, disclosureParams);
            // The status text and retry button start GONE and are shown only through `status()`.
            editorStatus = AppSheetSurfaceUi.text(activity, "", 12, colors.muted, false);
            editorStatus.setTag("payout_editor_status");
            editorStatus.setVisibility(View.GONE);
            content.addView(editorStatus, new LinearLayout.LayoutParams(-1, -2));
            editorRetry = AppSheetSurfaceUi.button(activity, colors, "", false);
            editorRetry.setTag("payout_editor_retry");
            editorRetry.setVisibility(View.GONE);
            content.addView(editorRetry, new LinearLayout.LayoutParams(-1, -2));

            addLabel(content, labels.methodHeading);
            // `updateMethod` rewrites this text in the same "label  ▾" form when the method
            // changes.
            methodValue = AppSheetSurfaceUi.text(activity, labels.methods[selectedMethod] + "  ▾", 14, colors.text, true);
            methodValue.setTag("payout_payment_method");
            methodValue.setGravity(Gravity.CENTER_VERTICAL);
            methodValue.setMinHeight(dp(52));
            methodValue.setPadding(dp(14), dp(10), dp(14), dp(10));
            methodValue.setBackground(AppSheetSurfaceUi.round(activity, colors.field, 12, colors.border, 1));
            methodValue.setClickable(true);
            methodValue.setFocusable(true);
            methodValue.setOnClickListener(v -> showMethodChooser());
            LinearLayout.LayoutParams methodParams = new LinearLayout.LayoutParams(-1, -2);
            methodParams.bottomMargin = dp(15);
            content.addView(methodValue, methodParams);

            addLabel(content, labels.accountHolder);
            holder = addInput(content, labels.accountHolder, "payout_account_holder", InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
            // References to the identifier label and field are kept because `updateMethod`
            // rewrites their text, hint and input type on every method change.
            identifierLabel = addLabel(content, labels.identifiers[selectedMethod]);
            identifier = addInput(content, labels.identifiers[selectedMethod], "payout_account_identifier",
                    selectedMethod == 1 ? emailInputType() : InputType.TYPE_CLASS_TEXT);

            // Groups the three bank inputs so that one visibility or alpha change covers them all.
            bankFields = new LinearLayout(activity);
            bankFields.setOrientation(LinearLayout.VERTICAL);
            bankFields.setTag("payout_bank_fields");
            content.addView(bankFields, new LinearLayout.LayoutParams(-1, -2));
            addLabel(bankFields, labels.bankName);
            bankName = addInput(bankFields, labels.bankName, "payout_bank_name", InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
            addLabel(bankFields, labels.bankCountry);
            bankCountry = addInput(bankFields, labels.bankCountry, "payout_bank_country", InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
            addLabel(bankFields, labels.routingCode);
            routingCode = addInput(bankFields, labels.routingCode, "payout_routing_code", InputType.TYPE_CLASS_TEXT);
            // Applies the initial method's bank-field visibility without clearing any text.
            updateMethod(false);

            actions = new LinearLayout(activity);
            actions.setTag("payout_actions");
            LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(-1, -2);
            actionParams.topMargin = dp(15);
            actionParams.bottomMargin = dp(8);
            content.addView(actions, actionParams);
            cancelButton = AppSheetSurfaceUi.button(activity, colors, labels.cancel, false);
            cancelButton.setTag("payout_cancel_button");
            actions.addView(cancelButton);
            saveButton = AppSheetSurfaceUi.button(activity, colors, labels.save, true);
            saveButton.setTag("payout_save_button");
            actions.addView(saveButton);
            // Runs once during construction. The panel's layout listener then re-checks after each
            // layout, but it returns early unless the stacking decision flips.
            applyActionLayout();
            panel.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                    applyActionLayout());
            // The buttons share the inputs' focus handler, so moving focus onto them can keep or
            // drop the clearance.
            cancelButton.setOnFocusChangeListener(this::onControlFocusChanged);
            saveButton.setOnFocusChangeListener(this::onControlFocusChanged);

            // A 1 px wide spacer, added last so it sits below the action buttons. Its height is 0
            // until `ensureFocusClearance` enlarges it to leave room to scroll a field above the
            // keyboard.
            focusClearance = new View(activity);
            focusClearance.setTag("payout_focus_clearance");
            content.addView(focusClearance, new LinearLayout.LayoutParams(1, 0));
            // Track IME insets to manage the focus clearance.
            panel.setOnApplyWindowInsetsListener((v, insets) -> {
                // The insets are returned untouched, so they still propagate as usual.
                onImeInsetsChanged(insets);
                return insets;
            });

            // For each input, view-state saving is turned off so Android does not restore typed
            // values on recreation. On API 26+ autofill is excluded for the field, and a watcher
            // marks the form dirty.
            for (EditText field : new EditText[]{holder, identifier, bankName, bankCountry, routingCode}) {
                field.setSaveEnabled(false);
                if (Build.VERSION.SDK_INT >= 26) field.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
                field.addTextChangedListener(new TextWatcher() {
                    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                    @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                        if (!filling) dirty = true;
                    }
                    @Override public void afterTextChanged(Editable s) { }
                });
            }
        }

        public TextView saveButton() { return saveButton; }
        /**
         * Bank values are returned only for index 0. With another method they read as empty even
         * if old text is still in the fields.
         */
        public String paymentMethod() { return METHOD_VALUES[selectedMethod]; }
        public String accountHolder() { return trimmed(holder); }
        public String accountIdentifier() { return trimmed(identifier); }
        public String bankNameOrEmpty() { return selectedMethod == 0 ? trimmed(bankName) : ""; }
        /**
         * Uppercased with Locale.ROOT so the result does not depend on the device locale: " gb "
         * becomes "GB".
         */
        public String bankCountryOrEmpty() { return selectedMethod == 0 ? trimmed(bankCountry).toUpperCase(Locale.ROOT) : ""; }
        public String routingCodeOrEmpty() { return selectedMethod == 0 ? trimmed(routingCode) : ""; }
        public Dialog dialog() { return dialog; }
        void onMethodSelected(Consumer<String> listener) { methodSelection = listener; }
        void onDismiss(Runnable listener) { dismissAction = listener; }
        boolean isDirty() { return dirty; }

        /**
         * A snapshot of the trimmed values at call time, with the bank parts already emptied for
         * non-bank methods.
         */
        AppWalletEditSession.Details details() {
            return new AppWalletEditSession.Details(accountHolder(), accountIdentifier(), bankNameOrEmpty(),
                    bankCountryOrEmpty(), routingCodeOrEmpty());
        }

        /**
         * Sets the method first (unknown values select index 0) and calls `updateMethod(false)`,
         * so the texts written next are kept. The `finally` resets `filling` even if a `setText`
         * throws, which keeps later user edits able to mark the form dirty.
         */
        void fill(String method, AppWalletEditSession.Details details, boolean dirtyAfterFill) {
            filling = true;
            try {
                selectedMethod = indexOfMethod(method);
                updateMethod(false);
                holder.setText(details.holder);
                identifier.setText(details.identifier);
                bankName.setText(details.bank);
                bankCountry.setText(details.country);
                routingCode.setText(details.routing);
                clearErrors();
                // Assigned after every `setText`, so the caller's value wins whatever the watchers
                // saw.
                dirty = dirtyAfterFill;
            } finally {
                filling = false;
            }
        }

        /**
         * Keeps the current method but blanks all five inputs and marks the form clean. The
         * dismiss listener in `show` calls this.
         */
        void clearSensitive() {
            fill(paymentMethod(), AppWalletEditSession.Details.empty(), false);
        }

        void clearErrors() {
            for (EditText field : new EditText[]{holder, identifier, bankName, bankCountry, routingCode}) field.setError(null);
        }

        /**
         * Keys are matched exactly and an unknown key is ignored. A null message removes that
         * field's error, as usual for `EditText.setError`.
         */
        void fieldError(String field, CharSequence message) {
            EditText target = null;
            if ("accountHolder".equals(field)) target = holder;
            else if ("accountIdentifier".equals(field)) target = identifier;
            else if ("bankName".equals(field)) target = bankName;
            else if ("bankCountry".equals(field)) target = bankCountry;
            else if ("routingCode".equals(field)) target = routingCode;
            if (target != null) target.setError(message);
        }

        /**
         * Focuses the first field with an error, in the order holder, identifier, bank name,
         * country, routing. Focusing an input clears `imeHiddenAfterShow` through the focus
         * listener, so the posted reveal is not skipped.
         */
        void revealError() {
            for (EditText field : new EditText[]{holder, identifier, bankName, bankCountry, routingCode}) {
                if (field.getError() != null) {
                    field.requestFocus();
                    scroll.post(this::revealFocusedControl);
                    return;
                }
            }
        }

        /**
         * A null or empty status hides the text. A null `retry` hides the button and removes its
         * click listener, whatever `retryLabel` is.
         */
        void status(CharSequence status, CharSequence retryLabel, Runnable retry) {
            editorStatus.setText(status);
            editorStatus.setVisibility(status == null || status.length() == 0 ? View.GONE : View.VISIBLE);
            editorRetry.setText(retryLabel);
            editorRetry.setVisibility(retry == null ? View.GONE : View.VISIBLE);
            editorRetry.setOnClickListener(retry == null ? null : v -> retry.run());
        }

        /**
         * `setSaving(true)` disables and dims the inputs and Save. `setSaving(false)` re-enables
         * both.
         */
        public void setSaving(boolean saving) { setEditorBusy(false, saving, !saving); }

        /**
         * `loading` disables the inputs but leaves the method picker enabled; only `saving`
         * disables it and closes an open chooser. For example, loading=true with saving=false
         * leaves the picker usable but dimmed to 0.62, with Save disabled at 0.5.
         */
        void setEditorBusy(boolean loading, boolean saving, boolean saveEnabled) {
            if (saving && methodChooser != null) methodChooser.dismiss();
            methodValue.setEnabled(!saving);
            boolean controlsEnabled = !loading && !saving;
            holder.setEnabled(controlsEnabled);
            identifier.setEnabled(controlsEnabled);
            bankName.setEnabled(controlsEnabled);
            bankCountry.setEnabled(controlsEnabled);
            routingCode.setEnabled(controlsEnabled);
            float fieldAlpha = controlsEnabled ? 1f : 0.62f;
            methodValue.setAlpha(fieldAlpha);
            holder.setAlpha(fieldAlpha);
            identifier.setAlpha(fieldAlpha);
            bankFields.setAlpha(fieldAlpha);
            // Save is enabled only while the fields are editable and saving is allowed.
            saveButton.setEnabled(controlsEnabled && saveEnabled);
            saveButton.setAlpha(controlsEnabled && saveEnabled ? 1f : 0.5f);
        }

        public Dialog show() {
            // The dialog and its dismiss listener are created only on the first call; later calls
            // return the same dialog.
            if (dialog == null) {
                dialog = AppSheetSurfaceUi.show(activity, panel);
                dialog.setOnDismissListener(d -> {
                    // Dismissal closes any chooser, blanks the fields and drops the save, retry
                    // and selection callbacks.
                    if (methodChooser != null) methodChooser.dismiss();
                    methodChooser = null;
                    clearSensitive();
                    saveButton.setOnClickListener(null);
                    editorRetry.setOnClickListener(null);
                    methodSelection = null;
                    // `dismissAction` is cleared before it runs, so each registered action fires
                    // at most once.
                    Runnable action = dismissAction;
                    dismissAction = null;
                    if (action != null) action.run();
                });
            }
            // Re-set on each call. It goes through `dismiss()`, so the cleanup above always runs.
            cancelButton.setOnClickListener(v -> dialog.dismiss());
            return dialog;
        }

        private void showMethodChooser() {
            // Ignored while a chooser is already showing; otherwise a fresh chooser is built each
            // time.
            if (methodChooser != null && methodChooser.isShowing()) return;
            LinearLayout sheet = AppSheetSurfaceUi.panel(activity, colors);
            BoundedScrollView chooserScroll = new BoundedScrollView(activity);
            chooserScroll.setTag("payout_method_chooser_scroll");
            chooserScroll.setFillViewport(false);
            chooserScroll.setVerticalScrollBarEnabled(false);
            LinearLayout options = new LinearLayout(activity);
            options.setOrientation(LinearLayout.VERTICAL);
            chooserScroll.addView(options, new FrameLayout.LayoutParams(-1, -2));
            sheet.addView(chooserScroll, new LinearLayout.LayoutParams(-1, -2));
            TextView heading = AppSheetSurfaceUi.text(activity, labels.methodHeading, 19, colors.text, true);
            LinearLayout.LayoutParams headingParams = new LinearLayout.LayoutParams(-1, -2);
            headingParams.bottomMargin = dp(14);
            options.addView(heading, headingParams);

            // A one-element array lets the loop record the selected option for the posted scroll
            // lambda.
            final TextView[] selected = new TextView[1];
            for (int i = 0; i < METHOD_VALUES.length; i++) {
                TextView option = AppSheetSurfaceUi.text(activity, labels.methods[i], 14,
                        i == selectedMethod ? colors.accent : colors.text, i == selectedMethod);
                option.setGravity(Gravity.CENTER_VERTICAL);
                option.setMinHeight(dp(52));
                option.setPadding(dp(14), dp(10), dp(14), dp(10));
                option.setBackground(AppSheetSurfaceUi.round(activity, colors.field, 10,
                        i == selectedMethod ? colors.accent : colors.border, 1));
                exposeSelectedState(option, i == selectedMethod);
                option.setTag("payout_method_choice_" + i);
                option.setClickable(true);
                option.setFocusable(true);
                LinearLayout.LayoutParams optionParams = new LinearLayout.LayoutParams(-1, -2);
                optionParams.bottomMargin = dp(8);
                options.addView(option, optionParams);
                if (i == selectedMethod) selected[0] = option;
                final int method = i;
                option.setOnClickListener(v -> {
                    // The chooser closes on any tap. A tap on the current method changes nothing
                    // else.
                    if (methodChooser != null) methodChooser.dismiss();
                    if (method != selectedMethod) {
                        // With a selection listener registered, only the listener gets the new
                        // value and `selectedMethod` stays as it was here. Without one, the form
                        // switches itself and clears the now-mismatched values.
                        if (methodSelection != null) {
                            methodSelection.accept(METHOD_VALUES[method]);
                        } else {
                            selectedMethod = method;
                            updateMethod(true);
                        }
                    }
                });
            }
            methodChooser = AppSheetSurfaceUi.show(activity, sheet);
            // Resets the reference so the showing guard and `setEditorBusy` do not act on a closed
            // dialog.
            methodChooser.setOnDismissListener(d -> methodChooser = null);
            // Posted so the options have been laid out and `getTop()` is meaningful; it then
            // scrolls the current method into view.
            chooserScroll.post(() -> {
                if (selected[0] != null) chooserScroll.smoothScrollTo(0, selected[0].getTop());
            });
        }

        private void applyActionLayout() {
            Configuration config = activity.getResources().getConfiguration();
            // Stacks when the screen is narrower than 360 dp or the font scale is 1.3 or more. At
            // 411 dp and scale 1.0 the buttons sit side by side with weight 1 each and an 8 dp
            // gap. At scale 1.3 each is full width, with 8 dp below Cancel.
            boolean stacked = config.screenWidthDp < 360 || config.fontScale >= 1.3f;
            if (actionLayoutInitialized && actionsStacked == stacked) return;
            actionLayoutInitialized = true;
            actionsStacked = stacked;
            actions.setOrientation(stacked ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams cancelParams = stacked
                    ? new LinearLayout.LayoutParams(-1, -2)
                    : new LinearLayout.LayoutParams(0, -2, 1f);
            if (stacked) cancelParams.bottomMargin = dp(8);
            else cancelParams.rightMargin = dp(8);
            cancelButton.setLayoutParams(cancelParams);
            saveButton.setLayoutParams(stacked ? new LinearLayout.LayoutParams(-1, -2)
                    : new LinearLayout.LayoutParams(0, -2, 1f));
        }

        /**
         * With `clearValues` true, the identifier is always blanked. The bank fields are blanked
         * only when the new method is not bank transfer, so switching to Wise clears all four
         * while switching to bank transfer keeps the bank text. These `setText` calls run the
         * watchers, so a user switch marks the form dirty.
         */
        private void updateMethod(boolean clearValues) {
            methodValue.setText(labels.methods[selectedMethod] + "  ▾");
            identifierLabel.setText(labels.identifiers[selectedMethod]);
            identifier.setHint(labels.identifiers[selectedMethod]);
            identifier.setInputType(selectedMethod == 1 ? emailInputType() : InputType.TYPE_CLASS_TEXT);
            bankFields.setVisibility(selectedMethod == 0 ? View.VISIBLE : View.GONE);
            if (clearValues) {
                identifier.setText("");
                if (selectedMethod != 0) {
                    bankName.setText("");
                    bankCountry.setText("");
                    routingCode.setText("");
                }
            }
        }

        private TextView addLabel(LinearLayout content, CharSequence text) {
            TextView label = AppSheetSurfaceUi.text(activity, text, 12, colors.muted, true);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            params.bottomMargin = dp(6);
            content.addView(label, params);
            return label;
        }

        /**
         * Every input gets the shared focus handler here, so all five feed
         * `onControlFocusChanged`.
         */
        private EditText addInput(LinearLayout content, CharSequence hint, String tag, int inputType) {
            EditText field = new EditText(activity);
            field.setTag(tag);
            field.setSingleLine(true);
            field.setInputType(inputType);
            field.setTextSize(14);
            field.setTextColor(colors.text);
            field.setHintTextColor(colors.muted);
            field.setHint(hint);
            field.setMinHeight(dp(52));
            field.setPadding(dp(14), dp(10), dp(14), dp(10));
            field.setBackground(AppSheetSurfaceUi.round(activity, colors.field, 12, colors.border, 1));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            params.bottomMargin = dp(14);
            content.addView(field, params);
            field.setOnFocusChangeListener(this::onControlFocusChanged);
            return field;
        }

        private void onControlFocusChanged(View view, boolean focused) {
            // An input always resets the hidden flag and grows the clearance. Another control,
            // such as a button, keeps it only while the keyboard is up or the clearance is already
            // open, and not after the keyboard was hidden.
            if (focused) {
                focusedControl = view;
                if (view instanceof EditText) {
                    imeHiddenAfterShow = false;
                    ensureFocusClearance();
                } else if (!imeHiddenAfterShow && (imeShown || focusClearance.getLayoutParams().height > 0)) {
                    ensureFocusClearance();
                } else {
                    clearFocusClearance();
                }
                scroll.post(this::revealFocusedControl);
                return;
            }
            // A focus loss is ignored unless it comes from the tracked control, so a late loss
            // event cannot wipe a newer control's tracking.
            if (focusedControl != view) return;
            focusedControl = null;
            scroll.post(() -> {
                // Focus may move to another control right after; decide once queued events have run.
                if (focusedControl == null) clearFocusClearance();
            });
        }

        private void reconcileAttachedImeInsets() {
            // Null while the panel is not attached to a window; nothing is updated then.
            WindowInsets insets = panel.getRootWindowInsets();
            if (insets != null) onImeInsetsChanged(insets);
        }

        private void onImeInsetsChanged(WindowInsets insets) {
            boolean nativeVisible = false;
            int nativeBottom = 0;
            int navigationBottom = 0;
            boolean visible;
            // On API 30+ the keyboard counts as visible only when its inset exceeds the system-bar
            // inset by 48 dp. A 300 dp keyboard over a 48 dp bar qualifies (300 > 96); a small
            // accessory strip does not.
            if (Build.VERSION.SDK_INT >= 30) {
                nativeBottom = insets.getInsets(WindowInsets.Type.ime()).bottom;
                navigationBottom = insets.getInsets(WindowInsets.Type.systemBars()).bottom;
                nativeVisible = insets.isVisible(WindowInsets.Type.ime());
                // The keyboard counts as shown only if its inset clearly exceeds the system bars.
                visible = nativeVisible && nativeBottom > navigationBottom + dp(48);
            } else {
                nativeBottom = insets.getSystemWindowInsetBottom();
                // Before API 30 only the combined bottom inset is available; treat a large one as
                // the keyboard.
                visible = nativeBottom > dp(120);
                nativeVisible = visible;
            }
            lastReportedImeVisible = nativeVisible;
            lastReportedImeBottom = nativeBottom;
            lastReportedBarBottom = navigationBottom;

            // Hiding is handled only after a shown keyboard, or when the platform reports one that
            // was too small to count. Insets without any keyboard leave all state untouched.
            if (visible) {
                onImeVisibilityChanged(true);
            } else if (imeShown || nativeVisible) {
                onImeVisibilityChanged(false);
                imeHiddenAfterShow = true;
                clearFocusClearance();
            }
            traceLayout("insets");
        }

        /**
         * A visible keyboard grows the clearance only if the tracked control still holds focus.
         */
        void onImeVisibilityChanged(boolean visible) {
            if (visible) {
                imeShown = true;
                imeHiddenAfterShow = false;
                if (focusedControl != null && focusedControl.hasFocus()) {
                    ensureFocusClearance();
                    scroll.post(this::revealFocusedControl);
                }
                return;
            }
            // A hide is acted on only after a show, so repeated hide reports are harmless.
            if (imeShown) {
                imeShown = false;
                // Focus remains on the edited field, but the clearance is removed until focus changes.
                imeHiddenAfterShow = true;
                clearFocusClearance();
            }
        }

        private void ensureFocusClearance() {
            // The height is the larger of 280 dp and half the screen height in pixels. On a 2400
            // px screen at 3× density that is max(840, 1200) = 1200 px.
            int targetHeight = Math.max(dp(280),
                    Math.round(activity.getResources().getDisplayMetrics().heightPixels * 0.5f));
            LinearLayout.LayoutParams clearanceParams =
                    (LinearLayout.LayoutParams) focusClearance.getLayoutParams();
            // Skipping an unchanged height avoids requesting a needless relayout.
            if (clearanceParams.height == targetHeight) return;
            clearanceParams.height = targetHeight;
            focusClearance.setLayoutParams(clearanceParams);
        }

        private void clearFocusClearance() {
            LinearLayout.LayoutParams clearanceParams =
                    (LinearLayout.LayoutParams) focusClearance.getLayoutParams();
            // Already collapsed, so nothing to do. Otherwise the clearance is collapsed and the
            // view scrolls to the top at once, and a posted step clamps the offset after layout.
            if (clearanceParams.height == 0) return;
            clearanceParams.height = 0;
            focusClearance.setLayoutParams(clearanceParams);
            scroll.scrollTo(0, 0);
            scroll.post(() -> {
                // Skip if the clearance was restored meanwhile; otherwise clamp the scroll to the content.
                if (focusClearance.getLayoutParams().height != 0) return;
                View content = scroll.getChildAt(0);
                int maximum = content == null ? 0
                        : Math.max(0, content.getHeight() - scroll.getHeight());
                scroll.scrollTo(0, Math.min(scroll.getScrollY(), maximum));
            });
        }

        /**
         * The control's rectangle is mapped into the scroll view's coordinates, and the view
         * scrolls so its top lands 12 dp below the scroll top, never below 0. A field at 640 px
         * with 12 dp = 36 px scrolls to 604.
         */
        private void revealFocusedControl() {
            // Skip after the keyboard was hidden, or when the tracked control lost focus.
            if (imeHiddenAfterShow || focusedControl == null || !focusedControl.hasFocus()) return;
            Rect visible = new Rect();
            focusedControl.getDrawingRect(visible);
            scroll.offsetDescendantRectToMyCoords(focusedControl, visible);
            scroll.scrollTo(0, Math.max(0, visible.top - dp(12)));
        }

        /**
         * Converts dp to pixels for this activity.
         */
        private int dp(float value) { return AppSheetSurfaceUi.dp(activity, value); }

        private void traceLayout(String reason) { }
    }

    // ScrollView whose height is capped at 63% of the screen height.
    private static final class BoundedScrollView extends ScrollView {
        BoundedScrollView(Activity activity) { super(activity); }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The cap is 63% of the screen height in pixels, for example 1512 px on a 2400 px
            // screen.
            int screenCap = Math.round(getResources().getDisplayMetrics().heightPixels * 0.63f);
            // An UNSPECIFIED parent gets the cap; otherwise the smaller of the cap and the
            // parent's size is used. The mode is always AT_MOST, so shorter content still wraps to
            // its own height.
            int childHeightSpec = View.MeasureSpec.makeMeasureSpec(
                    View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.UNSPECIFIED
                            ? screenCap
                            : Math.min(screenCap, View.MeasureSpec.getSize(heightMeasureSpec)),
                    View.MeasureSpec.AT_MOST);
            super.onMeasure(widthMeasureSpec, childHeightSpec);
        }
    }

    /**
     * No instances; all entry points are static or on `Form`.
     */
    private AppPayoutDetailsSheetUi() { }
}
