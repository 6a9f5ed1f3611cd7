/*
 * Builds a content identity for a ready playback response. fromReady cross-checks the JSON against
 * the requested episode, scope, stream URL and API base, and any failed check or exception gives
 * null, never a partly filled object. The key is a SHA-256 of a newline-joined tuple of the
 * normalized base, owner hash, episode, scope, variant, output digest, size and locale, and the
 * owner is stored only as its hash.
 */
package com.altedex.app;

import java.math.BigDecimal;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

final class AppMediaContentIdentity {
  /**
   * 2^53 − 1, the largest integer that a JSON number held as a double represents exactly.
   */
  static final long MAX_SAFE_INTEGER = 9_007_199_254_740_991L;

  final String ownerHash;
  /**
   * Hex SHA-256 of the joined tuple; changing any field, or the order they are joined in, changes
   * every key.
   */
  final String key;
  final String episode;
  final String scope;
  final String locale;
  final long totalBytes;
  final String source;

  private AppMediaContentIdentity(
      String owner,
      String baseUrl,
      String episode,
      String scope,
      String locale,
      String variantId,
      String outputSha,
      long totalBytes,
      String source) {
    this.ownerHash = hash(owner);
    this.key =
        hash(
            baseUrl
                + "\n"
                + ownerHash
                + "\n"
                + episode
                + "\n"
                + scope
                + "\n"
                + variantId
                + "\n"
                + outputSha
                + "\n"
                + totalBytes
                + "\n"
                + locale);
    this.episode = episode;
    this.scope = scope;
    this.locale = locale;
    this.totalBytes = totalBytes;
    this.source = source;
  }

  static AppMediaContentIdentity fromReady(
      JSONObject playback,
      String episodeId,
      String expectedScope,
      String apiBaseUrl,
      String owner,
      String requestedSource) {
    try {
      // The owner must be 1 to 2048 characters, and the requested source must equal streamUrl
      // exactly and also pass AppMediaUrlPolicy.normalize.
      if (playback == null
          || !"ready".equals(playback.optString("status"))
          || owner == null
          || owner.isEmpty()
          || owner.length() > 2048
          || !uuid(episodeId)
          || !AppVideoVariantPolicy.scope(expectedScope)
          || requestedSource == null
          || !requestedSource.equals(playback.opt("streamUrl"))
          || AppMediaUrlPolicy.normalize(apiBaseUrl, requestedSource, false) == null) {
        return null;
      }
      JSONObject episode = playback.optJSONObject("episode");
      JSONObject media = playback.optJSONObject("videoLanguage");
      JSONObject identity = playback.optJSONObject("contentIdentity");
      if (episode == null || media == null || identity == null) return null;
      if (!episodeId.equalsIgnoreCase(episode.optString("id"))) return null;
      String variantId = string(identity, "variantId");
      String outputSha = string(identity, "outputSha256");
      String scope = string(identity, "scope");
      String server = string(identity, "locale");
      String normalized = AppVideoVariantPolicy.locale(server);
      // The server locale must already be trimmed and must normalize to the same locale as the
      // resolved video language.
      if (!uuid(variantId)
          || !outputSha.matches("[0-9a-fA-F]{64}")
          || !expectedScope.equals(scope)
          || server.isEmpty()
          || !server.equals(server.trim())
          || normalized.isEmpty()
          || !normalized.equals(AppVideoVariantPolicy.locale(string(media, "resolved")))) {
        return null;
      }
      long bytes = normalizeBytes(identity.opt("outputBytes"));
      if (bytes < 1) return null;
      URI api = new URI(apiBaseUrl);
      if (api.getHost() == null
          || api.getRawUserInfo() != null
          || api.getRawQuery() != null
          || api.getRawFragment() != null
          || !("https".equalsIgnoreCase(api.getScheme())
              || "http".equalsIgnoreCase(api.getScheme()))) {
        return null;
      }
      int port =
          api.getPort() >= 0
              ? api.getPort()
              : "https".equalsIgnoreCase(api.getScheme()) ? 443 : 80;
      String path =
          api.getRawPath() == null
              ? ""
              : api.getRawPath().replaceAll("/+$", "");
      String binding =
          api.getScheme().toLowerCase(Locale.ROOT)
              + "://"
              + api.getHost().toLowerCase(Locale.ROOT)
              + ":"
              + port
              + path;
      return new AppMediaContentIdentity(
          owner,
          binding,
          episodeId.toLowerCase(Locale.ROOT),
          scope,
          normalized,
          variantId.toLowerCase(Locale.ROOT),
          outputSha.toLowerCase(Locale.ROOT),
          bytes,
          requestedSource);
    } catch (Exception ignored) {
      return null;
    }
  }

  /**
   * Strings must be 1 to 16 digits without a leading zero, and numbers must be exact integers, so
   * 10.0 gives 10 while 10.5 and "0123" give -1. Any other type or value also gives -1.
   */
  static long normalizeBytes(Object value) {
    try {
      if (value instanceof String) {
        String text = (String) value;
        if (!text.matches("[1-9][0-9]{0,15}")) return -1;
        long parsed = Long.parseLong(text);
        return parsed <= MAX_SAFE_INTEGER ? parsed : -1;
      }
      if (value instanceof Number) {
        BigDecimal parsed = new BigDecimal(value.toString());
        long exact = parsed.longValueExact();
        return exact > 0 && exact <= MAX_SAFE_INTEGER ? exact : -1;
      }
    } catch (Exception ignored) {
      return -1;
    }
    return -1;
  }

  private static String string(JSONObject object, String name) {
    Object value = object.opt(name);
    return value instanceof String ? (String) value : "";
  }

  private static boolean uuid(String value) {
    return value != null
        && value.matches("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");
  }

  /**
   * A missing SHA-256 provider is rethrown unchecked.
   */
  static byte[] digest(byte[] value) {
    try {
      return MessageDigest.getInstance("SHA-256").digest(value);
    } catch (Exception error) {
      throw new IllegalStateException(error);
    }
  }

  /**
   * Produces 64 lowercase hex characters; masking with 255 keeps negative bytes from formatting as
   * sign-extended values.
   */
  static String hash(String value) {
    StringBuilder builder = new StringBuilder(64);
    for (byte item : digest(value.getBytes(StandardCharsets.UTF_8))) {
      builder.append(String.format(Locale.ROOT, "%02x", item & 255));
    }
    return builder.toString();
  }
}
