/*
 * Batches pointer movement, scroll and pinch updates for 12 ms, then sends them to Output as one
 * motion call with summed deltas plus the latest pinch ratio. Each batch is stamped with the
 * generation current when it began, and it is dropped if that generation no longer matches.
 * Buttons, release and non-positive pinches flush first, so they reach Output after the movement
 * queued before them.
 */
package io.github.dalmedex;

import java.util.function.IntSupplier;

final class PointerEventQueue {
    interface Scheduler {
        void postDelayed(Runnable task, long delayMillis);
        void removeCallbacks(Runnable task);
    }

    interface Output {
        void motion(int generation, float dx, float dy, float scrollX, float scrollY);
        void button(int button, boolean down);
        default void pinch(float ratio) {}
        void release();
    }

    private final Scheduler scheduler;
    private final Output output;
    private final IntSupplier generation;
    private float x;
    private float y;
    private float scrollX;
    private float scrollY;
    private float pinchScale;
    private int pendingGeneration;
    private Runnable pending;

    PointerEventQueue(Scheduler scheduler, Output output, IntSupplier generation) {
        this.scheduler = scheduler;
        this.output = output;
        this.generation = generation;
    }

    void move(float deltaX, float deltaY) {
        prepare();
        x += deltaX;
        y += deltaY;
        schedule();
    }

    void scroll(float deltaX, float deltaY) {
        prepare();
        scrollX += deltaX;
        scrollY += deltaY;
        schedule();
    }

    /**
     * A non-positive ratio is sent straight through after a flush. A positive one replaces the
     * stored scale rather than multiplying it, so pinch(1.1) then pinch(1.2) within one window
     * sends 1.2.
     */
    void pinch(float ratio) {
        if (ratio <= 0) {
            flush();
            output.pinch(ratio);
            return;
        }
        prepare();
        pinchScale = ratio;
        schedule();
    }

    void button(int button, boolean down) {
        flush();
        output.button(button, down);
    }

    void release() {
        flush();
        output.release();
    }

    private void prepare() {
        // Discards a batch left from an older generation, losing its deltas, so the new input
        // starts a fresh batch.
        if (pending != null && pendingGeneration != generation.getAsInt()) cancel();
        if (pending == null) pendingGeneration = generation.getAsInt();
    }

    private void schedule() {
        if (pending != null) return;
        pending = new Runnable() {
            @Override
            public void run() {
                // A runnable that was cancelled or replaced after being posted finds pending
                // changed and does nothing.
                if (pending == this) flush();
            }
        };
        scheduler.postDelayed(pending, 12L);
    }

    private void flush() {
        Runnable task = pending;
        if (task == null) return;
        // Values are copied first because cancel zeroes them and clears pending, so any call made
        // from Output starts a new batch. Example: move(3,4) then move(1,-4) yields motion(gen, 4,
        // 0, 0, 0), and an all-zero sum sends no motion.
        int queuedGeneration = pendingGeneration;
        float flushX = x;
        float flushY = y;
        float flushScrollX = scrollX;
        float flushScrollY = scrollY;
        float flushPinch = pinchScale;
        cancel();
        if (queuedGeneration == generation.getAsInt() && (flushX != 0 || flushY != 0
                || flushScrollX != 0 || flushScrollY != 0)) {
            output.motion(queuedGeneration, flushX, flushY, flushScrollX, flushScrollY);
        }
        if (queuedGeneration == generation.getAsInt() && flushPinch > 0) output.pinch(flushPinch);
    }

    void cancel() {
        if (pending != null) scheduler.removeCallbacks(pending);
        pending = null;
        x = 0;
        y = 0;
        scrollX = 0;
        scrollY = 0;
        pinchScale = 0;
    }
}
