/*
 * Keeps a privileged watcher service bound through ShellAccess whenever there are chosen packages
 * or a watched task. It sends the watcher the sorted package list, the watched task and display,
 * and the upper and lower display ids. Preference, display and shell-state changes all lead to
 * reconcile on the main thread, which decides whether to unbind, start a bind or push the
 * configuration. Mutable state is only changed on the main handler, while bind, unbind and
 * transact calls run on one worker thread. The generation counter lets callbacks from an abandoned
 * bind or configure see that they are stale and do nothing. The other static methods drive the
 * dialogs that write the chosen package set.
 */
package io.github.dalmedex;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Keeps the privileged remote-app watcher bound and configured with the bound packages and the watched task. */
final class RemoteApps {
    /**
     * Preference key holding the set of chosen package names; the listener below resyncs whenever
     * it changes.
     */
    static final String KEY = "boundRemoteApps";
    /**
     * Flag recorded once maybeAsk has decided about the first-run prompt, so the prompt appears at
     * most once.
     */
    static final String ASKED = "remoteBindAsked";

    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One thread keeps bind, unbind and transact calls in submission order and off the main
     * thread.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();

    private static Context app;
    /**
     * Bumped whenever the current binding is dropped or replaced. Callbacks capture the value they
     * started with and give up if it has moved on. Volatile because the worker reads it in
     * configure.
     */
    private static volatile int generation;
    /**
     * Connected watcher binder; connection is what was handed to bindWatch; binding is true from
     * the bind request until connect, failure or timeout.
     */
    private static IBinder service;
    private static ServiceConnection connection;
    private static boolean binding;
    /**
     * Task and display the watcher should follow; -1 means none.
     */
    private static int watchedTask = -1;
    private static int watchedDisplay = -1;
    /**
     * Task and display the watcher last accepted, written on the worker after a successful
     * transact; reconcile compares against them to spot a task that has ended.
     */
    private static int deliveredTask = -1;
    private static int deliveredDisplay = -1;
    /**
     * Signature of the configuration last sent or queued; null makes the next configure send
     * again.
     */
    private static volatile String applied;

    /**
     * Only the chosen set, setup completion and single-screen mode affect what reconcile sends.
     */
    private static final SharedPreferences.OnSharedPreferenceChangeListener changed = (p, key) -> {
        if (KEY.equals(key) || "setupComplete".equals(key)
                || "experimentalSingleScreen".equals(key)) sync(app);
    };

    /**
     * Runs on ShellAccess state changes. If shell access is no longer ready, the binding is
     * forgotten without unbinding and pending callbacks are invalidated, then reconcile runs.
     */
    private static final Runnable stateChanged = () -> main.post(() -> {
        if (!ShellAccess.isReady()) {
            generation++;
            binding = false;
            service = null;
            connection = null;
            applied = null;
        }
        reconcile();
    });

    /**
     * Only the first call registers listeners, and it keeps the application context rather than
     * the activity. Display changes resync because the topology decides whether the watched
     * display is still valid.
     */
    static void initialize(Context context) {
        if (app != null) return;
        app = context.getApplicationContext();
        AppPreferences.get(app).registerOnSharedPreferenceChangeListener(changed);
        DisplayManager displays = app.getSystemService(DisplayManager.class);
        if (displays != null) displays.registerDisplayListener(new DisplayManager.DisplayListener() {
            @Override public void onDisplayAdded(int id) { sync(app); }
            @Override public void onDisplayRemoved(int id) { sync(app); }
            @Override public void onDisplayChanged(int id) { sync(app); }
        }, main);
        ShellAccess.initialize(app);
        ShellAccess.addListener(stateChanged);
    }

    /**
     * Returns a mutable copy, because sets returned by SharedPreferences must not be modified;
     * choose edits the copy directly.
     */
    static Set<String> selected(Context context) {
        return new HashSet<>(AppPreferences.get(context)
                .getStringSet(KEY, Collections.<String>emptySet()));
    }

    static boolean isBound(Context context, String packageName) {
        return packageName != null && selected(context).contains(packageName);
    }

    /**
     * Builds a sorted, joined list of app labels. A package that no longer resolves shows its
     * package name plus a suffix instead of a label.
     */
    static String summary(Context context) {
        Set<String> packages = selected(context);
        if (packages.isEmpty()) return context.getString(R.string.remote_unbound);
        List<String> names = new ArrayList<>();
        for (String packageName : packages) {
            try {
                names.add(context.getPackageManager().getApplicationLabel(
                        context.getPackageManager().getApplicationInfo(packageName, 0)).toString());
            } catch (PackageManager.NameNotFoundException ignored) {
                names.add(packageName + "（未安装）");
            }
        }
        Collections.sort(names);
        return String.join("、", names);
    }

    /**
     * The prompt appears only after setup is complete and before ASKED is set.
     */
    static void maybeAsk(Activity activity) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()
                || !AppPreferences.flag(activity, "setupComplete", false)
                || AppPreferences.flag(activity, ASKED, false)) return;
        // Someone who already chose packages is not prompted, but the flag is still recorded.
        if (!selected(activity).isEmpty()) {
            AppPreferences.get(activity).edit().putBoolean(ASKED, true).apply();
            return;
        }
        // ASKED is stored before the dialog opens, so dismissing or choosing later never prompts
        // again.
        AppPreferences.get(activity).edit().putBoolean(ASKED, true).apply();
        int themeId = new Appearance(activity).dark ? AlertDialog.THEME_DEVICE_DEFAULT_DARK
                : AlertDialog.THEME_DEVICE_DEFAULT_LIGHT;
        new AlertDialog.Builder(activity, themeId).setTitle(R.string.remote_ask_title)
                .setMessage(R.string.remote_ask_message)
                .setPositiveButton(R.string.remote_ask_bind, (d, w) -> choose(activity, () -> {}))
                .setNegativeButton(R.string.remote_ask_later, null).show();
    }

    /**
     * Multi-choice dialog over enabled launcher apps. Ticks edit a local copy, which is stored
     * only on Save or Clear, each followed by sync and afterSave; Cancel stores nothing.
     */
    static void choose(Activity activity, Runnable afterSave) {
        PackageManager pm = activity.getPackageManager();
        Set<String> current = selected(activity);
        LinkedHashMap<String, String> candidates = new LinkedHashMap<>();
        Intent query = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        for (ResolveInfo info : pm.queryIntentActivities(query, 0)) {
            if (info.activityInfo == null || !info.activityInfo.enabled
                    || !info.activityInfo.applicationInfo.enabled) continue;
            String pkg = info.activityInfo.packageName;
            if (AppIdentity.isClientPackage(pkg)) continue;
            candidates.put(pkg, info.loadLabel(pm).toString());
        }
        // Previously chosen packages with no enabled launcher activity stay listed so they can be
        // unticked.
        for (String pkg : current) if (!candidates.containsKey(pkg))
            candidates.put(pkg, pkg + "（未安装或已停用）");
        List<String> packages = new ArrayList<>(candidates.keySet());
        // Chosen packages first, because false sorts before true, then by label. Example: current
        // {c} with labels a Alpha, b Beta, c Cam gives c, a, b.
        packages.sort(Comparator.comparing((String p) -> !current.contains(p))
                .thenComparing(candidates::get));
        String[] labels = new String[packages.size()];
        boolean[] checked = new boolean[packages.size()];
        for (int n = 0; n < packages.size(); n++) {
            labels[n] = candidates.get(packages.get(n));
            checked[n] = current.contains(packages.get(n));
        }
        int themeId = new Appearance(activity).dark ? AlertDialog.THEME_DEVICE_DEFAULT_DARK
                : AlertDialog.THEME_DEVICE_DEFAULT_LIGHT;
        new AlertDialog.Builder(activity, themeId).setTitle(R.string.remote_choose_title)
                .setMultiChoiceItems(labels, checked, (d, which, isChecked) -> {
                    // which indexes packages, matching labels and checked, which were built in the
                    // same order.
                    if (isChecked) current.add(packages.get(which));
                    else current.remove(packages.get(which));
                })
                .setPositiveButton(R.string.remote_save, (d, w) -> {
                    AppPreferences.get(activity).edit()
                            .putStringSet(KEY, new HashSet<>(current)).apply();
                    sync(activity);
                    afterSave.run();
                })
                .setNeutralButton(R.string.remote_clear, (d, w) -> {
                    AppPreferences.get(activity).edit()
                            .putStringSet(KEY, Collections.<String>emptySet()).apply();
                    sync(activity);
                    afterSave.run();
                }).setNegativeButton(R.string.remote_cancel, null).show();
    }

    /**
     * Fixed package names accepted as remote apps even when not chosen.
     */
    private static boolean commonRemote(String packageName) {
        return "com.netease.uuremote".equals(packageName)
                || "youqu.android.todesk".equals(packageName)
                || "com.limelight".equals(packageName)
                || "com.teamviewer.teamviewer.market.mobile".equals(packageName);
    }

    /**
     * The client's own packages are never recognized, even if chosen.
     */
    static boolean isRecognizedRemote(Context context, String packageName) {
        return packageName != null && !AppIdentity.isClientPackage(packageName)
                && (commonRemote(packageName) || isBound(context, packageName));
    }

    /**
     * Enabled launcher apps other than the client's own, keyed by package. A package with several
     * launcher activities keeps the label of the last one returned.
     */
    private static LinkedHashMap<String, String> launchableChoices(Context context) {
        PackageManager pm = context.getPackageManager();
        LinkedHashMap<String, String> output = new LinkedHashMap<>();
        Intent query = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        for (ResolveInfo info : pm.queryIntentActivities(query, 0)) {
            if (info.activityInfo == null || !info.activityInfo.enabled
                    || info.activityInfo.applicationInfo == null
                    || !info.activityInfo.applicationInfo.enabled) continue;
            String packageName = info.activityInfo.packageName;
            if (packageName == null || AppIdentity.isClientPackage(packageName)) continue;
            output.put(packageName, info.loadLabel(pm).toString());
        }
        return output;
    }

    /**
     * True when at least one chosen package still has an enabled launcher activity.
     */
    static boolean hasLaunchableSelection(Context context) {
        Set<String> launchable = launchableChoices(context).keySet();
        for (String packageName : selected(context))
            if (launchable.contains(packageName)) return true;
        return false;
    }

    /**
     * With an existing choice, it only reports whether that choice is still launchable and changes
     * nothing. Otherwise it stores a known remote only when exactly one is installed; none or
     * several leave the set empty and return false.
     */
    static boolean selectOnlyInstalledRemote(Context context) {
        if (!selected(context).isEmpty()) return hasLaunchableSelection(context);
        String match = null;
        for (String packageName : launchableChoices(context).keySet()) {
            if (!commonRemote(packageName)) continue;
            // A second match makes the choice ambiguous.
            if (match != null) return false;
            match = packageName;
        }
        if (match == null) return false;
        AppPreferences.get(context).edit()
                .putStringSet(KEY, Collections.singleton(match)).apply();
        return true;
    }

    /**
     * Single-choice picker that replaces the whole set with one package. Known remotes sort first,
     * then chosen ones, then by label. No sync follows; once initialize has run, the preference
     * listener picks up the KEY change.
     */
    static void chooseSingle(Activity activity, Runnable afterSave) {
        LinkedHashMap<String, String> candidates = launchableChoices(activity);
        List<String> packages = new ArrayList<>(candidates.keySet());
        Set<String> current = selected(activity);
        packages.sort(Comparator.comparing((String p) -> !commonRemote(p))
                .thenComparing(p -> !current.contains(p)).thenComparing(candidates::get));
        int themeId = new Appearance(activity).dark ? AlertDialog.THEME_DEVICE_DEFAULT_DARK
                : AlertDialog.THEME_DEVICE_DEFAULT_LIGHT;
        if (packages.isEmpty()) {
            new AlertDialog.Builder(activity, themeId).setTitle(R.string.pairing_choose_remote)
                    .setMessage(R.string.pairing_no_remote)
                    .setPositiveButton(R.string.remote_cancel, null).show();
            return;
        }
        String[] labels = new String[packages.size()];
        // Defaults to the first entry; if several chosen packages are listed, the last one in
        // sorted order is preselected.
        int checked = 0;
        for (int i = 0; i < labels.length; i++) {
            labels[i] = candidates.get(packages.get(i));
            if (current.contains(packages.get(i))) checked = i;
        }
        // Array holder lets the click lambda change the selection.
        int[] selection = new int[] { checked };
        new AlertDialog.Builder(activity, themeId).setTitle(R.string.pairing_choose_remote)
                .setSingleChoiceItems(labels, selection[0], (d, which) -> selection[0] = which)
                .setPositiveButton(R.string.remote_save, (d, w) -> {
                    String packageName = packages.get(selection[0]);
                    // Launchability is checked again on save because the app may have been removed
                    // while the dialog was open; afterSave still runs but nothing is stored.
                    if (!launchableChoices(activity).containsKey(packageName)) {
                        afterSave.run();
                        return;
                    }
                    AppPreferences.get(activity).edit()
                            .putStringSet(KEY, Collections.singleton(packageName)).apply();
                    afterSave.run();
                })
                .setNegativeButton(R.string.remote_cancel, null).show();
    }

    /**
     * Takes the activity's task and display on the calling thread, then applies them on main. They
     * are ignored when either id is negative or the display is the remote route's display, but
     * reconcile still runs.
     */
    static void watchTask(Activity activity) {
        initialize(activity);
        int selectedTask = activity.getTaskId();
        int selectedDisplay = activity.getWindowManager().getDefaultDisplay().getDisplayId();
        main.post(() -> {
            if (selectedTask >= 0 && selectedDisplay >= 0
                    && selectedDisplay != PanelSession.inputRoute(app).remoteId) {
                watchedTask = selectedTask;
                watchedDisplay = selectedDisplay;
            }
            reconcile();
        });
    }

    static void sync(Context context) {
        if (context == null) return;
        initialize(context);
        // Posting keeps every state change on the main thread.
        main.post(RemoteApps::reconcile);
    }

    private static void reconcile() {
        DisplayTopology topology = PanelSession.inputRoute(app).topology;
        // In dual-screen mode a task watched on the upper display is dropped.
        if (topology.dualScreen && watchedDisplay >= 0
                && watchedDisplay == topology.upperId) {
            watchedTask = -1;
            watchedDisplay = -1;
        }
        // Nothing is chosen before setup completes, and single-screen mode clears both packages
        // and task, so the watcher gets unbound.
        Set<String> packages = AppPreferences.flag(app, "setupComplete", false)
                ? selected(app) : Collections.<String>emptySet();
        if (SingleScreenController.enabled(app)) {
            packages = Collections.emptySet();
            watchedTask = -1;
            watchedDisplay = -1;
        }
        // With nothing to watch, pending callbacks are invalidated and any old connection is
        // unbound on the worker.
        if (packages.isEmpty() && watchedTask < 0) {
            unbindWatcher();
            return;
        }
        // Waits for shell access; stateChanged reconciles again when that changes.
        try { if (!ShellAccess.isReady()) return; } catch (RuntimeException ignored) { return; }
        // Already connected: push the current configuration, which configure skips when unchanged.
        if (service != null) { configure(service, generation, packages, topology); return; }
        // A bind is already in flight; its connect callback reconciles again.
        if (binding) return;
        binding = true;
        // New token for this attempt; every callback below compares it with generation.
        int token = ++generation;
        ServiceConnection sc = new ServiceConnection() {
            @Override public void onServiceConnected(ComponentName name, IBinder binder) {
                main.post(() -> {
                    if (token != generation) return;
                    binding = false;
                    // With the binder stored, the reconcile below reaches configure.
                    service = binder;
                    reconcile();
                });
            }
            @Override public void onServiceDisconnected(ComponentName name) {
                main.post(() -> {
                    if (token != generation) return;
                    // On disconnect all binding state is cleared and a fresh attempt follows two
                    // seconds later.
                    generation++;
                    service = null;
                    connection = null;
                    binding = false;
                    applied = null;
                    main.postDelayed(RemoteApps::reconcile, 2_000);
                });
            }
        };
        connection = sc;
        // Snapshots so the worker does not read main-thread fields.
        int selectedTask = watchedTask;
        int selectedDisplay = watchedDisplay;
        Context context = app;
        worker.execute(() -> {
            try {
                // If the watcher already received this same task and display but the app no longer
                // owns a live task with that id, the task has ended. The watch is dropped and
                // reconcile runs instead of binding; with no chosen packages that leaves nothing
                // bound.
                if (selectedTask >= 0 && selectedTask == deliveredTask
                        && selectedDisplay == deliveredDisplay && !ownsTask(context, selectedTask)) {
                    main.post(() -> {
                        if (token != generation) return;
                        // The watch is cleared only if no newer watchTask replaced it meanwhile.
                        if (watchedTask == selectedTask && watchedDisplay == selectedDisplay) {
                            watchedTask = -1;
                            watchedDisplay = -1;
                        }
                        binding = false;
                        connection = null;
                        reconcile();
                    });
                    return;
                }
                ShellAccess.bindWatch(sc);
            } catch (Exception e) {
                // A failed bind only clears the in-flight state; the next sync, display or
                // shell-state trigger tries again.
                main.post(() -> {
                    if (token == generation) { binding = false; connection = null; }
                });
            }
        });
        // Abandon a bind attempt that has not connected in time.
        main.postDelayed(() -> {
            // Ten seconds later, a bind still pending under this token is invalidated, so a late
            // connect is ignored, and unbound; the next trigger may start a new bind.
            if (token == generation && binding) {
                generation++;
                binding = false;
                connection = null;
                worker.execute(() -> {
                    try { ShellAccess.unbindWatch(sc, false); } catch (Exception ignored) {}
                });
            }
        }, 10_000);
    }

    /**
     * Invalidates pending callbacks, forgets the binder and configuration, and unbinds any
     * connection on the worker. Runs on main.
     */
    private static void unbindWatcher() {
        generation++;
        ServiceConnection old = connection;
        connection = null;
        service = null;
        binding = false;
        applied = null;
        if (old != null) worker.execute(() -> {
            try { ShellAccess.unbindWatch(old, true); } catch (Exception ignored) {}
        });
    }

    /**
     * True when one of this app's own tasks has that id and at least one activity. A failing
     * lookup counts as owned, so an error never drops the watch.
     */
    private static boolean ownsTask(Context context, int taskId) {
        try {
            ActivityManager am = context.getSystemService(ActivityManager.class);
            for (ActivityManager.AppTask task : am.getAppTasks()) {
                ActivityManager.RecentTaskInfo info = task.getTaskInfo();
                if (info.taskId == taskId && info.numActivities > 0) return true;
            }
        } catch (RuntimeException ignored) {
            return true;
        }
        return false;
    }

    /**
     * Called on main with the generation current at that moment.
     */
    private static void configure(IBinder binder, int expectedGeneration,
            Set<String> packages, DisplayTopology topology) {
        List<String> ordered = new ArrayList<>(packages);
        // Sorting makes both the signature and the sent list independent of set iteration order.
        Collections.sort(ordered);
        int task = watchedTask;
        int selectedDisplay = watchedDisplay;
        // Display ids are -1 outside dual-screen mode. Example: upper 0, lower 2, task 15 on
        // display 2, packages {b, a} give the signature 0:2:15:2 followed by lines a and b.
        int upper = topology.dualScreen ? topology.upperId : -1;
        int lower = topology.dualScreen ? topology.lowerId : -1;
        // Skip sending when the watcher already has this exact configuration.
        String signature = upper + ":" + lower + ":" + task + ":" + selectedDisplay
                + "\n" + String.join("\n", ordered);
        if (signature.equals(applied)) return;
        applied = signature;
        worker.execute(() -> {
            // Skips the send if a newer generation or configuration appeared before the worker
            // reached it.
            if (expectedGeneration != generation || !signature.equals(applied)) return;
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                // Write order is the layout the watcher reads: token, count, each package, task,
                // display, upper, lower.
                data.writeInterfaceToken("io.github.dalmedex.RemoteWatch");
                data.writeInt(ordered.size());
                for (String value : ordered) data.writeString(value);
                data.writeInt(task);
                data.writeInt(selectedDisplay);
                data.writeInt(upper);
                data.writeInt(lower);
                // A false return is handled like any other failure.
                if (!binder.transact(RemoteWatchService.CONFIGURE, data, reply, 0))
                    throw new IllegalStateException("Watcher unavailable");
                // Rethrows an exception the watcher wrote into the reply.
                reply.readException();
                // Records what the watcher accepted, for reconcile's ended-task check.
                deliveredTask = task;
                deliveredDisplay = selectedDisplay;
            } catch (Exception failure) {
                // Unless superseded, the binder and signature are forgotten so the next reconcile
                // starts a fresh bind.
                main.post(() -> {
                    if (expectedGeneration == generation && signature.equals(applied)) {
                        unbindWatcher();
                    }
                });
            } finally {
                // Parcels are always returned to the pool, even after a failure.
                data.recycle();
                reply.recycle();
            }
        });
    }
}
