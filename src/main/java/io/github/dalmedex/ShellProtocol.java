/*
 * Constants and helpers shared by the app and its privileged server: the binder descriptor,
 * transaction codes, service kinds, and the version, socket name, uid, nonce and shell-quoting
 * rules both sides apply when connecting.
 */
package io.github.dalmedex;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.IBinder;

final class ShellProtocol {
    static final String PACKAGE = "io.github.dalmedex";
    static final String AUTHORITY = PACKAGE + ".shell";
    static final String DESCRIPTOR = PACKAGE + ".Shell";
    static final int VERSION = 2;
    /**
     * Codes start at FIRST_CALL_TRANSACTION, the lowest user transaction code.
     */
    static final int HELLO = IBinder.FIRST_CALL_TRANSACTION;
    static final int BIND = IBinder.FIRST_CALL_TRANSACTION + 1;
    static final int UNBIND = IBinder.FIRST_CALL_TRANSACTION + 2;
    static final int STOP = IBinder.FIRST_CALL_TRANSACTION + 3;
    /**
     * Kinds sent with BIND and UNBIND to pick which service is meant.
     */
    static final int CONTROL = 1;
    static final int WATCH = 2;

    private ShellProtocol() {
    }

    // Protocol version in the high word, app version in the low word.
    static long connectionVersion(long appVersion) {
        // For app version 5: (2 << 32) | 5 = 8589934597; only the low 32 bits of the app version
        // are kept.
        return ((long) VERSION << 32) | (appVersion & 0xffffffffL);
    }

    static long managerVersion(long appVersion) {
        return appVersion;
    }

    static int userServiceVersion(long appVersion) {
        // Clamps, so a version of 3000000000 becomes Integer.MAX_VALUE instead of wrapping
        // negative.
        return appVersion > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) appVersion;
    }

    static String socketName(int uid) {
        return PACKAGE + ".shell." + uid;
    }

    static boolean privileged(int uid) {
        // Only uids 2000 and 0 pass.
        return uid == android.os.Process.SHELL_UID || uid == android.os.Process.ROOT_UID;
    }

    static boolean nonce(String nonce) {
        // Exactly 64 lowercase hex digits; uppercase or any other length fails, as does null.
        return nonce != null && nonce.matches("[0-9a-f]{64}");
    }

    static int appUid(Context context) {
        try {
            return context.getPackageManager().getApplicationInfo(PACKAGE, 0).uid;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package surfaces as SecurityException.
            throw new SecurityException("Application missing", e);
        }
    }

    // Wraps a value in single quotes for use as one shell word.
    static String quote(String value) {
        // Each quote becomes '\'' so it survives, e.g. a'b gives 'a'\''b'.
        return "'" + value.replace("'", "'\\''") + "'";
    }
}
