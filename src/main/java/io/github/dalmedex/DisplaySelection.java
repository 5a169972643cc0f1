/*
 * Lets the user override which of two displays is the upper (remote) screen and which is the lower
 * (panel) screen, storing the choice in private shared preferences. Each public method starts from
 * the automatic route, and pair() turns that route's two displays into identity strings. A stored
 * choice is honoured only while those identities still match the stored ones, so a changed display
 * set silently falls back to the automatic route. Any runtime failure along the way also yields
 * the automatic route, or false or null.
 */
package io.github.dalmedex;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.display.DisplayManager;
import android.view.Display;

/** User-selected top/bottom display assignment for generic dual-display devices. */
final class DisplaySelection {
  private static final String FILE = "display_selection";
  private static final String FIRST = "first";
  private static final String SECOND = "second";
  private static final String REMOTE = "remote";

  private DisplaySelection() { }

  /**
   * A stored selection applies only when both identities match and the stored remote id is one of
   * the two route ids; the other id becomes the panel. For example, automatic remote 2 and panel 0
   * with a stored remote of 0 gives remote 0 and panel 2.
   */
  static PanelRegionPolicy.Route apply(Context context, PanelRegionPolicy.Route automatic) {
    try {
      String[] pair = pair(context, automatic);
      if (pair == null) return automatic;
      SharedPreferences selection = preferences(context);
      if (!pair[0].equals(selection.getString(FIRST, null)) || !pair[1].equals(selection.getString(SECOND, null)))
        return automatic;
      int remote = selection.getInt(REMOTE, -1);
      if (remote != automatic.remoteId && remote != automatic.panelId) return automatic;
      int panel = remote == automatic.remoteId ? automatic.panelId : automatic.remoteId;
      return new PanelRegionPolicy.Route(remote, panel, PanelRegionPolicy.RouteSource.GENERIC_DUAL);
    } catch (RuntimeException error) { return automatic; }
  }

  /**
   * The reference comparison works because apply() returns a new Route whenever a stored selection
   * applies, even one equal to the automatic order.
   */
  static boolean isManual(Context context) {
    PanelRegionPolicy.Route automatic = Displays.automaticRoute(context);
    return apply(context, automatic) != automatic;
  }

  static boolean canSwap(Context context) {
    PanelRegionPolicy.Route automatic = Displays.automaticRoute(context);
    return pair(context, automatic) != null;
  }

  /**
   * Snapshot string of both identities, each prefixed by its length, plus the effective remote id
   * and source; callers compare two snapshots to detect a change in displays or selection in
   * between.
   */
  static String token(Context context) {
    PanelRegionPolicy.Route automatic = Displays.automaticRoute(context);
    String[] pair = pair(context, automatic);
    if (pair == null) return null;
    PanelRegionPolicy.Route effective = apply(context, automatic);
    return pair[0].length() + ":" + pair[0] + pair[1].length() + ":" + pair[1]
      + ":" + effective.remoteId + ":" + effective.source;
  }

  /**
   * Stores the current lower display as the new upper one. With effective remote 2 and panel 0,
   * REMOTE becomes 0; swapping again stores 2, which stays manual. commit() writes synchronously
   * and reports success.
   */
  static boolean swap(Context context) {
    PanelRegionPolicy.Route automatic = Displays.automaticRoute(context);
    String[] pair = pair(context, automatic);
    if (pair == null) return false;
    PanelRegionPolicy.Route effective = apply(context, automatic);
    try {
      return preferences(context).edit()
        .putString(FIRST, pair[0])
        .putString(SECOND, pair[1])
        .putInt(REMOTE, effective.panelId)
        .commit();
    } catch (RuntimeException error) { return false; }
  }

  /**
   * Removing all three keys makes apply() return the automatic route again.
   */
  static boolean reset(Context context) {
    try {
      return preferences(context).edit()
        .remove(FIRST)
        .remove(SECOND)
        .remove(REMOTE)
        .commit();
    } catch (RuntimeException error) { return false; }
  }

  static String summary(Context context) {
    PanelRegionPolicy.Route route = Displays.panelRoute(context);
    return route.dualScreen
      ? "上屏：屏幕 " + route.remoteId + "，下屏：屏幕 " + route.panelId : "暂无可用双屏";
  }

  private static SharedPreferences preferences(Context context) {
    return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
  }

  /**
   * The ids are ordered by value so that the pair, and so the stored keys, does not depend on
   * which display is currently upper.
   */
  private static String[] pair(Context context, PanelRegionPolicy.Route automatic) {
    if (automatic == null || !automatic.dualScreen) return null;
    try {
      DisplayManager manager = context.getSystemService(DisplayManager.class);
      if (manager == null) return null;
      int first = Math.min(automatic.remoteId, automatic.panelId);
      int second = Math.max(automatic.remoteId, automatic.panelId);
      String firstIdentity = identity(manager.getDisplay(first));
      String secondIdentity = identity(manager.getDisplay(second));
      return firstIdentity == null || secondIdentity == null
        ? null : new String[] { firstIdentity, secondIdentity };
    } catch (RuntimeException error) { return null; }
  }

  /**
   * Returns null for displays that are missing, invalid, off or of a type outside the four
   * accepted ones, which makes pair() fail.
   */
  private static String identity(Display display) {
    if (display == null || !display.isValid() || display.getState() == Display.STATE_OFF) return null;
    int type = DisplayRouteProbe.type(display);
    if (type != DisplayRouteProbe.UNKNOWN && type != DisplayRouteProbe.INTERNAL
        && type != DisplayRouteProbe.EXTERNAL && type != DisplayRouteProbe.WIFI) return null;
    // getUniqueId is called by reflection; any failure or an empty result falls back to the
    // display name.
    String uniqueId = null;
    try {
      Object value = Display.class.getMethod("getUniqueId").invoke(display);
      uniqueId = value instanceof String && !((String) value).isEmpty() ? (String) value : null;
    } catch (ReflectiveOperationException error) { uniqueId = null; }
    catch (RuntimeException error) { uniqueId = null; }
    // Falls back to the display name when no unique id is available.
    String stableName = uniqueId == null ? display.getName() : uniqueId;
    if (stableName == null || stableName.isEmpty()) return null;
    // The display id is included, so the same hardware under a new id no longer matches a stored
    // selection.
    return display.getDisplayId() + ":" + type + ":" + (uniqueId == null ? "name:" : "id:") + stableName;
  }
}
