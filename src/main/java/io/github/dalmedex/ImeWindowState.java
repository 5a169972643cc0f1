/*
 * Reads a window manager text dump to find windows of a given input method package on a given
 * display and to judge how its keys appear there. Each check splits the dump into per-window
 * sections and filters them by display, by package (the part of the id before '/'), and by
 * visibility, draw state and shown surface before it looks at the window type. horizontalBounds()
 * compares frames with the display width. The hasLower* methods report keys shown as a
 * presentation, as a dialog parented by the IME, or as a main window inset low enough.
 * floatingSurfaceNames() collects surface names that ImeSurfaceState matches against composition
 * layers.
 */
package io.github.dalmedex;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ImeWindowState {
    enum HorizontalBounds {
        FITS,
        OVERFLOW,
        UNKNOWN
    }

    static HorizontalBounds horizontalBounds(
        String dump,
        String imeId,
        int displayId,
        int displayWidth
    ) {
        // If the '/' is missing or comes first, there is no package to match, so the result is
        // UNKNOWN.
        if (
            dump == null || imeId == null || imeId.indexOf('/') <= 0
            || displayId < 0 || displayWidth <= 0
        ) return HorizontalBounds.UNKNOWN;
        Pattern display = Pattern.compile(
            "\\bmDisplayId=" + displayId + "(?=\\s|$)"
        );
        Pattern packageName = Pattern.compile(
            "(?:^|\\s)package=" + Pattern.quote(
                imeId.substring(0, imeId.indexOf('/'))
            ) + "(?=\\s|$)"
        );
        Pattern type = Pattern.compile(
            "\\bty=(INPUT_METHOD|PRESENTATION|APPLICATION_ATTACHED_DIALOG)(?=[\\s}])"
        );
        Pattern frame = Pattern.compile(
            "(?m)^\\s*Frames:[^\\r\\n]*?\\bframe=\\[\\s*(-?\\d+)\\s*,\\s*(-?\\d+)\\s*\\]"
                + "\\s*\\[\\s*(-?\\d+)\\s*,\\s*(-?\\d+)\\s*\\]"
        );
        String[] windows = dump.split("(?m)^\\s*Window #\\d+\\s+");
        boolean matched = false;
        boolean uncertain = false;
        // Index 0 is the text before the first window header and is skipped.
        for (int index = 1; index < windows.length; index++) {
            String window = windows[index];
            Matcher matchedType = type.matcher(window);
            if (!display.matcher(window).find()
                || !packageName.matcher(window).find()
                || !window.matches("(?s).*\\bisVisible=true(?=\\s|$).*")
                || !window.matches("(?s).*\\bmDrawState=HAS_DRAWN(?=\\s|$).*")
                || !window.matches("(?s).*\\bSurface: shown=true(?=\\s|$).*")
                || !matchedType.find()) {
                continue;
            }
            // Attached dialogs count only when their parent window is the InputMethod window.
            if (matchedType.group(1).equals("APPLICATION_ATTACHED_DIALOG")
                && !Pattern.compile(
                    "\\bmParentWindow=Window\\{[^}\\r\\n]*\\sInputMethod\\}"
                ).matcher(window).find()) continue;
            Matcher matchedFrame = frame.matcher(window);
            // A qualifying window without a readable frame makes the answer uncertain rather than
            // assumed to fit.
            if (!matchedFrame.find()) {
                uncertain = true;
                continue;
            }
            try {
                int left = Integer.parseInt(matchedFrame.group(1));
                int top = Integer.parseInt(matchedFrame.group(2));
                int right = Integer.parseInt(matchedFrame.group(3));
                int bottom = Integer.parseInt(matchedFrame.group(4));
                matched = true;
                if (right <= left || bottom <= top) {
                    uncertain = true;
                } else if (left < 0 || right > displayWidth) {
                    return HorizontalBounds.OVERFLOW;
                }
            } catch (NumberFormatException unreadable) {
                uncertain = true;
            }
        }
        // FITS needs at least one frame read and no uncertain window; if no window qualifies, the
        // result is UNKNOWN.
        return matched && !uncertain
            ? HorizontalBounds.FITS : HorizontalBounds.UNKNOWN;
    }

    static boolean hasLowerKeys(String dump, String imeId) {
        return hasLowerKeys(dump, imeId, Displays.PREFERRED_LOWER);
    }

    static boolean hasLowerKeys(String dump, String imeId, int displayId) {
        return hasLowerKeys(dump, imeId, displayId, true);
    }

    static boolean hasLowerFloatingKeys(String dump, String imeId, int displayId) {
        return hasLowerKeys(dump, imeId, displayId, false);
    }

    static boolean hasLowerMainKeys(String dump, String imeId, int displayId) {
        if (dump == null) return false;
        for (String window : dump.split("(?m)^\\s*Window #\\d+\\s+")) {
            // Only main input method window sections are passed on, with main keys permitted.
            if (!window.contains("ty=INPUT_METHOD ")) continue;
            if (hasLowerKeys(window, imeId, displayId, true)) return true;
        }
        return false;
    }

    static Set<String> floatingSurfaceNames(String dump, String imeId, int displayId) {
        Set<String> names = new HashSet<>();
        if (dump == null) return names;
        // Captures the surface name between "name=" and the ")/@" that follows it.
        Pattern surface = Pattern.compile(
            "\\bmSurface=Surface\\(name=([^\\r\\n]+)\\)/@\\S+"
        );
        for (String window : dump.split("(?m)^\\s*Window #\\d+\\s+")) {
            if (!hasLowerFloatingKeys(window, imeId, displayId)) continue;
            Matcher match = surface.matcher(window);
            while (match.find()) {
                String name = match.group(1);
                // Animation leash surfaces are left out, so only the window's own surface names
                // are matched against layers later.
                if (!name.contains("animation-leash")) names.add(name);
            }
        }
        return names;
    }

    private static boolean hasLowerKeys(
        String dump, String imeId, int displayId, boolean permitMain
    ) {
        if (dump == null || imeId == null || !imeId.contains("/") || displayId < 0) return false;
        // The trailing spaces keep display 1 from matching 10, and keep a package from matching a
        // longer one that shares its prefix.
        String display = "mDisplayId=" + displayId + " ";
        String packageName = "package=" + imeId.substring(0, imeId.indexOf('/')) + " ";
        for (String window : dump.split("\n  Window #")) {
            if (!window.contains(display) || !window.contains(packageName)
                || !window.contains("isVisible=true")
                || !window.contains("mDrawState=HAS_DRAWN")
                || !window.contains("Surface: shown=true")) {
                continue;
            }
            // A visible presentation window of the package is enough on its own.
            if (window.contains("ty=PRESENTATION ")) return true;
            if (window.contains("ty=APPLICATION_ATTACHED_DIALOG ")
                && Pattern.compile(
                    "\\bmParentWindow=Window\\{[^}\\r\\n]*\\su\\d+ InputMethod\\}"
                ).matcher(window).find()) return true;
            // A main window counts only when main keys are permitted and its top content inset is
            // below 80% of the requested height. With a requested h=1000, an inset of 700 passes
            // (700 < 800); an inset of 900 does not.
            if (!permitMain || !window.contains("ty=INPUT_METHOD ")) continue;
            Matcher requested = Pattern.compile("Requested w=\\d+ h=(\\d+)").matcher(window);
            Matcher inset = Pattern.compile("mGivenContentInsets=\\[0,(\\d+)\\]").matcher(window);
            if (requested.find() && inset.find()
                && Integer.parseInt(inset.group(1))
                    < Integer.parseInt(requested.group(1)) * 0.8) {
                return true;
            }
        }
        return false;
    }

    static boolean hasLowerPresentation(String dump, String imeId) {
        return hasLowerPresentation(dump, imeId, Displays.PREFERRED_LOWER);
    }

    static boolean hasLowerPresentation(String dump, String imeId, int displayId) {
        if (dump == null || imeId == null || !imeId.contains("/") || displayId < 0) return false;
        String display = "mDisplayId=" + displayId + " ";
        String packageName = "package=" + imeId.substring(0, imeId.indexOf('/')) + " ";
        // Uses the same filters as the private check, but only presentation windows count.
        for (String window : dump.split("\\n  Window #")) {
            if (window.contains(display) && window.contains(packageName)
                    && window.contains("ty=PRESENTATION ")
                    && window.contains("isVisible=true")
                    && window.contains("mDrawState=HAS_DRAWN")
                    && window.contains("Surface: shown=true")) return true;
        }
        return false;
    }
}
