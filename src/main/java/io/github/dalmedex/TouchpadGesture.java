/*
 * Turns raw touch pointer events into pointer motion, two-finger scroll or pinch, a three-finger
 * horizontal swipe, tap clicks and press-and-hold dragging, all sent through Output. The caller
 * reports each new finger with down, changed positions with update followed by finishMove, and
 * lifts with up or cancel. A timer started after the first down, using token() and holdDelayMs(),
 * later calls hold. token changes whenever a gesture starts or ends, so late timers from an
 * earlier gesture do nothing. The mode of a multi-finger gesture is decided once and becomes
 * FINISHED when a finger lifts.
 */
package io.github.dalmedex;

import static java.lang.Math.max;
import static java.lang.Math.min;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/** Multi-touch gesture model for the touchpad. */
final class TouchpadGesture {
    /**
     * Button codes are 1 for left and 2 for right. pinch receives either a scale between 0.1 and 8
     * or one of the non-positive constants marking begin, cancel or end.
     */
    interface Output {
        void move(float dx, float dy);
        void scroll(float x, float y);
        void button(int button, boolean press);
        void dragging(boolean dragging);
        void pinch(float scale);
        void switchWindow(boolean next);
    }

    private static final class Point {
        float x, y, originX, originY;
        Point(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }

    private static final int BUTTON_LEFT = 1;
    private static final int BUTTON_RIGHT = 2;

    static final int DEFAULT_HOLD_MS = 300;
    static final int MIN_HOLD_MS = 50;
    static final int MAX_HOLD_MS = 1_000;
    static final int HOLD_STEP_MS = 10;
    static final float RIGHT_RADIUS = 100f;
    static final float PINCH_BEGIN = -2f;
    static final float PINCH_CANCEL = -1f;
    static final float PINCH_END = 0f;

    /**
     * Examples: 20 becomes 50 and 5000 becomes 1000.
     */
    static int clampHoldMs(int milliseconds) {
        return max(MIN_HOLD_MS, min(MAX_HOLD_MS, milliseconds));
    }

    /**
     * Tests whether the point lies inside a quarter circle of radius RIGHT_RADIUS at the
     * bottom-right corner. Points on or beyond the edges are excluded. For example, with a
     * 1000x600 pad, (940, 550) gives 60² + 50² = 6100 ≤ 10000, so the point is inside.
     */
    static boolean inRightCorner(float x, float y, float width, float height) {
        float dx = width - x, dy = height - y;
        return dx > 0 && dy > 0 && dx * dx + dy * dy <= RIGHT_RADIUS * RIGHT_RADIUS;
    }

    static int clickButton(boolean useCorner, float x, float y, float width, float height) {
        return useCorner && inRightCorner(x, y, width, height)
                ? BUTTON_RIGHT : BUTTON_LEFT;
    }

    /**
     * Insertion order matters, because span uses the first two fingers that are still down.
     */
    private final Map<Integer, Point> fingers = new LinkedHashMap<>();
    private final Output output;
    private final float slop;
    /**
     * primary is the first finger's id, maxFingers is the highest finger count in the current
     * gesture, and tapButton is the button given with the first down.
     */
    private int primary, maxFingers, tapButton;
    private float startX, startY, lastX, lastY, lastAverageX, lastAverageY;
    private float startAverageX, startAverageY;
    private long started, token;
    /**
     * activeHoldMs is copied from configuredHoldMs at each gesture start, so a change during a
     * gesture does not affect a hold timer that is already pending.
     */
    private int configuredHoldMs = DEFAULT_HOLD_MS, activeHoldMs = DEFAULT_HOLD_MS;
    private boolean moved, drag;
    private enum Mode { UNDECIDED, SCROLL, PINCH, THREE, FINISHED }
    private Mode mode = Mode.UNDECIDED;
    private float startSpan, lastScale;

    TouchpadGesture(float slop, Output output) {
        this.slop = slop;
        this.output = output;
    }

    void setHoldDelayMs(int milliseconds) {
        configuredHoldMs = clampHoldMs(milliseconds);
    }

    int holdDelayMs() {
        return activeHoldMs;
    }

    long token() {
        return token;
    }

    int count() {
        return fingers.size();
    }

    boolean isDragging() {
        return drag;
    }

    boolean contains(int id) {
        return fingers.containsKey(id);
    }

    /**
     * The first finger resets all per-gesture state and advances token. Each additional finger
     * ends any drag and cancels an active pinch, then resets every finger's origin and the
     * averages to the current positions.
     */
    void down(int id, float x, float y, long time, int button) {
        if (fingers.isEmpty()) {
            token++;
            primary = id;
            started = time;
            activeHoldMs = configuredHoldMs;
            startX = lastX = x;
            startY = lastY = y;
            maxFingers = 1;
            moved = false;
            mode = Mode.UNDECIDED;
            tapButton = button;
        }
        fingers.put(id, new Point(x, y));
        if (fingers.size() > 1) {
            maxFingers = max(maxFingers, fingers.size());
            if (drag) {
                stopDrag();
                moved = true;
            }
            if (mode == Mode.PINCH) output.pinch(PINCH_CANCEL);
            if (maxFingers >= 3) {
                // THREE requires exactly three fingers arriving while undecided. For example,
                // adding a third finger to a scroll, or adding a fourth finger, gives FINISHED.
                mode = fingers.size() == 3 && mode == Mode.UNDECIDED && maxFingers == 3
                        ? Mode.THREE : Mode.FINISHED;
                moved = true;
            } else if (maxFingers == 2 && mode == Mode.UNDECIDED) {
                startSpan = span();
                lastScale = 1f;
            }
            for (Point finger : fingers.values()) finger.originX = finger.x;
            for (Point finger : fingers.values()) finger.originY = finger.y;
            startAverageX = lastAverageX = averageX();
            startAverageY = lastAverageY = averageY();
        }
    }

    /**
     * Unknown ids are ignored. Nothing is sent until finishMove.
     */
    void update(int id, float x, float y) {
        Point point = fingers.get(id);
        if (point != null) {
            point.x = x;
            point.y = y;
        }
    }

    /**
     * With two fingers, the gesture becomes a pinch when the span changes by more than 2·slop and
     * by at least 1.5 times the average movement; otherwise it becomes a scroll once the average
     * moves more than slop. For example, with slop 10 and a start span of 200, a span of 230 with
     * an average move of 5 becomes a pinch.
     */
    void finishMove() {
        if (mode == Mode.THREE || mode == Mode.FINISHED) return;
        if (fingers.size() == 2) {
            float averageX = averageX(), averageY = averageY(), span = span();
            double averageMove = Math.hypot(averageX - startAverageX, averageY - startAverageY);
            float spanChange = Math.abs(span - startSpan);
            if (mode == Mode.UNDECIDED) {
                if (startSpan >= slop && spanChange > 2f * slop && spanChange >= 1.5 * averageMove) {
                    mode = Mode.PINCH;
                    output.pinch(PINCH_BEGIN);
                } else if (averageMove > slop) mode = Mode.SCROLL;
                else return;
                moved = true;
            }
            if (mode == Mode.PINCH) {
                // The scale is clamped to 0.1–8, and a value equal to the last one is not sent
                // again.
                float scale = max(0.1f, min(8f, span / startSpan));
                if (scale != lastScale) output.pinch(scale);
                lastScale = scale;
                return;
            }
            if (averageX != lastAverageX || averageY != lastAverageY)
                output.scroll((averageX - lastAverageX) / 45f, -(averageY - lastAverageY) / 45f);
            lastAverageX = averageX;
            lastAverageY = averageY;
            return;
        }
        // Once a second finger has been down, the remaining finger no longer moves the pointer for
        // the rest of the gesture.
        if (maxFingers != 1) return;
        Point point = fingers.get(primary);
        if (point == null) return;
        if (Math.hypot(point.x - startX, point.y - startY) > slop) moved = true;
        // lastX and lastY advance even before movement begins, so motion within slop is dropped
        // rather than sent later.
        if (moved || drag) output.move(point.x - lastX, point.y - lastY);
        lastX = point.x;
        lastY = point.y;
    }

    /**
     * Starts a drag only for the current gesture's timer, with one finger that has never been
     * joined by another and has not moved, and only after the active delay has passed.
     */
    void hold(long timerToken, long now) {
        if (token != timerToken || fingers.size() != 1 || maxFingers != 1 || moved || drag
                || now - started < activeHoldMs) return;
        drag = true;
        output.button(BUTTON_LEFT, true);
        output.dragging(true);
    }

    void up(int id, long now) {
        if (!fingers.containsKey(id)) return;
        // The swipe is judged on the first lift, while all three fingers are still recorded. Every
        // finger must move at least 4·slop in the average's direction and 1.5 times its vertical
        // movement, and the average must travel at least 6·slop. A leftward swipe passes true.
        if (mode == Mode.THREE) {
            float total = averageX() - startAverageX;
            boolean cleanSwipe = true;
            for (Point finger : fingers.values()) {
                float horizontal = (finger.x - finger.originX) * Math.signum(total);
                cleanSwipe &= !(horizontal < 4f * slop)
                        && !(horizontal < 1.5f * Math.abs(finger.y - finger.originY));
            }
            if (cleanSwipe && Math.abs(total) >= 6f * slop) output.switchWindow(total < 0f);
        }
        if (mode == Mode.PINCH) output.pinch(PINCH_END);
        if (fingers.size() >= 2) mode = Mode.FINISHED;
        fingers.remove(id);
        if (!fingers.isEmpty()) {
            lastAverageX = averageX();
            lastAverageY = averageY();
            return;
        }
        if (drag) stopDrag();
        else if (!moved && now - started < max(DEFAULT_HOLD_MS, activeHoldMs)) {
            int button = maxFingers >= 2 ? BUTTON_RIGHT : tapButton;
            output.button(button, true);
            output.button(button, false);
        }
        token++;
    }

    /**
     * Sends no tap, releases any drag and invalidates pending hold timers.
     */
    void cancel() {
        if (mode == Mode.PINCH) output.pinch(PINCH_CANCEL);
        mode = Mode.FINISHED;
        stopDrag();
        fingers.clear();
        token++;
        moved = false;
    }

    private void stopDrag() {
        if (!drag) return;
        drag = false;
        output.button(BUTTON_LEFT, false);
        output.dragging(false);
    }

    /**
     * Requires at least two fingers; callers only use it when two or more fingers are down.
     */
    private float span() {
        Iterator<Point> iterator = fingers.values().iterator();
        Point a = iterator.next(), b = iterator.next();
        return (float) Math.hypot(a.x - b.x, a.y - b.y);
    }

    /**
     * Divides by the finger count, so this is only called while at least one finger is down.
     */
    private float averageX() {
        float total = 0;
        for (Point finger : fingers.values()) total += finger.x;
        return total / fingers.size();
    }

    private float averageY() {
        float total = 0;
        for (Point finger : fingers.values()) total += finger.y;
        return total / fingers.size();
    }
}
