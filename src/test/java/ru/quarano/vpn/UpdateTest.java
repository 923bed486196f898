/*
 * Checks the update chain. UpdateMetadata.verify must accept only a base64 payload whose
 * SHA256withECDSA signature matches and whose android entry passes the field checks.
 * UpdateManager.accept must refuse a catalog below the highest build already seen.
 * UpdateDownloadService must report a failure and leave no file behind. Each instance generates a
 * new key pair, so feeds built here verify only against publicKey passed explicitly.
 */
package ru.quarano.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Intent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * A valid android entry. The tests build bad entries from it by string replace, so each
     * replaced fragment must occur exactly once.
     */
    static final String ANDROID = "{\"version\":\"0.4.0\",\"build\":11,\"size\":1000,\"sha256\":\"" + "ab".repeat(32)
            + "\",\"url\":\"https://updates.example/downloads/Link-0.4.0-Android-universal.apk\",\"packageName\":\"ru.quarano.vpn\"}";
    final KeyPair keys;
    final String publicKey;

    /**
     * Generates a new 256-bit EC key pair. publicKey holds its X.509 encoding in base64, the form
     * verify takes as its second argument.
     */
    public UpdateTest() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        keys = generator.generateKeyPair();
        publicKey = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
    }

    /**
     * Signs catalog(signed) but ships catalog(sent) as the payload. Different arguments therefore
     * give a feed whose signature does not match its payload.
     */
    String feed(String signed, String sent) throws Exception {
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(keys.getPrivate());
        signer.update(catalog(signed).getBytes(StandardCharsets.UTF_8));
        return new JSONObject().put("payload", Base64.getEncoder().encodeToString(catalog(sent).getBytes(StandardCharsets.UTF_8)))
                .put("signature", Base64.getEncoder().encodeToString(signer.sign())).toString();
    }

    static String catalog(String android) {
        return "{\"schema\":1,\"generatedAt\":\"2026-12-01T00:00:00Z\",\"platforms\":{\"android\":" + android + "}}";
    }

    /**
     * Any exception counts as a refusal, and its message is not checked.
     */
    void refused(String android) throws Exception {
        try {
            UpdateMetadata.verify(feed(android, android), publicKey);
            fail("accepted: " + android);
        } catch (Exception expected) {
            // refused
        }
    }

    @Test public void onlyAWellFormedFeedSignedByTheKeyPasses() throws Exception {
        UpdateMetadata metadata = UpdateMetadata.verify(feed(ANDROID, ANDROID), publicKey);
        assertEquals(11, metadata.build);
        assertTrue(metadata.newerThan(10));
        try {
            // The one-argument verify uses the app's own key, which a key made here cannot match.
            UpdateMetadata.verify(feed(ANDROID, ANDROID));
            fail("a feed made here passed the project's key");
        } catch (Exception expected) {
            // refused
        }
        try {
            // The payload is changed after signing, so the signature check is what must fail.
            UpdateMetadata.verify(feed(ANDROID, ANDROID.replace("\"size\":1000", "\"size\":1001")), publicKey);
            fail("changed payload accepted");
        } catch (Exception expected) {
            assertEquals("Подпись обновления не прошла проверку.", expected.getMessage());
        }
        // These feeds are all signed correctly, so each must fail a field check. The cases are:
        // another package name, another host, a query on the URL, a version other than the 0.4.0
        // in the file name, a size of 0, a size of 268435457 (256·1024·1024 + 1), and a build
        // given as a string.
        refused(ANDROID.replace("ru.quarano.vpn", "ru.other.vpn"));
        refused(ANDROID.replace("https://updates.example", "https://mirror.example"));
        refused(ANDROID.replace(".apk\"", ".apk?x=1\""));
        refused(ANDROID.replace("\"version\":\"0.4.0\"", "\"version\":\"0.5.0\""));
        refused(ANDROID.replace("\"size\":1000", "\"size\":0"));
        refused(ANDROID.replace("\"size\":1000", "\"size\":268435457"));
        refused(ANDROID.replace("\"build\":11", "\"build\":\"11\""));
    }

    @Test public void anOlderCatalogThanTheHighestSeenIsRefused() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The highest build seen is 12 and the catalog's build is 11, so accept must throw the
        // stale-catalog message.
        app.getSharedPreferences("updates", 0).edit().putInt("highest_build", 12).commit();
        try {
            UpdateManager.accept(app, UpdateMetadata.verify(feed(ANDROID, ANDROID), publicKey), true);
            fail("older catalog accepted");
        } catch (Exception expected) {
            assertEquals("Каталог обновлений устарел.", expected.getMessage());
        }
    }

    /**
     * Leaves a download.part file in place beforehand. The release cannot be verified, and the
     * service must then show the failure status. It must also leave neither the part file nor the
     * final apk, so a failed download cleans up after itself.
     */
    @Test public void downloadOfAnUnverifiableReleaseFailsAndLeavesNoFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File part = new File(UpdateManager.directory(app), "download.part");
        assertTrue(part.getParentFile().mkdirs() && part.createNewFile());
        Intent intent = new Intent(app, UpdateDownloadService.class).putExtra("release", feed(ANDROID, ANDROID));
        Robolectric.buildService(UpdateDownloadService.class, intent).create().startCommand(0, 1);
        for (int i = 0; i < 500 && UpdateManager.downloading; i++) Thread.sleep(20);
        assertEquals("Не удалось скачать или проверить обновление. Попробуйте ещё раз.", UpdateManager.status);
        assertFalse(part.exists() || UpdateManager.apk(app).exists());
    }
}
