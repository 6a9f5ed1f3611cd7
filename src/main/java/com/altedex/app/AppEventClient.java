/*
 * Collects analytics events into a JSON queue kept in SharedPreferences and uploads them in
 * batches to the ingest endpoint on one daemon scheduler thread, only while analytics consent is
 * granted. All mutable static state, including the account identity, consent, market settings and
 * the queue itself, is guarded by LOCK, and methods ending in Locked expect the caller to hold it.
 * Identity transitions are recorded while the lock is held and handed to listeners only after it
 * is released, through drainIdentityChanges and notifyIdentityScopeChanged. initialize must run
 * before the identity setters; track initializes lazily with an empty base URL, which leaves
 * uploads disabled. Each queued entry carries an encrypted owner, and drainQueue sends it only
 * when that owner is a guest or the current user, with that user's bearer token, and drops entries
 * whose owner is another user or cannot be read.
 */
package com.altedex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AppEventClient {
  private static final String TAG = "LumaAppEvents";
  private static final String PREFS = "altedex_app_events";
  private static final String ANONYMOUS_ID_KEY = "anonymous_id_v1";
  private static final String ANALYTICS_CONSENT_KEY = "analytics_consent_granted_v1";
  private static final String MARKET_COUNTRY_KEY = "market_country_v1";
  private static final String APP_LANGUAGE_KEY = "app_language_v1";

  /**
   * Base delay for backoff: retry doubles it for each earlier attempt and caps the result at
   * MAX_RETRY_MS.
   */
  private static final long INITIAL_RETRY_MS = 5_000L;
  private static final long MAX_RETRY_MS = TimeUnit.HOURS.toMillis(1);
  /**
   * With 25 events per POST and at most 4 POSTs per drain run, one run can send up to 100 events,
   * the same as MAX_QUEUE_SIZE.
   */
  private static final int BATCH_SIZE = 25;
  private static final int MAX_BATCHES_PER_RUN = 4;
  /**
   * track removes the oldest entries once the queue grows past this size.
   */
  private static final int MAX_QUEUE_SIZE = 100;
  /**
   * retry drops an entry instead of rescheduling it when its attempt count would reach 8, so a
   * failing event is posted at most eight times.
   */
  private static final int MAX_ATTEMPTS = 8;
  /**
   * Returned by postBatch and postBatchAttempt when consent was withdrawn or its generation
   * changed; being negative, it never collides with an HTTP status.
   */
  private static final int CONSENT_REVOKED = -2;

  /**
   * Guards every mutable static field and each read-modify-write of the persisted queue.
   */
  private static final Object LOCK = new Object();
  /**
   * A single thread runs drains one after another, so two drainQueue calls never overlap; the
   * daemon flag keeps it from holding the process open.
   */
  private static final ScheduledExecutorService EXECUTOR =
      Executors.newSingleThreadScheduledExecutor(
          runnable -> {
            Thread thread = new Thread(runnable, "altedex-event-uploader");
            thread.setDaemon(true);
            return thread;
          });
  /**
   * True while a drain is scheduled but not yet started; scheduleDrain ignores requests during
   * that time, so the earliest pending request's delay wins.
   */
  private static final AtomicBoolean DRAIN_SCHEDULED = new AtomicBoolean(false);
  private static final java.util.concurrent.CopyOnWriteArraySet<ContextChangeListener>
      CONTEXT_CHANGE_LISTENERS = new java.util.concurrent.CopyOnWriteArraySet<>();
  private static final java.util.concurrent.CopyOnWriteArraySet<Runnable> IDENTITY_SCOPE_LISTENERS =
      new java.util.concurrent.CopyOnWriteArraySet<>();
  /**
   * FIFO of identity transitions recorded under LOCK and delivered outside it by
   * drainIdentityChanges.
   */
  private static final ArrayDeque<IdentityChange> IDENTITY_CHANGES = new ArrayDeque<>();
  /**
   * Lets only one thread at a time deliver identity changes, so listeners see them in the order
   * they were queued.
   */
  private static final java.util.concurrent.atomic.AtomicBoolean IDENTITY_CHANGE_DISPATCHING =
      new java.util.concurrent.atomic.AtomicBoolean(false);
  /**
   * Connections currently posting, compared by identity; setAnalyticsConsent(false) disconnects
   * each of them.
   */
  private static final Set<HttpURLConnection> ACTIVE_BATCH_CONNECTIONS =
      Collections.newSetFromMap(new IdentityHashMap<>());
  /**
   * Null until initialize runs; isInitialized and the setters use it as the initialized flag.
   */
  private static volatile SharedPreferences preferences;

  private static String ingestUrl = "";
  private static String anonymousId = "";
  private static String userId = "";
  private static String sessionToken = "";
  private static String refreshToken = "";
  private static long sessionExpiresAtMs = 0L;
  private static String userEmail = "";
  /**
   * Encrypted form of userId stamped on each tracked event as its queue owner; empty while signed
   * out.
   */
  private static String encryptedQueueOwnerId = "";
  /**
   * Bumped when the user changes, when a session token appears or disappears, and on
   * invalidateProgressIdentity; an IdentityScope holding an older value is no longer current.
   */
  private static long progressIdentityGeneration = 0L;
  /**
   * Set when a scope notification is requested while LOCK is held; flushIdentityScopeNotifications
   * delivers it after release.
   */
  private static boolean identityScopeNotificationPending = false;
  private static boolean analyticsConsent = false;
  /**
   * Bumped on every consent write, even of the same value, so any upload that captured an earlier
   * generation stops.
   */
  private static long analyticsConsentGeneration = 0L;
  /**
   * Created once per class load, so every event from one process run shares it.
   */
  private static final String sessionId = UUID.randomUUID().toString();
  private static String appVersion = "unknown";
  private static String appLanguage = "";
  private static String videoLanguage = "";
  private static String marketCountry = "";

  private AppEventClient() {}

  static void initialize(Context context, String apiBaseUrl) {
    synchronized (LOCK) {
      // Captured before the stored identity is loaded; on a first call it is empty, so a stored
      // signed-in user counts as a change.
      String previousUserId = userId;
      Context application = context.getApplicationContext();
      preferences = application.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
      String base = apiBaseUrl == null ? "" : apiBaseUrl.trim();
      // Trailing slashes are stripped so the path joins with one slash, e.g. a base ending in "//"
      // still yields base + "/app/events"; a null or blank base leaves ingestUrl empty, which
      // disables track and drainQueue.
      while (base.endsWith("/")) {
        base = base.substring(0, base.length() - 1);
      }
      ingestUrl = base.isEmpty() ? "" : base + "/app/events";

      // Generated once and persisted, then reused across launches until sign-out rotates it.
      anonymousId = preferences.getString(ANONYMOUS_ID_KEY, "");
      if (anonymousId.isEmpty()) {
        anonymousId = UUID.randomUUID().toString();
        preferences.edit().putString(ANONYMOUS_ID_KEY, anonymousId).apply();
      }

      try {
        AppIdentityStorage.Identity identity = AppIdentityStorage.readOrMigrate(preferences);
        userId = identity.userId;
        sessionToken = identity.sessionToken;
        refreshToken = identity.refreshToken;
        sessionExpiresAtMs = identity.expiresAtMs;
        userEmail = identity.email;
        encryptedQueueOwnerId = AppIdentityStorage.encryptQueueOwner(userId);
        // Throws if the rewritten queue cannot be committed, which also lands in the catch below.
        migrateQueueIdentityLocked();
      } catch (Exception error) {
        // Any failure to read, migrate or encrypt the identity signs out fully and keeps only
        // guest entries in the queue.
        AppIdentityStorage.clear(preferences);
        userId = "";
        sessionToken = "";
        refreshToken = "";
        sessionExpiresAtMs = 0L;
        userEmail = "";
        encryptedQueueOwnerId = "";
        discardAuthenticatedEventsLocked();
      }
      if (!previousUserId.equals(userId)) {
        progressIdentityGeneration += 1L;
      }
      // The generation is bumped even when the stored value matches, invalidating any generation
      // snapshot taken before this call.
      analyticsConsent = preferences.getBoolean(ANALYTICS_CONSENT_KEY, false);
      analyticsConsentGeneration += 1L;
      // Without stored consent the whole queue is deleted.
      if (!analyticsConsent) {
        preferences.edit().remove("pending_events_v1").apply();
      }

      try {
        // A failed package lookup or an empty versionName both give "unknown".
        String name = application.getPackageManager()
            .getPackageInfo(application.getPackageName(), 0).versionName;
        appVersion = name == null || name.isEmpty() ? "unknown" : name;
      } catch (Exception ignored) {
        appVersion = "unknown";
      }
      // App language comes from the persisted market selection.
      appLanguage = preferences.getString(APP_LANGUAGE_KEY, "");
      // Video language starts empty until setEffectiveVideoLanguage is called.
      videoLanguage = "";
      marketCountry = preferences.getString(MARKET_COUNTRY_KEY, "");
      // Queued under the lock and delivered by drainIdentityChanges once the lock is released.
      if (!previousUserId.equals(userId)) {
        queueIdentityChangedLocked(previousUserId, "", userId);
      }
    }
    // Order after release: identity-change listeners, then scope listeners, then a drain one
    // second later.
    drainIdentityChanges();
    notifyIdentityScopeChanged();
    scheduleDrain(1000L);
  }

  static void setMarketSelection(String country, String language) {
    synchronized (LOCK) {
      // Locale.ROOT keeps the upper-casing independent of the device's default locale.
      marketCountry = country == null ? "" : country.trim().toUpperCase(java.util.Locale.ROOT);
      appLanguage = language == null ? "" : language.trim();
      // Before initialize the values stay in memory only, and initialize later replaces them with
      // the stored ones.
      if (preferences != null) {
        preferences.edit()
            .putString(MARKET_COUNTRY_KEY, marketCountry)
            .putString(APP_LANGUAGE_KEY, appLanguage)
            .apply();
      }
    }
    // Listeners run outside LOCK; a RuntimeException from one is swallowed so the rest still run.
    for (ContextChangeListener listener : CONTEXT_CHANGE_LISTENERS) {
      try {
        listener.onMarketSelectionChanged();
      } catch (RuntimeException ignored) {
      }
    }
  }

  static void addContextChangeListener(ContextChangeListener listener) {
    if (listener == null) return;
    CONTEXT_CHANGE_LISTENERS.add(listener);
    // Deliver the current identity and market selection to the new listener.
    try {
      // Replays the current user with empty previous values, on the caller's thread and outside
      // LOCK.
      listener.onIdentityChanged("", "", userId());
    } catch (RuntimeException ignored) {
    }
    try {
      listener.onMarketSelectionChanged();
    } catch (RuntimeException ignored) {
    }
  }

  static String marketCountry() { synchronized (LOCK) { return marketCountry; } }

  static String appLanguage() { synchronized (LOCK) { return appLanguage; } }

  static String appVersion() { synchronized (LOCK) { return appVersion; } }

  static boolean isInitialized() { synchronized (LOCK) { return preferences != null; } }

  static void setEffectiveVideoLanguage(String code) {
    synchronized (LOCK) {
      String trimmed = code == null ? "" : code.trim();
      // Accepts a two- or three-letter language followed by hyphen subtags of 2 to 8 letters or
      // digits, at most 32 characters, in any case; e.g. "english" fails and clears the value.
      if (trimmed.length() > 32 || !trimmed.matches("(?i)[a-z]{2,3}(?:-[a-z0-9]{2,8})*")) {
        videoLanguage = "";
        return;
      }
      java.util.Locale locale = java.util.Locale.forLanguageTag(trimmed);
      // Canonicalizes the tag, e.g. "en-us" becomes "en-US"; a tag the locale parser leaves
      // without a language clears the value.
      videoLanguage = locale.getLanguage().isEmpty() ? "" : locale.toLanguageTag();
    }
  }

  static String effectiveVideoLanguage() { synchronized (LOCK) { return videoLanguage; } }

  static String anonymousId() { synchronized (LOCK) { return anonymousId; } }

  static String userId() { synchronized (LOCK) { return userId; } }

  static long progressIdentityGeneration() {
    synchronized (LOCK) {
      return progressIdentityGeneration;
    }
  }

  static void invalidateProgressIdentity() {
    synchronized (LOCK) {
      // Every IdentityScope captured before this bump stops being current.
      progressIdentityGeneration += 1L;
    }
    notifyIdentityScopeChanged();
  }

  static IdentityScope captureIdentityScope(String expectedSessionToken) {
    synchronized (LOCK) {
      // Null unless the given token is the current non-empty session token of a signed-in user, so
      // a caller holding a replaced token gets no scope.
      if (expectedSessionToken == null || expectedSessionToken.isEmpty()
          || !expectedSessionToken.equals(sessionToken) || userId.isEmpty()) {
        return null;
      }
      return new IdentityScope(userId, progressIdentityGeneration);
    }
  }

  static IdentityScope captureIdentityScope() {
    synchronized (LOCK) {
      // Requires only a signed-in user who has a session token.
      if (userId.isEmpty() || sessionToken.isEmpty()) return null;
      return new IdentityScope(userId, progressIdentityGeneration);
    }
  }

  private static boolean identityScopeCurrentLocked(IdentityScope expected) {
    // Current only if no generation bump has happened since capture and the same user is still
    // signed in with a token.
    return expected != null && expected.generation == progressIdentityGeneration
        && expected.userId.equals(userId) && !userId.isEmpty() && !sessionToken.isEmpty();
  }

  static boolean isIdentityScopeCurrent(IdentityScope expected) {
    synchronized (LOCK) {
      return identityScopeCurrentLocked(expected);
    }
  }

  interface IdentityScopeAction {
    void run() throws Exception;
  }

  /**
   * The action runs while LOCK is held, so no identity change can interleave with it; exceptions
   * propagate, and notifications it triggers are deferred and flushed in the finally block even on
   * failure.
   */
  static boolean runWithIdentityScope(IdentityScope expected, IdentityScopeAction action)
      throws Exception {
    try {
      synchronized (LOCK) {
        if (!identityScopeCurrentLocked(expected)) return false;
        action.run();
        return true;
      }
    } finally {
      // Deliver notifications queued during the action once the lock is released.
      flushIdentityScopeNotifications();
    }
  }

  static void addIdentityScopeListener(Runnable listener) {
    if (listener != null) IDENTITY_SCOPE_LISTENERS.add(listener);
  }

  private static void notifyIdentityScopeChanged() {
    // Running listeners here would run them under LOCK, so the notification is only flagged.
    if (Thread.holdsLock(LOCK)) {
      // Deliver after the current holder releases the lock.
      identityScopeNotificationPending = true;
      return;
    }
    for (Runnable listener : IDENTITY_SCOPE_LISTENERS) {
      try {
        listener.run();
      } catch (RuntimeException ignored) {
      }
    }
  }

  private static void flushIdentityScopeNotifications() {
    // A nested call inside a LOCK holder returns; the outermost caller flushes once the lock is
    // free.
    if (Thread.holdsLock(LOCK)) return;
    // Pending identity changes are delivered before the scope notification.
    drainIdentityChanges();
    boolean pending;
    synchronized (LOCK) {
      pending = identityScopeNotificationPending;
      identityScopeNotificationPending = false;
    }
    if (pending) notifyIdentityScopeChanged();
  }

  static String sessionToken() { synchronized (LOCK) { return sessionToken; } }
  static String refreshToken() { synchronized (LOCK) { return refreshToken; } }
  static long sessionExpiresAtMs() { synchronized (LOCK) { return sessionExpiresAtMs; } }

  static String userIdForAccessToken(String token) {
    // Returns the current user id only for the exact current session token, otherwise "";
    // postBatch uses it to confirm a refreshed token still belongs to the batch owner.
    synchronized (LOCK) { return token != null && !token.isEmpty() && token.equals(sessionToken) ? userId : ""; }
  }
  static String userEmail() { synchronized (LOCK) { return userEmail; } }

  static void setAnalyticsConsent(boolean consent) {
    synchronized (LOCK) {
      // Before initialize only memory is updated, and initialize later replaces the value with the
      // stored one.
      analyticsConsent = consent;
      analyticsConsentGeneration += 1L;
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit()
            .putBoolean(ANALYTICS_CONSENT_KEY, consent);
        if (!consent) {
          // Withdrawal deletes the queue and disconnects in-flight uploads; the bumped generation
          // makes them report CONSENT_REVOKED, and drainQueue's error path checks the generation
          // first, so an aborted upload is not rescheduled.
          editor.remove("pending_events_v1");
          for (HttpURLConnection connection : ACTIVE_BATCH_CONNECTIONS) {
            try {
              connection.disconnect();
            } catch (Exception ignored) {
            }
          }
          ACTIVE_BATCH_CONNECTIONS.clear();
        }
        editor.apply();
      }
    }
  }

  static boolean isAnalyticsConsentGranted() {
    synchronized (LOCK) { return analyticsConsent; }
  }

  static long snapshotAnalyticsConsentGeneration() {
    // Returns -1 without consent; isAnalyticsConsentGenerationCurrent rejects negatives, so such a
    // snapshot is never current.
    synchronized (LOCK) { return analyticsConsent ? analyticsConsentGeneration : -1L; }
  }

  static boolean isAnalyticsConsentGenerationCurrent(long generation) {
    synchronized (LOCK) {
      // E.g. a snapshot of 3 taken while granted goes stale after a revoke and a new grant, which
      // move the generation to 5.
      return analyticsConsent && generation >= 0L && generation == analyticsConsentGeneration;
    }
  }

  static void setIdentity(
      String id,
      String token,
      String refresh,
      long expiresAtMs,
      String email) {
    try {
      synchronized (LOCK) {
        // Thrown before any change; the finally block still flushes queued notifications.
        if (preferences == null) throw new IllegalStateException("App identity storage is not initialized");
        String previousUserId = userId;
        String previousAccessToken = sessionToken;
        String nextUserId = id == null ? "" : id;
        String nextAccessToken = token == null ? "" : token;
        String nextRefreshToken = refresh == null ? "" : refresh;
        String nextEmail = email == null ? "" : email;
        String nextQueueOwnerId;
        // Owner encryption and the storage write happen before memory is touched, so a failure
        // leaves the old values to be wiped by the catch.
        try {
          nextQueueOwnerId = AppIdentityStorage.encryptQueueOwner(nextUserId);
          AppIdentityStorage.write(
              preferences,
              nextUserId,
              nextAccessToken,
              nextRefreshToken,
              expiresAtMs,
              nextEmail);
          // A token refresh for the same user keeps the generation; a different user, or a token
          // going from empty to set or back, bumps it.
          if (!userId.equals(nextUserId)
              || sessionToken.isEmpty() != nextAccessToken.isEmpty()) {
            progressIdentityGeneration += 1L;
          }
          userId = nextUserId;
          sessionToken = nextAccessToken;
          refreshToken = nextRefreshToken;
          // A negative expiry is held as 0.
          sessionExpiresAtMs = Math.max(0L, expiresAtMs);
          userEmail = nextEmail;
          encryptedQueueOwnerId = nextQueueOwnerId;
        } catch (Exception error) {
          // On a storage failure the account is signed out, the change is queued, only guest
          // events are kept, and the caller gets an exception.
          progressIdentityGeneration += 1L;
          AppIdentityStorage.clear(preferences);
          userId = "";
          sessionToken = "";
          refreshToken = "";
          sessionExpiresAtMs = 0L;
          userEmail = "";
          encryptedQueueOwnerId = "";
          // Drop queued events that belong to an account.
          queueIdentityChangedLocked(previousUserId, previousAccessToken, "");
          discardAuthenticatedEventsLocked();
          throw new IllegalStateException("Could not securely store the account session");
        }
        // Queued even when the user is unchanged, so listeners also learn of a replaced access
        // token.
        queueIdentityChangedLocked(previousUserId, previousAccessToken, userId);
      }
      // Drains at once, since events owned by the new user may now be sendable.
      scheduleDrain(0L);
    } finally {
      drainIdentityChanges();
      notifyIdentityScopeChanged();
    }
  }

  static void clearIdentityAndStartGuestSession() {
    try {
      synchronized (LOCK) {
        // Does nothing before initialize, though the finally block still flushes notifications.
        if (preferences == null) return;
        clearIdentityAndStartGuestSessionLocked();
      }
      scheduleDrain(0L);
    } finally {
      drainIdentityChanges();
      notifyIdentityScopeChanged();
    }
  }

  static boolean clearIdentityIfMatches(
      String expectedUserId,
      String expectedAccessToken,
      String expectedRefreshToken) {
    try {
      synchronized (LOCK) {
        // Clears only when user, access token and refresh token all still match, so a caller
        // holding an older session cannot sign out a newer one; otherwise returns false.
        if (preferences == null
            || expectedUserId == null
            || expectedUserId.isEmpty()
            || !expectedUserId.equals(userId)
            || expectedAccessToken == null
            || !expectedAccessToken.equals(sessionToken)
            || expectedRefreshToken == null
            || !expectedRefreshToken.equals(refreshToken)) {
          return false;
        }
        clearIdentityAndStartGuestSessionLocked();
      }
      scheduleDrain(0L);
      return true;
    } finally {
      drainIdentityChanges();
      notifyIdentityScopeChanged();
    }
  }

  private static void queueIdentityChangedLocked(
      String previousUserId,
      String previousAccessToken,
      String currentUserId) {
    IDENTITY_CHANGES.addLast(new IdentityChange(
        previousUserId, previousAccessToken, currentUserId));
  }

  private static void drainIdentityChanges() {
    // Under LOCK the call returns without delivering; the caller's own finally block delivers
    // later.
    if (Thread.holdsLock(LOCK)) return;
    // A thread that loses this race returns at once; the active dispatcher, after clearing the
    // flag, rechecks the queue and loops to pick up changes added meanwhile.
    while (IDENTITY_CHANGE_DISPATCHING.compareAndSet(false, true)) {
      try {
        while (true) {
          IdentityChange change;
          // Polled under LOCK but delivered outside it, so listeners may call back into this
          // class.
          synchronized (LOCK) { change = IDENTITY_CHANGES.pollFirst(); }
          if (change == null) break;
          for (ContextChangeListener listener : CONTEXT_CHANGE_LISTENERS) {
            try {
              listener.onIdentityChanged(
                  change.previousUserId, change.previousAccessToken, change.currentUserId);
            } catch (RuntimeException ignored) {
            }
          }
        }
      } finally {
        IDENTITY_CHANGE_DISPATCHING.set(false);
      }
      synchronized (LOCK) {
        if (IDENTITY_CHANGES.isEmpty()) return;
      }
    }
  }

  private static void clearIdentityAndStartGuestSessionLocked() {
    progressIdentityGeneration += 1L;
    String previousUserId = userId;
    String previousAccessToken = sessionToken;
    userId = "";
    sessionToken = "";
    refreshToken = "";
    sessionExpiresAtMs = 0L;
    userEmail = "";
    encryptedQueueOwnerId = "";
    queueIdentityChangedLocked(previousUserId, previousAccessToken, "");
    // Rotate the analytics identifier as part of sign-out.
    anonymousId = UUID.randomUUID().toString();
    JSONArray queue = readQueueLocked();
    JSONArray retained = new JSONArray();
    // Keeps guest entries and entries of other known users; drops malformed entries, unknown
    // owners and the signed-out user's entries, e.g. with user A signing out, entries owned by A
    // or with undecryptable owners go and guest entries stay.
    for (int index = 0; index < queue.length(); index += 1) {
      JSONObject item = queue.optJSONObject(index);
      JSONObject event = item == null ? null : item.optJSONObject("event");
      if (item == null || event == null) continue;
      String owner = queueOwnerId(item);
      // Drop entries with an unknown owner and those of the signed-out account.
      if (owner == null || (!previousUserId.isEmpty() && previousUserId.equals(owner))) {
        continue;
      }
      retained.put(item);
    }
    // The identity is removed, and the new anonymous id and filtered queue are written in one
    // edit.
    AppIdentityStorage.removeIdentity(preferences);
    preferences.edit()
        .putString(ANONYMOUS_ID_KEY, anonymousId)
        .putString("pending_events_v1", retained.toString())
        .apply();
  }

  static interface ContextChangeListener {
    void onMarketSelectionChanged();

    void onIdentityChanged(
        String previousUserId,
        String previousAccessToken,
        String currentUserId);
  }

  /**
   * Snapshot of a user and the generation when it was captured; the private constructor means only
   * the capture methods create one.
   */
  static final class IdentityScope {
    final String userId;
    final long generation;

    private IdentityScope(String userId, long generation) {
      this.userId = userId;
      this.generation = generation;
    }
  }

  /**
   * One queued identity transition; the previous token lets listeners act on the session that was
   * replaced.
   */
  private static final class IdentityChange {
    final String previousUserId;
    final String previousAccessToken;
    final String currentUserId;

    IdentityChange(
        String previousUserId,
        String previousAccessToken,
        String currentUserId) {
      this.previousUserId = previousUserId;
      this.previousAccessToken = previousAccessToken;
      this.currentUserId = currentUserId;
    }
  }

  static void track(
      Context context,
      String eventName,
      String contentId,
      String episodeId,
      String source,
      Object... properties) {
    synchronized (LOCK) {
      // initialize runs here while LOCK is held, so its identity delivery is deferred:
      // drainIdentityChanges returns early and the scope notification is only flagged.
      if (preferences == null) initialize(context, "");
      // Without an ingest URL or consent the event is discarded, not queued.
      if (ingestUrl.isEmpty() || !analyticsConsent) return;

      try {
        JSONObject event = new JSONObject();
        event.put("eventId", UUID.randomUUID().toString());
        event.put("eventName", eventName);
        event.put("occurredAt", timestamp());
        event.put("anonymousId", anonymousId);
        event.put("sessionId", sessionId);
        event.put("appVersion", appVersion);
        event.put("platform", "android");
        if (!appLanguage.isEmpty()) event.put("appLanguage", appLanguage);
        if (!videoLanguage.isEmpty()) event.put("videoLanguage", videoLanguage);
        if (contentId != null && !contentId.isEmpty()) event.put("contentId", contentId);
        if (episodeId != null && !episodeId.isEmpty()) event.put("episodeId", episodeId);
        if (source != null && !source.isEmpty()) event.put("source", source);

        JSONObject propertyObject = new JSONObject();
        if (properties != null) {
          // Properties alternate key and value, and a trailing unpaired key is ignored;
          // non-string, blank or over-48-character keys are skipped, strings are cut to 128
          // characters, numbers and booleans kept, other values dropped. E.g. ("screen", "home",
          // "count", 3, "x") gives {"screen":"home","count":3}.
          for (int index = 0; index + 1 < properties.length; index += 2) {
            Object key = properties[index];
            if (!(key instanceof String)) continue;
            String name = ((String) key).trim();
            if (name.isEmpty() || name.length() > 48) continue;
            Object value = properties[index + 1];
            if (value == null) continue;
            if (value instanceof String) {
              String text = (String) value;
              propertyObject.put(name, text.substring(0, Math.min(text.length(), 128)));
            } else if (value instanceof Number || value instanceof Boolean) {
              propertyObject.put(name, value);
            }
          }
        }
        if (propertyObject.length() > 0) event.put("properties", propertyObject);

        JSONArray queue = readQueueLocked();
        JSONObject item = new JSONObject();
        item.put("event", event);
        // Record the encrypted owner so the event is only sent under the same identity.
        item.put("identityUserIdEncrypted", encryptedQueueOwnerId);
        // attempts 0 and retryAt 0 make the entry due at the next drain.
        item.put("attempts", 0);
        item.put("retryAt", 0L);
        queue.put(item);
        while (queue.length() > MAX_QUEUE_SIZE) queue = removeAt(queue, 0);
        preferences.edit().putString("pending_events_v1", queue.toString()).apply();
      } catch (Exception ignored) {
        return;
      }
    }
    // If a drain is already pending, that one stays and this request is ignored.
    scheduleDrain(500L);
  }

  private static JSONArray readQueueLocked() {
    try {
      // Corrupt stored JSON reads as an empty queue, which the next write then replaces.
      return new JSONArray(preferences == null ? "[]" : preferences.getString("pending_events_v1", "[]"));
    } catch (org.json.JSONException ignored) {
      return new JSONArray();
    }
  }

  // Moves plain-text queue owners into the encrypted owner field; entries that
  // cannot be migrated are dropped.
  private static void migrateQueueIdentityLocked() throws Exception {
    JSONArray existing = readQueueLocked();
    JSONArray migrated = new JSONArray();
    boolean changed = false;
    for (int index = 0; index < existing.length(); index += 1) {
      JSONObject entry = existing.optJSONObject(index);
      if (entry == null) continue;
      JSONObject event = entry.optJSONObject("event");

      // Entries already in the encrypted format only get an empty owner filled
      // from the legacy fields.
      if (entry.has("identityUserIdEncrypted")) {
        Object encrypted = entry.opt("identityUserIdEncrypted");
        // A non-string owner field cannot be interpreted, so the entry is dropped.
        if (!(encrypted instanceof String)) {
          changed = true;
          continue;
        }
        String encryptedOwner = (String) encrypted;
        if (encryptedOwner.isEmpty()) {
          // An empty owner is filled from the legacy fields when they name a user; otherwise the
          // entry stays a guest entry.
          String userId = legacyQueueOwner(entry, event);
          if (!userId.isEmpty()) {
            try {
              entry.put("identityUserIdEncrypted", AppIdentityStorage.encryptQueueOwner(userId));
            } catch (Exception error) {
              changed = true;
              continue;
            }
            changed = true;
          }
        }
        if (entry.has("identityUserId")) {
          entry.remove("identityUserId");
          changed = true;
        }
        if (event != null && event.has("userId")) {
          event.remove("userId");
          changed = true;
        }
        migrated.put(entry);
        continue;
      }

      // Legacy entries get their owner, possibly "" for a guest, encrypted; the plain-text fields
      // are then removed.
      String userId = legacyQueueOwner(entry, event);
      try {
        entry.put("identityUserIdEncrypted", AppIdentityStorage.encryptQueueOwner(userId));
      } catch (Exception error) {
        changed = true;
        continue;
      }
      entry.remove("identityUserId");
      if (event != null) event.remove("userId");
      changed = true;
      migrated.put(entry);
    }
    // commit is synchronous, so a failed write throws and initialize falls back to clearing the
    // identity.
    if (changed && !preferences.edit().putString("pending_events_v1", migrated.toString()).commit()) {
      throw new IllegalStateException("Could not migrate event ownership metadata");
    }
  }


  // Returns the entry's owner user id, "" for a guest event, or null when the
  // owner cannot be determined.
  private static String queueOwnerId(JSONObject entry) {
    if (entry.has("identityUserIdEncrypted")) {
      Object encrypted = entry.opt("identityUserIdEncrypted");
      if (!(encrypted instanceof String)) return null;
      String encryptedOwner = (String) encrypted;
      // An empty owner means a guest only if no legacy owner field is set; otherwise the owner is
      // unknown and null is returned.
      if (encryptedOwner.isEmpty()) {
        JSONObject event = entry.optJSONObject("event");
        return entry.optString("identityUserId", "").isEmpty()
            && (event == null || event.optString("userId", "").isEmpty())
            ? ""
            : null;
      }
      try {
        // A decryption failure yields null, which callers treat as an unknown owner and drop.
        return AppIdentityStorage.decryptQueueOwner(encryptedOwner);
      } catch (Exception error) {
        return null;
      }
    }
    return legacyQueueOwner(entry, entry.optJSONObject("event"));
  }

  private static String legacyQueueOwner(JSONObject entry, JSONObject event) {
    String owner = entry.optString("identityUserId", "");
    // The entry-level field takes precedence over the event's own userId.
    return owner.isEmpty() && event != null ? event.optString("userId", "") : owner;
  }

  private static void discardAuthenticatedEventsLocked() {
    JSONArray existing = readQueueLocked();
    JSONArray retained = new JSONArray();
    for (int index = 0; index < existing.length(); index += 1) {
      JSONObject entry = existing.optJSONObject(index);
      JSONObject event = entry == null ? null : entry.optJSONObject("event");
      if (entry == null || event == null) continue;
      String encrypted = entry.optString("identityUserIdEncrypted", "");
      String legacy = legacyQueueOwner(entry, event);
      Object encryptedValue = entry.opt("identityUserIdEncrypted");
      // Keeps only guest entries: no encrypted owner field, or an empty string there, and no
      // legacy owner; any event userId is stripped.
      if ((!entry.has("identityUserIdEncrypted")
          || (encryptedValue instanceof String && encrypted.isEmpty())) && legacy.isEmpty()) {
        event.remove("userId");
        retained.put(entry);
      }
    }
    // Written with commit; initialize and setIdentity call this after clearing the identity.
    preferences.edit().putString("pending_events_v1", retained.toString()).commit();
  }

  private static void scheduleDrain(long delayMs) {
    // The flag is cleared inside the task before draining, so a drain requested while one is
    // running schedules a new one.
    if (!DRAIN_SCHEDULED.compareAndSet(false, true)) return;
    EXECUTOR.schedule(
        () -> {
          DRAIN_SCHEDULED.set(false);
          drainQueue();
        },
        Math.max(0L, delayMs),
        TimeUnit.MILLISECONDS);
  }

  private static void drainQueue() {
    String url;
    synchronized (LOCK) {
      // Without consent the queue is deleted instead of sent.
      if (!analyticsConsent) {
        if (preferences != null) preferences.edit().remove("pending_events_v1").apply();
        return;
      }
      url = ingestUrl;
    }
    if (url.isEmpty()) return;

    int index = 0;
    // index counts batches handled, not passes, so passes that only remove entries of other owners
    // do not use up the four-batch budget.
    while (index < MAX_BATCHES_PER_RUN) {
      ArrayList<JSONObject> batch = new ArrayList<>();
      ArrayList<JSONObject> crossUserEvents = new ArrayList<>();
      long now = System.currentTimeMillis();
      long nextRetryAt = Long.MAX_VALUE;
      long consentGeneration;
      String batchUserId = null;
      // Each pass rereads the queue under LOCK and collects up to 25 due entries; entries not yet
      // due only feed nextRetryAt.
      synchronized (LOCK) {
        if (!analyticsConsent) return;
        consentGeneration = analyticsConsentGeneration;
        JSONArray queue = readQueueLocked();
        for (int i = 0; i < queue.length(); i += 1) {
          JSONObject item = queue.optJSONObject(i);
          if (item == null) continue;
          long retryAt = item.optLong("retryAt", 0L);
          if (retryAt > now) {
            nextRetryAt = Math.min(nextRetryAt, retryAt);
          } else if (batch.size() < BATCH_SIZE && item.optJSONObject("event") != null) {
            String owner = queueOwnerId(item);
            // Only guest events and events of the current user are sent;
            // entries with another or unknown owner are dropped.
            if (owner == null || !owner.isEmpty() && !owner.equals(userId)) {
              crossUserEvents.add(item);
              continue;
            }
            // The first eligible owner fixes the batch, e.g. with user A signed in, a queue of
            // [guest, A, guest] gives a batch of both guest events, and A's event goes in the next
            // pass.
            if (batchUserId == null) {
              batchUserId = owner;
            }
            if (batchUserId.equals(owner)) {
              batch.add(item);
            }
          }
        }
      }

      if (!crossUserEvents.isEmpty()) removeSent(crossUserEvents);
      if (batch.isEmpty()) {
        // Only mismatched entries were found and they are now removed, so the loop reads the queue
        // again.
        if (!crossUserEvents.isEmpty()) continue;
        if (nextRetryAt != Long.MAX_VALUE) {
          // Nothing due: wake at the earliest retryAt, but no sooner than one second.
          scheduleDrain(Math.max(1000L, nextRetryAt - now));
        }
        return;
      }

      JSONArray events = new JSONArray();
      for (JSONObject item : batch) {
        events.put(item.optJSONObject("event"));
      }
      try {
        if (!isAnalyticsConsentGenerationCurrent(consentGeneration)) return;
        if (batchUserId == null) {
          batchUserId = "";
        }
        // A null batch owner here would mean no entry was picked, but the batch is non-empty, so
        // it is already set; the fallback keeps postBatch from receiving null.
        int statusCode = postBatch(url, events, batchUserId, consentGeneration);
        if (statusCode == CONSENT_REVOKED
            || !isAnalyticsConsentGenerationCurrent(consentGeneration)) {
          return;
        }
        // 2xx removes the batch; 3xx (redirects are not followed), 408, 429 and 5xx are retried;
        // any other status, including a 401 left after postBatch's refresh attempt, drops the
        // batch with a warning.
        if (statusCode >= 200 && statusCode < 300) {
          removeSent(batch);
        } else if (statusCode >= 300 && statusCode < 400
            || statusCode == 408 || statusCode == 429 || statusCode >= 500) {
          // 429 passes min(30000, 3600000) = 30000 ms, so retryAt is at least 30 s away; e.g. at
          // attempts 2 the 20 s backoff is raised to 30 s.
          retry(batch, statusCode == 429 ? Math.min(30_000L, MAX_RETRY_MS) : INITIAL_RETRY_MS);
          // Entries with a later retryAt are not due when this run starts, so it reschedules
          // itself at their retry time.
          scheduleDrain(INITIAL_RETRY_MS);
          return;
        } else {
          Log.w(TAG, "Dropping invalid event batch; HTTP " + statusCode);
          removeSent(batch);
        }
      } catch (Exception error) {
        // A failure after consent changed, including one caused by setAnalyticsConsent
        // disconnecting the upload, is neither logged nor retried.
        if (!isAnalyticsConsentGenerationCurrent(consentGeneration)) return;
        Log.w(TAG, "Event upload failed; events remain queued", error);
        retry(batch, INITIAL_RETRY_MS);
        scheduleDrain(INITIAL_RETRY_MS);
        return;
      }
      index += 1;
    }

    // Four batches were sent and more may remain; entries already due have retryAt 0 or a past
    // time, which clamps the delay to one second.
    long nextRetryAt = earliestRetryTime();
    if (nextRetryAt != Long.MAX_VALUE) {
      scheduleDrain(Math.max(1000L, nextRetryAt - System.currentTimeMillis()));
    } else if (hasPendingEvents()) {
      scheduleDrain(500L);
    }
  }


  private static int postBatch(String url, JSONArray events, String eventOwnerId, long consentGeneration) throws Exception {
    if (!isAnalyticsConsentGenerationCurrent(consentGeneration)) return CONSENT_REVOKED;
    String resolvedAccessToken;
    JSONArray validatedEvents = new JSONArray();
    synchronized (LOCK) {
      // A token is attached only when the batch owner is the current signed-in user; guest batches
      // go without Authorization.
      resolvedAccessToken = !eventOwnerId.isEmpty()
          && eventOwnerId.equals(userId)
          && !sessionToken.isEmpty()
          ? sessionToken
          : "";
      for (int index = 0; index < events.length(); index += 1) {
        JSONObject event = events.optJSONObject(index);
        if (event == null) continue;
        // Each event is copied through serialization before userId is removed, so the queued
        // objects are not modified.
        JSONObject safeEvent = new JSONObject(event.toString());
        safeEvent.remove("userId");
        validatedEvents.put(safeEvent);
      }
    }
    byte[] body = new JSONObject().put("events", validatedEvents).toString().getBytes(StandardCharsets.UTF_8);
    int statusCode = postBatchAttempt(url, body, resolvedAccessToken, consentGeneration);
    if (statusCode == CONSENT_REVOKED || !isAnalyticsConsentGenerationCurrent(consentGeneration)) {
      return CONSENT_REVOKED;
    }
    String refreshedAccessToken = null;
    // On a 401 a refresh is tried once; its token is used only if userIdForAccessToken maps it to
    // the batch owner, meaning it has become that user's current session token.
    if (statusCode == 401 && !resolvedAccessToken.isEmpty()) {
      if (!isAnalyticsConsentGenerationCurrent(consentGeneration)) return CONSENT_REVOKED;
      refreshedAccessToken = AppIdentityClient.refreshAfterUnauthorized(
          resolvedAccessToken, eventOwnerId);
      if (refreshedAccessToken != null
          && !refreshedAccessToken.isEmpty()
          && eventOwnerId.equals(userIdForAccessToken(refreshedAccessToken))) {
        statusCode = postBatchAttempt(url, body, refreshedAccessToken, consentGeneration);
        if (statusCode == CONSENT_REVOKED
            || !isAnalyticsConsentGenerationCurrent(consentGeneration)) {
          return CONSENT_REVOKED;
        }
      } else {
        refreshedAccessToken = null;
      }
    }
    // A second 401 with the refreshed token is passed to clearSessionAfterUnauthorized; the 401 is
    // returned, so drainQueue drops the batch.
    if (statusCode == 401 && refreshedAccessToken != null) {
      AppIdentityClient.clearSessionAfterUnauthorized(refreshedAccessToken, eventOwnerId);
    }
    return statusCode;
  }

  private static int postBatchAttempt(
      String urlValue, byte[] body, String resolvedAccessToken, long consentGeneration) throws Exception {
    if (!isAnalyticsConsentGenerationCurrent(consentGeneration)) return CONSENT_REVOKED;
    HttpURLConnection connection =
        (HttpURLConnection) new URL(urlValue).openConnection();
    // Registration and the consent check share LOCK with setAnalyticsConsent, so a withdrawal
    // either finds this connection in the set and disconnects it, or this check sees the new
    // generation.
    synchronized (LOCK) {
      if (!analyticsConsent || analyticsConsentGeneration != consentGeneration) {
        connection.disconnect();
        return CONSENT_REVOKED;
      }
      ACTIVE_BATCH_CONNECTIONS.add(connection);
    }
    // Redirects come back as 3xx statuses, which drainQueue retries.
    connection.setInstanceFollowRedirects(false);
    connection.setRequestMethod("POST");
    connection.setConnectTimeout(4_000);
    connection.setReadTimeout(5_000);
    connection.setDoOutput(true);
    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
    connection.setRequestProperty("Accept", "application/json");
    if (resolvedAccessToken != null && !resolvedAccessToken.isEmpty()) {
      connection.setRequestProperty("Authorization", "Bearer " + resolvedAccessToken);
    }
    // The body is a prepared byte array, so its exact length is declared up front.
    connection.setFixedLengthStreamingMode(body.length);
    try {
      // Consent is checked again before the stream opens and before writing; an early return still
      // passes through the finally block.
      if (!isAnalyticsConsentGenerationCurrent(consentGeneration)) return CONSENT_REVOKED;
      try (OutputStream output = new BufferedOutputStream(connection.getOutputStream())) {
        if (!isAnalyticsConsentGenerationCurrent(consentGeneration)) return CONSENT_REVOKED;
        output.write(body);
      }

      int statusCode = connection.getResponseCode();
      // For 400 and above the body is on the error stream, which may be null.
      InputStream responseStream = statusCode >= 400
          ? connection.getErrorStream()
          : connection.getInputStream();
      if (responseStream != null) {
        // Only the status is used; the response body is read and discarded.
        try (BufferedInputStream input = new BufferedInputStream(responseStream)) {
          byte[] buffer = new byte[1024];
          while (input.read(buffer) != -1) {
            // Discard the response body.
          }
        }
      }
      return statusCode;
    } finally {
      // The connection is always unregistered and disconnected, including after an early return or
      // exception.
      synchronized (LOCK) { ACTIVE_BATCH_CONNECTIONS.remove(connection); }
      connection.disconnect();
    }
  }

  private static void removeSent(ArrayList<JSONObject> sent) {
    // Entries are matched by eventId because the queue is reread from storage, giving different
    // JSONObject instances; entries added meanwhile are kept.
    HashSet<String> sentIds = new HashSet<>();
    for (JSONObject item : sent) {
      JSONObject event = item.optJSONObject("event");
      if (event != null) sentIds.add(event.optString("eventId", ""));
    }

    synchronized (LOCK) {
      JSONArray existing = readQueueLocked();
      JSONArray retained = new JSONArray();
      for (int i = 0; i < existing.length(); i += 1) {
        JSONObject item = existing.optJSONObject(i);
        JSONObject event = item == null ? null : item.optJSONObject("event");
        if (!sentIds.contains(event == null ? "" : event.optString("eventId", ""))) {
          retained.put(item);
        }
      }
      preferences.edit().putString("pending_events_v1", retained.toString()).apply();
    }
  }

  /**
   * Delay is min(1 h, 2^min(10, attempts) * 5 s), at least initialDelayMs; e.g. attempts 0 gives 5
   * s and attempts 3 gives 40 s, and the highest reachable, attempts 6, gives 320 s.
   */
  private static void retry(ArrayList<JSONObject> failed, long initialDelayMs) {
    HashSet<String> failedIds = new HashSet<>();
    for (JSONObject item : failed) {
      JSONObject event = item.optJSONObject("event");
      if (event != null) failedIds.add(event.optString("eventId", ""));
    }

    long now = System.currentTimeMillis();
    synchronized (LOCK) {
      JSONArray existing = readQueueLocked();
      JSONArray updated = new JSONArray();
      for (int i = 0; i < existing.length(); i += 1) {
        JSONObject item = existing.optJSONObject(i);
        JSONObject event = item == null ? null : item.optJSONObject("event");
        if (!failedIds.contains(event == null ? "" : event.optString("eventId", ""))) {
          // Null array items are dropped while the queue is rewritten.
          if (item != null) updated.put(item);
          continue;
        }
        int attempts = item.optInt("attempts", 0);
        int nextAttempts = attempts + 1;
        // At attempts 7 the next count would be 8, so the entry is dropped.
        if (nextAttempts >= MAX_ATTEMPTS) continue;
        long retryDelay = Math.min(MAX_RETRY_MS, (1L << Math.min(10, attempts)) * INITIAL_RETRY_MS);
        try {
          item.put("attempts", nextAttempts);
          item.put("retryAt", now + Math.max(initialDelayMs, retryDelay));
          updated.put(item);
        } catch (org.json.JSONException ignored) {
        }
      }
      preferences.edit().putString("pending_events_v1", updated.toString()).apply();
    }
  }

  private static boolean hasPendingEvents() {
    synchronized (LOCK) {
      return readQueueLocked().length() > 0;
    }
  }

  private static long earliestRetryTime() {
    long earliest = Long.MAX_VALUE;
    synchronized (LOCK) {
      JSONArray queue = readQueueLocked();
      for (int index = 0; index < queue.length(); index += 1) {
        JSONObject item = queue.optJSONObject(index);
        if (item == null) continue;
        // Due entries give 0 or a past time, so a result at or before now means some entry is due.
        earliest = Math.min(earliest, item.optLong("retryAt", 0L));
      }
    }
    return earliest;
  }

  /**
   * Copies every element except one; each call copies the whole array once.
   */
  private static JSONArray removeAt(JSONArray source, int removeIndex) {
    JSONArray copy = new JSONArray();
    for (int index = 0; index < source.length(); index += 1) {
      if (index != removeIndex) copy.put(source.opt(index));
    }
    return copy;
  }

  private static String timestamp() {
    // A new formatter per call avoids sharing SimpleDateFormat, which is not thread-safe; the
    // output is UTC with milliseconds and a literal Z.
    SimpleDateFormat format =
        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format.format(new Date());
  }
}
