/*
 * Decides from a display composition dump whether input method layers show on a given display. The
 * public overloads choose which layers count. The two-argument form counts every "InputMethod#N"
 * layer. The four-argument form asks ImeWindowState, using a window dump, for floating surface
 * names and whether the main keyboard window is on the display.
 */
package io.github.dalmedex;

import java.util.Collections;
import java.util.Set;
import java.util.regex.Pattern;

final class ImeSurfaceState {
    static boolean visible(String dump, int displayId) {
        return visible(dump, displayId, Collections.emptySet(), true);
    }

    static boolean visible(String dump, String windows, String imeId, int displayId) {
        return visible(
            dump,
            displayId,
            ImeWindowState.floatingSurfaceNames(windows, imeId, displayId),
            ImeWindowState.hasLowerMainKeys(windows, imeId, displayId)
        );
    }

    private static boolean visible(
        String dump,
        int displayId,
        Set<String> floatingNames,
        boolean mainKeysVisible
    ) {
        if (dump == null || displayId < 0) return false;
        // Only display blocks that have composition state and whose layer stack equals displayId
        // are scanned. The trailing space keeps layerStack=1 from matching 10.
        for (String display : dump.split("(?m)^Display ")) {
            if (!display.contains("Composition Display State:")
                || !display.contains("layerFilter={layerStack=" + displayId + " ")) {
                continue;
            }
            for (String layer : display.split(" - Output Layer ")) {
                int line = layer.indexOf('\n');
                if (line < 0) continue;
                String name = layer.substring(0, line);
                // The first line of each output-layer chunk is its name, matched as "(Name#N)".
                boolean known = mainKeysVisible && Pattern.compile(
                    "\\(InputMethod#\\d+\\)"
                ).matcher(name).find();
                for (String floatingName : floatingNames) {
                    known = known || Pattern.compile(
                        "\\(" + Pattern.quote(floatingName) + "#\\d+\\)"
                    ).matcher(name).find();
                }
                if (!known) continue;
                // A layer counts as shown when its visible region has a non-zero rectangle count.
                if (Pattern.compile(
                    "Region visibleRegion[^\\n]*count=[1-9]\\d*\\)"
                ).matcher(layer).find()) {
                    return true;
                }
            }
        }
        return false;
    }
}
