/*
 * Keeps the signed-in account identity (user id, session token, refresh token, expiry, email) and
 * a per-install credential in SharedPreferences, with each string value AES-GCM encrypted under an
 * Android Keystore key. Stored values have the form "v1:" + Base64 IV + ":" + Base64 ciphertext,
 * and the associated data binds each ciphertext to a purpose string, so a value moved to another
 * preference key will not decrypt. readOrMigrate loads the encrypted record or moves plaintext
 * legacy entries into it, and write validates and commits every field in one editor. The
 * installation credential and its attribution snapshot use a separate key alias and are reached
 * through store and cipher adapters handed to AppInstallationCredential. Keys are generated on
 * first use.
 */
package com.altedex.app;

import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Static helpers only; the private constructor below prevents instances.
 */
final class AppIdentityStorage {
  /**
   * Version tag that starts every stored ciphertext; decrypt rejects any value without it.
   */
  private static final String PREFIX = "v1:";
  /**
   * Identity fields and queue owners use this alias, while installation data uses
   * INSTALL_KEY_ALIAS, so clear can delete the identity key and leave installation values
   * decryptable.
   */
  private static final String KEY_ALIAS = "altedex_app_identity_aes_gcm_v1";
  private static final String INSTALL_KEY_ALIAS =
      "altedex_install_credential_aes_gcm_v1";
  /**
   * Joined with a purpose to form the GCM associated data. For identity fields the purpose is the
   * preference key itself, so the email ciphertext only decrypts with purpose
   * "app_user_email_enc_v1".
   */
  private static final String AAD_PREFIX = "AlteDex.AppIdentity.v1:";
  private static final String KEYSTORE = "AndroidKeyStore";
  private static final String TRANSFORMATION = "AES/GCM/NoPadding";
  private static final String USER_ID_KEY = "app_user_id_enc_v1";
  private static final String SESSION_TOKEN_KEY = "app_session_token_enc_v1";
  private static final String REFRESH_TOKEN_KEY = "app_refresh_token_enc_v1";
  private static final String SESSION_EXPIRES_AT_KEY = "app_session_expires_at_v1";
  private static final String USER_EMAIL_KEY = "app_user_email_enc_v1";
  private static final String INSTALL_CREDENTIAL_KEY = "app_install_credential_enc_v1";
  private static final String INSTALL_ATTRIBUTION_KEY =
      "app_install_attribution_snapshot_enc_v1";
  private static final String INSTALL_ATTRIBUTION_PURPOSE =
      "install_attribution_snapshot_v1";
  /**
   * Plaintext keys, read only during migration and removed by every write and successful read.
   */
  private static final String LEGACY_USER_ID_KEY = "app_user_id_v1";
  private static final String LEGACY_SESSION_TOKEN_KEY = "app_session_token_v1";
  private static final String LEGACY_USER_EMAIL_KEY = "app_user_email_v1";

  private AppIdentityStorage() {}

  /**
   * Receives the freshly generated credential and returns the snapshot to persist beside it; a
   * null or empty result aborts the transaction.
   */
  interface InstallAttributionSnapshotFactory {
    String snapshotForCredential(String installCredential) throws Exception;
  }

  /**
   * Strings are never null when built by this class (missing values become ""), and expiresAtMs of
   * 0 means no expiry is known.
   */
  static final class Identity {
    final String userId;
    final String sessionToken;
    final String refreshToken;
    final long expiresAtMs;
    final String email;

    Identity(
        String userId,
        String sessionToken,
        String refreshToken,
        long expiresAtMs,
        String email) {
      this.userId = userId;
      this.sessionToken = sessionToken;
      this.refreshToken = refreshToken;
      this.expiresAtMs = expiresAtMs;
      this.email = email;
    }
  }

  /**
   * Any encrypted key, even only the expiry, selects the encrypted path. A decryption failure,
   * such as a GCM tag mismatch after the key was deleted, propagates as an exception.
   */
  static Identity readOrMigrate(SharedPreferences prefs) throws Exception {
    boolean hasEncryptedIdentity = prefs.contains(USER_ID_KEY)
        || prefs.contains(SESSION_TOKEN_KEY)
        || prefs.contains(REFRESH_TOKEN_KEY)
        || prefs.contains(SESSION_EXPIRES_AT_KEY)
        || prefs.contains(USER_EMAIL_KEY);
    if (hasEncryptedIdentity) {
      // User id, session token and email are required; refresh token falls back to "" and expiry
      // to 0.
      if (!prefs.contains(USER_ID_KEY)
          || !prefs.contains(SESSION_TOKEN_KEY)
          || !prefs.contains(USER_EMAIL_KEY)) {
        throw new IllegalStateException("Incomplete encrypted identity record");
      }
      Identity identity = new Identity(
          decrypt(prefs.getString(USER_ID_KEY, null), USER_ID_KEY),
          decrypt(prefs.getString(SESSION_TOKEN_KEY, null), SESSION_TOKEN_KEY),
          prefs.contains(REFRESH_TOKEN_KEY)
              ? decrypt(prefs.getString(REFRESH_TOKEN_KEY, null), REFRESH_TOKEN_KEY)
              : "",
          prefs.getLong(SESSION_EXPIRES_AT_KEY, 0L),
          decrypt(prefs.getString(USER_EMAIL_KEY, null), USER_EMAIL_KEY));
      validateIdentityPair(identity);
      // Clears plaintext leftovers on every encrypted read, and throws if the commit fails so
      // plaintext is not silently kept.
      if (!prefs.edit()
              .remove(LEGACY_USER_ID_KEY)
              .remove(LEGACY_SESSION_TOKEN_KEY)
              .remove(LEGACY_USER_EMAIL_KEY)
              .commit()) {
        throw new IllegalStateException("Could not remove legacy identity values");
      }
      return identity;
    }

    // No encrypted record yet: move any plaintext legacy values into the
    // encrypted store, or drop the empty legacy entries.
    String legacyUserId = prefs.getString(LEGACY_USER_ID_KEY, "");
    String legacySessionToken = prefs.getString(LEGACY_SESSION_TOKEN_KEY, "");
    String legacyEmail = prefs.getString(LEGACY_USER_EMAIL_KEY, "");
    // Any non-empty legacy value triggers migration. Validation runs first, so a user id without a
    // token throws before anything is written.
    if (!legacyUserId.isEmpty() || !legacySessionToken.isEmpty() || !legacyEmail.isEmpty()) {
      Identity migrated = new Identity(
          legacyUserId,
          legacySessionToken,
          "",
          0L,
          legacyEmail);
      validateIdentityPair(migrated);
      // The same commit stores the encrypted values and removes the legacy keys.
      write(prefs, legacyUserId, legacySessionToken, "", 0L, legacyEmail);
    } else {
      // All legacy values are empty, so only the empty keys are dropped; the commit result is not
      // checked.
      prefs.edit()
          .remove(LEGACY_USER_ID_KEY)
          .remove(LEGACY_SESSION_TOKEN_KEY)
          .remove(LEGACY_USER_EMAIL_KEY)
          .commit();
    }
    // With no stored data this is an all-empty identity with expiry 0.
    return new Identity(legacyUserId, legacySessionToken, "", 0L, legacyEmail);
  }

  /**
   * Rules: user id and session token are both set or both empty; a refresh token needs a session
   * token and a positive expiry. Example: ("u1", "tok", "r1", 0, email) fails the third check.
   * Email is not checked.
   */
  private static void validateIdentityPair(Identity identity) {
    if (identity.userId.isEmpty() != identity.sessionToken.isEmpty()) {
      throw new IllegalStateException("Incomplete account session");
    }
    if (identity.sessionToken.isEmpty() && !identity.refreshToken.isEmpty()) {
      throw new IllegalStateException("Refresh credential has no access session");
    }
    if (!identity.refreshToken.isEmpty() && identity.expiresAtMs <= 0L) {
      throw new IllegalStateException("Refreshable session has no access expiry");
    }
  }

  /**
   * Short form for sessions without refresh: nulls become "", refresh token is empty and expiry is
   * 0.
   */
  static void write(
      SharedPreferences prefs,
      String userId,
      String sessionToken,
      String email) throws Exception {
    write(
        prefs,
        userId == null ? "" : userId,
        sessionToken == null ? "" : sessionToken,
        "",
        0L,
        email == null ? "" : email);
  }

  /**
   * All four strings are encrypted before the editor opens, so a cipher failure leaves stored
   * values untouched. Empty strings are encrypted too, which keeps the three keys readOrMigrate
   * requires present after any write.
   */
  static void write(
      SharedPreferences prefs,
      String userId,
      String sessionToken,
      String refreshToken,
      long expiresAtMs,
      String email) throws Exception {
    String safeUserId = userId == null ? "" : userId;
    String safeSessionToken = sessionToken == null ? "" : sessionToken;
    String safeRefreshToken = refreshToken == null ? "" : refreshToken;
    String safeEmail = email == null ? "" : email;
    validateIdentityPair(new Identity(
        safeUserId,
        safeSessionToken,
        safeRefreshToken,
        expiresAtMs,
        safeEmail));
    String encryptedUserId = encrypt(safeUserId, USER_ID_KEY);
    String encryptedSessionToken = encrypt(safeSessionToken, SESSION_TOKEN_KEY);
    String encryptedRefreshToken = encrypt(safeRefreshToken, REFRESH_TOKEN_KEY);
    String encryptedEmail = encrypt(safeEmail, USER_EMAIL_KEY);
    // One commit writes the new record and removes the legacy keys together; a false result
    // throws.
    if (!prefs.edit()
            .putString(USER_ID_KEY, encryptedUserId)
            .putString(SESSION_TOKEN_KEY, encryptedSessionToken)
            .putString(REFRESH_TOKEN_KEY, encryptedRefreshToken)
            .putLong(SESSION_EXPIRES_AT_KEY, Math.max(0L, expiresAtMs))
            .putString(USER_EMAIL_KEY, encryptedEmail)
            .remove(LEGACY_USER_ID_KEY)
            .remove(LEGACY_SESSION_TOKEN_KEY)
            .remove(LEGACY_USER_EMAIL_KEY)
            .commit()) {
      throw new IllegalStateException("Could not persist encrypted identity");
    }
  }

  /**
   * Null or empty owners return "" instead of ciphertext. decryptQueueOwner has no such shortcut,
   * because decrypt rejects a string without the prefix.
   */
  static String encryptQueueOwner(String owner) throws Exception {
    String safeOwner = owner == null ? "" : owner;
    if (safeOwner.isEmpty()) return "";
    return encrypt(safeOwner, "queue_owner");
  }

  static String decryptQueueOwner(String encryptedOwner) throws Exception {
    return decrypt(encryptedOwner, "queue_owner");
  }


  /**
   * A stored credential that decrypts is returned directly. On failure only the exception class
   * name is logged, and AppInstallationCredential.readOrCreate is handed the store, the cipher and
   * the generator.
   */
  static String readOrCreateInstallationCredential(SharedPreferences prefs)
      throws Exception {
    if (hasInstallationCredential(prefs)) {
      try {
        return readInstallationCredential(prefs);
      } catch (Exception ignored) {
        Log.w(
            "LumaIdentity",
            "installation credential unreadable: " + ignored.getClass().getSimpleName());
      }
    }
    return AppInstallationCredential.readOrCreate(
        installationCredentialStore(prefs),
        installationCredentialCipher(),
        AppIdentityStorage::createInstallationCredential);
  }

  static String readInstallationCredential(SharedPreferences prefs)
      throws Exception {
    return AppInstallationCredential.read(
        installationCredentialStore(prefs),
        installationCredentialCipher());
  }

  /**
   * Refuses to run when a credential already exists. Both encrypted values go into one commit, so
   * either both persist or neither does.
   */
  static String createInstallationCredentialAndAttribution(
      SharedPreferences prefs,
      InstallAttributionSnapshotFactory factory) throws Exception {
    if (prefs == null || factory == null || hasInstallationCredential(prefs)) {
      throw new IllegalStateException("A new installation transaction was not eligible.");
    }
    String credential = createInstallationCredential();
    String revision = factory.snapshotForCredential(credential);
    // Existence is checked again after the factory returns, so a credential stored in the meantime
    // is not overwritten.
    if (revision == null || revision.isEmpty() || hasInstallationCredential(prefs)) {
      throw new IllegalStateException("The initial attribution snapshot was not available.");
    }
    String encryptedCredential =
        installationCredentialCipher().encrypt(credential);
    // The snapshot shares the installation key but uses its own purpose, so it cannot be decrypted
    // as a credential.
    String encryptedRevision = encrypt(
        revision,
        INSTALL_ATTRIBUTION_PURPOSE,
        getOrCreateKey(INSTALL_KEY_ALIAS));
    boolean committed = prefs.edit()
        .putString(INSTALL_CREDENTIAL_KEY, encryptedCredential)
        .putString(INSTALL_ATTRIBUTION_KEY, encryptedRevision)
        .commit();
    if (!committed) {
      throw new IllegalStateException("Could not atomically persist the installation state.");
    }
    return credential;
  }

  /**
   * Returns null when prefs are null or no snapshot is stored; a ciphertext that fails to decrypt
   * throws.
   */
  static String readInstallAttributionSnapshot(
      SharedPreferences prefs) throws Exception {
    String ciphertext = prefs == null
        ? null
        : prefs.getString(INSTALL_ATTRIBUTION_KEY, null);
    return ciphertext == null
        ? null
        : decrypt(
            ciphertext,
            INSTALL_ATTRIBUTION_PURPOSE,
            getOrCreateKey(INSTALL_KEY_ALIAS));
  }

  /**
   * Returns false without writing for null prefs or an empty revision; otherwise returns the
   * commit result.
   */
  static boolean commitInstallAttributionSnapshot(
      SharedPreferences prefs,
      String revision) throws Exception {
    if (prefs == null || revision == null || revision.isEmpty()) {
      return false;
    }
    String encrypted = encrypt(
        revision,
        INSTALL_ATTRIBUTION_PURPOSE,
        getOrCreateKey(INSTALL_KEY_ALIAS));
    return prefs.edit().putString(INSTALL_ATTRIBUTION_KEY, encrypted).commit();
  }

  /**
   * 32 random bytes give 44 Base64 characters with one pad; without padding the URL-safe result is
   * 43. The bytes are zeroed once encoding finishes.
   */
  private static String createInstallationCredential() {
    byte[] bytes = new byte[32];
    new SecureRandom().nextBytes(bytes);
    try {
      return Base64.encodeToString(
          bytes, Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_PADDING);
    } finally {
      java.util.Arrays.fill(bytes, (byte) 0);
    }
  }

  /**
   * With null prefs, read yields null and write and clear yield false. clear removes the
   * attribution snapshot together with the credential.
   */
  private static AppInstallationCredential.EncryptedValueStore
      installationCredentialStore(SharedPreferences prefs) {
    return new AppInstallationCredential.EncryptedValueStore() {
      @Override
      public String read() {
        return prefs == null
            ? null
            : prefs.getString(INSTALL_CREDENTIAL_KEY, null);
      }

      @Override
      public boolean write(String encryptedValue) {
        return prefs != null
            && prefs.edit()
                .putString(INSTALL_CREDENTIAL_KEY, encryptedValue)
                .commit();
      }

      @Override
      public boolean clear() {
        return prefs != null
            && prefs.edit()
                .remove(INSTALL_CREDENTIAL_KEY)
                .remove(INSTALL_ATTRIBUTION_KEY)
                .commit();
      }
    };
  }

  /**
   * Purpose "installation_credential" under the installation alias.
   */
  private static AppInstallationCredential.Cipher installationCredentialCipher() {
    return new AppInstallationCredential.Cipher() {
      @Override
      public String encrypt(String credential) throws Exception {
        return AppIdentityStorage.encrypt(
            credential,
            "installation_credential",
            getOrCreateKey(INSTALL_KEY_ALIAS));
      }

      @Override
      public String decrypt(String encryptedCredential) throws Exception {
        return AppIdentityStorage.decrypt(
            encryptedCredential,
            "installation_credential",
            getOrCreateKey(INSTALL_KEY_ALIAS));
      }

      // Deleting the entry makes the next getOrCreateKey create a new key, so credential and
      // snapshot ciphertexts stored under the old key no longer decrypt.
      @Override
      public void reset() throws Exception {
        KeyStore keyStore = KeyStore.getInstance(KEYSTORE);
        keyStore.load(null);
        if (keyStore.containsAlias(INSTALL_KEY_ALIAS)) {
          keyStore.deleteEntry(INSTALL_KEY_ALIAS);
        }
      }
    };
  }

  /**
   * Tests only that the key exists, not that its value decrypts.
   */
  static boolean hasInstallationCredential(SharedPreferences prefs) {
    return prefs != null && prefs.contains(INSTALL_CREDENTIAL_KEY);
  }

  /**
   * Identity values are removed before the key is deleted. Any other value under KEY_ALIAS, such
   * as an encrypted queue owner, fails to decrypt once a new key is generated.
   */
  static void clear(SharedPreferences prefs) {
    removeIdentity(prefs);
    try {
      KeyStore keyStore = KeyStore.getInstance(KEYSTORE);
      keyStore.load(null);
      if (keyStore.containsAlias(KEY_ALIAS)) keyStore.deleteEntry(KEY_ALIAS);
    } catch (Exception ignored) {
      // Keystore failures are ignored; the stored identity values are already removed.
    }
  }

  /**
   * If the commit fails, the same removals are queued with apply, which writes asynchronously and
   * reports no result.
   */
  static void removeIdentity(SharedPreferences prefs) {
    if (!prefs.edit()
        .remove(USER_ID_KEY)
        .remove(SESSION_TOKEN_KEY)
        .remove(REFRESH_TOKEN_KEY)
        .remove(SESSION_EXPIRES_AT_KEY)
        .remove(USER_EMAIL_KEY)
        .remove(LEGACY_USER_ID_KEY)
        .remove(LEGACY_SESSION_TOKEN_KEY)
        .remove(LEGACY_USER_EMAIL_KEY)
        .commit()) {
      prefs.edit()
          .remove(USER_ID_KEY)
          .remove(SESSION_TOKEN_KEY)
          .remove(REFRESH_TOKEN_KEY)
          .remove(SESSION_EXPIRES_AT_KEY)
          .remove(USER_EMAIL_KEY)
          .remove(LEGACY_USER_ID_KEY)
          .remove(LEGACY_SESSION_TOKEN_KEY)
          .remove(LEGACY_USER_EMAIL_KEY)
          .apply();
    }
  }

  private static String encrypt(String plaintext, String purpose) throws Exception {
    return encrypt(plaintext, purpose, getOrCreateKey(KEY_ALIAS));
  }

  /**
   * With no IV supplied and randomized encryption required on the key, the cipher generates the
   * IV, which getIV reads back for storage.
   */
  private static String encrypt(
      String plaintext,
      String purpose,
      SecretKey key) throws Exception {
    Cipher cipher = Cipher.getInstance(TRANSFORMATION);
    cipher.init(Cipher.ENCRYPT_MODE, key);
    cipher.updateAAD(aad(purpose));
    // plaintext must be non-null; the public writers substitute "" for null.
    byte[] ciphertext = cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));
    return PREFIX
        + Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP)
        + ":"
        + Base64.encodeToString(ciphertext, Base64.NO_WRAP);
  }

  private static String decrypt(String encrypted, String purpose) throws Exception {
    return decrypt(
        encrypted,
        purpose,
        getOrCreateKey(KEY_ALIAS));
  }

  /**
   * Fixed checks run before the cipher is built: prefix, a separator after the prefix, a 12-byte
   * IV and at least 16 bytes of ciphertext (the 128-bit tag). An IV that decodes to 16 bytes, for
   * example, is rejected here.
   */
  private static String decrypt(
      String encrypted,
      String purpose,
      SecretKey key) throws Exception {
    if (encrypted == null || !encrypted.startsWith(PREFIX)) {
      throw new IllegalStateException("Unsupported encrypted identity record");
    }
    int separator = encrypted.indexOf(':', PREFIX.length());
    if (separator < 0) {
      throw new IllegalStateException("Malformed encrypted identity record");
    }
    byte[] iv = Base64.decode(
        encrypted.substring(PREFIX.length(), separator), Base64.NO_WRAP);
    byte[] ciphertext = Base64.decode(encrypted.substring(separator + 1), Base64.NO_WRAP);
    if (iv.length != 12 || ciphertext.length < 16) {
      throw new IllegalStateException("Malformed encrypted identity record");
    }
    Cipher cipher = Cipher.getInstance(TRANSFORMATION);
    // doFinal verifies the tag, so a wrong key, a different purpose or altered bytes make it
    // throw.
    cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
    cipher.updateAAD(aad(purpose));
    byte[] plain = cipher.doFinal(ciphertext);
    try {
      return new String(plain, StandardCharsets.UTF_8);
    } finally {
      // Only the byte array is zeroed; the returned String keeps the plaintext.
      java.util.Arrays.fill(plain, (byte) 0);
    }
  }

  private static byte[] aad(String purpose) {
    return (AAD_PREFIX + purpose).getBytes(StandardCharsets.UTF_8);
  }

  private static SecretKey getOrCreateKey() throws Exception {
    return getOrCreateKey(KEY_ALIAS);
  }

  private static SecretKey getOrCreateKey(String alias) throws Exception {
    KeyStore keyStore = KeyStore.getInstance(KEYSTORE);
    keyStore.load(null);
    // A key under the alias is reused; a missing one is generated in the keystore under that
    // alias.
    Key existing = keyStore.getKey(alias, null);
    if (existing instanceof SecretKey) return (SecretKey) existing;

    KeyGenerator generator =
        KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE);
    // 256-bit AES restricted to GCM without padding; randomized encryption required means callers
    // cannot supply their own IV for encryption.
    generator.init(new KeyGenParameterSpec.Builder(
        alias,
        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setKeySize(256)
        .setRandomizedEncryptionRequired(true)
        .build());
    return generator.generateKey();
  }
}
