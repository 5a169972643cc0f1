/*
 * Works out which physical displays play the upper and lower roles and answers display queries for
 * callers. An automatic route is built from the current display list and a device-model check,
 * then passed through DisplaySelection.apply. Every query recomputes that route on each call, so
 * results follow display changes and no state is cached. DisplayManager lookups swallow runtime
 * failures and report an unavailable display as null.
 */
package io.github.dalmedex;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.view.Display;

final class Displays {
    static final int PREFERRED_LOWER = 4;

    private Displays() {
    }

    static DisplayTopology topology(Context context) {
        return panelRoute(context).topology;
    }

    static PanelRegionPolicy.Route panelRoute(Context context) {
        return DisplaySelection.apply(context, automaticRoute(context));
    }

    /**
     * True for either dual-screen handheld route source; external and any other source return
     * false.
     */
    static boolean dualHandheld(PanelRegionPolicy.Route route) {
        return route.source == PanelRegionPolicy.RouteSource.THOR
                || route.source == PanelRegionPolicy.RouteSource.GENERIC_DUAL;
    }

    static PanelRegionPolicy.Route automaticRoute(Context context) {
        // Both manufacturer and model must match, case-insensitively, to set the device-specific
        // flag passed to the probe.
        boolean thor = "AYN".equalsIgnoreCase(Build.MANUFACTURER)
                && ("AYN Thor".equalsIgnoreCase(Build.MODEL)
                || "Thor".equalsIgnoreCase(Build.MODEL));
        // screens may pass null when the display service is missing or throws, so the probe
        // receives null rather than an exception.
        return DisplayRouteProbe.route(screens(context), thor);
    }

    static DeviceProfile profile(Context context) {
        PanelRegionPolicy.Route route = panelRoute(context);
        // The second argument is true only on API level R (30) and later, and the last two flags
        // are always false here.
        return DeviceProfile.of(
                route.topology,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.R,
                route.source == PanelRegionPolicy.RouteSource.THOR,
                route.source == PanelRegionPolicy.RouteSource.EXTERNAL,
                false,
                false
        );
    }

    static int lowerId(Context context) {
        return topology(context).lowerId;
    }

    static int upperId(Context context) {
        int upper = topology(context).upperId;
        // A topology with no upper display falls back to the default display, so this never
        // returns NONE.
        return upper == DisplayTopology.NONE ? Display.DEFAULT_DISPLAY : upper;
    }

    static Display lower(Context context) {
        int id = lowerId(context);
        if (id == DisplayTopology.NONE) {
            return null;
        }
        try {
            DisplayManager manager = context.getSystemService(DisplayManager.class);
            Display display = manager == null ? null : manager.getDisplay(id);
            // A display that is gone, invalid or switched off is reported as null, so callers need
            // only one null check.
            return display == null || !display.isValid()
                    || display.getState() == Display.STATE_OFF ? null : display;
        } catch (RuntimeException exception) {
            return null;
        }
    }

    private static Display[] screens(Context context) {
        try {
            DisplayManager manager = context.getSystemService(DisplayManager.class);
            return manager == null ? null : manager.getDisplays();
        } catch (RuntimeException exception) {
            return null;
        }
    }
}
