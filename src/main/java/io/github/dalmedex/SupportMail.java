/*
 * Builds the in-app feedback flow: request shows a themed dialog with a category spinner, and its
 * buttons either copy a diagnostics report to the clipboard or let compose build a subject and
 * body for a mailto intent. diagnostics puts together device fields, DeviceCompatibility details,
 * connection probes and, optionally, the DiagnosticLog snapshot. Every free-text field passes
 * through sanitize first. When ExternalActivities.open reports that the intent could not be opened,
 * showCopy shows the same text for manual copying. The button handlers check that the activity is
 * not finishing or destroyed before they act.
 */
package io.github.dalmedex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

final class SupportMail {
    static final String RECIPIENT = "feedback@support.example";

    /**
     * Order matters here. request picks its default by counting from the end, and compose treats
     * the last entry as the limited-only request. New categories must therefore go before the
     * final two entries.
     */
    private static final String[] CATEGORIES = {"连接与启动", "触控板", "电脑键盘", "下屏输入", "更新", "其他", "申请适配"};

    static AlertDialog request(Activity activity, boolean limitedOnly) {
        Appearance appearance = new Appearance(activity);
        AlertDialog.Builder builder = new AlertDialog.Builder(
                activity, appearance.dark ? AlertDialog.THEME_DEVICE_DEFAULT_DARK
                : AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        // The builder's context carries the chosen dark or light dialog theme, so the child views
        // are created from it rather than from the activity.
        Context builderContext = builder.getContext();
        LinearLayout content = new LinearLayout(builderContext);
        content.setOrientation(LinearLayout.VERTICAL);
        int padding = Appearance.dp(activity, 24);
        content.setPadding(padding, Appearance.dp(activity, 12), padding, 0);

        TextView message = new TextView(builderContext);
        message.setTextSize(15);
        message.setTextColor(appearance.text);
        message.setText("可复制本次运行的错误摘要和设备信息，或发邮件至 " + RECIPIENT + "。");
        content.addView(message);

        Spinner category = new Spinner(builderContext);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                builderContext, android.R.layout.simple_spinner_item, CATEGORIES);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        category.setAdapter(adapter);
        // With seven entries, this selects index 6 (the last entry) when limitedOnly is set, and
        // index 5 otherwise.
        category.setSelection(CATEGORIES.length - (limitedOnly ? 1 : 2));
        category.setContentDescription("问题分类");
        content.addView(category);

        ScrollView scroll = new ScrollView(builderContext);
        scroll.addView(content);
        return builder.setTitle("反馈问题")
                .setView(scroll)
                .setPositiveButton("复制日志和设备信息", (dialog, which) -> {
                    // The dialog can outlive its activity, so a late tap on a finishing or
                    // destroyed activity is ignored.
                    if (activity.isFinishing() || activity.isDestroyed()) {
                        return;
                    }
                    // The clipboard copy always includes the runtime log, unlike a limited-only
                    // email.
                    copy(activity, diagnostics(activity, version(activity), true),
                            "已复制日志和设备信息");
                })
                .setNeutralButton("发送邮件", (dialog, which) -> {
                    // Choosing the last entry switches compose to the limited-only template,
                    // whatever limitedOnly was when the dialog opened.
                    int selected = category.getSelectedItemPosition();
                    compose(activity, selected == CATEGORIES.length - 1, CATEGORIES[selected]);
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private static void compose(Activity activity, boolean limitedOnly, String category) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        String version = version(activity);
        // Limited-only subjects omit the category bracket because the request type already names
        // it. Model and version are appended, so a model X1 with version 1.2（12） ends the subject
        // with "X1 / 1.2（12）".
        String subject = "[雷神的锤][" + (limitedOnly ? "申请适配" : "问题反馈") + "]"
                + (limitedOnly ? "" : "[" + category + "]") + " "
                + sanitize(Build.MODEL) + " / " + version;
        String body = limitedOnly
                ? "希望适配的功能：\n\n设备的屏幕布局及使用方式：\n\n"
                : "问题分类：" + category + "\n\n"
                        + "问题描述：\n\n"
                        + "复现步骤：\n1. \n\n"
                        + "预期结果：\n\n"
                        + "实际结果：\n\n";
        // Limited-only requests get device and connection details but no runtime log.
        body += diagnostics(activity, version, !limitedOnly);
        // If open reports failure, the same subject and body are shown for manual copying, so the
        // report is not lost.
        if (!ExternalActivities.open(activity, intent(subject, body), "未找到可用的邮件应用")) {
            showCopy(activity, subject, body);
        }
    }

    /**
     * Only the text fields from Build go through sanitize, so each is single-line and at most 120
     * characters. SDK_INT is numeric and is appended as is. The runtime log section comes last and
     * only when includeRuntimeLog is true.
     */
    private static String diagnostics(Activity activity, String version, boolean includeRuntimeLog) {
        return "设备信息\n"
                + "应用版本：" + version + "\n"
                + "厂商：" + sanitize(Build.MANUFACTURER) + "\n"
                + "品牌：" + sanitize(Build.BRAND) + "\n"
                + "型号：" + sanitize(Build.MODEL) + "\n"
                + "设备代号：" + sanitize(Build.DEVICE) + "\n"
                + "Android：" + sanitize(Build.VERSION.RELEASE) + "（API "
                + Build.VERSION.SDK_INT + "）\n"
                + "系统版本：" + sanitize(Build.DISPLAY) + "\n"
                + "安全补丁：" + sanitize(Build.VERSION.SECURITY_PATCH) + "\n\n"
                + DeviceCompatibility.details(activity) + "\n\n"
                + "连接状态\n" + connection(activity)
                + (includeRuntimeLog ? "\n\n问题日志\n" + DiagnosticLog.snapshot() : "");
    }

    private static void copy(Activity activity, String text, String message) {
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        // Without a clipboard service the copy is skipped silently, with no toast.
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText("雷神的锤反馈", text));
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        }
    }

    static Intent intent(String subject, String body) {
        // Uri.encode percent-escapes the subject and body, so newlines, spaces and an "&" in the
        // body cannot end the body parameter early. The same recipient, subject and body are also
        // attached as extras.
        Uri uri = Uri.parse("mailto:" + RECIPIENT
                + "?subject=" + Uri.encode(subject)
                + "&body=" + Uri.encode(body));
        return new Intent(Intent.ACTION_SENDTO, uri)
                .putExtra(Intent.EXTRA_EMAIL, new String[]{RECIPIENT})
                .putExtra(Intent.EXTRA_SUBJECT, subject)
                .putExtra(Intent.EXTRA_TEXT, body);
    }

    private static String connection(Context context) {
        String shizuku;
        try {
            // Each probe has its own try block, so one failing lookup marks only its own line as
            // unreadable and the rest of the report still fills in. The default branch covers any
            // status not listed.
            shizuku = switch (SetupSupport.shizuku(context)) {
                case READY -> "已连接并授权";
                case MISSING -> "未连接";
                case STOPPED -> "未运行";
                case UPDATE_REQUIRED -> "需要更新";
                case NEEDS_PERMISSION -> "未授权";
                default -> "授权受限";
            };
        } catch (RuntimeException error) {
            shizuku = "无法读取";
        }
        String keyboard;
        try {
            keyboard = ImePreferences.available(context).isEmpty() ? "未启用" : "已启用";
        } catch (RuntimeException error) {
            keyboard = "无法读取";
        }
        String overlay;
        try {
            overlay = Settings.canDrawOverlays(context) ? "已允许" : "未允许";
        } catch (RuntimeException error) {
            overlay = "无法读取";
        }
        String connection;
        try {
            connection = SetupSupport.connectionName(context);
        } catch (RuntimeException error) {
            connection = "无法读取";
        }
        return "控制服务：" + shizuku
                + "\n连接方式：" + connection
                + "\n可用输入法：" + keyboard
                + "\n悬浮窗：" + overlay;
    }

    /**
     * Returns the cleaned versionName followed by the long version code in full-width parentheses,
     * such as 1.2（12）. Returns the unreadable placeholder when the package lookup throws.
     */
    private static String version(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return sanitize(packageInfo.versionName) + "（" + packageInfo.getLongVersionCode() + "）";
        } catch (PackageManager.NameNotFoundException | RuntimeException error) {
            return "无法读取";
        }
    }

    private static String sanitize(String value) {
        // Null or blank input becomes the unknown placeholder.
        if (value == null || value.trim().isEmpty()) {
            return "未知";
        }
        // Control characters and the Unicode line and paragraph separators become spaces, so a
        // field cannot add lines to the report. For example, "A\nB " becomes "A B". Anything
        // longer than 120 characters is cut to its first 120.
        String clean = value.replaceAll("[\\p{Cntrl}\\u2028\\u2029]", " ").trim();
        return clean.substring(0, Math.min(clean.length(), 120));
    }

    private static void showCopy(Activity activity, String subject, String body) {
        Appearance appearance = new Appearance(activity);
        TextView view = new TextView(activity);
        view.setTextSize(14);
        view.setTextColor(appearance.text);
        // Selectable so the user can copy part of the text as well as the whole of it through the
        // button.
        view.setTextIsSelectable(true);
        int padding = Appearance.dp(activity, 24);
        view.setPadding(padding, Appearance.dp(activity, 12), padding, 0);
        // The copied text puts recipient and subject headers above the body, so it holds
        // everything needed to send the message by hand.
        String text = "收件人：" + RECIPIENT + "\n主题：" + subject + "\n\n" + body;
        view.setText(text);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(view);
        new AlertDialog.Builder(activity, appearance.dark ? AlertDialog.THEME_DEVICE_DEFAULT_DARK
                : AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                .setTitle("未找到邮件应用")
                .setView(scroll)
                .setPositiveButton("复制邮件内容", (dialog, which) -> copy(activity, text, "已复制邮件内容"))
                .setNegativeButton("关闭", null)
                .show();
    }
}
