/*
 * Caches one personal invite link (code, share URL and origin) per account scope in a single JSON
 * document held by a pluggable Store. The document holds at most four records and a short list of
 * revoked owner keys. Callers build a Scope with scope(), then store a server response with
 * acceptCurrentResponse, fetch a link with read (which validates it again against the current
 * Origins) and drop a link with invalidate. persistent() keeps one shared instance backed by
 * SharedPreferences for an application context and api, and listens for identity changes so that
 * other users' records are purged. Reads go through readState, which falls back to an empty state,
 * and writeState serializes the whole document on every write.
 */
package com.altedex.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Instance state operations lock on the instance. The static persistentOwner is guarded by the
 * class monitor, which both persistent() and onIdentityChanged take.
 */
final class AppPersonalInviteLinkCache {
    static final String PREFS = "personal_invite_links_v1";
    static final String STATE_KEY = "state";
    /**
     * The same limit bounds stored records, the revoked key list and the in-memory invalidation
     * set.
     */
    static final int MAX_RECORDS = 4;
    /**
     * The limit is applied both ways: stored text longer than this is read as empty state, and a
     * serialized document longer than this is never written.
     */
    static final int MAX_STATE_CHARS = 16_384;
    static final int MAX_URL_CHARS = 2_048;

    /**
     * A null result from read is treated by readState as empty state, and write reports whether
     * the value was persisted.
     */
    interface Store {
        String read();

        boolean write(String value);
    }

    /**
     * Binds one cache to a single application context and api, and as a context listener purges
     * cached links when the signed-in identity changes.
     */
    private static final class PersistentOwner implements AppEventClient.ContextChangeListener {
        final Context application;
        final String api;
        final AppPersonalInviteLinkCache cache;

        PersistentOwner(Context application, String api) {
            this.application = application;
            this.api = api;
            SharedPreferences preferences = application.getSharedPreferences(
                PREFS,
                Context.MODE_PRIVATE
            );
            cache = new AppPersonalInviteLinkCache(new Store() {
                @Override
                public String read() {
                    return preferences.getString(STATE_KEY, "");
                }

                @Override
                public boolean write(String value) {
                    // commit() is synchronous, so the returned boolean reflects the actual storage
                    // result, and any runtime exception is reported as a failed write.
                    try {
                        return preferences.edit().putString(STATE_KEY, value).commit();
                    } catch (RuntimeException error) {
                        return false;
                    }
                }
            });
        }

        /**
         * Keeps only the current user's records. The scope is built with allowLocalHttp false, so
         * a plain-http api yields a null scope. A null scope, like being signed out, clears every
         * record and every revocation.
         */
        void reconcile() {
            cache.retainOnlyOwner(
                AppIdentityClient.isSignedIn()
                    ? scope(
                        api,
                        AppIdentityClient.accountType(),
                        AppIdentityClient.userId(),
                        false
                    )
                    : null
            );
        }

        @Override
        public void onIdentityChanged(
            String previousUserId,
            String previousAccountType,
            String userId
        ) {
            // The class monitor serializes this with persistent(), so a listener that has since
            // been replaced returns without touching the store.
            synchronized (AppPersonalInviteLinkCache.class) {
                if (persistentOwner != this) {
                    return;
                }
                // A switch from one non-empty user id to a different one, or a change to an empty
                // id, wipes everything. For example, "a" to "b" wipes, while "" to "b" or "a" to
                // "a" falls through to reconcile, which narrows the records to the current scope.
                if ((!previousUserId.isEmpty() && !previousUserId.equals(userId)) || userId.isEmpty()) {
                    cache.retainOnlyOwner(null);
                } else {
                    reconcile();
                }
            }
        }

        @Override public void onMarketSelectionChanged() {}
    }

    static final class Scope {
        final String api;
        final String accountType;
        final String userId;
        final String key;

        /**
         * Only reached through scope(), so the fields are already validated and the api is
         * normalized.
         */
        private Scope(String api, String accountType, String userId) {
            this.api = api;
            this.accountType = accountType;
            this.userId = userId;
            // Owner key is the hashed (api, accountType, userId) triple.
            key = digest(new JSONArray().put(api).put(accountType).put(userId).toString());
        }
    }

    /**
     * Debug and release link settings, passed unchanged to AppInviteLinkParser.parse to decide
     * whether a share URL counts as an invite link.
     */
    static final class Origins {
        final boolean debug;
        final String debugScheme;
        final String debugHost;
        final int debugPort;
        final String releaseHost;
        final int releasePort;

        Origins(
            boolean debug,
            String debugScheme,
            String debugHost,
            int debugPort,
            String releaseHost,
            int releasePort
        ) {
            this.debug = debug;
            this.debugScheme = debugScheme;
            this.debugHost = debugHost;
            this.debugPort = debugPort;
            this.releaseHost = releaseHost;
            this.releasePort = releasePort;
        }
    }

    static final class Link {
        final String code;
        final String url;
        final String origin;

        private Link(String code, String url, String origin) {
            this.code = code;
            this.url = url;
            this.origin = origin;
        }
    }

    private final Store store;
    /**
     * Owner keys invalidated in this process, oldest first. read and isInvalidated treat these
     * keys as revoked even when persisting the revocation failed.
     */
    private final LinkedHashSet<String> invalidatedInMemory = new LinkedHashSet<>();
    private static PersistentOwner persistentOwner;

    AppPersonalInviteLinkCache(Store store) {
        this.store = store;
    }

    /**
     * A different application context or api replaces the owner, first clearing the old cache. The
     * old listener stays registered but returns early in onIdentityChanged because persistentOwner
     * no longer points to it. reconcile runs on every call, so the returned cache matches the
     * current identity.
     */
    static synchronized AppPersonalInviteLinkCache persistent(
        Context context,
        String api
    ) {
        Context application = context.getApplicationContext();
        if (
            persistentOwner == null
                || persistentOwner.application != application
                || !persistentOwner.api.equals(api)
        ) {
            if (persistentOwner != null) {
                persistentOwner.cache.retainOnlyOwner(null);
            }
            persistentOwner = new PersistentOwner(application, api);
            AppEventClient.addContextChangeListener(persistentOwner);
        }
        persistentOwner.reconcile();
        return persistentOwner.cache;
    }

    /**
     * Every record not owned by owner is dropped and its owner key is marked invalid in memory.
     * Records that fail envelope validation are dropped silently. Only the owner's own revocation
     * entry survives, and a null owner clears both lists.
     */
    synchronized void retainOnlyOwner(Scope owner) {
        JSONObject state = readState();
        JSONArray records = state.optJSONArray("records");
        JSONArray retained = new JSONArray();
        JSONArray revoked = state.optJSONArray("revoked");
        JSONArray revokedRetained = new JSONArray();
        for (int index = 0; records != null && index < records.length(); index++) {
            JSONObject record = records.optJSONObject(index);
            if (!validRecordEnvelope(record)) continue;
            String recordOwner = record.optString("owner", "");
            if (owner != null && owner.key.equals(recordOwner)) retained.put(record);
            else markInvalid(recordOwner);
        }
        if (owner != null && contains(revoked, owner.key)) {
            revokedRetained.put(owner.key);
        }
        // The document is rewritten only when the serialized arrays differ. For example, a state
        // with one matching record and an empty revoked list compares equal and causes no write.
        if (
            !retained.toString().equals(records == null ? "" : records.toString())
                || !revokedRetained.toString().equals(
                    revoked == null ? "" : revoked.toString()
                )
        ) {
            writeState(retained, revokedRetained);
        }
    }

    static Scope scope(
        String api,
        String accountType,
        String userId,
        boolean allowLocalHttp
    ) {
        if (
            (!"guest".equals(accountType) && !"registered".equals(accountType))
                || userId == null
                || !userId.matches("[A-Za-z0-9._:@-]{1,200}")
        ) {
            return null;
        }
        String normalizedApi = normalizedApi(api, allowLocalHttp);
        return normalizedApi == null
            ? null
            : new Scope(normalizedApi, accountType, userId);
    }

    /**
     * inviteCode, shareUrl and shareLinkStatus must all be strings, and the status must be
     * "available" in any case. Any other response, a link that fails validation, or a non-positive
     * savedAt revokes the owner and returns false, so a previous link for this owner is no longer
     * served.
     */
    synchronized boolean acceptCurrentResponse(
        Scope owner,
        JSONObject response,
        Origins origins,
        long savedAt
    ) {
        if (owner == null || origins == null) return false;
        Link link = null;
        if (
            response != null
                && response.opt("inviteCode") instanceof String
                && response.opt("shareUrl") instanceof String
                && response.opt("shareLinkStatus") instanceof String
                && "available".equalsIgnoreCase(response.optString("shareLinkStatus", ""))
        ) {
            link = validate(
                response.optString("shareUrl", ""),
                response.optString("inviteCode", ""),
                origins
            );
        }
        if (link == null || savedAt <= 0) {
            invalidate(owner);
            return false;
        }
        try {
            JSONObject previous = readState();
            JSONArray retained = new JSONArray();
            // The new record is placed first with exactly the nine fields that validRecordEnvelope
            // expects. The loop below then appends at most three valid records of other owners in
            // their previous order, so older records beyond four are dropped.
            retained.put(new JSONObject()
                .put("api", owner.api)
                .put("accountType", owner.accountType)
                .put("userId", owner.userId)
                .put("owner", owner.key)
                .put("origin", link.origin)
                .put("key", recordKey(owner, link.origin))
                .put("code", link.code)
                .put("url", link.url)
                .put("savedAt", savedAt));
            JSONArray previousRecords = previous.optJSONArray("records");
            for (
                int index = 0;
                previousRecords != null
                    && index < previousRecords.length()
                    && retained.length() < MAX_RECORDS;
                index++
            ) {
                JSONObject record = previousRecords.optJSONObject(index);
                if (
                    validRecordEnvelope(record)
                        && !owner.key.equals(record.optString("owner", ""))
                ) {
                    retained.put(record);
                }
            }
            // The owner's key is removed from the stored revoked list. The in-memory mark is
            // cleared only after a committed write, and on failure the owner stays hidden from
            // read.
            boolean committed = writeState(
                retained,
                withoutOwner(previous.optJSONArray("revoked"), owner.key)
            );
            if (committed) invalidatedInMemory.remove(owner.key);
            else markInvalid(owner.key);
            return committed;
        } catch (Exception error) {
            markInvalid(owner.key);
            return false;
        }
    }

    /**
     * Returns null for an owner revoked in memory or in the store. Otherwise it returns the first
     * record whose owner hash and identity fields match, whose url still validates against the
     * given origins, and whose stored origin and key equal the recomputed ones. A record whose URL
     * no longer passes the current Origins is skipped but not deleted.
     */
    synchronized Link read(Scope owner, Origins origins) {
        if (owner == null || origins == null) return null;
        JSONObject state = readState();
        if (
            invalidatedInMemory.contains(owner.key)
                || contains(state.optJSONArray("revoked"), owner.key)
        ) {
            return null;
        }
        JSONArray records = state.optJSONArray("records");
        for (int index = 0; records != null && index < records.length(); index++) {
            JSONObject record = records.optJSONObject(index);
            if (
                !validRecordEnvelope(record)
                    || !owner.key.equals(record.optString("owner", ""))
                    || !owner.api.equals(record.optString("api", ""))
                    || !owner.accountType.equals(record.optString("accountType", ""))
                    || !owner.userId.equals(record.optString("userId", ""))
                    || record.optLong("savedAt", 0) <= 0
            ) {
                continue;
            }
            Link link = validate(
                record.optString("url", ""),
                record.optString("code", ""),
                origins
            );
            if (
                link != null
                    && link.origin.equals(record.optString("origin", ""))
                    && recordKey(owner, link.origin)
                        .equals(record.optString("key", ""))
            ) {
                return link;
            }
        }
        return null;
    }

    synchronized boolean isInvalidated(Scope owner) {
        // Reads the store on every call instead of relying only on the in-memory set.
        return owner != null
            && (invalidatedInMemory.contains(owner.key)
                || contains(readState().optJSONArray("revoked"), owner.key));
    }

    synchronized void invalidate(Scope owner) {
        if (owner == null) return;
        // The key is marked in memory first, so the owner stays hidden even if the rewrite below
        // throws or fails.
        markInvalid(owner.key);
        try {
            JSONObject previous = readState();
            JSONArray retained = new JSONArray();
            JSONArray revoked = new JSONArray().put(owner.key);
            JSONArray previousRecords = previous.optJSONArray("records");
            for (
                int index = 0;
                previousRecords != null
                    && index < previousRecords.length()
                    && retained.length() < MAX_RECORDS;
                index++
            ) {
                JSONObject record = previousRecords.optJSONObject(index);
                if (
                    validRecordEnvelope(record)
                        && !owner.key.equals(record.optString("owner", ""))
                ) {
                    retained.put(record);
                }
            }
            JSONArray previousRevoked = withoutOwner(
                previous.optJSONArray("revoked"),
                owner.key
            );
            // revoked already starts with owner.key, so at most three earlier keys follow, which
            // keeps the newest revocation first.
            for (
                int index = 0;
                index < previousRevoked.length() && revoked.length() < MAX_RECORDS;
                index++
            ) {
                revoked.put(previousRevoked.optString(index, ""));
            }
            writeState(retained, revoked);
        } catch (Exception ignored) {}
    }

    private void markInvalid(String key) {
        // Re-insert to move the key to the newest position, then drop the oldest beyond the limit.
        invalidatedInMemory.remove(key);
        invalidatedInMemory.add(key);
        // With MAX_RECORDS at 4, adding a fifth key evicts the earliest-inserted one.
        while (invalidatedInMemory.size() > MAX_RECORDS) {
            invalidatedInMemory.remove(invalidatedInMemory.iterator().next());
        }
    }

    /**
     * The code must be 4 to 32 characters of letters, digits, underscore or dash, ignoring case.
     * The URL must be at most 2048 characters with no surrounding whitespace, use http or https,
     * have a host, and carry no user info or fragment. The parser must then accept it and report
     * the same code ignoring case.
     */
    static Link validate(String value, String code, Origins origins) {
        if (
            origins == null
                || value == null
                || value.length() > MAX_URL_CHARS
                || code == null
                || !code.matches("(?i)[A-Z0-9_-]{4,32}")
        ) {
            return null;
        }
        try {
            if (!value.equals(value.trim())) return null;
            URI uri = new URI(value);
            String scheme = uri.getScheme();
            String host = uri.getHost();
            if (
                scheme == null
                    || host == null
                    || uri.getRawUserInfo() != null
                    || uri.getRawFragment() != null
                    || (!"https".equalsIgnoreCase(scheme)
                        && !"http".equalsIgnoreCase(scheme))
            ) {
                return null;
            }
            AppInviteLinkParser.Result parsed = AppInviteLinkParser.parse(
                value,
                origins.debug,
                origins.debugScheme,
                origins.debugHost,
                origins.debugPort,
                origins.releaseHost,
                origins.releasePort
            );
            if (parsed == null || !parsed.code.equalsIgnoreCase(code)) return null;
            int port = uri.getPort() < 0
                ? ("https".equalsIgnoreCase(scheme) ? 443 : 80)
                : uri.getPort();
            if (port < 1 || port > 65_535) return null;
            return new Link(
                parsed.code,
                value,
                scheme.toLowerCase(Locale.ROOT)
                    + "://"
                    + host.toLowerCase(Locale.ROOT)
                    + ":"
                    + port
            );
        } catch (Exception reason) {
            return null;
        }
    }

    /**
     * Only a version 1 document that has both arrays, each with at most four entries, is used.
     * Null, oversized, unparsable or differently shaped text yields a fresh empty state, which the
     * next write replaces.
     */
    private JSONObject readState() {
        try {
            String raw = store == null ? null : store.read();
            if (raw == null || raw.length() > MAX_STATE_CHARS) return emptyState();
            JSONObject state = new JSONObject(raw);
            JSONArray records = state.optJSONArray("records");
            JSONArray revoked = state.optJSONArray("revoked");
            return state.optInt("version", 0) == 1
                    && records != null
                    && revoked != null
                    && records.length() <= MAX_RECORDS
                    && revoked.length() <= MAX_RECORDS
                ? state
                : emptyState();
        } catch (Exception reason) {
            return emptyState();
        }
    }

    /**
     * A record must have exactly nine keys, typed string fields, a positive numeric savedAt and
     * bounded sizes. Recomputing the scope with allowLocalHttp true must reproduce the stored api
     * unchanged, so the api must already be normalized. The owner hash and the origin key must
     * also match.
     */
    private static boolean validRecordEnvelope(JSONObject record) {
        if (
            record == null
                || record.length() != 9
                || record.toString().length() > 4_096
                || record.optString("url", "").length() > MAX_URL_CHARS
                || !record.optString("code", "").matches("(?i)[A-Z0-9_-]{4,32}")
                || record.optString("origin", "").length() > 512
                || record.optLong("savedAt", 0) <= 0
        ) {
            return false;
        }
        for (String field : new String[] {
            "api", "accountType", "userId", "owner", "origin", "key", "code", "url"
        }) {
            if (!(record.opt(field) instanceof String)) return false;
        }
        if (!(record.opt("savedAt") instanceof Number)) return false;
        Scope owner = scope(
            record.optString("api", ""),
            record.optString("accountType", ""),
            record.optString("userId", ""),
            true
        );
        return owner != null
            && owner.api.equals(record.optString("api", ""))
            && owner.key.equals(record.optString("owner", ""))
            && recordKey(owner, record.optString("origin", ""))
                .equals(record.optString("key", ""));
    }

    /**
     * Returns false instead of throwing when serialization fails, the document is too long or
     * there is no store.
     */
    private boolean writeState(JSONArray records, JSONArray revoked) {
        try {
            String value = new JSONObject()
                .put("version", 1)
                .put("records", records)
                .put("revoked", revoked)
                .toString();
            return value.length() <= MAX_STATE_CHARS
                && store != null
                && store.write(value);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Fallback used whenever stored state is unusable. It has the same shape writeState produces.
     */
    private static JSONObject emptyState() {
        try {
            return new JSONObject()
                .put("version", 1)
                .put("records", new JSONArray())
                .put("revoked", new JSONArray());
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    private static boolean contains(JSONArray values, String target) {
        for (int index = 0; values != null && index < values.length(); index++) {
            if (target.equals(values.optString(index, ""))) return true;
        }
        return false;
    }

    /**
     * Keeps only 64-character lowercase hex values, the shape digest returns, other than owner, up
     * to four entries in their original order.
     */
    private static JSONArray withoutOwner(JSONArray values, String owner) {
        JSONArray retained = new JSONArray();
        for (
            int index = 0;
            values != null && index < values.length() && retained.length() < MAX_RECORDS;
            index++
        ) {
            String value = values.optString(index, "");
            if (value.matches("[a-f0-9]{64}") && !owner.equals(value)) retained.put(value);
        }
        return retained;
    }

    /**
     * Hashing the fields as a JSON array keeps the field boundaries distinct. For example,
     * ("a","bc") and ("ab","c") serialize differently.
     */
    private static String recordKey(Scope owner, String origin) {
        return digest(new JSONArray()
            .put(owner.api)
            .put(owner.accountType)
            .put(owner.userId)
            .put(origin)
            .toString());
    }

    private static String normalizedApi(String value, boolean allowLocalHttp) {
        if (value == null || value.length() > 1_024) return null;
        try {
            URI uri = new URI(value.trim());
            String scheme = uri.getScheme();
            String host = uri.getHost();
            if (
                scheme == null
                    || host == null
                    || uri.getRawUserInfo() != null
                    || uri.getRawQuery() != null
                    || uri.getRawFragment() != null
            ) {
                return null;
            }
            String normalizedScheme = scheme.toLowerCase(Locale.ROOT);
            String normalizedHost = host.toLowerCase(Locale.ROOT);
            boolean localDevelopmentHttp = allowLocalHttp
                && "http".equals(normalizedScheme)
                && ("localhost".equals(normalizedHost)
                    || "127.0.0.1".equals(normalizedHost)
                    || "10.0.2.2".equals(normalizedHost));
            if (!"https".equals(normalizedScheme) && !localDevelopmentHttp) return null;
            int port = uri.getPort() < 0
                ? ("https".equals(normalizedScheme) ? 443 : 80)
                : uri.getPort();
            if (port < 1 || port > 65_535) return null;
            String path = uri.getRawPath() == null ? "" : uri.getRawPath();
            while (path.endsWith("/")) path = path.substring(0, path.length() - 1);
            return normalizedScheme + "://" + normalizedHost + ":" + port + path;
        } catch (Exception reason) {
            return null;
        }
    }

    // Lowercase hex SHA-256 of the given text.
    private static String digest(String value) {
        // A missing SHA-256 provider becomes an IllegalStateException, so building a Scope or
        // record key fails loudly rather than producing an empty key.
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256")
                .digest(value.getBytes(StandardCharsets.UTF_8));
            char[] text = new char[bytes.length * 2];
            final char[] hex = "0123456789abcdef".toCharArray();
            int cursor = 0;
            for (byte item : bytes) {
                // Masking maps negative bytes to 0 to 255 before indexing the table. The high
                // nibble is written before the low one, so 32 digest bytes become 64 characters.
                int unsigned = item & 0xff;
                text[cursor++] = hex[unsigned >>> 4];
                text[cursor++] = hex[unsigned & 0x0f];
            }
            return new String(text);
        } catch (Exception error) {
            throw new IllegalStateException("Personal link scope unavailable.");
        }
    }
}
