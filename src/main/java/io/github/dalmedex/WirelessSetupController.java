/*
 * Runs wireless debugging setup as one process-wide instance: it pairs and connects over wireless
 * ADB, sends the control-server start command, and reports progress to attached listeners. Each
 * attempt from pair or activate gets a new generation id. The worker thread checks current(id)
 * after every blocking step, and cancel moves the generation on so stale work stops quietly and
 * its posted updates are dropped. Port discovery runs while any listener is attached or an attempt
 * is busy, and a separate discovery generation discards callbacks from a closed search. All
 * listener notifications are delivered on the main thread.
 */
package io.github.dalmedex;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Keeps wireless setup, discovery, and control startup connected between pages. */
final class WirelessSetupController {
    /**
     * Gets no arguments; on each call, listeners re-read the synchronized getters to get the
     * current state.
     */
    interface Listener {
        void changed();
    }

    private static final String CONNECTED = "已连接。";
    /**
     * How long pairing waits for discovery to report a connection port when the caller passed 0.
     */
    private static final long CONNECTION_PORT_WAIT_MS = 5000;

    private static WirelessSetupController instance;

    /**
     * Created lazily with the application context, so the singleton never keeps an activity alive.
     */
    static synchronized WirelessSetupController get(Context context) {
        if (instance == null) {
            instance = new WirelessSetupController(context.getApplicationContext());
        }
        return instance;
    }

    private final Context app;
    private final String sessionId = UUID.randomUUID().toString();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so attempts run one at a time; the busy flag in begin already refuses a
     * second attempt while one is running.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Set<Listener> listeners = new HashSet<>();
    private final Runnable shellChanged = this::changed;

    private WirelessAdbDiscovery discovery;
    private WirelessAdb active;
    /**
     * Id of the newest attempt; cancel also increments it, so an id equals it only until the next
     * begin or cancel.
     */
    private long generation;
    /**
     * Equals generation only when that attempt finished with the connected message; otherwise it
     * is 0.
     */
    private long completedGeneration;
    private long discoveryGeneration;
    private boolean busy;
    /**
     * Set when pairing succeeded but no connection port was known; the next begin or cancel clears
     * it.
     */
    private boolean needsConnectionPort;
    private boolean discoveryFailed;
    private boolean connectionFailed;
    private int pairingPort;
    private int connectionPort;
    private String message = "";

    private WirelessSetupController(Context context) {
        app = context;
        ShellAccess.initialize(app);
        ShellAccess.addListener(shellChanged);
    }

    /**
     * Starting discovery does nothing if a search is already running; the immediate callback lets
     * the new listener render the current state.
     */
    void attach(Listener listener) {
        listeners.add(listener);
        startDiscovery();
        listener.changed();
    }

    /**
     * Discovery keeps running if other listeners remain or an attempt is in progress; finish and
     * cancel check this again later.
     */
    void detach(Listener listener) {
        listeners.remove(listener);
        stopDiscoveryIfIdle();
    }

    String sessionId() {
        return sessionId;
    }

    synchronized boolean busy() {
        return busy;
    }

    synchronized boolean discoveryFailed() {
        return discoveryFailed;
    }

    synchronized boolean connectionFailed() {
        return connectionFailed;
    }

    synchronized boolean needsConnectionPort() {
        // Hidden while an attempt runs and once the control server already reports ready.
        return needsConnectionPort && !busy && !ShellAccess.isEmbeddedReady();
    }

    synchronized boolean isRunning(long id) {
        // begin returns 0 when it refuses to start, so the id > 0 test keeps that value from ever
        // matching.
        return id > 0 && current(id);
    }

    synchronized boolean isConnected(long id) {
        // Example: attempt 3 finishes connected, so completedGeneration is 3; a later cancel moves
        // generation to 4, and isConnected(3) becomes false even if the server is still up.
        return id > 0 && generation == id && !busy && completedGeneration == id
                && ShellAccess.isEmbeddedReady();
    }

    synchronized String message() {
        // Report a lost control server after a successful connection.
        return CONNECTED.equals(message) && !ShellAccess.isEmbeddedReady()
                ? "连接已断开。请开启无线调试，再点击启动服务。"
                : message;
    }

    synchronized int pairingPort() {
        return pairingPort;
    }

    synchronized int connectionPort() {
        return connectionPort;
    }

    boolean wasPaired() {
        return WirelessAdb.wasPaired(app);
    }

    /**
     * stopDiscovery resets both ports to 0, so the fields read 0 until the new search reports.
     */
    void discover() {
        stopDiscovery();
        startDiscovery();
    }

    private void startDiscovery() {
        if (discovery != null) return;
        // The callback captures this id, and stopDiscovery increments the counter. Example: the
        // search started as id 1 and a stop makes the counter 2, so a late callback tagged 1 is
        // ignored.
        long id = ++discoveryGeneration;
        synchronized (this) {
            discoveryFailed = false;
        }
        discovery = new WirelessAdbDiscovery(app, (newPairingPort, newConnectionPort) -> {
            if (id != discoveryGeneration) return;
            synchronized (this) {
                pairingPort = newPairingPort;
                connectionPort = newConnectionPort;
            }
            changed();
        });
        try {
            discovery.start();
        } catch (RuntimeException error) {
            stopDiscovery();
            synchronized (this) {
                discoveryFailed = true;
                message = "未能搜索无线调试。可手动填写系统页面中的端口。";
            }
            changed();
        }
    }

    private void stopDiscovery() {
        // Incremented before close so callbacks that arrive while closing are already stale.
        discoveryGeneration++;
        if (discovery != null) {
            discovery.close();
            discovery = null;
        }
        synchronized (this) {
            pairingPort = 0;
            connectionPort = 0;
        }
    }

    private void stopDiscoveryIfIdle() {
        if (listeners.isEmpty() && !busy()) stopDiscovery();
    }

    long pair(int newPairingPort, String pairingCode, int newConnectionPort) {
        return begin(newPairingPort, pairingCode, newConnectionPort, true);
    }

    long activate(int newConnectionPort) {
        return begin(0, null, newConnectionPort, false);
    }

    /**
     * Claims busy and a fresh generation under the lock, then starts discovery so
     * waitConnectionPort can see a discovered port; returns 0 without side effects if an attempt
     * already owns busy.
     */
    private long begin(int newPairingPort, String pairingCode, int newConnectionPort,
            boolean pairFirst) {
        final long id;
        synchronized (this) {
            if (busy) return 0;
            busy = true;
            id = ++generation;
            completedGeneration = 0;
            needsConnectionPort = false;
            connectionFailed = false;
            message = pairFirst ? "正在配对…" : "正在连接无线调试…";
        }
        startDiscovery();
        changed();
        worker.execute(() ->
                run(id, newPairingPort, pairingCode, newConnectionPort, pairFirst));
        return id;
    }

    /**
     * Steps run in order: pair if requested, connect, send the start command, then poll for
     * readiness. After a cancel, the early returns skip finish, because cancel has already cleared
     * busy and set its own message.
     */
    private void run(long id, int newPairingPort, String pairingCode, int newConnectionPort,
            boolean pairFirst) {
        WirelessAdb adb = null;
        boolean paired = false;
        boolean adbConnected = false;
        try {
            if (!current(id)) return;
            adb = new WirelessAdb(app);
            // The generation is checked again under the same lock that cancel uses, so a cancel
            // either sees this adb in active and closes it, or the check here fails and adb is
            // closed here.
            synchronized (this) {
                if (!current(id)) {
                    adb.close();
                    return;
                }
                active = adb;
            }
            if (pairFirst) {
                adb.pair(newPairingPort, pairingCode);
                paired = true;
                if (!current(id)) return;
                progress(id, "配对已完成，正在连接…");
                // A connection port of 0 means the field was empty, so the port discovered after
                // pairing is used.
                if (newConnectionPort == 0) {
                    progress(id, "配对已完成，正在查找连接端口…");
                    newConnectionPort = waitConnectionPort(id);
                    if (!current(id)) return;
                }
                if (newConnectionPort == 0) {
                    // ready=true sets needsConnectionPort, so the UI asks for a port while keeping
                    // the completed pairing.
                    finish(id, "配对已完成，服务尚未启动。请填写连接端口并启动服务。", true);
                    return;
                }
            }
            if (!current(id)) return;
            adb.connect(newConnectionPort);
            if (!current(id)) return;
            adbConnected = true;
            progress(id, "正在启动控制服务…");
            String command = ShellAccess.startCommand(app);
            if (!current(id)) return;
            adb.shell(command, 10_000);
            // Polls every 100 ms for up to 10 s, and stops early on readiness or cancellation.
            long deadline = SystemClock.elapsedRealtime() + 10_000;
            while (current(id) && !ShellAccess.isEmbeddedReady()
                    && SystemClock.elapsedRealtime() < deadline) {
                Thread.sleep(100);
            }
            if (!current(id)) return;
            if (ShellAccess.isEmbeddedReady()) {
                finish(id, CONNECTED);
            } else {
                finish(id, "服务未能启动。请保持无线调试开启，再点击启动服务重试。");
            }
        } catch (LinkageError e) {
            if (current(id)) {
                finish(id, "此设备无法加载无线调试组件，请使用兼容连接或电脑连接");
            }
        } catch (Exception e) {
            if (!current(id)) return;
            boolean canReconnect;
            synchronized (this) {
                // True only for a failure at the connect step: nothing was connected yet, and
                // either no pairing was requested or pairing succeeded. For example, pairFirst
                // with paired false gives false, and the pairing-failure message is shown.
                canReconnect = current(id) && !adbConnected && (!pairFirst || paired);
                if (current(id)) connectionFailed = canReconnect;
            }
            finish(id, adbConnected
                    ? "服务启动失败。请保持无线调试开启后重试。"
                    : pairFirst && !paired
                    ? "配对失败。请保持系统配对窗口打开，检查六位配对码和配对端口后重试。"
                    : "连接失败。请检查无线调试是否开启，并填写首页的连接端口。授权已失效时，请重新配对。");
        } finally {
            // active is cleared only if it still refers to this adb, because cancel may already
            // have taken it and set it to null.
            if (adb != null) adb.close();
            synchronized (this) {
                if (active == adb) active = null;
            }
        }
    }

    /**
     * Returns the first port from 1 to 65535 that the discovery callback has stored, or 0 on
     * timeout or cancellation.
     */
    private int waitConnectionPort(long id) throws InterruptedException {
        long deadline = SystemClock.elapsedRealtime() + CONNECTION_PORT_WAIT_MS;
        while (current(id)) {
            synchronized (this) {
                if (connectionPort > 0 && connectionPort <= 65535) return connectionPort;
            }
            if (SystemClock.elapsedRealtime() >= deadline) return 0;
            Thread.sleep(100);
        }
        return 0;
    }

    /**
     * Both finish and cancel clear busy, so after either one this is false for every id.
     */
    private synchronized boolean current(long id) {
        return busy && generation == id;
    }

    /**
     * Posted to the main thread; if the attempt was cancelled before the post runs, the text is
     * dropped.
     */
    private void progress(long id, String text) {
        main.post(() -> {
            synchronized (this) {
                if (!current(id)) return;
                message = text;
            }
            changed();
        });
    }

    private void finish(long id, String text) {
        finish(id, text, false);
    }

    /**
     * Runs on the main thread and applies only to the latest attempt. It ends busy, records
     * completedGeneration only on success, and calls BootAutoConnect.initializeDefault only on
     * success.
     */
    private void finish(long id, String text, boolean ready) {
        main.post(() -> {
            synchronized (this) {
                if (!current(id)) return;
                busy = false;
                message = text;
                needsConnectionPort = ready;
                completedGeneration = CONNECTED.equals(text) ? id : 0;
            }
            if (CONNECTED.equals(text)) BootAutoConnect.initializeDefault(app, null);
            changed();
            stopDiscoveryIfIdle();
        });
    }

    /**
     * The forced form ignores the id, so it stops whatever attempt or port prompt is current.
     */
    void cancel() {
        cancel(0, true);
    }

    void cancel(long id) {
        cancel(id, false);
    }

    private void cancel(long id, boolean force) {
        WirelessAdb adb;
        synchronized (this) {
            // Also allows cancelling the waiting-for-port state that remains after pairing
            // succeeds.
            boolean canCancel = busy || needsConnectionPort;
            if (!canCancel || (!force && (id <= 0 || generation != id))) return;
            // Moving the generation on makes current(id) false for the running worker, so its
            // pending progress and finish posts are discarded.
            generation++;
            completedGeneration = 0;
            needsConnectionPort = false;
            busy = false;
            adb = active;
            active = null;
            message = "已取消。若控制服务已启动，可以继续使用。";
        }
        // Closed outside the lock so a slow close does not block the getters.
        if (adb != null) adb.close();
        changed();
        stopDiscoveryIfIdle();
    }

    private void changed() {
        // Calls from other threads are re-posted, so listeners always run on the main looper.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post(this::changed);
            return;
        }
        // Iterates over a copy so a listener may attach or detach during the callback.
        for (Listener listener : new HashSet<>(listeners)) listener.changed();
    }
}
