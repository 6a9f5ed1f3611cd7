/*
 * Turns any key string into a fixed 64-character file name by hashing its UTF-8 bytes with SHA-256
 * and writing each digest byte as two hex digits.
 */
package com.altedex.app;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

/** Poster cache file names: the SHA-256 of the key as 64 lowercase hex characters. */
final class AppPosterCacheKey {
    private AppPosterCacheKey() {}

    static String hash(String key) {
        try {
            // A null key is hashed like an empty one, so both give the same name.
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((key == null ? "" : key).getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder(64);
            for (byte item : digest) {
                // Masking with 0xff keeps a negative byte from sign-extending, so -1 prints as ff.
                builder.append(String.format(Locale.ROOT, "%02x", item & 0xff));
            }
            return builder.toString();
        } catch (Exception error) {
            throw new IllegalStateException("Poster key unavailable.");
        }
    }
}
