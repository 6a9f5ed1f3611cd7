// Part of the stand-in for the app's API server, which cannot be had here (see BackendStandIn).
package com.altedex.backend;

import static com.altedex.backend.BackendStandIn.API;
import static com.altedex.backend.BackendStandIn.now;

import com.altedex.backend.BackendStandIn.Call;
import com.altedex.backend.BackendStandIn.Fail;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.regex.Pattern;

/**
 * Identity paths of the stand-in (sessions, accounts, consent, preferences, events, experiments,
 * client metadata, markets) and the test-only control paths. All state lives in memory and is
 * touched only under the server's lock.
 */
final class Identity {
    private static final long ACCESS_MS = 60 * 60 * 1000L;
    private static final long REFRESH_MS = 30L * 24 * 60 * 60 * 1000L;
    private static final String POLICY_VERSION = "analytics-v1";
    private static final String PAYWALL_KEY = "android-paywall-default-plan";
    private static final String[] PAYWALL_VARIANTS = {"control", "one_time_default"};
    private static final String UUID_RE =
            "(?i)[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}";
    private static final String ANONYMOUS_ID_RE = "[A-Za-z0-9_-]{1,128}";
    static final String TIME_RE = "[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}\\.[0-9]{3}Z";
    /** android.util.Patterns.EMAIL_ADDRESS, the pattern the app's account sheet checks. */
    private static final Pattern EMAIL = Pattern.compile("[a-zA-Z0-9+._%\\-]{1,256}@"
            + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");
    /** Country, App locales, subtitle locales; every market defaults to "en". */
    private static final String[][] MARKETS = {
            {"US", "en es", "en es"},
            {"GB", "en", "en"},
            {"DE", "en de", "de en"},
            {"FR", "en fr", "fr en"},
            {"BR", "en pt-BR", "pt-BR en"},
            {"JP", "en ja", "ja en"},
    };

    private static final class Consent {
        Boolean granted;
        int revision;
    }

    static final class User {
        final String id = newId();
        final String createdAt = now();
        String accountType = "guest";
        String email;
        byte[] salt;
        byte[] passwordHash;
        Consent consent = new Consent();
        String country;
        String appLanguage;
        String appLanguageUpdatedAt;
        String preferencesUpdatedAt;
        Map<String, Object> clientMetadata;
        String clientMetadataUpdatedAt;

        boolean registered() {
            return "registered".equals(accountType);
        }

        /** A random id, never the QA account's: no account here may hold it (see Membership). */
        private static String newId() {
            String id = UUID.randomUUID().toString();
            return id.equals(Membership.QA_ACCOUNT) ? newId() : id;
        }
    }

    static final class Session {
        final User user;
        final String access = BackendStandIn.token();
        final String refresh = BackendStandIn.token();
        final long accessExpiresAt = System.currentTimeMillis() + ACCESS_MS;
        final long refreshExpiresAt = System.currentTimeMillis() + REFRESH_MS;

        Session(User user) {
            this.user = user;
        }
    }

    private static final class Event {
        final User owner;
        final String anonymousId;

        Event(User owner, String anonymousId) {
            this.owner = owner;
            this.anonymousId = anonymousId;
        }
    }

    final Map<String, User> users = new HashMap<>();
    private final Map<String, User> byEmail = new HashMap<>();
    private final Map<String, User> byCredential = new HashMap<>();
    private final Map<String, User> byRecoveryId = new HashMap<>();
    private final Map<String, Session> byAccess = new HashMap<>();
    private final Map<String, Session> byRefresh = new HashMap<>();
    /** The consent record a guest consent call with this anonymous id acts on. */
    private final Map<String, Consent> anonymousConsent = new HashMap<>();
    private final Map<String, User> anonymousOwner = new HashMap<>();
    private final Map<String, Event> events = new HashMap<>();
    private final Set<String> exposures = new HashSet<>();
    private final String paywallExperimentId = UUID.randomUUID().toString();
    /** Binds a new guest's referralInvitation; answers {"status"} (set by Referrals). */
    BiFunction<User, Object, Map<String, Object>> guestInvitation =
            (user, invitation) -> Json.object("status", "not_provided");
    /** A guest session's installDownloadToken and installCountry; answers {"status", "reason"} (set by Referrals). */
    BiFunction<User, Map<String, Object>, Map<String, Object>> installAttribution =
            (user, body) -> Json.object("status", "rejected", "reason", "download_token_not_found");

    void register(BackendStandIn server) {
        server.on("GET", API + "/app-auth/me", call -> account(session(call).user));
        server.on("POST", API + "/app-auth/guest/session", this::guestSession);
        server.on("POST", API + "/app-auth/refresh", this::refresh);
        server.on("POST", API + "/app-auth/register", this::registerAccount);
        server.on("POST", API + "/app-auth/login", this::login);
        server.on("PUT", API + "/app-auth/password", this::password);
        server.on("POST", API + "/app-auth/logout", this::logout);
        server.on("POST", API + "/app-auth/consent",
                call -> consent(session(call).user.consent, call.body()));
        server.on("POST", API + "/app-auth/guest/consent", this::guestConsent);
        server.on("GET", API + "/app-auth/preferences", call -> preferences(session(call).user));
        server.on("PUT", API + "/app-auth/preferences", this::savePreferences);
        server.on("POST", API + "/app/events", this::events);
        server.on("GET", API + "/app/experiments/assignments", this::assignments);
        server.on("POST", API + "/app/experiments/{id}/exposure", this::exposure);
        server.on("PUT", API + "/app/client-metadata", this::clientMetadata);
        server.on("GET", API + "/app/markets", call -> markets());
        server.on("GET", "/__standin/users/{id}", this::storedUser);
        server.on("POST", "/__standin/sessions/expire", this::expireSessions);
    }

    /** The session of the bearer access token; links the X-Anonymous-Id to a guest. */
    Session session(Call call) throws Fail {
        Session session = byAccess.get(call.bearer());
        if (session == null || session.accessExpiresAt <= System.currentTimeMillis()) {
            throw new Fail(401, "invalid_app_session", "The app session is missing, expired or revoked.");
        }
        String anonymousId = call.header("X-Anonymous-Id");
        if (anonymousId.matches(ANONYMOUS_ID_RE) && !session.user.registered()) {
            User user = session.user;
            Consent held = anonymousConsent.get(anonymousId);
            if (held != null && held != user.consent && user.consent.revision == 0) {
                user.consent = held;
            } else {
                anonymousConsent.put(anonymousId, user.consent);
            }
            anonymousOwner.put(anonymousId, user);
        }
        return session;
    }

    private Session newSession(User user) {
        Session session = new Session(user);
        byAccess.put(session.access, session);
        byRefresh.put(session.refresh, session);
        return session;
    }

    private void revoke(Session session) {
        byAccess.remove(session.access);
        byRefresh.remove(session.refresh);
    }

    static Map<String, Object> account(User user) {
        Map<String, Object> out = Json.object("userId", user.id, "accountType", user.accountType);
        if (user.registered()) {
            out.put("email", user.email);
            out.put("hasPassword", user.passwordHash != null);
        }
        return putConsent(out, user.consent);
    }

    private static Map<String, Object> putConsent(Map<String, Object> out, Consent consent) {
        if (consent.granted != null) out.put("analyticsConsent", consent.granted);
        out.put("analyticsConsentRevision", consent.revision);
        return out;
    }

    private static Map<String, Object> sessionAnswer(Session session) {
        Map<String, Object> out = account(session.user);
        out.put("token", session.access);
        out.put("refreshToken", session.refresh);
        out.put("expiresAt", BackendStandIn.time(session.accessExpiresAt));
        return out;
    }

    private Object guestSession(Call call) throws Fail {
        Map<String, Object> body = call.body();
        String credential = string(body, "installationCredential");
        String recoveryId = string(body, "deviceRecoveryId");
        if (!credential.matches("[A-Za-z0-9_-]{43}")) {
            throw new Fail(400, "invalid_installation_credential",
                    "installationCredential must be 43 characters of [A-Za-z0-9_-].");
        }
        if (!recoveryId.isEmpty() && !recoveryId.matches("[0-9a-f]{64}")) {
            throw new Fail(400, "invalid_device_recovery_id", "deviceRecoveryId must be 64 lowercase hex digits.");
        }
        Session current = byAccess.get(call.bearer());
        if (current != null && current.accessExpiresAt > System.currentTimeMillis()) {
            if (current.user.registered()) {
                throw new Fail(409, "already_registered", "The session belongs to a registered account.");
            }
            byCredential.putIfAbsent(credential, current.user);
            return withInstall(sessionAnswer(current), current.user, body);
        }
        User user = byCredential.get(credential);
        if (user == null || user.registered()) {
            User recovered = recoveryId.isEmpty() ? null : byRecoveryId.get(recoveryId);
            if (recovered != null && recovered.registered()) {
                throw new Fail(409, "device_recovery_requires_sign_in",
                        "This device belongs to a registered account; sign in to recover it.");
            }
            user = recovered;
            if (user == null) {
                user = new User();
                users.put(user.id, user);
            }
            byCredential.put(credential, user);
        }
        if (!recoveryId.isEmpty()) byRecoveryId.putIfAbsent(recoveryId, user);
        Map<String, Object> answer = sessionAnswer(newSession(user));
        if (body.containsKey("referralInvitation")) {
            answer.put("referralInvitation", guestInvitation.apply(user, body.get("referralInvitation")));
        }
        return withInstall(answer, user, body);
    }

    /** The install attribution of a download, when the request carries its token. */
    private Map<String, Object> withInstall(Map<String, Object> answer, User user, Map<String, Object> body) {
        if (body.containsKey("installDownloadToken")) answer.put("installAttribution", installAttribution.apply(user, body));
        return answer;
    }

    private Object refresh(Call call) throws Fail {
        Session old = byRefresh.get(call.bearer());
        if (old == null || old.refreshExpiresAt <= System.currentTimeMillis()) {
            throw new Fail(401, "invalid_refresh_token", "The refresh token is unknown, expired or revoked.");
        }
        revoke(old);
        return sessionAnswer(newSession(old.user));
    }

    private Object registerAccount(Call call) throws Exception {
        User user = session(call).user;
        Map<String, Object> body = call.body();
        String email = string(body, "email").trim();
        String password = string(body, "password");
        if (user.registered()) {
            throw new Fail(409, "already_registered", "This account is already registered.");
        }
        if (!validEmail(email)) throw new Fail(400, "invalid_email", "Enter a valid email address.");
        if (!validPassword(password)) {
            throw new Fail(400, "invalid_password", "Passwords need 6 to 128 characters.");
        }
        String key = email.toLowerCase(Locale.ROOT);
        if (byEmail.containsKey(key)) {
            throw new Fail(409, "account_already_exists", "An account with this email already exists.");
        }
        user.accountType = "registered";
        user.email = email;
        setPassword(user, password);
        byEmail.put(key, user);
        return sessionAnswer(newSession(user));
    }

    private Object login(Call call) throws Exception {
        Map<String, Object> body = call.body();
        User user = byEmail.get(string(body, "email").trim().toLowerCase(Locale.ROOT));
        if (user == null || !passwordMatches(user, string(body, "password"))) {
            throw new Fail(401, "invalid_credentials", "The email or password is incorrect.");
        }
        return sessionAnswer(newSession(user));
    }

    private Object password(Call call) throws Exception {
        User user = session(call).user;
        Map<String, Object> body = call.body();
        if (!user.registered()) {
            throw new Fail(403, "registered_account_required", "Only registered accounts have a password.");
        }
        String next = string(body, "newPassword");
        if (!validPassword(next)) throw new Fail(400, "invalid_password", "Passwords need 6 to 128 characters.");
        if (!body.containsKey("currentPassword")) {
            if (user.passwordHash != null) {
                throw new Fail(409, "password_changed_elsewhere", "A password is already set for this account.");
            }
        } else if (user.passwordHash == null || !passwordMatches(user, string(body, "currentPassword"))) {
            throw new Fail(401, "invalid_current_password", "The current password is incorrect.");
        }
        setPassword(user, next);
        return Json.object("updated", true, "hasPassword", true);
    }

    private Object logout(Call call) throws Fail {
        revoke(session(call));
        return Json.object("revoked", true);
    }

    private Object guestConsent(Call call) throws Fail {
        Map<String, Object> body = call.body();
        String anonymousId = string(body, "anonymousId");
        if (!anonymousId.matches(ANONYMOUS_ID_RE)) {
            throw new Fail(400, "invalid_anonymous_id", "anonymousId must be 1 to 128 characters of [A-Za-z0-9_-].");
        }
        return consent(anonymousConsent.computeIfAbsent(anonymousId, key -> new Consent()), body);
    }

    private static Object consent(Consent consent, Map<String, Object> body) throws Fail {
        Object granted = body.get("granted");
        Object expected = body.get("expectedRevision");
        if (!(granted instanceof Boolean) || !(expected instanceof Long) || (Long) expected < 0) {
            throw new Fail(400, "invalid_request", "granted (boolean) and expectedRevision (integer >= 0) are required.");
        }
        if (!POLICY_VERSION.equals(body.get("policyVersion"))) {
            throw new Fail(400, "unsupported_policy_version", "policyVersion must be " + POLICY_VERSION + ".");
        }
        if ((Long) expected != consent.revision) {
            throw new Fail(409, "CONSENT_REVISION_CONFLICT",
                    "The consent is at revision " + consent.revision + ", not " + expected + ".")
                    .with("current", putConsent(new LinkedHashMap<>(), consent));
        }
        consent.granted = (Boolean) granted;
        consent.revision++;
        return putConsent(Json.object("policyVersion", POLICY_VERSION, "updatedAt", now()), consent);
    }

    static Map<String, Object> preferences(User user) {
        return Json.object(
                "country", user.country,
                "appLanguage", user.appLanguage,
                "appLanguageUpdatedAt", user.appLanguageUpdatedAt,
                "updatedAt", user.preferencesUpdatedAt);
    }

    private Object savePreferences(Call call) throws Fail {
        User user = session(call).user;
        Map<String, Object> body = call.body();
        String country = string(body, "country").trim().toUpperCase(Locale.ROOT);
        String[] market = market(country);
        if (market == null) throw new Fail(400, "unsupported_country", "No market is enabled for country '" + country + "'.");
        Object requested = body.get("appLanguage");
        String language = null;
        if (requested instanceof String && !((String) requested).trim().isEmpty()) {
            for (String locale : market[1].split(" ")) {
                if (locale.equalsIgnoreCase(((String) requested).trim())) language = locale;
            }
            if (language == null) {
                throw new Fail(400, "unsupported_app_language", "The market " + country + " has no App language '" + requested + "'.");
            }
        } else if (requested != null && requested != Json.NULL && !(requested instanceof String)) {
            throw new Fail(400, "invalid_request", "appLanguage must be a string or null.");
        }
        String time = now();
        if (language == null) {
            user.appLanguageUpdatedAt = null;
        } else if (!language.equals(user.appLanguage)) {
            user.appLanguageUpdatedAt = time;
        }
        user.country = country;
        user.appLanguage = language;
        user.preferencesUpdatedAt = time;
        return preferences(user);
    }

    private Object events(Call call) throws Fail {
        User owner = call.bearer().isEmpty() ? null : session(call).user;
        Object list = call.body().get("events");
        if (!(list instanceof List) || ((List<?>) list).isEmpty() || ((List<?>) list).size() > 100) {
            throw new Fail(400, "invalid_events", "events must be an array of 1 to 100 events.");
        }
        for (Object item : (List<?>) list) {
            Map<?, ?> event = item instanceof Map ? (Map<?, ?>) item : Map.of();
            if (!String.valueOf(event.get("eventId")).matches(UUID_RE)
                    || !(event.get("eventName") instanceof String)
                    || ((String) event.get("eventName")).isEmpty()
                    || !String.valueOf(event.get("occurredAt")).matches(TIME_RE)) {
                throw new Fail(400, "invalid_events", "Each event needs eventId (UUID), eventName and occurredAt.");
            }
        }
        int accepted = 0;
        for (Object item : (List<?>) list) {
            Map<?, ?> event = (Map<?, ?>) item;
            Object anonymousId = event.get("anonymousId");
            Event stored = new Event(owner, anonymousId instanceof String ? (String) anonymousId : "");
            if (events.putIfAbsent(String.valueOf(event.get("eventId")).toLowerCase(Locale.ROOT), stored) == null) {
                accepted++;
            }
        }
        return Json.object("accepted", accepted, "duplicates", ((List<?>) list).size() - accepted);
    }

    private Object assignments(Call call) throws Exception {
        User user = session(call).user;
        if (!call.query("country").matches("(?i)[a-z]{2}")
                || !call.query("language").matches("(?i)[a-z]{2,3}(?:-[a-z0-9]{2,8})*")
                || !call.query("appVersion").matches(
                        "(?i)[0-9]{1,4}(?:\\.[0-9]{1,4}){0,3}(?:[-+][0-9a-z.-]{1,20})?")) {
            throw new Fail(400, "invalid_request", "country, language and appVersion are required.");
        }
        return Json.object("assignments", List.of(Json.object(
                "experimentId", paywallExperimentId, "key", PAYWALL_KEY, "variant", variant(user))));
    }

    private Object exposure(Call call) throws Exception {
        User user = session(call).user;
        if (!call.param(1).equalsIgnoreCase(paywallExperimentId)) {
            throw new Fail(404, "experiment_not_found", "No experiment " + call.param(1) + ".");
        }
        String eventId = string(call.body(), "eventId");
        if (!eventId.matches(UUID_RE)) throw new Fail(400, "invalid_event_id", "eventId must be a UUID.");
        boolean first = exposures.add(paywallExperimentId + "|" + user.id);
        return Json.object("experimentId", paywallExperimentId, "eventId", eventId,
                "variant", variant(user), "recorded", first, "duplicate", !first);
    }

    private Object clientMetadata(Call call) throws Fail {
        User user = session(call).user;
        user.clientMetadata = call.body();
        user.clientMetadataUpdatedAt = now();
        return Json.object("saved", true, "userId", user.id, "updatedAt", user.clientMetadataUpdatedAt);
    }

    private static Object markets() {
        List<Object> out = new ArrayList<>();
        for (String[] market : MARKETS) {
            out.add(Json.object(
                    "countryCode", market[0],
                    "countryName", new Locale.Builder().setRegion(market[0]).build()
                            .getDisplayCountry(Locale.ENGLISH),
                    "appLocales", Arrays.asList(market[1].split(" ")),
                    "defaultAppLocale", "en",
                    "subtitleLocales", Arrays.asList(market[2].split(" "))));
        }
        return Json.object("markets", out);
    }

    private Object storedUser(Call call) throws Fail {
        User user = users.get(call.param(1));
        if (user == null) throw new Fail(404, "user_not_found", "No user " + call.param(1) + ".");
        int eventCount = 0;
        for (Event event : events.values()) {
            if (event.owner == user || event.owner == null && anonymousOwner.get(event.anonymousId) == user) {
                eventCount++;
            }
        }
        int activeSessions = 0;
        for (Session session : byAccess.values()) {
            if (session.user == user && session.accessExpiresAt > System.currentTimeMillis()) activeSessions++;
        }
        Map<String, Object> out = account(user);
        out.put("createdAt", user.createdAt);
        out.put("preferences", preferences(user));
        out.put("eventCount", eventCount);
        out.put("activeSessions", activeSessions);
        if (user.clientMetadata != null) {
            out.put("clientMetadata", user.clientMetadata);
            out.put("clientMetadataUpdatedAt", user.clientMetadataUpdatedAt);
        }
        return out;
    }

    private Object expireSessions(Call call) throws Fail {
        User user = users.get(call.query("userId"));
        if (user == null) throw new Fail(404, "user_not_found", "No user '" + call.query("userId") + "'.");
        // accessOnly=true keeps the refresh tokens, as when only the access token has expired.
        boolean accessOnly = "true".equals(call.query("accessOnly"));
        int expired = 0;
        for (Iterator<Session> it = byAccess.values().iterator(); it.hasNext(); ) {
            Session session = it.next();
            if (session.user != user) continue;
            it.remove();
            if (!accessOnly) byRefresh.remove(session.refresh);
            expired++;
        }
        return Json.object("userId", user.id, "expiredSessions", expired);
    }

    static String[] market(String country) {
        for (String[] market : MARKETS) {
            if (market[0].equals(country)) return market;
        }
        return null;
    }

    private String variant(User user) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest((paywallExperimentId + "|" + user.id).getBytes(StandardCharsets.UTF_8));
        return PAYWALL_VARIANTS[(digest[0] & 0xff) % PAYWALL_VARIANTS.length];
    }

    static String string(Map<String, Object> body, String key) {
        Object value = body.get(key);
        return value instanceof String ? (String) value : "";
    }

    /** The account sheet's rule: at most 320 printable ASCII characters matching EMAIL. */
    private static boolean validEmail(String email) {
        return !email.isEmpty() && email.length() <= 320 && EMAIL.matcher(email).matches()
                && email.chars().allMatch(c -> c >= 0x21 && c <= 0x7e);
    }

    /** The account sheet's rule, after NFC: 6 to 128 code points, no NUL, at most 1024 UTF-8 bytes. */
    private static boolean validPassword(String password) {
        String normalized = Normalizer.normalize(password, Normalizer.Form.NFC);
        int codePoints = normalized.codePointCount(0, normalized.length());
        return codePoints >= 6 && codePoints <= 128 && normalized.indexOf('\0') < 0
                && normalized.getBytes(StandardCharsets.UTF_8).length <= 1024;
    }

    private static void setPassword(User user, String password) throws Exception {
        user.salt = BackendStandIn.token().getBytes(StandardCharsets.US_ASCII);
        user.passwordHash = hash(user.salt, password);
    }

    private static boolean passwordMatches(User user, String password) throws Exception {
        return user.passwordHash != null && MessageDigest.isEqual(user.passwordHash, hash(user.salt, password));
    }

    private static byte[] hash(byte[] salt, String password) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(salt);
        return digest.digest(Normalizer.normalize(password, Normalizer.Form.NFC).getBytes(StandardCharsets.UTF_8));
    }
}
