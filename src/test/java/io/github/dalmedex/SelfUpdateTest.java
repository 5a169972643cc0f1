/*
 * Tests the self-update path: the scheduled check with the shipped config, the signature check in
 * UpdateTrust, and how UpdateFreshness treats sequence numbers, newer releases and expiry. Helpers
 * build a two-part bundle: an authorization signed by one RSA key that names a renewal key, and a
 * freshness statement signed by that renewal key that points back to the authorization by SHA-256.
 * Each signer gets a self-signed certificate so the code under test reads its public key from a
 * stream. All times are seconds offset from the fixed NOW.
 */
package io.github.dalmedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SelfUpdateTest {
    /**
     * Fixed clock in seconds; issue, expiry and check times are all offsets from it.
     */
    private static final long NOW = 1_700_000_000L;

    @Test
    public void checkWithTheShippedConfigReportsTheChannelIsNotEnabled() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A check job must already be pending once the application has started.
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(UpdateCheckService.JOB_ID));
        UpdateController controller = new UpdateController(app);
        // check starts UpdateService; the loop below waits for the controller to go idle.
        controller.check();
        assertEquals(UpdateService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Up to 500 polls 10 ms apart, about 5 s, idling the main looper each time.
        for (int i = 0; controller.isBusy() && i < 500; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(controller.isBusy());
        // With the shipped config the status is the channel-not-enabled message and no release is
        // known.
        assertEquals("官方更新渠道尚未启用。", controller.status());
        assertFalse(controller.hasRelease());
    }

    @Test
    public void signedMetadataVerifiesOnlyUntampered() throws Exception {
        KeyPair signer = rsa(2048);
        byte[] payload = "{\"versionCode\":2}".getBytes(StandardCharsets.UTF_8);
        byte[] signature = sign(payload, signer.getPrivate());
        // Returns normally on a match; a mismatch throws SecurityException.
        UpdateTrust.verify(payload, signature, certificate(signer));
        // Index 15 is the digit, so the payload now says versionCode 3 while the signature was
        // made for 2.
        payload[15] = '3';
        assertThrows(SecurityException.class,
                () -> UpdateTrust.verify(payload, signature, certificate(signer)));
    }

    @Test
    public void freshnessAcceptsNewerStatementsAndRejectsReplayAndExpiry() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        KeyPair signer = rsa(2048);
        KeyPair renewal = rsa(3072);
        // Release 1 with freshness sequence 5.
        UpdateFreshness.Verified first = verify(bundle(signer, renewal, 1, 5), signer);
        // accept records this statement; current passes because it matches what was recorded and
        // has not expired.
        UpdateFreshness.accept(app, first, NOW);
        UpdateFreshness.current(app, first, NOW);
        // An older freshness statement for the same release is a replay.
        UpdateFreshness.Verified older = verify(bundle(signer, renewal, 1, 4), signer);
        // Sequence 4 is below the accepted 5 for release 1, so accept throws.
        assertThrows(SecurityException.class, () -> UpdateFreshness.accept(app, older, NOW));
        // A newer release verifies, but only the accepted one is current for a download.
        UpdateFreshness.Verified newer = verify(bundle(signer, renewal, 2, 1), signer);
        // current throws until the newer release has been accepted.
        assertThrows(SecurityException.class, () -> UpdateFreshness.current(app, newer, NOW));
        // Release 2 is accepted even at sequence 1, because its metadata version is newer.
        UpdateFreshness.accept(app, newer, NOW);
        UpdateFreshness.current(app, newer, NOW);
        // The freshness statement lives a day; a day later the same bundle has expired.
        SecurityException expired = assertThrows(SecurityException.class,
                () -> UpdateFreshness.current(app, newer, NOW + 86_400));
        // Freshness expires at NOW + 86_000, so a check at NOW + 86_400 is 400 s late; the message
        // must contain the expiry word.
        assertTrue(expired.getMessage().contains("过期"));
    }

    private static UpdateFreshness.Verified verify(JSONObject bundle, KeyPair signer)
            throws Exception {
        // Verifies against the signer's certificate for the package and channel the bundle names,
        // at time NOW.
        return UpdateFreshness.verify(bundle, certificate(signer), "io.github.dalmedex", "release", NOW);
    }

    private static JSONObject bundle(KeyPair signer, KeyPair renewal, long version, long sequence)
            throws Exception {
        // The renewal key's encoded form, carried in the release and hashed for its key id.
        byte[] key = renewal.getPublic().getEncoded();
        // versionCode is 100 plus the metadata version, e.g. 101 for version 1; the release is
        // valid until NOW + 2_592_000, thirty days.
        JSONObject release = new JSONObject().put("type", "thor-release-v2")
                .put("metadataVersion", version).put("versionCode", 100 + version)
                .put("issued", NOW - 60).put("expires", NOW + 30 * 86_400)
                .put("packageName", "io.github.dalmedex").put("channel", "release")
                .put("size", 1024).put("sha256", UpdateTrust.hex(new byte[32]))
                .put("url", "https://updates.invalid/app.apk")
                .put("versionName", "1." + version).put("notes", "修复")
                .put("renewalPublicKey", Base64.getEncoder().encodeToString(key))
                .put("renewalKeyId", UpdateTrust.hex(MessageDigest.getInstance("SHA-256").digest(key)));
        // These exact bytes are both signed and hashed into the freshness statement, binding the
        // two together.
        byte[] authorization = release.toString().getBytes(StandardCharsets.UTF_8);
        // Repeats the release's version, package, channel and key id, and expires 86_000 s after
        // NOW, far sooner than the release.
        byte[] freshness = new JSONObject().put("type", "thor-freshness-v2")
                .put("authorizationSha256",
                        UpdateTrust.hex(MessageDigest.getInstance("SHA-256").digest(authorization)))
                .put("metadataVersion", version).put("versionCode", 100 + version)
                .put("packageName", "io.github.dalmedex").put("channel", "release")
                .put("keyId", release.getString("renewalKeyId"))
                .put("sequence", sequence).put("issued", NOW - 60).put("expires", NOW + 86_000)
                .toString().getBytes(StandardCharsets.UTF_8);
        // The authorization is signed by the main signer, the freshness by the renewal key.
        return new JSONObject()
                .put("authorization", signed(authorization, signer.getPrivate()))
                .put("freshness", signed(freshness, renewal.getPrivate()));
    }

    private static JSONObject signed(byte[] payload, PrivateKey key) throws Exception {
        // Payload and signature travel as base64 text so JSON can carry the raw bytes.
        return new JSONObject().put("payload", Base64.getEncoder().encodeToString(payload))
                .put("signature", Base64.getEncoder().encodeToString(sign(payload, key)));
    }

    private static byte[] sign(byte[] payload, PrivateKey key) throws Exception {
        // SHA-256 with RSA PKCS#1 v1.5, the same algorithm the certificates use.
        Signature rsa = Signature.getInstance("SHA256withRSA");
        rsa.initSign(key);
        rsa.update(payload);
        return rsa.sign();
    }

    private static KeyPair rsa(int bits) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // 2048 bits for the signers, 3072 for the renewal key.
        generator.initialize(bits);
        return generator.generateKeyPair();
    }

    /** A throwaway self-signed certificate for a key made in this test. */
    @SuppressWarnings("deprecation")
    private static ByteArrayInputStream certificate(KeyPair pair) throws Exception {
        X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
        generator.setSerialNumber(BigInteger.ONE);
        generator.setIssuerDN(new X500Principal("CN=test"));
        generator.setSubjectDN(new X500Principal("CN=test"));
        // Valid from time zero to a far-off time, so the certificate is in force whenever the test
        // runs.
        generator.setNotBefore(new Date(0));
        generator.setNotAfter(new Date(4_000_000_000_000L));
        generator.setPublicKey(pair.getPublic());
        generator.setSignatureAlgorithm("SHA256withRSA");
        // Signed with its own private key and returned as DER bytes.
        return new ByteArrayInputStream(generator.generate(pair.getPrivate()).getEncoded());
    }
}
