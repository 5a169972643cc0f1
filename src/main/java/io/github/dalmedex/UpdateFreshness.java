/*
 * Checks a signed update bundle in two layers and records the newest accepted result so that older
 * data cannot be replayed later. verify checks an authorization signed by the certificate's key.
 * It then checks a freshness statement signed by the renewal key that the authorization carries,
 * and returns a Verified snapshot. accept, current and submitCurrent re-run Verified.time and
 * compare the snapshot with the state stored in the "update_freshness" preferences. All three hold
 * STATE_LOCK, so a check and the write or submission that follows cannot interleave with another
 * one.
 */
package io.github.dalmedex;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import org.json.JSONObject;

final class UpdateFreshness {
    /**
     * Durations and timestamps are in seconds; YEAR caps the authorization lifetime and WEEK caps
     * the freshness lifetime.
     */
    private static final long YEAR = 365L * 24 * 60 * 60;
    private static final long WEEK = 7L * 24 * 60 * 60;
    /**
     * Upper bound accepted for every timestamp, including the current time passed in as now.
     */
    private static final long MAX_TIME = 253402300799L;
    private static final Object STATE_LOCK = new Object();
    /**
     * Every key that accept writes; existing treats stored state as present only when all of these
     * keys exist.
     */
    private static final String[] STATE_KEYS = new String[]{
        "packageName",
        "channel",
        "metadataVersion",
        "authorizationSha256",
        "versionCode",
        "sequence",
        "issued",
        "freshnessSha256"
    };

    /**
     * Holds fields read from an authorization (release) and a freshness statement whose signatures
     * verify has already checked. It also holds the SHA-256 hex of each raw payload, which compare
     * uses to tell apart two statements with equal numbers.
     */
    static final class Verified {
        final JSONObject release;
        final String authorizationSha256;
        final String freshnessSha256;
        final String packageName;
        final String channel;
        final long metadataVersion;
        final long versionCode;
        final long sequence;
        final long issued;
        final long expires;
        final long authorizationIssued;
        final long authorizationExpires;

        /**
         * Re-reads the fields with the same range checks that verify applies, so a missing or
         * out-of-range field throws here as well.
         */
        private Verified(JSONObject release, String authorizationSha256, JSONObject freshness,
                         String freshnessSha256) throws Exception {
            this.release = release;
            this.authorizationSha256 = authorizationSha256;
            this.freshnessSha256 = freshnessSha256;
            packageName = string(release, "packageName");
            channel = string(release, "channel");
            metadataVersion = integer(release, "metadataVersion", Long.MAX_VALUE);
            versionCode = integer(release, "versionCode", Long.MAX_VALUE);
            sequence = integer(freshness, "sequence", Long.MAX_VALUE);
            issued = integer(freshness, "issued", MAX_TIME);
            expires = integer(freshness, "expires", MAX_TIME);
            authorizationIssued = integer(release, "issued", MAX_TIME);
            authorizationExpires = integer(release, "expires", MAX_TIME);
        }

        /**
         * The authorization may span up to a year and the freshness statement up to a week. For
         * example, an authorization issued at 1000 and expiring at 1000 + YEAR, a freshness
         * statement issued at 2000 and expiring at 2000 + WEEK, and now = 3000 pass every check.
         */
        void time(long now) {
            lifetime(authorizationIssued, authorizationExpires, now, YEAR);
            lifetime(issued, expires, now, WEEK);
            // The freshness window must lie inside the authorization window.
            if (issued < authorizationIssued || expires > authorizationExpires) throw invalid();
        }
    }

    interface Submission {
        void run() throws Exception;
    }

    /**
     * Accepts only JSON integers held as Integer or Long, so a value such as 5.0 or "5" is
     * rejected, and requires 1 <= value <= maximum. A missing name makes JSONObject.get throw.
     */
    static long integer(JSONObject o, String name, long maximum) throws Exception {
        Object value = o.get(name);
        if (!(value instanceof Integer) && !(value instanceof Long)) throw invalid();
        long result = ((Number) value).longValue();
        if (result <= 0 || result > maximum) throw invalid();
        return result;
    }

    /**
     * A missing name throws from get, and a non-string value, including a number, is rejected
     * rather than converted.
     */
    private static String string(JSONObject o, String name) throws Exception {
        Object value = o.get(name);
        if (!(value instanceof String)) throw invalid();
        return (String) value;
    }

    /**
     * Rejects long text before decoding: Base64 needs about 4 characters per 3 bytes, so text
     * longer than twice maxBytes is certainly too large. With maxBytes 1024, a 2049-character
     * string fails at once, while a shorter one is decoded and its byte count checked exactly.
     * Invalid Base64 makes the decoder throw.
     */
    private static byte[] decode(JSONObject o, String name, int maxBytes) throws Exception {
        String encoded = string(o, name);
        if (encoded.length() > maxBytes * 2) throw invalid();
        byte[] result = Base64.getDecoder().decode(encoded);
        if (result.length > maxBytes) throw invalid();
        return result;
    }

    /**
     * The decoder reports bad UTF-8 as an exception instead of substituting replacement
     * characters, so the parsed JSON always corresponds exactly to the signed bytes.
     */
    private static JSONObject parse(byte[] payload) throws Exception {
        String json = StandardCharsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(payload)).toString();
        return new JSONObject(json);
    }

    /**
     * Returns the lowercase hex of the SHA-256 digest, 64 characters, the form compared against
     * renewalKeyId, keyId and authorizationSha256.
     */
    private static String hash(byte[] value) throws Exception {
        return UpdateTrust.hex(MessageDigest.getInstance("SHA-256").digest(value));
    }

    /**
     * Generic rejection for malformed or out-of-range update data.
     */
    private static SecurityException invalid() {
        return new SecurityException("更新信息不符合安全要求，请稍后重新检查更新。");
    }

    /**
     * Used when data conflicts with the stored state, including state that is only partly stored.
     */
    private static SecurityException rollback() {
        return new SecurityException("更新信息已变化，请重新检查更新。");
    }

    /**
     * Rejects out-of-range or inverted windows, windows longer than maximum, and issue times more
     * than 300 seconds after now; issued = now + 300 passes but now + 301 fails. Only a window
     * that is otherwise valid but has expires <= now gets the separate expiry message.
     */
    private static void lifetime(long issued, long expires, long now, long maximum) {
        // Issue times up to five minutes in the future are tolerated as clock skew.
        if (now <= 0 || now > MAX_TIME || issued <= 0 || issued > MAX_TIME ||
            expires <= issued || expires > MAX_TIME || expires - issued > maximum ||
            issued - now > 300) {
            throw invalid();
        }
        if (expires <= now) throw new SecurityException("更新信息已过期，请稍后重试，并检查设备日期和时间。");
    }

    /**
     * Signatures are checked before any field is trusted, and the freshness key is used only after
     * its size and identity are checked. Any failure throws, so a returned Verified has passed
     * every check, including the time checks in Verified.time.
     */
    static Verified verify(JSONObject bundle, InputStream certificate, String expectedPackage,
                           String expectedChannel, long now) throws Exception {
        JSONObject authorization = bundle.getJSONObject("authorization");
        byte[] authorizationPayload = decode(authorization, "payload", 128 * 1024);
        // The signature covers the raw payload bytes, which are parsed only after it verifies.
        UpdateTrust.verify(authorizationPayload, decode(authorization, "signature", 1024), certificate);
        JSONObject release = parse(authorizationPayload);
        if (!"thor-release-v2".equals(string(release, "type"))) throw invalid();
        long metadataVersion = integer(release, "metadataVersion", Long.MAX_VALUE);
        long versionCode = integer(release, "versionCode", Long.MAX_VALUE);
        long issued = integer(release, "issued", MAX_TIME);
        long expires = integer(release, "expires", MAX_TIME);
        lifetime(issued, expires, now, YEAR);
        // Also enforces the expected package and channel and a size from 1 to MAX_PACKAGE_BYTES.
        UpdateTrust.metadata(expectedPackage, string(release, "packageName"),
            string(release, "channel"), expectedChannel, expires, now,
            integer(release, "size", UpdateTrust.MAX_PACKAGE_BYTES));
        // The package digest must already be lowercase hex; uppercase digits are rejected.
        if (!string(release, "sha256").matches("[0-9a-f]{64}")) throw invalid();
        // new URL throws on malformed text; only https with a host and no user info is accepted.
        URL url = new URL(string(release, "url"));
        if (!"https".equals(url.getProtocol()) || url.getUserInfo() != null || url.getHost().isEmpty()) {
            throw invalid();
        }
        // These two calls only require both fields to be present as strings; the values themselves
        // stay in release.
        string(release, "versionName");
        string(release, "notes");
        byte[] key = decode(release, "renewalPublicKey", 8 * 1024);
        PublicKey publicKey = KeyFactory.getInstance("RSA")
            .generatePublic(new X509EncodedKeySpec(key));
        // Only RSA keys with a modulus of 3072 to 8192 bits may sign freshness statements.
        if (!(publicKey instanceof RSAPublicKey) ||
            ((RSAPublicKey) publicKey).getModulus().bitLength() < 3072 ||
            ((RSAPublicKey) publicKey).getModulus().bitLength() > 8192) {
            throw invalid();
        }
        // The key id is the SHA-256 of the encoded key bytes exactly as decoded, so the
        // authorization's renewalKeyId must match those bytes.
        String keyId = hash(key);
        String authorizationSha256 = hash(authorizationPayload);
        if (!keyId.equals(string(release, "renewalKeyId"))) throw invalid();

        // The freshness statement is signed by the renewal key carried in the authorization.
        JSONObject freshness = bundle.getJSONObject("freshness");
        byte[] freshnessPayload = decode(freshness, "payload", 128 * 1024);
        UpdateTrust.verify(freshnessPayload, decode(freshness, "signature", 1024), publicKey);
        JSONObject signed = parse(freshnessPayload);
        // Binds the freshness statement to this exact authorization through its payload hash. It
        // also repeats the versions, package, channel and key id, so a statement for another
        // release, package or channel fails.
        if (!"thor-freshness-v2".equals(string(signed, "type")) ||
            !authorizationSha256.equals(string(signed, "authorizationSha256")) ||
            metadataVersion != integer(signed, "metadataVersion", Long.MAX_VALUE) ||
            versionCode != integer(signed, "versionCode", Long.MAX_VALUE) ||
            !expectedPackage.equals(string(signed, "packageName")) ||
            !expectedChannel.equals(string(signed, "channel")) ||
            !keyId.equals(string(signed, "keyId"))) {
            throw invalid();
        }
        Verified verified = new Verified(release, authorizationSha256, signed,
            hash(freshnessPayload));
        verified.time(now);
        return verified;
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("update_freshness", Context.MODE_PRIVATE);
    }

    /**
     * All state keys or none must be stored; a partial set raises rollback rather than being
     * treated as empty.
     */
    private static boolean existing(SharedPreferences p) {
        int present = 0;
        for (String key : STATE_KEYS) if (p.contains(key)) present++;
        if (present != 0 && present != STATE_KEYS.length) throw rollback();
        return present != 0;
    }

    /**
     * In exact mode, stored state must exist and its metadataVersion, versionCode and
     * authorization hash must equal the snapshot's. Otherwise empty state accepts any value, and
     * stored versions may never decrease.
     */
    private static void compare(SharedPreferences p, Verified value, boolean exact) {
        if (!existing(p)) {
            if (exact) throw rollback();
            return;
        }
        if (!value.packageName.equals(p.getString("packageName", "")) ||
            !value.channel.equals(p.getString("channel", ""))) {
            throw rollback();
        }
        long lastMetadata = p.getLong("metadataVersion", 0);
        long lastVersion = p.getLong("versionCode", 0);
        // Stored versions of zero or below cannot come from verify and are treated as a conflict.
        if (lastMetadata <= 0 || lastVersion <= 0 ||
            value.metadataVersion < lastMetadata || value.versionCode < lastVersion) {
            throw rollback();
        }
        if (exact) {
            if (value.metadataVersion != lastMetadata || value.versionCode != lastVersion ||
                !value.authorizationSha256.equals(p.getString("authorizationSha256", ""))) {
                throw rollback();
            }
            return;
        }
        // A newer metadataVersion starts a new sequence, so freshness counters are compared only
        // within the same metadataVersion. Example: with stored metadataVersion 5 and sequence 10,
        // metadataVersion 5 with sequence 9 is rejected, while 6 with sequence 1 is accepted.
        if (value.metadataVersion != lastMetadata) return;
        long lastSequence = p.getLong("sequence", 0);
        long lastIssued = p.getLong("issued", 0);
        // Within one metadataVersion, the authorization must be unchanged, and sequence and issued
        // must not go backwards. A repeated sequence must carry the identical freshness statement.
        if (lastSequence <= 0 || lastIssued <= 0 ||
            !value.authorizationSha256.equals(p.getString("authorizationSha256", "")) ||
            value.sequence < lastSequence || value.issued < lastIssued ||
            (value.sequence == lastSequence &&
                !value.freshnessSha256.equals(p.getString("freshnessSha256", "")))) {
            throw rollback();
        }
    }

    /**
     * Re-checks time because the snapshot may have been verified earlier, then stores it only if
     * compare allows it. commit writes synchronously, and a false result becomes an exception, so
     * a caller never believes unsaved state was stored.
     */
    static void accept(Context context, Verified value, long now) {
        synchronized (STATE_LOCK) {
            value.time(now);
            SharedPreferences p = preferences(context);
            compare(p, value, false);
            if (!p.edit()
                .putString("packageName", value.packageName)
                .putString("channel", value.channel)
                .putLong("metadataVersion", value.metadataVersion)
                .putString("authorizationSha256", value.authorizationSha256)
                .putLong("versionCode", value.versionCode)
                .putLong("sequence", value.sequence)
                .putLong("issued", value.issued)
                .putString("freshnessSha256", value.freshnessSha256)
                .commit()) {
                throw new SecurityException("无法保存更新验证结果，请稍后重试。");
            }
        }
    }

    /**
     * Confirms the snapshot is still within its time windows and is exactly the release last
     * stored by accept; it throws otherwise and writes nothing.
     */
    static void current(Context context, Verified value, long now) {
        synchronized (STATE_LOCK) {
            value.time(now);
            compare(preferences(context), value, true);
        }
    }

    /**
     * Runs submission while still holding STATE_LOCK, so accept cannot replace the stored state
     * between the check and the submission. The time used is the system clock in seconds, and an
     * exception from submission propagates unchanged.
     */
    static void submitCurrent(Context context, Verified value, Submission submission)
        throws Exception {
        synchronized (STATE_LOCK) {
            value.time(System.currentTimeMillis() / 1000);
            compare(preferences(context), value, true);
            submission.run();
        }
    }
}
