/*
 * Decides which display each page should use on a dual-screen handheld and moves the task there.
 * It reads the task's display, falling back to the window's display, and compares it with
 * preferredDisplay. When they differ, enforce starts a hop activity on the target display, then
 * checks again after a delay. If the page is still misplaced, it recreates the page once; a second
 * failure for the same page and target finishes it. The shared maps pending and rebuilding carry
 * state between the delayed checks and the recreated instance, and every call runs on the main
 * looper.
 */
package io.github.dalmedex;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.util.HashMap;
import java.util.List;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps app pages on the preferred display of a dual-screen handheld, moving
 * or recreating them when they open on the wrong one.
 */
final class AppDisplayPlacement {
    /**
     * Reads displayId from the start of RecentTaskInfo.toString(); the stackId and effectiveUid
     * fields are optional. For example, "TaskInfo{userId=0 taskId=12 displayId=2 ..." yields group
     * 1 = "2".
     */
    private static final Pattern TASK_DISPLAY = Pattern.compile(
            "^TaskInfo\\{userId=\\d+ (?:stackId=-?\\d+ )?taskId=\\d+ "
                    + "(?:effectiveUid=-?\\d+ )?displayId=(\\d+) ");
    /**
     * Holds the one scheduled move per activity instance; weak keys let a destroyed activity drop
     * out without cancel.
     */
    private static final WeakHashMap<Activity, Move> pending = new WeakHashMap<>();
    /**
     * Keyed by task id, so it outlives a recreate and lets the new instance see that a rebuild was
     * already tried.
     */
    private static final HashMap<Integer, Move> rebuilding = new HashMap<>();

    private AppDisplayPlacement() {
    }

    /**
     * Records the page class rather than the instance, so it still matches the recreated activity.
     */
    private static final class Move {
        final Class<?> page;
        final int target;

        Move(Activity activity, int target) {
            this.page = activity.getClass();
            this.target = target;
        }
    }

    static boolean dualHandheld(Context context) {
        return Displays.dualHandheld(Displays.automaticRoute(context));
    }

    /**
     * Returns null when the manager is missing, the task list throws, or no AppTask has this
     * activity's task id; a task whose info throws is skipped.
     */
    private static ActivityManager.RecentTaskInfo ownTask(Activity activity) {
        ActivityManager activityManager = activity.getSystemService(ActivityManager.class);
        if (activityManager == null) {
            return null;
        }
        final List<ActivityManager.AppTask> tasks;
        try {
            tasks = activityManager.getAppTasks();
        } catch (RuntimeException ignored) {
            return null;
        }
        for (ActivityManager.AppTask task : tasks) {
            try {
                ActivityManager.RecentTaskInfo info = task.getTaskInfo();
                if (info != null && info.taskId == activity.getTaskId()) {
                    return info;
                }
            } catch (RuntimeException ignored) {
            }
        }
        return null;
    }

    /**
     * lookingAt anchors the match at the start without requiring the whole string to match; a
     * missing info, a failed match or an unparsable number all return the fallback.
     */
    private static int taskDisplay(ActivityManager.RecentTaskInfo info, int fallback) {
        if (info != null) {
            Matcher matcher = TASK_DISPLAY.matcher(info.toString());
            if (matcher.lookingAt()) {
                try {
                    return Integer.parseInt(matcher.group(1));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return fallback;
    }

    private static int windowDisplay(Activity activity) {
        return activity.getWindowManager().getDefaultDisplay().getDisplayId();
    }

    /**
     * Task display first, then window display: the task can already sit on another display before
     * the window reports it.
     */
    static int currentDisplay(Activity activity) {
        return taskDisplay(ownTask(activity), windowDisplay(activity));
    }

    /**
     * Returns the display this activity should use, or -1 when the device is not
     * a dual-screen handheld. The upper screen is kept only when it is allowed
     * and the task is already there; otherwise the panel display is used.
     */
    static int preferredDisplay(Activity activity) {
        return preferredDisplay(activity, currentDisplay(activity));
    }

    /**
     * The current display is passed in, so enforce can reuse the values it has already read. The
     * upper screen is kept only if it is allowed and current already equals remoteId; moving onto
     * it is never requested.
     */
    private static int preferredDisplay(Activity activity, int current) {
        PanelRegionPolicy.Route automatic = Displays.automaticRoute(activity);
        if (!Displays.dualHandheld(automatic)) {
            return -1;
        }
        PanelRegionPolicy.Route effective = DisplaySelection.apply(activity, automatic);
        if (AppPreferences.allowUpperScreen(activity)
                && current == effective.remoteId) {
            return effective.remoteId;
        }
        return effective.panelId;
    }

    /** Forgets the pending move of this activity. */
    static void cancel(Activity activity) {
        pending.remove(activity);
    }

    /**
     * The task is covered when another component is on top of it; a null info or top activity
     * counts as not covered.
     */
    private static boolean covered(Activity activity, ActivityManager.RecentTaskInfo info) {
        return info != null && info.topActivity != null
                && !info.topActivity.equals(activity.getComponentName());
    }

    static boolean enforce(Activity activity) {
        return enforce(activity, true, null);
    }

    /**
     * Moves the activity to its preferred display when it is elsewhere. Returns
     * true while the activity is not yet placed; afterSettled runs once a move
     * turns out to be unnecessary after the delay.
     */
    static boolean enforce(Activity activity, boolean allowInterrupt,
                           Runnable afterSettled) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return false;
        }
        int taskId = activity.getTaskId();
        ActivityManager.RecentTaskInfo info = ownTask(activity);
        int current = windowDisplay(activity);
        int display = taskDisplay(info, current);
        int target = preferredDisplay(activity, display);
        Move rebuild = rebuilding.get(taskId);
        // Placed only when both the task and the window agree with the target; a target below zero
        // means no dual-screen handling at all.
        if (target < 0 || (display == target && current == target)) {
            // Clears the rebuild marker only for the same page class, so a different page in the
            // task doesn't erase another page's retry state.
            if (rebuild != null && rebuild.page == activity.getClass()) {
                rebuilding.remove(taskId);
            }
            pending.remove(activity);
            return false;
        }
        // Reports not placed but schedules nothing, so a covered or non-interruptible page is not
        // moved out from under the page above it.
        if (!allowInterrupt || covered(activity, info)) {
            pending.remove(activity);
            return true;
        }
        // Repeated calls for the same target, for example onResume followed by
        // onTopResumedActivityChanged, reuse the already scheduled check instead of stacking
        // timers.
        Move existing = pending.get(activity);
        if (existing != null && existing.target == target) {
            return true;
        }
        Move move = new Move(activity, target);
        pending.put(activity, move);
        // When only the window disagrees, no hop is launched; the delayed check alone decides
        // whether to recreate.
        if (display != target) {
            Intent hop = new Intent(activity, MoveTaskActivity.class);
            try {
                activity.startActivity(hop, ActivityOptions.makeBasic()
                        .setLaunchDisplayId(target).toBundle());
            } catch (RuntimeException ignored) {
                // A failed launch clears all state for this attempt, then toasts and finishes the
                // page.
                pending.remove(activity);
                rebuilding.remove(taskId, rebuild);
                failed(activity);
                return true;
            }
        }
        Handler main = new Handler(Looper.getMainLooper());
        main.postDelayed(() -> {
            // remove(key, value) succeeds only if this exact move is still pending, so cancel or a
            // newer move for another target turns this check into a no-op.
            if (!pending.remove(activity, move) || activity.isFinishing()
                    || activity.isDestroyed()) {
                return;
            }
            ActivityManager.RecentTaskInfo currentTask = ownTask(activity);
            if (covered(activity, currentTask)) {
                return;
            }
            int observed = windowDisplay(activity);
            int moved = taskDisplay(currentTask, observed);
            // If the preference now points elsewhere, or the move succeeded, nothing more is
            // needed and afterSettled runs.
            if (preferredDisplay(activity, moved) != target
                    || (moved == target && observed == target)) {
                if (afterSettled != null) {
                    afterSettled.run();
                }
                return;
            }
            // rebuild was captured when enforce was called. If a recreate was already tried for
            // this page and target, the page is given up on instead of looping.
            if (rebuild != null && rebuild.page == move.page
                    && rebuild.target == target) {
                rebuilding.remove(taskId, rebuild);
                failed(activity);
                return;
            }
            // The marker expires after 30 s, so a later misplacement gets a fresh recreate
            // attempt. remove(key, value) leaves a newer marker in place.
            rebuilding.put(taskId, move);
            main.postDelayed(() -> rebuilding.remove(taskId, move), 30_000L);
            activity.recreate();
        }, 1500L);
        return true;
    }

    /**
     * Shows a long toast, then finishes the activity.
     */
    private static void failed(Activity activity) {
        Toast.makeText(activity, "无法在下屏打开，请从下屏重新打开",
                Toast.LENGTH_LONG).show();
        activity.finish();
    }

    /** Reusable activity base supplying placement observation for subclasses. */
    static class Page extends Activity {
        private boolean visible;
        /**
         * Kept in a field so the same instance can be unregistered in onPause.
         */
        private final SharedPreferences.OnSharedPreferenceChangeListener placementChanged =
                (sharedPreferences, key) -> {
                    // A null key, which the platform passes when the preferences are cleared, also
                    // re-checks placement.
                    if (visible && (key == null || AppPreferences.ALLOW_UPPER_SCREEN.equals(key))) {
                        AppDisplayPlacement.enforce(this);
                    }
                };

        @Override
        protected void onResume() {
            super.onResume();
            visible = true;
            AppPreferences.get(this).registerOnSharedPreferenceChangeListener(placementChanged);
            AppDisplayPlacement.enforce(this);
        }

        @Override
        protected void onPause() {
            // Cleared before unregistering, so a change delivered during pause doesn't trigger
            // enforce.
            visible = false;
            AppPreferences.get(this)
                    .unregisterOnSharedPreferenceChangeListener(placementChanged);
            super.onPause();
        }

        @Override
        public void onTopResumedActivityChanged(boolean isTopResumedActivity) {
            super.onTopResumedActivityChanged(isTopResumedActivity);
            // Re-checks when this page becomes the top resumed activity again, for example after
            // focus moves between displays.
            if (visible && isTopResumedActivity) {
                AppDisplayPlacement.enforce(this);
            }
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
            // A configuration change can accompany a display change, so placement is checked
            // again.
            if (visible) {
                AppDisplayPlacement.enforce(this);
            }
        }
    }
}
