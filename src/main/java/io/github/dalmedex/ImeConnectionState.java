/*
 * Reads a text dump of input method service state and decides which display holds the focused
 * editor and whether a given input method is fully bound to it. current() selects one block of the
 * dump: either the section of the current user, when per-user "UserId=" lines exist, or the whole
 * single-user layout. Current splits that block into a server part and a service part at the first
 * service-state header. editorDisplay() and ready() then read fields from those parts through
 * single() and number(). Those turn any missing, repeated or unparsable value into null or -1, so
 * a check fails instead of guessing.
 */
package io.github.dalmedex;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ImeConnectionState {
    private static final String SERVICE = "Input method service state for ";
    private static final Pattern USERS = Pattern.compile(
        "^  UserId=(\\d+)[ \\t]*$",
        Pattern.MULTILINE
    );

    /**
     * Returns -1 when no block can be selected or when the client line is missing or unparsable.
     */
    static int editorDisplay(String dump) {
        Current current = current(dump);
        return current == null ? -1 : clientDisplay(current);
    }

    static boolean ready(
        String dump,
        String imeId,
        String packageName,
        int editorDisplayId,
        int imeDisplayId
    ) {
        // A -1 display id is refused here because number() also yields -1 for a missing field, so
        // a missing token display would otherwise match it.
        if (imeId == null || packageName == null
            || editorDisplayId < 0 || imeDisplayId < 0) return false;
        Current current = current(dump);
        if (
            current == null || current.service.isEmpty()
            || clientDisplay(current) != editorDisplayId
        ) return false;
        if (current.modern) {
            // In the per-user layout the binding fields sit six spaces deep, between
            // "mBindingController:" and the next four-space "mCurClient=" line. They are read from
            // that slice only, while mBoundToMethod is read from the whole server part.
            String marker = "    mBindingController:\n";
            int start = current.server.indexOf(marker);
            // The end search starts past the marker so that an earlier mCurClient line cannot end
            // the slice.
            int end = current.server.indexOf("    mCurClient=", start + 1);
            if (start < 0 || end < 0) return false;
            String binding = current.server.substring(start, end);
            if (
                !imeId.equals(single(binding, "^      mCurId=(\\S+)[ \\t]*$"))
                || !"true".equals(single(
                    binding, "^      mHasMainConnection=(\\w+)[ \\t]*$"
                ))
                || !"true".equals(single(
                    current.server, "^    mBoundToMethod=(\\w+)[ \\t]*$"
                ))
                || number(single(
                    binding, "^      mCurTokenDisplayId=(\\d+)[ \\t]*$"
                )) != imeDisplayId
            ) return false;
        } else {
            // The older layout packs the flags onto the mCurId line, as "<imeId>
            // mHaveConnection=true mBoundToMethod=true". The id is quoted so its dots and slash
            // match literally, and the flags must be followed by a space or the line end.
            String id = single(current.server, "^  mCurId=([^\\r\\n]*)$");
            if (
                id == null
                || !id.matches(
                    Pattern.quote(imeId) + " mHaveConnection=true mBoundToMethod=true(?: |$).*"
                )
                || number(single(current.server, "^  mCurTokenDisplayId=(\\d+)[ \\t]*$"))
                    != imeDisplayId
            ) return false;
        }
        if (count(current.service, "^" + Pattern.quote(SERVICE)) != 1) return false;
        // Input counts as started only when mInputStarted is true, the started connection field is
        // present and not "null", and the editor package equals packageName.
        return "true".equals(single(current.service, "^  mInputStarted=(\\w+)(?: |$).*"))
            && connected(single(current.service, "^  mStartedInputConnection=(\\S+).*"))
            && packageName.equals(single(
                current.service, "^    packageName=(\\S+)(?: |$).*"
            ));
    }

    private static boolean connected(String value) {
        return value != null && !"null".equals(value);
    }

    private static int clientDisplay(Current current) {
        // The per-user layout indents server fields by four spaces and the older one by two, so
        // the indent selects the right field and skips copies nested deeper.
        String indent = current.modern ? "    " : "  ";
        String client = single(current.server, "^" + indent + "mCurClient=([^\\r\\n]*)$");
        if (client == null) return -1;
        // Either display field name is accepted as the last entry inside the braces. For
        // "ClientState{c uid=10 displayId=2}" this returns 2, and a line with neither field gives
        // -1.
        return number(single(client, "^ClientState\\{[^\\r\\n}]* (?:displayId|mSelfReportedDisplayId)="
            + "(\\d+)\\}(?:[^\\r\\n]*)$"));
    }

    private static Current current(String dump) {
        if (dump == null) return null;
        // Line endings are normalised so that the "$" anchors and the "\n" marker in ready() also
        // match CRLF dumps.
        dump = dump.replace("\r\n", "\n");
        Matcher users = USERS.matcher(dump);
        if (!users.find()) {
            // If the current-user field exists but no user section was found, the layout is
            // unexpected and nothing is selected.
            if (dump.contains("mCurrentImeUserId=")) return null;
            Current data = new Current(dump, false);
            String head = data.server;
            Matcher history = Pattern.compile(
                "^  (?:mStartInputHistory:|mSoftInputShowHideHistory:"
                    + "|mImeTrackerService#History:)", Pattern.MULTILINE
            ).matcher(head);
            // The server part is cut at the first history section so that logged past sessions
            // cannot add second copies of fields, which single() would reject.
            if (history.find()) head = head.substring(0, history.start());
            return new Current(head + data.service, false);
        }
        // The current user id is read only from the text before the first section; if it is
        // missing, number() gives -1 and nothing is selected.
        int current = number(single(dump.substring(0, users.start()),
            "^  mCurrentImeUserId=(\\d+)[ \\t]*$"));
        if (current < 0) return null;
        Current selected = null;
        int start = users.start();
        int user = number(users.group(1));
        // Each pass closes the section that began at the previous UserId line at the next one, or
        // at the end of the dump. A second section for the same user makes the choice ambiguous,
        // so null is returned.
        while (true) {
            boolean found = users.find();
            int end = found ? users.start() : dump.length();
            if (user == current) {
                if (selected != null) return null;
                selected = new Current(dump.substring(start, end), true);
            }
            if (!found) return selected;
            start = end;
            user = number(users.group(1));
        }
    }

    /**
     * Returns group 1 only for exactly one match; no match or a second match gives null.
     */
    private static String single(String text, String regex) {
        Matcher match = Pattern.compile(regex, Pattern.MULTILINE).matcher(text);
        if (!match.find()) return null;
        String value = match.group(1);
        return match.find() ? null : value;
    }

    private static int count(String text, String regex) {
        Matcher match = Pattern.compile(regex, Pattern.MULTILINE).matcher(text);
        int count = 0;
        while (match.find()) count++;
        return count;
    }

    /**
     * Maps null and unparsable text, including values too large for an int, to -1.
     */
    private static int number(String value) {
        try {
            return value == null ? -1 : Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    /**
     * Holds one selected block split at the first line starting with the service-state header.
     * Everything before it is server, and the rest, header included, is service; service stays
     * empty when there is no header.
     */
    private static final class Current {
        final boolean modern;
        final String server;
        final String service;

        Current(String text, boolean modern) {
            this.modern = modern;
            Matcher match = Pattern.compile(
                "^" + Pattern.quote(SERVICE), Pattern.MULTILINE
            ).matcher(text);
            if (match.find()) {
                server = text.substring(0, match.start());
                service = text.substring(match.start());
            } else {
                server = text;
                service = "";
            }
        }
    }
}
