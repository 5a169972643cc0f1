/*
 * Keeps one full-screen overlay window on the lower display and slides a control panel in and out
 * of it while input is routed to the upper display; it also drives the loading phase of opening a
 * keyboard there. Static entry points act on one shared instance. DockVisibility decides whether
 * the panel should be visible, applyVisibility animates the reveal fraction toward that target,
 * and updateWindow adjusts the touch, focus and backdrop flags to match. Loading begins in
 * startLoading and is checked by verifyLoading after keyboard reports; it may make one repair
 * attempt, which briefly makes the window focusable, and finishLoading ends it. Generation
 * counters let late callbacks and posted tasks see that they are stale and do nothing.
 */
package io.github.dalmedex;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.ActivityOptions;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

// Overlay panel on the lower display that accompanies input routed to the upper display.
final class InputDock implements SharedPreferences.OnSharedPreferenceChangeListener,
        ComponentCallbacks {
    /**
     * The one live dock. Static methods do nothing while it is null, and close() clears it after
     * disposing it.
     */
    private static InputDock instance;
    /**
     * True from the start of resume until its routing callback or its capture error arrives. While
     * set, it blocks overlapping resumes and keeps the keyboard button disabled.
     */
    private static boolean recovering;
    /**
     * Bumped by each resume and by close, closeAnimated and hide, so callbacks that captured an
     * older value return early.
     */
    private static int recoveryGeneration;

    private final Context context;
    private final WindowManager windows;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final PanelImeSurface imeSurface = new PanelImeSurface();
    private final DockVisibility visibility = new DockVisibility();
    private View root;
    private View content;
    private Button keyboardButton;
    private Button closeButton;
    private ProgressBar progress;
    private boolean openingSettings;
    private boolean closing;
    private boolean loading;
    private boolean keyboardShown;
    private boolean verifying;
    private boolean seenKeyboard;
    private boolean repairAttempted;
    /**
     * Incremented by startLoading, finishLoading and dispose. Delayed checks and router callbacks
     * compare the value they captured, which drops work left over from an earlier load.
     */
    private int loadGeneration;
    /**
     * Target of the running animation (true means revealed), so applyVisibility can skip
     * restarting an animation that is already heading the same way.
     */
    private boolean animationTarget;
    /**
     * Set after a successful resume, so a repair in verifyLoading reopens the saved editor without
     * capturing again. startLoading clears it.
     */
    private boolean reuseSavedEditor;
    /**
     * Reveal fraction from 0 (content slid fully above the window) to 1 (content in place). It
     * drives both the translation and the backdrop alpha.
     */
    private float reveal;
    private ValueAnimator animation;
    /**
     * Non-null while refreshLowerTarget has made the window focusable. Running it restores the
     * flags, and while it is set updateWindow keeps FLAG_ALT_FOCUSABLE_IM off.
     */
    private Runnable targetRelease;

    private InputDock(Context visual, Display lower) {
        Context displayContext = visual.createDisplayContext(lower);
        // On API 30 and later, a window context of overlay type is created for the lower display
        // so that the WindowManager adds the overlay there; older releases use the plain display
        // context.
        context = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? displayContext.createWindowContext(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        null)
                : displayContext;
        windows = context.getSystemService(WindowManager.class);
        // Registers with both preference stores and for configuration changes. Only dispose
        // unregisters all three, so every instance must be disposed before it is dropped.
        AppPreferences.get(context).registerOnSharedPreferenceChangeListener(this);
        ImePreferences.prefs(context).registerOnSharedPreferenceChangeListener(this);
        context.registerComponentCallbacks(this);
    }

    static void show(Context visual) {
        // Does nothing in single-screen mode, during a panel session, when the inputBackground
        // preference is off, without overlay permission, or when the lower display is missing or
        // invalid.
        if (SingleScreenController.enabled(visual)) return;
        if (PanelSession.isActive()
                || !AppPreferences.flag(visual, "inputBackground", true)
                || !Settings.canDrawOverlays(visual)) return;
        Display lower = Displays.lower(visual);
        if (lower == null || !lower.isValid()) return;
        // Created from the application context and reused by later calls until close().
        if (instance == null) instance = new InputDock(visual.getApplicationContext(), lower);
        // Clears a pending animated close, so a show that arrives mid-close makes the panel's
        // target visible again.
        instance.closing = false;
        if (instance.closeButton != null) instance.closeButton.setEnabled(true);
        instance.visibility.editorDisplay(RoutingClient.editorDisplay);
        // beginOpen is called before render or applyVisibility, so both see the opening state.
        instance.visibility.beginOpen();
        // The first show builds and adds the window. Later shows only unhide the root that hide()
        // set to GONE and re-run the visibility logic.
        if (instance.root == null) instance.render();
        else {
            instance.root.setVisibility(View.VISIBLE);
            instance.applyVisibility();
        }
    }

    static void close() {
        // Immediate teardown: it invalidates any pending resume, removes the window and drops the
        // instance, so the next show builds a new one.
        recoveryGeneration++;
        recovering = false;
        if (instance != null) {
            instance.dispose();
            instance = null;
        }
    }

    private static void closeAnimated() {
        if (instance == null) return;
        // Slides the panel out without removing the window. closing forces the target to false,
        // and finishAnimation makes the window untouchable once reveal reaches 0.
        recoveryGeneration++;
        recovering = false;
        instance.finishLoading();
        instance.closing = true;
        instance.applyVisibility();
    }

    /**
     * Runs when the routed close completes. It re-enables the close button and lets DockVisibility
     * decide again, which may reveal the panel.
     */
    private static void closeFinished() {
        if (instance == null) return;
        instance.closing = false;
        if (instance.closeButton != null) instance.closeButton.setEnabled(true);
        instance.applyVisibility();
    }

    static void keyboardVisibility(boolean shown, int editorDisplay) {
        if (instance == null) return;
        instance.keyboardShown = shown;
        // Any nonzero editor display ends loading. So does the keyboard hiding after it was seen
        // during this load, unless a verify is in flight.
        if (editorDisplay != Display.DEFAULT_DISPLAY || !shown && instance.seenKeyboard && !instance.verifying) {
            instance.finishLoading();
        }
        // While loading, a shown keyboard triggers a verify 350 ms later. The verify is tagged
        // with the current load generation, so it is dropped if the load ends first.
        if (shown && instance.loading) {
            InputDock dock = instance;
            dock.seenKeyboard = true;
            final int generation = dock.loadGeneration;
            dock.main.postDelayed(
                    () -> dock.verifyLoading(generation, true), 350L);
        }
        instance.visibility.editorDisplay(editorDisplay);
        instance.visibility.keyboard(shown);
        instance.applyVisibility();
    }

    private void applyVisibility() {
        // Acts only while the root is shown; hide() sets the root to GONE, so no animation runs
        // behind the settings screen.
        if (root == null || root.getVisibility() != View.VISIBLE) return;
        final boolean target = !closing && visibility.visible();
        // The window is touchable only when the target is visible. It keeps its backdrop while
        // reveal is above 0, so a slide-out stays drawn until it ends.
        updateWindow(target, target || reveal > 0f);
        // An animation already running toward the same target is left alone, so repeated calls are
        // cheap.
        if (animationTarget == target && animation != null) return;
        animationTarget = target;
        cancelAnimation();
        float to = target ? 1f : 0f;
        // When reveal is already at the target, or system animations are off, it jumps straight
        // there and settles the window flags.
        if (reveal == to || !ValueAnimator.areAnimatorsEnabled()) {
            reveal = to;
            positionContent();
            finishAnimation();
            return;
        }
        animation = ValueAnimator.ofFloat(reveal, to);
        // Duration scales with the remaining distance. A full 0→1 reveal takes 240 ms, reversing
        // from reveal 0.5 takes 120 ms, and anything shorter than 80 ms is raised to 80 ms.
        animation.setDuration(Math.max(80,
                Math.round(240f * Math.abs(to - reveal))));
        animation.setInterpolator(target
                ? new DecelerateInterpolator() : new AccelerateInterpolator());
        animation.addUpdateListener(value -> {
            reveal = (float) value.getAnimatedValue();
            positionContent();
        });
        animation.addListener(new AnimatorListenerAdapter() {
            // Only natural ends reach this listener; cancelAnimation strips the listeners before
            // cancelling, so a cancelled run never calls finishAnimation.
            @Override public void onAnimationEnd(Animator value) {
                animation = null;
                finishAnimation();
            }
        });
        animation.start();
    }

    /**
     * Slides the panel up by the hidden fraction of the window height, falling back to the display
     * height before the first layout. With a height of 1000 and reveal 0.25, the translation is
     * -750.
     */
    private void positionContent() {
        if (content == null) return;
        int height = root.getHeight() > 0 ? root.getHeight()
                : context.getResources().getDisplayMetrics().heightPixels;
        content.setTranslationY(-(1f - reveal) * height);
    }

    private void cancelAnimation() {
        if (animation == null) return;
        // Listeners are removed first because cancel() would otherwise fire onAnimationEnd and run
        // finishAnimation for the abandoned run.
        animation.removeAllListeners();
        animation.removeAllUpdateListeners();
        animation.cancel();
        animation = null;
    }

    private void finishAnimation() {
        // When an animated close reaches 0, the window becomes untouchable and fully transparent.
        // Otherwise the flags follow the current target and whether any part of the panel is still
        // revealed.
        if (closing && reveal == 0f) {
            if (root != null) updateWindow(false, false);
            return;
        }
        if (root != null) {
            updateWindow(!closing && visibility.visible(), reveal > 0f);
        }
    }

    /**
     * Recomputes the flags from the current ones on every call: touchability, keep-screen-on (only
     * while touchable and the preference allows it), and FLAG_ALT_FOCUSABLE_IM.
     */
    private void updateWindow(boolean touchable, boolean drawBackdrop) {
        WindowManager.LayoutParams layout =
                (WindowManager.LayoutParams) root.getLayoutParams();
        int flags = touchable
                ? layout.flags & ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                : layout.flags | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        boolean keepScreenOn = touchable && AppPreferences.flag(
                context, "keepScreenOn", true);
        flags = keepScreenOn
                ? flags | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                : flags & ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        // ALT_FOCUSABLE_IM is set only while the editor is on the upper display and no
        // refreshLowerTarget step is pending, because that step needs the window to accept IME
        // focus.
        if (targetRelease == null && visibility.upperEditor()) {
            flags |= WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
        } else {
            flags &= ~WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
        }
        // Alpha 0 hides the whole overlay while the window stays attached.
        float alpha = drawBackdrop ? 1f : 0f;
        // An untouchable dock is also hidden from accessibility, descendants included.
        root.setImportantForAccessibility(touchable
                ? View.IMPORTANT_FOR_ACCESSIBILITY_AUTO
                : View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        // Skips the WindowManager update when neither the flags nor the alpha changed.
        if (layout.flags == flags && layout.alpha == alpha) return;
        layout.flags = flags;
        layout.alpha = alpha;
        windows.updateViewLayout(root, layout);
    }

    static void returnFromSettings(Context visual) {
        // Resumes the saved editor without a fresh capture.
        resume(visual, false);
    }

    static void openFromIme(Context visual, boolean captureRequired, Runnable routed) {
        // Shows the dock, then before running routed it either enters loading (when capture is
        // required and the editor is on the default display) or ends any current load.
        show(visual);
        if (instance != null) {
            if (captureRequired && RoutingClient.editorDisplay == Display.DEFAULT_DISPLAY) {
                instance.startLoading();
            } else {
                instance.finishLoading();
            }
        }
        if (captureRequired && instance != null && instance.root != null) {
            View host = instance.root;
            // Route only after two animation frames.
            host.postOnAnimation(() -> host.postOnAnimation(routed));
        } else {
            // Runs immediately when no capture is needed, or when show declined to create a
            // window.
            routed.run();
        }
    }

    static void reopen(Context visual) {
        // The keyboard button uses this path: it captures the current editor first, then resumes.
        resume(visual, true);
    }

    private static void resume(Context visual, boolean captureRequired) {
        // Skipped while another resume is running, during a panel session, or while a load is in
        // progress; it also returns when no preferred input method resolves.
        if (recovering || PanelSession.isActive()
                || (instance != null && instance.loading)) return;
        InputMethodInfo input = ImePreferences.resolve(visual);
        if (input == null) return;
        recovering = true;
        // Every later callback checks this generation, and close, hide and closeAnimated bump it,
        // so responses that arrive after them are ignored.
        final int generation = ++recoveryGeneration;
        final Context app = visual.getApplicationContext();
        // Refreshes the button right away so it shows the busy text while recovering.
        if (instance != null) instance.updateLoading();
        // start shows the dock, begins loading and asks the router to resume the chosen input
        // method. An error or a non-default editor display ends loading.
        Runnable start = () -> {
            if (generation != recoveryGeneration) return;
            show(app);
            if (instance != null) instance.startLoading();
            RoutingClient.resume(input.getId(), error -> {
                if (generation != recoveryGeneration) return;
                recovering = false;
                if (instance != null) {
                    if (error == null && RoutingClient.editorDisplay
                            == Display.DEFAULT_DISPLAY) {
                        // Starting a load again begins a new generation, so the checks from the
                        // first startLoading are dropped.
                        instance.startLoading();
                        // Set after startLoading, because startLoading clears it.
                        instance.reuseSavedEditor = true;
                    } else {
                        instance.finishLoading();
                    }
                    instance.updateLoading();
                }
                if (error != null) {
                    Toast.makeText(app, error, Toast.LENGTH_LONG).show();
                }
            });
        };
        // When capture is required, the resume starts only if capture succeeds; a capture error
        // clears recovering and is shown as a toast.
        if (captureRequired) {
            RoutingClient.capture(error -> {
                if (generation != recoveryGeneration) return;
                if (error == null) start.run();
                else {
                    recovering = false;
                    if (instance != null) instance.updateLoading();
                    Toast.makeText(app, error, Toast.LENGTH_LONG).show();
                }
            });
        } else {
            start.run();
        }
    }

    private void updateLoading() {
        // Busy covers both a load and a pending resume. The progress bar is only hidden here; the
        // delayed task in startLoading is what shows it.
        boolean busy = loading || recovering;
        if (keyboardButton != null) {
            keyboardButton.setEnabled(!busy);
            keyboardButton.setText(busy ? "正在打开…" : "打开键盘");
        }
        if (progress != null && !busy) progress.setVisibility(View.GONE);
    }

    private void startLoading() {
        // Begins a new load generation, drops any IME surface and focus override left from an
        // earlier load, and schedules three tasks against that generation: show progress after 180
        // ms, verify after 350 ms, and give up after 10 s with a toast.
        loadGeneration++;
        imeSurface.cancel();
        releaseLowerTarget();
        visibility.editorDisplay(RoutingClient.editorDisplay);
        visibility.beginOpen();
        loading = true;
        verifying = false;
        seenKeyboard = false;
        repairAttempted = false;
        reuseSavedEditor = false;
        final int generation = loadGeneration;
        updateLoading();
        applyVisibility();
        main.postDelayed(() -> {
            if (instance == this && generation == loadGeneration && loading
                    && progress != null) progress.setVisibility(View.VISIBLE);
        }, 180L);
        main.postDelayed(() -> verifyLoading(generation, true), 350L);
        main.postDelayed(() -> {
            if (instance == this && generation == loadGeneration && loading) {
                finishLoading();
                Toast.makeText(context, "键盘未显示，请再点一次输入框", Toast.LENGTH_LONG).show();
            }
        }, 10_000L);
    }

    private void verifyLoading(int generation, boolean allowRepair) {
        // Runs only for the current load, when no resume or verify is in flight and the keyboard
        // is reported shown; otherwise it returns and waits for a later trigger such as
        // keyboardVisibility.
        if (instance != this || generation != loadGeneration || !loading || recovering
                || verifying || !keyboardShown || root == null) return;
        // Stays true until the router answers, so a second trigger cannot start a parallel check.
        verifying = true;
        RoutingClient.verifyLower((correct, entry) -> {
            if (instance != this || generation != loadGeneration || !loading) return;
            verifying = false;
            if (correct) {
                finishLoading();
                return;
            }
            // A non-null entry, or a keyboard that hid in the meantime, also ends loading.
            if (entry != null || !keyboardShown) {
                finishLoading();
                return;
            }
            // A wrong placement with no entry allows one repair per load. The verify after the
            // repair passes allowRepair as false, so if the repair fails, loading ends at the 10 s
            // timeout.
            if (!allowRepair || repairAttempted) return;
            repairAttempted = true;
            // Held true through the repair so other verifies stay out until the resume returns.
            verifying = true;
            InputMethodInfo input = ImePreferences.resolve(context);
            if (input == null) {
                finishLoading();
                return;
            }
            // reopen makes the window focusable for the IME, then resumes the input method and
            // schedules a final verify 350 ms later; each step rechecks the generation.
            Runnable reopen = () -> refreshLowerTarget(() -> {
                if (instance != this || generation != loadGeneration || !loading) return;
                RoutingClient.resume(input.getId(), error -> {
                    if (instance != this || generation != loadGeneration || !loading) return;
                    if (error != null) {
                        finishLoading();
                        return;
                    }
                    verifying = false;
                    main.postDelayed(() -> verifyLoading(generation, false), 350L);
                });
            });
            // A saved editor is reused instead of being captured again.
            if (reuseSavedEditor) {
                reopen.run();
                return;
            }
            // Otherwise the current editor is captured first, and a capture error ends loading.
            RoutingClient.capture(error -> {
                if (instance != this || generation != loadGeneration || !loading) return;
                if (error != null) {
                    finishLoading();
                    return;
                }
                reopen.run();
            });
        });
    }

    private void finishLoading() {
        // Bumping loadGeneration invalidates the timeout, progress and verify tasks and any
        // pending router callbacks. The IME surface and focus override are released before
        // visibility is re-evaluated.
        loading = false;
        verifying = false;
        seenKeyboard = false;
        loadGeneration++;
        imeSurface.cancel();
        releaseLowerTarget();
        visibility.finishOpen();
        updateLoading();
        applyVisibility();
    }

    private void releaseLowerTarget() {
        if (targetRelease != null) targetRelease.run();
    }

    /**
     * Makes the overlay focusable, and on the first window-focus gain for this load calls
     * imeSurface.show with release. release runs at most once, from imeSurface, the 1.8 s fallback
     * or releaseLowerTarget. It restores the saved NOT_FOCUSABLE bit and, if the same load is
     * still active, runs installed after 180 ms.
     */
    private void refreshLowerTarget(Runnable installed) {
        releaseLowerTarget();
        final View host = root;
        final WindowManager.LayoutParams layout =
                (WindowManager.LayoutParams) host.getLayoutParams();
        final int generation = loadGeneration;
        // Only the NOT_FOCUSABLE bit is saved; ALT_FOCUSABLE_IM is recomputed by applyVisibility
        // after release, once targetRelease is null.
        final int originalFocusFlag = layout.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // Single-element arrays let the anonymous release and the focus lambda share state they
        // can change.
        final boolean[] settled = new boolean[1];
        final ViewTreeObserver.OnWindowFocusChangeListener[] focus = {null};
        final Runnable release = new Runnable() {
            @Override public void run() {
                if (settled[0]) return;
                settled[0] = true;
                host.removeCallbacks(this);
                if (targetRelease == this) targetRelease = null;
                if (host.getViewTreeObserver().isAlive()) {
                    host.getViewTreeObserver().removeOnWindowFocusChangeListener(focus[0]);
                }
                // Flags are restored only if this dock still owns the same root; a window that was
                // disposed or rebuilt is left alone.
                if (instance != InputDock.this || root != host) return;
                // Clears NOT_FOCUSABLE, then ORs its saved value back in.
                layout.flags = layout.flags
                        & ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | originalFocusFlag;
                windows.updateViewLayout(host, layout);
                applyVisibility();
                if (generation == loadGeneration && loading) {
                    host.postDelayed(() -> {
                        if (instance == InputDock.this && root == host
                                && generation == loadGeneration && loading) installed.run();
                    }, 180L);
                }
            }
        };
        targetRelease = release;
        focus[0] = focused -> {
            if (focused && !settled[0] && generation == loadGeneration && loading) {
                imeSurface.show(host, release);
            }
        };
        host.getViewTreeObserver().addOnWindowFocusChangeListener(focus[0]);
        // Make the window focusable for the IME until the release runs.
        layout.flags &= ~(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        host.setFocusableInTouchMode(true);
        windows.updateViewLayout(host, layout);
        host.requestFocus();
        // Fallback release in case focus never arrives.
        host.postDelayed(release, 1_800L);
    }

    static boolean hide() {
        // Called before settings open. It ends loading and any resume, records the settings state,
        // snaps the panel out without animation and sets the root to GONE. It returns whether the
        // panel was meant to be visible, or false if nothing was shown.
        if (instance == null || instance.root == null
                || instance.root.getVisibility() != View.VISIBLE) return false;
        boolean visible = instance.visibility.visible();
        recoveryGeneration++;
        recovering = false;
        instance.finishLoading();
        instance.visibility.showSettings();
        instance.cancelAnimation();
        instance.reveal = 0f;
        instance.positionContent();
        instance.updateWindow(false, false);
        instance.root.setVisibility(View.GONE);
        return visible;
    }

    static void settingsClosed() {
        // Undoes hide. The root is shown again, and the panel animates in from reveal 0 if it
        // should be visible.
        if (instance == null || instance.root == null) return;
        instance.visibility.dismissSettings();
        instance.root.setVisibility(View.VISIBLE);
        instance.applyVisibility();
    }

    private void dispose() {
        recovering = false;
        // Drops every delayed load task on this handler, and bumping loadGeneration stops router
        // callbacks that are already in flight. Tasks posted on the host view are guarded by their
        // own instance and root checks.
        main.removeCallbacksAndMessages(null);
        imeSurface.cancel();
        loading = false;
        loadGeneration++;
        releaseLowerTarget();
        cancelAnimation();
        if (root != null) {
            windows.removeViewImmediate(root);
            root = null;
        }
        AppPreferences.get(context).unregisterOnSharedPreferenceChangeListener(this);
        ImePreferences.prefs(context).unregisterOnSharedPreferenceChangeListener(this);
        context.unregisterComponentCallbacks(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // While the dock is shown, a configuration change rebuilds the panel content in the same
        // window.
        if (root == null || root.getVisibility() != View.VISIBLE) return;
        render();
    }

    @Override public void onLowMemory() { }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // Turning off inputBackground closes the dock at once, whatever key changed. Changes to
        // appearance, keepScreenOn or id rebuild the content.
        if (!AppPreferences.flag(context, "inputBackground", true)) {
            close();
            return;
        }
        if (("appearance".equals(key)
                || "keepScreenOn".equals(key)
                || "id".equals(key))
                && root != null) {
            render();
        }
    }

    private int dp(int value) { return Appearance.dp(context, value); }

    /**
     * Builds the panel views. If a window already exists, only its content is swapped; otherwise a
     * full-screen overlay window is created with flags that match the current visibility.
     */
    private void render() {
        Context ui = context;
        Appearance theme = new Appearance(ui);

        LinearLayout panel = new LinearLayout(ui);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(20), dp(18), dp(20), dp(18));
        panel.setBackgroundColor(theme.bg);

        LinearLayout header = new LinearLayout(ui);
        header.setGravity(Gravity.CENTER_VERTICAL);
        panel.addView(header);

        ImageView logo = new ImageView(ui);
        logo.setImageDrawable(Appearance.logo(ui));
        logo.setContentDescription("个人标志");
        header.addView(logo, new LinearLayout.LayoutParams(dp(56), dp(56)));

        LinearLayout labels = new LinearLayout(ui);
        labels.setOrientation(LinearLayout.VERTICAL);
        labels.setPadding(dp(12), 0, dp(8), 0);
        header.addView(labels, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        TextView title = new TextView(ui);
        title.setText("雷神的锤");
        title.setTextSize(21);
        title.setTextColor(theme.text);
        labels.addView(title);

        InputMethodInfo preferred = ImePreferences.resolve(ui);
        TextView status = new TextView(ui);
        status.setText(preferred == null
                ? "选择常用输入法"
                : preferred.loadLabel(ui.getPackageManager()));
        status.setTextSize(13);
        status.setTextColor(theme.muted);
        labels.addView(status);

        keyboardButton = new Button(ui);
        keyboardButton.setText("打开键盘");
        keyboardButton.setTextSize(13);
        keyboardButton.setTextColor(theme.text);
        keyboardButton.setBackground(Appearance.rounded(theme.key, dp(12)));
        // Disabled while a resume is pending; updateLoading below also applies the loading state.
        keyboardButton.setEnabled(!recovering);
        header.addView(keyboardButton, new LinearLayout.LayoutParams(dp(90), dp(44)));
        keyboardButton.setOnClickListener(v -> reopen(ui));

        progress = new ProgressBar(ui);
        progress.setContentDescription("正在打开输入法");
        progress.setVisibility(View.GONE);
        header.addView(progress, new LinearLayout.LayoutParams(dp(24), dp(24)));

        ImageButton settings = new ImageButton(ui);
        settings.setImageDrawable(Appearance.gear(ui, theme.text));
        settings.setPadding(dp(10), dp(10), dp(10), dp(10));
        settings.setContentDescription("设置");
        settings.setBackground(Appearance.rounded(theme.key, dp(12)));
        LinearLayout.LayoutParams settingsLayout =
                new LinearLayout.LayoutParams(dp(44), dp(44));
        settingsLayout.setMargins(dp(8), 0, 0, 0);
        header.addView(settings, settingsLayout);
        settings.setOnClickListener(v -> {
            // Guards against double taps while the capture runs. After the capture the dock is
            // hidden, and settings launch on the lower display with returnToDock set.
            if (openingSettings) return;
            openingSettings = true;
            settings.setEnabled(false);
            RoutingClient.capture(error -> {
                openingSettings = false;
                settings.setEnabled(true);
                if (instance != this) return;
                hide();
                int lower = Displays.lowerId(ui);
                // Falls back to a fixed display id when the lower display cannot be found.
                if (lower == Display.INVALID_DISPLAY) lower = 4;
                ui.startActivity(
                        new Intent(ui, InputSettingsActivity.class)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                .putExtra("returnToDock", true),
                        ActivityOptions.makeBasic()
                                .setLaunchDisplayId(lower).toBundle());
            });
        });

        Button close = new Button(ui);
        close.setText("×");
        close.setContentDescription("收起本次键盘");
        close.setTextSize(24);
        close.setTextColor(theme.muted);
        close.setBackgroundColor(Color.TRANSPARENT);
        header.addView(close, new LinearLayout.LayoutParams(dp(44), dp(44)));
        closeButton = close;
        close.setOnClickListener(v -> {
            // Stays disabled until closeFinished, which the closeInput callback calls whether or
            // not closing failed.
            close.setEnabled(false);
            closeAnimated();
            RoutingClient.closeInput(error -> {
                closeFinished();
                if (error != null) {
                    Toast.makeText(ui, error, Toast.LENGTH_LONG).show();
                }
            });
        });

        updateLoading();
        // With the animation cleared, applyVisibility restarts from the current reveal instead of
        // skipping.
        cancelAnimation();
        if (root != null) {
            // Reuse the existing overlay window and only replace its content.
            ((FrameLayout) root).removeAllViews();
            ((FrameLayout) root).addView(panel, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            content = panel;
            positionContent();
            applyVisibility();
            return;
        }

        FrameLayout overlay = new FrameLayout(ui);
        overlay.addView(panel, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root = overlay;
        content = panel;
        positionContent();
        // The initial flags mirror updateWindow: untouchable and without keep-screen-on while
        // hidden, and ALT_FOCUSABLE_IM only for an upper-display editor.
        int flags = WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        if (AppPreferences.flag(ui, "keepScreenOn", true)) {
            flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        }
        if (!visibility.visible()) {
            flags = (flags | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                    & ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        }
        if (!visibility.upperEditor()) {
            flags &= ~WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
        }
        WindowManager.LayoutParams layout = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                flags, PixelFormat.TRANSLUCENT);
        // Alpha starts at 1 only if the panel should show or is already partly revealed.
        layout.alpha = visibility.visible() || reveal > 0f ? 1f : 0f;
        layout.gravity = Gravity.TOP | Gravity.LEFT;
        layout.setTitle("Thor 下屏背景");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Fits no system insets, so the overlay covers the whole display.
            layout.setFitInsetsTypes(0);
        }
        windows.addView(root, layout);
        // Must follow addView, because updateWindow reads the window layout params from root.
        applyVisibility();
    }

}
