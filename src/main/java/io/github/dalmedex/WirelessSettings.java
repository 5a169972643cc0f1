/*
 * Reads developer and setup flags from system settings and builds settings intents, falling back
 * step by step from the wireless debugging page to developer options, about device and finally the
 * main settings screen. Each launch goes through ExternalActivities.open with a message, and a
 * false result triggers the next fallback.
 */
package io.github.dalmedex;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.service.quicksettings.TileService;

final class WirelessSettings {
    private static final String SETTINGS_PACKAGE = "com.android.settings";
    private static final String DEVELOPMENT = "com.android.settings.Settings$DevelopmentSettingsDashboardActivity";
    private static final String WIRELESS_TILE = "com.android.settings.development.qstile.DevelopmentTiles$WirelessDebugging";

    static boolean developerOptionsEnabled(Context context) {
        try {
            // Any read failure or missing value counts as disabled.
            return Settings.Global.getInt(context.getContentResolver(),
                    Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) == 1;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    static boolean setupIncomplete(Context context) {
        // -1 marks a value that could not be read. Only an explicit 0 counts as incomplete:
        // provisioned 1 with user setup 0 gives true, while -1 and -1 give false.
        int provisioned = -1;
        int userComplete = -1;
        try {
            provisioned = Settings.Global.getInt(context.getContentResolver(),
                    Settings.Global.DEVICE_PROVISIONED, -1);
        } catch (RuntimeException ignored) {
        }
        try {
            userComplete = Settings.Secure.getInt(context.getContentResolver(),
                    "user_setup_complete", -1);
        } catch (RuntimeException ignored) {
        }
        return setupIncomplete(provisioned, userComplete);
    }

    static boolean setupIncomplete(int deviceProvisioned, int userSetupComplete) {
        return deviceProvisioned == 0 || userSetupComplete == 0;
    }

    static Intent developerIntent() {
        return standalone(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
    }

    static Intent aboutIntent() {
        return standalone(new Intent(Settings.ACTION_DEVICE_INFO_SETTINGS));
    }

    /**
     * Prefers the direct wireless debugging action when it resolves. Otherwise, when developer
     * options resolve to the stock dashboard activity, it opens tile preferences on that activity
     * naming the wireless tile. Any other resolution, or none, returns the plain developer intent.
     */
    static Intent wirelessIntent(Context context) {
        Intent direct = standalone(new Intent("android.settings.WIRELESS_DEBUGGING_SETTINGS"));
        if (direct.resolveActivity(context.getPackageManager()) != null) return direct;
        Intent development = developerIntent();
        ComponentName target = development.resolveActivity(context.getPackageManager());
        if (target == null || !SETTINGS_PACKAGE.equals(target.getPackageName())
                || !DEVELOPMENT.equals(target.getClassName())) return development;
        // Open the wireless debugging page through the quick settings tile preferences.
        return standalone(new Intent(TileService.ACTION_QS_TILE_PREFERENCES))
                .setComponent(target)
                .putExtra(Intent.EXTRA_COMPONENT_NAME, new ComponentName(SETTINGS_PACKAGE, WIRELESS_TILE));
    }

    private static Intent standalone(Intent intent) {
        return intent.putExtra("is_from_settings_homepage", true);
    }

    static void openWireless(Context context) {
        if (!ExternalActivities.open(context, wirelessIntent(context), "请从开发者选项打开无线调试")) {
            openDeveloper(context);
        }
    }

    static void openDeveloper(Context context) {
        // With developer options off, opens the about page instead.
        if (!developerOptionsEnabled(context)) {
            openAbout(context);
            return;
        }
        if (!ExternalActivities.open(context, developerIntent(), "请先在关于设备中开启开发者选项")) {
            openSystem(context);
        }
    }

    /**
     * Returns whether either the about page or the main settings screen was opened.
     */
    static boolean openAbout(Context context) {
        if (ExternalActivities.open(context, aboutIntent(), "请在系统设置中打开关于设备")) return true;
        return ExternalActivities.open(context, new Intent(Settings.ACTION_SETTINGS), "请手动打开系统设置");
    }

    static void openSystem(Context context) {
        ExternalActivities.open(context, new Intent(Settings.ACTION_SETTINGS), "请手动打开系统设置");
    }

    private WirelessSettings() {
    }
}
