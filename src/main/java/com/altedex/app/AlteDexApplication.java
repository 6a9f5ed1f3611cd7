/*
 * Keeps a process-wide count of started activities and publishes it as a static foreground flag
 * that isForeground reads. At startup it sets up the Firebase configuration and the played-media
 * cache runtime, and it registers itself to receive activity lifecycle events. Every activity
 * start also asks the cache runtime for a cleanup.
 */
package com.altedex.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.concurrent.atomic.AtomicInteger;

public final class AlteDexApplication extends Application
        implements Application.ActivityLifecycleCallbacks {
    /**
     * Static and atomic, so the count and flag are shared with callers that have no application
     * instance.
     */
    private static final AtomicInteger STARTED_ACTIVITIES = new AtomicInteger(0);
    private static volatile boolean foreground = false;

    @Override
    public void onCreate() {
        super.onCreate();
        AppFirebaseConfiguration.initialize(this);
        registerActivityLifecycleCallbacks(this);
        AppPlayedMediaCacheRuntime.initialize(this);
    }

    public static boolean isForeground() {
        return foreground;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        foreground = STARTED_ACTIVITIES.incrementAndGet() > 0;
        AppPlayedMediaCacheRuntime.requestCleanup();
    }

    @Override
    public void onActivityStopped(Activity activity) {
        int count = STARTED_ACTIVITIES.decrementAndGet();
        // A stop with no matching start would push the count negative. Without this reset, the
        // next start would land on 0 and still report background.
        if (count < 0) {
            STARTED_ACTIVITIES.set(0);
            count = 0;
        }
        foreground = count > 0;
    }

    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override public void onActivityResumed(Activity activity) {}

    @Override public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override public void onActivityDestroyed(Activity activity) {}
}
