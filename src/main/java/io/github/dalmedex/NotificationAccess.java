/*
 * Checks and requests the notification permission: below API level 33 it counts as granted,
 * canNotify also requires notifications to be enabled in NotificationManager, and ensure asks at
 * most once, remembering that in AppPreferences.
 */
package io.github.dalmedex;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

final class NotificationAccess {
    /**
     * Request code passed to requestPermissions; the activity receives the result with this code.
     */
    static final int REQUEST = 7101;
    private static final String ASKED = "notificationPermissionAsked";

    private NotificationAccess() {
    }

    static boolean permissionGranted(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    }

    static boolean canNotify(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        return manager != null && manager.areNotificationsEnabled()
                && permissionGranted(context);
    }

    /**
     * Does nothing for a finishing or destroyed activity, when already granted, or once the asked
     * flag is set; the flag is saved before the request, so a dismissed prompt is not shown again.
     */
    static void ensure(Activity activity) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || permissionGranted(activity)) return;
        if (AppPreferences.flag(activity, ASKED, false)) return;

        // The permission prompt is shown at most once.
        AppPreferences.get(activity).edit().putBoolean(ASKED, true).apply();
        activity.requestPermissions(
                new String[]{Manifest.permission.POST_NOTIFICATIONS},
                REQUEST);
    }
}
