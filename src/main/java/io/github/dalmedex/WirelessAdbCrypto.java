/*
 * Cryptographic helpers for wireless pairing. The SPAKE2 secret becomes a 16-byte AES key through
 * HMAC-SHA256 extract and expand, and crypt applies AES-GCM with a nonce built from a counter. A
 * 2048-bit RSA public key is serialised into ADB's base64 key format, and a minimal self-signed
 * X.509 certificate is built from hand-assembled DER, then parsed and verified before use.
 */
package io.github.dalmedex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

final class WirelessAdbCrypto {
    /**
     * Extracts a pseudorandom key with HMAC-SHA256, then expands once with the label and counter
     * byte 1, keeping the first 16 bytes for AES-128. The intermediate key is wiped afterwards.
     */
    static byte[] deriveKey(byte[] secret) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(new byte[32], "HmacSHA256"));
        byte[] prk = mac.doFinal(secret);
        try {
            mac.init(new SecretKeySpec(prk, "HmacSHA256"));
            mac.update("adb pairing_auth aes-128-gcm key".getBytes(StandardCharsets.UTF_8));
            return Arrays.copyOf(mac.doFinal(new byte[] {1}), 16);
        } finally {
            Arrays.fill(prk, (byte) 0);
        }
    }

    /**
     * The 12-byte nonce holds the counter in its first 8 bytes, little-endian, with the last 4
     * bytes zero. Encryption appends a 16-byte tag, and decryption throws if the tag does not
     * match.
     */
    static byte[] crypt(boolean encrypt, byte[] key, long counter, byte[] input) throws Exception {
        byte[] iv = ByteBuffer.allocate(12)
                .order(ByteOrder.LITTLE_ENDIAN)
                .putLong(counter)
                .array();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                new SecretKeySpec(key, "AES"),
                new GCMParameterSpec(128, iv));
        return cipher.doFinal(input);
    }

    /**
     * Layout, little-endian: modulus length in 32-bit words (64), -n⁻¹ mod 2³², the 256-byte
     * modulus, 2⁴⁰⁹⁶ mod n, and the exponent, for 4+4+256+256+4 = 524 bytes. This is
     * base64-encoded, then a space, a name and a terminating NUL are appended.
     */
    static byte[] publicKey(RSAPublicKey key) throws Exception {
        if (key.getModulus().bitLength() != 2048) {
            throw new IllegalArgumentException("Invalid ADB key size");
        }
        BigInteger modulus = key.getModulus();
        BigInteger two32 = BigInteger.ONE.shiftLeft(32);
        ByteBuffer arena = ByteBuffer.allocate(524).order(ByteOrder.LITTLE_ENDIAN);
        arena.putInt(64)
                .putInt(modulus.mod(two32).modInverse(two32).negate().intValue())
                .put(little(modulus, 256))
                .put(little(BigInteger.ONE.shiftLeft(4096).mod(modulus), 256))
                .putInt(key.getPublicExponent().intValue());
        return (Base64.getEncoder().encodeToString(arena.array()) + " DalmeDex\0")
                .getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Reverses BigInteger's big-endian bytes, which drops any leading sign byte beyond length and
     * zero-pads the high end; 0x0102 with length 4 becomes 02 01 00 00.
     */
    private static byte[] little(BigInteger value, int length) {
        byte[] result = new byte[length];
        byte[] source = value.toByteArray();
        for (int index = 0; index < length && index < source.length; index++) {
            result[index] = source[source.length - 1 - index];
        }
        return result;
    }

    /**
     * Builds a v3 TBSCertificate from version, serial 1, the algorithm identifier, the same name
     * as issuer and subject, validity and the encoded public key. It signs that body and wraps it
     * with the identifier and a BIT STRING whose first byte gives 0 unused bits. Parsing and
     * verifying against the public key catch any encoding mistake before the certificate is
     * stored.
     */
    static X509Certificate certificate(KeyPair pair) throws Exception {
        byte[] algorithm = der(0x30, new byte[] {
                0x06, 0x09, 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x01, 0x01,
                0x0b, 0x05, 0x00
        });
        byte[] name = new X500Principal("CN=DalmeDex Wireless Debugging").getEncoded();
        byte[] value = der(0x30, concat(
                der(0x17, "200101000000Z".getBytes(StandardCharsets.US_ASCII)),
                der(0x18, "21200101000000Z".getBytes(StandardCharsets.US_ASCII))));
        byte[] body = der(0x30, concat(
                der(0xa0, der(0x02, new byte[] {2})),
                der(0x02, new byte[] {1}),
                algorithm,
                name,
                value,
                name,
                pair.getPublic().getEncoded()));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(pair.getPrivate());
        signature.update(body);
        byte[] bytes = der(0x30, concat(
                body,
                algorithm,
                der(0x03, concat(new byte[] {0}, signature.sign()))));
        X509Certificate result = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(bytes));
        result.verify(pair.getPublic());
        return result;
    }

    private static byte[] concat(byte[]... values) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        for (byte[] value : values) {
            output.write(value, 0, value.length);
        }
        return output.toByteArray();
    }

    /**
     * Encodes tag, length and value with short-form lengths below 128, 0x81 for one length byte or
     * 0x82 for two, so values must stay under 65536 bytes; a 300-byte SEQUENCE starts 30 82 01 2C.
     */
    private static byte[] der(int tag, byte[] value) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        output.write(tag);
        int length = value.length;
        if (length < 128) {
            output.write(length);
        } else if (length < 256) {
            output.write(0x81);
            output.write(length);
        } else {
            output.write(0x82);
            output.write(length >>> 8);
            output.write(length);
        }
        output.write(value, 0, value.length);
        return output.toByteArray();
    }
}
