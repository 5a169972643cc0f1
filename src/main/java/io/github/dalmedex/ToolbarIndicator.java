/*
 * Toolbar indicator options, each pairing a preference key with parallel value and label arrays;
 * selected maps the stored preference to an index, and style turns that index back into a value.
 */
package io.github.dalmedex;

import android.content.Context;

enum ToolbarIndicator {
    CLOCK("panelClock", "顶栏时间", new String[]{"system", "12", "24", "off"},
            new String[]{"跟随系统", "12 小时制", "24 小时制", "关闭"}),
    BATTERY("panelBattery", "顶栏电量", new String[]{"icon", "percent", "off"},
            new String[]{"仅图标", "图标和百分比", "关闭"});

    final String key;
    final String title;
    /**
     * Parallel to labels; index 0 is the default.
     */
    final String[] values;
    final String[] labels;

    ToolbarIndicator(String key, String title, String[] values, String[] labels) {
        this.key = key;
        this.title = title;
        this.values = values;
        this.labels = labels;
    }

    /**
     * Unknown or missing stored strings fall back to index 0; for CLOCK, a stored "24" gives 2.
     */
    int selected(Context context) {
        String current = AppPreferences.get(context).getString(key, values[0]);
        for (int index = 0; index < values.length; index++) {
            if (values[index].equals(current)) return index;
        }
        return 0;
    }

    String style(Context context) {
        return values[selected(context)];
    }
}
