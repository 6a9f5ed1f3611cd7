/*
 * Wires one process-wide metadata reporter to a daemon single-thread executor, to the current
 * session from the event and identity clients, and to an HTTP sender. initialize() hands the
 * reporter its preferences and requests a report. Its first call also subscribes to market and
 * identity changes, so each change requests another report. Authentication code brackets identity
 * changes with pauseForAuthentication() and resumeAfterAuthentication(token). send() retries once
 * after a 401 under a refreshed session.
 */
package com.altedex.app;

import android.content.Context;

import java.net.HttpURLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Static entry for client-metadata reporting. Sign-in, registration and sign-out pause it while
 * they change the identity, so a report never goes out for the wrong user.
 */
final class AppClientMetadata {
    private static final String PREFS = "altedex_client_metadata";
    /**
     * A daemon thread, so a queued report never keeps the process alive; with a single thread,
     * reports run one at a time.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "altedex-client-metadata");
        thread.setDaemon(true);
        return thread;
    });
    private static final AppClientMetadataReporter REPORTER = new AppClientMetadataReporter(
            EXECUTOR,
            AppClientMetadata::identity,
            AppClientMetadata::send
    );
    private static boolean listening;

    private AppClientMetadata() {
    }

    static void initialize(Context context) {
        boolean listen;
        synchronized (AppClientMetadata.class) {
            // The flag flips under the class lock, so only the first initialize() registers the
            // listener. Later calls still hand the reporter fresh preferences and request a
            // report.
            listen = !listening;
            listening = true;
        }
        REPORTER.start(context.getApplicationContext().getSharedPreferences(
                PREFS,
                Context.MODE_PRIVATE
        ));
        if (listen) {
            // A new user or a new app language reports again; the stored hash skips the rest.
            AppEventClient.addContextChangeListener(new AppEventClient.ContextChangeListener() {
                @Override
                public void onMarketSelectionChanged() {
                    REPORTER.requestReport();
                }

                @Override
                public void onIdentityChanged(
                        String previousUserId,
                        String previousAccessToken,
                        String currentUserId
                ) {
                    REPORTER.requestReport();
                }
            });
        }
    }

    static boolean ownerCurrent(AppClientMetadataReporter.Owner owner) {
        return REPORTER.ownerCurrent(owner);
    }

    static long pauseForAuthentication() {
        return REPORTER.pause();
    }

    static void resumeAfterAuthentication(long token) {
        REPORTER.resume(token);
    }

    private static AppClientMetadataReporter.Owner identity(long generation) {
        String base = AppIdentityClient.clientMetadataApiBase();
        String userId = AppEventClient.userId();
        String token = AppEventClient.sessionToken();
        // Any missing piece yields null, which the reporter treats as nothing to report.
        if (base.isEmpty() || userId.isEmpty() || token.isEmpty()) return null;
        return new AppClientMetadataReporter.Owner(
                base,
                AppIdentityClient.clientMetadataInstallEpoch(),
                userId,
                token,
                generation
        );
    }

    /**
     * A 401 refreshes the session once and sends again under the renewed owner, which must still
     * be current.
     */
    private static JSONObject send(AppClientMetadataReporter.Owner owner, JSONObject snapshot)
            throws Exception {
        try {
            return AppIdentityClient.putClientMetadata(owner, snapshot);
        } catch (AppClientMetadataHttp.StatusException error) {
            // Only a 401 for an owner that is still current is retried. Any other status, or an
            // owner retired by a pause or an identity change, rethrows the original error.
            if (error.statusCode != HttpURLConnection.HTTP_UNAUTHORIZED
                    || !ownerCurrent(owner)) {
                throw error;
            }
            String fresh = AppIdentityClient.refreshAfterUnauthorized(
                    owner.sessionToken,
                    owner.userId
            );
            // The session is read again and must carry exactly the refreshed token and the same
            // user id; otherwise the original 401 is rethrown.
            AppClientMetadataReporter.Owner renewed = identity(owner.generation);
            if (fresh == null || renewed == null || !fresh.equals(renewed.sessionToken)
                    || !owner.userId.equals(renewed.userId)) {
                throw error;
            }
            return AppIdentityClient.putClientMetadata(renewed, snapshot);
        }
    }
}
