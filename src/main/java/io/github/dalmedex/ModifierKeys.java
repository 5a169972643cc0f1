/*
 * Turns presses of the four left modifier keys into sticky modifiers and reports their key events
 * with the current meta state to Output. down makes a modifier active and emits a down; up
 * releases it unless it was a second quick tap, which locks it, and pressing a locked key releases
 * it at once. chord marks held modifiers as used so their release is never a tap, while
 * changeLayer and reset drop state.
 */
package io.github.dalmedex;

import android.view.KeyEvent;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class ModifierKeys {
    interface Output {
        void key(int keyCode, boolean down, int metaState);
    }

    private static final long TAP_MS = 250L;
    private static final long DOUBLE_MS = 350L;

    private final Output output;
    /**
     * active holds modifiers reported down to the output, locked those kept down after release,
     * pressed the physical presses not yet released.
     */
    private final Set<Integer> active = new HashSet<>();
    private final Set<Integer> locked = new HashSet<>();
    private final Map<Integer, Press> pressed = new HashMap<>();
    /**
     * -1 means no first tap is waiting for a second.
     */
    private int lastTapCode = -1;
    private long lastTapTime;

    ModifierKeys(Output output) {
        this.output = output;
    }

    static boolean isModifier(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_SHIFT_LEFT
                || keyCode == KeyEvent.KEYCODE_CTRL_LEFT
                || keyCode == KeyEvent.KEYCODE_ALT_LEFT
                || keyCode == KeyEvent.KEYCODE_META_LEFT;
    }

    boolean isActive(int keyCode) {
        return active.contains(keyCode);
    }

    boolean isLocked(int keyCode) {
        return locked.contains(keyCode);
    }

    /**
     * ORs the general and left-side flags of each active modifier; callers remove a key before
     * emitting its release, so that event's meta already lacks the key.
     */
    int meta() {
        int meta = 0;
        for (int code : active) {
            switch (code) {
                case KeyEvent.KEYCODE_SHIFT_LEFT:
                    meta |= KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_LEFT_ON;
                    break;
                case KeyEvent.KEYCODE_CTRL_LEFT:
                    meta |= KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON;
                    break;
                case KeyEvent.KEYCODE_ALT_LEFT:
                    meta |= KeyEvent.META_ALT_ON | KeyEvent.META_ALT_LEFT_ON;
                    break;
                case KeyEvent.KEYCODE_META_LEFT:
                    meta |= KeyEvent.META_META_ON | KeyEvent.META_META_LEFT_ON;
                    break;
                default:
                    break;
            }
        }
        return meta;
    }

    void down(int keyCode, long time) {
        // A repeated down for a key still held is ignored until its up.
        if (pressed.containsKey(keyCode)) return;
        boolean unlock = locked.remove(keyCode);
        pressed.put(keyCode, new Press(time, unlock));
        // Pressing a locked key emits its release immediately; the Press is flagged unlock so the
        // matching up is ignored.
        if (unlock) {
            active.remove(keyCode);
            lastTapCode = -1;
            output.key(keyCode, false, meta());
        } else {
            active.add(keyCode);
            output.key(keyCode, true, meta());
        }
    }

    void up(int keyCode, long time, boolean cancelled) {
        Press press = pressed.remove(keyCode);
        if (press == null || press.unlock) return;
        // Example: down at 400 and up at 500 is a tap (100 ≤ TAP_MS); with a previous tap of that
        // key ending at 200, the 300 ms gap is within DOUBLE_MS, so the key locks and stays active
        // with no release emitted.
        boolean tap = !cancelled && !press.used && time - press.time <= TAP_MS;
        // A second quick tap of the same modifier locks it.
        if (tap && lastTapCode == keyCode && time - lastTapTime <= DOUBLE_MS) {
            locked.add(keyCode);
            lastTapCode = -1;
            return;
        }
        active.remove(keyCode);
        output.key(keyCode, false, meta());
        lastTapCode = tap ? keyCode : -1;
        lastTapTime = time;
    }

    /**
     * Marks every held press as used, so their releases are not taps, and cancels any waiting
     * first tap.
     */
    void chord() {
        lastTapCode = -1;
        for (Press press : pressed.values()) press.used = true;
    }

    /**
     * Iterates a copy because active changes inside the loop; clearing pressed makes later ups for
     * these keys find no Press and do nothing, while locked modifiers stay active.
     */
    void changeLayer() {
        for (int code : new HashSet<>(active)) {
            if (locked.contains(code)) continue;
            active.remove(code);
            output.key(code, false, meta());
        }
        pressed.clear();
        lastTapCode = -1;
    }

    /**
     * Unlike changeLayer, also releases and forgets locked modifiers.
     */
    void reset() {
        for (int code : new HashSet<>(active)) {
            active.remove(code);
            output.key(code, false, meta());
        }
        locked.clear();
        pressed.clear();
        lastTapCode = -1;
    }

    private static final class Press {
        final long time;
        final boolean unlock;
        boolean used;

        Press(long time, boolean unlock) {
            this.time = time;
            this.unlock = unlock;
        }
    }
}
