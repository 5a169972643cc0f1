/*
 * Signature and metadata checks used by update verification. Payloads are verified with
 * SHA256withRSA, against either the key of an X.509 certificate read from a stream or a given
 * public key. Every failed check throws a SecurityException.
 */
package io.github.dalmedex;

import java.io.InputStream;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Locale;

final class UpdateTrust {
    static void verify(byte[] payload, byte[] signature, InputStream certificateStream)
        throws Exception {
        Certificate certificate = CertificateFactory
            .getInstance("X.509").generateCertificate(certificateStream);
        verify(payload, signature, certificate.getPublicKey());
    }

    static void verify(byte[] payload, byte[] signature, PublicKey key) throws Exception {
        Signature rsa = Signature.getInstance("SHA256withRSA");
        rsa.initVerify(key);
        rsa.update(payload);
        if (!rsa.verify(signature)) {
            throw new SecurityException("更新说明签名不可信");
        }
    }

    /**
     * Writes two lowercase hex digits per byte. Masking with 0xff keeps negative bytes from being
     * sign-extended, so the byte 0xAB becomes "ab".
     */
    static String hex(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        for (byte value : bytes) result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return result.toString();
    }

    /**
     * device and channel are the expected values and are compared with the metadata's package and
     * channel; the size must be from 1 to MAX_PACKAGE_BYTES.
     */
    static void metadata(String device, String packageName, String metadataChannel, String channel,
        long expires, long now, long size) {
        if (!device.equals(packageName) || !channel.equals(metadataChannel)
            || size <= 0 || size > MAX_PACKAGE_BYTES) {
            throw new SecurityException("更新身份、渠道或大小不符合要求");
        }
        if (expires <= now) {
            throw new SecurityException("更新信息已过期，请稍后重试，并检查设备日期和时间。");
        }
    }

    /**
     * Equal versions are rejected, so only a strictly higher candidate passes; for example, a
     * candidate of 42 against an installed 42 throws.
     */
    static void newerVersion(long candidate, long installed) {
        if (candidate <= installed) {
            throw new SecurityException("更新版本必须高于当前版本");
        }
    }

    /**
     * 100 MiB, that is 104857600 bytes.
     */
    static final long MAX_PACKAGE_BYTES = 100L * 1024 * 1024;
}
