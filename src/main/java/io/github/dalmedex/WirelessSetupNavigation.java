/*
 * Writes intent extras that describe the activity opening setup or input settings: its task id,
 * its display, which kind of activity it is, and whether setup itself came from settings.
 * returnToCaller reads these extras back. It first tries to bring the recorded task to the front
 * when that task's top activity is the expected class, and otherwise starts a new instance on the
 * recorded display if it is still valid. Platform errors are caught throughout, and returnToCaller
 * shows a toast and returns false when it gives up.
 */
package io.github.dalmedex;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.view.Display;
import android.widget.Toast;

import java.util.List;

/** Captures and restores the activity task/display that opened setup or input settings. */
final class WirelessSetupNavigation {
    /**
     * The keys are prefixed so they stay separate from the plain "fromSettings" extra that
     * SetupActivity reads from its own intent.
     */
    private static final String PREFIX = "io.github.dalmedex.wireless.caller.";
    private static final String TASK = PREFIX + "task";
    private static final String DISPLAY = PREFIX + "display";
    private static final String SETTINGS = PREFIX + "settings";
    private static final String FROM_SETTINGS = PREFIX + "fromSettings";

    /** Brings the running setup task back to the front. */
    static boolean returnToGuide(Activity activity) {
        // Only a live SetupActivity qualifies; it brings its own task forward by task id.
        if (!(activity instanceof SetupActivity) || activity.isFinishing() || activity.isDestroyed()) {
            return false;
        }
        try {
            return restoreTask(activity, activity.getTaskId(), activity.getClass());
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /** Records the caller only when the intent does not carry one yet. */
    static void rememberCallerIfMissing(Activity activity, Intent intent) {
        // TASK serves as the marker because rememberCaller always writes all four extras together.
        if (intent != null && !intent.hasExtra(TASK)) rememberCaller(activity, intent);
    }

    static void rememberCaller(Activity activity, Intent intent) {
        if (intent == null) return;
        // -1 means no known task, and returnToCaller then skips the task restore.
        int taskId = -1;
        int displayId = Display.DEFAULT_DISPLAY;
        boolean settings = activity instanceof InputSettingsActivity;
        boolean fromSettings = false;
        if (activity != null) {
            try {
                taskId = activity.getTaskId();
            } catch (RuntimeException ignored) {
            }
            try {
                Display display = activity.getWindowManager().getDefaultDisplay();
                if (display != null && display.getDisplayId() >= 0) displayId = display.getDisplayId();
            } catch (RuntimeException ignored) {
            }
            try {
                // Carries the caller's own plain fromSettings flag forward so it can be handed
                // back on relaunch.
                fromSettings = activity instanceof SetupActivity && activity.getIntent() != null
                        && activity.getIntent().getBooleanExtra("fromSettings", false);
            } catch (RuntimeException ignored) {
            }
        }
        intent.putExtra(TASK, taskId)
                .putExtra(DISPLAY, displayId)
                .putExtra(SETTINGS, settings)
                .putExtra(FROM_SETTINGS, fromSettings);
    }

    /** Restores a live caller when it can be found, else starts one on the same display. */
    static boolean returnToCaller(Activity activity) {
        if (activity == null) return false;
        try {
            if (activity.isFinishing() || activity.isDestroyed()) return failed(activity);
            Intent intent = activity.getIntent();
            int taskId = intent == null ? -1 : intent.getIntExtra(TASK, -1);
            int displayId = intent == null ? Display.DEFAULT_DISPLAY
                    : intent.getIntExtra(DISPLAY, Display.DEFAULT_DISPLAY);
            boolean settings = intent != null && intent.getBooleanExtra(SETTINGS, false);
            boolean fromSettings = intent != null
                    && intent.getBooleanExtra(FROM_SETTINGS, false);
            // A settings caller is returned to InputSettingsActivity; any other caller is returned
            // to SetupActivity.
            Class<? extends Activity> target = settings ? InputSettingsActivity.class
                    : SetupActivity.class;
            // The activity's own task is never restored; if the recorded task is not found, the
            // code falls through to a fresh launch.
            if (taskId >= 0 && taskId != activity.getTaskId()
                    && restoreTask(activity, taskId, target)) return true;

            Intent launch = new Intent(activity, target)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            // Only SetupActivity reads this plain extra, so it is passed back to restore the flag
            // the original caller had.
            if (!settings) launch.putExtra("fromSettings", fromSettings);
            ActivityOptions options = ActivityOptions.makeBasic()
                    .setLaunchDisplayId(availableDisplay(activity, displayId));
            activity.startActivity(launch, options.toBundle());
            return true;
        } catch (RuntimeException ignored) {
            return failed(activity);
        }
    }

    /**
     * Matches this app's tasks by id, and requires that package and class of the top activity both
     * equal the target; a task that throws is skipped.
     */
    private static boolean restoreTask(Activity activity, int taskId,
            Class<? extends Activity> target) {
        try {
            ActivityManager activityManager = activity.getSystemService(ActivityManager.class);
            List<ActivityManager.AppTask> tasks = activityManager == null ? null
                    : activityManager.getAppTasks();
            if (tasks == null) return false;
            for (ActivityManager.AppTask task : tasks) {
                if (task == null) continue;
                try {
                    ActivityManager.RecentTaskInfo info = task.getTaskInfo();
                    if (info == null || info.taskId != taskId || info.numActivities <= 0) continue;
                    ComponentName top = info.topActivity;
                    if (top != null && activity.getPackageName().equals(top.getPackageName())
                            && target.getName().equals(top.getClassName())) {
                        task.moveToFront();
                        return true;
                    }
                } catch (RuntimeException ignored) {
                }
            }
        } catch (RuntimeException ignored) {
        }
        return false;
    }

    /**
     * Uses the default display when the recorded id is negative, unknown or no longer valid.
     */
    private static int availableDisplay(Activity activity, int displayId) {
        if (displayId < 0) return Display.DEFAULT_DISPLAY;
        try {
            DisplayManager displays = activity.getSystemService(DisplayManager.class);
            Display display = displays == null ? null : displays.getDisplay(displayId);
            return display == null || !display.isValid() ? Display.DEFAULT_DISPLAY : displayId;
        } catch (RuntimeException ignored) {
            return Display.DEFAULT_DISPLAY;
        }
    }

    /**
     * Always returns false so callers can return failed(activity) directly.
     */
    private static boolean failed(Activity activity) {
        try {
            Toast.makeText(activity, "无法返回，请重新打开应用", Toast.LENGTH_LONG).show();
        } catch (RuntimeException ignored) {
        }
        return false;
    }

    private WirelessSetupNavigation() {
    }
}
