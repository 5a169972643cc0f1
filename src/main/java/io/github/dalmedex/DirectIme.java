/*
 * Turns the input method into a key pipe and a switcher: it shows no keyboard, writes pinned
 * hardware key events into the editor whose session it holds, and hands focus to another enabled
 * input method. The static deliverPinned reaches the one live instance through active, and deliver
 * keeps one chord of held keys per source and token before writing through the captured
 * InputConnection. Starting or finishing input first releases still-held keys, then cancels any
 * handoff and bumps inputGeneration so posted callbacks holding an older value do nothing. The
 * control broadcast arms or cancels a handoff that onWindowShown performs; onShowInputRequested
 * forwards local editors through RoutingClient and InputDock.
 */
package io.github.dalmedex;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.inputmethodservice.InputMethodService;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodInfo;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class DirectIme extends InputMethodService {
    /**
     * Action of the control broadcast; onCreate only accepts it from senders holding
     * android.permission.DUMP.
     */
    static final String CONTROL = "io.github.dalmedex.CONTROL_DIRECT_IME";
    static final String ID = AppIdentity.imeComponent(DirectIme.class);
    /**
     * Package name and connection are captured together in onStartInput, so deliver can reject
     * DOWNs meant for another package while still writing to this exact connection.
     */
    private static final class Editor {
        final String packageName; final InputConnection connection;
        Editor(String packageName, InputConnection connection) {
            this.packageName = packageName; this.connection = connection;
        }
    }

    /**
     * One group of keys held at once from one source and token. A strict DOWN opens it, later
     * events must carry the same source and token objects, and it closes when held becomes empty.
     */
    private static final class Chord {
        final IBinder source, token;
        final int inputGeneration, panelGeneration;
        /**
         * Key code to its latest DOWN, repeats included. Insertion order keeps press order, which
         * retireEditor relies on inside each group it releases.
         */
        final Map<Integer, KeyEvent> held = new LinkedHashMap<>();
        Chord(IBinder source, IBinder token, int inputGeneration, int panelGeneration) {
            this.source = source; this.token = token;
            this.inputGeneration = inputGeneration;
            this.panelGeneration = panelGeneration;
        }
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private Editor editor;
    private Chord chord;
    private String pendingTarget, pendingEditor;
    /**
     * Bumped by every cancelHandoff. Posted runnables and RoutingClient guards compare the value
     * they captured, so a new session or cancel voids them.
     */
    private volatile int inputGeneration;
    private boolean handoffPosted;
    private Runnable handoff;
    /**
     * localForwarding is true while a forward of a local editor is in flight, so repeated show
     * requests do not post it twice.
     */
    private volatile boolean destroyed, localForwarding;
    /**
     * Last created instance; onDestroy clears it only if it still points at that instance.
     */
    private static volatile DirectIme active;

    @Override @SuppressLint("UnspecifiedRegisterReceiverFlag")
    public void onCreate() {
        super.onCreate();
        // getWindow returns the input method's dialog, whose own getWindow gives the Window the
        // flag is set on.
        final Window window = getWindow().getWindow();
        // The IME window never takes touches.
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        active = this;
        RoutingClient.initialize(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The main handler makes onReceive run on the main thread, alongside the posted
            // handoff and forward callbacks. API 33 and later also require an explicit exported
            // flag.
            registerReceiver(control, new IntentFilter(CONTROL), "android.permission.DUMP", main,
                    Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(control, new IntentFilter(CONTROL), "android.permission.DUMP", main);
        }
    }
    /** Routes to the live IME; otherwise only runs the current-down check. */
    static boolean deliverPinned(KeyEvent raw, String packageName, IBinder source, IBinder token,
            boolean strict, int generation, int panelGeneration, java.util.function.BooleanSupplier stillDown) {
        // Read the volatile field once so the null check and the call use the same instance.
        DirectIme ime = active;
        if (ime == null) {
            // With no live instance a strict DOWN whose key is no longer down still throws;
            // everything else is refused with false.
            checkCurrentDown(raw, strict, stillDown);
            return false;
        }
        return ime.deliver(raw, packageName, source, token, strict, generation, panelGeneration, stillDown);
    }

    /**
     * Synchronized with onStartInput, onFinishInput and onDestroy, so editor and chord cannot
     * change mid-event. Quiet refusals return false; broken strict order throws. Example: strict
     * DOWN A repeat 0 opens a chord with held {A}; DOWN A repeat 1 with the same down time
     * replaces it; UP A removes it and closes the chord.
     */
    private synchronized boolean deliver(KeyEvent raw, String packageName, IBinder source,
            IBinder token, boolean strict, int generation, int panelGeneration,
            java.util.function.BooleanSupplier stillDown) {
        boolean down = raw.getAction() == KeyEvent.ACTION_DOWN;
        // Only DOWNs must match the editor package, so an UP for a held key still reaches the
        // editor.
        if (!checkCurrentDown(raw, strict, stillDown)
                || destroyed || active != this || editor == null
                || (down && !editor.packageName.equals(packageName))) return false;
        int code = raw.getKeyCode();
        // Non-strict events need an open chord whose source and token are the identical objects.
        if (!strict && (chord == null || chord.token != token || chord.source != source)) return false;
        if (down) {
            if (strict) {
                // A strict DOWN while a chord is open throws, so only the first press of a chord
                // is strict; later presses and repeats arrive non-strict.
                if (chord != null) throw new IllegalStateException("上一组按键尚未释放");
                if (raw.getRepeatCount() != 0) throw new IllegalArgumentException("按键重复次数无效");
                chord = new Chord(source, token, generation, panelGeneration);
            } else if (generation != chord.inputGeneration || panelGeneration != chord.panelGeneration) {
                return false;
            }
        }
        KeyEvent original = chord.held.get(code);
        // An UP for a key that is not held is dropped.
        if (original == null && !down) return false;
        // The same code must keep its down time; a different one means a different press.
        if (original != null && original.getDownTime() != raw.getDownTime()) {
            throw new IllegalArgumentException("按键顺序无效");
        }
        // A fresh press must have repeat 0 and a repeat must be one more than the stored one, e.g.
        // after repeat 2 only 3 is accepted.
        if (down && raw.getRepeatCount() != (original == null ? 0 : original.getRepeatCount() + 1)) {
            throw new IllegalArgumentException("按键重复次数无效");
        }
        // Stored before submit, so a DOWN that fails to send is still held and retireEditor later
        // sends its UP; an UP that fails likewise stays held.
        if (down) chord.held.put(code, raw);
        submit(editor.connection, raw);
        if (!down) {
            chord.held.remove(code);
            if (chord.held.isEmpty()) chord = null;
        }
        return true;
    }

    /**
     * Only DOWNs consult stillDown; UPs always pass so releases are never lost.
     */
    private static boolean checkCurrentDown(KeyEvent raw, boolean strict,
            java.util.function.BooleanSupplier stillDown) {
        if (raw.getAction() == KeyEvent.ACTION_DOWN && !stillDown.getAsBoolean()) {
            if (strict) throw new IllegalStateException("输入会话已变化");
            return false;
        }
        return true;
    }

    /**
     * A false return from sendKeyEvent becomes an exception, so callers never count an unconfirmed
     * key as delivered.
     */
    private static void submit(InputConnection target, KeyEvent raw) {
        if (!target.sendKeyEvent(raw)) {
            throw new IllegalStateException("输入连接未确认按键");
        }
    }

    private void retireEditor() {
        // Release still-held keys, non-modifiers first, with the remaining modifiers as meta state.
        if (chord != null) {
            ArrayList<Integer> remaining = new ArrayList<>(chord.held.keySet());
            // Boolean order puts non-modifiers (false) first; the sort is stable, so press order
            // holds within each group.
            remaining.sort((a, b) -> Boolean.compare(HardwareKeyEvents.modifierBit(a) != 0,
                    HardwareKeyEvents.modifierBit(b) != 0));
            for (int code : remaining) {
                KeyEvent down = chord.held.remove(code);
                // Meta state comes from the keys still held after this one is removed. With Shift
                // and A held, A goes up with Shift meta, then Shift goes up with meta 0.
                int meta = 0;
                for (int held : chord.held.keySet()) {
                    meta |= HardwareKeyEvents.modifierBit(held);
                }
                KeyEvent up = new KeyEvent(down.getDownTime(), SystemClock.uptimeMillis(),
                        KeyEvent.ACTION_UP, code, 0, KeyEvent.normalizeMetaState(meta),
                        down.getDeviceId(), down.getScanCode(), down.getFlags(),
                        down.getSource());
                // A failed release is logged and the loop continues, so one bad key cannot keep
                // the others held.
                try {
                    submit(editor.connection, up);
                } catch (RuntimeException ignored) {
                    DiagnosticLog.record("control_release", ignored);
                }
            }
            chord = null;
        }
        // The editor is dropped even when no chord was open.
        editor = null;
    }

    /**
     * A handoff is valid only while a target is pending, the picker is not suspended, a session
     * with a connection is live and its package equals the editor named in the broadcast.
     */
    private boolean handoffValid() {
        EditorInfo live = getCurrentInputEditorInfo();
        return pendingTarget != null && !RoutingClient.pickerSuspended && getCurrentInputStarted()
                && getCurrentInputConnection() != null && live != null
                && pendingEditor.equals(live.packageName);
    }

    private void cancelHandoff() {
        // The bump voids every runnable and guard that captured the old generation.
        inputGeneration++;
        pendingTarget = pendingEditor = null;
        handoffPosted = false;
        localForwarding = false;
        if (handoff != null) {
            main.removeCallbacks(handoff);
            handoff = null;
        }
    }

    @Override
    public synchronized void onStartInput(EditorInfo attribute, boolean restarting) {
        // Releases go to the previous editor's stored connection before a new one is captured.
        retireEditor();
        cancelHandoff();
        super.onStartInput(attribute, restarting);
        InputConnection connection = getCurrentInputConnection();
        // Capture both values only after the new session has started.
        if (attribute != null && attribute.packageName != null && connection != null) {
            editor = new Editor(attribute.packageName, connection);
        }
    }

    @Override public synchronized void onFinishInput() {
        retireEditor();
        cancelHandoff();
        super.onFinishInput();
    }

    /**
     * Returning true shows the window. An armed handoff shows it so onWindowShown can switch;
     * otherwise only a started local editor may start a forward.
     */
    @Override public boolean onShowInputRequested(int flags, boolean configChange) {
        if (destroyed || RoutingClient.pickerSuspended) return false;
        if (handoffValid()) return true;
        EditorInfo current = getCurrentInputEditorInfo();
        if (!getCurrentInputStarted() || getCurrentInputConnection() == null
                || !EditorTargets.isLocal(this, current)) return false;
        if (PanelSession.blocksEditorForward(current.packageName)) {
            // A blocked package also stops a forward already under way.
            if (localForwarding) cancelHandoff();
            return false;
        }
        // A forward is already pending; keep the window showing without posting another.
        if (localForwarding) return true;
        localForwarding = true;
        final int generation = inputGeneration;
        // Forwarding runs after this show request has returned.
        main.post(() -> forwardLocal(current, generation));
        return true;
    }

    /**
     * EditorInfo is compared by identity, so any restarted session fails the check even for the
     * same package.
     */
    private boolean localCurrent(EditorInfo expected, int generation) {
        return !destroyed && generation == inputGeneration && localForwarding
                && !RoutingClient.pickerSuspended
                && getCurrentInputStarted() && getCurrentInputConnection() != null
                && getCurrentInputEditorInfo() == expected;
    }

    /**
     * Two paths. With the upper panel in use it switches at once; otherwise it records the picker
     * name, asks PanelSession to forward, applies routing, opens InputDock and only then switches.
     * Every async step rechecks localCurrent and valid because the session can change in between.
     */
    private void forwardLocal(EditorInfo expected, int generation) {
        if (!localCurrent(expected, generation)) return;
        if (PanelSession.blocksEditorForward(expected.packageName)) {
            cancelHandoff();
            return;
        }
        InputMethodInfo target = ImePreferences.resolve(this);
        if (target == null) {
            localFailed(expected, false, "请先在系统设置中启用一个输入法");
            return;
        }
        String targetId = target.getId();
        if (PanelSession.usesUpperPanel(this)) {
            try { switchInputMethod(targetId); }
            catch (RuntimeException failure) {
                localFailed(expected, false, "未能打开常用输入法，请再点一次输入框");
            }
            return;
        }
        ImePreferences.updatePickerName(this, targetId);
        boolean upperApp = PanelSession.forwardEditor(expected.packageName, targetId);
        // When PanelSession reports an upper-app forward, its own guard decides validity;
        // otherwise the forward stays valid only while the upper panel is not in use.
        java.util.function.BooleanSupplier valid = upperApp
                ? PanelSession.editorForwardGuard(expected.packageName)
                : () -> !PanelSession.usesUpperPanel(this);
        // The guard lets RoutingClient drop the work once the instance is destroyed, the
        // generation moves or the picker is suspended.
        RoutingClient.apply(targetId, false, () -> !destroyed
                && generation == inputGeneration && localForwarding
                && !RoutingClient.pickerSuspended && valid.getAsBoolean(), error -> {
            if (!localCurrent(expected, generation)) return;
            if (!valid.getAsBoolean()) { localForwarding = false; return; }
            if (error != null) {
                localFailed(expected, upperApp, error);
                return;
            }
            // The second argument is false only for the system settings package.
            InputDock.openFromIme(getApplicationContext(),
                    !"com.android.settings".equals(expected.packageName), () -> {
                if (!localCurrent(expected, generation)) return;
                if (!valid.getAsBoolean()) { localForwarding = false; return; }
                try {
                    switchInputMethod(targetId);
                    if (upperApp) PanelSession.editorForwarded(expected.packageName);
                } catch (RuntimeException switchFailure) {
                    localFailed(expected, upperApp, "未能打开常用输入法，请再点一次输入框");
                }
            });
        });
    }

    /**
     * Clears the forward flag first so a later show request can retry, reports an editor forward
     * to PanelSession, hides the window and shows the message.
     */
    private void localFailed(EditorInfo expected, boolean editorForward, String message) {
        localForwarding = false;
        if (editorForward) PanelSession.editorForwardFailed(expected.packageName, message);
        requestHideSelf(0);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override public void onWindowShown() {
        super.onWindowShown();
        if (!handoffValid()) return;
        // handoffPosted keeps each armed handoff to one post; cancelHandoff resets it.
        if (handoffPosted) return;
        handoffPosted = true;
        final int generation = inputGeneration;
        handoff = () -> {
            handoff = null;
            // Rechecked on the main thread, since the session or target may have changed after
            // posting.
            if (generation != inputGeneration || !handoffValid()) return;
            try {
                switchInputMethod(pendingTarget);
            } catch (RuntimeException failure) {
                // On a failed switch the handoff is dropped and the window hidden rather than left
                // open with no keyboard.
                cancelHandoff();
                requestHideSelf(0);
            }
        };
        main.post(handoff);
    }

    @Override public boolean onEvaluateInputViewShown() {
        super.onEvaluateInputViewShown();
        // The base result is ignored; the view counts as shown only while a handoff is armed or a
        // local forward is pending.
        return handoffValid() || localForwarding && !RoutingClient.pickerSuspended;
    }

    @Override public boolean onEvaluateFullscreenMode() { return false; }

    @Override public synchronized void onDestroy() {
        // Set first so guards and posted callbacks still queued see the instance as gone.
        destroyed = true;
        retireEditor();
        if (active == this) active = null;
        cancelHandoff();
        unregisterReceiver(control);
        super.onDestroy();
    }

    private final BroadcastReceiver control = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if (!CONTROL.equals(intent.getAction())) return;
            boolean show = intent.getBooleanExtra("show", false);
            String requestedEditor = intent.getStringExtra("editorPackage");
            // Showing, or a request that sets requireEditor, only proceeds when the live session
            // belongs to the named editor package.
            if (show || intent.getBooleanExtra("requireEditor", false)) {
                EditorInfo live = getCurrentInputEditorInfo();
                if (!getCurrentInputStarted() || getCurrentInputConnection() == null
                        || live == null || requestedEditor == null
                        || !requestedEditor.equals(live.packageName)) return;
                boolean externalBridge = "com.netease.uuremote".equals(requestedEditor);
                // Showing is refused for TYPE_NULL editors, except the one package treated as an
                // external bridge.
                if (show && live.inputType == InputType.TYPE_NULL && !externalBridge) return;
            }
            if (!show) {
                cancelHandoff();
                requestHideSelf(0);
                // Result code 1 acknowledges the ordered broadcast; an ignored request leaves the
                // result unchanged.
                setResultCode(1);
                return;
            }
            String target = intent.getStringExtra("target");
            // The target must be an enabled input method; any old handoff is then cancelled before
            // the new one is armed and shown.
            if (!ImePreferences.isEnabledTarget(DirectIme.this, target)) return;
            cancelHandoff();
            pendingTarget = target;
            pendingEditor = requestedEditor;
            requestShowSelf(0);
            setResultCode(1);
        }
    };
}
