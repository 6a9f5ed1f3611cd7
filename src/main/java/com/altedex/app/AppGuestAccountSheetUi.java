/*
 * Builds a bottom-sheet style dialog offering two choices, continue as a guest or sign in, and
 * runs the matching callback when one is tapped. The view tree is a panel holding a small rounded
 * bar, then a height-capped scroll view, then a column with the title, body and two buttons. Most
 * views and drawables come from AppSheetSurfaceUi helpers, which also turn the finished panel into
 * the returned Dialog. Click listeners are attached only after that Dialog exists, because each
 * listener dismisses it before calling back. Stable string tags on the scroll view, texts and
 * buttons let other code find each view.
 */
package com.altedex.app;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Objects;

/** Optional-account sheet offering to continue as a guest or to sign in. */
public final class AppGuestAccountSheetUi {
    /** Sheet copy. */
    public static final class Labels {
        public final CharSequence title;
        public final CharSequence body;
        public final CharSequence continueAsGuest;
        public final CharSequence signIn;

        /**
         * Every label must be non-null, and a null one throws NullPointerException naming the
         * field. Empty text is accepted.
         */
        public Labels(
            CharSequence title,
            CharSequence body,
            CharSequence continueAsGuest,
            CharSequence signIn
        ) {
            this.title = Objects.requireNonNull(title, "title");
            this.body = Objects.requireNonNull(body, "body");
            this.continueAsGuest =
                Objects.requireNonNull(continueAsGuest, "continueAsGuest");
            this.signIn = Objects.requireNonNull(signIn, "signIn");
        }
    }

    /**
     * Caps its own height at 72% of the display height, so long copy scrolls inside the sheet
     * instead of making the sheet taller.
     */
    private static final class BoundedSheetScroll extends ScrollView {
        BoundedSheetScroll(Activity activity) {
            super(activity);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // For a display 2000 px tall this gives round(1440.0) = 1440 px.
            int maxHeight =
                Math.round(getResources().getDisplayMetrics().heightPixels * 0.72f);
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            // UNSPECIFIED gives no parent limit, so the cap alone applies. Otherwise the smaller
            // of the cap and the offered size is used, so 1800 offered on that 2000 px display
            // becomes 1440. AT_MOST lets short content stay shorter than the bound.
            int heightSize = heightMode == MeasureSpec.UNSPECIFIED
                ? maxHeight
                : Math.min(maxHeight, MeasureSpec.getSize(heightMeasureSpec));
            super.onMeasure(
                widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.AT_MOST)
            );
        }
    }

    private AppGuestAccountSheetUi() {
    }

    /**
     * Only the two callbacks are null-checked here. A null labels object fails at the first label
     * read. The returned Dialog is the one the listeners dismiss.
     */
    public static Dialog show(
        Activity activity,
        AppSheetSurfaceUi.Colors colors,
        Labels labels,
        Runnable onContinueAsGuest,
        Runnable onSignIn
    ) {
        // Checked before any view is built, so a missing callback fails at once rather than later
        // on a tap.
        Objects.requireNonNull(onContinueAsGuest, "onContinueAsGuest");
        Objects.requireNonNull(onSignIn, "onSignIn");

        LinearLayout panel = AppSheetSurfaceUi.panel(activity, colors);

        View handle = new View(activity);
        handle.setBackground(
            AppSheetSurfaceUi.round(activity, colors.border, 3, colors.border, 0)
        );
        LinearLayout.LayoutParams handleParams =
            new LinearLayout.LayoutParams(
                AppSheetSurfaceUi.dp(activity, 36),
                AppSheetSurfaceUi.dp(activity, 4)
            );
        handleParams.gravity = Gravity.CENTER_HORIZONTAL;
        handleParams.bottomMargin = AppSheetSurfaceUi.dp(activity, 23);
        panel.addView(handle, handleParams);

        BoundedSheetScroll scroll = new BoundedSheetScroll(activity);
        scroll.setTag("guest_account_scroll");
        // Without stretching, the column keeps its wrapped height, and the scroll view stays only
        // as tall as its content up to the cap.
        scroll.setFillViewport(false);
        scroll.setVerticalScrollBarEnabled(false);

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(content, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        // WRAP_CONTENT height lets BoundedSheetScroll choose its own height within the 72% bound.
        panel.addView(
            scroll,
            new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        );

        TextView title =
            AppSheetSurfaceUi.text(activity, labels.title, 23, colors.text, true);
        title.setTag("guest_account_title");
        content.addView(
            title,
            new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        );

        TextView body =
            AppSheetSurfaceUi.text(activity, labels.body, 14, colors.muted, false);
        body.setTag("guest_account_body");
        LinearLayout.LayoutParams bodyParams =
            new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            );
        bodyParams.topMargin = AppSheetSurfaceUi.dp(activity, 12);
        bodyParams.bottomMargin = AppSheetSurfaceUi.dp(activity, 27);
        content.addView(body, bodyParams);

        TextView primary =
            AppSheetSurfaceUi.button(activity, colors, labels.continueAsGuest, true);
        primary.setTag("guest_account_continue");
        content.addView(
            primary,
            new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        );

        TextView secondary =
            AppSheetSurfaceUi.button(activity, colors, labels.signIn, false);
        secondary.setTag("guest_account_sign_in");
        LinearLayout.LayoutParams secondaryParams =
            new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            );
        secondaryParams.topMargin = AppSheetSurfaceUi.dp(activity, 9);
        content.addView(secondary, secondaryParams);

        // getWindow() can be null, which is why the window setup below is guarded.
        Dialog dialog = AppSheetSurfaceUi.show(activity, panel);
        if (dialog.getWindow() != null) {
            // Keep the keyboard hidden and resize the window if it appears.
            dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
            );
        }
        // Each listener dismisses the sheet first and then runs its callback, so the callback runs
        // after dismissal has been requested.
        primary.setOnClickListener(ignored -> {
            dialog.dismiss();
            onContinueAsGuest.run();
        });
        secondary.setOnClickListener(ignored -> {
            dialog.dismiss();
            onSignIn.run();
        });
        return dialog;
    }
}
