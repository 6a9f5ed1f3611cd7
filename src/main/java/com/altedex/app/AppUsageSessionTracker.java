/*
 * Tracks foreground usage sessions and reports them through an Events sink. onResume opens a
 * session with a fresh random id and schedules a heartbeat that reposts itself on the main
 * Handler. onTabChanged reports tab views while a session is open, and onPause (unless finishing)
 * or close ends the session with a reason. The active flag gates every event, so a repeated
 * onResume, or a stop while inactive, does nothing. Times use elapsedRealtime, which keeps
 * counting through deep sleep and ignores wall-clock changes.
 */
package com.altedex.app;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;

import java.util.UUID;

/**
 * Owns client-local foreground timing and heartbeat state for a usage session.
 */
final class AppUsageSessionTracker {
    private static final long HEARTBEAT_MS = 60_000;
    interface Events {
        void track(String name, String sessionId, long foregroundMs, String phase);
    }

    private final Handler main;
    private final Events events;
    /**
     * Reposts itself every HEARTBEAT_MS while active. The elapsed check skips a beat that fires
     * early: a run 59,990 ms after the last beat sends nothing and waits another full interval.
     */
    private final Runnable heartbeat = new Runnable() {
        @Override public void run() {
            // Ends the repost loop when the session stopped after this run was already queued.
            if (!active) return;
            long now = SystemClock.elapsedRealtime();
            if (now - lastHeartbeatElapsed >= HEARTBEAT_MS) {
                lastHeartbeatElapsed = now;
                events.track("app_session_heartbeat", sessionId, foregroundMs(), currentTab);
            }
            main.postDelayed(this, HEARTBEAT_MS);
        }
    };
    private boolean active;
    private String sessionId = "";
    private String currentTab = "home";
    private long startedElapsed;
    private long lastHeartbeatElapsed;
    private long accumulatedMs;

    AppUsageSessionTracker(Context context, Handler main, Events events) {
        this.main = main;
        this.events = events;
    }

    static AppUsageSessionTracker create(Context context, Handler main) {
        // The default sink sends each event to AppEventClient under the usage category. For
        // app_session_end the phase is the stop reason, so it lands in the tab field.
        return new AppUsageSessionTracker(context, main, (name, sessionId, foregroundMs, phase) ->
            AppEventClient.track(context, name, null, null, "usage", "sessionId", sessionId,
                "foregroundMs", foregroundMs, "tab", phase, "deviceModel", Build.MODEL));
    }

    void onResume() {
        if (active) return;
        active = true;
        sessionId = UUID.randomUUID().toString();
        startedElapsed = SystemClock.elapsedRealtime();
        // Seeding the last beat at the start makes the first heartbeat due one full interval
        // later.
        lastHeartbeatElapsed = startedElapsed;
        events.track("app_session_start", sessionId, 0, currentTab);
        main.postDelayed(heartbeat, HEARTBEAT_MS);
    }

    void onPause(boolean finishing) {
        // A finishing pause leaves the session open; only close() then ends it, with reason
        // destroy.
        if (finishing) return;
        stop("background");
    }

    void onTabChanged(int tabId) {
        currentTab = tabName(tabId);
        if (active) events.track("app_tab_view", sessionId, foregroundMs(), currentTab);
    }

    void close() {
        stop("destroy");
    }

    private void stop(String reason) {
        if (!active) return;
        // Duration is read before active is cleared, because foregroundMs adds the running span
        // only while active.
        long duration = foregroundMs();
        active = false;
        main.removeCallbacks(heartbeat);
        events.track("app_session_end", sessionId, duration, reason);
        sessionId = "";
    }

    private long foregroundMs() {
        // Math.max keeps the running span from going negative.
        return accumulatedMs + (active ? Math.max(0, SystemClock.elapsedRealtime() - startedElapsed) : 0);
    }

    private static String tabName(int tabId) {
        switch (tabId) {
            case 0: return "home";
            case 1: return "discover";
            case 2: return "library";
            case 3: return "profile";
            case 4: return "invite";
            default: return "other";
        }
    }
}
