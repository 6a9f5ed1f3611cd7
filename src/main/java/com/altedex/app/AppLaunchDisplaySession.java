/*
 * Validates a freshly fetched app-launch display assignment and turns it into a session with a
 * deadline. The session tracks whether the chosen creative is rendered and mostly visible, posts
 * one visibility claim after 250 ms of continuous visibility, and reports an impression on
 * confirmation and a viewable event after 1 s more. fromFresh builds the session, selectCreative
 * and rendered arm the check timer, and check builds the claim and calls send. send's callback is
 * posted back through the scheduler into complete, which confirms, retries or fails. Losing
 * currency calls close, which cancels timers and the pending request and schedules listener
 * removal.
 */
package com.altedex.app;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

final class AppLaunchDisplaySession {
    interface Clock { long elapsed(); }
    interface Scheduler { void post(Runnable action, long delay); void cancel(Runnable action); }
    /**
     * Poster gets a supplier it can poll to drop a request that is no longer wanted, and returns a
     * handle that close cancels. Frame skips drawing its children whenever the session's current
     * supplier is false.
     */
    interface Poster { AppLaunchDisplayClient.Request send(String assignmentId, JSONObject claim, java.util.function.BooleanSupplier stillCurrent, AppLaunchDisplayClient.Callback callback);}    static final class Frame extends FrameLayout {
        private final BooleanSupplier current;

        Frame(android.content.Context context, BooleanSupplier current) {
            super(context);
            this.current = current;
        }

        @Override protected void dispatchDraw(android.graphics.Canvas canvas) {
            if (current.getAsBoolean()) super.dispatchDraw(canvas);
        }
    }

    static final class MainScheduler implements Scheduler {
        /**
         * Handler bound to the main looper, so posted checks, retries and completions run on the
         * UI thread.
         */
        final Handler handler = new Handler(Looper.getMainLooper());
        @Override public void post(Runnable action, long delay) { handler.postDelayed(action, delay); }
        @Override public void cancel(Runnable action) { handler.removeCallbacks(action); }
    }
    interface VisibilityEvents {
        void onImpression(String creativeId);
        void onViewable(String creativeId);
    }

    interface Visible { boolean mostlyVisible(); }

    /**
     * elapsedRealtime is monotonic and keeps counting through deep sleep, so deadlines are
     * unaffected by wall-clock changes.
     */
    static final Clock CLOCK = () -> android.os.SystemClock.elapsedRealtime();

    final String assignmentId, campaignId, country, language;
    private final String appVersion;
    private final Set<String> creativeIds;
    private final long deadline;
    private final Clock clock;
    private final Scheduler scheduler;
    private final BooleanSupplier current;
    private final Poster poster;
    private String creativeId = "";
    private Visible visible;
    /**
     * rendered needs a rendered(id) call for the current creative; inFlight blocks overlapping
     * posts; confirmed and terminalFailure end claim work; viewableRecorded stops the pacing timer
     * for good.
     */
    private boolean rendered, inFlight, confirmed, terminalFailure, viewableRecorded;
    private volatile boolean closed;
    private VisibilityEvents visibilityEvents;
    private int attempts;
    /**
     * Start of the current unbroken visible run, or -1 while not qualified.
     */
    private long visibleSince = -1L;
    private JSONObject claim;
    private volatile AppLaunchDisplayClient.Request pending;
    private Runnable removeViewObservers;
    /**
     * Mirrors the last check result so the supplier handed to the poster can veto a request once
     * visibility is lost.
     */
    private volatile boolean qualifiedForPost;
    /**
     * Held in fields so that cancel receives the same Runnable instances that post did.
     */
    private final Runnable check = this::check, retry = this::send;

    private AppLaunchDisplaySession(String assignmentId, String campaignId, String country, String language,
                                    String appVersion, Set<String> creativeIds, long deadline, Clock clock,
                                    Scheduler scheduler, BooleanSupplier current, Poster poster) {
        this.assignmentId = assignmentId;
        this.campaignId = campaignId;
        this.country = country;
        this.language = language;
        this.appVersion = appVersion;
        this.creativeIds = creativeIds;
        this.deadline = deadline;
        this.clock = clock;
        this.scheduler = scheduler;
        this.current = current;
        this.poster = poster;
    }

    static AppLaunchDisplaySession fromFresh(AppLaunchDisplayClient.Response response, JSONObject campaign,
                                             String country, String language, String appVersion,
                                             Clock clock, Scheduler scheduler, BooleanSupplier current,
                                             Poster poster) {
        try {
            JSONObject body = response.body;
            JSONObject assignment = campaign.optJSONObject("displayAssignment");
            // Rejects anything that does not echo the expected protocol, placement, country and
            // language, or lacks UUID ids.
            if (!"visible_v1".equals(body.opt("deliveryProtocol"))
                    || !"app_launch".equals(body.opt("placement"))
                    || !country.equals(body.opt("country"))
                    || !language.equals(body.opt("language"))
                    || !"app_launch".equals(campaign.opt("placement"))
                    || assignment == null || !uuid(assignment.optString("id"))
                    || !uuid(campaign.optString("id"))) return null;

            String expiry = assignment.optString("expiresAt", "");
            // The regex demands exactly millisecond precision with a Z suffix before the strict,
            // non-lenient UTC parse.
            if (!expiry.matches("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}\\.\\d{3}Z")) return null;
            SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
            parser.setLenient(false);
            parser.setTimeZone(TimeZone.getTimeZone("UTC"));
            ParsePosition position = new ParsePosition(0);
            java.util.Date parsedExpiry = parser.parse(expiry, position);
            // The parse must consume the whole string, and a server Date header is required for
            // skew correction.
            if (parsedExpiry == null || position.getIndex() != expiry.length()
                    || response.serverDateMillis <= 0) return null;
            // The deadline is the earlier of 30 s after the request started and the server expiry
            // mapped onto local elapsed time, less 1 s plus the round trip. Example: started 1000,
            // received 1400 gives rtt 400. Expiry 20 000 ms after the server date gives lifetime
            // 20 000 - 1400 = 18 600, so localExpiry is 20 000, below serverDeadline 31 000.
            // Overflow in addExact throws and yields null.
            long rtt = Math.max(0L, response.receivedElapsed - response.startedElapsed);
            if (response.receivedElapsed < response.startedElapsed
                    || clock.elapsed() < response.receivedElapsed) return null;
            long skewBound = 1_000L + rtt;
            long lifetime = parsedExpiry.getTime() - Math.addExact(response.serverDateMillis, skewBound);
            long serverDeadline = Math.addExact(response.startedElapsed, 30_000L);
            long localExpiry = Math.addExact(response.receivedElapsed, lifetime);
            long effectiveDeadline = Math.min(serverDeadline, localExpiry);
            if (effectiveDeadline <= clock.elapsed() || rtt > 30_000L) return null;

            Set<String> ids = new HashSet<>();
            // Either a candidates array or a single creativeId; a duplicate id makes ids.add
            // return false and rejects the session.
            JSONArray candidates = campaign.optJSONArray("creativeCandidates");
            if (candidates == null) {
                if (!uuid(campaign.optString("creativeId"))) return null;
                ids.add(campaign.optString("creativeId"));
            } else for (int i = 0; i < candidates.length(); i++) {
                JSONObject candidate = candidates.optJSONObject(i);
                if (candidate == null || !uuid(candidate.optString("creativeId"))
                        || !ids.add(candidate.optString("creativeId"))) return null;
            }
            // One to three distinct creatives are allowed.
            if (ids.isEmpty() || ids.size() > 3 || !current.getAsBoolean()) return null;
            return new AppLaunchDisplaySession(assignment.optString("id"), campaign.optString("id"), country,
                    language, appVersion, ids, effectiveDeadline, clock, scheduler, current, poster);
        } catch (Exception ignored) { return null; }
    }

    static boolean uuid(String value) {
        // Case-insensitive UUID with a version digit of 1 to 8 and variant nibble 8, 9, a or b.
        return value != null && value.matches(
                "(?i)[0-9a-f]{8}-[0-9a-f]{4}-[1-8][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}");
    }

    /**
     * Unlike isCurrent, this only reads the clock and never closes the session.
     */
    boolean deadlineElapsed() { return clock.elapsed() >= deadline; }

    /**
     * Closes the session as a side effect when the deadline passes or the supplier says false. A
     * supplier that throws is treated the same way.
     */
    boolean isCurrent() {
        if (closed || terminalFailure) return false;
        try {
            if (clock.elapsed() >= deadline || !current.getAsBoolean()) {
                close();
                return false;
            }
            return true;
        } catch (RuntimeException ignored) {
            close();
            return false;
        }
    }

    boolean acceptsClick(String clickedCreativeId) {
        return isCurrent() && rendered && creativeId.equals(clickedCreativeId);
    }

    void setVisibilityEvents(VisibilityEvents events) {
        if (!closed && !terminalFailure) visibilityEvents = events;
    }

    /**
     * Ids outside the assignment are ignored. Once a claim has been attempted, switching to a
     * different creative closes the session so the claim's creativeId stays valid. Selection
     * clears rendered, so rendered(id) must follow before a claim can start.
     */
    void selectCreative(String id, Visible renderedView) {
        if (!isCurrent() || !creativeIds.contains(id)) return;
        if (attempts > 0 && !creativeId.equals(id)) { close(); return; }
        creativeId = id;
        visible = renderedView;
        rendered = false;
        visibleSince = -1;
        scheduler.cancel(check);
        scheduler.post(check, 0);
    }

    /**
     * Detaches listeners from any earlier view first. The visibility test then requires both
     * parentActive and mostlyVisible(view).
     */
    void selectCreative(String id, View view, BooleanSupplier parentActive) {
        if (!creativeIds.contains(id)) return;
        Runnable previous = removeViewObservers;
        if (previous != null) previous.run();
        selectCreative(id, () -> parentActive.getAsBoolean() && mostlyVisible(view));
        // When selection closed the session, no listeners are attached to the new view.
        if (!isCurrent()) return;
        ViewTreeObserver observer = view.getViewTreeObserver();
        // Losing visibility restarts the run; if a claim already exists it cannot be honored, so
        // the session closes.
        Runnable recheck = () -> {
            if (!visible.mostlyVisible()) {
                visibleSince = -1;
                qualifiedForPost = false;
                if (claim != null) { close(); return; }
            }
            scheduler.cancel(check);
            scheduler.post(check, 0);
        };
        ViewTreeObserver.OnGlobalLayoutListener layout = recheck::run;
        ViewTreeObserver.OnScrollChangedListener scroll = recheck::run;
        ViewTreeObserver.OnWindowFocusChangeListener focus = hasFocus -> {
            // Focus loss resets the run at once, even before recheck evaluates the view.
            if (!hasFocus) { visibleSince = -1; qualifiedForPost = false; }
            recheck.run();
        };
        View.OnAttachStateChangeListener attach = new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View attached) { recheck.run(); }
            @Override public void onViewDetachedFromWindow(View detached) { close(); }
        };
        observer.addOnGlobalLayoutListener(layout);
        observer.addOnScrollChangedListener(scroll);
        observer.addOnWindowFocusChangeListener(focus);
        view.addOnAttachStateChangeListener(attach);
        // A ViewTreeObserver that is no longer alive throws on use, so its listeners are removed
        // only while it is alive.
        removeViewObservers = () -> {
            if (observer.isAlive()) {
                observer.removeOnGlobalLayoutListener(layout);
                observer.removeOnScrollChangedListener(scroll);
                observer.removeOnWindowFocusChangeListener(focus);
            }
            view.removeOnAttachStateChangeListener(attach);
        };
    }

    void rendered(String id) {
        if (!isCurrent() || !creativeId.equals(id)) return;
        rendered = true;
        scheduler.cancel(check);
        scheduler.post(check, 0);
    }

    /**
     * Gets its answer from the rendered flag and the visibility predicate, then re-posts itself
     * until a terminal state is reached.
     */
    private void check() {
        if (!isCurrent() || terminalFailure || viewableRecorded) return;
        boolean qualified = rendered && visible != null && visible.mostlyVisible();
        qualifiedForPost = qualified;
        long now = clock.elapsed();
        if (!qualified) {
            visibleSince = -1;
            if (claim != null) { close(); return; }
        } else {
            if (visibleSince < 0) visibleSince = now;
            long visibleFor = now - visibleSince;
            // Claim after 250 ms of unbroken visibility, at most once; visibleMilliseconds is
            // capped at 10 000.
            if (!confirmed && visibleFor >= 250 && claim == null) {
                try {
                    claim = new JSONObject().put("deliveryProtocol", "visible_v1")
                            .put("placement", "app_launch").put("campaignId", campaignId)
                            .put("creativeId", creativeId).put("country", country)
                            .put("language", language).put("appVersion", appVersion)
                            .put("rendered", true).put("visibleMilliseconds", (int) Math.min(10_000, visibleFor));
                    send();
                } catch (Exception ignored) { failTerminal(); }
            }
            // A viewable event needs confirmation plus 1 s of the same visible run.
            if (confirmed && visibilityEvents != null && visibleFor >= 1_000) {
                viewableRecorded = true;
                try { visibilityEvents.onViewable(creativeId); } catch (RuntimeException ignored) { }
                scheduler.cancel(check); // terminal: confirmation can never rearm this active timer
                return;
            }
        }
        // Once confirmed without listeners, nothing remains to pace.
        if (closed || terminalFailure || (confirmed && visibilityEvents == null)) return;
        long threshold = confirmed ? 1_000 : 250;
        // Polls at most every 25 ms. Example: unconfirmed, no claim, visible for 240 ms gives
        // delay max(1, 10) = 10. With a claim pending it stays 25, so visibility loss is caught
        // quickly.
        long delay = (confirmed || claim == null) && visibleSince >= 0
                ? Math.max(1, threshold - (now - visibleSince)) : 25;
        scheduler.post(check, Math.min(25, delay));
    }

    private void send() {
        // attempts is counted before posting, so it equals the number of posts made so far.
        if (!isCurrent() || confirmed || terminalFailure || inFlight || claim == null) return;
        if (visible == null || !visible.mostlyVisible()) {
            close();
            return;
        }
        inFlight = true;
        attempts++;
        JSONObject request = claim;
        try {
        // The completion is re-posted through the scheduler, so complete runs on the same thread
        // as check and send.
        pending = poster.send(assignmentId, request, () -> isCurrent() && qualifiedForPost,
                (response, error) -> scheduler.post(() -> complete(response, error), 0));
        } catch (RuntimeException ignored) {
            inFlight = false;
            failTerminal();
        }
    }

    private void complete(AppLaunchDisplayClient.Response response, Exception error) {
        if (!isCurrent() || confirmed) return;
        inFlight = false;
        pending = null;
        JSONObject body = response == null ? null : response.body;
        // Success needs the echoed assignmentId, confirmed true, and alreadyConfirmed present as a
        // Boolean.
        if (error == null && body != null && assignmentId.equals(body.opt("assignmentId"))
                && Boolean.TRUE.equals(body.opt("confirmed")) && body.opt("alreadyConfirmed") instanceof Boolean) {
            confirmed = true;
            scheduler.cancel(check);
            scheduler.cancel(retry);
            if (visibilityEvents != null) {
                try { visibilityEvents.onImpression(creativeId); } catch (RuntimeException ignored) { }
                scheduler.post(check, 0); // re-arm only the viewability pacing timer
            }
        } else if ((error instanceof java.io.IOException)
                && (!(error instanceof AppLaunchDisplayClient.Failure)
                || ((AppLaunchDisplayClient.Failure) error).status >= 500) && attempts < 3) {
            scheduler.post(retry, 250L * attempts);
        } else {
            failTerminal();
        }
    }

    boolean confirmed() { return confirmed; }

    boolean terminalFailure() { return terminalFailure; }

    private void failTerminal() {
        terminalFailure = true;
        close();
    }

    /**
     * Idempotent. Listener removal is posted rather than run because close can be called from
     * inside those listeners.
     */
    void close() {
        if (closed) return;
        closed = true;
        qualifiedForPost = false;
        scheduler.cancel(check);
        scheduler.cancel(retry);
        if (pending != null) pending.cancel();
        pending = null;
        Runnable remove = removeViewObservers;
        removeViewObservers = null;
        if (remove != null) scheduler.post(remove, 0);
    }

    /**
     * Requires an attached, shown, focused view in a visible window, a combined alpha of at least
     * 0.99 across the view and its ancestors, and at least half its area on screen. Example: a
     * 100x100 view clipped to 100x40 has 4000 < 5000 and fails.
     */
    static boolean mostlyVisible(View view) {
        if (!view.isAttachedToWindow() || !view.isShown() || !view.hasWindowFocus()
                || view.getWindowVisibility() != View.VISIBLE) return false;
        float effectiveAlpha = 1f;
        for (View ancestor = view; ancestor != null;) {
            effectiveAlpha *= ancestor.getAlpha();
            if (effectiveAlpha < 0.99f) return false;
            android.view.ViewParent parent = ancestor.getParent();
            ancestor = parent instanceof View ? (View) parent : null;
        }
        Rect rect = new Rect();
        long area = (long) view.getWidth() * view.getHeight();
        return area > 0 && view.getGlobalVisibleRect(rect)
                && (long) rect.width() * rect.height() >= area * 0.5d;
    }
}
