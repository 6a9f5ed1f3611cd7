/*
 * Builds the native Messages screens in code: an inbox list, a message detail and a notification
 * settings page. It also turns CTA taps and system notification taps into navigation targets. Each
 * render method takes the caller's current state (data, load state, busy flags, error text) plus a
 * Listener, and returns a new view tree with every action wired to a Listener call. No state is
 * kept between calls, so the caller re-renders after each change. CTA results return through a
 * CtaResultCallback, are mapped by routeForResolvedCta, and end in Listener.onNavigate. Colors are
 * dark-palette constants that surfaceColor and textColor swap for light equivalents when the theme
 * background is light.
 */
package com.altedex.app;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Pure native Messages UI for inbox, detail and local push settings.
 */
public final class OperationMessagesUi {
    /**
     * The render methods use this together with whether data is present. LOADING or ERROR with no
     * data replaces the content with a single status card. ERROR with data keeps the rows and adds
     * a stale or save error card.
     */
    public enum LoadState { LOADING, READY, ERROR }
    /**
     * Only DENIED changes the text color, to red. UNKNOWN and null both fall through to the
     * generic unavailable label in localPermissionLabel.
     */
    public enum LocalPermission { UNKNOWN, NOT_REQUESTED, GRANTED, DENIED }
    /**
     * addPermissionAction maps each value to the button under the system permission card.
     * REGISTERING and WAITING_FOR_APP_CONTEXT share the same disabled "setting up" label.
     * NOT_CONFIGURED shows a disabled label with no action.
     */
    public enum PushStatus {
        NOT_CONFIGURED,
        PERMISSION_REQUIRED,
        PERMISSION_DENIED,
        REGISTERING,
        WAITING_FOR_APP_CONTEXT,
        REGISTERED,
        ERROR
    }
    /**
     * UNKNOWN is what NotificationChannels stores for any null state. DISABLED is the only value
     * drawn in red.
     */
    public enum ChannelState { ENABLED, DISABLED, UNAVAILABLE, UNKNOWN }
    /**
     * INBOX is the fallback for every case routeForResolvedCta cannot map. Only COLLECTION and
     * EPISODE are given a non-empty internalId.
     */
    public enum Route { INBOX, HOME, LIBRARY, COLLECTION, EPISODE, INVITE, MEMBERSHIP }
    public enum OpenSource { INBOX, SYSTEM_NOTIFICATION }
    public enum ResolveSource { SYSTEM_NOTIFICATION_TAP }

    /**
     * These are dark-theme values. surfaceColor and textColor find their light replacements by
     * exact int equality, so a new constant that happens to share one of these RGB values would be
     * remapped along with it.
     */
    private static final int INK = Color.rgb(11, 13, 16);
    private static final int PANEL = Color.rgb(23, 26, 31);
    private static final int RAISED = Color.rgb(32, 36, 43);
    private static final int BORDER = Color.rgb(51, 56, 63);
    private static final int PAPER = Color.rgb(245, 241, 232);
    private static final int MUTED = Color.rgb(163, 166, 173);
    private static final int AMBER = Color.rgb(255, 182, 95);
    private static final int RED = Color.rgb(229, 111, 106);

    /**
     * onBackToProfile is the only method with a default, so an implementation must provide every
     * other callback. Navigation after a CTA or notification tap happens only when the
     * implementation later calls back on the CtaResultCallback it was given.
     */
    public interface Listener {
        default void onBackToProfile() {}
        void onBackToInbox();
        void onOpenPreferences();
        void onRetryInbox();
        void onLoadMore(String nextCursor);
        void onOpenMessage(String deliveryId);
        void onRead(String deliveryId);
        void onOpened(String deliveryId, OpenSource source);
        /**
         * Receives the trimmed, non-empty delivery id. The callback routes by the current market:
         * onResolved navigates to the mapped route, and onUnavailable navigates to the inbox.
         */
        void onClick(String deliveryId, CtaResultCallback callback);
        void onResolve(String deliveryId, ResolveSource source, CtaResultCallback callback);
        void onRetryPushRegistration();
        void onRetryPreferences();
        void onPreferenceChanged(String key, boolean enabled);
        void onRequestNotificationPermission();
        void onOpenSystemNotificationSettings();
        void onNavigate(NavigationTarget target);
    }

    /**
     * An immutable page of inbox results. A null list becomes empty, and a non-null list is
     * copied, so later changes to the caller's list do not show up here. Null elements are kept
     * here and skipped when rows are rendered. A negative unread count is clamped to 0. An empty
     * nextCursor means there is no further page, and no load-more button is shown.
     */
    public static final class InboxSnapshot {
        public final List<InboxItem> items;
        public final int unreadCount;
        public final String nextCursor;

        public InboxSnapshot(List<InboxItem> items, int unreadCount, String nextCursor) {
            List<InboxItem> filteredItems = items == null
                ? Collections.<InboxItem>emptyList()
                : new ArrayList<>(items);
            this.items = Collections.unmodifiableList(filteredItems);
            this.unreadCount = Math.max(0, unreadCount);
            this.nextCursor = safe(nextCursor);
        }
    }

    /**
     * Every string field is trimmed and never null, so the render code compares and displays them
     * without null checks. cta may be null.
     */
    public static class InboxItem {
        public final String deliveryId;
        public final String campaignId;
        public final String category;
        public final String locale;
        public final String title;
        public final String body;
        public final String createdAtUtc;
        public final String readAtUtc;
        public final String status;
        public final Cta cta;

        public InboxItem(String deliveryId, String campaignId, String category, String locale,
                         String title, String body, String createdAtUtc, String readAtUtc,
                         String status, Cta cta) {
            this.deliveryId = safe(deliveryId);
            this.campaignId = safe(campaignId);
            this.category = safe(category);
            this.locale = safe(locale);
            this.title = safe(title);
            this.body = safe(body);
            this.createdAtUtc = safe(createdAtUtc);
            this.readAtUtc = safe(readAtUtc);
            this.status = safe(status);
            this.cta = cta;
        }

        /**
         * An item counts as unread when its read time is blank. For example, a readAtUtc of "  "
         * trims to empty and the row is drawn as unread.
         */
        public boolean isUnread() {
            return readAtUtc.isEmpty();
        }
    }

    /**
     * readAtUtc is fixed to an empty string here, so isUnread() returns true for every detail.
     * renderDetail does not consult it.
     */
    public static final class MessageDetail extends InboxItem {
        public final String expiresAtUtc;

        public MessageDetail(String deliveryId, String campaignId, String category,
                             String locale, String title, String body, String createdAtUtc,
                             String expiresAtUtc, String status, Cta cta) {
            super(deliveryId, campaignId, category, locale, title, body, createdAtUtc,
                "", status, cta);
            this.expiresAtUtc = safe(expiresAtUtc);
        }
    }

    /**
     * isPresent is true only when type is non-blank after trimming. renderDetail shows the action
     * button only in that case.
     */
    public static final class Cta {
        public final String type;
        public final String target;
        public final String targetType;
        public final String targetId;

        public Cta(String type, String target, String targetType, String targetId) {
            this.type = safe(type);
            this.target = safe(target);
            this.targetType = safe(targetType);
            this.targetId = safe(targetId);
        }

        public boolean isPresent() {
            return !type.isEmpty();
        }
    }

    /**
     * Exactly one method is expected per request. onResolved carries the resolved CTA (possibly
     * null) and its public deep link. onUnavailable sends the user to the inbox.
     */
    public interface CtaResultCallback {
        void onResolved(Cta cta, String publicDeepLink);
        void onUnavailable();
    }

    /**
     * The background fields feed the first line of each channel row, and the foreground fields
     * feed the second line.
     */
    public static final class NotificationChannels {
        public final ChannelState newEpisode;
        public final ChannelState newCollection;
        public final ChannelState marketing;
        public final ChannelState serviceNotice;
        public final ChannelState foregroundNewEpisode;
        public final ChannelState foregroundNewCollection;
        public final ChannelState foregroundMarketing;
        public final ChannelState foregroundServiceNotice;

        /**
         * Keeps the background states and sets every foreground state to UNKNOWN.
         */
        public NotificationChannels(ChannelState newEpisode, ChannelState newCollection,
                                    ChannelState marketing, ChannelState serviceNotice) {
            this(
                newEpisode,
                newCollection,
                marketing,
                serviceNotice,
                ChannelState.UNKNOWN,
                ChannelState.UNKNOWN,
                ChannelState.UNKNOWN,
                ChannelState.UNKNOWN
            );
        }

        public NotificationChannels(ChannelState newEpisode, ChannelState newCollection,
                                    ChannelState marketing, ChannelState serviceNotice,
                                    ChannelState foregroundNewEpisode,
                                    ChannelState foregroundNewCollection,
                                    ChannelState foregroundMarketing,
                                    ChannelState foregroundServiceNotice) {
            this.newEpisode = stateOrUnknown(newEpisode);
            this.newCollection = stateOrUnknown(newCollection);
            this.marketing = stateOrUnknown(marketing);
            this.serviceNotice = stateOrUnknown(serviceNotice);
            this.foregroundNewEpisode = stateOrUnknown(foregroundNewEpisode);
            this.foregroundNewCollection = stateOrUnknown(foregroundNewCollection);
            this.foregroundMarketing = stateOrUnknown(foregroundMarketing);
            this.foregroundServiceNotice = stateOrUnknown(foregroundServiceNotice);
        }
    }

    /**
     * The three booleans are the initial switch positions in renderSettings. The two strings go
     * through safeDisplayValue, so null, blank or a literal "null" all become empty.
     */
    public static final class Preferences {
        public final boolean newEpisode;
        public final boolean newCollection;
        public final boolean marketing;
        public final String systemNotificationPermission;
        public final String updatedAtUtc;

        public Preferences(boolean newEpisode, boolean newCollection, boolean marketing,
                           String systemNotificationPermission, String updatedAtUtc) {
            this.newEpisode = newEpisode;
            this.newCollection = newCollection;
            this.marketing = marketing;
            this.systemNotificationPermission = safeDisplayValue(systemNotificationPermission);
            this.updatedAtUtc = safeDisplayValue(updatedAtUtc);
        }
    }

    /**
     * The constructor is private, so every instance comes from this class. internalId is empty
     * except for COLLECTION and EPISODE targets.
     */
    public static final class NavigationTarget {
        public final Route route;
        public final String internalId;
        public final String market;

        private NavigationTarget(Route route, String internalId, String market) {
            this.route = route;
            this.internalId = safe(internalId);
            this.market = safe(market);
        }
    }

    /**
     * Maps a resolved CTA to a native route. Anything that is not a valid
     * screen or content target opens the inbox.
     */
    public static NavigationTarget routeForResolvedCta(
        String ctaType,
        String screenTarget,
        String targetType,
        String targetId,
        String publicDeepLink,
        String currentMarket
    ) {
        // All six inputs are trimmed and made non-null first, so the tap policy and the string
        // comparisons below never see null or padded values.
        final String type = safe(ctaType);
        final String target = safe(screenTarget);
        final String resolvedType = safe(targetType);
        final String resolvedId = safe(targetId);
        final String deepLink = safe(publicDeepLink);
        final String market = safe(currentMarket);
        // The policy gate runs before any type check. When it rejects the combination, the inbox
        // is returned whatever the type or target.
        if (!AppOperationalMessageTapPolicy.isValidTarget(
            type, target, resolvedType, resolvedId, deepLink, market
        )) {
            return new NavigationTarget(Route.INBOX, "", market);
        }
        // Screen names match exactly and are case-sensitive. For example, target "Home" fails
        // every check and opens the inbox. "referrals" maps to INVITE, and any other name falls
        // back to INBOX.
        if ("screen".equals(type)) {
            if ("home".equals(target)) {
                return new NavigationTarget(Route.HOME, "", market);
            }
            if ("library".equals(target)) {
                return new NavigationTarget(Route.LIBRARY, "", market);
            }
            if ("membership".equals(target)) {
                return new NavigationTarget(Route.MEMBERSHIP, "", market);
            }
            if ("referrals".equals(target)) {
                return new NavigationTarget(Route.INVITE, "", market);
            }
            return new NavigationTarget(Route.INBOX, "", market);
        }
        // Content targets also need a UUID-shaped id. For example, type "content", targetType
        // "episode" and id "42" fail isUuid and fall through to INBOX. The deep link takes no part
        // here; it only reaches the policy check.
        if ("content".equals(type) && isUuid(resolvedId)) {
            if ("collection".equals(resolvedType)) {
                return new NavigationTarget(Route.COLLECTION, resolvedId, market);
            }
            if ("episode".equals(resolvedType)) {
                return new NavigationTarget(Route.EPISODE, resolvedId, market);
            }
        }
        return new NavigationTarget(Route.INBOX, "", market);
    }

    /**
     * Asks the listener to resolve a system notification tap, then records the
     * open when the policy allows it and navigates to the resolved route.
     */
    public static void dispatchSystemNotificationTap(
        String deliveryId,
        String currentMarket,
        Listener listener
    ) {
        // The id is trimmed once and the same value is captured by the callback, so onOpened later
        // reports exactly the id that was resolved.
        final String safeDeliveryId = safe(deliveryId);
        if (listener == null || safeDeliveryId.isEmpty()) return;
        listener.onResolve(
            safeDeliveryId,
            ResolveSource.SYSTEM_NOTIFICATION_TAP,
            notificationTapCallback(safeDeliveryId, currentMarket, listener)
        );
    }

    /** Records the open and read of an inbox row, then opens its detail. */
    private static void dispatchInboxOpen(String deliveryId, Listener listener) {
        // Called for every tap, including rows already read. Open is recorded first, then read,
        // then the detail is requested, so the listener sees the events in that fixed order.
        final String safeDeliveryId = safe(deliveryId);
        if (listener == null || safeDeliveryId.isEmpty()) return;
        listener.onOpened(safeDeliveryId, OpenSource.INBOX);
        listener.onRead(safeDeliveryId);
        listener.onOpenMessage(safeDeliveryId);
    }

    /**
     * Unlike the notification tap path, this records no open event. It only asks the listener to
     * resolve the CTA and navigate.
     */
    private static void dispatchCtaClick(String deliveryId, String currentMarket, Listener listener) {
        final String safeDeliveryId = safe(deliveryId);
        if (listener == null || safeDeliveryId.isEmpty()) return;
        listener.onClick(safeDeliveryId, routeCallback(currentMarket, listener));
    }

    /**
     * Callers only build this after checking that listener is non-null. A null CTA is treated like
     * an unmappable one and sends the user to the inbox in the current market.
     */
    private static CtaResultCallback routeCallback(String currentMarket, Listener listener) {
        return new CtaResultCallback() {
            @Override
            public void onResolved(Cta cta, String publicDeepLink) {
                final NavigationTarget target = cta == null
                    ? new NavigationTarget(Route.INBOX, "", currentMarket)
                    : routeForResolvedCta(
                        cta.type,
                        cta.target,
                        cta.targetType,
                        cta.targetId,
                        publicDeepLink,
                        currentMarket
                    );
                listener.onNavigate(target);
            }

            @Override
            public void onUnavailable() {
                listener.onNavigate(new NavigationTarget(Route.INBOX, "", currentMarket));
            }
        };
    }

    private static CtaResultCallback notificationTapCallback(
        String deliveryId,
        String currentMarket,
        Listener listener
    ) {
        return new CtaResultCallback() {
            @Override
            public void onResolved(Cta cta, String publicDeepLink) {
                // A null CTA is passed to the policy as four empty strings. The policy result
                // decides only whether the open is recorded; navigation below happens either way.
                final boolean recordOpened = AppOperationalMessageTapPolicy.shouldRecordOpened(
                    true,
                    cta == null ? "" : cta.type,
                    cta == null ? "" : cta.target,
                    cta == null ? "" : cta.targetType,
                    cta == null ? "" : cta.targetId,
                    publicDeepLink,
                    currentMarket
                );
                final NavigationTarget target = cta == null
                    ? new NavigationTarget(Route.INBOX, "", currentMarket)
                    : routeForResolvedCta(
                        cta.type,
                        cta.target,
                        cta.targetType,
                        cta.targetId,
                        publicDeepLink,
                        currentMarket
                    );
                // The open is recorded before navigating, so the listener sees onOpened ahead of
                // onNavigate for the same tap.
                if (recordOpened) {
                    listener.onOpened(deliveryId, OpenSource.SYSTEM_NOTIFICATION);
                }
                listener.onNavigate(target);
            }

            @Override
            public void onUnavailable() {
                // No open event is recorded when resolution fails; the user just lands on the
                // inbox.
                listener.onNavigate(new NavigationTarget(Route.INBOX, "", currentMarket));
            }
        };
    }

    /**
     * The header always comes first. Then the content area shows one of four things: a loading
     * card, an error card, the rows (with an optional stale-error card), or an empty/refresh card.
     * A load-more area follows, except when the method returns early.
     */
    public static View renderInbox(Context context, InboxSnapshot snapshot, LoadState state,
                                    boolean loadingMore, String loadMoreError, Listener listener) {
        LinearLayout root = column(context);
        root.setBackgroundColor(surfaceColor(context, INK));
        root.setPadding(dp(context, 16), dp(context, 16), dp(context, 16), dp(context, 20));

        final LinearLayout title = new LinearLayout(context);
        title.setGravity(Gravity.CENTER_VERTICAL);
        // The back control has a fixed 48dp square and uses the profile screen title as its
        // accessibility label. It is focusable even without a listener, but only clickable with
        // one.
        final TextView back = text(context, "‹", 30, PAPER, Typeface.NORMAL);
        back.setTag("messages_inbox_back");
        back.setGravity(Gravity.CENTER);
        back.setContentDescription(context.getString(R.string.profile_screen_title));
        back.setFocusable(true);
        back.setClickable(listener != null);
        if (listener != null) back.setOnClickListener(view -> listener.onBackToProfile());
        final TextView heading = text(context, context.getString(R.string.messages_title),
            20, PAPER, Typeface.BOLD);
        final TextView settings = actionButton(context, context.getString(R.string.messages_settings),
            PAPER, PANEL, listener != null, listener == null ? null : listener::onOpenPreferences);
        settings.setTag("messages_inbox_settings");
        // On narrow screens or large fonts, the back and settings controls share the top row, with
        // settings stretched by weight 1, and the heading drops to its own line. For example, a
        // width of 340dp or a font scale of 1.3 takes this branch.
        if (compactHeader(context)) {
            title.addView(back, new LinearLayout.LayoutParams(dp(context, 48), dp(context, 48)));
            final LinearLayout.LayoutParams settingsParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1
            );
            settingsParams.leftMargin = dp(context, 10);
            title.addView(settings, settingsParams);
            root.addView(title, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ));
            final LinearLayout.LayoutParams headingParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            );
            headingParams.topMargin = dp(context, 10);
            root.addView(heading, headingParams);
        } else {
            title.addView(back, new LinearLayout.LayoutParams(dp(context, 48), dp(context, 48)));
            title.addView(heading, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1
            ));
            title.addView(settings, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ));
            root.addView(title);
        }
        // With no snapshot a generic summary is shown. Otherwise the count picks the singular
        // string only for exactly 1, so both 0 and 5 use the plural form.
        final TextView summary = text(
            context,
            snapshot == null
                ? context.getString(R.string.messages_summary)
                : context.getString(
                    snapshot.unreadCount == 1 ? R.string.messages_unread_one : R.string.messages_unread_many,
                    snapshot.unreadCount
                ),
            13,
            MUTED,
            Typeface.NORMAL
        );
        final LinearLayout.LayoutParams summaryParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        summaryParams.topMargin = dp(context, 4);
        root.addView(summary, summaryParams);

        final ScrollView scroll = new ScrollView(context);
        scroll.setFillViewport(false);
        final LinearLayout content = column(context);
        content.setPadding(0, dp(context, 12), 0, 0);
        // The scroll view gets height 0 with weight 1, so it takes exactly the space left below
        // the header and summary instead of pushing them off screen.
        root.addView(scroll, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1
        ));
        scroll.addView(content, new ScrollView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        // These two early returns skip the load-more area entirely. So a load-more error passed in
        // while the first page is still loading or failed is not shown.
        if (state == LoadState.LOADING && snapshot == null) {
            content.addView(statusCard(context, context.getString(R.string.messages_loading), false, null));
            return root;
        }
        if (state == LoadState.ERROR && snapshot == null) {
            content.addView(statusCard(context, context.getString(R.string.messages_load_error), true,
                listener == null ? null : listener::onRetryInbox));
            return root;
        }
        // Reached when there is no snapshot and the state is READY, or null (neither LOADING nor
        // ERROR).
        if (snapshot == null) {
            content.addView(statusCard(context, context.getString(R.string.messages_unavailable), true,
                listener == null ? null : listener::onRetryInbox));
        } else if (snapshot.items.isEmpty()) {
            if (state == LoadState.ERROR) {
                content.addView(statusCard(context, context.getString(R.string.messages_refresh_error), true,
                    listener == null ? null : listener::onRetryInbox));
            } else {
                content.addView(statusCard(context, context.getString(R.string.messages_empty), false, null));
            }
        } else {
            // Each rendered row is followed by a 1dp divider, the last row included. Null elements
            // are skipped without a divider.
            for (InboxItem item : snapshot.items) {
                if (item == null) continue;
                content.addView(inboxRow(context, item, listener));
                final View divider = new View(context);
                divider.setBackgroundColor(surfaceColor(context, BORDER));
                content.addView(divider, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(context, 1)
                ));
            }
            if (state == LoadState.ERROR) {
                content.addView(statusCard(context, context.getString(R.string.messages_stale_error), true,
                    listener == null ? null : listener::onRetryInbox));
            }
        }

        // A load-more error takes priority over the load-more button, and a whitespace-only error
        // counts as none. Its retry asks for the same cursor again. Without a snapshot or listener
        // the card has no retry button.
        if (loadMoreError != null && !loadMoreError.trim().isEmpty()) {
            content.addView(statusCard(context, context.getString(R.string.messages_load_more_error), true,
                snapshot == null || listener == null ? null
                    : () -> listener.onLoadMore(snapshot.nextCursor)));
        } else if (snapshot != null && !snapshot.nextCursor.isEmpty()) {
            // While a page is loading, the button stays visible but is muted, disabled and has no
            // callback, so repeated taps cannot request the same cursor twice.
            content.addView(actionButton(
                context,
                context.getString(loadingMore
                    ? R.string.messages_loading_more
                    : R.string.messages_load_more),
                loadingMore ? MUTED : PAPER,
                RAISED,
                !loadingMore,
                loadingMore || listener == null
                    ? null
                    : () -> listener.onLoadMore(snapshot.nextCursor)
            ));
        }
        return root;
    }

    /**
     * The back button always comes first. With no detail, a loading or unavailable card follows.
     * Otherwise category, title, date and body are shown, plus a CTA area when the message has an
     * action. The result is wrapped in a full-height scroll page.
     */
    public static View renderDetail(Context context, String currentMarket, MessageDetail detail, LoadState state,
                                     boolean resolving, String linkError, Listener listener) {
        LinearLayout root = column(context);
        root.setBackgroundColor(surfaceColor(context, INK));
        root.setPadding(dp(context, 16), dp(context, 16), dp(context, 16), dp(context, 24));

        // The button is passed as enabled, but without a listener it gets no callback and so is
        // not clickable.
        root.addView(actionButton(context, "‹  " + context.getString(R.string.messages_title),
            PAPER, PANEL, true, listener == null ? null : listener::onBackToInbox),
            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // This uses the label-taking statusCard overload. While loading the card has no button;
        // otherwise it offers a back action that returns to the inbox when a listener exists.
        if (detail == null) {
            final boolean loading = state == LoadState.LOADING;
            root.addView(statusCard(context, context.getString(loading
                    ? R.string.messages_detail_loading : R.string.messages_detail_unavailable),
                loading ? null : context.getString(R.string.messages_back),
                loading || listener == null ? null : listener::onBackToInbox));
            return scrollPage(context, root);
        }

        final LinearLayout body = column(context);
        body.setPadding(0, 0, 0, 0);
        final LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        bodyParams.topMargin = dp(context, 12);
        root.addView(body, bodyParams);
        body.addView(text(context, categoryLabel(context, detail.category), 13, AMBER, Typeface.BOLD));
        final TextView title = text(context, detail.title, 20, PAPER, Typeface.BOLD);
        title.setTag("message_detail_title");
        final LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        titleParams.topMargin = dp(context, 10);
        body.addView(title, titleParams);
        // A parseable timestamp is shown in the device locale and time zone, otherwise the raw
        // text is shown.
        final TextView date = text(context, displayTimestamp(context, detail.createdAtUtc), 13, MUTED, Typeface.NORMAL);
        final LinearLayout.LayoutParams dateParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        dateParams.topMargin = dp(context, 6);
        body.addView(date, dateParams);
        final TextView bodyText = text(context, detail.body, 15, PAPER, Typeface.NORMAL);
        bodyText.setTag("message_detail_body");
        // Body text is selectable so the user can copy it. Line spacing is 1.4 times the normal
        // height.
        bodyText.setTextIsSelectable(true);
        bodyText.setGravity(Gravity.TOP | Gravity.START);
        bodyText.setLineSpacing(0, 1.4f);
        final LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        textParams.topMargin = dp(context, 12);
        body.addView(bodyText, textParams);

        if (detail.cta != null && detail.cta.isPresent()) {
            // A null or blank link error counts as none, so the normal open action is shown.
            final String cleanError = linkError == null ? "" : linkError.trim();
            if (!cleanError.isEmpty()) {
                final TextView error = text(context, cleanError, 13, RED, Typeface.NORMAL);
                final LinearLayout.LayoutParams errorParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                );
                errorParams.topMargin = dp(context, 16);
                body.addView(error, errorParams);
            }
            // The label priority is: resolving, then error, then normal. A resolving state hides
            // any error action. For example, resolving with an error still shows the checking
            // label and a disabled button.
            final String actionText = resolving
                ? context.getString(R.string.messages_link_checking)
                : (cleanError.isEmpty()
                    ? context.getString(R.string.messages_open)
                    : context.getString(R.string.messages_back));
            // After a link error, the amber button becomes a back-to-inbox action rather than a
            // retry. While resolving it has no callback, so a second CTA request cannot start.
            body.addView(actionButton(context, actionText, INK, AMBER, !resolving && listener != null,
                resolving || listener == null ? null
                    : cleanError.isEmpty()
                        ? (() -> dispatchCtaClick(detail.deliveryId, currentMarket, listener))
                        : listener::onBackToInbox));
        }
        return scrollPage(context, root);
    }

    /**
     * The system permission card is built first but added after the category preferences, so it
     * appears below them.
     */
    public static View renderSettings(Context context, PushStatus status, LocalPermission localPermission,
                                      Preferences preferences, NotificationChannels channels,
                                      LoadState preferenceState, boolean saving, String error,
                                      Listener listener) {
        // Page order is: back button, title, intro, categories heading, preference cards, system
        // permission card, then the channels section.
        LinearLayout root = column(context);
        root.setBackgroundColor(surfaceColor(context, INK));
        root.setPadding(dp(context, 16), dp(context, 16), dp(context, 16), dp(context, 24));

        root.addView(actionButton(context, "‹  " + context.getString(R.string.messages_title),
            PAPER, PANEL, true, listener == null ? null : listener::onBackToInbox),
            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(text(context, context.getString(R.string.push_title), 20, PAPER, Typeface.BOLD));
        final TextView intro = text(context, context.getString(R.string.push_summary), 14, MUTED, Typeface.NORMAL);
        intro.setLineSpacing(dp(context, 2), 1);
        final LinearLayout.LayoutParams introParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        introParams.topMargin = dp(context, 7);
        root.addView(intro, introParams);

        // Holds the system permission title, the current local permission label and an optional
        // action button. It gets an 18dp top margin when it is added near the end.
        final LinearLayout statusCard = column(context);
        statusCard.setTag("notification_system_status");
        statusCard.setPadding(dp(context, 16), dp(context, 15), dp(context, 16), dp(context, 15));
        statusCard.setBackground(round(context, PANEL, dp(context, 16), BORDER, dp(context, 1)));
        final LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        cardParams.topMargin = dp(context, 18);
        statusCard.addView(text(context, context.getString(R.string.push_android_permission), 15, PAPER, Typeface.BOLD));
        statusCard.addView(text(context, localPermissionLabel(context, localPermission), 13,
            localPermission == LocalPermission.DENIED ? RED : MUTED, Typeface.NORMAL), topMargin(context, 5));
        addPermissionAction(context, statusCard, status, listener);

        root.addView(text(context, context.getString(R.string.push_categories), 18, PAPER, Typeface.BOLD),
            topMargin(context, 12));
        // The branches mirror the inbox. Loading or error with no preferences shows one card. With
        // preferences present, saving and save-error cards can both appear above the switches. Any
        // other null case shows an unavailable card with retry.
        if (preferenceState == LoadState.LOADING && preferences == null) {
            root.addView(statusCard(context, context.getString(R.string.push_loading_preferences), false, null), topMargin(context, 12));
        } else if (preferenceState == LoadState.ERROR && preferences == null) {
            root.addView(statusCard(context, context.getString(R.string.push_load_error), true,
                listener == null ? null : listener::onRetryPreferences), topMargin(context, 12));
        } else if (preferences != null) {
            if (saving) {
                root.addView(statusCard(context, context.getString(R.string.push_saving_preferences), false, null), topMargin(context, 12));
            }
            if (preferenceState == LoadState.ERROR) {
                root.addView(statusCard(context, context.getString(R.string.push_save_error), true,
                    listener == null ? null : listener::onRetryPreferences), topMargin(context, 12));
            }
            final LinearLayout card = column(context);
            card.setTag("notification_business_preferences");
            card.setPadding(dp(context, 12), dp(context, 4), dp(context, 12), dp(context, 4));
            card.setBackground(round(context, PANEL, dp(context, 16), BORDER, dp(context, 1)));
            final LinearLayout.LayoutParams cardPrefsParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            );
            cardPrefsParams.topMargin = dp(context, 12);
            root.addView(card, cardPrefsParams);
            // The string keys passed here are the keys the listener receives in
            // onPreferenceChanged. The "marketing" key also tells addPreference to skip its
            // trailing divider.
            addPreference(context, card, context.getString(R.string.push_new_episodes),
                context.getString(R.string.push_new_episode_detail),
                "newEpisode", preferences.newEpisode, saving, listener);
            addPreference(context, card, context.getString(R.string.push_new_series),
                context.getString(R.string.push_new_series_detail),
                "newCollection", preferences.newCollection, saving, listener);
            addPreference(context, card, context.getString(R.string.push_marketing),
                context.getString(R.string.push_marketing_detail),
                "marketing", preferences.marketing, saving, listener);
            // This divider takes the place of the one addPreference skips after marketing,
            // separating the switches from the service notice row.
            final View divider = new View(context);
            divider.setBackgroundColor(surfaceColor(context, BORDER));
            card.addView(divider, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(context, 1)
            ));
            // The service notice has no switch; it is shown as a plain text row.
            final LinearLayout noticeRow = column(context);
            noticeRow.setTag("notification_required_service_notice");
            noticeRow.setMinimumHeight(dp(context, 56));
            noticeRow.setPadding(dp(context, 4), dp(context, 10), dp(context, 4), dp(context, 10));
            noticeRow.addView(text(context, context.getString(R.string.push_service_notice),
                15, PAPER, Typeface.BOLD));
            noticeRow.addView(text(context, context.getString(R.string.push_category_note),
                13, MUTED, Typeface.NORMAL), topMargin(context, 4));
            card.addView(noticeRow, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ));
        } else {
            root.addView(statusCard(context, context.getString(R.string.push_preferences_unavailable), true,
                listener == null ? null : listener::onRetryPreferences), topMargin(context, 12));
        }

        // This is added only after all preference cards, so the permission card sits below them.
        root.addView(statusCard, cardParams);
        addChannels(context, root, channels, listener);
        return scrollPage(context, root);
    }

    /**
     * fillViewport stretches the child to at least the screen height, so the root's background
     * covers the whole page even when the content is short.
     */
    private static View scrollPage(Context context, View child) {
        final ScrollView scroll = new ScrollView(context);
        scroll.setFillViewport(true);
        scroll.addView(child, new ScrollView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        return scroll;
    }

    /**
     * Tries two strict UTC patterns in turn, with milliseconds and then without. The first full
     * match is formatted as a medium date and short time, in the first configured locale and the
     * device's default time zone. A null, empty or unparseable value returns an empty string,
     * which callers treat as "show the raw text".
     */
    private static String formattedPreferenceSyncTime(Context context, String rawTimestamp) {
        if (rawTimestamp == null || rawTimestamp.isEmpty()) return "";
        final Resources resources = context.getResources();
        final Locale locale = resources.getConfiguration().getLocales().get(0);
        // Parses ISO-8601 UTC timestamps and formats them for the user's locale and time zone.
        for (String pattern : new String[] {
            "yyyy-MM-dd'T'HH:mm:ss.SSSX",
            "yyyy-MM-dd'T'HH:mm:ssX"
        }) {
            // A new parser is created for each attempt, so no SimpleDateFormat instance is shared;
            // that class is not thread-safe. Lenient mode is off, so out-of-range fields such as
            // month 13 are rejected instead of rolled over.
            final SimpleDateFormat parser = new SimpleDateFormat(pattern, Locale.US);
            parser.setLenient(false);
            parser.setTimeZone(TimeZone.getTimeZone("UTC"));
            final ParsePosition position = new ParsePosition(0);
            final Date instant = parser.parse(rawTimestamp, position);
            // parse with a ParsePosition stops at the first character it cannot read, without
            // throwing. Checking that the index reached the end rejects values with trailing text,
            // which then get a chance with the next pattern or return empty.
            if (instant != null && position.getIndex() == rawTimestamp.length()) {
                final DateFormat formatter = DateFormat.getDateTimeInstance(
                    DateFormat.MEDIUM, DateFormat.SHORT, locale
                );
                formatter.setTimeZone(TimeZone.getDefault());
                return formatter.format(instant);
            }
        }
        return "";
    }

    /**
     * Shows a timestamp in the device locale and time zone, or the raw text
     * when it cannot be parsed.
     */
    private static String displayTimestamp(Context context, String rawTimestamp) {
        // A literal "null" or blank value ends up as an empty string. Any text that does not parse
        // is shown as given.
        final String text = safeDisplayValue(rawTimestamp);
        final String formatted = formattedPreferenceSyncTime(context, text);
        return formatted.isEmpty() ? text : formatted;
    }

    /**
     * A null channels argument draws every row as UNKNOWN. The service notice row is passed last =
     * true, so it has no divider. The manage-channels button goes at the bottom of the same card.
     */
    private static void addChannels(Context context, LinearLayout parent, NotificationChannels channels,
                                    Listener listener) {
        parent.addView(text(context, context.getString(R.string.push_channels_title), 18, PAPER, Typeface.BOLD),
            topMargin(context, 22));
        final TextView detail = text(context, context.getString(R.string.push_channels_detail), 13, MUTED, Typeface.NORMAL);
        detail.setLineSpacing(dp(context, 2), 1);
        parent.addView(detail, topMargin(context, 4));
        final LinearLayout card = column(context);
        card.setPadding(dp(context, 14), dp(context, 5), dp(context, 14), dp(context, 5));
        card.setBackground(round(context, PANEL, dp(context, 16), BORDER, dp(context, 1)));
        parent.addView(card, topMargin(context, 12));
        addChannelRow(context, card, context.getString(R.string.push_new_episodes),
            channels == null ? ChannelState.UNKNOWN : channels.newEpisode,
            channels == null ? ChannelState.UNKNOWN : channels.foregroundNewEpisode, false);
        addChannelRow(context, card, context.getString(R.string.push_new_series),
            channels == null ? ChannelState.UNKNOWN : channels.newCollection,
            channels == null ? ChannelState.UNKNOWN : channels.foregroundNewCollection, false);
        addChannelRow(context, card, context.getString(R.string.push_marketing),
            channels == null ? ChannelState.UNKNOWN : channels.marketing,
            channels == null ? ChannelState.UNKNOWN : channels.foregroundMarketing, false);
        addChannelRow(context, card, context.getString(R.string.push_service_notice),
            channels == null ? ChannelState.UNKNOWN : channels.serviceNotice,
            channels == null ? ChannelState.UNKNOWN : channels.foregroundServiceNotice, true);
        card.addView(actionButton(context, context.getString(R.string.push_manage_channels), PAPER, RAISED,
            listener != null, listener == null ? null : listener::onOpenSystemNotificationSettings));
    }

    /**
     * Each row shows the label, then a background-state line and an app-open ("silent") line. Each
     * state line is colored on its own, so only the disabled side turns red.
     */
    private static void addChannelRow(Context context, LinearLayout card, String label, ChannelState background,
                                      ChannelState foreground, boolean last) {
        final LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(dp(context, 2), dp(context, 9), dp(context, 2), dp(context, 9));
        row.addView(text(context, label, 15, PAPER, Typeface.BOLD));
        row.addView(text(context, context.getString(R.string.push_background)
                + " · " + channelStateLabel(context, background), 13,
            channelTextColor(background), Typeface.NORMAL), topMargin(context, 3));
        row.addView(text(context, context.getString(R.string.push_app_open)
                + " · " + context.getString(R.string.push_silent) + " · "
                + channelStateLabel(context, foreground), 13,
            channelTextColor(foreground), Typeface.NORMAL), topMargin(context, 3));
        card.addView(row, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (!last) {
            final View divider = new View(context);
            divider.setBackgroundColor(surfaceColor(context, BORDER));
            card.addView(divider, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(context, 1)
            ));
        }
    }

    /**
     * Picks the label, enabled flag and callback from the push status. A null status leaves the
     * action null, so no button is added. Disabled statuses use muted text on a raised background.
     * An enabled status with no listener still looks amber but cannot be tapped.
     */
    private static void addPermissionAction(Context context, LinearLayout parent, PushStatus status,
                                            Listener listener) {
        String action = null;
        boolean enabled = false;
        Runnable callback = null;
        if (status == PushStatus.NOT_CONFIGURED) {
            action = context.getString(R.string.push_status_unavailable);
        } else if (status == PushStatus.PERMISSION_REQUIRED) {
            action = context.getString(R.string.push_enable);
            enabled = true;
            callback = listener == null ? null : listener::onRequestNotificationPermission;
        } else if (status == PushStatus.PERMISSION_DENIED) {
            action = context.getString(R.string.push_open_settings);
            enabled = true;
            callback = listener == null ? null : listener::onOpenSystemNotificationSettings;
        } else if (status == PushStatus.ERROR) {
            action = context.getString(R.string.push_retry_setup);
            enabled = true;
            callback = listener == null ? null : listener::onRetryPushRegistration;
        } else if (status == PushStatus.REGISTERING) {
            action = context.getString(R.string.push_setting_up);
        } else if (status == PushStatus.WAITING_FOR_APP_CONTEXT) {
            action = context.getString(R.string.push_setting_up);
        } else if (status == PushStatus.REGISTERED) {
            action = context.getString(R.string.push_manage_settings);
            enabled = true;
            callback = listener == null ? null : listener::onOpenSystemNotificationSettings;
        }
        if (action == null) return;
        parent.addView(actionButton(context, action, enabled ? INK : MUTED,
            enabled ? AMBER : RAISED, enabled && callback != null, callback), topMargin(context, 12));
    }

    /**
     * Builds one row: title and detail text on the left with weight 1, and a 48dp switch on the
     * right. A divider follows every row except marketing.
     */
    private static void addPreference(Context context, LinearLayout card, String title, String detail,
                                      String type, boolean enabled, boolean saving, Listener listener) {
        final LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(dp(context, 56));
        row.setPadding(dp(context, 4), dp(context, 7), dp(context, 4), dp(context, 7));
        final LinearLayout labels = column(context);
        labels.addView(text(context, title, 15, PAPER, Typeface.BOLD),
            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        final TextView description = text(context, detail, 13, MUTED, Typeface.NORMAL);
        description.setLineSpacing(dp(context, 2), 1);
        final LinearLayout.LayoutParams detailParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        detailParams.topMargin = dp(context, 3);
        labels.addView(description, detailParams);
        final LinearLayout.LayoutParams labelsParams = new LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1
        );
        labelsParams.rightMargin = dp(context, 10);
        row.addView(labels, labelsParams);

        final Switch toggle = new Switch(context);
        toggle.setContentDescription(title);
        toggle.setMinimumWidth(dp(context, 48));
        toggle.setMinimumHeight(dp(context, 48));
        // The checked state is listed first because ColorStateList takes the first matching state
        // set. The empty set is the fallback for unchecked.
        toggle.setThumbTintList(new ColorStateList(
            new int[][] {new int[] {android.R.attr.state_checked}, new int[] {}},
            new int[] {AMBER, Color.rgb(127, 131, 138)}
        ));
        toggle.setTrackTintList(new ColorStateList(
            new int[][] {new int[] {android.R.attr.state_checked}, new int[] {}},
            new int[] {Color.argb(170, 255, 182, 95), Color.argb(170, 69, 75, 84)}
        ));
        // The initial state is set before the change listener is attached, so building the row
        // does not fire onPreferenceChanged.
        toggle.setChecked(enabled);
        // The switch is locked while a save is in progress and when there is no listener, so a
        // second toggle cannot be sent before the first result comes back.
        toggle.setEnabled(listener != null && !saving);
        toggle.setOnCheckedChangeListener((button, checked) -> {
            if (listener != null) listener.onPreferenceChanged(type, checked);
        });
        row.addView(toggle, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, dp(context, 48)
        ));
        card.addView(row, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        if (!"marketing".equals(type)) {
            final View divider = new View(context);
            divider.setBackgroundColor(surfaceColor(context, BORDER));
            card.addView(divider, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(context, 1)
            ));
        }
    }

    /**
     * Unread rows get the raised background and a leading bullet in the metadata line. Tags
     * include the delivery id, so each row can be found by id. The row stores its own layout
     * params, so the caller's plain addView keeps them.
     */
    private static View inboxRow(Context context, InboxItem item, Listener listener) {
        final LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(dp(context, 12), dp(context, 10), dp(context, 12), dp(context, 10));
        row.setMinimumHeight(dp(context, 80));
        row.setTag("message_inbox_row_" + item.deliveryId);
        row.setBackgroundColor(surfaceColor(context, item.isUnread() ? RAISED : PANEL));
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        );
        final TextView metadata = text(
            context,
            (item.isUnread() ? "● " : "") + categoryLabel(context, item.category)
                + " · " + displayTimestamp(context, item.createdAtUtc),
            13,
            AMBER,
            Typeface.NORMAL
        );
        metadata.setTag("message_inbox_metadata_" + item.deliveryId);
        row.addView(metadata);
        final TextView title = text(context, item.title, 15, PAPER, Typeface.BOLD);
        row.addView(title, topMargin(context, 5));
        final TextView body = text(context, item.body, 14, MUTED, Typeface.NORMAL);
        // The body preview is cut to two lines with an ellipsis; the full text is only in the
        // detail view.
        body.setMaxLines(2);
        body.setEllipsize(TextUtils.TruncateAt.END);
        row.addView(body, topMargin(context, 4));
        row.setFocusable(true);
        row.setClickable(true);
        // The accessibility label reads an unread prefix when needed, then title and body, so
        // screen readers announce the row's state.
        row.setContentDescription((item.isUnread() ? context.getString(R.string.push_unread) + ". " : "")
            + item.title + ". " + item.body);
        row.setOnClickListener(view -> {
            if (listener != null && !item.deliveryId.isEmpty()) {
                dispatchInboxOpen(item.deliveryId, listener);
            }
        });
        // Rows without a listener or delivery id are disabled. The click handler checks the same
        // conditions, so it does nothing even if a click gets through.
        row.setEnabled(listener != null && !item.deliveryId.isEmpty());
        row.setLayoutParams(params);
        return row;
    }

    /**
     * A retry button label is supplied only when a retry is both allowed and available. Otherwise
     * the card is text only.
     */
    private static View statusCard(Context context, String message, boolean allowRetry, Runnable retry) {
        return statusCard(
            context,
            message,
            allowRetry && retry != null ? context.getString(R.string.common_retry) : null,
            retry
        );
    }

    /**
     * The action button needs both a label and an action. The polite live region makes screen
     * readers announce the message when the card appears.
     */
    private static View statusCard(Context context, String message, String actionLabel, Runnable action) {
        LinearLayout card = column(context);
        card.setGravity(Gravity.CENTER);
        card.setPadding(dp(context, 18), dp(context, 24), dp(context, 18), dp(context, 24));
        card.setBackground(round(context, PANEL, dp(context, 16), BORDER, dp(context, 1)));
        final TextView text = text(context, message, 14, MUTED, Typeface.NORMAL);
        text.setGravity(Gravity.CENTER);
        text.setLineSpacing(dp(context, 2), 1);
        text.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        card.addView(text, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (actionLabel != null && action != null) {
            card.addView(actionButton(context, actionLabel, INK, AMBER, true, action), topMargin(context, 12));
        }
        return card;
    }

    /**
     * Every button has a minimum 48dp touch target. The ripple uses the button's text color, after
     * light-theme mapping, at alpha 36 over a 13dp rounded fill. An enabled button without a
     * callback stays neither clickable nor focusable.
     */
    private static TextView actionButton(Context context, String label, int textColor, int backgroundColor,
                                         boolean enabled, Runnable callback) {
        final TextView button = text(context, label, 14, textColor, Typeface.BOLD);
        button.setGravity(Gravity.CENTER);
        button.setMinimumWidth(dp(context, 48));
        button.setMinimumHeight(dp(context, 48));
        button.setPadding(dp(context, 14), dp(context, 10), dp(context, 14), dp(context, 10));
        final GradientDrawable fill = round(context, backgroundColor, dp(context, 13));
        final GradientDrawable mask = round(context, Color.WHITE, dp(context, 13));
        // The mask is a white rounded shape of the same radius, so the ripple is clipped to the
        // rounded corners.
        button.setBackground(new RippleDrawable(
            ColorStateList.valueOf(withAlpha(textColor(context, textColor), 36)), fill, mask
        ));
        button.setEnabled(enabled);
        button.setClickable(callback != null);
        button.setFocusable(enabled && callback != null);
        if (callback != null) button.setOnClickListener(view -> callback.run());
        return button;
    }

    /**
     * GRANTED, DENIED and NOT_REQUESTED each have their own string. UNKNOWN and null both read as
     * unavailable.
     */
    private static String localPermissionLabel(Context context, LocalPermission permission) {
        if (permission == LocalPermission.GRANTED) {
            return context.getString(R.string.push_permission_allowed);
        }
        if (permission == LocalPermission.DENIED) {
            return context.getString(R.string.push_permission_blocked);
        }
        if (permission == LocalPermission.NOT_REQUESTED) {
            return context.getString(R.string.push_permission_not_requested);
        }
        return context.getString(R.string.push_status_unavailable);
    }

    private static String pushRegistrationLabel(Context context, PushStatus status) {
        if (status == PushStatus.NOT_CONFIGURED) return context.getString(R.string.push_unavailable_status);
        if (status == PushStatus.PERMISSION_REQUIRED) return context.getString(R.string.push_permission_required);
        if (status == PushStatus.PERMISSION_DENIED) return context.getString(R.string.push_permission_denied);
        if (status == PushStatus.REGISTERING) return context.getString(R.string.push_installation_setup);
        if (status == PushStatus.WAITING_FOR_APP_CONTEXT) {
            return context.getString(R.string.push_waiting_context);
        }
        if (status == PushStatus.REGISTERED) return context.getString(R.string.push_registered);
        if (status == PushStatus.ERROR) return context.getString(R.string.push_sync_error);
        return context.getString(R.string.push_status_unavailable);
    }

    /**
     * Enabled and disabled reuse the permission allowed and blocked strings. UNKNOWN and null
     * share the generic unavailable text.
     */
    private static String channelStateLabel(Context context, ChannelState state) {
        if (state == ChannelState.ENABLED) return context.getString(R.string.push_permission_allowed);
        if (state == ChannelState.DISABLED) return context.getString(R.string.push_permission_blocked);
        if (state == ChannelState.UNAVAILABLE) {
            return context.getString(R.string.push_unavailable_status);
        }
        return context.getString(R.string.push_status_unavailable);
    }

    private static String serverPermissionLabel(Context context, String permission) {
        if ("granted".equalsIgnoreCase(permission)) {
            return context.getString(R.string.push_permission_allowed);
        }
        if ("denied".equalsIgnoreCase(permission)) {
            return context.getString(R.string.push_permission_blocked);
        }
        return context.getString(R.string.push_status_unavailable);
    }

    private static int channelTextColor(ChannelState state) {
        return state == ChannelState.DISABLED ? RED : MUTED;
    }

    /**
     * Used by the NotificationChannels constructors, so their fields are never null.
     */
    private static ChannelState stateOrUnknown(ChannelState state) {
        return state == null ? ChannelState.UNKNOWN : state;
    }

    /** Maps a category key to its label; unknown keys read as an app update. */
    private static String categoryLabel(Context context, String category) {
        // Keys match exactly and are case-sensitive. For example, "New_Episode" gets the app
        // update label.
        if ("service_notice".equals(category)) {
            return context.getString(R.string.push_service_notice);
        }
        if ("new_episode".equals(category)) {
            return context.getString(R.string.push_new_episode);
        }
        if ("new_collection".equals(category)) {
            return context.getString(R.string.push_new_series);
        }
        if ("marketing".equals(category)) {
            return context.getString(R.string.push_marketing);
        }
        return context.getString(R.string.push_app_update);
    }

    private static LinearLayout column(Context context) {
        final LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /**
     * The size is in scaled pixels, so it follows the user's font scale. Null text becomes empty.
     * Every text view starts vertically centered, and some callers override this.
     */
    private static TextView text(Context context, String value, float sp, int color, int style) {
        final TextView view = new TextView(context);
        view.setText(value == null ? "" : value);
        view.setTextSize(sp);
        view.setTextColor(textColor(context, color));
        view.setTypeface(Typeface.create("sans-serif", style));
        view.setGravity(Gravity.CENTER_VERTICAL);
        return view;
    }

    private static LinearLayout.LayoutParams topMargin(Context context, int value) {
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        );
        params.topMargin = dp(context, value);
        return params;
    }

    /**
     * The fill and stroke colors both go through surfaceColor, so borders lighten too on light
     * themes. A stroke width of 0 or less draws no border.
     */
    private static GradientDrawable round(Context context, int color, int radius, int strokeColor,
                                          int strokeWidth) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(surfaceColor(context, color));
        drawable.setCornerRadius(radius);
        if (strokeWidth > 0) {
            drawable.setStroke(strokeWidth, surfaceColor(context, strokeColor));
        }
        return drawable;
    }

    private static GradientDrawable round(Context context, int color, int radius) {
        return round(context, color, radius, 0, 0);
    }

    /** True when the theme's window background is a light color. */
    private static boolean light(Context context) {
        // Only the red channel is tested. For example, a background red value of 240 counts as
        // light and 30 does not. If the attribute cannot be resolved, the dark palette is kept.
        final TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(android.R.attr.colorBackground, value, true)
            && Color.red(value.data) > 180;
    }

    private static boolean compactHeader(Context context) {
        final Configuration configuration = context.getResources().getConfiguration();
        // Either condition is enough. For example, a 400dp-wide screen with a font scale of 1.3 is
        // still treated as compact.
        return configuration.screenWidthDp < 360 || configuration.fontScale >= 1.3f;
    }

    /**
     * The theme is checked again on every call. Only the four surface constants are remapped, so
     * AMBER and RED stay as they are when used as backgrounds.
     */
    private static int surfaceColor(Context context, int color) {
        if (!light(context)) return color;
        if (color == INK) return Color.rgb(246, 243, 237);
        if (color == PANEL) return Color.WHITE;
        if (color == RAISED) return Color.rgb(255, 241, 229);
        if (color == BORDER) return Color.rgb(228, 222, 213);
        return color;
    }

    private static int textColor(Context context, int color) {
        if (!light(context)) return color;
        // PAPER and INK both become the same dark text in light mode. So the INK labels on amber
        // buttons and the PAPER labels on panels both read dark on light surfaces.
        if (color == PAPER || color == INK) return Color.rgb(27, 29, 32);
        if (color == MUTED) return Color.rgb(112, 116, 122);
        if (color == AMBER) return Color.rgb(150, 80, 16);
        if (color == RED) return Color.rgb(182, 64, 60);
        return color;
    }

    private static int dp(Context context, float value) {
        // Converts density-independent pixels to pixels and rounds to the nearest pixel. For
        // example, 16dp at density 2.625 gives 42.0, which is 42px, and 13dp gives 34.125, which
        // rounds to 34px.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    private static String safe(String value) {
        // Null becomes an empty string and other values are trimmed. Almost every input goes
        // through this, which is why the rest of the code only checks isEmpty().
        return value == null ? "" : value.trim();
    }

    /** Trims the value and treats a literal "null" as empty. */
    private static String safeDisplayValue(String value) {
        final String clean = safe(value);
        // The match ignores case, so "NULL" and " null " also become empty.
        return "null".equalsIgnoreCase(clean) ? "" : clean;
    }

    private static boolean isUuid(String value) {
        // Accepts the standard 8-4-4-4-12 hex form in any letter case. The version digit must be
        // 1–8 and the variant nibble must be 8, 9, a or b. An id with version digit 0, or without
        // hyphens, fails and routes to the inbox.
        return value != null && value.matches(
            "(?i)[0-9a-f]{8}-[0-9a-f]{4}-[1-8][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}"
        );
    }

    private static int withAlpha(int color, int alpha) {
        // Replaces the top byte with the given alpha and keeps the RGB bits. For example, alpha 36
        // (0x24) with 0xFF1B1D20 gives 0x241B1D20. An alpha above 255 would spill past the top
        // byte, so callers keep it in 0–255.
        return (alpha << 24) | (color & 0x00FFFFFF);
    }

    /**
     * The private constructor stops instances being made; every member is static.
     */
    private OperationMessagesUi() {}
}
