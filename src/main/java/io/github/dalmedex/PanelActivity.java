/*
 * Runs the touch panel on a second display and drives the app on the upper screen through a Bridge
 * that PanelSession supplies. State lives on the main thread: the panel mode, the keyboard flags
 * and two counters, generation and remotePollGeneration. Every Bridge call runs on the single
 * worker thread inside RoutingClient.ordered. Results come back through the ui handler and are
 * dropped if the generation, the bridge or the session host changed in the meantime. A foreground
 * poll picks which upper app receives input. Mode requests, keyboard opening and keyboard checks
 * run as chains of posted steps with retries and timeouts, and display and lifecycle callbacks
 * pass through updateDisplay.
 */
package io.github.dalmedex;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodInfo;
import android.widget.Toast;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import rikka.shizuku.Shizuku;

/**
 * The panel view's callbacks, PanelSession's host callbacks and display events all end up here;
 * display events come in on the ui handler that onResume registers with DisplayManager.
 */
public class PanelActivity extends Activity implements PanelView.Actions, PanelSession.Host,
        DisplayManager.DisplayListener {
    // Interval between foreground reads of the upper screen.
    private static final long REMOTE_INTERVAL_MS = 1000L;
    /**
     * How long a keyboard request may wait for the bridge to report a shown IME before the panel's
     * own surface is revealed. The deadline is taken after the bridge call returns.
     */
    private static final long IME_SETTLE_MS = 500L;
    // Debounce IME pin refresh after settings changes.
    private static final long IME_PIN_REFRESH_MS = 180L;

    /**
     * Default preferred IME id; onResume replaces it with the id ImePreferences resolves, and a
     * restored session snapshot replaces it in onCreate.
     */
    private String preferredIme = "com.tencent.wetype/.plugin.hld.WxHldService";
    /**
     * One-time IME override for this session. It is kept null when the choice equals preferredIme,
     * so a non-null value always means a different IME.
     */
    private String temporaryIme;
    /**
     * Upper app that input is bound to; empty until a target is known. Under monitoring it changes
     * only after the bridge accepted the target in changeRemoteTarget.
     */
    private String remotePackage = "";
    /**
     * Non-null while the one-time IME picker is showing; many paths refuse to act or to poll while
     * it is open.
     */
    private AlertDialog temporaryImeDialog;
    /**
     * Set in onCreate once a second display exists; from then on the foreground poll, not offers
     * or intents, chooses the target.
     */
    private boolean remoteMonitoring;
    /**
     * True only between a committed target in changeRemoteTarget and the next pause, release or
     * stop.
     */
    private boolean remoteAvailable;
    /**
     * A foreground read is queued or running on the worker; new polls wait for it.
     */
    private boolean remoteReadPending;
    /**
     * Returns false when this window can't take a target. Under monitoring it only triggers an
     * immediate poll. Otherwise a new package is stored, saved, selected on the bridge in request
     * order, and the panel goes back to page 0 unless a picker or dialog is open.
     */
    @Override public boolean offerRemotePackage(String packageName) {
        if (closed || autoHidden || isFinishing() || !(resumed || choosingIme)) return false;
        if (remoteMonitoring) {
            // Availability is dropped only when input is neither ready nor in a mode change or
            // keyboard open, so running work keeps its target until the poll confirms it.
            if (!panel.isInputReady() && !modeBusy && !openingKeyboard) remoteAvailable = false;
            scheduleRemoteCheck(0);
            return true;
        }
        // Offering the package already in use changes nothing but still reports acceptance.
        if (!packageName.equals(remotePackage)) {
            // A new target starts with the keyboard not dismissed, so its editors can be forwarded
            // again.
            keyboardDismissed = false;
            remotePackage = packageName;
            saveSessionState();
            work(() -> {
                Bridge sentBridge = bridge;
                if (sentBridge != null) selectUpperApp(sentBridge, packageName);
            });
            // The switch to page 0 is skipped while paused or while either IME picker is open, so
            // the panel doesn't change under them.
            if (resumed && !choosingIme && temporaryImeDialog == null) panel.switchMode(0);
        }
        return true;
    }
    /**
     * A changeRemoteTarget task is running on the worker; polls are pushed back until its result
     * is posted.
     */
    private boolean remoteChanging;
    /**
     * Set when the upper window changes while a read or change is busy; the next check then runs
     * with no delay instead of after REMOTE_INTERVAL_MS.
     */
    private boolean upperWindowHint;
    /**
     * True after a change released input without binding anything. While it is set and no target
     * is available, an unknown foreground does not trigger another release on every poll.
     */
    private boolean remoteSuspended;
    /**
     * A target has been committed since the last stop or display change; this allows auto-hide and
     * in-place retargeting.
     */
    private boolean remoteActivated;
    /**
     * The task was moved to the back because another app replaced the bound remote. It blocks
     * polling and the close-on-Home in onStop, and onResume clears it.
     */
    private boolean autoHidden;
    /**
     * Bumped by stopRemoteChecks so that reads and target changes already in flight drop their
     * results. It is volatile because worker tasks compare it.
     */
    private volatile int remotePollGeneration;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance, so removeCallbacks in scheduleRemoteCheck leaves at most one
     * poll queued.
     */
    private final Runnable remotePoll = this::pollRemoteTarget;
    private static final String IME_FIXED = "ime_fixed";
    private static final String IME_ON_LOWER = "ime_show_on_second";
    // Observe fixed/lower IME placement; IME_ON_LOWER counts only while the fixed mode is set.
    private boolean observingImePin;
    /**
     * The placement that was last acted on; refreshImePin reacts only when the current settings
     * differ from it.
     */
    private boolean imePinnedToLower;
    /**
     * The baseline is read once, on the first resume, so later resumes keep comparing against what
     * the panel last applied.
     */
    private boolean imePinInitialized;
    /**
     * A placement change was seen but not applied because the panel was busy or blocked;
     * reconcilePendingImePin applies it when busy work ends.
     */
    private boolean imePinPending;
    /**
     * Set when the keyboard was hidden from the panel. It blocks editor forwarding and makes a
     * mode 0 request send dismissKeyboard; any non-zero mode clears it.
     */
    private boolean keyboardDismissed;
    private final Runnable refreshImePin = this::refreshImePin;
    /**
     * Debounces placement changes by 180 ms. In mode 2, a change to lower placement updates the
     * baseline at once, so the delayed refresh sees no difference and never hides the keyboard for
     * it. Only a change from lower to upper goes on to refreshImePin.
     */
    private final ContentObserver imePinChanges = new ContentObserver(ui) {
        @Override public void onChange(boolean selfChange) {
            ui.removeCallbacks(refreshImePin);
            if (panel.getMode() == 2 && imePinnedToLower())
                imePinnedToLower = true;
            imePinPending = false;
            ui.postDelayed(refreshImePin, IME_PIN_REFRESH_MS);
        }
    };
    /**
     * A single thread keeps Bridge calls in submission order; onDestroy shuts it down.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final PanelGamepad gamepad = new PanelGamepad(this, ui);
    private GamepadTouchWindow gamepadTouchWindow;
    /**
     * A change to the screen_focus_lock setting re-checks gamepad availability, and only while a
     * gamepad touch window exists.
     */
    private final ContentObserver gamepadScreenChanges = new ContentObserver(ui) {
        @Override public void onChange(boolean selfChange) {
            if (gamepadTouchWindow != null && panel != null)
                gamepadAvailability(panel.isGamepadAvailable());
        }
    };
    /**
     * Written on the main thread and read on the worker. Tasks capture it as sentBridge and
     * compare it again to detect a reconnect that happened in between.
     */
    private volatile Bridge bridge;
    /**
     * Display this window serves as the panel, or INVALID_DISPLAY when unbound; worker tasks read
     * it, so it is volatile.
     */
    private volatile int panelDisplayId = Display.INVALID_DISPLAY;
    /**
     * True when the activity was recreated from saved state; updateDisplay retires such a window
     * if a live panel exists in another task.
     */
    private boolean restoredWindow;
    private DisplayManager displayManager;
    /**
     * A null key, delivered when the preferences are cleared, also re-checks placement.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener placementChanges =
            (preferences, key) -> {
                if (key == null || "allowUpperScreen".equals(key)) updateDisplay();
            };
    private PanelView panel;
    private BackNavigation backNavigation;
    /**
     * True from onPanelConnecting until a connect result, a disconnect or a failure.
     */
    private boolean binding;
    /**
     * A Shizuku permission request is open; connect and the close-on-Home in onStop both wait for
     * it.
     */
    private boolean permissionPending;
    /**
     * Set in onDestroy; volatile so queued worker tasks and posted callbacks see it and return
     * early.
     */
    private volatile boolean closed;
    /**
     * Set only around the input reset after a failed input call, so release() calls in that window
     * are ignored.
     */
    private boolean suppressRelease;
    /**
     * Input epoch. Every cancel, mode request or keyboard phase bumps it, and async steps compare
     * their captured copy with it before they touch state.
     */
    private volatile int generation;
    private static final int REQUEST_SHIZUKU = 10;
    /**
     * Like Runnable but allowed to throw, so work can report failed Bridge calls as a status.
     */
    interface Task { void run() throws Exception; }
    /**
     * The permission result is posted to the ui handler before any state is touched; results for
     * other request codes are ignored.
     */
    private final Shizuku.OnRequestPermissionResultListener permission =
            (requestCode, grantResult) -> ui.post(() -> {
        if (requestCode != REQUEST_SHIZUKU) return;
        permissionPending = false;
        if (grantResult == PackageManager.PERMISSION_GRANTED) connect();
        else setStatus("\u9700\u8981 Shizuku \u6388\u6743\u624d\u80fd\u63a7\u5236\u4e0a\u5c4f");
    });

    @Override public int panelDisplayId() {
        return panelDisplayId;
    }

    /**
     * Accepts only a move from a different, valid display onto this panel's display. Example: with
     * the panel on display 2, the route 0→2 is accepted, while 2→2, -1→2 and any route while
     * unbound (-1) are refused.
     */
    @Override public boolean acceptsDisplayRoute(int fromDisplay, int toDisplay) {
        return panelDisplayId >= 0 && panelDisplayId == toDisplay && fromDisplay >= 0
                && fromDisplay != toDisplay;
    }

    /**
     * All three display events re-run the same check of placement and session ownership.
     */
    @Override public void onDisplayAdded(int displayId) { updateDisplay(); }

    @Override public void onDisplayRemoved(int displayId) { updateDisplay(); }

    @Override public void onDisplayChanged(int displayId) { updateDisplay(); }

    /**
     * Decides whether this window stays the panel, takes over the session or retires. Only when
     * the resulting display id differs from panelDisplayId does it tear down input and then
     * reconnect or resync RemoteApps. Repeated calls with nothing changed return before any
     * teardown.
     */
    private void updateDisplay() {
        if (closed || isFinishing()) return;
        PanelSession.Host host = PanelSession.host();
        // Another live PanelActivity that currently holds the session, if any.
        PanelActivity other = host instanceof PanelActivity && host != this ? (PanelActivity) host : null;
        // Another host owns the session, or this restored window duplicates a live panel in another task.
        boolean superseded = host != null && host != this && other == null
                || restoredWindow && other != null && other.getTaskId() != getTaskId()
                && other.panelDisplayId() >= 0 && !other.isFinishing();
        // The device must still be interactive for a missing second display to close the panel, so
        // a dark screen does not close it.
        boolean dualScreen = Displays.panelRoute(this).dualScreen;
        if (!dualScreen && getSystemService(PowerManager.class).isInteractive()) {
            closeWithoutSecondDisplay();
        }
        // displayId stays -1 without dual screen or while AppDisplayPlacement.enforce returns
        // true. Enforcement is only requested when the window is resumed and not superseded, and
        // it gets this method as its callback.
        int displayId = dualScreen
                && !AppDisplayPlacement.enforce(this, resumed && !superseded, this::updateDisplay)
                ? AppDisplayPlacement.currentDisplay(this) : Display.INVALID_DISPLAY;
        if (superseded) {
            retireWindow();
            return;
        }
        // A resumed window on a valid display claims the session and saves state first, then
        // retires the previous PanelActivity host.
        if (displayId >= 0 && resumed && host != this) {
            PanelSession.bind(this);
            saveSessionState();
            if (other != null) other.retireWindow();
        }
        // A paused window never moves to a new display; it can only drop to -1.
        if (!resumed && displayId != panelDisplayId) displayId = Display.INVALID_DISPLAY;
        if (displayId == panelDisplayId) return;
        panelDisplayId = displayId;
        panel.setRemoteOnLower(displayId >= 0 && PanelSession.usesUpperPanel(this));
        Bridge previous = bridge;
        // When the display changes under a live or pending connection, input is given up and the
        // bridge dropped. When the panel became unbound, the old bridge is paused in request
        // order, and only if it is still unbound when that task runs.
        if (previous != null || binding) {
            relinquishInput();
            bridge = null;
            remoteActivated = false;
            keyboardVisible = false;
            panel.setImeVisible(false);
            panel.setRemoteWaiting(true);
            if (displayId < 0 && previous != null) {
                work(() -> {
                    if (panelDisplayId < 0) previous.pauseRemoteInput();
                });
            }
        }
        // On a valid display the InputDock is closed and the task watched before connecting; when
        // unbound, RemoteApps is synced instead.
        if (displayId >= 0) {
            InputDock.close();
            RemoteApps.watchTask(this);
            connect();
        } else RemoteApps.sync(this);
    }

    /**
     * Cancels placement enforcement for this activity before finishing it.
     */
    private void retireWindow() {
        AppDisplayPlacement.cancel(this);
        finish();
    }

    /**
     * Shows a long toast, then finishes; used when no second display is available.
     */
    private void closeWithoutSecondDisplay() {
        Toast.makeText(this, "\u8bf7\u5f00\u542f\u7b2c\u4e8c\u5c4f\uff0c\u518d\u6253\u5f00\u96f7\u795e\u7684\u9524",
                Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * Pointer events are batched through the ui handler and sent through inputWork, so they follow
     * the same readiness and generation checks as other input. The final supplier lets the queue
     * tag events with the current generation.
     */
    private final PointerEventQueue pointer = new PointerEventQueue(new PointerEventQueue.Scheduler() {
        @Override public void postDelayed(Runnable task, long delayMs) {
            ui.postDelayed(task, delayMs);
        }
        @Override public void removeCallbacks(Runnable task) {
            ui.removeCallbacks(task);
        }
    }, new PointerEventQueue.Output() {
        @Override public void motion(int sentGeneration, float x, float y, float horizontal,
                float vertical) {
            inputWork(() -> {
                Bridge sentBridge = bridge;
                // Motion queued under an older generation is dropped. Zero components are skipped,
                // so pure scrolls send no move.
                if (sentBridge == null || sentGeneration != generation) return;
                if (x != 0 || y != 0) sentBridge.move(x, y);
                if (horizontal != 0 || vertical != 0) sentBridge.scroll(horizontal, vertical);
            });
        }
        @Override public void pinch(float scale) {
            inputWork(() -> bridge.pinch(scale));
        }
        @Override public void button(int button, boolean down) {
            inputWork(() -> {
                if (bridge != null) bridge.button(button, down);
            });
        }
        // Release goes through work rather than inputWork, so it is sent even while input is not
        // ready or a mode is busy. It fires only if the bridge and generation seen here still hold
        // when the task runs.
        @Override public void release() {
            int sentGeneration = generation;
            Bridge sentBridge = bridge;
            work(() -> {
                if (sentBridge != null && sentBridge == bridge && sentGeneration == generation)
                    sentBridge.release();
            });
        }
    }, () -> generation);
    /**
     * Mode 1 uses the panel's own keyboard when true; any other mode clears it.
     */
    private boolean localKeyboard;
    /**
     * True while away in InputSettingsActivity or the setup guide. It keeps onStop from closing
     * the panel and pauses polling and pin refresh, and onResume clears it.
     */
    private boolean choosingIme;
    /**
     * Bridge request built by requestMode. It runs at most once, because runPendingMode clears it
     * before running.
     */
    private Runnable pendingMode;
    private final PanelImeSurface imeSurface = new PanelImeSurface();
    /**
     * The IME was verified as shown, or stays so until the bridge reports it hidden.
     */
    private boolean keyboardVisible;
    /**
     * No usable IME resolved on the last resume; mode requests do nothing until one is.
     */
    private boolean imeUnavailable;
    /**
     * The last input call threw. inputWork and editor forwarding refuse input until a mode request
     * succeeds and clears it.
     */
    private volatile boolean inputFailed;
    private volatile boolean resumed;
    /**
     * A keyboard open or hide is in progress; read on the worker by inputWork, hence volatile.
     */
    private volatile boolean openingKeyboard;
    /**
     * A mode request is in progress; pointer and key input are dropped while it is set.
     */
    private volatile boolean modeBusy;

    /**
     * Ignored unless this window is the session host on a valid display.
     */
    @Override public void onPanelConnecting() {
        if (closed || panelDisplayId < 0 || PanelSession.host() != this) return;
        binding = true;
        panel.setBusy(true);
        setStatus("\u6b63\u5728\u8fde\u63a5\u63a7\u5236\u670d\u52a1\u2026");
    }

    /**
     * A bridge from another host or an unbound window is ignored. Under monitoring, input is
     * paused and the poll picks a target before any mode is applied. Otherwise the current mode is
     * re-applied, and with hasLocalEditor set, page 0 goes to mode 2.
     */
    @Override public void onPanelConnected(Bridge acceptedBridge, String status, boolean hasLocalEditor) {
        if (closed || panelDisplayId < 0 || PanelSession.host() != this) return;
        binding = false;
        bridge = acceptedBridge;
        panel.setReady(true);
        panel.setInputReady(false);
        setStatus(status);
        if (remoteMonitoring) {
            stopRemoteChecks();
            pauseRemoteInput();
            scheduleRemoteCheck(0);
            return;
        }
        if (resumed) {
            // The window drops focus before the mode is re-applied, so the mode request starts
            // from a known focus state.
            focusable(false);
            if (hasLocalEditor && panel.getMode() == 0)
                panel.switchMode(2);
            else mode(panel.getMode());
        } else panel.setBusy(false);
    }

    /**
     * Clears the bridge and resets all input state, but only when this window is the host.
     */
    @Override public void onPanelDisconnected(String status) {
        if (closed || PanelSession.host() != this) return;
        bridge = null;
        binding = false;
        showDisconnected(status);
    }

    /**
     * A no-op until the panel view exists.
     */
    private void saveSessionState() {
        if (panel != null) PanelSession.save(this, panel.getMode(), localKeyboard, remotePackage,
                preferredIme, temporaryIme);
    }

    /**
     * Bumps the generation so every pending callback is dropped, clears all input phases and
     * leaves the window focusable.
     */
    private void showDisconnected(String status) {
        keyboardDismissed = false;
        stopRemoteChecks();
        remoteAvailable = false;
        generation++;
        pendingMode = null;
        pointer.cancel();
        imeSurface.cancel();
        openingKeyboard = false;
        modeBusy = false;
        keyboardVisible = false;
        panel.setBusy(false);
        panel.setReady(false);
        panel.setImeVisible(false);
        focusable(true);
        setStatus(status);
    }

    /**
     * The saved snapshot is used only while a session is active. A bound remotePackage from the
     * launching intent then overrides the saved target.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        restoredWindow = savedInstanceState != null;
        backNavigation = BackNavigation.install(this, this::handleBack);
        boolean restored = PanelSession.isActive();
        PanelRuntime.Snapshot saved = PanelSession.state();
        if (restored) {
            localKeyboard = saved.localKeyboard;
            remotePackage = saved.remotePackage;
            preferredIme = saved.preferredIme;
            temporaryIme = saved.temporaryIme;
        }
        String triggerPackage = getIntent().getStringExtra("remotePackage");
        if (RemoteApps.isBound(this, triggerPackage)) remotePackage = triggerPackage;
        panel = new PanelView(this, this);
        // Without a second display the activity finishes before binding or registering any
        // listener.
        if (!Displays.panelRoute(this).dualScreen) {
            closeWithoutSecondDisplay();
            return;
        }
        // From here on the foreground poll chooses the target; the panel shows the waiting state
        // until it does.
        remoteMonitoring = true;
        panel.setRemoteWaiting(true);
        panel.setLocalKeyboard(localKeyboard);
        // The host is claimed only when free; otherwise updateDisplay decides between taking over
        // and retiring.
        if (PanelSession.host() == null) {
            PanelSession.bind(this);
        }
        // For a saved mode 2, the saved page is restored before the mode.
        if (restored && saved.mode != 0) {
            if (saved.mode == 2) {
                panel.restoreMode(saved.selectedPage);
            }
            panel.restoreMode(saved.mode);
        }
        saveSessionState();
        RoutingClient.initialize(this);
        setContentView(panel);
        SystemBars.panel(this, panel, panel::setBottomOcclusion);
        Shizuku.addRequestPermissionResultListener(permission);
        // Runs last, so the panel view, content and permission listener are in place before a
        // connect can start.
        updateDisplay();
    }

    @Override public void onResume() {
        super.onResume();
        if (isFinishing()) return;
        resumed = true;
        // The display listener is registered once per start and removed in onStop.
        if (displayManager == null) {
            displayManager = getSystemService(DisplayManager.class);
            if (displayManager != null) displayManager.registerDisplayListener(this, ui);
        }
        AppPreferences.get(this).registerOnSharedPreferenceChangeListener(
                placementChanges);
        updateDisplay();
        // Display revalidation may have closed this panel.
        if (isFinishing()) return;
        // The observers are registered once per start; the placement baseline is read only on the
        // first resume.
        if (!observingImePin) {
            if (!imePinInitialized) {
                imePinnedToLower = imePinnedToLower();
                imePinInitialized = true;
            }
            getContentResolver().registerContentObserver(
                    Settings.System.getUriFor(IME_FIXED), false, imePinChanges);
            getContentResolver().registerContentObserver(
                    Settings.System.getUriFor(IME_ON_LOWER), false, imePinChanges);
            getContentResolver().registerContentObserver(
                    Settings.System.getUriFor("screen_focus_lock"), false,
                    gamepadScreenChanges);
            observingImePin = true;
        }
        gamepad.observe(panel);
        // Returning to the foreground ends auto-hide, so polling can start again.
        autoHidden = false;
        scheduleRemoteCheck(0);
        applyAppearance();
        // Reconnects only when shell access is ready and no connect is already running.
        if (bridge == null && !binding && ShellAccess.isReady()) connect();
        // Records that the user is coming back from the IME settings, before the flag is cleared.
        boolean returningFromIme = choosingIme;
        choosingIme = false;
        InputMethodInfo resolved = ImePreferences.resolve(this);
        // With no enabled IME, all input phases are cancelled, the window stays focusable and the
        // user is asked to enable one. The page IME on the bridge is hidden in request order, and
        // its failure is ignored.
        if (resolved == null) {
            pendingMode = null;
            generation++;
            pointer.cancel();
            imeSurface.cancel();
            openingKeyboard = false;
            modeBusy = false;
            keyboardVisible = false;
            imeUnavailable = true;
            panel.setInputReady(false);
            panel.setBusy(false);
            panel.setImeVisible(false);
            focusable(true);
            setStatus("\u8bf7\u5148\u5728\u8bbe\u7f6e\u4e2d\u542f\u7528\u5e38\u7528\u8f93\u5165\u6cd5");
            if (bridge != null && !closed) worker.execute(() -> {
                try {
                    RoutingClient.ordered(() -> {
                        Bridge currentBridge = bridge;
                        if (currentBridge != null) currentBridge.hidePageIme();
                    });
                } catch (Exception ignored) {
                }
            });
            return;
        }
        imeUnavailable = false;
        String selected = resolved.getId();
        // A new preferred IME drops the one-time override; a disabled override is dropped as well
        // and counts as a change.
        boolean imeChanged = !selected.equals(preferredIme);
        preferredIme = selected;
        if (imeChanged) temporaryIme = null;
        if (temporaryIme != null && !ImePreferences.isEnabledTarget(this, temporaryIme)) {
            temporaryIme = null;
            imeChanged = true;
        }
        refreshImeLabel();
        saveSessionState();
        // The current mode is re-applied only when the IME changed, when coming back from the
        // picker, or when input is idle. If input is busy or ready with nothing changed, or there
        // is no bridge, only the gamepad is re-enabled.
        if ((!imeChanged && !returningFromIme && (modeBusy || panel.isInputReady()))
                || bridge == null) {
            if (panel.isGamepadAvailable()) gamepadAvailability(true);
        } else mode(panel.getMode());
        // Runs after the mode request, which has set modeBusy, so a changed placement is deferred
        // to the end of that request.
        refreshImePin();
    }

    /**
     * Lower placement counts only when the fixed setting is also 1; a missing setting reads as 0.
     */
    private boolean imePinnedToLower() {
        return Settings.System.getInt(getContentResolver(), IME_FIXED, 0) == 1
                && Settings.System.getInt(getContentResolver(), IME_ON_LOWER, 0) == 1;
    }

    /**
     * Marks a refresh as pending first, so every early return leaves the change for
     * reconcilePendingImePin. When it applies a change, mode 1 with a local keyboard is restarted.
     * A move to upper placement in mode 2, or after a dismissal, hides the keyboard and returns to
     * the touchpad.
     */
    private void refreshImePin() {
        if (!observingImePin) return;
        imePinPending = true;
        // Keep the baseline while the panel is not ready or a picker is open.
        if (!resumed || closed || bridge == null || imeUnavailable || choosingIme
                || temporaryImeDialog != null || RoutingClient.pickerSuspended) return;
        boolean pinned = imePinnedToLower();
        // A move from lower to upper while the keyboard is opening is applied immediately.
        boolean movedUpperMidTyping = panel.getMode() == 2
                && openingKeyboard && imePinnedToLower && !pinned;
        if ((modeBusy || openingKeyboard) && !movedUpperMidTyping) return;
        imePinPending = false;
        // A reverted change (pinned, then unpinned before it was applied) does nothing here.
        if (pinned == imePinnedToLower) return;
        imePinnedToLower = pinned;
        if (panel.getMode() == 1 && localKeyboard) mode(1);
        else if (!pinned && (panel.getMode() == 2 || keyboardDismissed)) hidePanelKeyboard(true);
    }

    /**
     * Called at the end of every busy phase to apply a placement change that arrived during it.
     */
    private void reconcilePendingImePin() {
        if (imePinPending) refreshImePin();
    }

    /**
     * Configuration changes can move the window or change the theme, so display and appearance are
     * both re-checked.
     */
    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateDisplay();
        applyAppearance();
    }

    /**
     * Polling stops while paused; onResume schedules it again.
     */
    @Override public void onPause() {
        resumed = false;
        stopRemoteChecks();
        super.onPause();
    }

    /**
     * Listeners and polling always stop. A configuration change keeps input state for the
     * recreated activity. A real stop resets input and may then finish the panel.
     */
    @Override public void onStop() {
        saveSessionState();
        resumed = false;
        if (displayManager != null) {
            displayManager.unregisterDisplayListener(this);
            displayManager = null;
        }
        if (observingImePin) {
            getContentResolver().unregisterContentObserver(imePinChanges);
            getContentResolver().unregisterContentObserver(gamepadScreenChanges);
            observingImePin = false;
        }
        ui.removeCallbacks(refreshImePin);
        gamepad.unobserve();
        stopRemoteChecks();
        // Returns before resetting remote state, the generation or the IME surface.
        if (isChangingConfigurations()) {
            super.onStop();
            return;
        }
        remoteAvailable = false;
        remoteActivated = false;
        pendingMode = null;
        generation++;
        pointer.cancel();
        openingKeyboard = false;
        modeBusy = false;
        keyboardVisible = false;
        panel.setInputReady(false);
        panel.setBusy(false);
        panel.setImeVisible(false);
        imeSurface.cancel();
        super.onStop();
        // Leaving the panel by Home closes it unless the session is kept.
        if (panelDisplayId >= 0 && !isFinishing()
                && !autoHidden && !choosingIme && !permissionPending
                && getSystemService(PowerManager.class).isInteractive()
                && !PanelSession.keepSessionOnHome()) {
            finish();
        }
    }

    /**
     * Targets not bound in RemoteApps are ignored. Under monitoring the intent only triggers a
     * poll. Otherwise a new target is selected in request order, and the panel always returns to
     * page 0.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        String target = intent.getStringExtra("remotePackage");
        if (!RemoteApps.isBound(this, target)) return;
        if (remoteMonitoring) {
            scheduleRemoteCheck(0);
            return;
        }
        if (!target.equals(remotePackage)) {
            remotePackage = target;
            saveSessionState();
            work(() -> {
                Bridge sentBridge = bridge;
                if (sentBridge != null) selectUpperApp(sentBridge, remotePackage);
            });
        }
        panel.switchMode(0);
    }

    private void applyAppearance() {
        Appearance appearance = new Appearance(this);
        appearance.window(this);
        panel.applyPreferences();
        // keepScreenOn defaults to on.
        if (AppPreferences.flag(this, "keepScreenOn", true)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Cancels all in-flight input by bumping the generation. choosingIme keeps onStop from closing
     * the panel and holds polling and pin refresh until onResume.
     */
    @Override public void openSettings() {
        choosingIme = true;
        pendingMode = null;
        generation++;
        openingKeyboard = false;
        modeBusy = false;
        panel.setInputReady(false);
        panel.setBusy(false);
        imeSurface.cancel();
        // Open the input settings on the display that shows the panel.
        Display panelDisplay = panel.getDisplay();
        // A detached view has no display, so the default display is used.
        if (panelDisplay == null) panelDisplay = getWindowManager().getDefaultDisplay();
        startActivity(new Intent(this, InputSettingsActivity.class),
                ActivityOptions.makeBasic().setLaunchDisplayId(panelDisplay.getDisplayId())
                        .toBundle());
    }

    /**
     * Shows the label of the effective IME (override first); if it isn't among the available IMEs,
     * a generic prompt is shown instead.
     */
    private void refreshImeLabel() {
        String selected = temporaryIme != null ? temporaryIme : preferredIme;
        for (InputMethodInfo ime : ImePreferences.available(this))
            if (selected.equals(ime.getId())) {
                panel.setImeLabel(ime.loadLabel(getPackageManager()).toString());
                return;
            }
        panel.setImeLabel("\u9009\u62e9\u8f93\u5165\u6cd5");
    }

    /**
     * Only the current one-time IME is accepted.
     */
    @Override public boolean acceptsInputMethod(String imeId) {
        return !closed && imeId != null && imeId.equals(temporaryIme);
    }

    /**
     * Gate for sending an upper-screen editor to the panel keyboard. It refuses while anything is
     * pending, blocked or dismissed, in mode 1, or for another package. On acceptance it starts a
     * keyboard open under a new generation, and a 15 s timer reports failure if verification has
     * not finished by then.
     */
    @Override public boolean forwardEditor(String packageName, String imeId) {
        if ((remoteMonitoring && !remoteAvailable) || closed || inputFailed || !resumed
                || isFinishing() ||
                choosingIme || temporaryImeDialog != null || modeBusy
                || keyboardDismissed || panel.getMode() == 1
                || RoutingClient.pickerSuspended
                || !remotePackage.equals(packageName)) return false;
        pendingMode = null;
        int sentGeneration = ++generation;
        pointer.cancel();
        imeSurface.cancel();
        // Choosing the preferred IME clears the override instead of storing a duplicate.
        temporaryIme = preferredIme.equals(imeId) ? null : imeId;
        refreshImeLabel();
        panel.showInputMode();
        saveSessionState();
        panel.setInputReady(false);
        panel.beginKeyboardOpen();
        openingKeyboard = true;
        modeBusy = false;
        keyboardVisible = false;
        panel.setImeVisible(false);
        focusable(false);
        // The timer only fires if this forward is still the current open; a later generation or a
        // finished open cancels it in effect.
        ui.postDelayed(() -> {
            if (!closed && generation == sentGeneration && openingKeyboard) {
                editorForwardFailed(packageName, "\u952e\u76d8\u672a\u6253\u5f00\uff0c\u8bf7\u70b9\u201c\u6253\u5f00\u952e\u76d8\u201d\u91cd\u8bd5");
            }
        }, 15_000L);
        return true;
    }

    /**
     * Starts surface verification under the current generation, with no retry (attempt -1).
     */
    @Override public void editorForwarded(String packageName) {
        if (acceptsEditorForward(packageName)) finishKeyboardOpen(generation);
    }

    /**
     * True only while a forward for this package is opening in mode 2 and nothing modal or busy
     * intervenes.
     */
    @Override public boolean acceptsEditorForward(String packageName) {
        return (!remoteMonitoring || remoteAvailable) && !closed
                && resumed && !choosingIme && temporaryImeDialog == null
                && !RoutingClient.pickerSuspended
                && remotePackage.equals(packageName)
                && panel.getMode() == 2 && openingKeyboard
                && !modeBusy;
    }

    /**
     * Takes a snapshot now; the returned check can be evaluated later, and it turns false once the
     * generation moves or the open ends.
     */
    @Override public BooleanSupplier editorForwardGuard(String packageName) {
        int sentGeneration = generation;
        boolean accepted = acceptsEditorForward(packageName);
        return () -> accepted && PanelSession.host() == this && !closed
                && generation == sentGeneration
                && openingKeyboard && !modeBusy && !RoutingClient.pickerSuspended;
    }

    /**
     * Not the opposite of acceptsEditorForward: it blocks only for the current package, and only
     * while one of the listed states holds.
     */
    @Override public boolean blocksEditorForward(String packageName) {
        return !closed && remotePackage.equals(packageName)
                && (keyboardDismissed || panel.getMode() == 1
                || (remoteMonitoring && !remoteAvailable) || inputFailed
                || modeBusy || !resumed || choosingIme || temporaryImeDialog != null
                || RoutingClient.pickerSuspended);
    }

    /**
     * In touchpad mode, a local keyboard shown for the current package is adopted. If the bridge
     * reports the IME as presented, the edit is forwarded and at once marked as shown, skipping
     * the timed checks.
     */
    @Override public void localKeyboardShown(String packageName) {
        if (openingKeyboard || panel.getMode() != 0
                || blocksEditorForward(packageName) || !remotePackage.equals(packageName)) return;
        int sentGeneration = generation;
        Bridge sentBridge = bridge;
        work(() -> {
            if (sentGeneration != generation || !imePresented(sentBridge)) return;
            ui.post(() -> {
                if (sentGeneration == generation && sentBridge == this.bridge
                        && PanelSession.host() == this
                        && panel.getMode() == 0
                        && forwardEditor(packageName,
                        temporaryIme != null ? temporaryIme : preferredIme)) {
                    finishKeyboardVerification(true, "\u952e\u76d8\u5df2\u663e\u793a");
                }
            });
        });
    }

    /**
     * Applies only to a forward that is still opening; it ends the open with input not ready and
     * shows the reason.
     */
    @Override public void editorForwardFailed(String packageName, String reason) {
        if (!acceptsEditorForward(packageName)) return;
        generation++;
        openingKeyboard = false;
        modeBusy = false;
        panel.setBusy(false);
        panel.setInputReady(false);
        setStatus("\u64cd\u4f5c\u672a\u5b8c\u6210\uff1a" + reason);
        focusable(false);
    }

    /**
     * Builds a single-choice list of available IMEs, with the preferred one marked by a suffix.
     * checked stays -1 when the effective IME isn't listed. Showing the dialog cancels pending
     * mode work by bumping the generation.
     */
    @Override public void chooseTemporaryIme() {
        if (closed || modeBusy || openingKeyboard || temporaryImeDialog != null) return;
        List<InputMethodInfo> imes = ImePreferences.available(this);
        if (imes.isEmpty()) {
            setStatus("\u8bf7\u5148\u5728\u8bbe\u7f6e\u4e2d\u542f\u7528\u5e38\u7528\u8f93\u5165\u6cd5");
            return;
        }
        String selected = temporaryIme != null ? temporaryIme : preferredIme;
        String[] labels = new String[imes.size()];
        int checked = -1;
        for (int i = 0; i < imes.size(); i++) {
            InputMethodInfo ime = imes.get(i);
            labels[i] = ime.loadLabel(getPackageManager()) +
                    (preferredIme.equals(ime.getId()) ? "\uff08\u5e38\u7528\uff09" : "");
            if (selected.equals(ime.getId())) checked = i;
        }
        // Records whether the keyboard was shown, so the dismiss handler can restore it.
        boolean wasKeyboard = keyboardVisible;
        pendingMode = null;
        generation++;
        imeSurface.cancel();
        Appearance dialogAppearance = new Appearance(this);
        AlertDialog dialog = new AlertDialog.Builder(this,
                dialogAppearance.dark ? AlertDialog.THEME_DEVICE_DEFAULT_DARK
                        : AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                .setTitle("\u5207\u6362\u8f93\u5165\u6cd5\uff08\u4ec5\u672c\u6b21\uff09")
                .setSingleChoiceItems(labels, checked, (pick, which) -> {
                    // An IME disabled while the dialog was open is refused and the choice is left
                    // unchanged.
                    String chosen = imes.get(which).getId();
                    if (!ImePreferences.isEnabledTarget(this, chosen)) {
                        setStatus("\u8fd9\u4e2a\u8f93\u5165\u6cd5\u5df2\u88ab\u505c\u7528\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9");
                        pick.dismiss();
                        return;
                    }
                    temporaryIme = preferredIme.equals(chosen) ? null : chosen;
                    saveSessionState();
                    refreshImeLabel();
                    pick.dismiss();
                })
                .setNegativeButton("\u53d6\u6d88", null)
                .create();
        temporaryImeDialog = dialog;
        dialog.setOnShowListener(shown -> panel.setImePickerExpanded(true));
        // After the dialog closes, the follow-up depends on the mode. Mode 1 restarts only for a
        // local keyboard whose IME changed, mode 0 re-applies itself, mode 2 reopens the keyboard
        // if it was shown, and otherwise any leftover page IME is hidden.
        dialog.setOnDismissListener(closedDialog -> {
            temporaryImeDialog = null;
            panel.setImePickerExpanded(false);
            if (closed || isFinishing()) return;
            focusable(false);
            // A pending placement change may start its own keyboard work, which bumps the
            // generation; the mode follow-up is then skipped.
            int sentGeneration = generation;
            reconcilePendingImePin();
            if (generation != sentGeneration) return;
            if (panel.getMode() == 1) {
                String afterDialog = temporaryIme != null ? temporaryIme : preferredIme;
                // Only a local keyboard needs a restart to pick up a changed IME.
                if (localKeyboard && !selected.equals(afterDialog)) mode(1);
            } else if (panel.getMode() == 0) {
                mode(0);
            } else if (wasKeyboard) {
                mode(2);
            } else {
                // The keyboard was not shown before the dialog; hide any IME the dialog left.
                int token = ++generation;
                // The hide runs as a busy keyboard phase, so input stays blocked until it ends.
                openingKeyboard = true;
                modeBusy = true;
                panel.setBusy(true);
                work(() -> {
                    Bridge sentBridge = bridge;
                    try {
                        if (sentBridge != null) sentBridge.hidePageIme();
                    } finally {
                        // The finally block ends the busy state even when hidePageIme throws, and
                        // work then reports the error.
                        ui.post(() -> {
                            if (!closed && token == generation) {
                                openingKeyboard = false;
                                modeBusy = false;
                                keyboardVisible = false;
                                panel.setBusy(false);
                                panel.setImeVisible(false);
                                setStatus("\u952e\u76d8\u5df2\u6536\u8d77");
                            }
                        });
                    }
                });
            }
        });
        // The picker window is kept from interacting with the input method.
        dialog.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        // The panel is made focusable for the dialog except in mode 1.
        if (panel.getMode() != 1) focusable(true);
        dialog.show();
    }

    /**
     * true clears both blocking flags. false lets the panel take key focus in mode 0, in mode 1
     * without a local keyboard, and in mode 2 while no keyboard is shown or opening. Otherwise, or
     * after a dismissal, the window is made unfocusable.
     */
    private void focusable(boolean enable) {
        int blockedFlags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
        if (enable) getWindow().clearFlags(blockedFlags);
        else if (panel != null && !keyboardDismissed && (panel.getMode() == 0
                || (panel.getMode() == 1 && !localKeyboard)
                || (panel.getMode() == 2 && !keyboardVisible
                && !openingKeyboard && !modeBusy))) focusPanelKeys();
        else getWindow().addFlags(blockedFlags);
    }

    private void focusPanelKeys() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        // Only mode 0 without a dismissal lets the window reach the input method; other modes keep
        // key focus but block the IME.
        if (panel.getMode() == 0 && !keyboardDismissed) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }
    }

    /**
     * Becoming the top resumed activity re-checks display and ownership.
     */
    @Override public void onTopResumedActivityChanged(boolean topResumed) {
        super.onTopResumedActivityChanged(topResumed);
        if (topResumed && resumed && panel != null) updateDisplay();
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus); if (hasFocus && resumed && panel != null) updateDisplay();
        // A mode request that waited for focus runs on the next loop once focus arrives.
        if (hasFocus && pendingMode != null) ui.post(this::runPendingMode);
    }

    // Runs the queued mode change once, with the window made non-focusable first.
    private void runPendingMode() {
        // The request is cleared before it runs, so focus and the 300 ms fallback cannot both run
        // it.
        if (closed || pendingMode == null) return;
        Runnable pending = pendingMode; pendingMode = null; focusable(false); pending.run();
    }

    /**
     * Requires host ownership and a valid display. When shell access isn't ready but Shizuku
     * answers without permission, the permission is requested, the window is made focusable and
     * connect returns. The result listener calls connect again on grant. Connect errors end
     * binding and are shown as a status.
     */
    private void connect() {
        if (closed || panelDisplayId < 0 || PanelSession.host() != this
                || permissionPending) return;
        try {
            if (!ShellAccess.isReady() && Shizuku.pingBinder()
                    && Shizuku.checkSelfPermission() != PackageManager.PERMISSION_GRANTED) {
                permissionPending = true;
                focusable(true);
                Shizuku.requestPermission(REQUEST_SHIZUKU);
                return;
            }
            PanelSession.connect();
        } catch (Exception e) { binding = false; panel.setBusy(false); setStatus("\u8fde\u63a5\u5931\u8d25\uff1a" + e.getMessage()); }
    }

    private void setStatus(String status) { panel.setStatus(PanelStatus.display(status)); }

    /**
     * Bumping the poll generation drops in-flight reads and changes when they post back; every
     * poll flag is reset and the queued poll is removed.
     */
    private void stopRemoteChecks() {
        remotePollGeneration++;
        upperWindowHint = false;
        remoteSuspended = false;
        remoteChanging = false;
        remoteReadPending = false;
        ui.removeCallbacks(remotePoll);
    }

    private boolean canCheckRemote() {
        return remoteMonitoring && !closed && resumed && !autoHidden && !isFinishing()
                && PanelSession.host() == this && bridge != null;
    }

    /**
     * The poll is always removed first and re-queued only when polling is allowed, so at most one
     * is pending.
     */
    private void scheduleRemoteCheck(long delayMs) {
        ui.removeCallbacks(remotePoll);
        if (canCheckRemote()) ui.postDelayed(remotePoll, delayMs);
    }

    /**
     * A running read or change picks up the hint itself and polls again at once, so no second poll
     * is queued here.
     */
    @Override public void upperWindowChanged() {
        if (!canCheckRemote()) return;
        upperWindowHint = true;
        // A running read or target change picks up the hint when it finishes.
        if (!remoteReadPending && !remoteChanging) scheduleRemoteCheck(0);
    }

    /**
     * Re-checks the display first, then reads the upper foreground package on the worker and
     * decides on the ui thread whether to keep, change or release the target. While a read, a
     * change, a picker, a permission request or a missing IME is pending, it retries after
     * REMOTE_INTERVAL_MS.
     */
    private void pollRemoteTarget() {
        if (AppDisplayPlacement.currentDisplay(this) != panelDisplayId) updateDisplay();
        if (!canCheckRemote()) return;
        if (remoteReadPending || remoteChanging || choosingIme || permissionPending
                || temporaryImeDialog != null || RoutingClient.pickerSuspended
                || imeUnavailable) {
            scheduleRemoteCheck(REMOTE_INTERVAL_MS);
            return;
        }
        int sentGeneration = remotePollGeneration;
        Bridge sentBridge = bridge;
        upperWindowHint = false;
        remoteReadPending = true;
        worker.execute(() -> {
            // Array holder so the ordered lambda can write the result; a failed read yields an
            // empty package.
            final String[] foregroundRef = {""};
            try {
                RoutingClient.ordered(() -> foregroundRef[0] =
                        sentBridge.foregroundPackage());
            } catch (Exception e) {
                foregroundRef[0] = "";
            }
            String foreground = foregroundRef[0];
            ui.post(() -> {
                // Results from a stopped poll cycle or an old bridge are dropped.
                if (sentGeneration != remotePollGeneration || sentBridge != bridge
                        || !canCheckRemote()) return;
                remoteReadPending = false;
                if (choosingIme || permissionPending || temporaryImeDialog != null
                        || RoutingClient.pickerSuspended) {
                    scheduleRemoteCheck(REMOTE_INTERVAL_MS);
                    return;
                }
                // Example: "A" is bound and activated, and the foreground turns into an
                // unrecognized "B", so the input is released with "B" as the app to hide. A
                // different or not-yet-available target is switched to. An empty or client
                // foreground releases input, once only unless a target was still available.
                boolean sourceKnown = foreground != null && !foreground.isEmpty();
                if (sourceKnown && !AppIdentity.isClientPackage(foreground)) {
                    if (!RemoteApps.isRecognizedRemote(this, foreground) && remoteActivated
                            && RemoteApps.isBound(this, remotePackage)) {
                        // An unrecognized app replaced the bound remote: release input and hide.
                        changeRemoteTarget(null, foreground);
                    } else if (!remoteAvailable || !foreground.equals(remotePackage)) {
                        changeRemoteTarget(foreground, null);
                    }
                } else if (!remoteSuspended || remoteAvailable) {
                    changeRemoteTarget(null, null);
                }
                // A hint that arrived during the read triggers an immediate follow-up poll.
                scheduleRemoteCheck(upperWindowHint ? 0 : REMOTE_INTERVAL_MS);
            });
        });
    }

    // Called from the worker only.
    private void selectUpperApp(Bridge bridge, String packageName) throws RemoteException {
        // Tells the bridge the target and whether RemoteApps recognizes it.
        bridge.remotePackage(packageName, RemoteApps.isRecognizedRemote(this, packageName));
    }

    private void pauseRemoteInput() { pauseRemoteInput(true); }

    /**
     * Pauses input on the ui side only: a new generation, cancelled pointers, and the IME surface
     * hidden if a keyboard was shown or opening. waitingForRemote chooses between the waiting
     * status and the preparing status.
     */
    private void pauseRemoteInput(boolean waitingForRemote) {
        keyboardDismissed = false;
        remoteAvailable = false;
        generation++;
        pendingMode = null;
        pointer.cancel();
        if (keyboardVisible || openingKeyboard) imeSurface.hide(panel);
        else imeSurface.cancel();
        keyboardVisible = false;
        modeBusy = false; openingKeyboard = false;
        panel.setInputReady(false); panel.setBusy(false); panel.setImeVisible(false);
        panel.setRemoteWaiting(waitingForRemote);
        focusable(false);
        setStatus(waitingForRemote
                ? panel.waitingStatus() : "\u6b63\u5728\u51c6\u5907\u89e6\u63a7\u677f\u2026");
    }

    /**
     * packageName null means release only. A non-null hiddenPackage means the task hides itself if
     * that app is still in front after input was paused. The current mode is kept only when
     * re-targeting the same package; otherwise the touchpad is used.
     */
    private void changeRemoteTarget(String packageName, String hiddenPackage) {
        int preferredMode = packageName != null && packageName.equals(remotePackage)
                ? panel.getMode() : 0;
        // True when a target is given and the panel isn't already showing the waiting state; the
        // pause below then shows the preparing status rather than the waiting one.
        boolean firstAvailable = packageName != null && !panel.isRemoteWaiting();
        String oldTarget = remotePackage;
        // Switching between two unrecognized apps in touchpad mode can retarget in place.
        boolean retargetInPlace = firstAvailable && remoteActivated
                && panel.getMode() == 0
                && !keyboardDismissed && !keyboardVisible && !openingKeyboard
                && !modeBusy
                && !RemoteApps.isRecognizedRemote(this, oldTarget)
                && !RemoteApps.isRecognizedRemote(this, packageName);
        // Any mode other than 1 drops the local keyboard before the pause.
        if (preferredMode != 1) {
            localKeyboard = false;
            panel.setLocalKeyboard(false);
        }
        // A target arriving outside mode 0 puts the panel back on the touchpad without starting a
        // mode request.
        if (firstAvailable && preferredMode == 0
                && panel.getMode() != 0) {
            panel.restoreMode(0);
        }
        // The pause bumps the generation, so inputGeneration below is the generation this change
        // owns.
        pauseRemoteInput(!firstAvailable);
        remoteChanging = true;
        int sentGeneration = remotePollGeneration;
        int inputGeneration = generation;
        Bridge sentBridge = bridge;
        // Read on the ui thread before queuing, so the worker needs no context lookups for it.
        boolean defaultSession = ImePreferences.isDefault(this);
        worker.execute(() -> {
            String[] boundRef = {null};
            boolean[] hiddenRef = {false};
            boolean[] retargetedRef = {false};
            boolean[] clientRef = {false};
            String reconnectFailure = null;
            try {
                RoutingClient.ordered(() -> {
                    // Skips all Bridge calls if polling stopped, input moved on, the bridge
                    // changed or the activity closed while this task waited in the queue.
                    if (sentGeneration != remotePollGeneration
                            || inputGeneration != generation || sentBridge != bridge || closed)
                        return;
                    // If the bridge refuses the in-place retarget, the full pause-and-bind path
                    // below runs instead.
                    if (retargetInPlace && sentBridge.retargetTouchpad(oldTarget, packageName)) {
                        boundRef[0] = packageName;
                        retargetedRef[0] = true;
                        return;
                    }
                    sentBridge.pauseRemoteInput();
                    // Read the foreground only after input has been paused.
                    String currentForeground;
                    try { currentForeground = sentBridge.foregroundPackage(); }
                    catch (Exception ignored) { currentForeground = ""; }
                    // Auto-hide applies only if the replacing app is still in front after the
                    // pause.
                    if (hiddenPackage != null) hiddenRef[0] = hiddenPackage.equals(currentForeground);
                    if (packageName != null) {
                        if (currentForeground != null && !currentForeground.isEmpty()
                                && !AppIdentity.isClientPackage(currentForeground)) {
                            // Binds only if the requested app is still in front; the ownership
                            // checks repeat around the session call, which may block.
                            if (packageName.equals(currentForeground)
                                    && sentGeneration == remotePollGeneration
                                    && inputGeneration == generation
                                    && sentBridge == bridge && !closed) {
                                sentBridge.session(RoutingClient.owner(), defaultSession);
                                if (sentGeneration != remotePollGeneration
                                        || inputGeneration != generation
                                        || sentBridge != bridge || closed) return;
                                selectUpperApp(sentBridge, packageName);
                                boundRef[0] = packageName;
                            }
                        } else clientRef[0] = true;
                    }
                });
            } catch (Exception e) {
                // Any Bridge failure becomes a status, and remoteSuspended stays false so the next
                // poll retries.
                reconnectFailure = "\u8f93\u5165\u672a\u91ca\u653e\uff0c\u8bf7\u91cd\u8bd5";
            }
            String result = reconnectFailure;
            ui.post(() -> {
                // A stopped cycle or a changed bridge drops the result without clearing
                // remoteChanging; stopRemoteChecks already cleared it.
                if (sentGeneration != remotePollGeneration || sentBridge != bridge
                        || !canCheckRemote()) return;
                remoteChanging = false;
                // Something bumped the input generation during the change; the result is discarded
                // and the target is read again after a second.
                if (inputGeneration != generation) {
                    // A newer input generation took over; read the foreground again later.
                    remoteSuspended = false;
                    scheduleRemoteCheck(REMOTE_INTERVAL_MS);
                    return;
                }
                // A clean release with nothing bound suppresses repeated releases in
                // pollRemoteTarget.
                remoteSuspended = result == null;
                if (result != null) {
                    setStatus(result);
                } else {
                    if (hiddenRef[0] && RemoteApps.isBound(this, remotePackage) && !choosingIme
                            && !permissionPending && temporaryImeDialog == null
                            && !RoutingClient.pickerSuspended) {
                        // Polling stops before the task moves back. If the move fails, the
                        // activity finishes instead.
                        autoHidden = true;
                        stopRemoteChecks();
                        if (!moveTaskToBack(true)) { autoHidden = false; finish(); }
                        return;
                    }
                    // The foreground was empty or a client package, so the panel waits for a real
                    // app.
                    if (clientRef[0]) {
                        panel.setRemoteWaiting(true);
                        setStatus(panel.waitingStatus());
                    } else if (boundRef[0] != null && !choosingIme && temporaryImeDialog == null
                            && !RoutingClient.pickerSuspended) {
                        // Commit the new target only after the bridge accepted it.
                        this.remotePackage = boundRef[0];
                        // Only here does a change make remote input available. An in-place
                        // retarget in mode 0 is ready at once; every other commit requests its
                        // mode through switchMode.
                        remoteAvailable = true;
                        remoteActivated = true;
                        remoteSuspended = false;
                        panel.setRemoteWaiting(false);
                        if (retargetedRef[0] && panel.getMode() == 0) {
                            saveSessionState();
                            inputFailed = false;
                            panel.setInputReady(true);
                            setStatus("\u89e6\u63a7\u677f\u5df2\u5c31\u7eea");
                        }
                        else panel.switchMode(preferredMode);
                        if (RemoteApps.isRecognizedRemote(this, remotePackage))
                            RemoteApps.maybeAsk(this);
                    }
                }
                scheduleRemoteCheck(upperWindowHint ? 0 : REMOTE_INTERVAL_MS);
            });
        });
    }

    // Side effects run in the shared request order. Ownership is checked again before
    // running, because a request can wait behind a reconnect or an owner switch.
    private void work(Task task) {
        // Checking before queuing avoids piling up tasks for a window that is no longer the host;
        // the check is repeated when the task runs.
        if (closed || PanelSession.host() != this) return;
        worker.execute(() -> {
            try { RoutingClient.ordered(() -> {
                if (!closed && PanelSession.host() == this) task.run();
            }); }
            catch (Exception e) {
                // Failures are shown on the ui thread only while the activity is open.
                ui.post(() -> { if (!closed) setStatus("\u64cd\u4f5c\u672a\u5b8c\u6210\uff1a" + e.getMessage()); });
            }
        });
    }

    /**
     * Sends one input action on the worker, only while input is ready and no mode or keyboard
     * phase runs, and again only if nothing changed by the time it runs. A failure marks
     * inputFailed, releases the bridge, resets input on the ui thread and, under monitoring,
     * restarts the poll.
     */
    private void inputWork(Task task) {
        int sentGeneration = generation; Bridge sentBridge = bridge;
        if (sentBridge == null || inputFailed || modeBusy || openingKeyboard
                || !panel.isInputReady()) return;
        // Re-check bridge and generation so a queued event cannot reach a newer session.
        work(() -> {
            if (sentGeneration != generation || bridge != sentBridge || inputFailed
                    || modeBusy || openingKeyboard || !panel.isInputReady()) return;
            try { task.run(); }
            catch (Exception e) {
                inputFailed = true;
                // A failed release is attached to the original exception rather than replacing it.
                try { sentBridge.release(); } catch (Exception releaseFailure) {
                    if (releaseFailure != e) e.addSuppressed(releaseFailure);
                }
                ui.post(() -> {
                    if (closed || sentGeneration != generation || sentBridge != bridge
                            || PanelSession.host() != this) return;
                    generation++;
                    pointer.cancel(); imeSurface.cancel();
                    pendingMode = null; openingKeyboard = false; modeBusy = false;
                    // Any release() arriving during the next two calls is ignored, since the
                    // bridge was already released above.
                    suppressRelease = true;
                    panel.setInputReady(false); panel.setBusy(false);
                    suppressRelease = false;
                    // The failure counts as waiting for an upper app when its message equals the
                    // same fixed text that requestMode checks.
                    boolean waitingForRemote = remoteMonitoring
                            && "\u8bf7\u5148\u5728\u4e0a\u5c4f\u6253\u5f00\u5e94\u7528".equals(e.getMessage());
                    setStatus(waitingForRemote
                            ? "\u6b63\u5728\u51c6\u5907\u89e6\u63a7\u677f\u2026" : getString(R.string.panel_input_failed));
                    if (remoteMonitoring) {
                        remoteAvailable = false;
                        if (waitingForRemote && !remoteChanging) {
                            // A fresh poll cycle lets the immediate check start even if an older
                            // read is still running; a running target change is left to finish.
                            remotePollGeneration++;
                            remoteReadPending = false;
                        }
                        scheduleRemoteCheck(0);
                    }
                });
            }
        });
    }

    /**
     * Gives input up while keeping state saved: stops the gamepad and polling, and invalidates
     * pointer, IME surface and pending mode work.
     */
    @Override public void relinquishInput() {
        saveSessionState();
        gamepad.stop();
        stopRemoteChecks();
        remoteAvailable = false;
        generation++; binding = false; pendingMode = null; pointer.cancel();
        imeSurface.cancel();
        openingKeyboard = false; modeBusy = false; panel.setInputReady(false);
    }

    @Override public void setup() {
        // Connects directly when the setup is usable; otherwise only the guide is shown.
        if (SetupSupport.read(this).canUse()) { connect(); return; }
        SetupSupport.showGuide(this);
    }

    @Override public void openShizuku() {
        // Leaving for the guide must not close the panel in onStop.
        choosingIme = true;
        SetupSupport.showGuide(this);
    }

    /**
     * Entering mode 0 from a local, shown or opening keyboard marks it dismissed, and any other
     * mode clears that. Under monitoring without a target, only the waiting or preparing status is
     * shown and a poll is requested. Otherwise a new generation starts the request, and a 15 s
     * watchdog ends a mode that stays busy.
     */
    @Override public void mode(int mode) {
        if (mode != 0) keyboardDismissed = false;
        else if (localKeyboard || keyboardVisible || openingKeyboard) {
            keyboardDismissed = true;
        }
        if (mode != 1) {
            localKeyboard = false;
            panel.setLocalKeyboard(false);
        }
        saveSessionState();
        PanelSession.setMode(this, mode);
        if (remoteMonitoring && !remoteAvailable) {
            panel.setInputReady(false);
            if (panel.isRemoteWaiting() || !remoteActivated) {
                panel.setRemoteWaiting(true);
                setStatus(panel.waitingStatus());
                scheduleRemoteCheck(0);
            } else {
                setStatus("\u6b63\u5728\u51c6\u5907\u89e6\u63a7\u677f\u2026");
                scheduleRemoteCheck(0);
            }
            return;
        }
        // No IME means no mode request; onResume already showed why.
        if (imeUnavailable) return;
        int sentGeneration = ++generation;
        panel.setInputReady(false);
        // Modes 0 and 1 hide the panel's IME surface, while mode 2 only cancels pending surface
        // work, because it is about to open.
        if (mode == 0 || mode == 1) {
            imeSurface.hide(panel);
        } else imeSurface.cancel();
        openingKeyboard = mode == 2;
        keyboardVisible = false;
        panel.setImeVisible(false);
        pointer.cancel();
        if (mode == 2) {
            panel.beginKeyboardOpen();
            modeBusy = true;
            pendingMode = null;
            // On page 1 the IME is first turned off on the bridge, then mode 2 is requested. Both
            // steps wait for the next animation frame and a ui post, so the panel has drawn the
            // opening state first.
            if (panel.selectedPage() == 1) {
                focusable(true);
                Runnable prepareKeyboard = () -> ui.post(() -> prepareImeFromKeyboard(sentGeneration));
                panel.postOnAnimation(prepareKeyboard);
            } else {
                Runnable startKeyboard = () -> ui.post(() -> requestMode(mode, sentGeneration, 0));
                panel.postOnAnimation(startKeyboard);
            }
        } else { panel.setBusy(true); setStatus(mode == 1
                ? "\u6b63\u5728\u51c6\u5907\u952e\u76d8\u2026" : "\u6b63\u5728\u51c6\u5907\u89e6\u63a7\u677f\u2026");
            // Modes 0 and 1 are requested at once and show a busy status.
            requestMode(mode, sentGeneration, 0);
        }
        // The watchdog ends only the request it started: a later generation or a finished mode
        // leaves it without effect.
        ui.postDelayed(() -> {
            if (!closed && sentGeneration == generation && modeBusy) {
                generation++; pendingMode = null; imeSurface.cancel();
                openingKeyboard = false; modeBusy = false; panel.setBusy(false);
                focusable(false); setStatus("\u51c6\u5907\u65f6\u95f4\u8f83\u957f\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u6a21\u5f0f\u91cd\u8bd5");
                reconcilePendingImePin();
            }
        }, 15_000L);
    }

    /**
     * Turns the IME off on the bridge, then requests mode 2 after the next animation frame. A
     * failure ends the open with the error shown.
     */
    private void prepareImeFromKeyboard(int sentGeneration) {
        final Bridge sentBridge = bridge;
        if (closed || sentGeneration != generation || sentBridge == null) return;
        work(() -> {
            if (sentGeneration != generation || bridge != sentBridge) return;
            try {
                sentBridge.ime(false);
            } catch (Exception e) {
                ui.post(() -> {
                    if (closed || sentGeneration != generation || bridge != sentBridge
                            || PanelSession.host() != this) return;
                    finishKeyboardVerification(false, "\u952e\u76d8\u672a\u6253\u5f00\uff1a" + e.getMessage());
                });
                return;
            }
            ui.post(() -> {
                if (closed || sentGeneration != generation || bridge != sentBridge) return;
                Runnable warmSurface = () -> ui.post(() -> requestMode(2, sentGeneration, 0));
                panel.postOnAnimation(warmSurface);
            });
        });
    }

    /**
     * Builds the Bridge request for a mode and either runs it now or waits for window focus.
     * attempt 0 is the first try; one retry (attempt 1) follows a failed keyboard open.
     */
    private void requestMode(int requestedMode, int sentGeneration, int attempt) {
        if (closed || sentGeneration != generation || PanelSession.host() != this) return;
        // Retries wait while the IME picker suspends routing.
        if (attempt > 0 && RoutingClient.pickerSuspended) return;
        // Before a keyboard retry, a pending upper-placement change may hide the keyboard; that
        // bumps the generation, and the retry is abandoned.
        if (requestedMode == 2 && attempt > 0) {
            refreshImePin();
            if (sentGeneration != generation) return;
        }
        modeBusy = true;
        boolean sentLocalKeyboard = localKeyboard;
        int sentSelectedPage = panel.selectedPage();
        // A one-time IME disabled since it was chosen is dropped before it is sent.
        if (temporaryIme != null && !ImePreferences.isEnabledTarget(this, temporaryIme))
            temporaryIme = null;
        refreshImeLabel();
        boolean dismissKeyboard = requestedMode == 0 && keyboardDismissed;
        String sentPreferredIme = preferredIme;
        // The one-time IME is sent only for mode 2 or a local keyboard in mode 1; other modes use
        // only the preferred IME.
        String sentTemporaryIme = requestedMode == 2
                || (requestedMode == 1 && sentLocalKeyboard)
                ? temporaryIme : null;
        pendingMode = () -> work(() -> {
            Bridge sentBridge = bridge;
            if (sentBridge == null || sentGeneration != generation) return;
            try {
                // Selects the app and the IMEs first, checks the generation, then issues exactly
                // one call: dismiss, keyboard mode or IME on/off.
                selectUpperApp(sentBridge, remotePackage);
                sentBridge.target(sentPreferredIme);
                if (sentTemporaryIme != null) sentBridge.temporaryTarget(sentTemporaryIme);
                if (sentGeneration != generation) return;
                String message = dismissKeyboard
                        ? sentBridge.dismissKeyboard()
                        : requestedMode == 1
                                ? sentBridge.keyboardMode(sentLocalKeyboard)
                                : sentBridge.ime(requestedMode == 2);
                long verificationDeadline = SystemClock.uptimeMillis() + IME_SETTLE_MS;
                // The bridge's reply is matched against two fixed texts. Both mean that no editor
                // is focused upstairs, and the first one also changes the status shown.
                boolean needsTouch = "\u8bf7\u70b9\u51fb\u8f93\u5165\u6846\u4f7f\u7528\u7cfb\u7edf\u952e\u76d8"
                        .equals(message);
                // No editor is focused on the upper screen yet.
                boolean needsEditor = needsTouch || "\u5148\u70b9\u4e0a\u5c4f\u8f93\u5165\u6846".equals(message);
                // On page 1 without a focused editor, the bridge also leaves keyboard mode, so the
                // panel keys work.
                if (requestedMode == 2 && needsEditor
                        && sentSelectedPage == 1 && sentGeneration == generation) {
                    sentBridge.keyboardMode(false);
                }
                // Placement is read on the worker right after a local-keyboard request, to become
                // the new baseline.
                boolean pinnedAfterKeyboard = requestedMode == 1 && sentLocalKeyboard
                        && !needsEditor && imePinnedToLower();
                boolean surfaceReady = requestedMode == 2 && !needsEditor
                        && sentGeneration == generation && imePresented(sentBridge);
                String status = requestedMode == 0
                        ? "\u89e6\u63a7\u677f\u5df2\u5c31\u7eea"
                        : needsTouch ? "\u4f7f\u7528\u7cfb\u7edf\u952e\u76d8" : message;
                ui.post(() -> {
                    if (closed || sentGeneration != generation || sentBridge != bridge
                            || PanelSession.host() != this) return;
                    inputFailed = false;
                    // A successful keyboard open finishes through verification, at once if the IME
                    // is already presented or else timed. Every other result is finished here.
                    if (requestedMode == 2 && !needsEditor) {
                        if (surfaceReady) finishKeyboardVerification(true, "\u952e\u76d8\u5df2\u663e\u793a");
                        else scheduleKeyboardVerification(sentGeneration, attempt, verificationDeadline);
                        return;
                    }
                    // A dismissal that found no editor leaves nothing dismissed.
                    if (dismissKeyboard && needsEditor) {
                        keyboardDismissed = false;
                    }
                    // Mode 2 without an editor returns to the page it started on and ends the
                    // open.
                    if (requestedMode == 2) {
                        panel.restoreMode(sentSelectedPage);
                        saveSessionState();
                        openingKeyboard = false;
                    }
                    if (requestedMode == 1 && sentLocalKeyboard && !needsEditor)
                        imePinnedToLower = pinnedAfterKeyboard;
                    modeBusy = false;
                    panel.setBusy(false);
                    panel.setInputReady(true);
                    // Without an editor the panel keeps key focus so its own keys work.
                    if (needsEditor) focusPanelKeys();
                    else focusable(false);
                    setStatus(status);
                    reconcilePendingImePin();
                });
            } catch (Exception e) {
                ui.post(() -> {
                    if (closed || sentGeneration != generation) return;
                    // The first failed keyboard open is retried once after 200 ms, unless the
                    // picker suspended routing.
                    if (requestedMode == 2 && attempt == 0
                            && !RoutingClient.pickerSuspended) {
                        // Retry the keyboard open once.
                        ui.postDelayed(() -> requestMode(requestedMode, sentGeneration, attempt + 1), 200L);
                        return;
                    }
                    openingKeyboard = false;
                    modeBusy = false;
                    panel.setBusy(false);
                    focusPanelKeys();
                    // The same fixed text as in inputWork means no upper app is ready. Polling
                    // then restarts instead of an error being shown.
                    boolean waitingForRemote = remoteMonitoring
                            && "\u8bf7\u5148\u5728\u4e0a\u5c4f\u6253\u5f00\u5e94\u7528".equals(e.getMessage());
                    setStatus(waitingForRemote
                            ? "\u6b63\u5728\u51c6\u5907\u89e6\u63a7\u677f\u2026"
                            : (requestedMode == 2
                            ? "\u952e\u76d8\u672a\u6253\u5f00\uff1a" + e.getMessage()
                            : "\u64cd\u4f5c\u672a\u5b8c\u6210\uff1a" + e.getMessage()));
                    if (waitingForRemote) {
                        remoteAvailable = false;
                        if (!remoteChanging) {
                            remotePollGeneration++;
                            remoteReadPending = false;
                        }
                        scheduleRemoteCheck(0);
                    }
                    reconcilePendingImePin();
                });
            }
        });
        // Keyboard modes, and edits in unrecognized apps, run at once without focus;
        // other non-touchpad modes wait for window focus or a 300 ms fallback.
        boolean useTargetRequest = requestedMode == 1
                || (requestedMode == 2 && !RemoteApps.isRecognizedRemote(this, remotePackage));
        // Modes other than the touchpad and target requests need window focus. The request runs on
        // the next loop if focus is already held, otherwise on focus or after 300 ms, whichever
        // comes first.
        if (requestedMode != 0 && !useTargetRequest) {
            focusable(true);
            if (hasWindowFocus()) ui.post(this::runPendingMode);
            ui.postDelayed(() -> { if (sentGeneration == generation) runPendingMode(); }, 300L);
            return;
        }
        // Touchpad requests run at once without changing focus; target requests drop focus first.
        if (useTargetRequest) focusable(false);
        runPendingMode();
    }

    /**
     * Attempt -1 marks a forward-started open, which never re-requests mode 2 on failure.
     */
    private void finishKeyboardOpen(int sentGeneration) {
        scheduleKeyboardVerification(sentGeneration, -1, SystemClock.uptimeMillis() + IME_SETTLE_MS);
    }

    /**
     * Checks at most 80 ms apart while the deadline is ahead. Example: with 500 ms left the first
     * check is at 80 ms, and once the deadline has passed it runs at once.
     */
    private void scheduleKeyboardVerification(int sentGeneration, int originalAttempt, long deadline) {
        long delay = Math.min(80L, Math.max(0L, deadline - SystemClock.uptimeMillis()));
        ui.postDelayed(() -> verifyKeyboardSurface(sentGeneration, true,
                originalAttempt, deadline), delay);
    }

    /**
     * Any Bridge exception counts as not presented.
     */
    private boolean imePresented(Bridge sentBridge) {
        try { return sentBridge != null && sentBridge.imePresented(); }
        catch (Exception ignored) { return false; }
    }

    /**
     * Polls imePresented until the deadline. Then it reveals the panel's surface and checks once
     * more after 120 ms. A first requestMode attempt is then retried once. Otherwise the bridge
     * cancels the IME attempt and the open fails.
     */
    private void verifyKeyboardSurface(int sentGeneration, boolean waitEligible,
            int originalAttempt, long deadline) {
        if (closed || sentGeneration != generation) return;
        work(() -> {
            Bridge sentBridge = bridge;
            boolean present = imePresented(sentBridge);
            ui.post(() -> {
                if (closed || sentGeneration != generation || sentBridge != bridge
                        || PanelSession.host() != this) return;
                // After a failed check it waits out the full remaining time rather than polling
                // every 80 ms.
                if (!present && waitEligible && sentBridge != null) {
                    long remaining = deadline - SystemClock.uptimeMillis();
                    if (remaining > 0) {
                        ui.postDelayed(() -> verifyKeyboardSurface(sentGeneration, true,
                                originalAttempt, deadline), remaining);
                        return;
                    }
                    // Reveal the surface, then check once more after 120 ms.
                    imeSurface.show(panel, () -> ui.postDelayed(() ->
                            verifyKeyboardSurface(sentGeneration, false, originalAttempt, 0L),
                            120L));
                    return;
                }
                // Only attempt 0 from requestMode retries; forwards (-1) and retries (1) go on to
                // cancel.
                if (!present && originalAttempt == 0 && sentBridge != null
                        && !RoutingClient.pickerSuspended) {
                    ui.postDelayed(() -> requestMode(2,
                            sentGeneration, originalAttempt + 1), 200L);
                    return;
                }
                if (!present && sentBridge != null) {
                    work(() -> {
                        if (closed || sentGeneration != generation || sentBridge != bridge
                                || PanelSession.host() != this) return;
                        String reason = "\u952e\u76d8\u672a\u5b8c\u6574\u663e\u793a\uff0c\u8bf7\u70b9\u201c\u6253\u5f00\u952e\u76d8\u201d\u91cd\u8bd5";
                    // If the cancel itself fails, the status reports that the IME could not be
                    // restored.
                    try { sentBridge.cancelImeAttempt(); }
                    catch (Exception e) { reason = "\u8f93\u5165\u6cd5\u6062\u590d\u5931\u8d25"; }
                    String message = reason;
                    ui.post(() -> {
                        if (!closed && sentGeneration == generation && sentBridge == bridge
                                && PanelSession.host() == this) {
                            finishKeyboardVerification(false, message);
                        }
                    });
                    });
                    return;
                }
                // Reached when the IME is present, or when there is no bridge to cancel on.
                finishKeyboardVerification(present, present ? "\u952e\u76d8\u5df2\u663e\u793a"
                        : "\u952e\u76d8\u672a\u5b8c\u6574\u663e\u793a\uff0c\u8bf7\u70b9\u201c\u6253\u5f00\u952e\u76d8\u201d\u91cd\u8bd5");
            });
        });
    }

    /**
     * Ends any keyboard phase. Input is ready, and the keyboard counted as shown, only when the
     * IME was presented.
     */
    private void finishKeyboardVerification(boolean keyboardPresented, String status) {
        openingKeyboard = false; modeBusy = false; panel.setBusy(false); panel.setInputReady(keyboardPresented);
        keyboardVisible = keyboardPresented;
        panel.setImeVisible(keyboardPresented);
        focusable(false); setStatus(status);
        reconcilePendingImePin();
    }

    /**
     * Only acts in mode 2 while idle and bound. A keyboard that appears on the remote route
     * without being asked for is verified as a new open. A keyboard hidden on that route, while
     * the bridge still has a local editor and no IME, takes the panel back to its keys.
     */
    @Override public void onKeyboardVisibility(boolean visible, int editorDisplay) {
        if ((remoteMonitoring && !remoteAvailable) || closed || inputFailed || imeUnavailable
                || bridge == null || !resumed || choosingIme || temporaryImeDialog != null
                || openingKeyboard || panel.getMode() != 2
                || RoutingClient.pickerSuspended) return;
        if (visible && !keyboardVisible
                && editorDisplay == PanelSession.inputRoute(this).remoteId) {
            // A keyboard appeared on the remote route without a request; verify it as an open.
            openingKeyboard = true;
            panel.beginKeyboardOpen();
            finishKeyboardOpen(generation);
        }
        if (!visible && keyboardVisible) {
            keyboardVisible = false;
            panel.setImeVisible(false); setStatus("\u952e\u76d8\u5df2\u6536\u8d77");
            // A hide on another route only updates the shown state.
            if (editorDisplay != PanelSession.inputRoute(this).remoteId) return;
            // With an editor still focused but no IME shown, return to the panel keys.
            int sentGeneration = generation;
            Bridge sentBridge = bridge;
            work(() -> {
                if (sentGeneration != generation || sentBridge != bridge || sentBridge.imePresented()
                        || !sentBridge.hasLocalEditor()) return;
                ui.post(() -> {
                    if (sentGeneration == generation && sentBridge == bridge && resumed
                            && !closed && !keyboardVisible && !openingKeyboard && !modeBusy
                            && PanelSession.host() == this
                            && !RoutingClient.pickerSuspended && !choosingIme
                            && temporaryImeDialog == null) hidePanelKeyboard(false);
                });
            });
        }
    }

    /**
     * Toggles the keyboard: opens mode 2 when hidden, otherwise hides it and keeps the panel keys.
     */
    @Override public void ime() {
        if (imeUnavailable || bridge == null || openingKeyboard || modeBusy) return;
        if (!keyboardVisible) { panel.switchMode(2); return; }
        hidePanelKeyboard(false);
    }

    /**
     * Runs a busy hide on the bridge. toTouchpad restores the system touchpad; otherwise the
     * keyboard is dismissed. A dismissal counts as restoring the native route unless the bridge
     * replies with the no-editor text. The ui result is always posted, even on failure.
     */
    private void hidePanelKeyboard(boolean toTouchpad) {
        int selectedPage = panel.selectedPage();
        // Marked dismissed up front, so editor forwarding stays blocked while the hide runs.
        keyboardDismissed = !toTouchpad;
        int dismissGeneration = ++generation;
        openingKeyboard = true; modeBusy = true; imeSurface.cancel(); pendingMode = null;
        panel.setBusy(true); setStatus("\u6b63\u5728\u6536\u8d77\u952e\u76d8\u2026");
        work(() -> {
            Bridge sentBridge = bridge;
            boolean completed = false;
            boolean nativeRouteRestored = false;
            try {
                if (sentBridge != null) {
                    if (toTouchpad) sentBridge.systemTouchpad();
                    else nativeRouteRestored = !"\u5148\u70b9\u4e0a\u5c4f\u8f93\u5165\u6846".equals(
                            sentBridge.dismissKeyboard());
                    // Page 1 also leaves keyboard mode, unless a newer generation took over
                    // meanwhile.
                    if (selectedPage == 1 && dismissGeneration == generation)
                        sentBridge.keyboardMode(false);
                    completed = true;
                }
            } finally {
                final boolean nativeRouteRestoredFinal = nativeRouteRestored;
                final boolean completedFinal = completed;
                ui.post(() -> {
                    if (closed || dismissGeneration != generation || sentBridge != bridge
                            || PanelSession.host() != this) return;
                    openingKeyboard = false; modeBusy = false; panel.setBusy(false); keyboardVisible = false;
                    panel.setImeVisible(false);
                    // The final dismissed state follows the bridge's reply, so a failed or
                    // touchpad hide ends with nothing dismissed.
                    this.keyboardDismissed = nativeRouteRestoredFinal;
                    // Only a completed hide restores the page and makes input ready again.
                    if (completedFinal) {
                        panel.restoreMode(selectedPage);
                        panel.setInputReady(true);
                        saveSessionState();
                    }
                    focusable(false);
                    setStatus(toTouchpad && selectedPage == 0
                            && completedFinal ? "\u89e6\u63a7\u677f\u5df2\u5c31\u7eea"
                            : "\u952e\u76d8\u5df2\u6536\u8d77");
                    reconcilePendingImePin();
                });
            }
        });
    }

    /**
     * Reconnects when there is no bridge. Otherwise it refreshes the bridge session in request
     * order and re-applies the current mode. It returns false only once closed.
     */
    @Override public boolean restoreInputMode() {
        if (closed) return false;
        if (bridge == null) connect();
        else {
            work(() -> { Bridge sentBridge = bridge;
                if (sentBridge != null) sentBridge.session(RoutingClient.owner(),
                        ImePreferences.isDefault(this)); });
            mode(panel.getMode());
        }
        return true;
    }

    @Override public void move(float x, float y) { pointer.move(x, y); }
    @Override public void scroll(float horizontal, float vertical) { pointer.scroll(horizontal, vertical); }
    @Override public void pinch(float scale) { pointer.pinch(scale); }
    /**
     * The platform name is passed only for recognized remotes; other apps get an empty package.
     */
    @Override public void switchWindow(boolean next) {
        String platform = RemoteApps.isRecognizedRemote(this, remotePackage)
                ? GamepadBindings.platform(this).name() : "";
        inputWork(() -> bridge.switchWindow(next, platform));
    }
    @Override public void button(int button, boolean down) { pointer.button(button, down); }

    /**
     * A key the bridge accepted starts candidate checks for the local keyboard, under the
     * generation captured when the key was sent.
     */
    @Override public void key(int code, int action, int metaState) {
        int sentGeneration = generation;
        inputWork(() -> {
            if (bridge == null || !bridge.key(code, action, metaState)) return;
            ui.post(() -> checkLowerCandidates(sentGeneration, bridge, 0));
        });
    }

    /**
     * Candidate checks continue only while the same generation and bridge stay in mode 1 with a
     * local keyboard.
     */
    private boolean currentComposition(int sentGeneration, Bridge sentBridge) {
        return sentGeneration == generation && !closed && sentBridge != null
                && bridge == sentBridge && panel.getMode() == 1
                && localKeyboard;
    }

    /**
     * At most six checks (attempts 0 to 5), 100 ms apart. "clipped" reveals the candidates and
     * then checks again, "pending" just checks again, and any other state or a read failure stops.
     */
    private void checkLowerCandidates(int sentGeneration, Bridge sentBridge, int attempt) {
        if (attempt >= 6 || !currentComposition(sentGeneration, sentBridge)) return;
        worker.execute(() -> {
            String state;
            try { state = sentBridge.candidateSurface(); }
            catch (Exception ignored) { return; }
            ui.post(() -> {
                if (!currentComposition(sentGeneration, sentBridge)) return;
                Runnable retry = () -> ui.postDelayed(
                        () -> checkLowerCandidates(sentGeneration, sentBridge, attempt + 1), 100);
                if ("clipped".equals(state)) imeSurface.revealCandidates(panel, retry);
                else if ("pending".equals(state)) retry.run();
            });
        });
    }

    @Override public void keyboardMode(boolean localKeyboard) {
        // With no IME, the panel's switch goes back to the stored value and nothing is requested.
        if (imeUnavailable) {
            panel.setLocalKeyboard(this.localKeyboard);
            return;
        }
        this.localKeyboard = localKeyboard; saveSessionState();
        if (localKeyboard) focusable(false);
        mode(1);
    }

    /**
     * The gamepad is enabled only while resumed, bound and the host. The native path asks the
     * bridge on the worker which screen the gamepad is routed to. The THOR_SCREEN route shows the
     * touch window and confirms the native gamepad; any other route, or a window that fails to
     * show, asks for the panel to be reopened.
     */
    @Override public void gamepadAvailability(boolean available) {
        if (panel == null) return;
        Bridge sentBridge = bridge;
        boolean enabled = available && resumed && !closed && sentBridge != null
                && PanelSession.host() == this;
        boolean nativeGamepad = enabled && panel.isNativeGamepadReady();
        // Without a native gamepad, any touch window is removed.
        if (!nativeGamepad) setGamepadScreenRouted(false);
        gamepad.update(panel, sentBridge, enabled);
        if (nativeGamepad) {
            int sentGeneration = generation;
            gamepad.focusNative(worker, sentBridge, remotePackage, () ->
                    resumed && !closed && sentGeneration == generation
                            && bridge == sentBridge && PanelSession.host() == this,
                    route -> {
                        if (setGamepadScreenRouted(
                                route == Bridge.NativeGamepadRoute.THOR_SCREEN))
                            panel.confirmNativeGamepad();
                        else setStatus("\u91cd\u5f00\u9762\u677f");
                    }, () -> {
                        // On failure the touch window is removed, and the user is told which
                        // screen to tap.
                        setGamepadScreenRouted(false);
                        setStatus(panel.remoteOnLower()
                                ? "\u70b9\u4e0b\u5c4f\u4f7f\u7528\u624b\u67c4" : "\u70b9\u4e0a\u5c4f\u4f7f\u7528\u624b\u67c4");
                    });
        }
    }

    /**
     * Returns whether the requested state now holds. Enabling returns true only if the window is
     * shown. A failed show is torn down and returns false, and disabling always returns true.
     */
    private boolean setGamepadScreenRouted(boolean enabled) {
        if (enabled) {
            if (gamepadTouchWindow == null)
                gamepadTouchWindow = new GamepadTouchWindow(this, panel);
            if (gamepadTouchWindow.show()) return true;
        }
        if (gamepadTouchWindow != null) {
            gamepadTouchWindow.hide();
            gamepadTouchWindow = null;
        }
        return !enabled;
    }

    /**
     * Stored only; the panel reads it when preferences are applied.
     */
    @Override public void cornerRightClick(boolean enabled) {
        AppPreferences.get(this).edit().putBoolean("cornerRightClick", enabled).apply();
    }

    @Override public void pointerSpeed(float speed) {
        AppPreferences.get(this).edit().putFloat("pointerSpeed", speed).apply();
    }

    /**
     * Ignored while inputWork resets after a failure, because the bridge was already released
     * there.
     */
    @Override public void release() {
        if (suppressRelease) return;
        pointer.release();
    }

    @Override public void exit() {
        finish();
    }

    // Gamepad B is consumed so it does not act as Back.
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        // Only gamepad-source B presses are consumed; a keyboard B still reaches the panel.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_B
                && event.isFromSource(InputDevice.SOURCE_GAMEPAD)) return true;
        return super.dispatchKeyEvent(event);
    }

    /**
     * Shared by BackNavigation and onBackPressed; Back always closes the panel.
     */
    private void handleBack() {
        finish();
    }

    @Override public void onBackPressed() { handleBack(); }

    /**
     * Teardown order matters. closed is set before cancelling, so worker tasks and posted
     * callbacks that are still queued return early. The session is detached with the
     * configuration-change flag, every ui message is removed, and the worker is shut down last.
     */
    @Override protected void onDestroy() {
        AppDisplayPlacement.cancel(this);
        AppPreferences.get(this).unregisterOnSharedPreferenceChangeListener(placementChanges);
        if (backNavigation != null) backNavigation.close();
        saveSessionState();
        closed = true;
        setGamepadScreenRouted(false);
        gamepad.unobserve();
        stopRemoteChecks();
        pointer.cancel();
        if (temporaryImeDialog != null) temporaryImeDialog.dismiss();
        imeSurface.cancel();
        boolean configurationChange = isChangingConfigurations();
        PanelSession.detach(this, configurationChange);
        RemoteApps.sync(this);
        // Removes every posted poll, timer and retry still pending on the ui handler.
        ui.removeCallbacksAndMessages(null);
        Shizuku.removeRequestPermissionResultListener(permission);
        bridge = null;
        // Tasks already queued may still run, but work and the ordered checks see closed and skip
        // their Bridge calls.
        worker.shutdown();
        super.onDestroy();
    }
}
