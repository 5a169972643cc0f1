/*
 * Serializes requests to a remote input-control service that is bound through ShellAccess, and
 * delivers their results on the main thread. Callers submit an Operation with a Callback. submit
 * posts it to the main looper. next then either binds the service via connect, or runs the head of
 * the queue on a new worker thread under controlOrder, posts the result back, clears running and
 * starts the following request. A generation counter rises on every connect and detach, so late
 * callbacks, timeouts and workers from an abandoned connection drop themselves. The owner binder
 * receives callbacks from the remote side, and a settings observer reacts when the default input
 * method changes.
 */
package io.github.dalmedex;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.provider.Settings;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodInfo;

import java.util.ArrayDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;

final class RoutingClient {
    /**
     * Shared lock that keeps remote calls from request workers, connection setup and unbinding
     * from interleaving; ordered is the only place the shown code takes it.
     */
    private static final Object controlOrder = new Object();

    /**
     * Runs action while holding controlOrder, so calls from different threads execute one at a
     * time; any exception from the action propagates to the caller.
     */
    static void ordered(ControlAction action) throws Exception {
        synchronized (controlOrder) { action.run(); }
    }


    /**
     * Must run before routing, because many callbacks skip work while appContext is null. The
     * observer is registered once per process since observing is never reset; later calls only
     * refresh ShellAccess, appContext and the stored default.
     */
    static void initialize(Context context) {
        ShellAccess.initialize(context);
        appContext = context.getApplicationContext();
        ImePreferences.reconcileDefault(appContext);
        if (observing) return;
        observing = true;
        Context app = appContext;
        app.getContentResolver().registerContentObserver(Settings.Secure.getUriFor(
                Settings.Secure.DEFAULT_INPUT_METHOD
        ), false, new ContentObserver(main) {
            @Override
            public void onChange(boolean selfChange) {
                String current = Settings.Secure.getString(
                        app.getContentResolver(),
                        Settings.Secure.DEFAULT_INPUT_METHOD
                );
                InputMethodInfo selected = ImePreferences.resolve(app);
                // Ignores a cleared setting, a switch to this app's own input method, and input
                // methods the panel session already accepts.
                if (current == null || AppIdentity.isOwnIme(current)) return;
                if (PanelSession.acceptsInputMethod(current)) return;
                // With no bound service and no active panel session there is nothing to end, so
                // only the stored default flag is cleared.
                if (connection == null && !PanelSession.isActive()) {
                    ImePreferences.setDefault(app, false);
                    return;
                }
                // A switch to the input method that ImePreferences.resolve returned is left alone.
                if (selected != null && current.equals(selected.getId())) return;
                ImePreferences.setDefault(app, false);
                // Any other input method clears the stored default and queues an end request.
                // Because end is true, the connection drops after Bridge.endInput runs, and the
                // dock closes whatever the result, including an immediate rejection during a
                // display change.
                submit(Bridge::endInput, message -> InputDock.close(), true);
            }
        });
    }

    /**
     * Receives null on success or an error message; every delivery in the shown code happens on
     * the main thread.
     */
    interface Callback {
        void done(String error);
    }

    interface VisibilityCallback {
        void done(boolean visible, String error);
    }

    /**
     * Work run on a worker thread against the current Bridge while controlOrder is held; a thrown
     * exception becomes the callback's error text.
     */
    interface Operation {
        void run(Bridge bridge) throws Exception;
    }

    interface ControlAction {
        void run() throws Exception;
    }

    /**
     * One queued call. end asks for the connection to be dropped after the operation finishes.
     * valid, when present, is checked again just before the operation runs, so a stale request
     * fails instead of acting. deliver lets the callback run at most once.
     */
    private static final class Request {
        final Operation operation;
        final Callback callback;
        final boolean end;
        final BooleanSupplier valid;
        boolean delivered;
        /**
         * Set by next when the request starts, so that completion and cancelRequests can remove it
         * from the handler.
         */
        Runnable timeout;

        Request(Operation operation, Callback callback, boolean end,
                BooleanSupplier valid) {
            this.operation = operation;
            this.callback = callback;
            this.end = end;
            this.valid = valid;
        }

        void deliver(String error) {
            if (delivered) return;
            delivered = true;
            callback.done(error);
        }
    }

    /**
     * queue, running, bridge and connection are changed only in work run on this looper's thread,
     * which keeps their updates in one order without locks.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Single thread that runs binds and unbinds one after another, off the main thread.
     */
    private static final ExecutorService connections =
            Executors.newSingleThreadExecutor();
    private static final ArrayDeque<Request> queue = new ArrayDeque<>();
    private static Bridge bridge;
    private static ServiceConnection connection;
    private static Request running;
    /**
     * Incremented by connect and detachConnection; work that captured an older value returns
     * without acting. Volatile because worker threads compare it.
     */
    private static volatile int generation;
    private static boolean observing;
    /**
     * True while stopForDisplayChange tears down the old connection; submit and next refuse new
     * work until it clears.
     */
    private static boolean changingDisplays;
    private static Context appContext;
    /**
     * Written from binder callbacks 3 and 4 on a binder thread, hence volatile; cleared on detach
     * and by callbacks 1 and 2.
     */
    static volatile boolean pickerSuspended;
    /**
     * Display id last reported by a successful route, capture or resume, or by callback 5; it is 0
     * until one arrives.
     */
    static volatile int editorDisplay;

    /**
     * Handed to the remote service as the session owner in connect; the service calls back through
     * it with transaction codes 1 to 8.
     */
    private static final IBinder owner = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            // Only the shell (2000) or root (0) may drive these callbacks.
            if (code < 1
                    || code > 8
                    || (Binder.getCallingUid() != android.os.Process.SHELL_UID
                        && Binder.getCallingUid() != android.os.Process.ROOT_UID)) return false;
            // Rejects parcels not written with this interface token by throwing before anything is
            // read.
            data.enforceInterface("io.github.dalmedex.Control.v2");
            if (code == Bridge.PC_SHORTCUT) return deliverDirectKey(data, reply);
            // Parcel layout depends on the code: 6 starts with a package-name string, and 5 with a
            // visibility int and a display int. After that every non-key code carries the callback
            // binder and its generation, so the reads must stay in this order.
            String packageName = code == 6
                    ? data.readString() : null;
            boolean visible = code == 5
                    && data.readInt() != 0;
            int display = code == 5
                    ? data.readInt() : Display.INVALID_DISPLAY;
            IBinder callback = data.readStrongBinder();
            int callbackGeneration = data.readInt();
            // Code 8 must have consumed the whole parcel and carry a non-null callback with a
            // non-negative generation, otherwise it throws.
            if (code == Bridge.UPPER_WINDOW_CHANGED
                    && (data.dataAvail() != 0 || callback == null
                    || callbackGeneration < 0)) throw new IllegalArgumentException(
                    "Invalid foreground callback");
            // The session generation is captured now. The callback is then dropped if the panel
            // session has restarted, if neither a connection nor an active session exists, or if
            // Bridge.callbackCurrent no longer accepts this binder and generation.
            int current = PanelSession.generation();
            BooleanSupplier valid = () -> (connection != null
                    || PanelSession.isActive())
                    && PanelSession.generation() == current
                    && Bridge.callbackCurrent(callback, callbackGeneration);
            // Codes 3 and 4 run inline on the binder thread and write an empty success reply;
            // nothing is posted.
            if (code == 3
                    || code == 4) {
                if (valid.getAsBoolean()) {
                    pickerSuspended = code == 3;
                }
                if (reply != null) reply.writeNoException();
                return true;
            }
            // Other codes are posted and checked again on the main thread, since the session may
            // change between the transaction and the post running.
            main.post(() -> {
                if (!valid.getAsBoolean()) return;
                if (code == Bridge.UPPER_WINDOW_CHANGED) {
                    PanelSession.upperWindowChanged();
                } else if (code == 6) {
                    PanelSession.localKeyboardShown(packageName);
                } else if (code == 5) {
                    editorDisplay = display;
                    InputDock.keyboardVisibility(visible, display);
                    PanelSession.keyboardVisibility(visible, display);
                } else {
                    // Codes 1 and 2 both lift the picker suspension first.
                    pickerSuspended = false;
                    if (code == 2) {
                        // For code 2, InputDock.returnFromSettings is used only when
                        // PanelSession.restoreInputMode returns false.
                        if (!PanelSession.restoreInputMode() && appContext != null) {
                            InputDock.returnFromSettings(appContext);
                        }
                    } else {
                        // Code 1 clears the stored default, closes the dock and disconnects, which
                        // cancels every pending request with the given message.
                        if (appContext != null) ImePreferences.setDefault(appContext, false);
                        InputDock.close();
                        disconnect("已切回普通输入法");
                    }
                }
            });
            // Returns true before the posted work runs, so the caller learns nothing about whether
            // it was applied.
            return true;
        }

        // Decodes a key forwarded from the remote side, validates it and hands it to
        // DirectIme.deliverPinned, replying 1 if it was delivered and 0 otherwise. The read order
        // defines the layout: key code, action, meta, scan code, repeat, down time, event time,
        // package-name string, sender binder, pinned flag, callback binder and callback generation.
        private boolean deliverDirectKey(Parcel data, Parcel reply) {
            int keyCode = data.readInt();
            int action = data.readInt();
            int meta = data.readInt();
            int scan = data.readInt();
            int repeat = data.readInt();
            long down = data.readLong();
            long time = data.readLong();
            String packageName = data.readString();
            IBinder sender = data.readStrongBinder();
            int pinned = data.readInt();
            IBinder callback = data.readStrongBinder();
            int callbackGeneration = data.readInt();
            // Accepts only a single down or up with a valid key code, non-negative times with time
            // not before down, no leftover bytes and no repeat on an up. A pinned key must be a
            // first press, meaning a down with repeat 0; pinned 1 with an up throws.
            if (reply == null || data.dataAvail() != 0 || callback == null
                    || sender == null || packageName == null || packageName.isEmpty()
                    || keyCode <= 0 || keyCode > KeyEvent.getMaxKeyCode()
                    || scan < 0 || repeat < 0
                    || action != KeyEvent.ACTION_DOWN && action != KeyEvent.ACTION_UP
                    || action == KeyEvent.ACTION_UP && repeat != 0
                    || down < 0 || time < down || callbackGeneration < 0
                    || pinned != 0 && pinned != 1
                    || pinned == 1 && (action != KeyEvent.ACTION_DOWN || repeat != 0)) {
                throw new IllegalArgumentException("无效的电脑按键");
            }
            int current = PanelSession.generation();
            // Unlike the other callbacks, this one needs a panel host rather than a bound
            // connection, plus the same generation and callback checks.
            BooleanSupplier valid = () -> PanelSession.host() != null
                    && PanelSession.generation() == current
                    && Bridge.callbackCurrent(callback, callbackGeneration);
            // Built with the virtual keyboard device id, zero flags and the keyboard source; the
            // package-name string and sender travel separately to deliverPinned.
            KeyEvent event = new KeyEvent(down, time, action, keyCode, repeat,
                    meta, KeyCharacterMap.VIRTUAL_KEYBOARD, scan, 0,
                    InputDevice.SOURCE_KEYBOARD);
            boolean delivered = DirectIme.deliverPinned(event, packageName, callback,
                    sender, pinned == 1, callbackGeneration, current, valid);
            reply.writeNoException();
            reply.writeInt(delivered ? 1 : 0);
            return true;
        }
    };


    static IBinder owner() {
        return owner;
    }

    /**
     * True from the moment connect starts binding until the connection is detached, even before
     * the bridge is ready.
     */
    static boolean hasSession() {
        return connection != null;
    }

    /**
     * Shares the single bind and unbind thread, so the task runs after any bind or unbind already
     * queued.
     */
    static void connectionTask(Runnable task) {
        connections.execute(task);
    }

    static void apply(String id, boolean show, Callback callback) {
        apply(id, show, null, callback);
    }

    /**
     * warm is true when showing, when no panel session is active, or when this app is already the
     * stored default. For example, show false with an active session and no stored default gives
     * warm false.
     */
    static void apply(String id, boolean show, BooleanSupplier valid, Callback callback) {
        route(id, show, show || !PanelSession.isActive()
                || appContext != null && ImePreferences.isDefault(appContext), valid, callback);
    }

    static void setAsDefault(String id, Callback callback) {
        route(id, true, true, null, callback);
    }

    /**
     * On success, records the display the bridge returned and, when warm, stores this app as
     * default. If valid has turned false by completion, the callback gets a cancellation message,
     * even though the remote route already ran.
     */
    private static void route(String id, boolean show, boolean warm,
            BooleanSupplier valid, Callback callback) {
        // A one-element array lets the worker's lambda hand the display id back to the main-thread
        // callback.
        int[] displayChoice = {Display.INVALID_DISPLAY};
        submit(bridge -> displayChoice[0] = bridge.route(id, show, warm), error -> {
            if (error == null && valid != null && !valid.getAsBoolean()) {
                callback.done("输入交接已取消");
                return;
            }
            if (error == null) {
                editorDisplay = displayChoice[0];
                if (warm && appContext != null) {
                    ImePreferences.setDefault(appContext, true);
                }
            }
            callback.done(error);
        }, false, valid);
    }

    /**
     * Follows the same result path as route, without warm or a validity check: editorDisplay
     * changes only on success.
     */
    static void capture(Callback callback) {
        int[] displayChoice = {Display.INVALID_DISPLAY};
        submit(bridge -> displayChoice[0] = bridge.captureEditor(), error -> {
            if (error == null) editorDisplay = displayChoice[0];
            callback.done(error);
        }, false);
    }

    static void resume(String id, Callback callback) {
        int[] displayChoice = {Display.INVALID_DISPLAY};
        submit(bridge -> displayChoice[0] = bridge.resumeEditor(id), error -> {
            if (error == null) editorDisplay = displayChoice[0];
            callback.done(error);
        }, false);
    }

    /**
     * Reports visible only when the call succeeded and the bridge said the lower input is
     * presented; any error forces false.
     */
    static void verifyLower(VisibilityCallback callback) {
        boolean[] visible = {false};
        submit(bridge -> visible[0] = bridge.lowerInputPresented(), error ->
                callback.done(error == null && visible[0], error), false);
    }

    static void closeInput(Callback callback) {
        submit(Bridge::closeInput, callback, false);
    }

    static void grantAutoConnect(Callback callback) {
        submit(Bridge::grantAutoConnect, callback, false);
    }


    static void release() {
        // Posted so that disconnect runs on the main thread, like every other change to the
        // connection state.
        main.post(() -> disconnect("输入会话已关闭"));
    }

    /**
     * Tears down the connection for a display switch while blocking new work; a second call during
     * a switch is refused. The old bridge is released and ended, then unbound, on the connections
     * thread under controlOrder. changingDisplays stays set until that finishes, and the callback
     * then receives null or a retry message.
     */
    static void stopForDisplayChange(Callback callback) {
        main.post(() -> {
            if (changingDisplays) {
                callback.done("正在切换屏幕，请稍候");
                return;
            }
            changingDisplays = true;
            Bridge old = bridge;
            // Detaching first bumps generation, so any worker or timeout tied to the old bridge
            // drops its result.
            ServiceConnection previous = detachConnection();
            // Read on the main thread before the work is queued, so later session changes do not
            // alter how the unbind is done.
            boolean keepRemoteConnection = !PanelSession.isActive();
            connections.execute(() -> {
                Exception failure = null;
                try {
                    ordered(() -> {
                        if (old != null) {
                            old.release();
                            old.endInput();
                        }
                    });
                } catch (Exception error) {
                    failure = error;
                }
                if (previous != null) {
                    try {
                        ordered(() -> ShellAccess.unbindControl(previous, keepRemoteConnection));
                    } catch (Exception error) {
                        // The first failure is the one reported; later ones are attached to it as
                        // suppressed.
                        if (failure == null) failure = error;
                        else if (failure != error) failure.addSuppressed(error);
                    }
                }
                String finalFailure = failure == null ? null
                        : "输入会话未关闭，请重试";
                if (failure != null) DiagnosticLog.record("control_release", failure);
                main.post(() -> {
                    changingDisplays = false;
                    callback.done(finalFailure);
                });
            });
            // Pending and queued requests fail at once, without waiting for the teardown to
            // finish.
            cancelRequests("正在切换屏幕，输入交接已取消");
        });
    }

    static void releaseIfIdle(int epoch) {
        main.post(() -> {
            // PanelSession.canEnd decides on the main thread, when the post runs, whether the
            // connection ends.
            if (PanelSession.canEnd(epoch)) disconnect("输入会话已关闭");
        });
    }

    private static void submit(Operation operation, Callback callback, boolean end) {
        submit(operation, callback, end, null);
    }

    private static void submit(Operation operation, Callback callback, boolean end,
            BooleanSupplier valid) {
        // Posting keeps queue access on the main thread. During a display change the callback
        // fails at once and the request is never queued.
        main.post(() -> {
            if (changingDisplays) {
                callback.done("正在切换屏幕，输入交接已取消");
                return;
            }
            queue.add(new Request(operation, callback, end, valid));
            next();
        });
    }

    private static void next() {
        // At most one request runs at a time. Without a bridge it starts a connection and returns;
        // a successful connect calls next again once the bridge is set.
        if (changingDisplays || running != null || queue.isEmpty()) return;
        if (bridge == null) {
            connect();
            return;
        }
        running = queue.remove();
        Request current = running;
        Bridge currentBridge = bridge;
        int currentGeneration = generation;
        // If the request is still running in the same generation after 15000 ms, the dock closes
        // and the whole connection drops, failing this request and all queued ones.
        current.timeout = () -> {
            if (currentGeneration != generation || running != current) return;
            DiagnosticLog.record("input_timeout", new TimeoutException());
            InputDock.close();
            disconnect("输入服务响应超时，请再点一次输入框");
        };
        main.postDelayed(current.timeout, 15000);
        // Generation is checked before taking the lock and again inside it, because a disconnect
        // can happen while waiting for controlOrder.
        new Thread(() -> {
            if (currentGeneration != generation) return;
            String error = null;
            try {
                ordered(() -> {
                    if (currentGeneration != generation) return;
                    if (current.valid != null && !current.valid.getAsBoolean()) {
                        throw new IllegalStateException("输入交接已取消");
                    }
                    current.operation.run(currentBridge);
                });
            } catch (Exception e) {
                // Falls back to toString when the message is null, so a failure never reads as
                // null, which means success.
                error = e.getMessage() == null ? e.toString() : e.getMessage();
            }
            String result = error;
            main.post(() -> {
                // A result from an abandoned generation is discarded; disconnect or
                // stopForDisplayChange has already cancelled that request.
                if (currentGeneration != generation) return;
                main.removeCallbacks(current.timeout);
                running = null;
                // The connection drops before this callback runs. Because running is already null,
                // disconnect fails only the queued requests, and this one then receives its real
                // result.
                if (current.end) disconnect("输入会话已关闭");
                current.deliver(result);
                next();
            });
        }, "Thor-input-routing").start();
    }

    /**
     * Does nothing while a connection exists. Binding runs on the connections thread. On success a
     * worker wraps the service in a Bridge, opens a session with owner and configures displays
     * under controlOrder; only then is bridge set and the queue resumed. A failure, a lost service
     * or no bridge within 6000 ms disconnects and cancels queued requests.
     */
    private static void connect() {
        if (connection != null) return;
        // Every callback below captures this token, so a superseded connection's callbacks find a
        // newer generation and do nothing.
        int token = ++generation;
        ServiceConnection accepted = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                main.post(() -> {
                    if (token != generation) return;
                    Bridge connected = new Bridge(service);
                    // Read on the main thread before the worker starts, then passed to the session
                    // call.
                    boolean rememberIme = appContext != null
                            && ImePreferences.isDefault(appContext);
                    new Thread(() -> {
                        if (token != generation) return;
                        String error = null;
                        try {
                            ordered(() -> {
                                if (token != generation) return;
                                connected.session(owner, rememberIme);
                                // Checked again between the two remote calls, so a disconnect
                                // during session setup skips display configuration.
                                if (token != generation) return;
                                PanelRegionPolicy.Route route = PanelSession.inputRoute(appContext);
                                // The final flag is true only when the route's source is THOR.
                                connected.configureDisplays(route.remoteId, route.panelId, route.source
                                        == PanelRegionPolicy.RouteSource.THOR);
                            });
                        } catch (Exception e) {
                            error = "输入会话连接失败，请重试";
                        }
                        String failure = error;
                        main.post(() -> {
                            if (token != generation) return;
                            if (failure != null) {
                                disconnect(failure);
                                return;
                            }
                            bridge = connected;
                            next();
                        });
                    }, "Thor-input-connect").start();
                });
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                main.post(() -> {
                    if (token != generation) return;
                    InputDock.close();
                    disconnect("输入服务已断开");
                });
            }
        };
        // Stored before binding starts so hasSession turns true and a repeated connect returns
        // early.
        connection = accepted;
        connections.execute(() -> {
            if (token != generation) return;
            String error = null;
            try {
                // If ShellAccess is not ready, binding is skipped and the resulting message
                // disconnects this generation.
                if (!ShellAccess.isReady()) {
                    error = "请打开雷神的锤并连接控制服务";
                } else {
                    ShellAccess.bindControl(accepted);
                }
            } catch (Exception e) {
                DiagnosticLog.record("input_connection", e);
                error = "输入服务连接失败，请重试";
            }
            if (error != null) {
                String failure = error;
                main.post(() -> {
                    if (token == generation) disconnect(failure);
                });
            }
        });
        // Connection watchdog that fires once and does nothing if the bridge arrived or the
        // generation moved on.
        main.postDelayed(() -> {
            if (token != generation || bridge != null) return;
            DiagnosticLog.record("input_timeout", new TimeoutException());
            disconnect("输入服务连接超时，请重试");
        }, 6000L);
    }

    /**
     * Detaches synchronously and fails every request with error. The unbind runs later on the
     * connections thread under controlOrder, and its failures are ignored.
     */
    private static void disconnect(String error) {
        ServiceConnection previous = detachConnection();
        // Read now, on the main thread, and passed to unbindControl.
        boolean keepRemoteConnection = !PanelSession.isActive();
        if (previous != null) {
            connections.execute(() -> {
                try {
                    ordered(() -> ShellAccess.unbindControl(previous, keepRemoteConnection));
                } catch (Exception ignored) {
                }
            });
        }
        cancelRequests(error);
    }

    /**
     * Resets the shared connection state and bumps generation, which invalidates every timeout,
     * worker and ServiceConnection callback made for the old connection. The caller gets the old
     * connection and is responsible for unbinding it.
     */
    private static ServiceConnection detachConnection() {
        pickerSuspended = false;
        generation++;
        bridge = null;
        ServiceConnection previous = connection;
        connection = null;
        return previous;
    }

    private static void cancelRequests(String error) {
        // Fails the running request after removing its timeout, then drains the queue in FIFO
        // order; deliver's flag keeps any callback from running twice.
        Request pending = running;
        running = null;
        if (pending != null) {
            main.removeCallbacks(pending.timeout);
            pending.deliver(error);
        }
        while (!queue.isEmpty()) queue.remove().deliver(error);
    }
}
