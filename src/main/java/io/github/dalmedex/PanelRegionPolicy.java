/*
 * Decides, from plain geometry, where the panel may draw inside a window that may have a fold
 * hinge and a minimum size, and which displays host the remote view and the panel. panel returns
 * the whole window or the part below a horizontal hinge, floating narrows that to a strip along
 * its bottom, and displayRoute picks the display ids. Every result carries a Reason, so callers
 * learn why an area is unusable instead of receiving null.
 */
package io.github.dalmedex;

import io.github.dalmedex.PanelLayout.Rect;

final class PanelRegionPolicy {
    private static final Rect EMPTY = new Rect(0, 0, 0, 0);

    enum Orientation { HORIZONTAL, VERTICAL }
    enum Reason {
        FULL_WINDOW, BELOW_HINGE, BOTTOM_DOCK, BELOW_HINGE_DOCK,
        TABLETOP_DOCK, TOO_SMALL, VERTICAL_HINGE, INVALID_DIMENSIONS, INVALID_HINGE
    }

    static final class Region {
        final Rect bounds;
        final boolean usable;
        final Reason reason;

        Region(Rect bounds, boolean usable, Reason reason) {
            this.bounds = bounds;
            this.usable = usable;
            this.reason = reason;
        }
    }

    static final class Hinge {
        final Rect bounds;
        final Orientation orientation;
        final boolean separating, tabletop, occluding;

        Hinge(Rect bounds, Orientation orientation, boolean separating,
              boolean tabletop, boolean occluding) {
            this.bounds = bounds;
            this.orientation = orientation;
            this.separating = separating;
            this.tabletop = tabletop;
            this.occluding = occluding;
        }

        /**
         * A hinge with none of the three flags set is ignored and the whole window is used.
         */
        boolean active() {
            return separating || tabletop || occluding;
        }
    }

    enum RouteSource {
        THOR, GENERIC_DUAL, EXTERNAL, SINGLE, UNAVAILABLE
    }

    static final class Route {
        final int remoteId;
        final int panelId;
        final boolean dualScreen;
        final RouteSource source;
        final DisplayTopology topology;

        Route(int remoteId, int panelId, RouteSource source) {
            this.remoteId = remoteId;
            this.panelId = panelId;
            this.source = source;
            // Dual screen needs two distinct non-negative ids; e.g. Route(3, 3, SINGLE) is not
            // dual and passes -1 as the second DisplayTopology argument.
            dualScreen = remoteId >= 0 && panelId >= 0 && remoteId != panelId;
            topology = new DisplayTopology(remoteId, dualScreen ? panelId : DisplayTopology.NONE);
        }
    }

    private PanelRegionPolicy() {}

    static Region panel(float width, float height, Hinge hinge,
                        float minWidth, float minHeight) {
        // NaN or infinite sizes fail these checks, as do zero or negative width and height.
        if (!positive(width) || !positive(height)
                || !nonnegative(minWidth) || !nonnegative(minHeight)) {
            return new Region(EMPTY, false, Reason.INVALID_DIMENSIONS);
        }
        Rect available = new Rect(0, 0, width, height);
        if (hinge == null || !hinge.active())
            return sized(available, minWidth, minHeight, Reason.FULL_WINDOW);
        if (!validHinge(hinge)) {
            // An active but malformed hinge leaves the window unusable rather than guessing a
            // split.
            return new Region(available, false, Reason.INVALID_HINGE);
        }
        if (!intersects(available, hinge)) {
            return sized(available, minWidth, minHeight, Reason.FULL_WINDOW);
        }
        // A vertical hinge crossing the window always yields an unusable region.
        if (hinge.orientation == Orientation.VERTICAL)
            return new Region(available, false, Reason.VERTICAL_HINGE);
        // Keep only the part of the window below a horizontal hinge.
        float top = Math.min(height, Math.max(0, hinge.bounds.bottom));
        return sized(new Rect(0, top, width, height), minWidth, minHeight,
                Reason.BELOW_HINGE);
    }

    static Region floating(float width, float height, float dockHeight,
                           boolean tabletopDockEnabled, Hinge hinge,
                           float minWidth, float minHeight) {
        if (!positive(dockHeight))
            return new Region(EMPTY, false, Reason.INVALID_DIMENSIONS);
        Region region = panel(width, height, hinge, minWidth, minHeight);
        if (!region.usable)
            return region;
        Rect source = region.bounds;
        // Dock height is raised to at least minHeight, capped at the region height and anchored to
        // its bottom; e.g. region 1040 to 2000, dockHeight 300, minHeight 400 gives a dock from
        // 1600 to 2000.
        float dock = Math.min(source.height(), Math.max(dockHeight, minHeight));
        Rect floating = new Rect(source.left, source.bottom - dock,
                source.right, source.bottom);
        Reason reason = Reason.BOTTOM_DOCK;
        // BELOW_HINGE only comes from a non-null hinge, so reading hinge.tabletop here cannot hit
        // null.
        if (region.reason == Reason.BELOW_HINGE) {
            reason = tabletopDockEnabled && hinge.tabletop
                    ? Reason.TABLETOP_DOCK : Reason.BELOW_HINGE_DOCK;
        }
        return new Region(floating, true, reason);
    }

    static Route displayRoute(int activityDisplay, int[] presentationDisplays,
                              DisplayTopology topology) {
        // A complete dual-screen topology wins: the upper display shows the remote, the lower one
        // the panel.
        if (topology != null && topology.dualScreen
                && topology.upperId >= 0 && topology.lowerId >= 0) {
            return new Route(topology.upperId, topology.lowerId, RouteSource.THOR);
        }
        if (activityDisplay < 0)
            return new Route(DisplayTopology.NONE, DisplayTopology.NONE, RouteSource.UNAVAILABLE);
        // Otherwise the first valid presentation display other than the activity's hosts the
        // remote and the activity display hosts the panel.
        if (presentationDisplays != null) {
            for (int display : presentationDisplays) {
                if (display >= 0 && display != activityDisplay)
                    return new Route(display, activityDisplay, RouteSource.EXTERNAL);
            }
        }
        // With no second display both roles share one display, so dualScreen is false.
        return new Route(activityDisplay, activityDisplay, RouteSource.SINGLE);
    }

    private static Region sized(Rect bounds, float minWidth, float minHeight,
                                Reason reason) {
        // A failing region keeps its bounds but reports TOO_SMALL instead of the intended reason.
        boolean usable = bounds.width() > 0 && bounds.height() > 0
                && bounds.width() >= minWidth && bounds.height() >= minHeight;
        return new Region(bounds, usable, usable ? reason : Reason.TOO_SMALL);
    }

    private static boolean positive(float value) {
        return Float.isFinite(value) && value > 0;
    }

    private static boolean nonnegative(float value) {
        return Float.isFinite(value) && value >= 0;
    }

    private static boolean validHinge(Hinge hinge) {
        if (hinge.bounds == null || hinge.orientation == null)
            return false;
        Rect rect = hinge.bounds;
        if (!Float.isFinite(rect.left) || !Float.isFinite(rect.top)
                || !Float.isFinite(rect.right) || !Float.isFinite(rect.bottom)) {
            return false;
        }
        // Only the hinge's length must be positive; its thickness may be zero.
        return hinge.orientation == Orientation.HORIZONTAL ? rect.width() > 0 : rect.height() > 0;
    }

    private static boolean intersects(Rect panel, Hinge hinge) {
        Rect rect = hinge.bounds;
        if (hinge.orientation == Orientation.HORIZONTAL) {
            boolean x = rect.left < panel.right && rect.right > panel.left;
            // A zero-thickness hinge must lie strictly inside the window: a line exactly at the
            // top or bottom edge does not split it, so e.g. top 0 is no intersection.
            boolean y = rect.height() == 0
                    ? rect.top > panel.top && rect.top < panel.bottom
                    : rect.top < panel.bottom && rect.bottom > panel.top;
            return x && y;
        }
        boolean y = rect.top < panel.bottom && rect.bottom > panel.top;
        boolean x = rect.width() == 0
                ? rect.left > panel.left && rect.left < panel.right
                : rect.left < panel.right && rect.right > panel.left;
        return x && y;
    }
}
