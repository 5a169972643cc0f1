/*
 * Tracks one gamepad for the observed PanelView and holds at most one lease with a Bridge. The
 * lease is either a Binder through which the service sends button actions that the view shows as
 * shortcuts, or a NativeLease that routes the gamepad to a target package. Every asynchronous step
 * checks that its token is still the lease before acting. stop invalidates pending work and
 * releases the old lease on the worker thread.
 */
package io.github.dalmedex;

import android.content.Context;
import android.hardware.input.InputManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Process;
import android.view.InputDevice;

import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

final class PanelGamepad implements InputManager.InputDeviceListener {
    /**
     * Shared and single-threaded, so bridge calls run one at a time in order; a release queued by
     * stop runs after any start or focus call queued before it.
     */
    private static final Executor WORKER = Executors.newSingleThreadExecutor();
    private final Context context;
    private final Handler ui;
    private InputManager manager;
    private PanelView observed;
    /**
     * Plain Binder for shortcut delivery or NativeLease for native routing, null when idle;
     * volatile because worker and binder threads compare it by identity to detect a superseded
     * request.
     */
    private volatile IBinder lease;
    /**
     * Bumped by focusNative and by stop; a pending focus request proceeds only while the value it
     * captured is still current.
     */
    private volatile long nativeFocusRequest;
    private int deviceId = -1;
    private String descriptor;
    private Bridge service;

    PanelGamepad(Context context, Handler ui) {
        this.context = context;
        this.ui = ui;
    }

    void observe(PanelView view) {
        if (observed == view)
            return;
        unobserve();
        observed = view;
        manager = context.getSystemService(InputManager.class);
        // Device callbacks arrive on the ui handler, keeping the device fields on that thread.
        if (manager != null)
            manager.registerInputDeviceListener(this, ui);
        refreshDevices();
    }

    void unobserve() {
        if (manager != null)
            manager.unregisterInputDeviceListener(this);
        manager = null;
        PanelView view = observed;
        observed = null;
        deviceId = -1;
        descriptor = null;
        stop();
        if (view != null)
            view.setGamepadConnected(false);
    }

    @Override public void onInputDeviceAdded(int id) {
        refreshDevices();
    }

    @Override public void onInputDeviceChanged(int id) {
        refreshDevices();
    }

    @Override public void onInputDeviceRemoved(int id) {
        refreshDevices();
    }

    private void refreshDevices() {
        if (observed == null)
            return;
        InputDevice device = ConnectedGamepads.select(manager, deviceId);
        int id = device == null ? -1 : device.getId();
        String identity = device == null ? null : device.getDescriptor();
        // Only a new id or descriptor counts as a change; otherwise the lease and view state are
        // kept, since the lease was bound to this device.
        if (id == deviceId && Objects.equals(identity, descriptor))
            return;
        stop();
        deviceId = id;
        descriptor = identity;
        observed.setGamepadConnected(device != null);
    }

    void update(PanelView view, Bridge bridge, boolean active) {
        // viewActive needs the observed view, a selected device, the caller's flag and a bridge;
        // enabled also needs the user setting.
        boolean viewActive = observed == view && deviceId >= 0 && active && bridge != null;
        boolean enabled = viewActive && GamepadBindings.enabled(context);
        boolean nativeLease = lease instanceof NativeLease;
        // A shortcut lease already on this bridge is kept rather than restarted.
        if (enabled && bridge == service && lease != null && !nativeLease)
            return;
        // With shortcuts switched off, an idle state or a native-route lease on the same bridge is
        // left alone so focusNative's work survives.
        if (viewActive && !enabled && (lease == null || nativeLease && bridge == service))
            return;
        stop();
        if (!enabled)
            return;
        GamepadBindings.Platform platform = GamepadBindings.platform(context);
        GamepadBindings.Control[] controls = GamepadBindings.Control.values();
        String[] actions = new String[controls.length];
        for (GamepadBindings.Control control : controls)
            actions[control.ordinal()] = GamepadBindings.action(context, control).name();
        // The Binder is both the lease identity and the endpoint that receives button actions;
        // comparing it with lease ignores calls that arrive after it was replaced.
        Binder token = new Binder() {
            @Override protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                int caller = Binder.getCallingUid();
                // Only the first call code from uids 0 or 2000 is handled.
                if (code != FIRST_CALL_TRANSACTION || (caller != Process.ROOT_UID && caller != Process.SHELL_UID))
                    return false;
                data.enforceInterface("io.github.dalmedex.Control.v2");
                int action = data.readInt();
                // The platform int is optional and defaults to 1 for a MAC setup, else 0; e.g. a
                // parcel holding only action 3 on MAC gives targetPlatform 1.
                int targetPlatform = data.dataAvail() == 0 ? platform == GamepadBindings.Platform.MAC ? 1 : 0 : data.readInt();
                // Rejects platforms other than 0 or 1, trailing bytes, and actions outside -1 to
                // the last Action ordinal.
                if (targetPlatform != 0 && targetPlatform != 1 || data.dataAvail() != 0
                        || action < -1 || action >= GamepadBindings.Action.values().length) {
                    return false;
                }
                ui.post(() -> {
                    if (lease != this)
                        return;
                    // Action -1 requests a restart: after 700 ms, if this lease is still current,
                    // it is stopped and update may build a fresh one for the same view and bridge.
                    if (action < 0) {
                        ui.postDelayed(() -> {
                            if (lease != this)
                                return;
                            stop();
                            update(view, bridge, true);
                        }, 700L);
                    } else {
                        String shortcut = GamepadBindings.Action.values()[action].shortcut(
                                targetPlatform == 1 ? GamepadBindings.Platform.MAC : GamepadBindings.Platform.WINDOWS);
                        if (shortcut != null)
                            view.showShortcut(shortcut);
                    }
                });
                return true;
            }
        };
        int selectedDevice = deviceId;
        String selectedDescriptor = descriptor;
        lease = token;
        service = bridge;
        // Start payload: token, flag 1, platform, one action name per control in ordinal order,
        // device id, descriptor; release sends the same token with flag 0.
        startWhenReleased(view, bridge, token, data -> {
            data.writeStrongBinder(token);
            data.writeInt(1);
            data.writeString(platform.name());
            for (String action : actions)
                data.writeString(action);
            data.writeInt(selectedDevice);
            data.writeString(selectedDescriptor);
        });
    }

    private void startWhenReleased(PanelView view, Bridge bridge, IBinder token, Bridge.Writer writer) {
        WORKER.execute(() -> {
            if (lease != token)
                return;
            try {
                // A waitForGamepadRelease reply re-queues the call every 700 ms for as long as
                // this token remains the lease.
                if ("waitForGamepadRelease".equals(bridge.call(Bridge.GAMEPAD, writer))) {
                    ui.postDelayed(() -> {
                        if (lease == token)
                            startWhenReleased(view, bridge, token, writer);
                    }, 700L);
                }
            } catch (Exception error) {
                // A failure drops the lease and shows the exception message, or a fixed fallback
                // text when it has none.
                ui.post(() -> {
                    if (lease != token)
                        return;
                    stop();
                    String message = error.getMessage();
                    view.setStatus(message == null ? "未能启用手柄快捷键，请重新切换模式" : message);
                });
            }
        });
    }

    /**
     * A shortcut lease takes priority and makes this a no-op; an existing NativeLease is reused
     * only for the same bridge and package, otherwise it is replaced.
     */
    void focusNative(Executor executor, Bridge bridge, String packageName, BooleanSupplier eligible,
                     Consumer<Bridge.NativeGamepadRoute> success, Runnable unavailable) {
        if (!eligible.getAsBoolean() || lease != null && !(lease instanceof NativeLease))
            return;
        NativeLease existing = (NativeLease) lease;
        if (existing == null || service != bridge || !Objects.equals(packageName, existing.target)) {
            stop();
            lease = new NativeLease(packageName);
            service = bridge;
        }
        NativeLease token = (NativeLease) lease;
        long request = ++nativeFocusRequest;
        BooleanSupplier target = () -> request == nativeFocusRequest && lease == token && eligible.getAsBoolean();
        executor.execute(() -> {
            if (!target.getAsBoolean())
                return;
            // If the bridge's input generation moves before the result is delivered, active turns
            // false and the result is dropped.
            int generation = bridge.inputGeneration();
            BooleanSupplier active = () -> target.getAsBoolean() && bridge.inputGeneration() == generation;
            WORKER.execute(() -> handoff(bridge, generation, token, active, success, unavailable));
        });
    }

    /**
     * Runs on WORKER; a route that arrives stale, or a failed call, releases the token at once,
     * and failures are reported as UNAVAILABLE.
     */
    private void handoff(Bridge bridge, int generation, NativeLease token, BooleanSupplier active,
                         Consumer<Bridge.NativeGamepadRoute> success, Runnable unavailable) {
        if (!active.getAsBoolean())
            return;
        Bridge.NativeGamepadRoute route;
        try {
            route = bridge.focusNativeGamepad(token, generation, token.target);
            if (!active.getAsBoolean()) {
                release(bridge, token);
                return;
            }
        } catch (Exception error) {
            route = Bridge.NativeGamepadRoute.UNAVAILABLE;
            release(bridge, token);
        }
        Bridge.NativeGamepadRoute selected = route;
        ui.post(() -> {
            if (!active.getAsBoolean())
                return;
            if (selected == Bridge.NativeGamepadRoute.UNAVAILABLE)
                unavailable.run();
            else
                success.accept(selected);
        });
    }

    void stop() {
        nativeFocusRequest++;
        IBinder token = lease;
        Bridge bridge = service;
        lease = null;
        service = null;
        if (token == null)
            return;
        WORKER.execute(() -> release(bridge, token));
    }

    private static void release(Bridge bridge, IBinder token) {
        // A NativeLease gets one retry; each failure is logged and the first success ends the
        // loop.
        int attempts = token instanceof NativeLease ? 2 : 1;
        for (int attempt = 0; attempt < attempts; attempt++) {
            try {
                bridge.call(Bridge.GAMEPAD, data -> {
                    data.writeStrongBinder(token);
                    data.writeInt(0);
                });
                return;
            } catch (Exception error) {
                DiagnosticLog.record("gamepad_release", error);
            }
        }
    }

    private static final class NativeLease extends Binder {
        final String target;
        NativeLease(String target) {
            this.target = target;
        }
    }
}
