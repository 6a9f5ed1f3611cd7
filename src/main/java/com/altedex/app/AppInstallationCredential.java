/*
 * Loads, or creates and stores, an installation credential kept encrypted in a caller-supplied
 * store. readOrCreate builds on read, and both pass every plaintext through the same 43-character
 * check. An unreadable or malformed stored value is cleared and the cipher reset before a new
 * credential from the Generator is encrypted and written.
 */
package com.altedex.app;

final class AppInstallationCredential {
    interface Cipher {
        String encrypt(String value) throws Exception;
        String decrypt(String value) throws Exception;
        void reset() throws Exception;
    }

    interface EncryptedValueStore {
        String read() throws Exception;
        boolean write(String value) throws Exception;
        boolean clear() throws Exception;
    }

    interface Generator {
        String create();
    }

    private AppInstallationCredential() {}

    static String read(EncryptedValueStore store, Cipher cipher) throws Exception {
        String encrypted = store.read();
        if (encrypted == null || encrypted.isEmpty()) return "";
        return decryptAndValidate(encrypted, cipher);
    }

    static String readOrCreate(
            EncryptedValueStore store,
            Cipher cipher,
            Generator generator
    ) throws Exception {
        String existing;
        try {
            existing = read(store, cipher);
        } catch (Exception unreadable) {
            // Any failure in read lands here, whether from the store, decryption or a malformed
            // plaintext; if the store cannot be cleared the method stops rather than regenerate
            // over the old value.
            if (!store.clear()) {
                throw new IllegalStateException("Could not clear unreadable installation credential", unreadable);
            }
            cipher.reset();
            existing = "";
        }
        if (!existing.isEmpty()) return existing;
        String generated = generator.create();
        // Generator output must pass the same check as stored values, so a bad generator fails
        // before anything is encrypted or written.
        validate(generated);
        String encrypted = cipher.encrypt(generated);
        // An empty ciphertext counts as a failed write because read would treat it as no
        // credential and a later call would generate a different one.
        if (encrypted == null || encrypted.isEmpty() || !store.write(encrypted)) {
            throw new IllegalStateException("Could not persist encrypted installation credential");
        }
        return generated;
    }

    static boolean isValid(String value) {
        return value != null && value.matches("[A-Za-z0-9_-]{43}");
    }

    private static String decryptAndValidate(String encrypted, Cipher cipher) throws Exception {
        String decrypted = cipher.decrypt(encrypted);
        validate(decrypted);
        return decrypted;
    }

    private static void validate(String value) {
        if (!isValid(value)) {
            throw new IllegalStateException("Malformed encrypted installation credential");
        }
    }
}
