/*
 * Injects a synthetic horizontal two-finger pinch as touchscreen MotionEvents through an Output
 * supplied by the caller. begin places both fingers around the rectangle's center and sends the
 * down events. update spreads or closes them by a scale factor, and end lifts them while cancel
 * aborts. contacts tracks how many fingers are down and guards every step, so calls made out of
 * order send nothing.
 */
package io.github.dalmedex;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;

/** Synthetic two-finger pinch centered on the given panel rectangle. */
final class ScreenPinch {
    /**
     * Receives each event with its target display; the event is recycled as soon as send returns,
     * so the receiver must not keep it.
     */
    interface Output { void send(MotionEvent event, int display) throws Exception; }

    private final Output output;
    private final MotionEvent.PointerProperties[] fingers =
            new MotionEvent.PointerProperties[2];
    private final MotionEvent.PointerCoords[] points =
            new MotionEvent.PointerCoords[2];
    private int display;
    /**
     * Fingers currently down, from 0 to 2; it is also the pointer count of every emitted event.
     */
    private int contacts;
    private long downTime;
    private float centerX;
    private float centerY;
    private float baseRadius;
    private float minRadius;
    private float maxRadius;

    ScreenPinch(Output output) {
        this.output = output;
        for (int index = 0; index < 2; index++) {
            fingers[index] = new MotionEvent.PointerProperties();
            fingers[index].id = index;
            fingers[index].toolType = MotionEvent.TOOL_TYPE_FINGER;
            points[index] = new MotionEvent.PointerCoords();
            points[index].pressure = 1f;
            points[index].size = 1f;
        }
    }

    void begin(Rect panel, int targetDisplay, int span)
            throws Exception {
        // Cancels any pinch in progress first. A rectangle under 8 pixels on either side starts
        // nothing, leaving contacts at 0.
        cancel();
        if (panel.width() < 8 || panel.height() < 8) return;
        display = targetDisplay;
        centerX = panel.exactCenterX();
        centerY = panel.exactCenterY();
        // The largest radius is 45% of the width. The smallest is half of span plus 1, at least 1
        // and capped by the largest. The start radius is at least 18% of the shorter side. For a
        // 400 by 200 panel with span 20: max 180, min 11, base max(36, min(22, 95.5)) = 36.
        maxRadius = panel.width() * 0.45f;
        minRadius = Math.min(maxRadius, Math.max(1f, span / 2f + 1f));
        baseRadius = Math.min(
                maxRadius,
                Math.max(
                        Math.min(panel.width(), panel.height()) * 0.18f,
                        Math.min(minRadius * 2f, (minRadius + maxRadius) / 2f)
                )
        );
        position(1f);
        downTime = SystemClock.uptimeMillis();
        contacts = 1;
        // The first finger goes down alone, then the second as pointer index 1, since each event's
        // pointer count comes from contacts.
        emit(MotionEvent.ACTION_DOWN);
        contacts = 2;
        emit(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
    }

    /** Scale is relative to the starting finger spread. */
    void update(float scale) throws Exception {
        if (contacts != 2) return;
        position(scale);
        emit(MotionEvent.ACTION_MOVE);
    }

    private void position(float scale) {
        // Clamps into minRadius to maxRadius; with the example above, scale 10 gives 180 instead
        // of 360, and scale 0.1 gives 11 instead of 3.6.
        float radius = Math.max(minRadius, Math.min(maxRadius, baseRadius * scale));
        points[0].x = centerX - radius;
        points[1].x = centerX + radius;
        points[0].y = points[1].y = centerY;
    }

    void end() throws Exception {
        if (contacts == 2) {
            // Emitted while contacts is still 2, so the event still includes the finger that
            // lifts.
            emit(MotionEvent.ACTION_POINTER_UP
                    | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
            contacts = 1;
        }
        if (contacts == 1) {
            emit(MotionEvent.ACTION_UP);
            contacts = 0;
        }
    }

    void cancel() throws Exception {
        if (contacts == 0) return;
        emit(MotionEvent.ACTION_CANCEL);
        contacts = 0;
    }

    private void emit(int action) throws Exception {
        MotionEvent event = MotionEvent.obtain(
                downTime,
                SystemClock.uptimeMillis(),
                action,
                contacts,
                fingers,
                points,
                0,
                0,
                1f,
                1f,
                0,
                0,
                InputDevice.SOURCE_TOUCHSCREEN,
                0
        );
        try {
            output.send(event, display);
        } finally {
            event.recycle();
        }
    }
}
