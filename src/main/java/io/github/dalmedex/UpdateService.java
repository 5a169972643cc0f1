/*
 * Foreground service that keeps the process running while UpdateController is busy and shows its
 * progress with a cancel action. ensureRunning starts it, refresh republishes the notification on
 * the main thread, and publish stops the service once the controller is idle. Static helpers also
 * post and clear the per-session installation confirmation notifications that the install receiver
 * uses.
 */
package io.github.dalmedex;

import android.app.ActivityOptions;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.Display;

public final class UpdateService extends Service {
    static final String CHANNEL = "official-updates";
    private static final String INSTALL_CHANNEL = "official-update-install";
    private static final String CANCEL = "io.github.dalmedex.CANCEL_UPDATE";
    private static final String OPERATION = "operation";
    private static final int PROGRESS_ID = 4101;
    private static final int INSTALL_ID = 4102;
    /**
     * Set in onCreate and cleared in onDestroy only if it still refers to this service; refresh
     * and onTimeout use it to reach the live instance.
     */
    private static UpdateService instance;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * True between startForeground and the stop, so a queued refresh cannot republish after the
     * service has stopped.
     */
    private boolean active;
    /**
     * Coalesces refresh calls: while a post is pending, further calls return without posting
     * again.
     */
    private boolean queued;
    private int startId;
    /**
     * Clears queued first, so a refresh requested during publish schedules another run.
     */
    private final Runnable refreshState = () -> {
        queued = false;
        if (instance == this && active) publish();
    };

    static void ensureRunning(Context context) {
        // Relies on onStartCommand calling startForeground, which Android requires soon after
        // startForegroundService.
        context.startForegroundService(new Intent(context, UpdateService.class));
    }

    static void refresh(Context context) {
        UpdateService service = instance;
        if (service == null || service.queued) return;
        service.queued = true;
        service.main.post(service.refreshState);
    }

    @Override public void onCreate() {
        super.onCreate();
        instance = this;
        channel(this);
    }

    /**
     * startForeground runs before the cancel handling, so the required foreground call is made
     * even when a start only carries a cancel request. START_NOT_STICKY keeps the system from
     * restarting the service after it is killed.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        this.startId = startId;
        startForeground(PROGRESS_ID, progress(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        active = true;
        if (intent != null && CANCEL.equals(intent.getAction())) {
            UpdateController.get(this).cancel(intent.getLongExtra(OPERATION, -1));
        }
        publish();
        return START_NOT_STICKY;
    }

    private void publish() {
        if (!UpdateController.get(this).isBusy()) {
            // stopSelfResult stops only if startId belongs to the latest start request; if another
            // start arrived meanwhile, the service stays and keeps its notification.
            if (stopSelfResult(startId)) {
                active = false;
                stopForeground(STOP_FOREGROUND_REMOVE);
            }
            return;
        }
        getSystemService(NotificationManager.class).notify(PROGRESS_ID, progress());
    }

    private Notification progress() {
        UpdateController controller = UpdateController.get(this);
        Intent cancel = new Intent(this, UpdateService.class)
            .setAction(CANCEL).putExtra(OPERATION, controller.operationId());
        // The operation id doubles as the request code, so each operation gets its own
        // PendingIntent, and FLAG_UPDATE_CURRENT refreshes its extras. The cancel intent carries
        // the same id back to onStartCommand.
        PendingIntent service = PendingIntent.getService(this, (int) controller.operationId(),
            cancel, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = new Notification.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(controller.isChecking() ? "正在检查更新" : "正在下载更新")
            .setContentText(controller.status())
            .setContentIntent(SettingsNotificationActivity.pending(this, 0))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(Notification.CATEGORY_PROGRESS)
            .setProgress(0, 0, true)
            .addAction(new Notification.Action.Builder(null, "取消", service).build());
        // The immediate foreground-service behavior setter exists only from API 31.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
        }
        return builder.build();
    }

    /**
     * Runs on every use; for an id that already exists, the system keeps the channel rather than
     * creating a second one.
     */
    static void channel(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(
            CHANNEL, "应用更新", NotificationManager.IMPORTANCE_LOW));
        manager.createNotificationChannel(new NotificationChannel(
            INSTALL_CHANNEL, "安装确认", NotificationManager.IMPORTANCE_HIGH));
    }

    static void installationReady(Context context, Intent confirmation, int sessionId) {
        try {
            channel(context);
            if (!NotificationAccess.canNotify(context)) return;
            // The session id serves as the request code and as part of the notification tag, so
            // installationFinished cancels exactly this session's notification. The confirmation
            // intent is copied with FLAG_ACTIVITY_NEW_TASK and set to open on the default display.
            PendingIntent content = PendingIntent.getActivity(context, sessionId,
                new Intent(confirmation).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT,
                ActivityOptions.makeBasic().setLaunchDisplayId(Display.DEFAULT_DISPLAY).toBundle());
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            manager.notify("install-" + sessionId, INSTALL_ID,
                new Notification.Builder(context, INSTALL_CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(context.getString(R.string.update_install_title))
                .setContentText(context.getString(R.string.update_install_body))
                .setContentIntent(content).setAutoCancel(true)
                .setCategory(Notification.CATEGORY_STATUS)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .build());
        } catch (RuntimeException exception) {
            // Failures are logged rather than rethrown, so the receiver's remaining steps still
            // run.
            Log.w("Thor-update", "Unable to show installation notification", exception);
        }
    }

    static void installationFinished(Context context, int sessionId) {
        try {
            context.getSystemService(NotificationManager.class).cancel("install-" + sessionId, INSTALL_ID);
        } catch (RuntimeException exception) {
            Log.w("Thor-update", "Unable to clear installation notification", exception);
        }
    }

    /**
     * Called when the system's time limit for this foreground service type runs out. Only the
     * registered instance cancels the controller's current operation. The finally block always
     * drops the foreground state and stops the service, even if cancel throws.
     */
    @Override public void onTimeout(int startId, int fgsType) {
        try {
            if (instance == this) {
                UpdateController controller = UpdateController.get(this);
                controller.cancel(controller.operationId());
            }
        } finally {
            active = false;
            queued = false;
            main.removeCallbacks(refreshState);
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
        }
    }
    @Override public void onDestroy() {
        active = false;
        queued = false;
        main.removeCallbacks(refreshState);
        if (instance == this) instance = null;
        super.onDestroy();
    }
    @Override public IBinder onBind(Intent intent) { return null; }
}
