/*
 * Per-operation cancellation and submission state shared between the update worker thread and the
 * callers that cancel it. cancel moves state from ACTIVE to CANCELLED; beginSubmission moves it
 * from ACTIVE to SUBMITTING, and submissionComplete then sets SUBMITTED. Once submission has begun
 * cancel does nothing, and beginSubmission after a cancel throws.
 */
package io.github.dalmedex;

import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

final class UpdateTask {
    private static final int ACTIVE = 0;
    private static final int CANCELLED = 1;
    private static final int SUBMITTING = 2;
    private static final int SUBMITTED = 3;

    private final AtomicInteger state = new AtomicInteger(ACTIVE);
    private final AtomicReference<HttpURLConnection> connection = new AtomicReference<>();
    private volatile Thread worker;
    private volatile int sessionId = android.content.pm.PackageInstaller.SessionInfo.INVALID_ID;
    private boolean terminal;

    /**
     * A cancel that ran before the worker was registered could not interrupt it, so the thread is
     * interrupted here instead.
     */
    void worker(Thread thread) {
        worker = thread;
        if (cancelled()) thread.interrupt();
    }

    void sessionId(int value) { sessionId = value; }
    int sessionId() { return sessionId; }
    boolean terminal() { return terminal; }
    void markTerminal() { terminal = true; }
    boolean cancelled() { return state.get() == CANCELLED; }
    boolean submitted() { return state.get() == SUBMITTED; }

    void check() throws InterruptedIOException {
        if (cancelled()) {
            throw new InterruptedIOException("更新已取消");
        }
    }

    /**
     * The connection is stored before the second cancel check. A cancel that ran before the store
     * could not see the connection, so that check disconnects it here and throws.
     */
    void connection(HttpURLConnection value) throws InterruptedIOException {
        check();
        connection.set(value);
        if (cancelled()) {
            disconnect(value);
            check();
        }
    }

    void disconnect(HttpURLConnection value) {
        if (value == null) return;
        // Clears the slot only if it still holds this connection, leaving a newer one in place.
        connection.compareAndSet(value, null);
        value.disconnect();
    }

    /**
     * Only the first cancel from ACTIVE acts, and getAndSet hands the connection to exactly one
     * closer thread.
     */
    void cancel() {
        if (!state.compareAndSet(ACTIVE, CANCELLED)) return;
        Thread current = worker;
        if (current != null) current.interrupt();
        HttpURLConnection current_connection = connection.getAndSet(null);
        if (current_connection != null) {
            // Disconnecting may block, so it runs off the caller's thread.
            Thread closer = new Thread(current_connection::disconnect, "Thor-update-cancel");
            closer.setDaemon(true);
            closer.start();
        }
    }

    void beginSubmission() throws InterruptedIOException {
        if (!state.compareAndSet(ACTIVE, SUBMITTING)) {
            throw new InterruptedIOException("更新已取消");
        }
    }

    void submissionComplete() {
        state.set(SUBMITTED);
    }
}
