/*
 * Sets up Firebase for messaging while keeping automatic token generation off. initialize reuses
 * the default FirebaseApp or creates one from options(), which prefers values from the app's
 * resources and otherwise builds options from the four explicit arguments. options() returns null
 * unless all four values are non-blank. Any runtime failure or incomplete configuration makes
 * initialize return false.
 */
package com.altedex.app;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;

final class AppFirebaseConfiguration {
    private AppFirebaseConfiguration() {}

    static boolean initialize(Context context) {
        if (context == null) return false;
        try {
            FirebaseApp app;
            try {
                // getInstance throws IllegalStateException when no default app exists yet, which
                // is the cue to build one.
                app = FirebaseApp.getInstance();
            } catch (IllegalStateException ignored) {
                FirebaseOptions options = options(
                    context,
                    "",
                    "",
                    "",
                    "");
                if (!hasRequiredValues(options)) return false;
                app = FirebaseApp.initializeApp(context.getApplicationContext(), options);
            }
            // An app that already exists is still rejected if its options lack any required value.
            if (app == null || !hasRequiredValues(app.getOptions())) return false;
            // Turns off automatic messaging token generation, so registration happens only when it
            // is requested explicitly.
            FirebaseMessaging.getInstance().setAutoInitEnabled(false);
            return true;
        } catch (RuntimeException ignored) {
            // Any Firebase failure is reported as not configured.
            return false;
        }
    }

    static FirebaseOptions options(
        Context context,
        String applicationId,
        String apiKey,
        String projectId,
        String gcmSenderId
    ) {
        FirebaseOptions resourceOptions = null;
        if (context != null) {
            try {
                resourceOptions = FirebaseOptions.fromResource(context);
            } catch (RuntimeException ignored) {
                resourceOptions = null;
            }
        }
        return options(
            resourceOptions,
            applicationId,
            apiKey,
            projectId,
            gcmSenderId);
    }

    static FirebaseOptions options(
        FirebaseOptions resourceOptions,
        String applicationId,
        String apiKey,
        String projectId,
        String gcmSenderId
    ) {
        // Complete resource options win outright; the explicit arguments are then ignored.
        if (hasRequiredValues(resourceOptions)) return resourceOptions;

        String trimmedApplicationId = trim(applicationId);
        String trimmedApiKey = trim(apiKey);
        String trimmedProjectId = trim(projectId);
        String trimmedSenderId = trim(gcmSenderId);
        if (trimmedApplicationId.isEmpty()
            || trimmedApiKey.isEmpty()
            || trimmedProjectId.isEmpty()
            || trimmedSenderId.isEmpty()) {
            return null;
        }

        try {
            return new FirebaseOptions.Builder()
                .setApplicationId(trimmedApplicationId)
                .setApiKey(trimmedApiKey)
                .setProjectId(trimmedProjectId)
                .setGcmSenderId(trimmedSenderId)
                .build();
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    static boolean hasRequiredValues(FirebaseOptions options) {
        // A null or whitespace-only value counts as missing.
        return options != null
            && !trim(options.getApplicationId()).isEmpty()
            && !trim(options.getApiKey()).isEmpty()
            && !trim(options.getProjectId()).isEmpty()
            && !trim(options.getGcmSenderId()).isEmpty();
    }

    private static String trim(String value) {
        return value == null ? "" : value.trim();
    }
}
