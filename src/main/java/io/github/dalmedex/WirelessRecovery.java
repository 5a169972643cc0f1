/*
 * Shows an alert dialog themed by Appearance.dark, with fixed text about unfinished device setup.
 * Its positive button opens system settings through WirelessSettings.openSystem, and its negative
 * button only closes it.
 */
package io.github.dalmedex;

import android.app.Activity;
import android.app.AlertDialog;

final class WirelessRecovery {
    static final String NOTICE = "系统显示首次设置未完成，可能无法打开开发者选项。";

    static void show(Activity activity) {
        Appearance appearance = new Appearance(activity);
        new AlertDialog.Builder(activity, appearance.dark
                ? AlertDialog.THEME_DEVICE_DEFAULT_DARK
                : AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                .setTitle("设置打不开")
                .setMessage("系统提示首次设置未完成时，先完成系统设置。\n\n开发者选项或 USB 调试仍无法开启时，请联系设备厂商。单位管理的设备，请联系管理员。")
                .setPositiveButton("打开系统设置", (dialog, choice) -> WirelessSettings.openSystem(activity))
                .setNegativeButton("关闭", null)
                .show();
    }

    private WirelessRecovery() {
    }
}
