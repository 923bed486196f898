/*
 * Authenticates a signed update feed and extracts the Android release it describes. verify limits
 * the raw size, decodes a base64 payload and signature, and checks the signature with an EC key.
 * Only after that does it parse the payload as a catalog, check its schema and timestamp, and pass
 * the android entry to the constructor, which validates every field and the download URL. The
 * newerThan and requireNotOlderThan methods then compare the accepted build with the installed
 * one.
 */
package ru.quarano.vpn;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.util.Base64;

import org.json.JSONObject;

/** Signed update catalog. A signed descriptor authorizes but never trusts a URL. */
final class UpdateMetadata {
    static final String FEED_URL = "https://updates.example/updates.json";
    /**
     * Limit on the UTF-8 byte length of the whole raw feed (131072 bytes), checked before any
     * parsing.
     */
    static final int MAX_FEED_BYTES = 128 * 1024;
    static final long MAX_APK_BYTES = 256L * 1024 * 1024;
    static final String PUBLIC_KEY =
        "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEDw46RUjCES1HS3T4Tmk0U0M8Vg+3/Yx0SoRI1E08+" +
        "GN2xss/eer4PfhOucWDW/4WPHaaaVAPdbqE/GqP++su5A==";

    final String version;
    final int build;
    final long size;
    final String sha256;
    final String url;
    /**
     * Holds the entire raw feed string as received, not only the decoded payload.
     */
    final String envelope;

    private UpdateMetadata(JSONObject android, String envelope) throws Exception {
        this.version = android.getString("version");
        this.url = android.getString("url");
        this.sha256 = android.getString("sha256");
        // Read as raw objects so JSON strings such as "5" and fractions such as 5.0 (toString
        // "5.0" fails the digit pattern) are rejected, which getLong alone would coerce.
        Object buildValue = android.get("build");
        Object sizeValue = android.get("size");
        if (!(buildValue instanceof Number) || !(sizeValue instanceof Number)
            || !buildValue.toString().matches("[0-9]+")
            || !sizeValue.toString().matches("[0-9]+")) throw new Exception();
        // Kept as a long so values above Integer.MAX_VALUE fail the range check below instead of
        // being silently truncated by the int cast.
        long build = android.getLong("build");
        this.build = (int) build;
        this.size = android.getLong("size");
        this.envelope = envelope;
        // For example, "1.2.3" and "1.2.3-beta.1" pass the version pattern, while "1.2" does not.
        if (!version.matches("[0-9]+\\.[0-9]+\\.[0-9]+(?:[-.][A-Za-z0-9]+)*") || build < 1
            || build > Integer.MAX_VALUE || size < 1 || size > MAX_APK_BYTES
            || !sha256.matches("[a-f0-9]{64}")
            || !BuildConfig.APPLICATION_ID.equals(android.getString("packageName"))) throw new Exception();
        // Only the APK named after this exact version is accepted.
        if (!urlAllowed(url) || !url.endsWith("/Link-" + version + "-Android-universal.apk")) {
            throw new Exception();
        }
    }

    /**
     * Accepts only https on the fixed host with the default port, no user info, query or fragment,
     * and a /downloads/ path; any URI syntax error yields false rather than throwing.
     */
    static boolean urlAllowed(String value) {
        try {
            URI url = new URI(value);
            return "https".equals(url.getScheme())
                && "updates.example".equals(url.getHost())
                && url.getPort() == -1
                && url.getUserInfo() == null
                && url.getRawQuery() == null
                && url.getRawFragment() == null
                && url.getRawPath().matches("/downloads/Link-[A-Za-z0-9.-]+-Android-universal\\.apk");
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Checks against the embedded PUBLIC_KEY.
     */
    static UpdateMetadata verify(String raw) throws Exception {
        return verify(raw, PUBLIC_KEY);
    }

    static UpdateMetadata verify(String raw, String publicKeyBase64) throws Exception {
        if (raw.getBytes(StandardCharsets.UTF_8).length > MAX_FEED_BYTES) {
            throw new Exception("Недопустимый размер ответа обновления.");
        }
        JSONObject feed = AmneziaProfile.safeJson(raw);
        byte[] payload = Base64.getDecoder().decode(feed.getString("payload"));
        byte[] signature = Base64.getDecoder().decode(feed.getString("signature"));
        if (payload.length > 64 * 1024 || signature.length > 80) {
            throw new Exception("Недопустимый ответ обновления.");
        }
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(KeyFactory.getInstance("EC").generatePublic(
            new X509EncodedKeySpec(Base64.getDecoder().decode(publicKeyBase64))));
        // The signature covers the exact decoded payload bytes, so nothing in the catalog is read
        // until they verify.
        verifier.update(payload);
        if (!verifier.verify(signature)) throw new Exception("Подпись обновления не прошла проверку.");
        JSONObject catalog = AmneziaProfile.safeJson(new String(payload, StandardCharsets.UTF_8));
        if (catalog.getInt("schema") != 1) throw new Exception("Неизвестный формат обновления.");
        // Parsed only to reject a missing or malformed timestamp; the value is discarded.
        Instant.parse(catalog.getString("generatedAt"));
        return new UpdateMetadata(catalog.getJSONObject("platforms").getJSONObject("android"), raw);
    }
    /**
     * Strict comparison, so an equal build does not count as newer.
     */
    boolean newerThan(int currentBuild) { return build > currentBuild; }
    /**
     * An equal build passes; only a catalog build lower than the installed one throws.
     */
    void requireNotOlderThan(int currentBuild) throws Exception {
        if (build < currentBuild) throw new Exception("Каталог обновлений устарел.");
    }
}
