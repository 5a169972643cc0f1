/*
 * Keeps Caps and Shift state for the panel keyboard and turns it into key events for an Output
 * sink. Ordinary keys arrive through down, up and repeat, while modifier keys go to ModifierKeys,
 * whose events return through modifierEvent. Caps is never sent on: its one-shot or locked
 * uppercase becomes a synthetic Shift press around each letter. shiftDown holds the last Shift
 * state sent, so only changes are emitted. changeLayer and reset release held keys as cancelled.
 */
package io.github.dalmedex;

import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/// Tracks Caps and Shift state for the panel keyboard. A Caps tap makes the
/// next letter uppercase, and a quick second tap locks uppercase.
final class KeyboardInput {
    private static final int CAPS = KeyEvent.KEYCODE_CAPS_LOCK;
    private static final int SHIFT = KeyEvent.KEYCODE_SHIFT_LEFT;
    /**
     * meta() strips these bits from the ModifierKeys state and sets them from shiftDown, so every
     * event's meta matches the synthetic Shift last sent.
     */
    private static final int SHIFT_META = KeyEvent.META_SHIFT_LEFT_ON | KeyEvent.META_SHIFT_ON;
    private static final int SHORTCUT_META = KeyEvent.META_META_ON
            | KeyEvent.META_CTRL_ON | KeyEvent.META_ALT_ON;
    /**
     * A Caps press of up to 250 ms counts as a tap. A second tap released within 350 ms of the
     * first tap's release locks uppercase.
     */
    private static final long TAP_MS = 250, DOUBLE_MS = 350;

    private final ModifierKeys.Output output;
    private final ModifierKeys modifiers;
    /**
     * Held non-modifier keys in press order, each mapped to whether it was pressed as a Caps
     * uppercase letter. The insertion order is what latestUpper relies on.
     */
    private final Map<Integer, Boolean> held = new LinkedHashMap<>();
    private boolean nextUpper, locked, shiftDown;
    private long capsPress = -1, lastCapsTap = -1;

    KeyboardInput(ModifierKeys.Output output) {
        this.output = output;
        // Modifier events come back through modifierEvent so Shift is only ever emitted by
        // shift().
        modifiers = new ModifierKeys(this::modifierEvent);
    }

    private static boolean letter(int code) { return code >= KeyEvent.KEYCODE_A && code <= KeyEvent.KEYCODE_Z; }
    private boolean shortcut() { return (modifiers.meta() & SHORTCUT_META) != 0; }

    boolean isActive(int code) {
        return code == CAPS ? nextUpper || locked : modifiers.isActive(code);
    }

    boolean isLocked(int code) { return code == CAPS ? locked : modifiers.isLocked(code); }

    String label(int code, String normal) {
        if (!letter(code)) return normal;
        boolean upper = nextUpper || locked || modifiers.isActive(SHIFT);
        // Example: KEYCODE_C is KEYCODE_A + 2, so uppercase gives 'A' + 2, which is 'C'. Only a
        // Shift held by the user counts here, not the synthetic one.
        return String.valueOf((char) ((upper ? 'A' : 'a') + code - KeyEvent.KEYCODE_A));
    }

    private int meta() {
        return (modifiers.meta() & ~SHIFT_META) | (shiftDown ? SHIFT_META : 0);
    }

    // Several letters can be held at once. The newest held letter determines
    // the uppercase state, even if an earlier key is released first.
    private boolean latestUpper() {
        boolean upper = false;
        // The last value wins, which is the newest held key. An empty map gives false.
        for (boolean value : held.values()) upper = value;
        return upper;
    }

    // Shortcuts stay cased only when Shift itself is held; Caps uppercase is
    // dropped so Control, Alt or Meta shortcuts stay intact.
    private void shift(boolean required) {
        // Shift held by the user always keeps Shift down. Caps uppercase adds it only when
        // Control, Alt and Meta are all off.
        boolean next = modifiers.isActive(SHIFT) || (required && !shortcut());
        if (shiftDown == next) return;
        shiftDown = next;
        output.key(SHIFT, next, meta());
    }

    private void modifierEvent(int code, boolean down, int ignored) {
        shift(latestUpper());
        // Shift is sent by shift() above, so it is not forwarded again here.
        if (code != SHIFT) output.key(code, down, meta());
    }

    void down(int code, long time) {
        // Caps key repeats are ignored while capsPress is set, and Caps itself is never forwarded.
        if (code == CAPS) { if (capsPress < 0) { capsPress = time; modifiers.chord(); } return; }
        // Any other key breaks a pending Caps double tap.
        lastCapsTap = -1;
        if (ModifierKeys.isModifier(code)) {
            modifiers.down(code, time);
            // A modifier pressed while letters are still held counts as a chord.
            if (!held.isEmpty()) modifiers.chord();
            return;
        }
        // A second down for a key that is already held is dropped, so repeats must come through
        // repeat().
        if (held.containsKey(code)) return;
        modifiers.chord();
        boolean upper = letter(code) && !shortcut() && (nextUpper || locked);
        // A one-shot Caps is used up only by a plain letter. With Control held, for example, it
        // stays pending.
        if (letter(code) && !shortcut()) nextUpper = false;
        held.put(code, upper);
        // Shift is set before the key goes down, so the letter arrives with the right case.
        shift(upper);
        output.key(code, true, meta());
    }

    void up(int code, long time, boolean cancelled) {
        if (code == CAPS) {
            if (capsPress < 0) return;
            boolean tap = time - capsPress <= TAP_MS;
            capsPress = -1;
            // A cancelled release leaves the Caps state unchanged and only ends the double-tap
            // window.
            if (cancelled) lastCapsTap = -1;
            else if (locked) { locked = false; nextUpper = false; lastCapsTap = -1; }
            else if (nextUpper && tap && lastCapsTap >= 0 && time - lastCapsTap <= DOUBLE_MS) {
                locked = true; nextUpper = false; lastCapsTap = -1;
            } else {
                nextUpper = !nextUpper;
                // A press longer than 250 ms still toggles the one-shot but cannot start a double
                // tap.
                lastCapsTap = nextUpper && tap ? time : -1;
            }
            return;
        }
        if (ModifierKeys.isModifier(code)) { modifiers.up(code, time, cancelled); return; }
        Boolean upper = held.remove(code);
        if (upper == null) return;
        // The released key goes up with its own case, then Shift returns to the newest key still
        // held.
        shift(upper);
        output.key(code, false, meta());
        shift(latestUpper());
    }

    void repeat(int code) {
        Boolean upper = held.get(code);
        if (upper == null) return;
        shift(upper);
        // A repeat is sent as another down with the key's original case, and Shift is restored
        // afterwards.
        output.key(code, true, meta());
        shift(latestUpper());
    }

    void changeLayer() {
        // The keys are copied because up() removes entries from held while the loop runs.
        for (int code : new ArrayList<>(held.keySet())) up(code, 0, true);
        modifiers.changeLayer();
        shift(false);
        nextUpper = false;
        // Unlike reset, a layer change keeps locked uppercase.
        lastCapsTap = capsPress = -1;
    }

    void reset() {
        for (int code : new ArrayList<>(held.keySet())) up(code, 0, true);
        modifiers.reset();
        shift(false);
        locked = nextUpper = false;
        lastCapsTap = capsPress = -1;
    }
}
