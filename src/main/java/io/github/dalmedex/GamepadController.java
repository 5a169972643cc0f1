/*
 * Turns gamepad events reported by a ThorGamepad capture into pointer, scroll, mouse-button and
 * key input sent through InputDevices, following an action table indexed by control. Button,
 * stick, system-back and disconnect callbacks and the timer tick all run under the shared lock and
 * do nothing once closed. A press is sent at once. Held sticks and held arrow buttons are driven
 * by a single-thread timer that runs again every 16 ms while any of them is active. Any failure
 * logs, closes the capture, releases the gamepad and tells the panel through a one-way binder
 * call.
 */
package io.github.dalmedex;

import android.content.Context;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.IOException;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

final class GamepadController implements ThorGamepad.Listener {
    /**
     * ready gates every event, editor is passed on to InputDevices, and desktopShortcuts picks
     * Meta over Ctrl for copy, paste and undo on Mac.
     */
    interface Target {
        boolean ready() throws Exception;
        boolean editor();
        boolean desktopShortcuts() throws Exception;
    }

    private final Object lock;
    private final InputDevices devices;
    private final Target target;
    private final IBinder panel;
    private final GamepadBindings.Platform platform;
    /**
     * Indexed by Control ordinal, so it needs one entry per Control.
     */
    private final GamepadBindings.Action[] mapping;
    /**
     * Maps each held button to the uptime when its next arrow repeat is due; being in the map is
     * what marks a button as down.
     */
    private final EnumMap<GamepadBindings.Control, Long> pressed =
            new EnumMap<>(GamepadBindings.Control.class);
    private final float[][] sticks = new float[2][2]; // Left:X/Y, right:X/Y.
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();

    private ThorGamepad capture;
    private boolean closed;
    /**
     * True while a tick is queued, so schedule never queues a second one.
     */
    private boolean scheduled;
    /**
     * Down time of the held system back key, or -1 when none is held.
     */
    private long backDownTime = -1L;
    private int backRepeats;

    GamepadController(Object lock, InputDevices devices, Target target, IBinder panel,
                      GamepadBindings.Platform platform,
                      GamepadBindings.Action[] mapping) {
        this.lock = lock;
        this.devices = devices;
        this.target = target;
        this.panel = panel;
        this.platform = platform;
        this.mapping = mapping;
    }

    /**
     * Returns false when ThorGamepad.start gives no capture; a capture that starts is kept so
     * close can end it.
     */
    boolean start(Context context, int deviceId, String descriptor) throws Exception {
        capture = ThorGamepad.start(context, this, deviceId, descriptor);
        return capture != null;
    }

    @Override
    public void button(String control, boolean pressed) {
        synchronized (lock) {
            if (closed) return;
            GamepadBindings.Control key = GamepadBindings.Control.valueOf(control);
            GamepadBindings.Action action = mapping[key.ordinal()];
            // Drops unbound controls and duplicate reports: a press of a control already held, or
            // a release of one not held, does nothing.
            if (action == GamepadBindings.Action.NONE || this.pressed.containsKey(key) == pressed) return;
            try {
                // The press is recorded only after the target accepts it, so a refused press
                // leaves no held state.
                if (!targetReady()) return;
                // The first arrow repeat is due 420 ms after the press; tick then repeats it every
                // 65 ms.
                if (pressed) this.pressed.put(key, SystemClock.uptimeMillis() + 420L);
                else this.pressed.remove(key);
                boolean desktopShortcut = pressed && platform == GamepadBindings.Platform.MAC
                        && (action == GamepadBindings.Action.COPY
                        || action == GamepadBindings.Action.PASTE
                        || action == GamepadBindings.Action.UNDO) && target.desktopShortcuts();
                send(key, action, pressed, desktopShortcut);
                if (pressed) {
                    if (action.shortcut(platform) != null) notifyPanel(action, desktopShortcut);
                    if (arrow(action)) schedule();
                }
            } catch (Exception error) {
                fail(error);
            }
        }
    }

    /**
     * When the target is not ready, it clears held buttons and sticks and releases the gamepad,
     * then returns false so the caller drops the event.
     */
    private boolean targetReady() throws Exception {
        if (target.ready()) return true;
        reset();
        devices.releaseGamepad(target.editor());
        return false;
    }

    private static boolean arrow(GamepadBindings.Action action) {
        return action == GamepadBindings.Action.LEFT || action == GamepadBindings.Action.RIGHT
                || action == GamepadBindings.Action.UP || action == GamepadBindings.Action.DOWN;
    }

    private void send(GamepadBindings.Control control, GamepadBindings.Action action,
                      boolean down, boolean desktopShortcut)
            throws Exception {
        // Each control gets its own source bit.
        int source = 2 << control.ordinal();
        if (action == GamepadBindings.Action.CLICK_LEFT || action == GamepadBindings.Action.CLICK_RIGHT) {
            devices.buttonFrom(source, action == GamepadBindings.Action.CLICK_LEFT
                    ? MotionEvent.BUTTON_PRIMARY : MotionEvent.BUTTON_SECONDARY,
                    down, target.editor());
            return;
        }
        int key;
        boolean shortcut = false;
        switch (action) {
            case COPY:
                key = KeyEvent.KEYCODE_C;
                shortcut = true;
                break;
            case PASTE:
                key = KeyEvent.KEYCODE_V;
                shortcut = true;
                break;
            case UNDO:
                key = KeyEvent.KEYCODE_Z;
                shortcut = true;
                break;
            case ENTER:
                key = KeyEvent.KEYCODE_ENTER;
                break;
            case TAB:
                key = KeyEvent.KEYCODE_TAB;
                break;
            case ESCAPE:
                key = KeyEvent.KEYCODE_ESCAPE;
                break;
            case SPACE:
                key = KeyEvent.KEYCODE_SPACE;
                break;
            case DELETE:
                key = KeyEvent.KEYCODE_FORWARD_DEL;
                break;
            case BACKSPACE:
                key = KeyEvent.KEYCODE_DEL;
                break;
            case LEFT:
                key = KeyEvent.KEYCODE_DPAD_LEFT;
                break;
            case RIGHT:
                key = KeyEvent.KEYCODE_DPAD_RIGHT;
                break;
            case UP:
                key = KeyEvent.KEYCODE_DPAD_UP;
                break;
            case DOWN:
                key = KeyEvent.KEYCODE_DPAD_DOWN;
                break;
            default:
                return;
        }
        // Plain keys follow the physical button: down on press, up on release.
        if (!shortcut) {
            devices.hardwareKeyFrom(source, key, down ? KeyEvent.ACTION_DOWN
                    : KeyEvent.ACTION_UP, 0);
            return;
        }
        // Copy, paste and undo send the whole chord on press and ignore the release.
        if (!down) return;
        int modifier = desktopShortcut ? KeyEvent.KEYCODE_META_LEFT : KeyEvent.KEYCODE_CTRL_LEFT;
        devices.hardwareKeyFrom(source, modifier, KeyEvent.ACTION_DOWN, 0);
        try {
            devices.hardwareKeyFrom(source, key, KeyEvent.ACTION_DOWN,
                    HardwareKeyEvents.modifierBit(modifier));
            devices.hardwareKeyFrom(source, key, KeyEvent.ACTION_UP,
                    HardwareKeyEvents.modifierBit(modifier));
        } finally {
            // Releases the modifier even if sending the letter throws, so it is not left held.
            devices.hardwareKeyFrom(source, modifier, KeyEvent.ACTION_UP, 0);
        }
    }

    // action: 0 = released, 1 = pressed, 2 = repeat.
    @Override
    public void systemBack(int action) {
        synchronized (lock) {
            if (closed) return;
            if (action == 1) {
                // A second press while one is held is ignored, and a release or repeat with no
                // held press is dropped.
                if (backDownTime >= 0L) return;
                backDownTime = SystemClock.uptimeMillis();
                backRepeats = 0;
            } else {
                if (backDownTime < 0L) return;
                if (action == 2) backRepeats++;
            }
            try {
                sendBack(action == 0, false);
            } catch (Exception error) {
                fail(error);
            }
        }
    }

    private void sendBack(boolean up, boolean cancelled) throws Exception {
        // FLAG_LONG_PRESS goes on the first repeat only, and the cancelled release from close
        // carries FLAG_CANCELED. Example: press (repeat 0), repeat (1, long press), repeat (2, no
        // flag), release (0).
        int flags = cancelled ? KeyEvent.FLAG_CANCELED
                : !up && backRepeats == 1 ? KeyEvent.FLAG_LONG_PRESS : 0;
        KeyEvent event = new KeyEvent(backDownTime, SystemClock.uptimeMillis(),
                up ? KeyEvent.ACTION_UP : KeyEvent.ACTION_DOWN,
                KeyEvent.KEYCODE_BACK, up ? 0 : backRepeats, 0,
                KeyCharacterMap.VIRTUAL_KEYBOARD, 158, flags,
                InputDevice.SOURCE_KEYBOARD);
        devices.send(event, -1, 0,
                "系统未接收返回键");
        // Cleared only after the send succeeds; if it throws, fail runs close, which sends a
        // cancelled release.
        if (up) backDownTime = -1L;
    }

    @Override
    public void stick(String control, float x, float y) {
        synchronized (lock) {
            if (closed) return;
            // Any name other than LEFT_STICK updates the right stick.
            int index = GamepadBindings.Control.LEFT_STICK.name().equals(control) ? 0 : 1;
            sticks[index][0] = axis(x);
            sticks[index][1] = axis(y);
            // A centred stick does not schedule; a pending tick stops queueing more once nothing
            // is active.
            if (sticks[index][0] != 0f || sticks[index][1] != 0f) schedule();
        }
    }

    /**
     * Clamps to [-1, 1], removes a 0.16 dead zone, rescales the rest to 0..1 and squares it,
     * keeping the sign. Example: 0.58 gives (0.58 - 0.16) / 0.84 = 0.5, then 0.25; -1 gives -1;
     * 0.1 and NaN give 0.
     */
    private static float axis(float value) {
        if (!Float.isFinite(value)) return 0f;
        final float deadZone = 0.16f;
        float magnitude = Math.max(0f, (Math.min(1f, Math.abs(value)) - deadZone) / 0.84f);
        return Math.copySign(magnitude * magnitude, value);
    }

    /**
     * Queues nothing after close, because the timer has been shut down.
     */
    private void schedule() {
        if (scheduled || closed) return;
        scheduled = true;
        timer.schedule(this::tick, 16L, TimeUnit.MILLISECONDS);
    }

    private void tick() {
        synchronized (lock) {
            // Cleared first so that schedule at the end of this tick can queue the next one.
            scheduled = false;
            if (closed) return;
            try {
                boolean controlActive = false;
                for (int stick = 0; stick < sticks.length; stick++) {
                    float x = sticks[stick][0], y = sticks[stick][1];
                    GamepadBindings.Action action = mapping[(stick == 0
                            ? GamepadBindings.Control.LEFT_STICK
                            : GamepadBindings.Control.RIGHT_STICK).ordinal()];
                    if (x == 0f && y == 0f || action == GamepadBindings.Action.NONE) continue;
                    // Readiness is checked once per tick, before the first active stick sends.
                    if (!controlActive && !targetReady()) return;
                    controlActive = true;
                    // At full deflection the pointer moves 22 units and the scroll 0.32 per tick;
                    // y is negated for scrolling only.
                    if (action == GamepadBindings.Action.POINTER) {
                        devices.move(x * 22f, y * 22f, target.editor());
                    } else {
                        devices.scroll(x * 0.32f, -y * 0.32f, target.editor());
                    }
                }
                long now = SystemClock.uptimeMillis();
                boolean repeatingArrows = false;
                for (Map.Entry<GamepadBindings.Control, Long> button : pressed.entrySet()) {
                    GamepadBindings.Action action = mapping[button.getKey().ordinal()];
                    if (!arrow(action)) continue;
                    repeatingArrows = true;
                    // An arrow whose repeat is not yet due still counts as active, which keeps the
                    // timer running until release.
                    if (now < button.getValue()) continue;
                    if (!targetReady()) return;
                    send(button.getKey(), action, true, false);
                    button.setValue(now + 65L);
                }
                // The timer stops once no stick is deflected and no arrow is held.
                if (!controlActive && !repeatingArrows) return;
                schedule();
            } catch (Exception error) {
                fail(error);
            }
        }
    }

    /**
     * Writes the action ordinal and the desktop-shortcut flag; the null action sent by fail is
     * written as -1 with no flag. A RemoteException is ignored, so a panel that is gone does not
     * stop input handling.
     */
    private void notifyPanel(GamepadBindings.Action action, boolean desktopShortcut) {
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken("io.github.dalmedex.Control.v2");
            data.writeInt(action == null ? -1 : action.ordinal());
            if (action != null) data.writeInt(desktopShortcut ? 1 : 0);
            panel.transact(IBinder.FIRST_CALL_TRANSACTION, data, null,
                    IBinder.FLAG_ONEWAY);
        } catch (RemoteException ignored) {
        } finally {
            data.recycle();
        }
    }

    /**
     * Forgets held buttons and stick positions without sending any release.
     */
    void reset() {
        pressed.clear();
        for (float[] stick : sticks) Arrays.fill(stick, 0f);
    }

    /**
     * Returns at once if already closed. Each later step runs in a finally, so the capture is
     * closed and the gamepad released even if an earlier step throws.
     */
    void close() throws Exception {
        if (closed) return;
        closed = true;
        timer.shutdownNow();
        try {
            if (backDownTime >= 0L) sendBack(true, true);
        } finally {
            try {
                if (capture != null) capture.close();
            } finally {
                reset();
                devices.releaseGamepad(target.editor());
            }
        }
    }

    /**
     * Any close error is added to the original as suppressed, and the panel is notified even when
     * close fails.
     */
    private void fail(Exception error) {
        Log.w("DalmeDex", "Gamepad capture ended", error);
        try {
            close();
        } catch (Exception closeError) {
            error.addSuppressed(closeError);
        }
        notifyPanel(null, false);
    }

    @Override
    public void disconnected() {
        synchronized (lock) {
            // Goes through fail, so a disconnect takes the same close-and-notify path as an error.
            if (!closed) fail(new IOException("手柄已断开"));
        }
    }
}
