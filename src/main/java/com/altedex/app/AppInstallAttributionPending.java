package com.altedex.app;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

/**
 * Durable first-install attribution record. The scan of the installed APK picks one source once
 * (install token, legacy invitation or none), the record is bound to the installation credential,
 * and the server's installAttribution answer decides whether the token is still to be sent.
 */
final class AppInstallAttributionPending {
    /**
     * The only non-terminal server status: the token is held for its guest until a market
     * country is sent. An absent status is an unknown outcome; any other status is final.
     */
    private static final String STATUS_RESERVED = "reserved";
    private static final String TOKEN_PATTERN = "[A-Za-z0-9_-]{32,256}";
    private static final String SHA_PATTERN = "[a-f0-9]{64}";
    private static final String DIGEST_DOMAIN = "install-attribution.credential.v1";
    private static final char[] HEX = "0123456789abcdef".toCharArray();
    private static final State EMPTY =
            new State(Source.NONE, false, "", "", "", "", 0L, false, false, "");

    enum Source { NONE, INSTALL, LEGACY }

    interface Store {
        /** Null when nothing is stored. */
        State read() throws Exception;
        boolean commit(State state) throws Exception;
    }

    /** Strings are never null, because the stored form writes each of them. */
    static final class State {
        final Source source;
        final boolean scanComplete;
        final String downloadToken;
        final String baseApkSha256;
        final String credentialDigest;
        final String ownerUserId;
        final long generation;
        final boolean terminal;
        final boolean uncertain;
        final String diagnostic;

        private State(
                Source source,
                boolean scanComplete,
                String downloadToken,
                String baseApkSha256,
                String credentialDigest,
                String ownerUserId,
                long generation,
                boolean terminal,
                boolean uncertain,
                String diagnostic
        ) {
            this.source = source;
            this.scanComplete = scanComplete;
            this.downloadToken = downloadToken;
            this.baseApkSha256 = baseApkSha256;
            this.credentialDigest = credentialDigest;
            this.ownerUserId = ownerUserId;
            this.generation = generation;
            this.terminal = terminal;
            this.uncertain = uncertain;
            this.diagnostic = diagnostic;
        }

        /** Source is the lowercase enum name. An inconsistent record throws. */
        static State restore(
                String source,
                boolean scanComplete,
                String downloadToken,
                String baseApkSha256,
                String credentialDigest,
                String ownerUserId,
                long generation,
                boolean terminal,
                boolean uncertain,
                String diagnostic
        ) {
            Source parsed = null;
            for (Source value : Source.values()) {
                if (value.name().toLowerCase(Locale.ROOT).equals(source)) parsed = value;
            }
            if (
                    parsed == null
                            || downloadToken == null
                            || baseApkSha256 == null
                            || credentialDigest == null
                            || ownerUserId == null
                            || diagnostic == null
                            || generation < 0L
                            || (!credentialDigest.isEmpty() && !credentialDigest.matches(SHA_PATTERN))
                            || (
                                    parsed == Source.INSTALL
                                            && (
                                                    !scanComplete
                                                            || !downloadToken.matches(TOKEN_PATTERN)
                                                            || !baseApkSha256.matches(SHA_PATTERN)
                                            )
                            )
            ) {
                throw new IllegalArgumentException("Invalid install attribution record.");
            }
            return new State(
                    parsed,
                    scanComplete,
                    downloadToken,
                    baseApkSha256,
                    credentialDigest,
                    ownerUserId,
                    generation,
                    terminal,
                    uncertain,
                    diagnostic
            );
        }
    }

    static final class Request {
        final String downloadToken;
        final String baseApkSha256;
        /** "" means the response owner is not checked. */
        final String ownerUserId;

        private Request(String downloadToken, String baseApkSha256, String ownerUserId) {
            this.downloadToken = downloadToken;
            this.baseApkSha256 = baseApkSha256;
            this.ownerUserId = ownerUserId;
        }
    }

    private final Store store;
    private volatile State state;
    private volatile boolean healthy;

    /** A failed read leaves an empty record and unhealthy storage; nothing is then committed. */
    AppInstallAttributionPending(Store store) {
        this.store = store;
        State read = null;
        boolean ok;
        try {
            read = store.read();
            ok = true;
        } catch (Exception unreadable) {
            ok = false;
        }
        state = read == null ? EMPTY : read;
        healthy = ok;
    }

    State snapshot() {
        return state;
    }

    boolean storageHealthy() {
        return healthy;
    }

    boolean scanComplete() {
        return state.scanComplete;
    }

    /** Only a first install (no credential, no session) with readable storage reads the APK. */
    synchronized boolean shouldScan(
            boolean signedIn,
            boolean registered,
            boolean credentialAttached
    ) {
        return healthy && !state.scanComplete && !signedIn && !registered && !credentialAttached;
    }

    /**
     * Records the scan once: INSTALL only for an eligible first install with a valid token and
     * hash, otherwise NONE. Returns whether the record is durable.
     */
    synchronized boolean prepare(
            boolean signedIn,
            boolean registered,
            boolean credentialAttached,
            boolean legacyInitial,
            String credential,
            String downloadToken,
            String baseApkSha256
    ) {
        if (!healthy) return false;
        if (state.scanComplete) return reconcileCredential(credential);
        String digest = digestOf(credential);
        if (digest == null) return false;
        String token = downloadToken == null ? "" : downloadToken;
        String sha = baseApkSha256 == null ? "" : baseApkSha256;
        boolean firstInstall = !signedIn && !registered && !credentialAttached;
        boolean install = firstInstall
                && !legacyInitial
                && !digest.isEmpty()
                && token.matches(TOKEN_PATTERN)
                && sha.matches(SHA_PATTERN);
        String diagnostic = install
                ? ""
                : !firstInstall ? "not_first_install" : legacyInitial ? "legacy_initial" : "no_token";
        return commit(new State(
                install ? Source.INSTALL : Source.NONE,
                true,
                install ? token : "",
                install ? sha : "",
                digest,
                "",
                state.generation + 1L,
                false,
                false,
                diagnostic
        ));
    }

    /** True when the record belongs to this credential; an unbound record binds to it. */
    synchronized boolean reconcileCredential(String credential) {
        if (!healthy) return false;
        String digest = digestOf(credential);
        if (digest == null) return false;
        if (digest.equals(state.credentialDigest)) return true;
        if (digest.isEmpty() || !state.credentialDigest.isEmpty()) return false;
        return commit(with(state.source, digest, state.ownerUserId, state.terminal,
                state.uncertain, state.diagnostic));
    }

    /** NONE becomes LEGACY (and stays so); an install-sourced record never yields. */
    synchronized boolean selectLegacyIfNone() {
        if (state.source == Source.LEGACY) return true;
        if (state.source != Source.NONE || !healthy) return false;
        return commit(new State(
                Source.LEGACY,
                true,
                "",
                "",
                state.credentialDigest,
                state.ownerUserId,
                state.generation + 1L,
                false,
                false,
                "legacy"
        ));
    }

    /** The first claim: an unanswered (or uncertain) install record, sent without a session. */
    synchronized Request initialRequest(String credential, boolean signedIn, boolean registered) {
        if (
                !healthy
                        || signedIn
                        || registered
                        || state.source != Source.INSTALL
                        || state.terminal
                        || !state.ownerUserId.isEmpty()
                        || !boundTo(credential)
        ) {
            return null;
        }
        return new Request(state.downloadToken, state.baseApkSha256, "");
    }

    /** A reserved claim, re-sent by the guest that owns it. */
    synchronized Request resumeRequest(String credential, String userId, boolean isGuest) {
        if (
                !healthy
                        || !isGuest
                        || userId == null
                        || userId.isEmpty()
                        || state.source != Source.INSTALL
                        || state.terminal
                        || !userId.equals(state.ownerUserId)
                        || !boundTo(credential)
        ) {
            return null;
        }
        return new Request(state.downloadToken, state.baseApkSha256, userId);
    }

    synchronized boolean isCurrent(
            Request request,
            String credential,
            String userId,
            boolean registered
    ) {
        return !registered && matches(request, credential, userId);
    }

    /**
     * Records the answer: the responding guest becomes the owner; "reserved" stays open, an
     * absent status stays open as uncertain, any other status ends the record. False for a stale
     * request, an invalid owner or a failed commit.
     */
    synchronized boolean acceptResponse(
            Request request,
            String credential,
            String userId,
            boolean registered,
            String responseUserId,
            String installAttributionStatus,
            String installAttributionReason
    ) {
        if (
                !isCurrent(request, credential, userId, registered)
                        || responseUserId == null
                        || responseUserId.isEmpty()
                        || (
                                !request.ownerUserId.isEmpty()
                                        && !request.ownerUserId.equals(responseUserId)
                        )
        ) {
            return false;
        }
        String status = clip(installAttributionStatus).toLowerCase(Locale.ROOT);
        String reason = clip(installAttributionReason);
        boolean unknown = status.isEmpty();
        boolean terminal = !unknown && !STATUS_RESERVED.equals(status);
        String diagnostic = unknown ? "no_answer" : reason.isEmpty() ? status : status + ":" + reason;
        return commit(with(Source.INSTALL, state.credentialDigest, responseUserId, terminal,
                unknown, diagnostic));
    }

    /** The request may have reached the server; it stays open and is sent again later. */
    synchronized void markUncertain(Request request, String credential, String userId) {
        if (!healthy || !matches(request, credential, userId)) return;
        commit(with(state.source, state.credentialDigest, state.ownerUserId, false, true,
                "uncertain"));
    }

    private boolean matches(Request request, String credential, String userId) {
        return request != null
                && state.source == Source.INSTALL
                && !state.terminal
                && request.downloadToken.equals(state.downloadToken)
                && request.baseApkSha256.equals(state.baseApkSha256)
                && request.ownerUserId.equals(state.ownerUserId)
                && (request.ownerUserId.isEmpty() || request.ownerUserId.equals(userId))
                && boundTo(credential);
    }

    private boolean boundTo(String credential) {
        String digest = digestOf(credential);
        return digest != null && !digest.isEmpty() && digest.equals(state.credentialDigest);
    }

    private State with(
            Source source,
            String credentialDigest,
            String ownerUserId,
            boolean terminal,
            boolean uncertain,
            String diagnostic
    ) {
        return new State(
                source,
                state.scanComplete,
                state.downloadToken,
                state.baseApkSha256,
                credentialDigest,
                ownerUserId,
                state.generation + 1L,
                terminal,
                uncertain,
                diagnostic
        );
    }

    /** A failed or refused commit keeps the old record and marks storage unhealthy. */
    private boolean commit(State next) {
        try {
            if (store.commit(next)) {
                state = next;
                return true;
            }
        } catch (Exception ignored) {
            // Treated like a refused commit.
        }
        healthy = false;
        return false;
    }

    private static String clip(String value) {
        String trimmed = value == null ? "" : value.trim();
        return trimmed.length() > 64 ? trimmed.substring(0, 64) : trimmed;
    }

    /** "" for no credential, null for a malformed one, otherwise a domain-separated SHA-256. */
    private static String digestOf(String credential) {
        if (credential == null || credential.isEmpty()) return "";
        if (!AppInstallationCredential.isValid(credential)) return null;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(DIGEST_DOMAIN.getBytes(StandardCharsets.UTF_8));
            digest.update((byte) 0);
            byte[] bytes = digest.digest(credential.getBytes(StandardCharsets.UTF_8));
            char[] encoded = new char[bytes.length * 2];
            for (int index = 0; index < bytes.length; index += 1) {
                encoded[index * 2] = HEX[(bytes[index] & 0xff) >>> 4];
                encoded[index * 2 + 1] = HEX[bytes[index] & 0x0f];
            }
            return new String(encoded);
        } catch (Exception error) {
            return null;
        }
    }
}
