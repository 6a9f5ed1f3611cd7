package com.altedex.app;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/** Derives durable identity keys without storing the Android installation id. */
final class AppGuestRecoveryId {
    private static final String DOMAIN = "altedex.guest-session.recovery.v1";
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private AppGuestRecoveryId() {
    }

    /**
     * Returns a lowercase SHA-256 digest for a non-placeholder installation id,
     * separated by the domain and namespace prefix.
     */
    static String derive(String installationId, String namespace) {
        String trimmed = installationId == null ? "" : installationId.trim();
        String trimmedNamespace = namespace == null ? "" : namespace.trim();
        // An empty id, an empty namespace or the single listed placeholder id all yield empty,
        // meaning no recovery id.
        if (
            trimmed.isEmpty()
                || trimmedNamespace.isEmpty()
                || "9774d56d682e549c".equalsIgnoreCase(trimmed)
        ) {
            return "";
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Domain, zero byte, namespace, zero byte, then the id. The separators keep field
            // boundaries apart, and different namespaces give unrelated keys for the same id.
            digest.update(DOMAIN.getBytes(StandardCharsets.UTF_8));
            digest.update((byte) 0);
            digest.update(trimmedNamespace.getBytes(StandardCharsets.UTF_8));
            digest.update((byte) 0);
            byte[] source = digest.digest(trimmed.getBytes(StandardCharsets.UTF_8));
            // 32 digest bytes encode to 64 lowercase hex characters, the form the session payload
            // accepts as deviceRecoveryId.
            char[] encoded = new char[source.length * 2];
            for (int index = 0; index < source.length; index += 1) {
                int value = source[index] & 0xff;
                encoded[index * 2] = HEX[value >>> 4];
                encoded[index * 2 + 1] = HEX[value & 0x0f];
            }
            return new String(encoded).toLowerCase(Locale.ROOT);
        } catch (NoSuchAlgorithmException error) {
            // SHA-256 is mandatory on Android; fail closed if it is missing.
            return "";
        }
    }
}
