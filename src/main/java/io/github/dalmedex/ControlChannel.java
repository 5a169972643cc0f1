/*
 * Serializes input switching by locking on the shared InputChannel. Both operations require an
 * idle channel, then begin a switch and a release on its epoch. suspend always ends by marking the
 * epoch failed. change runs the caller's work between a successful release and a resume.
 */
package io.github.dalmedex;

final class ControlChannel {
    interface Change {
        String run() throws Exception;
    }

    private final InputChannel input;

    ControlChannel(InputChannel input) {
        this.input = input;
    }

    void suspend() throws Exception {
        synchronized (input) {
            input.requireIdle();
            // The generation returned here is passed to release and resume, which ties both calls
            // to the switch started here.
            int switchGeneration = input.epoch.beginSwitch();
            input.epoch.beginRelease();
            try {
                input.release(switchGeneration);
            } finally {
                input.epoch.fail();
            }
        }
    }

    String change(Change change) throws Exception {
        synchronized (input) {
            input.requireIdle();
            SessionEpoch epoch = input.epoch;
            int switchGeneration = epoch.beginSwitch();
            epoch.beginRelease();
            try {
                if (!input.release(switchGeneration)) {
                    throw new IllegalStateException("输入状态已变化，请重试");
                }
                String result = change.run();
                if (!epoch.resume(switchGeneration)) {
                    throw new IllegalStateException("无法恢复输入，请重新连接");
                }
                return result;
            } catch (Exception firstFailure) {
                epoch.fail();
                throw firstFailure;
            }
        }
    }
}
