/*
 * Keeps the app's account identity in one private SharedPreferences file and mirrors it into
 * AppEventClient: the account kind (guest or registered), a per-owner password fact, the
 * analytics-consent choice with its server revision, and the install-attribution preparation
 * state. initialize must run first, because almost every path reads the volatile preferences and
 * baseUrl it sets. Network work runs on one daemon executor thread, and results reach callers
 * through Callback posts to the main looper. Account sign-in, registration and password work
 * snapshot the identity in an AccountAuthDispatch, and they commit through an
 * AppAccountAuthOperation only while its generation and subject are still current. Token refresh
 * and session persistence are serialized on REFRESH_LOCK, and install state on INSTALL_LOCK; where
 * both are held, REFRESH_LOCK is always taken first.
 */
package com.altedex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static-only holder: every piece of state below is a static field shared by all callers, and the
 * private constructor stops instances from being made.
 */
final class AppIdentityClient {
    private static final String PREFS = "altedex_app_identity";
    /**
     * The effective consent is !pendingDenial && (!set || granted), so a choice that was never
     * made counts as allowed. For example, set=true and granted=false gives false, and a pending
     * denial forces false whatever the other two keys hold.
     */
    private static final String CONSENT_SET_KEY = "analytics_consent_set_v1";
    private static final String CONSENT_GRANTED_KEY = "analytics_consent_granted_v1";
    /**
     * Set when a denial has been applied locally but the server has not yet confirmed it.
     * persistServerConsentState keeps the denial in force until a response carries
     * analyticsConsent=false.
     */
    private static final String CONSENT_PENDING_DENIAL_KEY = "analytics_consent_pending_denial_v1";
    /**
     * Holds the last server consent revision, sent as expectedRevision so the server can answer a
     * stale update with a 409 revision conflict.
     */
    private static final String CONSENT_REVISION_KEY = "analytics_consent_revision_v1";
    private static final String ACCOUNT_TYPE_KEY = "app_account_type_v1";
    /**
     * These three keys form one password fact: the owner user id, whether the state is known, and
     * its value. The readers trust it only when the owner equals the current user id of a
     * registered session.
     */
    private static final String PASSWORD_STATE_OWNER_KEY = "app_password_state_owner_v1";
    private static final String PASSWORD_STATE_KNOWN_KEY = "app_password_state_known_v1";
    private static final String PASSWORD_STATE_VALUE_KEY = "app_password_state_value_v1";
    /**
     * Written once a guest-session request was refused with device_recovery_requires_sign_in. From
     * then on, deviceRecoveryId is stripped from every guest-session body.
     */
    private static final String RECOVERY_SUPPRESSED_KEY = "guest_device_recovery_suppress_v1";
    private static final String CONSENT_POLICY_VERSION = "analytics-v1";
    /**
     * Matched case-insensitively against ApiException.code, and only on HTTP 409, by
     * isConsentRevisionConflict.
     */
    private static final String CONSENT_REVISION_CONFLICT_CODE = "CONSENT_REVISION_CONFLICT";
    /**
     * REFRESH_LOCK serializes token refresh and every commit of session identity. Nested locking
     * takes REFRESH_LOCK before INSTALL_LOCK or ACCOUNT_AUTH_LOCK, and initialize takes
     * INSTALL_LOCK before ACCOUNT_AUTH_LOCK.
     */
    private static final Object REFRESH_LOCK = new Object();
    private static final Object ACCOUNT_AUTH_LOCK = new Object();
    private static final Object INSTALL_LOCK = new Object();
    /**
     * A single thread runs every task given to EXECUTOR, one at a time in the order submitted, so
     * logout, validation, install preparation and execute() requests never overlap each other. The
     * thread is a daemon, so it does not keep the process alive.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "altedex-app-identity");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Every Callback and waiting Runnable is posted here, so callers always receive results on the
     * main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * By default this is the same single thread, so account authentication tasks queue behind the
     * other identity work.
     */
    private static ExecutorService accountExecutor = EXECUTOR;
    /**
     * The default transport opens a plain URL connection for each request. requestOnceAt is the
     * only caller.
     */
    private static AppIdentityHttp identityHttp =
            new AppIdentityHttp(url -> (HttpURLConnection) url.openConnection());
    /**
     * Created once, lazily, by initialize. Until then, the experiment helpers answer with empty or
     * null results.
     */
    private static volatile AppExperimentClient experimentClient;
    /**
     * Holds the account operation whose task is running on this thread. Request helpers read it to
     * tie HTTP calls to that operation, and to route session clears and consent commits through
     * operation.guard, so that nothing is written after the operation ends.
     */
    private static final ThreadLocal<AppAccountAuthOperation> REQUEST_SCOPE =
            new ThreadLocal<>();
    /**
     * Compared by reference in initialize. A different application context restarts the install
     * epoch and the account generation.
     */
    private static volatile Context installApplication;
    private static volatile String baseUrl = "";
    private static volatile SharedPreferences preferences;
    private static volatile String guestDeviceRecoveryId = "";
    /**
     * Bumped whenever the context or base URL changes. Any preparation flight or InstallDispatch
     * made under an older epoch then stops counting as current and cannot publish.
     */
    private static volatile long installEpoch;
    /**
     * The single in-flight install preparation. Callers within the same epoch join it instead of
     * starting a second one.
     */
    private static volatile PreparationFlight preparationFlight;
    private static volatile boolean installPreparationComplete;
    private static volatile boolean installPreparationDurable;
    /**
     * The published attribution state. It is replaced only by a current preparation flight and
     * cleared by initialize on an environment change.
     */
    private static volatile AppInstallAttributionPending installPending;
    /**
     * An identity token for the one allowed resume request. Only the flight that set it may clear
     * it back to null.
     */
    private static volatile Object resumeFlight;
    private static volatile AppInstallAttributionPending.Source installSourceSelected =
            AppInstallAttributionPending.Source.NONE;
    /**
     * Guarded by ACCOUNT_AUTH_LOCK and not volatile, so it must be read and written only while
     * that lock is held. Each increment retires every dispatch taken under the previous value.
     */
    private static long accountAuthGeneration;
    private static AppAccountAuthOperation activeAccountOperation;

    private AppIdentityClient() {
    }

    /**
     * Normalizes the base URL, resets install and account generations when the environment
     * changed, loads preferences, derives the device recovery id, repairs the stored account type
     * and password fact, applies the stored consent, and creates the experiment client. Everything
     * except client metadata runs under INSTALL_LOCK.
     */
    static void initialize(Context context, String apiBaseUrl) {
        synchronized (INSTALL_LOCK) {
            clearExperimentAssignments();
            Context appContext = context.getApplicationContext();
            // Trims the value and strips every trailing slash. For example, " /v1// " becomes
            // "/v1", and null becomes "".
            String nextBaseUrl = apiBaseUrl == null ? "" : apiBaseUrl.trim();
            while (nextBaseUrl.endsWith("/")) {
                nextBaseUrl = nextBaseUrl.substring(0, nextBaseUrl.length() - 1);
            }
            // A new application context or base URL retires in-flight account operations, through
            // the generation bump, and install preparation, through the epoch bump. The published
            // attribution state and the resume flight are then dropped, so a later preparation
            // starts fresh.
            if (installApplication != appContext || !baseUrl.equals(nextBaseUrl)) {
                synchronized (ACCOUNT_AUTH_LOCK) {
                    accountAuthGeneration++;
                }
                installEpoch++;
                installApplication = appContext;
                installPreparationComplete = false;
                installPreparationDurable = false;
                installSourceSelected = AppInstallAttributionPending.Source.NONE;
                installPending = null;
                resumeFlight = null;
            }
            // Preferences are reassigned on every call, even when nothing changed. Each snapshot
            // that compares prefs by reference therefore stays current only while the same
            // instance is returned.
            preferences = context.getApplicationContext().getSharedPreferences(
                    PREFS,
                    Context.MODE_PRIVATE
            );
            // The same normalization as nextBaseUrl above, written straight into the volatile
            // field that every request reads.
            baseUrl = apiBaseUrl == null ? "" : apiBaseUrl.trim();
            while (baseUrl.endsWith("/")) baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
            // Cleared before deriving, so a failed derivation leaves "" and
            // stableProfileIdentityKey then has no device fallback.
            guestDeviceRecoveryId = "";
            try {
                guestDeviceRecoveryId = AppGuestRecoveryId.derive(
                        Settings.Secure.getString(
                                context.getContentResolver(),
                                Settings.Secure.ANDROID_ID
                        ),
                        context.getPackageName()
                );
            } catch (Exception ignored) {
                guestDeviceRecoveryId = "";
            }
            String storedAccountType = preferences.getString(ACCOUNT_TYPE_KEY, "");
            // Repair the stored account type against the current session and its email.
            String repairedType;
            // A session that is not signed in is always repaired to "guest", whatever label was
            // stored.
            if (!isSignedIn()) {
                repairedType = "guest";
            } else if (!AppEventClient.userEmail().isEmpty()) {
                repairedType = "registered";
            } else if ("guest".equals(storedAccountType) || "registered".equals(storedAccountType)) {
                repairedType = storedAccountType;
            } else {
                repairedType = "guest";
            }
            if (!repairedType.equals(storedAccountType)) {
                preferences.edit().putString(ACCOUNT_TYPE_KEY, repairedType).apply();
            }
            // Drops any password fact that does not belong to a registered owner with the current
            // user id.
            reconcileStoredPasswordState(repairedType, AppEventClient.userId());
            // Applies the same effective-consent rule as consentLabel, so analytics stays off
            // while a denial is still waiting for server confirmation.
            AppEventClient.setAnalyticsConsent(
                    !preferences.getBoolean(CONSENT_PENDING_DENIAL_KEY, false)
                            && (
                            !preferences.getBoolean(CONSENT_SET_KEY, false)
                                    || preferences.getBoolean(CONSENT_GRANTED_KEY, false)
                    )
            );
            // The experiment client sends its calls through request(), which brings the
            // refresh-and-retry handling. It reads the identity through currentExperimentIdentity,
            // runs on EXECUTOR, and posts results through MAIN.
            if (experimentClient == null) {
                experimentClient = new AppExperimentClient(
                        (method, path, body, token, anonymousId) -> request(
                                method,
                                path,
                                body,
                                token,
                                anonymousId
                        ),
                        AppIdentityClient::currentExperimentIdentity,
                        EXECUTOR,
                        MAIN::post
                );
            }
        }
        // Called after INSTALL_LOCK is released, so metadata setup never runs under this class's
        // locks.
        AppClientMetadata.initialize(context);
    }

    static String clientMetadataApiBase() {
        return baseUrl;
    }

    static long clientMetadataInstallEpoch() {
        return installEpoch;
    }

    /**
     * Refuses an owner that AppClientMetadata no longer treats as current, then sends the snapshot
     * with a new HTTP client built for each call.
     */
    static JSONObject putClientMetadata(
            AppClientMetadataReporter.Owner owner,
            JSONObject snapshot
    ) throws Exception {
        if (!AppClientMetadata.ownerCurrent(owner)) {
            throw new IllegalStateException("Retired metadata owner");
        }
        return new AppClientMetadataHttp(url -> (HttpURLConnection) url.openConnection())
                .put(owner, snapshot);
    }

    /**
     * Initialization means only that preferences have been loaded. The base URL may still be
     * empty.
     */
    static boolean isInitialized() {
        return preferences != null;
    }

    static long progressIdentityGeneration() {
        return AppEventClient.progressIdentityGeneration();
    }

    /**
     * Signed in requires both a user id and a session token. A half-cleared identity counts as
     * signed out.
     */
    static boolean isSignedIn() {
        return !AppEventClient.userId().isEmpty() && !AppEventClient.sessionToken().isEmpty();
    }

    static boolean isGuestAccount() {
        return AppGuestSessionBootstrap.isServerBackedGuest(
                accountType(),
                AppEventClient.userId(),
                AppEventClient.sessionToken()
        );
    }

    static boolean isRegisteredAccount() {
        return isSignedIn() && "registered".equals(accountType());
    }

    /** True only after a guest recovery conflict suppressed the device recovery link. */
    static boolean shouldOfferRegisteredAccountRecovery() {
        // Copies the volatile field once, so the null check and the read use the same preferences
        // instance.
        SharedPreferences local = preferences;
        return !isRegisteredAccount()
                && local != null
                && local.getBoolean(
                        RECOVERY_SUPPRESSED_KEY,
                        false
                );
    }

    /** Account-owner scoped password fact. */
    static boolean hasPassword() {
        SharedPreferences local = preferences;
        String userId = AppEventClient.userId();
        // True only for a registered owner whose stored fact is both known and true. While the
        // fact is unknown, this and needsInitialPassword both return false.
        return isRegisteredAccount()
                && local != null
                && !userId.isEmpty()
                && userId.equals(local.getString(PASSWORD_STATE_OWNER_KEY, ""))
                && local.getBoolean(PASSWORD_STATE_KNOWN_KEY, false)
                && local.getBoolean(PASSWORD_STATE_VALUE_KEY, false);
    }

    /** True only when the owner's password state is known and no password is set. */
    static boolean needsInitialPassword() {
        SharedPreferences local = preferences;
        String userId = AppEventClient.userId();
        // The mirror of hasPassword: the state must be known and false. This lets the UI tell a
        // confirmed missing password apart from an unknown one.
        return isRegisteredAccount()
                && local != null
                && !userId.isEmpty()
                && userId.equals(local.getString(PASSWORD_STATE_OWNER_KEY, ""))
                && local.getBoolean(PASSWORD_STATE_KNOWN_KEY, false)
                && !local.getBoolean(PASSWORD_STATE_VALUE_KEY, false);
    }

    static boolean hasInstallationCredential() {
        return AppIdentityStorage.hasInstallationCredential(preferences);
    }

    /** Returns the stored installation credential, or an empty string when unavailable. */
    static String installationCredential() {
        SharedPreferences local = preferences;
        if (local == null) return "";
        // Any storage read failure is reported as "", the same as no credential.
        try {
            return AppIdentityStorage.readInstallationCredential(local);
        } catch (Exception ignored) {
            return "";
        }
    }

    static String accountType() {
        SharedPreferences local = preferences;
        // The account type is derived on every call, not just read. Signed in with a missing or
        // unknown stored label, a non-empty normalized email gives "registered" and an empty one
        // gives "guest".
        String stored = local == null ? "" : local.getString(ACCOUNT_TYPE_KEY, "");
        // A stored label never applies without a signed-in session.
        if (!isSignedIn()) return "guest";
        if (!"guest".equals(stored) && !"registered".equals(stored)) {
            return normalizedEmail(AppEventClient.userEmail()).isEmpty()
                    ? "guest"
                    : "registered";
        }
        return stored;
    }

    static String email() {
        // A guest never exposes an email, even if AppEventClient still holds one.
        return "guest".equals(accountType())
                ? ""
                : normalizedEmail(AppEventClient.userEmail());
    }

    /**
     * Returns "" for anything that is not a String, including JSONObject.NULL from opt(). A string
     * is trimmed, and the literal "null" in any letter case also becomes "".
     */
    static String normalizedEmail(Object value) {
        if (!(value instanceof String)) return "";
        String normalized = ((String) value).trim();
        return "null".equalsIgnoreCase(normalized) ? "" : normalized;
    }

    /**
     * Thrown when a dispatch's generation, environment or subject no longer matches, so the
     * operation fails without committing anything.
     */
    private static final class StaleAccountAuthException extends IllegalStateException {
        StaleAccountAuthException() {
            super("The account request is no longer current.");
        }
    }

    /**
     * A snapshot of the environment and subject when an account operation starts, built inside
     * ACCOUNT_AUTH_LOCK by beginAccountAuthentication. Methods named with Locked must be called
     * while that lock is held, and the two unsuffixed methods take the lock themselves.
     */
    private static final class AccountAuthDispatch {
        final long generation;
        final AppAccountAuthOperation operation;
        final String api;
        final SharedPreferences prefs;
        final String user;
        final String access;
        final String type;

        AccountAuthDispatch(
                long generation,
                AppAccountAuthOperation operation
        ) {
            this.generation = generation;
            this.operation = operation;
            api = baseUrl;
            prefs = preferences;
            user = AppEventClient.userId();
            access = AppEventClient.sessionToken();
            type = accountType();
        }

        /**
         * The environment is current only while the same preferences instance and base URL are
         * installed.
         */
        boolean environmentCurrentLocked() {
            return prefs == preferences && api.equals(baseUrl);
        }

        /**
         * The context is current while the operation is still open, no later operation or cancel
         * has bumped the generation, and the environment is unchanged.
         */
        boolean contextCurrentLocked() {
            return operation.isOpen()
                    && generation == accountAuthGeneration
                    && environmentCurrentLocked();
        }

        /**
         * The subject is current while the same user id and derived account type are active.
         * Registration needs this, so that a sign-in meanwhile cannot receive a guest's upgrade.
         */
        boolean originalSubjectCurrentLocked() {
            return environmentCurrentLocked()
                    && user.equals(AppEventClient.userId())
                    && type.equals(accountType());
        }

        /**
         * Also accepts a fully signed-out state, where both user id and token are empty, as long
         * as the environment is unchanged.
         */
        boolean originalSubjectOrUnassignedLocked() {
            if (!environmentCurrentLocked()) return false;
            String currentUser = AppEventClient.userId();
            String currentAccess = AppEventClient.sessionToken();
            if (currentUser.isEmpty() && currentAccess.isEmpty()) return true;
            return user.equals(currentUser) && type.equals(accountType());
        }

        boolean subjectCurrentLocked() {
            return contextCurrentLocked() && originalSubjectCurrentLocked();
        }

        boolean contextCurrent() {
            synchronized (ACCOUNT_AUTH_LOCK) {
                return contextCurrentLocked();
            }
        }

        boolean subjectCurrent() {
            synchronized (ACCOUNT_AUTH_LOCK) {
                return subjectCurrentLocked();
            }
        }
    }

    /**
     * Marks a rejection as final through AppAccountAuthOperation.DefiniteFailure, while still
     * carrying status, message and body like any ApiException.
     */
    private static final class DefiniteApiRejection
            extends ApiException
            implements AppAccountAuthOperation.DefiniteFailure {
        DefiniteApiRejection(int status, String message, JSONObject body) {
            super(status, message, body);
        }
    }

    /**
     * Classifies an error as definite only for the two account-changing endpoints and their listed
     * status and code pairs. Everything else stays a plain ApiException.
     */
    private static ApiException accountApiError(
            String method,
            String path,
            int statusCode,
            String message,
            JSONObject body
    ) {
        Object codeValue = body == null ? null : body.opt("code");
        String code = codeValue instanceof String ? (String) codeValue : "";
        boolean registration = "POST".equals(method)
                && "/app-auth/register".equals(path);
        boolean passwordChange = "PUT".equals(method)
                && "/app-auth/password".equals(path);
        // For example, POST /app-auth/register answered 409 "account_already_exists" is definite.
        // The same 409 from /app-auth/login, or a register 500, is not.
        boolean definite;
        if (registration) {
            definite = (statusCode == 400
                    && (
                    "invalid_email".equals(code)
                            || "invalid_password".equals(code)
            ))
                    || (statusCode == 401 && "invalid_app_session".equals(code))
                    || (statusCode == 409
                    && (
                    "account_already_exists".equals(code)
                            || "guest_upgrade_unavailable".equals(code)
                            || "already_registered".equals(code)
            ));
        } else if (passwordChange) {
            definite = (statusCode == 400 && "invalid_password".equals(code))
                    || (statusCode == 401
                    && "invalid_current_password".equals(code))
                    || (statusCode == 409
                    && "password_changed_elsewhere".equals(code));
        } else {
            definite = false;
        }
        return definite
                ? new DefiniteApiRejection(statusCode, message, body)
                : new ApiException(statusCode, message, body);
    }

    /**
     * Wraps a legacy Callback in a new operation. The holder array lets the completion lambda name
     * the operation it belongs to. A null callback makes the completion a no-op.
     */
    private static AppAccountAuthOperation accountOperation(
            Callback legacy
    ) {
        AppAccountAuthOperation[] holder = new AppAccountAuthOperation[1];
        final String callbackApi = baseUrl;
        final SharedPreferences callbackPrefs = preferences;
        holder[0] = new AppAccountAuthOperation((result, error) -> {
            if (legacy == null) return;
            // Delivery is posted to main, then dropped if another operation has become active or
            // the preferences or base URL changed. This keeps a superseded flow from reporting to
            // the UI.
            MAIN.post(() -> {
                synchronized (ACCOUNT_AUTH_LOCK) {
                    if (
                            activeAccountOperation != holder[0]
                                    || callbackPrefs != preferences
                                    || !callbackApi.equals(baseUrl)
                    ) {
                        return;
                    }
                }
                legacy.onComplete(result, error);
            });
        });
        return holder[0];
    }

    /**
     * Installs the operation as the active one and bumps the generation, both inside the lock. The
     * dispatch snapshot therefore matches exactly this generation.
     */
    private static AccountAuthDispatch beginAccountAuthentication(
            AppAccountAuthOperation operation
    ) {
        AppAccountAuthOperation previous;
        AccountAuthDispatch dispatch;
        synchronized (ACCOUNT_AUTH_LOCK) {
            previous = activeAccountOperation;
            activeAccountOperation = operation;
            accountAuthGeneration++;
            dispatch = new AccountAuthDispatch(accountAuthGeneration, operation);
        }
        // The displaced operation is cancelled outside the lock, so its cancel handling never runs
        // while ACCOUNT_AUTH_LOCK is held.
        if (previous != null && previous != operation) previous.cancel();
        return dispatch;
    }

    /** Cancels the active account operation and retires its generation. */
    static void cancelPasswordAuthentication() {
        AppAccountAuthOperation retired;
        synchronized (ACCOUNT_AUTH_LOCK) {
            // Bumping the generation also retires any dispatch already handed to a task, even if
            // it belonged to no active operation.
            accountAuthGeneration++;
            retired = activeAccountOperation;
            activeAccountOperation = null;
        }
        if (retired != null) retired.cancel();
    }

    static String accountAuthErrorCode(Exception error) {
        // Trims the server code and puts it in lower case, so " Invalid_Password " and
        // "invalid_password" compare equal. Non-API errors give "".
        return !(error instanceof ApiException)
                || ((ApiException) error).code == null
                ? ""
                : ((ApiException) error).code.trim().toLowerCase(Locale.ROOT);
    }

    static int accountAuthStatusCode(Exception error) {
        // Non-API failures, such as timeouts or stale checks, report status 0.
        return error instanceof ApiException
                ? ((ApiException) error).statusCode
                : 0;
    }

    private static void executeAccountAuthentication(
            Callback legacy,
            AccountAuthDispatch dispatch,
            AccountAuthRequest request
    ) {
        executeAccountAuthentication(legacy, dispatch, 0L, request);
    }

    /**
     * Registers the metadata resume for whenever the operation finishes, then runs the request on
     * accountExecutor. The request itself must call operation.succeed; its return value is
     * discarded, and any exception fails the operation.
     */
    private static void executeAccountAuthentication(
            Callback legacy,
            AccountAuthDispatch dispatch,
            long metadataPause,
            AccountAuthRequest request
    ) {
        AppAccountAuthOperation operation = dispatch.operation;
        operation.onFinish(() -> AppClientMetadata.resumeAfterAuthentication(
                metadataPause
        ));
        FutureTask<Void> task = new FutureTask<>(() -> {
            // Set for the length of the task, so nested request helpers see this operation. It is
            // removed in finally, because the executor thread is reused.
            REQUEST_SCOPE.set(operation);
            try {
                // Checks the operation first, then the generation and environment. A dispatch that
                // was superseded while waiting in the queue fails without contacting the server.
                operation.check();
                if (!dispatch.contextCurrent()) {
                    throw new StaleAccountAuthException();
                }
                if (dispatch.api.isEmpty()) {
                    throw new IllegalStateException(
                            "The local API is not configured for this build."
                    );
                }
                request.run(dispatch);
            } catch (Exception failure) {
                operation.fail(failure);
            } finally {
                REQUEST_SCOPE.remove();
            }
            return null;
        });
        // Attached before submission, so a cancel that arrives before or during the run can reach
        // the task.
        operation.attach(task);
        try {
            accountExecutor.execute(task);
        } catch (RuntimeException failure) {
            operation.fail(failure);
        }
    }

    static String emailForRefreshedAccount(
            JSONObject response,
            String accountType,
            String storedEmail
    ) {
        // A guest gets "". Otherwise the response email wins when present, and the stored email is
        // used when the response omits it.
        if ("guest".equals(accountType)) return "";
        String returned = normalizedEmail(response == null ? null : response.opt("email"));
        return returned.isEmpty() ? normalizedEmail(storedEmail) : returned;
    }

    static String userId() {
        return AppEventClient.userId();
    }

    static void ensureServerAccount(Callback callback) {
        ensureServerAccount(null, "", callback);
    }

    static void ensureServerAccount(JSONObject invitation, Callback callback) {
        ensureServerAccount(invitation, "", callback);
    }

    /**
     * On the executor, a signed-in session is first checked with /app-auth/me and returned as it
     * is. Only a 401 drops it and falls through to creating a guest, with install attribution and
     * an optional legacy invitation, and then replaying a stored consent choice.
     */
    static void ensureServerAccount(
            JSONObject invitation,
            String attributionCountryCode,
            Callback callback
    ) {
        execute(callback, () -> {
            if (baseUrl.isEmpty()) {
                throw new IllegalStateException("The local API is not configured for this build.");
            }
            boolean rejectedStaleSession = false;
            if (isSignedIn()) {
                try {
                    JSONObject current = get("/app-auth/me", AppEventClient.sessionToken());
                    setAccountType(requireAccountType(current));
                    consumeServerPasswordState(current);
                    consumeServerConsentState(current);
                    return current;
                } catch (ApiException error) {
                    // Only 401 counts as a dead session. Network failures and other statuses
                    // propagate, so a valid local session is never erased by an outage.
                    if (error.statusCode != 401) throw error;
                    // Drop the rejected session before creating a guest.
                    clearLocalIdentity();
                    rejectedStaleSession = true;
                }
            }

            SharedPreferences local = preferences;
            if (local == null) {
                throw new IllegalStateException("App identity storage is not initialized.");
            }
            // Read before guest creation, which writes consent state from the guest response. When
            // a stale session was cleared just above, these already read as unset.
            boolean consentWasSet = local.getBoolean(CONSENT_SET_KEY, false);
            boolean previousConsent = local.getBoolean(CONSENT_GRANTED_KEY, false);
            String installationCredential = readOrCreateInstallationCredential(local);
            // Attribution state is used only when preparation completed durably. Otherwise the
            // guest is created without it.
            AppInstallAttributionPending pending = isInstallAttributionPreparationDurable()
                    ? installPending
                    : null;
            // A legacy invitation is skipped right after a rejected session, or when preparation
            // blocks legacy capture.
            JSONObject legacyInvitation = rejectedStaleSession || blocksLegacyInviteCapture()
                    ? null
                    : safeLegacyInvitation(invitation);
            // The credential is reconciled first. The legacy invitation is then dropped when the
            // install source was chosen, or when selectLegacyIfNone reports false because another
            // source already holds the slot.
            if (pending != null) {
                pending.reconcileCredential(installationCredential);
                if (
                        pending.snapshot().source
                                == AppInstallAttributionPending.Source.INSTALL
                                || (
                                        legacyInvitation != null
                                                && !pending.selectLegacyIfNone()
                        )
                ) {
                    legacyInvitation = null;
                }
                publishInstallQueries(pending);
            }
            // No initial attribution request is made after a rejected stale session, even when a
            // pending state exists.
            AppInstallAttributionPending.Request initialAttribution =
                    pending == null || rejectedStaleSession
                            ? null
                            : pending.initialRequest(
                                    installationCredential,
                                    isSignedIn(),
                                    isRegisteredAccount()
                            );
            JSONObject response = createInstallAwareGuest(
                    local,
                    installationCredential,
                    legacyInvitation,
                    attributionCountryCode,
                    pending,
                    initialAttribution
            );

            // Replay a stored choice when the guest response carries none.
            if (
                    consentWasSet
                            && !(response.opt("analyticsConsent") instanceof Boolean)
                            && !local.getBoolean(CONSENT_PENDING_DENIAL_KEY, false)
            ) {
                // A stored denial is marked pending before the request, so if the replay fails the
                // denial stays in force and is retried later. A failed grant replay just leaves
                // the server default.
                try {
                    if (!previousConsent) markLocalDenialPending();
                    JSONObject consentResponse = updateServerAnalyticsConsent(previousConsent);
                    requireConsentResponse(consentResponse, previousConsent);
                    persistServerConsentState(consentResponse);
                } catch (Exception ignored) {
                    // The guest session stays usable; a pending denial remains stored.
                }
            }
            return response;
        });
    }

    /**
     * Sends the reserved install attribution once, with the selected market country. An empty
     * country, or a resume already in flight, completes at once with an empty object and no error.
     */
    static void resumeReservedInstallAttribution(
            String selectedMarketCountry,
            Callback callback
    ) {
        String country = AppInviteAttributionPolicy.normalizeSelectedMarketCountry(
                selectedMarketCountry
        );
        Object flight = new Object();
        synchronized (INSTALL_LOCK) {
            if (country.isEmpty() || resumeFlight != null) {
                completeInstallNoOp(callback);
                return;
            }
            // The flight object works as an ownership token: only this run may clear resumeFlight,
            // so a finished run cannot release a later one.
            resumeFlight = flight;
        }
        EXECUTOR.execute(() -> {
            JSONObject response;
            try {
                SharedPreferences local = preferences;
                AppInstallAttributionPending pending = isInstallAttributionPreparationDurable()
                        ? installPending
                        : null;
                String installationCredential = local == null
                        ? ""
                        : AppIdentityStorage.readInstallationCredential(local);
                AppInstallAttributionPending.Request request = pending == null
                        ? null
                        : pending.resumeRequest(installationCredential, userId(), isGuestAccount());
                // With no resumable request, or no configured base URL, the call succeeds with an
                // empty JSON object instead of failing.
                response = request != null && !baseUrl.isEmpty()
                        ? createInstallAwareGuest(
                                local,
                                installationCredential,
                                null,
                                country,
                                pending,
                                request
                        )
                        : new JSONObject();
            } catch (Exception error) {
                synchronized (INSTALL_LOCK) {
                    if (resumeFlight == flight) resumeFlight = null;
                }
                if (callback != null) {
                    MAIN.post(() -> callback.onComplete(null, error));
                }
                return;
            } catch (Throwable error) {
                synchronized (INSTALL_LOCK) {
                    if (resumeFlight == flight) resumeFlight = null;
                }
                if (callback != null) {
                    MAIN.post(() -> callback.onComplete(null, null));
                }
                throw error;
            }
            synchronized (INSTALL_LOCK) {
                if (resumeFlight == flight) resumeFlight = null;
            }
            if (callback != null) {
                JSONObject result = response;
                MAIN.post(() -> callback.onComplete(result, null));
            }
        });
    }

    private static void completeInstallNoOp(Callback callback) {
        if (callback != null) {
            MAIN.post(() -> callback.onComplete(new JSONObject(), null));
        }
    }

    /**
     * Rebuilds the invitation from only its code, country and utm fields, so any other keys the
     * caller put in never reach the request body.
     */
    private static JSONObject safeLegacyInvitation(JSONObject invitation) {
        if (invitation == null) return null;
        return AppGuestSessionBootstrap.referralInvitation(
                invitation.optString("code", ""),
                invitation.optString("country", ""),
                invitation.optJSONObject("utm")
        );
    }

    private static void publishInstallQueries(AppInstallAttributionPending pending) {
        // Only the published pending object updates the query flags. A stale instance from an
        // older preparation cannot change them.
        if (pending != null && pending == installPending) {
            installPreparationDurable = pending.storageHealthy();
            installSourceSelected = pending.snapshot().source;
        }
    }

    /**
     * Posts a guest-session request. On the specific 409 that refuses the device recovery link, it
     * permanently suppresses the link and retries once without it. Every other failure, including
     * a second failure on the retry, propagates unchanged.
     */
    private static JSONObject requestGuestSessionWithRecoveryFallback(
            SharedPreferences local,
            String requestBaseUrl,
            JSONObject body,
            String accessToken
    ) throws Exception {
        if (body != null && local != null && local.getBoolean(RECOVERY_SUPPRESSED_KEY, false)) {
            body.remove("deviceRecoveryId");
        }
        try {
            return requestOnceAt(
                    requestBaseUrl,
                    "POST",
                    "/app-auth/guest/session",
                    body,
                    accessToken,
                    null
            );
        } catch (ApiException error) {
            // The fallback runs only when the body actually carried a recovery id and suppression
            // had not yet been recorded, so it can trigger at most once per stored preferences
            // file.
            if (
                    error.statusCode != 409
                            || !"device_recovery_requires_sign_in".equals(error.code)
                            || body == null
                            || !body.has("deviceRecoveryId")
                            || local == null
                            || local.getBoolean(RECOVERY_SUPPRESSED_KEY, false)
            ) {
                throw error;
            }
            // commit() is used, not apply(), so the suppression is on disk before the retry. If
            // the write fails, the original 409 is thrown and no retry is made.
            if (!local.edit().putBoolean(RECOVERY_SUPPRESSED_KEY, true).commit()) {
                throw error;
            }
            // Retry once as an independent guest without the device recovery link.
            JSONObject retry = new JSONObject(body.toString());
            retry.remove("deviceRecoveryId");
            Log.w("LumaIdentity", "registered recovery link declined; independent guest retry");
            return requestOnceAt(
                    requestBaseUrl,
                    "POST",
                    "/app-auth/guest/session",
                    retry,
                    accessToken,
                    null
            );
        }
    }

    /**
     * Creates a guest session under an InstallDispatch snapshot, and persists it only if the
     * identity, attribution generation and owner are still those captured at dispatch. If anything
     * fails, the current attribution request is marked uncertain so that a later resume can settle
     * it.
     */
    private static JSONObject createInstallAwareGuest(
            SharedPreferences local,
            String installationCredential,
            JSONObject invitation,
            String attributionCountryCode,
            AppInstallAttributionPending pending,
            AppInstallAttributionPending.Request request
    ) throws Exception {
        InstallDispatch dispatch = new InstallDispatch(local, installationCredential, pending);
        AppGuestSessionBootstrap.InstallAttribution attribution = request == null
                ? null
                : new AppGuestSessionBootstrap.InstallAttribution(
                        request.downloadToken,
                        request.baseApkSha256,
                        attributionCountryCode,
                        request.ownerUserId
                );
        try {
            // Whenever request is non-null, pending is non-null too, because both callers build
            // the request from pending.
            if (
                    !dispatch.identityCurrent()
                            || (
                                    request != null
                                            && !pending.isCurrent(
                                                    request,
                                                    installationCredential,
                                                    userId(),
                                                    isRegisteredAccount()
                                            )
                            )
            ) {
                throw new IllegalStateException("The guest request context changed before dispatch.");
            }
            return AppGuestSessionBootstrap.createSession(
                    installationCredential,
                    guestDeviceRecoveryId,
                    invitation,
                    attribution,
                    body -> {
                        // Checked again at send time, because the suppression flag may have been
                        // set after the body was built.
                        if (local.getBoolean(RECOVERY_SUPPRESSED_KEY, false)) {
                            body.remove("deviceRecoveryId");
                        }
                        return requestGuestSessionWithRecoveryFallback(
                                local,
                                dispatch.api,
                                body,
                                dispatch.access
                        );
                    },
                    session -> {
                        // Persistence runs under REFRESH_LOCK and then INSTALL_LOCK, so no
                        // refresh, credential creation or preparation can interleave between the
                        // checks and the writes.
                        synchronized (REFRESH_LOCK) {
                            synchronized (INSTALL_LOCK) {
                                // Rejects the response if the identity snapshot moved, another
                                // preparation replaced the attribution generation, or a reserved
                                // owner exists and the server returned a different user id.
                                if (
                                        !dispatch.identityCurrent()
                                                || (
                                                        pending != null
                                                                && pending.snapshot().generation
                                                                != dispatch.generation
                                                )
                                                || (
                                                        !dispatch.owner.isEmpty()
                                                                && !dispatch.owner.equals(session.userId)
                                                )
                                ) {
                                    throw new IllegalStateException(
                                            "The guest response context or owner changed."
                                    );
                                }
                                if (request != null) {
                                    if (
                                            !pending.isCurrent(
                                                    request,
                                                    installationCredential,
                                                    userId(),
                                                    isRegisteredAccount()
                                            )
                                    ) {
                                        throw new IllegalStateException(
                                                "The install response was stale."
                                        );
                                    }
                                    // A rejected owner is fatal only while attribution storage is
                                    // healthy. With unhealthy storage, the session is still
                                    // persisted without attribution.
                                    if (
                                            !pending.acceptResponse(
                                                    request,
                                                    installationCredential,
                                                    userId(),
                                                    isRegisteredAccount(),
                                                    session.userId,
                                                    session.installAttributionStatus,
                                                    session.installAttributionReason
                                            ) && pending.storageHealthy()
                                    ) {
                                        throw new IllegalStateException(
                                                "The install response owner was invalid."
                                        );
                                    }
                                    publishInstallQueries(pending);
                                }
                                // Checked once more just before persistence, because
                                // acceptResponse writes attribution state and must not be followed
                                // by a session for a changed identity.
                                if (!dispatch.identityCurrent()) {
                                    throw new IllegalStateException(
                                            "The session changed before persistence."
                                    );
                                }
                                persistGuestSessionLocally(session);
                            }
                        }
                        // Run after the locks are released, because replaying a denial makes a
                        // network request.
                        synchronizePendingDenial();
                    }
            );
        } catch (Exception error) {
            synchronized (REFRESH_LOCK) {
                synchronized (INSTALL_LOCK) {
                    // Marks the request uncertain only if it still belongs to the current identity
                    // and state. An error caused by a context change leaves the newer state alone.
                    if (
                            request != null
                                    && dispatch.identityCurrent()
                                    && pending.isCurrent(
                                            request,
                                            installationCredential,
                                            userId(),
                                            isRegisteredAccount()
                                    )
                    ) {
                        pending.markUncertain(request, installationCredential, userId());
                        publishInstallQueries(pending);
                    }
                }
            }
            throw error;
        }
    }

    static boolean isInstallAttributionPrepared() {
        return installPreparationComplete;
    }

    static boolean isInstallAttributionPreparationInFlight() {
        PreparationFlight flight = preparationFlight;
        // A flight from an older epoch no longer counts, even while its task is still running.
        return flight != null && flight.epoch == installEpoch;
    }

    static boolean isInstallAttributionPreparationDurable() {
        AppInstallAttributionPending pending = installPending;
        // Durable means preparation finished, its result was stored, and the stored state still
        // reports healthy storage now.
        return installPreparationComplete
                && installPreparationDurable
                && pending != null
                && pending.storageHealthy();
    }

    static boolean blocksLegacyInviteCapture() {
        // A completed preparation blocks legacy capture unless it is durable and did not
        // select the install source.
        return installPreparationComplete
                && (
                        !isInstallAttributionPreparationDurable()
                                || installSourceSelected
                                        == AppInstallAttributionPending.Source.INSTALL
                );
    }

    static boolean hasPendingReservedInstallAttribution() {
        AppInstallAttributionPending pending = installPending;
        // Requires a durable preparation and a current guest account before the snapshot is even
        // read.
        if (
                pending == null
                        || !isInstallAttributionPreparationDurable()
                        || !isGuestAccount()
        ) {
            return false;
        }
        AppInstallAttributionPending.State state = pending.snapshot();
        // The reservation is pending only for an install-sourced, non-terminal state whose owner
        // is the current user id.
        return state.source == AppInstallAttributionPending.Source.INSTALL
                && !state.terminal
                && !state.ownerUserId.isEmpty()
                && state.ownerUserId.equals(userId());
    }

    /**
     * Runs install-attribution preparation once per epoch. Callers that arrive while it runs have
     * their callbacks queued, and callers after completion get their callback posted at once.
     * Failures still mark preparation complete, so waiters are always released.
     */
    static void prepareInstallAttribution(
            Context context,
            boolean legacyInviteInitial,
            Runnable callback
    ) {
        Context appContext = context == null
                ? null
                : context.getApplicationContext();
        PreparationFlight flight;
        synchronized (INSTALL_LOCK) {
            if (installPreparationComplete) {
                if (callback != null) MAIN.post(callback);
                return;
            }
            PreparationFlight current = preparationFlight;
            // Joining happens only within the same epoch. A flight left over from an older epoch
            // is replaced by a new one.
            if (current != null && current.epoch == installEpoch) {
                if (callback != null) current.callbacks.add(callback);
                return;
            }
            flight = new PreparationFlight(installEpoch, legacyInviteInitial);
            if (callback != null) flight.callbacks.add(callback);
            preparationFlight = flight;
        }
        try {
            EXECUTOR.execute(() -> {
                AppInstallAttributionPending pending = null;
                boolean durable = false;
                try {
                    SharedPreferences local = preferences;
                    // A missing context or preferences, or an epoch change before the task
                    // started, goes to the catch. The flight is then not published, but its
                    // callbacks are still posted.
                    if (
                            appContext == null
                                    || local == null
                                    || !preparationCurrent(flight, local)
                    ) {
                        throw new IllegalStateException(
                                "Install preparation context changed."
                        );
                    }
                    PendingPrefsStore store = new PendingPrefsStore(local);
                    pending = new AppInstallAttributionPending(store);
                    boolean attached = AppIdentityStorage.hasInstallationCredential(
                            local
                    );
                    String credential = attached
                            ? AppIdentityStorage.readInstallationCredential(local)
                            : "";
                    if (!pending.scanComplete()) {
                        // Read the installed channel only when a scan is due and no legacy
                        // invite started this preparation.
                        AppInstallAttributionChannel.Result install =
                                pending.shouldScan(
                                        isSignedIn(),
                                        isRegisteredAccount(),
                                        attached
                                )
                                        && !flight.legacyInitial
                                ? AppInstallAttributionChannel.readInstalled(appContext)
                                : null;
                        // The channel read above happens outside the locks. The locked block then
                        // re-checks the flight before writing.
                        synchronized (REFRESH_LOCK) {
                            synchronized (INSTALL_LOCK) {
                                if (!preparationCurrent(flight, local)) {
                                    throw new IllegalStateException(
                                            "Install preparation changed."
                                    );
                                }
                                // The credential is read again under the locks, because a guest
                                // request may have created one while the channel was being read.
                                boolean postLegacyAttached =
                                        AppIdentityStorage.hasInstallationCredential(local);
                                String postLegacyCredential =
                                        postLegacyAttached
                                                ? AppIdentityStorage.readInstallationCredential(
                                                        local
                                                )
                                                : "";
                                String token = install != null && install.payload != null
                                        ? install.payload.downloadToken
                                        : "";
                                String baseApkSha = install != null && install.payload != null
                                        ? install.payload.baseApkSha256
                                        : "";
                                // The fresh-install path needs no credential, no session, healthy
                                // storage, no legacy start, a token of 32 to 256 characters from
                                // A-Z, a-z, 0-9, underscore and hyphen, and 64 lowercase hex
                                // digits. Anything else falls through to a plain prepare.
                                if (
                                        !postLegacyAttached
                                                && !isSignedIn()
                                                && !isRegisteredAccount()
                                                && pending.storageHealthy()
                                                && !flight.legacyInitial
                                                && token.matches("[A-Za-z0-9_-]{32,256}")
                                                && baseApkSha.matches("[a-f0-9]{64}")
                                ) {
                                    // The new installation credential and its first attribution
                                    // snapshot are committed together.
                                    AppInstallAttributionPending.State prepared =
                                            pending.snapshot();
                                    // The callback receives the new credential and must
                                    // return the encoded snapshot. Throwing from it aborts the
                                    // combined commit.
                                    AppIdentityStorage
                                            .createInstallationCredentialAndAttribution(
                                                    local,
                                                    newCredential -> {
                                                        // Checked again inside the storage callback. A
                                                        // sign-in or epoch change that happened meanwhile
                                                        // aborts the combined write.
                                                        if (
                                                                !preparationCurrent(
                                                                        flight,
                                                                        local
                                                                ) || isSignedIn()
                                                        ) {
                                                            throw new IllegalStateException(
                                                                    "Initial identity changed before commit."
                                                            );
                                                        }
                                                        // The snapshot is prepared in memory only, because
                                                        // the storage helper writes the encoded state
                                                        // together with the new credential.
                                                        MemoryPendingStore memory =
                                                                new MemoryPendingStore(prepared);
                                                        AppInstallAttributionPending prepare =
                                                                new AppInstallAttributionPending(
                                                                        memory
                                                                );
                                                        if (
                                                                !prepare.prepare(
                                                                        false,
                                                                        false,
                                                                        false,
                                                                        flight
                                                                                .legacyInitial,
                                                                        newCredential,
                                                                        token,
                                                                        baseApkSha
                                                                )
                                                        ) {
                                                            throw new IllegalStateException(
                                                                    "The first-source snapshot could not be prepared."
                                                            );
                                                        }
                                                        return encodeInstallState(
                                                                prepare.snapshot()
                                                        );
                                                    }
                                            );
                                    // Re-read from preferences so that durability reflects what
                                    // was actually committed, not the in-memory snapshot.
                                    AppInstallAttributionPending recovered =
                                            new AppInstallAttributionPending(store);
                                    pending = recovered;
                                    durable = recovered.storageHealthy()
                                            && recovered.scanComplete();
                                } else {
                                    // Every other case delegates to prepare with the credential
                                    // and identity as they are now. Its return value becomes the
                                    // durability flag.
                                    durable = pending.prepare(
                                            isSignedIn(),
                                            isRegisteredAccount(),
                                            postLegacyAttached,
                                            flight.legacyInitial,
                                            postLegacyCredential,
                                            token,
                                            baseApkSha
                                    );
                                }
                            }
                        }
                    } else {
                        synchronized (REFRESH_LOCK) {
                            synchronized (INSTALL_LOCK) {
                                if (!preparationCurrent(flight, local)) {
                                    throw new IllegalStateException(
                                            "Install preparation changed."
                                    );
                                }
                                // With a scan already done, durability needs healthy storage and a
                                // stored state whose credential reconciles with the current one.
                                if (
                                        pending.storageHealthy()
                                                && pending.reconcileCredential(credential)
                                ) {
                                    durable = true;
                                }
                            }
                        }
                    }
                } catch (Exception ignored) {
                    // A failed preparation still completes with the state reached so far.
                } finally {
                    // Only the flight that is still installed, in the epoch it started in,
                    // publishes its result. A superseded flight just releases its callbacks.
                    synchronized (INSTALL_LOCK) {
                        if (
                                preparationFlight == flight
                                        && flight.epoch == installEpoch
                        ) {
                            installPending = pending;
                            installPreparationDurable = durable;
                            installSourceSelected = pending == null
                                    ? AppInstallAttributionPending.Source.NONE
                                    : pending.snapshot().source;
                            installPreparationComplete = true;
                            preparationFlight = null;
                        }
                        // Callbacks are copied and cleared under INSTALL_LOCK. This prevents a
                        // join between this point and the post, and prevents posting the same
                        // callback twice.
                        ArrayList<Runnable> ready = new ArrayList<>(flight.callbacks);
                        flight.callbacks.clear();
                        for (Runnable item : ready) MAIN.post(item);
                    }
                }
            });
        } catch (RuntimeException failure) {
            synchronized (INSTALL_LOCK) {
                if (preparationFlight == flight) {
                    preparationFlight = null;
                    installPreparationComplete = true;
                    installPreparationDurable = false;
                }
                for (Runnable item : flight.callbacks) MAIN.post(item);
                flight.callbacks.clear();
            }
        }
    }

    private static boolean preparationCurrent(
            PreparationFlight flight,
            SharedPreferences local
    ) {
        // A flight stays current while its epoch is live and the same preferences instance is
        // installed.
        return flight.epoch == installEpoch && local == preferences;
    }

    /**
     * Its callbacks list is read and changed only under INSTALL_LOCK.
     */
    private static final class PreparationFlight {
        final long epoch;
        final ArrayList<Runnable> callbacks = new ArrayList<>();
        final boolean legacyInitial;
        PreparationFlight(long epoch, boolean legacyInitial) {
            this.epoch = epoch;
            this.legacyInitial = legacyInitial;
        }
    }

    /**
     * Stores the attribution state as a version-1 JSON string in preferences. A missing snapshot
     * reads as null, and an unknown version or a missing field throws.
     */
    private static final class PendingPrefsStore
            implements AppInstallAttributionPending.Store {
        final SharedPreferences prefs;
        PendingPrefsStore(SharedPreferences preferences) { prefs = preferences; }
        @Override
        public AppInstallAttributionPending.State read() throws Exception {
            String raw = AppIdentityStorage.readInstallAttributionSnapshot(prefs);
            if (raw == null) return null;
            JSONObject value = new JSONObject(raw);
            if (value.getInt("v") != 1) {
                throw new IllegalStateException("Unknown attribution storage version.");
            }
            return AppInstallAttributionPending.State.restore(
                    value.getString("source"),
                    value.getBoolean("scanComplete"),
                    value.getString("downloadToken"),
                    value.getString("baseApkSha256"),
                    value.getString("credentialDigest"),
                    value.getString("ownerUserId"),
                    value.getLong("generation"),
                    value.getBoolean("terminal"),
                    value.getBoolean("uncertain"),
                    value.getString("diagnostic")
            );
        }
        @Override
        public boolean commit(AppInstallAttributionPending.State state) throws Exception {
            return AppIdentityStorage.commitInstallAttributionSnapshot(
                    prefs,
                    encodeInstallState(state)
            );
        }
    }

    /**
     * A non-persistent store that keeps the latest state and always reports a successful commit.
     */
    private static final class MemoryPendingStore
            implements AppInstallAttributionPending.Store {
        AppInstallAttributionPending.State value;
        MemoryPendingStore(AppInstallAttributionPending.State value) {
            this.value = value;
        }
        @Override
        public AppInstallAttributionPending.State read() { return value; }
        @Override
        public boolean commit(AppInstallAttributionPending.State next) {
            value = next;
            return true;
        }
    }

    /** Snapshot of the identity a guest request was dispatched under. */
    private static final class InstallDispatch {
        /**
         * These initializers read the global state when the dispatch is constructed, so each later
         * identityCurrent call compares against that moment.
         */
        final long epoch = installEpoch;
        final String api = baseUrl;
        final String user = userId();
        final String access = AppEventClient.sessionToken();
        final String refresh = AppEventClient.refreshToken();
        final String type = accountType();
        final SharedPreferences prefs;
        final String credential;
        final AppInstallAttributionPending pending;
        final long generation;
        final String owner;

        InstallDispatch(
                SharedPreferences prefs,
                String credential,
                AppInstallAttributionPending pending
        ) {
            this.prefs = prefs;
            this.credential = credential;
            this.pending = pending;
            AppInstallAttributionPending.State state = pending == null ? null : pending.snapshot();
            generation = state == null ? -1L : state.generation;
            owner = state == null ? "" : state.ownerUserId;
        }

        /**
         * Current only while the epoch, preferences, base URL, user, both tokens, account type and
         * stored installation credential all match, and the captured pending object is still the
         * published one.
         */
        boolean identityCurrent() throws Exception {
            if (
                    epoch == installEpoch
                            && prefs == preferences
                            && api.equals(baseUrl)
                            && user.equals(userId())
                            && access.equals(AppEventClient.sessionToken())
                            && refresh.equals(AppEventClient.refreshToken())
                            && type.equals(accountType())
                            && credential.equals(AppIdentityStorage.readInstallationCredential(prefs))
            ) {
                AppInstallAttributionPending current = pending;
                return current == null || current == installPending;
            }
            return false;
        }
    }

    private static String encodeInstallState(
            AppInstallAttributionPending.State state
    ) throws Exception {
        // The field set and names must match PendingPrefsStore.read. The source is written as the
        // lower-case enum name.
        return new JSONObject()
                .put("v", 1)
                .put("source", state.source.name().toLowerCase(Locale.ROOT))
                .put("scanComplete", state.scanComplete)
                .put("downloadToken", state.downloadToken)
                .put("baseApkSha256", state.baseApkSha256)
                .put("credentialDigest", state.credentialDigest)
                .put("ownerUserId", state.ownerUserId)
                .put("generation", state.generation)
                .put("terminal", state.terminal)
                .put("uncertain", state.uncertain)
                .put("diagnostic", state.diagnostic)
                .toString();
    }

    /**
     * Prefers the trimmed account id, for example " u1 " gives "account:u1". It falls back to
     * "device:" plus the recovery id, and returns "" when neither exists.
     */
    static String stableProfileIdentityKey() {
        String userId = AppEventClient.userId();
        if (userId != null && !userId.trim().isEmpty()) return "account:" + userId.trim();
        String deviceId = guestDeviceRecoveryId;
        return deviceId == null || deviceId.trim().isEmpty()
                ? ""
                : "device:" + deviceId.trim();
    }

    static String consentLabel() {
        SharedPreferences local = preferences;
        if (local == null) return "Not set";
        // Without preferences the label is "Not set". Otherwise it is never "Not set": an unset
        // choice reads as "Allowed", by the same rule initialize applies.
        return !local.getBoolean(CONSENT_PENDING_DENIAL_KEY, false)
                && (
                        !local.getBoolean(CONSENT_SET_KEY, false)
                                || local.getBoolean(CONSENT_GRANTED_KEY, false)
                )
                ? "Allowed"
                : "Not allowed";
    }

    static void loadPreferences(Callback callback) {
        // Runs on the executor. get() retries once after a token refresh on a 401.
        execute(callback, () -> {
            String accessToken = AppEventClient.sessionToken();
            if (accessToken.isEmpty()) {
                throw new IllegalStateException("Sign in to load account preferences.");
            }
            return get("/app-auth/preferences", accessToken);
        });
    }

    static void savePreferences(
            String countryCode,
            String appLanguage,
            Callback callback
    ) {
        // The country is checked on the calling thread, with no network call. For example, " us "
        // becomes "US" and passes, while "USA" posts an error to the callback.
        String country = countryCode == null
                ? ""
                : countryCode.trim().toUpperCase(Locale.ROOT);
        if (!country.matches("[A-Z]{2}")) {
            if (callback != null) {
                MAIN.post(() -> callback.onComplete(
                        null,
                        new IllegalStateException(
                                "Select an enabled market before saving account preferences."
                        )
                ));
            }
            return;
        }
        execute(callback, () -> {
            String accessToken = AppEventClient.sessionToken();
            if (accessToken.isEmpty()) {
                throw new IllegalStateException("Sign in to save account preferences.");
            }
            return put(
                    "/app-auth/preferences",
                    new JSONObject()
                            .put("country", country)
                            .put(
                                    "appLanguage",
                                    appLanguage == null || appLanguage.trim().isEmpty()
                                            ? JSONObject.NULL
                                            : appLanguage.trim()
                            ),
                    accessToken
            );
        });
    }

    static void registerWithPassword(
            String email,
            String password,
            Callback callback
    ) {
        registerWithPassword(email, password, accountOperation(callback));
    }

    /**
     * Upgrades the current guest to a registered account while keeping its user id. The result is
     * committed only if the same guest subject is still current at commit time.
     */
    static void registerWithPassword(
            String email,
            String password,
            AppAccountAuthOperation operation
    ) {
        // A closed operation is expired without pausing metadata or starting a dispatch.
        if (!operation.isOpen()) {
            operation.expire();
            return;
        }
        long metadataPause = AppClientMetadata.pauseForAuthentication();
        // Stop progress writes for the guest before the account changes.
        AppEventClient.invalidateProgressIdentity();
        AccountAuthDispatch dispatch = beginAccountAuthentication(operation);
        executeAccountAuthentication(null, dispatch, metadataPause, context -> {
            // Requires a guest with both a user id and a token, whose subject has not changed
            // since the dispatch began.
            if (
                    !"guest".equals(context.type)
                            || context.user.isEmpty()
                            || context.access.isEmpty()
                            || !context.subjectCurrent()
            ) {
                throw new IllegalStateException(
                        "A current guest session is required to create an account."
                );
            }
            JSONObject response = requestAccountWithRefresh(
                    context,
                    "POST",
                    "/app-auth/register",
                    passwordCredentials(email, password)
            );
            String returned = response.optString("userId", "").trim();
            // The server must return the guest's own id. A different id would mean a new account,
            // not an upgrade.
            if (!context.user.equals(returned)) {
                throw new IllegalStateException(
                        "The registration response did not preserve the guest account."
                );
            }
            validateRegisteredPasswordSession(response, context.user);
            // Sends any pending denial under the new token before commit, so the staged consent
            // state goes into the same commit as the session.
            JSONObject staged = preparePasswordConsent(context, response);
            synchronized (REFRESH_LOCK) {
                synchronized (ACCOUNT_AUTH_LOCK) {
                    // succeed runs the commit while both locks are held, and the commit checks the
                    // subject again. A sign-out or sign-in meanwhile turns success into a stale
                    // failure.
                    operation.succeed(response, () -> {
                        if (!context.subjectCurrentLocked()) {
                            throw new StaleAccountAuthException();
                        }
                        persistRegisteredPasswordSession(response, context.user);
                        // Session identity and consent state commit together.
                        persistServerConsentState(staged);
                    });
                }
                return response;
            }
        });
    }

    /** Email/password sign-in. */
    static void loginWithPassword(String email, String password, Callback callback) {
        loginWithPassword(email, password, accountOperation(callback));
    }

    /**
     * Signs in with email and password under a new dispatch. Unlike registration, it needs no
     * current subject, because sign-in replaces whatever identity is present.
     */
    static void loginWithPassword(
            String email,
            String password,
            AppAccountAuthOperation operation
    ) {
        if (!operation.isOpen()) {
            operation.expire();
            return;
        }
        long metadataPause = AppClientMetadata.pauseForAuthentication();
        AppEventClient.invalidateProgressIdentity();
        AccountAuthDispatch dispatch = beginAccountAuthentication(operation);
        executeAccountAuthentication(null, dispatch, metadataPause, context -> {
            if (!context.contextCurrent()) throw new StaleAccountAuthException();
            // Sent without an access token, and with no refresh handling, because a 401 here means
            // the credentials were wrong.
            JSONObject response = requestOnceAt(
                    context.api,
                    "POST",
                    "/app-auth/login",
                    passwordCredentials(email, password),
                    null,
                    null
            );
            validateRegisteredPasswordSession(response, "");
            JSONObject staged = preparePasswordConsent(context, response);
            synchronized (REFRESH_LOCK) {
                synchronized (ACCOUNT_AUTH_LOCK) {
                    operation.succeed(response, () -> {
                        // Only the context is checked, not the subject, because the user is
                        // expected to change. A newer operation or a cancel still blocks the
                        // commit.
                        if (!context.contextCurrentLocked()) {
                            throw new StaleAccountAuthException();
                        }
                        persistRegisteredPasswordSession(response, "");
                        persistServerConsentState(staged);
                    });
                }
            }
            return response;
        });
    }

    /** Sets the first password, or changes an existing one by proving its current value. */
    static void setPassword(
            String currentPassword,
            String newPassword,
            Callback callback
    ) {
        setPassword(currentPassword, newPassword, accountOperation(callback));
    }

    /**
     * Sets or changes the password for the current registered subject and records the fact
     * locally. This path does not pause client metadata.
     */
    static void setPassword(
            String currentPassword,
            String newPassword,
            AppAccountAuthOperation operation
    ) {
        if (!operation.isOpen()) {
            operation.expire();
            return;
        }
        AccountAuthDispatch dispatch = beginAccountAuthentication(operation);
        executeAccountAuthentication(null, dispatch, context -> {
            if (
                    !"registered".equals(context.type)
                            || context.user.isEmpty()
                            || context.access.isEmpty()
                            || !context.subjectCurrent()
            ) {
                throw new IllegalStateException(
                        "A current registered session is required to set a password."
                );
            }
            JSONObject body = new JSONObject()
                    .put("newPassword", newPassword == null ? "" : newPassword);
            // An empty or null current password is left out of the body, which asks the server to
            // set a first password.
            if (currentPassword != null && !currentPassword.isEmpty()) {
                body.put("currentPassword", currentPassword);
            }
            JSONObject response = requestAccountWithRefresh(
                    context,
                    "PUT",
                    "/app-auth/password",
                    body
            );
            // Success requires updated=true. A 2xx response without it is treated as incomplete.
            if (!response.optBoolean("updated", false)) {
                throw new IllegalStateException(
                        "The password response was incomplete."
                );
            }
            synchronized (REFRESH_LOCK) {
                synchronized (ACCOUNT_AUTH_LOCK) {
                    operation.succeed(response, () -> {
                        if (!context.subjectCurrentLocked()) {
                            throw new StaleAccountAuthException();
                        }
                        persistPasswordState(context.user, true);
                    });
                }
            }
            return response;
        });
    }

    /**
     * When a denial is pending, sends it under the new session token with the revision from the
     * response. It returns the consent response on success, or the original response if the send
     * fails.
     */
    private static JSONObject preparePasswordConsent(
            AccountAuthDispatch dispatch,
            JSONObject response
    ) throws Exception {
        dispatch.operation.check();
        if (!dispatch.contextCurrent()) {
            throw new StaleAccountAuthException();
        }
        if (
                dispatch.prefs != null
                        && dispatch.prefs.getBoolean(
                                CONSENT_PENDING_DENIAL_KEY,
                                false
                        )
        ) {
            String recordToken = response.optString("token", "");
            if (!recordToken.isEmpty()) {
                try {
                    JSONObject extension = new JSONObject()
                            .put("granted", false)
                            .put("policyVersion", CONSENT_POLICY_VERSION)
                            .put("expectedRevision", Math.max(0, parseConsentRevision(response)));
                    JSONObject updated = requestOnceAt(
                            dispatch.api,
                            "POST",
                            "/app-auth/consent",
                            extension,
                            recordToken,
                            null
                    );
                    // Called again after the network call, so a cancel that happened during it is
                    // noticed before the result is used.
                    requireConsentResponse(updated, false);
                    dispatch.operation.check();
                    return updated;
                } catch (Exception ignored) {
                    // The pending denial stays stored; the sign-in response is used as is.
                    dispatch.operation.check();
                    return response;
                }
            }
        }
        return response;
    }

    /**
     * The email is normalized and must not be empty. A null password is sent as "" so the server
     * makes the validation decision.
     */
    private static JSONObject passwordCredentials(String email, String password)
            throws Exception {
        String normalizedEmail = normalizedEmail(email);
        if (normalizedEmail.isEmpty()) {
            throw new IllegalStateException("Enter an email address.");
        }
        return new JSONObject()
                .put("email", normalizedEmail)
                .put("password", password == null ? "" : password);
    }

    /**
     * Sends with the dispatch's token. On a 401 that is not a wrong-password answer, it refreshes
     * once and retries, checking before each step that the same subject is still current.
     */
    private static JSONObject requestAccountWithRefresh(
            AccountAuthDispatch dispatch,
            String method,
            String path,
            JSONObject body
    ) throws Exception {
        String usedAccess = dispatch.access;
        ApiException unauthorized;
        try {
            return requestOnceAt(dispatch.api, method, path, body, usedAccess, null);
        } catch (ApiException error) {
            // A 401 with invalid_current_password means the supplied password was wrong, not that
            // the session expired, so no refresh is tried.
            if (
                    error.statusCode != 401
                            || dispatch.user.isEmpty()
                            || "invalid_current_password".equalsIgnoreCase(error.code)
            ) {
                throw error;
            }
            unauthorized = error;
        }
        if (!dispatch.subjectCurrent()) throw new StaleAccountAuthException();
        String refreshed = refreshAfterUnauthorized(usedAccess, dispatch.user);
        // A null token, an empty token, or the same token as before means the refresh produced
        // nothing new, so the first 401 is rethrown.
        if (refreshed == null || refreshed.isEmpty() || refreshed.equals(usedAccess)) {
            throw unauthorized;
        }
        if (!dispatch.subjectCurrent()) throw new StaleAccountAuthException();
        try {
            return requestOnceAt(dispatch.api, method, path, body, refreshed, null);
        } catch (ApiException retry) {
            // A second authorization failure clears the session that was actually presented.
            if (retry.statusCode == 401
                    && !"invalid_current_password".equalsIgnoreCase(retry.code)) {
                // The clear goes through guard under the lock, so it only happens while the
                // operation may still commit and the subject is unchanged.
                synchronized (ACCOUNT_AUTH_LOCK) {
                    dispatch.operation.guard(() -> {
                        if (dispatch.subjectCurrentLocked()) {
                            clearSessionAfterUnauthorized(refreshed, dispatch.user);
                        }
                    });
                }
            }
            throw retry;
        }
    }

    /**
     * Called before commit. It requires both tokens, a user id, an email, a parseable expiry and
     * registered account type, and a matching user id when one is expected.
     */
    private static void validateRegisteredPasswordSession(
            JSONObject response,
            String expectedUserId
    ) throws Exception {
        String access = response.optString("token", "");
        String refresh = response.optString("refreshToken", "");
        String returnedUser = response.optString("userId", "").trim();
        long expiresAt = parseTimestampMs(response.optString("expiresAt", ""));
        String email = normalizedEmail(response.opt("email"));
        if (
                access.isEmpty()
                        || refresh.isEmpty()
                        || returnedUser.isEmpty()
                        || email.isEmpty()
                        || expiresAt <= 0L
                        || !"registered".equals(requireAccountType(response))
                        || (!expectedUserId.isEmpty() && !expectedUserId.equals(returnedUser))
        ) {
            throw new IllegalStateException("The sign-in response was incomplete.");
        }
    }

    /**
     * Repeats the same checks at commit time, then sets the identity, marks the account
     * registered, and records that a password exists, since a password was just used.
     */
    private static void persistRegisteredPasswordSession(
            JSONObject response,
            String expectedUserId
    ) throws Exception {
        String access = response.optString("token", "");
        String refresh = response.optString("refreshToken", "");
        String returnedUser = response.optString("userId", "").trim();
        long expiresAt = parseTimestampMs(response.optString("expiresAt", ""));
        String email = normalizedEmail(response.opt("email"));
        if (
                access.isEmpty()
                        || refresh.isEmpty()
                        || returnedUser.isEmpty()
                        || email.isEmpty()
                        || expiresAt <= 0L
                        || !"registered".equals(requireAccountType(response))
                        || (
                                !expectedUserId.isEmpty()
                                        && !expectedUserId.equals(returnedUser)
                        )
        ) {
            throw new IllegalStateException("The sign-in response was incomplete.");
        }
        // Experiment assignments belong to the previous identity.
        clearExperimentAssignments();
        AppEventClient.setIdentity(returnedUser, access, refresh, expiresAt, email);
        setAccountType("registered");
        persistPasswordState(returnedUser, true);
    }

    /**
     * Pauses metadata, stops progress writes and cancels any account operation before queueing.
     * The local identity is cleared and a new guest is attempted even when the server logout
     * fails.
     */
    static void logout(Callback callback) {
        long metadataPause = AppClientMetadata.pauseForAuthentication();
        // Stop progress writes before the identity is cleared.
        AppEventClient.invalidateProgressIdentity();
        cancelPasswordAuthentication();
        EXECUTOR.execute(() -> {
            JSONObject data = null;
            Exception failure = null;
            try {
                if (
                        !AppEventClient.sessionToken().isEmpty()
                                && !baseUrl.isEmpty()
                ) {
                    // The server logout is attempted only when there is a token to revoke and a
                    // configured base URL. Without them the local logout still reports
                    // revoked=true.
                    post("/app-auth/logout", new JSONObject());
                }
                data = new JSONObject().put("revoked", true);
            } catch (Exception error) {
                failure = error;
            } finally {
                clearLocalIdentity();
                if (!baseUrl.isEmpty()) {
                    try {
                        bootstrapGuestSessionDirect();
                    } catch (Exception ignored) {
                        // Logout completes even without a new guest session.
                    }
                }
                AppClientMetadata.resumeAfterAuthentication(metadataPause);
            }
            if (callback != null) {
                JSONObject result = data;
                Exception error = failure;
                // A failed server logout is still reported as an error to the caller, even though
                // the local identity has already been cleared.
                MAIN.post(() -> callback.onComplete(result, error));
            }
        });
    }

    /** Validates the persisted guest or registered session against the server. */
    static void validateStoredSession(Runnable invalidated) {
        validateStoredSession(invalidated, null);
    }

    /**
     * Checks the stored session with /app-auth/me. A matching answer updates type, password and
     * consent and reports validated. A 401 clears only the rejected credentials, and any other
     * failure leaves the session as it is.
     */
    static void validateStoredSession(
            Runnable invalidated,
            Runnable validated
    ) {
        String token = AppEventClient.sessionToken();
        String expectedUserId = AppEventClient.userId();
        String expectedType = accountType();
        // Without a token, a user id or a base URL, nothing is queued and neither runnable ever
        // runs.
        if (token.isEmpty() || expectedUserId.isEmpty() || baseUrl.isEmpty()) return;
        EXECUTOR.execute(() -> {
            if (!storedSessionSubjectCurrent(expectedUserId, expectedType)) return;
            String currentToken = AppEventClient.sessionToken();
            if (currentToken.isEmpty()) return;
            try {
                JSONObject response = get("/app-auth/me", currentToken);
                String currentUserId = response.optString("userId", "").trim();
                String serverAccountType = requireAccountType(response);
                // The server's answer is applied only under REFRESH_LOCK, and only if it matches
                // the subject captured at the call. A server-reported type change is left
                // unapplied here and is not reported as an invalidation.
                synchronized (REFRESH_LOCK) {
                    // Apply the server answer only while the same local subject is current.
                    if (
                            !storedSessionSubjectCurrent(expectedUserId, expectedType)
                                    || !expectedType.equals(serverAccountType)
                                    || (
                                            !currentUserId.isEmpty()
                                                    && !expectedUserId.equals(currentUserId)
                                    )
                    ) return;
                    setAccountType(serverAccountType);
                    consumeServerPasswordState(response);
                    persistServerConsentState(response);
                }
                synchronizePendingDenial();
                postSessionValidated(validated, expectedUserId, expectedType);
            } catch (ApiException error) {
                if (error.statusCode != 401) return;
                Log.w("LumaIdentity", "stored session unauthorized: http_401");
                // If another path already logged out, there is nothing to match, so the flow moves
                // straight to guest recovery.
                boolean alreadyLogout =
                        AppEventClient.userId().isEmpty()
                                && AppEventClient.sessionToken().isEmpty();
                if (
                        !alreadyLogout
                                && (
                                        !storedSessionSubjectCurrent(expectedUserId, expectedType)
                                                || !currentToken.equals(AppEventClient.sessionToken())
                                )
                ) return;
                // Clear only while the stored credentials still match the rejected session.
                boolean cleared = alreadyLogout || clearLocalIdentityIfMatches(
                        expectedUserId,
                        currentToken,
                        AppEventClient.refreshToken()
                );
                if (!cleared) return;
                String guestUserId = "";
                boolean bootstrapped = false;
                try {
                    // null means a sign-in won while the guest was being created. "" means nothing
                    // was created, and any other value is the new guest id.
                    guestUserId = bootstrapGuestSessionDirectIfUnassigned();
                    bootstrapped = guestUserId == null;
                } catch (Exception ignored) {
                    // Without a new guest the invalidation is still reported below.
                }
                // Another sign-in owns the session, so no invalidation is reported.
                if (bootstrapped) return;
                // Notify only when no other sign-in now owns the session.
                if (
                        !isSignedIn()
                                || (
                                        !guestUserId.isEmpty()
                                                && isGuestAccount()
                                                && guestUserId.equals(AppEventClient.userId())
                        )
                ) postSessionInvalidated(invalidated, guestUserId, "guest");
            } catch (Exception ignored) {
                // Offline or temporary backend failures must not erase a valid local session.
            }
        });
    }

    /**
     * With a non-empty expected id, the callback runs only if that subject is still current on
     * main. With an empty id, it runs only if no one is signed in by then.
     */
    private static void postSessionInvalidated(
            Runnable invalidated,
            String expectedUserId,
            String expectedType
    ) {
        if (invalidated == null) return;
        MAIN.post(() -> {
            if (
                    (
                            expectedUserId == null
                                    || expectedUserId.isEmpty()
                                    || storedSessionSubjectCurrent(expectedUserId, expectedType)
                    ) && (
                            expectedUserId != null
                                    && !expectedUserId.isEmpty()
                                    || !isSignedIn()
                    )
            ) {
                invalidated.run();
            }
        });
    }

    private static void postSessionValidated(
            Runnable validated,
            String expectedUserId,
            String expectedType
    ) {
        if (validated == null) return;
        MAIN.post(() -> {
            if (
                    storedSessionSubjectCurrent(expectedUserId, expectedType)
            ) {
                validated.run();
            }
        });
    }

    /**
     * True only when the same user id and derived type are active and a full session, both user id
     * and token, is still present.
     */
    private static boolean storedSessionSubjectCurrent(
            String expectedUserId,
            String expectedType
    ) {
        return expectedUserId != null
                && !expectedUserId.isEmpty()
                && expectedUserId.equals(AppEventClient.userId())
                && expectedType != null
                && expectedType.equals(accountType())
                && isSignedIn();
    }

    /**
     * Clears experiment assignments, the event identity, account type, password fact and all
     * consent keys, including a pending denial, under REFRESH_LOCK so that no refresh can write in
     * between.
     */
    private static void clearLocalIdentity() {
        synchronized (REFRESH_LOCK) {
            clearExperimentAssignments();
            AppEventClient.clearIdentityAndStartGuestSession();
            SharedPreferences local = preferences;
            if (local != null) {
                local.edit()
                        .remove(ACCOUNT_TYPE_KEY)
                        .remove(PASSWORD_STATE_OWNER_KEY)
                        .remove(PASSWORD_STATE_KNOWN_KEY)
                        .remove(PASSWORD_STATE_VALUE_KEY)
                        .apply();
            }
            clearStoredConsent();
        }
    }

    /**
     * Rejects any type other than guest or registered. A type change first retires the progress
     * identity, and a guest also loses its password fact. All writes use apply and happen
     * asynchronously.
     */
    private static void setAccountType(String accountType) {
        String type = accountType == null ? "" : accountType.trim();
        if (!"registered".equals(type) && !"guest".equals(type)) {
            throw new IllegalStateException("The App account type was invalid.");
        }
        SharedPreferences local = preferences;
        if (local != null) {
            // A changed account type retires the current progress identity.
            if (!type.equals(local.getString(ACCOUNT_TYPE_KEY, ""))) {
                AppEventClient.invalidateProgressIdentity();
            }
            SharedPreferences.Editor editor =
                    local.edit().putString(ACCOUNT_TYPE_KEY, type);
            if ("guest".equals(type)) {
                // A guest holds no password state.
                editor.remove(PASSWORD_STATE_OWNER_KEY)
                        .remove(PASSWORD_STATE_KNOWN_KEY)
                        .remove(PASSWORD_STATE_VALUE_KEY);
            }
            editor.apply();
        }
    }

    /** Clears every non-matching or non-registered password fact. */
    private static void reconcileStoredPasswordState(
            String accountType,
            String userId
    ) {
        // The fact survives only for a registered account whose trimmed user id equals the stored
        // owner. Every other case removes all three keys together.
        SharedPreferences local = preferences;
        if (local == null) return;
        String owner = userId == null ? "" : userId.trim();
        String storedOwner = local.getString(PASSWORD_STATE_OWNER_KEY, "");
        if (
                !"registered".equals(accountType)
                        || owner.isEmpty()
                        || !owner.equals(storedOwner)
        ) {
            local.edit()
                    .remove(PASSWORD_STATE_OWNER_KEY)
                    .remove(PASSWORD_STATE_KNOWN_KEY)
                    .remove(PASSWORD_STATE_VALUE_KEY)
                    .apply();
        }
    }

    private static void persistPasswordState(String userId, boolean hasPassword) {
        SharedPreferences local = preferences;
        // Without preferences or a non-blank owner nothing is written, so no ownerless fact can be
        // stored.
        String owner = userId == null ? "" : userId.trim();
        if (local == null || owner.isEmpty()) return;
        local.edit()
                .putString(PASSWORD_STATE_OWNER_KEY, owner)
                .putBoolean(PASSWORD_STATE_KNOWN_KEY, true)
                .putBoolean(PASSWORD_STATE_VALUE_KEY, hasPassword)
                .apply();
    }

    /**
     * Applies the password fact of a server response. Missing or malformed accountType never
     * produces a trusted registered verdict.
     */
    private static void consumeServerPasswordState(JSONObject response) {
        // A missing or invalid accountType leaves stored password state untouched.
        String accountType;
        try {
            accountType = requireAccountType(response);
        } catch (Exception ignored) {
            return;
        }
        if ("guest".equals(accountType)) {
            reconcileStoredPasswordState("guest", "");
            return;
        }
        String responseUserId = response == null
                ? ""
                : response.optString("userId", "").trim();
        // A response without userId is taken to be about the current user. A response about some
        // other user is ignored.
        String expected = responseUserId.isEmpty() ? AppEventClient.userId() : responseUserId;
        if (!expected.equals(AppEventClient.userId())) return;
        Object value = response == null ? null : response.opt("hasPassword");
        if (value instanceof Boolean) {
            persistPasswordState(expected, (Boolean) value);
        } else {
            // An omitted value is not a default password assertion. Simply clear a mismatched
            // owner; a matching owner intentionally keeps its previous fact.
            reconcileStoredPasswordState("registered", expected);
        }
    }

    /**
     * Accepts only a String that, after trimming, is exactly "guest" or "registered". Any other
     * value throws.
     */
    private static String requireAccountType(JSONObject response) {
        Object value = response == null ? null : response.opt("accountType");
        if (!(value instanceof String)) {
            throw new IllegalStateException("The App account type was missing.");
        }
        String type = ((String) value).trim();
        if (!"guest".equals(type) && !"registered".equals(type)) {
            throw new IllegalStateException("The App account type was invalid.");
        }
        return type;
    }

    /**
     * Creates a guest with no device recovery id, using the global base URL, and persists it with
     * no ownership check. Logout uses this after the identity has already been cleared.
     */
    private static void bootstrapGuestSessionDirect() throws Exception {
        SharedPreferences local = preferences;
        if (local == null || baseUrl.isEmpty()) return;
        String installationCredential = readOrCreateInstallationCredential(local);
        AppGuestSessionBootstrap.createSession(
                installationCredential,
                null,
                body -> requestOnce("POST", "/app-auth/guest/session", body, null),
                AppIdentityClient::persistGuestSession
        );
    }

    /**
     * Creates and persists a guest only if no one is signed in. It returns "" when storage or base
     * URL is missing, null when a sign-in won, and otherwise the new guest id.
     */
    private static String bootstrapGuestSessionDirectIfUnassigned() throws Exception {
        SharedPreferences local = preferences;
        if (local == null || baseUrl.isEmpty()) return "";
        if (isSignedIn()) return null;
        String installationCredential = readOrCreateInstallationCredential(local);
        String[] guestUserId = new String[] { "" };
        boolean[] repairedByAnotherOperation = new boolean[] { false };
        AppGuestSessionBootstrap.createSession(
                installationCredential,
                null,
                body -> requestOnce("POST", "/app-auth/guest/session", body, null),
                session -> {
                    synchronized (REFRESH_LOCK) {
                        // Re-check beside the commit: a sign-in may have won while this guest
                        // response was pending. That success is authoritative for the new scope.
                        if (isSignedIn()) {
                            repairedByAnotherOperation[0] = true;
                        } else {
                            persistGuestSession(session);
                            guestUserId[0] = session.userId;
                        }
                    }
                }
        );
        // Null means another sign-in now owns the session.
        return repairedByAnotherOperation[0] ? null : guestUserId[0];
    }

    /** Reads the installation credential, creating it when none is stored. */
    private static String readOrCreateInstallationCredential(SharedPreferences local)
            throws Exception {
        // Takes both locks in the standard order, so creating the credential cannot race the
        // combined credential-and-attribution commit in prepareInstallAttribution.
        synchronized (REFRESH_LOCK) {
            synchronized (INSTALL_LOCK) {
                return AppIdentityStorage.readOrCreateInstallationCredential(
                        local
                );
            }
        }
    }

    private static void persistGuestSession(AppGuestSessionBootstrap.Session session) {
        persistGuestSessionLocally(session);
        synchronizePendingDenial();
    }

    /**
     * Sets the guest identity with an empty email and marks the account guest. It then applies the
     * guest's consent fields through the normal consent rules.
     */
    private static void persistGuestSessionLocally(AppGuestSessionBootstrap.Session session) {
        AppEventClient.setIdentity(
                session.userId,
                session.token,
                session.refreshToken,
                session.expiresAtMs,
                ""
        );
        setAccountType("guest");
        JSONObject consent = new JSONObject();
        try {
            // A missing analyticsConsent is stored as JSON null. persistServerConsentState then
            // sees no Boolean and keeps the local choice, updating only the revision.
            consent.put(
                    "analyticsConsent",
                    session.analyticsConsent == null
                            ? JSONObject.NULL
                            : session.analyticsConsent
            );
            consent.put("analyticsConsentRevision", session.analyticsConsentRevision);
        } catch (JSONException ignored) {
        }
        persistServerConsentState(consent);
    }

    /** Clears only the exact backend identity that received a terminal authorization failure. */
    private static boolean clearLocalIdentityIfMatches(
            String userId,
            String accessToken,
            String refreshToken
    ) {
        synchronized (REFRESH_LOCK) {
            // AppEventClient clears only when user id, access token and refresh token all match.
            // If they don't, none of this class's state is touched and false is returned.
            if (!AppEventClient.clearIdentityIfMatches(
                    userId,
                    accessToken,
                    refreshToken
            )) return false;
            clearExperimentAssignments();
            clearStoredConsent();
            SharedPreferences local = preferences;
            if (local != null) {
                local.edit().remove(ACCOUNT_TYPE_KEY)
                        .remove(PASSWORD_STATE_OWNER_KEY)
                        .remove(PASSWORD_STATE_KNOWN_KEY)
                        .remove(PASSWORD_STATE_VALUE_KEY)
                        .apply();
            }
            return true;
        }
    }

    private static void clearExperimentAssignments() {
        AppExperimentClient finalClient = experimentClient;
        if (finalClient != null) finalClient.clearAssignments();
    }

    /**
     * Clears an exact rejected App Session. Both values are required, so a request without a
     * user cannot erase a later sign-in.
     */
    static void clearSessionAfterUnauthorized(String accessToken, String userId) {
        // A null user id, or an empty one, returns without clearing, so a request that never had
        // an owner cannot erase a later sign-in.
        if (accessToken == null || userId == null || userId.isEmpty()) return;
        clearLocalIdentityIfMatches(userId, accessToken, AppEventClient.refreshToken());
    }

    /**
     * The same exact-match clear, run inside the given identity scope while REFRESH_LOCK is held.
     */
    static void clearSessionAfterUnauthorized(
            String accessToken,
            String userId,
            AppEventClient.IdentityScope scope
    ) throws Exception {
        synchronized (REFRESH_LOCK) {
            AppEventClient.runWithIdentityScope(
                    scope,
                    () -> clearSessionAfterUnauthorized(accessToken, userId)
            );
        }
    }

    /**
     * Removing all four keys makes the stored choice read as unset, but analytics is still
     * switched off in memory right away.
     */
    private static void clearStoredConsent() {
        SharedPreferences local = preferences;
        if (local != null) {
            local.edit()
                    .remove(CONSENT_SET_KEY)
                    .remove(CONSENT_GRANTED_KEY)
                    .remove(CONSENT_REVISION_KEY)
                    .remove(CONSENT_PENDING_DENIAL_KEY)
                    .apply();
        }
        AppEventClient.setAnalyticsConsent(false);
    }

    /**
     * Sends a consent change at the revision read on the calling thread. A denial is applied and
     * stored as pending before the request. A grant changes local state only after the server
     * confirms it.
     */
    static void updateAnalyticsConsent(
            boolean granted,
            Callback callback
    ) {
        int expectedRevision = currentConsentRevision();
        if (!granted) {
            // Persist and apply the denial before the network request; it is replayed later if
            // the request does not complete.
            markLocalDenialPending();
            clearExperimentAssignments();
        }
        execute(callback, () -> {
            try {
                JSONObject data = updateServerAnalyticsConsent(
                        granted,
                        expectedRevision
                );
                requireConsentResponse(data, granted);
                // A confirmed grant clears the pending denial before the new state is stored.
                if (granted && preferences != null) {
                    preferences.edit().remove(CONSENT_PENDING_DENIAL_KEY).apply();
                }
                persistServerConsentState(data);
                return data;
            } catch (ApiException error) {
                // A revision conflict on a grant resets the local choice to the server's revision.
                // A denial conflict is rethrown as it is, and the pending denial stays stored for
                // replay.
                if (granted && isConsentRevisionConflict(error)) {
                    handleConsentRevisionConflict(error.responseBody);
                }
                throw error;
            }
        });
    }

    private static JSONObject updateServerAnalyticsConsent(boolean granted) throws Exception {
        return updateServerAnalyticsConsent(granted, currentConsentRevision());
    }

    /**
     * Registered accounts post with the session token, and a 401 there refreshes and retries.
     * Everyone else posts to the guest endpoint with the anonymous id and no token.
     */
    private static JSONObject updateServerAnalyticsConsent(
            boolean granted,
            int expectedRevision
    ) throws Exception {
        JSONObject body = new JSONObject()
                .put("granted", granted)
                .put("policyVersion", CONSENT_POLICY_VERSION)
                .put("expectedRevision", Math.max(0, expectedRevision));
        if (isRegisteredAccount()) return post("/app-auth/consent", body);

        body.put("anonymousId", AppEventClient.anonymousId());
        return request("POST", "/app-auth/guest/consent", body, null);
    }

    static int currentConsentRevision() {
        SharedPreferences local = preferences;
        // Negative stored values read as 0, and missing preferences read as 0.
        return local == null
                ? 0
                : Math.max(0, local.getInt(CONSENT_REVISION_KEY, 0));
    }

    static boolean isConsentRevisionConflict(Exception error) {
        return error instanceof ApiException
                && ((ApiException) error).statusCode == 409
                && CONSENT_REVISION_CONFLICT_CODE.equalsIgnoreCase(((ApiException) error).code);
    }

    /**
     * Requires a Boolean consent equal to the expected value and a valid revision. For example,
     * {analyticsConsent:false, analyticsConsentRevision:3} passes for a denial, while revision 3.5
     * or a missing revision fails.
     */
    private static void requireConsentResponse(JSONObject data, boolean expected) {
        Object granted = data == null ? null : data.opt("analyticsConsent");
        if (
                !(granted instanceof Boolean)
                        || ((Boolean) granted) != expected
                        || parseConsentRevision(data) < 0
        ) {
            throw new IllegalStateException("The privacy-choice response was incomplete.");
        }
    }

    /**
     * Accepts only whole, non-negative numbers that fit in an int. For example, 3.0 gives 3, while
     * 3.5, 2147483648, -1 or the string "3" all give -1.
     */
    private static int parseConsentRevision(JSONObject data) {
        Object value = data == null ? null : data.opt("analyticsConsentRevision");
        if (!(value instanceof Number)) return -1;
        Number number = (Number) value;
        long raw = number.longValue();
        if (raw < 0L || raw > Integer.MAX_VALUE || number.doubleValue() != (double) raw) return -1;
        return (int) raw;
    }

    /**
     * Applies the server state first, then replays a pending denial on the same thread, which
     * makes a network request.
     */
    static void consumeServerConsentState(JSONObject data) {
        persistServerConsentState(data);
        // Replay any stored denial after applying the server state.
        synchronizePendingDenial();
    }

    private static void persistServerConsentState(JSONObject data) {
        SharedPreferences local = preferences;
        // Without preferences nothing can be stored, so analytics is switched off.
        if (local == null) {
            AppEventClient.setAnalyticsConsent(false);
            return;
        }
        int revision = parseConsentRevision(data);
        // A missing or invalid revision is stored as 0.
        if (revision < 0) revision = 0;
        Object consentValue = data == null ? null : data.opt("analyticsConsent");
        boolean pendingDenial =
                local.getBoolean(CONSENT_PENDING_DENIAL_KEY, false);
        SharedPreferences.Editor editor =
                local.edit().putInt(CONSENT_REVISION_KEY, revision);
        // While a denial is pending, the stored choice stays denied whatever the server says. Only
        // a confirmed false clears the pending flag. For example, a server true keeps it, and a
        // server false removes it.
        if (pendingDenial) {
            // Keep the local denial effective until the server confirms a denial.
            editor.putBoolean(CONSENT_SET_KEY, true)
                    .putBoolean(CONSENT_GRANTED_KEY, false);
            if (Boolean.FALSE.equals(consentValue)) {
                editor.remove(CONSENT_PENDING_DENIAL_KEY);
            }
            editor.apply();
            AppEventClient.setAnalyticsConsent(false);
            return;
        }
        if (consentValue instanceof Boolean) {
            boolean granted = (Boolean) consentValue;
            editor.putBoolean(CONSENT_SET_KEY, true)
                    .putBoolean(CONSENT_GRANTED_KEY, granted);
            editor.apply();
            AppEventClient.setAnalyticsConsent(granted);
            if (!granted) clearExperimentAssignments();
            return;
        }
        // With no Boolean consent, only the revision is updated, and analytics follows the stored
        // effective choice.
        editor.apply();
        AppEventClient.setAnalyticsConsent(
                !local.getBoolean(CONSENT_PENDING_DENIAL_KEY, false)
                        && (
                        !local.getBoolean(CONSENT_SET_KEY, false)
                                || local.getBoolean(CONSENT_GRANTED_KEY, false)
                )
        );
    }

    /**
     * Stores set, denied and pending together, then switches analytics off at once, before any
     * network call.
     */
    private static void markLocalDenialPending() {
        SharedPreferences local = preferences;
        if (local != null) {
            local.edit()
                    .putBoolean(CONSENT_SET_KEY, true)
                    .putBoolean(CONSENT_GRANTED_KEY, false)
                    .putBoolean(CONSENT_PENDING_DENIAL_KEY, true)
                    .apply();
        }
        AppEventClient.setAnalyticsConsent(false);
    }

    /** Replays a stored denial that has not yet been confirmed by the server. */
    private static void synchronizePendingDenial() {
        // Does nothing unless a denial is pending. Otherwise it posts the denial and, if the
        // subject is unchanged, stores the confirmed response, which clears the pending flag.
        SharedPreferences local = preferences;
        if (
                local == null
                        || !local.getBoolean(CONSENT_PENDING_DENIAL_KEY, false)
        ) return;
        try {
            // Captured before the request, so the commit can tell whether the identity changed
            // while it was in flight.
            String expectedUserId = AppEventClient.userId();
            String expectedSession = AppEventClient.sessionToken();
            JSONObject response = updateServerAnalyticsConsent(false);
            requireConsentResponse(response, false);
            AppAccountAuthOperation operation = REQUEST_SCOPE.get();
            AppAccountAuthOperation.Commit commit = () -> {
                if (
                        local == preferences
                                && expectedUserId.equals(AppEventClient.userId())
                                && expectedSession.equals(AppEventClient.sessionToken())
                ) persistServerConsentState(response);
            };
            // Inside an account operation, the commit goes through guard, so it is skipped once
            // that operation has ended.
            if (operation == null) commit.run();
            else operation.guard(commit);
        } catch (Exception ignored) {
            // The local denial stays stored for a later retry.
        }
    }

    /**
     * The scoped variant captures endpoint, credentials and revision inside the identity scope,
     * sends the denial outside it, and commits back inside the scope. It commits only if the
     * storage is unchanged, the denial is still pending and the local revision is not ahead of the
     * response.
     */
    private static void synchronizePendingDenial(
            AppEventClient.IdentityScope scope
    ) {
        try {
            final ScopedDenial[] snapshot = new ScopedDenial[1];
            boolean current = AppEventClient.runWithIdentityScope(scope, () -> {
                SharedPreferences local = preferences;
                if (
                        local == null
                                || !local.getBoolean(CONSENT_PENDING_DENIAL_KEY, false)
                ) return;
                boolean registered = isRegisteredAccount();
                snapshot[0] = new ScopedDenial(
                        local,
                        baseUrl,
                        registered ? "/app-auth/consent" : "/app-auth/guest/consent",
                        registered ? AppEventClient.sessionToken() : null,
                        registered ? null : AppEventClient.anonymousId(),
                        currentConsentRevision()
                );
            });
            ScopedDenial denial = snapshot[0];
            // Stops when the scope was not current, nothing is pending, no base URL was captured,
            // or the scope has changed since the snapshot.
            if (
                    !current
                            || denial == null
                            || denial.apiBaseUrl.isEmpty()
                            || !AppEventClient.isIdentityScopeCurrent(scope)
            ) return;
            JSONObject body = new JSONObject()
                    .put("granted", false)
                    .put("policyVersion", CONSENT_POLICY_VERSION)
                    .put("expectedRevision", denial.revision);
            if (denial.anonymousId != null) body.put("anonymousId", denial.anonymousId);
            JSONObject response = requestOnceAt(
                    denial.apiBaseUrl,
                    "POST",
                    denial.path,
                    body,
                    denial.accessToken,
                    null
            );
            requireConsentResponse(response, false);
            // Commit only while the scope, its storage and its pending denial are still current.
            AppAccountAuthOperation operation = REQUEST_SCOPE.get();
            AppAccountAuthOperation.Commit commit = () -> AppEventClient.runWithIdentityScope(scope, () -> {
                if (
                        preferences == denial.preferences
                                && denial.preferences.getBoolean(
                                        CONSENT_PENDING_DENIAL_KEY,
                                        false
                                )
                                && currentConsentRevision()
                                <= parseConsentRevision(response)
                ) persistServerConsentState(response);
            });
            if (operation == null) commit.run();
            else operation.guard(commit);
        } catch (Exception ignored) {
            // The local denial stays stored for a later retry.
        }
    }

    /**
     * An immutable copy of where and how to send a scoped denial. Exactly one of accessToken and
     * anonymousId is set, depending on account type.
     */
    private static final class ScopedDenial {
        final SharedPreferences preferences;
        final String apiBaseUrl;
        final String path;
        final String accessToken;
        final String anonymousId;
        final int revision;
        ScopedDenial(
                SharedPreferences preferences,
                String apiBaseUrl,
                String path,
                String accessToken,
                String anonymousId,
                int revision
        ) {
            this.preferences = preferences;
            this.apiBaseUrl = apiBaseUrl;
            this.path = path;
            this.accessToken = accessToken;
            this.anonymousId = anonymousId;
            this.revision = revision;
        }
    }

    /**
     * Reads the server's revision from body.current, for example
     * {"current":{"analyticsConsentRevision":7}} stores 7. It clears the local choice and any
     * pending denial, and keeps analytics off in memory.
     */
    private static void handleConsentRevisionConflict(JSONObject body) {
        int revision = parseConsentRevision(
                body == null ? null : body.optJSONObject("current")
        );
        if (revision < 0) revision = 0;
        SharedPreferences local = preferences;
        if (local != null) {
            local.edit()
                    .remove(CONSENT_SET_KEY)
                    .remove(CONSENT_GRANTED_KEY)
                    .putInt(CONSENT_REVISION_KEY, revision)
                    .remove(CONSENT_PENDING_DENIAL_KEY)
                    .apply();
        }
        AppEventClient.setAnalyticsConsent(false);
        clearExperimentAssignments();
    }

    static void loadExperimentAssignments(
            String countryCode,
            String languageTag,
            String appVersion,
            Callback callback
    ) {
        // Without an experiment client, the callback gets an empty result and no error.
        AppExperimentClient client = experimentClient;
        if (client == null) {
            if (callback != null) {
                MAIN.post(() -> callback.onComplete(new JSONObject(), null));
            }
            return;
        }
        client.loadAssignments(
                countryCode,
                languageTag,
                appVersion,
                callback == null ? null : callback::onComplete
        );
    }

    static AppExperimentClient.PaywallPresentation paywallExperimentPresentation() {
        AppExperimentClient client = experimentClient;
        return client == null ? null : client.paywallPresentation();
    }

    static boolean recordPaywallExperimentExposure(
            AppExperimentClient.Assignment assignment,
            Callback callback
    ) {
        AppExperimentClient client = experimentClient;
        return client != null && client.recordPaywallExposure(
                assignment,
                callback == null ? null : callback::onComplete
        );
    }

    static String assignedExperimentVariant(String key) {
        AppExperimentClient client = experimentClient;
        return client == null ? "" : client.assignedVariant(key);
    }

    /**
     * The scope identity is the user id for registered accounts and the anonymous id otherwise, so
     * assignments are grouped per account or per device.
     */
    private static AppExperimentClient.IdentitySnapshot currentExperimentIdentity() {
        boolean registered = isRegisteredAccount();
        String scopeIdentity = registered
                ? AppEventClient.userId()
                : AppEventClient.anonymousId();
        return new AppExperimentClient.IdentitySnapshot(
                AppEventClient.isAnalyticsConsentGranted(),
                AppEventClient.sessionToken(),
                AppEventClient.anonymousId(),
                scopeIdentity
        );
    }

    /**
     * Runs the request on the executor and reports exactly once to the callback on main. The base
     * URL is checked on the worker, and failures are logged with status and code only.
     */
    private static void execute(Callback callback, Request request) {
        EXECUTOR.execute(() -> {
            JSONObject data = null;
            Exception failure = null;
            try {
                if (baseUrl.isEmpty()) {
                    throw new IllegalStateException("The local API is not configured for this build.");
                }
                data = request.run();
            } catch (Exception error) {
                failure = error;
                logFailure(error);
            }
            if (callback != null) {
                JSONObject finalData = data;
                Exception finalFailure = failure;
                MAIN.post(() -> callback.onComplete(finalData, finalFailure));
            }
        });
    }

    private static void logFailure(Exception error) {
        if (error instanceof ApiException) {
            ApiException api = (ApiException) error;
            // Do not log the request body, or the backend error message, which may contain PII.
            Log.w(
                    "LumaIdentity",
                    "account operation failed: ApiException http="
                            + api.statusCode
                            + " code="
                            + api.code
            );
            return;
        }
        Log.w(
                "LumaIdentity",
                "account operation failed: " + error.getClass().getSimpleName()
        );
    }

    /**
     * Always uses the current session token, so request() can refresh it once on a 401.
     */
    private static JSONObject post(
            String path,
            JSONObject body
    ) throws Exception {
        return request("POST", path, body, AppEventClient.sessionToken());
    }

    private static JSONObject put(
            String path,
            JSONObject body,
            String accessToken
    ) throws Exception {
        return request("PUT", path, body, accessToken);
    }

    /**
     * GET requests also carry the anonymous id.
     */
    private static JSONObject get(String path, String accessToken) throws Exception {
        return request(
                "GET",
                path,
                null,
                accessToken,
                AppEventClient.anonymousId()
        );
    }

    private static JSONObject request(
            String method,
            String path,
            JSONObject body,
            String accessToken
    ) throws Exception {
        return request(method, path, body, accessToken, null);
    }

    /**
     * Resolves which user owns the token before sending. A 401 triggers one refresh and one retry
     * only when that user is known; otherwise the original error is rethrown.
     */
    private static JSONObject request(
            String method,
            String path,
            JSONObject body,
            String accessToken,
            String anonymousId
    ) throws Exception {
        String authenticatedUserId =
                AppEventClient.userIdForAccessToken(accessToken);
        try {
            return requestOnce(
                    method,
                    path,
                    body,
                    accessToken,
                    anonymousId
            );
        } catch (ApiException error) {
            if (
                    error.statusCode != 401
                            || authenticatedUserId.isEmpty()
            ) {
                throw error;
            }
            String refreshed = refreshAfterUnauthorized(
                    accessToken,
                    authenticatedUserId
            );
            if (refreshed == null
                    || refreshed.isEmpty()
                    || refreshed.equals(accessToken)) {
                throw error;
            }
            try {
                return requestOnce(
                        method,
                        path,
                        body,
                        refreshed,
                        anonymousId
                );
            } catch (ApiException retryError) {
                // A 401 on the retry clears the refreshed session, and only if it still matches
                // exactly. Inside an account operation the clear runs through guard.
                if (retryError.statusCode == 401) {
                    // Clear the refreshed session that was rejected.
                    AppAccountAuthOperation scope = REQUEST_SCOPE.get();
                    if (scope == null) {
                        clearSessionAfterUnauthorized(
                                refreshed,
                                authenticatedUserId
                        );
                    } else {
                        scope.guard(
                                () -> clearSessionAfterUnauthorized(
                                        refreshed,
                                        authenticatedUserId
                                )
                        );
                    }
                }
                throw retryError;
            }
        }
    }

    /**
     * Refreshes outside any identity scope. It returns the token to use, or null when none is
     * available.
     */
    static String refreshAfterUnauthorized(String attemptedSession, String userId)
            throws Exception {
        return refreshAfterUnauthorized(attemptedSession, userId, null);
    }

    /**
     * Creates and installs a short-lived operation when none is active, so nested requests and
     * guards have one to use. That temporary operation is removed and cancelled afterwards.
     */
    static String refreshAfterUnauthorized(
            String attemptedSession,
            String userId,
            AppEventClient.IdentityScope scope
    ) throws Exception {
        AppAccountAuthOperation enclosing = REQUEST_SCOPE.get();
        AppAccountAuthOperation operation =
                enclosing == null ? new AppAccountAuthOperation(null) : enclosing;
        if (enclosing == null) REQUEST_SCOPE.set(operation);
        try {
            return refreshWithinOperation(
                    attemptedSession,
                    userId,
                    scope,
                    operation
            );
        } finally {
            if (enclosing == null) {
                REQUEST_SCOPE.remove();
                operation.cancel();
            }
        }
    }

    /**
     * Runs under REFRESH_LOCK, so concurrent refreshes for one session happen one at a time. A
     * caller that waited finds the newer token already stored and returns it without a second
     * refresh.
     */
    private static String refreshWithinOperation(
            String attemptedSession,
            String userId,
            AppEventClient.IdentityScope scope,
            AppAccountAuthOperation operation
            ) throws Exception {
        operation.check();
        // Missing session or user input returns null, which callers treat as no new token.
        if (
                attemptedSession == null
                || attemptedSession.isEmpty()
                || userId == null
                || userId.isEmpty()
        ) return null;
        String trustedToken;
        synchronized (REFRESH_LOCK) {
            operation.check();
            final String[] ownership = new String[3];
            boolean sharedScopeCurrent;
            // Without a scope the global identity is read directly. With a scope the same three
            // values are read inside it, and a scope that is no longer current returns null.
            if (scope == null) {
                ownership[0] = AppEventClient.userId();
                ownership[1] = AppEventClient.sessionToken();
                ownership[2] = AppEventClient.refreshToken();
                sharedScopeCurrent = true;
            } else {
                sharedScopeCurrent = AppEventClient.runWithIdentityScope(
                        scope,
                        () -> {
                            ownership[0] = AppEventClient.userId();
                            ownership[1] = AppEventClient.sessionToken();
                            ownership[2] = AppEventClient.refreshToken();
                        }
                );
            }
            if (!sharedScopeCurrent) return null;
            String currentUser = ownership[0];
            String storedSession = ownership[1];
            String refreshToken = ownership[2];
            // A different user, or no stored session, means the failed token no longer belongs to
            // anyone who can be refreshed.
            if (!userId.equals(currentUser) || storedSession.isEmpty()) return null;
            // A newer session has already replaced the attempted one; use it instead of
            // refreshing again.
            if (!attemptedSession.equals(storedSession)) return storedSession;
            // With no refresh token or no base URL, the session cannot be renewed, so it is
            // cleared, but only if it still matches exactly.
            if (refreshToken.isEmpty() || baseUrl.isEmpty()) {
                operation.guard(() -> clearRefreshIdentityIfCurrent(
                        scope,
                        currentUser,
                        storedSession,
                        refreshToken
                ));
                return null;
            }

            if (scope != null && !AppEventClient.isIdentityScopeCurrent(scope)) {
                return null;
            }
            JSONObject response;
            try {
                response = requestOnce(
                        "POST",
                        "/app-auth/refresh",
                        null,
                        refreshToken
                );
            } catch (ApiException error) {
                // Only terminal authorization failure may clear state. Transport and server
                // failures intentionally leave the current session untouched.
                if (error.statusCode != 401) throw error;
                Log.w("LumaIdentity", "refresh rejected: http_401");
                operation.guard(() -> clearRefreshIdentityIfCurrent(
                        scope,
                        currentUser,
                        storedSession,
                        refreshToken
                ));
                return null;
            }
            String token = response.optString("token", "");
            String nextRefreshToken = response.optString("refreshToken", "");
            String responseUserId = response.optString("userId", "");
            String accountType = requireAccountType(response);
            long expiresAtMs = parseTimestampMs(response.optString("expiresAt", ""));
            // Requires both new tokens, the same user id that was refreshed, and a parseable
            // expiry. A valid accountType was already required just above.
            if (
                    token.isEmpty()
                            || nextRefreshToken.isEmpty()
                            || !userId.equals(responseUserId)
                            || expiresAtMs <= 0
            ) {
                throw new IllegalStateException("The session refresh response was incomplete.");
            }

            final boolean[] applied = new boolean[] { false };
            trustedToken = token;
            // Applied under guard, and only while the exact credentials being replaced are still
            // stored. A sign-in or logout during the request turns the refresh into a no-op that
            // returns null.
            operation.guard(() -> {
                // Apply the refresh only while the exact credentials it replaced are still stored.
                if (
                        !currentUser.equals(AppEventClient.userId())
                                || !storedSession.equals(AppEventClient.sessionToken())
                                || !refreshToken.equals(AppEventClient.refreshToken())
                ) {
                    return;
                }
                Runnable apply = () -> {
                    AppEventClient.setIdentity(
                            responseUserId,
                            trustedToken,
                            nextRefreshToken,
                            expiresAtMs,
                            emailForRefreshedAccount(response, accountType, AppEventClient.userEmail())
                    );
                    setAccountType(accountType);
                    consumeServerPasswordState(response);
                    persistServerConsentState(response);
                    applied[0] = true;
                };
                if (scope == null) {
                    apply.run();
                } else {
                    AppEventClient.runWithIdentityScope(
                            scope,
                            apply::run
                    );
                }
            });
            // Returns null, not the new token, when the refresh was not stored, so callers do not
            // retry with a token that is not installed.
            if (!applied[0]) return null;
        }

        // Checked before and after the denial replay, so a cancel during it is reported before the
        // token is returned.
        operation.check();
        // Replay a stored denial within the same identity scope as the refresh.
        if (scope == null) {
            synchronizePendingDenial();
        } else {
            synchronizePendingDenial(scope);
        }
        operation.check();
        return trustedToken;
    }

    /** Clears a refresh generation only while it still owns its scope. */
    private static void clearRefreshIdentityIfCurrent(
            AppEventClient.IdentityScope scope,
            String userId,
            String accessToken,
            String refreshToken
    ) throws Exception {
        if (scope == null) {
            clearLocalIdentityIfMatches(userId, accessToken, refreshToken);
            return;
        }
        AppEventClient.runWithIdentityScope(
                scope,
                () -> clearLocalIdentityIfMatches(userId, accessToken, refreshToken)
        );
    }

    /**
     * Accepts only UTC timestamps with milliseconds and a literal Z. A value without milliseconds,
     * a blank value or an unparseable value gives 0, which validation treats as incomplete. A new
     * formatter is built per call because SimpleDateFormat is not thread-safe.
     */
    private static long parseTimestampMs(String raw) {
        try {
            if (raw == null || raw.trim().isEmpty()) return 0;
            SimpleDateFormat format =
                    new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = format.parse(raw);
            return date == null ? 0 : date.getTime();
        } catch (Exception ignored) {
            return 0;
        }
    }

    private static JSONObject requestOnce(
            String method,
            String path,
            JSONObject body,
            String accessToken
    ) throws Exception {
        return requestOnce(method, path, body, accessToken, null);
    }

    private static JSONObject requestOnce(
            String method,
            String path,
            JSONObject body,
            String accessToken,
            String anonymousId
    ) throws Exception {
        return requestOnceAt(
                baseUrl,
                method,
                path,
                body,
                accessToken,
                anonymousId
        );
    }

    /**
     * Sends one HTTP call tied to the thread's operation, or to a temporary one that is cancelled
     * afterwards. A non-2xx response becomes an ApiException classified by accountApiError, and an
     * empty 2xx body becomes {}.
     */
    private static JSONObject requestOnceAt(
            String requestBaseUrl,
            String method,
            String path,
            JSONObject body,
            String accessToken,
            String anonymousId
    ) throws Exception {
        AppAccountAuthOperation scope = REQUEST_SCOPE.get();
        AppAccountAuthOperation operation = scope == null
                ? new AppAccountAuthOperation(null)
                : scope;
        try {
            AppIdentityHttp.Response response = identityHttp.request(
                    requestBaseUrl,
                    method,
                    path,
                    body,
                    accessToken,
                    anonymousId,
                    operation
            );
            int status = response.status;
            String raw = response.body;
            // The error message is taken from a string "message", or the first element of an
            // array, for example ["a","b"] gives "a". A body that is not JSON keeps the "Request
            // failed (HTTP n)." text and has an empty error body.
            if (status < 200 || status >= 300) {
                String message = "Request failed (HTTP " + status + ").";
                JSONObject responseBody = null;
                try {
                    responseBody = new JSONObject(raw);
                    Object errorMessage = responseBody.opt("message");
                    if (errorMessage instanceof String) {
                        message = (String) errorMessage;
                    } else if (
                            errorMessage instanceof JSONArray
                                    && ((JSONArray) errorMessage).length() > 0
                    ) {
                        message = ((JSONArray) errorMessage).optString(0, message);
                    }
                } catch (Exception ignored) {
                    // Retain a stable HTTP-only message.
                }
                throw accountApiError(
                        method,
                        path,
                        status,
                        message,
                        responseBody
                );
            }
            return raw.isEmpty() ? new JSONObject() : new JSONObject(raw);
        } finally {
            if (scope == null) operation.cancel();
        }
    }

    /**
     * A network step run by execute(), whose result goes to the callback.
     */
    private interface Request {
        JSONObject run() throws Exception;
    }

    /**
     * The body of an account task. It receives the dispatch snapshot and must call succeed on its
     * operation; its return value is not delivered.
     */
    private interface AccountAuthRequest {
        JSONObject run(AccountAuthDispatch dispatch) throws Exception;
    }

    /**
     * Carries the status, the parsed error body, or {} when there is none, and that body's "code"
     * string, which is "" when absent.
     */
    private static class ApiException extends IllegalStateException {
        final int statusCode;
        final JSONObject responseBody;
        final String code;

        ApiException(int statusCode, String message, JSONObject responseBody) {
            super(message);
            this.statusCode = statusCode;
            this.responseBody = responseBody == null ? new JSONObject() : responseBody;
            this.code = this.responseBody.optString("code", "");
        }
    }

    /**
     * Every path in this class posts it to the main looper. Exactly one of data and error is
     * usually set, but a Throwable during a resume delivers (null, null).
     */
    interface Callback {
        void onComplete(JSONObject data, Exception error);
    }
}
