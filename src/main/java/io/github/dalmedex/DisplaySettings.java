/*
 * Shows a dialog that swaps the upper and lower screens or restores automatic detection, then
 * applies the choice only after tearing down the running panel session. A token captured when the
 * dialog opens is rechecked before and after teardown, so a change in displays in between aborts
 * the change. Input is released on the routing connection, the panel is closed on the main thread
 * and routing is stopped, and only then are preferences written. Each path ends in complete(),
 * which clears the in-progress flag and reports a toast.
 */
package io.github.dalmedex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.util.Objects;

final class DisplaySettings {
  private static final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Set while a change is running so that further dialogs and button presses are ignored; cleared
   * only by complete().
   */
  private static boolean changing;

  private DisplaySettings() { }

  static void show(Activity activity, Runnable afterChange) {
    if (changing || activity.isFinishing() || activity.isDestroyed()) return;
    String expected = DisplaySelection.token(activity);
    AlertDialog.Builder builder = new AlertDialog.Builder(activity,
      new Appearance(activity).dark ? AlertDialog.THEME_DEVICE_DEFAULT_DARK : AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
      .setTitle("上下屏设置")
      .setMessage((DisplaySelection.isManual(activity) ? "手动选择\n" : "自动识别\n")
        + DisplaySelection.summary(activity)
        + "\n默认在下屏使用面板，控制上屏应用。更改后关闭当前面板，下次打开时生效。"
        + (ImePreferences.isDefault(activity) ? "同时关闭下屏默认输入。" : ""))
      .setNegativeButton("取消", null)
      .setNeutralButton("恢复自动识别", (dialog, which) -> change(activity, false, expected, afterChange));
    if (DisplaySelection.canSwap(activity))
      builder.setPositiveButton("交换上下屏", (dialog, which) -> change(activity, true, expected, afterChange));
    builder.show();
  }

  private static void change(Activity activity, boolean swap, String expected, Runnable afterChange) {
    if (changing) return;
    if (!Objects.equals(expected, DisplaySelection.token(activity))) { complete(activity, "屏幕已变化，请重新选择", afterChange); return; }
    // Restoring automatic detection when no manual choice is in effect needs no teardown, so the
    // keys are removed directly.
    if (!swap && !DisplaySelection.isManual(activity)) {
      complete(activity, DisplaySelection.reset(activity) ? "已恢复自动识别" : "无法保存屏幕设置，请重试", afterChange); return;
    }

    changing = true;
    Context appContext = activity.getApplicationContext();
    // Session state is captured here so that each later step can abort if the host or generation
    // has changed meanwhile.
    PanelSession.Host host = PanelSession.host();
    int generation = PanelSession.generation();
    Bridge bridge = PanelSession.bridge();
    if (host != null) host.relinquishInput();
    RoutingClient.connectionTask(() -> {
      String bridgeError = "输入尚未释放，请重试";
      try {
        RoutingClient.ordered(() -> {
          if (PanelSession.host() != host || PanelSession.generation() != generation)
            throw new IllegalStateException("面板已变化，请重试");
          // Releases the bridge and ends input inside the ordered task, so this runs in order with
          // other routing work.
          if (bridge != null) { bridge.release(); bridge.endInput(); }
        });
        bridgeError = null;
      } catch (Exception error) { bridgeError = "输入尚未释放，请重试"; }
      final String currentError = bridgeError;

      main.post(() -> {
        if (currentError != null || PanelSession.host() != host || PanelSession.generation() != generation) {
          complete(activity, currentError == null ? "面板已变化，请重试" : currentError, afterChange); return;
        }
        InputDock.close();
        SingleScreenController.close();
        if (host != null) { PanelSession.detach(host, false); if (host instanceof Activity h) h.finish(); }
        // Read after the detach so the later check compares against the generation left by this
        // teardown.
        int activeGeneration = PanelSession.generation();
        RoutingClient.stopForDisplayChange(error -> {
          if (error != null) { complete(activity, error, afterChange); return; }
          // The preferences are written only when no panel has restarted and the displays still
          // match the token, since writing against another display set would store the wrong pair.
          if (PanelSession.isActive() || PanelSession.host() != null || PanelSession.generation() != activeGeneration) {
            complete(activity, "面板已变化，请重新选择", afterChange); return;
          }
          if (!Objects.equals(expected, DisplaySelection.token(appContext))) {
            complete(activity, "屏幕已变化，请重新选择", afterChange); return;
          }
          boolean updated = swap ? DisplaySelection.swap(appContext) : DisplaySelection.reset(appContext);
          if (updated) {
            // On success, default input on the lower screen is turned off, which the dialog
            // message announces, and remote apps are resynced.
            ImePreferences.setDefault(appContext, false);
            activity.getIntent().putExtra("returnToDock", false);
            RemoteApps.sync(appContext);
          }
          complete(activity, updated ? "屏幕设置已保存，请重新打开面板" : "无法保存屏幕设置，请开启两块屏幕后重试", afterChange);
        });
      });
    });
  }

  /**
   * The toast uses the application context and afterChange runs only while the activity is still
   * alive.
   */
  private static void complete(Activity activity, String message, Runnable afterChange) {
    changing = false;
    Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_LONG).show();
    if (!activity.isFinishing() && !activity.isDestroyed()) afterChange.run();
  }
}
