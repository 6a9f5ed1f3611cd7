/*
 * Keeps this device's push registration in step with the signed-in account, market, language and
 * notification permission, storing its bookkeeping in a private SharedPreferences file. Public
 * entry points hand work to one shared single-threaded executor. That work checks permission,
 * consults a cached installation status, obtains an FID from the Firebase provider, and uploads or
 * revokes it through the API client. A generation counter, advanced under registrationStateLock
 * when local state is cleared or a new FID arrives, lets late callbacks see they are stale by
 * comparing it, the owner hash and the installation id against a captured RegistrationAttempt. An
 * atomic request id allows only one Firebase request chain at a time.
 */
package com.altedex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import org.json.JSONObject;

/**
 * Implements the context listener so that identity and market changes trigger a resync.
 */
public final class AppPushRegistrationManager implements AppEventClient.ContextChangeListener {
    /**
     * The static isCurrentRegistrationOwner opens this same preferences file on its own, so the
     * name and key constants must stay shared.
     */
    static final String PREFS = "altedex_operational_push";
    static final String INSTALLATION_ID_KEY = "installation_id_v1";
    static final String PERMISSION_REQUESTED_KEY = "notification_permission_requested_v1";
    /**
     * A cached status is reused for less than 30,000 ms. For example, checked at 1,000 and asked
     * again at 25,000 gives 24,000 < 30,000, so it is reused; asked at 31,000 gives exactly
     * 30,000, so it is fetched again.
     */
    static final long INSTALLATION_STATUS_CACHE_MS = 30_000L;

    private static final String REGISTERED_OWNER_HASH_KEY = "registered_owner_hash_v1";
    private static final String REGISTERED_FID_HASH_KEY = "registered_fid_hash_v1";
    private static final String REGISTRATION_FINGERPRINT_KEY = "registration_fingerprint_v1";
    private static final String LAST_ERROR_KEY = "last_registration_error_v1";
    private static final String REGISTRATION_ACTIVE_KEY = "registration_active_v1";
    private static final String LAST_PERMISSION_STATE_KEY = "last_permission_state_v1";
    private static final String STATUS_CHECKED_AT_KEY = "installation_status_checked_at_v1";
    private static final String STATUS_OWNER_HASH_KEY = "installation_status_owner_hash_v1";
    private static final String STATUS_INSTALLATION_ID_KEY = "installation_status_installation_id_v1";
    private static final String STATUS_RESULT_KEY = "installation_status_result_v1";
    private static final String STATUS_REFRESH_ACTIONED_KEY = "installation_status_refresh_actioned_v1";
    /**
     * These three values are the only ones written under STATUS_RESULT_KEY; they are read back by
     * loadInstallationStatus and isOldFidBlockedByPendingRefresh.
     */
    private static final String STATUS_REQUIRED = "required";
    private static final String STATUS_NOT_REQUIRED = "not_required";
    private static final String STATUS_UNAVAILABLE = "unavailable";
    /**
     * The source FID hash is recorded when a refresh starts. The allow flag is set to true only
     * after deleteInstallation succeeds, so an FID is accepted only once that deletion has
     * finished.
     */
    private static final String REFRESH_SOURCE_FID_HASH_KEY = "installation_refresh_source_fid_hash_v1";
    private static final String REFRESH_ALLOW_NEW_FID_KEY = "installation_refresh_allow_new_fid_v1";

    /**
     * One daemon thread runs all sync, registration and revocation work serially and does not keep
     * the JVM from exiting. The same executor is also handed to FirebaseAppFidProvider.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "altedex-push-registration");
        thread.setDaemon(true);
        return thread;
    });

    private final Context context;
    private final SharedPreferences preferences;
    /**
     * Holds fingerprints whose upload is in progress, so a second call with the same fingerprint
     * returns instead of uploading twice. Entries are removed in a finally block.
     */
    private final Set<String> pendingRegistrationFingerprints =
            ConcurrentHashMap.newKeySet();
    /**
     * Read and advanced under registrationStateLock. Any attempt or ticket captured with an older
     * value is treated as stale.
     */
    private final AtomicLong registrationGeneration = new AtomicLong();
    /**
     * The sequence only grows, giving each Firebase request a distinct positive id. The active id
     * is 0 when no request is in flight.
     */
    private final AtomicLong firebaseRequestSequence = new AtomicLong();
    private final AtomicLong activeFirebaseRequestId = new AtomicLong();
    private final Object registrationStateLock = new Object();
    private final UnregistrationTicketStore unregistrationTickets =
            new UnregistrationTicketStore();
    private final AppFirebaseFidProvider firebaseProvider;
    private final AppPushRegistrationApi api;
    /**
     * Volatile so that the unsynchronized first read in get sees a fully constructed instance.
     */
    private volatile static AppPushRegistrationManager instance;

    public enum LocalPermission {
        UNKNOWN, NOT_REQUESTED, GRANTED, DENIED
    }

    public enum PushStatus {
        NOT_CONFIGURED, PERMISSION_REQUIRED, PERMISSION_DENIED,
        REGISTERED, REGISTERING, WAITING_FOR_APP_CONTEXT, ERROR
    }

    /**
     * Double-checked locking creates the singleton once. The context argument matters only on the
     * first call and is ignored afterwards.
     */
    public static AppPushRegistrationManager get(Context context) {
        AppPushRegistrationManager current = instance;
        if (current != null) return current;
        synchronized (AppPushRegistrationManager.class) {
            if (instance == null) {
                instance = new AppPushRegistrationManager(context);
            }
            return instance;
        }
    }

    private AppPushRegistrationManager(Context context) {
        this(
                context,
                new FirebaseAppFidProvider(EXECUTOR),
                new AppOperationalMessageClient(BuildConfig.API_BASE_URL),
                true);
    }

    /**
     * Package-private so tests can inject a provider and API; a null argument falls back to the
     * production implementation. Only the application context is kept, so the long-lived singleton
     * holds no Activity.
     */
    AppPushRegistrationManager(
            Context context,
            AppFirebaseFidProvider firebaseProvider,
            AppPushRegistrationApi api,
            boolean registerContextListener) {
        this.context = context.getApplicationContext();
        preferences = this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        this.firebaseProvider = firebaseProvider == null
                ? new FirebaseAppFidProvider(EXECUTOR)
                : firebaseProvider;
        this.api = api == null
                ? new AppOperationalMessageClient(BuildConfig.API_BASE_URL)
                : api;
        // Runs before the listener is added, so AppEventClient is initialized when
        // addContextChangeListener is called.
        ensureClientsInitialized();
        if (registerContextListener) AppEventClient.addContextChangeListener(this);
    }

    public void syncRegistration() { syncRegistration(false); }

    /**
     * Initialization and the retry of pending events run on the caller's thread; only the sync
     * itself is queued on the executor.
     */
    private void syncRegistration(boolean forceStatusRefresh) {
        ensureClientsInitialized();
        AppOperationalMessageRepository.retryPendingEvents(context);
        EXECUTOR.execute(() -> syncRegistrationInternal(forceStatusRefresh));
    }

    /**
     * A permission answer forces a fresh installation status lookup instead of using the 30 s
     * cache.
     */
    public void onPermissionResult() { syncRegistration(true); }

    /**
     * Computed on the caller's thread from stored preferences without any network call. An empty
     * user id hashes to "", which fails the owner check, so a signed-out user never counts as
     * registered.
     */
    public PushStatus status() {
        String userId = AppEventClient.userId();
        String sessionToken = AppEventClient.sessionToken();
        String rawMarket = AppEventClient.marketCountry();
        String language = AppEventClient.appLanguage();
        String ownerHash = hash(userId);
        boolean registered = !ownerHash.isEmpty()
                && preferences.getBoolean(REGISTRATION_ACTIVE_KEY, false)
                && ownerHash.equals(preferences.getString(REGISTERED_OWNER_HASH_KEY, ""));
        boolean hasError = !preferences.getString(LAST_ERROR_KEY, "").isEmpty();
        return resolveStatus(
                isFirebaseConfigured(),
                localPermission(),
                hasRegistrationContext(userId, sessionToken, rawMarket, language),
                registered,
                hasError);
    }

    /**
     * Checks run in priority order, and the first match wins. For example, configured, GRANTED,
     * context present, an error stored and an active registration gives ERROR, because the error
     * check comes before the active check.
     */
    static PushStatus resolveStatus(
            boolean firebaseConfigured,
            LocalPermission permission,
            boolean hasRegistrationContext,
            boolean activeRegistration,
            boolean hasRegistrationError) {
        if (!firebaseConfigured) return PushStatus.NOT_CONFIGURED;
        if (permission == LocalPermission.UNKNOWN
                || permission == LocalPermission.NOT_REQUESTED) {
            return PushStatus.PERMISSION_REQUIRED;
        }
        if (permission == LocalPermission.DENIED) return PushStatus.PERMISSION_DENIED;
        if (!hasRegistrationContext) return PushStatus.WAITING_FOR_APP_CONTEXT;
        if (hasRegistrationError) return PushStatus.ERROR;
        return activeRegistration ? PushStatus.REGISTERED : PushStatus.REGISTERING;
    }

    /**
     * A granted or unknown platform state is returned as is. Otherwise, on API 33 and later, a
     * permission that was never requested and never backed a registration reports NOT_REQUESTED.
     * Every other non-granted case, including all below API 33, reports DENIED.
     */
    public LocalPermission localPermission() {
        AppNotificationSettings.PermissionState state =
                AppNotificationSettings.permissionState(context);
        if (state == AppNotificationSettings.PermissionState.GRANTED) {
            return LocalPermission.GRANTED;
        }
        if (state == AppNotificationSettings.PermissionState.UNKNOWN) {
            return LocalPermission.UNKNOWN;
        }
        boolean requested = preferences.getBoolean(PERMISSION_REQUESTED_KEY, false);
        boolean hadRegistration = preferences.getBoolean(REGISTRATION_ACTIVE_KEY, false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && !requested && !hadRegistration) {
            return LocalPermission.NOT_REQUESTED;
        }
        return LocalPermission.DENIED;
    }

    public boolean isConfigured() {
        return isFirebaseConfigured();
    }

    /**
     * Static so callers without the singleton can ask. It is true only when the hash matches the
     * current user, the stored owner and an active registration flag together; a null context or
     * an empty hash gives false.
     */
    static boolean isCurrentRegistrationOwner(Context context, String ownerHash) {
        if (context == null || ownerHash == null || ownerHash.isEmpty()) return false;
        String currentOwnerHash = hash(AppEventClient.userId());
        SharedPreferences preferences = context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return ownerHash.equals(currentOwnerHash)
                && ownerHash.equals(preferences.getString(REGISTERED_OWNER_HASH_KEY, ""))
                && preferences.getBoolean(REGISTRATION_ACTIVE_KEY, false);
    }

    String installationIdForApi() {
        return installationId();
    }

    /**
     * A new FID advances the generation, so any attempt still in flight for the old one becomes
     * stale. It also drops a pending unregistration ticket so the old token's unregister callback
     * cannot revoke the new registration.
     */
    public void onRegisteredFid(String fid) {
        if (fid == null || fid.trim().isEmpty()) return;
        ensureClientsInitialized();
        final String ownerHash;
        final long generation;
        synchronized (registrationStateLock) {
            ownerHash = hash(AppEventClient.userId());
            generation = registrationGeneration.incrementAndGet();
            clearPendingUnregistrationTicket();
        }
        RegistrationAttempt attempt =
                new RegistrationAttempt(ownerHash, generation, installationId());
        EXECUTOR.execute(() -> registerFidIfEligible(fid, attempt));
    }

    /**
     * Acts only on an FID whose hash matches the ticket issued by
     * beginFirebaseUnregistrationForCurrentRegistration. takeForFid consumes the ticket, so a
     * repeated callback for the same FID does nothing.
     */
    public void onUnregisteredFid(String fid) {
        ensureClientsInitialized();
        final String fidHash = hash(fid == null ? "" : fid.trim());
        if (fidHash.isEmpty()) return;
        UnregistrationTicket ticket = unregistrationTickets.takeForFid(fidHash);
        if (ticket == null) return;
        EXECUTOR.execute(() -> {
            String storedFidHash = preferences.getString(REGISTERED_FID_HASH_KEY, "");
            String storedOwnerHash = preferences.getString(REGISTERED_OWNER_HASH_KEY, "");
            String userId = AppEventClient.userId();
            String currentOwnerHash = hash(userId);
            boolean active = preferences.getBoolean(REGISTRATION_ACTIVE_KEY, false);
            // The stored state is re-read on the executor, so a registration or account change
            // made after the ticket was issued blocks the revocation.
            if (!shouldRevokeUnregisteredRegistration(
                    fidHash,
                    ticket.fidHash,
                    storedFidHash,
                    ticket.ownerHash,
                    storedOwnerHash,
                    currentOwnerHash,
                    active,
                    ticket.generation,
                    registrationGeneration.get()
            )) {
                return;
            }
            revokeInstallation(AppEventClient.sessionToken(), userId);
        });
    }

    /**
     * Requires all conditions together. A null or empty FID or owner hash gives false. For
     * example, a ticket taken at generation 4 is rejected once onRegisteredFid has advanced the
     * counter to 5.
     */
    static boolean shouldRevokeUnregisteredRegistration(
            String currentFidHash,
            String ticketFidHash,
            String registeredFidHash,
            String ticketOwnerHash,
            String registeredOwnerHash,
            String currentOwnerHash,
            boolean registrationActive,
            long ticketGeneration,
            long currentGeneration) {
        return currentFidHash != null
                && !currentFidHash.isEmpty()
                && currentFidHash.equals(ticketFidHash)
                && currentFidHash.equals(registeredFidHash)
                && ticketOwnerHash != null
                && !ticketOwnerHash.isEmpty()
                && ticketOwnerHash.equals(registeredOwnerHash)
                && ticketOwnerHash.equals(currentOwnerHash)
                && registrationActive
                && ticketGeneration == currentGeneration;
    }

    /**
     * An empty owner hash, meaning no signed-in user, is never current, even when the current hash
     * is also empty.
     */
    static boolean isRegistrationAttemptCurrent(String attemptOwnerHash,
                                                long attemptGeneration,
                                                String currentOwnerHash,
                                                long currentGeneration) {
        return attemptOwnerHash != null
                && !attemptOwnerHash.isEmpty()
                && attemptOwnerHash.equals(currentOwnerHash)
                && attemptGeneration == currentGeneration;
    }

    /**
     * The check and the commit run under the same lock that clearLocalRegistrationState holds
     * while advancing the generation, so a commit cannot land between a clear and its generation
     * bump. Returns whether the commit ran.
     */
    static boolean commitRegistrationResponseIfCurrent(
            Object stateLock,
            String attemptOwnerHash,
            long attemptGeneration,
            Supplier<String> currentOwnerHashSupplier,
            LongSupplier currentGenerationSupplier,
            Runnable commit) {
        synchronized (stateLock) {
            if (!isRegistrationAttemptCurrent(
                    attemptOwnerHash,
                    attemptGeneration,
                    currentOwnerHashSupplier.get(),
                    currentGenerationSupplier.getAsLong()
            )) {
                return false;
            }
            commit.run();
            return true;
        }
    }

    /**
     * The request itself runs outside the lock so the network call does not block other state
     * changes. Only the resulting callback is gated on the attempt still being current.
     */
    static void executeRegistrationAttemptIfCurrent(
            Object stateLock,
            String attemptOwnerHash,
            long attemptGeneration,
            Supplier<String> currentOwnerHashSupplier,
            LongSupplier currentGenerationSupplier,
            RegistrationRequest request,
            Consumer<JSONObject> onActive,
            Consumer<JSONObject> onInactive,
            Consumer<Exception> onFailure) {
        JSONObject response;
        try {
            response = request.execute();
            // A null response is turned into an exception so it goes through the same gated
            // onFailure path as a thrown error.
            if (response == null) throw new IllegalStateException("Registration response was empty.");
        } catch (Exception failure) {
            commitRegistrationResponseIfCurrent(
                    stateLock,
                    attemptOwnerHash,
                    attemptGeneration,
                    currentOwnerHashSupplier,
                    currentGenerationSupplier,
                    () -> onFailure.accept(failure)
            );
            return;
        }
        // Only the exact status "active" selects onActive; a missing or any other status selects
        // onInactive.
        Consumer<JSONObject> callback = "active".equals(response.optString("status", ""))
                ? onActive
                : onInactive;
        try {
            commitRegistrationResponseIfCurrent(
                    stateLock,
                    attemptOwnerHash,
                    attemptGeneration,
                    currentOwnerHashSupplier,
                    currentGenerationSupplier,
                    () -> callback.accept(response)
            );
        } catch (Exception failure) {
            // An exception thrown by onActive or onInactive is reported through onFailure, again
            // only if the attempt is still current.
            commitRegistrationResponseIfCurrent(
                    stateLock,
                    attemptOwnerHash,
                    attemptGeneration,
                    currentOwnerHashSupplier,
                    currentGenerationSupplier,
                    () -> onFailure.accept(failure)
            );
        }
    }

    /**
     * An account change needs a non-empty new user id that differs from the previous one, so
     * signing out does not count. Local state and visible notifications are cleared at once on the
     * caller's thread; the revocation with the supplied session token and user id runs later on
     * the executor, before a forced sync.
     */
    @Override
    public void onIdentityChanged(String userId, String sessionToken, String previousUserId) {
        boolean accountChanged = userId != null && !userId.isEmpty() && !userId.equals(previousUserId);
        if (accountChanged) {
            clearPendingUnregistrationTicket();
            clearLocalRegistrationState();
            cancelVisibleNotifications();
            AppOperationalMessageRepository.discardPendingEventsForAccount(context, userId);
        }
        ensureClientsInitialized();
        EXECUTOR.execute(() -> {
            if (accountChanged && sessionToken != null && !sessionToken.isEmpty()) {
                revokeInstallation(sessionToken, userId);
            }
            syncRegistrationInternal(true);
        });
    }

    @Override public void onMarketSelectionChanged() { syncRegistration(true); }

    /**
     * Runs on the executor. It stores the permission state, returns early for missing permission,
     * configuration or context, looks up the installation status, then either deletes the Firebase
     * installation to get a new FID or registers the current one.
     */
    void syncRegistrationInternal(boolean forceStatusRefresh) {
        LocalPermission permission = localPermission();
        String permissionState = permission.name();
        // The comparison is made before the stored name is overwritten. The value is true when the
        // stored name equals the current one, and the status cache may be reused only when it is
        // false and no refresh is forced.
        boolean permissionChanged =
                permissionState.equals(preferences.getString(LAST_PERMISSION_STATE_KEY, ""));
        preferences.edit().putString(LAST_PERMISSION_STATE_KEY, permissionState).apply();
        Log.i("AppPush", "Sync permission=" + permissionState
                + ", firebase=" + isFirebaseConfigured());
        // Only DENIED reports to the server; UNKNOWN and NOT_REQUESTED return without changing
        // anything.
        if (permission != LocalPermission.GRANTED) {
            if (permission == LocalPermission.DENIED) reportDeniedPermission();
            return;
        }
        // Without Firebase the error is cleared and any registration revoked. When no session or
        // user exists, revokeInstallation only clears local state.
        if (!isFirebaseConfigured()) {
            setError("");
            revokeInstallation(AppEventClient.sessionToken(), AppEventClient.userId());
            return;
        }
        String userId = AppEventClient.userId();
        String sessionToken = AppEventClient.sessionToken();
        String rawMarket = AppEventClient.marketCountry();
        String language = AppEventClient.appLanguage();
        // Logs only whether each value is present or well formed, never the values.
        Log.i("AppPush", "Registration context user="
                + !userId.isEmpty() + ", session=" + !sessionToken.isEmpty()
                + ", market=" + rawMarket.matches("[A-Z]{2}") + ", language=" + !language.isEmpty());
        // The language must match the tag pattern: "en" and "pt-BR" pass, while "english" (seven
        // letters, no hyphen) fails. The market must be empty, GLOBAL in any case, or two capital
        // letters, so "us" fails.
        if (userId.isEmpty() || sessionToken.isEmpty()
                || !isRegistrationMarketAllowed(rawMarket)
                || !language.matches("(?i)[a-z]{2,3}(?:-[a-z0-9]{2,8})*")) {
            return;
        }
        String ownerHash = hash(userId);
        final long generation;
        // The generation is read under the lock so it pairs consistently with the state that
        // clearLocalRegistrationState resets.
        synchronized (registrationStateLock) {
            generation = registrationGeneration.get();
        }
        try {
            String installationId = installationId();
            RegistrationAttempt attempt = new RegistrationAttempt(
                    ownerHash,
                    generation,
                    installationId
            );
            InstallationStatusCheck statusCheck = loadInstallationStatus(
                    ownerHash,
                    installationId,
                    sessionToken,
                    forceStatusRefresh || !permissionChanged
            );
            // The status lookup may have made a network call, so the attempt is checked again
            // against the current user, generation and stored installation id.
            if (!isCurrentAttempt(attempt)) return;
            boolean refreshRequired = statusCheck.fidRefreshRequired;
            boolean refreshActioned = statusCheck.refreshActioned;
            boolean statusAvailable = statusCheck.available;
            Log.i("AppPush", "Installation status available="
                    + statusAvailable + ", refresh=" + refreshRequired);
            // When the lookup failed, registration continues only if this owner has no active
            // registration; an existing one is left untouched.
            if (!statusAvailable && !shouldRegisterAfterStatusFailure(
                    hasActiveRegistrationForOwner(ownerHash))) {
                return;
            }
            // A refresh that the server requires and that was already started is not repeated. A
            // fresh lookup after the 30 s cache expires stores the actioned flag as false and
            // allows it again.
            if (statusAvailable && refreshRequired && refreshActioned) return;
            boolean refreshRequiredNow = statusAvailable && refreshRequired;
            // A result of 0 means another Firebase request is still active, so this sync is
            // skipped.
            long requestId = beginFirebaseRequest();
            if (requestId == 0L) return;
            // Marking the refresh as actioned under the lock records the old FID hash before
            // deletion, so that FID can later be rejected by isOldFidBlockedByPendingRefresh.
            if (refreshRequiredNow) {
                boolean fidAttemptCurrent;
                synchronized (registrationStateLock) {
                    fidAttemptCurrent = isFidAttemptCurrent(attempt);
                    if (fidAttemptCurrent) markFidRefreshActioned(installationId);
                }
                if (!fidAttemptCurrent) {
                    finishStaleFirebaseRequest(requestId);
                    return;
                }
                try {
                    // On error the request id is released and an error is stored, or stale state
                    // is reconciled. On success the allow-new-FID flag is committed and
                    // registration continues under the same request id.
                    firebaseProvider.deleteInstallation((ignored, deleteError) -> {
                        if (deleteError != null) {
                            if (finishFirebaseRequest(requestId)) {
                                if (isFidAttemptCurrent(attempt)) {
                                    setError("installation_id_refresh_failed");
                                } else {
                                    reconcileAfterStaleAttempt();
                                }
                            }
                            return;
                        }
                        // A quick check runs first, then a second check under the lock directly
                        // guards the preference write.
                        if (!isFidAttemptCurrent(attempt)) {
                            finishStaleFirebaseRequest(requestId);
                            return;
                        }
                        final boolean callbackAttemptCurrent;
                        synchronized (registrationStateLock) {
                            callbackAttemptCurrent = isFidAttemptCurrent(attempt);
                            if (callbackAttemptCurrent) {
                                preferences.edit()
                                        .putBoolean(REFRESH_ALLOW_NEW_FID_KEY, true)
                                        .commit();
                            }
                        }
                        if (!callbackAttemptCurrent) {
                            finishStaleFirebaseRequest(requestId);
                            return;
                        }
                        startFirebaseMessagingRegistration(attempt, requestId);
                    });
                } catch (RuntimeException failure) {
                    if (finishFirebaseRequest(requestId) && isFidAttemptCurrent(attempt)) {
                        setError("installation_id_refresh_failed");
                    } else {
                        reconcileAfterStaleAttempt();
                    }
                }
                return;
            }
            // The path without a refresh: the current FID is fetched and registered if the attempt
            // is still current with permission granted.
            boolean attemptCurrent;
            synchronized (registrationStateLock) {
                attemptCurrent = isFidAttemptCurrent(attempt);
            }
            if (!attemptCurrent) {
                finishStaleFirebaseRequest(requestId);
                return;
            }
            startFirebaseMessagingRegistration(attempt, requestId);
        } catch (RuntimeException failure) {
            String currentOwnerHash = hash(AppEventClient.userId());
            if (isRegistrationAttemptCurrent(
                    ownerHash, generation, currentOwnerHash, registrationGeneration.get()
            )) {
                setError("firebase_unavailable");
            }
        }
    }

    /**
     * Only a real Boolean true counts; a missing field or the string "true" gives false.
     */
    static boolean requiresFidRefresh(JSONObject status) {
        return status != null && Boolean.TRUE.equals(status.opt("fidRefreshRequired"));
    }

    /**
     * The check now >= checkedAt rejects a timestamp in the future after a clock change. For
     * example, checkedAt 50,000 and now 40,000 fetches again instead of reusing.
     */
    static boolean shouldReuseInstallationStatus(
            long now,
            long checkedAt,
            String cachedOwnerHash,
            String ownerHash,
            String cachedInstallationId,
            String installationId,
            boolean forceRefresh
    ) {
        return !forceRefresh
                && checkedAt > 0L
                && now >= checkedAt
                && now - checkedAt < INSTALLATION_STATUS_CACHE_MS
                && ownerHash != null
                && !ownerHash.isEmpty()
                && ownerHash.equals(cachedOwnerHash)
                && installationId != null
                && !installationId.isEmpty()
                && installationId.equals(cachedInstallationId)
                ;
    }

    /**
     * Traced cases: no refresh actioned accepts; actioned but new FID not yet allowed rejects;
     * allowed with a source hash equal to the candidate rejects the old FID returning; a different
     * or empty source hash accepts.
     */
    static boolean shouldAcceptFidAfterRefresh(
            boolean refreshActioned,
            boolean newFidAllowed,
            String sourceFidHash,
            String candidateFidHash
    ) {
        if (!refreshActioned) return true;
        if (!newFidAllowed) return false;
        return sourceFidHash == null
                || sourceFidHash.isEmpty()
                || !sourceFidHash.equals(candidateFidHash);
    }

    /**
     * A fresh lookup always stores refreshActioned as false. A failed lookup is cached as
     * unavailable, so non-forced syncs within 30 s see unavailable without calling the API again.
     */
    private InstallationStatusCheck loadInstallationStatus(
            String ownerHash,
            String installationId,
            String sessionToken,
            boolean forceRefresh
    ) {
        long now = System.currentTimeMillis();
        String cachedResult = preferences.getString(STATUS_RESULT_KEY, "");
        if (shouldReuseInstallationStatus(
                now,
                preferences.getLong(STATUS_CHECKED_AT_KEY, 0L),
                preferences.getString(STATUS_OWNER_HASH_KEY, ""),
                ownerHash,
                preferences.getString(STATUS_INSTALLATION_ID_KEY, ""),
                installationId,
                forceRefresh
        )) {
            // The cached string maps back to flags: "unavailable" gives not available, and
            // "required" gives refresh required.
            return new InstallationStatusCheck(
                    !STATUS_UNAVAILABLE.equals(cachedResult),
                    STATUS_REQUIRED.equals(cachedResult),
                    preferences.getBoolean(STATUS_REFRESH_ACTIONED_KEY, false)
            );
        }

        try {
            JSONObject status = api.getInstallationStatus(installationId, sessionToken);
            boolean refreshRequired = requiresFidRefresh(status);
            cacheInstallationStatus(
                    ownerHash,
                    installationId,
                    refreshRequired ? STATUS_REQUIRED : STATUS_NOT_REQUIRED,
                    System.currentTimeMillis(),
                    false
            );
            return new InstallationStatusCheck(true, refreshRequired, false);
        } catch (Exception ignored) {
            // A failed status lookup is cached as unavailable.
            cacheInstallationStatus(
                    ownerHash,
                    installationId,
                    STATUS_UNAVAILABLE,
                    System.currentTimeMillis(),
                    false
            );
            return new InstallationStatusCheck(false, false, false);
        }
    }

    /**
     * Uses commit rather than apply so the cache is written before the caller continues on the
     * executor.
     */
    private void cacheInstallationStatus(
            String ownerHash,
            String installationId,
            String result,
            long checkedAt,
            boolean refreshActioned
    ) {
        preferences.edit()
                .putString(STATUS_OWNER_HASH_KEY, ownerHash)
                .putString(STATUS_INSTALLATION_ID_KEY, installationId)
                .putString(STATUS_RESULT_KEY, result)
                .putLong(STATUS_CHECKED_AT_KEY, checkedAt)
                .putBoolean(STATUS_REFRESH_ACTIONED_KEY, refreshActioned)
                .commit();
    }

    /**
     * Checks the same three conditions as isCurrentRegistrationOwner, but against the given hash
     * instead of the current user's.
     */
    private boolean hasActiveRegistrationForOwner(String ownerHash) {
        return ownerHash != null && !ownerHash.isEmpty()
                && ownerHash.equals(preferences.getString(REGISTERED_OWNER_HASH_KEY, ""))
                && preferences.getBoolean(REGISTRATION_ACTIVE_KEY, false);
    }

    /**
     * Keeps the cached result and timestamp, so a reuse within 30 s reports required and actioned
     * together. The new-FID flag is reset to false until the deletion succeeds.
     */
    private void markFidRefreshActioned(String installationId) {
        preferences.edit()
                .putBoolean(STATUS_REFRESH_ACTIONED_KEY, true)
                .putString(
                        REFRESH_SOURCE_FID_HASH_KEY,
                        preferences.getString(REGISTERED_FID_HASH_KEY, "")
                )
                .putBoolean(REFRESH_ALLOW_NEW_FID_KEY, false)
                .putString(STATUS_INSTALLATION_ID_KEY, installationId)
                .commit();
    }

    /**
     * Can block only while the cached result is "required" and the refresh is actioned; in every
     * other state every FID passes.
     */
    private boolean isOldFidBlockedByPendingRefresh(String candidateFid) {
        return !shouldAcceptFidAfterRefresh(
                STATUS_REQUIRED.equals(preferences.getString(STATUS_RESULT_KEY, ""))
                        && preferences.getBoolean(STATUS_REFRESH_ACTIONED_KEY, false),
                preferences.getBoolean(REFRESH_ALLOW_NEW_FID_KEY, false),
                preferences.getString(REFRESH_SOURCE_FID_HASH_KEY, ""),
                hash(candidateFid)
        );
    }

    /**
     * Removes the status and refresh keys together, so no refresh guard outlives the status it
     * belongs to.
     */
    private void clearInstallationStatusCache() {
        preferences.edit()
                .remove(STATUS_CHECKED_AT_KEY)
                .remove(STATUS_OWNER_HASH_KEY)
                .remove(STATUS_INSTALLATION_ID_KEY)
                .remove(STATUS_RESULT_KEY)
                .remove(STATUS_REFRESH_ACTIONED_KEY)
                .remove(REFRESH_SOURCE_FID_HASH_KEY)
                .remove(REFRESH_ALLOW_NEW_FID_KEY)
                .commit();
    }

    /**
     * Called with whether this owner is already registered.
     */
    static boolean shouldRegisterAfterStatusFailure(boolean previouslyRegistered) {
        // Without an existing registration, a failed status lookup still allows registering;
        // with one, the failure is a no-op.
        return !previouslyRegistered;
    }

    /**
     * The sequence advances on every call, even a refused one. For example, from sequence 6 with
     * active 0 the call returns 7; a second call while 7 is active takes 8, fails the
     * compare-and-set and returns 0.
     */
    private long beginFirebaseRequest() {
        long requestId = firebaseRequestSequence.incrementAndGet();
        return activeFirebaseRequestId.compareAndSet(0L, requestId) ? requestId : 0L;
    }

    /**
     * Only the holder of the active id can release it, and only once, so a duplicate or late
     * callback gets false and does nothing.
     */
    private boolean finishFirebaseRequest(long requestId) {
        return requestId > 0L && activeFirebaseRequestId.compareAndSet(requestId, 0L);
    }

    /**
     * Besides owner and generation, the attempt's installation id must still equal the stored
     * INSTALLATION_ID_KEY value; an empty stored value fails unless the attempt's id is also
     * empty.
     */
    private boolean isCurrentAttempt(RegistrationAttempt attempt) {
        return attempt != null
                && isRegistrationAttemptCurrent(
                        attempt.ownerHash,
                        attempt.generation,
                        hash(AppEventClient.userId()),
                        registrationGeneration.get()
                )
                && attempt.installationId.equals(
                        preferences.getString(INSTALLATION_ID_KEY, "")
                );
    }

    /**
     * Adds a check that notifications are still granted, so permission revoked mid-flight also
     * makes the attempt stale.
     */
    private boolean isFidAttemptCurrent(RegistrationAttempt attempt) {
        return isCurrentAttempt(attempt) && AppNotificationSettings.isGranted(context);
    }

    /**
     * Runs under the lock so a concurrent clearLocalRegistrationState cannot be followed by an
     * error from a stale attempt.
     */
    private boolean setErrorIfFidAttemptCurrent(
            RegistrationAttempt attempt,
            String errorCode
    ) {
        synchronized (registrationStateLock) {
            if (!isFidAttemptCurrent(attempt)) return false;
            setError(errorCode);
            return true;
        }
    }

    /**
     * Reconciles only if this call released the request, so two stale callbacks cannot both start
     * a new sync.
     */
    private void finishStaleFirebaseRequest(long requestId) {
        if (finishFirebaseRequest(requestId)) reconcileAfterStaleAttempt();
    }

    /**
     * Starts a forced sync only when a signed-in user with a session and granted permission has no
     * active registration. Returning otherwise keeps repeated stale callbacks from looping once
     * registration has succeeded.
     */
    private void reconcileAfterStaleAttempt() {
        String userId = AppEventClient.userId();
        String sessionToken = AppEventClient.sessionToken();
        String ownerHash = hash(userId);
        if (ownerHash.isEmpty()
                || sessionToken.isEmpty()
                || !AppNotificationSettings.isGranted(context)
                || hasActiveRegistrationForOwner(ownerHash)) {
            return;
        }
        syncRegistration(true);
    }

    /**
     * The callback first releases the request id, and only the call that releases it acts. A stale
     * attempt is reconciled, an error or a blank FID is stored as an error code, and a usable FID
     * goes on to registerFidIfEligible.
     */
    private void startFirebaseMessagingRegistration(
            RegistrationAttempt attempt,
            long requestId
    ) {
        try {
            firebaseProvider.registerAndGetFid((fid, registrationError) -> {
                if (finishFirebaseRequest(requestId)) {
                    if (!isFidAttemptCurrent(attempt)) {
                        reconcileAfterStaleAttempt();
                        return;
                    }
                    if (registrationError != null) {
                        if (!setErrorIfFidAttemptCurrent(
                                attempt, "registration_failed"
                        )) {
                            reconcileAfterStaleAttempt();
                        }
                    } else if (fid == null || fid.trim().isEmpty()) {
                        if (!setErrorIfFidAttemptCurrent(
                                attempt, "installation_id_unavailable"
                        )) {
                            reconcileAfterStaleAttempt();
                        }
                    } else {
                        registerFidIfEligible(fid, attempt);
                    }
                }
            });
        } catch (RuntimeException ignored) {
            // Covers a synchronous throw from registerAndGetFid: the id is released and an error
            // stored, or stale state is reconciled when the attempt is no longer current.
            if (finishFirebaseRequest(requestId)
                    && !setErrorIfFidAttemptCurrent(attempt, "registration_failed")) {
                reconcileAfterStaleAttempt();
            }
        }
    }

    /**
     * The ticket must be issued before clearLocalRegistrationState, because it reads the FID and
     * owner hashes that the clear removes.
     */
    private void reportDeniedPermission() {
        beginFirebaseUnregistrationForCurrentRegistration();
        clearLocalRegistrationState();
        cancelVisibleNotifications();
        String sessionToken = AppEventClient.sessionToken();
        String userId = AppEventClient.userId();
        String rawMarket = AppEventClient.marketCountry();
        String language = AppEventClient.appLanguage();
        // The denial is reported only with a full registration context; otherwise clearing local
        // state is all that happens.
        if (userId.isEmpty() || sessionToken.isEmpty()
                || !isRegistrationMarketAllowed(rawMarket)
                || !language.matches("(?i)[a-z]{2,3}(?:-[a-z0-9]{2,8})*")) {
            return;
        }
        try {
            api.registerDeniedInstallation(
                    installationId(),
                    rawMarket,
                    language,
                    AppEventClient.appVersion(),
                    sessionToken
            );
            setError("");
        } catch (AppOperationalMessageClient.ApiException failure) {
            // A conflict saying permission is required means the denial is already recorded.
            setError(failure.statusCode == 409
                    && "notification_permission_required".equals(failure.code) ? "" : "permission_sync_failed");
        } catch (Exception failure) {
            setError("permission_sync_failed");
        }
    }

    /**
     * Reached from the executor, either via onRegisteredFid or from a Firebase callback; a stale
     * attempt leads to reconciliation instead of an upload.
     */
    private void registerFidIfEligible(String fid, RegistrationAttempt attempt) {
        if (!isFidAttemptCurrent(attempt)) {
            reconcileAfterStaleAttempt();
            return;
        }
        String normalizedFid = fid == null ? "" : fid.trim();
        if (normalizedFid.isEmpty() || isOldFidBlockedByPendingRefresh(normalizedFid)) return;
        String userId = AppEventClient.userId();
        String sessionToken = AppEventClient.sessionToken();
        String marketCountry = AppEventClient.marketCountry();
        String language = AppEventClient.appLanguage();
        String appVersion = AppEventClient.appVersion();
        if (normalizedFid.isEmpty() || userId.isEmpty() || sessionToken.isEmpty()
                || !isRegistrationMarketAllowed(marketCountry)
                || !language.matches("(?i)[a-z]{2,3}(?:-[a-z0-9]{2,8})*")) {
            return;
        }
        String ownerHash = hash(userId);
        // A user switch between the attempt and now makes the current owner differ from the
        // captured one, so nothing is uploaded.
        if (!ownerHash.equals(attempt.ownerHash)) return;
        long requestGeneration = attempt.generation;
        String installationId = attempt.installationId;
        // Any change in FID, market, language, app version or owner yields a new fingerprint and
        // therefore a new upload.
        String fingerprint = hash(normalizedFid + "|" + marketCountry + "|"
                + language + "|" + appVersion + "|" + ownerHash);
        // The same fingerprint already active needs no network call; any stored error is cleared
        // if the attempt is still current.
        if (ownerHash.equals(preferences.getString(REGISTERED_OWNER_HASH_KEY, ""))
                && fingerprint.equals(preferences.getString(REGISTRATION_FINGERPRINT_KEY, ""))
                && preferences.getBoolean(REGISTRATION_ACTIVE_KEY, false)) {
            commitRegistrationResponseIfCurrent(
                    registrationStateLock,
                    ownerHash,
                    requestGeneration,
                    () -> hash(AppEventClient.userId()),
                    registrationGeneration::get,
                    () -> setError("")
            );
            return;
        }
        // Returns when an upload with this fingerprint is already running, for example when
        // onRegisteredFid and a sync deliver the same FID.
        if (!pendingRegistrationFingerprints.add(fingerprint)) return;
        try {
            Log.i("AppPush", "Uploading FCM installation registration");
            executeRegistrationAttemptIfCurrent(
                    registrationStateLock,
                    ownerHash,
                    requestGeneration,
                    () -> hash(AppEventClient.userId()),
                    registrationGeneration::get,
                    () -> api.registerInstallation(
                            installationId,
                            normalizedFid,
                            marketCountry,
                            language,
                            appVersion,
                            sessionToken
                    ),
                    response -> {
                        // The success path drops a pending unregistration ticket, clears a
                        // completed refresh's cache, and records the owner, FID hash and
                        // fingerprint.
                        Log.i("AppPush", "FCM installation registration active");
                        clearPendingUnregistrationTicket();
                        if (STATUS_REQUIRED.equals(
                                preferences.getString(STATUS_RESULT_KEY, "")
                        ) && preferences.getBoolean(STATUS_REFRESH_ACTIONED_KEY, false)) {
                            clearInstallationStatusCache();
                        }
                        preferences.edit()
                                .putBoolean(REGISTRATION_ACTIVE_KEY, true)
                                .putString(REGISTERED_OWNER_HASH_KEY, ownerHash)
                                .putString(REGISTERED_FID_HASH_KEY, hash(normalizedFid))
                                .putString(REGISTRATION_FINGERPRINT_KEY, fingerprint)
                                .remove(LAST_ERROR_KEY).apply();
                    },
                    response -> setError("registration_not_active"),
                    failure -> {
                        Log.e("AppPush", "FCM installation registration failed: "
                                + failure.getClass().getSimpleName() + ": "
                                + failure.getMessage());
                        setError("registration_failed");
                    }
            );
        } finally {
            pendingRegistrationFingerprints.remove(fingerprint);
        }
    }

    /**
     * Reads the installation id straight from preferences. A "revoked" status or a 404 clears
     * local state; another status keeps it without setting an error, and other failures record
     * revocation_failed.
     */
    private void revokeInstallation(String sessionToken, String ownerUserId) {
        String normalizedSessionToken = sessionToken == null ? "" : sessionToken;
        String normalizedOwnerUserId = ownerUserId == null ? "" : ownerUserId;
        String installationId = preferences.getString(INSTALLATION_ID_KEY, "");
        if (normalizedSessionToken.isEmpty()
                || normalizedOwnerUserId.isEmpty()
                || installationId.isEmpty()) {
            // Without a session, owner or installation, only local state can be cleared.
            clearLocalRegistrationState();
            return;
        }
        try {
            JSONObject response = api.revokeInstallation(
                    installationId, normalizedSessionToken
            );
            if ("revoked".equals(response.optString("status", ""))) {
                clearLocalRegistrationState();
            }
        } catch (AppOperationalMessageClient.ApiException failure) {
            if (failure.statusCode == 404) {
                clearLocalRegistrationState();
            } else {
                setError("revocation_failed");
            }
        } catch (Exception ignored) {
            setError("revocation_failed");
        }
    }

    /**
     * Each client is initialized only if it is not yet, so this may be called on every entry
     * point.
     */
    private void ensureClientsInitialized() {
        if (!AppEventClient.isInitialized()) {
            AppEventClient.initialize(context, BuildConfig.API_BASE_URL);
        }
        if (!AppIdentityClient.isInitialized()) {
            AppIdentityClient.initialize(context, BuildConfig.API_BASE_URL);
        }
    }

    /**
     * Applies the same rules as the checks in syncRegistrationInternal, plus null checks, for the
     * status shown by status().
     */
    private static boolean hasRegistrationContext(
            String userId,
            String sessionToken,
            String rawMarket,
            String language) {
        return userId != null && !userId.isEmpty()
                && sessionToken != null && !sessionToken.isEmpty()
                && isRegistrationMarketAllowed(rawMarket)
                && language != null && language.matches("(?i)[a-z]{2,3}(?:-[a-z0-9]{2,8})*");
    }

    /**
     * "", "global", "GLOBAL" and "DE" pass; "de", "DEU" and null fail.
     */
    private static boolean isRegistrationMarketAllowed(String rawMarket) {
        return rawMarket != null && (rawMarket.isEmpty()
                || "GLOBAL".equalsIgnoreCase(rawMarket) || rawMarket.matches("[A-Z]{2}"));
    }

    private String installationId() {
        return AppOperationalInstallationId.forApi(context);
    }

    /**
     * A null or empty code removes the stored error; apply writes it asynchronously.
     */
    private void setError(String code) {
        SharedPreferences.Editor editor = preferences.edit();
        if (code != null && !code.isEmpty()) {
            editor.putString(LAST_ERROR_KEY, code);
        } else {
            editor.remove(LAST_ERROR_KEY);
        }
        editor.apply();
    }

    /**
     * Runs under the lock so that the generation bump and the key removal happen together for
     * threads checking attempts; the status cache is also cleared, with a synchronous commit.
     */
    private void clearLocalRegistrationState() {
        synchronized (registrationStateLock) {
            // An advanced generation deliberately makes every older registration response obsolete.
            registrationGeneration.incrementAndGet();
            preferences.edit()
                    .remove(REGISTERED_OWNER_HASH_KEY)
                    .remove(REGISTERED_FID_HASH_KEY)
                    .remove(REGISTRATION_FINGERPRINT_KEY)
                    .remove(LAST_ERROR_KEY)
                    .putBoolean(REGISTRATION_ACTIVE_KEY, false)
                    .apply();
            clearInstallationStatusCache();
        }
    }

    /**
     * Does nothing unless an active registration with both hashes exists. The ticket records the
     * current generation, so any later registration invalidates it in
     * shouldRevokeUnregisteredRegistration.
     */
    private void beginFirebaseUnregistrationForCurrentRegistration() {
        String fidHash = preferences.getString(REGISTERED_FID_HASH_KEY, "");
        String ownerHash = preferences.getString(REGISTERED_OWNER_HASH_KEY, "");
        if (fidHash.isEmpty()
                || ownerHash.isEmpty()
                || !preferences.getBoolean(REGISTRATION_ACTIVE_KEY, false)) {
            return;
        }
        UnregistrationTicket ticket = new UnregistrationTicket(
                fidHash, ownerHash, registrationGeneration.get()
        );
        unregistrationTickets.set(ticket);
        try {
            firebaseProvider.unregisterMessaging((success, error) -> {
                // Clears only this ticket, so a newer ticket set meanwhile survives.
                if (error != null) clearPendingUnregistrationTicket(ticket);
            });
        } catch (RuntimeException ignored) {
            // A failed start must not leave a ticket behind for a later FID callback.
            clearPendingUnregistrationTicket(ticket);
        }
    }

    private void clearPendingUnregistrationTicket() {
        unregistrationTickets.clear();
    }

    private void clearPendingUnregistrationTicket(UnregistrationTicket ticket) {
        unregistrationTickets.clear(ticket);
    }

    private void cancelVisibleNotifications() {
        AppOperationalMessageService.cancelAllForAccountChange(context);
    }

    /**
     * Any runtime exception from the provider is treated as not configured.
     */
    private boolean isFirebaseConfigured() {
        try {
            return firebaseProvider.isConfigured(context);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Returns lowercase hex SHA-256, 64 characters for the 32-byte digest; masking with 0xff turns
     * a byte of -1 into 255, written "ff". Null, empty input or a digest failure gives "".
     */
    static String hash(String value) {
        if (value == null || value.isEmpty()) return "";
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte part : digest) hex.append(String.format(Locale.ROOT, "%02x", part & 0xff));
            return hex.toString();
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * The values captured when unregistration began; they are compared with the stored state when
     * the FID callback arrives.
     */
    static final class UnregistrationTicket {
        final String fidHash;
        final String ownerHash;
        final long generation;

        UnregistrationTicket(String fidHash, String ownerHash, long generation) {
            this.fidHash = fidHash;
            this.ownerHash = ownerHash;
            this.generation = generation;
        }
    }

    /**
     * The owner, generation and installation id captured when an attempt starts; isCurrentAttempt
     * compares them with the live values.
     */
    private static final class RegistrationAttempt {
        final String ownerHash;
        final long generation;
        final String installationId;

        RegistrationAttempt(String ownerHash, long generation, String installationId) {
            this.ownerHash = ownerHash;
            this.generation = generation;
            this.installationId = installationId;
        }
    }

    /**
     * The outcome of a status lookup, fresh or cached; available is false when the lookup failed.
     */
    static final class InstallationStatusCheck {
        final boolean available;
        final boolean fidRefreshRequired;
        final boolean refreshActioned;

        InstallationStatusCheck(
                boolean available,
                boolean fidRefreshRequired,
                boolean refreshActioned
        ) {
            this.available = available;
            this.fidRefreshRequired = fidRefreshRequired;
            this.refreshActioned = refreshActioned;
        }
    }

    /**
     * Allows the registration call to throw checked exceptions, which
     * executeRegistrationAttemptIfCurrent routes to onFailure.
     */
    interface RegistrationRequest {
        JSONObject execute() throws Exception;
    }

    /**
     * Holds at most one ticket, and every method is synchronized because callbacks and the
     * executor reach it from different threads.
     */
    static final class UnregistrationTicketStore {
        private UnregistrationTicket pending;

        /**
         * Replaces any earlier ticket, so only the latest unregistration can trigger a revocation.
         */
        synchronized void set(UnregistrationTicket ticket) {
            pending = ticket;
        }

        /**
         * Hands out the ticket only for a matching FID hash and removes it in the same step, so it
         * is used at most once.
         */
        synchronized UnregistrationTicket takeForFid(String fidHash) {
            if (pending == null || fidHash == null || !pending.fidHash.equals(fidHash)) {
                return null;
            }
            UnregistrationTicket ticket = pending;
            pending = null;
            return ticket;
        }

        synchronized void clear() {
            pending = null;
        }

        /**
         * Compares by identity, so an older callback cannot remove a newer ticket.
         */
        synchronized void clear(UnregistrationTicket expected) {
            if (pending == expected) pending = null;
        }
    }
}
