/*
 * Resolves and stores the profile card identity in SharedPreferences. Every key ends in a scope:
 * the hex SHA-256 of the trimmed user id mixed with a fixed seed, so key names contain only a
 * prefix and hex digits. The generated nickname key also appends the UI resource language. resolve
 * reads or creates the avatar index and nickname, records a non-blank server name, and picks the
 * name to show. saveAvatarSelection and saveProvidedProfile write the same keys. All three entry
 * points are static synchronized on the class, so their read-then-write sequences do not
 * interleave within one process.
 */
package com.altedex.app;

import android.content.SharedPreferences;
import android.content.res.Resources;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Stores the identity visuals of the profile card: prebuilt animal avatars,
 * generated nicknames and account-provided names and avatar URLs.
 *
 * <p>Everything is keyed by a hash of the profile owner; generated nicknames
 * are additionally kept per UI resource language.</p>
 */
final class AppProfileIdentityPolicy {
    /**
     * This must equal the length of the animal names array, and resolve throws when it does not.
     * Stored and saved indexes are checked against this range.
     */
    private static final int ANIMAL_COUNT = 6;
    private static final String ANIMAL_PREFIX = "profile_animal_v3_";
    private static final String PROVIDED_NAME_PREFIX = "profile_user_name_v2_";
    private static final String PROVIDED_AVATAR_PREFIX = "profile_user_avatar_v1_";
    private static final String AUTO_NAME_PREFIX = "profile_auto_name_v3_";

    /**
     * The resolved card identity: the avatar pick, the shown name (the
     * account name when one is known, otherwise the generated nickname), an
     * accepted HTTPS profile avatar, and whether the shown name is auto
     * generated.
     */
    static final class Identity {
        /**
         * This is an index into the animal names of the resolved language, from 0 to 5.
         */
        final int animalIndex;
        final String animalName;
        final String displayName;
        final boolean autoNickname;
        /**
         * This is an empty string, not null, when no acceptable avatar is stored.
         */
        final String avatarUrl;

        Identity(
                int animalIndex,
                String animalName,
                String displayName,
                boolean autoNickname,
                String avatarUrl
        ) {
            this.animalIndex = animalIndex;
            this.animalName = animalName;
            this.displayName = displayName;
            this.autoNickname = autoNickname;
            this.avatarUrl = avatarUrl;
        }
    }

    private AppProfileIdentityPolicy() {
    }

    /**
     * Loads the stored identity, creating a random avatar pick and a generated
     * nickname on first use.
     */
    static synchronized Identity resolve(
            SharedPreferences preferences,
            Resources resources,
            String languageTag,
            String userUuid,
            String serverDisplayName
    ) {
        if (preferences == null || resources == null) {
            throw new IllegalArgumentException(
                    "Profile identity storage and UI resources are required."
            );
        }
        // An empty result from AppUiLocalePolicy is replaced by "en". That language then keys the
        // nickname and sets the locale used to format its number.
        String uiResourceLanguage = AppUiLocalePolicy.supportedResourceLanguage(languageTag);
        if (uiResourceLanguage.isEmpty()) {
            uiResourceLanguage = "en";
        }
        Locale locale = Locale.forLanguageTag(uiResourceLanguage);
        String normalizedUserUuid = userUuid == null ? "" : userUuid.trim();
        if (normalizedUserUuid.isEmpty()) {
            // Callers without an owner id all share this one fixed scope, so their avatar index
            // and nickname are stored under the same keys.
            normalizedUserUuid = "guest-profile-pending";
        }
        String scope = scopeFor(normalizedUserUuid);
        // The digest mixes the id and the language, so the nickname's prefix and serial depend on
        // both. The animal word comes from the stored index instead.
        byte[] nicknameDigest = nicknameDigest(normalizedUserUuid, uiResourceLanguage);
        String key = ANIMAL_PREFIX + scope;
        int index = preferences.getInt(key, -1);
        // A missing (-1) or out-of-range stored index counts as absent, and a new random one is
        // drawn. Only this random pick decides the animal, not the digest.
        boolean generated = index < 0 || index >= ANIMAL_COUNT;
        if (generated) {
            index = new SecureRandom().nextInt(ANIMAL_COUNT);
        }
        String[] prefixes = resources.getStringArray(R.array.profile_auto_nickname_prefixes);
        String[] animals = resources.getStringArray(R.array.profile_auto_nickname_animals);
        // This check runs before the arrays are used, even when a nickname is already stored, so a
        // language with a different animal count fails instead of indexing past the array.
        if (prefixes.length == 0 || animals.length != ANIMAL_COUNT) {
            throw new IllegalStateException(
                    "Profile nickname resources are incomplete for " + uiResourceLanguage + "."
            );
        }
        // Because nicknames are stored per language, switching languages produces a separate
        // nickname while the animal index stays shared.
        String autoKey = AUTO_NAME_PREFIX + scope + "_" + uiResourceLanguage;
        String autoName = preferences.getString(autoKey, "").trim();
        boolean generatedAutoName = autoName.isEmpty();
        if (generatedAutoName) {
            // Digest bytes 1 and 2 choose the prefix and a serial from 10 to 99. For example, byte
            // 2 = 200 gives 10 + 200 % 90 = 30.
            int prefixIndex = unsignedByte(nicknameDigest[1]) % prefixes.length;
            int serial = 10 + unsignedByte(nicknameDigest[2]) % 90;
            // The serial uses the digits and grouping of the resource language's locale. The trim
            // removes an edge space if a prefix or animal string is blank.
            String formattedSerial = NumberFormat.getIntegerInstance(locale).format(serial);
            autoName = String.format(
                    locale,
                    "%1$s %2$s %3$s",
                    prefixes[prefixIndex],
                    animals[index],
                    formattedSerial
            ).trim();
        }
        // Both values are written together whenever either one was created. commit writes
        // synchronously, so the values are stored before this method returns.
        if (generated || generatedAutoName) {
            preferences.edit()
                    .putInt(key, index)
                    .putString(autoKey, autoName)
                    .commit();
        }
        // A non-blank server name overwrites the stored account name, while a null or blank one
        // falls back to the stored name.
        String safeName = serverDisplayName == null ? "" : serverDisplayName.trim();
        String providedNameKey = PROVIDED_NAME_PREFIX + scope;
        if (!safeName.isEmpty()) {
            preferences.edit().putString(providedNameKey, safeName).commit();
        } else {
            safeName = preferences.getString(providedNameKey, "").trim();
        }
        // The stored avatar is validated again on every read, so a stored value that fails
        // acceptedAvatarUrl comes back as empty.
        String safeAvatar = acceptedAvatarUrl(
                preferences.getString(PROVIDED_AVATAR_PREFIX + scope, "")
        );
        // The generated nickname is shown only when no account name is known, either from the
        // server or from storage.
        boolean autoNickname = safeName.isEmpty();
        return new Identity(
                index,
                animals[index],
                autoNickname ? autoName : safeName,
                autoNickname,
                safeAvatar
        );
    }

    /**
     * Stores a chosen avatar index for the owner and returns the commit result. It returns false
     * without writing when storage is missing, the id is blank or the index is outside 0..5.
     * Unlike resolve, it does not map a blank id to the shared fallback scope.
     */
    static synchronized boolean saveAvatarSelection(
            SharedPreferences preferences,
            String userUuid,
            int animalIndex
    ) {
        if (preferences == null
                || userUuid == null
                || userUuid.trim().isEmpty()
                || animalIndex < 0
                || animalIndex >= ANIMAL_COUNT) {
            return false;
        }
        return preferences.edit()
                .putInt(ANIMAL_PREFIX + scopeFor(userUuid.trim()), animalIndex)
                .commit();
    }

    /**
     * Stores account profile fields for the given owner, removing the name or
     * avatar when it is empty. The owner is mandatory.
     */
    static synchronized boolean saveProvidedProfile(
            SharedPreferences preferences,
            String userUuid,
            String name,
            String avatarUrl
    ) {
        if (preferences == null || userUuid == null || userUuid.trim().isEmpty()) {
            throw new IllegalArgumentException("A known profile owner and storage are required.");
        }
        // A non-empty URL that fails validation rejects the whole call before anything is written.
        // An empty one simply clears the stored avatar.
        String safeAvatarUrl = avatarUrl == null ? "" : avatarUrl.trim();
        String acceptedAvatarUrl = acceptedAvatarUrl(safeAvatarUrl);
        if (!safeAvatarUrl.isEmpty() && acceptedAvatarUrl.isEmpty()) {
            throw new IllegalArgumentException(
                    "A profile avatar must be a valid HTTPS image URL."
            );
        }
        String scope = scopeFor(userUuid.trim());
        String safeName = name == null ? "" : name.trim();
        // The name and avatar changes go into one editor and one commit, so they are applied
        // together.
        SharedPreferences.Editor editor = preferences.edit();
        if (safeName.isEmpty()) {
            editor.remove(PROVIDED_NAME_PREFIX + scope);
        } else {
            editor.putString(PROVIDED_NAME_PREFIX + scope, safeName);
        }
        if (acceptedAvatarUrl.isEmpty()) {
            editor.remove(PROVIDED_AVATAR_PREFIX + scope);
        } else {
            editor.putString(PROVIDED_AVATAR_PREFIX + scope, acceptedAvatarUrl);
        }
        return editor.commit();
    }

    /**
     * Accepts only an https URI with a non-empty host and no user info or fragment, and returns
     * the trimmed text. Anything else, including an empty string, gives an empty string.
     */
    private static String acceptedAvatarUrl(String value) {
        try {
            String safe = value == null ? "" : value.trim();
            URI uri = new URI(safe);
            if ("https".equalsIgnoreCase(uri.getScheme())
                    && uri.getHost() != null
                    && !uri.getHost().isEmpty()
                    && uri.getUserInfo() == null
                    && uri.getFragment() == null) {
                return safe;
            }
        } catch (URISyntaxException unused) {
            // Invalid URLs are treated as no avatar.
        }
        return "";
    }

    /**
     * The 32-byte digest is hex-encoded into a 64-character scope. The fixed "profile-owner" value
     * in the language slot keeps this digest distinct from the nickname digest of the same id.
     */
    private static String scopeFor(String normalizedUserUuid) {
        byte[] digest = nicknameDigest(normalizedUserUuid, "profile-owner");
        StringBuilder scope = new StringBuilder();
        for (byte value : digest) {
            scope.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return scope.toString();
    }

    private static byte[] nicknameDigest(String scope, String uiResourceLanguage) {
        // The seed joins the fixed prefix, the language and the id with newlines, so each part
        // sits on its own line.
        String seed = "altedex-profile-nickname-v2\n"
                + uiResourceLanguage
                + "\n"
                + scope;
        try {
            return MessageDigest.getInstance("SHA-256")
                    .digest(seed.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 is unavailable for profile identity.", impossible);
        }
    }

    private static int unsignedByte(byte value) {
        // This maps a signed byte to 0..255 so the modulo results above are never negative. For
        // example, (byte) -56 becomes 200.
        return value & 0xff;
    }
}
