/*
 * Picks an upper and lower display for PanelRegionPolicy.Route from the live displays, trying in
 * order the registered Thor layout of the default display plus display 4, a second internal panel,
 * an external or Wi-Fi display beside a lit primary, and then the orientation DisplayTopology
 * derives from local display IDs. When none of these gives two screens, it falls back to a
 * single-display route from PanelRegionPolicy. Display types are read by reflection and anything
 * unreadable counts as UNKNOWN.
 */
package io.github.dalmedex;

import android.view.Display;

import java.util.ArrayList;
import java.util.List;

/** Shared Android SDK resolver for Thor-preferred and generic dual routes. */
final class DisplayRouteProbe {
    /**
     * Compared against the value Display.getType returns.
     */
    static final int UNKNOWN = 0,
            INTERNAL = 1, EXTERNAL = 2;
    static final int WIFI = 3;

    private static final class Screen {
        final int id, type, state;
        Screen(int id, int type, int state) {
            this.id = id; this.type = type; this.state = state;
        }
    }

    static int type(Display display) {
        if (display == null) return UNKNOWN;
        try {
            // Any reflection failure or non-Integer result gives UNKNOWN instead of failing the
            // probe.
            Object value = Display.class.getMethod("getType").invoke(display);
            return value instanceof Integer ? (Integer) value : UNKNOWN;
        } catch (ReflectiveOperationException | RuntimeException e) { return UNKNOWN; }
    }

    static PanelRegionPolicy.Route route(Display[] displays, boolean registeredThorLayout) {
        List<Screen> screens = new ArrayList<>();
        if (displays != null) for (Display display : displays) {
            if (display == null) continue;
            try {
                int id = display.getDisplayId();
                // Negative IDs, invalid displays and displays that are off are skipped.
                if (id < 0 || !display.isValid()
                        || display.getState() == Display.STATE_OFF) continue;
                screens.add(new Screen(id, type(display), display.getState()));
            } catch (RuntimeException ignored) { /* logical display vanished */ }
        }
        Screen primary = find(screens, Display.DEFAULT_DISPLAY);
        Screen phys = find(screens, Displays.PREFERRED_LOWER);
        // Both Thor identities must still be live and internal or of unknown type.
        if (registeredThorLayout && primary != null && phys != null
                && internalOrUnknown(primary.type)
                && internalOrUnknown(phys.type)) {
            return new PanelRegionPolicy.Route(primary.id, phys.id,
                    PanelRegionPolicy.RouteSource.THOR);
        }
        // A second live INTERNAL display is treated as a generic dual-screen
        // device, labeled differently from a registered Thor layout.
        Screen secondInternal = secondaryInternal(screens);
        if (primary != null && primary.type == INTERNAL && secondInternal != null) {
            return new PanelRegionPolicy.Route(primary.id, secondInternal.id,
                    PanelRegionPolicy.RouteSource.GENERIC_DUAL);
        }
        // With the primary panel on, an external or Wi-Fi display that is also
        // on becomes the upper screen; lower type, then lower ID wins.
        if (primary != null && primary.state == Display.STATE_ON) {
            Screen external = null;
            for (Screen s : screens) {
                if (s.id == primary.id || s.state != Display.STATE_ON
                        || !(s.type == EXTERNAL || s.type == WIFI)) continue;
                // Lower type wins, so EXTERNAL beats WIFI, e.g. Wi-Fi 5 and external 7 give
                // external 7; ties go to the lower ID.
                if (external == null || s.type < external.type
                        || (s.type == external.type && s.id < external.id)) external = s;
            }
            if (external != null) {
                return new PanelRegionPolicy.Route(external.id, primary.id,
                        PanelRegionPolicy.RouteSource.EXTERNAL);
            }
        }
        // Otherwise derive the orientation from the IDs of the local displays.
        List<Integer> localIds = new ArrayList<>();
        for (Screen s : screens) {
            if (s.type == UNKNOWN || s.type == INTERNAL) {
                localIds.add(s.id);
            }
        }
        int[] ids = new int[localIds.size()];
        for (int i = 0; i < ids.length; i++) ids[i] = localIds.get(i);
        // Only UNKNOWN or INTERNAL displays take part here.
        DisplayTopology topology = DisplayTopology.fromIds(ids, null, null, Displays.PREFERRED_LOWER);
        if (topology.dualScreen) {
            return new PanelRegionPolicy.Route(topology.upperId, topology.lowerId,
                    PanelRegionPolicy.RouteSource.GENERIC_DUAL);
        }
        // Without a live default display the topology's upper ID becomes the source.
        int source = primary == null ? topology.upperId : primary.id;
        return PanelRegionPolicy.displayRoute(source, null, null);
    }

    private static boolean internalOrUnknown(int type) {
        return type == INTERNAL || type == UNKNOWN;
    }
    private static Screen find(List<Screen> screens, int id) {
        for (Screen screen : screens) if (screen.id == id) return screen;
        return null;
    }
    /**
     * Display 4 wins at once; otherwise the lowest non-default internal ID is chosen.
     */
    private static Screen secondaryInternal(List<Screen> screens) {
        Screen stable = null;
        for (Screen screen : screens) {
            if (screen.id == Display.DEFAULT_DISPLAY || screen.type != INTERNAL) {
                continue;
            }
            if (screen.id == Displays.PREFERRED_LOWER) return screen;
            if (stable == null || screen.id < stable.id) stable = screen;
        }
        return stable;
    }

    private DisplayRouteProbe() {}
}
