/*
 * An input method that shows a small placeholder panel and, whenever input starts or its window is
 * shown, tries to hand the current editor over to a preferred input method resolved by
 * ImePreferences. Each trigger posts forward() to the main handler. forward() either switches at
 * once, or marks itself as forwarding, asks RoutingClient to apply the route, opens InputDock and
 * only then calls switchInputMethod. The volatile forwarding, destroyed and generation fields are
 * shared with those asynchronous callbacks. Every input start, input finish and destroy increments
 * generation, so callbacks captured under an older value give up.
 */
package io.github.dalmedex;

import android.app.ActivityOptions;
import android.content.Intent;
import android.inputmethodservice.InputMethodService;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodInfo;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.function.BooleanSupplier;

public class RelayIme extends InputMethodService {
    static final String ID = AppIdentity.imeComponent(RelayIme.class);
    private final Handler main = new Handler(Looper.getMainLooper());
    private TextView message;
    private ProgressBar progress;
    private Button retry;
    /**
     * True from the moment a forward attempt begins until it is dropped, fails or the input
     * restarts; it stops concurrent attempts and keeps the retry button disabled.
     */
    private volatile boolean forwarding;
    private volatile boolean destroyed;
    /**
     * Counter captured by each forward attempt and by each delayed spinner post; a mismatch means
     * the editor session changed since then.
     */
    private volatile int generation;

    @Override public void onCreate() { super.onCreate(); RoutingClient.initialize(this); }
    /**
     * Ignores the framework's decision and always reports the panel as shown.
     */
    @Override public boolean onEvaluateInputViewShown() { super.onEvaluateInputViewShown(); return true; }
    @Override public boolean onEvaluateFullscreenMode() { return false; }

    @Override
    public View onCreateInputView() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Converts 16dp to pixels, for example 32 pixels at a density of 2.0.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        message = new TextView(this);
        message.setText("正在打开常用输入法…");
        message.setTextSize(18);
        layout.addView(message);
        progress = new ProgressBar(this);
        progress.setContentDescription("正在打开输入法");
        progress.setVisibility(View.GONE);
        layout.addView(progress, new LinearLayout.LayoutParams(
                Appearance.dp(this, 28), Appearance.dp(this, 28)));
        ImageButton settings = new ImageButton(this);
        settings.setImageDrawable(Appearance.gear(this, new Appearance(this).text));
        settings.setContentDescription("设置");
        settings.setOnClickListener(view -> {
            // Settings are launched on the display that hosts the panel; with no display, the
            // thrown exception reaches the catch and a toast is shown instead.
            Display display = view.getDisplay();
            try {
                if (display == null) throw new IllegalStateException("Input view has no display");
                startActivity(new Intent(this, InputSettingsActivity.class)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        ActivityOptions.makeBasic()
                                .setLaunchDisplayId(display.getDisplayId())
                                .toBundle());
            } catch (RuntimeException ignored) {
                Toast.makeText(this, "无法打开设置，请从应用入口进入", Toast.LENGTH_LONG).show();
            }
        });
        layout.addView(settings, new LinearLayout.LayoutParams(
                Appearance.dp(this, 48), Appearance.dp(this, 48)));
        retry = new Button(this);
        retry.setOnClickListener(view -> {
            if (!forwarding) forward();
        });
        layout.addView(retry);
        // The view can be rebuilt while an attempt is in flight, so the buttons and spinner are
        // restored from the current flag.
        loading(forwarding);
        return layout;
    }

    @Override
    public void onStartInput(EditorInfo editor, boolean restarting) {
        super.onStartInput(editor, restarting);
        // Invalidates any routing or dock callbacks still pending from the previous editor.
        generation++;
        forwarding = false;
        loading(false);
    }

    @Override
    public void onStartInputView(EditorInfo editor, boolean restarting) {
        super.onStartInputView(editor, restarting);
        // Posted rather than called directly, so forward runs after this callback returns.
        main.post(this::forward);
    }

    @Override public void onWindowShown() { super.onWindowShown(); main.post(this::forward); }

    @Override
    public boolean onShowInputRequested(int flags, boolean configured) {
        // Declines to show the panel while the picker is suspended; otherwise a forward is queued.
        if (RoutingClient.pickerSuspended) return false;
        main.post(this::forward); return true;
    }

    private void forward() {
        // Duplicate posts from the several show callbacks collapse here, because only one attempt
        // may run at a time.
        if (destroyed || forwarding || RoutingClient.pickerSuspended) return;
        EditorInfo editor = getCurrentInputEditorInfo();
        if (!getCurrentInputStarted() || getCurrentInputConnection() == null || editor == null) {
            return;
        }
        InputMethodInfo preferred = ImePreferences.resolve(this);
        if (preferred == null) {
            if (message != null) message.setText("请先在系统设置中启用一个输入法");
            return;
        }
        // In these modes the switch happens immediately, with no loading state and no dock.
        if (SingleScreenController.enabled(this) || PanelSession.usesUpperPanel(this)) {
            switchInputMethod(preferred.getId());
            return;
        }
        forwarding = true;
        loading(true);
        if (message != null) message.setText("正在打开常用输入法…");
        // Snapshot compared in every later callback to detect a session change.
        int currentGeneration = generation;
        String routedImeId = preferred.getId();
        ImePreferences.updatePickerName(this, routedImeId);
        if (PanelSession.isActive()) ImePreferences.setDefault(this, true);
        boolean local = EditorTargets.isLocal(this, editor);
        // A blocked local editor ends the attempt silently and clears the busy state.
        if (local && PanelSession.blocksEditorForward(editor.packageName)) {
            forwarding = false;
            loading(false);
            return;
        }
        boolean editorForward = local && PanelSession.forwardEditor(editor.packageName, routedImeId);
        // Guard rechecked at each asynchronous step; for an editor forward it comes from
        // PanelSession, otherwise it stays true only while the upper panel is not in use.
        BooleanSupplier upperOnly = editorForward
                ? PanelSession.editorForwardGuard(editor.packageName)
                : () -> !PanelSession.usesUpperPanel(this);
        // For a non-local editor from one specific package, the attempt stops here when
        // restoreInputMode returns true.
        if (!local && "com.netease.uuremote".equals(editor.packageName)
                && PanelSession.restoreInputMode()) {
            return;
        }
        // The supplier tells RoutingClient whether the attempt is still wanted; the callback
        // receives a null error on success.
        RoutingClient.apply(routedImeId, false, () -> !destroyed
                        && currentGeneration == generation
                        && forwarding
                        && !RoutingClient.pickerSuspended
                        && upperOnly.getAsBoolean(),
                error -> {
            // Stale callbacks return without touching the UI, since a newer session owns it.
            if (destroyed || currentGeneration != generation
                    || RoutingClient.pickerSuspended) return;
            if (!upperOnly.getAsBoolean()) {
                forwarding = false;
                loading(false);
                return;
            }
            if (error != null) {
                if (editorForward) PanelSession.editorForwardFailed(editor.packageName, error);
                failed(error);
                return;
            }
            // Requires the very same EditorInfo object to still be current, not just an equal one.
            if (!getCurrentInputStarted() || getCurrentInputConnection() == null
                    || getCurrentInputEditorInfo() != editor) {
                forwarding = false;
                loading(false);
                return;
            }
            // The second argument is false only when the editor belongs to the system settings
            // app.
            InputDock.openFromIme(getApplicationContext(),
                    !"com.android.settings".equals(editor.packageName),
                    () -> {
                    if (destroyed || currentGeneration != generation
                            || RoutingClient.pickerSuspended) return;
                    if (!upperOnly.getAsBoolean()) {
                        forwarding = false;
                        loading(false);
                        return;
                    }
                    if (!getCurrentInputStarted() || getCurrentInputConnection() == null
                            || getCurrentInputEditorInfo() != editor) {
                        forwarding = false;
                        loading(false);
                        return;
                    }
                    try {
                        // A failing switch is reported through failed(), and an editor forward is
                        // marked failed too, so the user can tap retry.
                        switchInputMethod(routedImeId);
                        if (editorForward) PanelSession.editorForwarded(editor.packageName);
                    } catch (RuntimeException switchFailure) {
                        String switchMessage = "未能打开常用输入法，请点重试";
                        if (editorForward) {
                            PanelSession.editorForwardFailed(editor.packageName, switchMessage);
                        }
                        failed(switchMessage);
                    }
                });
        });
    }

    /**
     * Clears the busy state, then shows the status both in the panel and as a toast, because the
     * panel may not be visible.
     */
    private void failed(String status) {
        forwarding = false;
        loading(false);
        if (message != null) message.setText(status);
        Toast.makeText(this, status, Toast.LENGTH_LONG).show();
    }

    private void loading(boolean busy) {
        if (retry != null) {
            retry.setEnabled(!busy);
            retry.setText(busy ? "正在打开…" : "重试");
        }
        if (progress != null) {
            // The spinner appears only if the attempt is still running after 180 ms in the same
            // generation, so fast forwards never flash it.
            progress.setVisibility(View.GONE);
            if (busy) {
                int visibleGeneration = generation;
                main.postDelayed(() -> {
                    if (!destroyed && forwarding && visibleGeneration == generation) {
                        progress.setVisibility(View.VISIBLE);
                    }
                }, 180);
            }
        }
    }

    @Override
    public void onFinishInput() {
        // Bumping generation and clearing the flag make any in-flight callbacks return early.
        generation++;
        forwarding = false;
        loading(false);
        // Drops queued forward posts and pending spinner reveals.
        main.removeCallbacksAndMessages(null);
        super.onFinishInput();
    }

    @Override
    public void onDestroy() {
        // Set before the handler is cleared, so a callback already running sees the flag and
        // stops.
        destroyed = true;
        generation++;
        main.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
