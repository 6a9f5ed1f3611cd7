/*
 * Builds and launches share actions for stories and invites from an Activity. Story links come
 * from AppShareLinkPolicy, and invite links from AppInviteLinkParser followed by
 * AppShareLinkPolicy; an empty result shows a localized toast instead of sharing. Each launched
 * share gets a PendingShare receipt, stored per Activity in a weak map, and starting a new share
 * for the same Activity cancels the previous one. A receipt stops being current when its deadline
 * passes, when its Activity pauses, stops, finishes or is destroyed, when a newer share replaces
 * it, or when its guard reports stale. When it finishes, it unregisters its callbacks and drops
 * its map entry.
 */
package com.altedex.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.WeakHashMap;

/**
 * Thin Android adapter for story and invite sharing. Link verification is
 * delegated to the share link policy.
 */

final class AppStoryShareClient {
        /**
         * Upper bound on how long a receipt stays current. A guard can only shorten it, because
         * the constructor takes the minimum.
         */
        private static final long SHARE_TOKEN_LIFETIME_MS = 20_000L;
        /**
         * Expiry runnables are posted here, so the timeout fires on the main thread.
         */
        private static final Handler MAIN = new Handler(Looper.getMainLooper());
        /**
         * Holds one receipt per Activity. Because the keys are weak, an Activity that is collected
         * loses its entry without an explicit finish.
         */
        private static final WeakHashMap<Activity, PendingShare> PENDING = new WeakHashMap<>();

        /**
         * Caller-side check that PendingShare.current() consults. A RuntimeException from
         * isCurrent is treated the same as false.
         */
        interface ShareGuard {
                boolean isCurrent();

                /**
                 * The default never shortens the 20 second lifetime, because the constructor takes
                 * the minimum with it.
                 */
                default long preparationDeadlineMillis() { return Long.MAX_VALUE; }
        }

        private AppStoryShareClient() { /* Static policy-backed helper only. */ }

    /**
     * Receipt for one launched share. It is created by begin(), registers for lifecycle callbacks
     * and schedules its own expiry. finish() is the teardown path that undoes all three.
     */
    static final class PendingShare implements Application.ActivityLifecycleCallbacks {
                final WeakReference<Activity> activity;
                final long preparationDeadlineMillis;
                final Application application;
                /**
                 * Kept as one field so that finish() can remove the exact Runnable that was
                 * posted.
                 */
                final Runnable expiry = this::cancel;
                ShareGuard guard;
                volatile boolean cancelled;
                /**
                 * Makes finish() idempotent. This matters because cancel() can be reached from the
                 * expiry, the lifecycle callbacks and current() in any order.
                 */
                private boolean finished;

                PendingShare(Activity owner, ShareGuard currentGuard) {
                        activity = new WeakReference<>(owner);
                        application = owner.getApplication();
                        guard = currentGuard;
                        // With a null guard the deadline is 0, so the receipt is expired from the
                        // start and current() returns false. A guard deadline 5 s from now gives 5
                        // s instead of 20 s.
                        preparationDeadlineMillis = Math.min(
                                        SystemClock.elapsedRealtime() + SHARE_TOKEN_LIFETIME_MS,
                                        currentGuard == null ? 0L : currentGuard.preparationDeadlineMillis());
                        application.registerActivityLifecycleCallbacks(this);
                        // Clamped to 0, so a deadline that has already passed posts an immediate
                        // expiry rather than a negative delay.
                        MAIN.postDelayed(expiry, Math.max(
                                        0L,
                                        preparationDeadlineMillis - SystemClock.elapsedRealtime()));
                }

                /**
                 * Checks local state first and the guard last. The PENDING comparison makes a
                 * receipt stale as soon as begin() replaces it for the same Activity.
                 */
                boolean current() {
                        Activity owner = activity.get();
                        if (cancelled || finished || expired() || owner == null
                                        || owner.isFinishing() || owner.isDestroyed()
                                        || PENDING.get(owner) != this) {
                                return false;
                        }
                        try {
                                ShareGuard currentGuard = guard;
                                if (currentGuard != null && currentGuard.isCurrent()) return true;
                        } catch (RuntimeException ignored) {
                                // A failing guard counts as stale.
                        }
                        // Reached for a null guard, a false result or a thrown RuntimeException. A
                        // receipt found stale this way tears itself down.
                        cancel();
                        return false;
                }

                void cancel() {
                        cancelled = true;
                        finish();
                }

                boolean expired() {
                        return SystemClock.elapsedRealtime()
                                        >= preparationDeadlineMillis;
                }

                /**
                 * Removes the map entry only while it still points at this receipt, so finishing
                 * an old receipt cannot evict the newer one that begin() installed. Clearing guard
                 * drops the reference to the caller's object.
                 */
                void finish() {
                        if (finished) return;
                        finished = true;
                        MAIN.removeCallbacks(expiry);
                        Activity owner = activity.get();
                        if (owner != null && PENDING.get(owner) == this) PENDING.remove(owner);
                        guard = null;
                        application.unregisterActivityLifecycleCallbacks(this);
                }

                /**
                 * Callbacks arrive for every Activity in the application. The identity check
                 * limits cancellation to the owner.
                 */
                @Override public void onActivityPaused(Activity owner) {
                        if (activity.get() == owner) cancel();
                }

                @Override public void onActivityStopped(Activity owner) {
                        if (activity.get() == owner) cancel();
                }

                @Override public void onActivityDestroyed(Activity owner) {
                        if (activity.get() == owner) cancel();
                }

                @Override public void onActivityCreated(Activity owner, Bundle state)
                                { /* Presence alone does not cancel. */ }
                @Override public void onActivityResumed(Activity owner)
                                { /* Presence alone does not cancel. */ }
                @Override public void onActivitySaveInstanceState(
                        Activity owner, Bundle state) { /* Presence alone does not cancel. */ }
                @Override public void onActivityStarted(Activity owner)
                                { /* Presence alone does not cancel. */ }
        }

    /**
     * Forwards isCurrent to the wrapped guard and replaces only the deadline. With a null
     * delegate, isCurrent throws a NullPointerException, which current() treats as stale.
     */
    private static final class ShareDeadlineGuard implements ShareGuard {
        private final ShareGuard delegate;
        private final long deadlineMillis;

        ShareDeadlineGuard(ShareGuard delegate, long deadlineMillis) {
            this.delegate = delegate;
            this.deadlineMillis = deadlineMillis;
        }

        @Override
        public boolean isCurrent() {
            return delegate.isCurrent();
        }

        @Override
        public long preparationDeadlineMillis() {
            return deadlineMillis;
        }
    }

    static ShareGuard withPreparationDeadline(
            ShareGuard delegate, long deadlineMillis) {
        return new ShareDeadlineGuard(delegate, deadlineMillis);
    }

    static String buildPublicUrl(String apiBaseUrl, String storyId, String localeTag) {
                String apiHost = apiBaseUrl == null
                                ? ""
                                : apiBaseUrl.trim().toLowerCase(Locale.ROOT);
                String seriesId = storyId == null ? "" : storyId.trim();
                if (!apiHost.matches("[a-z0-9](?:[a-z0-9.-]{0,251}[a-z0-9])?")
                                || apiHost.contains("..")
                                || !seriesId.matches("[A-Za-z0-9_-]{2,64}")) return "";
                return "https://" + apiHost + "/series/" + seriesId;
    }

    static Intent makeShareIntent(
        Context context,
        String href,
        Uri contentUriImageToShare
    ) {
        if (contentUriImageToShare != null
                && !"content".equals(contentUriImageToShare.getScheme())) {
            throw new IllegalArgumentException("Image attachment is not supported");
        }
        // The intent carries only the canonical URL returned by the policy, never href as given.
        // An empty canonical form throws rather than sharing.
        String verifiedLink = AppShareLinkPolicy.canonicalShareUrl(href);
        if (verifiedLink.isEmpty()) throw new IllegalArgumentException(
                "Verified public share URL required");
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, verifiedLink);
        return intent;
    }

    @SuppressWarnings("unused")
    static void shareStory(
        Activity activity,
        String apiBaseUrl,
        String localeTag,
        String storyId,
        String storySlug,
        boolean needsResolve,
        String title,
        String byline,
        String chooserTitle,
        ShareGuard guard
    ) {
        feedback(activity, R.string.share_story_link_unavailable);
    }

    static void shareAttributedStory(
            Activity activity,
            String apiBaseUrl,
            String localeTag,
            String storyId,
            String storySlug,
            String authorHandle,
            boolean awaitingVerification,
            String title,
            String byline,
            String chooserTitle,
            ShareGuard guard
    ) {
            // An empty result from the policy means there is no verifiable story URL, so the user
            // gets a toast and nothing is launched.
            String href = AppShareLinkPolicy.verifiedStory(
                    apiBaseUrl, storySlug, localeTag, storyId);
            if (href.isEmpty()) {
                    feedback(activity, R.string.share_story_link_unavailable);
                    return;
            }
            shareLink(activity, href, chooserTitle, guard);
    }

    static void shareInvite(
            Activity activity,
            String title,
            String inviteMessage,
            String localeTag,
            String inviteUrl,
            String chooserTitle,
            ShareGuard guard
    ) {
            // A null parse result is handled the same way as an empty verified link below.
            AppInviteLinkParser.Result invite =
                    AppInviteLinkParser.parse(
                            inviteUrl,
                            false,
                            "",
                            "",
                            -1,
                            BuildConfig.RELEASE_INVITE_HOST,
                            443);
            String href = invite == null
                    ? ""
                    : AppShareLinkPolicy.verifiedInvite(inviteUrl, invite.code);
            if (href.isEmpty()) {
                    feedback(activity, R.string.invite_link_open_share_error);
                    return;
            }
            shareLink(activity, href, chooserTitle, guard);
    }

    private static void shareLink(
            Activity activity,
            String href,
            String chooserTitle,
            ShareGuard guard
    ) {
            // begin() runs before the launch, so the receipt passed to AppShareActions is already
            // the Activity's current one.
            PendingShare receipt = begin(activity, guard);
            AppShareActions.launchUrl(activity, href, chooserTitle, receipt);
    }

    private static void feedback(Context activity, int resource) {
            // The text comes from the localized context, while the toast itself is created with
            // the original context.
            Context localized = AppUiLocalePolicy.localizedContext(activity);
            Toast.makeText(activity, localized.getString(resource), Toast.LENGTH_SHORT).show();
    }

    /**
     * Cancelling the old receipt runs its finish(), which removes its map entry before the new
     * receipt is stored under the same Activity.
     */
    static PendingShare begin(Activity activity, ShareGuard guard) {
            PendingShare old = PENDING.get(activity);
            if (old != null) old.cancel();
            PendingShare current = new PendingShare(activity, guard);
            PENDING.put(activity, current);
            return current;
    }

}
