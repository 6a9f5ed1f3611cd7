/*
 * Builds and shows a dialog sheet where the user signs in, registers or sets a password with an
 * email address and password, using AppSheetSurfaceUi for the panel, text, buttons, backgrounds
 * and the dialog itself. show assembles a fixed view tree inside a height-capped scroll, then
 * wires listeners that share mutable state through single-element arrays: the current mode,
 * password visibility, the live dialog and a request counter. On submit, the email and password
 * are checked locally, the form is disabled through setBusy, and the values go to the caller's
 * SubmitCallback with a Completion. That Completion acts only once, switches to the UI thread, and
 * is ignored if the dialog closed or a newer request began. Every dismissal bumps the counter,
 * clears the password and runs the optional dismiss callback.
 */
package com.altedex.app;

import android.app.Activity;
import android.app.Dialog;
import android.os.Build;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Only static members; the private constructor stops instantiation, so show is the only entry
 * point.
 */
public final class AppEmailPasswordAccountSheetUi {
    /**
     * SET_PASSWORD hides the tab switcher and the email field, skips email validation and never
     * gets a guest button; the tabs can only switch between SIGN_IN and REGISTER.
     */
    public enum Mode { SIGN_IN, REGISTER, SET_PASSWORD }

    /**
     * A null, empty or whitespace-only message counts as success: the password is cleared and the
     * dialog dismissed. Any other message re-enables the form and is shown as an error. Only the
     * first call on a Completion has any effect.
     */
    public interface Completion { void complete(CharSequence errorMessageOrNull); }

    /**
     * Receives the trimmed email and the password exactly as typed, not the NFC form used for
     * validation. The form stays disabled until the completion is called or the dialog is
     * dismissed. A RuntimeException thrown from here is reported as labels.genericError.
     */
    public interface SubmitCallback {
        void onSubmit(Mode mode, String email, String password, Completion completion);
    }

    /**
     * Every text the sheet shows, including spoken descriptions and error messages. The
     * constructor rejects any null argument with a NullPointerException carrying the field's name,
     * so show can use each field without null checks.
     */
    public static final class Labels {
        public final CharSequence title;
        public final CharSequence body;
        public final CharSequence signIn;
        public final CharSequence register;
        public final CharSequence email;
        public final CharSequence emailHint;
        public final CharSequence password;
        public final CharSequence passwordHint;
        /**
         * showPassword and hidePassword alternate as both the text and the content description of
         * the visibility toggle.
         */
        public final CharSequence showPassword;
        public final CharSequence hidePassword;
        public final CharSequence signInAction;
        public final CharSequence registerAction;
        public final CharSequence setPasswordAction;
        /**
         * signingIn, registering and settingPassword replace the primary button's text while a
         * request for that mode is pending.
         */
        public final CharSequence signingIn;
        public final CharSequence registering;
        public final CharSequence settingPassword;
        public final CharSequence continueAsGuest;
        public final CharSequence close;
        /**
         * Local validation messages: invalidEmail is set on the email field, while
         * passwordRequired and passwordLength are set on the password field.
         */
        public final CharSequence invalidEmail;
        public final CharSequence passwordRequired;
        public final CharSequence passwordLength;
        public final CharSequence genericError;

        public Labels(
                CharSequence title,
                CharSequence body,
                CharSequence signIn,
                CharSequence register,
                CharSequence email,
                CharSequence emailHint,
                CharSequence password,
                CharSequence passwordHint,
                CharSequence showPassword,
                CharSequence hidePassword,
                CharSequence signInAction,
                CharSequence registerAction,
                CharSequence setPasswordAction,
                CharSequence signingIn,
                CharSequence registering,
                CharSequence settingPassword,
                CharSequence continueAsGuest,
                CharSequence close,
                CharSequence invalidEmail,
                CharSequence passwordRequired,
                CharSequence passwordLength,
                CharSequence genericError
        ) {
            this.title = required(title, "title");
            this.body = required(body, "body");
            this.signIn = required(signIn, "signIn");
            this.register = required(register, "register");
            this.email = required(email, "email");
            this.emailHint = required(emailHint, "emailHint");
            this.password = required(password, "password");
            this.passwordHint = required(passwordHint, "passwordHint");
            this.showPassword = required(showPassword, "showPassword");
            this.hidePassword = required(hidePassword, "hidePassword");
            this.signInAction = required(signInAction, "signInAction");
            this.registerAction = required(registerAction, "registerAction");
            this.setPasswordAction = required(setPasswordAction, "setPasswordAction");
            this.signingIn = required(signingIn, "signingIn");
            this.registering = required(registering, "registering");
            this.settingPassword = required(settingPassword, "settingPassword");
            this.continueAsGuest = required(continueAsGuest, "continueAsGuest");
            this.close = required(close, "close");
            this.invalidEmail = required(invalidEmail, "invalidEmail");
            this.passwordRequired = required(passwordRequired, "passwordRequired");
            this.passwordLength = required(passwordLength, "passwordLength");
            this.genericError = required(genericError, "genericError");
        }

        /**
         * Delegates to Objects.requireNonNull so the exception message is the field name, for
         * example "title".
         */
        private static CharSequence required(CharSequence value, String name) {
            return Objects.requireNonNull(value, name);
        }
    }

    private AppEmailPasswordAccountSheetUi() {}

    /**
     * Same as the full overload with no dismiss callback.
     */
    public static Dialog show(
            Activity activity,
            AppSheetSurfaceUi.Colors colors,
            Labels labels,
            Mode initialMode,
            String prefilledEmail,
            Runnable continueAsGuest,
            SubmitCallback onSubmit
    ) {
        return show(
                activity,
                colors,
                labels,
                initialMode,
                prefilledEmail,
                continueAsGuest,
                onSubmit,
                null
        );
    }

    /**
     * activity, colors, labels, initialMode and onSubmit must be non-null. prefilledEmail,
     * continueAsGuest and onDismissRequested may be null. Returns the dialog already shown by
     * AppSheetSurfaceUi.show, with all listeners attached.
     */
    public static Dialog show(
            Activity activity,
            AppSheetSurfaceUi.Colors colors,
            Labels labels,
            Mode initialMode,
            String prefilledEmail,
            Runnable continueAsGuest,
            SubmitCallback onSubmit,
            Runnable onDismissRequested
    ) {
        Objects.requireNonNull(activity, "activity");
        Objects.requireNonNull(colors, "colors");
        Objects.requireNonNull(labels, "labels");
        Objects.requireNonNull(initialMode, "initialMode");
        Objects.requireNonNull(onSubmit, "onSubmit");

        LinearLayout panel = AppSheetSurfaceUi.panel(activity, colors);
        // String tags give each important view a stable key that findViewWithTag can locate.
        panel.setTag("account_auth_sheet");

        // Decorative 36x4dp drag handle at the top of the sheet.
        View grabber = new View(activity);
        // Purely visual, so screen readers skip it.
        grabber.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        grabber.setBackground(AppSheetSurfaceUi.round(activity, colors.border, 3, colors.border, 0));
        LinearLayout.LayoutParams grabberParams = new LinearLayout.LayoutParams(
                dp(activity, 36),
                dp(activity, 4)
        );
        grabberParams.gravity = Gravity.CENTER_HORIZONTAL;
        grabberParams.bottomMargin = dp(activity, 12);
        panel.addView(grabber, grabberParams);

        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = AppSheetSurfaceUi.text(activity, labels.title, 22, colors.text, true);
        title.setTag("account_auth_title");
        // Zero width with weight 1 lets the title take all remaining width and keeps the fixed
        // 48dp close button at the end.
        header.addView(title, new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1
        ));

        // The close control is a bare glyph, so the content description supplies its spoken name.
        // The 48dp minimum keeps it a full-size touch target.
        TextView close = AppSheetSurfaceUi.text(activity, "×", 26, colors.text, false);
        close.setTag("account_auth_close");
        close.setContentDescription(labels.close);
        close.setGravity(Gravity.CENTER);
        close.setMinWidth(dp(activity, 48));
        close.setMinHeight(dp(activity, 48));
        close.setClickable(true);
        close.setFocusable(true);
        header.addView(close, new LinearLayout.LayoutParams(dp(activity, 48), dp(activity, 48)));

        // AccountScroll limits its own height to a share of the screen, so a long form scrolls
        // instead of pushing the sheet off screen.
        AccountScroll scroll = new AccountScroll(activity);
        scroll.setTag("account_auth_scroll");
        // With fillViewport off, the content keeps its wrapped height and is not stretched to the
        // scroll's height.
        scroll.setFillViewport(false);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(content, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        scrollParams.topMargin = dp(activity, 8);
        panel.addView(scroll, scrollParams);

        // The header sits inside the scrolled content, so the title and close button scroll with
        // the form rather than staying fixed.
        content.addView(header, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        TextView body = AppSheetSurfaceUi.text(activity, labels.body, 14, colors.muted, false);
        body.setTag("account_auth_body");
        content.addView(body, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        LinearLayout modeSwitcher = new LinearLayout(activity);
        LinearLayout.LayoutParams modeSwitcherParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        modeSwitcherParams.topMargin = dp(activity, 16);
        content.addView(modeSwitcher, modeSwitcherParams);
        TextView signInTab = AppSheetSurfaceUi.button(activity, colors, labels.signIn, false);
        signInTab.setTag("account_auth_mode_sign_in");
        TextView registerTab = AppSheetSurfaceUi.button(activity, colors, labels.register, false);
        registerTab.setTag("account_auth_mode_register");
        modeSwitcher.addView(signInTab);
        modeSwitcher.addView(registerTab);
        // Applied once now and again on every layout change, so the tabs restack when width or
        // font scale changes. The method returns early when nothing differs, which keeps the
        // listener from triggering layouts over and over.
        applyModeSwitcherLayout(activity, modeSwitcher, signInTab, registerTab);
        modeSwitcher.addOnLayoutChangeListener((view, left, top, right, bottom,
                                                oldLeft, oldTop, oldRight, oldBottom) ->
                applyModeSwitcherLayout(activity, modeSwitcher, signInTab, registerTab));

        TextView emailLabel = AppSheetSurfaceUi.text(activity, labels.email, 12, colors.text, true);
        LinearLayout.LayoutParams emailLabelParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        emailLabelParams.topMargin = dp(activity, 17);
        content.addView(emailLabel, emailLabelParams);
        EditText email = field(activity, colors);
        email.setTag("account_auth_email");
        email.setSingleLine(true);
        email.setHint(labels.emailHint);
        // The email-address variation asks the keyboard for an email layout.
        email.setInputType(InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        email.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        // A null prefill becomes an empty field.
        email.setText(prefilledEmail == null ? "" : prefilledEmail);
        // Autofill hints exist only from API 26, so older devices skip them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            email.setAutofillHints(View.AUTOFILL_HINT_EMAIL_ADDRESS);
        }
        LinearLayout.LayoutParams emailFieldParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        emailFieldParams.topMargin = dp(activity, 6);
        content.addView(email, emailFieldParams);

        TextView passwordLabel = AppSheetSurfaceUi.text(
                activity,
                labels.password,
                12,
                colors.text,
                true
        );
        LinearLayout.LayoutParams passwordLabelParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        passwordLabelParams.topMargin = dp(activity, 15);
        content.addView(passwordLabel, passwordLabelParams);
        EditText password = field(activity, colors);
        password.setTag("account_auth_password");
        password.setSingleLine(true);
        password.setHint(labels.passwordHint);
        password.setInputType(InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // The password variation can switch the field to a monospace typeface, so the default
        // typeface is set again to match the other fields.
        password.setTransformationMethod(PasswordTransformationMethod.getInstance());
        password.setTypeface(android.graphics.Typeface.DEFAULT);
        password.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Saving is disabled so the typed password is not written into the view's saved instance
        // state.
        password.setSaveEnabled(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            password.setAutofillHints(View.AUTOFILL_HINT_PASSWORD);
        }
        LinearLayout.LayoutParams passwordFieldParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        passwordFieldParams.topMargin = dp(activity, 6);
        content.addView(password, passwordFieldParams);

        TextView showPassword = AppSheetSurfaceUi.text(
                activity,
                labels.showPassword,
                13,
                colors.accent,
                true
        );
        showPassword.setTag("account_auth_password_visibility");
        showPassword.setGravity(Gravity.CENTER);
        showPassword.setMinHeight(dp(activity, 48));
        showPassword.setPadding(dp(activity, 14), dp(activity, 8), dp(activity, 14), dp(activity, 8));
        showPassword.setBackground(AppSheetSurfaceUi.round(
                activity,
                colors.surface,
                10,
                colors.border,
                1
        ));
        showPassword.setClickable(true);
        showPassword.setFocusable(true);
        LinearLayout.LayoutParams showPasswordParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        showPasswordParams.gravity = Gravity.END;
        showPasswordParams.topMargin = dp(activity, 5);
        content.addView(showPassword, showPasswordParams);

        // Hidden until showError. The polite live region lets screen readers announce new error
        // text without interrupting.
        TextView error = AppSheetSurfaceUi.text(activity, "", 13, colors.accent, true);
        error.setTag("account_auth_error");
        error.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        error.setVisibility(View.GONE);
        LinearLayout.LayoutParams errorParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        errorParams.topMargin = dp(activity, 8);
        content.addView(error, errorParams);

        // Starts with the idle label for initialMode; renderMode and setBusy update it later.
        TextView submit = AppSheetSurfaceUi.button(
                activity,
                colors,
                primaryText(labels, initialMode, false),
                true
        );
        submit.setTag("account_auth_primary");
        LinearLayout.LayoutParams submitParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        submitParams.topMargin = dp(activity, 15);
        content.addView(submit, submitParams);

        final TextView guestButton;
        // This choice is made once: a SET_PASSWORD sheet can never change mode, and the other
        // modes can never become SET_PASSWORD, so the guest button's presence holds for the
        // dialog's life.
        if (continueAsGuest != null && initialMode != Mode.SET_PASSWORD) {
            guestButton = AppSheetSurfaceUi.button(activity, colors, labels.continueAsGuest, false);
            guestButton.setTag("account_auth_continue_guest");
            LinearLayout.LayoutParams guestParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            guestParams.topMargin = dp(activity, 8);
            content.addView(guestButton, guestParams);
        } else {
            guestButton = null;
        }

        Dialog dialog = AppSheetSurfaceUi.show(activity, panel);
        // Lambdas can only capture effectively final locals, so single-element arrays hold the
        // state they must change. renderMode is an array so the lambda can be assigned after the
        // listeners that call it are written.
        final Runnable[] renderMode = new Runnable[1];
        final Dialog[] dialogRef = new Dialog[] { dialog };
        final Mode[] mode = new Mode[] { initialMode };
        final boolean[] passwordVisible = new boolean[] { false };
        // Incremented by each submit and by each dismissal. A completion acts only if its own id
        // still equals this value, so answers to older attempts or after closing are dropped.
        final int[] requestSequence = new int[] { 0 };

        // Redraws everything that depends on the mode. For example, in SET_PASSWORD the switcher,
        // email label and email field are hidden and neither tab is styled as selected. Any
        // visible error is cleared on each switch.
        renderMode[0] = () -> {
            boolean signingInMode = mode[0] == Mode.SIGN_IN;
            boolean setPasswordMode = mode[0] == Mode.SET_PASSWORD;
            modeSwitcher.setVisibility(setPasswordMode ? View.GONE : View.VISIBLE);
            emailLabel.setVisibility(setPasswordMode ? View.GONE : View.VISIBLE);
            email.setVisibility(setPasswordMode ? View.GONE : View.VISIBLE);
            styleMode(activity, colors, signInTab, signingInMode);
            styleMode(activity, colors, registerTab, mode[0] == Mode.REGISTER);
            submit.setText(primaryText(labels, mode[0], false));
            hideError(error);
        };
        // Run once so the initial mode's visibility and tab styling are in place before any
        // interaction.
        renderMode[0].run();

        // Ignores taps on a disabled tab or on the tab already selected, so a repeat tap does not
        // clear the error text.
        signInTab.setOnClickListener(v -> {
            if (!v.isEnabled() || mode[0] == Mode.SIGN_IN) return;
            mode[0] = Mode.SIGN_IN;
            renderMode[0].run();
        });
        registerTab.setOnClickListener(v -> {
            if (!v.isEnabled() || mode[0] == Mode.REGISTER) return;
            mode[0] = Mode.REGISTER;
            renderMode[0].run();
        });
        // Flips masking on and off. The cursor position is captured first and restored afterwards,
        // clamped to 0..length. For example, a getSelectionStart of -1 with no cursor becomes 0.
        showPassword.setOnClickListener(v -> {
            passwordVisible[0] = !passwordVisible[0];
            int selection = password.getSelectionStart();
            password.setTransformationMethod(
                    passwordVisible[0]
                            ? null
                            : PasswordTransformationMethod.getInstance()
            );
            // Changing the transformation method can alter the typeface, so the default is set
            // again, as at creation.
            password.setTypeface(android.graphics.Typeface.DEFAULT);
            password.setSelection(Math.max(0, Math.min(selection, password.getText().length())));
            showPassword.setText(passwordVisible[0] ? labels.hidePassword : labels.showPassword);
            showPassword.setContentDescription(
                    passwordVisible[0] ? labels.hidePassword : labels.showPassword
            );
        });
        showPassword.setContentDescription(labels.showPassword);
        // The keyboard's Next action moves focus from email to password. Other actions fall
        // through to the default handling.
        email.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_NEXT) return false;
            password.requestFocus();
            return true;
        });
        // Done runs the same path as tapping submit. performClick returns true when a click
        // listener handled it, which marks the action as consumed.
        password.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_DONE) return false;
            return submit.performClick();
        });
        // The password is cleared before dismissing; the dismiss listener clears it again on every
        // path.
        close.setOnClickListener(v -> {
            password.setText("");
            dialog.dismiss();
        });

        if (guestButton != null) {
            // The sheet is dismissed before the guest callback runs, so the dismiss listener has
            // already invalidated any pending request.
            guestButton.setOnClickListener(v -> {
                password.setText("");
                dialog.dismiss();
                continueAsGuest.run();
            });
        }

        // Validates in order (email, then empty password, then password rules) and stops at the
        // first failure. Each failure puts an error on its field and focuses it.
        submit.setOnClickListener(v -> {
            hideError(error);
            // The email is trimmed before validation and submission. The password is used
            // untrimmed, so leading and trailing spaces count.
            String address = email.getText().toString().trim();
            String passwordText = password.getText().toString();
            // SET_PASSWORD hides the email field, so whatever it holds is not validated there.
            if (mode[0] != Mode.SET_PASSWORD && !acceptableEmail(address)) {
                email.setError(labels.invalidEmail);
                email.requestFocus();
                return;
            }
            if (passwordText.isEmpty()) {
                password.setError(labels.passwordRequired);
                password.requestFocus();
                return;
            }
            // NFC normalization is used only for the limits below. For example, "e" followed by a
            // combining acute (two code points) counts as the single code point "é".
            String normalizedPassword = Normalizer.normalize(
                    passwordText,
                    Normalizer.Form.NFC
            );
            int codePoints = normalizedPassword.codePointCount(
                    0,
                    normalizedPassword.length()
            );
            byte[] utf8 = normalizedPassword.getBytes(StandardCharsets.UTF_8);
            // The NFC-normalized password must have 6-128 code points, no NUL character,
            // and at most 1024 UTF-8 bytes.
            boolean valid = codePoints >= 6
                    && codePoints <= 128
                    && normalizedPassword.indexOf('\0') < 0
                    && utf8.length <= 1024;
            // A five-character ASCII password, for instance, fails here with labels.passwordLength
            // rather than passwordRequired.
            if (!valid) {
                password.setError(labels.passwordLength);
                password.requestFocus();
                return;
            }
            // Captures this attempt's id and mode. Later tab taps or submits cannot change what
            // the completion restores.
            int requestId = ++requestSequence[0];
            Mode submittedMode = mode[0];
            setBusy(
                    labels,
                    submittedMode,
                    true,
                    email,
                    password,
                    signInTab,
                    registerTab,
                    showPassword,
                    submit,
                    guestButton
            );
            // compareAndSet lets exactly one caller win even if the completion is called from
            // several threads, including the catch below after the callback already completed.
            AtomicBoolean settled = new AtomicBoolean(false);
            Completion completion = externalError -> {
                if (!settled.compareAndSet(false, true)) return;
                // The completion may be called off the main thread, so all view work is posted
                // through runOnUiThread.
                activity.runOnUiThread(() -> {
                    // Drops the result if the dialog was dismissed (dialogRef cleared) or no
                    // longer showing, or if a newer submit or a dismissal changed the counter.
                    Dialog current = dialogRef[0];
                    if (current == null || !current.isShowing()
                            || requestId != requestSequence[0]) return;
                    // Whitespace-only messages count as success, matching the Completion rule.
                    if (externalError != null && externalError.toString().trim().length() > 0) {
                        setBusy(
                                labels,
                                submittedMode,
                                false,
                                email,
                                password,
                                signInTab,
                                registerTab,
                                showPassword,
                                submit,
                                guestButton
                        );
                        showError(error, externalError);
                    } else {
                        // On success, the password is cleared and the dialog dismissed. This runs
                        // the dismiss listener, which bumps the counter and calls
                        // onDismissRequested.
                        password.setText("");
                        current.dismiss();
                    }
                });
            };
            // Only RuntimeExceptions thrown synchronously by the callback are turned into
            // genericError. If the callback already completed, the settled flag makes this call a
            // no-op.
            try {
                onSubmit.onSubmit(submittedMode, address, passwordText, completion);
            } catch (RuntimeException ignored) {
                completion.complete(labels.genericError);
            }
        });

        // Runs for every dismissal: close, guest, success, and any dismiss outside this class.
        // Bumping the counter and clearing dialogRef make every pending completion return without
        // touching the views.
        dialog.setOnDismissListener(completedDialog -> {
            requestSequence[0] += 1;
            dialogRef[0] = null;
            password.setText("");
            if (onDismissRequested != null) {
                try {
                    onDismissRequested.run();
                } catch (RuntimeException ignored) {
                    // Let the sheet finish dismissal even if its dismiss callback fails.
                }
            }
        });
        return dialog;
    }

    /**
     * Accepts at most 320 characters matching Patterns.EMAIL_ADDRESS, and every character must be
     * printable ASCII in 0x21..0x7e. Spaces, control characters and non-ASCII letters such as "é"
     * (U+00E9) are rejected.
     */
    private static boolean acceptableEmail(String raw) {
        if (raw == null || raw.isEmpty() || raw.length() > 320) return false;
        if (!Patterns.EMAIL_ADDRESS.matcher(raw).matches()) return false;
        for (int i = 0; i < raw.length(); i += 1) {
            char value = raw.charAt(i);
            if (value < 0x21 || value > 0x7e) return false;
        }
        return true;
    }

    /**
     * Shared styling for both text inputs: theme text and hint colors, 15sp text, a 52dp minimum
     * height and a rounded field background.
     */
    private static EditText field(Activity activity, AppSheetSurfaceUi.Colors colors) {
        EditText input = new EditText(activity);
        input.setTextColor(colors.text);
        input.setHintTextColor(colors.muted);
        input.setTextSize(15);
        input.setMinHeight(dp(activity, 52));
        input.setPadding(dp(activity, 14), dp(activity, 11), dp(activity, 14), dp(activity, 11));
        input.setBackground(AppSheetSurfaceUi.round(
                activity,
                colors.field,
                12,
                colors.border,
                1
        ));
        return input;
    }

    /**
     * Disables and dims (alpha 0.58) every input and action except the close button, so the user
     * can still close the sheet while a request is pending. The guest button may be null. The
     * primary label switches between the busy and idle text for the given mode.
     */
    private static void setBusy(
            Labels labels,
            Mode mode,
            boolean busy,
            EditText email,
            EditText password,
            TextView signInTab,
            TextView registerTab,
            TextView showPassword,
            TextView submit,
            TextView guest
    ) {
        email.setEnabled(!busy);
        password.setEnabled(!busy);
        signInTab.setEnabled(!busy);
        registerTab.setEnabled(!busy);
        showPassword.setEnabled(!busy);
        submit.setEnabled(!busy);
        if (guest != null) guest.setEnabled(!busy);
        float alpha = busy ? 0.58f : 1f;
        email.setAlpha(alpha);
        password.setAlpha(alpha);
        signInTab.setAlpha(alpha);
        registerTab.setAlpha(alpha);
        showPassword.setAlpha(alpha);
        submit.setAlpha(alpha);
        if (guest != null) guest.setAlpha(alpha);
        submit.setText(primaryText(labels, mode, busy));
    }

    /**
     * Maps the mode and busy flag to the primary button text. REGISTER is the fallthrough case, so
     * any mode other than SET_PASSWORD or SIGN_IN gets the register labels.
     */
    private static CharSequence primaryText(Labels labels, Mode mode, boolean busy) {
        if (mode == Mode.SET_PASSWORD) {
            return busy ? labels.settingPassword : labels.setPasswordAction;
        }
        if (mode == Mode.SIGN_IN) {
            return busy ? labels.signingIn : labels.signInAction;
        }
        return busy ? labels.registering : labels.registerAction;
    }

    /**
     * Selected tabs get accent text and an accent-bordered field-colored background; others get
     * plain text on the surface color. The delegate reports the view's selected state to
     * accessibility services. It is replaced on every render, which keeps behavior unchanged.
     */
    private static void styleMode(
            Activity activity,
            AppSheetSurfaceUi.Colors colors,
            TextView button,
            boolean selected
    ) {
        button.setSelected(selected);
        button.setTextColor(selected ? colors.accent : colors.text);
        button.setBackground(AppSheetSurfaceUi.round(
                activity,
                selected ? colors.field : colors.surface,
                12,
                selected ? colors.accent : colors.border,
                1
        ));
        button.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setSelected(host.isSelected());
            }
        });
    }

    /**
     * Sets the text, reveals the view and also announces the message directly, in addition to the
     * live region.
     */
    private static void showError(TextView error, CharSequence message) {
        error.setText(message);
        error.setVisibility(View.VISIBLE);
        error.announceForAccessibility(message);
    }

    /**
     * Clears the text as well as hiding it, so a stale message never reappears when the view is
     * shown again.
     */
    private static void hideError(TextView error) {
        error.setText("");
        error.setVisibility(View.GONE);
    }

    /**
     * Compact screens stack the tabs vertically at full width with an 8dp top gap on the second
     * tab. Otherwise they sit side by side with equal weight and an 8dp left gap. The tabs get new
     * layout params only when the current ones differ from the target, so calls from the layout
     * listener do not request further layouts.
     */
    private static void applyModeSwitcherLayout(
            Activity activity,
            LinearLayout switcher,
            TextView signInTab,
            TextView registerTab
    ) {
        boolean compact = isCompact(activity);
        // The casts hold because both tabs were added to a LinearLayout, which gives its children
        // LinearLayout.LayoutParams.
        LinearLayout.LayoutParams firstParams = (LinearLayout.LayoutParams) signInTab.getLayoutParams();
        LinearLayout.LayoutParams secondParams = (LinearLayout.LayoutParams) registerTab.getLayoutParams();
        boolean desiredState =
                switcher.getOrientation() == (compact
                        ? LinearLayout.VERTICAL
                        : LinearLayout.HORIZONTAL) &&
                firstParams.width == (compact
                        ? ViewGroup.LayoutParams.MATCH_PARENT
                        : 0) &&
                firstParams.weight == (compact ? 0f : 1f) &&
                secondParams.width == (compact
                        ? ViewGroup.LayoutParams.MATCH_PARENT
                        : 0) &&
                secondParams.weight == (compact ? 0f : 1f) &&
                secondParams.topMargin == (compact ? dp(activity, 8) : 0) &&
                secondParams.leftMargin == (compact ? 0 : dp(activity, 8));
        if (desiredState) return;

        switcher.setOrientation(compact
                ? LinearLayout.VERTICAL
                : LinearLayout.HORIZONTAL);
        signInTab.setLayoutParams(compact
                ? new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                )
                : new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout.LayoutParams registerParams = compact
                ? new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                )
                : new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        if (compact) {
            registerParams.topMargin = dp(activity, 8);
        } else {
            registerParams.leftMargin = dp(activity, 8);
        }
        registerTab.setLayoutParams(registerParams);
    }

    /**
     * Compact when the screen is under 360dp wide or the font scale is at least 1.30. For example,
     * 1080px at density 3.0 is exactly 360dp, so it is not compact by width. A scaledDensity of
     * 3.9 at density 3.0 gives a font scale of 1.30, which is compact. The 0.01 floor avoids
     * dividing by zero.
     */
    private static boolean isCompact(Activity activity) {
        float density = activity.getResources().getDisplayMetrics().density;
        float scaledDensity = activity.getResources().getDisplayMetrics().scaledDensity;
        float widthDp = activity.getResources().getDisplayMetrics().widthPixels / Math.max(0.01f, density);
        float fontScale = scaledDensity / Math.max(0.01f, density);
        return widthDp < 360f || fontScale >= 1.30f;
    }

    private static int dp(Activity activity, float value) {
        return AppSheetSurfaceUi.dp(activity, value);
    }

    /**
     * Limits the form's height so the sheet never takes more than a fixed share of the screen.
     */
    private static final class AccountScroll extends ScrollView {
        AccountScroll(Activity activity) { super(activity); }

        @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The cap is 72% of the display height; for example, 2400px gives 1728px. An
            // UNSPECIFIED spec gets the cap itself, and any other spec gets the smaller of its
            // size and the cap. Passing AT_MOST lets short content wrap below the limit.
            int maximum = Math.round(getResources().getDisplayMetrics().heightPixels * 0.72f);
            int requested = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
                    ? maximum
                    : Math.min(maximum, MeasureSpec.getSize(heightMeasureSpec));
            super.onMeasure(widthMeasureSpec,
                    MeasureSpec.makeMeasureSpec(requested, MeasureSpec.AT_MOST));
        }
    }
}
