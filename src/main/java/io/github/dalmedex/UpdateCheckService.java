/*
 * Checks for an official release in the background once a day, while a network is available.
 * schedule() keeps one periodic job; onStartJob runs UpdateController.backgroundRelease on a worker
 * thread and posts a notification on the update channel when a newer release is found. Tapping it
 * opens settings, whose update section checks and downloads through UpdateController. onStopJob
 * cancels the running check.
 */
package io.github.dalmedex;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public final class UpdateCheckService extends JobService {
    /**
     * A fixed id, so scheduling again finds the pending job instead of adding another.
     */
    static final int JOB_ID = 5_523_524;
    private static final int NOTIFICATION_ID = 5_523_524;
    private static final long INTERVAL_MS = 24L * 60 * 60 * 1000;
    private UpdateTask task;

    static void schedule(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (scheduler == null || scheduler.getPendingJob(JOB_ID) != null) return;
        try {
            scheduler.schedule(new JobInfo.Builder(JOB_ID,
                    new ComponentName(context, UpdateCheckService.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPeriodic(INTERVAL_MS)
                    .setPersisted(true)
                    .build());
        } catch (RuntimeException exception) {
            Log.w("Thor-update", "Unable to schedule update check", exception);
        }
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        UpdateTask current = new UpdateTask();
        task = current;
        Thread worker = new Thread(() -> {
            try {
                JSONObject release = UpdateController.backgroundRelease(this, current);
                if (release != null && !current.cancelled()) notifyRelease(this, release);
            } catch (Exception exception) {
                if (!current.cancelled()) DiagnosticLog.record("update_check", exception);
            } finally {
                jobFinished(params, false);
            }
        }, "Thor-update-check");
        current.worker(worker);
        worker.start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        if (task != null) task.cancel();
        return true;
    }

    static void notifyRelease(Context context, JSONObject release) {
        UpdateService.channel(context);
        if (!NotificationAccess.canNotify(context)) return;
        context.getSystemService(NotificationManager.class).notify(NOTIFICATION_ID,
                new Notification.Builder(context, UpdateService.CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle("发现新版本 " + release.optString("versionName"))
                .setContentText(release.optString("notes"))
                .setContentIntent(SettingsNotificationActivity.pending(context, NOTIFICATION_ID))
                .setAutoCancel(true)
                .build());
    }
}
