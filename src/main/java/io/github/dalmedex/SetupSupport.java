/*
 * Works out which privileged shell connection is usable, builds a SetupState snapshot, and
 * launches the setup, wireless, Shizuku, browser and panel screens. Status checks try ShellAccess
 * first and fall back to probing the Shizuku binder, then to looking up its package. Each launcher
 * chooses a target display where one applies. A launch that throws a RuntimeException shows a long
 * toast instead of crashing, and openPanel then returns false.
 */
package io.github.dalmedex;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.Display;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.util.List;

import rikka.shizuku.Shizuku;

final class SetupSupport {
    static final String SHIZUKU_PACKAGE = "moe.shizuku.privileged.api";
    static final String DOWNLOAD = "https://shizuku.rikka.app/zh-hans/download/";
    static final String GUIDE = "https://shizuku.rikka.app/zh-hans/guide/setup/";
    static final String COMPLETE = "setupComplete";

    /**
     * ShellAccess is initialized on every call, before isReady is asked. When that access is
     * ready, the Shizuku probe is skipped entirely.
     */
    static SetupState.ShizukuStatus shizuku(Context context) {
        ShellAccess.initialize(context);
        if (ShellAccess.isReady()) return SetupState.ShizukuStatus.READY;
        return legacyShizuku(context);
    }

    @SuppressWarnings("deprecation")
    static SetupState.ShizukuStatus legacyShizuku(Context context) {
        try {
            if (Shizuku.pingBinder()) {
                // Order matters: a server older than 13 reports UPDATE_REQUIRED even when
                // permission is already granted.
                if (Shizuku.getVersion() < 13) return SetupState.ShizukuStatus.UPDATE_REQUIRED;
                if (Shizuku.checkSelfPermission() == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    return SetupState.ShizukuStatus.READY;
                }
                // A true rationale result maps to PERMISSION_BLOCKED; otherwise NEEDS_PERMISSION
                // is returned.
                return Shizuku.shouldShowRequestPermissionRationale()
                    ? SetupState.ShizukuStatus.PERMISSION_BLOCKED
                    : SetupState.ShizukuStatus.NEEDS_PERMISSION;
            }
        } catch (RuntimeException ignored) {
        }
        try {
            context.getPackageManager().getApplicationInfo(SHIZUKU_PACKAGE, 0);
            return SetupState.ShizukuStatus.STOPPED;
        } catch (PackageManager.NameNotFoundException missing) {
            return SetupState.ShizukuStatus.MISSING;
        }
    }

    static String connectionName(Context context) {
        // When the embedded service is ready, it wins even if Shizuku would also be ready.
        // Otherwise a fresh binder probe runs on every call.
        if (ShellAccess.isEmbeddedReady()) return "内置控制服务";
        return legacyShizuku(context) == SetupState.ShizukuStatus.READY ? "Shizuku" : "未连接";
    }

    static Display lowerDisplay(Context context) {
        return Displays.lower(context);
    }

    static SetupState read(Context context) {
        // Reconciled before anything is read, so the isDefault check below sees the updated
        // preference.
        ImePreferences.reconcileDefault(context);
        boolean installed = false;
        List<InputMethodInfo> methods = context
            .getSystemService(InputMethodManager.class).getEnabledInputMethodList();
        // Only enabled input methods are listed, so a relay IME that is installed but disabled
        // leaves installed false.
        for (InputMethodInfo method : methods) {
            if (RelayIme.ID.equals(method.getId())) installed = true;
        }
        DeviceProfile profile = Displays.profile(context);
        SetupState.ShizukuStatus shizukuStatus = shizuku(context);
        boolean activeIme = ImePreferences.resolve(context) != null;
        boolean lowerDisplayAvailable = lowerDisplay(context) != null;
        // The last flag is true only when the relay IME is both enabled in the system and the
        // default in ImePreferences.
        return new SetupState(shizukuStatus, activeIme, lowerDisplayAvailable,
            installed && ImePreferences.isDefault(context), profile);
    }

    static void showGuide(Activity activity) {
        Intent intent = new Intent(activity, SetupActivity.class)
            .putExtra("fromSettings", activity instanceof InputSettingsActivity);
        // A negative value means there is no preferred display, so the system picks where the
        // guide opens.
        int preferredDisplay = AppDisplayPlacement.preferredDisplay(activity);
        try {
            if (preferredDisplay >= 0) {
                activity.startActivity(intent, ActivityOptions.makeBasic()
                    .setLaunchDisplayId(preferredDisplay).toBundle());
            } else {
                activity.startActivity(intent);
            }
        }
        catch (RuntimeException error) {
            Toast.makeText(activity, "无法打开引导，请重新打开应用", Toast.LENGTH_LONG).show();
        }
    }

    static void openWireless(Activity activity) {
        Intent intent = new Intent(activity, SetupActivity.class)
            .putExtra("wirelessOnly", true)
            .putExtra("fromSettings", activity instanceof InputSettingsActivity)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        // The caller is recorded before the launch is attempted, so it stays recorded even if
        // startActivity throws.
        WirelessSetupNavigation.rememberCaller(activity, intent);
        // With no lower display, the page opens wherever the system chooses rather than failing.
        Display lowerDisplay = lowerDisplay(activity);
        try {
            if (lowerDisplay != null) {
                activity.startActivity(intent, ActivityOptions.makeBasic()
                    .setLaunchDisplayId(lowerDisplay.getDisplayId()).toBundle());
            } else {
                activity.startActivity(intent);
            }
        } catch (RuntimeException error) {
            Toast.makeText(activity, "无法打开连接页面，请开启下屏后重试", Toast.LENGTH_LONG).show();
        }
    }

    static void openShizuku(Activity activity) {
        Intent launch = activity.getPackageManager().getLaunchIntentForPackage(SHIZUKU_PACKAGE);
        if (launch != null) {
            ExternalActivities.open(activity, launch, "暂时无法打开 Shizuku，请从应用列表打开");
        } else if (shizuku(activity) == SetupState.ShizukuStatus.MISSING) {
            openUrl(activity, DOWNLOAD);
        } else {
            ExternalActivities.open(activity,
                new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + SHIZUKU_PACKAGE)),
                "请在系统设置中启用 Shizuku 后重试");
        }
    }

    static void openUrl(Activity activity, String url) {
        ExternalActivities.open(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(url)),
            "无法打开浏览器，请访问 " + url);
    }

    static boolean openPanel(Activity activity) {
        return openPanel(activity, null);
    }

    static boolean openPanel(Activity activity, String remotePackage) {
        // Single-screen mode bypasses the lower-display requirement, and its result is returned
        // directly.
        if (SingleScreenController.enabled(activity)) return SingleScreenController.open(activity);
        Display lowerDisplay = lowerDisplay(activity);
        if (lowerDisplay == null) {
            Toast.makeText(activity, "请先开启 Thor 下屏，再返回此页", Toast.LENGTH_LONG).show();
            return false;
        }
        Intent panel = new Intent(activity, PanelActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (remotePackage != null) {
            panel.putExtra("remotePackage",
                remotePackage);
        }
        // A non-negative preferred display overrides the lower display. For example, -1 falls back
        // to lowerDisplay.getDisplayId(), while 2 launches on display 2.
        int preferredDisplay = AppDisplayPlacement.preferredDisplay(activity);
        try {
            activity.startActivity(panel, ActivityOptions.makeBasic()
                .setLaunchDisplayId(preferredDisplay >= 0 ? preferredDisplay
                : lowerDisplay.getDisplayId()).toBundle());
        } catch (RuntimeException error) {
            Toast.makeText(activity, "无法打开下屏，请确认下屏已开启后重试",
                Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }
}
