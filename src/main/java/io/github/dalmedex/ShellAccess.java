/*
 * Keeps one app-wide link to a privileged backend and hands out CONTROL and WATCH service binders
 * to ServiceConnection callers. The preferred backend is a separately launched server process.
 * startCommand builds the shell line that starts it, reconnect or the provider's prepare step
 * issues a nonce, and accept checks the server's binder before storing it in server. With no
 * server attached, bind falls back to Shizuku user services. Binding changes run under
 * backendLock, the map and nonce fields under the class monitor, and every callback is posted to
 * the main thread.
 */
package io.github.dalmedex;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;

import java.io.DataOutputStream;
import java.security.SecureRandom;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantLock;

import rikka.shizuku.Shizuku;

final class ShellAccess {
    /**
     * All listener and ServiceConnection callbacks are posted here, so callers always receive them
     * on the main thread.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs socket handshakes, HELLO checks and fallback validation in submission
     * order, so two of these tasks never overlap.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Copy-on-write lets changed iterate on the main thread while other threads add or remove
     * listeners.
     */
    private static final CopyOnWriteArrayList<Runnable> listeners = new CopyOnWriteArrayList<>();
    /**
     * Keyed by identity, so connections that compare equal still get separate entries; read and
     * changed only while holding the ShellAccess class monitor.
     */
    private static final Map<ServiceConnection, Binding> bindings = new IdentityHashMap<>();
    /**
     * Taken around every bind, unbind, fallback validation and server takeover so these never
     * interleave; the shown code always takes it before the class monitor, never while holding it.
     */
    private static final ReentrantLock backendLock = new ReentrantLock();
    private static Context app;
    /**
     * Set only by accept after a successful HELLO, and cleared by lost when that same binder dies.
     */
    private static volatile IBinder server;
    /**
     * The single outstanding nonce: each newNonce overwrites it, so only the latest one can
     * attach, and accept clears it once a server is stored.
     */
    private static String pendingNonce;
    /**
     * Deadline on the elapsedRealtime clock, 30000 ms after the nonce was issued.
     */
    private static long nonceExpires;

    /**
     * One caller's binding. manager is the server binder it came through, or null for a Shizuku
     * fallback, which then uses fallback and transport to bind and unbind.
     */
    private static final class Binding {
        final int kind;
        final IBinder manager;
        volatile IBinder service;
        final Shizuku.UserServiceArgs fallback;
        /**
         * True while a fallback is being torn down on purpose, so its transport's
         * onServiceDisconnected is not passed on to the caller.
         */
        volatile boolean replacing;
        ServiceConnection transport;

        Binding(int kind, IBinder manager, IBinder service, Shizuku.UserServiceArgs fallback) {
            this.kind = kind;
            this.manager = manager;
            this.service = service;
            this.fallback = fallback;
        }
    }

    private ShellAccess() {
    }

    static synchronized void initialize(Context context) {
        if (app != null) return;
        // Uses the given context itself when getApplicationContext returns null.
        app = context.getApplicationContext() == null ? context : context.getApplicationContext();
        // The sticky variant also fires at once if Shizuku's binder has already arrived, so
        // listeners learn the current state.
        Shizuku.addBinderReceivedListenerSticky(ShellAccess::changed);
        Shizuku.addBinderDeadListener(ShellAccess::changed);
        Shizuku.addRequestPermissionResultListener((code, result) -> changed());
        // Tries the embedded server straight away; if none is listening, the socket attempt just
        // fails quietly.
        reconnect();
    }

    static void addListener(Runnable action) {
        listeners.addIfAbsent(action);
        // Runs the new listener once right away so it sees the current state without waiting for a
        // change.
        main.post(action);
    }

    static void removeListener(Runnable action) {
        listeners.remove(action);
    }

    private static void changed() {
        main.post(() -> {
            for (Runnable action : listeners) action.run();
        });
    }

    static boolean isEmbeddedReady() {
        IBinder current = server;
        // A server whose binder has died but that lost has not cleared yet counts as not ready.
        return current != null && current.isBinderAlive();
    }

    static boolean isReady() {
        if (isEmbeddedReady()) return true;
        try {
            // Shizuku counts only if its binder answers, its version is at least 13 and permission
            // is granted; any RuntimeException from these calls means not ready.
            return Shizuku.pingBinder() && Shizuku.getVersion() >= 13
                    && Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED;
        } catch (RuntimeException e) {
            return false;
        }
    }

    static synchronized void reconnect() {
        if (app == null || isEmbeddedReady()) return;
        // The nonce is created before the task is queued; the server must later present this exact
        // value in attach.
        String nonce = newNonce();
        Context current = app;
        worker.execute(() -> {
            // Any failure, including no listener on the socket, is swallowed; the server stays
            // unattached until a later reconnect.
            try (LocalSocket socket = new LocalSocket()) {
                // The socket name embeds the app uid, e.g. uid 10123 gives
                // io.github.dalmedex.shell.10123.
                socket.connect(new LocalSocketAddress(ShellProtocol.socketName(
                        current.getApplicationInfo().uid)));
                socket.setSoTimeout(1500);
                // The nonce is written only if the peer's uid is 2000 or 0, so any other process
                // listening on that name never receives it.
                if (!ShellProtocol.privileged(socket.getPeerCredentials().getUid())) return;
                DataOutputStream output = new DataOutputStream(socket.getOutputStream());
                output.writeUTF(nonce);
                // Packs protocol version 2 with the installed version code, as
                // ShellProtocol.connectionVersion shows.
                output.writeLong(ShellProtocol.connectionVersion(version(current)));
                output.flush();
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Synchronized so pendingNonce and nonceExpires always change together.
     */
    private static synchronized String newNonce() {
        byte[] random = new byte[32];
        new SecureRandom().nextBytes(random);
        StringBuilder value = new StringBuilder(64);
        // Masking with 0xff turns a byte of -1 into 255, printed as ff; 32 bytes give the 64
        // lowercase hex digits that ShellProtocol.nonce demands.
        for (byte item : random) value.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        pendingNonce = value.toString();
        nonceExpires = SystemClock.elapsedRealtime() + 30000;
        return pendingNonce;
    }

    /**
     * Any nonce issued earlier stops being accepted once this returns.
     */
    static String prepareNonce() {
        return newNonce();
    }

    static String startCommand(Context context) {
        initialize(context);
        String nonce = newNonce();
        String apk = context.getApplicationInfo().sourceDir;
        // The APK path must lie under /data/app/ and end in .apk; anything else, including null,
        // throws IllegalStateException.
        if (apk == null || !apk.startsWith("/data/app/") || !apk.endsWith(".apk"))
            throw new IllegalStateException("无法读取应用安装位置");
        // trap '' HUP, setsid and redirecting all three streams let the server outlive the shell
        // running this line, and the trailing & returns at once. The server gets the app uid,
        // version code and nonce as arguments.
        return "trap '' HUP; CLASSPATH=" + ShellProtocol.quote(apk) + " /system/bin/setsid "
                + "/system/bin/app_process /system/bin " + ShellServer.class.getName() + " "
                + context.getApplicationInfo().uid + " " + version(context) + " "
                + nonce + " </dev/null >/dev/null 2>&1 &";
    }

    private static long version(Context context) {
        try {
            // The installed version code of PACKAGE; if the package is not found this throws
            // IllegalStateException.
            return context.getPackageManager().getPackageInfo(ShellProtocol.PACKAGE, 0)
                    .getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    static int userServiceVersion() {
        // Returns 1 before initialize has stored a context.
        if (app == null) return 1;
        return ShellProtocol.userServiceVersion(version(app));
    }

    static void accept(IBinder from, String nonce) {
        synchronized (ShellAccess.class) {
            // Silently ignores a null binder, a malformed or non-matching nonce, or one older than
            // 30 s.
            if (from == null || !ShellProtocol.nonce(nonce) || !nonce.equals(pendingNonce)
                    || SystemClock.elapsedRealtime() > nonceExpires) return;
        }
        worker.execute(() -> {
            try {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(ShellProtocol.DESCRIPTOR);
                    // The reply must carry protocol VERSION, a manager version equal to this app's
                    // version code and this app's uid, in that order; otherwise the
                    // SecurityException is logged by the outer catch.
                    transact(from, ShellProtocol.HELLO, data, reply);
                    if (reply.readInt() != ShellProtocol.VERSION
                            || reply.readLong() != ShellProtocol.managerVersion(version(app))
                            || reply.readInt() != app.getApplicationInfo().uid)
                        throw new SecurityException("Unexpected manager");
                } finally {
                    data.recycle();
                    reply.recycle();
                }
                // Declared outside the try so the finally block can notify every connection that
                // was actually taken over.
                ArrayList<Map.Entry<ServiceConnection, Binding>> replacements = new ArrayList<>();
                backendLock.lock();
                try {
                    ArrayList<Map.Entry<ServiceConnection, Binding>> previous = new ArrayList<>();
                    synchronized (ShellAccess.class) {
                        // A newer nonce may have been issued while HELLO ran; the newer one wins
                        // and this attach is dropped.
                        if (!nonce.equals(pendingNonce)) return;
                        // Gathers the Shizuku fallbacks, marked by a null manager; snapshots are
                        // used because the map is changed later.
                        for (Map.Entry<ServiceConnection, Binding> entry : bindings.entrySet())
                            if (entry.getValue().manager == null)
                                previous.add(new AbstractMap.SimpleImmutableEntry<>(entry));
                        // Marked before stopping so their transports' disconnect callbacks are
                        // swallowed.
                        for (Map.Entry<ServiceConnection, Binding> entry : previous)
                            entry.getValue().replacing = true;
                    }
                    Exception stopFailure = null;
                    for (Map.Entry<ServiceConnection, Binding> entry : previous) {
                        try {
                            // Each fallback is removed only if the map still holds that same
                            // Binding, so a connection rebound meanwhile keeps its new entry.
                            stopFallback(entry.getValue());
                            synchronized (ShellAccess.class) {
                                if (bindings.remove(entry.getKey(), entry.getValue()))
                                    replacements.add(entry);
                            }
                        } catch (Exception e) {
                            // Keeps the first failure but still stops the rest; clearing replacing
                            // lets later disconnects of a failed one reach its caller.
                            if (stopFailure == null) stopFailure = e;
                            entry.getValue().replacing = false;
                        }
                    }
                    // Throwing here leaves server unset, so later binds keep using Shizuku, while
                    // fallbacks already removed are still notified in finally.
                    if (stopFailure != null) throw stopFailure;
                    synchronized (ShellAccess.class) {
                        if (!nonce.equals(pendingNonce)) return;
                        // Linking before the aliveness check covers both cases: a death before the
                        // check throws here, a later one reaches lost.
                        from.linkToDeath(() -> lost(from), 0);
                        if (!from.isBinderAlive()) throw new RemoteException("控制服务已停止");
                        // Clearing the nonce makes it single-use.
                        pendingNonce = null;
                        server = from;
                    }
                } finally {
                    backendLock.unlock();
                    // Disconnect callbacks are queued only after the lock is released;
                    // notifyDisconnected skips any connection that has been bound again.
                    for (Map.Entry<ServiceConnection, Binding> entry : replacements)
                        notifyDisconnected(entry.getKey(), entry.getValue().kind);
                }
                // Listeners hear of the new server only when the takeover succeeded.
                changed();
            } catch (Exception e) {
                DiagnosticLog.record("shell_connection", e);
            }
        });
    }

    /**
     * Unbinds a Shizuku fallback with removal requested, then waits up to 10 s for the old service
     * binder to die; with no service binder it only unbinds.
     */
    private static void stopFallback(Binding binding) throws Exception {
        IBinder current = binding.service;
        CountDownLatch stopped = new CountDownLatch(1);
        IBinder.DeathRecipient death = stopped::countDown;
        if (current != null) {
            try {
                current.linkToDeath(death, 0);
            } catch (RemoteException already) {
                // linkToDeath throwing means the binder is already dead, so the wait is released
                // at once.
                stopped.countDown();
            }
        }
        try {
            try {
                Shizuku.unbindUserService(binding.fallback, binding.transport, true);
            } catch (Exception failure) {
                // An unbind failure is ignored only when the old service binder is already dead.
                if (current == null || current.isBinderAlive()) throw failure;
            }
            // Waits only while the binder is alive; a timeout throws TimeoutException to the
            // caller.
            if (current != null && current.isBinderAlive()
                    && !stopped.await(10, TimeUnit.SECONDS))
                throw new TimeoutException("Previous service is still closing");
        } finally {
            if (current != null) {
                try {
                    // Unlink errors are ignored because the binder may already be gone.
                    current.unlinkToDeath(death, 0);
                } catch (RuntimeException ignored) {
                }
            }
        }
    }

    private static void lost(IBinder from) {
        ArrayList<Map.Entry<ServiceConnection, Binding>> owned = new ArrayList<>();
        synchronized (ShellAccess.class) {
            // Compared by identity, so the death of an older server never clears a newer one.
            boolean wasServer = server == from;
            if (wasServer) server = null;
            // Every binding obtained through the dead server goes with it.
            for (Map.Entry<ServiceConnection, Binding> entry : bindings.entrySet())
                if (entry.getValue().manager == from)
                    owned.add(new AbstractMap.SimpleImmutableEntry<>(entry));
            for (Map.Entry<ServiceConnection, Binding> entry : owned)
                bindings.remove(entry.getKey());
            // If neither server nor any binding was affected, no callback is sent.
            if (!wasServer && owned.isEmpty()) return;
        }
        for (Map.Entry<ServiceConnection, Binding> entry : owned)
            notifyDisconnected(entry.getKey(), entry.getValue().kind);
        changed();
    }

    private static void notifyDisconnected(ServiceConnection connection, int kind) {
        // Posted, and dropped if the connection has been bound again by the time it runs, so a
        // stale disconnect never follows a newer connect.
        main.post(() -> {
            synchronized (ShellAccess.class) {
                if (bindings.containsKey(connection)) return;
            }
            connection.onServiceDisconnected(component(kind));
        });
    }

    static void bindControl(ServiceConnection connection) throws Exception {
        bind(ShellProtocol.CONTROL, connection);
    }

    /**
     * stop also asks the backend to end the service, not just to drop this caller's link.
     */
    static void unbindControl(ServiceConnection connection, boolean stop) throws Exception {
        unbind(connection, stop);
    }

    static void bindWatch(ServiceConnection connection) throws Exception {
        bind(ShellProtocol.WATCH, connection);
    }

    static void unbindWatch(ServiceConnection connection, boolean stop) throws Exception {
        unbind(connection, stop);
    }

    private static ComponentName component(int kind) {
        // Any kind other than CONTROL maps to RemoteWatchService.
        return new ComponentName(ShellProtocol.PACKAGE,
                kind == ShellProtocol.CONTROL ? ControlService.class.getName()
                        : RemoteWatchService.class.getName());
    }

    private static Shizuku.UserServiceArgs fallback(int kind) {
        // CONTROL takes its args from Bridge; WATCH builds a daemon user service in a remote_watch
        // process whose version is userServiceVersion.
        return kind == ShellProtocol.CONTROL ? Bridge.serviceArgs()
                : new Shizuku.UserServiceArgs(component(kind)).daemon(true)
                .processNameSuffix("remote_watch").debuggable(false)
                .version(userServiceVersion());
    }

    private static void bind(int kind, ServiceConnection connection) throws Exception {
        backendLock.lock();
        try {
            bindLocked(kind, connection);
        } finally {
            backendLock.unlock();
        }
    }

    private static void bindLocked(int kind, ServiceConnection connection) throws Exception {
        bindLocked(kind, connection, false);
    }

    /**
     * recovered is true only on the retry after a descriptor mismatch, which limits that path to
     * one retry.
     */
    private static void bindLocked(int kind, ServiceConnection connection, boolean recovered)
            throws Exception {
        // Read once so the whole call works against the same server even if it is replaced
        // meanwhile.
        IBinder manager = server;
        if (manager == null) {
            // Without a server, Shizuku must be ready or the bind fails at once.
            if (!isReady()) throw new IllegalStateException("请先连接控制服务");
            Shizuku.UserServiceArgs args = fallback(kind);
            Binding binding = new Binding(kind, null, null, args);
            binding.transport = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    // Stored so stopFallback can later wait for this binder's death.
                    binding.service = service;
                    // Validation moves to the worker because it takes backendLock and may block
                    // waiting for a service to stop.
                    worker.execute(() -> validateFallback(connection, binding, name, service, recovered));
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    main.post(() -> {
                        synchronized (ShellAccess.class) {
                            // Disconnects from a superseded binding, or during a deliberate
                            // shutdown, are not passed on.
                            if (bindings.get(connection) != binding || binding.replacing) return;
                            bindings.remove(connection);
                        }
                        connection.onServiceDisconnected(name);
                    });
                }
            };
            synchronized (ShellAccess.class) {
                // The entry goes in before bindUserService so the connected callback finds it, and
                // is removed again if binding throws.
                bindings.put(connection, binding);
            }
            try {
                Shizuku.bindUserService(args, binding.transport);
            } catch (Exception e) {
                synchronized (ShellAccess.class) {
                    bindings.remove(connection);
                }
                throw e;
            }
            return;
        }
        IBinder service;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(ShellProtocol.DESCRIPTOR);
            data.writeInt(kind);
            // Sends BIND with the kind; the reply's strong binder is the service, and null means
            // the server did not start it.
            transact(manager, ShellProtocol.BIND, data, reply);
            service = reply.readStrongBinder();
        } finally {
            data.recycle();
            reply.recycle();
        }
        if (service == null) throw new RemoteException("控制服务未启动");
        Binding binding = new Binding(kind, manager, service, null);
        synchronized (ShellAccess.class) {
            // The server may have died during the transaction; the binding is then not recorded
            // and the call throws.
            if (server != manager) throw new RemoteException("控制服务已停止");
            bindings.put(connection, binding);
        }
        // The posted connect is skipped if the connection was unbound or rebound before it runs.
        main.post(() -> {
            synchronized (ShellAccess.class) {
                if (bindings.get(connection) != binding) return;
            }
            connection.onServiceConnected(component(kind), service);
        });
    }

    private static void validateFallback(ServiceConnection connection, Binding binding,
                                         ComponentName name, IBinder service, boolean recovered) {
        backendLock.lock();
        try {
            synchronized (ShellAccess.class) {
                if (bindings.get(connection) != binding) return;
            }
            if (service == null || !service.isBinderAlive())
                throw new RemoteException("控制服务已停止");
            // A CONTROL service must report exactly the Control.v2 descriptor; otherwise it is
            // stopped and bound once more.
            if (binding.kind == ShellProtocol.CONTROL
                    && !"io.github.dalmedex.Control.v2".equals(service.getInterfaceDescriptor())) {
                binding.replacing = true;
                stopFallback(binding);
                synchronized (ShellAccess.class) {
                    if (bindings.get(connection) != binding) return;
                    bindings.remove(connection);
                }
                // A second mismatch throws instead of retrying again.
                if (recovered) throw new RemoteException("控制服务版本不匹配，请重新启动服务");
                bindLocked(binding.kind, connection, true);
                return;
            }
            main.post(() -> {
                synchronized (ShellAccess.class) {
                    if (bindings.get(connection) != binding) return;
                }
                connection.onServiceConnected(name, service);
            });
        } catch (Exception e) {
            // Any failure is logged, the binding dropped if still current, and a disconnect posted
            // unless the connection has been bound again.
            DiagnosticLog.record("shell_connection", e);
            synchronized (ShellAccess.class) {
                if (bindings.get(connection) == binding) bindings.remove(connection);
            }
            main.post(() -> {
                synchronized (ShellAccess.class) {
                    if (bindings.containsKey(connection)) return;
                }
                connection.onServiceDisconnected(name);
            });
        } finally {
            backendLock.unlock();
        }
    }

    private static void unbind(ServiceConnection connection, boolean stop) throws Exception {
        backendLock.lock();
        try {
            unbindLocked(connection, stop);
        } finally {
            backendLock.unlock();
        }
    }

    private static void unbindLocked(ServiceConnection connection, boolean stop) throws Exception {
        Binding binding;
        synchronized (ShellAccess.class) {
            binding = bindings.get(connection);
        }
        // Unbinding an unknown connection does nothing.
        if (binding == null) return;
        if (binding.manager == null) {
            // Suppresses the transport's own disconnect callback during the unbind; reset in
            // finally even if it throws.
            binding.replacing = true;
            try {
                Shizuku.unbindUserService(binding.fallback, binding.transport, stop);
            } finally {
                binding.replacing = false;
            }
        } else if (stop) {
            // Only with stop does the server get UNBIND with the kind and service binder; without
            // it the server-side service keeps running.
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(ShellProtocol.DESCRIPTOR);
                data.writeInt(binding.kind);
                data.writeStrongBinder(binding.service);
                transact(binding.manager, ShellProtocol.UNBIND, data, reply);
            } finally {
                data.recycle();
                reply.recycle();
            }
        }
        ArrayList<ServiceConnection> shared = new ArrayList<>();
        synchronized (ShellAccess.class) {
            // Removed only if still mapped to this same Binding.
            bindings.remove(connection, binding);
            // Stopping a server-side service also cuts off every other connection holding that
            // same service binder, and each gets a disconnect.
            if (binding.manager != null && stop) {
                for (Map.Entry<ServiceConnection, Binding> entry : bindings.entrySet())
                    if (entry.getValue().manager == binding.manager
                            && entry.getValue().service == binding.service)
                        shared.add(entry.getKey());
                for (ServiceConnection entry : shared) bindings.remove(entry);
            }
        }
        for (ServiceConnection entry : shared) notifyDisconnected(entry, binding.kind);
    }

    private static void transact(IBinder manager, int code, Parcel data, Parcel reply)
            throws RemoteException {
        // false means the server does not handle this code; readException rethrows an exception
        // written into the reply, so callers read their data after it.
        if (!manager.transact(code, data, reply, 0))
            throw new RemoteException("不支持的服务操作");
        reply.readException();
    }
}
