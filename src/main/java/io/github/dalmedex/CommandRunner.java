/*
 * Runs an external command with stderr merged into stdout, reads its output on a daemon thread,
 * and returns it as UTF-8 text. The caller waits on a latch, and the reader releases it only after
 * the stream ends and the process exits. A timeout, a read failure, oversized output or a nonzero
 * exit each becomes an IOException, and a still-running process is killed on the way out.
 */
package io.github.dalmedex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

final class CommandRunner {
    /**
     * Output cap in bytes. Bytes past it are dropped and flagged, so the call fails rather than
     * returning partial output.
     */
    private static final int MAX_OUTPUT = 1048576;

    static String run(long timeoutMillis, String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        AtomicReference<IOException> outputError = new AtomicReference<>();
        AtomicBoolean truncated = new AtomicBoolean();
        CountDownLatch completed = new CountDownLatch(1);
        Thread reader = new Thread(() -> {
            try (InputStream stream = process.getInputStream()) {
                byte[] data = new byte[4096];
                int count;
                while ((count = stream.read(data)) != -1) {
                    // Example: with 1048000 bytes buffered and a 4096-byte read, remaining is 576,
                    // so 576 bytes are kept and truncated is set. Reading still continues so the
                    // pipe drains.
                    int remaining = MAX_OUTPUT - buffer.size();
                    int kept = Math.min(count, remaining);
                    if (kept > 0) buffer.write(data, 0, kept);
                    if (kept < count) truncated.set(true);
                }
                // Waiting here means the process has exited before the latch opens, so the
                // exitValue call below has a value to return.
                process.waitFor();
            } catch (IOException exception) {
                outputError.set(exception);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
                outputError.set(new IOException(exception));
            } finally {
                // Counted down on every path, so the caller never waits past the timeout because
                // the reader failed.
                completed.countDown();
            }
        }, "Thor-command-output");
        reader.setDaemon(true);
        reader.start();
        try {
            if (!completed.await(timeoutMillis, TimeUnit.MILLISECONDS)) {
                throw new IOException("系统输入服务响应超时，请重试");
            }
            if (outputError.get() != null) throw outputError.get();
            if (truncated.get()) throw new IOException("System command output exceeds the size limit");
            String output = buffer.toString("UTF-8");
            // On a nonzero exit, the trimmed combined output becomes the exception message.
            if (process.exitValue() != 0) throw new IOException(output.trim());
            return output;
        } finally {
            // Runs on timeout and on every error, so a hung command does not outlive the call.
            if (process.isAlive()) process.destroyForcibly();
        }
    }
}
