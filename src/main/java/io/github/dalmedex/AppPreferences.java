/*
 * Opens the app's settings file, migrating one value from the older file on first access. It also
 * registers, once per process, a listener that cancels boot auto-connect when that setting is
 * turned off. The typed readers clamp stored values into usable ranges.
 */
package io.github.dalmedex;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

final class AppPreferences {
    static final String ALLOW_UPPER_SCREEN = "allowUpperScreen";
    static final String DRAG_HOLD_MS = "dragHoldMs";

    private static boolean bootWatch;
    /**
     * Static, so the listener stays strongly referenced for the life of the process.
     */
    private static final SharedPreferences.OnSharedPreferenceChangeListener bootListener =
            (prefs, key) -> {
                if ("bootAutoConnect".equals(key)
                        && !prefs.getBoolean(key, false)) {
                    BootAutoConnect.cancel();
                }
            };

    static SharedPreferences get(Context context) {
        SharedPreferences prefs =
                context.getSharedPreferences("panel_settings", Context.MODE_PRIVATE);
        // Runs once: "migrated" is written in the same edit, so later calls skip it.
        if (!prefs.contains("migrated")) {
            SharedPreferences old =
                    context.getSharedPreferences("PanelActivity", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            if (!prefs.contains("cornerRightClick")) {
                // Copies cornerRightClick from the old file, falling back to the old splitPad
                // value and then to true, and never overwrites a value already present.
                editor.putBoolean("cornerRightClick", old.getBoolean("cornerRightClick",
                        old.getBoolean(
                        "splitPad", true)));
            }
            editor.putBoolean("migrated", true).apply();
        }
        // The static flag makes the listener register only on the first call.
        if (!bootWatch) {
            bootWatch = true;
            prefs.registerOnSharedPreferenceChangeListener(bootListener);
        }
        return prefs;
    }

    static boolean flag(Context context, String key, boolean fallback) {
        return get(context).getBoolean(key, fallback);
    }

    static boolean allowUpperScreen(Context context) {
        return flag(context, ALLOW_UPPER_SCREEN, false);
    }

    static float speed(Context context, String key) {
        // Stored values are clamped to 0.5–2.0 with a default of 1.0; for example, a stored 3.0
        // reads as 2.0.
        return Math.max(0.5f, Math.min(2.0f, get(context).getFloat(key, 1.0f)));
    }

    static int dragHoldMs(Context context) {
        return TouchpadGesture.clampHoldMs(get(context).getInt(DRAG_HOLD_MS, TouchpadGesture.DEFAULT_HOLD_MS));
    }

    static String dragHoldLabel(int milliseconds) {
        // Locale.ROOT keeps the dot as the decimal separator, so the trims work. For example, 300
        // gives "0.30", then "0.3"; 1000 gives "1.00", then "1.", then "1", before the unit suffix
        // is added.
        return String.format(Locale.ROOT, "%.2f", milliseconds / 1000f)
                .replaceAll("0+$", "").replaceAll("\\.$", "") + " 秒";
    }
}
