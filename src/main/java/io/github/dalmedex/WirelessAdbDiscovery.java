/*
 * Finds the wireless-debugging pairing and connect ports and reports them to a Listener as a
 * (pairing, connect) pair. Two sources feed it. One is DNS-SD discovery of the two service types:
 * found services are resolved one at a time and kept only if the resolved host is an address of
 * this device. The other is a once-a-second read of a system property on a single worker thread,
 * whose value is used as the connect port when no connect service has resolved. The maps, queue
 * and resolve flags are touched only inside runnables on the main looper, and NSD callbacks and
 * the worker hand results back with main.post. start() begins both sources, and close() stops them
 * and clears all state, after which nothing more is reported.
 */
package io.github.dalmedex;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.Looper;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

final class WirelessAdbDiscovery implements AutoCloseable {
    private static final String PAIR = "_adb-tls-pairing._tcp.";
    private static final String CONNECT = "_adb-tls-connect._tcp.";
    /**
     * Caps the present map: once it holds 64 keys, a newly found service is ignored until one of
     * them is lost.
     */
    private static final int MAX_SERVICES = 64;
    /**
     * When this fires, the ports known so far are published, but resolving stays true, so the
     * in-flight resolve still blocks the queue until its callback arrives.
     */
    private static final int RESOLVE_TIMEOUT_MS = 6_000;
    /**
     * Counted per key. The retry delays are 1000 << min(failures, 3) ms, giving 1, 2, 4, 8 and 8
     * seconds for failures 0 to 4. A sixth failure drops the service from the queue.
     */
    private static final int MAX_RESOLVE_RETRIES = 5;

    interface Listener { void onPorts(int pairing, int connect); }
    /**
     * read() returns the raw property text. Any exception it throws is treated as port 0.
     */
    interface PortReader { String read() throws Exception; }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final NsdManager manager;
    private final Listener listener;
    private final PortReader portReader;
    private final ExecutorService portWorker;
    /**
     * Resolved, accepted ports keyed by "type/name". publish() scans this map to build each
     * report.
     */
    private final Map<String, Integer> ports = new HashMap<>();
    /**
     * Services currently advertised, by key. Queued or retried entries are acted on only while
     * they are the same object stored here, so an entry left over from a service that was lost, or
     * lost and found again, is skipped.
     */
    private final Map<String, NsdServiceInfo> present = new HashMap<>();
    private final Map<String, Integer> resolveFailures = new HashMap<>();
    /**
     * FIFO of services waiting to be resolved. Retries are pushed back onto the front.
     */
    private final ArrayDeque<NsdServiceInfo> pending = new ArrayDeque<>();
    private NsdManager.DiscoveryListener pairing, connection;
    /**
     * resolving is true while one resolveService call is outstanding; only one runs at a time.
     */
    private boolean started, resolving;
    /**
     * Both are volatile because the worker thread reads them. Comparing propertyGeneration with a
     * captured token discards property reads made before the latest start() or close().
     */
    private volatile boolean closed;
    private volatile long propertyGeneration;
    /**
     * Last parsed property value, or 0 when it is unset or invalid.
     */
    private int propertyPort;
    /**
     * Token for the current resolve. It is bumped on every finished resolve and on close(), so
     * callbacks that arrive late or twice are dropped.
     */
    private long resolutionGeneration;
    private Runnable resolveTimeout, resolveRetry, propertyPoll;

    WirelessAdbDiscovery(Context context, Listener listener) {
        // Default reader runs getprop for service.adb.tls.port. The worker thread is a daemon, so
        // it does not keep the process alive.
        this(context, listener, () -> CommandRunner.run(1_000L,
                "/system/bin/getprop", "service.adb.tls.port"),
                Executors.newSingleThreadExecutor(runnable -> {
                    Thread thread = new Thread(runnable, "Thor-adb-port");
                    thread.setDaemon(true);
                    return thread;
                }));
    }

    /**
     * The given executor is shut down by close(), so this object owns it. manager may be null, in
     * which case only the property source runs.
     */
    WirelessAdbDiscovery(Context context, Listener listener,
            PortReader portReader, ExecutorService portWorker) {
        manager = context.getApplicationContext().getSystemService(NsdManager.class);
        this.listener = listener;
        this.portReader = portReader;
        this.portWorker = portWorker;
    }

    /**
     * Runs on the main looper. It only works once: a second call, or any call after close(), does
     * nothing.
     */
    void start() {
        main.post(() -> {
            if (started || closed) return;
            started = true;
            propertyGeneration++;
            if (manager != null) {
                pairing = discover(PAIR);
                connection = discover(CONNECT);
            }
            pollProperty();
        });
    }

    /**
     * Each cycle schedules the next one only after its result is handled on the main looper, so
     * reads never overlap and the period is about one second plus the read time.
     */
    private void pollProperty() {
        if (closed || !started) return;
        long token = propertyGeneration;
        try {
            portWorker.execute(() -> {
                int port = 0;
                try { port = propertyPort(portReader.read()); }
                catch (InterruptedException e) { Thread.currentThread().interrupt(); }
                catch (Exception ignored) { }
                int candidate = port;
                // This is checked on the worker to avoid posting after close(). It is checked
                // again on the main looper because close() can happen in between.
                if (closed || token != propertyGeneration) return;
                main.post(() -> {
                    if (closed || token != propertyGeneration) return;
                    // The listener is told only when the value changes, so an unchanged property
                    // produces no repeat reports.
                    if (propertyPort != candidate) {
                        propertyPort = candidate;
                        publish();
                    }
                    propertyPoll = () -> {
                        propertyPoll = null;
                        pollProperty();
                    };
                    main.postDelayed(propertyPoll, 1_000);
                });
            });
        } catch (RejectedExecutionException ignored) { }
    }

    /**
     * Examples: " 37215\n" gives 37215, "0" gives 0, "99999" gives 0 because it is above 65535,
     * and "-1" or "" gives 0. The 1-to-5-digit regex means parseInt cannot overflow.
     */
    static int propertyPort(String value) {
        if (value == null) return 0;
        String text = value.trim();
        if (!text.matches("[0-9]{1,5}")) return 0;
        int port = Integer.parseInt(text);
        return port > 0 && port <= 65_535 ? port : 0;
    }

    /**
     * Registers one listener per service type. Every callback hops to the main looper before
     * touching shared state.
     */
    private NsdManager.DiscoveryListener discover(String type) {
        NsdManager.DiscoveryListener listener = new NsdManager.DiscoveryListener() {
            @Override public void onDiscoveryStarted(String ignored) { }
            @Override public void onDiscoveryStopped(String ignored) { }
            // A failed start still publishes, so the listener gets a report built from the
            // property port.
            @Override public void onStartDiscoveryFailed(String ignored, int code) {
                main.post(() -> {
                    if (!closed) publish();
                });
            }
            @Override public void onStopDiscoveryFailed(String ignored, int code) { }
            @Override public void onServiceFound(NsdServiceInfo service) {
                main.post(() -> {
                    if (closed || service == null) return;
                    String key = key(service);
                    // A key that is already present is not queued again, even if its earlier
                    // resolves failed.
                    if (present.containsKey(key) || present.size() >= MAX_SERVICES) return;
                    present.put(key, service);
                    pending.add(service);
                    resolveNext();
                });
            }
            // Removes every trace of the key, including queued entries, then publishes so its port
            // disappears from the report.
            @Override public void onServiceLost(NsdServiceInfo service) {
                main.post(() -> {
                    if (closed || service == null) return;
                    String key = key(service);
                    present.remove(key);
                    ports.remove(key);
                    resolveFailures.remove(key);
                    pending.removeIf(candidate -> key(candidate).equals(key));
                    publish();
                });
            }
        };
        try { manager.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, listener); }
        catch (RuntimeException ignored) { publish(); }
        return listener;
    }

    /**
     * Starts at most one resolve. It returns early while one is outstanding or while a retry delay
     * is pending.
     */
    private void resolveNext() {
        if (resolving || closed || resolveRetry != null) return;
        NsdServiceInfo next;
        // Discards queue entries that are no longer the exact object held in present.
        do {
            next = pending.poll();
        } while (next != null && present.get(key(next)) != next);
        if (next == null) return;
        NsdServiceInfo service = next;
        long token = ++resolutionGeneration;
        resolving = true;
        resolveTimeout = () -> {
            if (!closed && token == resolutionGeneration) {
                resolveTimeout = null;
                publish();
            }
        };
        main.postDelayed(resolveTimeout, RESOLVE_TIMEOUT_MS);
        try {
            manager.resolveService(service, new NsdManager.ResolveListener() {
                @Override
                public void onResolveFailed(NsdServiceInfo failed, int error) {
                    main.post(() -> {
                        // finishResolve accepts only the callback for the current token.
                        if (finishResolve(token)) retryOrContinue(service);
                    });
                }

                @Override
                public void onServiceResolved(NsdServiceInfo resolved) {
                    main.post(() -> {
                        if (!finishResolve(token)) return;
                        // The failure count is reset on any resolved callback, even when the
                        // result below is rejected.
                        resolveFailures.remove(key(service));
                        // The service must still be the one in present, the host must be an
                        // address of this device, and the port must be in 1..65535.
                        if (resolved != null
                                && present.get(key(service)) == service
                                && local(resolved.getHost())
                                && resolved.getPort() > 0 && resolved.getPort() <= 65_535) {
                            ports.put(key(service), resolved.getPort());
                            publish();
                        }
                        resolveNext();
                    });
                }
            });
        } catch (RuntimeException unsupported) {
            // A synchronous throw from resolveService is handled the same way as an asynchronous
            // failure.
            if (finishResolve(token)) retryOrContinue(service);
        }
    }

    /**
     * Puts the service back at the front and waits before resolving again. Because resolveRetry is
     * non-null, the whole queue pauses for the delay. A service that runs out of retries stays in
     * present without a port, so it is not retried until it is lost and found again.
     */
    private void retryOrContinue(NsdServiceInfo service) {
        String key = key(service);
        int failures = resolveFailures.getOrDefault(key, 0);
        if (present.get(key) == service && failures < MAX_RESOLVE_RETRIES) {
            resolveFailures.put(key, failures + 1);
            pending.addFirst(service);
            resolveRetry = () -> {
                resolveRetry = null;
                if (!closed) resolveNext();
            };
            main.postDelayed(resolveRetry, 1_000L << Math.min(failures, 3));
            return;
        }
        resolveNext();
    }

    /**
     * Returns true only for the first callback carrying the current token. Bumping the generation
     * makes any later callback for the same resolve return false. It also cancels the pending
     * timeout.
     */
    private boolean finishResolve(long token) {
        if (closed || token != resolutionGeneration) return false;
        resolutionGeneration++;
        resolving = false;
        if (resolveTimeout != null) {
            main.removeCallbacks(resolveTimeout);
            resolveTimeout = null;
        }
        return true;
    }

    /**
     * Type and name joined by "/". publish() matches on the type prefix without its trailing dot,
     * so the key matches whether or not the reported type keeps that dot.
     */
    private static String key(NsdServiceInfo service) {
        return service.getServiceType() + "/" + service.getServiceName();
    }

    /**
     * True for a loopback address or one bound to one of this device's interfaces. Null, the
     * wildcard address, or a failed lookup gives false.
     */
    static boolean local(InetAddress address) {
        if (address == null || address.isAnyLocalAddress()) return false;
        if (address.isLoopbackAddress()) return true;
        try {
            return NetworkInterface.getByInetAddress(address) != null;
        } catch (SocketException | SecurityException ignored) {
            return false;
        }
    }

    /**
     * If several services of one type have ports, whichever entry HashMap iteration yields last
     * wins. A value of 0 means unknown, and the connect port falls back to the property value.
     */
    private void publish() {
        if (closed) return;
        int pairingPort = 0, connectPort = 0;
        for (Map.Entry<String, Integer> entry : ports.entrySet()) {
            if (entry.getKey().startsWith("_adb-tls-pairing._tcp")) {
                pairingPort = entry.getValue();
            } else if (entry.getKey().startsWith("_adb-tls-connect._tcp")) {
                connectPort = entry.getValue();
            }
        }
        listener.onPorts(pairingPort, connectPort != 0 ? connectPort : propertyPort);
    }

    /**
     * Can be called from any thread. closed is set at once so the worker and posted runnables see
     * it, and the rest of the teardown is posted because that state belongs to the main looper.
     * shutdownNow interrupts a read that is in progress.
     */
    @Override
    public synchronized void close() {
        if (closed) return;
        closed = true;
        propertyGeneration++;
        portWorker.shutdownNow();
        main.post(() -> {
            // Invalidates the token of any in-flight resolve so its callback is dropped.
            resolutionGeneration++;
            resolving = false;
            if (resolveTimeout != null) {
                main.removeCallbacks(resolveTimeout);
                resolveTimeout = null;
            }
            if (resolveRetry != null) {
                main.removeCallbacks(resolveRetry);
                resolveRetry = null;
            }
            if (propertyPoll != null) {
                main.removeCallbacks(propertyPoll);
                propertyPoll = null;
            }
            propertyPort = 0;
            pending.clear();
            present.clear();
            ports.clear();
            resolveFailures.clear();
            // Stops both discoveries. Errors are ignored, for example when a listener was never
            // registered because discoverServices threw.
            if (manager != null) {
                if (pairing != null) try { manager.stopServiceDiscovery(pairing); }
                    catch (RuntimeException ignored) { }
                if (connection != null) try { manager.stopServiceDiscovery(connection); }
                    catch (RuntimeException ignored) { }
            }
        });
    }
}
