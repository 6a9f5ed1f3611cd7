package com.altedex.app;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Asks the API for the latest release (GET /app/releases/latest) and reports it on the main
 * thread only when it is newer than this build; otherwise the release is null.
 */
final class AppUpdateClient {
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "altedex-app-update");
        thread.setDaemon(true);
        return thread;
    });
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final int MAX_RESPONSE_BYTES = 32 * 1024;

    interface Callback {
        void onComplete(Release release, Exception error);
    }

    static final class Release {
        final String versionName;
        final int versionCode;
        /** An https download page, or "" when the server gave none. */
        final String url;

        Release(String versionName, int versionCode, String url) {
            this.versionName = versionName;
            this.versionCode = versionCode;
            this.url = url;
        }
    }

    private final String apiBaseUrl;

    AppUpdateClient(String apiBaseUrl) {
        String base = apiBaseUrl == null ? "" : apiBaseUrl.trim();
        while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        this.apiBaseUrl = base;
    }

    void checkLatest(Callback callback) {
        EXECUTOR.execute(() -> {
            Release release = null;
            Exception error = null;
            try {
                if (apiBaseUrl.isEmpty()) {
                    throw new IOException("The App API is not configured for this build.");
                }
                release = newer(AppCatalogEpisodeResolver.getJson(
                        apiBaseUrl + "/app/releases/latest", MAX_RESPONSE_BYTES), BuildConfig.VERSION_CODE);
            } catch (Exception caught) {
                error = caught;
            }
            Release finalRelease = release;
            Exception finalError = error;
            if (callback != null) MAIN.post(() -> callback.onComplete(finalRelease, finalError));
        });
    }

    /**
     * versionCode must be a positive whole JSON number and versionName a non-blank string; a url
     * that is not https is dropped. A release not above installedCode gives null.
     */
    static Release newer(JSONObject body, int installedCode) throws IOException {
        Object code = body.opt("versionCode");
        Object name = body.opt("versionName");
        Object url = body.opt("url");
        if (!(code instanceof Number)
                || ((Number) code).doubleValue() != ((Number) code).intValue()
                || ((Number) code).intValue() <= 0
                || !(name instanceof String)
                || ((String) name).trim().isEmpty()) {
            throw new IOException("The release response was invalid.");
        }
        int versionCode = ((Number) code).intValue();
        if (versionCode <= installedCode) return null;
        String link = url instanceof String && ((String) url).trim().startsWith("https://")
                ? ((String) url).trim() : "";
        return new Release(((String) name).trim(), versionCode, link);
    }
}
