// Part of the stand-in for the app's API server, which cannot be had here (see BackendStandIn).
package com.altedex.backend;

import static com.altedex.backend.BackendStandIn.API;

import com.altedex.backend.BackendStandIn.Call;
import com.altedex.backend.BackendStandIn.Fail;
import com.altedex.backend.BackendStandIn.Reply;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

/**
 * Launch-ad paths of the stand-in: one house campaign fills the app_launch placement, each request
 * with a fresh display assignment. Its creative, a PNG drawn at start, is served only at a URL in
 * the SigV4 presigned form, signed here with the stand-in's own key and checked on every fetch. A
 * "shown" claim confirms its assignment once.
 */
final class Ads {
    private static final long ASSIGNMENT_MS = 60_000;
    private static final int URL_SECONDS = 300;
    private static final DateTimeFormatter AMZ_DATE =
            DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC);

    private static final class Assignment {
        final String id = UUID.randomUUID().toString();
        final Identity.User user;
        final String country;
        final String language;
        final long expiresAt = System.currentTimeMillis() + ASSIGNMENT_MS;
        String shownAt;
        Object visibleMilliseconds;

        Assignment(Identity.User user, String country, String language) {
            this.user = user;
            this.country = country;
            this.language = language;
        }
    }

    private final Identity identity;
    private final String campaignId = UUID.randomUUID().toString();
    private final String creativeId = UUID.randomUUID().toString();
    private final String assetId = UUID.randomUUID().toString();
    private final byte[] key = new byte[32];
    private final byte[] png;
    private final String sha256;
    private final Map<String, Assignment> assignments = new LinkedHashMap<>();

    Ads(Identity identity) throws Exception {
        this.identity = identity;
        new SecureRandom().nextBytes(key);
        BufferedImage image = new BufferedImage(720, 1280, BufferedImage.TYPE_INT_RGB);
        Graphics2D canvas = image.createGraphics();
        canvas.setPaint(new GradientPaint(0, 0, new Color(0xFF5A6E), 0, 1280, new Color(0x2B1055)));
        canvas.fillRect(0, 0, 720, 1280);
        canvas.setColor(new Color(255, 255, 255, 90));
        canvas.fillOval(160, 380, 400, 400);
        canvas.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        png = out.toByteArray();
        sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(png));
    }

    void register(BackendStandIn server) {
        server.on("GET", API + "/app/ads", this::ads);
        server.on("POST", API + "/app/ad-deliveries/{id}/shown", this::shown);
        server.on("GET", API + "/app/ad-creatives/{file}", this::creative);
        server.on("GET", "/__standin/ad-deliveries", this::deliveries);
    }

    private Object ads(Call call) throws Exception {
        Identity.User user = identity.session(call).user;
        String country = call.query("country");
        String language = call.query("language");
        if (!"app_launch".equals(call.query("placement")) || !"visible_v1".equals(call.query("deliveryProtocol"))
                || !country.isEmpty() && !country.matches("[A-Z]{2}")
                || !language.matches("[a-z]{2,3}(-[A-Za-z0-9]{2,8})*")) {
            throw new Fail(400, "invalid_ad_request",
                    "placement app_launch, deliveryProtocol visible_v1 and a language are required.");
        }
        if (country.isEmpty()) country = user.country == null ? "US" : user.country;
        Assignment assignment = new Assignment(user, country, language);
        assignments.put(assignment.id, assignment);
        String path = API + "/app/ad-creatives/" + assetId + ".png";
        String signedAt = AMZ_DATE.format(Instant.now());
        String url = "https://" + call.header("Host") + path
                + "?X-Amz-Algorithm=AWS4-HMAC-SHA256&X-Amz-Credential="
                + URLEncoder.encode("standin/" + signedAt.substring(0, 8) + "/auto/s3/aws4_request", StandardCharsets.UTF_8)
                + "&X-Amz-Date=" + signedAt + "&X-Amz-Expires=" + URL_SECONDS + "&X-Amz-SignedHeaders=host"
                + "&X-Amz-Signature=" + sign(path, signedAt, String.valueOf(URL_SECONDS));
        Map<String, Object> creative = Json.object("creativeId", creativeId, "creativeType", "image",
                "assetId", assetId, "url", url, "sha256", sha256, "sizeBytes", png.length,
                "streamLeaseSeconds", URL_SECONDS, "width", 720, "height", 1280);
        Map<String, Object> campaign = Json.object("id", campaignId, "placement", "app_launch",
                "displayAssignment", Json.object("id", assignment.id,
                        "expiresAt", BackendStandIn.time(assignment.expiresAt)),
                "creativeCandidates", List.of(creative),
                "clickUrl", "https://" + call.header("Host") + "/");
        return Json.object("deliveryProtocol", "visible_v1", "placement", "app_launch", "country", country,
                "language", language, "marketResolved", true, "items", List.of(campaign));
    }

    private Object shown(Call call) throws Fail {
        Identity.User user = identity.session(call).user;
        Assignment assignment = assignments.get(call.param(1));
        if (assignment == null || assignment.user != user) {
            throw new Fail(404, "assignment_not_found", "No assignment " + call.param(1) + ".");
        }
        Map<String, Object> claim = call.body();
        Object visible = claim.get("visibleMilliseconds");
        if (!"visible_v1".equals(claim.get("deliveryProtocol")) || !"app_launch".equals(claim.get("placement"))
                || !campaignId.equals(claim.get("campaignId")) || !creativeId.equals(claim.get("creativeId"))
                || !assignment.country.equals(claim.get("country")) || !assignment.language.equals(claim.get("language"))
                || !Boolean.TRUE.equals(claim.get("rendered"))
                || !(visible instanceof Long) || (Long) visible < 250 || (Long) visible > 10_000) {
            throw new Fail(400, "invalid_claim", "The claim does not match its assignment.");
        }
        if (assignment.expiresAt <= System.currentTimeMillis()) {
            throw new Fail(410, "assignment_expired", "The assignment has expired.");
        }
        boolean already = assignment.shownAt != null;
        if (!already) {
            assignment.shownAt = BackendStandIn.now();
            assignment.visibleMilliseconds = visible;
        }
        return Json.object("assignmentId", assignment.id, "confirmed", true, "alreadyConfirmed", already);
    }

    /** The creative, only at an unexpired URL signed here. */
    private Object creative(Call call) throws Exception {
        String path = API + "/app/ad-creatives/" + call.param(1);
        String signedAt = call.query("X-Amz-Date");
        String expires = call.query("X-Amz-Expires");
        // Only the path, X-Amz-Date, X-Amz-Expires and X-Amz-Signature are checked here.
        // X-Amz-Algorithm, X-Amz-Credential, X-Amz-SignedHeaders and the Host header can take any
        // value without effect. In AWS Signature Version 4 they are covered by the signature, so
        // changing any of them makes the URL fail.
        boolean valid = path.equals(API + "/app/ad-creatives/" + assetId + ".png")
                && signedAt.matches("[0-9]{8}T[0-9]{6}Z") && expires.matches("[0-9]{1,3}")
                && MessageDigest.isEqual(sign(path, signedAt, expires).getBytes(StandardCharsets.UTF_8),
                        call.query("X-Amz-Signature").getBytes(StandardCharsets.UTF_8))
                && Instant.from(AMZ_DATE.parse(signedAt)).plusSeconds(Long.parseLong(expires)).isAfter(Instant.now());
        if (!valid) throw new Fail(403, "access_denied", "The creative URL is not signed or has expired.");
        return new Reply(200, "image/png", png).header("Cache-Control", "private, max-age=" + URL_SECONDS);
    }

    /** Test-only: the assignments made for ?userId=, with what their claims recorded. */
    private Object deliveries(Call call) {
        List<Object> items = new ArrayList<>();
        for (Assignment assignment : assignments.values()) {
            if (!assignment.user.id.equals(call.query("userId"))) continue;
            items.add(Json.object("assignmentId", assignment.id, "campaignId", campaignId,
                    "country", assignment.country, "language", assignment.language,
                    "shownAt", assignment.shownAt, "visibleMilliseconds", assignment.visibleMilliseconds));
        }
        return Json.object("items", items);
    }

    private String sign(String path, String signedAt, String expires) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return HexFormat.of().formatHex(mac.doFinal(
                ("GET\n" + path + "\n" + signedAt + "\n" + expires).getBytes(StandardCharsets.UTF_8)));
    }
}
