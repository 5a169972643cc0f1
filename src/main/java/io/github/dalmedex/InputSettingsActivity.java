/*
 * The app's settings screen. Like the setup guide it builds its views in code and rebuilds the
 * whole tree on render; every switch, choice and slider writes straight into AppPreferences, where
 * the panel, the input dock and the single-screen controller read it the next time they apply
 * their preferences. The other rows only open what already exists elsewhere: remote-app binding,
 * gamepad bindings, the display choice, the setup guide, wireless pairing and feedback mail. It is
 * also the only screen of UpdateController, attached while started. Opened from the input dock
 * with returnToDock, finishing hands the dock back the way the setup guide does.
 */
package io.github.dalmedex;

import android.app.AlertDialog;
import android.os.Build;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Arrays;
import java.util.function.IntConsumer;

public class InputSettingsActivity extends AppDisplayPlacement.Page
        implements UpdateController.Listener {
    /** Steps offered for pointerSpeed and scrollSpeed, the same ones the panel's speed key cycles. */
    private static final float[] SPEEDS = {0.5f, 1f, 1.5f, 2f};
    private static final String[] SPEED_NAMES = {"0.5×", "1×", "1.5×", "2×"};
    private static final String[] APPEARANCES = {"system", "light", "dark"};
    private static final int HOLD_STEP_MS = 50;
    private Appearance colors;
    private UpdateController updates;
    private TextView updateStatus;
    private Button updateAction;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setTitle(R.string.settings_label);
        updates = UpdateController.get(this);
        render();
    }

    @Override
    protected void onStart() {
        super.onStart();
        updates.attach(this, this);
    }

    @Override
    protected void onStop() {
        updates.detach(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The dock hid itself before opening this screen; a finish gives it back.
        if (isFinishing() && getIntent().getBooleanExtra("returnToDock", false)) {
            if (ImePreferences.isDefault(this)) {
                InputDock.returnFromSettings(getApplicationContext());
            } else {
                InputDock.settingsClosed();
            }
        }
    }

    private void render() {
        colors = new Appearance(this);
        colors.window(this);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(colors.bg);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int side = Math.max(20, (getResources().getConfiguration().screenWidthDp - 720) / 2);
        root.setPadding(dp(side), dp(16), dp(side), dp(16));
        scroll.addView(root);
        root.addView(text(getString(R.string.settings_label), 22, colors.text));

        LinearLayout card = card(root, "外观与输入");
        int mode = Arrays.asList(APPEARANCES)
                .indexOf(AppPreferences.get(this).getString("appearance", "system"));
        choice(card, "外观", new String[] {"跟随系统", "浅色", "深色"}, "appearance", mode,
                index -> AppPreferences.get(this).edit()
                        .putString("appearance", APPEARANCES[index]).apply());
        toggle(card, "面板保持亮屏", "keepScreenOn", true, null);
        toggle(card, "下屏输入背景", "inputBackground", true, null);
        toggle(card, "按键振动", KeyFeedback.HAPTICS, true, null);
        toggle(card, "按键声音", KeyFeedback.SOUND, false, null);
        toggle(card, "触控板特效", "padEffects", false, null);
        toggle(card, "允许在上屏打开设置页面", AppPreferences.ALLOW_UPPER_SCREEN, false, null);

        card = card(root, "触控板");
        speed(card, "指针速度", "pointerSpeed");
        speed(card, "滚动速度", "scrollSpeed");
        toggle(card, "右下角点按为右键", "cornerRightClick", true, null);
        toggle(card, "反向滚动", "reverseScroll", false, null);
        toggle(card, "拖动振动", "dragHaptics", true, null);
        toggle(card, "显示快捷键提示", "shortcutHints", true, null);
        holdDelay(card);

        DeviceProfile.Form form = Displays.profile(this).form;
        if (form == DeviceProfile.Form.SINGLE || form == DeviceProfile.Form.EXTERNAL) {
            card = card(root, getString(R.string.single_experimental_title));
            toggle(card, getString(R.string.single_enable_experimental),
                    SingleScreenController.EXPERIMENTAL, false, this::render);
            boolean enabled = SingleScreenController.enabled(this);
            // The single-screen host keeps the panel's local keyboard off, so keys go remote.
            paragraph(card, "面板键盘：" + getString(enabled ? R.string.panel_keyboard_remote
                    : R.string.panel_keyboard_local));
            paragraph(card, getString(R.string.single_remote_note));
            if ("oppo".equalsIgnoreCase(Build.MANUFACTURER)) {
                paragraph(card, getString(R.string.single_brand_oppo));
            } else if ("xiaomi".equalsIgnoreCase(Build.MANUFACTURER)) {
                paragraph(card, getString(R.string.single_brand_xiaomi));
            }
            if (enabled) {
                button(card, getString(R.string.single_open), true,
                        () -> SingleScreenController.open(this));
            }
        }

        card = card(root, "远控应用与手柄");
        paragraph(card, RemoteApps.summary(this));
        button(card, "选择远控应用", false, () -> RemoteApps.choose(this, this::render));
        button(card, "手柄快捷键", false, () -> GamepadBindingMap.showSettings(this));
        // As in the setup guide, the display card appears only when there is a choice to make.
        if (DisplaySelection.canSwap(this) || DisplaySelection.isManual(this)) {
            card = card(root, "屏幕");
            paragraph(card, DisplaySelection.summary(this));
            button(card, "上下屏设置", false, () -> DisplaySettings.show(this, this::render));
        }

        card = card(root, "连接与帮助");
        button(card, "重新打开引导", false, () -> SetupSupport.showGuide(this));
        button(card, "无线调试配对", false, () -> SetupSupport.openWireless(this));
        button(card, "反馈问题", false, () -> SupportMail.request(this, false));

        card = card(root, "更新");
        updateStatus = text("", 15, colors.muted);
        card.addView(updateStatus);
        updateAction = button(card, "", true, this::runUpdate);
        changed();

        setContentView(scroll);
        SystemBars.padContent(this, scroll);
    }

    /** The one update button does whatever the controller's state allows next. */
    private void runUpdate() {
        if (updates.hasPendingInstall()) updates.confirmInstallation(this);
        else if (updates.isBusy()) updates.cancel();
        else if (updates.hasRelease()) updates.download();
        else updates.check();
    }

    @Override
    public void changed() {
        if (updateStatus == null) return;
        String status = updates.status();
        if (updates.hasRelease() && !updates.notes().isEmpty()) {
            status = (status.isEmpty() ? "" : status + "\n") + updates.notes();
        }
        updateStatus.setText(status.isEmpty() ? "尚未检查更新。" : status);
        updateAction.setText(updates.hasPendingInstall() ? "确认安装"
                : updates.isBusy() ? "取消"
                : updates.hasRelease() ? "下载 " + updates.versionName() : "检查更新");
    }

    @Override
    public void available(String version, String notes) {
        // The operation id keeps a later task from being replaced by this prompt's download.
        long operation = updates.operationId();
        new AlertDialog.Builder(this, colors.dark ? AlertDialog.THEME_DEVICE_DEFAULT_DARK
                : AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                .setTitle("发现新版本 " + version)
                .setMessage(notes)
                .setNegativeButton("稍后", null)
                .setPositiveButton("下载", (dialog, which) -> updates.download(operation))
                .show();
    }

    private void toggle(LinearLayout parent, String label, String key, boolean fallback,
                        Runnable after) {
        Switch view = new Switch(this);
        view.setTag(key);
        view.setText(label);
        view.setTextSize(16);
        view.setTextColor(colors.text);
        view.setMinHeight(dp(48));
        view.setChecked(AppPreferences.flag(this, key, fallback));
        view.setOnCheckedChangeListener((button, checked) -> {
            AppPreferences.get(this).edit().putBoolean(key, checked).apply();
            if (after != null) after.run();
        });
        parent.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    private void speed(LinearLayout parent, String label, String key) {
        float current = AppPreferences.speed(this, key);
        int selected = -1;
        for (int i = 0; i < SPEEDS.length; i++) {
            if (Math.abs(SPEEDS[i] - current) < 0.01f) selected = i;
        }
        choice(parent, label, SPEED_NAMES, key, selected,
                index -> AppPreferences.get(this).edit().putFloat(key, SPEEDS[index]).apply());
    }

    /** A row of buttons with the stored choice drawn as primary; a press stores and re-renders. */
    private void choice(LinearLayout parent, String label, String[] names, String tag,
                        int selected, IntConsumer pick) {
        paragraph(parent, label);
        LinearLayout row = new LinearLayout(this);
        row.setTag(tag);
        parent.addView(row);
        for (int i = 0; i < names.length; i++) {
            int index = i;
            Button button = button(row, names[i], i == selected, () -> {
                pick.accept(index);
                render();
            });
            ((LinearLayout.LayoutParams) button.getLayoutParams()).rightMargin = dp(8);
        }
    }

    private void holdDelay(LinearLayout parent) {
        TextView label = text("", 15, colors.text);
        label.setPadding(0, dp(10), 0, 0);
        parent.addView(label);
        SeekBar bar = new SeekBar(this);
        bar.setTag(AppPreferences.DRAG_HOLD_MS);
        bar.setMax((TouchpadGesture.MAX_HOLD_MS - TouchpadGesture.MIN_HOLD_MS) / HOLD_STEP_MS);
        int stored = AppPreferences.dragHoldMs(this);
        bar.setProgress((stored - TouchpadGesture.MIN_HOLD_MS) / HOLD_STEP_MS);
        label.setText("长按拖动延迟：" + AppPreferences.dragHoldLabel(stored));
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int milliseconds = TouchpadGesture.clampHoldMs(
                        TouchpadGesture.MIN_HOLD_MS + progress * HOLD_STEP_MS);
                AppPreferences.get(InputSettingsActivity.this).edit()
                        .putInt(AppPreferences.DRAG_HOLD_MS, milliseconds).apply();
                label.setText("长按拖动延迟：" + AppPreferences.dragHoldLabel(milliseconds));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        parent.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(48)));
    }

    private int dp(int value) { return Appearance.dp(this, value); }

    private TextView text(String value, int size, int color) {
        return Appearance.text(this, value, size, color);
    }

    private void paragraph(LinearLayout parent, String value) {
        TextView view = text(value, 15, colors.muted);
        view.setPadding(0, dp(6), 0, 0);
        parent.addView(view);
    }

    private LinearLayout card(LinearLayout parent, String heading) {
        LinearLayout card = colors.card(this, parent);
        TextView title = text(heading, 18, colors.text);
        title.setTypeface(android.graphics.Typeface.create(
                "sans-serif-medium", android.graphics.Typeface.NORMAL));
        card.addView(title);
        return card;
    }

    private Button button(LinearLayout parent, String value, boolean primary, Runnable action) {
        return colors.button(this, parent, value, primary, action);
    }
}
