/*
 * Tests the shell-side attach path inside one process: a ShellServer built by reflection is handed
 * to ShellProvider through its prepare and attach calls, and ShellAccess then binds ControlService
 * through that server. The static attach and detach helpers are shared with other tests. The
 * server field holds the one attached instance so that detach can report it lost. tearDown runs
 * detach after every test because ShellAccess keeps its state across tests in the process.
 * Provider calls run under a faked Binder calling uid, since prepare and attach check who is
 * calling.
 */
package io.github.dalmedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

/** The shell side reached in-process: the server hands itself to ShellProvider and serves ControlService. */
@RunWith(RobolectricTestRunner.class)
public class ShellBackendTest {
    /**
     * Set by deliver and cleared by detach; while it is null, detach returns at once.
     */
    private static ShellServer server;

    /**
     * What ShellServer.main does after its checks (app_process and the shell uid are the device's):
     * a server for this app's uid, version and APK asks the provider for a nonce and attaches.
     */
    static void attach() throws Exception {
        ShellProvider provider = Robolectric.setupContentProvider(ShellProvider.class, ShellProtocol.AUTHORITY);
        // prepare runs as uid 2000, the shell uid, and the nonce it returns must be passed back
        // unchanged to attach.
        String nonce = asCaller(2000, () -> provider.call("prepare", null, null).getString("nonce"));
        deliver(provider, nonce);
        // Readiness can arrive after the attach call returns, so this polls up to 250 times at 20
        // ms, about five seconds in all, and then drains the main looper so that queued callbacks
        // run.
        for (int i = 0; i < 250 && !ShellAccess.isEmbeddedReady(); i++) Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The provider's "attach" call as ShellServer.deliver makes it, from the shell uid. */
    private static void deliver(ShellProvider provider, String nonce) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The constructor is private; it is given this app's uid, long version code and APK path,
        // so the provider sees a server that matches the app it serves.
        Constructor<ShellServer> make = ShellServer.class.getDeclaredConstructor(
                Context.class, int.class, long.class, String.class);
        make.setAccessible(true);
        long version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).getLongVersionCode();
        server = make.newInstance(app, app.getApplicationInfo().uid, version, app.getApplicationInfo().sourceDir);
        Bundle extras = new Bundle();
        extras.putBinder("server", server);
        extras.putString("nonce", nonce);
        // The server binder and the nonce travel in the extras under "server" and "nonce", and the
        // call is made as the shell uid.
        asCaller(2000, () -> provider.call("attach", null, extras));
    }

    /**
     * Sets the Binder calling uid for this thread only while call runs. The finally block puts
     * back the app's own uid even when call throws, so later provider calls on the thread are not
     * taken as shell calls.
     */
    private static <T> T asCaller(int uid, Callable<T> call) throws Exception {
        ShadowBinder.setCallingIdentityForCurrentThread(ShadowBinder.CallingIdentity.newBuilder().setUid(uid).build());
        try {
            return call.call();
        } finally {
            ShadowBinder.setCallingIdentityForCurrentThread(ShadowBinder.CallingIdentity.newBuilder()
                    .setUid(RuntimeEnvironment.getApplication().getApplicationInfo().uid).build());
        }
    }

    /** ShellAccess is process-wide: forget the in-process server as its death would. */
    static void detach() throws Exception {
        if (server == null) return;
        // lost is private and static, so it is reached by reflection with a null receiver; passing
        // the same binder that was attached lets ShellAccess drop it as it would on that binder's
        // death.
        Method lost = ShellAccess.class.getDeclaredMethod("lost", IBinder.class);
        lost.setAccessible(true);
        lost.invoke(null, server);
        server = null;
        // Idling here lets any main-thread work queued by lost run before the next test begins.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() throws Exception {
        detach();
    }

    @Test
    public void providerAttachLetsBridgeReachControlServiceUntilStopped() throws Exception {
        attach();
        assertTrue(ShellAccess.isReady());
        CompletableFuture<IBinder> bound = new CompletableFuture<>();
        ServiceConnection connection = new ServiceConnection() {
            @Override public void onServiceConnected(ComponentName name, IBinder service) {
                assertEquals(ControlService.class.getName(), name.getClassName());
                bound.complete(service);
            }
            @Override public void onServiceDisconnected(ComponentName name) { }
        };
        // Binding goes through the attached server; idling the main looper delivers
        // onServiceConnected, which completes bound, and get then waits at most five seconds.
        ShellAccess.bindControl(connection);
        shadowOf(Looper.getMainLooper()).idle();
        Bridge bridge = new Bridge(bound.get(5, TimeUnit.SECONDS));
        // The STATUS call runs on a separate thread with a ten-second cap, and it is expected to
        // answer with the connected status text.
        assertEquals("控制服务已连接", Executors.newSingleThreadExecutor()
                .submit(() -> bridge.call(Bridge.STATUS, null)).get(10, TimeUnit.SECONDS));

        // Stopping asks the server to close the service it handed out.
        ShellAccess.unbindControl(connection, true);
        Exception stopped = null;
        try {
            // After unbindControl with true, the same call fails; get wraps the failure in
            // ExecutionException, and its cause carries the closed-service text.
            Executors.newSingleThreadExecutor().submit(() -> bridge.call(Bridge.STATUS, null)).get(10, TimeUnit.SECONDS);
        } catch (java.util.concurrent.ExecutionException e) {
            stopped = (Exception) e.getCause();
        }
        assertEquals("控制服务已关闭", stopped.getMessage());
    }

    @Test
    public void providerServesOnlyTheShellAndOnlyTheLatestNonce() throws Exception {
        ShellProvider provider = Robolectric.setupContentProvider(ShellProvider.class, ShellProtocol.AUTHORITY);
        // Called from the app's own uid, prepare throws SecurityException.
        assertThrows(SecurityException.class, () -> provider.call("prepare", null, null));
        // uid 0 is also allowed to call prepare; the nonce it gets becomes stale once the shell
        // uid calls prepare again on the next line.
        String stale = asCaller(0, () -> provider.call("prepare", null, null).getString("nonce"));
        asCaller(2000, () -> provider.call("prepare", null, null));
        // deliver replaces the static server field with a new instance. Because its stale nonce
        // must be refused, the 200 ms wait gives an accepted attach time to show before the check
        // that the embedded server is not ready.
        deliver(provider, stale);
        Thread.sleep(200);
        assertFalse(ShellAccess.isEmbeddedReady());
    }
}
