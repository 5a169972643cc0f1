/*
 * Builds relative-mouse MotionEvents for an editor region and hands each one to an Output sink.
 * target must run first to set the anchor point, the half-size used to scale motion precision and
 * the input device id. move, scroll and button all build events through send, which reuses one
 * pointer properties and coordinates pair. The held-button mask and gesture start time persist
 * between calls, so button changes come out as down, press, release and up in order, and release
 * drives every held button up.
 */
package io.github.dalmedex;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;

import java.lang.reflect.Method;

final class EditorMouse {
    private final Output output;
    /**
     * Looked up reflectively in the constructor, so construction throws if MotionEvent has no
     * public method with this signature.
     */
    private final Method setActionButton;
    private final MotionEvent.PointerProperties[] properties =
            { new MotionEvent.PointerProperties() };
    private final MotionEvent.PointerCoords[] coordinates =
            { new MotionEvent.PointerCoords() };
    private float anchorX;
    private float anchorY;
    private float halfWidth;
    private float halfHeight;
    /**
     * Stays -1 unless target finds the named input device; events carry whichever id is current.
     */
    private int deviceId = -1;
    private int buttons;
    private long downTime;

    EditorMouse(Output output) throws Exception {
        this.output = output;
        setActionButton = MotionEvent.class.getMethod(
                "setActionButton",
                Integer.TYPE
        );
        properties[0].id = 0;
        properties[0].toolType = MotionEvent.TOOL_TYPE_MOUSE;
    }

    void target(Rect visibleBounds) {
        // The check runs before any field changes, so a rejected call leaves the previous target
        // in place.
        if (visibleBounds.width() <= 1 || visibleBounds.height() <= 1) {
            throw new IllegalArgumentException("Empty mouse target");
        }
        anchorX = visibleBounds.exactCenterX();
        anchorY = visibleBounds.exactCenterY();
        halfWidth = visibleBounds.width() / 2.0f;
        halfHeight = visibleBounds.height() / 2.0f;
        // Reset before searching so an id from an earlier target is not reused; the first device
        // with the exact name wins.
        deviceId = -1;
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice device = InputDevice.getDevice(id);
            if (device != null && "Thor Panel Mouse".equals(device.getName())) {
                deviceId = id;
                return;
            }
        }
    }

    void move(float relativeX, float relativeY) throws Exception {
        // With no button held the motion is a hover; while a button is down it is a drag move,
        // matching the mask sent in the event.
        send(buttons == 0 ? MotionEvent.ACTION_HOVER_MOVE : MotionEvent.ACTION_MOVE,
                0, relativeX, relativeY, 0.0f, 0.0f);
    }

    void scroll(float horizontal, float vertical) throws Exception {
        send(MotionEvent.ACTION_SCROLL, 0, 0.0f, 0.0f, horizontal, vertical);
    }

    void button(int button, boolean pressed) throws Exception {
        if (button != MotionEvent.BUTTON_PRIMARY
                && button != MotionEvent.BUTTON_SECONDARY
                && button != MotionEvent.BUTTON_TERTIARY) {
            throw new IllegalArgumentException("Invalid mouse button");
        }
        // Asking for the state a button already has sends nothing, so duplicate press or release
        // calls are no-ops.
        if (((buttons & button) != 0) == pressed) {
            return;
        }
        int previous = buttons;
        buttons = pressed ? buttons | button : buttons & ~button;
        // Set only when the mask goes from empty to non-empty; later presses in the same gesture
        // keep the original start time.
        if (pressed && previous == 0) {
            downTime = SystemClock.uptimeMillis();
        }
        // Example: pressing primary with nothing held gives DOWN, then pressing secondary gives
        // BUTTON_PRESS, releasing secondary gives BUTTON_RELEASE since primary is still held, and
        // releasing primary gives UP.
        int action = pressed
                ? previous == 0 ? MotionEvent.ACTION_DOWN
                : MotionEvent.ACTION_BUTTON_PRESS
                : buttons == 0
                ? MotionEvent.ACTION_UP
                : MotionEvent.ACTION_BUTTON_RELEASE;
        try {
            send(action, button, 0.0f, 0.0f, 0.0f, 0.0f);
        } catch (Exception exception) {
            // A failed release restores the mask so a retry sends it again; a failed press leaves
            // the new mask in place.
            if (!pressed) {
                buttons = previous;
            }
            throw exception;
        }
    }

    void release() throws Exception {
        Exception failure = null;
        // Every held button gets a release attempt even if an earlier one fails; the first
        // exception is rethrown with later distinct ones attached as suppressed.
        for (int button : new int[] {
                MotionEvent.BUTTON_PRIMARY,
                MotionEvent.BUTTON_SECONDARY,
                MotionEvent.BUTTON_TERTIARY
        }) {
            if ((buttons & button) == 0) {
                continue;
            }
            try {
                button(button, false);
            } catch (Exception exception) {
                if (failure == null) {
                    failure = exception;
                } else if (failure != exception) {
                    failure.addSuppressed(exception);
                }
            }
        }
        if (failure != null) {
            throw failure;
        }
    }

    private void send(int action,
                      int actionButton,
                      float relativeX,
                      float relativeY,
                      float horizontalScroll,
                      float verticalScroll) throws Exception {
        MotionEvent.PointerCoords pointer = coordinates[0];
        // clear() drops axis values left from the previous event, since the same coordinates
        // object is reused for every event.
        pointer.clear();
        pointer.x = anchorX;
        pointer.y = anchorY;
        pointer.setAxisValue(MotionEvent.AXIS_RELATIVE_X, relativeX);
        pointer.setAxisValue(MotionEvent.AXIS_RELATIVE_Y, relativeY);
        pointer.setAxisValue(MotionEvent.AXIS_HSCROLL, horizontalScroll);
        pointer.setAxisValue(MotionEvent.AXIS_VSCROLL, verticalScroll);
        long now = SystemClock.uptimeMillis();
        boolean moving = action == MotionEvent.ACTION_HOVER_MOVE
                || action == MotionEvent.ACTION_MOVE;
        // For moves the precision fields carry relative motion divided by half the target size,
        // e.g. relativeX 50 on a 200-wide target gives 0.25 / wait 50 / 100 = 0.5; every other
        // action uses 1.
        MotionEvent event = MotionEvent.obtain(
                downTime == 0 ? now : downTime,
                now,
                action,
                1,
                properties,
                coordinates,
                0,
                buttons,
                moving ? relativeX / halfWidth : 1.0f,
                moving ? relativeY / halfHeight : 1.0f,
                deviceId,
                0,
                InputDevice.SOURCE_MOUSE | InputDevice.SOURCE_MOUSE_RELATIVE,
                0
        );
        try {
            if (action == MotionEvent.ACTION_BUTTON_PRESS
                    || action == MotionEvent.ACTION_BUTTON_RELEASE) {
                // Only button press and release events carry the changed button, set through the
                // reflected method.
                setActionButton.invoke(event, actionButton);
            }
            output.send(event);
        } finally {
            // The event is recycled even when sending fails, so Output must not keep a reference
            // to it after send returns.
            event.recycle();
        }
    }

    interface Output {
        void send(MotionEvent event) throws Exception;
    }
}
