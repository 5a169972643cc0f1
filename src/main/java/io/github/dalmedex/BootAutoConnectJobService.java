/*
 * Runs the boot auto-connect attempt as a persisted job that starts only when Wi-Fi is available.
 * schedule() applies the same preconditions as BootAutoConnect.onBoot. onStartJob hands the work
 * to onBoot and calls jobFinished from its completion. onStopJob cancels the attempt and asks for
 * a reschedule while the feature stays on.
 */
package io.github.dalmedex;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

public final class BootAutoConnectJobService extends JobService {
    /**
     * A fixed id, so scheduling again replaces the pending job and cancel() can find it.
     */
    static final int JOB_ID = 5_523_523;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * The job being run; the completion compares against it so a stale completion never finishes a
     * newer job.
     */
    private JobParameters current;

    static void schedule(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || !BootAutoConnect.enabled(context)
                || !BootAutoConnect.hasSecurePermission(context)
                || !WirelessAdb.wasPaired(context)) return;
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (scheduler == null) return;
        try {
            NetworkRequest wifi = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .build();
            scheduler.schedule(new JobInfo.Builder(JOB_ID,
                    new ComponentName(context, BootAutoConnectJobService.class))
                    .setRequiredNetwork(wifi)
                    .setPersisted(true)
                    .build());
        } catch (RuntimeException ignored) {
            // Scheduling failures are ignored.
        }
    }

    static void cancel(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (scheduler != null) scheduler.cancel(JOB_ID);
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        current = params;
        // Initialized before onBoot, which checks ShellAccess.isEmbeddedReady().
        ShellAccess.initialize(this);
        BootAutoConnect.onBoot(this, () -> main.post(() -> {
            if (current != params) return;
            current = null;
            jobFinished(params, false);
        }));
        // Returning true keeps the job alive until jobFinished is called from the completion.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        if (current == null || current.getJobId() != params.getJobId()) return false;
        current = null;
        BootAutoConnect.cancelConnection();
        // Asks for a reschedule only if the feature is still enabled.
        return BootAutoConnect.enabled(this);
    }
}
