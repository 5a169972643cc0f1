/*
 * Runs a Binder control service that the panel app calls to drive input on another display. It
 * injects pointer, key, scroll, pinch and touch events through InputDevices, switches and restores
 * the default input method and IME placement settings with shell commands, and focuses tasks
 * through ActivityTaskManager methods reached by reflection. onTransact checks the caller's uid,
 * clears the calling identity and dispatches numbered commands. Most state changes go through
 * switchInput, and input events go through inputChannel with the session generation and sequence.
 * A lazily created UiAutomation reads accessibility windows to find editors and watch focus, and
 * results go back to the session owner binder; closeManaged tears everything down once.
 */
package io.github.dalmedex;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.UiAutomation;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.os.Binder;
import android.os.Build;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Objects;

public class ControlService extends Binder {
    /**
     * Every shell command in this class goes through run(), which hands the argument vector to
     * CommandRunner.run with 6000L as its first argument and returns the command's output as text,
     * so all settings, ime, dumpsys, am and pm calls share that one runner.
     */
    private final Commands commands = command -> CommandRunner.run(6000L, command);
    private final SystemProbe systemProbe = new SystemProbe();
    private static final String UU = "com.netease.uuremote";
    /**
     * Starts as the UU package and changes through transaction 20 or retargetTouchpad. Many
     * UU-specific paths (native keyboard, canvas mouse, desktop task checks) only run while this
     * still equals UU, and focus checks compare task packages against it.
     */
    private String remotePackage = UU;
    /**
     * Holds the preferred IME that was current before the first temporary change (transaction 19).
     * A later temporary change keeps the first value, a permanent choice clears it, and
     * restoreSingleIme(true) or cleanup switch back to it.
     */
    private String temporaryRestoreIme;
    /**
     * Set by transaction 20; true lets the gamepad use desktop shortcuts and makes
     * retargetTouchpad refuse to move the touchpad to another package.
     */
    private boolean desktopShortcuts = true;
    private final InputDevices devices = new InputDevices();
    private GamepadController gamepad;
    /**
     * The panel binder that owns the current GamepadController; configureGamepad with mode 0 only
     * stops the controller when the same binder asks.
     */
    private IBinder gamepadPanel;
    /**
     * Non-null while the gamepad focus lock setting has been changed for this panel;
     * stopNativeGamepad restores the setting before clearing it, so the field marks a pending
     * restore.
     */
    private IBinder nativeGamepadPanel;
    /** System setting that selects which screen receives native gamepad focus. */
    private static final String GAMEPAD_FOCUS_LOCK = "screen_focus_lock";

    interface Commands {
        String run(String... command) throws Exception;
    }

    /**
     * Wraps the focus lock setting for TemporarySystemSetting, which reads the value before set()
     * and puts it back in restore(). Reads try the content resolver first and fall back to the
     * settings command for the owner's user.
     */
    private final TemporarySystemSetting gamepadFocusLock =
            new TemporarySystemSetting(new TemporarySystemSetting.Access() {
                @Override
                public String read() throws Exception {
                    return readGamepadScreen();
                }
                @Override
                public void write(String value) throws Exception {
                    // A null value always takes the shell path, because writeGamepadScreenDirect
                    // returns false for null; the shell command deletes the setting instead of
                    // writing an empty value.
                    if (!writeGamepadScreenDirect(value)) {
                        String user = String.valueOf(gamepadSettingsUser());
                        if (value == null) run("/system/bin/settings", "--user", user,
                                "delete", "system", GAMEPAD_FOCUS_LOCK);
                        else run("/system/bin/settings", "--user", user,
                                "put", "system", GAMEPAD_FOCUS_LOCK, value);
                    }
                    // Reads the setting back after writing, so a write the system silently ignored
                    // still fails, and gamepadFocusLock.set reports the failure to
                    // focusNativeGamepad.
                    if (!Objects.equals(value, read()))
                        throw new IllegalStateException("系统未接受手柄屏幕设置");
                }
            });
    /**
     * SYSTEM moves the system pointer, EDITOR sends pointer events with the editor flag to the
     * rectangle set by devices.editorTarget, and SUSPENDED makes dispatchInput drop moves,
     * buttons, scrolls, pinches and window switches.
     */
    private enum MouseRoute { SYSTEM, EDITOR, SUSPENDED }
    private MouseRoute mouseRoute = MouseRoute.SYSTEM;
    /**
     * GATEWAY and UPPER_EDITOR pick how startWeTypeComposition brings up composition; UPPER_EDITOR
     * first tries clicking the focused upper editor and requires a visible surface on the owning
     * display.
     */
    private enum WeTypeStart { GATEWAY, UPPER_EDITOR }
    /**
     * True while keys are routed as the computer keyboard on the lower side; devices.key receives
     * it, and applyInputLocation keeps the original firmware placement while it is set.
     */
    private boolean localKeyboard;
    /**
     * Becomes true on the first successful setPreferredIme; afterwards a permanent switch to a
     * different IME also replaces initialIme, so cleanup restores the newly chosen one.
     */
    private boolean targetConfigured;
    /**
     * Non-null from connectComputerIme until the first plain letter key, which runs
     * startWeTypeComposition once; prepareKeyboard clears it so a stale start never survives a
     * mode change.
     */
    private WeTypeStart pendingWeTypeStart;
    private String preferredIme = "com.tencent.wetype/.plugin.hld.WxHldService";
    private UiAutomation automation;
    private HandlerThread automationThread;
    /**
     * The default IME to put back at the end. selectIme records the current default the first time
     * it runs with this null, and restoreSingleIme clears it after restoring.
     */
    private String initialIme;
    /**
     * Wraps the secure setting that shows the soft keyboard while a hardware keyboard is attached;
     * beginRoute, set, endRoute and restore on TemporarySystemSetting decide when the saved value
     * is written back.
     */
    private final TemporarySystemSetting hardKeyboardIme =
            new TemporarySystemSetting(new TemporarySystemSetting.Access() {
                @Override public String read() throws Exception {
                    String value = run("/system/bin/settings", "get", "secure",
                            "show_ime_with_hard_keyboard").trim();
                    // The settings command prints the text null for an unset key, so it is mapped
                    // to Java null; restoring null then deletes the key rather than storing that
                    // text.
                    return "null".equals(value) ? null : value;
                }
                @Override public void write(String value) throws Exception {
                    if (value == null) run("/system/bin/settings", "delete", "secure",
                            "show_ime_with_hard_keyboard");
                    else run("/system/bin/settings", "put", "secure",
                            "show_ime_with_hard_keyboard", value);
                }
            });
    /**
     * Records that this service switched the default IME, so restoreSingleIme and cleanup know a
     * restore is owed; paths that leave the relay IME in place on purpose reset it to false.
     */
    private boolean changedIme;
    private Object activityTasks;

    /**
     * The task cycling order used by switchUpperTask; kept between calls so repeated switches walk
     * the same sequence instead of the order getTasks returns each time.
     */
    private final ArrayList<Integer> switchTasks = new ArrayList<>();
    /**
     * The task and display chosen by the last switch; when the focused task or upper display no
     * longer match them, the stored order is discarded and rebuilt.
     */
    private int lastSwitchTask = -1;
    private int lastSwitchDisplay = -1;
    /**
     * Reflected IActivityTaskManager methods, filled once by initTaskControl; getTasks doubles as
     * the marker that initialisation already succeeded.
     */
    private Method getTasks;
    private Method setFocusedTask;
    private Method focusedRootTask;

    /**
     * The argument array matching the chosen getTasks overload, built once and reused for every
     * call.
     */
    private Object[] getTaskArgs;
    /**
     * Stays -1 when built without a context; onTransact compares every caller's uid against it.
     */
    private int ownerUid = -1;
    /**
     * True only for the owner-checked constructor; when false, shutdown and owner death end the
     * whole process with System.exit.
     */
    private boolean managed;
    private boolean disposed;
    /**
     * Set when UiAutomation.disconnect throws; needsRestart reports it so the host can replace the
     * process.
     */
    private boolean automationCleanupFailed;
    /**
     * Run once by closeManaged after cleanup, outside the monitor; closeManaged clears it first,
     * so a second close never runs it again.
     */
    private Runnable closed;
    private Context serviceContext;
    /**
     * The session owner binder from transaction 11. Callbacks go to it, many commands refuse to
     * run while it is null, and its death closes the service.
     */
    private IBinder sessionOwner;
    private IBinder.DeathRecipient sessionDeath;
    /**
     * Volatile because the accessibility listener thread reads it without the monitor to call
     * checkSoon; created once per service by beginLowerRouting and destroyed only in cleanup.
     */
    private volatile LowerRoutingSession routingSession;
    /**
     * True from a successful beginLowerRouting until endLowerRouting restores the placement;
     * cleanup retries the restore while this stays true.
     */
    private boolean lowerRouting;
    /**
     * When set, the relay IME is left as the default after routing ends instead of restoring
     * initialIme; pause, stop and display changes without lower routing clear it.
     */
    private boolean persistentDefault;
    /**
     * pickerGuard is set while the system IME picker is open after onPickerChanged switched to the
     * relay; pickerPrevious keeps the default that was active before, checked when the picker
     * closes.
     */
    private boolean pickerGuard;
    private String pickerPrevious;
    /**
     * Null means no state reported yet, so the first syncDockVisibility always notifies the owner;
     * endLowerRouting and configureRouting reset it to force a fresh report.
     */
    private Boolean dockKeyboardVisible;
    /**
     * Volatile because accessibility events set it from the listener thread; syncDockVisibility
     * reads and clears it to decide whether to re-run mouse and focus notifications.
     */
    private volatile boolean editorTargetDirty = true;
    /** Firmware IME location values observed before this service changed them. */
    private boolean thorLocationOwned;
    /**
     * The original pair is the firmware placement captured before this service wrote anything; the
     * last pair is what was most recently written, used to detect outside changes.
     */
    private String thorOriginalFixed;
    private String thorOriginalSecond;
    private String thorLastFixed;
    private String thorLastSecond;
    /**
     * Set by activeEditorDisplay when the focused top activity belongs to com.android.settings; it
     * forces both placement values to 0 and disables the native route's lower placement.
     */
    private boolean settingsEditor;
    /**
     * editorDisplay is the display of the last focused editor reported to the owner;
     * dockEditorDisplay is the value already sent, compared to skip repeated notifications.
     */
    private int editorDisplay;
    private int dockEditorDisplay = -1;
    /**
     * The editor captured by captureEditor for resumeEditor: its package, view id, accessibility
     * window id, task id (-1 when no task matched) and display.
     */
    private String savedEditorPackage;
    private String savedEditorId;
    private int savedEditorWindow = -1;
    private int savedEditorTask = -1;
    private int savedEditorDisplay;
    /**
     * Defaults match the pair accepted by trustedThorPair (upper 0, lower 4); configureDisplays or
     * refreshDisplays replace them before routing is used.
     */
    private int upperDisplayId = 0;
    private int lowerDisplayId = 4;
    private boolean displaysConfigured;
    /** Set only for the trusted AYN Thor display pair. */
    private boolean allowAynRouting;
    /** Set when the display pair supports Android's own display-specific IME route. */
    private boolean nativeImeRouting;
    /**
     * Access to the system setting ime_show_on_second for NativeImeRouting; reads return the raw
     * command output, and a null write deletes the key.
     */
    private final NativeImeRouting nativeIme = new NativeImeRouting(new NativeImeRouting.Access() {
        @Override public String read() throws Exception {
            return run("/system/bin/settings", "get", "system", "ime_show_on_second");
        }
        @Override public void write(String value) throws Exception {
            if (value == null) run("/system/bin/settings", "delete", "system", "ime_show_on_second");
            else run("/system/bin/settings", "put", "system",
                    "ime_show_on_second", value);
        }
    });
    /**
     * The session generation shared by the input and control channels; replies carry
     * epoch.generation() and callbacks are stamped with it.
     */
    private final SessionEpoch epoch = new SessionEpoch();
    /**
     * releaseInputs is handed to the input channel so it can reset the gamepad and release held
     * devices.
     */
    private final InputChannel inputChannel = new InputChannel(epoch, this::releaseInputs);
    private final ControlChannel controlChannel = new ControlChannel(inputChannel);

    /**
     * Registers the interface descriptor with a null owner, so queryLocalInterface never returns a
     * local object and callers always go through transactions. Direct key events from InputDevices
     * are forwarded to deliverDirectKey.
     */
    public ControlService() {
        attachInterface(null, "io.github.dalmedex.Control.v2");
        devices.setDirectKeys(this::deliverDirectKey);
    }

    public ControlService(Context context) {
        this();
        serviceContext = context;
        // ownerUid comes from ShellProtocol.appUid for the given context; it is the only uid
        // onTransact accepts for normal commands.
        ownerUid = ShellProtocol.appUid(context);
    }

    ControlService(Context context, int ownerUid) {
        this(context);
        // The expected uid must equal what ShellProtocol.appUid derived, otherwise construction
        // fails and no managed service exists.
        if (this.ownerUid != ownerUid) throw new SecurityException("Unexpected owner");
        managed = true;
    }

    void setClosed(Runnable closed) {
        this.closed = closed;
    }

    /**
     * Both read under the monitor, so they see the values written by closeManaged and
     * getAutomation.
     */
    synchronized boolean isDisposed() { return disposed; }
    synchronized boolean needsRestart() { return automationCleanupFailed; }

    /** Closes the service once, whether from an explicit exit or from owner death. */
    void closeManaged(boolean explicit) {
        Runnable onClosed;
        synchronized (this) {
            // The disposed flag makes repeated calls (explicit exit and owner death) a no-op after
            // the first.
            if (disposed) return;
            disposed = true;
            // Unlinking first stops a later death notification from calling closeManaged again; a
            // RuntimeException here is ignored so cleanup still runs.
            if (sessionOwner != null && sessionDeath != null) {
                try {
                    sessionOwner.unlinkToDeath(sessionDeath, 0);
                } catch (RuntimeException ignored) {
                }
            }
            // Cleanup runs with the calling identity cleared so its binder and settings calls use
            // this process's identity rather than the caller's; the finally block restores it and
            // detaches the owner and callback even when cleanup throws.
            long token = Binder.clearCallingIdentity();
            try {
                cleanup(explicit);
            } finally {
                Binder.restoreCallingIdentity(token);
                sessionOwner = null;
                sessionDeath = null;
                onClosed = this.closed;
                this.closed = null;
            }
        }
        // Runs outside the synchronized block, so the callback never holds this monitor while it
        // runs.
        if (onClosed != null) onClosed.run();
    }

    /**
     * Every non-input command in the default branch and every queued input event call this first;
     * both steps are cheap after the first success.
     */
    private synchronized void init() throws Exception {
        devices.ensureMouse();
        initWindowControl();
    }

    private void initWindowControl() throws Exception {
        devices.initializeInjection();
        initTaskControl();
    }

    /**
     * Returns at once when getTasks was already resolved, so the reflection work happens once per
     * service.
     */
    private void initTaskControl() throws Exception {
        if (getTasks != null) return;
        // Gets the IActivityTaskManager service object through the static getService method; all
        // later reflected calls invoke on this instance.
        activityTasks = Class.forName("android.app.ActivityTaskManager")
                .getMethod("getService").invoke(null);
        Class<?> tasks = Class.forName("android.app.IActivityTaskManager");
        setFocusedTask = tasks.getMethod("setFocusedTask", int.class);
        focusedRootTask = tasks.getMethod("getFocusedRootTaskInfo");
        // Picks the first getTasks overload whose first three parameters are int, boolean, boolean
        // and whose remaining parameters are all int or boolean; an overload with any other type
        // is skipped.
        for (Method method : tasks.getMethods()) {
            if (!method.getName().equals("getTasks")) continue;
            Class<?>[] p = method.getParameterTypes();
            if (p.length < 3 || p[0] != int.class || p[1] != boolean.class ||
                    p[2] != boolean.class) continue;
            Object[] args = new Object[p.length];
            // Fills Integer.MAX_VALUE as the task limit, false for booleans and -1 for ints. For
            // getTasks(int, boolean, boolean, int) the array is {MAX_VALUE, false, false, -1}.
            args[0] = Integer.MAX_VALUE;
            boolean valid = true;
            for (int i = 1; i < p.length; i++) {
                if (p[i] == boolean.class) args[i] = false;
                else if (p[i] == int.class) args[i] = -1;
                else { valid = false; break; }
            }
            if (!valid) continue;
            getTasks = method;
            getTaskArgs = args;
            return;
        }
        // No suitable overload means no task control at all, so init and every focus path fail
        // with this message.
        throw new IllegalStateException("此系统的窗口控制接口暂不支持");
    }

    @Override
    protected synchronized boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        // Answered before any caller check, so the standard interface query works for any client.
        if (code == INTERFACE_TRANSACTION) {
            reply.writeString("io.github.dalmedex.Control.v2");
            return true;
        }
        long callerId = 0;
        boolean cleared = false;
        try {
            int caller = Binder.getCallingUid();
            // The shutdown code needs no interface token and is accepted from the owner uid or a
            // uid ShellProtocol.privileged approves; it closes the service and, when unmanaged,
            // exits the process.
            if (code == Bridge.DESTROY) {
                if (caller != ownerUid && !ShellProtocol.privileged(caller))
                    throw new SecurityException("Unknown client");
                closeManaged(true);
                if (!managed) System.exit(0);
                return true;
            }
            // Every other code needs the interface token, the owner uid and a live service,
            // checked in that order.
            data.enforceInterface("io.github.dalmedex.Control.v2");
            if (caller != ownerUid) throw new SecurityException("Unknown client");
            if (disposed) throw new IllegalStateException("控制服务已关闭");
            // Identity stays cleared for the rest of the command; the finally block restores it
            // only when this line ran.
            callerId = Binder.clearCallingIdentity();
            cleared = true;
            // These codes skip refreshDisplays, which otherwise checks the display layout and
            // throws when it changed; they include display configuration itself, gamepad setup and
            // the stop, pause, suspend and cancel commands that must work after a layout change.
            if (code != Bridge.GAMEPAD && code != Bridge.FOCUS_NATIVE_GAMEPAD && code != Bridge.RELEASE
                    && code != Bridge.SUSPEND_INPUT && code != Bridge.DISPLAYS
                    && code != Bridge.CANCEL_IME_ATTEMPT && code != Bridge.END_INPUT
                    && code != Bridge.FOREGROUND_PACKAGE && code != Bridge.PAUSE_REMOTE_INPUT)
                refreshDisplays();
            // Commands that produce no value reply with ok; the reply always holds a no-exception
            // marker, this string and the current generation.
            String result = "ok";
            if (code == Bridge.GAMEPAD) {
                result = configureGamepad(data);
            } else if (code == Bridge.FOCUS_NATIVE_GAMEPAD) {
                // Transaction 38 reads a panel binder, session token and displayed package; the
                // payload must contain exactly these, otherwise it is rejected.
                IBinder panel = data.readStrongBinder();
                int token = data.readInt();
                String shown = data.readString();
                if (panel == null || shown == null || shown.isEmpty() || data.dataAvail() != 0)
                    throw new IllegalArgumentException("手柄配置无效");
                result = focusNativeGamepad(panel, token, shown).name();
            } else if (code == Bridge.DISPLAYS) {
                configureDisplays(data.readInt(), data.readInt(), data.readInt() != 0);
            } else if (code == Bridge.CAPABILITIES) {
                result = systemProbe.capabilities();
            } else if (code == Bridge.FOREGROUND_PACKAGE) {
                // Transaction 29 reports the package at the top of the upper display, or an empty
                // string when there is none.
                android.app.ActivityManager.RunningTaskInfo task = foregroundTask();
                result = task != null && task.topActivity != null
                        ? task.topActivity.getPackageName() : "";
                // While a native gamepad route is active, a display that is switched off makes the
                // answer empty, and any answer other than remotePackage ends the native route.
                if (nativeGamepadPanel != null && (!validDisplay(upperDisplayId, true) ||
                        !validDisplay(lowerDisplayId, true)))
                    result = "";
                if (!remotePackage.equals(result)) stopNativeGamepad();
            } else if (code == Bridge.SPLIT_STATE) {
                result = panelState(data.readInt());
            } else if (code == Bridge.REQUEST_SPLIT) {
                int taskId = data.readInt();
                // A requested split needs an attached session and a non-negative task id; the
                // split request runs through switchInput like other state changes.
                if (sessionOwner == null || taskId < 0)
                    throw new IllegalArgumentException("面板任务不可用");
                result = switchInput(() -> String.valueOf(
                        systemProbe.requestSplit(remotePackage, taskId)));
            } else if (code == Bridge.TARGET) {
                String target = data.readString();
                // Transaction 9 is a permanent preference. Only an actual change goes through
                // switchInput; choosing the same IME still revalidates it and clears any temporary
                // restore target.
                if (!target.equals(preferredIme)) {
                    switchInput(() -> {
                        setPreferredIme(target);
                        return "ok";
                    });
                } else setPreferredIme(target);
            } else if (code == Bridge.TEMP_TARGET) {
                String target = data.readString();
                // Transaction 19 switches temporarily: setPreferredIme remembers the previous
                // preference once so restoreSingleIme(true) can return to it.
                switchInput(() -> {
                    setPreferredIme(target, true);
                    return "ok";
                });
            } else if (code == Bridge.RETARGET_TOUCHPAD) {
                int token = data.readInt();
                String expected = data.readString(), next = data.readString();
                // The package pattern needs at least two dot-separated parts that each start with
                // a letter: a.b1 passes, ab and 1a.b fail. Client packages are refused as targets
                // too.
                if (data.dataAvail() != 0 || expected == null || next == null ||
                        !next.matches("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+") ||
                        AppIdentity.isClientPackage(next))
                    throw new IllegalArgumentException("上屏应用无效");
                result = String.valueOf(retargetTouchpad(token, expected, next));
            } else if (code == Bridge.REMOTE_PACKAGE) {
                String packageName = data.readString();
                if (packageName == null ||
                        !packageName.matches("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+") ||
                        AppIdentity.isClientPackage(packageName))
                    throw new IllegalArgumentException("上屏应用无效");
                // The desktop-shortcut flag is optional and defaults to 1 when the parcel ends
                // after the package; anything other than 0 or 1, or extra data, is rejected.
                int useDesktopShortcuts = data.dataAvail() == 0 ? 1 : data.readInt();
                if (data.dataAvail() != 0 || (useDesktopShortcuts != 0 && useDesktopShortcuts != 1))
                    throw new IllegalArgumentException("上屏应用类别无效");
                // Changes only happen when the package or flag differs. On a single display the
                // whole gamepad stops; with two displays only the native focus route is dropped.
                if (!remotePackage.equals(packageName) || desktopShortcuts != (useDesktopShortcuts == 1))
                    switchInput(() -> {
                        if (upperDisplayId == lowerDisplayId) stopGamepad();
                        else stopNativeGamepad();
                        remotePackage = packageName;
                        desktopShortcuts = useDesktopShortcuts == 1;
                        return "ok";
                    });
            } else if (code == Bridge.ROUTE) {
                String target = data.readString();
                boolean keyboard = data.readInt() != 0;
                boolean persistent = data.readInt() != 0;
                // Transaction 10 starts lower routing, then reports the display of the focused
                // editor so the caller can place the keyboard.
                switchInput(() -> {
                    configureRouting(target, keyboard, persistent);
                    return "ok";
                });
                editorDisplay = activeEditorDisplay();
                result = String.valueOf(editorDisplay);
            } else if (code == Bridge.SESSION) {
                // Transaction 11 attaches the session owner; the second value marks the relay
                // default as persistent.
                attachSession(data.readStrongBinder(), data.readInt() != 0);
            } else if (code == Bridge.HAS_LOCAL_EDITOR) {
                result = String.valueOf(hasLocalEditor());
            } else if (code == Bridge.CAPTURE_EDITOR) {
                captureEditor();
                result = String.valueOf(savedEditorDisplay);
            } else if (code == Bridge.RESUME_EDITOR) {
                String target = data.readString();
                switchInput(() -> {
                    resumeEditor(target);
                    return "ok";
                });
                // Transaction 13 resumes the editor saved by transaction 12 and returns the
                // display it lived on.
                editorDisplay = savedEditorDisplay;
                result = String.valueOf(editorDisplay);
            } else if (code == Bridge.CLOSE_INPUT) {
                switchInput(() -> {
                    stopGamepad();
                    closeStandaloneInput();
                    return "ok";
                });
            } else if (code == Bridge.END_INPUT) {
                // Transaction 15 ends routing for good: the persistent default and temporary
                // restore target are dropped, and changedIme is cleared so the current default is
                // left in place.
                switchInput(() -> {
                    stopGamepad();
                    persistentDefault = false;
                    temporaryRestoreIme = null;
                    endLowerRouting();
                    changedIme = false;
                    return "ok";
                });
            } else if (code == Bridge.CANCEL_IME_ATTEMPT) {
                switchInput(() -> {
                    cancelNativeImeAttempt();
                    return "ok";
                });
            } else if (code == Bridge.VERIFY_LOWER_INPUT) {
                // Reports true only when routing is on, the editor is not Settings, the IME frame
                // fits the lower display width, lower keys are present and the surface is visible.
                String windows = run("/system/bin/dumpsys", "window", "windows");
                result = String.valueOf(lowerRouting && !settingsEditor &&
                        !imeFrameOverflows(windows) &&
                        ImeWindowState.hasLowerKeys(windows, preferredIme, lowerDisplayId) &&
                        ImeSurfaceState.visible(run("/system/bin/dumpsys", "SurfaceFlinger"),
                                windows, preferredIme, lowerDisplayId));
            } else if (code == Bridge.CANDIDATE_SURFACE) {
                int expected = data.readInt();
                if (data.dataAvail() != 0) throw new IllegalArgumentException("Invalid candidate query");
                // The candidate query answers pending only for the current generation, an active
                // computer keyboard on the lower side and a preferred IME id with the prefix
                // checked here; otherwise the reply stays ok.
                if (sessionOwner != null && expected == epoch.generation() && localKeyboard &&
                        allowAynRouting && !computerImeOnEditorDisplay() &&
                        preferredIme.startsWith("com.tencent.wetype/")) {
                    result = "pending";
                    // An IME height of exactly 1 with a connected editor means the lower candidate
                    // strip is in use, and the SurfaceFlinger dump then tells whether it is drawn
                    // (visible) or cut off (clipped).
                    if (shownImeHeight(displayDump(lowerDisplayId)) == 1 && uuImeConnected()) {
                        result = ImeSurfaceState.visible(
                                run("/system/bin/dumpsys", "SurfaceFlinger"), lowerDisplayId)
                                ? "visible" : "clipped";
                    }
                }
            } else if (code == Bridge.GRANT_AUTO_CONNECT) {
                String packageName = "io.github.dalmedex";
                // Grants the secure settings permission to this package, then checks the package
                // dump text for the granted line, so a silently failed grant is reported as an
                // error.
                run("/system/bin/pm", "grant", packageName,
                        "android.permission.WRITE_SECURE_SETTINGS");
                String packageDump = run("/system/bin/dumpsys", "package", packageName);
                if (packageDump == null || !packageDump.contains(
                        "android.permission.WRITE_SECURE_SETTINGS: granted=true")) {
                    throw new IllegalStateException("未能授予 WRITE_SECURE_SETTINGS");
                }
                result = "ok";
            } else if (code == Bridge.RELEASE) {
                // Transaction 7 runs an empty change through switchInput, which still goes through
                // controlChannel.change and the failure cleanup.
                switchInput(() -> "ok");
            } else if (code == Bridge.SUSPEND_INPUT) {
                suspendInput();
            } else if (code == Bridge.PAUSE_REMOTE_INPUT) {
                pauseRemoteInput();
            } else if (Bridge.isInput(code)) {
                // Input events need an attached session; generation and sequence are read before
                // the payload, and the event runs on inputChannel with init first.
                if (sessionOwner == null) throw new IllegalStateException("输入会话未连接");
                int generation = data.readInt();
                long sequence = data.readLong();
                // Remembered before sending: when a pending composition start was consumed while
                // the key was dispatched, the caller is told candidates appear on the lower
                // display.
                boolean compositionStart = code == Bridge.KEY && pendingWeTypeStart != null;
                inputChannel.send(generation, sequence, () -> {
                    init();
                    dispatchInput(code, data);
                });
                if (compositionStart && pendingWeTypeStart == null && !computerImeOnEditorDisplay()) {
                    result = "lower_candidates";
                }
            } else {
                // Remaining codes share init; unknown codes fall to Binder's default handling,
                // which returns before this method writes a reply.
                init();
                switch (code) {
                    case Bridge.STATUS -> result = "控制服务已连接";
                    case Bridge.IME -> result = setImeVisible(data.readInt() != 0);
                    case Bridge.KEYBOARD_MODE -> result = prepareKeyboard(data.readInt() != 0);
                    case Bridge.VERIFY_IME -> {
                        LowerImeLayout layout = new LowerImeLayout();
                        // Transaction 16 reports whether lower IME keys are present, fit the
                        // display, are connected to the target and are visible in SurfaceFlinger.
                        result = String.valueOf(layout.connected() &&
                                ImeSurfaceState.visible(
                                        run("/system/bin/dumpsys", "SurfaceFlinger"),
                                        layout.windows, preferredIme, lowerDisplayId));
                    }
                    // Codes 17 and 33 switch to mouse mode; only 17 also makes preferredIme the
                    // default again at the end.
                    case Bridge.HIDE_PAGE_IME, Bridge.DISMISS_KEYBOARD -> result = switchInput(() -> {
                        focusUpper();
                        // Without an editor to type into while lower routing is possible, the
                        // touchpad path replaces the normal hide sequence.
                        if (lowerRoutingAvailable() && !hasKeyboardTarget()) {
                            localKeyboard = false;
                            return touchpadWithoutEditor();
                        }
                        hideImeSafely();
                        boolean wasKeyboard = localKeyboard;
                        localKeyboard = false;
                        // Leaving keyboard mode while routing changes the wanted placement from
                        // the original firmware values to the lower pinned values, so it is
                        // applied again.
                        if (wasKeyboard && lowerRouting) applyInputLocation(true);
                        devices.closeKeyboard();
                        closeUuNativeKeyboard();
                        prepareEditorMouse();
                        if (code == Bridge.HIDE_PAGE_IME) selectIme(preferredIme);
                        return "ok";
                    });
                    case Bridge.SYSTEM_TOUCHPAD -> result = prepareSystemTouchpad();
                    default -> {
                        return super.onTransact(code, data, reply, flags);
                    }
                }
            }
            // Successful replies are the no-exception marker, result text and generation, in that
            // order, which callers read back in the same order.
            reply.writeNoException();
            reply.writeString(result);
            reply.writeInt(epoch.generation());
        } catch (Exception e) {
            // Every failure is logged and returned as an IllegalStateException carrying only the
            // message, or the exception text when the message is null.
            Log.e("DalmeDex", "Control failed", e);
            reply.writeException(new IllegalStateException(e.getMessage() == null
                    ? e.toString() : e.getMessage()));
        } finally {
            // Restores identity only when it was cleared; the uid checks before that point run
            // with the caller's identity.
            if (cleared) Binder.restoreCallingIdentity(callerId);
        }
        return true;
    }

    /**
     * Reads a panel binder and mode. Mode 0 stops the gamepad route owned by that panel; mode 1
     * builds a new GamepadController from the rest of the parcel.
     */
    private String configureGamepad(Parcel data) throws Exception {
        IBinder panel = data.readStrongBinder();
        int mode = data.readInt();
        if (panel == null || (mode != 0 && mode != 1))
            throw new IllegalArgumentException("手柄配置无效");
        if (mode == 0) {
            if (data.dataAvail() != 0) throw new IllegalArgumentException("手柄配置无效");
            if (gamepadPanel == panel) stopGamepad();
            else if (nativeGamepadPanel == panel) stopNativeGamepad();
            return "ok";
        }
        // The platform and each control's action arrive as enum names; an unknown name makes
        // valueOf throw, and an action a control does not allow is rejected.
        GamepadBindings.Platform platform = GamepadBindings.Platform.valueOf(data.readString());
        GamepadBindings.Control[] controls = GamepadBindings.Control.values();
        GamepadBindings.Action[] bindings = new GamepadBindings.Action[controls.length];
        // Bindings are read in GamepadBindings.Control.values() order and stored by ordinal, so
        // the sender must write one action per control in that same order.
        for (GamepadBindings.Control control : controls) {
            GamepadBindings.Action action = GamepadBindings.Action.valueOf(data.readString());
            if (!control.allows(action)) throw new IllegalArgumentException("手柄绑定无效");
            bindings[control.ordinal()] = action;
        }
        // The device selector is optional: an int and a string, both present or both absent. The
        // id must be non-negative and the string 1 to 256 characters; when absent, -1 and null are
        // passed on.
        boolean hasDevice = data.dataAvail() > 0;
        int deviceId = hasDevice ? data.readInt() : -1;
        String deviceDescriptor = hasDevice ? data.readString() : null;
        if (data.dataAvail() != 0 || (hasDevice && (deviceId < 0 || deviceDescriptor == null ||
                deviceDescriptor.isEmpty() || deviceDescriptor.length() > 256)))
            throw new IllegalArgumentException("手柄设备无效");
        // Needs an attached session, a context and configured displays before any old controller
        // is stopped.
        if (sessionOwner == null || serviceContext == null || !displaysConfigured)
            throw new IllegalStateException("手柄会话不可用");
        // Stopping first also ends any native focus route, so only one gamepad path is active.
        stopGamepad();
        GamepadController.Target target = new GamepadController.Target() {
            @Override public boolean editor() { return mouseRoute == MouseRoute.EDITOR; }
            // Desktop shortcuts stay on unless the UU package is shown in a non-desktop task on a
            // two-display layout.
            @Override public boolean desktopShortcuts() throws Exception {
                return desktopShortcuts && (upperDisplayId == lowerDisplayId ||
                        !UU.equals(remotePackage) || isUuDesktopTask(foregroundTask()));
            }
            // The controller may only send input while the service is open, the epoch accepts
            // input, the mouse is not suspended and the upper target can be focused.
            @Override public boolean ready() throws Exception {
                return !disposed && epoch.acceptsInput() &&
                        mouseRoute != MouseRoute.SUSPENDED && focusCurrentUpper(true);
            }
        };
        init();
        // On a single display the target app must already be focusable, since there is no separate
        // upper screen to fall back to.
        if (upperDisplayId == lowerDisplayId && !target.ready())
            throw new IllegalStateException("请先在上屏打开应用");
        gamepadPanel = panel;
        gamepad = new GamepadController(this, devices, target, panel, platform, bindings);
        try {
            // start returning false means a gamepad input is still held; the controller is dropped
            // and the caller is asked to retry after release. Any start failure also stops it.
            if (gamepad.start(serviceContext, deviceId, deviceDescriptor)) return "ok";
            stopGamepad();
            return "waitForGamepadRelease";
        } catch (Exception error) {
            stopGamepad();
            throw error;
        }
    }

    /**
     * Ends the native route first, then closes the old controller after the fields are cleared, so
     * a close failure leaves no stale controller reachable.
     */
    private void stopGamepad() throws Exception {
        stopNativeGamepad();
        GamepadController expired = gamepad;
        gamepad = null;
        gamepadPanel = null;
        if (expired != null) expired.close();
    }

    /**
     * The field is cleared only after the setting is restored, so a failed restore leaves the
     * route marked and a later call tries again.
     */
    private void stopNativeGamepad() throws Exception {
        if (nativeGamepadPanel == null) return;
        gamepadFocusLock.restore();
        nativeGamepadPanel = null;
    }

    /**
     * Returns UNAVAILABLE unless the session id is current, both binders are alive, no
     * GamepadController is running, the mouse is not suspended, the displayed package is
     * remotePackage and both displays are on.
     */
    private Bridge.NativeGamepadRoute focusNativeGamepad(
            IBinder panel, int sessionId, String displayedPackage) throws Exception {
        if (epoch.generation() != sessionId || !epoch.acceptsInput() || sessionOwner == null ||
                !sessionOwner.isBinderAlive() || !panel.isBinderAlive() || gamepad != null ||
                mouseRoute == MouseRoute.SUSPENDED || !remotePackage.equals(displayedPackage) ||
                !displaysConfigured || !validDisplay(upperDisplayId, true) ||
                !validDisplay(lowerDisplayId, true))
            return Bridge.NativeGamepadRoute.UNAVAILABLE;
        // The firmware setting value depends on orientation: 1 when upper and lower match
        // trustedThorPair as given, 2 when they match it swapped, null otherwise.
        String firmwareFocusId = trustedThorPair(upperDisplayId, lowerDisplayId) ? "1" :
                trustedThorPair(lowerDisplayId, upperDisplayId) ? "2" : null;
        if (firmwareFocusId == null) {
            // Without the Thor setting, fall back to focusing the upper task directly.
            return focusCurrentUpper(true, true) ? Bridge.NativeGamepadRoute.FOCUSED_TASK :
                    Bridge.NativeGamepadRoute.UNAVAILABLE;
        }
        // The upper display must still show remotePackage; if not, any earlier native route is
        // restored before reporting UNAVAILABLE.
        android.app.ActivityManager.RunningTaskInfo top = foregroundTask();
        if (top == null || top.topActivity == null ||
                !remotePackage.equals(top.topActivity.getPackageName())) {
            stopNativeGamepad();
            return Bridge.NativeGamepadRoute.UNAVAILABLE;
        }
        // For the panel already holding the route, the setting is only checked, not rewritten, and
        // a value changed elsewhere reports UNAVAILABLE.
        if (nativeGamepadPanel == panel) {
            return firmwareFocusId.equals(readGamepadScreen())
                    ? Bridge.NativeGamepadRoute.THOR_SCREEN
                    : Bridge.NativeGamepadRoute.UNAVAILABLE;
        }
        // A different panel takes over the route: the previous one is restored first, and the
        // panel is recorded before set() so a partly applied setting is still restored on failure.
        stopNativeGamepad();
        nativeGamepadPanel = panel;
        try {
            gamepadFocusLock.set(firmwareFocusId);
            return Bridge.NativeGamepadRoute.THOR_SCREEN;
        } catch (Exception error) {
            try {
                stopNativeGamepad();
            } catch (Exception cleanupError) {
                error.addSuppressed(cleanupError);
            }
            throw error;
        }
    }

    /**
     * Uses the display-based state only for two configured displays; a single or unconfigured
     * layout reports split-screen state instead.
     */
    private String panelState(int taskId) {
        return displaysConfigured && upperDisplayId != lowerDisplayId
                ? systemProbe.displayState(remotePackage, taskId, upperDisplayId, lowerDisplayId)
                : systemProbe.splitState(remotePackage, taskId);
    }

    private void dispatchInput(int code, Parcel data) throws Exception {
        switch (code) {
            // Mouse move: both axes are clamped to -2000..2000 before injection; the editor flag
            // sends the motion to the rectangle set by devices.editorTarget.
            case Bridge.MOVE -> {
                if (epoch.acceptsInput() && mouseRoute != MouseRoute.SUSPENDED) {
                    focusUpper();
                    float rawX = clamp(data.readFloat(), -2000, 2000);
                    float rawY = clamp(data.readFloat(), -2000, 2000);
                    devices.move(rawX, rawY, mouseRoute == MouseRoute.EDITOR);
                }
            }
            case Bridge.BUTTON -> {
                if (epoch.acceptsInput() && mouseRoute != MouseRoute.SUSPENDED) {
                    focusUpper();
                    int button = data.readInt();
                    boolean down = data.readInt() != 0;
                    devices.button(button, down, mouseRoute == MouseRoute.EDITOR);
                }
            }
            // Scroll amounts are clamped to -100..100 per axis, so a value of 250 is injected as
            // 100.
            case Bridge.SCROLL -> {
                if (epoch.acceptsInput() && mouseRoute != MouseRoute.SUSPENDED) {
                    focusUpper();
                    float rawX = clamp(data.readFloat(), -100, 100);
                    float rawY = clamp(data.readFloat(), -100, 100);
                    devices.scroll(rawX, rawY, mouseRoute == MouseRoute.EDITOR);
                }
            }
            // Key events are dropped while the epoch refuses input; the payload must be exactly 12
            // bytes, three ints for key code, action and meta state.
            case Bridge.KEY -> {
                if (!epoch.acceptsInput()) return;
                // The size check runs before reading, so a short or padded parcel fails instead of
                // reading wrong values.
                if (data.dataAvail() != 12) throw new IllegalArgumentException("Invalid key");
                int keyCode = data.readInt(), action = data.readInt(), meta = data.readInt();
                if (keyCode < 0 || keyCode > KeyEvent.getMaxKeyCode() ||
                        action != KeyEvent.ACTION_DOWN && action != KeyEvent.ACTION_UP)
                    throw new IllegalArgumentException("Invalid key");
                // Only ACTION_DOWN and ACTION_UP with a key code from 0 to
                // KeyEvent.getMaxKeyCode() get here.
                focusUpper();
                // A plain letter press starts WeType's deferred composition.
                if (localKeyboard && pendingWeTypeStart != null &&
                        action == KeyEvent.ACTION_DOWN && keyCode >= KeyEvent.KEYCODE_A &&
                        keyCode <= KeyEvent.KEYCODE_Z &&
                        (meta & (KeyEvent.META_CTRL_MASK | KeyEvent.META_META_MASK |
                                 KeyEvent.META_ALT_MASK)) == 0) {
                    startWeTypeComposition();
                    focusUpper(true);
                    pendingWeTypeStart = null;
                }
                // Keys go to the local keyboard device only in keyboard mode; otherwise
                // InputDevices handles them as direct keys.
                devices.key(keyCode, action, meta, localKeyboard);
            }
            case Bridge.PINCH -> {
                // A pinch update is exactly one float; scale factors must be finite and between
                // 0.1 and 8.0, so 8.5 or NaN is rejected even when input is suspended.
                if (data.dataAvail() != 4) throw new IllegalArgumentException("缩放参数无效");
                float value = data.readFloat();
                // -2 begins a pinch, -1 and 0 end it; other values are scale factors.
                if (value != -2.0F && value != -1.0F && value != 0.0F &&
                        (!Float.isFinite(value) || value < 0.1F || value > 8.0F))
                    throw new IllegalArgumentException("缩放比例无效");
                // Validation happens before this check, so bad values always fail, while valid
                // ones are dropped silently when input is suspended.
                if (!epoch.acceptsInput() || mouseRoute == MouseRoute.SUSPENDED) return;
                // The pinch starts from the bounds of the remotePackage root window; without that
                // window nothing is started.
                if (value == -2.0F) {
                    focusUpper(true);
                    var root = findUuRoot(getAutomation());
                    if (root != null) try {
                        Rect bounds = new Rect();
                        root.getBoundsInScreen(bounds);
                        android.hardware.display.DisplayManager displays =
                                serviceContext.getSystemService(
                                        android.hardware.display.DisplayManager.class);
                        // The minimum scaling span comes from a context for the upper display (a
                        // window context on API 30 and later), so it uses that display's metrics.
                        android.view.Display display = displays.getDisplay(upperDisplayId);
                        if (display != null) {
                            var context = serviceContext.createDisplayContext(display);
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R)
                                context = context.createWindowContext(
                                        WindowManager.LayoutParams.TYPE_APPLICATION,
                                        null);
                            devices.beginPinch(bounds, ViewConfiguration.get(context)
                                    .getScaledMinimumScalingSpan());
                        }
                    } finally {
                        root.recycle();
                    }
                } else {
                    // Other accepted values are passed straight to devices.pinch, including -1 and
                    // 0.
                    devices.pinch(value);
                }
            }
            // Window switching: mode 1 means next and 0 previous; direction is empty, MAC or
            // WINDOWS, and nothing else may follow in the parcel.
            case Bridge.SWITCH_WINDOW -> {
                int mode = data.readInt();
                String direction = data.readString();
                if (data.dataAvail() != 0 || (mode != 0 && mode != 1) ||
                        (!"".equals(direction) && !"MAC".equals(direction) &&
                         !"WINDOWS".equals(direction)))
                    throw new IllegalArgumentException("窗口切换参数无效");
                if (epoch.acceptsInput() && mouseRoute != MouseRoute.SUSPENDED) {
                    focusUpper(true);
                    // An empty direction, or the UU package outside its desktop task on two
                    // displays, cycles upper tasks; otherwise a remote window shortcut in the MAC
                    // or WINDOWS style is sent.
                    if (direction.isEmpty() || UU.equals(remotePackage) &&
                            !isUuDesktopTask(foregroundTask()) &&
                            upperDisplayId != lowerDisplayId)
                        switchUpperTask(mode == 1);
                    else devices.switchRemoteWindow("MAC".equals(direction), mode == 1);
                }
            }
            default -> throw new IllegalArgumentException("Unknown input event");
        }
    }

    /**
     * Non-finite input becomes 0 rather than a bound, so NaN moves nothing; clamp(2500, -2000,
     * 2000) gives 2000.
     */
    private float clamp(float value, float minimum, float maximum) {
        return Float.isFinite(value) ? Math.max(minimum, Math.min(maximum, value)) : 0;
    }

    /**
     * Returns the first task in getTasks order whose public displayId field equals upperDisplayId,
     * or null when none matches.
     */
    private android.app.ActivityManager.RunningTaskInfo foregroundTask() throws Exception {
        initTaskControl();
        for (android.app.ActivityManager.RunningTaskInfo task : (java.util.List<
                android.app.ActivityManager.RunningTaskInfo>) getTasks.invoke(activityTasks, getTaskArgs)
        ) {
            if (task.getClass().getField("displayId").getInt(task) == upperDisplayId) return task;
        }
        return null;
    }

    /**
     * Moves the touchpad target to another package only when the session, the expected current
     * package, a two-display routed touchpad in system mouse mode and the current default IME all
     * line up, and no keyboard, picker or IME is active.
     */
    private boolean retargetTouchpad(int sessionId, String expected, String target)
            throws Exception {
        if (sessionId != epoch.generation() || sessionOwner == null ||
                !remotePackage.equals(expected) || desktopShortcuts || !allowAynRouting ||
                !lowerRouting || localKeyboard || mouseRoute != MouseRoute.SYSTEM ||
                devices.hasKeyboard() || pickerGuard ||
                temporaryRestoreIme != null || settingsEditor ||
                "com.android.settings".equals(target) ||
                !preferredIme.equals(run("/system/bin/settings", "get", "secure",
                        "default_input_method").trim()) || imeVisible()) return false;
        // The top task is checked again inside switchInput, so a package that moved away before
        // the change reports false and nothing is changed.
        return "true".equals(switchInput(() -> {
            android.app.ActivityManager.RunningTaskInfo task = foregroundTask();
            if (task == null || task.topActivity == null ||
                    !target.equals(task.topActivity.getPackageName())) return "false";
            stopNativeGamepad();
            remotePackage = target;
            editorTargetDirty = true;
            return "true";
        }));
    }

    /**
     * Cycles focus among standard tasks on the upper display for the current user, excluding this
     * app's client packages; nothing happens unless remotePackage is on top.
     */
    private void switchUpperTask(boolean next) throws Exception {
        android.app.ActivityManager.RunningTaskInfo top = foregroundTask();
        if (top == null || top.topActivity == null || !remotePackage.equals(
                top.topActivity.getPackageName())) return;
        java.util.List<?> tasks =
                (java.util.List<?>) getTasks.invoke(activityTasks, getTaskArgs);
        ArrayList<Integer> taskIds = new ArrayList<>();
        // On a single display the top task must be fullscreen, otherwise switching is skipped.
        Class<?> type = top.getClass();
        // 1: fullscreen windowing mode.
        if (upperDisplayId == lowerDisplayId && (int) type.getMethod("getWindowingMode")
                .invoke(top) != 1)
            return;
        Field userId = type.getField("userId"), displayId = type.getField("displayId");
        Method activityType = type.getMethod("getActivityType");
        int currentUser = userId.getInt(top);
        for (Object value : tasks) {
            android.app.ActivityManager.RunningTaskInfo task =
                    (android.app.ActivityManager.RunningTaskInfo) value;
            // 1: standard activity type.
            if (task.topActivity == null || AppIdentity.isClientPackage(
                    task.topActivity.getPackageName()) ||
                    displayId.getInt(task) != upperDisplayId ||
                    userId.getInt(task) != currentUser ||
                    (int) activityType.invoke(task) != 1) continue;
            taskIds.add(task.taskId);
        }
        // Needs at least two candidates including the current one; with one task there is nothing
        // to switch to.
        if (taskIds.size() < 2 || !taskIds.contains(top.taskId)) return;
        // Keep the cycling order stable while switching repeatedly on the same display.
        if (lastSwitchTask != top.taskId || lastSwitchDisplay != upperDisplayId)
            switchTasks.clear();
        // Drops tasks that closed, then appends new ones at the end, keeping the relative order of
        // those already known.
        switchTasks.retainAll(taskIds);
        for (int taskId : taskIds)
            if (!switchTasks.contains(taskId)) switchTasks.add(taskId);
        // Example: order [5, 9, 12] with task 9 on top; next picks index 2, task 12; previous from
        // 5 gives floorMod(-1, 3) = 2, also 12.
        int current = switchTasks.indexOf(top.taskId);
        int target = switchTasks.get(Math.floorMod(
                current + (next ? 1 : -1), switchTasks.size()));
        // Recording the new target means the next call finds it on top and keeps the same order
        // instead of rebuilding it.
        setFocusedTask.invoke(activityTasks, target);
        lastSwitchTask = target;
        lastSwitchDisplay = upperDisplayId;
    }

    private void focusUpper() throws Exception {
        focusUpper(false);
    }

    private void focusUpper(boolean unlock) throws Exception {
        if (!focusCurrentUpper(unlock)) throw new IllegalStateException("请先在上屏打开应用");
    }

    private boolean focusCurrentUpper(boolean unlock) throws Exception {
        return focusCurrentUpper(unlock, false);
    }

    /**
     * Focuses the remotePackage task on the upper display. With two displays, or with unlock, the
     * upper top task must already be remotePackage; on one display this app's task also counts
     * when it is paired in a split with the target.
     */
    private boolean focusCurrentUpper(boolean unlock, boolean requireFocused) throws Exception {
        android.app.ActivityManager.RunningTaskInfo current = null;
        if (upperDisplayId != lowerDisplayId || unlock) {
            android.app.ActivityManager.RunningTaskInfo top = foregroundTask();
            if (top == null || top.topActivity == null) return false;
            if (!remotePackage.equals(top.topActivity.getPackageName())) {
                // On a single display, this app's own task is accepted when split with the target.
                if (upperDisplayId != lowerDisplayId ||
                        !"io.github.dalmedex".equals(top.topActivity.getPackageName()) ||
                        !"paired".equals(systemProbe.splitState(remotePackage, top.taskId)))
                    return false;
            } else current = top;
        }
        // When the target is already the focused root task nothing is changed; requireFocused does
        // not apply on this path.
        if (upperTargetFocused()) return true;
        // Without a known top task, the first remotePackage task on the upper display in getTasks
        // order is chosen.
        if (current == null) {
            for (android.app.ActivityManager.RunningTaskInfo task : (java.util.List<
                    android.app.ActivityManager.RunningTaskInfo>) getTasks.invoke(
                            activityTasks, getTaskArgs)) {
                if (task.topActivity == null ||
                        !remotePackage.equals(task.topActivity.getPackageName())) continue;
                if (task.getClass().getField("displayId").getInt(task) != upperDisplayId)
                    continue;
                current = task;
                break;
            }
        }
        if (current == null) return false;
        // After focusing, requireFocused reads the focused root task again, so a focus request the
        // system ignored returns false.
        setFocusedTask.invoke(activityTasks, current.taskId);
        return !requireFocused || upperTargetFocused();
    }

    /**
     * Reads topActivity and displayId from the focused root task info by reflection; null task
     * info means nothing counts as focused.
     */
    private boolean upperTargetFocused() throws Exception {
        Object focused = focusedRootTask == null ? null : focusedRootTask.invoke(activityTasks);
        if (focused == null) return false;
        android.content.ComponentName top =
                (android.content.ComponentName) focused.getClass().getField("topActivity").get(focused);
        return top != null && remotePackage.equals(top.getPackageName()) &&
                focused.getClass().getField("displayId").getInt(focused) == upperDisplayId;
    }

    /**
     * Client IMEs are never accepted. On API 31 and later, for the foreground user, ImePreferences
     * decides; otherwise the id must appear in the whitespace-separated output of ime list -s.
     */
    private boolean enabledTarget(String ime) throws Exception {
        if (ime == null || AppIdentity.isClientIme(ime)) return false;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S && serviceContext != null) try {
            var users =
                    serviceContext.getSystemService(android.os.UserManager.class);
            if (users != null && users.isUserForeground())
                return ImePreferences.isEnabledTarget(serviceContext, ime);
        } catch (RuntimeException ignored) {
            // Fall back to the shell query below.
        }
        // The list is matched by whole tokens, so an id that is only a prefix of an enabled one
        // does not pass.
        return java.util.Arrays.asList(
                run("/system/bin/ime", "list", "-s").trim().split("\\s+")).contains(ime);
    }

    private void setPreferredIme(String ime) throws Exception {
        setPreferredIme(ime, false);
    }

    /**
     * Throws before changing anything when the IME is not an enabled target.
     */
    private void setPreferredIme(String ime, boolean temporary) throws Exception {
        if (!enabledTarget(ime))
            throw new IllegalArgumentException("请在设置中选择一个已启用的输入法");
        // Example: preferred A, temporary B stores A; a later temporary C keeps A as the restore
        // target. A permanent choice drops the stored target.
        if (temporary) {
            if (temporaryRestoreIme == null) temporaryRestoreIme = preferredIme;
        } else {
            temporaryRestoreIme = null;
            // Once configured, a permanent switch to a different IME also becomes the initial IME,
            // so cleanup restores to the new choice rather than an older default.
            if (targetConfigured && !preferredIme.equals(ime)) initialIme = ime;
        }
        preferredIme = ime;
        targetConfigured = true;
    }

    /**
     * Enters lower routing with target as preferred IME. Keyboard mode is left, the mouse returns
     * to SYSTEM and the dock state is reset before routing begins.
     */
    private void configureRouting(String target, boolean prepareKeyboard, boolean persistent)
            throws Exception {
        if (!lowerRoutingAvailable()) throw new IllegalStateException("当前屏幕不支持下屏输入");
        localKeyboard = false;
        boolean alreadyRouting = lowerRouting;
        setPreferredIme(target);
        initialIme = target;
        mouseRoute = MouseRoute.SYSTEM;
        dockKeyboardVisible = null;
        // Overlay permission for this app is granted through appops before routing begins.
        run("/system/bin/appops", "set", "io.github.dalmedex",
                "SYSTEM_ALERT_WINDOW", "allow");
        beginLowerRouting();
        try {
            // The hard-keyboard setting is changed for the route and the relay IME enabled; with
            // prepareKeyboard it is also made the default.
            hardKeyboardIme.beginRoute("1");
            run("/system/bin/ime", "enable", RelayIme.ID);
            if (prepareKeyboard) activateDefaultIme();
        } catch (Exception failed) {
            // On failure only a route this call started for a keyboard request is ended; an
            // existing route, or one started without a keyboard request, stays up.
            if (prepareKeyboard && !alreadyRouting) try {
                endLowerRouting();
            } catch (Exception restoreFailed) {
                failed.addSuppressed(restoreFailed);
            }
            throw failed;
        }
        // Set only after every step succeeded, so a failed call leaves the earlier value.
        persistentDefault = persistent;
    }

    /**
     * Switches the default to the relay IME and checks the secure setting afterwards; nothing
     * happens when the relay is already default.
     */
    private void activateDefaultIme() throws Exception {
        String initial = run("/system/bin/settings", "get", "secure",
                "default_input_method").trim();
        if (RelayIme.ID.equals(initial)) return;
        // Falls back to preferredIme when the current value is not a component id, such as the
        // text null for an unset setting.
        String restore = initial.contains("/") ? initial : preferredIme;
        try {
            run("/system/bin/ime", "set", RelayIme.ID);
            if (!RelayIme.ID.equals(run("/system/bin/settings", "get", "secure",
                    "default_input_method").trim()))
                throw new IllegalStateException("未能设为默认输入法，请重试");
            // Marks the switch so the relay is replaced with initialIme later.
            changedIme = true;
        } catch (Exception failed) {
            // If the relay was selected anyway, put the previous default back.
            try {
                String current = run("/system/bin/settings", "get", "secure",
                        "default_input_method").trim();
                if (RelayIme.ID.equals(current))
                    run("/system/bin/ime", "set", restore);
            } catch (Exception restoreFailed) {
                // When putting the old default back fails too, the restore target and changedIme
                // are recorded so a later restoreSingleIme or cleanup makes the switch back.
                initialIme = restore;
                changedIme = true;
                failed.addSuppressed(restoreFailed);
            }
            throw failed;
        }
    }

    /**
     * Accepts one owner binder for the life of the service; the same binder again is a no-op, a
     * different one is refused.
     */
    private void attachSession(IBinder owner, boolean persistent) throws Exception {
        // The persistent flag is merged before validation, so even a rejected call can turn it on.
        persistentDefault = persistentDefault || persistent;
        if (owner == null) throw new IllegalArgumentException("Missing session owner");
        if (sessionOwner != null) {
            if (sessionOwner != owner) throw new IllegalStateException("输入会话已由其他窗口持有");
            return;
        }
        // Runs an empty change through switchInput before the owner is stored.
        switchInput(() -> "ok");
        sessionOwner = owner;
        // Owner death closes without explicit restore and exits an unmanaged process; linkToDeath
        // failure undoes the registration and rethrows.
        sessionDeath = () -> {
            closeManaged(false);
            if (!managed) System.exit(0);
        };
        try {
            owner.linkToDeath(sessionDeath, 0);
        } catch (Exception e) {
            sessionOwner = null;
            sessionDeath = null;
            throw e;
        }
    }

    /**
     * Needs a lower route, a context and an attached session. The routing session is created once
     * and reused by later calls.
     */
    private void beginLowerRouting() throws Exception {
        if (!lowerRoutingAvailable()) throw new IllegalStateException("当前屏幕不支持下屏输入");
        if (serviceContext == null || sessionOwner == null)
            throw new IllegalStateException("请重新打开雷神的锤并连接控制服务");
        if (routingSession == null) {
            routingSession = new LowerRoutingSession(this::onPickerChanged,
                    this::syncDockVisibility);
        }
        // Connects automation before the flag is set, so accessibility window queries in the
        // following steps have a connection.
        getAutomation();
        lowerRouting = true;
        try {
            // Refreshes settingsEditor from the focused task first, because applyInputLocation
            // chooses placement values from it.
            activeEditorDisplay();
            applyInputLocation(true);
            routingSession.start();
        } catch (Exception failed) {
            endLowerRouting();
            throw failed;
        }
    }

    /**
     * Stops picker watching and clears picker state, then restores the native route or the
     * firmware placement, clearing lowerRouting only after the restore succeeded.
     */
    private void endLowerRouting() throws Exception {
        dockKeyboardVisible = null;
        if (routingSession != null) routingSession.stop();
        pickerGuard = false;
        pickerPrevious = null;
        try {
            // A pending native restore is handled even when the native route is no longer
            // selected.
            if (nativeImeRouting || nativeIme.pendingRestore()) {
                nativeIme.restore();
                lowerRouting = false;
            } else if (lowerRouting) {
                restoreThorInputLocation();
                lowerRouting = false;
            }
        } finally {
            // The hard-keyboard route ends in finally, so the setting is put back even when the
            // placement restore throws.
            hardKeyboardIme.endRoute();
        }
    }

    /**
     * Runs on routing session events. Action 1 means the IME picker appeared and action 2 that it
     * went away; events from an older capture generation or after close are ignored.
     */
    private synchronized void onPickerChanged(int action, int captureGeneration) {
        LowerRoutingSession current = routingSession;
        if (disposed || current == null || !current.current(captureGeneration)) return;
        try {
            // The previous default is read before anything changes, so it can be compared with the
            // relay when the picker closes.
            if (action == 1) {
                String previous = run("/system/bin/settings", "get", "secure",
                        "default_input_method").trim();
                int display = lowerDisplayId;
                // Shows the picker on the display whose window is titled Select input method; with
                // several matches the last one wins, and the lower display is the fallback.
                var displays = windowsOnDisplays(getAutomation());
                for (int i = 0; i < displays.size(); i++) for (var window : displays.valueAt(i)) {
                    if ("Select input method".contentEquals(
                            window.getTitle() == null ? "" : window.getTitle()))
                        display = displays.keyAt(i);
                }
                // Checked after the window scan; if the picker already went away nothing is
                // switched.
                if (!current.pickerVisible()) return;
                // Saves the editor on the display the input method dump names as active, accepting
                // non-focused windows, before the default IME changes.
                int active = ImeConnectionState.editorDisplay(
                        run("/system/bin/dumpsys", "input_method"));
                if (active >= 0) captureEditor(active, true);
                pickerPrevious = previous;
                pickerGuard = true;
                notifyPickerSuspended(true);
                // The relay is made default while the picker is open, and changedIme is cleared so
                // cleanup does not restore over it.
                run("/system/bin/ime", "set", RelayIme.ID);
                changedIme = false;
                current.showPicker(display);
            } else if (action == 2) {
                // Only a picker this service guarded is handled; the guard is cleared before any
                // callback.
                if (!pickerGuard) return;
                pickerGuard = false;
                String previous = pickerPrevious;
                pickerPrevious = null;
                notifyPickerSuspended(false);
                // A choice outside this app ends routing entirely and tells the owner through
                // callback 1.
                if (InputRoutePolicy.explicitExternalChoice(
                        run("/system/bin/settings", "get", "secure",
                                "default_input_method").trim(),
                        "io.github.dalmedex")) {
                    // The user picked another input method: stop routing.
                    persistentDefault = false;
                    temporaryRestoreIme = null;
                    endLowerRouting();
                    changedIme = false;
                    notifyOwner(1);
                    return;
                }
                // If the default before the picker was not the direct IME, the owner is told
                // through callback 2; otherwise the direct IME is selected again.
                if (!DirectIme.ID.equals(previous)) {
                    notifyOwner(2);
                    return;
                }
                selectDirect();
            }
        } catch (Exception e) {
            // Any failure cancels a native IME attempt and always tries to lift the suspension
            // sent to the owner, so the owner is never left suspended.
            cancelNativeMonitor(e);
            try {
                notifyPickerSuspended(false);
            } catch (Exception ignored) {}
            Log.e("DalmeDex", "Cannot finish input picker selection", e);
        }
    }

    /** Appends this binder and the current session generation to a callback. */
    private void stampCallback(Parcel data) {
        data.writeStrongBinder(this);
        data.writeInt(epoch.generation());
    }

    /**
     * Sends a key event to the owner through transaction 7 and returns whether it was consumed;
     * false when there is no session or the transaction is not handled.
     */
    private boolean deliverDirectKey(KeyEvent event, IBinder controller, boolean processFunctions)
            throws Exception {
        if (sessionOwner == null) return false;
        Parcel data = Parcel.obtain(), reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("io.github.dalmedex.Control.v2");
            data.writeInt(event.getKeyCode());
            data.writeInt(event.getAction());
            data.writeInt(event.getMetaState());
            data.writeInt(event.getScanCode());
            data.writeInt(event.getRepeatCount());
            data.writeLong(event.getDownTime());
            data.writeLong(event.getEventTime());
            data.writeString(remotePackage);
            data.writeStrongBinder(controller);
            data.writeInt(processFunctions ? 1 : 0);
            stampCallback(data);
            // The reply must be exactly one int after the exception header, 0 or 1; anything else
            // is an error rather than a guess.
            if (!sessionOwner.transact(Bridge.PC_SHORTCUT, data, reply, 0)) return false;
            reply.readException();
            if (reply.dataAvail() != 4) throw new IllegalStateException("输入连接未确认按键");
            int consumed = reply.readInt();
            if (consumed != 0 && consumed != 1)
                throw new IllegalStateException("输入连接未确认按键");
            return consumed == 1;
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * Synchronous callback 3 for suspend and 4 for resume, so an exception from the owner reaches
     * the caller through readException.
     */
    private void notifyPickerSuspended(boolean suspended) throws Exception {
        if (sessionOwner == null) return;
        Parcel data = Parcel.obtain(), reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("io.github.dalmedex.Control.v2");
            stampCallback(data);
            sessionOwner.transact(suspended ? 3 : 4, data, reply, 0);
            reply.readException();
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * Oneway callback with no reply, so the owner cannot block this service and its errors never
     * come back here.
     */
    private void notifyOwner(int callback) throws Exception {
        if (sessionOwner == null) return;
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken("io.github.dalmedex.Control.v2");
            stampCallback(data);
            sessionOwner.transact(callback, data, null, FLAG_ONEWAY);
        } finally {
            data.recycle();
        }
    }

    /**
     * Keeps the owner's keyboard view in step with the lower IME window. Ignored when the event is
     * stale, the service closed, routing is off or no owner is attached.
     */
    private synchronized void syncDockVisibility(int captureGeneration) {
        LowerRoutingSession current = routingSession;
        if (disposed || current == null || !current.current(captureGeneration) ||
                !lowerRouting || sessionOwner == null) return;
        try {
            boolean visible = false;
            var displays = windowsOnDisplays(getAutomation());
            // Editor display and placement are refreshed on every event before visibility is
            // checked, without re-reading the original placement.
            editorDisplay = activeEditorDisplay();
            applyInputLocation(false);
            var lowerWindows = displays.get(lowerDisplayId);
            if (lowerWindows != null)
                for (var window : lowerWindows) {
                    if (window.getType() != AccessibilityWindowInfo.TYPE_INPUT_METHOD) continue;
                    Rect bounds = new Rect();
                    window.getBoundsInScreen(bounds);
                    // Windows of 1 pixel or less in either direction are skipped, so placeholder
                    // IME frames never count as visible.
                    if (bounds.width() <= 1 || bounds.height() <= 1) continue;
                    var root = window.getRoot();
                    if (root == null) continue;
                    try {
                        // Only a window whose root belongs to the preferred IME's package counts;
                        // the first such window ends the scan.
                        if (!root.isVisibleToUser() ||
                                !preferredIme.startsWith(root.getPackageName() + "/")) continue;
                        visible = true;
                    } finally {
                        root.recycle();
                    }
                    break;
                }
            // Unchanged means same visibility and same editor display as last reported; the first
            // call never counts because dockKeyboardVisible starts null.
            boolean stateUnchanged = dockKeyboardVisible != null &&
                    dockKeyboardVisible == visible && dockEditorDisplay == editorDisplay;
            // The dirty flag is consumed here, so each focus change triggers at most one mouse
            // restore and one editor callback.
            boolean focusedTargetChanged = editorTargetDirty;
            editorTargetDirty = false;
            // A suspended mouse is re-targeted to the visible canvas when anything changed.
            if (mouseRoute == MouseRoute.SUSPENDED &&
                    (!stateUnchanged || focusedTargetChanged))
                restoreVisibleUuMouse(getAutomation(), displays);
            // With keys visible and the editor on the upper display, the mouse returns to SYSTEM
            // and the owner gets callback 6 with remotePackage.
            if (visible && editorDisplay == upperDisplayId &&
                    (!stateUnchanged || focusedTargetChanged) && hasLocalEditor()) {
                mouseRoute = MouseRoute.SYSTEM;
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("io.github.dalmedex.Control.v2");
                    data.writeString(remotePackage);
                    stampCallback(data);
                    sessionOwner.transact(6, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
            // Visibility is only sent when the visible state or editor display changed.
            if (stateUnchanged) return;
            dockKeyboardVisible = visible;
            dockEditorDisplay = editorDisplay;
            notifyKeyboardVisibility(visible);
        } catch (Exception e) {
            // Errors cancel a native IME attempt and are logged; nothing is thrown back to the
            // routing session.
            cancelNativeMonitor(e);
            Log.w("DalmeDex", "Cannot synchronize input background", e);
        }
    }

    /**
     * Points the mouse back at the canvas view while the UU screen task stays in front; the task
     * id is read before and after the lookup so a change in between leaves the route alone.
     */
    private void restoreVisibleUuMouse(UiAutomation uuAutomation,
            SparseArray<java.util.List<AccessibilityWindowInfo>> displays) throws Exception {
        try {
            int token = uuScreenTask();
            var root = findUuRoot(uuAutomation);
            if (root == null) return;
            try {
                boolean upperActive = false;
                var upperWindows = displays.get(upperDisplayId);
                if (upperWindows != null) for (var window : upperWindows) {
                    // The canvas must belong to an application window on the upper display; a
                    // matching window elsewhere does not count.
                    if (window.getId() == root.getWindowId() &&
                            window.getType() == AccessibilityWindowInfo.TYPE_APPLICATION)
                        upperActive = true;
                }
                if (!upperActive) return;
                var view = nativeUuNode(root, "deviceInputView", null);
                if (view == null) return;
                try {
                    Rect bounds = nativeUuBounds(view);
                    // Tiny bounds or a different screen task keep the current route.
                    if (bounds.width() <= 1 || bounds.height() <= 1 || uuScreenTask() != token)
                        return;
                    devices.editorTarget(bounds);
                    mouseRoute = MouseRoute.EDITOR;
                } finally {
                    view.recycle();
                }
            } finally {
                root.recycle();
            }
        } catch (IllegalStateException stale) {
            // The UU screen is no longer in front; keep the current mouse route.
        }
    }

    /**
     * Oneway callback 5 carrying visibility and the current editorDisplay, stamped with this
     * binder and generation.
     */
    private void notifyKeyboardVisibility(boolean visible) throws Exception {
        if (sessionOwner == null) return;
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken("io.github.dalmedex.Control.v2");
            data.writeInt(visible ? 1 : 0);
            data.writeInt(editorDisplay);
            stampCallback(data);
            sessionOwner.transact(5, data, null, FLAG_ONEWAY);
        } finally {
            data.recycle();
        }
    }

    /**
     * Only acts when a native route is selected or a restore is pending; the single-IME restore
     * runs even when ending the route throws.
     */
    private void cancelNativeImeAttempt() throws Exception {
        if (nativeImeRouting || nativeIme.pendingRestore()) try {
            endLowerRouting();
        } finally {
            restoreSingleIme();
        }
    }

    /**
     * Called after a failure while a native route or restore exists: suspends the control channel,
     * cancels the attempt and tells the owner keys are hidden, attaching every cleanup error to
     * the cause.
     */
    private void cancelNativeMonitor(Exception cause) {
        if (!nativeImeRouting && !nativeIme.pendingRestore()) return;
        try {
            try {
                controlChannel.suspend();
            } finally {
                cancelNativeImeAttempt();
            }
        } catch (Exception e) {
            cause.addSuppressed(e);
        }
        try {
            notifyKeyboardVisibility(false);
        } catch (Exception e) {
            cause.addSuppressed(e);
        }
    }

    /**
     * Hides the direct IME, then always makes preferredIme default and clears changedIme, so the
     * current default stays after the session.
     */
    private void closeStandaloneInput() throws Exception {
        try {
            selectDirect();
            directVisibility(false);
        } finally {
            selectIme(preferredIme);
            changedIme = false;
        }
    }

    /**
     * This app's own IMEs are never restore targets; preferredIme replaces them. After hiding and
     * ending routing the relay stays default when persistentDefault is set, otherwise restore is
     * selected.
     */
    private void hideAndRestore(String restore) throws Exception {
        if (AppIdentity.isOwnIme(restore)) restore = preferredIme;
        try {
            selectDirect();
            directVisibility(false);
        } finally {
            try {
                endLowerRouting();
            } finally {
                run("/system/bin/ime", "set", persistentDefault ? RelayIme.ID : restore);
                changedIme = false;
            }
        }
    }

    /**
     * Returns the display of the focused root task unless it is this app's own, in which case the
     * previous editorDisplay is kept.
     */
    private int activeEditorDisplay() throws Exception {
        initWindowControl();
        Object focused = focusedRootTask.invoke(activityTasks);
        if (focused == null) return editorDisplay;
        int display = focused.getClass().getField("displayId").getInt(focused);
        android.content.ComponentName top =
                (android.content.ComponentName) focused.getClass().getField("topActivity").get(focused);
        if (top != null) {
            String packageName = top.getPackageName();
            // This app's own windows never count as the editor's display.
            if (!"io.github.dalmedex".equals(packageName)) {
                // settingsEditor is updated only when a non-own activity is focused.
                settingsEditor = "com.android.settings".equals(packageName);
                return display;
            }
        }
        return editorDisplay;
    }

    /**
     * An empty output or the text null both mean unset and return null.
     */
    private String readSystemSetting(String name) throws Exception {
        String value = run("/system/bin/settings", "get", "system", name).trim();
        return value.isEmpty() || "null".equals(value) ? null : value;
    }

    /**
     * Returns the shell context's resolver when it may write the owner's settings directly,
     * or null when the settings command has to be used instead.
     */
    private ContentResolver gamepadSettingsResolver() {
        // Direct writes need a managed service, a context, API 31 or later, the foreground user,
        // the shell op package, and the context's user equal to the owner's user.
        if (!managed || serviceContext == null ||
                android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S) return null;
        var users =
                serviceContext.getSystemService(android.os.UserManager.class);
        // User ids come from dividing uids by 100000, the per-user uid range; uid 1010123 belongs
        // to user 10.
        if (users == null || !users.isUserForeground() ||
                !"com.android.shell".equals(serviceContext.getOpPackageName()) ||
                serviceContext.getApplicationInfo().uid / 100000 != gamepadSettingsUser())
            return null;
        return serviceContext.getContentResolver();
    }

    /**
     * The owner's user id, used for --user in the settings command.
     */
    private int gamepadSettingsUser() {
        return ownerUid / 100000;
    }

    /**
     * A resolver read that returns null, or throws, falls back to the settings command; empty or
     * null output means unset.
     */
    private String readGamepadScreen() throws Exception {
        try {
            ContentResolver resolver = gamepadSettingsResolver();
            if (resolver != null) {
                String value = Settings.System.getString(resolver, GAMEPAD_FOCUS_LOCK);
                if (value != null) return value;
            }
        } catch (RuntimeException ignored) {
        }
        String value = run("/system/bin/settings", "--user",
                String.valueOf(gamepadSettingsUser()), "get", "system",
                GAMEPAD_FOCUS_LOCK).trim();
        return value.isEmpty() || "null".equals(value) ? null : value;
    }

    /**
     * Returns false instead of throwing, so the caller falls back to the settings command.
     */
    private boolean writeGamepadScreenDirect(String value) {
        if (value == null) return false;
        try {
            ContentResolver resolver = gamepadSettingsResolver();
            return resolver != null &&
                    Settings.System.putString(resolver, GAMEPAD_FOCUS_LOCK, value);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * A null value deletes the key instead of storing the text null.
     */
    private void writeSystemSetting(String name, String value) throws Exception {
        if (value == null) run("/system/bin/settings", "delete", "system", name);
        else run("/system/bin/settings", "put", "system", name, value);
    }

    /**
     * Pinned to the lower display means both values are exactly 1.
     */
    private static boolean pinnedLower(String fixed, String second) {
        return "1".equals(fixed) && "1".equals(second);
    }

    /**
     * Adopts the current values as the new originals when this service does not own the placement
     * yet, or when they differ from what it last wrote.
     */
    private void syncThorFirmwarePreference() throws Exception {
        String fixed = readSystemSetting("ime_fixed");
        String second = readSystemSetting("ime_show_on_second");
        if (!thorLocationOwned || !Objects.equals(fixed, thorLastFixed) ||
                !Objects.equals(second, thorLastSecond)) {
            // Someone else changed the values: treat them as the new originals.
            thorOriginalFixed = fixed;
            thorOriginalSecond = second;
            thorLastFixed = fixed;
            thorLastSecond = second;
            thorLocationOwned = true;
        }
    }

    /**
     * Restores originals only when the current values still equal the ones this service last
     * wrote; either way ownership and all four stored values are then dropped.
     */
    private void restoreThorInputLocation() throws Exception {
        if (!thorLocationOwned) return;
        String currentFixed = readSystemSetting("ime_fixed");
        String currentSecond = readSystemSetting("ime_show_on_second");
        // Only restore when nobody else changed the values since they were last written.
        if (Objects.equals(currentFixed, thorLastFixed) &&
                Objects.equals(currentSecond, thorLastSecond)) {
            if (!Objects.equals(currentFixed, thorOriginalFixed)) {
                writeSystemSetting("ime_fixed", thorOriginalFixed);
                thorLastFixed = thorOriginalFixed;
            }
            if (!Objects.equals(currentSecond, thorOriginalSecond)) {
                writeSystemSetting("ime_show_on_second", thorOriginalSecond);
                thorLastSecond = thorOriginalSecond;
            }
        }
        thorLocationOwned = false;
        thorOriginalFixed = null;
        thorOriginalSecond = null;
        thorLastFixed = null;
        thorLastSecond = null;
    }

    /**
     * True when keyboard mode on the Thor route uses the editor's own display: Settings is the
     * editor, or the original placement was not pinned to the lower display.
     */
    private boolean computerImeOnEditorDisplay() {
        return allowAynRouting && localKeyboard &&
                (settingsEditor || !pinnedLower(thorOriginalFixed, thorOriginalSecond));
    }

    /**
     * Writes the placement for the current mode. The native route applies lower placement except
     * for Settings and fails if the display pair changed.
     */
    private void applyInputLocation(boolean syncOriginal) throws Exception {
        if (nativeImeRouting) {
            if (!NativeImeRouting.matches(serviceContext, upperDisplayId, lowerDisplayId))
                throw new IllegalStateException("屏幕布局已改变，请重新打开面板");
            nativeIme.apply(!settingsEditor);
            return;
        }
        // Without the Thor route there is nothing to write.
        if (!allowAynRouting) return;
        // syncOriginal re-reads the firmware values, taking any outside change as the new original
        // before choosing what to write.
        if (syncOriginal || !thorLocationOwned) syncThorFirmwarePreference();
        String wantedFixed, wantedSecond;
        // Settings gets 0 and 0, keyboard mode gets the original values, and everything else pins
        // to 1 and 1.
        if (settingsEditor) {
            wantedFixed = "0";
            wantedSecond = "0";
        } else if (localKeyboard) {
            wantedFixed = thorOriginalFixed;
            wantedSecond = thorOriginalSecond;
        } else {
            wantedFixed = "1";
            wantedSecond = "1";
        }
        // Each setting is written only when it differs from the last written value, so repeated
        // calls issue no commands.
        if (!Objects.equals(thorLastFixed, wantedFixed)) {
            writeSystemSetting("ime_fixed", wantedFixed);
            thorLastFixed = wantedFixed;
        }
        if (!Objects.equals(thorLastSecond, wantedSecond)) {
            writeSystemSetting("ime_show_on_second", wantedSecond);
            thorLastSecond = wantedSecond;
        }
    }

    private void captureEditor() throws Exception {
        captureEditor(activeEditorDisplay(), false);
    }

    /**
     * Clears the saved editor, then up to five times, 60 ms apart, looks for a visible focused
     * input on the display; a miss leaves savedEditorPackage null.
     */
    private void captureEditor(int display, boolean acceptNonFocusedEditor) throws Exception {
        initWindowControl();
        savedEditorPackage = null;
        savedEditorWindow = -1;
        savedEditorTask = -1;
        savedEditorDisplay = display;
        editorDisplay = savedEditorDisplay;
        for (int attempt = 0; attempt < 5 && savedEditorPackage == null; attempt++) {
            java.util.List<AccessibilityWindowInfo> windows =
                    windowsOnDisplays(getAutomation()).get(savedEditorDisplay);
            if (windows != null) for (var candidate : windows) {
                int type = candidate.getType();
                // Only application and system windows are searched; without acceptNonFocusedEditor
                // the window must be focused or active.
                if (type != AccessibilityWindowInfo.TYPE_APPLICATION &&
                        type != AccessibilityWindowInfo.TYPE_SYSTEM) continue;
                if (!acceptNonFocusedEditor && !candidate.isFocused() && !candidate.isActive()) continue;
                var root = candidate.getRoot();
                if (root == null) continue;
                try {
                    var focused = focusedInput(root);
                    if (focused == null) continue;
                    try {
                        // Non-editable views count only for the UU inputView id.
                        if (!focused.isVisibleToUser() ||
                                !focused.isEditable() &&
                                        !"com.netease.uuremote:id/inputView".equals(
                                                focused.getViewIdResourceName()))
                            continue;
                        savedEditorPackage = String.valueOf(root.getPackageName());
                        savedEditorId = focused.getViewIdResourceName();
                        savedEditorWindow = candidate.getId();
                    } finally {
                        focused.recycle();
                    }
                } finally {
                    root.recycle();
                }
                if (savedEditorPackage != null) break;
            }
            if (savedEditorPackage == null) SystemClock.sleep(60);
        }
        // The task id is recorded only for a task of the saved package on the same display;
        // otherwise it stays -1.
        if (savedEditorPackage == null) return;
        for (android.app.ActivityManager.RunningTaskInfo task : (java.util.List<
                android.app.ActivityManager.RunningTaskInfo>) getTasks.invoke(
                        activityTasks, getTaskArgs)
        ) {
            if (task.topActivity == null ||
                    !savedEditorPackage.equals(task.topActivity.getPackageName())) continue;
            if (task.getClass().getField("displayId").getInt(task) != savedEditorDisplay)
                continue;
            savedEditorTask = task.taskId;
            return;
        }
    }

    /**
     * Routes again with a persistent default, then focuses and taps the saved editor; any mismatch
     * with what was saved ends in the same error.
     */
    private void resumeEditor(String target) throws Exception {
        configureRouting(target, false, true);
        initWindowControl();
        if (savedEditorPackage == null)
            throw new IllegalStateException("请先点击要输入的文本框，再打开键盘");
        java.util.List<AccessibilityWindowInfo> displayWindows =
                windowsOnDisplays(getAutomation()).get(savedEditorDisplay);
        if (displayWindows != null) for (var candidate : displayWindows) {
            // Only the saved window id is tried, and its root package, visibility, editability and
            // view id must still match.
            if (candidate.getId() != savedEditorWindow) continue;
            var root = candidate.getRoot();
            if (root == null) continue;
            try {
                if (!savedEditorPackage.contentEquals(
                        root.getPackageName() == null ? "" : root.getPackageName())) break;
                var view = focusedInput(root);
                if (view == null) break;
                try {
                    Rect bounds = new Rect();
                    view.getBoundsInScreen(bounds);
                    if (!view.isVisibleToUser() || bounds.isEmpty() ||
                            !view.isEditable() && !"com.netease.uuremote:id/inputView"
                                    .equals(view.getViewIdResourceName())) break;
                    if (savedEditorId != null && !savedEditorId.equals(view.getViewIdResourceName()))
                        break;
                    // A remote view gets the direct IME shown explicitly; on failure the relay is
                    // made default again before rethrowing.
                    if (EditorTargets.isRemoteView(savedEditorPackage, view.getViewIdResourceName())) {
                        selectDirect();
                        try {
                            if (savedEditorTask >= 0) setFocusedTask.invoke(activityTasks, savedEditorTask);
                            view.performAction(AccessibilityNodeInfo.ACTION_FOCUS);
                            touchEditor(bounds, savedEditorDisplay);
                            directVisibility(true, savedEditorPackage);
                        } catch (Exception e) {
                            run("/system/bin/ime", "set", RelayIme.ID);
                            changedIme = false;
                            throw e;
                        }
                        return;
                    }
                    // For a local editor, clearing focus, switching IME and focusing again after
                    // 100 ms makes the editor connect to the new IME.
                    if (savedEditorTask >= 0) setFocusedTask.invoke(activityTasks, savedEditorTask);
                    view.performAction(AccessibilityNodeInfo.ACTION_CLEAR_FOCUS);
                    selectIme(preferredIme);
                    SystemClock.sleep(100);
                    view.performAction(AccessibilityNodeInfo.ACTION_FOCUS);
                    // Waits up to 12 rounds of 60 ms for the dump to show preferredIme bound to
                    // the saved editor on the expected IME display, then taps regardless.
                    for (int i = 0; i < 12 && !ImeConnectionState.ready(
                            run("/system/bin/dumpsys", "input_method"), preferredIme,
                            savedEditorPackage, savedEditorDisplay,
                            settingsEditor ? savedEditorDisplay : lowerDisplayId); i++)
                        SystemClock.sleep(60);
                    touchEditor(bounds, savedEditorDisplay);
                    return;
                } finally {
                    view.recycle();
                }
            } finally {
                root.recycle();
            }
        }
        throw new IllegalStateException("请先点击要输入的文本框，再打开键盘");
    }

    /**
     * Reads the current default, keeps it as initialIme when none is stored yet, and only switches
     * and sets changedIme when it differs.
     */
    private void selectIme(String ime) throws Exception {
        String current = run("/system/bin/settings", "get", "secure",
                "default_input_method").trim();
        if (initialIme == null) initialIme = current;
        if (!current.equals(ime)) {
            run("/system/bin/ime", "set", ime);
            changedIme = true;
        }
    }

    /**
     * Goes through hardKeyboardIme so the old value is kept for restore.
     */
    private void showSoftwareKeyboardWithHardware(boolean enabled) throws Exception {
        hardKeyboardIme.set(enabled ? "1" : "0");
    }

    /**
     * Enters keyboard mode (lower) or direct keyboard mode, returning the status text the panel
     * shows.
     */
    private String prepareKeyboard(boolean lower) throws Exception {
        return switchInput(() -> {
            mouseRoute = MouseRoute.SYSTEM;
            focusUpper();
            boolean routeAvailable = lowerRoutingAvailable();
            // Starting is deferred when a route exists, the request is for lower mode or the UU
            // package, and there is no keyboard target.
            boolean deferStart = routeAvailable && (lower ||
                    UU.equals(remotePackage)) && !hasKeyboardTarget();
            boolean hadKeyboard = localKeyboard;
            // The computer IME counts as already active only if lower keyboard mode was on, the
            // route is up, no start is pending and the IME sits on the lower side.
            boolean computerImeActive = hadKeyboard && allowAynRouting &&
                    lowerRouting && pendingWeTypeStart == null && !computerImeOnEditorDisplay();
            pendingWeTypeStart = null;
            localKeyboard = lower && routeAvailable;
            if (localKeyboard) {
                // On the native route a deferred start falls back to the touchpad.
                if (deferStart && nativeImeRouting) return touchpadWithoutEditor();
                // On the Thor route a deferred start hides any IME, prepares the lower route, the
                // keyboard device and preferredIme, then asks the user to tap an upper field.
                if (deferStart) {
                    hideImeForMissingEditor();
                    if (!lowerRouting) beginLowerRouting();
                    else applyInputLocation(true);
                    showSoftwareKeyboardWithHardware(false);
                    devices.ensureKeyboard();
                    selectIme(preferredIme);
                    return "先点上屏输入框";
                }
                // With a target, the computer IME connects to it and the mouse follows the editor.
                connectComputerIme(computerImeActive);
                prepareEditorMouse();
                return "电脑键盘已就绪";
            }
            // Leaving keyboard mode reapplies the placement from the original values.
            if (hadKeyboard && lowerRouting) applyInputLocation(true);
            // For UU with a route, the IME is hidden only when a UU editor is visible and the
            // direct IME hide failed; without a local editor UU's own keyboard is closed and its
            // canvas focused.
            if (routeAvailable && UU.equals(remotePackage) && !deferStart) {
                if (hasUuEditor() && !hideActiveDirectIme()) hideImeSafely();
                prepareDirectKeyboard();
                if (!hasLocalEditor()) {
                    closeUuNativeKeyboard();
                    focusUuView("deviceInputView");
                }
            } else prepareDirectKeyboard();
            return "电脑键盘已就绪";
        });
    }

    /**
     * Hides an IME still showing without an editor; returns early when none is visible and the
     * direct IME is not default. preferredIme is always made default again.
     */
    private void hideImeForMissingEditor() throws Exception {
        boolean directDefault = DirectIme.ID.equals(run("/system/bin/settings", "get", "secure",
                "default_input_method").trim());
        if (!imeVisible() && !directDefault) return;
        if (!directDefault) selectDirect();
        try {
            directVisibility(false, remotePackage, false);
        } finally {
            selectIme(preferredIme);
        }
    }

    /**
     * Connects the preferred IME to the focused editor, opening UU's editor when there is none,
     * and fails when no connection shows up in time.
     */
    private void connectComputerIme(boolean waitForComposition) throws Exception {
        AccessibilityNodeInfo expectedEditor = focusedLocalEditor();
        try {
            selectDirect();
            try {
                // Without a focused local editor, the UU editor is activated with its keyboard
                // opened.
                if (expectedEditor == null) activateUuEditor(true);
                directVisibility(false, remotePackage, true, expectedEditor);
                if (!lowerRouting) beginLowerRouting();
                else applyInputLocation(true);
                showSoftwareKeyboardWithHardware(false);
                if (allowAynRouting) devices.ensureKeyboard();
            } finally {
                // preferredIme is made default again in finally, so the direct IME never stays
                // selected after setup.
                selectIme(preferredIme);
            }
            if (!waitImeConnected(expectedEditor))
                throw new IllegalStateException("输入法尚未连接到上屏输入框，请重新打开键盘");
            // For the Thor route with a preferred IME id carrying the prefix checked here, the
            // first letter key triggers composition; UPPER_EDITOR is chosen only when waiting was
            // requested, the IME uses the editor display and Settings is not the editor.
            if (allowAynRouting && preferredIme.startsWith("com.tencent.wetype/")) {
                pendingWeTypeStart = waitForComposition &&
                        computerImeOnEditorDisplay() && !settingsEditor ?
                        WeTypeStart.UPPER_EDITOR : WeTypeStart.GATEWAY;
            }
        } finally {
            if (expectedEditor != null) expectedEditor.recycle();
        }
    }

    /** Makes sure WeType is connected and showing before its first composing letter. */
    private void startWeTypeComposition() throws Exception {
        // The owning display is upper when the IME uses the editor's display, otherwise lower.
        int owningDisplay = computerImeOnEditorDisplay() ? upperDisplayId : lowerDisplayId;
        // Height exactly 1 with a connection is the ready state; UPPER_EDITOR additionally needs a
        // visible surface on that display.
        if (shownImeHeight(displayDump(owningDisplay)) == 1 && uuImeConnected() &&
                (pendingWeTypeStart != WeTypeStart.UPPER_EDITOR ||
                 ImeSurfaceState.visible(
                         run("/system/bin/dumpsys", "SurfaceFlinger"), owningDisplay))) {
            return;
        }
        AccessibilityNodeInfo expectedEditor = focusedLocalEditor();
        try {
            // With no local editor, only a visible UU editor lets the start go on.
            if (expectedEditor == null && (!UU.equals(remotePackage) || !hasUuEditor()))
                throw new UpperEditorMissing();
            // UPPER_EDITOR first tries clicking the editor and waits up to six rounds of 20 ms for
            // any IME height.
            if (pendingWeTypeStart == WeTypeStart.UPPER_EDITOR && expectedEditor != null &&
                    expectedEditor.isEnabled() && uuImeConnected() &&
                    expectedEditor.performAction(AccessibilityNodeInfo.ACTION_CLICK)) {
                for (int i = 0; i < 6; i++) {
                    if (shownImeHeight(displayDump(owningDisplay)) > 0 && uuImeConnected()) return;
                    SystemClock.sleep(20);
                }
            }
            // Otherwise the direct IME is shown for the editor, and a connection is waited for in
            // up to 25 rounds of 5 ms, tapping the editor again at round 8.
            selectDirect();
            directVisibility(true, remotePackage, true, expectedEditor);
            for (int i = 0; i < 25; i++) {
                if (uuImeConnected()) return;
                if (i == 8 && expectedEditor != null)
                    reconnectFocusedEditor(expectedEditor);
                SystemClock.sleep(5);
            }
            throw new IllegalStateException("输入法尚未连接到上屏输入框，请重新打开键盘");
        } catch (Exception e) {
            // On failure preferredIme is made default again, with its own error suppressed into
            // the original.
            try {
                selectIme(preferredIme);
            } catch (Exception restoreFailure) {
                e.addSuppressed(restoreFailure);
            }
            throw e;
        } finally {
            if (expectedEditor != null) expectedEditor.recycle();
        }
    }

    /**
     * Its own type lets openLowerIme tell a missing editor apart from other failures.
     */
    private static final class UpperEditorMissing extends IllegalStateException {
        UpperEditorMissing() { super("先点上屏输入框"); }
    }
    private interface InputSwitch { String run() throws Exception; }

    /**
     * Selects and hides the direct IME, turns off the soft-keyboard-with-hardware setting and
     * opens the keyboard device; a failure undoes these steps and rethrows.
     */
    private void prepareDirectKeyboard() throws Exception {
        String initialDefault = run("/system/bin/settings", "get", "secure",
                "default_input_method").trim();
        String previousInitial = initialIme;
        boolean previousChanged = changedIme;
        // Turns true once the hard-keyboard setting was changed, so cleanup restores it only then,
        // and only when lower routing does not own it.
        boolean hardKeyboardChanged = false;
        AccessibilityNodeInfo expectedEditor = lowerRoutingAvailable() ? focusedLocalEditor() : null;
        try {
            selectDirect();
            directVisibility(false, remotePackage, expectedEditor != null, expectedEditor);
            showSoftwareKeyboardWithHardware(false);
            hardKeyboardChanged = true;
            devices.ensureKeyboard();
        } catch (Exception preparationFailure) {
            // Undo the keyboard, the hard-keyboard setting and the IME switch.
            try {
                devices.closeKeyboard();
            } catch (Exception cleanupFailure) {
                preparationFailure.addSuppressed(cleanupFailure);
            }
            if (hardKeyboardChanged && !lowerRouting) {
                try {
                    hardKeyboardIme.restore();
                } catch (Exception cleanupFailure) {
                    preparationFailure.addSuppressed(cleanupFailure);
                }
            }
            try {
                // The direct IME is replaced only if this call selected it; a component id reads
                // back as itself, otherwise preferredIme is used.
                if (!DirectIme.ID.equals(initialDefault) &&
                        DirectIme.ID.equals(run("/system/bin/settings", "get", "secure",
                                "default_input_method").trim())) {
                    run("/system/bin/ime", "set", initialDefault.contains("/")
                            ? initialDefault : preferredIme);
                }
                initialIme = previousInitial;
                changedIme = previousChanged;
            } catch (Exception cleanupFailure) {
                // If that cleanup fails, the restore target and changedIme are set so the switch
                // is undone later.
                initialIme = initialDefault.contains("/") ? initialDefault : preferredIme;
                changedIme = true;
                preparationFailure.addSuppressed(cleanupFailure);
            }
            throw preparationFailure;
        } finally {
            if (expectedEditor != null) expectedEditor.recycle();
        }
    }

    /** Gives accessibility focus to the UU views with the given id. */
    private boolean focusUuView(String id) throws Exception {
        // Returns whether any matching view is focused afterwards, counting views that already had
        // focus.
        if (!UU.equals(remotePackage)) return false;
        AccessibilityNodeInfo root = findUuRoot(getAutomation());
        if (root == null) return false;
        boolean focused = false;
        try {
            for (AccessibilityNodeInfo view : root.findAccessibilityNodeInfosByViewId(
                    "com.netease.uuremote:id/" + id)) {
                // Each node is recycled right after use, whether or not focusing worked.
                focused |= view.isFocused() || view.performAction(
                        AccessibilityNodeInfo.ACTION_FOCUS);
                view.recycle();
            }
        } finally {
            root.recycle();
        }
        return focused;
    }

    /**
     * A keyboard target is a local editor or, for UU, its desktop task or a visible input or
     * canvas view.
     */
    private boolean hasKeyboardTarget() throws Exception {
        if (hasLocalEditor()) return true;
        if (!UU.equals(remotePackage)) return false;
        if (isUuDesktopTask(foregroundTask())) return true;
        AccessibilityNodeInfo root = findUuRoot(getAutomation());
        if (root == null) return false;
        try {
            return visibleUuView(root, "inputView") ||
                    visibleUuView(root, "deviceInputView");
        } finally {
            root.recycle();
        }
    }

    /**
     * True when any UU inputView is visible; bounds are not checked.
     */
    private boolean hasUuEditor() throws Exception {
        AccessibilityNodeInfo root = findUuRoot(getAutomation());
        if (root == null) return false;
        boolean visible = false;
        try {
            for (AccessibilityNodeInfo view : root.findAccessibilityNodeInfosByViewId(
                    "com.netease.uuremote:id/inputView")) {
                try {
                    visible |= view.isVisibleToUser();
                } finally {
                    view.recycle();
                }
            }
        } finally {
            root.recycle();
        }
        return visible;
    }

    /** Focuses and taps the focused editor of the target app. */
    private void activateRemoteEditor() throws Exception {
        // For targets other than UU, the focused editor must be editable, visible and non-empty
        // before it is tapped.
        AccessibilityNodeInfo root = findUuRoot(getAutomation());
        if (root == null) throw new UpperEditorMissing();
        try {
            AccessibilityNodeInfo editor = focusedInput(root);
            if (editor == null) throw new UpperEditorMissing();
            try {
                Rect bounds = new Rect();
                editor.getBoundsInScreen(bounds);
                if (!editor.isEditable() || !editor.isVisibleToUser() ||
                        bounds.isEmpty()) throw new UpperEditorMissing();
                editor.performAction(AccessibilityNodeInfo.ACTION_FOCUS);
                // The tap goes to display 0, as passed here.
                touchEditor(bounds, android.view.Display.DEFAULT_DISPLAY);
            } finally {
                editor.recycle();
            }
        } finally {
            root.recycle();
        }
    }

    private void activateUuEditor() throws Exception {
        activateUuEditor(false);
    }

    /**
     * A focused local editor is tapped first. Otherwise non-UU targets use activateRemoteEditor,
     * and UU searches its inputView, optionally opening the native keyboard.
     */
    private void activateUuEditor(boolean openKeyboard) throws Exception {
        AccessibilityNodeInfo local = focusedLocalEditor();
        if (local != null) {
            try {
                Rect bounds = new Rect();
                local.getBoundsInScreen(bounds);
                local.performAction(AccessibilityNodeInfo.ACTION_FOCUS);
                touchEditor(bounds, android.view.Display.DEFAULT_DISPLAY);
            } finally {
                local.recycle();
            }
            return;
        }
        // Non-UU targets never reach the UU lookup below.
        if (!UU.equals(remotePackage)) {
            activateRemoteEditor();
            return;
        }
        UiAutomation uuAutomation = getAutomation();
        // Re-applying the service info refreshes the accessibility window cache.
        AccessibilityServiceInfo serviceInfo = uuAutomation.getServiceInfo();
        if (serviceInfo != null) uuAutomation.setServiceInfo(serviceInfo);
        AccessibilityNodeInfo root = null;
        // Looks for the UU root up to three times, 80 ms apart.
        for (int i = 0; i < 3 && root == null; i++) {
            root = findUuRoot(uuAutomation);
            if (root == null) SystemClock.sleep(80);
        }
        if (root == null) throw new IllegalStateException("请先在上屏进入 UU 远程桌面");
        int uuWindow = root.getWindowId();
        Rect target;
        try {
            target = focusUuEditor(root);
        } finally {
            root.recycle();
        }
        // Only openKeyboard allows clicking UU's keyboard button when no inputView is visible.
        if (target == null && openKeyboard) target =
                openUuNativeKeyboard(uuAutomation, uuWindow);
        if (target == null) throw nativeKeyboardUnavailable("inputView is hidden or absent");
        touchEditor(target, upperDisplayId);
    }

    /**
     * Focuses the first visible UU inputView with non-empty bounds and returns its bounds; every
     * node is recycled.
     */
    private Rect focusUuEditor(AccessibilityNodeInfo root) {
        Rect target = null;
        for (AccessibilityNodeInfo view : root.findAccessibilityNodeInfosByViewId(
                "com.netease.uuremote:id/inputView")) {
            try {
                Rect bounds = new Rect();
                view.getBoundsInScreen(bounds);
                if (target == null && view.isVisibleToUser() && !bounds.isEmpty()) {
                    view.performAction(AccessibilityNodeInfo.ACTION_FOCUS);
                    target = bounds;
                }
            } finally {
                view.recycle();
            }
        }
        return target;
    }

    /**
     * The user message stays the same for every case; the reason goes into the cause for the log.
     */
    private static IllegalStateException nativeKeyboardUnavailable(String reason) {
        return new IllegalStateException("请先打开 UU 键盘，再重试",
                new IllegalStateException("UU native keyboard: " + reason));
    }

    /**
     * A UU desktop task has ScreenActivity as its top activity.
     */
    private static boolean isUuDesktopTask(android.app.ActivityManager.RunningTaskInfo task) {
        return task != null && task.topActivity != null &&
                UU.equals(task.topActivity.getPackageName()) &&
                "com.remote.app.ui.activity.ScreenActivity"
                        .equals(task.topActivity.getClassName());
    }

    /**
     * Returns the UU screen task id and throws when the service closed, the owner died, or UU's
     * screen is no longer in front; callers compare ids to notice changes.
     */
    private int uuScreenTask() throws Exception {
        android.app.ActivityManager.RunningTaskInfo task = foregroundTask();
        if (disposed || sessionOwner == null || !sessionOwner.isBinderAlive() ||
                !UU.equals(remotePackage) || !isUuDesktopTask(task))
            throw nativeKeyboardUnavailable("foreground ScreenActivity or input session changed");
        return task.taskId;
    }

    /**
     * Fresh UU root for a multi-step action: the screen task must still match token and the window
     * must still be uuWindow as an upper application window.
     */
    private AccessibilityNodeInfo nativeUuRoot(
            UiAutomation uuAutomation, int token, int uuWindow) throws Exception {
        if (uuScreenTask() != token)
            throw nativeKeyboardUnavailable("foreground task changed");
        // Re-applying the service info before reading the root, as in activateUuEditor.
        AccessibilityServiceInfo serviceConfiguration = uuAutomation.getServiceInfo();
        if (serviceConfiguration != null) uuAutomation.setServiceInfo(serviceConfiguration);
        AccessibilityNodeInfo root = findUuRoot(uuAutomation);
        if (root == null)
            throw nativeKeyboardUnavailable("foreground native window unavailable");
        try {
            if (root.getWindowId() != uuWindow)
                throw nativeKeyboardUnavailable("foreground native window changed");
            // The root is recycled before any throw, so a failed check does not leak it.
            boolean uuWindowOnUpper = false;
            java.util.List<AccessibilityWindowInfo> windows =
                    windowsOnDisplays(uuAutomation).get(upperDisplayId);
            if (windows != null) for (AccessibilityWindowInfo window : windows) {
                if (window.getId() == uuWindow &&
                        window.getType() == AccessibilityWindowInfo.TYPE_APPLICATION)
                    uuWindowOnUpper = true;
            }
            if (!uuWindowOnUpper)
                throw nativeKeyboardUnavailable("native window is not an upper application");
            return root;
        } catch (Exception e) {
            root.recycle();
            throw e;
        }
    }

    /**
     * Bounds must lie fully on the real upper display: non-empty, left and top not below 0, right
     * and bottom within the screen size.
     */
    private Rect nativeUuBounds(AccessibilityNodeInfo node) {
        Rect bounds = new Rect();
        node.getBoundsInScreen(bounds);
        DisplayManager displays = serviceContext == null ? null :
                serviceContext.getSystemService(DisplayManager.class);
        android.view.Display display = displays == null ? null : displays.getDisplay(upperDisplayId);
        if (display == null || !display.isValid() || display.getDisplayId() != upperDisplayId)
            throw nativeKeyboardUnavailable("upper display unavailable");
        DisplayMetrics metrics = new DisplayMetrics();
        display.getRealMetrics(metrics);
        if (bounds.isEmpty() || bounds.left < 0 || bounds.top < 0 ||
                bounds.right > metrics.widthPixels || bounds.bottom > metrics.heightPixels)
            throw nativeKeyboardUnavailable("native bounds outside display: " +
                    node.getViewIdResourceName() + " " + bounds);
        return bounds;
    }

    /** Returns the single visible UU view with the given id, or null if there is none. */
    private AccessibilityNodeInfo nativeUuNode(
            AccessibilityNodeInfo parent, String id, String expectedClass) {
        // Throws rather than guessing when a second visible match, a disabled node, another
        // package or an unexpected class shows up.
        java.util.List<AccessibilityNodeInfo> matches =
                parent.findAccessibilityNodeInfosByViewId("com.netease.uuremote:id/" + id);
        AccessibilityNodeInfo result = null;
        try {
            for (AccessibilityNodeInfo candidate : matches) {
                if (!candidate.isVisibleToUser()) continue;
                if (result != null || !candidate.isEnabled() ||
                        !UU.contentEquals(candidate.getPackageName() == null ? "" :
                                candidate.getPackageName()) || (expectedClass != null &&
                        !expectedClass.contentEquals(candidate.getClassName() == null ? "" :
                                candidate.getClassName())))
                    throw nativeKeyboardUnavailable("ambiguous or invalid " + id + " class=" +
                            candidate.getClassName() + " enabled=" + candidate.isEnabled());
                // Bounds are checked for every accepted candidate, so one off-screen node fails
                // the lookup.
                nativeUuBounds(candidate);
                result = candidate;
            }
            return result;
        } catch (RuntimeException e) {
            result = null;
            throw e;
        } finally {
            // Every other match is recycled; the returned node belongs to the caller.
            for (AccessibilityNodeInfo candidate : matches) if (candidate != result) candidate.recycle();
        }
    }

    /**
     * UU's canvas must be uniquely visible before native controls are touched.
     */
    private void requireUuCanvas(AccessibilityNodeInfo root) {
        AccessibilityNodeInfo view = nativeUuNode(root, "deviceInputView", null);
        if (view == null) throw nativeKeyboardUnavailable("visible deviceInputView unavailable");
        view.recycle();
    }

    /**
     * The keyboard button is item2 in UU's toolbar; its title text must equal the readable label
     * checked here and the item must be clickable.
     */
    private AccessibilityNodeInfo nativeUuKeyboardItem(AccessibilityNodeInfo root) {
        AccessibilityNodeInfo toolbar = nativeUuNode(root, "toolbar",
                "androidx.appcompat.widget.LinearLayoutCompat");
        if (toolbar == null) throw nativeKeyboardUnavailable("native toolbar disappeared");
        AccessibilityNodeInfo item = null;
        try {
            item = nativeUuNode(toolbar, "item2", "android.view.ViewGroup");
            if (item == null) throw nativeKeyboardUnavailable("keyboard item unavailable");
            AccessibilityNodeInfo title = nativeUuNode(item, "title", "android.widget.TextView");
            if (title == null) throw nativeKeyboardUnavailable("keyboard title unavailable");
            try {
                if (!"键盘".contentEquals(title.getText() == null ? "" : title.getText()) ||
                        !item.isClickable())
                    throw nativeKeyboardUnavailable("keyboard title or click action does not match");
            } finally {
                title.recycle();
            }
            return item;
        } catch (RuntimeException e) {
            if (item != null) item.recycle();
            throw e;
        } finally {
            toolbar.recycle();
        }
    }

    /** Opens `inputView` by interacting only with UU's foreground native controls. */
    private Rect openUuNativeKeyboard(UiAutomation uuAutomation, int uuWindow) throws Exception {
        // Temporarily includes views not marked important so UU's toolbar nodes are reported; the
        // original flags are restored in finally.
        int token = uuScreenTask();
        AccessibilityServiceInfo service = uuAutomation.getServiceInfo();
        if (service == null) throw nativeKeyboardUnavailable("accessibility service unavailable");
        int originalFlags = service.flags;
        service.flags |= AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS;
        uuAutomation.setServiceInfo(service);
        boolean floatingTouched = false, clicked = false;
        try {
            // Up to ten rounds 80 ms apart; each round returns as soon as an inputView is visible.
            for (int i = 0; i < 10; i++) {
                AccessibilityNodeInfo root = nativeUuRoot(uuAutomation, token, uuWindow);
                try {
                    Rect opened = focusUuEditor(root);
                    if (opened != null) return opened;
                    // After a successful click the rounds only wait for inputView.
                    if (!clicked) {
                        requireUuCanvas(root);
                        AccessibilityNodeInfo toolbar = nativeUuNode(root, "toolbar",
                                "androidx.appcompat.widget.LinearLayoutCompat");
                        if (toolbar != null) {
                            toolbar.recycle();
                            // A fresh root is read just before clicking, so the click acts on the
                            // current window.
                            AccessibilityNodeInfo current = nativeUuRoot(uuAutomation, token, uuWindow);
                            try {
                                requireUuCanvas(current);
                                AccessibilityNodeInfo item = nativeUuKeyboardItem(current);
                                try {
                                    if (!item.performAction(AccessibilityNodeInfo.ACTION_CLICK))
                                        throw nativeKeyboardUnavailable("native keyboard click failed");
                                    clicked = true;
                                } finally {
                                    item.recycle();
                                }
                            } finally {
                                current.recycle();
                            }
                        } else if (!floatingTouched) {
                            // The toolbar is hidden: tap the floating button to show it.
                            AccessibilityNodeInfo floating = nativeUuNode(root, "floating",
                                    "android.widget.ImageView");
                            if (floating == null) throw nativeKeyboardUnavailable("native floating control unavailable");
                            Rect location;
                            try {
                                location = nativeUuBounds(floating);
                            } finally {
                                floating.recycle();
                            }
                            // The floating control must stay in place between two reads before its
                            // centre is tapped; a move aborts.
                            AccessibilityNodeInfo current = nativeUuRoot(uuAutomation, token, uuWindow);
                            try {
                                requireUuCanvas(current);
                                AccessibilityNodeInfo moved = nativeUuNode(current, "floating",
                                        "android.widget.ImageView");
                                if (moved == null) throw nativeKeyboardUnavailable("native floating control disappeared");
                                try {
                                    if (!location.equals(nativeUuBounds(moved)))
                                        throw nativeKeyboardUnavailable("native floating control moved");
                                } finally {
                                    moved.recycle();
                                }
                                touchEditor(location, upperDisplayId);
                                floatingTouched = true;
                            } finally {
                                current.recycle();
                            }
                        }
                    }
                } finally {
                    root.recycle();
                }
                SystemClock.sleep(80);
            }
            // Runs out after ten rounds; the reason says whether the click happened.
            throw nativeKeyboardUnavailable(clicked ? "inputView did not appear after native click" :
                    "native toolbar did not open");
        } finally {
            service.flags = originalFlags;
            uuAutomation.setServiceInfo(service);
        }
    }

    /**
     * Visible means visible to the user with non-empty bounds; all matches are recycled.
     */
    private boolean visibleUuView(AccessibilityNodeInfo root, String id) {
        boolean visible = false;
        for (AccessibilityNodeInfo view : root.findAccessibilityNodeInfosByViewId(
                "com.netease.uuremote:id/" + id)) {
            try {
                Rect bounds = new Rect();
                view.getBoundsInScreen(bounds);
                visible |= view.isVisibleToUser() && !bounds.isEmpty();
            } finally {
                view.recycle();
            }
        }
        return visible;
    }

    /**
     * Closes UU's own keyboard only when inputView is shown and the canvas is not; it does nothing
     * for other packages or when a local editor has focus.
     */
    private void closeUuNativeKeyboard() throws Exception {
        if (!UU.equals(remotePackage) || hasLocalEditor()) return;
        UiAutomation uuAutomation = getAutomation();
        AccessibilityNodeInfo root = findUuRoot(uuAutomation);
        if (root == null) throw nativeKeyboardUnavailable("foreground native window unavailable");
        int uuWindow;
        try {
            // Canvas visible or no inputView means there is nothing to close.
            if (visibleUuView(root, "deviceInputView") || !visibleUuView(root, "inputView")) return;
            uuWindow = root.getWindowId();
        } finally {
            root.recycle();
        }

        AccessibilityServiceInfo service = uuAutomation.getServiceInfo();
        if (service == null) throw new IllegalStateException("请先收起 UU 键盘，再重试",
                nativeKeyboardUnavailable("accessibility service unavailable"));
        int originalFlags = service.flags;
        service.flags |= AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS;
        uuAutomation.setServiceInfo(service);
        try {
            // The close button sits inside keyboardLayout and titleLayout; each level must match
            // exactly one node.
            int token = uuScreenTask();
            root = nativeUuRoot(uuAutomation, token, uuWindow);
            try {
                AccessibilityNodeInfo keyboard = nativeUuNode(root, "keyboardLayout",
                        "android.widget.FrameLayout");
                if (keyboard == null) throw nativeKeyboardUnavailable("native keyboard layout unavailable");
                try {
                    AccessibilityNodeInfo heading = nativeUuNode(keyboard, "titleLayout",
                            "android.view.ViewGroup");
                    if (heading == null) throw nativeKeyboardUnavailable("native keyboard heading unavailable");
                    try {
                        AccessibilityNodeInfo close = nativeUuNode(heading, "closeIv",
                                "android.widget.ImageView");
                        if (close == null) throw nativeKeyboardUnavailable("native keyboard close unavailable");
                        try {
                            if (!close.isClickable() ||
                                    !close.performAction(AccessibilityNodeInfo.ACTION_CLICK))
                                throw nativeKeyboardUnavailable("native keyboard close failed");
                        } finally {
                            close.recycle();
                        }
                    } finally {
                        heading.recycle();
                    }
                } finally {
                    keyboard.recycle();
                }
            } finally {
                root.recycle();
            }
            // Waits up to ten rounds, 80 ms apart, for the canvas to return and be unique again.
            for (int i = 0; i < 10; i++) {
                root = nativeUuRoot(uuAutomation, token, uuWindow);
                try {
                    if (visibleUuView(root, "deviceInputView")) {
                        requireUuCanvas(root);
                        return;
                    }
                } finally {
                    root.recycle();
                }
                SystemClock.sleep(80);
            }
            throw nativeKeyboardUnavailable("deviceInputView did not return after native close");
        } catch (Exception e) {
            // Every failure is wrapped in the close-keyboard message, keeping the cause.
            throw new IllegalStateException("请先收起 UU 键盘，再重试", e);
        } finally {
            service.flags = originalFlags;
            uuAutomation.setServiceInfo(service);
        }
    }

    private void touchEditor(Rect bounds, int target) throws Exception {
        touchEditor(bounds, target, MotionEvent.ACTION_UP);
    }

    /** Taps the centre of the bounds on the given display, ending with the given action. */
    private void touchEditor(Rect bounds, int target, int touchUpAction) throws Exception {
        // Both events share the same down time; a cancel end waits 32 ms before being sent.
        long time = android.os.SystemClock.uptimeMillis();
        for (int action : new int[] { MotionEvent.ACTION_DOWN, touchUpAction }) {
            if (action == MotionEvent.ACTION_CANCEL) SystemClock.sleep(32);
            MotionEvent event = MotionEvent.obtain(time, SystemClock.uptimeMillis(),
                    action, bounds.exactCenterX(), bounds.exactCenterY(), 0);
            event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
            try {
                // Each event is injected on the target display through devices.send and recycled
                // afterwards.
                devices.send(event, target, 2, "输入连接尚未恢复，请重试");
            } finally {
                event.recycle();
            }
        }
    }

    /**
     * Runs a state change through controlChannel.change; any failure also cancels a native IME
     * attempt, with cleanup errors suppressed.
     */
    private String switchInput(InputSwitch operation) throws Exception {
        try {
            return controlChannel.change(operation::run);
        } catch (Exception failure) {
            try {
                cancelNativeImeAttempt();
            } catch (Exception cleanupFailure) {
                failure.addSuppressed(cleanupFailure);
            }
            throw failure;
        }
    }

    /**
     * Resets the gamepad first, then releases the held input devices.
     */
    private void releaseInputs() throws Exception {
        if (gamepad != null) gamepad.reset();
        devices.release();
    }

    private void release() throws Exception {
        releaseInputs();
    }

    private String run(String... command) throws Exception {
        return commands.run(command);
    }

    /**
     * Applies a display pair chosen by the client. The Thor route must match trustedThorPair; the
     * native route is used only without it and when NativeImeRouting accepts the pair.
     */
    private void configureDisplays(int upper, int lower, boolean trustedThor) throws Exception {
        if (sessionOwner == null) throw new IllegalStateException("输入会话未连接");
        if (!validDisplay(upper) || !validDisplay(lower))
            throw new IllegalArgumentException("屏幕不可用，请重新打开面板");
        if (trustedThor && !trustedThorPair(upper, lower))
            throw new IllegalArgumentException("当前设备不支持下屏输入");
        boolean nativeRoute = !trustedThor && NativeImeRouting.matches(serviceContext, upper, lower);
        // The same pair and routes mean no change.
        if (displaysConfigured && upperDisplayId == upper && lowerDisplayId == lower &&
                allowAynRouting == trustedThor && nativeImeRouting == nativeRoute) return;
        // The pointer target is resolved before switchInput, so a missing display fails before any
        // state changes.
        android.view.Display target = secondaryPointerTarget(upper, lower);
        switchInput(() -> {
            stopGamepad();
            if (lowerRouting || nativeIme.pendingRestore()) endLowerRouting();
            // Without any lower route a persistent relay default cannot apply.
            if (!trustedThor && !nativeRoute) persistentDefault = false;
            upperDisplayId = upper;
            lowerDisplayId = lower;
            allowAynRouting = trustedThor;
            nativeImeRouting = nativeRoute;
            displaysConfigured = true;
            // Devices get the upper display and, for dual handhelds, its Display object.
            devices.target(upper, target);
            mouseRoute = MouseRoute.SYSTEM;
            editorTargetDirty = true;
            return "ok";
        });
    }

    /** Returns the upper display as pointer target on dual-screen handhelds, otherwise null. */
    private android.view.Display secondaryPointerTarget(int upper, int lower) {
        if (upper == android.view.Display.DEFAULT_DISPLAY || upper == lower) return null;
        PanelRegionPolicy.Route route = Displays.automaticRoute(serviceContext);
        if (!Displays.dualHandheld(route) || upper != route.panelId || lower != route.remoteId)
            return null;
        android.view.Display display = serviceContext
                .getSystemService(DisplayManager.class).getDisplay(upper);
        if (display == null || !display.isValid())
            throw new IllegalArgumentException("目标屏幕不可用，请重新打开面板");
        return display;
    }

    /**
     * Accepts any existing valid display, including one that is off.
     */
    private boolean validDisplay(int displayId) {
        return validDisplay(displayId, false);
    }

    /**
     * Negative ids and a missing context are invalid; requireOn also rejects displays in
     * STATE_OFF.
     */
    private boolean validDisplay(int displayId, boolean requireOn) {
        if (displayId < 0 || serviceContext == null) return false;
        DisplayManager manager = serviceContext.getSystemService(
                DisplayManager.class);
        android.view.Display display = manager == null ? null : manager.getDisplay(displayId);
        return display != null && display.isValid() &&
                (!requireOn || display.getState() != android.view.Display.STATE_OFF);
    }

    /**
     * Needs upper 0, lower 4, a manufacturer and model matching the checked names, and an
     * automatic route from Displays that comes from the THOR source with its remote and panel ids
     * the other way round.
     */
    private boolean trustedThorPair(int upper, int lower) {
        if (upper != 0 || lower != 4 || !"AYN".equalsIgnoreCase(Build.MANUFACTURER) ||
                (!"Thor".equalsIgnoreCase(Build.MODEL) && !"AYN Thor".equalsIgnoreCase(Build.MODEL)))
            return false;
        PanelRegionPolicy.Route route = Displays.automaticRoute(serviceContext);
        return route.source == PanelRegionPolicy.RouteSource.THOR &&
                route.remoteId == upper && route.panelId == lower;
    }

    /**
     * Either the Thor placement settings or the native route allows lower input.
     */
    private boolean lowerRoutingAvailable() {
        return allowAynRouting || nativeImeRouting;
    }

    private void restoreSingleIme() throws Exception {
        restoreSingleIme(false);
    }

    /**
     * Restores only if this service changed the default, or for temporary requests with a stored
     * target.
     */
    private void restoreSingleIme(boolean temporary) throws Exception {
        if (changedIme || temporary && temporaryRestoreIme != null) {
            String current = run("/system/bin/settings", "get", "secure",
                    "default_input_method").trim();
            // The temporary target takes precedence over initialIme.
            String restoreTarget = temporaryRestoreIme != null
                    ? temporaryRestoreIme : initialIme;
            // The current default is replaced only when it is the direct IME, the relay (unless
            // persistent), or, for temporary requests, preferredIme; a user's other choice stays.
            if (restoreTarget != null && !restoreTarget.equals(current) &&
                    (current.equals(DirectIme.ID) ||
                     current.equals(RelayIme.ID) && !persistentDefault ||
                     temporary && current.equals(preferredIme))) {
                run("/system/bin/ime", "set", restoreTarget);
            }
            changedIme = false;
            initialIme = null;
            if (temporary) temporaryRestoreIme = null;
        }
        // The hard-keyboard setting is restored in every case.
        hardKeyboardIme.restore();
    }

    /**
     * Pauses remote input: drops the gamepad route, suspends the control channel, then restores
     * panel input, keeping the first error with the others suppressed.
     */
    private void pauseRemoteInput() throws Exception {
        Exception failure = null;
        try {
            // On a single display the whole gamepad stops; with two only the native route is
            // dropped.
            if (upperDisplayId == lowerDisplayId) stopGamepad();
            else stopNativeGamepad();
        } catch (Exception gamepadFailure) {
            failure = gamepadFailure;
        }
        try {
            controlChannel.suspend();
        } catch (Exception monitorFailure) {
            if (failure == null) failure = monitorFailure;
            else failure.addSuppressed(monitorFailure);
        }
        // Runs even after earlier failures and throws the collected failure at the end.
        restorePanelInput(failure);
        persistentDefault = false;
    }

    /**
     * Focuses the upper app, then switches to the system touchpad.
     */
    private String prepareSystemTouchpad() throws Exception {
        return switchInput(() -> {
            focusUpper();
            return useSystemTouchpad();
        });
    }

    /**
     * Hides a visible routed IME, except when the Thor IME is already hidden automatically, and
     * only when the default is preferredIme or this app's own IME.
     */
    private String useSystemTouchpad() throws Exception {
        Exception failure = null;
        try {
            if (lowerRouting && imeVisible() && !thorAutomaticImeAlreadyHidden()) {
                String current = run("/system/bin/settings", "get", "secure",
                        "default_input_method").trim();
                // The restore target is the temporary target, else initialIme when the default was
                // changed, else the current default.
                if (current.equals(preferredIme) || AppIdentity.isOwnIme(current))
                    hideAndRestore(temporaryRestoreIme != null ? temporaryRestoreIme
                            : changedIme && initialIme != null ? initialIme : current);
            }
        } catch (Exception closeFailure) {
            failure = closeFailure;
        }
        restorePanelInput(failure);
        mouseRoute = MouseRoute.SYSTEM;
        return "触控板已就绪";
    }

    /**
     * True when the Thor route has ime_fixed at 0 and the input method dump shows the show-state
     * line with every flag false.
     */
    private boolean thorAutomaticImeAlreadyHidden() throws Exception {
        return allowAynRouting && "0".equals(run("/system/bin/settings", "get", "system",
                "ime_fixed").trim()) && run("/system/bin/dumpsys", "input_method").contains(
                "\n  mShowRequested=false mShowExplicitlyRequested=false mShowForced=false mInputShown=false");
    }

    /**
     * Leaves keyboard mode, ends routing, closes the keyboard and restores the IME; every step
     * runs, and the first error is thrown with later ones suppressed.
     */
    private void restorePanelInput(Exception failure) throws Exception {
        localKeyboard = false;
        try {
            endLowerRouting();
        } catch (Exception e) {
            if (failure == null) failure = e;
            else failure.addSuppressed(e);
        }
        try {
            devices.closeKeyboard();
        } catch (Exception e) {
            if (failure == null) failure = e;
            else failure.addSuppressed(e);
        }
        try {
            restoreSingleIme(true);
        } catch (Exception e) {
            if (failure == null) failure = e;
            else failure.addSuppressed(e);
        }
        if (failure != null) throw failure;
    }

    /**
     * Stops the gamepad, then closes the keyboard device and restores the IME only when there is
     * no lower route.
     */
    private void suspendInput() throws Exception {
        stopGamepad();
        switchInput(() -> {
            if (lowerRoutingAvailable()) return "ok";
            try {
                devices.closeKeyboard();
            } finally {
                restoreSingleIme();
            }
            return "ok";
        });
    }

    /**
     * Checks the display layout before most commands. A configured layout must still exist and
     * match the native route, otherwise input is suspended and the command fails.
     */
    private void refreshDisplays() throws Exception {
        if (serviceContext == null) return;
        if (displaysConfigured) {
            if (!validDisplay(upperDisplayId) || !validDisplay(lowerDisplayId) ||
                    nativeImeRouting && !NativeImeRouting.matches(
                            serviceContext, upperDisplayId, lowerDisplayId)) {
                IllegalStateException layoutFailure =
                        new IllegalStateException("屏幕布局已改变，请重新打开面板");
                stopGamepad();
                if (nativeImeRouting || nativeIme.pendingRestore()) cancelNativeMonitor(layoutFailure);
                else controlChannel.suspend();
                throw layoutFailure;
            }
            return;
        }
        // Without explicit configuration the pair comes from Displays.automaticRoute; no upper
        // display suspends input and fails.
        DisplayTopology topology = Displays.automaticRoute(serviceContext).topology;
        if (!topology.hasUpper()) {
            IllegalStateException missingUpper =
                    new IllegalStateException("目标屏幕不可用，请重新连接");
            if (nativeImeRouting || nativeIme.pendingRestore()) cancelNativeMonitor(missingUpper);
            else controlChannel.suspend();
            throw missingUpper;
        }
        // Route types are worked out for the detected pair; an unchanged pair and routes leave
        // everything as it is.
        boolean thorRoute = trustedThorPair(topology.upperId, topology.lowerId);
        boolean nativeRoute = !thorRoute && NativeImeRouting.matches(
                serviceContext, topology.upperId, topology.lowerId);
        if (topology.upperId == upperDisplayId && topology.lowerId == lowerDisplayId &&
                thorRoute == allowAynRouting && nativeRoute == nativeImeRouting) return;
        switchInput(() -> {
            stopGamepad();
            if (lowerRouting || nativeIme.pendingRestore()) endLowerRouting();
            upperDisplayId = topology.upperId;
            devices.target(upperDisplayId, null);
            lowerDisplayId = topology.lowerId;
            allowAynRouting = thorRoute;
            nativeImeRouting = nativeRoute;
            // When neither route applies to the new pair, the persistent default is dropped.
            if (!lowerRoutingAvailable()) persistentDefault = false;
            mouseRoute = MouseRoute.SYSTEM;
            editorTargetDirty = true;
            return "ok";
        });
    }

    /**
     * The lower IME counts as visible with a reported height above 1 or lower keys in the window
     * dump.
     */
    private boolean imeVisible() throws Exception {
        if (shownImeHeight(displayDump(lowerDisplayId)) > 1) return true;
        return ImeWindowState.hasLowerKeys(run("/system/bin/dumpsys", "window", "windows"),
                preferredIme, lowerDisplayId);
    }

    /**
     * Returns 0 unless the dump shows mImeShowing=true; otherwise the first mImeHeight number, or
     * 0 when there is none.
     */
    private static int shownImeHeight(String dump) {
        if (!dump.contains("mImeShowing=true")) return 0;
        java.util.regex.Matcher height = java.util.regex.Pattern.compile("mImeHeight=(\\d+)")
                .matcher(dump);
        return height.find() ? Integer.parseInt(height.group(1)) : 0;
    }

    /**
     * Cuts the displays dump from this display's header to the next display header; a missing
     * header gives an empty string.
     */
    private String displayDump(int displayId) throws Exception {
        String dump = run("/system/bin/dumpsys", "window", "displays");
        int start = dump.indexOf("Display: mDisplayId=" + displayId + " ");
        if (start < 0) return "";
        // Searching from start + 10 skips the current header, so the next header ends the section.
        int end = dump.indexOf("Display: mDisplayId=", start + 10);
        return dump.substring(start, end < 0 ? dump.length() : end);
    }

    /**
     * Takes one snapshot of lower IME state: window dump, whether keys are visible, and whether
     * only a 1-pixel placeholder is showing.
     */
    private final class LowerImeLayout {
        final String windows;
        final boolean keysVisible;
        final boolean placeholder;

        LowerImeLayout() throws Exception {
            int imeHeight = shownImeHeight(displayDump(lowerDisplayId));
            windows = run("/system/bin/dumpsys", "window", "windows");
            keysVisible = imeHeight > 1 ||
                    ImeWindowState.hasLowerKeys(windows, preferredIme, lowerDisplayId);
            // Height exactly 1 without keys is the placeholder; height 0 is neither.
            placeholder = imeHeight == 1 && !keysVisible;
        }

        /**
         * Connected means keys visible, frame within the lower display and preferredIme bound to
         * the target.
         */
        boolean connected() throws Exception {
            return keysVisible && !imeFrameOverflows(windows) && uuImeConnected();
        }
    }

    /** Tries to reuse an IME that is already showing on the lower display. */
    private boolean prepareExistingIme() throws Exception {
        // Visible keys are reused as they are. Without a placeholder, the focused editor is tapped
        // and up to four checks 40 ms apart follow.
        LowerImeLayout layout = new LowerImeLayout();
        if (layout.keysVisible) return layout.connected();
        if (!layout.placeholder) {
            AccessibilityNodeInfo editor = focusedLocalEditor();
            if (editor == null) return false;
            try {
                if (!editor.isEnabled() || !editor.isClickable()) return false;
                Rect bounds = new Rect();
                editor.getBoundsInScreen(bounds);
                selectIme(preferredIme);
                touchEditor(bounds, upperDisplayId);
                for (int i = 0; i < 4; i++) {
                    if (uuImeReady()) return true;
                    if (i < 3) SystemClock.sleep(40);
                }
                return false;
            } finally {
                editor.recycle();
            }
        }
        // With a placeholder, the Thor route hides the direct IME and reselects preferredIme;
        // other routes restore the single IME.
        if (allowAynRouting) try {
            selectDirect();
            directVisibility(false);
        } finally {
            selectIme(preferredIme);
        }
        else restoreSingleIme();
        return uuImeReady();
    }

    /**
     * Checks the connection up to 15 times, 100 ms apart; the editor is tapped again at attempt 2
     * and refocused at attempt 6 in keyboard mode.
     */
    private boolean waitImeConnected(AccessibilityNodeInfo expectedEditor) throws Exception {
        for (int attempt = 0; attempt < 15; attempt++) {
            if (uuImeConnected()) return true;
            if (attempt == 2 && allowAynRouting && expectedEditor != null) {
                reconnectFocusedEditor(expectedEditor);
            }
            // The refocus applies only to local editors that still have focus and can be focused
            // on the upper display.
            if (attempt == 6 && localKeyboard && allowAynRouting &&
                    expectedEditor != null &&
                    !EditorTargets.isRemoteView(remotePackage,
                            expectedEditor.getViewIdResourceName())) {
                AccessibilityNodeInfo current = focusedLocalEditor();
                if (current != null) try {
                    if (current.equals(expectedEditor) && focusCurrentUpper(true) &&
                            current.performAction(AccessibilityNodeInfo.ACTION_CLEAR_FOCUS))
                        current.performAction(AccessibilityNodeInfo.ACTION_FOCUS);
                } finally {
                    current.recycle();
                }
            }
            SystemClock.sleep(100);
        }
        return false;
    }

    /**
     * Reads the input method dump for preferredIme bound to remotePackage on the upper display, on
     * the display chosen by computerImeOnEditorDisplay.
     */
    private boolean uuImeConnected() throws Exception {
        return ImeConnectionState.ready(run("/system/bin/dumpsys", "input_method"),
                preferredIme, remotePackage, upperDisplayId,
                computerImeOnEditorDisplay() ? upperDisplayId : lowerDisplayId);
    }

    private boolean uuImeReady() throws Exception {
        return new LowerImeLayout().connected();
    }

    /** Reports whether the IME window is wider than the lower display. */
    private boolean imeFrameOverflows(String windows) {
        // Errors or a missing lower display count as no overflow.
        if (serviceContext == null) return false;
        try {
            DisplayManager manager = serviceContext.getSystemService(DisplayManager.class);
            android.view.Display display = manager == null ? null :
                    manager.getDisplay(lowerDisplayId);
            if (display == null || !display.isValid() ||
                    display.getDisplayId() != lowerDisplayId) return false;
            DisplayMetrics metrics = new DisplayMetrics();
            display.getRealMetrics(metrics);
            // The lower display's real width is the limit against which the IME window's
            // horizontal bounds are checked.
            return ImeWindowState.horizontalBounds(windows, preferredIme, lowerDisplayId,
                    metrics.widthPixels) == ImeWindowState.HorizontalBounds.OVERFLOW;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * The direct IME is enabled before selection, so ime set can pick it.
     */
    private void selectDirect() throws Exception {
        run("/system/bin/ime", "enable", DirectIme.ID);
        selectIme(DirectIme.ID);
    }

    private void directVisibility(boolean visible) throws Exception {
        directVisibility(visible, remotePackage);
    }

    private void directVisibility(boolean visible, String expectedPackage) throws Exception {
        directVisibility(visible, expectedPackage, false);
    }

    private void directVisibility(boolean visible, String expectedPackage, boolean requireEditor)
            throws Exception {
        directVisibility(visible, expectedPackage, requireEditor, null);
    }

    /**
     * Asks the direct IME up to 15 times; the editor is tapped again at attempt 3. A hide that is
     * not required returns as soon as no IME is visible.
     */
    private void directVisibility(boolean visible, String expectedPackage, boolean requireEditor,
            AccessibilityNodeInfo expectedEditor) throws Exception {
        for (int attempt = 0; attempt < 15; attempt++) {
            if (requestDirectVisibility(visible, expectedPackage, requireEditor)) return;
            if (attempt == 3 && allowAynRouting && expectedEditor != null)
                reconnectFocusedEditor(expectedEditor);
            // Waiting continues only for a show, a required editor or a still visible IME;
            // otherwise the hide is treated as done.
            if (visible || requireEditor || imeVisible()) SystemClock.sleep(100);
            else return;
        }
        throw new IllegalStateException("输入服务尚未就绪，请再点一次模式标签");
    }

    /** Taps the focused editor again if it is still the expected one. */
    private void reconnectFocusedEditor(AccessibilityNodeInfo expectedEditor) throws Exception {
        // Taps again only if the same editor is still focused, ending with a cancel so no click is
        // delivered.
        AccessibilityNodeInfo current = focusedLocalEditor();
        if (current == null) return;
        try {
            if (!current.equals(expectedEditor)) return;
            Rect bounds = new Rect();
            current.getBoundsInScreen(bounds);
            touchEditor(bounds, upperDisplayId, MotionEvent.ACTION_CANCEL);
        } finally {
            current.recycle();
        }
    }

    /**
     * Sends a foreground broadcast to this package's direct IME receiver with show, the preferred
     * IME, the editor package and requireEditor; result=1 in the output means accepted.
     */
    private boolean requestDirectVisibility(boolean visible, String expectedPackage,
            boolean requireEditor) throws Exception {
        String result = run("/system/bin/am", "broadcast", "--user", "current", "--receiver-foreground",
                "-a", "io.github.dalmedex.CONTROL_DIRECT_IME", "-p", "io.github.dalmedex",
                "--ez", "show", visible ? "true" : "false", "--es", "target", preferredIme,
                "--es", "editorPackage", expectedPackage,
                "--ez", "requireEditor", Boolean.toString(requireEditor));
        return result.contains("result=1");
    }

    /**
     * Hides the direct IME only when it is already default; any error reports false.
     */
    private boolean hideActiveDirectIme() {
        try {
            String current = run("/system/bin/settings", "get", "secure", "default_input_method")
                    .trim();
            return DirectIme.ID.equals(current) &&
                    requestDirectVisibility(false, remotePackage, false);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Without a lower route the single IME is restored. With a focused editor the direct IME hides
     * for it; otherwise input is handed to UU without a keyboard.
     */
    private void hideImeSafely() throws Exception {
        if (!lowerRoutingAvailable()) {
            restoreSingleIme();
            return;
        }
        AccessibilityNodeInfo editor = focusedLocalEditor();
        // On a hide failure preferredIme is selected again before rethrowing; the editor node is
        // recycled either way.
        if (editor != null) try {
            selectDirect();
            directVisibility(false, remotePackage, true, editor);
        } catch (Exception hideFailure) {
            try {
                selectIme(preferredIme);
            } catch (Exception restoreFailure) {
                hideFailure.addSuppressed(restoreFailure);
            }
            throw hideFailure;
        } finally {
            editor.recycle();
        }
        else handoffUuInput(false);
    }

    /**
     * Selects the direct IME, activates the UU editor and sets visibility; any failure makes
     * preferredIme default again.
     */
    private void handoffUuInput(boolean keyboardVisible) throws Exception {
        selectDirect();
        try {
            activateUuEditor(keyboardVisible);
            directVisibility(keyboardVisible);
        } catch (Exception e) {
            try {
                selectIme(preferredIme);
            } catch (Exception restoreFailure) {
                e.addSuppressed(restoreFailure);
            }
            throw e;
        }
    }

    /**
     * Leaves keyboard mode and either shows the lower IME or switches to the lower touchpad.
     * Without lower routing, or a hide on the native route when no route is up, the single IME is
     * restored.
     */
    private String setImeVisible(boolean visible) throws Exception {
        return switchInput(() -> {
            boolean hadKeyboard = localKeyboard;
            localKeyboard = false;
            focusUpper();
            if (!lowerRoutingAvailable() || nativeImeRouting && !visible && !lowerRouting) {
                mouseRoute = MouseRoute.SYSTEM;
                devices.closeKeyboard();
                restoreSingleIme();
                return visible ? "请点击输入框使用系统键盘" : "触控板已就绪";
            }
            if (visible) {
                // With no target, the touchpad is used instead, hiding a keyboard that was on.
                if (!hasKeyboardTarget()) return touchpadWithoutEditor(hadKeyboard);
                return openLowerIme();
            }
            return prepareLowerTouchpad(hadKeyboard);
        });
    }

    private String touchpadWithoutEditor() throws Exception {
        return touchpadWithoutEditor(false);
    }

    /**
     * The native route goes to the system touchpad; the Thor route prepares the lower touchpad.
     * Both report that an upper field is needed.
     */
    private String touchpadWithoutEditor(boolean hideLocalKeyboard) throws Exception {
        if (nativeImeRouting) useSystemTouchpad();
        else prepareLowerTouchpad(hideLocalKeyboard);
        return "先点上屏输入框";
    }

    private String prepareLowerTouchpad() throws Exception {
        return prepareLowerTouchpad(false);
    }

    /**
     * Hides local composition through the direct IME, except for UU with a visible editor and no
     * local focus, which uses the UU hide path.
     */
    private void hideLocalComposition() throws Exception {
        AccessibilityNodeInfo editor = focusedLocalEditor();
        try {
            if (editor != null || !UU.equals(remotePackage) || !hasUuEditor()) {
                selectDirect();
                try {
                    directVisibility(false, remotePackage, editor != null, editor);
                } finally {
                    selectIme(preferredIme);
                }
                return;
            }
        } finally {
            if (editor != null) editor.recycle();
        }
        if (!hideActiveDirectIme()) hideImeSafely();
    }

    /**
     * Closes the keyboard device, starts routing under the hard-keyboard setting and hides any
     * IME; the hard-keyboard route ends if routing fails to start.
     */
    private String prepareLowerTouchpad(boolean hideLocalKeyboard) throws Exception {
        if (hideLocalKeyboard) hideLocalComposition();
        devices.closeKeyboard();
        mouseRoute = MouseRoute.SYSTEM;
        hardKeyboardIme.beginRoute("1");
        try {
            beginLowerRouting();
        } catch (Exception failure) {
            hardKeyboardIme.endRoute();
            throw failure;
        }
        AccessibilityNodeInfo editor = focusedLocalEditor();
        // For UU with only its own editor visible, its keyboard is closed and the canvas focused.
        if (editor == null && UU.equals(remotePackage) && hasUuEditor()) {
            if (!hideActiveDirectIme()) hideImeSafely();
            closeUuNativeKeyboard();
            focusUuView("deviceInputView");
            return "已收起键盘";
        }
        try {
            boolean directDefault = DirectIme.ID.equals(run("/system/bin/settings", "get", "secure",
                    "default_input_method").trim());
            // A visible IME or selected direct IME is hidden through the direct IME, then
            // preferredIme is made default again.
            if (imeVisible() || directDefault) {
                if (!directDefault) selectDirect();
                try {
                    directVisibility(false, remotePackage, false, editor);
                } finally {
                    selectIme(preferredIme);
                }
            }
        } finally {
            if (editor != null) editor.recycle();
        }
        return "触控板已就绪";
    }

    /**
     * Starts routing, reuses a connected IME if present, otherwise hands input to UU with the
     * keyboard shown and waits for the connection.
     */
    private String openLowerIme() throws Exception {
        devices.closeKeyboard();
        hardKeyboardIme.beginRoute("1");
        try {
            beginLowerRouting();
        } catch (Exception failure) {
            hardKeyboardIme.endRoute();
            throw failure;
        }
        prepareEditorMouse();
        if (prepareExistingIme()) return "输入连接已就绪";
        try {
            handoffUuInput(true);
        } catch (UpperEditorMissing noEditor) {
            // A missing editor with suppressed cleanup errors is rethrown; a plain one switches to
            // the touchpad.
            if (noEditor.getSuppressed().length != 0) throw noEditor;
            focusUpper();
            return touchpadWithoutEditor();
        }
        prepareEditorMouse();
        // When no connection comes, the direct IME is hidden and preferredIme selected again
        // before the failure.
        if (waitImeConnected(null)) return "输入连接已就绪";
        try {
            selectDirect();
            directVisibility(false);
        } finally {
            selectIme(preferredIme);
        }
        throw new IllegalStateException("输入法尚未连接到上屏输入框，请点“打开键盘”重试");
    }

    /** Routes the mouse to UU's remote canvas when no local editor is focused. */
    private void prepareEditorMouse() throws Exception {
        // Local editors and non-UU targets use the system pointer.
        if (hasLocalEditor() || !UU.equals(remotePackage)) {
            mouseRoute = MouseRoute.SYSTEM;
            return;
        }
        AccessibilityNodeInfo root = findUuRoot(getAutomation());
        if (root == null) throw new IllegalStateException("请先连接 UU 远程桌面");
        Rect target = null;
        try {
            for (AccessibilityNodeInfo view : root.findAccessibilityNodeInfosByViewId(
                    "com.netease.uuremote:id/deviceInputView")) {
                try {
                    Rect bounds = new Rect();
                    view.getBoundsInScreen(bounds);
                    if (view.isVisibleToUser() && bounds.width() > 1 && bounds.height() > 1)
                        target = bounds;
                } finally {
                    view.recycle();
                }
            }
            // With no canvas but a visible inputView the mouse is suspended; with neither the call
            // fails.
            if (target == null && visibleUuView(root, "inputView")) {
                mouseRoute = MouseRoute.SUSPENDED;
                return;
            }
        } finally {
            root.recycle();
        }
        // The last visible canvas larger than 1 pixel in both directions becomes the mouse target.
        if (target == null) throw new IllegalStateException("未找到远控鼠标区域");
        devices.editorTarget(target);
        mouseRoute = MouseRoute.EDITOR;
    }

    /**
     * Tells the owner through callback 8 when the upper display's foreground moved away from
     * remotePackage; only with two displays and, on API 33 and later, only for events on the upper
     * display.
     */
    private synchronized void upperWindowChanged(AccessibilityEvent event) {
        if (disposed || sessionOwner == null || upperDisplayId == lowerDisplayId ||
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && event.getDisplayId() != upperDisplayId) return;
        try {
            // Without a native gamepad route, a single-window event from another package is
            // enough; window list changes check the top task instead.
            if (event.getEventType() != AccessibilityEvent.TYPE_WINDOWS_CHANGED &&
                    nativeGamepadPanel == null) {
                if (event.getPackageName() == null ||
                        remotePackage.contentEquals(event.getPackageName())) return;
            } else {
                // No top task is only reported while a native route is active.
                android.app.ActivityManager.RunningTaskInfo task = foregroundTask();
                if (task == null || task.topActivity == null) {
                    if (nativeGamepadPanel == null) return;
                } else if (remotePackage.equals(task.topActivity.getPackageName())) return;
            }
            notifyOwner(Bridge.UPPER_WINDOW_CHANGED);
        } catch (Exception e) {
            Log.w("DalmeDex", "Cannot notify foreground change", e);
        }
    }

    /**
     * Creates the UiAutomation once, on its own handler thread, with calling identity cleared;
     * later calls return the same instance.
     */
    private UiAutomation getAutomation() throws Exception {
        if (automation != null) return automation;
        long identity = Binder.clearCallingIdentity();
        HandlerThread thread = new HandlerThread("DalmeDex-UI");
        thread.start();
        UiAutomation created = null;
        try {
            Class<?> connectionType = Class.forName("android.app.IUiAutomationConnection");
            Object connection = Class.forName("android.app.UiAutomationConnection")
                    .getConstructor().newInstance();
            created = UiAutomation.class.getConstructor(Looper.class, connectionType)
                    .newInstance(thread.getLooper(), connection);
            // Connects without suppressing other accessibility services, then asks for interactive
            // windows and view ids, which the window and id lookups here need.
            UiAutomation.class.getMethod("connect", int.class).invoke(created,
                    UiAutomation.FLAG_DONT_SUPPRESS_ACCESSIBILITY_SERVICES);
            AccessibilityServiceInfo service = created.getServiceInfo();
            service.flags |= AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS |
                    AccessibilityServiceInfo.FLAG_REPORT_VIEW_IDS;
            created.setServiceInfo(service);
            // Window and focus events mark the editor target dirty and wake the routing session.
            created.setOnAccessibilityEventListener(event -> {
                int type = event.getEventType();
                if (type == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED ||
                        type == AccessibilityEvent.TYPE_WINDOWS_CHANGED)
                    upperWindowChanged(event);
                LowerRoutingSession captured = routingSession;
                if (type == AccessibilityEvent.TYPE_WINDOWS_CHANGED ||
                        type == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED ||
                        type == AccessibilityEvent.TYPE_VIEW_FOCUSED) {
                    editorTargetDirty = true;
                    if (captured != null) captured.checkSoon();
                }
            });
            // Fields are set only after everything succeeded, so a failure leaves automation null
            // and the next call retries.
            automationThread = thread;
            automation = created;
            return created;
        } catch (Exception failure) {
            // A failed disconnect marks the service for restart and closes it; an unmanaged
            // process exits with status 1.
            if (created != null) try {
                UiAutomation.class.getMethod("disconnect").invoke(created);
            } catch (Exception disconnectFailure) {
                automationCleanupFailed = true;
                Log.e("DalmeDex", "Cannot release failed input automation", disconnectFailure);
            }
            thread.quitSafely();
            if (automationCleanupFailed) {
                closeManaged(false);
                if (!managed) System.exit(1);
            }
            throw failure;
        } finally {
            Binder.restoreCallingIdentity(identity);
        }
    }

    /** Before API 30 only the default display's windows are available. */
    static SparseArray<java.util.List<AccessibilityWindowInfo>> windowsOnDisplays(
            UiAutomation automation) {
        // API 30 and later return every display; earlier levels list only the default display's
        // windows under its id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) return automation.getWindowsOnAllDisplays();
        SparseArray<java.util.List<AccessibilityWindowInfo>> result = new SparseArray<>();
        result.put(android.view.Display.DEFAULT_DISPLAY, automation.getWindows());
        return result;
    }

    /**
     * Searches the upper display in three passes: focused windows, then active, then any
     * application window.
     */
    private AccessibilityNodeInfo findUuRoot(UiAutomation local) {
        java.util.List<AccessibilityWindowInfo> displays = windowsOnDisplays(local).get(upperDisplayId);
        if (displays == null) return null;
        // Prefer the focused window, then the active one, then the first application window.
        for (int pass = 0; pass < 3; pass++) {
            for (AccessibilityWindowInfo window : displays) {
                int type = window.getType();
                // Passes 0 and 1 accept application and system windows; pass 2 accepts only
                // application windows.
                if (type != AccessibilityWindowInfo.TYPE_APPLICATION &&
                        (pass == 2 || type != AccessibilityWindowInfo.TYPE_SYSTEM) ||
                        pass == 0 && !window.isFocused() || pass == 1 && !window.isActive()) continue;
                AccessibilityNodeInfo root = window.getRoot();
                if (root != null) {
                    if (remotePackage.contentEquals(
                            root.getPackageName() == null ? "" : root.getPackageName()))
                        return root;
                    root.recycle();
                }
                // The first window passing a pass's filter decides: its root is returned when it
                // belongs to remotePackage, otherwise null is returned without trying later
                // windows or passes.
                return null;
            }
        }
        return null;
    }

    /** Returns the input-focused node, looking inside a focused WebView for its edit field. */
    private static AccessibilityNodeInfo focusedInput(AccessibilityNodeInfo root) {
        // Non-WebView or editable focus is returned as is; a focused WebView is searched for an
        // editable child.
        AccessibilityNodeInfo focused = root.findFocus(AccessibilityNodeInfo.FOCUS_INPUT);
        if (focused == null || focused.isEditable() || !"android.webkit.WebView"
                .contentEquals(focused.getClassName() == null ? "" : focused.getClassName()))
            return focused;
        try {
            CharSequence rootPackage = root.getPackageName();
            // The search is capped at 128 nodes and 150 ms.
            return rootPackage == null ? null : focusedWebField(focused, rootPackage.toString(),
                    new int[] { 128 }, SystemClock.uptimeMillis() + 150);
        } finally {
            focused.recycle();
        }
    }

    /** Bounded search for a focused editable descendant. */
    private static AccessibilityNodeInfo focusedWebField(AccessibilityNodeInfo parent,
            String packageName, int[] nodesLeft, long deadline) {
        // Only visible children of the root's package are visited; the node budget and deadline
        // stop the walk early.
        int children = parent.getChildCount();
        for (int i = 0; i < children && --nodesLeft[0] >= 0 &&
                SystemClock.uptimeMillis() < deadline; i++) {
            AccessibilityNodeInfo child = parent.getChild(i);
            if (child == null) continue;
            boolean keep = false;
            try {
                if (!packageName.equals(child.getPackageName()) ||
                        !child.isVisibleToUser()) continue;
                keep = child.isFocused() && child.isEditable() && child.isEnabled();
                if (keep) return child;
                AccessibilityNodeInfo descendant = focusedWebField(child, packageName, nodesLeft, deadline);
                if (descendant != null) return descendant;
            } finally {
                // Every child except the returned one is recycled.
                if (!keep) child.recycle();
            }
        }
        return null;
    }

    /**
     * Returns the focused editable, visible, non-empty input of the remotePackage window that is
     * not a remote view, or null.
     */
    private AccessibilityNodeInfo focusedLocalEditor() throws Exception {
        AccessibilityNodeInfo root = findUuRoot(getAutomation());
        if (root == null) return null;
        try {
            AccessibilityNodeInfo focused = focusedInput(root);
            if (focused == null) return null;
            Rect bounds = new Rect();
            focused.getBoundsInScreen(bounds);
            if (focused.isEditable() && focused.isVisibleToUser() && !bounds.isEmpty() &&
                    !EditorTargets.isRemoteView(remotePackage, focused.getViewIdResourceName()))
                return focused;
            focused.recycle();
            return null;
        } finally {
            root.recycle();
        }
    }

    /**
     * True when such an editor exists; the node is recycled at once.
     */
    private boolean hasLocalEditor() throws Exception {
        AccessibilityNodeInfo editor = focusedLocalEditor();
        if (editor == null) return false;
        editor.recycle();
        return true;
    }

    /**
     * Releases everything during close; each step catches and logs its own errors so later steps
     * still run.
     */
    private void cleanup(boolean explicit) {
        try {
            stopGamepad();
        } catch (Exception e) {
            Log.w("DalmeDex", "Gamepad release", e);
        }
        if (nativeGamepadPanel != null) {
            try {
                stopNativeGamepad();
            } catch (Exception e) {
                Log.w("DalmeDex", "Gamepad route restore", e);
            }
        }

        // Try the routing restore at most twice.
        String restoredImeTarget = null;
        // Up to two attempts; the loop ends as soon as lowerRouting is false.
        for (int restoreAttempt = 0; restoreAttempt < 2; restoreAttempt++) {
            try {
                // An explicit close with routing hides the direct IME and restores the computed
                // target, which is kept for the second attempt.
                if (explicit && lowerRouting) {
                    if (restoredImeTarget == null) restoredImeTarget = temporaryRestoreIme != null
                            ? temporaryRestoreIme
                            : changedIme && initialIme != null ? initialIme
                            : run("/system/bin/settings", "get", "secure", "default_input_method").trim();
                    hideAndRestore(restoredImeTarget);
                } else {
                    endLowerRouting();
                    // Otherwise routing ends and, with a persistent default, the relay replaces
                    // preferredIme or this app's IME.
                    if (persistentDefault) {
                        String current = run("/system/bin/settings", "get", "secure",
                                "default_input_method").trim();
                        if (current.equals(preferredIme) || AppIdentity.isOwnIme(current)) {
                            if (!current.equals(RelayIme.ID))
                                run("/system/bin/ime", "set", RelayIme.ID);
                            changedIme = false;
                        }
                    }
                }
            } catch (Exception restoreFailure) {
                Log.e("DalmeDex", "Cannot restore input location", restoreFailure);
            }
            if (!lowerRouting) break;
        }
        // The routing session is destroyed only here.
        if (routingSession != null) {
            routingSession.destroy();
            routingSession = null;
        }
        try { release(); } catch (Exception ignored) {}
        try {
            devices.close();
        } catch (Exception e) {
            Log.e("DalmeDex", "Cannot close input devices", e);
        }
        try {
            // A failed disconnect marks the service for restart.
            if (automation != null) UiAutomation.class.getMethod("disconnect").invoke(automation);
        } catch (Exception e) {
            automationCleanupFailed = true;
            Log.e("DalmeDex", "Cannot release input automation", e);
        }
        if (automationThread != null) automationThread.quitSafely();
        try {
            String current = run("/system/bin/settings", "get", "secure",
                    "default_input_method").trim();
            // The final IME restore uses the temporary target first, then initialIme, and only
            // replaces preferredIme, the direct IME or the relay, and never with
            // persistentDefault.
            String restore = temporaryRestoreIme != null ? temporaryRestoreIme : initialIme;
            if ((changedIme || temporaryRestoreIme != null) && restore != null && !persistentDefault &&
                    (current.equals(preferredIme) || current.equals(DirectIme.ID) ||
                            current.equals(RelayIme.ID)))
                run("/system/bin/ime", "set", restore);
        } catch (Exception ignored) {}
        try {
            // The hard-keyboard setting is restored last.
            hardKeyboardIme.restore();
        } catch (Exception ignored) {}
    }
}
