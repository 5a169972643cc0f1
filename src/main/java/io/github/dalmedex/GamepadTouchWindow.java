/*
 * show() adds a TYPE_APPLICATION_PANEL window anchored to the panel's window token and sized by
 * updateBounds to the panel's visible area, clipped to the system bar, IME and cutout insets. A
 * pre-draw listener reruns updateBounds before every panel draw and pushes a layout update only
 * when position, size or touchability changed. Detaching the panel calls hide(). forward() shifts
 * each event into panel coordinates and keeps a copy of the last one in lastTouch, so that when
 * the window moves, a new gesture starts or the window is hidden, the panel receives an
 * ACTION_CANCEL rather than an unfinished gesture. Repeated show() or hide() calls return early.
 */
package io.github.dalmedex;

import android.graphics.Insets;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.WindowManager;

// Transparent child window over the visible part of the panel; touches it receives are
// forwarded to the panel.
final class GamepadTouchWindow implements View.OnAttachStateChangeListener,
    ViewTreeObserver.OnPreDrawListener {
  /**
   * FLAG_NOT_TOUCH_MODAL lets touches outside the window's bounds reach the windows behind it.
   */
  private static final int FLAGS = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
      | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
      | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;

  private final PanelActivity activity;
  private final PanelView panel;
  private final WindowManager windows;
  private final Rect bounds = new Rect();
  private final int[] panelOrigin = new int[2];
  private final int[] childOrigin = new int[2];
  private View child;
  private WindowManager.LayoutParams params;
  private ViewTreeObserver observer;
  /**
   * Owned copy of the latest event of the current forwarded gesture, recycled when replaced; null
   * when no gesture is in progress.
   */
  private MotionEvent lastTouch;

  GamepadTouchWindow(PanelActivity activity, PanelView panel) {
    this.activity = activity;
    this.panel = panel;
    windows = activity.getWindowManager();
  }

  boolean show() {
    if (child != null) {
      return true;
    }
    // A window token and a nonzero size are needed to anchor and size the window; false means
    // nothing was added.
    if (!panel.isAttachedToWindow() || panel.getWindowToken() == null
        || activity.isFinishing() || activity.isDestroyed()
        || panel.getWidth() <= 0 || panel.getHeight() <= 0) {
      return false;
    }
    // Starts at 1x1; updateBounds sets the real position and size before addView.
    WindowManager.LayoutParams next = new WindowManager.LayoutParams(
        1, 1, WindowManager.LayoutParams.TYPE_APPLICATION_PANEL, FLAGS,
        PixelFormat.TRANSLUCENT);
    next.gravity = Gravity.TOP | Gravity.LEFT;
    next.token = panel.getWindowToken();
    next.setTitle("GamepadTouchWindow");
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      // Clears the inset types the system would fit the window to, so its placement is exactly the
      // computed bounds.
      next.setFitInsetsTypes(0);
    }
    updateBounds(next);
    View view = new View(activity);
    view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    view.setFocusable(false);
    view.setOnTouchListener(this::forward);
    try {
      windows.addView(view, next);
    } catch (RuntimeException exception) {
      DiagnosticLog.record("input_route", exception);
      return false;
    }
    child = view;
    params = next;
    // The listeners are registered only after addView succeeds, so hide() always has a matching
    // set to remove.
    panel.addOnAttachStateChangeListener(this);
    // The observer is kept so hide() removes the listener from the same instance, after checking
    // that it is still alive.
    observer = panel.getViewTreeObserver();
    observer.addOnPreDrawListener(this);
    return true;
  }

  private boolean updateBounds(WindowManager.LayoutParams layout) {
    // bounds ends up in the panel window's coordinates: the local visible rectangle offset by the
    // panel's location.
    boolean visible = panel.isShown() && panel.getLocalVisibleRect(bounds);
    panel.getLocationInWindow(panelOrigin);
    bounds.offset(panelOrigin[0], panelOrigin[1]);
    View root = panel.getRootView();
    WindowInsets insets = panel.getRootWindowInsets();
    if (visible && insets != null) {
      Insets safe = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
          ? insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.ime()
              | WindowInsets.Type.displayCutout()) : insets.getSystemWindowInsets();
      // Clips to the area inside the insets; for example, a 100 px bottom inset on a root 2400
      // tall cuts bounds at 2300. An empty intersection counts as not visible.
      visible = bounds.intersect(safe.left, safe.top,
          root.getWidth() - safe.right, root.getHeight() - safe.bottom);
    }
    if (!visible) {
      // While the panel is not visible, the window is parked at a 1x1 spot and marked not
      // touchable so it catches no touches.
      bounds.set(0, 0, 1, 1);
    }
    int nextFlags = visible ? layout.flags & ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        : layout.flags | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
    // Returning false when nothing changed lets onPreDraw skip updateViewLayout and leave the
    // current gesture intact.
    if (layout.flags == nextFlags && layout.x == bounds.left && layout.y == bounds.top
        && layout.width == bounds.width() && layout.height == bounds.height()) {
      return false;
    }
    layout.x = bounds.left;
    layout.y = bounds.top;
    layout.width = bounds.width();
    layout.height = bounds.height();
    layout.flags = nextFlags;
    return true;
  }

  @Override
  public boolean onPreDraw() {
    if (child != null && updateBounds(params)) {
      // A move or resize cancels the forwarded gesture first, since its coordinates belong to the
      // old placement.
      cancelForwardedTouch();
      try {
        windows.updateViewLayout(child, params);
      } catch (RuntimeException exception) {
        DiagnosticLog.record("input_route", exception);
        // If the update fails, the window is removed entirely.
        hide();
      }
    }
    // Always true, so the panel's draw always proceeds.
    return true;
  }

  private boolean forward(View view, MotionEvent event) {
    if (view != child) {
      return false;
    }
    int action = event.getActionMasked();
    // A new DOWN cancels any unfinished gesture; other actions are forwarded only while a gesture
    // is being tracked.
    if (action == MotionEvent.ACTION_DOWN) {
      cancelForwardedTouch();
    } else if (lastTouch == null) {
      return false;
    }
    view.getLocationOnScreen(childOrigin);
    panel.getLocationOnScreen(panelOrigin);
    MotionEvent forwarded = MotionEvent.obtain(event);
    try {
      // Converts from child-window coordinates to panel coordinates using the on-screen offsets of
      // both views.
      forwarded.offsetLocation(
          childOrigin[0] - panelOrigin[0], childOrigin[1] - panelOrigin[1]);
      if (lastTouch != null) {
        lastTouch.recycle();
      }
      // The copy lives until UP or CANCEL ends the gesture, so it can later be turned into a
      // cancel.
      lastTouch = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
          ? null : MotionEvent.obtainNoHistory(forwarded);
      boolean handled = panel.dispatchTouchEvent(forwarded);
      // If the panel rejects the DOWN, the gesture is not tracked, and its later events return
      // false.
      if (!handled && action == MotionEvent.ACTION_DOWN && lastTouch != null) {
        lastTouch.recycle();
        lastTouch = null;
      }
      return handled;
    } finally {
      forwarded.recycle();
    }
  }

  private void cancelForwardedTouch() {
    MotionEvent current = lastTouch;
    if (current == null) {
      return;
    }
    lastTouch = null;
    try {
      // Sends the last tracked position with a cancel action; lastTouch is cleared first, so a
      // nested call finds nothing to cancel.
      current.setAction(MotionEvent.ACTION_CANCEL);
      panel.dispatchTouchEvent(current);
    } finally {
      current.recycle();
    }
  }

  void hide() {
    View removed = child;
    if (removed == null) {
      return;
    }
    // Fields are cleared first so that repeated or nested calls return early.
    child = null;
    params = null;
    panel.removeOnAttachStateChangeListener(this);
    if (observer.isAlive()) {
      observer.removeOnPreDrawListener(this);
    }
    observer = null;
    // The removeViewImmediate call in finally runs even if dispatching the cancel throws.
    try {
      cancelForwardedTouch();
    } finally {
      try {
        windows.removeViewImmediate(removed);
      } catch (IllegalArgumentException exception) {
        DiagnosticLog.record("input_route", exception);
      }
    }
  }

  @Override
  public void onViewAttachedToWindow(View view) {
  }

  @Override
  public void onViewDetachedFromWindow(View view) {
    hide();
  }
}
