/*
 * Runs as a standalone process started through main with a uid that ShellProtocol.privileged
 * accepts, and serves control and watch binders to one app uid. main checks its arguments and that
 * the installed package still matches the uid, version code and CLASSPATH it was launched with. It
 * then builds a shell package Context by reflection and calls listen, which either claims the
 * uid-specific local socket or hands its nonce to an instance already running there. After that,
 * deliver passes this Binder to the app's provider, monitorPackage polls the installation, and
 * onTransact answers requests until stop ends the process. The stopped and retiring flags are read
 * by the socket thread, the monitor thread, binder threads and the main looper.
 */
package io.github.dalmedex;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.Process;
import android.os.SystemClock;
import android.system.ErrnoException;
import android.system.Os;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class ShellServer extends Binder {
    private final Context context;
    /**
     * The manager app's uid. It is the only caller onTransact serves, and it also picks the socket
     * name and the user for provider calls.
     */
    private final int appUid;
    /**
     * Version code fixed at startup. installed() compares it with the package, and ShellProtocol
     * maps it for the socket handshake and for the transaction 1 reply.
     */
    private final long version;
    /**
     * APK path checked at startup against CLASSPATH, so installed() can tell when the package has
     * been reinstalled at another path.
     */
    private final String apk;
    private LocalServerSocket socket;
    private ControlService control;
    private RemoteWatchService watch;
    /**
     * Set once by stop and never cleared. It is volatile because the worker threads read it
     * without taking the lock.
     */
    private volatile boolean stopped;
    /**
     * Set when a closed ControlService needs a restart. From then on every transaction fails until
     * the posted stop exits the process.
     */
    private volatile boolean retiring;

    private ShellServer(Context context, int appUid, long version, String apk) {
        this.context = context;
        this.appUid = appUid;
        this.version = version;
        this.apk = apk;
        // Registers the descriptor with no local owner, so this object is only ever reached
        // through transactions.
        attachInterface(null, "io.github.dalmedex.Shell");
    }

    /**
     * args are the manager uid, its version code and an optional nonce. Without a nonce, one is
     * fetched from the provider's "prepare" call.
     */
    public static void main(String[] args) {
        try {
            if (!ShellProtocol.privileged(Process.myUid())
                || (args.length != 2 && args.length != 3)
                || args.length == 3 && !ShellProtocol.nonce(args[2]))
                throw new SecurityException("Invalid shell startup");
            // Starts a new session so the server is detached from the one that launched it.
            // Failure is ignored because the server can run without it.
            try {
                Os.setsid();
            } catch (ErrnoException ignored) {
            }
            try {
                Method setArgV0 = Process.class.getDeclaredMethod("setArgV0", String.class);
                setArgV0.setAccessible(true);
                setArgV0.invoke(null, "thor_shell");
            } catch (ReflectiveOperationException ignored) {
            }
            // Exempting every signature that starts with "L" covers all class members, so the
            // hidden framework members reached by reflection below can be called.
            Class<?> runtimeClass = Class.forName("dalvik.system.VMRuntime");
            Object runtime = runtimeClass.getDeclaredMethod("getRuntime").invoke(null);
            runtimeClass.getDeclaredMethod("setHiddenApiExemptions", String[].class)
                .invoke(runtime, (Object) new String[]{"L"});
            // systemMain and the Handlers posted later need a main looper, and Looper.loop at the
            // end of main runs it.
            if (Looper.getMainLooper() == null) Looper.prepareMainLooper();
            Class<?> threadClass = Class.forName("android.app.ActivityThread");
            Object main = threadClass.getMethod("systemMain").invoke(null);
            Context base = (Context) threadClass.getMethod("getSystemContext").invoke(main);
            Context context = base.createPackageContext("com.android.shell", Context.CONTEXT_IGNORE_SECURITY);
            // Overwrites the op package so that app-op and permission checks made through this
            // context name the shell package.
            Field opPackage = context.getClass().getDeclaredField("mOpPackageName");
            opPackage.setAccessible(true);
            opPackage.set(context, "com.android.shell");
            try {
                Class<?> builderClass = Class.forName("android.content.AttributionSource$Builder");
                Object builder = builderClass.getConstructor(int.class).newInstance(Process.myUid());
                builderClass.getMethod("setPackageName", String.class).invoke(builder, "com.android.shell");
                Object source = builderClass.getMethod("build").invoke(builder);
                Field sourceField = context.getClass().getDeclaredField("mAttributionSource");
                sourceField.setAccessible(true);
                sourceField.set(context, source);
            } catch (ClassNotFoundException ignored) {
                // AttributionSource is not available on every platform version.
            }
            // Gives the context a content resolver bound to the ActivityThread created by
            // systemMain.
            Constructor<?> resolverConstructor = Class
                .forName("android.app.ContextImpl$ApplicationContentResolver")
                .getDeclaredConstructor(Context.class, threadClass);
            resolverConstructor.setAccessible(true);
            Field resolverField = context.getClass().getDeclaredField("mContentResolver");
            resolverField.setAccessible(true);
            resolverField.set(context, resolverConstructor.newInstance(context, main));
            ApplicationInfo app = context.getPackageManager().getApplicationInfo("io.github.dalmedex", 0);
            int managerUid = Integer.parseInt(args[0]);
            long managerVersion = Long.parseLong(args[1]);
            // Also requires CLASSPATH to be the checked APK, so the running code comes from the
            // same package whose uid and version were verified.
            if (app.uid != managerUid
                || context.getPackageManager().getPackageInfo("io.github.dalmedex", 0)
                    .getLongVersionCode() != managerVersion
                || !app.sourceDir.equals(System.getenv("CLASSPATH")))
                throw new SecurityException("Installed application changed");
            ShellServer server = new ShellServer(context, managerUid, managerVersion, app.sourceDir);
            String nonce = args.length == 3 ? args[2] : providerCall(managerUid, "prepare", null).getString("nonce");
            if (!ShellProtocol.nonce(nonce)) throw new SecurityException("Missing startup token");
            // false means a running instance accepted the nonce, so main returns without attaching
            // or looping.
            if (!server.listen(nonce)) return;
            server.monitorPackage();
            server.deliver(nonce);
            // Blocks for the life of the process. The process ends only through stop's
            // System.exit(0) or the exit(1) below.
            Looper.loop();
        } catch (Throwable throwable) {
            Log.e("Thor-shell", "Shell service failed", throwable);
            System.exit(1);
        }
    }

    /**
     * Binding fails while another process holds the name. In that case the nonce and version are
     * offered to the holder, and a true reply ends this launch. A false reply makes the holder
     * call stop and exit, so a later retry can bind. Retries run every 100 ms, and after 12 s the
     * last bind IOException is rethrown.
     */
    private boolean listen(String nonce) throws Exception {
        String name = ShellProtocol.socketName(appUid);
        long deadline = SystemClock.elapsedRealtime() + 12000L;
        while (true) {
            try {
                socket = new LocalServerSocket(name);
                break;
            } catch (IOException e) {
                try (LocalSocket client = new LocalSocket()) {
                    client.connect(new LocalSocketAddress(name));
                    client.setSoTimeout(1500);
                    // A SecurityException is not an IOException, so it escapes the inner catch and
                    // aborts startup instead of being retried.
                    if (!ShellProtocol.privileged(client.getPeerCredentials().getUid()))
                        throw new SecurityException("Untrusted local endpoint");
                    DataOutputStream output = new DataOutputStream(client.getOutputStream());
                    output.writeUTF(nonce);
                    output.writeLong(ShellProtocol.connectionVersion(version));
                    output.flush();
                    // The running server accepted the handoff, so this process is not needed.
                    if (new DataInputStream(client.getInputStream()).readBoolean()) return false;
                } catch (IOException ignored) {
                }
                if (SystemClock.elapsedRealtime() > deadline) throw e;
                Thread.sleep(100L);
            }
        }
        // Serves handoffs from later launches. Each connection sends a UTF nonce and a long
        // version and gets back one boolean.
        Thread thread = new Thread(() -> {
            while (!stopped) {
                try (LocalSocket client = socket.accept()) {
                    client.setSoTimeout(1500);
                    int uid = client.getPeerCredentials().getUid();
                    // Peers that are neither the app uid nor accepted by ShellProtocol.privileged
                    // are dropped without a reply.
                    if (uid != appUid && !ShellProtocol.privileged(uid)) continue;
                    DataInputStream input = new DataInputStream(client.getInputStream());
                    String reboundNonce = input.readUTF();
                    long reboundVersion = input.readLong();
                    if (!ShellProtocol.nonce(reboundNonce)) continue;
                    // A mismatched version or a changed package gets false, and this server stops
                    // so the newer launch can take the socket name.
                    if (reboundVersion != ShellProtocol.connectionVersion(version) || !installed()) {
                        new DataOutputStream(client.getOutputStream()).writeBoolean(false);
                        stop();
                        return;
                    }
                    // The binder is attached again under the new nonce before true is sent. If
                    // that fails, the client reads no reply.
                    deliver(reboundNonce);
                    new DataOutputStream(client.getOutputStream()).writeBoolean(true);
                } catch (Exception receiveFailure) {
                    // accept throws once stop has closed the socket, and that case is not logged.
                    if (!stopped) Log.w("Thor-shell", "Local reconnect failed", receiveFailure);
                }
            }
        }, "Thor-shell-connect");
        thread.setDaemon(true);
        thread.start();
        return true;
    }

    /**
     * Any exception, such as the package being uninstalled, counts as not installed.
     */
    private boolean installed() {
        try {
            ApplicationInfo app = context.getPackageManager().getApplicationInfo("io.github.dalmedex", 0);
            return app.uid == appUid && apk.equals(app.sourceDir)
                && context.getPackageManager().getPackageInfo("io.github.dalmedex", 0)
                    .getLongVersionCode() == version;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Checks the package every 30 s and stops the server once uid, path or version code differ
     * from startup. An interrupt ends the thread without stopping the server.
     */
    private void monitorPackage() {
        Thread monitor = new Thread(() -> {
            while (!stopped) {
                try {
                    Thread.sleep(30000L);
                } catch (InterruptedException ignored) {
                    return;
                }
                if (!stopped && !installed()) {
                    stop();
                    return;
                }
            }
        }, "Thor-shell-package");
        monitor.setDaemon(true);
        monitor.start();
    }

    /**
     * Sends this Binder with the nonce through the provider's "attach" method.
     */
    private void deliver(String nonce) throws Exception {
        Bundle extras = new Bundle();
        extras.putBinder("server", this);
        extras.putString("nonce", nonce);
        providerCall(appUid, "attach", extras);
    }

    /**
     * userId uses the per-user uid range of 100000, so uid 1010123 maps to user 10. The provider
     * is acquired with a fresh token and released with that same token in the finally block.
     */
    private static Bundle providerCall(int callingUid, String method, Bundle extras)
        throws Exception {
        Class<?> manager = Class.forName("android.app.ActivityManager");
        Object service = manager.getMethod("getService").invoke(null);
        Class<?> serviceType = Class.forName("android.app.IActivityManager");
        Binder token = new Binder();
        int userId = callingUid / 100000;
        Object holderBinder = null;
        try {
            Object holder = serviceType.getMethod("getContentProviderExternal",
                String.class, int.class, IBinder.class, String.class)
                .invoke(service, "io.github.dalmedex.shell", userId, token, "thor_shell");
            if (holder == null) throw new IllegalStateException("Provider unavailable");
            holderBinder = holder.getClass().getField("provider").get(holder);
            Class<?> providerType = Class.forName("android.content.IContentProvider");
            // Takes the first call overload it recognises: the 5-argument form led by an
            // AttributionSource, the 6-argument String form with a null attribution tag, or the
            // 5-argument String form.
            for (Method call : providerType.getMethods()) {
                if (!call.getName().equals("call")) continue;
                Class<?>[] types = call.getParameterTypes();
                if (types.length == 5 && types[0].getName().equals("android.content.AttributionSource")) {
                    Class<?> builderClass = Class.forName("android.content.AttributionSource$Builder");
                    Object builder = builderClass.getConstructor(int.class).newInstance(Process.myUid());
                    builderClass.getMethod("setPackageName", String.class).invoke(builder, "com.android.shell");
                    Object source = builderClass.getMethod("build").invoke(builder);
                    return (Bundle) call.invoke(holderBinder, source, "io.github.dalmedex.shell",
                        method, null, extras);
                }
                if (types.length == 6 && types[0] == String.class) {
                    return (Bundle) call.invoke(holderBinder, "com.android.shell", null,
                        "io.github.dalmedex.shell", method, null, extras);
                }
                if (types.length == 5 && types[0] == String.class) {
                    return (Bundle) call.invoke(holderBinder, "com.android.shell",
                        "io.github.dalmedex.shell", method, null, extras);
                }
            }
            throw new IllegalStateException("Provider interface unavailable");
        } finally {
            // Releases only when the provider was acquired, since a null holder throws before
            // holderBinder is set.
            if (holderBinder != null) {
                serviceType.getMethod("removeContentProviderExternalAsUser",
                    String.class, IBinder.class, int.class)
                    .invoke(service, "io.github.dalmedex.shell", token, userId);
            }
        }
    }

    @Override
    protected synchronized boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        if (code == INTERFACE_TRANSACTION) {
            reply.writeString("io.github.dalmedex.Shell");
            return true;
        }
        try {
            if (Binder.getCallingUid() != appUid) throw new SecurityException("Unknown client");
            data.enforceInterface("io.github.dalmedex.Shell");
            // The exception is sent to the caller through writeException below, not thrown across
            // the binder.
            if (stopped || retiring || !installed())
                throw new IllegalStateException("\u8bf7\u91cd\u65b0\u6fc0\u6d3b\u63a7\u5236\u670d\u52a1");
            switch (code) {
                // Reply layout: writeNoException, then the int 2, then the mapped version, then
                // appUid.
                case ShellProtocol.HELLO:
                    reply.writeNoException();
                    reply.writeInt(ShellProtocol.VERSION);
                    reply.writeLong(ShellProtocol.managerVersion(version));
                    reply.writeInt(appUid);
                    return true;
                // Service 1 is a ControlService and service 2 a RemoteWatchService. Each is
                // created lazily and handed out again until it reports disposed.
                case ShellProtocol.BIND:
                    int service = data.readInt();
                    IBinder result;
                    if (service == ShellProtocol.CONTROL) {
                        if (control == null || control.isDisposed()) {
                            ControlService created = new ControlService(context, appUid);
                            // Setting retiring here, before the post, makes transactions fail at
                            // once. On the main looper the server then either stops or clears
                            // control, but only if control is still this instance and not a newer
                            // one.
                            created.setClosed(() -> {
                                if (created.needsRestart()) retiring = true;
                                new Handler(Looper.getMainLooper()).post(() -> {
                                    if (retiring) stop();
                                    else synchronized (ShellServer.this) {
                                        if (control == created) control = null;
                                    }
                                });
                            });
                            control = created;
                        }
                        result = control;
                    } else if (service == ShellProtocol.WATCH) {
                        if (watch == null || watch.isDisposed())
                            watch = new RemoteWatchService(context, appUid);
                        result = watch;
                    } else {
                        throw new IllegalArgumentException("Unknown service");
                    }
                    reply.writeNoException();
                    reply.writeStrongBinder(result);
                    return true;
                // Releases only when the binder sent matches the current instance. A stale binder
                // is ignored, yet the reply still reports success.
                case ShellProtocol.UNBIND:
                    service = data.readInt();
                    IBinder released = data.readStrongBinder();
                    if (service == ShellProtocol.CONTROL) {
                        if (control == released) {
                            ControlService old = control;
                            control = null;
                            if (old != null) old.closeManaged(true);
                        }
                    } else if (service == ShellProtocol.WATCH) {
                        if (watch == released) {
                            RemoteWatchService old = watch;
                            watch = null;
                            if (old != null) old.closeManaged();
                        }
                    } else throw new IllegalArgumentException("Unknown service");
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        } catch (Exception e) {
            reply.writeException(e);
            return true;
        }
    }

    /**
     * Can be called from the socket thread, the monitor thread or the main looper. Once stopped is
     * set, later calls return at once. Closing the socket ends the accept loop, and the services
     * are closed before the process exits.
     */
    private synchronized void stop() {
        if (stopped) return;
        stopped = true;
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {
        }
        if (watch != null) {
            watch.closeManaged();
            watch = null;
        }
        if (control != null) {
            control.closeManaged(true);
            control = null;
        }
        System.exit(0);
    }
}
