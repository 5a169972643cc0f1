/*
 * Builds user-facing messages about how well the device's screens are supported. reason runs the
 * profile from Displays through a fixed order of checks and returns the first matching message. It
 * returns null when the manufacturer and model match the strings checked below and the lower
 * display id is 4. details puts that verdict ahead of a dump of the topology and each display's
 * id, validity, state and real size; read failures are reported in the text rather than thrown.
 */
package io.github.dalmedex;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;

final class DeviceCompatibility {
    private DeviceCompatibility() {
    }

    static String reason(Context context) {
        DeviceProfile profile = Displays.profile(context);
        if (!profile.apiSupported) return "当前系统低于 Android 11，部分输入功能无法使用。";
        // Both ids at -1 means no topology was resolved. This is checked before the form tests, so
        // an unreadable setup is not reported as single-screen.
        if (profile.topology.upperId == DisplayTopology.NONE && profile.topology.lowerId == DisplayTopology.NONE) return "暂时无法检查屏幕。请重新打开应用，或申请适配。";
        if (profile.form == DeviceProfile.Form.SINGLE) return "未检测到可用第二屏。可在引导中启用单屏实验支持。";
        if (!profile.topology.hasLower()) return "未检测到可用第二屏。请开启第二屏后重试。";
        // Null Build fields become empty strings, so the case-insensitive comparisons below cannot
        // throw.
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        String model = Build.MODEL == null ? "" : Build.MODEL;
        boolean aynThor = "AYN".equalsIgnoreCase(manufacturer) && ("AYN Thor".equalsIgnoreCase(model) || "Thor".equalsIgnoreCase(model));
        if (aynThor && profile.topology.lowerId == Displays.PREFERRED_LOWER) return null;
        // Reached only when the matched-model case above did not return, so a matched device with
        // lower id 4 never gets this message.
        if (NativeImeRouting.matches(context, profile.topology.upperId, profile.topology.lowerId)) {
            return "检测到双内屏。第三方输入法的显示效果需实机确认。";
        }
        // Reached only when the routing check fails. A lower id other than 4 gets the unsupported
        // message; id 4 falls through to the unverified-device message.
        if (profile.topology.lowerId != Displays.PREFERRED_LOWER) {
            return "检测到第二屏，但当前版本无法完整支持这台设备的下屏输入。";
        }
        return "这台设备尚未完成适配验证。可尝试现有功能，或申请适配。";
    }

    static String details(Context context) {
        DisplayTopology topology = Displays.topology(context);
        String compatibility = reason(context);
        StringBuilder details = new StringBuilder("兼容性检查：")
            .append(compatibility == null ? "未发现已知屏幕限制。" : compatibility);
        details.append("\n拓扑：上屏 ").append(topology.upperId).append("，下屏 ").append(topology.lowerId);
        Display[] displays = null;
        try {
            // A missing DisplayManager or a RuntimeException leaves displays null, and the report
            // then ends with a could-not-read line.
            DisplayManager manager = context.getSystemService(DisplayManager.class);
            displays = manager == null ? null : manager.getDisplays();
        } catch (RuntimeException ignored) {
        }
        if (displays == null) return details.append("\n屏幕信息：无法读取").toString();
        details.append("\n屏幕数量：").append(displays.length);
        for (Display display : displays) {
            // Null entries are skipped. An exception on one display appends a failure note and
            // moves on, so the remaining displays are still listed.
            if (display == null) continue;
            try {
                details.append("\n屏幕 ").append(display.getDisplayId())
                    .append(display.getDisplayId() == Display.DEFAULT_DISPLAY ? "（主屏）" : "（第二屏）")
                    .append("：").append(display.isValid() ? "有效" : "已断开")
                    .append("，状态 ").append(display.getState());
                DisplayMetrics metrics = new DisplayMetrics();
                display.getRealMetrics(metrics);
                details.append("，").append(metrics.widthPixels).append(" × ").append(metrics.heightPixels)
                    .append(" 像素，密度 ").append(metrics.densityDpi).append(" dpi");
            } catch (RuntimeException ignored) {
                details.append("，信息读取失败");
            }
        }
        return details.toString();
    }
}
