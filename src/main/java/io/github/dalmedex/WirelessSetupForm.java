/*
 * Turns text-field input into a port number or a pairing code, and throws IllegalArgumentException
 * with a message for the user when the input is invalid.
 */
package io.github.dalmedex;

/** Validates user-entered wireless debugging ports and pairing codes. */
final class WirelessSetupForm {
    /** Returns {@code 0} for an unfilled field. */
    static int port(String value) {
        String text = value == null ? "" : value.trim();
        if (text.isEmpty()) return 0;
        // At most five digits keeps parseInt from overflowing; "70000" and "0" pass this pattern
        // but fail the range check below.
        if (!text.matches("[0-9]{1,5}")) {
            throw new IllegalArgumentException("请输入 1 到 65535 之间的端口号");
        }
        int port = Integer.parseInt(text);
        if (port < 1 || port > 65535) {
            throw new IllegalArgumentException("请输入 1 到 65535 之间的端口号");
        }
        return port;
    }

    static String code(String value) {
        String text = value == null ? "" : value.trim();
        // Exactly six digits; unlike port, an empty field is an error here.
        if (!text.matches("[0-9]{6}")) {
            throw new IllegalArgumentException("请输入系统窗口中的六位配对码");
        }
        return text;
    }
}
