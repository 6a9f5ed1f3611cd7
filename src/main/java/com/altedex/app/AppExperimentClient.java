/*
 * Fetches experiment assignments for a consented identity, caches them under the identity snapshot
 * that requested them, and records paywall exposures. A generation counter, raised by every load
 * and clear, lets work running on the IO executor tell whether it has been superseded. Each reader
 * and each exposure step compares the cache's identity with the provider's current identity, so
 * results from another subject are never served. Exposure requests carry an event id derived from
 * the experiment and subject. ExposureIntentBuffer holds paywall intent events until an exposure
 * is accepted, then releases them or drops them.
 */
package com.altedex.app;

import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

final class AppExperimentClient {
    static final String PAYWALL_EXPERIMENT_KEY = "android-paywall-default-plan";
    static final String PAYWALL_CONTROL_VARIANT = "control";
    static final String PAYWALL_ONE_TIME_DEFAULT_VARIANT = "one_time_default";
    static final String PAYWALL_PLAN_KEY_PROPERTY = "planKey";
    static final String PLAN_KEY_WEEKLY = "weekly";
    static final String PLAN_KEY_LIFETIME = "lifetime";

    /**
     * Example: "one_time_default" matches, while "Control" (uppercase) and any value longer than
     * 32 characters do not.
     */
    private static final String VARIANT_PATTERN = "[a-z][a-z0-9_-]{0,31}";
    private static final String EXPERIMENT_KEY_PATTERN = "[a-z0-9]+(?:-[a-z0-9]+)*";
    private static final String UUID_PATTERN =
            "(?i)[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}";
    private static final String LANGUAGE_PATTERN = "(?i)[a-z]{2,3}(?:-[a-z0-9]{2,8})*";
    private static final String COUNTRY_PATTERN = "(?i)[a-z]{2}";
    /**
     * Example: "2.14.0-beta.1" matches, made of up to four dot-separated numeric parts with an
     * optional suffix of at most 20 characters.
     */
    private static final String VERSION_PATTERN =
            "(?i)[0-9]{1,4}(?:\\.[0-9]{1,4}){0,3}(?:[-+][0-9a-z.-]{1,20})?";

    /**
     * Guards assignments and assignmentsIdentity, which are always changed together inside it.
     */
    private final Object lock = new Object();
    private final Map<String, Assignment> assignments = new HashMap<>();
    private final Transport transport;
    private final IdentityProvider identityProvider;
    private final Executor ioExecutor;
    private final Executor callbackExecutor;
    private final AtomicLong loadGeneration = new AtomicLong();
    /**
     * A null value makes sameSubject false, so every lookup returns null until a load succeeds.
     */
    private IdentitySnapshot assignmentsIdentity;

    interface Transport {
        JSONObject request(String method, String relativePath, JSONObject body,
                          String bearerToken, String clientId) throws Exception;
    }

    interface Callback {
        void onComplete(JSONObject response, Exception error);
    }

    interface IdentityProvider {
        IdentitySnapshot current();
    }

    /**
     * Null strings are stored as "" and others are trimmed, so later checks never see null text.
     */
    static final class IdentitySnapshot {
        final boolean consentGranted;
        final String bearerToken;
        final String anonymousId;
        final String subjectKey;

        IdentitySnapshot(boolean consentGranted, String bearerToken,
                         String anonymousId, String subjectKey) {
            this.consentGranted = consentGranted;
            this.bearerToken = safe(bearerToken);
            this.anonymousId = safe(anonymousId);
            this.subjectKey = safe(subjectKey);
        }
    }

    static final class Assignment {
        final String experimentId;
        final String key;
        final String variant;

        Assignment(String experimentId, String key, String variant) {
            this.experimentId = experimentId;
            this.key = key;
            this.variant = variant;
        }
    }

    static final class PaywallPresentation {
        final Assignment assignment;
        final boolean oneTimeSelected;

        PaywallPresentation(Assignment assignment, boolean oneTimeSelected) {
            this.assignment = assignment;
            this.oneTimeSelected = oneTimeSelected;
        }
    }

    static final class PaywallIntentEvent {
        final String eventName;
        final String planKey;

        PaywallIntentEvent(String eventName, String planKey) {
            this.eventName = eventName;
            this.planKey = planKey;
        }
    }

    /**
     * Starts PENDING. The first complete or reject call moves it to CONFIRMED or REJECTED for
     * good.
     */
    static final class ExposureIntentBuffer {
        private enum State { PENDING, CONFIRMED, REJECTED }

        private State state = State.PENDING;
        private final List<PaywallIntentEvent> pending = new ArrayList<>();

        /**
         * An event with an unknown name or plan key, or one staged after rejection, is discarded.
         * While pending, events queue and nothing is returned. Once confirmed, each event is
         * returned at once for sending.
         */
        synchronized List<PaywallIntentEvent> stage(String eventName, String planKey) {
            if (!isPaywallIntentEvent(eventName) || !isPlanKey(planKey) || state == State.REJECTED) {
                return Collections.emptyList();
            }
            PaywallIntentEvent event = new PaywallIntentEvent(eventName, planKey);
            if (state == State.CONFIRMED) return Collections.singletonList(event);
            pending.add(event);
            return Collections.emptyList();
        }

        /**
         * Example: two staged events followed by an accepted exposure return both events and empty
         * the queue. A refused exposure discards them. Later calls return an empty list.
         */
        synchronized List<PaywallIntentEvent> complete(JSONObject response, Exception error) {
            if (state != State.PENDING) return Collections.emptyList();
            if (!isExposureAccepted(response, error)) {
                state = State.REJECTED;
                pending.clear();
                return Collections.emptyList();
            }
            state = State.CONFIRMED;
            List<PaywallIntentEvent> flushed = new ArrayList<>(pending);
            pending.clear();
            return flushed;
        }

        synchronized void reject() {
            if (state != State.PENDING) return;
            state = State.REJECTED;
            pending.clear();
        }
    }

    AppExperimentClient(Transport transport, IdentityProvider identityProvider,
                        Executor ioExecutor, Executor callbackExecutor) {
        this.transport = transport;
        this.identityProvider = identityProvider;
        this.ioExecutor = ioExecutor;
        this.callbackExecutor = callbackExecutor;
    }

    void loadAssignments(String countryCode, String languageTag, String appVersion,
                         Callback callback) {
        // Taken before any other step, so an earlier load still running sees a newer generation
        // and leaves the cache alone.
        long generation = loadGeneration.incrementAndGet();
        IdentitySnapshot currentIdentity = identityProvider.current();
        synchronized (lock) {
            // Emptying the cache up front means readers get null until this load finishes, not
            // results from an older subject or locale.
            assignments.clear();
            assignmentsIdentity = null;
        }
        // An ineligible request gets an empty JSON object with no error, and the cache stays
        // empty.
        if (!isEligibleRequest(currentIdentity, countryCode, languageTag, appVersion)) {
            dispatch(callback, new JSONObject(), null);
            return;
        }
        // Example: " us " becomes "US" and "en_US" becomes "en-US". These are the same trimmed and
        // underscore-replaced forms that isEligibleRequest validated.
        String normalizedCountry = safe(countryCode).toUpperCase(Locale.ROOT);
        String normalizedLanguage = safe(languageTag).replace('_', '-');
        String normalizedVersion = safe(appVersion);
        String relativePath = assignmentsPath(
                normalizedCountry, normalizedLanguage, normalizedVersion);
        ioExecutor.execute(() -> {
            JSONObject response = null;
            Map<String, Assignment> parsed = new HashMap<>();
            Exception error = null;
            try {
                response = transport.request(
                        "GET", relativePath, null,
                        currentIdentity.bearerToken, currentIdentity.anonymousId);
                parsed.putAll(parseAssignments(response));
            } catch (Exception ex) {
                error = ex;
            }
            // The identity is read again after the request, because consent or the subject may
            // have changed while it was in flight.
            IdentitySnapshot latest = identityProvider.current();
            boolean current = sameSubject(currentIdentity, latest);
            synchronized (lock) {
                // Only the newest generation may write. A failed or now-foreign result empties the
                // cache, while a superseded load leaves it to the newer load or clear. The
                // callback is dispatched in every case.
                if (current && error == null && generation == loadGeneration.get()) {
                    assignments.putAll(parsed);
                    assignmentsIdentity = currentIdentity;
                } else if (generation == loadGeneration.get()) {
                    assignments.clear();
                    assignmentsIdentity = null;
                }
            }
            dispatch(callback, response, error);
        });
    }

    void clearAssignments() {
        loadGeneration.incrementAndGet();
        synchronized (lock) {
            assignments.clear();
            assignmentsIdentity = null;
        }
    }

    /**
     * Returns null when the identity that loaded the cache no longer matches the current one, even
     * if entries remain.
     */
    Assignment assignmentForKey(String experimentKey) {
        if (experimentKey == null) return null;
        IdentitySnapshot latest = identityProvider.current();
        synchronized (lock) {
            if (!sameSubject(assignmentsIdentity, latest)) return null;
            return assignments.get(experimentKey);
        }
    }

    String assignedVariant(String experimentKey) {
        Assignment assignment = assignmentForKey(experimentKey);
        return assignment == null ? "" : assignment.variant;
    }

    /**
     * Maps the assignment to a preselection: control keeps one-time unselected, and
     * one_time_default selects it. Any other variant gives null.
     */
    PaywallPresentation paywallPresentation() {
        Assignment assignment = assignmentForKey(PAYWALL_EXPERIMENT_KEY);
        if (assignment == null) return null;
        if (PAYWALL_CONTROL_VARIANT.equals(assignment.variant)) {
            return new PaywallPresentation(assignment, false);
        }
        if (PAYWALL_ONE_TIME_DEFAULT_VARIANT.equals(assignment.variant)) {
            return new PaywallPresentation(assignment, true);
        }
        return null;
    }

    static boolean isPaywallActuallyRendered(
            boolean featureEnabled, boolean paywallVisible,
            boolean productsLoaded, PaywallPresentation presentation) {
        return featureEnabled && paywallVisible && productsLoaded
                && presentation != null
                && isSupportedPaywallAssignment(presentation.assignment);
    }

    static String paywallPlanKey(boolean oneTimeSelected) {
        return oneTimeSelected ? PLAN_KEY_LIFETIME : PLAN_KEY_WEEKLY;
    }

    /**
     * A "duplicate" reply counts as acceptance because a repeated exposure for the same experiment
     * and subject carries the same eventId.
     */
    static boolean isExposureAccepted(JSONObject response, Exception error) {
        return error == null && response != null
                && (response.optBoolean("recorded", false)
                || response.optBoolean("duplicate", false));
    }

    /**
     * Returns false without sending when the assignment, consent, cached identity or cached
     * paywall assignment does not match. True means a request was queued and the callback will
     * report the outcome.
     */
    boolean recordPaywallExposure(Assignment assignment, Callback callback) {
        if (!isSupportedPaywallAssignment(assignment)) return false;
        IdentitySnapshot requestIdentity = identityProvider.current();
        if (!hasConsentedIdentity(requestIdentity)) return false;
        synchronized (lock) {
            if (!sameSubject(assignmentsIdentity, requestIdentity)
                    || !sameAssignment(assignments.get(PAYWALL_EXPERIMENT_KEY), assignment)) {
                return false;
            }
        }
        String eventId = stableExposureEventId(assignment.experimentId, requestIdentity.subjectKey);
        if (eventId.isEmpty()) return false;
        String relativePath = "/app/experiments/" + assignment.experimentId + "/exposure";
        JSONObject body = new JSONObject();
        try {
            body.put("eventId", eventId);
        } catch (Exception ignored) {
            return false;
        }
        // The generation captured here lets the IO task and the callback notice a load or clear
        // that happened after this call.
        long generation = loadGeneration.get();
        ioExecutor.execute(() -> {
            IdentitySnapshot latest = identityProvider.current();
            boolean current = generation == loadGeneration.get()
                    && sameSubject(requestIdentity, latest);
            if (!current) {
                dispatch(callback, null, new IllegalStateException(
                        "The experiment subject or consent changed."));
                return;
            }
            // The cached paywall assignment is checked again on the IO thread, because a load may
            // have replaced it since the call returned.
            synchronized (lock) {
                if (!sameSubject(assignmentsIdentity, latest)
                        || !sameAssignment(assignments.get(PAYWALL_EXPERIMENT_KEY), assignment)) {
                    dispatch(callback, null, new IllegalStateException(
                            "The paywall assignment changed."));
                    return;
                }
            }
            JSONObject response = null;
            Exception error = null;
            try {
                response = transport.request("POST", relativePath, body,
                        requestIdentity.bearerToken, requestIdentity.anonymousId);
            } catch (Exception ex) {
                error = ex;
            }
            dispatchExposure(callback, response, error, requestIdentity, assignment, generation);
        });
        return true;
    }

    /**
     * Each value is trimmed before its pattern check. Example: " de " passes as a country, while
     * "deu" and a null value fail.
     */
    static boolean isEligibleRequest(IdentitySnapshot identity, String countryCode,
                                     String languageTag, String appVersion) {
        return hasConsentedIdentity(identity)
                && countryCode != null && countryCode.trim().matches(COUNTRY_PATTERN)
                && languageTag != null && languageTag.trim().replace('_', '-')
                .matches(LANGUAGE_PATTERN)
                && appVersion != null && appVersion.trim().matches(VERSION_PATTERN);
    }

    /**
     * Entries without a valid key are skipped. A valid key seen twice removes every entry for that
     * key. The duplicate check runs before the id and variant checks, so an invalid second entry
     * still removes a valid first one.
     */
    static Map<String, Assignment> parseAssignments(JSONObject response) {
        Map<String, Assignment> parsed = new HashMap<>();
        Set<String> seen = new HashSet<>();
        Set<String> duplicates = new HashSet<>();
        JSONArray array = response == null ? null : response.optJSONArray("assignments");
        if (array == null) return parsed;
        for (int index = 0; index < array.length(); index++) {
            JSONObject item = array.optJSONObject(index);
            if (item == null) continue;
            String experimentId = item.optString("experimentId", "").trim();
            String key = item.optString("key", "").trim();
            String variant = item.optString("variant", "").trim();
            // Keys are at most 48 characters of lowercase letters and digits in hyphen-joined
            // segments, such as "android-paywall-default-plan".
            if (key.length() > 48 || !key.matches(EXPERIMENT_KEY_PATTERN)) continue;
            // Keys that appear more than once are dropped entirely.
            if (!seen.add(key)) {
                duplicates.add(key);
                parsed.remove(key);
                continue;
            }
            if (!experimentId.matches(UUID_PATTERN) || !variant.matches(VARIANT_PATTERN)) {
                continue;
            }
            parsed.put(key, new Assignment(experimentId, key, variant));
        }
        for (String duplicate : duplicates) parsed.remove(duplicate);
        return parsed;
    }

    static String assignmentsPath(String countryCode, String languageTag, String appVersion) {
        return "/app/experiments/assignments?country=" + encode(countryCode)
                + "&language=" + encode(languageTag)
                + "&appVersion=" + encode(appVersion);
    }

    /**
     * Returns "" for a non-UUID experiment id or a blank subject, which recordPaywallExposure
     * treats as a refusal. The same pair always gives the same UUID, built from the first 16 of
     * the 32 SHA-256 bytes.
     */
    static String stableExposureEventId(String experimentId, String subjectKey) {
        if (experimentId == null || !experimentId.matches(UUID_PATTERN)
                || isEmpty(subjectKey)) {
            return "";
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                    ("altedex-experiment-exposure-v1|"
                            + experimentId + "|" + subjectKey).getBytes(StandardCharsets.UTF_8));
            // Stamp the UUID version 5 and RFC 4122 variant bits.
            digest[6] = (byte) ((digest[6] & 0x0f) | 0x50);
            digest[8] = (byte) ((digest[8] & 0x3f) | 0x80);
            ByteBuffer buffer = ByteBuffer.wrap(digest);
            UUID value = new UUID(buffer.getLong(), buffer.getLong());
            return value.toString();
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * A null callback is skipped. Callbacks always run on callbackExecutor, never on the calling
     * or IO thread.
     */
    private void dispatch(Callback callback, JSONObject response, Exception error) {
        if (callback == null) return;
        callbackExecutor.execute(() -> callback.onComplete(response, error));
    }

    private void dispatchExposure(Callback callback, JSONObject response, Exception error,
                                  IdentitySnapshot requestIdentity,
                                  Assignment requestedAssignment, long generation) {
        if (callback == null) return;
        // The context is checked once more on the callback thread. If the generation, the subject
        // or the cached assignment changed, the server result is replaced by an
        // IllegalStateException.
        callbackExecutor.execute(() -> {
            IdentitySnapshot currentIdentity = identityProvider.current();
            boolean identityCurrent = generation == loadGeneration.get()
                    && sameSubject(requestIdentity, currentIdentity);
            synchronized (lock) {
                identityCurrent = identityCurrent && sameSubject(assignmentsIdentity, currentIdentity)
                        && sameAssignment(assignments.get(PAYWALL_EXPERIMENT_KEY), requestedAssignment);
            }
            if (!identityCurrent) {
                callback.onComplete(null, new IllegalStateException(
                        "The exposure context changed before confirmation."));
                return;
            }
            callback.onComplete(response, error);
        });
    }

    static boolean isSupportedPaywallAssignment(Assignment assignment) {
        return assignment != null && assignment.experimentId != null
                && assignment.experimentId.matches(UUID_PATTERN)
                && PAYWALL_EXPERIMENT_KEY.equals(assignment.key)
                && (PAYWALL_CONTROL_VARIANT.equals(assignment.variant)
                || PAYWALL_ONE_TIME_DEFAULT_VARIANT.equals(assignment.variant));
    }

    private static boolean isPaywallIntentEvent(String eventName) {
        return "paywall_plan_select".equals(eventName)
                || "paywall_cta_click".equals(eventName);
    }

    private static boolean isPlanKey(String planKey) {
        return PLAN_KEY_WEEKLY.equals(planKey) || PLAN_KEY_LIFETIME.equals(planKey);
    }

    /**
     * Consent must be granted, the bearer token and subject key must be non-blank, and the
     * anonymous id must be 1 to 128 characters of letters, digits, underscore or hyphen.
     */
    private static boolean hasConsentedIdentity(IdentitySnapshot identity) {
        return identity != null && identity.consentGranted
                && !isEmpty(identity.bearerToken)
                && !isEmpty(identity.subjectKey)
                && identity.anonymousId.matches("[A-Za-z0-9_-]{1,128}");
    }

    /**
     * The bearer token is not compared, so a new token for the same subject and anonymous id keeps
     * the cache valid.
     */
    private static boolean sameSubject(IdentitySnapshot first, IdentitySnapshot second) {
        return hasConsentedIdentity(first) && hasConsentedIdentity(second)
                && first.subjectKey.equals(second.subjectKey)
                && first.anonymousId.equals(second.anonymousId);
    }

    private static boolean sameAssignment(Assignment first, Assignment second) {
        return first != null && second != null
                && first.experimentId.equals(second.experimentId)
                && first.key.equals(second.key)
                && first.variant.equals(second.variant);
    }

    /**
     * Null becomes an empty string and surrounding spaces are trimmed before form encoding. If
     * encoding throws, the parameter is sent empty.
     */
    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value.trim(), StandardCharsets.UTF_8.name());
        } catch (Exception ignored) {
            return "";
        }
    }

    private static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }
}
