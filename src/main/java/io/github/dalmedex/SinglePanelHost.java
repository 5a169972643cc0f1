/*
 * Runs one single-screen input panel that takes ownership of the shared PanelSession, prepares its
 * Bridge and forwards pointer, key and gamepad input to it. Session and view callbacks run on the
 * main thread, and every Bridge call runs on the single-thread worker inside
 * RoutingClient.ordered. Each suspend, disconnect, failure, mode switch or destroy bumps
 * generation, so queued work can tell through current() that it is stale. The usual order is
 * activate or prepareConnection, then onPanelConnected configuring the bridge, then startInput
 * committing and connecting, then mode enabling input. suspend, relinquishInput and destroy pause
 * input again, and the pending completions all run on the main thread.
 */
package io.github.dalmedex;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.inputmethod.InputMethodInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

final class SinglePanelHost implements PanelSession.Host, PanelView.Actions {
    /**
     * One unit of bridge work run by input(); if it throws, input() releases the bridge and shows
     * the failure.
     */
    private interface Action {
        void run(Bridge bridge) throws Exception;
    }

    private final Context context;
    private final Runnable close;
    private final Runnable settings;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Single thread, so bridge calls run in the order they were queued; destroy shuts it down.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final PanelView view;
    private final PanelGamepad gamepad;
    private final PointerEventQueue pointer;
    /**
     * Volatile because the main thread writes it and worker lambdas read it through bridge() and
     * current().
     */
    private volatile Bridge bridge;
    // Incremented to invalidate work queued for an earlier bridge state.
    private volatile int generation;
    private volatile boolean closed;
    /**
     * Set only by startInput; cleared by pauseInputOwnership, so input() and mode() do nothing
     * until the next startInput.
     */
    private volatile boolean committed;
    /**
     * True only after onPanelConnected configured the bridge without error; any input failure
     * clears it again.
     */
    private volatile boolean prepared;
    /**
     * True while a mode switch is in flight; input() and the gamepad drop events meanwhile.
     */
    private volatile boolean modeBusy;
    // Set while the view is updated programmatically so it does not trigger a release.
    private boolean suppressRelease;
    private int mode;
    private String remotePackage;
    private String preferredIme;
    /**
     * Completion of the one outstanding prepareConnection; it is consumed by the prepare result,
     * by a disconnect, by a failed suspension or by destroy.
     */
    private PanelSession.Completion preparing;
    /**
     * Every waiter of the current suspension; finishSuspension hands all of them the same error.
     */
    private final List<PanelSession.Completion> suspensionCallbacks =
            new ArrayList<>();
    private boolean suspendPending;
    private boolean suspendFailed;
    /**
     * Remembers a startInput call made during a suspension, so a successful finishSuspension can
     * replay it.
     */
    private boolean pendingStart;
    private boolean activationPending;
    /**
     * Generation at which the pending suspension began; finishSuspension ignores results carrying
     * any other run.
     */
    private int suspensionGeneration;

    SinglePanelHost(Context context, Runnable close, Runnable settings) {
        this.context = context;
        this.close = close;
        this.settings = settings;
        PanelRuntime.Snapshot state = PanelSession.state();
        // Any stored mode other than 1 becomes 0, so mode is always 0 or 1 from here on.
        this.mode = state.mode == 1 ? 1 : 0;
        this.remotePackage = selectRemote(state.remotePackage);
        InputMethodInfo resolvedIme = ImePreferences.resolve(context);
        this.preferredIme = resolvedIme == null ? null : resolvedIme.getId();
        // The queue schedules its flushes on the main handler, and its output reaches the worker
        // through input().
        pointer = new PointerEventQueue(new PointerEventQueue.Scheduler() {
            @Override
            public void postDelayed(Runnable action, long delay) {
                main.postDelayed(action, delay);
            }

            @Override
            public void removeCallbacks(Runnable action) {
                main.removeCallbacks(action);
            }
        }, new PointerEventQueue.Output() {
            @Override
            public void motion(int runGeneration, float dx, float dy,
                               float scrollX, float scrollY) {
                input(bridge -> {
                    // Batches stamped before a suspend, failure or reconnect bumped generation are
                    // dropped here on the worker, even though input() already accepted them.
                    if (runGeneration != generation) return;
                    // Zero components are skipped, so a pure scroll batch sends no move call.
                    if (dx != 0 || dy != 0) bridge.move(dx, dy);
                    if (scrollX != 0 || scrollY != 0) {
                        bridge.scroll(scrollX, scrollY);
                    }
                });
            }

            @Override
            public void pinch(float ratio) {
                input(bridge -> bridge.pinch(ratio));
            }

            @Override
            public void button(int button, boolean down) {
                input(bridge -> bridge.button(button, down));
            }

            @Override
            public void release() {
                SinglePanelHost.this.release();
            }
        }, () -> generation);
        gamepad = new PanelGamepad(context, main);
        view = new PanelView(context, this);
        // Keeps the initial restoreMode and setInputReady calls from reaching release().
        suppressRelease = true;
        view.setSingleScreen(true);
        view.restoreMode(mode);
        view.setInputReady(false);
        suppressRelease = false;
    }

    PanelView view() {
        return view;
    }

    Bridge bridge() {
        // Falls back to the session-wide bridge until onPanelConnected or prepareConnection stores
        // one here.
        return bridge == null ? PanelSession.bridge() : bridge;
    }

    String remotePackage() {
        return remotePackage;
    }

    void activate(PanelSession.Completion completion) {
        activate(() -> true, completion);
    }

    void activate(BooleanSupplier admitted,
                  PanelSession.Completion completion) {
        // A closed host answers at once with the cancelled text.
        if (closed) {
            completion.done(text(R.string.single_panel_canceled));
            return;
        }
        // Input stops before the ownership change, so nothing reaches the bridge mid-handoff.
        pauseInputOwnership();
        activationPending = true;
        // During a suspension the whole activation is retried once it succeeds, or it reports the
        // suspension error; activationPending stays true meanwhile and blocks startInput.
        if (suspendPending) {
            suspensionCallbacks.add(error -> {
                if (error != null) {
                    activationPending = false;
                    completion.done(error);
                    return;
                }
                activate(admitted, completion);
            });
            return;
        }
        // A successful handoff clears suspendFailed, which lets startInput proceed again.
        PanelSession.handoff(this, admitted, error -> {
            activationPending = false;
            if (error == null) {
                suspendFailed = false;
            }
            completion.done(error);
        });
    }

    void prepareConnection(PanelSession.Completion completion) {
        if (closed) {
            completion.done(text(R.string.single_panel_canceled));
            return;
        }
        PanelSession.Host active = PanelSession.host();
        // When another host owns the session, this one borrows its bridge instead of taking over,
        // and succeeds only if that bridge exists.
        if (active != null && active != this) {
            bridge = PanelSession.bridge();
            completion.done(bridge == null
                    ? text(R.string.panel_connect_prompt) : null);
            return;
        }
        // Only one prepare may be pending; a second caller gets the wait text.
        if (preparing != null) {
            completion.done(text(R.string.panel_wait));
            return;
        }
        pauseInputOwnership();
        preparing = completion;
        if (active == null) PanelSession.bind(this);
        saveState();
        // During a suspension the connect is deferred; a successful finishSuspension issues it
        // because preparing is set.
        if (!suspendPending) PanelSession.connect();
    }

    void startInput() {
        if (closed || PanelSession.host() != this) return;
        if (activationPending) return;
        // Replayed by finishSuspension once the suspension succeeds.
        if (suspendPending) {
            pendingStart = true;
            return;
        }
        // After a failed suspension input stays off until a successful activate clears the flag.
        if (suspendFailed) return;
        committed = true;
        gamepad.observe(view);
        PanelSession.setKeepSessionOnHome(true);
        saveState();
        // The connection ends in onPanelConnected, which calls mode(mode) because committed is now
        // true.
        PanelSession.connect();
    }

    void suspend(PanelSession.Completion completion) {
        if (closed || PanelSession.host() != this) {
            completion.done(text(R.string.single_panel_canceled));
            return;
        }
        // Concurrent calls share one worker run; later callers just join the waiter list.
        suspensionCallbacks.add(completion);
        if (suspendPending) return;
        pauseInputOwnership();
        // The bump makes queued input, prepare and mode work stale before the suspend request is
        // queued.
        generation++;
        pointer.cancel();
        suppressRelease = true;
        view.setInputReady(false);
        view.setBusy(false);
        suppressRelease = false;
        modeBusy = false;
        suspendPending = true;
        suspensionGeneration = generation;
        Bridge current = bridge();
        int run = generation;
        // With no bridge at all the suspension fails at once with the connect prompt, which also
        // fails any pending prepare.
        if (current == null) {
            finishSuspension(run, text(R.string.panel_connect_prompt));
            return;
        }
        worker.execute(() -> {
            String error = null;
            try {
                RoutingClient.ordered(() -> {
                    // The check runs inside the ordered block, so a change of owner or bridge
                    // while the task waited becomes a cancellation instead of suspending someone
                    // else's bridge.
                    if (closed || run != generation
                            || PanelSession.host() != this
                            || current != bridge()) {
                        throw new IllegalStateException(
                                text(R.string.single_panel_canceled));
                    }
                    current.suspendInput();
                });
            } catch (Exception failure) {
                error = message(failure);
            }
            String result = error;
            // Rechecked on the main thread; a result that went stale meanwhile is reported as
            // cancelled.
            main.post(() -> finishSuspension(run, closed || run != generation
                    || PanelSession.host() != this || current != bridge()
                    ? text(R.string.single_panel_canceled) : result));
        });
    }

    private void finishSuspension(int run, String error) {
        // Drops results when no suspension is pending or when they belong to an earlier one.
        if (!suspendPending || run != suspensionGeneration) return;
        suspendPending = false;
        suspendFailed = error != null;
        boolean resume = pendingStart && error == null;
        pendingStart = false;
        // The waiters are copied and the list cleared before any callback runs, because a callback
        // may call suspend and add to the list.
        List<PanelSession.Completion> waiters =
                new ArrayList<>(suspensionCallbacks);
        suspensionCallbacks.clear();
        if (error != null && !closed) {
            status(context.getString(R.string.single_panel_failed, error));
        }
        for (PanelSession.Completion item : waiters) item.done(error);
        // Follow-ups run only while this is still the host: an error fails the pending prepare,
        // success resumes a deferred connect, and otherwise a deferred startInput is replayed.
        if (closed || PanelSession.host() != this) return;
        if (error != null) {
            PanelSession.Completion pending = preparing;
            preparing = null;
            if (pending != null) pending.done(error);
        } else if (preparing != null) {
            PanelSession.connect();
        } else if (resume) {
            startInput();
        }
    }

    /**
     * Clears committed and prepared and stops the gamepad, so input stays off until startInput and
     * a fresh prepare.
     */
    private void pauseInputOwnership() {
        committed = false;
        prepared = false;
        gamepad.unobserve();
        gamepad.stop();
    }

    void deactivate() {
        // Fire-and-forget suspension whose result is ignored.
        suspend(error -> {});
    }

    void destroy(boolean stopService) {
        // The closed flag makes destroy run only once; every later entry point checks it.
        if (closed) return;
        closed = true;
        pauseInputOwnership();
        generation++;
        pointer.cancel();
        // Drops pointer flushes and results already posted; anything the worker posts later still
        // meets closed and returns.
        main.removeCallbacksAndMessages(null);
        // Never reset, so view changes after destroy can never trigger a release.
        suppressRelease = true;
        view.setInputReady(false);
        view.setReady(false);
        if (PanelSession.host() == this) {
            saveState();
            if (stopService) {
                PanelSession.end(this);
            } else {
                PanelSession.detach(this, true);
            }
        }
        PanelSession.Completion pending = preparing;
        preparing = null;
        if (pending != null) pending.done(text(R.string.single_panel_canceled));
        // Cancels any pending suspension with its own run number; if none is pending it does
        // nothing.
        finishSuspension(suspensionGeneration,
                text(R.string.single_panel_canceled));
        bridge = null;
        // Tasks already queued still run, but current() then fails because closed is set.
        worker.shutdown();
    }

    void dispose() {
        destroy(true);
    }

    @Override
    public void relinquishInput() {
        saveState();
        pauseInputOwnership();
        generation++;
        pointer.cancel();
        modeBusy = false;
        suppressRelease = true;
        view.setInputReady(false);
        view.setBusy(false);
        suppressRelease = false;
    }

    @Override
    public void onPanelConnecting() {
        // Connection progress is hidden while a suspension is pending.
        if (closed || PanelSession.host() != this || suspendPending) return;
        view.setBusy(true);
        view.setInputReady(false);
        status(text(R.string.setup_connecting));
    }

    @Override
    public void onPanelConnected(Bridge value, String status, boolean hasLocalEditor) {
        if (closed || PanelSession.host() != this || suspendPending) return;
        bridge = value;
        prepared = false;
        // The new generation ties this prepare run to this exact bridge.
        int run = ++generation;
        pointer.cancel();
        suppressRelease = true;
        view.setReady(true);
        view.setInputReady(false);
        view.setBusy(true);
        suppressRelease = false;
        status(text(R.string.single_panel_preparing));
        worker.execute(() -> {
            String error = null;
            try {
                RoutingClient.ordered(() -> {
                    // A stale run does nothing here, and the posted result below returns early as
                    // well, so preparing stays pending for a later connection.
                    if (!current(run, value)) return;
                    if (remotePackage == null) {
                        throw new IllegalStateException(
                                text(R.string.single_panel_no_remote));
                    }
                    // Displays.panelRoute supplies the remote and panel ids given to
                    // configureDisplays.
                    PanelRegionPolicy.Route route = Displays.panelRoute(context);
                    value.configureDisplays(route.remoteId, route.panelId, false);
                    value.remotePackage(remotePackage);
                    if (preferredIme != null) value.target(preferredIme);
                });
            } catch (Exception failure) {
                error = message(failure);
            }
            String result = error;
            main.post(() -> {
                if (!current(run, value)) return;
                view.setBusy(false);
                // The pending prepare completion is consumed on both success and failure.
                PanelSession.Completion pending = preparing;
                preparing = null;
                if (result != null) {
                    status(context.getString(R.string.single_panel_failed,
                            result));
                    if (pending != null) pending.done(result);
                    return;
                }
                prepared = true;
                saveState();
                if (pending != null) pending.done(null);
                // The mode is re-applied only once input is committed; mode() is what finally
                // marks the view input-ready.
                if (committed) mode(mode);
            });
        });
    }

    @Override
    public void onPanelDisconnected(String reason) {
        // Tears down much as suspend does, also drops the bridge, and passes the reason to the
        // pending prepare and to any suspension waiters.
        if (closed || PanelSession.host() != this) return;
        generation++;
        bridge = null;
        pauseInputOwnership();
        modeBusy = false;
        pointer.cancel();
        suppressRelease = true;
        view.setInputReady(false);
        view.setReady(false);
        view.setBusy(false);
        suppressRelease = false;
        status(reason);
        PanelSession.Completion pending = preparing;
        preparing = null;
        if (pending != null) pending.done(reason);
        finishSuspension(suspensionGeneration, reason);
        ThorApplication.singleScreen().serviceDisconnected();
    }

    private void status(String value) {
        view.setStatus(PanelStatus.display(value));
    }

    private void saveState() {
        if (PanelSession.host() != this) return;
        PanelSession.save(this, mode, false, remotePackage, preferredIme, null);
    }

    /**
     * Example: a task captures run 5, then a suspend bumps generation to 6, so current(5, b) is
     * false and the task skips its bridge call.
     */
    private boolean current(int run, Bridge value) {
        return !closed && run == generation && bridge == value
                && PanelSession.host() == this;
    }

    private void input(Action action) {
        Bridge value = bridge;
        int run = generation;
        // Checked on the main thread to avoid queuing useless work, and checked again on the
        // worker because state can change before the task runs.
        if (!committed || !prepared || modeBusy || value == null
                || !view.isInputReady() || closed
                || PanelSession.host() != this) return;
        worker.execute(() -> {
            try {
                RoutingClient.ordered(() -> {
                    if (!current(run, value) || !committed || !prepared
                            || modeBusy) return;
                    try {
                        action.run(value);
                    } catch (Exception failure) {
                        // prepared goes false so later input is dropped until a new prepare; the
                        // bridge is released before the error propagates.
                        prepared = false;
                        try {
                            value.release();
                        } catch (Exception releaseFailure) {
                            // addSuppressed throws when an exception suppresses itself, so the
                            // same object is not added.
                            if (releaseFailure != failure) {
                                failure.addSuppressed(releaseFailure);
                            }
                        }
                        throw failure;
                    }
                });
            } catch (Exception failure) {
                showFailure(run, failure);
            }
        });
    }

    private void showFailure(int run, Exception failure) {
        main.post(() -> {
            // Failures from a stale run are ignored; otherwise the generation bump cancels the
            // queued work of this run.
            if (closed || run != generation || PanelSession.host() != this) {
                return;
            }
            generation++;
            prepared = false;
            modeBusy = false;
            pointer.cancel();
            suppressRelease = true;
            view.setInputReady(false);
            view.setBusy(false);
            suppressRelease = false;
            status(context.getString(R.string.single_panel_failed,
                    message(failure)));
        });
    }

    @Override
    public void mode(int value) {
        // Values other than 0 and 1 only put the previous mode back into the view.
        if (value < 0 || value > 1) {
            view.restoreMode(mode);
            return;
        }
        mode = value;
        // Saved before the committed check, so the choice persists even while input is off.
        saveState();
        if (!committed || closed || PanelSession.host() != this) return;
        Bridge target = bridge;
        // With no prepared bridge it only connects; onPanelConnected then calls mode(mode) again.
        if (target == null || !prepared) {
            PanelSession.connect();
            return;
        }
        int run = ++generation;
        pointer.cancel();
        modeBusy = true;
        suppressRelease = true;
        view.setInputReady(false);
        view.setBusy(true);
        suppressRelease = false;
        status(text(R.string.single_panel_preparing));
        worker.execute(() -> {
            try {
                RoutingClient.ordered(() -> {
                    if (!current(run, target) || !committed) return;
                    if (value == 1) {
                        // Keyboard mode needs a resolved input method; pad mode calls ime(false)
                        // instead.
                        if (preferredIme == null) {
                            throw new IllegalStateException(
                                    text(R.string.single_panel_no_keyboard));
                        }
                        target.keyboardMode(false);
                    } else {
                        target.ime(false);
                    }
                });
            } catch (Exception failure) {
                // showFailure clears modeBusy, and the return skips the ready status.
                showFailure(run, failure);
                return;
            }
            main.post(() -> {
                if (!current(run, target) || !committed) return;
                modeBusy = false;
                view.setBusy(false);
                view.setInputReady(true);
                // Success re-enables input and shows the ready text for the chosen mode.
                status(text(value == 0
                        ? R.string.single_panel_pad_ready
                        : R.string.single_panel_keyboard_ready));
            });
        });
    }

    /**
     * Pointer moves, scrolls, pinches and buttons are batched by PointerEventQueue and come back
     * through its Output.
     */
    @Override public void move(float dx, float dy) {
        pointer.move(dx, dy);
    }
    @Override public void scroll(float dx, float dy) {
        pointer.scroll(dx, dy);
    }
    @Override public void pinch(float scale) {
        pointer.pinch(scale);
    }
    @Override public void switchWindow(boolean forward) {
        // Platform name is read on the main thread before the work is queued.
        String platform = GamepadBindings.platform(context).name();
        input(target -> target.switchWindow(forward, platform));
    }
    @Override public void button(int button, boolean down) {
        pointer.button(button, down);
    }
    @Override public void key(int keyCode, int action, int metaState) {
        input(target -> target.key(keyCode, action, metaState));
    }

    @Override
    public void release() {
        // Skipped while the view is being updated by code, and also after destroy.
        if (suppressRelease || closed || PanelSession.host() != this) return;
        Bridge target = bridge;
        int run = generation;
        if (target == null) return;
        worker.execute(() -> {
            try {
                RoutingClient.ordered(() -> {
                    if (current(run, target)) target.release();
                });
            } catch (Exception failure) {
                showFailure(run, failure);
            }
        });
    }

    @Override
    public void setup() {
        if (!closed) PanelSession.connect();
    }

    @Override public void openShizuku() {
        settings.run();
    }
    @Override public void exit() {
        close.run();
    }
    @Override public void ime() {}
    @Override public void openSettings() {
        settings.run();
    }
    @Override public void chooseTemporaryIme() {}

    @Override
    public void keyboardMode(boolean temporary) {
        // The argument is ignored, so the local keyboard always stays off here.
        view.setLocalKeyboard(false);
    }

    @Override
    public void gamepadAvailability(boolean available) {
        if (view == null || closed) return;
        Bridge target = bridge;
        // The gamepad is on only while every input condition holds; otherwise update receives
        // false.
        available = available && target != null && committed && prepared
                && !modeBusy && view.isInputReady()
                && PanelSession.host() == this;
        gamepad.update(view, target, available);
        if (available && view.isNativeGamepadReady()) {
            int run = generation;
            // The guard is checked later by focusNative, so a run that went stale in the meantime
            // stops it; the last callback shows a fixed status text.
            gamepad.focusNative(worker, target, remotePackage,
                    () -> current(run, target) && committed && prepared
                            && !modeBusy,
                    selected -> view.confirmNativeGamepad(),
                    () -> status("点串流画面"));
        }
    }

    @Override public void cornerRightClick(boolean enabled) {
        AppPreferences.get(context).edit()
                .putBoolean("cornerRightClick", enabled)
                .apply();
    }

    @Override public void pointerSpeed(float value) {
        AppPreferences.get(context).edit()
                .putFloat("pointerSpeed", value)
                .apply();
    }

    @Override
    public boolean offerRemotePackage(String packageName) {
        // Only bound packages are accepted; prepared is cleared so the next connection configures
        // the new package.
        if (closed || !RemoteApps.isBound(context, packageName)) return false;
        gamepad.stop();
        remotePackage = packageName;
        saveState();
        prepared = false;
        if (committed) PanelSession.connect();
        return true;
    }

    @Override public void onKeyboardVisibility(boolean visible, int editorDisplay) {}

    @Override
    public boolean restoreInputMode() {
        // Returns true even when startInput drops the request.
        if (closed) return false;
        startInput();
        return true;
    }

    /**
     * Editor forwarding is always off in this host: nothing is accepted and every source is
     * blocked.
     */
    @Override public boolean acceptsInputMethod(String id) {
        return false;
    }
    @Override
    public boolean forwardEditor(String packageName,
                                 String imeId) {
        return false;
    }
    @Override public void editorForwarded(String packageName) {}
    @Override public boolean acceptsEditorForward(String packageName) {
        return false;
    }
    @Override public BooleanSupplier editorForwardGuard(
            String packageName) {
        return () -> false;
    }
    @Override public boolean blocksEditorForward(String packageName) {
        return true;
    }
    @Override public void localKeyboardShown(String packageName) {}
    @Override
    public void editorForwardFailed(String packageName, String reason) {}

    private String selectRemote(String current) {
        if (RemoteApps.isBound(context, current)) return current;
        List<String> packages = new ArrayList<>(
                RemoteApps.selected(context));
        // Sorting makes the fallback deterministic: for selected packages b.app and a.app it
        // returns a.app.
        Collections.sort(packages);
        return packages.isEmpty() ? null : packages.get(0);
    }

    private String text(int resource) {
        return context.getString(resource);
    }

    private String message(Exception exception) {
        // An exception without a message is shown as the cancelled text.
        String value = exception.getMessage();
        return value == null
                ? text(R.string.single_panel_canceled) : value;
    }
}
