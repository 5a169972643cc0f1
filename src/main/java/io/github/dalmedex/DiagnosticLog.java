/*
 * Keeps an in-memory list of at most 40 failure entries for the current run; the synchronized
 * record and snapshot methods share one static deque. Each entry holds a UTC timestamp, a category
 * from a fixed allow-list, the exception class name and up to six stack frames from this package.
 * Names that fail the identifier patterns are replaced or skipped, so only listed categories and
 * well-formed Java names reach the text. snapshot prints the entries oldest first under a fixed
 * header.
 */
package io.github.dalmedex;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

final class DiagnosticLog {
    private static final int LIMIT = 40;
    private static final int FRAME_LIMIT = 6;
    private static final ArrayDeque<String> entries = new ArrayDeque<>();

    private DiagnosticLog() {
    }

    static synchronized void record(String source, Throwable failure) {
        try {
            // The timestamp is formatted in UTC to match the time zone stated in the snapshot
            // header.
            SimpleDateFormat clock = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
            clock.setTimeZone(TimeZone.getTimeZone("UTC"));
            StringBuilder entry = new StringBuilder(clock.format(new Date()))
                .append(' ').append(category(source)).append(' ')
                .append(failure == null ? "UnknownFailure" : identifier(failure.getClass().getName(), "Throwable"));
            if (failure != null) {
                int frames = 0;
                for (StackTraceElement frame : failure.getStackTrace()) {
                    String className = frame.getClassName();
                    String method = frame.getMethodName();
                    // Frames outside io.github.dalmedex, or with malformed names, are skipped and
                    // do not count toward FRAME_LIMIT.
                    if (!className.startsWith("io.github.dalmedex.") || !validIdentifier(className) || !validMethod(method)) continue;
                    entry.append("\n  at ").append(className).append('.').append(method);
                    // Line numbers of zero or below are left off.
                    if (frame.getLineNumber() > 0) entry.append(':').append(frame.getLineNumber());
                    if (++frames == FRAME_LIMIT) break;
                }
            }
            // Evicting the oldest entry first keeps the size at LIMIT. For example, the 41st
            // record drops entry 1, leaving entries 2 to 41.
            if (entries.size() == LIMIT) entries.removeFirst();
            entries.addLast(entry.toString());
        } catch (RuntimeException ignored) {
        }
    }

    static synchronized String snapshot() {
        StringBuilder report = new StringBuilder("仅本次运行，最多 40 条。未保存历史日志。\n时间使用 UTC。\n");
        if (entries.isEmpty()) return report.append("本次运行尚未记录错误。\n").toString();
        for (String entry : entries) report.append(entry).append('\n');
        return report.toString();
    }

    private static String category(String source) {
        // Null and any unlisted source both map to "control", so arbitrary caller strings never
        // appear in an entry.
        if (source == null) return "control";
        switch (source) {
            case "control_status":
            case "control_release":
            case "control_target":
            case "pointer_move":
            case "pointer_button":
            case "pointer_scroll":
            case "keyboard_key":
            case "keyboard_mode":
            case "input_method":
            case "input_mode":
            case "input_route":
            case "input_session":
            case "input_verify":
            case "input_editor":
            case "input_connection":
            case "input_timeout":
            case "update_start":
            case "update_check":
            case "update_download":
                return source;
            default:
                return "control";
        }
    }

    private static String identifier(String value, String fallback) {
        return validIdentifier(value) ? value : fallback;
    }

    private static boolean validIdentifier(String value) {
        // Accepts dotted names of up to 160 characters in which each segment starts with a letter,
        // underscore or $. $ is allowed, so nested class names like Outer$Inner pass.
        return value != null && value.length() <= 160
            && value.matches("[A-Za-z_$][A-Za-z0-9_$]*(\\.[A-Za-z_$][A-Za-z0-9_$]*)*");
    }

    private static boolean validMethod(String value) {
        // Constructor and static-initializer frames carry these bracketed names, which the plain
        // identifier pattern would reject.
        return "<init>".equals(value) || "<clinit>".equals(value)
            || value != null && value.length() <= 100 && value.matches("[A-Za-z_$][A-Za-z0-9_$]*");
    }
}
