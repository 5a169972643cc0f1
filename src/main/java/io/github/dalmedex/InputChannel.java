/*
 * Runs input events one at a time against a SessionEpoch that decides whether each generation and
 * sequence is still accepted. It releases the channel through a callback before confirming the
 * release with that epoch.
 */
package io.github.dalmedex;

final class InputChannel {
    interface Event {
        void run() throws Exception;
    }

    final SessionEpoch epoch;
    private final Event release;
    private boolean dispatching;

    InputChannel(SessionEpoch epoch, Event release) {
        this.epoch = epoch;
        this.release = release;
    }

    synchronized boolean send(int generation, long sequence, Event event) throws Exception {
        // The lock is reentrant, so an event that calls send again reaches this check and is
        // refused.
        if (dispatching) throw new IllegalStateException("输入正在处理，请稍后重试");
        if (!epoch.acceptEvent(generation, sequence)) return false;
        dispatching = true;
        try {
            event.run();
            return true;
        } catch (Exception e) {
            // A failed event marks the epoch failed before the error propagates; the flag is still
            // cleared.
            epoch.fail();
            throw e;
        } finally {
            dispatching = false;
        }
    }

    void requireIdle() {
        if (dispatching) throw new IllegalStateException("输入正在处理，请稍后重试");
    }

    boolean release(int generation) throws Exception {
        // If the callback throws, confirmRelease is not reached.
        release.run();
        return epoch.confirmRelease(generation);
    }
}
