/*
 * Reports crashes and main-thread stalls as events through AppEventClient. install() runs once per
 * process: it chains an uncaught-exception handler that reports before delegating, posts a
 * main-thread heartbeat every 2 s, and starts a daemon watchdog that checks the heartbeat's age
 * every 2 s. The heartbeat time and the stall flag are volatile because the main thread writes the
 * heartbeat while the watchdog thread reads and writes both. report() drops repeats of the same
 * class, redacted message and top app frame before sending.
 */
package com.altedex.app;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

final class AppStabilityMonitor {
    /**
     * A heartbeat older than 6 s counts as a stall.
     */
    private static final long ANR_THRESHOLD_MS = 6_000L;
    private static final long WATCH_INTERVAL_MS = 2_000L;
    /**
     * This set is shared by all threads and guarded by synchronizing on the set itself.
     */
    private static final Set<String> reportedCrashes = new HashSet<>();
    private static Context application;
    private static ScheduledExecutorService watchdog;
    private static Thread.UncaughtExceptionHandler previousHandler;
    private static volatile long lastMainBeat;
    private static volatile boolean anrReported;

    private AppStabilityMonitor() {}

    static synchronized void install(Context context) {
        // Later calls return at once; the method is synchronized, so concurrent first calls cannot
        // both install.
        if (application != null) return;
        application = context.getApplicationContext();
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            report(application, "app_crash", error);
            // Whatever handler was installed before still runs after the report, with the same
            // thread and error.
            Thread.UncaughtExceptionHandler chained = previousHandler;
            if (chained != null) chained.uncaughtException(thread, error);
        });
        // Seeding the timestamp before the first beat runs keeps the watchdog from measuring age
        // from zero.
        lastMainBeat = SystemClock.uptimeMillis();
        Handler main = new Handler(application.getMainLooper());
        Runnable beat = new Runnable() {
            @Override public void run() {
                lastMainBeat = SystemClock.uptimeMillis();
                // The beat reschedules itself, so while the main thread is blocked the timestamp
                // stops advancing.
                main.postDelayed(this, WATCH_INTERVAL_MS);
            }
        };
        main.post(beat);
        watchdog = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "app-anr-watchdog");
            thread.setDaemon(true);
            return thread;
        });
        watchdog.scheduleWithFixedDelay(() -> {
            long blockedMs = SystemClock.uptimeMillis() - lastMainBeat;
            // Example: last beat at 10000 ms, check at 17000 ms gives 7000 ≥ 6000, so one event is
            // sent. A later check under 6000 clears the flag, so the next stall is reported again.
            if (blockedMs < ANR_THRESHOLD_MS) { anrReported = false; return; }
            if (anrReported) return;
            anrReported = true;
            // The reported duration is capped at 300000 ms.
            AppEventClient.track(application, "app_anr", null, null, "stability",
                "blockedMs", Math.min(blockedMs, 300_000L),
                "deviceModel", Build.MODEL);
        }, WATCH_INTERVAL_MS, WATCH_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    static void report(Context context, String name, Throwable error) {
        if (context == null || error == null) return;
        String dedupKey = error.getClass().getName() + '|' + safeMessage(error.getMessage())
            + '|' + topAppFrame(error);
        synchronized (reportedCrashes) {
            if (reportedCrashes.contains(dedupKey)) return;
            // When 32 keys are held, the whole set is cleared before adding the new key, so
            // earlier crashes can be reported again.
            if (reportedCrashes.size() >= 32) reportedCrashes.clear();
            reportedCrashes.add(dedupKey);
        }
        AppEventClient.track(context, name, null, null, "stability",
            "exceptionClass", error.getClass().getName(),
            "message", safeMessage(error.getMessage()),
            "frame", topAppFrame(error), "deviceModel", Build.MODEL);
    }

    // Exception messages may contain URLs, e-mail addresses or credentials.
    // Redact them and keep only a bounded diagnostic hint.
    static String safeMessage(String raw) {
        if (raw == null) return "";
        // Replacements run in order: URLs first, then tokens containing "@", then values after the
        // keywords. For example, "token=abc1 failed" becomes "token[redacted] failed"; the result
        // is cut to 128 characters.
        String safe = raw.replaceAll("https?://\\S+", "[url]")
            .replaceAll("\\b\\S+@\\S+\\b", "[redacted]")
            .replaceAll("(?i)(bearer|token|password|authorization)[=:\\s]+\\S+", "$1[redacted]");
        return safe.length() <= 128 ? safe : safe.substring(0, 128);
    }

    static String topAppFrame(Throwable error) {
        if (error == null) return "";
        for (StackTraceElement frame : error.getStackTrace()) {
            // The first frame inside the app package wins; with none, the exception class name
            // stands in as the frame.
            if (frame.getClassName().startsWith("com.altedex.app."))
                return frame.getClassName() + '.' + frame.getMethodName();
        }
        return error.getClass().getName();
    }
}
