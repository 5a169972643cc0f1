package io.github.dalmedex;

/** Pure editing operations for the wireless pairing controls. */
final class WirelessDigits {
    /**
     * The edited text and the cursor position to place after it.
     */
    static final class Change {
        final String text;
        final int cursor;
        Change(String text, int cursor) { this.text = text; this.cursor = cursor; }
    }

    /**
     * Negative indices mean the end of the text, and indices past the end are clamped. Backspace
     * deletes the selection or the character before the cursor. A digit replaces the selection.
     * Example: "12345" with cursor 5, limit 6 and '6' gives "123456" with cursor 6. Selecting 2..4
     * in "12345" and typing '9' gives "1295" with cursor 3.
     */
    static Change edit(String oldText, int start, int end, int limit, char append) {
        String value = oldText == null ? "" : oldText;
        int length = value.length();
        start = start < 0 ? length : Math.min(start, length);
        end = end < 0 ? length : Math.min(end, length);
        int selectionStart = Math.min(start, end), selectionEnd = Math.max(start, end);
        if (append == '\b') {
            if (selectionStart == selectionEnd && selectionStart > 0) selectionStart--;
            return new Change(value.substring(0, selectionStart)
                + value.substring(selectionEnd), selectionStart);
        }
        if (append < '0' || append > '9') throw new IllegalArgumentException("Numeric key required");
        // When the result would exceed the limit, the text is returned unchanged with the clamped
        // but unsorted start as the cursor.
        if (length - (selectionEnd - selectionStart) >= limit) return new Change(value, start);
        String next = value.substring(0, selectionStart) + append
            + value.substring(selectionEnd);
        return new Change(next, selectionStart + 1);
    }

    private WirelessDigits() { }
}
