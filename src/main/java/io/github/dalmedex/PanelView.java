/*
 * Draws a control panel in density-independent units (title bar with clock and battery, mode tabs,
 * a touchpad surface, an on-screen keyboard) and turns touches into calls on the Actions callback.
 * The owner pushes connection and input state through the setters. Each setter cancels any touch
 * in progress, where needed, and marks the cached layout stale. ensureLayout rebuilds PanelLayout
 * and the ordered hit list lazily, from drawing, touch and accessibility entry points.
 * onTouchEvent sends pad touches to TouchpadGesture and other touches to hit targets through
 * downKey and upKey, and keyboard keys go through KeyboardInput to actions.key. PanelAccessibility
 * publishes the same hit list as virtual accessibility nodes. All state is touched only on the
 * main looper.
 */
package io.github.dalmedex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.view.HapticFeedbackConstants;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

import java.text.Bidi;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Every entry point (setters, drawing, touch, hover, accessibility actions, broadcasts) runs on
 * the main thread, and both handlers below are bound to the main looper, so no field here is
 * guarded by a lock.
 */
final class PanelView extends View {
    /**
     * Theme colours copied from Appearance in applyPreferences. They are reassigned whenever
     * preferences are reapplied, so draw code must read them at draw time rather than cache them.
     */
    private int BG;
    private int CARD;
    private int KEY;
    private int TEXT;
    private int MUTED;
    private int ACCENT;
    private int LINE;
    private int RIGHT_DOT;
    /**
     * Chooses the near-white core colour for lightning in dark themes; light themes use the accent
     * for both passes.
     */
    private boolean darkUi;
    /**
     * Gates both the lightning trail from spark and the strike on button presses; applyPreferences
     * clears live lightning when this turns off.
     */
    private boolean padEffects;
    /**
     * Index of the highlighted mode tab. setMode never stores 2 here, so in input mode the tab
     * still reflects whether pad (0) or keyboard (1) was last shown.
     */
    int selectedPage() {
        return selectedPage;
    }

    /**
     * Input mode (2) leaves selectedPage untouched. ensureLayout reads selectedPage == 1 in input
     * mode to keep showing keyboard content while the IME is hidden.
     */
    private void setMode(int next) {
        if (next != MODE_INPUT) selectedPage = next;
        mode = next;
    }

    /**
     * Callbacks into the owner. key() receives action 0 for down and 1 for up, matching
     * KeyEvent.ACTION_DOWN and ACTION_UP. button() receives BTN_LEFT (1) or BTN_RIGHT (2) from the
     * panel buttons, or whatever flags TouchpadGesture chooses for pad clicks.
     */
    interface Actions {
        void setup();
        void openShizuku();
        void mode(int mode);
        void ime();
        void exit();
        void move(float dx, float dy);
        void scroll(float dx, float dy);
        default void pinch(float scale) {}
        default void switchWindow(boolean next) {}
        void button(int flags, boolean down);
        void key(int code, int action, int metaState);
        void release();
        void openSettings();
        void chooseTemporaryIme();
        void keyboardMode(boolean enabled);
        default void gamepadAvailability(boolean available) {}
        void cornerRightClick(boolean enabled);
        void pointerSpeed(float speed);
    }
    /**
     * One Paint shared by every draw helper. Each helper sets its own colour, size and alignment
     * before drawing, and helpers that switch to STROKE restore FILL and reset the stroke width so
     * the next helper starts clean.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Rect labelBounds = new Rect();
    private final Path padClip = new Path();
    /**
     * Icon paths are built once around the origin in small unit coordinates and drawn after a
     * canvas translate and scale, so they never need rebuilding on resize.
     */
    private final Path chargingBolt = chargingBolt();
    private final Path gamepadOutline = gamepadOutline();
    private Drawable settingsIcon, imeSwitcherIcon;
    private final Actions actions;
    /**
     * handler carries key repeats, the 220 ms pending-key timer and the touchpad hold timer;
     * cancelTouches wipes it with removeCallbacksAndMessages(null). The hint fade and the shortcut
     * hide use hintHandler instead, so cancelling touches does not freeze those animations.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Handler hintHandler = new Handler(Looper.getMainLooper());
    private final Runnable hintFrame = this::invalidate;
    /**
     * Negative until drawPadHint first runs while the pad is visible and input is ready, so the
     * five-second hold is timed from when the hint is actually seen.
     */
    private long hintStartedAt = -1L;
    private boolean hintFinished;
    /**
     * Touch targets in layout units, rebuilt by ensureLayout. hit() returns the first entry that
     * contains a point, so insertion order decides which control wins when rectangles overlap.
     * Accessibility node ids are derived from these entries.
     */
    private final List<Hit> hits = new ArrayList<>();
    /**
     * Maps pointer id to the control that pointer holds down. Accessibility clicks use the fake
     * pointer id POINTER (-2), which never matches a real Android pointer id because those are
     * non-negative.
     */
    private final Map<Integer, Hit> pressing = new HashMap<>();
    private final PanelAccessibility accessibility = new PanelAccessibility();
    private final KeyboardInput keyboard;
    private final KeyFeedback feedback;
    private final TouchpadGesture gesture;
    /**
     * 0 is the touchpad, 1 the on-screen keyboard, 2 the input mode that shows the IME.
     */
    private int mode = MODE_PAD;
    private int selectedPage;
    private boolean ready, inputReady, localKeyboard;
    private boolean cornerRightClick;
    private boolean dragHaptics = true;
    private boolean reverseScroll;
    private boolean imeVisible;
    private boolean busy, singleScreen, remoteWaiting, remoteOnLower;
    private long busySince;
    private boolean keyboardOpening;
    private float scrollSpeed = 1f;
    private String speedLabel = "1×";
    /**
     * scale is the display density, so one layout unit is one dp. fontScale is the system font
     * scale but never below 1, and height is the usable height in dp after padding and
     * bottomOcclusion.
     */
    private float height = 540f, scale = 2f, speed = 1f, fontScale = 1f;
    private float pointerScaleX = 1f, pointerScaleY = 1f;
    private PanelLayout layout;
    /**
     * Pixels covered at the bottom of the view (for example by an IME); subtracted from the height
     * before layout, never negative.
     */
    private int bottomOcclusion;
    private int viewportLeft, viewportTop;
    private int keyboardLayer, keyboardPage;
    private boolean fullSheet;
    private boolean gamepadConnected;
    private boolean nativeGamepadMode, gamepadAvailable;
    /**
     * Pointer id of a keyboard touch whose key press is still deferred; -1 means none.
     */
    private int pendingPointer = -1;
    /**
     * Key under a deferred keyboard touch. The press is held back 220 ms so a horizontal swipe
     * starting on a key can switch sheets without typing; it is null when the finger moved or
     * input was not ready.
     */
    private Hit pendingKey;
    /**
     * Set once a swipe switched the sheet, so the rest of that touch sequence is swallowed until
     * the next ACTION_DOWN or ACTION_CANCEL.
     */
    private boolean consumingSwipe;
    private float pendingX, pendingY;
    /**
     * Uptime of the original touch down. commitPendingKey passes it to downKey so KeyboardInput
     * and the 400 ms repeat delay count from the real touch rather than from the commit.
     */
    private long pendingSince;
    private final Runnable holdKey = this::commitPendingKey;
    /**
     * Text of the shortcut toast and the uptime at which it expires; drawShortcut fades it out
     * over its last 180 ms.
     */
    private String shortcut = "";
    private long shortcutUntil;
    private final Runnable hideShortcut = () -> { shortcut = ""; invalidate(); };
    /**
     * Snapshot of the inputs the current layout was built from. mode is never negative, so writing
     * -1 to layoutMode is the idiom used throughout to force the next ensureLayout to rebuild.
     */
    private int layoutMode = -1, layoutContentMode = -1, layoutLayer = -1, layoutPage = -1;
    private boolean layoutReady, layoutLocal, layoutIme, layoutWaiting;
    private String status = "连接中", imeFullLabel = "常用输入法";
    /**
     * The title's width is measured at 14 sp × fontScale and passed to PanelLayout so the layout
     * can size the title area.
     */
    private static final String TITLE = "THOR de Chui";
    /**
     * observingDeviceStatus is true exactly while deviceChanges is registered, and
     * indicatorsVisible follows the aggregated visibility.
     */
    private boolean indicatorsVisible, observingDeviceStatus;
    /**
     * clockStyle values acted on here are "off", "system" and "12"; any other value uses a 24-hour
     * pattern. batteryStyle "off" hides the battery, "percent" adds text, and anything else draws
     * only the icon.
     */
    private String clockStyle = "system", batteryStyle = "icon";
    /**
     * The formatted clock split so a left-to-right time can be drawn as start, separator and end
     * with extra spacing around the separator; without a split, clockStart holds the whole text.
     */
    private String clock = "", clockStart = "", clockSeparator = "", clockEnd = "";
    /**
     * Ink width and draw offsets measured at CLOCK_MEASURE_SIZE; drawTitle multiplies them by size
     * / CLOCK_MEASURE_SIZE so the clock is measured only when its text changes.
     */
    private float clockInkWidth, clockStartX, clockSeparatorX, clockEndX;
    private static final float CLOCK_MEASURE_SIZE = 128f;
    private enum PowerState { BATTERY, PLUGGED, CHARGING, FULL }
    private PowerState powerState = PowerState.BATTERY;
    /**
     * -1 means no valid reading yet. Drawing, accessibility and hover all treat a negative value
     * as a hidden battery.
     */
    private int batteryPercent = -1;
    /**
     * A null key is delivered when preferences are cleared, so it rereads both the indicator
     * styles and the gamepad mode.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener panelPreferences = (preferences, key) -> {
        if (key == null || ToolbarIndicator.CLOCK.key.equals(key)
                || ToolbarIndicator.BATTERY.key.equals(key)) readIndicatorStyles();
        if (key == null || "gamepad.enabled".equals(key)) readGamepadMode();
    };
    /**
     * The flag check drops broadcasts that arrive after observeIndicators has decided to stop
     * observing.
     */
    private final BroadcastReceiver deviceChanges = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if (observingDeviceStatus) updateDeviceStatus(intent);
        }
    };
    private boolean imePickerExpanded;
    private final PadLightning lightning = new PadLightning();
    /**
     * Last touch point on the pad in layout units; button() uses it as the origin of the lightning
     * strike, and the up path updates it to the lift position.
     */
    private float sparkX, sparkY;
    /**
     * Pad rectangle in layout units. ensureLayout copies it from the layout and drawPadSurface
     * rewrites it on every draw; hit testing, the hint and accessibility read it.
     */
    private RectF pad = new RectF();

    /**
     * One touch target. code means a key code, a mouse button flag, a mode, layer or sheet index,
     * or a page step (-1 or 1), depending on kind. down drives the highlight, shortcut is the
     * toast text captured while the key is held, and repeat is the key-repeat runnable, if any.
     */
    private static final class Hit {
        RectF bounds;
        int code;
        int kind;
        boolean down;
        String shortcut;
        Runnable repeat;
        Hit(RectF bounds, int code, int kind) {
            this.bounds = bounds;
            this.code = code;
            this.kind = kind;
        }
    }

    /**
     * Builds feedback, keyboard and gesture before calling applyPreferences, because
     * applyPreferences reloads feedback and configures gesture.
     */
    PanelView(Context context, Actions actions) {
        super(context);
        this.actions = actions;
        setFocusable(false);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        feedback = new KeyFeedback(context);
        // KeyboardInput reports a boolean; it is mapped to action 0 for down and 1 for up before
        // reaching the owner.
        keyboard = new KeyboardInput((code, down, meta) -> {
            actions.key(code, down ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, meta);
            // A shortcut toast is prepared only for a non-modifier key pressed with Ctrl, Alt or
            // Meta, or for F1 to F12. Shift alone never triggers it, but it is named when
            // combined. Example: Ctrl and Shift held while C goes down gives "Ctrl + Shift + "
            // followed by the key's layout label.
            if (down && !ModifierKeys.isModifier(code)
                    && ((meta & (KeyEvent.META_CTRL_ON | KeyEvent.META_ALT_ON | KeyEvent.META_META_ON)) != 0
                    || code >= KeyEvent.KEYCODE_F1 && code <= KeyEvent.KEYCODE_F12)) {
                // Only a key still held by a finger and not yet labelled gets the text, so a
                // repeated down during one press keeps the first label; upKey shows it on a clean
                // release.
                for (Hit hit : pressing.values()) if (hit.kind == KIND_KEY && hit.code == code && hit.shortcut == null) {
                    for (PanelLayout.Key key : layout.keys) if (key.code == code) {
                        hit.shortcut = ((meta & KeyEvent.META_CTRL_ON) != 0 ? "Ctrl + " : "")
                                + ((meta & KeyEvent.META_ALT_ON) != 0 ? "Alt + " : "")
                                + ((meta & KeyEvent.META_META_ON) != 0 ? "⌘ + " : "")
                                + ((meta & KeyEvent.META_SHIFT_ON) != 0 ? "Shift + " : "")
                                + key.label;
                        break;
                    }
                }
            }
        });
        // The scaled touch slop lets TouchpadGesture tell taps from moves in the same raw pixel
        // coordinates it receives from onTouchEvent.
        gesture = new TouchpadGesture(ViewConfiguration.get(context).getScaledTouchSlop(),
                new TouchpadGesture.Output() {
                    @Override public void move(float dx, float dy) {
                        // Motion is multiplied by the user speed and the per-axis physical scale.
                        // Example: speed 1.5 with a scale of 1 turns dx 10 into 15.
                        actions.move(dx * speed * pointerScaleX, dy * speed * pointerScaleY);
                    }
                    @Override public void scroll(float dx, float dy) {
                        // Speed and direction folded into one factor. Example: scrollSpeed 2 with
                        // reverseScroll gives -2, so dy 3 is sent as -6.
                        float sign = scrollSpeed * (reverseScroll ? -1f : 1f);
                        actions.scroll(dx * sign, dy * sign);
                    }
                    @Override public void button(int flags, boolean down) {
                        actions.button(flags, down);
                        // Only presses draw a strike, at the last recorded touch point; releases
                        // send nothing visual.
                        if (down && padEffects) {
                            lightning.strike(sparkX, sparkY, SystemClock.uptimeMillis());
                            postInvalidateOnAnimation();
                        }
                    }
                    @Override public void pinch(float factor) { actions.pinch(factor); }
                    @Override public void switchWindow(boolean next) { actions.switchWindow(next); }
                    @Override public void dragging(boolean drag) {
                        // The vibration marks the start of a hold-to-drag. The invalidate runs on
                        // both start and end so the dragging label and the hint respond.
                        if (drag && dragHaptics) performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                        invalidate();
                    }
                });
        applyPreferences();
    }

    /**
     * Acts only when a style actually changed. It cancels touches because the title bar geometry
     * will move under any held finger, forces a layout rebuild, starts or stops the broadcast
     * receiver, and refreshes the clock text without touching the battery reading (a null intent).
     */
    private void readIndicatorStyles() {
        String clock = ToolbarIndicator.CLOCK.style(getContext());
        String battery = ToolbarIndicator.BATTERY.style(getContext());
        if (!clockStyle.equals(clock) || !batteryStyle.equals(battery)) {
            // Skipped while no layout exists, so the first read from the constructor does not call
            // actions.release() or reset input state.
            if (layout != null) cancelTouches();
            clockStyle = clock;
            batteryStyle = battery;
            layoutMode = -1;
            observeIndicators();
            if (observingDeviceStatus) updateDeviceStatus(null);
            invalidate();
            accessibility.changed();
        }
    }


    /**
     * Can be called again at any time to re-read every preference. The order matters: colours from
     * Appearance are copied into the fields only after the icons are built, which is why the IME
     * icon is tinted from appearance directly.
     */
    void applyPreferences() {
        readIndicatorStyles();
        restoreKeyboardSheet();
        readGamepadMode();
        feedback.reload();
        // Turning hints off also clears a toast that is currently on screen.
        if (!AppPreferences.flag(getContext(), "shortcutHints", true)) showShortcut("");
        padEffects = AppPreferences.flag(getContext(), PAD_EFFECTS, false);
        if (!padEffects) lightning.clear();
        Appearance appearance = new Appearance(getContext());
        darkUi = appearance.dark;
        settingsIcon = Appearance.gear(getContext(), appearance.text);
        imeSwitcherIcon = Appearance.imeSwitcher(getContext());
        // Tinted from appearance rather than BG/TEXT, because those fields still hold the previous
        // theme at this point. An expanded picker draws its button in the accent, hence the
        // inverse tint.
        imeSwitcherIcon.setTint(imePickerExpanded ? appearance.bg : appearance.text);
        BG = appearance.bg;
        CARD = appearance.card;
        KEY = appearance.key;
        TEXT = appearance.text;
        MUTED = appearance.muted;
        ACCENT = appearance.accent;
        LINE = appearance.line;
        RIGHT_DOT = appearance.rightDots;
        setBackgroundColor(BG);
        // Overwrites any speed picked with the in-panel speed button for this view.
        speed = AppPreferences.speed(getContext(), "pointerSpeed");
        updateSpeedLabel();
        scrollSpeed = AppPreferences.speed(getContext(), "scrollSpeed");
        reverseScroll = AppPreferences.flag(getContext(), "reverseScroll", false);
        gesture.setHoldDelayMs(AppPreferences.dragHoldMs(getContext()));
        dragHaptics = AppPreferences.flag(getContext(), "dragHaptics", true);
        cornerRightClick = AppPreferences.flag(getContext(), "cornerRightClick",
                true);
        // Readiness flags may have changed since the last publish, so availability is recomputed
        // here as well.
        publishGamepadAvailability();
        invalidate();
        accessibility.changed();
    }

    /**
     * Repeating the current value does not rebuild anything but still re-sends the current
     * availability to the owner, so a caller can use it to resynchronise.
     */
    void setGamepadConnected(boolean connected) {
        if (gamepadConnected == connected) { actions.gamepadAvailability(gamepadAvailable); return; }
        if (layout != null) cancelTouches();
        gamepadConnected = connected;
        // The gamepad button is laid out only when a pad is connected, so the layout must be
        // rebuilt.
        layoutMode = -1;
        publishGamepadAvailability();
        invalidate();
        accessibility.changed();
    }

    /**
     * Native mode means the bindings preference is off. The transitional status is written only
     * when the panel is connected, idle and not waiting, so it never hides a waiting or busy
     * status; confirmNativeGamepad later replaces it.
     */
    private void readGamepadMode() {
        boolean native_ = !GamepadBindings.enabled(getContext());
        if (nativeGamepadMode == native_) return;
        nativeGamepadMode = native_;
        if (gamepadConnected && ready && !remoteWaiting && !busy)
            setStatus(native_ ? "切换手柄中" : "快捷键模式");
        // Forced, so the owner is told again that the pad is available even when only the mode
        // flipped.
        publishGamepadAvailability(true);
        invalidate();
        accessibility.changed();
    }

    private void publishGamepadAvailability() { publishGamepadAvailability(false); }

    /**
     * Available requires a connected pad and a ready panel. In dual-screen bindings mode that is
     * enough, even while busy. In native mode or single-screen mode it also needs inputReady, not
     * busy and not waiting. force re-sends only a true value; a false value is sent only on
     * change.
     */
    private void publishGamepadAvailability(boolean force) {
        boolean available = gamepadConnected && ready
                && ((!singleScreen && !nativeGamepadMode) || inputReady && !busy && !remoteWaiting);
        if (available != gamepadAvailable || force && available) {
            gamepadAvailable = available;
            actions.gamepadAvailability(available);
        }
    }

    boolean isGamepadAvailable() { return gamepadAvailable; }

    boolean isNativeGamepadReady() { return nativeGamepadMode && gamepadAvailable; }

    /**
     * Only the transitional status set by readGamepadMode is replaced, so confirming later does
     * not overwrite a waiting or busy message.
     */
    void confirmNativeGamepad() {
        if ("切换手柄中".equals(status)) setStatus("手柄模式");
    }

    /**
     * Cancels any pending hide before scheduling a new one, so a rapid second shortcut gets its
     * full 1050 ms. Null, blank or disabled input leaves an empty string, which drawShortcut
     * treats as nothing to show.
     */
    void showShortcut(String text) {
        hintHandler.removeCallbacks(hideShortcut);
        shortcut = text == null || !AppPreferences.flag(getContext(), "shortcutHints", true)
                ? ""
                : text.trim();
        shortcutUntil = SystemClock.uptimeMillis() + 1050L;
        if (!shortcut.isEmpty()) hintHandler.postDelayed(hideShortcut, 1050L);
        invalidate();
    }

    /**
     * Fixed two decimals with Locale.ROOT so the decimal point is a dot, then trailing zeros and a
     * bare dot are dropped. Example: 1.5 → "1.50" → "1.5" → "1.5×"; 2 → "2.00" → "2." → "2×".
     */
    private void updateSpeedLabel() {
        speedLabel = String.format(Locale.ROOT, "%.2f", speed).replaceAll("0+$", "")
                .replaceAll("\\.$", "") + "×";
    }

    /**
     * Touches are cancelled only on a real transition. Losing readiness also drops inputReady,
     * which the owner must set again after reconnecting.
     */
    void setReady(boolean value) {
        if (ready != value) cancelTouches();
        ready = value;
        if (!value) inputReady = false;
        publishGamepadAvailability();
        invalidate();
        accessibility.changed();
    }

    /**
     * inputReady can never become true while waiting. Touches are cancelled only when readiness is
     * lost, not when it is gained.
     */
    void setInputReady(boolean value) {
        if (inputReady && !value) cancelTouches();
        inputReady = value && !remoteWaiting;
        publishGamepadAvailability();
        invalidate();
        accessibility.changed();
    }

    void setRemoteOnLower(boolean lower) {
        remoteOnLower = lower;
        if (remoteWaiting) setStatus(waitingStatus());
    }

    boolean remoteOnLower() { return remoteOnLower; }

    /**
     * Chooses between the two waiting messages depending on where the remote side is shown.
     */
    String waitingStatus() {
        return label(remoteOnLower ? R.string.panel_wait_lower_app
                : R.string.panel_wait_remote);
    }

    /**
     * Entering the waiting state clears inputReady and writes status directly; leaving it does not
     * restore inputReady, so the owner must call setInputReady again.
     */
    void setRemoteWaiting(boolean waiting) {
        if (remoteWaiting == waiting) return;
        cancelTouches();
        remoteWaiting = waiting;
        if (waiting) {
            inputReady = false;
            status = waitingStatus();
        }
        publishGamepadAvailability();
        invalidate();
        accessibility.changed();
    }

    boolean isRemoteWaiting() { return remoteWaiting; }


    /**
     * Single gate for sending input. A missing layout counts as usable, so this can be asked
     * before the first layout exists.
     */
    boolean isInputReady() {
        return ready && inputReady && !busy && !remoteWaiting
                && (layout == null || layout.usable);
    }

    void setStatus(String value) {
        if (status.equals(value)) return;
        status = value;
        invalidate();
        accessibility.changed();
    }

    /**
     * A plain busy state never counts as keyboard opening; only beginKeyboardOpen sets that flag.
     */
    void setBusy(boolean value) {
        updateBusy(value, false);
    }

    void beginKeyboardOpen() {
        updateBusy(true, true);
        setStatus(label(R.string.panel_keyboard_opening));
    }

    /**
     * Returns early only when both flags are unchanged, so switching from plain busy to keyboard
     * opening still restarts busySince. That timestamp drives the 180 ms delay before the pad
     * loading card and the phase of the IME spinner.
     */
    private void updateBusy(boolean value, boolean keyboard) {
        if (busy == value && keyboardOpening == keyboard) return;
        busy = value;
        keyboardOpening = keyboard;
        if (value) cancelTouches();
        busySince = SystemClock.uptimeMillis();
        publishGamepadAvailability();
        invalidate();
        accessibility.changed();
    }

    /**
     * Showing or hiding the IME changes the layout mode inputs, so held touches are cancelled
     * first.
     */
    void setImeVisible(boolean value) {
        if (imeVisible == value) return;
        imeVisible = value;
        cancelTouches();
        invalidate();
        accessibility.changed();
    }

    /**
     * Clamped at zero and applied at once. Example: a 1200 px tall view with 400 px covered at
     * density 2 gives a 400 dp layout height.
     */
    void setBottomOcclusion(int value) {
        bottomOcclusion = Math.max(0, value);
        ensureLayout();
        invalidate();
    }

    void setLocalKeyboard(boolean value) {
        if (localKeyboard != value) cancelTouches();
        localKeyboard = value;
        invalidate();
        accessibility.changed();
    }

    /**
     * Single-screen mode has no input mode, so a panel in input mode falls back to the touchpad
     * and the local keyboard flag is cleared.
     */
    void setSingleScreen(boolean value) {
        if (singleScreen == value) return;
        cancelTouches();
        singleScreen = value;
        publishGamepadAvailability();
        if (value) {
            localKeyboard = false;
            if (mode == MODE_INPUT) setMode(MODE_PAD);
        }
        layoutMode = -1;
        invalidate();
        accessibility.changed();
    }

    void setImeLabel(String value) {
        imeFullLabel = value;
        invalidate();
        accessibility.changed();
    }

    void setImePickerExpanded(boolean expanded) {
        if (imePickerExpanded == expanded) return;
        imePickerExpanded = expanded;
        // The picker button is drawn in the accent colour when expanded, so its icon switches to
        // the background colour for contrast.
        imeSwitcherIcon.setTint(expanded ? BG : TEXT);
        invalidate();
        accessibility.changed();
    }

    int getMode() {
        return mode;
    }

    /**
     * Restores a saved mode without calling actions.mode, unlike switchMode. Values outside 0 to 2
     * throw, and input mode maps to the touchpad in single-screen mode.
     */
    void restoreMode(int value) {
        if (value < MODE_PAD || value > MODE_INPUT) throw new IllegalArgumentException("Invalid panel mode");
        if (singleScreen && value == MODE_INPUT) value = MODE_PAD;
        cancelTouches();
        // Re-reads the saved sheet before a restored keyboard is drawn, so it opens on the sheet
        // last chosen.
        if (value == MODE_KEYBOARD) restoreKeyboardSheet();
        setMode(value);
        invalidate();
        accessibility.changed();
    }

    /**
     * Enters input mode without notifying actions and without the single-screen check that
     * switchMode applies.
     */
    void showInputMode() {
        cancelTouches();
        setMode(MODE_INPUT);
        invalidate();
        accessibility.changed();
    }

    /**
     * Ignored for input mode on a single screen, and for re-selecting the current mode while busy.
     * Otherwise even a re-tap of the current tab notifies actions.mode again.
     */
    void switchMode(int value) {
        if (singleScreen && value == MODE_INPUT) return;
        if (value == mode && busy) return;
        cancelTouches();
        if (value == MODE_KEYBOARD) restoreKeyboardSheet();
        setMode(value);
        actions.mode(value);
        invalidate();
        accessibility.changed();
    }


    /**
     * Resets every kind of in-flight input. Held mouse buttons get an explicit release before the
     * map is cleared, so the remote side is never left with a button down. All handler work
     * (repeats, hold timer, pending key) is dropped, then keyboard, gesture and lightning are
     * reset and actions.release() is called.
     */
    private void cancelTouches() {
        clearPendingKey();
        handler.removeCallbacksAndMessages(null);
        for (Hit hit : pressing.values()) {
            if (hit.kind == KIND_BUTTON) actions.button(hit.code, false);
            hit.down = false;
        }
        pressing.clear();
        keyboard.reset();
        gesture.cancel();
        lightning.clear();
        actions.release();
        accessibility.changed();
    }
    /**
     * True while a pointer holds a left or right panel button; used to suppress pad hold-to-drag
     * and to drop a lone pad finger while a button is held.
     */
    private boolean mouseButtonHeld() {
        for (Hit hit : pressing.values()) {
            if (hit.kind == KIND_BUTTON && hit.down) return true;
        }
        return false;
    }


    private void rect(Canvas canvas, RectF rect, int color, float radius) {
        paint.setColor(color);
        canvas.drawRoundRect(rect, radius, radius, paint);
    }

    /**
     * Text size never goes below 12 before the font scale is applied. Example: 10 sp at font scale
     * 1.3 is drawn at 12 × 1.3 = 15.6.
     */
    private void text(Canvas canvas, String value, float x, float y, float sizeSp, int color,
                      Paint.Align align) {
        paint.setColor(color);
        paint.setTextSize(Math.max(12f, sizeSp) * fontScale);
        paint.setTextAlign(align);
        paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        canvas.drawText(value, x, y, paint);
    }

    /**
     * Zero-sized rectangles draw nothing. A control shows pressed when it is the deferred pending
     * key or any pointer holds it, so the highlight appears during the 220 ms deferral too.
     */
    private void button(Canvas c, RectF r, String text, int code, int kind, boolean selected) {
        if (r.width() <= 0 || r.height() <= 0) return;
        boolean down = pendingKey != null && pendingKey.kind == kind && pendingKey.code == code;
        for (Hit hit : pressing.values()) {
            if (hit.code == code && hit.kind == kind && hit.down) {
                down = true;
                break;
            }
        }
        boolean active = selected || down;
        rect(c, r, active ? ACCENT : KEY, 9f);
        float size = layout == null ? 14f : kind == KIND_KEY ? layout.keyTextSp
                : kind == KIND_MODE ? 12f : 14f;
        paint.setTextSize(size * fontScale);
        // Full keyboard keys get an 8-unit text margin instead of 12, leaving more room before
        // labels are shortened.
        float margin = kind == KIND_KEY && layout != null && layout.fullKeyboard ? 8f : 12f;
        String visible = fit(text, r.width() - margin);
        // Approximate vertical centring at 0.35 × size below the centre line. The exit label is
        // instead centred on its measured glyph bounds.
        float baseline = r.centerY() + size * 0.35f * fontScale;
        if (kind == KIND_EXIT && !visible.isEmpty()) {
            paint.getTextBounds(visible, 0, visible.length(), labelBounds);
            baseline = r.centerY() - (labelBounds.top + labelBounds.bottom) / 2f;
        }
        text(c, visible, r.centerX(), baseline, size, active ? BG : TEXT, Paint.Align.CENTER);
    }

    private String label(int resId) {
        return getContext().getString(resId);
    }

    private String label(int resId, Object... values) {
        return String.format(Locale.getDefault(), label(resId), values);
    }
    /**
     * Uses the paint's current text size, so callers set the size first. It removes characters
     * from the end until the text plus an ellipsis fits, and returns an empty string when not even
     * one character fits with the ellipsis.
     */
    private String fit(String source, float maxWidth) {
        if (paint.measureText(source) <= maxWidth) return source;
        int end = source.length();
        while (end > 0 && paint.measureText(source.substring(0, end) + "…") > maxWidth) end--;
        return end == 0 ? "" : source.substring(0, end) + "…";
    }

    private RectF rect(PanelLayout.Rect rect) {
        return new RectF(rect.left, rect.top, rect.right, rect.bottom);
    }

    private void button(Canvas canvas, PanelLayout.Rect rect, String text, int code, int kind,
                        boolean active) {
        button(canvas, rect(rect), text, code, kind, active);
    }

    /**
     * Empty rectangles are never registered, so hidden controls can neither be touched nor appear
     * as accessibility nodes.
     */
    private void addHit(PanelLayout.Rect rect, int code, int kind) {
        if (rect.width() > 0 && rect.height() > 0) hits.add(new Hit(rect(rect), code, kind));
    }

    /**
     * Rebuilds the layout and hit list only when geometry or any of the snapshot inputs changed.
     * It is safe to call from every entry point because the common case returns early.
     */
    private void ensureLayout() {
        // Density is the layout scale; a non-positive value falls back to 1 so the divisions below
        // stay finite.
        float nextScale = getResources().getDisplayMetrics().density;
        if (nextScale <= 0) nextScale = 1;
        float nextFontScale = Math.max(1f, getResources().getConfiguration().fontScale);
        int nextLeft = getPaddingLeft();
        int nextTop = getPaddingTop();
        // Widths and heights are converted to dp. Example: 1080 px with no padding at density 2.5
        // gives 432 dp.
        float nextWidth = Math.max(0, getWidth() - nextLeft - getPaddingRight()) / nextScale;
        float nextHeight = Math.max(0, getHeight() - nextTop - getPaddingBottom()
                - bottomOcclusion) / nextScale;
        float nextPointerScaleX = physicalScale(getResources().getDisplayMetrics().xdpi, 318.976f);
        float nextPointerScaleY = physicalScale(getResources().getDisplayMetrics().ydpi, 320.842f);
        // Only a geometry change counts as invalidation. Any held touch was hit-tested against the
        // old coordinates, so it is cancelled before rebuilding.
        boolean invalidated = layout != null && (nextWidth != layout.width || nextHeight != layout.height
                || nextFontScale != fontScale || nextScale != scale
                || nextLeft != viewportLeft || nextTop != viewportTop
                || nextPointerScaleX != pointerScaleX || nextPointerScaleY != pointerScaleY);
        // Input mode with the keyboard tab selected and the IME hidden lays out keyboard content.
        int contentMode = mode == MODE_INPUT && selectedPage == MODE_KEYBOARD && !imeVisible ? MODE_KEYBOARD : mode;
        // Nothing relevant changed since the last build, so the existing layout and hits stay.
        if (layout != null && !invalidated && layoutMode == mode && layoutContentMode == contentMode
                && layoutLayer == keyboardLayer && layoutPage == keyboardPage
                && layoutReady == ready && layoutLocal == localKeyboard && layoutIme == imeVisible
                && layoutWaiting == remoteWaiting) return;
        if (invalidated) cancelTouches();
        scale = nextScale;
        viewportLeft = nextLeft;
        viewportTop = nextTop;
        pointerScaleX = nextPointerScaleX;
        pointerScaleY = nextPointerScaleY;
        height = nextHeight;
        fontScale = nextFontScale;
        // The typeface and size must be set before the title is measured in the create call below.
        paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        paint.setTextSize(14f * fontScale);
        // A panel that is not ready, or is waiting, always gets touchpad-mode geometry. The sheet
        // flag is passed as "common sheet", and the gamepad slot exists only once input can flow.
        layout = PanelLayout.create(
                nextWidth, height, fontScale,
                ready && !remoteWaiting ? contentMode : MODE_PAD, imeVisible, keyboardLayer,
                keyboardPage, !fullSheet, singleScreen,
                ready && !remoteWaiting && gamepadConnected,
                !"off".equals(clockStyle), batteryGeometry(),
                paint.measureText(TITLE));
        // PanelLayout may adjust the requested page, so the value it chose is stored back and
        // becomes part of the snapshot.
        keyboardPage = layout.page;
        layoutMode = mode;
        layoutContentMode = contentMode;
        layoutLayer = keyboardLayer;
        layoutPage = keyboardPage;
        layoutReady = ready;
        layoutLocal = localKeyboard;
        layoutIme = imeVisible;
        layoutWaiting = remoteWaiting;
        hits.clear();
        // A fresh copy, because drawPadSurface mutates pad in place each frame.
        pad = rect(layout.pad);
        // Settings and exit are added first, so they win over anything overlapping them in hit().
        addHit(layout.settings, 0, KIND_SETTINGS);
        addHit(layout.exit, 0, KIND_EXIT);
        // Before setup completes, the left and right button slots act as the connect and guide
        // buttons.
        if (!ready) {
            addHit(layout.leftButton, 0, KIND_SETUP);
            addHit(layout.rightButton, 0, KIND_GUIDE);
        } else if (remoteWaiting) {
            accessibility.layoutChanged();
            return;
        } else {
            addHit(layout.gamepad, 0, KIND_GAMEPAD);
            if (!singleScreen) {
                addHit(layout.option, 0, KIND_PICK_IME);
                addHit(layout.imeButton, 0, KIND_IME);
            }
            // Sheet switches are touchable only when the mode itself is keyboard.
            if (mode == MODE_KEYBOARD) {
                for (int index = 0; index < layout.sheets.length; index++) {
                    addHit(layout.sheets[index], index, KIND_SHEET);
                }
            }
            for (int index = 0; index < layout.modes.length; index++)
                addHit(layout.modes[index], index, KIND_MODE);
            // An unusable layout keeps only the chrome controls (settings, exit, gamepad, IME,
            // mode tabs).
            if (!layout.usable) {
                accessibility.layoutChanged();
                return;
            }
            if (mode != MODE_KEYBOARD) {
                addHit(layout.leftButton, BTN_LEFT, KIND_BUTTON);
                addHit(layout.rightButton, BTN_RIGHT, KIND_BUTTON);
                addHit(layout.speedButton, 0, KIND_SPEED);
            } else if (mode == MODE_KEYBOARD) {
                // One hit per key, registered with its key code, so two keys sharing a code also
                // share an accessibility id.
                for (PanelLayout.Key key : layout.keys) addHit(key.bounds, key.code, KIND_KEY);
                for (int index = 0; index < layout.layerTabs.length; index++)
                    addHit(layout.layerTabs[index], index, KIND_LAYER);
                // Page arrows exist only with more than one page; their codes are the step added
                // to keyboardPage.
                if (layout.pageCount > 1) {
                    addHit(layout.pageBack, -1, KIND_KEY_PAGE);
                    addHit(layout.pageNext, 1, KIND_KEY_PAGE);
                }
            }
        }
        accessibility.layoutChanged();
    }

    // Scales pointer motion so it feels the same as on a display of the reference density.
    private static float physicalScale(float dpi, float legacyDpi) {
        // Densities outside 50 to 1000 dpi, or non-finite values, leave motion unscaled.
        return Float.isFinite(dpi) && dpi >= 50f && dpi <= 1000f ? legacyDpi / dpi : 1f;
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        ensureLayout();
    }

    /**
     * The clock size is the smaller of the 14 sp title size and the size at which the measured ink
     * fits the clock slot. Example: ink 300 wide at 128, slot 30 wide, font scale 1 gives
     * min(0.109, 0.1) → size 12.8 and factor 0.1.
     */
    private void drawTitle(Canvas canvas) {
        paint.setTextSize(14f * fontScale);
        text(canvas, fit(TITLE, layout.title.width() + 0.01f), layout.title.left,
                layout.title.centerY() + 5f * fontScale, 14f, TEXT, Paint.Align.LEFT);
        if (!layout.clock.isEmpty() && !clock.isEmpty()) {
            float size = CLOCK_MEASURE_SIZE
                    * Math.min(14f * fontScale / CLOCK_MEASURE_SIZE,
                    layout.clock.width() / clockInkWidth);
            float factor = size / CLOCK_MEASURE_SIZE;
            paint.setTextSize(size);
            paint.setTextAlign(Paint.Align.LEFT);
            // Centres the clock by its measured ink width, not its advance width, so side bearings
            // do not shift it.
            float left = layout.clock.centerX() - clockInkWidth * factor / 2f;
            float baseline = layout.clock.centerY() + size * .35f;
            canvas.drawText(clockStart, left + clockStartX * factor, baseline, paint);
            if (!clockSeparator.isEmpty()) {
                canvas.drawText(clockSeparator, left + clockSeparatorX * factor, baseline, paint);
                canvas.drawText(clockEnd, left + clockEndX * factor, baseline, paint);
            }
        }
        // The battery draws only when its slot exists and a valid reading has arrived.
        if (!layout.battery.isEmpty() && batteryPercent >= 0) drawBattery(canvas);
    }

    /**
     * Splits the time at the first ASCII or full-width colon that has digits on both sides.
     * Left-to-right text becomes three separately placed pieces. Otherwise the text stays one
     * string with narrow no-break spaces (U+202F) around the colon, so bidi reordering keeps the
     * spacing.
     */
    private void measureClock(String value) {
        clockStart = value;
        clockSeparator = "";
        int index = value.indexOf(':');
        if (index < 0) index = value.indexOf('：');
        if (index > 0 && index + 1 < value.length()
                && Character.isDigit(value.codePointBefore(index))
                && Character.isDigit(value.codePointAt(index + 1))) {
            // Only left-to-right text can be placed as start, separator and end; placing them by
            // offset would break a right-to-left order.
            if (new Bidi(value, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT).isLeftToRight()) {
                clockStart = value.substring(0, index);
                clockSeparator = value.substring(index, index + 1);
                clockEnd = value.substring(index + 1);
            } else {
                clockStart = value.substring(0, index) + "\u202F" + value.charAt(index)
                        + "\u202F" + value.substring(index + 1);
            }
        }
        paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextSize(CLOCK_MEASURE_SIZE);
        paint.getTextBounds(clockStart, 0, clockStart.length(), labelBounds);
        // Shifts the first piece so its ink starts at offset zero.
        clockStartX = -labelBounds.left;
        clockInkWidth = labelBounds.right - labelBounds.left;
        if (clockSeparator.isEmpty()) return;
        // Gaps are 0.18 of the measuring size, 23.04 at 128. Example: start ink 0–100 and
        // separator ink 5–15 give separatorX 118.04 and endLeft 156.08; end ink 2–100 gives endX
        // 154.08 and a total ink width of 254.08.
        float spacing = CLOCK_MEASURE_SIZE * .18f;
        paint.getTextBounds(clockSeparator, 0, clockSeparator.length(), labelBounds);
        clockSeparatorX = clockInkWidth + spacing - labelBounds.left;
        float endLeft = clockSeparatorX + labelBounds.right + spacing;
        paint.getTextBounds(clockEnd, 0, clockEnd.length(), labelBounds);
        clockEndX = endLeft - labelBounds.left;
        clockInkWidth = clockEndX + labelBounds.right;
    }

    /**
     * Maps batteryStyle to the geometry PanelLayout reserves space for; drawBattery reuses its
     * width to scale the icon.
     */
    private PanelLayout.Battery batteryGeometry() {
        return "off".equals(batteryStyle) ? PanelLayout.Battery.HIDDEN
                : "percent".equals(batteryStyle)
                ? PanelLayout.Battery.PERCENT : PanelLayout.Battery.ICON;
    }

    /**
     * Lightning-bolt outline about 12 units tall, centred on the origin; drawBattery translates it
     * to the shell centre.
     */
    private static Path chargingBolt() {
        Path path = new Path();
        path.moveTo(2.3f, -6f);
        path.lineTo(-3.4f, .8f);
        path.lineTo(-.5f, .8f);
        path.lineTo(-2.3f, 6f);
        path.lineTo(3.4f, -.8f);
        path.lineTo(.5f, -.8f);
        path.close();
        return path;
    }

    /**
     * The icon is built in a unit space 20 tall and batteryGeometry().width wide, scaled to fit
     * the slot. The shell spans 7 units above to 9.5 units below centre, 16.5 units in all.
     * Example: 40 % fills the bottom 6.6 units.
     */
    private void drawBattery(Canvas canvas) {
        PanelLayout.Rect bounds = layout.battery;
        float geometryScale = Math.min(bounds.width() / batteryGeometry().width,
                bounds.height() / 20f);
        float centerY = bounds.centerY();
        boolean showPercent = "percent".equals(batteryStyle);
        String percent = showPercent ? batteryPercent + "%" : "";
        paint.setTextSize(13f * geometryScale);
        float left = bounds.left + .65f * geometryScale;
        float shellRight = left + 12f * geometryScale;
        float centerX = (left + shellRight) / 2f;
        float top = centerY - 7f * geometryScale;
        float bottom = centerY + 9.5f * geometryScale;
        float radius = 2f * geometryScale;
        // Accent while charging or full; otherwise muted, including for the nub, level fill and
        // outline.
        int color = powerState == PowerState.CHARGING || powerState == PowerState.FULL ? ACCENT : MUTED;
        paint.setColor(color);
        // The nub sits above the shell and overlaps its top by one unit so no gap shows between
        // them.
        canvas.drawRoundRect(centerX - 2.5f * geometryScale, centerY - 9.5f * geometryScale,
                centerX + 2.5f * geometryScale, top + geometryScale,
                .8f * geometryScale, .8f * geometryScale, paint);
        paint.setColor(KEY);
        canvas.drawRoundRect(left, top, shellRight, bottom, radius, radius, paint);
        // The fill is clipped from the bottom in proportion to the percentage; 0 % draws no fill.
        if (batteryPercent > 0) {
            canvas.save();
            canvas.clipRect(left, bottom - (bottom - top) * batteryPercent / 100f,
                    shellRight, bottom);
            paint.setColor(color);
            // setColor resets alpha, so the translucent fill alpha must be applied after the
            // colour.
            paint.setAlpha(110);
            canvas.drawRoundRect(left, top, shellRight, bottom, radius, radius, paint);
            canvas.restore();
        }
        paint.setColor(color);
        // The outline is stroked over the fill so it stays crisp at any level.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.3f * geometryScale);
        canvas.drawRoundRect(left, top, shellRight, bottom, radius, radius, paint);
        paint.setStyle(Paint.Style.FILL);
        if (showPercent) {
            paint.setColor(TEXT);
            paint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(percent, shellRight + 3f * geometryScale, centerY + 4.5f * geometryScale,
                    paint);
        }
        // The charge symbol sits at the shell centre. Its stroke width of 1.8 is in unit space and
        // is scaled by the canvas along with the drawing.
        if (powerState != PowerState.BATTERY) {
            paint.setColor(TEXT);
            canvas.save();
            canvas.translate(centerX, (top + bottom) / 2f);
            float symbol = powerState == PowerState.PLUGGED
                    ? geometryScale : .9f * geometryScale;
            canvas.scale(symbol, symbol);
            paint.setStrokeWidth(1.8f);
            if (powerState == PowerState.CHARGING) canvas.drawPath(chargingBolt, paint);
            else if (powerState == PowerState.FULL) {
                canvas.drawLine(-4.5f, .5f, -1.5f, 3.5f, paint);
                canvas.drawLine(-1.5f, 3.5f, 4.5f, -3.5f, paint);
            } else {
                canvas.drawLine(-2f, -6f, -2f, -2f, paint);
                canvas.drawLine(2f, -6f, 2f, -2f, paint);
                canvas.drawRoundRect(-4f, -2f, 4f, 3f, 2f, 2f, paint);
                canvas.drawLine(0f, 2f, 0f, 6f, paint);
            }
            canvas.restore();
        }
    }

    /**
     * Draws everything in dp: the canvas is offset by the padding and scaled by density, the
     * inverse of contentX and contentY.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // drawPadHint re-posts its own frame when it still needs one, so stale frames are dropped
        // here first.
        hintHandler.removeCallbacks(hintFrame);
        ensureLayout();
        canvas.save();
        canvas.translate(viewportLeft, viewportTop);
        canvas.scale(scale, scale);
        drawTitle(canvas);
        button(canvas, layout.settings, "", 0, KIND_SETTINGS, false);
        drawIcon(canvas, layout.settings, settingsIcon, 24);
        button(canvas, layout.exit, label(R.string.panel_exit), 0, KIND_EXIT, false);
        if (ready && !remoteWaiting && !singleScreen) {
            button(canvas, layout.option, "", 0, KIND_PICK_IME, imePickerExpanded);
            drawIcon(canvas, layout.option, imeSwitcherIcon, 24);
        }
        // Status text starts at 12 sp and shrinks proportionally to fit its slot. Example: 200
        // units of text in a 150-unit slot is drawn at 12 × 0.75 = 9.
        if (!status.isEmpty() && !layout.status.isEmpty()) {
            float size = 12f * fontScale;
            paint.setTextSize(size);
            float width = paint.measureText(status);
            if (width > layout.status.width()) {
                size *= layout.status.width() / width;
                paint.setTextSize(size);
            }
            paint.setColor(MUTED);
            paint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(status, layout.status.left,
                    layout.status.centerY() + size / 3f, paint);
        }
        // While busy, the view redraws every 32 ms to animate the spinners, but only while its
        // window is visible.
        if (busy && getWindowVisibility() == VISIBLE) postInvalidateDelayed(32L);
        if (!ready) {
            drawSetup(canvas);
        } else if (remoteWaiting) {
            drawRemoteWaiting(canvas);
        } else {
            drawGamepad(canvas);
            for (int index = 0; index < layout.modes.length; index++) drawMode(canvas, index);
            if (!singleScreen) drawImeToggle(canvas);
            // Uses the content mode the layout was built for, not the live mode, so drawing always
            // matches the current hits and rectangles.
            if (layoutContentMode == MODE_KEYBOARD) drawSheets(canvas);
            if (layout.usable) {
                if (layoutContentMode == MODE_KEYBOARD) drawKeyboard(canvas);
                else if (!layout.pad.isEmpty()) drawPad(canvas);
            }
        }
        drawShortcut(canvas);
        // Keeps scheduling frames until the lightning has decayed, again only while the window is
        // visible.
        if (lightning.alive(SystemClock.uptimeMillis()) && getWindowVisibility() == VISIBLE)
            postInvalidateOnAnimation();
        canvas.restore();
    }

    /**
     * Centres a square icon of the given size in layout units inside the slot; empty slots draw
     * nothing.
     */
    private void drawIcon(Canvas canvas, PanelLayout.Rect bounds, Drawable icon, int size) {
        if (bounds.isEmpty()) return;
        canvas.save();
        canvas.translate(bounds.centerX() - size / 2f, bounds.centerY() - size / 2f);
        icon.setBounds(0, 0, size, size);
        icon.draw(canvas);
        canvas.restore();
    }

    /**
     * The pad tab draws a rectangle split by a line with a divider, like a touchpad with buttons.
     * Every other tab draws the keyboard glyph, a 2 × 5 grid of dots over a space bar.
     */
    private void drawMode(Canvas canvas, int index) {
        PanelLayout.Rect bounds = layout.modes[index];
        boolean active = index == selectedPage;
        button(canvas, bounds, "", index, KIND_MODE, active);
        float x = bounds.centerX();
        float y = bounds.centerY();
        paint.setColor(active ? BG : TEXT);
        paint.setStrokeWidth(1.6f);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRoundRect(new RectF(x - 12f, y - 8f, x + 12f, y + 8f), 3f, 3f, paint);
        paint.setStyle(Paint.Style.FILL);
        if (index == MODE_PAD) {
            canvas.drawLine(x - 12f, y + 3f, x + 12f, y + 3f, paint);
            canvas.drawLine(x, y + 3f, x, y + 8f, paint);
        } else {
            for (int row = 0; row < 2; row++) for (int col = 0; col < 5; col++)
                canvas.drawCircle(x - 8f + col * 4, y - 4f + row * 4, 1f, paint);
            canvas.drawLine(x - 5f, y + 4f, x + 5f, y + 4f, paint);
        }
        paint.setStrokeWidth(0f);
    }

    /**
     * Gamepad body outline centred on the origin, roughly 28 × 18 units.
     */
    private static Path gamepadOutline() {
        Path path = new Path();
        path.moveTo(-6f, -7f);
        path.quadTo(-10f, -7f, -11f, -2f);
        path.lineTo(-13f, 5f);
        path.quadTo(-14f, 11f, -8f, 8f);
        path.lineTo(-4f, 4f);
        path.lineTo(4f, 4f);
        path.lineTo(8f, 8f);
        path.quadTo(14f, 11f, 13f, 5f);
        path.lineTo(11f, -2f);
        path.quadTo(10f, -7f, 6f, -7f);
        path.close();
        return path;
    }

    /**
     * Highlighted while native gamepad mode is on. The cross on the left and two dots on the right
     * are drawn relative to the centre after the outline.
     */
    private void drawGamepad(Canvas canvas) {
        PanelLayout.Rect bounds = layout.gamepad;
        if (bounds.isEmpty()) return;
        button(canvas, bounds, "", 0, KIND_GAMEPAD, nativeGamepadMode);
        float x = bounds.centerX();
        float y = bounds.centerY() - 1f;
        paint.setColor(nativeGamepadMode ? BG : TEXT);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.8f);
        canvas.save();
        canvas.translate(x, y);
        canvas.drawPath(gamepadOutline, paint);
        canvas.restore();
        float left = x - 6.5f;
        float centerY = y - 1f;
        float rightX = x + 6.5f;
        canvas.drawLine(left - 2.5f, centerY, left + 2.5f, centerY, paint);
        canvas.drawLine(left, centerY - 2.5f, left, centerY + 2.5f, paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(rightX - 1.5f, centerY + 1.5f, 1.4f, paint);
        canvas.drawCircle(rightX + 1.5f, centerY - 1.5f, 1.4f, paint);
        paint.setStrokeWidth(0f);
    }

    /**
     * Two dots meet in the middle: dot 0 sits at the right edge of its rectangle and dot 1 at the
     * left edge of its own. The bright dot marks the active sheet, with index 1 meaning the full
     * sheet.
     */
    private void drawSheets(Canvas canvas) {
        if (layout.sheets.length != 2) return;
        for (int index = 0; index < 2; index++) {
            PanelLayout.Rect bounds = layout.sheets[index];
            paint.setColor(index == 1 == fullSheet ? TEXT : MUTED);
            canvas.drawCircle(index == 0 ? bounds.right - 8f : bounds.left + 8f,
                    bounds.centerY(), 3.5f, paint);
        }
    }

    /**
     * Draws a dark pill at 73 % of the layout height that fades out linearly over the last 180 ms.
     * Example: 90 ms remaining gives alpha 127. Before the fade it schedules one redraw for the
     * fade's start, then redraws every frame.
     */
    private void drawShortcut(Canvas canvas) {
        long remaining = shortcutUntil - SystemClock.uptimeMillis();
        // Very small layouts skip the toast instead of drawing a clipped pill.
        if (shortcut.isEmpty() || remaining <= 0L || layout.width < 64f || layout.height < 48f) return;
        float size = 17f * fontScale;
        paint.setTextSize(size);
        String visible = fit(shortcut, layout.width - 56f);
        float halfWidth = (paint.measureText(visible) + 28f) / 2f;
        float centerY = layout.height * .73f;
        float centerX = layout.width / 2f;
        float padding = 4f + size * .85f;
        RectF bounds = new RectF(centerX - halfWidth, centerY - padding,
                centerX + halfWidth, centerY + padding);
        int saved = canvas.saveLayerAlpha(bounds, (int) (255f * Math.min(1f, remaining / 180f)));
        rect(canvas, bounds, 0xE6333338, 11f);
        text(canvas, visible, centerX, centerY + size * 0.33f, 17f, Color.WHITE, Paint.Align.CENTER);
        canvas.restoreToCount(saved);
        if (remaining > 180L) postInvalidateDelayed(remaining - 180L);
        else postInvalidateOnAnimation();
    }

    /**
     * The setup card is drawn with the prompt and the connect and guide buttons; connect is always
     * drawn highlighted.
     */
    private void drawSetup(Canvas canvas) {
        if (!layout.usable) return;
        rect(canvas, rect(layout.content), CARD, 16);
        paint.setTextSize(14 * fontScale);
        text(canvas, fit(label(R.string.panel_connect_prompt), layout.content.width() - 24),
                layout.content.centerX(), layout.content.top + 28 * fontScale, 14, TEXT, Paint.Align.CENTER);
        button(canvas, layout.leftButton, label(R.string.panel_connect), 0, KIND_SETUP, true);
        button(canvas, layout.rightButton, label(R.string.panel_guide), 0, KIND_GUIDE, false);
    }

    /**
     * The surface is drawn first, so the hint, buttons and speed label appear on top of it.
     */
    private void drawPad(Canvas canvas) {
        drawPadSurface(canvas, layout.pad.top, layout.pad.bottom);
        drawPadHint(canvas);
        button(canvas, layout.leftButton, label(R.string.panel_left),
                BTN_LEFT, KIND_BUTTON, false);
        button(canvas, layout.rightButton, label(R.string.panel_right),
                BTN_RIGHT, KIND_BUTTON, false);
        button(canvas, layout.speedButton, speedLabel, 0, KIND_SPEED, false);
    }

    /**
     * Shows the waiting hint that matches where the remote side is shown, using the same card as
     * setup.
     */
    private void drawRemoteWaiting(Canvas canvas) {
        if (!layout.usable) return;
        rect(canvas, rect(layout.content), CARD, 16f);
        paint.setTextSize(14f * fontScale);
        text(canvas, fit(label(remoteOnLower ? R.string.panel_wait_lower_app_hint
                        : R.string.panel_wait_remote_hint),
                layout.content.width() - 24f),
                layout.content.centerX(), layout.content.top + 28f * fontScale, 14f, TEXT,
                Paint.Align.CENTER);
    }

    /**
     * The touchpad hint stays fully visible for 5000 ms, then fades over 300 ms.
     */
    private static final long HINT_HOLD_MS = 5000L;
    private static final long HINT_FADE_MS = 300L;

    /**
     * Shown once per view. Nothing in this class sets hintFinished back to false, so after the
     * fade it never returns.
     */
    private void drawPadHint(Canvas canvas) {
        if (hintFinished || !isInputReady() || getWindowVisibility() != VISIBLE || !isShown()) return;
        long now = SystemClock.uptimeMillis();
        if (hintStartedAt < 0) hintStartedAt = now;
        long elapsed = now - hintStartedAt;
        if (elapsed >= HINT_HOLD_MS + HINT_FADE_MS) {
            hintFinished = true;
            return;
        }
        // Example: 5150 ms elapsed gives round(255 × 150 / 300) = 128.
        int alpha = elapsed <= HINT_HOLD_MS ? 255
                : Math.round(255f * (HINT_HOLD_MS + HINT_FADE_MS - elapsed) / HINT_FADE_MS);
        // Hidden while dragging so it does not overlap the dragging label; elapsed time keeps
        // counting meanwhile.
        if (gesture.isDragging()) return;
        float centerX = pad.centerX();
        // Three or four rows 24 units apart, the fourth explaining corner right-click when
        // enabled.
        float blockHeight = (cornerRightClick ? 96 : 72) * fontScale;
        float top = pad.centerY() - blockHeight / 2f;
        // If the rows do not fit the pad with 12 units to spare, nothing is drawn.
        if (blockHeight > pad.height() - 12f) return;
        int saved = canvas.saveLayerAlpha(new RectF(pad.left, top,
                pad.right, top + blockHeight), alpha);
        hintText(canvas, R.string.panel_hint_move, centerX, top + 20f * fontScale, TEXT);
        hintText(canvas, R.string.panel_hint_scroll, centerX, top + 44f * fontScale,
                MUTED);
        hintText(canvas, R.string.panel_hint_drag, centerX, top + 68f * fontScale,
                MUTED);
        if (cornerRightClick)
            hintText(canvas, R.string.panel_hint_corner, centerX, top + 92f * fontScale,
                    MUTED);
        canvas.restoreToCount(saved);
        // During the hold one wake-up is scheduled for the moment fading starts; during the fade
        // it redraws about every 16 ms.
        hintHandler.postDelayed(hintFrame, elapsed < HINT_HOLD_MS
                ? HINT_HOLD_MS - elapsed : 16L);
    }

    private void hintText(Canvas canvas, int res, float centerX, float baseline, int color) {
        paint.setTextSize(12f * fontScale);
        text(canvas, fit(label(res), pad.width() - 24f), centerX, baseline,
                12f, color, Paint.Align.CENTER);
    }

    /**
     * Faint dots on a 22-unit grid cover the pad, except inside the right-click corner, which gets
     * denser dots on an 11-unit grid. Everything, the lightning included, is clipped to the
     * rounded pad.
     */
    private void drawPadSurface(Canvas canvas, float top, float bottom) {
        pad.set(layout.pad.left, top, layout.pad.right, bottom);
        if (pad.width() <= 0 || pad.height() <= 0) return;
        rect(canvas, pad, CARD, 16);
        padClip.rewind();
        padClip.addRoundRect(pad, 16, 16, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(padClip);
        paint.setColor(LINE);
        float startX = pad.left + 16, startY = pad.top + 19;
        for (float x = startX; x < pad.right; x += 22)
            for (float y = startY; y < pad.bottom - 8; y += 22)
                if (!cornerRightClick || !TouchpadGesture.inRightCorner(x, y,
                        pad.right, pad.bottom))
                    canvas.drawCircle(x, y, .7f, paint);
        if (cornerRightClick) {
            // Aligns the corner grid to the main grid origin so corner dots fall on the same
            // lattice. Example: startX 16 and pad right 300 give ceil(184 / 11) = 17, so cornerX =
            // 16 + 187 = 203.
            float cornerX = startX + (float) Math.ceil((pad.right - 100f - startX) / 11f) * 11f;
            float cornerY = startY + (float) Math.ceil((pad.bottom - 100f - startY) / 11f) * 11f;
            paint.setColor(RIGHT_DOT);
            for (float x = cornerX; x < pad.right - 3; x += 11f)
                for (float y = cornerY; y < pad.bottom - 3; y += 11f)
                    if (TouchpadGesture.inRightCorner(x, y, pad.right, pad.bottom))
                        canvas.drawCircle(x, y, 1.2f, paint);
        }
        drawLightning(canvas);
        canvas.restore();
        // The loading card appears only after 180 ms of plain busy, which avoids a flash on short
        // waits, and never while the keyboard is opening; otherwise an active drag shows its
        // label.
        if (busy) {
            if (!keyboardOpening && SystemClock.uptimeMillis() - busySince >= 180L)
                drawPadLoading(canvas);
        } else if (gesture.isDragging()) text(canvas, label(R.string.panel_dragging), pad.centerX(),
                pad.centerY() + 6, 18, ACCENT, Paint.Align.CENTER);
    }

    /**
     * The spinner turns 0.3° per ms (one turn per 1200 ms) and shows a 260° arc over a grey ring.
     */
    private void drawPadLoading(Canvas canvas) {
        float centerX = pad.centerX(), centerY = pad.centerY() - 10;
        rect(canvas, new RectF(centerX - 126, centerY - 32, centerX + 126, centerY + 53),
                CARD, 16);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(3); paint.setColor(LINE);
        canvas.drawCircle(centerX, centerY, 18, paint); paint.setColor(ACCENT);
        canvas.drawArc(new RectF(centerX - 18, centerY - 18, centerX + 18, centerY + 18),
                (SystemClock.uptimeMillis() % 1200) * 0.3f, 260, false, paint);
        paint.setStyle(Paint.Style.FILL);
        text(canvas, mode == MODE_PAD ? "正在准备触控板…" : "正在准备输入…",
                centerX, centerY + 43, 13, MUTED, Paint.Align.CENTER);
    }

    /**
     * Records the touch point for a later click strike and adds a trail point, only when pad
     * effects are enabled.
     */
    private void spark(int pointer, float x, float y) {
        if (!padEffects) return;
        sparkX = x;
        sparkY = y;
        lightning.trail(pointer, x, y, SystemClock.uptimeMillis());
        postInvalidateOnAnimation();
    }

    /**
     * Two passes: first a wide translucent accent glow, then a thin bright core over it. Example:
     * a strike segment with alpha 200 gets a glow alpha of 160 and a core alpha of 200. Heads draw
     * a glow at one third of their alpha under a small solid dot.
     */
    private void drawLightning(Canvas canvas) {
        long now = SystemClock.uptimeMillis();
        if (!lightning.alive(now)) return;
        lightning.render(now);
        List<PadLightning.Segment> segments = lightning.segments();
        List<PadLightning.Head> heads = lightning.heads();
        if (segments.isEmpty() && heads.isEmpty()) return;
        // The alpha byte is stripped so each segment's own alpha can be OR-ed into the top byte.
        int accent = ACCENT & 0xFFFFFF;
        int hot = darkUi ? 0xF7FFF9 : accent;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < segments.size(); i++) {
                PadLightning.Segment s = segments.get(i);
                int alpha = pass == 0 ? (s.strike ? s.alpha * 4 / 5 : s.alpha * 2 / 3) : s.alpha;
                if (alpha <= 0) continue;
                paint.setStrokeWidth(pass == 0 ? (s.strike ? 6f : 7.5f) : (s.strike ? 1.7f : 1.8f));
                paint.setColor((pass == 0 ? accent : hot) | (alpha << 24));
                canvas.drawLine(s.x0, s.y0, s.x1, s.y1, paint);
            }
        }
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < heads.size(); i++) {
            PadLightning.Head h = heads.get(i);
            paint.setColor(accent | ((h.alpha / 3) << 24));
            canvas.drawCircle(h.x, h.y, 7f, paint);
            paint.setColor(hot | (h.alpha << 24));
            canvas.drawCircle(h.x, h.y, 2.4f, paint);
        }
        paint.setStrokeWidth(0f);
        paint.setStrokeCap(Paint.Cap.BUTT);
        paint.setStrokeJoin(Paint.Join.MITER);
    }

    /**
     * Labels come from KeyboardInput, so they follow the modifier state. Locked keys get a prefix
     * and active keys are highlighted. The layer tabs take their names from a three-entry array,
     * so there must be no more than three tabs.
     */
    private void drawKeyboard(Canvas canvas) {
        for (PanelLayout.Key key : layout.keys) {
            String label = keyboard.label(key.code, key.label);
            if (keyboard.isLocked(key.code)) label = "▣ " + label;
            button(canvas, key.bounds, label, key.code, KIND_KEY, keyboard.isActive(key.code));
        }
        int[] labels = {
                R.string.panel_layer_letters, R.string.panel_layer_symbols, R.string.panel_layer_functions
        };
        for (int index = 0; index < layout.layerTabs.length; index++)
            button(canvas, layout.layerTabs[index], label(labels[index]), index,
                    KIND_LAYER, keyboardLayer == index);
        if (layout.pageCount > 1) {
            button(canvas, layout.pageBack, label(R.string.panel_previous), -1, KIND_KEY_PAGE, false);
            button(canvas, layout.pageNext, label(R.string.panel_next), 1, KIND_KEY_PAGE, false);
            // The page indicator is 1-based, such as "2 / 3" for page index 1 of three.
            text(canvas, (layout.page + 1) + " / " + layout.pageCount,
                    layout.pageIndicator.centerX(),
                    layout.pageIndicator.centerY() + 5, 14, TEXT, Paint.Align.CENTER);
        }
    }

    /**
     * While the keyboard is opening in input mode, a spinner turning 0.45° per ms (one turn per
     * 800 ms) replaces the glyph. Otherwise a chevron with a bar is drawn: it points down with the
     * bar above while the IME is visible, and up with the bar below while hidden.
     */
    private void drawImeToggle(Canvas canvas) {
        PanelLayout.Rect bounds = layout.imeButton;
        if (bounds.isEmpty()) return;
        boolean active = imeVisible;
        boolean waiting = mode == MODE_INPUT && keyboardOpening;
        button(canvas, bounds, "", 0, KIND_IME, active || waiting);
        if (waiting) {
            float cx = bounds.centerX(), cy = bounds.centerY();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.8f);
            paint.setColor(BG);
            canvas.drawArc(new RectF(cx - 8, cy - 8, cx + 8, cy + 8),
                    ((SystemClock.uptimeMillis() - busySince) % 800) * .45f - 90,
                    250, false, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(0);
            return;
        }
        int direction = active ? 1 : -1;
        float x = bounds.centerX(), y = bounds.centerY() + direction;
        paint.setColor(active ? BG : TEXT);
        paint.setStrokeWidth(1.8f);
        canvas.drawLine(x - 7, y - 2 * direction, x, y + 4 * direction, paint);
        canvas.drawLine(x, y + 4 * direction, x + 7, y - 2 * direction, paint);
        canvas.drawLine(x - 8, y - 6 * direction, x + 8, y - 6 * direction, paint);
        paint.setStrokeWidth(0);
    }

    /**
     * Reads the saved sheet without writing it back. A real change also resets the layer and page
     * and forces a rebuild, so no out-of-range page carries over.
     */
    private void restoreKeyboardSheet() {
        boolean full = AppPreferences.flag(getContext(), "fullKeyboardSheet", false);
        if (fullSheet == full) return;
        fullSheet = full;
        keyboardLayer = PanelLayout.LETTERS;
        keyboardPage = 0;
        layoutMode = -1;
    }

    /**
     * Persists the choice and returns to the first layer and page so the new sheet starts from a
     * known position.
     */
    private void changeSheet(boolean full) {
        if (fullSheet == full) return;
        fullSheet = full;
        AppPreferences.get(getContext()).edit()
                .putBoolean("fullKeyboardSheet", full).apply();
        layoutMode = -1;
        changeKeyboardLayer(PanelLayout.LETTERS, 0);
    }

    /**
     * Drops the pending key, repeats and held keys without sending key-ups from here, then lets
     * KeyboardInput reset for the new layer. Negative pages clamp to 0; the upper bound is left to
     * PanelLayout, whose chosen page ensureLayout stores back.
     */
    private void changeKeyboardLayer(int layer, int page) {
        clearPendingKey();
        handler.removeCallbacksAndMessages(null);
        pressing.clear();
        keyboard.changeLayer();
        keyboardLayer = layer;
        keyboardPage = Math.max(0, page);
        ensureLayout();
        invalidate();
    }

    /**
     * Returns the first match in registration order, or null on empty space.
     */
    private Hit hit(float x, float y) {
        for (Hit hit : hits) if (hit.bounds.contains(x, y)) return hit;
        return null;
    }

    private void downKey(int pointer, Hit hit) {
        downKey(pointer, hit, SystemClock.uptimeMillis());
    }

    /**
     * Keys and mouse buttons need full input readiness, and keys and IME, picker and setup
     * controls are also refused while busy. A second finger on a key whose code is already held is
     * ignored, so one key never sends two downs.
     */
    private void downKey(int pointer, Hit hit, long at) {
        if ((hit.kind == KIND_KEY || hit.kind == KIND_BUTTON) && !isInputReady()) return;
        if (busy && (hit.kind == KIND_KEY || hit.kind == KIND_IME
                || hit.kind == KIND_PICK_IME || hit.kind == KIND_SETUP)) return;
        if (hit.kind == KIND_KEY) {
            for (Hit held : pressing.values()) {
                if (held.kind == KIND_KEY && held.code == hit.code) return;
            }
            hit.down = true;
            hit.shortcut = null;
            pressing.put(pointer, hit);
            feedback.press(this);
            keyboard.down(hit.code, at);
            // Editing and arrow keys repeat while held.
            if (hit.code == KeyEvent.KEYCODE_DEL || hit.code == KeyEvent.KEYCODE_FORWARD_DEL
                    || hit.code == KeyEvent.KEYCODE_DPAD_UP || hit.code == KeyEvent.KEYCODE_DPAD_DOWN
                    || hit.code == KeyEvent.KEYCODE_DPAD_LEFT || hit.code == KeyEvent.KEYCODE_DPAD_RIGHT) {
                Runnable repeat = new Runnable() {
                    @Override public void run() {
                        if (pressing.get(pointer) == hit) {
                            keyboard.repeat(hit.code);
                            handler.postDelayed(this, 65L);
                        }
                    }
                };
                hit.repeat = repeat;
                // The first repeat fires 400 ms after the original touch time, then every 65 ms
                // while the same pointer still holds this hit. Example: a pending key committed
                // 220 ms after touch down repeats after another 180 ms.
                handler.postDelayed(repeat, Math.max(0L, at + 400L - SystemClock.uptimeMillis()));
            }
        } else if (hit.kind == KIND_BUTTON) {
            // Mouse buttons press immediately and stay down until upKey or cancelTouches releases
            // them.
            hit.down = true;
            pressing.put(pointer, hit);
            actions.button(hit.code, true);
        } else {
            // Other controls are only recorded; their action runs on release in upKey.
            pressing.put(pointer, hit);
        }
        invalidate();
    }

    /**
     * Keys are released as cancelled when the finger slid off their bounds. Mouse buttons always
     * release. Other controls act only on an uncancelled release inside their bounds, like a
     * normal button.
     */
    private void upKey(int pointer, float x, float y, boolean cancelled) {
        Hit hit = pressing.remove(pointer);
        if (hit == null) return;
        hit.down = false;
        if (hit.repeat != null) {
            handler.removeCallbacks(hit.repeat);
            hit.repeat = null;
        }
        if (hit.kind == KIND_KEY) {
            boolean cancel = cancelled || !hit.bounds.contains(x, y);
            keyboard.up(hit.code, SystemClock.uptimeMillis(), cancel);
            if (!cancel && hit.shortcut != null) showShortcut(hit.shortcut);
        } else if (hit.kind == KIND_BUTTON) {
            actions.button(hit.code, false);
        } else if (!cancelled && hit.bounds.contains(x, y)) {
            switch (hit.kind) {
                case KIND_MODE:
                    switchMode(hit.code);
                    break;
                case KIND_SETUP:
                    actions.setup();
                    break;
                case KIND_GUIDE:
                    actions.openShizuku();
                    break;
                case KIND_SPEED:
                    // Cycles 0.5 → 1 → 1.5 → 2 → 0.5. Any value of 2 or more wraps to 0.5, and the
                    // new speed is reported to actions.
                    speed = speed >= 2f ? 0.5f : Math.min(2f, speed + 0.5f);
                    updateSpeedLabel();
                    actions.pointerSpeed(speed);
                    break;
                case KIND_IME:
                    actions.ime();
                    break;
                case KIND_EXIT:
                    // Held input is released before leaving the panel or opening a picker, so
                    // nothing stays pressed behind the new screen.
                    cancelTouches();
                    actions.exit();
                    break;
                case KIND_SETTINGS:
                    cancelTouches();
                    actions.openSettings();
                    break;
                case KIND_PICK_IME:
                    cancelTouches();
                    actions.chooseTemporaryIme();
                    break;
                case KIND_LAYER:
                    changeKeyboardLayer(hit.code, 0);
                    break;
                case KIND_KEY_PAGE:
                    changeKeyboardLayer(keyboardLayer, keyboardPage + hit.code);
                    break;
                case KIND_SHEET:
                    changeSheet(hit.code == 1);
                    break;
                case KIND_GAMEPAD:
                    // nativeGamepadMode is true while bindings are off, so passing it flips the
                    // setting; readGamepadMode then applies the new mode and republishes
                    // availability.
                    GamepadBindings.setEnabled(getContext(), nativeGamepadMode);
                    readGamepadMode();
                    break;
                default:
                    break;
            }
        }
        invalidate();
        accessibility.changed();
    }

    @Override
    public AccessibilityNodeProvider getAccessibilityNodeProvider() {
        return accessibility;
    }

    /**
     * Touch-exploration hover is consumed by the virtual node tree before the view's normal hover
     * handling.
     */
    @Override
    public boolean dispatchHoverEvent(MotionEvent event) {
        return accessibility.hover(event) || super.dispatchHoverEvent(event);
    }

    /**
     * Kind values feed the accessibility id formula, so changing one changes every node id for
     * that kind.
     */
    private static final int KIND_MODE = 1;
    private static final int KIND_SETUP = 2;
    private static final int KIND_KEY = 0;
    private static final int KIND_BUTTON = 4;
    private static final int KIND_SPEED = 5;
    private static final int KIND_IME = 6;
    private static final int KIND_EXIT = 8;
    private static final int KIND_GUIDE = 3;
    private static final int KIND_SETTINGS = 11;
    private static final int KIND_PICK_IME = 12;
    private static final int KIND_LAYER = 13;
    private static final int KIND_KEY_PAGE = 14;
    private static final int KIND_SHEET = 15;
    private static final int KIND_GAMEPAD = 16;
    private static final int BTN_LEFT = 1;
    private static final int BTN_RIGHT = 2;
    private static final int MODE_PAD = 0;
    private static final int MODE_KEYBOARD = 1;
    private static final int MODE_INPUT = 2;
    private static final String PAD_EFFECTS = "padEffects";

    /**
     * Publishes each hit, the pad, status, clock and battery as virtual accessibility nodes. A
     * control's id is (kind + 1) × 1000 + code + 1. Examples: key code 62 → 1063, right button
     * (kind 4, code 2) → 5003, page back (kind 14, code -1) → 15000. The smallest control id is
     * 1000, so ids never collide with the fixed ids 1 to 4.
     */
    private final class PanelAccessibility extends AccessibilityNodeProvider {
        private static final int NONE = Integer.MIN_VALUE;
        /**
         * POINTER is the fake pointer id for synthetic clicks; the others are fixed ids for nodes
         * that are not hits.
         */
        private static final int POINTER = -2, STATUS = 1, PAD = 2, CLOCK = 3, BATTERY = 4;
        private int focused = NONE, hovered = NONE;

        /**
         * Ids are recomputed from kind and code, so a node keeps its id across layout rebuilds as
         * long as the same control exists.
         */
        private int id(Hit hit) { return (hit.kind + 1) * 1000 + hit.code + 1; }
        private Hit control(int id) {
            for (Hit hit : hits) if (id(hit) == id) return hit;
            return null;
        }
        /**
         * The pad node exists only where touches would reach the touchpad: ready, not waiting,
         * usable, in pad or input mode, with a non-empty pad.
         */
        private boolean hasPad() { return ready && !remoteWaiting && layout.usable && (mode == MODE_PAD || mode == MODE_INPUT) && pad.width() > 0 && pad.height() > 0; }
        /**
         * Bounds in layout units, or null for a node that does not exist right now.
         */
        private RectF bounds(int id) {
            if (id == CLOCK) return clock.isEmpty() ? null : rect(layout.clock);
            if (id == BATTERY) return batteryPercent < 0 ? null : rect(layout.battery);
            if (id == STATUS) return rect(layout.status);
            if (id == PAD) return hasPad() ? new RectF(pad.left, pad.top, pad.right, pad.bottom) : null;
            Hit hit = control(id); return hit == null ? null : hit.bounds;
        }
        private boolean exists(int id) { RectF bounds = bounds(id); return bounds != null && bounds.width() > 0 && bounds.height() > 0; }
        private boolean visible() { return isShown() && getWindowVisibility() == VISIBLE && getWidth() > 0 && getHeight() > 0; }
        /**
         * Converts to view pixels, rounding outward so the node covers every touched pixel.
         * Example: left 10.3 and right 50.2 at scale 2 become 20 and 101.
         */
        private Rect pixelBounds(int id) {
            RectF bounds = bounds(id);
            return bounds == null ? new Rect() : new Rect(
                    viewportLeft + (int) Math.floor(bounds.left * scale), viewportTop + (int) Math.floor(bounds.top * scale),
                    viewportLeft + (int) Math.ceil(bounds.right * scale), viewportTop + (int) Math.ceil(bounds.bottom * scale));
        }
        /**
         * A node counts as visible only if its pixel bounds intersect the part of the view
         * currently on screen.
         */
        private boolean visible(int id) {
            Rect viewport = new Rect();
            return visible() && getLocalVisibleRect(viewport) && pixelBounds(id).intersect(viewport);
        }
        /**
         * Mirrors the refusals in downKey so a node is never offered as enabled when a tap would
         * be ignored. Page arrows also disable at the first and last page.
         */
        private boolean enabled(int id) {
            if (!isEnabled() || !visible(id)) return false;
            if (id == STATUS || id == CLOCK || id == BATTERY) return true;
            if (id == PAD) return isInputReady();
            Hit hit = control(id);
            if (hit == null) return false;
            if ((hit.kind == KIND_KEY || hit.kind == KIND_BUTTON) && !isInputReady()) return false;
            if (busy && (hit.kind == KIND_KEY || hit.kind == KIND_IME
                    || hit.kind == KIND_PICK_IME || hit.kind == KIND_SETUP)) return false;
            // Page back needs keyboardPage > 0; page next needs a later page to exist.
            return hit.kind != KIND_KEY_PAGE || (hit.code < 0 ? keyboardPage > 0 : keyboardPage + 1 < layout.pageCount);
        }
        /**
         * The spoken status adds whatever the visual status alone does not say: paused while
         * waiting or before input is ready, preparing while busy, and input paused when the layout
         * is unusable, unless the IME is up in input mode.
         */
        private String statusText() {
            if (!ready) return status;
            if (remoteWaiting) return label(R.string.panel_accessibility_paused_status, status);
            if (busy) return label(R.string.panel_accessibility_preparing_status, status);
            if (!layout.usable && !(mode == MODE_INPUT && imeVisible)) return label(R.string.panel_accessibility_input_paused);
            return inputReady ? status : label(R.string.panel_accessibility_paused_status, status);
        }
        /**
         * Keys whose layout labels are symbols get spoken names; other keys use the current
         * KeyboardInput label, and an unknown code falls back to a numbered description.
         */
        private String keyLabel(Hit hit) {
            switch (hit.code) {
                case KeyEvent.KEYCODE_SPACE: return label(R.string.panel_accessibility_key_space);
                case KeyEvent.KEYCODE_ENTER: return label(R.string.panel_accessibility_key_enter);
                case KeyEvent.KEYCODE_DEL: return label(R.string.panel_accessibility_key_backspace);
                case KeyEvent.KEYCODE_FORWARD_DEL: return label(R.string.panel_accessibility_key_delete);
                case KeyEvent.KEYCODE_CAPS_LOCK: return label(R.string.panel_accessibility_key_caps);
                case KeyEvent.KEYCODE_DPAD_UP: return label(R.string.panel_accessibility_key_up);
                case KeyEvent.KEYCODE_DPAD_RIGHT: return label(R.string.panel_accessibility_key_right);
                case KeyEvent.KEYCODE_DPAD_DOWN: return label(R.string.panel_accessibility_key_down);
                case KeyEvent.KEYCODE_DPAD_LEFT: return label(R.string.panel_accessibility_key_left);
            }
            for (PanelLayout.Key key : layout.keys) if (key.code == hit.code)
                return keyboard.label(key.code, key.label);
            return label(R.string.panel_accessibility_key_code, hit.code);
        }
        /**
         * Spoken name for any node id; an id with no matching control gives an empty name.
         */
        private String name(int id) {
            if (id == CLOCK) return label(R.string.panel_accessibility_clock, clock);
            if (id == BATTERY) {
                int resource = R.string.panel_battery_level;
                if (powerState == PowerState.CHARGING) resource = R.string.panel_battery_charging;
                else if (powerState == PowerState.PLUGGED) resource = R.string.panel_battery_plugged;
                else if (powerState == PowerState.FULL) resource = R.string.panel_battery_full;
                return label(resource, batteryPercent);
            }
            if (id == STATUS) return statusText();
            if (id == PAD) return label(isInputReady() ? R.string.panel_mode_pad
                    : R.string.panel_accessibility_pad_paused);
            Hit hit = control(id); if (hit == null) return "";
            if (hit.kind == KIND_KEY) {
                String key = keyLabel(hit);
                return keyboard.isLocked(hit.code) ? label(R.string.panel_accessibility_locked, key)
                        : keyboard.isActive(hit.code) ? label(R.string.panel_accessibility_active, key) : key;
            }
            switch (hit.kind) {
                case KIND_MODE: return label(new int[]{R.string.panel_mode_pad,
                        R.string.panel_mode_keyboard, R.string.panel_mode_input}[hit.code]);
                case KIND_SPEED: return label(R.string.panel_accessibility_speed, speedLabel);
                case KIND_BUTTON: return label(hit.code == BTN_LEFT ? R.string.panel_left : R.string.panel_right);
                case KIND_SETUP: return label(R.string.panel_connect);
                case KIND_GUIDE: return label(R.string.panel_guide);
                case KIND_EXIT: return label(R.string.panel_exit);
                case KIND_SETTINGS: return label(R.string.panel_accessibility_settings);
                case KIND_IME: return label(keyboardOpening ? R.string.panel_keyboard_opening
                        : busy ? R.string.panel_wait : imeVisible
                        ? R.string.panel_hide_keyboard : R.string.panel_show_keyboard);
                case KIND_PICK_IME: return label(imePickerExpanded
                        ? R.string.panel_accessibility_expanded
                        : R.string.panel_accessibility_collapsed, imeFullLabel);
                case KIND_LAYER: return label(new int[]{R.string.panel_layer_letters,
                        R.string.panel_layer_symbols, R.string.panel_layer_functions}[hit.code]);
                case KIND_KEY_PAGE: return label(R.string.panel_accessibility_page,
                        label(hit.code < 0 ? R.string.panel_previous : R.string.panel_next),
                        keyboardPage + 1, layout.pageCount);
                case KIND_SHEET: return label(
                        hit.code == 0 ? R.string.panel_sheet_common : R.string.panel_sheet_full);
                case KIND_GAMEPAD: return label(R.string.panel_gamepad);
            }
            return "";
        }
        /**
         * Rebuilds the layout first so the tree matches what a touch would hit now. The host node
         * lists clock, battery, status, every hit in hit-test order, and the pad.
         */
        @Override public AccessibilityNodeInfo createAccessibilityNodeInfo(int id) {
            ensureLayout();
            if (id == HOST_VIEW_ID) {
                AccessibilityNodeInfo info = AccessibilityNodeInfo.obtain(PanelView.this);
                PanelView.this.onInitializeAccessibilityNodeInfo(info);
                info.setClassName("android.view.ViewGroup");
                if (exists(CLOCK)) info.addChild(PanelView.this, CLOCK);
                if (exists(BATTERY)) info.addChild(PanelView.this, BATTERY);
                if (exists(STATUS)) info.addChild(PanelView.this, STATUS);
                for (Hit hit : hits) info.addChild(PanelView.this, id(hit));
                if (hasPad()) info.addChild(PanelView.this, PAD);
                return info;
            }
            // Ids whose control disappeared in a rebuild return null, so stale ids from a service
            // are answered safely.
            if (!exists(id)) return null;
            AccessibilityNodeInfo info = AccessibilityNodeInfo.obtain();
            info.setSource(PanelView.this, id); info.setParent(PanelView.this);
            info.setPackageName(getContext().getPackageName());
            info.setClassName(id == STATUS || id == CLOCK || id == BATTERY ? "android.widget.TextView"
                    : id == PAD ? "android.view.View" : "android.widget.Button");
            info.setContentDescription(name(id)); info.setEnabled(enabled(id));
            info.setFocusable(true); info.setScreenReaderFocusable(true);
            info.setAccessibilityFocused(focused == id);
            Rect bounds = pixelBounds(id), viewport = new Rect();
            // Visible-to-user is computed from the clipped pixel bounds, while the parent-relative
            // bounds stay unclipped.
            boolean shown = visible() && getLocalVisibleRect(viewport) && bounds.intersect(viewport);
            info.setBoundsInParent(bounds);
            // Screen bounds are the view-relative bounds offset by the view's on-screen position.
            int[] origin = new int[2]; getLocationOnScreen(origin); bounds.offset(origin[0], origin[1]);
            info.setBoundsInScreen(bounds); info.setVisibleToUser(shown);
            info.addAction(focused == id ? AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS
                    : AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS);
            // Clock and battery are read-only text with only the focus actions.
            if (id == CLOCK || id == BATTERY) return info;
            if (id == STATUS) { info.setLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); return info; }
            // Modifier keys and Caps Lock report as checkable and checked while active; the picker
            // and gamepad buttons report as checked when expanded or in native mode.
            Hit hit = control(id); boolean checkable = hit != null && hit.kind == KIND_KEY
                    && (ModifierKeys.isModifier(hit.code) || hit.code == KeyEvent.KEYCODE_CAPS_LOCK);
            if (hit != null) {
                info.setCheckable(checkable || hit.kind == KIND_PICK_IME || hit.kind == KIND_GAMEPAD);
                info.setChecked(checkable ? keyboard.isActive(hit.code)
                        : hit.kind == KIND_GAMEPAD ? nativeGamepadMode
                        : hit.kind == KIND_PICK_IME && imePickerExpanded);
                info.setSelected((hit.kind == KIND_MODE && hit.code == selectedPage)
                        || (hit.kind == KIND_SHEET && (hit.code == 1) == fullSheet)
                        || (hit.kind == KIND_LAYER && hit.code == keyboardLayer));
            }
            // Click labels say what a click does: lock or unlock for modifiers, left-click for the
            // pad, click otherwise. Caps Lock adds a long click that locks it, and the pad adds
            // scroll actions.
            if (enabled(id)) {
                info.setClickable(true);
                String action = label(hit != null && hit.kind == KIND_KEY && ModifierKeys.isModifier(hit.code)
                        ? keyboard.isLocked(hit.code) ? R.string.panel_accessibility_unlock
                        : R.string.panel_accessibility_lock : id == PAD ? R.string.panel_accessibility_left_click
                        : R.string.panel_accessibility_click);
                info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
                        AccessibilityNodeInfo.ACTION_CLICK, action));
                if (hit != null && hit.kind == KIND_KEY && hit.code == KeyEvent.KEYCODE_CAPS_LOCK) {
                    info.setLongClickable(true);
                    info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
                            AccessibilityNodeInfo.ACTION_LONG_CLICK, label(keyboard.isLocked(hit.code)
                            ? R.string.panel_accessibility_unlock
                            : R.string.panel_accessibility_lock_caps)));
                }
                if (id == PAD) {
                    info.setScrollable(true);
                    info.addAction(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD);
                    info.addAction(AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD);
                }
            }
            return info;
        }
        /**
         * Case-insensitive substring match on spoken names; queried from the host it searches
         * every fixed node and every hit.
         */
        @Override public List<AccessibilityNodeInfo> findAccessibilityNodeInfosByText(String text, int id) {
            ensureLayout();
            List<AccessibilityNodeInfo> matches = new ArrayList<>();
            if (text == null) return matches;
            String query = text.toLowerCase(Locale.ROOT); List<Integer> candidates = new ArrayList<>();
            if (id == HOST_VIEW_ID) {
                candidates.add(CLOCK); candidates.add(BATTERY); candidates.add(STATUS); candidates.add(PAD);
                for (Hit hit : hits) candidates.add(id(hit));
            } else candidates.add(id);
            for (int candidate : candidates)
                if (exists(candidate) && name(candidate).toLowerCase(Locale.ROOT).contains(query))
                    matches.add(createAccessibilityNodeInfo(candidate));
            return matches;
        }
        /**
         * Only accessibility focus is tracked here; input focus is never reported.
         */
        @Override public AccessibilityNodeInfo findFocus(int type) {
            return type == AccessibilityNodeInfo.FOCUS_ACCESSIBILITY && focused != NONE ? createAccessibilityNodeInfo(focused) : null;
        }
        /**
         * Always sends the matching up, and marks it cancelled if the down threw, so KeyboardInput
         * is never left holding the key.
         */
        private void tap(int code, long now) {
            boolean down = false;
            try { keyboard.down(code, now); down = true; }
            finally { keyboard.up(code, now, !down); }
        }
        /**
         * A locked key is released with one tap. An unlocked key is reset with changeLayer and
         * then sent two taps 1 ms apart. The resulting state is reported through isLocked in name
         * and createAccessibilityNodeInfo.
         */
        private void lock(int code) {
            long now = SystemClock.uptimeMillis();
            if (keyboard.isLocked(code)) {
                tap(code, now);
            } else {
                keyboard.changeLayer();
                tap(code, now);
                tap(code, now + 1L);
            }
            feedback.press(PanelView.this);
            invalidate();
        }
        /**
         * Focus actions only move the tracked focus and announce it. Other actions are refused
         * while a real finger, a pending key or a pad gesture is active, so synthetic input never
         * mixes with real input.
         */
        @Override public boolean performAction(int id, int action, Bundle args) {
            ensureLayout();
            if (!exists(id) || !visible(id)) return false;
            if (action == AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS) {
                AccessibilityManager manager = getContext()
                        .getSystemService(AccessibilityManager.class);
                // Re-focusing the current node, or focusing with accessibility off, is refused.
                if (manager == null || !manager.isEnabled() || focused == id) return false;
                if (focused != NONE) send(focused, AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED);
                focused = id; send(id, AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
                invalidate(); return true;
            }
            if (action == AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS) {
                if (focused != id) return false;
                focused = NONE; send(id, AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED);
                invalidate(); return true;
            }
            // The same refusal covers every clicking or scrolling action below.
            if (!enabled(id) || pendingPointer >= 0 || !pressing.isEmpty() || gesture.count() > 0) return false;
            if (id == PAD) {
                // Pad click sends a left down and up; the finally guarantees the up even if the
                // down callback throws.
                if (action == AccessibilityNodeInfo.ACTION_CLICK) {
                    try { actions.button(BTN_LEFT, true); } finally { actions.button(BTN_LEFT, false); }
                } else if (action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD || action == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD) {
                    float direction = action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD ? 1f : -1f;
                    // Scroll actions move three units vertically, scaled and signed like touch
                    // scrolling. Example: scroll forward at speed 1 with reverse on sends dy -3.
                    actions.scroll(0f, direction * 3f * scrollSpeed * (reverseScroll ? -1 : 1));
                } else return false;
                send(id, AccessibilityEvent.TYPE_VIEW_CLICKED); changed(); return true;
            }
            Hit hit = control(id); if (hit == null) return false;
            // Clicking a modifier, or long-clicking Caps Lock, toggles a lock instead of typing.
            if (hit.kind == KIND_KEY && ((ModifierKeys.isModifier(hit.code) && action == AccessibilityNodeInfo.ACTION_CLICK)
                    || (hit.code == KeyEvent.KEYCODE_CAPS_LOCK && action == AccessibilityNodeInfo.ACTION_LONG_CLICK))) {
                lock(hit.code);
            } else if (action == AccessibilityNodeInfo.ACTION_CLICK) try {
                // Any other click runs the same down and up path as a finger, released at the
                // control's centre so upKey treats it as inside; the finally cancels the press if
                // anything in between threw.
                downKey(POINTER, hit);
                upKey(POINTER, hit.bounds.centerX(), hit.bounds.centerY(), false);
            } finally { if (pressing.containsKey(POINTER)) upKey(POINTER, 0, 0, true); } else return false;
            send(id, AccessibilityEvent.TYPE_VIEW_CLICKED); changed(); return true;
        }
        /**
         * Events go out only while accessibility is on and the view has a parent. Node events
         * carry the node's current name as their description.
         */
        private void send(int id, int type) {
            AccessibilityManager manager = getContext().getSystemService(AccessibilityManager.class);
            if (manager == null || !manager.isEnabled() || getParent() == null) return;
            AccessibilityEvent event = AccessibilityEvent.obtain(type);
            event.setPackageName(getContext().getPackageName()); event.setClassName(PanelView.class.getName());
            event.setSource(PanelView.this, id);
            if (id != HOST_VIEW_ID && layout != null) event.setContentDescription(name(id));
            if (type == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED)
                event.setContentChangeTypes(AccessibilityEvent.CONTENT_CHANGE_TYPE_SUBTREE);
            getParent().requestSendAccessibilityEvent(PanelView.this, event);
        }
        /**
         * Announces a subtree content change on the host so services re-query the tree.
         */
        void changed() { send(HOST_VIEW_ID, AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED); }
        /**
         * After a rebuild, focus and hover are dropped from nodes that no longer exist and the
         * matching clear or exit events are sent before the change notice.
         */
        void layoutChanged() {
            if (focused != NONE && !exists(focused)) {
                int previous = focused; focused = NONE;
                send(previous, AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED);
            }
            if (hovered != NONE && !exists(hovered)) {
                int previous = hovered; hovered = NONE;
                send(previous, AccessibilityEvent.TYPE_VIEW_HOVER_EXIT);
            }
            changed();
        }
        /**
         * Drops focus and hover unconditionally, used when the window hides or the view detaches.
         */
        void clear() {
            if (focused != NONE) {
                int previous = focused; focused = NONE;
                send(previous, AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED);
            }
            if (hovered != NONE) {
                int previous = hovered; hovered = NONE;
                send(previous, AccessibilityEvent.TYPE_VIEW_HOVER_EXIT);
            }
        }
        /**
         * Only active during touch exploration. The hovered node is chosen in priority order:
         * controls, pad, clock, battery, status. The new node's enter event is sent before the old
         * node's exit, and the event counts as consumed whenever either end is a node.
         */
        boolean hover(MotionEvent event) {
            AccessibilityManager manager = getContext().getSystemService(AccessibilityManager.class);
            if (manager == null || !manager.isEnabled() || !manager.isTouchExplorationEnabled()) return false;
            int action = event.getActionMasked();
            if (action != MotionEvent.ACTION_HOVER_ENTER && action != MotionEvent.ACTION_HOVER_MOVE
                    && action != MotionEvent.ACTION_HOVER_EXIT) return false;
            ensureLayout(); int next = NONE;
            if (action != MotionEvent.ACTION_HOVER_EXIT && visible()) {
                float x = contentX(event.getX()), y = contentY(event.getY());
                Hit hit = PanelView.this.hit(x, y);
                if (hit != null) next = id(hit);
                else if (hasPad() && pad.contains(x, y)) next = PAD;
                else if (!clock.isEmpty() && layout.clock.contains(x, y)) next = CLOCK;
                else if (batteryPercent >= 0 && layout.battery.contains(x, y)) next = BATTERY;
                else if (rect(layout.status).contains(x, y)) next = STATUS;
            }
            int previous = hovered;
            if (previous != next) {
                hovered = next; if (next != NONE) send(next, AccessibilityEvent.TYPE_VIEW_HOVER_ENTER);
                if (previous != NONE) send(previous, AccessibilityEvent.TYPE_VIEW_HOVER_EXIT);
            }
            return next != NONE || previous != NONE;
        }
    }
    /**
     * Inverse of the onDraw transform. Example: screen x 250 with padding 10 at scale 2 gives
     * layout x 120.
     */
    private float contentX(float screenX) { return (screenX - viewportLeft) / scale; }
    private float contentY(float screenY) { return (screenY - viewportTop) / scale; }

    /**
     * Stops the 220 ms timer and forgets the deferred touch.
     */
    private void clearPendingKey() {
        handler.removeCallbacks(holdKey);
        pendingKey = null;
        pendingPointer = -1;
    }

    /**
     * Clears first, so downKey sees no pending key, then presses with the original touch time.
     */
    private void commitPendingKey() {
        int pointer = pendingPointer;
        Hit hit = pendingKey;
        clearPendingKey();
        if (hit != null) downKey(pointer, hit, pendingSince);
    }

    /**
     * A horizontal swipe of at least 32 units that is 1.4 times its vertical travel switches
     * sheets: leftward gives the full sheet, rightward the common one. Example: dx -40 and dy 20
     * pass (40 > 28) and select the full sheet. Only a swipe returns true.
     */
    private boolean movePending(float x, float y) {
        float deltaX = x - pendingX, deltaY = y - pendingY;
        if (Math.abs(deltaX) >= 32 && Math.abs(deltaX) > Math.abs(deltaY) * 1.4f) {
            clearPendingKey();
            changeSheet(deltaX < 0);
            consumingSwipe = true;
            return true;
        }
        // Beyond 10 units of travel the key is abandoned but the pointer stays pending, so the
        // same touch can still become a swipe.
        if (Math.max(Math.abs(deltaX), Math.abs(deltaY)) <= 10) return false;
        handler.removeCallbacks(holdKey);
        if (pendingKey != null) invalidate();
        pendingKey = null;
        return false;
    }
    /**
     * Mouse events are left to other handlers. Touch coordinates are converted to layout units,
     * while TouchpadGesture receives raw pixels.
     */
    @Override public boolean onTouchEvent(MotionEvent event) {
        if ((event.getSource() & InputDevice.SOURCE_MOUSE) == InputDevice.SOURCE_MOUSE) {
            return false;
        }
        ensureLayout();
        int action = event.getActionMasked(), index = event.getActionIndex();
        int pointer = event.getPointerId(index);
        float x = contentX(event.getX(index));
        float y = contentY(event.getY(index));
        // A new sequence or a cancel ends swipe consumption; otherwise everything after a sheet
        // swipe is swallowed.
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_CANCEL) consumingSwipe = false;
        if (consumingSwipe) return true;
        if (action == MotionEvent.ACTION_CANCEL) { cancelTouches(); invalidate(); return true; }
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            // A touch in the pad area in pad or input mode goes to the gesture, not to hits. The
            // click button is chosen from the layout-unit position, so corner right-click matches
            // the drawn corner.
            if (ready && !remoteWaiting && (mode == MODE_PAD || mode == MODE_INPUT)
                    && pad.contains(x, y)) {
                // The touch is consumed but ignored while input is not ready, so it cannot fall
                // through to controls.
                if (!isInputReady()) return true;
                gesture.down(pointer, event.getX(index), event.getY(index),
                        SystemClock.uptimeMillis(), TouchpadGesture.clickButton(
                                cornerRightClick, x, y, pad.right, pad.bottom));
                spark(pointer, x, y);
                // Only the first finger arms the hold timer. The token captured now is passed back
                // to hold, and no hold starts while a panel mouse button is held.
                if (gesture.count() == 1) {
                    long token = gesture.token();
                    handler.postDelayed(() -> {
                        if (!mouseButtonHeld()) {
                            gesture.hold(token, SystemClock.uptimeMillis());
                        }
                    }, gesture.holdDelayMs());
                }
            } else {
                Hit nextHit = hit(x, y);
                // A second finger commits the deferred key at once, so fast two-finger typing
                // keeps the first key.
                if (action == MotionEvent.ACTION_POINTER_DOWN && pendingPointer >= 0) {
                    commitPendingKey();
                }
                // The first finger inside keyboard content, on a key or on empty space, is
                // deferred. Without input readiness the key is null but the touch is still
                // tracked, so sheet swipes keep working.
                if (action == MotionEvent.ACTION_DOWN && mode == MODE_KEYBOARD
                        && layout.content.contains(x, y)
                        && (nextHit == null || nextHit.kind == KIND_KEY)) {
                    pendingPointer = pointer;
                    pendingKey = isInputReady() ? nextHit : null;
                    pendingX = x; pendingY = y;
                    pendingSince = SystemClock.uptimeMillis();
                    if (pendingKey != null) {
                        handler.postDelayed(holdKey, 220);
                        invalidate();
                    }
                } else if (nextHit != null) {
                    downKey(pointer, nextHit);
                }
            }
        } else if (action == MotionEvent.ACTION_MOVE && pendingPointer == pointer) {
            // ACTION_MOVE reports index 0, so this runs only when the deferred pointer is the
            // first one.
            movePending(x, y);
        } else if (action == MotionEvent.ACTION_MOVE && gesture.count() > 0) {
            // Losing input readiness mid-gesture drops the gesture and its lightning.
            if (!isInputReady()) { gesture.cancel(); lightning.clear(); return true; }
            for (int i = 0; i < event.getPointerCount(); i++) {
                int id = event.getPointerId(i);
                gesture.update(id, event.getX(i), event.getY(i));
                if (gesture.contains(id))
                    spark(id, contentX(event.getX(i)), contentY(event.getY(i)));
            }
            // All pointers are updated before finishMove, so multi-finger gestures see one
            // consistent frame.
            gesture.finishMove();
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
            // Lifting a deferred touch on the same key commits it, and the upKey below releases it
            // in the same event, so a quick tap sends down then up. A swipe or slide-off commits
            // nothing.
            if (pointer == pendingPointer && !movePending(x, y)) {
                if (pendingKey != null && pendingKey.bounds.contains(x, y)) commitPendingKey();
                else clearPendingKey();
            }
            if (pressing.containsKey(pointer)) {
                upKey(pointer, x, y, false);
                return true;
            }
            // Checked before gesture.up, since that call stops tracking the pointer.
            boolean wasTracked = gesture.contains(pointer);
            if (wasTracked) {
                sparkX = x;
                sparkY = y;
            }
            // With a panel button held, lifting the only pad finger cancels the gesture instead of
            // finishing it, so gesture.up never sees that release.
            if (mouseButtonHeld() && wasTracked && gesture.count() == 1) {
                gesture.cancel();
                lightning.clear();
                return true;
            }
            // Multi-finger gestures take the final positions into account before the lifted
            // pointer is removed.
            if (wasTracked && gesture.count() >= 2) {
                for (int i = 0; i < event.getPointerCount(); i++) {
                    gesture.update(event.getPointerId(i), event.getX(i), event.getY(i));
                }
                gesture.finishMove();
            }
            gesture.up(pointer, SystemClock.uptimeMillis());
            if (wasTracked) lightning.lift(pointer);
        }
        return true;
    }
    /**
     * A null or non-battery intent only refreshes the clock. A battery reading becomes a rounded
     * percentage, or -1 when absent or invalid. Example: level 57 on scale 200 gives 29.
     */
    private void updateDeviceStatus(Intent changed) {
        int oldPercent = batteryPercent;
        PowerState oldState = powerState;
        if (changed != null && Intent.ACTION_BATTERY_CHANGED.equals(changed.getAction())) {
            int level = changed.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = changed.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            batteryPercent = changed.getBooleanExtra(BatteryManager.EXTRA_PRESENT, true)
                    && scale > 0 && level >= 0 && level <= scale
                    ? Math.round(100f * level / scale) : -1;
            int state = changed.getIntExtra(BatteryManager.EXTRA_STATUS,
                    BatteryManager.BATTERY_STATUS_UNKNOWN);
            boolean plugged = changed.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
            // A full battery reads as full whether or not it is plugged; charging also requires a
            // plugged source.
            powerState = state == BatteryManager.BATTERY_STATUS_FULL ? PowerState.FULL
                    : plugged && state == BatteryManager.BATTERY_STATUS_CHARGING ? PowerState.CHARGING
                    : plugged ? PowerState.PLUGGED : PowerState.BATTERY;
        }
        String nextClock = "";
        if (!"off".equals(clockStyle)) {
            Locale locale = Locale.getDefault();
            // "system" follows the device's 12/24-hour setting. Otherwise the locale's best
            // pattern for hour and minute is used, in 12-hour form for "12".
            java.text.DateFormat format = "system".equals(clockStyle)
                    ? DateFormat.getTimeFormat(getContext())
                    : new SimpleDateFormat(DateFormat.getBestDateTimePattern(locale,
                    "12".equals(clockStyle) ? "hm" : "Hm"), locale);
            nextClock = format.format(new Date());
        }
        // The clock is re-measured only when its text changes, so minute ticks with the same text
        // cost nothing.
        if (!nextClock.equals(clock)) {
            clock = nextClock;
            if (!clock.isEmpty()) measureClock(clock);
            invalidate();
            if (layout != null) accessibility.send(PanelAccessibility.CLOCK, AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
        }
        // A battery announcement is sent only when the battery is shown and its reading or state
        // actually changed.
        if (!"off".equals(batteryStyle) && (oldPercent != batteryPercent || oldState != powerState)) {
            invalidate();
            if (layout != null) accessibility.send(PanelAccessibility.BATTERY, AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
        }
    }

    /**
     * Aggregated visibility includes ancestors, so indicators stop when any parent hides the
     * panel.
     */
    @Override public void onVisibilityAggregated(boolean visible) {
        super.onVisibilityAggregated(visible);
        setIndicatorsVisible(visible);
    }

    /**
     * The preference listener is registered only while visible. Becoming visible rereads both
     * preference groups, since changes made while hidden were not observed.
     */
    private void setIndicatorsVisible(boolean visible) {
        if (indicatorsVisible == visible) return;
        indicatorsVisible = visible;
        if (visible) {
            AppPreferences.get(getContext()).registerOnSharedPreferenceChangeListener(panelPreferences);
            readIndicatorStyles();
            readGamepadMode();
        } else {
            AppPreferences.get(getContext()).unregisterOnSharedPreferenceChangeListener(panelPreferences);
        }
        observeIndicators();
    }

    /**
     * The receiver runs only while visible and at least one indicator is on. The flag is set
     * before registering so the first delivery passes the receiver's check.
     */
    private void observeIndicators() {
        boolean show = indicatorsVisible && (!"off".equals(clockStyle) || !"off".equals(batteryStyle));
        if (show && !observingDeviceStatus) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            filter.addAction(Intent.ACTION_TIME_TICK);
            filter.addAction(Intent.ACTION_TIME_CHANGED);
            filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
            observingDeviceStatus = true;
            // Cleared so a stale reading from an earlier observation never shows before the new
            // one arrives.
            batteryPercent = -1;
            // Registering for the sticky battery broadcast returns its latest value, so the
            // battery and clock are filled at once instead of waiting for the first broadcast.
            updateDeviceStatus(getContext().registerReceiver(deviceChanges, filter));
        } else if (!show && observingDeviceStatus) {
            observingDeviceStatus = false;
            getContext().unregisterReceiver(deviceChanges);
        }
    }

    /**
     * Hiding stops the hint animation and drops accessibility focus and hover; showing again
     * redraws only if the view has a size.
     */
    @Override protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility != VISIBLE) {
            hintHandler.removeCallbacks(hintFrame);
            accessibility.clear();
        }
        else if (getWidth() > 0) invalidate();
    }

    /**
     * Stops the receiver and listener, ends the hint and toast, drops all hint callbacks and
     * cancels held input so nothing stays pressed on the remote side after detaching.
     */
    @Override protected void onDetachedFromWindow() {
        setIndicatorsVisible(false);
        hintFinished = true;
        shortcut = "";
        hintHandler.removeCallbacksAndMessages(null);
        cancelTouches();
        accessibility.clear();
        super.onDetachedFromWindow();
    }

}
