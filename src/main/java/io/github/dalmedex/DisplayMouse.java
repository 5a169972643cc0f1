/*
 * Builds mouse MotionEvents and hands each to Output: relative events carrying raw deltas when
 * there is no display, or absolute events on the given display with a clamped cursor that starts
 * at its center. It keeps the pressed-button mask and the gesture down time, so every event
 * carries a consistent button state and pressure. button and release may fail after part of a
 * sequence went out; releasePending and pendingReleases remember that, and the next call replays
 * the release instead of assuming it failed. Press and release events get their action button
 * through setActionButton, found by reflection.
 */
package io.github.dalmedex;

import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.InputDevice;
import android.view.MotionEvent;

import java.lang.reflect.Method;

/** Maintains and emits hardware-compatible independent display mouse state. */
final class DisplayMouse {
    interface Output { void send(MotionEvent event) throws Exception; }
    /**
     * Same values as the platform ACTION_BUTTON_PRESS and ACTION_BUTTON_RELEASE actions.
     */
    private static final int ACTION_BUTTON_PRESS = 11;
    private static final int ACTION_BUTTON_RELEASE = 12;

    private final Output output; private final Display display;
    private final DisplayMetrics metrics;
    /**
     * Looked up once; if it is missing, construction throws instead of every click failing later.
     */
    private final Method setActionButton;
    /**
     * Single-pointer arrays reused by every send; coordinates are cleared before each event.
     */
    private final MotionEvent.PointerProperties[] properties =
            { new MotionEvent.PointerProperties() };
    private final MotionEvent.PointerCoords[] coordinates =
            { new MotionEvent.PointerCoords() };
    private float cursorX, cursorY; private boolean positioned;
    private int buttons;
    // A button command can commit RELEASE/BUTTON_RELEASE and then fail
    // before its HOVER_MOVE. Once an action may have reached Android,
    // the application state and event stream are no longer proven equal.
    private int pendingReleases;
    private boolean releasePending;
    /**
     * Zero means no gesture, so send uses the current time as down time.
     */
    private long downTime;

    DisplayMouse(Output output, Display display) throws Exception {
        this.output = output; this.display = display;
        metrics = display == null ? null : new DisplayMetrics();
        setActionButton = MotionEvent.class.getMethod("setActionButton", int.class);
        properties[0].id = 0; properties[0].toolType = MotionEvent.TOOL_TYPE_MOUSE;
    }

    void move(float dx, float dy) throws Exception {
        // Hover moves are used only for an on-screen cursor with no button held; drags and
        // relative motion use MOVE.
        send(display != null && buttons == 0 ? MotionEvent.ACTION_HOVER_MOVE
                        : MotionEvent.ACTION_MOVE,
                0, dx, dy, 0, 0);
    }
    void scroll(float horizontal, float vertical) throws Exception {
        send(MotionEvent.ACTION_SCROLL, 0, 0, 0, horizontal, vertical);
    }
    /**
     * Example from idle: primary down stores downTime and sends DOWN, then BUTTON_PRESS. Primary
     * up sends BUTTON_RELEASE, then UP, then clears releasePending and downTime.
     */
    void button(int button, boolean down) throws Exception {
        if (button != MotionEvent.BUTTON_PRIMARY && button != MotionEvent.BUTTON_TERTIARY
                && button != MotionEvent.BUTTON_SECONDARY) {
            throw new IllegalArgumentException("Invalid mouse button");
        }
        // Complete an interrupted emission before exposing another state as
        // current. Never infer that an uncertain event failed.
        if (down && (pendingReleases != 0
                || (buttons == 0 && releasePending))) {
            release();
        }
        // The button is already in the requested state, and for an up none of its releases is
        // pending.
        if (((buttons & button) != 0) == down
                && (down || (pendingReleases & button) == 0)) {
            // Resume an uncertain release and suppress invalid repeat DOWNs.
            // Uncertain DOWN, however, remains visible instead of swallowing
            // a user's second real click.
            if (!down && buttons == 0 && releasePending) release();
            return;
        }
        int before = buttons;
        // State changes before sending so buttonState and pressure describe the new state.
        buttons = down ? buttons | button : buttons & ~button;
        if (down && before == 0) downTime = SystemClock.uptimeMillis();
        releasePending = true;
        if (!down) {
            pendingReleases |= button;
            send(ACTION_BUTTON_RELEASE, button, 0, 0, 0, 0);
            pendingReleases &= ~button;
        }
        send(down ? (before == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE)
                : (buttons == 0 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE),
                0, 0, 0, 0, 0);
        if (down) send(ACTION_BUTTON_PRESS, button, 0, 0, 0, 0);
        // Anything still held or unconfirmed keeps the release marked unfinished.
        releasePending = buttons != 0 || pendingReleases != 0;
        if (buttons == 0) downTime = 0;
    }
    /**
     * Releases every held or unconfirmed button in a fixed order and always ends with UP. Failures
     * are collected and the rest still go out; on failure releasePending stays set and failed
     * buttons stay in pendingReleases, so the next call retries.
     */
    void release() throws Exception {
        if (buttons == 0 && pendingReleases == 0 && !releasePending) return;
        int all = buttons | pendingReleases;
        releasePending = true;
        Exception failure = null;
        for (int button : new int[] {
                MotionEvent.BUTTON_PRIMARY, MotionEvent.BUTTON_SECONDARY,
                MotionEvent.BUTTON_TERTIARY }) {
            if ((all & button) == 0) continue;
            buttons &= ~button; pendingReleases |= button;
            try {
                send(ACTION_BUTTON_RELEASE, button, 0, 0, 0, 0);
                pendingReleases &= ~button;
            } catch (Exception e) { if (failure == null) failure = e;
                else failure.addSuppressed(e); }
        }
        try { send(MotionEvent.ACTION_UP, 0, 0, 0, 0, 0); }
        catch (Exception e) { if (failure == null) failure = e;
            else failure.addSuppressed(e); }
        if (failure != null) throw failure;
        releasePending = false; downTime = 0;
    }

    private void send(int action, int actionButton, float dx, float dy,
                      float hScroll, float vScroll) throws Exception {
        MotionEvent.PointerCoords pointer = coordinates[0]; pointer.clear();
        if (display == null) { pointer.x = dx; pointer.y = dy; }
        else {
            // Metrics are read on every event, so rotation or a resize changes the clamp at once.
            display.getRealMetrics(metrics);
            if (!display.isValid() || metrics.widthPixels <= 0 || metrics.heightPixels <= 0) {
                throw new IllegalStateException("目标屏幕不可用");
            }
            if (!positioned) {
                cursorX = metrics.widthPixels / 2f; cursorY = metrics.heightPixels / 2f;
                positioned = true;
            }
            // Clamped to the last pixel, e.g. width 1080, cursorX 1070 and dx 20 give 1079.
            cursorX = Math.max(0, Math.min(metrics.widthPixels - 1, cursorX + dx));
            cursorY = Math.max(0, Math.min(metrics.heightPixels - 1, cursorY + dy));
            pointer.x = cursorX; pointer.y = cursorY;
        }
        pointer.pressure = buttons == 0 ? 0 : 1;
        pointer.setAxisValue(MotionEvent.AXIS_RELATIVE_X, dx);
        pointer.setAxisValue(MotionEvent.AXIS_RELATIVE_Y, dy);
        pointer.setAxisValue(MotionEvent.AXIS_HSCROLL, hScroll);
        pointer.setAxisValue(MotionEvent.AXIS_VSCROLL, vScroll);
        long now = SystemClock.uptimeMillis();
        int source = display == null
                ? InputDevice.SOURCE_MOUSE_RELATIVE
                : InputDevice.SOURCE_MOUSE;
        // One mouse pointer, meta state 0, the current button mask, precision 1, device ID -1, no
        // edge or event flags.
        MotionEvent event = MotionEvent.obtain(downTime == 0 ? now : downTime, now,
                action, 1, properties, coordinates, 0, buttons, 1, 1, -1, 0,
                source, 0);
        try {
            if (action == ACTION_BUTTON_PRESS || action == ACTION_BUTTON_RELEASE) {
                setActionButton.invoke(event, actionButton);
            }
            output.send(event);
        } finally { event.recycle(); }
    }
}
