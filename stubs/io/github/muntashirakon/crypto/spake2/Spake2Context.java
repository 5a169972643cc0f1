/*
 * Stand-in for the SPAKE2 library's context (io.github.muntashirakon.crypto.spake2), which no
 * registry reachable here serves. It runs SPAKE2 over Ed25519 in the manner of RFC 9382, handing
 * the curve arithmetic to curve25519-elisabeth:
 *   w = SHA-512(password) reduced mod L;
 *   Alice sends T = x·G + w·M, Bob sends S = y·G + w·N (32-byte compressed points);
 *   Alice K = h·x·(S − w·N), Bob K = h·y·(T − w·M), with cofactor h = 8;
 *   key = SHA-512(TT), TT = each of A, B, T, S, K, w prefixed by its 8-byte little-endian length,
 *   where A is Alice's name and B is Bob's.
 * M and N are fixed points with no known discrete logarithm: the first valid point decoded from
 * SHA-256(seed || counter), multiplied by the cofactor.
 */
package io.github.muntashirakon.crypto.spake2;

import cafe.cryptography.curve25519.CompressedEdwardsY;
import cafe.cryptography.curve25519.Constants;
import cafe.cryptography.curve25519.EdwardsPoint;
import cafe.cryptography.curve25519.InvalidEncodingException;
import cafe.cryptography.curve25519.Scalar;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

public class Spake2Context {
    private static final EdwardsPoint M = seedPoint("edwards25519 point generation seed (M)");
    private static final EdwardsPoint N = seedPoint("edwards25519 point generation seed (N)");

    private final Spake2Role role;
    private final byte[] myName;
    private final byte[] theirName;
    private byte[] privateKey;
    private byte[] password;
    private byte[] myMessage;
    private boolean processed;

    public Spake2Context(Spake2Role role, byte[] myName, byte[] theirName) {
        this.role = role;
        this.myName = myName.clone();
        this.theirName = theirName.clone();
    }

    /**
     * Picks the private scalar, hashes the password to w and returns this side's 32-byte message.
     * Only one message per context.
     */
    public byte[] generateMessage(byte[] password) {
        if (myMessage != null) {
            throw new IllegalStateException("SPAKE2 message already generated");
        }
        byte[] random = new byte[64];
        new SecureRandom().nextBytes(random);
        privateKey = Scalar.fromBytesModOrderWide(random).toByteArray();
        Arrays.fill(random, (byte) 0);
        this.password = Scalar.fromBytesModOrderWide(sha512(password)).toByteArray();
        EdwardsPoint blind = role == Spake2Role.Alice ? M : N;
        EdwardsPoint point = Constants.ED25519_BASEPOINT_TABLE.multiply(Scalar.fromBytesModOrder(privateKey))
                .add(blind.multiply(Scalar.fromBytesModOrder(this.password)));
        myMessage = point.compress().toByteArray();
        return myMessage.clone();
    }

    /**
     * Takes the peer's 32-byte message and returns the 64-byte shared key. The key matches the
     * peer's only if both used the same password; an invalid point is refused.
     */
    public byte[] processMessage(byte[] theirMessage) {
        if (myMessage == null || processed) {
            throw new IllegalStateException("SPAKE2 context not ready");
        }
        if (theirMessage == null || theirMessage.length != 32) {
            throw new IllegalArgumentException("Invalid SPAKE2 message");
        }
        EdwardsPoint peer;
        try {
            peer = new CompressedEdwardsY(theirMessage).decompress();
        } catch (InvalidEncodingException exception) {
            throw new IllegalArgumentException("Invalid SPAKE2 message", exception);
        }
        processed = true;
        Scalar w = Scalar.fromBytesModOrder(password);
        EdwardsPoint unblind = role == Spake2Role.Alice ? N : M;
        EdwardsPoint shared = peer.subtract(unblind.multiply(w))
                .multiply(Scalar.fromBytesModOrder(privateKey))
                .multiplyByCofactor();
        if (shared.isIdentity()) {
            throw new IllegalArgumentException("Invalid SPAKE2 message");
        }
        boolean alice = role == Spake2Role.Alice;
        ByteArrayOutputStream transcript = new ByteArrayOutputStream();
        append(transcript, alice ? myName : theirName);
        append(transcript, alice ? theirName : myName);
        append(transcript, alice ? myMessage : theirMessage);
        append(transcript, alice ? theirMessage : myMessage);
        append(transcript, shared.compress().toByteArray());
        append(transcript, password);
        byte[] bytes = transcript.toByteArray();
        try {
            return sha512(bytes);
        } finally {
            Arrays.fill(bytes, (byte) 0);
        }
    }

    /** Wipes the private scalar and the password scalar. */
    public void destroy() {
        if (privateKey != null) {
            Arrays.fill(privateKey, (byte) 0);
        }
        if (password != null) {
            Arrays.fill(password, (byte) 0);
        }
    }

    private static void append(ByteArrayOutputStream output, byte[] value) {
        long length = value.length;
        for (int index = 0; index < 8; index++) {
            output.write((int) (length >>> (8 * index)));
        }
        output.write(value, 0, value.length);
    }

    private static EdwardsPoint seedPoint(String seed) {
        byte[] base = seed.getBytes(StandardCharsets.US_ASCII);
        for (int counter = 0; ; counter++) {
            byte[] input = Arrays.copyOf(base, base.length + 1);
            input[base.length] = (byte) counter;
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                EdwardsPoint point = new CompressedEdwardsY(digest.digest(input)).decompress()
                        .multiplyByCofactor();
                if (!point.isIdentity()) {
                    return point;
                }
            } catch (InvalidEncodingException | NoSuchAlgorithmException ignored) {
                // Not a point on the curve: try the next counter.
            }
        }
    }

    private static byte[] sha512(byte[] input) {
        try {
            return MessageDigest.getInstance("SHA-512").digest(input);
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
    }
}
