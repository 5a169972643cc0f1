/*
 * Runs as an owner-only Binder service that keeps a launch policy and an optional watched task,
 * and polls the running task list once a second on a single worker thread. onTransact validates
 * each CONFIGURE request, stamps it with a generation number and queues it. configure applies only
 * the newest queued request and then starts or stops the polling. sample reads the top task on the
 * remote and panel displays and launches AutoLaunchActivity on the panel when
 * RemoteLaunchPolicy.sample returns a package. When the watched task disappears, sample instead
 * restores a home activity on that task's display. All mutable state is read and written under the
 * instance monitor, because onTransact, configure and sample are synchronized; only disposed is
 * also volatile for the unsynchronized isDisposed.
 */
package io.github.dalmedex;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.display.DisplayManager;
import android.os.Binder;
import android.os.Parcel;
import android.os.PowerManager;
import android.util.Log;
import android.view.Display;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class RemoteWatchService extends Binder {
    /**
     * Serves as the interface token that enforceInterface checks and as the string returned for
     * INTERFACE_TRANSACTION.
     */
    static final String DESCRIPTOR = "io.github.dalmedex.RemoteWatch";
    static final int CONFIGURE = 1;
    /**
     * DESTROY is handled before enforceInterface, so a caller needs no interface token for it,
     * only the owner uid or a privileged uid.
     */
    static final int DESTROY = 16777115;

    private final Context context;
    private final int ownerUid;
    /**
     * One thread runs every configure and sample, so they never overlap, and queued configure
     * calls run in the order onTransact accepted them.
     */
    private final ScheduledExecutorService worker =
            Executors.newSingleThreadScheduledExecutor();
    private RemoteLaunchPolicy policy = new RemoteLaunchPolicy();
    /**
     * tasks, getTasks and taskArgs stay null until the first readTasks, and initTasks then fills
     * them once and reuses them.
     */
    private Object tasks;
    private Method getTasks;
    private Object[] taskArgs;
    private ScheduledFuture<?> polling;
    private boolean managed;
    private volatile boolean disposed;
    /**
     * configuredTask and configuredDisplay remember the last task sent by CONFIGURE. Unlike
     * watchedTask, they are not cleared after a restore, so resending the same task and display
     * does not start watching it again.
     */
    private int configuredTask = -1;
    private int configuredDisplay = -1;
    private int watchedTask = -1;
    private int watchedDisplay = -1;
    private int remoteDisplayId = -1;
    private int panelDisplayId = -1;
    /**
     * requestedConfiguration grows with each accepted CONFIGURE, and appliedConfiguration records
     * which one configure last ran. When the two are equal, no newer request is waiting.
     */
    private int requestedConfiguration;
    private int appliedConfiguration;

    public RemoteWatchService(Context context) {
        this.context = context;
        ownerUid = ShellProtocol.appUid(context);
        // The owner passed to attachInterface is null, so only the descriptor is recorded here.
        attachInterface(null, DESCRIPTOR);
    }

    /**
     * Fails if the uid computed from the context differs from the expected one. managed stops
     * DESTROY from ending the process.
     */
    RemoteWatchService(Context context, int ownerUid) {
        this(context);
        if (this.ownerUid != ownerUid) {
            throw new SecurityException("Unexpected owner");
        }
        managed = true;
    }

    synchronized void closeManaged() {
        disposed = true;
        // shutdownNow drops any queued configure or sample work and interrupts a running one.
        // disposed makes any call that still runs return early.
        worker.shutdownNow();
    }

    boolean isDisposed() {
        return disposed;
    }

    @Override
    protected synchronized boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        if (code == INTERFACE_TRANSACTION) {
            reply.writeString(DESCRIPTOR);
            return true;
        }
        try {
            int uid = android.os.Binder.getCallingUid();
            // DESTROY also accepts privileged uids. An unmanaged instance exits the whole process
            // after closing.
            if (code == DESTROY) {
                if (uid != ownerUid && !ShellProtocol.privileged(uid)) {
                    throw new SecurityException("Unknown client");
                }
                closeManaged();
                if (!managed) {
                    System.exit(0);
                }
                return true;
            }
            // Every other code must carry the interface token and come from the owner uid.
            data.enforceInterface(DESCRIPTOR);
            if (uid != ownerUid) {
                throw new SecurityException("Unknown client");
            }
            if (disposed) {
                throw new IllegalStateException("Task service closed");
            }
            if (code != CONFIGURE) {
                return super.onTransact(code, data, reply, flags);
            }
            int count = data.readInt();
            // Caps the package list at 512 entries before anything is allocated from it. A
            // negative count is rejected.
            if (count < 0 || count > 512) {
                throw new IllegalArgumentException("Invalid package count");
            }
            Set<String> packages = new HashSet<>();
            while (count-- > 0) {
                String packageName = data.readString();
                // Each name needs at least two dot-separated segments, each starting with a
                // letter, so "com.example" passes and "example" fails. Client packages are
                // refused. The HashSet collapses duplicates.
                if (packageName == null ||
                        !packageName.matches("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+") ||
                        AppIdentity.isClientPackage(packageName)) {
                    throw new IllegalArgumentException("Invalid package");
                }
                packages.add(packageName);
            }
            int task = data.readInt();
            int displayId = data.readInt();
            // Sending -1 for both task and display means no task to watch. Otherwise both must be
            // non-negative, so (5, -1) is rejected.
            if ((task != -1 || displayId != -1) && (task < 0 || displayId < 0)) {
                throw new IllegalArgumentException("Invalid watched task");
            }
            int remoteDisplay = data.readInt();
            int panelDisplay = data.readInt();
            // Sending -1 for both remote and panel display keeps the current route. Otherwise the
            // two ids must differ and both displays must exist and not be off.
            if ((remoteDisplay != -1 || panelDisplay != -1) &&
                    (remoteDisplay < 0 || panelDisplay < 0 || remoteDisplay == panelDisplay ||
                    availableDisplay(remoteDisplay) == null || availableDisplay(panelDisplay) == null)) {
                throw new IllegalArgumentException("Invalid display route");
            }
            // A task can't be watched on the remote display, because display() never returns that
            // display and restoreLower could not restore it.
            if (task >= 0 && displayId == (panelDisplay >= 0 ? remoteDisplay : remoteDisplayId)) {
                throw new IllegalArgumentException("Task is on the remote display");
            }
            // The generation is taken under the monitor and captured by the lambda, so configure
            // can tell whether a newer request came after it.
            int generation = ++requestedConfiguration;
            // The reply is written before the configuration is applied. The caller learns only
            // that the arguments were valid.
            worker.execute(() -> configure(packages, task, displayId, remoteDisplay, panelDisplay,
                    generation));
            reply.writeNoException();
            return true;
        } catch (Exception ex) {
            reply.writeException(ex);
            return true;
        }
    }

    private synchronized void configure(
            Set<String> packages,
            int task,
            int displayId,
            int remoteDisplay,
            int panelDisplay,
            int generation) {
        // Drops requests that are out of date. For example, if generations 3 and 4 are both
        // queued, 3 sees requestedConfiguration of 4 and returns, and only 4 is applied.
        if (disposed || generation != requestedConfiguration) {
            return;
        }
        // A route of (-1, -1) leaves remoteDisplayId and panelDisplayId as they were.
        if (remoteDisplay >= 0 && panelDisplay >= 0) {
            boolean changed =
                    remoteDisplayId != remoteDisplay || panelDisplayId != panelDisplay;
            // A new route starts a fresh policy. It also forgets a watched task that is on a
            // display other than the new panel display.
            if (changed) {
                policy = new RemoteLaunchPolicy();
                if (watchedDisplay >= 0 && watchedDisplay != panelDisplay) {
                    watchedTask = -1;
                    watchedDisplay = -1;
                    configuredTask = -1;
                    configuredDisplay = -1;
                }
            }
            remoteDisplayId = remoteDisplay;
            panelDisplayId = panelDisplay;
        }
        appliedConfiguration = generation;
        policy.configure(packages);
        // A task of -1 keeps the current watch. A repeat of the last task and display is ignored.
        if (task >= 0 && (task != configuredTask || displayId != configuredDisplay)) {
            watchedTask = task;
            configuredTask = task;
            watchedDisplay = displayId;
            configuredDisplay = displayId;
        }
        refreshPolling();
    }

    /**
     * Polling runs while the policy is enabled or a task is watched. It starts at once and then
     * repeats one second after each sample ends. cancel(false) lets a running sample finish.
     */
    private void refreshPolling() {
        if (policy.enabled() || watchedTask >= 0) {
            if (polling == null) {
                polling = worker.scheduleWithFixedDelay(this::sample, 0L, 1L, TimeUnit.SECONDS);
            }
        } else if (polling != null) {
            polling.cancel(false);
            polling = null;
        }
    }

    // Finds a hidden getTasks(int, boolean, boolean, ...) overload whose extra arguments are all boolean or int.
    private void initTasks() throws Exception {
        if (getTasks != null) {
            return;
        }
        tasks = Class.forName("android.app.ActivityTaskManager").getMethod("getService").invoke(null);
        for (Method method : Class.forName("android.app.IActivityTaskManager").getMethods()) {
            if (!method.getName().equals("getTasks") ||
                    method.getParameterTypes().length < 3 ||
                    method.getParameterTypes()[0] != int.class ||
                    method.getParameterTypes()[1] != boolean.class ||
                    method.getParameterTypes()[2] != boolean.class) {
                continue;
            }
            Object[] args = new Object[method.getParameterTypes().length];
            boolean usable = true;
            args[0] = Integer.MAX_VALUE;
            for (int index = 1; index < args.length; index++) {
                Class<?> type = method.getParameterTypes()[index];
                if (type == boolean.class) {
                    args[index] = false;
                } else if (type == int.class) {
                    args[index] = -1;
                } else {
                    usable = false;
                    break;
                }
            }
            if (usable) {
                getTasks = method;
                taskArgs = args;
                return;
            }
        }
        throw new IllegalStateException("Task API unavailable");
    }

    /**
     * The cast is unchecked; the result is assumed to hold RunningTaskInfo entries.
     */
    private List<ActivityManager.RunningTaskInfo> readTasks() throws Exception {
        initTasks();
        @SuppressWarnings("unchecked")
        List<ActivityManager.RunningTaskInfo> result =
                (List<ActivityManager.RunningTaskInfo>) getTasks.invoke(tasks, taskArgs);
        return result;
    }

    private boolean interactive() {
        PowerManager power = context.getSystemService(PowerManager.class);
        KeyguardManager keyguard = context.getSystemService(KeyguardManager.class);
        // True only when the screen is interactive and the keyguard is not locked.
        return power.isInteractive() && !keyguard.isKeyguardLocked();
    }

    /**
     * Returns null for the remote display, so restoreLower never launches a home activity there.
     */
    private Display display(int id) {
        if (id == remoteDisplayId) {
            return null;
        }
        return availableDisplay(id);
    }

    private Display availableDisplay(int id) {
        DisplayManager manager = context.getSystemService(DisplayManager.class);
        Display display = manager == null ? null : manager.getDisplay(id);
        // Gives null when a display is missing, invalid or in STATE_OFF, so callers treat all
        // three as unavailable.
        return display == null || !display.isValid() || display.getState() == Display.STATE_OFF
                ? null
                : display;
    }

    /**
     * Reads the public displayId field by reflection and throws if the field is absent.
     */
    private static int displayId(ActivityManager.RunningTaskInfo task) throws Exception {
        return task.getClass().getField("displayId").getInt(task);
    }

    private static boolean containsTask(List<ActivityManager.RunningTaskInfo> tasks, int id) {
        for (ActivityManager.RunningTaskInfo task : tasks) {
            if (task.taskId == id) {
                return true;
            }
        }
        return false;
    }

    private static boolean occupied(List<ActivityManager.RunningTaskInfo> tasks, int displayId)
            throws Exception {
        for (ActivityManager.RunningTaskInfo task : tasks) {
            if (displayId(task) == displayId) {
                return true;
            }
        }
        return false;
    }

    /**
     * An enabled, exported SECONDARY_HOME activity from the default home package wins at once.
     * Otherwise the first one from a system or updated-system app is used, and null if there is
     * none. Only standard and singleTop launch modes qualify.
     */
    private ComponentName secondaryHome() {
        PackageManager manager = context.getPackageManager();
        ResolveInfo defaultHome = manager.resolveActivity(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
                PackageManager.MATCH_DEFAULT_ONLY);
        String defaultPackage = defaultHome == null || defaultHome.activityInfo == null ?
                null : defaultHome.activityInfo.packageName;
        ComponentName fallback = null;
        for (ResolveInfo resolved : manager.queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory("android.intent.category.SECONDARY_HOME"),
                0)) {
            ActivityInfo activity = resolved.activityInfo;
            if (activity == null || !activity.enabled || !activity.exported ||
                    activity.applicationInfo == null || !activity.applicationInfo.enabled ||
                    (activity.launchMode != ActivityInfo.LAUNCH_MULTIPLE &&
                    activity.launchMode != ActivityInfo.LAUNCH_SINGLE_TOP)) {
                continue;
            }
            ComponentName component = new ComponentName(activity.packageName, activity.name);
            if (activity.packageName.equals(defaultPackage)) {
                return component;
            }
            if ((activity.applicationInfo.flags &
                    (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0 &&
                    fallback == null) {
                fallback = component;
            }
        }
        return fallback;
    }

    /**
     * The default display uses the default home activity directly, checked for enabled and
     * exported.
     */
    private ComponentName panelHome(int displayId) {
        if (displayId != Display.DEFAULT_DISPLAY) {
            return secondaryHome();
        }
        ResolveInfo resolved = context.getPackageManager().resolveActivity(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
                PackageManager.MATCH_DEFAULT_ONLY);
        ActivityInfo activity = resolved == null ? null : resolved.activityInfo;
        return activity == null || !activity.enabled || !activity.exported ||
                activity.applicationInfo == null || !activity.applicationInfo.enabled ?
                null : new ComponentName(activity.packageName, activity.name);
    }

    /**
     * Returns true when the watch is finished, whether home was launched, was not needed or could
     * not be resolved. Returns false when sample should try again on its next tick.
     */
    private boolean restoreLower(
            List<ActivityManager.RunningTaskInfo> snapshot,
            int task,
            int displayId,
            int generation) throws Exception {
        if (disposed || display(displayId) == null) {
            return false;
        }
        // Another task already shows on the display, so there is nothing to restore.
        if (occupied(snapshot, displayId)) {
            return true;
        }
        ComponentName home = panelHome(displayId);
        if (home == null) {
            return true;
        }
        // Rereads the task list after resolving home. It stops if the task has come back, the
        // state is no longer current, or the device is locked or the display is gone.
        List<ActivityManager.RunningTaskInfo> current = readTasks();
        if (disposed || generation != appliedConfiguration ||
                generation != requestedConfiguration || containsTask(current, task) ||
                !interactive() || display(displayId) == null) {
            return false;
        }
        if (occupied(current, displayId)) {
            return true;
        }
        try {
            // A failed launch is only logged. It still returns true, so the same launch is not
            // retried every second.
            CommandRunner.run(
                    6000,
                    "/system/bin/am",
                    "start",
                    "--display",
                    Integer.toString(displayId),
                    "-n",
                    home.flattenToString(),
                    "-f",
                    "0x18800000");
        } catch (Exception e) {
            Log.w("Thor-remote-watch", "Unable to restore lower-screen launcher", e);
        }
        return true;
    }

    private synchronized void sample() {
        try {
            // Does nothing until an applied route with two distinct, available displays exists and
            // the device is interactive and unlocked.
            if (disposed || appliedConfiguration != requestedConfiguration || !interactive() ||
                    remoteDisplayId < 0 || panelDisplayId < 0 ||
                    remoteDisplayId == panelDisplayId ||
                    availableDisplay(remoteDisplayId) == null ||
                    availableDisplay(panelDisplayId) == null) {
                return;
            }
            // Copies the route and generation into locals so the work below uses one consistent
            // set.
            int remoteDisplayId = this.remoteDisplayId;
            int panelDisplayId = this.panelDisplayId;
            int generation = appliedConfiguration;
            List<ActivityManager.RunningTaskInfo> snapshot = readTasks();
            if (generation != appliedConfiguration ||
                    generation != requestedConfiguration) {
                return;
            }
            String top = null;
            ComponentName panelTop = null;
            // The first task listed with a top activity on each display is taken as that display's
            // top. The loop stops once both are found.
            for (ActivityManager.RunningTaskInfo task : snapshot) {
                if (task.topActivity == null) {
                    continue;
                }
                int taskDisplay = displayId(task);
                if (top == null && taskDisplay == remoteDisplayId) {
                    top = task.topActivity.getPackageName();
                }
                if (panelTop == null && taskDisplay == panelDisplayId) {
                    panelTop = task.topActivity;
                }
                if (top != null && panelTop != null) {
                    break;
                }
            }
            // The policy is sampled on every tick, even when the watched-task branch below returns
            // early.
            String remotePackage = policy.sample(top, true);
            // While the watched task is missing, sample tries to restore the lower screen instead
            // of auto-launching. On success it clears the watch, which may stop polling.
            if (watchedTask >= 0 && !containsTask(snapshot, watchedTask)) {
                if (restoreLower(snapshot, watchedTask, watchedDisplay, generation)) {
                    watchedTask = -1;
                    watchedDisplay = -1;
                    refreshPolling();
                }
                return;
            }
            // When one of the app's own setup, settings or update activities is on top of the
            // panel, no auto-launch happens, so that activity is not covered.
            boolean panelLauncher = panelTop != null &&
                    ("io.github.dalmedex".equals(panelTop.getPackageName()) &&
                    ("io.github.dalmedex.InputSettingsActivity".equals(panelTop.getClassName()) ||
                    "io.github.dalmedex.SetupActivity".equals(panelTop.getClassName()) ||
                    "io.github.dalmedex.WirelessSetupActivity".equals(panelTop.getClassName()) ||
                    "io.github.dalmedex.UpdateActivity".equals(panelTop.getClassName())));
            if (!disposed && generation == appliedConfiguration &&
                    generation == requestedConfiguration &&
                    remotePackage != null && !panelLauncher) {
                // Starts AutoLaunchActivity on the panel display and passes the chosen package as
                // the remotePackage string extra.
                CommandRunner.run(
                        6000,
                        "/system/bin/am",
                        "start",
                        "--display",
                        Integer.toString(panelDisplayId),
                        "-n",
                        "io.github.dalmedex/io.github.dalmedex.AutoLaunchActivity",
                        "--es",
                        "remotePackage",
                        remotePackage);
            }
        } catch (Exception ignored) {
        }
    }
}
