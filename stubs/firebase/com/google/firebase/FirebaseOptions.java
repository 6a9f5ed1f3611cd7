/*
 * Stand-in for Firebase, whose push service can't be reached here: the options the app reads,
 * built in code or from the google_* string resources.
 */
package com.google.firebase;

import android.content.Context;

/**
 * Keeps only the app id, API key, project id and sender id. The library's options also carry the
 * database URL, storage bucket and Analytics tracking id, which this stub neither reads nor
 * stores.
 */
public final class FirebaseOptions {
    private final String applicationId;
    private final String apiKey;
    private final String projectId;
    private final String gcmSenderId;

    private FirebaseOptions(Builder builder) {
        applicationId = builder.applicationId;
        apiKey = builder.apiKey;
        projectId = builder.projectId;
        gcmSenderId = builder.gcmSenderId;
    }

    /** Null when the app ships no google_app_id. */
    public static FirebaseOptions fromResource(Context context) {
        String applicationId = string(context, "google_app_id");
        if (applicationId.isEmpty()) return null;
        return new Builder()
                .setApplicationId(applicationId)
                .setApiKey(string(context, "google_api_key"))
                .setProjectId(string(context, "project_id"))
                .setGcmSenderId(string(context, "gcm_defaultSenderId"))
                .build();
    }

    private static String string(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? "" : context.getString(id).trim();
    }

    public String getApplicationId() { return applicationId; }

    public String getApiKey() { return apiKey; }

    public String getProjectId() { return projectId; }

    public String getGcmSenderId() { return gcmSenderId; }

    public static final class Builder {
        private String applicationId;
        private String apiKey;
        private String projectId;
        private String gcmSenderId;

        public Builder setApplicationId(String value) { applicationId = value; return this; }

        public Builder setApiKey(String value) { apiKey = value; return this; }

        public Builder setProjectId(String value) { projectId = value; return this; }

        public Builder setGcmSenderId(String value) { gcmSenderId = value; return this; }

        public FirebaseOptions build() {
            if (applicationId == null || applicationId.trim().isEmpty()) {
                throw new IllegalArgumentException("ApplicationId must be set.");
            }
            return new FirebaseOptions(this);
        }
    }
}
