package com.altedex.app;

import android.content.SharedPreferences;
import android.os.Build;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.Executor;

import org.json.JSONObject;

/**
 * Reports this client's metadata once per identity and snapshot. While any authentication pause
 * is open nothing is captured or sent, and every owner captured before a pause is retired.
 */
final class AppClientMetadataReporter {
    static final String REPORTED_KEY = "client_metadata_reported_v1";

    /** The session a snapshot is reported for, bound to the install epoch and pause generation. */
    static final class Owner {
        final String apiBase;
        final long installEpoch;
        final String userId;
        final String sessionToken;
        final long generation;

        Owner(String apiBase, long installEpoch, String userId, String sessionToken, long generation) {
            this.apiBase = apiBase;
            this.installEpoch = installEpoch;
            this.userId = userId;
            this.sessionToken = sessionToken;
            this.generation = generation;
        }

        boolean sameAs(Owner other) {
            return other != null
                    && installEpoch == other.installEpoch
                    && generation == other.generation
                    && apiBase.equals(other.apiBase)
                    && userId.equals(other.userId)
                    && sessionToken.equals(other.sessionToken);
        }
    }

    /** Returns the owner for the current session, or null when there is no API base or session. */
    interface Identity {
        Owner current(long generation);
    }

    interface Sender {
        JSONObject put(Owner owner, JSONObject snapshot) throws Exception;
    }

    private final Object lock = new Object();
    private final Executor executor;
    private final Identity identity;
    private final Sender sender;
    private final HashSet<Long> pauses = new HashSet<>();
    private long lastPause;
    private long generation;
    private boolean scheduled;
    private SharedPreferences preferences;

    AppClientMetadataReporter(Executor executor, Identity identity, Sender sender) {
        this.executor = executor;
        this.identity = identity;
        this.sender = sender;
    }

    void start(SharedPreferences preferences) {
        synchronized (lock) {
            this.preferences = preferences;
        }
        requestReport();
    }

    /** Token 0 is never handed out, so resuming it does nothing. */
    long pause() {
        synchronized (lock) {
            generation++;
            pauses.add(++lastPause);
            return lastPause;
        }
    }

    void resume(long token) {
        boolean report;
        synchronized (lock) {
            report = pauses.remove(token) && pauses.isEmpty();
        }
        if (report) requestReport();
    }

    boolean ownerCurrent(Owner owner) {
        if (owner == null) return false;
        // Read outside the lock; the identity source takes its own locks.
        Owner now = identity.current(owner.generation);
        synchronized (lock) {
            return pauses.isEmpty() && owner.generation == generation && owner.sameAs(now);
        }
    }

    Owner currentOwner() {
        long current;
        synchronized (lock) {
            if (!pauses.isEmpty()) return null;
            current = generation;
        }
        Owner owner = identity.current(current);
        return ownerCurrent(owner) ? owner : null;
    }

    /** Requests made while a report is queued share it. */
    void requestReport() {
        synchronized (lock) {
            if (preferences == null || scheduled) return;
            scheduled = true;
        }
        executor.execute(this::report);
    }

    private void report() {
        SharedPreferences local;
        synchronized (lock) {
            scheduled = false;
            local = preferences;
        }
        Owner owner = currentOwner();
        if (owner == null) return;
        try {
            JSONObject snapshot = snapshot();
            String hash = hash(owner, snapshot);
            if (hash.equals(local.getString(REPORTED_KEY, ""))) return;
            sender.put(owner, snapshot);
            // Kept only after the server accepted it, so a failed report is sent again on the
            // next launch, sign-in or language change.
            local.edit().putString(REPORTED_KEY, hash).apply();
        } catch (Exception ignored) {
            // Metadata is best effort and never disturbs the session.
        }
    }

    static JSONObject snapshot() throws Exception {
        String language = AppEventClient.appLanguage();
        return new JSONObject()
                .put("platform", "android")
                .put("appVersion", BuildConfig.VERSION_NAME)
                .put("appVersionCode", BuildConfig.VERSION_CODE)
                .put("osApiLevel", Build.VERSION.SDK_INT)
                .put("deviceModel", Build.MODEL == null ? "" : Build.MODEL.trim())
                .put("appLanguage", language.isEmpty() ? JSONObject.NULL : language);
    }

    /** The stored hash names the API base and user, never the raw values. */
    private static String hash(Owner owner, JSONObject snapshot) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                (owner.apiBase + "\n" + owner.userId + "\n" + snapshot)
                        .getBytes(StandardCharsets.UTF_8));
        StringBuilder out = new StringBuilder(64);
        for (byte b : digest) out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return out.toString();
    }
}
