/*
 * Runs a floating overlay panel from a foreground service, with a toolbar for collapse, shorter,
 * taller and close above the view of a SinglePanelHost. open starts the service with a request id,
 * and onStartCommand builds or re-expands the window and then reports it to the shared
 * single-screen controller. Resize, collapse, system events and configuration changes all first
 * suspend the host asynchronously. A shared operationGeneration counter lets only the newest
 * suspend callback apply its change, while the changing flag blocks new user edits while one is
 * pending. onDestroy bumps the counter so late callbacks do nothing, then tears down the receiver,
 * the host and the window.
 */
package io.github.dalmedex;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

/** Panel hosted by a foreground service above other applications. */
public final class FloatingPanelService extends Service {
  /**
   * Action that onStartCommand requires; intents with any other action stop the service.
   */
  private static final String OPEN = "io.github.dalmedex.OPEN_FLOATING_PANEL";
  private static final String REQUEST = "requestId";
  /**
   * Notification id passed to every startForeground call.
   */
  private static final int NOTIFICATION = 8423;

  /**
   * Returns false without starting anything when overlay permission is missing, or when starting
   * the foreground service throws; the intent carries requestId so the service can report back for
   * that request.
   */
  static boolean open(Context context, long requestId) {
    if (!Settings.canDrawOverlays(context)) return false;
    Intent intent =
        new Intent(context.getApplicationContext(), FloatingPanelService.class)
            .setAction(OPEN)
            .putExtra(REQUEST, requestId);
    try {
      context.getApplicationContext().startForegroundService(intent);
      return true;
    } catch (RuntimeException e) {
      DiagnosticLog.record("floating_panel_start", e);
      return false;
    }
  }

  static void stop(Context context) {
    context
        .getApplicationContext()
        .stopService(new Intent(context, FloatingPanelService.class));
  }

  /**
   * Collapses the panel when the screen turns off, or when the system closes dialogs because Home
   * or Recents was pressed; other close reasons are ignored.
   */
  private final BroadcastReceiver systemEvents = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent == null || destroyed) return;
      String action = intent.getAction();
      String reason = intent.getStringExtra("reason");
      if (Intent.ACTION_SCREEN_OFF.equals(action)
          || (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)
              && ("homekey".equals(reason) || "recentapps".equals(reason)))) {
        suspendForSystem();
      }
    }
  };

  private WindowManager windows;
  private LinearLayout root;
  private SinglePanelHost host;
  private WindowManager.LayoutParams window;
  private Button expand, shorter, taller;
  /**
   * collapsed shows only the toolbar; changing is true while a suspend started here awaits its
   * callback; observingSystem guards the receiver against double registration.
   */
  private boolean collapsed, destroyed, changing, observingSystem;
  private Configuration panelConfiguration;
  private long requestId;
  private int panelHeight;
  /**
   * Bumped by every operation and by new start commands and onDestroy; a suspend callback acts
   * only if the value it captured still matches.
   */
  private int operationGeneration;

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent or an unknown action means there is no request to serve, so the service stops
    // instead of showing an empty panel.
    if (intent == null || !OPEN.equals(intent.getAction())) {
      stopSelf();
      return START_NOT_STICKY;
    }
    requestId = intent.getLongExtra(REQUEST, 0);
    // A new request drops any pending suspend callback and clears changing, so the toolbar accepts
    // input again.
    operationGeneration++;
    changing = false;
    if (!Settings.canDrawOverlays(this)) {
      preparationFailed(getString(R.string.floating_panel_permission));
      return START_NOT_STICKY;
    }
    try {
      // On API 34 and later the foreground call must name a service type; the special-use type is
      // passed there.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        startForeground(
            NOTIFICATION,
            SingleScreenController.notification(this),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
      } else {
        startForeground(NOTIFICATION, SingleScreenController.notification(this));
      }
      observeSystem();
      // A live window is reused: it is expanded again if it was collapsed, and kept as it is
      // otherwise.
      if (root == null) createWindow();
      else if (collapsed) {
        collapsed = false;
        // A false result after a layout failure has already reported the failure and stopped the
        // service.
        if (!updateWindow()) return START_NOT_STICKY;
      }
      // The token and host are captured so the teardown callback only acts on this host; if a
      // later request has replaced host, the callback does nothing.
      long token = requestId;
      SinglePanelHost created = host;
      ThorApplication.singleScreen()
          .windowPrepared(
              token,
              created,
              () -> {
                if (host != created) return;
                created.destroy(false);
                removeWindow();
                stopSelf();
              });
    } catch (RuntimeException e) {
      DiagnosticLog.record("floating_panel_window", e);
      preparationFailed(getString(R.string.floating_panel_open_failed));
    }
    return START_NOT_STICKY;
  }

  private void createWindow() {
    panelConfiguration = new Configuration(getResources().getConfiguration());
    DisplayManager displays = getSystemService(DisplayManager.class);
    Display display = displays == null ? null : displays.getDisplay(Display.DEFAULT_DISPLAY);
    // Throwing here lands in onStartCommand's catch, which reports the open as failed.
    if (display == null) throw new IllegalStateException("Missing display");
    Context base = createDisplayContext(display);
    // On API 30 and later the window manager is taken from a window context for the overlay type,
    // not from the plain display context.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      base = base.createWindowContext(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, null);
    }
    windows = base.getSystemService(WindowManager.class);
    if (windows == null) throw new IllegalStateException("Missing window manager");
    Appearance colors = new Appearance(base);
    root = new PanelTouchLayout(base);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(colors.bg);
    LinearLayout toolbar = new LinearLayout(base);
    toolbar.setOrientation(LinearLayout.HORIZONTAL);
    expand = button(base, R.string.floating_panel_collapse, this::toggleCollapsed);
    shorter = button(base, R.string.floating_panel_shorter, () -> resize(-48));
    taller = button(base, R.string.floating_panel_taller, () -> resize(48));
    Button close = button(base, R.string.floating_panel_close, this::closePanel);
    for (Button item : new Button[] {expand, shorter, taller, close}) {
      toolbar.addView(item, new LinearLayout.LayoutParams(0, dp(48), 1));
    }
    root.addView(toolbar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(48)));
    host =
        new SinglePanelHost(
            base,
            this::closePanel,
            () ->
                startActivity(
                    new Intent(this, InputSettingsActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)));
    // Starts at 360dp, or lower when the screen allows less, e.g. a 400dp-tall screen caps it at
    // 304dp.
    panelHeight = Math.min(dp(360), maximumPanelHeight());
    root.addView(host.view(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, panelHeight));
    window =
        new WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            panelHeight + dp(48),
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
            PixelFormat.TRANSLUCENT);
    window.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
    window.setTitle("THOR de Chui");
    windows.addView(root, window);
  }

  private Button button(Context context, int label, Runnable action) {
    Button item = new Button(context);
    item.setText(label);
    item.setTextSize(14);
    item.setMinHeight(dp(48));
    item.setMinimumWidth(dp(48));
    item.setAllCaps(false);
    item.setOnClickListener(v -> action.run());
    return item;
  }

  private int dp(float value) {
    return Appearance.dp(this, value);
  }

  /**
   * Screen height minus 96dp, kept between 120dp and 600dp; e.g. 800dp gives 600, 500dp gives 404,
   * 180dp gives 120.
   */
  private int maximumPanelHeight() {
    int screenHeight = getResources().getDisplayMetrics().heightPixels;
    return Math.max(dp(120), Math.min(dp(600), screenHeight - dp(96)));
  }

  /**
   * Steps the panel height by deltaDp, clamped to the range of maximumPanelHeight; at a limit the
   * step leaves next equal to panelHeight and nothing happens.
   */
  private void resize(int deltaDp) {
    if (destroyed
        || host == null
        || PanelSession.host() != host
        || collapsed
        || changing) return;
    int next =
        Math.max(dp(120), Math.min(maximumPanelHeight(), panelHeight + dp(deltaDp)));
    if (next == panelHeight) return;
    changing = true;
    int generation = ++operationGeneration;
    // Input is suspended before the window is resized; the new height is applied and input
    // restarted only if the suspend succeeds and no newer operation has started meanwhile.
    host.suspend(
        error -> {
          if (destroyed
              || generation != operationGeneration
              || host == null
              || PanelSession.host() != host) return;
          changing = false;
          if (error != null) {
            host.view().setStatus(error);
            return;
          }
          panelHeight = next;
          if (updateWindow()) host.startInput();
        });
  }

  private void toggleCollapsed() {
    if (destroyed || host == null || PanelSession.host() != host || changing) return;
    // Expanding needs no suspend and applies at once; collapsing must first suspend input.
    if (collapsed) {
      collapsed = false;
      if (updateWindow()) host.startInput();
      return;
    }
    changing = true;
    int generation = ++operationGeneration;
    host.suspend(
        error -> {
          if (destroyed
              || generation != operationGeneration
              || host == null
              || PanelSession.host() != host) return;
          changing = false;
          if (error != null) {
            host.view().setStatus(error);
            return;
          }
          collapsed = true;
          updateWindow();
        });
  }

  private void observeSystem() {
    if (observingSystem) return;
    IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
    filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
    // API 33 and later require an export flag; these system broadcasts need no export, so the
    // receiver is registered as not exported.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      registerReceiver(systemEvents, filter, android.content.Context.RECEIVER_NOT_EXPORTED);
    } else {
      registerLegacySystemEvents(filter);
    }
    observingSystem = true;
  }

  @SuppressLint("UnspecifiedRegisterReceiverFlag")
  private void registerLegacySystemEvents(IntentFilter filter) {
    registerReceiver(systemEvents, filter);
  }

  /**
   * Does not check changing: it bumps the generation and so replaces any pending resize or toggle,
   * whose callback then does nothing.
   */
  private void suspendForSystem() {
    if (host == null || destroyed || PanelSession.host() != host) return;
    int generation = ++operationGeneration;
    changing = true;
    host.suspend(
        error -> {
          if (destroyed
              || generation != operationGeneration
              || host == null
              || PanelSession.host() != host) return;
          changing = false;
          if (error != null) {
            host.view().setStatus(error);
            return;
          }
          collapsed = true;
          updateWindow();
        });
  }

  /**
   * Applies collapsed and panelHeight to the views and the window: collapsed is a 224dp-wide
   * toolbar of 48dp, expanded is full width and 48dp plus panelHeight tall.
   */
  private boolean updateWindow() {
    if (root == null || host == null || windows == null) return false;
    expand.setText(collapsed ? R.string.floating_panel_expand : R.string.floating_panel_collapse);
    shorter.setVisibility(collapsed ? View.GONE : View.VISIBLE);
    taller.setVisibility(collapsed ? View.GONE : View.VISIBLE);
    host.view().setVisibility(collapsed ? View.GONE : View.VISIBLE);
    host.view().setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, panelHeight));
    window.width = collapsed ? dp(224) : WindowManager.LayoutParams.MATCH_PARENT;
    window.height = dp(48) + (collapsed ? 0 : panelHeight);
    try {
      windows.updateViewLayout(root, window);
      return true;
    } catch (RuntimeException e) {
      DiagnosticLog.record("floating_panel_resize", e);
      // A layout failure ends the panel through the same path as a failed open.
      preparationFailed(getString(R.string.floating_panel_open_failed));
      return false;
    }
  }

  @Override
  public void onConfigurationChanged(Configuration next) {
    super.onConfigurationChanged(next);
    if (host == null || destroyed) return;
    // The diff is taken against the last seen configuration, which is updated at once so the next
    // change is compared with this one.
    int changed = panelConfiguration.diff(next);
    panelConfiguration.setTo(next);
    // Changes that only touch keyboard fields leave the panel as it is.
    if ((changed & ~(ActivityInfo.CONFIG_KEYBOARD | ActivityInfo.CONFIG_KEYBOARD_HIDDEN)) == 0) return;
    ThorApplication.singleScreen().observeDisplay(this);
    // When collapsed or not the session's current host, no input is running, so the height is
    // reclamped without suspending.
    if (collapsed || PanelSession.host() != host) {
      panelHeight = Math.min(panelHeight, maximumPanelHeight());
      updateWindow();
      return;
    }
    int generation = ++operationGeneration;
    changing = true;
    host.suspend(
        error -> {
          if (destroyed
              || generation != operationGeneration
              || host == null
              || PanelSession.host() != host) return;
          changing = false;
          if (error != null) {
            host.view().setStatus(error);
            return;
          }
          panelHeight = Math.min(panelHeight, maximumPanelHeight());
          if (updateWindow()) host.startInput();
        });
  }

  /**
   * Reports the failure for the current requestId, then destroys the host, stops its session only
   * if it owns it, and removes the window.
   */
  private void preparationFailed(String message) {
    ThorApplication.singleScreen().windowFailed(requestId, message);
    if (host != null) host.destroy(PanelSession.host() == host);
    removeWindow();
    stopSelf();
  }

  private void closePanel() {
    // Closes the session only when this panel's host is the one it currently holds.
    if (host != null && PanelSession.host() == host) SingleScreenController.close();
    stopSelf();
  }

  private void removeWindow() {
    if (root != null && windows != null) {
      try {
        windows.removeViewImmediate(root);
      } catch (RuntimeException ignored) {
      }
    }
    // Clearing root makes the next start command build a fresh window.
    root = null;
  }

  @Override
  public void onDestroy() {
    destroyed = true;
    // Invalidates any suspend callback still pending, since those check destroyed and the
    // generation.
    operationGeneration++;
    if (observingSystem) {
      observingSystem = false;
      try {
        unregisterReceiver(systemEvents);
      } catch (RuntimeException ignored) {
      }
    }
    if (host != null) {
      ThorApplication.singleScreen().windowDestroyed(host);
      host.destroy(true);
    }
    removeWindow();
    stopForeground(STOP_FOREGROUND_REMOVE);
    super.onDestroy();
  }
}
