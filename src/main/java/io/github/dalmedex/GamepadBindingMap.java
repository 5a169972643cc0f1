/*
 * Builds a grid of gamepad controls, each showing the action bound to it, with buttons to choose
 * which computer platform's bindings are shown. The editable form, shown in a dialog by
 * showSettings, reads and writes bindings through GamepadBindings, and it refreshes from a
 * shared-preferences listener that is registered only while attached. The preview form from
 * addPreview shows only each control's default action and switches platform locally. Clicking or
 * focusing a cell selects its control, which highlights the cell and updates the diagram; the
 * diagram exists only when the connected controller matches the THOR layout.
 */
package io.github.dalmedex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.hardware.input.InputManager;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

/** Controller binding map used both in a settings dialog and as a read-only preview. */
final class GamepadBindingMap extends LinearLayout {
  /**
   * Left and right cells of each grid row; refresh looks up a cell for every Control, so each
   * Control needs to appear here.
   */
  private static final GamepadBindings.Control[][] ROWS = {
    {GamepadBindings.Control.SELECT, GamepadBindings.Control.START},
    {GamepadBindings.Control.L1, GamepadBindings.Control.R1},
    {GamepadBindings.Control.L2, GamepadBindings.Control.R2},
    {GamepadBindings.Control.LEFT_STICK, GamepadBindings.Control.RIGHT_STICK},
    {GamepadBindings.Control.LEFT_STICK_PRESS, GamepadBindings.Control.RIGHT_STICK_PRESS},
    {GamepadBindings.Control.DPAD_UP, GamepadBindings.Control.FACE_UP},
    {GamepadBindings.Control.DPAD_LEFT, GamepadBindings.Control.FACE_LEFT},
    {GamepadBindings.Control.DPAD_RIGHT, GamepadBindings.Control.FACE_RIGHT},
    {GamepadBindings.Control.DPAD_DOWN, GamepadBindings.Control.FACE_DOWN}
  };

  static void showSettings(Activity activity) {
    Appearance colors = new Appearance(activity);
    ScrollView scroll = new ScrollView(activity);
    scroll.addView(new GamepadBindingMap(activity, true));
    new AlertDialog.Builder(
            activity,
            colors.dark
                ? AlertDialog.THEME_DEVICE_DEFAULT_DARK
                : AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
        .setView(scroll)
        .setPositiveButton("完成", null)
        .show();
  }

  static void addPreview(Activity activity, LinearLayout parent) {
    parent.addView(new GamepadBindingMap(activity, false));
  }

  private final Activity activity;
  private final boolean editable;
  private final Appearance colors;
  private final boolean thorLayout;
  private final EnumMap<GamepadBindings.Control, TextView> values =
      new EnumMap<>(GamepadBindings.Control.class);
  private final EnumMap<GamepadBindings.Platform, Button> platforms =
      new EnumMap<>(GamepadBindings.Platform.class);
  private final GamepadDiagram diagram;
  private Switch enabled;
  private Button restore;
  private GamepadBindings.Platform platform = GamepadBindings.Platform.MAC;
  private GamepadBindings.Control selected = GamepadBindings.Control.LEFT_STICK;
  /**
   * Kept in a field so the same listener object is unregistered on detach; a null key, sent when
   * preferences are cleared, also triggers a refresh.
   */
  private final SharedPreferences.OnSharedPreferenceChangeListener changed = (prefs, key) -> {
    if (key == null || GamepadBindings.isPreference(key)) refresh();
  };

  private GamepadBindingMap(Activity activity, boolean editable) {
    super(activity);
    this.activity = activity;
    this.editable = editable;
    colors = new Appearance(activity);
    setOrientation(VERTICAL);
    int horizontal = editable ? dp(18) : 0;
    setPadding(horizontal, dp(8), horizontal, dp(4));

    if (editable) {
      enabled = new Switch(activity);
      enabled.setText("手柄模式");
      enabled.setTextSize(19);
      enabled.setTypeface(android.graphics.Typeface.create("sans-serif-medium",
          android.graphics.Typeface.NORMAL));
      setAccessibilityPaneTitle("手柄快捷键");
      enabled.setTextColor(colors.text);
      enabled.setMinHeight(dp(48));
      addView(enabled);
      // The switch shows the reverse of the stored value, so a checked switch stores false;
      // writing only when the two match avoids a write when refresh sets the switch to mirror the
      // store.
      enabled.setOnCheckedChangeListener((button, checked) -> {
        if (GamepadBindings.enabled(activity) == checked) {
          GamepadBindings.setEnabled(activity, !checked);
        }
      });
    }

    InputManager manager = activity.getSystemService(InputManager.class);
    // Decides both the control labels and whether the diagram is created.
    thorLayout = ConnectedGamepads.thorController(ConnectedGamepads.select(manager, -1));

    LinearLayout platformBar = new LinearLayout(activity);
    platformBar.setGravity(Gravity.CENTER_VERTICAL);
    platformBar.setPadding(0, dp(8), 0, dp(8));
    addView(platformBar);
    platformBar.addView(text("电脑系统", 14, colors.text),
        new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    for (GamepadBindings.Platform item : GamepadBindings.Platform.values()) {
      Button button = button(item.label);
      platforms.put(item, button);
      platformBar.addView(button);
      // In the editable map the choice is persisted, and the preference listener refreshes the
      // view; the preview keeps the platform in a field and refreshes directly.
      button.setOnClickListener(view -> {
        if (editable) GamepadBindings.setPlatform(activity, item);
        else {
          platform = item;
          refresh();
        }
      });
    }

    diagram = thorLayout ? new GamepadDiagram(activity, this::choose) : null;
    if (diagram != null) addView(diagram, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

    for (GamepadBindings.Control[] pair : ROWS) {
      LinearLayout row = new LinearLayout(activity);
      row.setBaselineAligned(false);
      addView(row);
      for (GamepadBindings.Control control : pair) addBinding(row, control);
    }

    if (editable) {
      restore = button("恢复默认");
      addView(restore, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
      restore.setOnClickListener(view -> {
        // The platform is captured at click time, so the dialog restores that platform even if the
        // selection changes while it is open.
        GamepadBindings.Platform target = platform;
        new AlertDialog.Builder(activity)
            .setMessage("恢复 " + target.label + " 的默认绑定？")
            .setNegativeButton("取消", null)
            .setPositiveButton("恢复默认", (dialog, which) ->
                GamepadBindings.restoreDefaults(activity, target))
            .show();
      });
    }
    refresh();
  }

  private TextView text(String value, int size, int color) {
    TextView view = new TextView(activity);
    view.setText(value);
    view.setTextSize(size);
    view.setTextColor(color);
    return view;
  }

  private Button button(String value) {
    Button button = new Button(activity);
    button.setAllCaps(false);
    button.setText(value);
    button.setTextSize(14);
    button.setMinHeight(dp(48));
    button.setMinimumWidth(0);
    button.setMinWidth(0);
    return button;
  }

  private void addBinding(LinearLayout row, GamepadBindings.Control control) {
    LinearLayout item = new LinearLayout(activity);
    item.setOrientation(VERTICAL);
    item.setGravity(Gravity.CENTER_VERTICAL);
    item.setMinimumHeight(dp(56));
    item.setPadding(dp(8), dp(5), dp(8), dp(5));
    item.setClickable(true);
    item.setFocusable(true);
    LinearLayout.LayoutParams parameters =
        new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
    parameters.setMargins(dp(1), dp(2), dp(1), 0);
    row.addView(item, parameters);
    // Both texts are hidden from accessibility; refresh gives the cell one combined description
    // instead.
    TextView label = text(control.label(thorLayout), 12, colors.muted);
    label.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    item.addView(label);
    TextView value = text("", 15, colors.text);
    value.setTypeface(android.graphics.Typeface.create("sans-serif-medium",
        android.graphics.Typeface.NORMAL));
    value.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    item.addView(value);
    values.put(control, value);
    item.setOnClickListener(view -> choose(control));
    // Focus from a gamepad or D-pad selects the control just as a click does, without opening the
    // chooser.
    item.setOnFocusChangeListener((view, focused) -> {
      if (focused) highlight(control);
    });
  }

  /**
   * The preview never reads stored bindings; it always shows the default action.
   */
  private GamepadBindings.Action action(GamepadBindings.Control control) {
    return editable ? GamepadBindings.action(activity, platform, control)
        : control.defaultAction;
  }

  private void choose(GamepadBindings.Control control) {
    highlight(control);
    if (!editable) return;
    // Only actions the control allows are offered; if the current action is not among them,
    // indexOf gives -1 and no item starts checked.
    List<GamepadBindings.Action> choices = new ArrayList<>();
    for (GamepadBindings.Action action : GamepadBindings.Action.values()) {
      if (control.allows(action)) choices.add(action);
    }
    GamepadBindings.Platform target = platform;
    String[] labels = new String[choices.size()];
    for (int index = 0; index < labels.length; index++) {
      labels[index] = choices.get(index).label(platform);
    }
    new AlertDialog.Builder(activity, colors.dark
            ? AlertDialog.THEME_DEVICE_DEFAULT_DARK : AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
        .setTitle(control.label(thorLayout))
        .setSingleChoiceItems(labels, choices.indexOf(action(control)), (dialog, which) -> {
          GamepadBindings.setAction(activity, target, control, choices.get(which));
          dialog.dismiss();
        })
        .setNegativeButton("取消", null)
        .show();
  }

  private void highlight(GamepadBindings.Control control) {
    selected = control;
    refresh();
  }

  private void refresh() {
    if (editable) {
      // The editable map always takes the platform from storage, replacing any value set locally.
      platform = GamepadBindings.platform(activity);
      // User-facing polarity is the reverse of the persisted shortcut switch.
      enabled.setChecked(!GamepadBindings.enabled(activity));
    }
    for (GamepadBindings.Platform item : GamepadBindings.Platform.values()) {
      Button button = platforms.get(item);
      button.setSelected(platform == item);
      button.setTextColor(platform == item ? colors.bg : colors.text);
      button.setBackground(
          Appearance.rounded(platform == item ? colors.accent : colors.key, dp(10)));
      button.setPadding(dp(12), 0, dp(12), 0);
    }
    boolean customized = false;
    for (GamepadBindings.Control control : GamepadBindings.Control.values()) {
      GamepadBindings.Action action = action(control);
      // Any control bound to a non-default action enables the restore button and is drawn in the
      // accent color.
      customized |= action != control.defaultAction;
      TextView value = values.get(control);
      value.setText(action.label(platform));
      value.setTextColor(action == control.defaultAction ? colors.text : colors.accent);
      View row = (View) value.getParent();
      row.setContentDescription(
          control.label(thorLayout) + "，" + action.label(platform));
      row.setSelected(control == selected);
      row.setBackground(control == selected
          ? Appearance.rounded(colors.key, dp(8)) : null);
    }
    // The diagram follows the selected control and its bound action for the current platform.
    if (diagram != null) diagram.show(selected, action(selected).label(platform));
    if (restore != null) restore.setEnabled(customized);
  }

  private int dp(float value) {
    return Appearance.dp(activity, value);
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    if (editable) {
      AppPreferences.get(activity).registerOnSharedPreferenceChangeListener(changed);
      // Refreshes on attach because preferences may have changed while no listener was registered.
      refresh();
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    if (editable) {
      AppPreferences.get(activity).unregisterOnSharedPreferenceChangeListener(changed);
    }
    super.onDetachedFromWindow();
  }
}
