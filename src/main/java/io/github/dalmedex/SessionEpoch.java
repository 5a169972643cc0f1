/*
 * Holds thread-safe state for one input session. A generation invalidates old work, an event
 * sequence rejects stale or repeated events, and a small state machine governs switching.
 * beginSwitch pauses input and bumps generation, and beginRelease marks release as started.
 * confirmRelease records that release finished for that generation, and resume reactivates only
 * after that confirmation. fail blocks input until a new switch begins.
 */
package io.github.dalmedex;

/** Tracks the input generation, event sequence and switch state of a session. */
final class SessionEpoch {

    enum State { ACTIVE, PAUSED, RELEASING, FAILED }

    private int generation;
    private long sequence;
    private long acceptedSequence;
    private State state = State.ACTIVE;
    private boolean releaseConfirmed;

    synchronized int generation() {
        return generation;
    }

    synchronized long sequence() {
        return sequence;
    }

    synchronized State state() {
        return state;
    }

    synchronized boolean acceptsInput() {
        return state == State.ACTIVE;
    }

    synchronized long nextEvent() {
        // Returns -1 when not active, so no sequence number is issued.
        if (state != State.ACTIVE) return -1;
        return ++sequence;
    }

    synchronized boolean acceptEvent(int expectedGeneration, long eventSequence) {
        // Sequences must rise strictly within the current generation; after 5 is accepted, a later
        // 5 or 3 is refused.
        if (state != State.ACTIVE
                || generation != expectedGeneration
                || eventSequence <= acceptedSequence) {
            return false;
        }
        acceptedSequence = eventSequence;
        // Raises sequence so nextEvent continues past event numbers accepted from elsewhere.
        sequence = Math.max(sequence, eventSequence);
        return true;
    }

    synchronized boolean acceptGeneration(int expectedGeneration) {
        return generation == expectedGeneration && state != State.FAILED;
    }

    /** Rejects further input and starts a new generation. */
    synchronized int beginSwitch() {
        // A switch already in progress is refused; from ACTIVE or FAILED a new one starts.
        if (state == State.PAUSED || state == State.RELEASING) {
            throw new IllegalStateException("输入正在切换，请稍后重试");
        }
        state = State.PAUSED;
        releaseConfirmed = false;
        generation++;
        return generation;
    }

    synchronized void beginRelease() {
        // Has no effect from ACTIVE or FAILED.
        if (state == State.PAUSED || state == State.RELEASING) state = State.RELEASING;
    }

    synchronized boolean confirmRelease(int expectedGeneration) {
        if (generation != expectedGeneration || state != State.RELEASING) return false;
        releaseConfirmed = true;
        return true;
    }

    synchronized boolean resume(int expectedGeneration) {
        // Needs confirmRelease for this same generation; a newer beginSwitch changes the
        // generation and clears the confirmation.
        if (generation != expectedGeneration || !releaseConfirmed) return false;
        if (state != State.PAUSED && state != State.RELEASING) return false;
        state = State.ACTIVE;
        releaseConfirmed = false;
        return true;
    }

    synchronized void fail() {
        state = State.FAILED;
        releaseConfirmed = false;
    }
}
