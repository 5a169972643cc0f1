/*
 * Shrinks a detailed status message into a short label by checking, in a fixed order, whether the
 * message contains any of several phrases; the first group that matches picks the label. Because
 * order decides, a message holding phrases from two groups gets the label of the earlier group.
 */
package io.github.dalmedex;

final class PanelStatus {

    private PanelStatus() {
    }

    static String display(String detailed) {
        // Null or empty input falls back to the same label used for long unmatched messages.
        if (detailed == null || detailed.isEmpty()) return "重选模式";
        if (has(detailed, "启用常用输入法", "启用系统键盘")) return "启用常用输入法";
        if (has(detailed, "输入法已被停用", "选择一个已启用的输入法", "重新选择输入法")) return "重选输入法";
        if (has(detailed, "Shizuku 授权", "Shizuku 的已授权")) return "授权 Shizuku";
        if (has(detailed, "正在连接")) return "连接中";
        if (has(detailed, "正在准备", "准备中")) return "准备中";
        // 服务异常或停止：异常名词可能出现在全文任意位置，不能依赖前缀。
        if (has(detailed, "控制服务已停止", "控制服务已关闭", "连接失败", "控制服务断开",
                "重新激活", "输入会话未连接", "并连接控制服务", "disconnect")) {
            return "重连服务";
        }
        if (has(detailed, "屏幕不可用", "重新打开面板", "输入会话已由其他窗口持有")) {
            return "重开面板";
        }
        if (has(detailed, "请先在上屏打开应用")) return "打开上屏应用";
        if (has(detailed, "打开 UU 键盘", "未找到 UU 输入框")) return "打开 UU 键盘";
        if (has(detailed, "收起 UU 键盘")) return "收起 UU 键盘";
        if (has(detailed, "请先连接 UU", "进入 UU 远程桌面", "确认远程桌面已连接")) {
            return "连接远程桌面";
        }
        if (has(detailed, "正在收起")) return "收起中";
        if (has(detailed, "输入法尚未连接", "输入连接未确认按键")) return "重开键盘";
        if (has(detailed, "输入框", "输入区域", "打开文字输入", "输入目标")) {
            return "需要输入区域";
        }
        if (has(detailed, "键盘未打开", "键盘未显示", "打开键盘", "hide failed")) {
            return "重开键盘";
        }
        if (has(detailed, "未找到远控鼠标区域")) return "需要鼠标区域";
        if (has(detailed, "窗口控制接口暂不支持")) return "当前系统不支持";
        if (has(detailed, "当前屏幕不支持下屏输入")) return "当前屏幕不支持";
        if (has(detailed, "WRITE_SECURE_SETTINGS")) return "缺少系统权限";
        if (has(detailed, "手柄会话不可用")) return "手柄不可用";
        if (has(detailed, "重试", "操作未完成", "准备时间较长", "未释放", "未就绪")) {
            return "重选模式";
        }
        if (has(detailed, "触控板已就绪")) return "触控板就绪";
        if (has(detailed, "电脑键盘已就绪", "输入连接已就绪")) return "键盘就绪";
        if (has(detailed, "控制服务已连接")) return "已连接";
        // Unmatched messages longer than eight characters collapse to the fallback label; shorter
        // ones are shown unchanged.
        if (detailed.length() > 8) return "重选模式";
        return detailed;
    }

    /**
     * Plain case-sensitive substring test that returns true as soon as any needle occurs anywhere
     * in the value.
     */
    private static boolean has(String value, String... needles) {
        for (String needle : needles) if (value.contains(needle)) return true;
        return false;
    }
}
