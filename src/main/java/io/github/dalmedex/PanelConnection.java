/*
 * Binds the control service, wraps its binder in a Bridge, pushes the current display route and
 * session settings through it, and reports the outcome to PanelRuntime. A generation counter
 * stamps each attempt, and every async callback compares its token and quietly stops once failed,
 * end or a newer connect has moved it on. Binder calls run in RoutingClient.connectionTask inside
 * RoutingClient.ordered, and results come back by main.post; bridge and generation are volatile
 * because those background tasks read them.
 */
package io.github.dalmedex;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/** Main-thread owner of the control service binding, its generation, the bridge and display route publication. */
final class PanelConnection implements PanelRuntime.Connection {
    private final Context app;
    private final PanelRuntime runtime;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile Bridge bridge;
    private ServiceConnection connection;
    private Runnable timeout;
    private boolean binding;
    private boolean publishing;
    private volatile int generation;
    /**
     * Last status text read from the service, reused as the reported status when a route is
     * re-pushed.
     */
    private String status = "控制服务已连接";

    PanelConnection(Context context, PanelRuntime runtime) {
        app = context.getApplicationContext();
        this.runtime = runtime;
        // Shell access changes are handled on main: ready triggers connect, otherwise the current
        // attempt fails without terminal teardown.
        ShellAccess.addListener(() -> main.post(() -> {
            if (!runtime.isActive()) return;
            if (ShellAccess.isReady()) connect();
            else failed(generation, "控制服务已停止，请重新连接", false);
        }));
    }

    @Override public Bridge bridge() { return bridge; }

    @Override public void connect() {
        if (!runtime.isActive()) return;
        if (bridge != null) {
            runtime.connecting();
            // With a bridge already published, connect only re-pushes the route, unless a push is
            // already running.
            if (!publishing) prepare(generation, bridge, false);
            return;
        }
        if (binding) { runtime.connecting(); return; }
        if (!ShellAccess.isReady()) { runtime.disconnected("请先连接控制服务"); return; }
        binding = true; runtime.connecting();
        // Every callback of this attempt carries token; a later generation turns them into no-ops.
        final int token = ++generation;
        final ServiceConnection attempt = new ServiceConnection() {
            // Keeps prepare from running twice if the same binding reports connected again.
            private boolean arrived;
            @Override public void onServiceConnected(ComponentName name, IBinder service) {
                main.post(() -> {
                    if (token != generation || !runtime.isActive() || arrived) return;
                    arrived = true;
                    prepare(token, new Bridge(service), true);
                });
            }
            @Override public void onServiceDisconnected(ComponentName name) {
                main.post(() -> failed(token, "控制服务已停止，请重新连接", false));
            }
        };
        connection = attempt;
        // If nothing cancels it within 10 seconds, the attempt fails terminally; a successful
        // prepare removes it.
        timeout = () -> failed(token, "连接时间较长，请点“连接服务”重试", true);
        main.postDelayed(timeout, 10000);
        RoutingClient.connectionTask(() -> {
            // A superseded attempt never binds.
            if (token != generation || !runtime.isActive()) return;
            try { ShellAccess.bindControl(attempt); }
            catch (Exception exception) { main.post(() -> failed(token, "连接失败，请重新激活控制服务", true)); }
        });
    }

    private void prepare(final int token, final Bridge value, final boolean publishBinder) {
        // The route is read before any binder call so the host can refuse it early; a fresh binder
        // then opens a session, configures displays and the remote package, reads status with
        // call(Bridge.STATUS, null) and releases, while a re-push releases and configures
        // displays again.
        final PanelRegionPolicy.Route route = PanelSession.inputRoute(app);
        PanelSession.Host host = runtime.host();
        if (host != null && !host.acceptsDisplayRoute(route.remoteId, route.panelId)) {
            if (publishBinder) { failed(token, "屏幕不可用，请重新打开面板", true); }
            else runtime.disconnected("屏幕不可用，请重新打开面板");
            return;
        }
        publishing = true;
        final boolean usePanelIme = ImePreferences.isDefault(app);
        // One-element arrays carry results out of the background lambda, whose captured locals
        // must be effectively final.
        final String[] nextStatus = { status };
        final boolean[] nextEditorReady = { false };
        RoutingClient.connectionTask(() -> {
            String failureMessage = null;
            try {
                RoutingClient.ordered(() -> {
                    if (token != generation || !runtime.isActive()) return;
                    if (publishBinder) value.session(RoutingClient.owner(), usePanelIme);
                    else value.release();
                    // Checked again after the first binder call, since a newer attempt may have
                    // started while it ran.
                    if (token != generation || !runtime.isActive()) return;
                    value.configureDisplays(route.remoteId, route.panelId,
                            route.source == PanelRegionPolicy.RouteSource.THOR);
                    if (publishBinder) {
                        String expectedRemote = runtime.state().remotePackage;
                        if (expectedRemote != null && !expectedRemote.isEmpty())
                            value.remotePackage(expectedRemote, RemoteApps.isRecognizedRemote(app, expectedRemote));
                        nextStatus[0] = value.call(Bridge.STATUS, null);
                        value.release();
                    }
                    try { nextEditorReady[0] = value.hasLocalEditor(); }
                    catch (Exception ignored) { nextEditorReady[0] = false; }
                });
            } catch (Exception exception) {
                // A failed re-push reports the exception message when it has one.
                failureMessage = publishBinder ? "连接未完成，请点“连接服务”重试"
                        : valueMessage(exception, "输入尚未释放，请重试");
            }
            final String finalFailure = failureMessage;
            main.post(() -> {
                if (token != generation || !runtime.isActive()) return;
                publishing = false;
                if (finalFailure != null) {
                    // A failed re-push tears the connection down only when the binder is dead;
                    // otherwise the bridge stays and runtime just hears disconnected.
                    if (publishBinder || !value.isAlive()) failed(token, finalFailure, publishBinder);
                    else runtime.disconnected(finalFailure);
                    return;
                }
                main.removeCallbacks(timeout);
                binding = false;
                bridge = value;
                status = nextStatus[0];
                // If the route moved while publishing, it is pushed again and connected waits for
                // a push whose route still matches.
                PanelRegionPolicy.Route published = PanelSession.inputRoute(app);
                if (published.panelId != route.panelId || published.remoteId != route.remoteId
                        || published.source != route.source) prepare(token, value, false);
                else {
                    PanelSession.Host currentHost = runtime.host();
                    // A missing or refusing host leaves the bridge published but reports nothing.
                    if (currentHost == null || !currentHost.acceptsDisplayRoute(published.remoteId, published.panelId)) return;
                    runtime.connected(value, status, nextEditorReady[0]);
                }
            });
        });
    }

    private void failed(int token, String reason, boolean terminal) {
        // Stale tokens are ignored; bumping generation also voids the pending timeout and any
        // other callbacks of this attempt.
        if (token != generation) return;
        generation++;
        main.removeCallbacks(timeout);
        binding = false;
        publishing = false;
        bridge = null;
        ServiceConnection value = connection;
        connection = null;
        if (value != null) RoutingClient.connectionTask(() -> {
            try { RoutingClient.ordered(() -> ShellAccess.unbindControl(value, terminal)); }
            catch (Exception ignored) { }
        });
        runtime.disconnected(reason);
    }

    /**
     * Completes at once without a bridge; the ordered task throws if a reconnect replaced the
     * bridge, and the result is replaced when generation moved meanwhile.
     */
    @Override public void release(final PanelSession.Completion completion) {
        final int token = generation;
        final Bridge value = bridge;
        if (value == null) { completion.done("控制服务尚未连接"); return; }
        RoutingClient.connectionTask(() -> {
            String failureMessage = null;
            try { RoutingClient.ordered(() -> { if (token != generation || value != bridge) throw new IllegalStateException("控制服务已重新连接"); value.release(); }); }
            catch (Exception exception) { failureMessage = valueMessage(exception, "输入尚未释放，请重试"); }
            final String finalFailure = failureMessage;
            main.post(() -> completion.done(token == generation ? finalFailure : "控制服务已重新连接"));
        });
    }

    @Override public void end(final int expectedGeneration) {
        // Bumped first so in-flight callbacks stop before the bridge is dropped.
        generation++;
        main.removeCallbacks(timeout);
        binding = false;
        publishing = false;
        final Bridge value = bridge;
        final ServiceConnection old = connection;
        bridge = null;
        connection = null;
        RoutingClient.releaseIfIdle(expectedGeneration);
        RoutingClient.connectionTask(() -> {
            try {
                RoutingClient.ordered(() -> {
                    // canEnd decides both whether input is released and what unbindControl is
                    // told; finally ensures unbinding even when release throws.
                    boolean released = runtime.canEnd(expectedGeneration);
                    try { if (released && value != null) value.release(); }
                    finally { if (old != null) ShellAccess.unbindControl(old, released); }
                });
            } catch (Exception ignored) { }
        });
    }

    /**
     * Falls back when the exception carries no message.
     */
    private static String valueMessage(Exception exception, String fallback) {
        String message = exception.getMessage();
        return message == null ? fallback : message;
    }
}
