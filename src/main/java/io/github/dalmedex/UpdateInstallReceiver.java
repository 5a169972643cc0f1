/*
 * Handles PackageInstaller status broadcasts for update sessions. A pending-user-action status
 * either opens the system confirmation screen and posts a notification for it, or shows a toast
 * when the confirmation intent is missing. Any other status is reported to UpdateController and
 * the session's notification is cleared. A toast then appears only when the controller reports the
 * result as finished.
 */
package io.github.dalmedex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.widget.Toast;

public final class UpdateInstallReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        // A missing status counts as failure, and a missing session id becomes -1.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        int sessionId = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, PackageInstaller.SessionInfo.INVALID_ID);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirmation = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            String message = "无法打开安装确认，请返回设置重试";
            if (confirmation != null) {
                // Both the notification and the confirmation screen depend on the controller
                // accepting this session.
                if (UpdateController.get(context).installationReady(sessionId, confirmation)) {
                    UpdateService.installationReady(context, confirmation, sessionId);
                    ExternalActivities.open(context, confirmation, message);
                }
            } else if (UpdateController.get(context).acceptsInstallationSession(sessionId)) {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
            return;
        }
        boolean finished = UpdateController.get(context).installationResult(sessionId, status);
        UpdateService.installationFinished(context, sessionId);
        if (!finished) return;
        Toast.makeText(context, status == PackageInstaller.STATUS_SUCCESS
            ? "更新安装完成" : "更新未安装，可返回重新尝试", Toast.LENGTH_LONG).show();
    }
}
