/*
 * Builds a single tappable card announcing an available update: a title, a line with the release's
 * version name, and an action label, all on an accent background. The caller receives the card and
 * decides where to add it. Tapping the card runs the supplied Runnable.
 */
package com.altedex.app;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.Objects;

/** Builds the profile update notice; the click action is supplied by the caller. */
final class AppProfileUpdateCardUi {
    private AppProfileUpdateCardUi() {}

    /** Builds a clickable, accessible update notice for the given release. */
    @NonNull
    static LinearLayout create(@NonNull Activity activity,
                               @NonNull AppSheetSurfaceUi.Colors colors,
                               @NonNull AppUpdateClient.Release release,
                               @NonNull Runnable onClick) {
        // Fails fast with the parameter name if a required argument is null, before any view is
        // created.
        Objects.requireNonNull(activity, "activity");
        Objects.requireNonNull(release, "release");
        Objects.requireNonNull(onClick, "onClick");
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setTag("profile_update_available");
        root.setPadding(AppSheetSurfaceUi.dp(activity, 16f), AppSheetSurfaceUi.dp(activity, 13f),
                AppSheetSurfaceUi.dp(activity, 16f), AppSheetSurfaceUi.dp(activity, 13f));
        // The fill and border use the same accent colour, so the border does not stand out from
        // the card.
        root.setBackground(AppSheetSurfaceUi.round(activity, colors.accent, 16,
                colors.accent, 1));
        root.setClickable(true);
        root.setFocusable(true);
        // The whole card is the click target; the action label below is plain text with no
        // listener of its own.
        root.setOnClickListener(view -> onClick.run());

        root.addView(AppSheetSurfaceUi.text(activity,
                activity.getString(R.string.profile_update_title), 16,
                colors.accentText, true));
        // The version name is formatted into the message string resource, and the same text is
        // reused in the content description.
        String descriptionText = activity.getString(R.string.profile_update_message,
                release.versionName);
        TextView version = AppSheetSurfaceUi.text(activity, descriptionText, 13,
                colors.accentText, false);
        version.setTag("profile_update_version");
        LinearLayout.LayoutParams versionParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        versionParams.topMargin = AppSheetSurfaceUi.dp(activity, 5f);
        root.addView(version, versionParams);
        TextView action = AppSheetSurfaceUi.text(activity,
                activity.getString(R.string.profile_update_action), 14,
                colors.accentText, true);
        LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        actionParams.topMargin = AppSheetSurfaceUi.dp(activity, 8f);
        root.addView(action, actionParams);

        // Joining the title and message into one description makes screen readers read the
        // focusable card as a single item.
        root.setContentDescription(activity.getString(R.string.profile_update_title) + ". "
                + descriptionText);
        return root;
    }
}
