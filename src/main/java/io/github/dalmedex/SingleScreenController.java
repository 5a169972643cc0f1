/*
 * Runs the experimental single-screen panel mode: it turns display, activity and user-preference
 * events into a ModePolicy.Host, feeds that host to a ModeTransition, and carries out each attempt
 * the transition hands back. An attempt becomes a floating panel, a manual-split prompt, a
 * relaunch of SinglePanelActivity, or a split prepared through the Bridge. Bridge calls run as
 * RoutingClient connection tasks and post their results back to the main handler. There each
 * result is dropped unless the operation generation and the active attempt id still match.
 * Committed hosts live in the windows map by owner id, and pendingWindow holds the single host
 * waiting for handoff. end() bumps the generation and tears all of it down.
 */
package io.github.dalmedex;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The volatile fields transition, operation and running are also read from connection tasks
 * through current(), while the other mutable fields are changed from main-looper callbacks.
 */
final class SingleScreenController {
    /**
     * Used both as the preference key for the experimental flag and as the extra that sends
     * SetupActivity into this mode.
     */
    static final String EXPERIMENTAL = "experimentalSingleScreen";
    /**
     * Intent extra carrying an attempt id, set when tick relaunches SinglePanelActivity;
     * activityCreated receives it as requestId.
     */
    static final String REQUEST = "panelWindowRequest";
    static final String CLOSE = "io.github.dalmedex.CLOSE_SINGLE_PANEL";

    /**
     * Also serves as the request code of the open PendingIntent, with NOTIFICATION + 1 used for
     * the close one, so the two intents stay distinct.
     */
    private static final int NOTIFICATION = 8_421;
    private static final String CHANNEL = "single-panel";

    /**
     * Ties an owner id to its host and the disposer that closes the surrounding window or
     * activity.
     */
    private static final class Window {
        final long owner;
        final SinglePanelHost host;
        final Runnable dispose;
        boolean disposed;

        Window(long owner, SinglePanelHost host, Runnable dispose) {
            this.owner = owner;
            this.host = host;
            this.dispose = dispose;
        }

        void dispose() {
            // The same Window can reach more than one cleanup path (tick, serviceDisconnected,
            // windowDestroyed, end), so the disposer runs at most once.
            if (disposed) return;
            disposed = true;
            dispose.run();
        }
    }

    private final Context app;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Shared with every ModeTransition this class creates, so remembered preferences survive when
     * the transition is replaced.
     */
    private final ModePolicy.Memory memory = new ModePolicy.Memory();
    private final Map<Long, Window> windows = new HashMap<>();
    /**
     * Kept as one instance because removeCallbacks in schedule matches by identity; a fresh method
     * reference would leave the earlier post queued.
     */
    private final Runnable tick = this::tick;

    /**
     * Replaced by activityCreated when a session starts or restarts after CLOSED.
     */
    private volatile ModeTransition transition = new ModeTransition(memory);
    private SinglePanelActivity activity;
    private SinglePanelHost waitingHost;
    private Window pendingWindow;
    private long pendingRequest;
    private ModePolicy.Host host;
    private long nextOwner;
    /**
     * Generation counter that only end() increments; async callbacks capture it and return when it
     * has moved on.
     */
    private volatile long operation;
    private volatile boolean running;
    private boolean probing;
    private boolean capabilitiesReady;
    private boolean shellSplit;
    private boolean splitSupported;
    private String remote;

    SingleScreenController(Context context) {
        app = context.getApplicationContext();
        DisplayManager displays = app.getSystemService(DisplayManager.class);
        // The listener is delivered on the main handler, so displayChanged runs on the main thread
        // like the other state changes.
        if (displays != null) displays.registerDisplayListener(new DisplayManager.DisplayListener() {
            @Override public void onDisplayAdded(int id) { displayChanged(); }

            @Override public void onDisplayRemoved(int id) { displayChanged(); }

            @Override public void onDisplayChanged(int id) { displayChanged(); }
        }, main);
    }

    private void displayChanged() {
        // If the panel route no longer matches the ids in the last host, the current owner's host
        // is suspended first, because it was set up for the old displays. Bounds are then re-read
        // from the default display.
        if (!running) return;
        PanelRegionPolicy.Route route = Displays.panelRoute(app);
        if (host != null && (route.remoteId != host.remoteDisplayId || route.panelId != host.panelDisplayId)) {
            Window current = windows.get(transition.owner());
            if (current != null) current.host.suspend(error -> {
                if (error != null) showRecovery(error);
            });
        }
        observeDisplay(app);
    }

    static boolean enabled(Context context) {
        // Needs both the stored flag (default false) and a SINGLE or EXTERNAL device form.
        DeviceProfile.Form form = Displays.profile(context).form;
        return AppPreferences.flag(context, EXPERIMENTAL, false)
                && (form == DeviceProfile.Form.SINGLE || form == DeviceProfile.Form.EXTERNAL);
    }

    /**
     * Opens the panel directly only when shell access is ready and a remote app is selected, and
     * otherwise sends the user to setup. It returns false when the mode is disabled or the panel
     * launch throws; the setup launch is not guarded.
     */
    static boolean open(Activity source) {
        if (!enabled(source)) return false;
        if (ShellAccess.isReady() && RemoteApps.hasLaunchableSelection(source)) {
            try {
                source.startActivity(new Intent(source, SinglePanelActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
                return true;
            } catch (RuntimeException ignored) {
                return false;
            }
        } else {
            source.startActivity(new Intent(source, SetupActivity.class)
                    .putExtra(EXPERIMENTAL, true));
            return true;
        }
    }

    /**
     * Opens developer settings beside the current task, and returns false if no activity accepts
     * the launch.
     */
    static boolean openSetupSplit(Activity source) {
        try {
            source.startActivity(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT));
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * A positive requestId means tick relaunched this activity for a specific attempt. If that
     * attempt is no longer active, the activity is finished unless it is already the tracked one
     * or its host is still in use. Otherwise the split is prepared for it at once.
     */
    void activityCreated(SinglePanelActivity source, SinglePanelHost initialHost, long requestId) {
        if (!enabled(app)) {
            source.finish();
            return;
        }
        if (requestId > 0) {
            ModeTransition.Attempt active = transition.active();
            if (active == null || active.id != requestId) {
                if (activity != source && !used(initialHost)) source.finish();
                return;
            }
            activity = source;
            prepareSplit(active, source, initialHost);
            return;
        }
        activity = source;
        // On a plain open with a live owner, an activity that already holds the owning host only
        // needs input restarted; any other host forces the transition to retry.
        if (running && transition.owner() != 0) {
            Window current = windows.get(transition.owner());
            if (current != null && current.host == initialHost) {
                if (source.panelVisible()) current.host.startInput();
                return;
            }
            transition.retry(now());
        } else if (!running || transition.stage() == ModeTransition.Stage.CLOSED) {
            // A stopped or CLOSED session gets a fresh ModeTransition that keeps the previous last
            // request id.
            transition = new ModeTransition(memory, transition.lastRequestId());
        }
        running = true;
        waitingHost = initialHost;
        PanelSession.setKeepSessionOnHome(true);
        remote = initialHost.remotePackage();
        long generation = operation;
        initialHost.prepareConnection(error -> {
            // The callback is ignored if the session ended, another host replaced this one as
            // waiting, or the activity died. Otherwise an error shows recovery, the RECOVERY stage
            // reruns retry(), and anything else probes capabilities.
            if (!running || generation != operation || waitingHost != initialHost || source.isDestroyed()) return;
            if (error != null) source.showRecovery(error);
            else if (transition.stage() == ModeTransition.Stage.RECOVERY) retry();
            else probe(source);
        });
    }

    /**
     * Reads the bridge's capability string off the main thread. A failure becomes "", which makes
     * both split flags false. The probing flag blocks overlapping probes and is cleared only on
     * the main thread.
     */
    private void probe(SinglePanelActivity source) {
        if (probing) return;
        Bridge bridge = PanelSession.bridge();
        if (bridge == null) {
            source.showRecovery(app.getString(R.string.single_connect));
            return;
        }
        probing = true;
        long generation = operation;
        RoutingClient.connectionTask(() -> {
            String value;
            try {
                value = bridge.capabilities();
            } catch (Exception error) {
                value = "";
            }
            String result = value;
            main.post(() -> {
                if (generation != operation || !running) return;
                probing = false;
                // If the activity changed while the probe ran, the result is discarded and the
                // live activity is probed instead, so the capabilities come from a current
                // connection.
                if (activity != source || source.isDestroyed()) {
                    if (activity != null && !activity.isDestroyed()) probe(activity);
                    return;
                }
                shellSplit = flag(result, "wmSplit");
                splitSupported = flag(result, "split");
                capabilitiesReady = true;
                observe(source);
                schedule();
            });
        });
    }

    /**
     * Exact match on semicolon-separated items: for "split=1;wmSplit=0", key "split" gives true
     * and "wmSplit" gives false.
     */
    private static boolean flag(String value, String key) {
        for (String item : value.split(";")) {
            if (item.equals(key + "=1")) return true;
        }
        return false;
    }

    /**
     * On R and later the maximum window metrics give full display bounds even in multi-window
     * mode; older versions fall back to the default display's real metrics.
     */
    void observe(Activity source) {
        if (!running) return;
        Rect bounds;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            bounds = source.getWindowManager().getMaximumWindowMetrics().getBounds();
        } else {
            DisplayMetrics metrics = new DisplayMetrics();
            source.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
            bounds = new Rect(0, 0, metrics.widthPixels, metrics.heightPixels);
        }
        if (bounds.width() <= 0 || bounds.height() <= 0) return;
        observeBounds(bounds);
    }

    void observeDisplay(Context source) {
        if (!running) return;
        WindowManager windows = source.getSystemService(WindowManager.class);
        if (windows == null) return;
        DisplayMetrics metrics = new DisplayMetrics();
        windows.getDefaultDisplay().getRealMetrics(metrics);
        observeBounds(new Rect(0, 0, metrics.widthPixels, metrics.heightPixels));
    }

    private void observeBounds(Rect bounds) {
        // Nothing runs until a probe has filled in the capability flags.
        if (!capabilitiesReady || bounds.width() <= 0 || bounds.height() <= 0) return;
        String device = Build.MANUFACTURER + "/" + Build.MODEL;
        ModePolicy.Orientation orientation = ModePolicy.orientation(bounds.width(), bounds.height());
        // Preference key has the form "panelForm.<manufacturer>/<model>.<orientation>" and
        // defaults to AUTO. A stored name that no longer matches an enum constant also falls back
        // to AUTO through the IllegalArgumentException below.
        String stored = AppPreferences.get(app).getString("panelForm." + device + "." + orientation, ModePolicy.Preference.AUTO.name());
        try {
            memory.remember(device, orientation, ModePolicy.Preference.valueOf(stored));
        } catch (IllegalArgumentException ignored) {
            memory.remember(device, orientation, ModePolicy.Preference.AUTO);
        }
        PanelRegionPolicy.Route route = Displays.panelRoute(app);
        // A negative id in the route means no usable remote or panel display, so the previous host
        // stays in place.
        if (route.remoteId < 0 || route.panelId < 0) return;
        host = new ModePolicy.Host(device, route.remoteId, route.panelId, orientation,
                ModePolicy.Posture.FLAT, splitSupported, shellSplit, Settings.canDrawOverlays(app));
        transition.observeHost(host, now());
        schedule();
    }

    void select(ModePolicy.Preference preference) {
        if (host == null) return;
        // Uses the same key format as observeBounds, so the next observation reloads this choice.
        // Does nothing before the first host exists.
        AppPreferences.get(app).edit().putString("panelForm." + host.deviceKey + "." + host.orientation,
                preference.name()).apply();
        transition.select(preference, now());
        schedule();
    }

    private void schedule() {
        main.removeCallbacks(tick);
        // Polls every 100 ms while an attempt is active and every 500 ms otherwise.
        main.postDelayed(tick, transition.active() == null ? 500 : 100);
    }

    /**
     * Polls the transition, then drops a pending window whose request is no longer current unless
     * some slot still uses its host. The new attempt is dispatched by mode. In the RECOVERY stage,
     * ticking stops after the message until another call schedules again.
     */
    private void tick() {
        if (!running) return;
        ModeTransition.Attempt attempt = transition.poll(now());
        if (pendingWindow != null && !current(pendingRequest)) {
            Window stale = pendingWindow;
            pendingWindow = null;
            if (!used(stale.host)) stale.dispose();
        }
        if (attempt != null) {
            // Floating mode launches the remote app first; the panel service is opened only if
            // that launch succeeded.
            if (attempt.mode == ModePolicy.Mode.FLOATING) {
                if (!launchRemote(attempt, activity)) windowFailed(attempt.id, app.getString(R.string.single_remote_missing));
                else if (!FloatingPanelService.open(app, attempt.id)) windowFailed(attempt.id, app.getString(R.string.floating_panel_open_failed));
            } else if (attempt.mode == ModePolicy.Mode.MANUAL_SPLIT) {
                transition.manualRequired(attempt.id);
                showRecovery(app.getString(R.string.single_manual_split));
            } else if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
                try {
                    app.startActivity(new Intent(app, SinglePanelActivity.class)
                            .putExtra(REQUEST, attempt.id)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
                } catch (RuntimeException ignored) {
                    windowFailed(attempt.id, app.getString(R.string.single_open_failed));
                }
            } else prepareSplit(attempt, activity, activity.panelHost());
        }
        if (transition.stage() == ModeTransition.Stage.RECOVERY) {
            showRecovery(app.getString(R.string.single_release_retry));
            return;
        }
        // With no attempt in flight, a dual-screen host reports placement failure and a single
        // screen asks for a manual split.
        if (transition.manualRecoveryNeeded() && transition.active() == null) showRecovery(app.getString(host != null && host.dualScreen()
                ? R.string.single_placement_failed : R.string.single_manual_split));
        // Rescheduled only while an attempt is active, so the 500 ms idle poll happens only when
        // other events call schedule().
        if (transition.active() != null) schedule();
    }

    /**
     * Launches the remote app, then on a connection task configures displays. WM_SPLIT modes also
     * ask the bridge to split the owning task; other modes count as requested once configuration
     * succeeds. current() is checked again after each blocking call so a superseded attempt stops
     * early. Success moves on to polling in readSplit.
     */
    private void prepareSplit(ModeTransition.Attempt attempt, SinglePanelActivity source, SinglePanelHost sourceHost) {
        if (!current(attempt.id)) return;
        Bridge bridge = PanelSession.bridge();
        if (bridge == null || remote == null) {
            windowFailed(attempt.id, app.getString(R.string.single_connect));
            return;
        }
        if (!launchRemote(attempt, source)) {
            windowFailed(attempt.id, app.getString(R.string.single_remote_missing));
            return;
        }
        // Read on the main thread before the task is posted, since the activity may be gone by the
        // time the task runs.
        int ownerTask = source.getTaskId();
        RoutingClient.connectionTask(() -> {
            if (!current(attempt.id)) return;
            boolean requested;
            try {
                bridge.configureDisplays(attempt.host.remoteDisplayId, attempt.host.panelDisplayId, false);
                if (current(attempt.id)) requested = attempt.mode != ModePolicy.Mode.WM_SPLIT || bridge.requestSplit(ownerTask);
                else return;
            } catch (Exception error) {
                requested = false;
            }
            boolean ok = requested;
            main.post(() -> {
                if (!current(attempt.id)) return;
                if (!ok) windowFailed(attempt.id, app.getString(R.string.single_manual_split));
                else readSplit(attempt, source, sourceHost, bridge, ownerTask);
            });
        });
    }

    private boolean launchRemote(ModeTransition.Attempt attempt, Activity anchor) {
        if (remote == null || !current(attempt.id)) return false;
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(remote);
        if (intent == null) return false;
        // Launches from the anchor activity while it is alive and otherwise from the application
        // context; NEW_TASK is added either way.
        Context context = anchor != null && !anchor.isDestroyed() && !anchor.isFinishing() ? anchor : app;
        try {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // DUAL places the remote app on its own display, other non-floating modes open it
            // adjacent to the panel, and FLOATING launches it plainly.
            if (attempt.mode == ModePolicy.Mode.DUAL) context.startActivity(intent, ActivityOptions.makeBasic()
                    .setLaunchDisplayId(attempt.host.remoteDisplayId).toBundle());
            else {
                if (attempt.mode != ModePolicy.Mode.FLOATING) intent.addFlags(Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT);
                context.startActivity(intent);
            }
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Polls the split state every 100 ms until the attempt deadline. "dual" counts only for DUAL
     * attempts, and "paired" counts only for other modes while the activity is really in
     * multi-window mode. A bridge failure maps to "unsupported", which fails the attempt; any
     * other state keeps polling.
     */
    private void readSplit(ModeTransition.Attempt attempt, SinglePanelActivity source, SinglePanelHost sourceHost, Bridge bridge, int ownerTask) {
        if (!current(attempt.id)) return;
        if (now() >= attempt.deadlineMs || source.isDestroyed()) {
            windowFailed(attempt.id, app.getString(R.string.single_manual_split));
            return;
        }
        RoutingClient.connectionTask(() -> {
            String value;
            try {
                value = bridge.splitState(ownerTask);
            } catch (Exception ignored) {
                value = "unsupported";
            }
            String state = value;
            main.post(() -> {
                if (!current(attempt.id)) return;
                boolean dual = attempt.mode == ModePolicy.Mode.DUAL && "dual".equals(state);
                boolean wm = attempt.mode != ModePolicy.Mode.DUAL && "paired".equals(state) && source.isInMultiWindowMode();
                // Finishing the source activity becomes the disposer, so releasing this window
                // closes it.
                if (dual || wm) windowPrepared(attempt.id, sourceHost, source::finish);
                else if ("unsupported".equals(state)) windowFailed(attempt.id, app.getString(R.string.single_manual_split));
                else main.postDelayed(() -> readSplit(attempt, source, sourceHost, bridge, ownerTask), 100);
            });
        });
    }

    /**
     * Hands input from the previous owner to a prepared host in four steps: prepared,
     * beginHandoff, activation, then releaseConfirmed and commit. The owner id is consumed even
     * when the call is rejected. A rejected host is disposed unless some slot still uses it.
     */
    void windowPrepared(long requestId, SinglePanelHost preparedHost, Runnable disposer) {
        ModeTransition.Attempt attempt = transition.active();
        long owner = ++nextOwner;
        if (attempt == null || attempt.id != requestId || !transition.prepared(requestId, owner, now())) {
            if (!used(preparedHost)) disposer.run();
            return;
        }
        long now = now();
        if (!transition.beginHandoff(requestId, attempt.previousOwner, now)) {
            if (!used(preparedHost)) disposer.run();
            windowFailed(requestId, app.getString(R.string.single_release_retry));
            return;
        }
        Window pending = new Window(owner, preparedHost, disposer);
        pendingWindow = pending;
        pendingRequest = requestId;
        long generation = operation;
        // Example: a handoff begun at uptime 10 000 ms has a predicate that turns false from 11
        // 500 ms on, and also once the pending window, request, stage or generation changes.
        long cleanupDeadline = now + ModeTransition.ATTEMPT_TIMEOUT_MS;
        preparedHost.activate(() -> generation == operation && pendingWindow == pending
                        && current(requestId) && transition.stage() == ModeTransition.Stage.RELEASING && now() < cleanupDeadline,
                error -> {
            // A result for a superseded handoff clears pendingWindow only if it is still this one,
            // then disposes the host if nothing else uses it.
            if (generation != operation || pendingWindow != pending || !current(requestId)) {
                if (pendingWindow == pending) pendingWindow = null;
                if (!used(preparedHost)) pending.dispose();
                return;
            }
            if (error != null) {
                pendingWindow = null;
                transition.releaseFailed(requestId, attempt.previousOwner);
                showRecovery(error);
                if (!used(preparedHost)) pending.dispose();
                return;
            }
            // If the transition refuses either step, the host is suspended rather than disposed
            // and the user is asked to retry.
            if (!transition.releaseConfirmed(requestId, attempt.previousOwner, now()) || !transition.commit(requestId, owner, now())) {
                pendingWindow = null;
                preparedHost.suspend(ignored -> {});
                showRecovery(app.getString(R.string.single_release_retry));
                return;
            }
            Window previous = windows.remove(attempt.previousOwner);
            pendingWindow = null;
            // A new Window is stored under the fresh owner id, so the previous owner's entry,
            // removed just above, cannot collide with it.
            windows.put(owner, new Window(owner, preparedHost, disposer));
            if (activity != null && activity.panelHost() == preparedHost) activity.showReady();
            SinglePanelHost initial = waitingHost;
            waitingHost = null;
            // Input starts at once unless the host belongs to the tracked activity and its panel
            // is hidden; activityResumed then starts it through accepts().
            if (activity == null || activity.panelHost() != preparedHost || activity.panelVisible()) preparedHost.startInput();
            if (previous != null && previous.host != preparedHost) previous.dispose();
            if (initial != null && initial != preparedHost) initial.destroy(false);
            // Once a floating panel owns input, the split activity that does not hold it is
            // closed.
            if (attempt.mode == ModePolicy.Mode.FLOATING && activity != null && activity.panelHost() != preparedHost) activity.finish();
            notifySession();
        });
    }

    private boolean owns(SinglePanelHost candidate) {
        Window current = windows.get(transition.owner());
        return current != null && current.host == candidate;
    }

    private boolean used(SinglePanelHost candidate) {
        // A host counts as in use if it is the committed owner, the waiting host, or the pending
        // host; cleanup paths skip disposing such hosts.
        return owns(candidate) || waitingHost == candidate || pendingWindow != null && pendingWindow.host == candidate;
    }

    boolean accepts(SinglePanelHost candidate) {
        return enabled(app) && owns(candidate) && transition.acceptsInput(transition.owner());
    }

    private boolean current(long requestId) {
        // Also called from connection tasks; it reads only the volatile running and transition
        // fields.
        return running && transition.active() != null && transition.active().id == requestId;
    }

    void windowFailed(long requestId, String message) {
        // Reports and reschedules only when the transition accepts the failure for this request
        // id.
        if (!transition.failed(requestId)) return;
        showRecovery(message);
        schedule();
    }

    void serviceDisconnected() {
        if (!running) return;
        transition.serviceDisconnected();
        // The pending handoff cannot finish without the service, so its window is released unless
        // still in use.
        if (pendingWindow != null) {
            Window stale = pendingWindow;
            pendingWindow = null;
            if (!used(stale.host)) stale.dispose();
        }
        showRecovery(app.getString(R.string.single_connect));
    }

    /**
     * Picks a host to reconnect: the waiting host first, then the recovery owner's window in the
     * RECOVERY stage, or the current owner's otherwise. It reconnects and suspends that host,
     * confirms cleanup if recovering, and then restarts the transition. It probes again when an
     * activity exists so capabilities are refreshed.
     */
    void retry() {
        if (!running) return;
        SinglePanelHost target = waitingHost;
        Window current = windows.get(transition.stage() == ModeTransition.Stage.RECOVERY
                ? transition.recoveryOwnerId() : transition.owner());
        if (target == null && current != null) target = current.host;
        if (target == null) {
            showRecovery(app.getString(R.string.single_connect));
            return;
        }
        SinglePanelHost selected = target;
        long generation = operation;
        selected.prepareConnection(error -> {
            if (!running || generation != operation) return;
            if (error != null) {
                showRecovery(error);
                return;
            }
            // Stage and ids are read before suspend, so the confirmation refers to the recovery
            // that was pending when cleanup began.
            boolean cleaning = transition.stage() == ModeTransition.Stage.RECOVERY;
            long recoveryRequest = transition.recoveryRequestId();
            long recoveryOwner = transition.recoveryOwnerId();
            selected.suspend(suspendError -> {
                if (!running || generation != operation) return;
                if (suspendError != null) {
                    showRecovery(suspendError);
                    return;
                }
                // A refused cleanup confirmation leaves the transition in recovery without
                // retrying.
                if (cleaning && !transition.cleanupConfirmed(recoveryRequest, recoveryOwner)) return;
                transition.retry(now());
                if (activity != null) probe(activity);
                else schedule();
            });
        });
    }

    void activityResumed(SinglePanelActivity source) {
        // Turning the flag off while the activity is in the background ends the whole session on
        // the next resume.
        if (!enabled(app)) {
            end();
            source.finish();
            return;
        }
        activity = source;
        if (accepts(source.panelHost())) source.panelHost().startInput();
        observe(source);
    }

    void activityStopped(SinglePanelActivity source) {
        // A configuration change such as rotation is not a real stop, so the owning host keeps
        // running.
        if (source.isChangingConfigurations()) return;
        if (owns(source.panelHost())) {
            long generation = operation;
            source.panelHost().suspend(error -> {
                if (running && generation == operation && error != null) showRecovery(error);
            });
            // Posting the ongoing notification gives a way back to the panel while it is
            // suspended.
            notifySession();
        }
    }

    void activityDestroyed(SinglePanelActivity source) {
        if (activity == source) activity = null;
        SinglePanelHost candidate = source.panelHost();
        // Releases the host from every slot before destroying it again here, so even an untracked
        // host is destroyed.
        windowDestroyed(candidate);
        if (candidate != null) candidate.destroy(false);
    }

    /**
     * A destroyed pending host is reported to the transition and destroyed. A waiting host is
     * simply destroyed. For committed windows, the transition decides: true destroys the host,
     * false only drops the map entry. The values are copied because the loop may remove entries.
     */
    void windowDestroyed(SinglePanelHost candidate) {
        if (candidate == null) return;
        if (pendingWindow != null && pendingWindow.host == candidate) {
            Window stale = pendingWindow;
            pendingWindow = null;
            transition.windowDestroyed(stale.owner, false);
            candidate.destroy(false);
        }
        if (waitingHost == candidate) {
            waitingHost = null;
            candidate.destroy(false);
        }
        for (Window window : new ArrayList<>(windows.values())) {
            if (window.host != candidate) continue;
            if (transition.windowDestroyed(window.owner, false)) window.host.destroy(false);
            else windows.remove(window.owner);
        }
    }

    private void showRecovery(String message) {
        if (!running) return;
        // Shown inside the activity when it is alive and otherwise left to the session
        // notification.
        if (activity != null && !activity.isDestroyed() && !activity.isFinishing()) activity.showRecovery(message);
        else notifySession();
    }

    private void notifySession() {
        if (!running) return;
        // Without notification access nothing is posted; in floating mode any existing
        // notification is cancelled instead.
        if (!NotificationAccess.canNotify(app)) return;
        if (transition.currentMode() == ModePolicy.Mode.FLOATING) {
            app.getSystemService(NotificationManager.class).cancel(NOTIFICATION);
            return;
        }
        app.getSystemService(NotificationManager.class).notify(NOTIFICATION, notification(app));
    }

    /**
     * Builds the ongoing low-importance notification. Tapping it reopens SinglePanelActivity, and
     * its close action broadcasts CLOSE to PanelCloseReceiver. The channel is created on each
     * call, which Android treats as an update when the channel already exists.
     */
    static Notification notification(Context app) {
        app.getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(CHANNEL,
                app.getString(R.string.single_notification_channel), NotificationManager.IMPORTANCE_LOW));
        PendingIntent open = PendingIntent.getActivity(app, NOTIFICATION,
                new Intent(app, SinglePanelActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent close = PendingIntent.getBroadcast(app, NOTIFICATION + 1,
                new Intent(app, PanelCloseReceiver.class).setAction(CLOSE),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(app, CHANNEL)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(app.getString(R.string.single_notification_title))
                .setContentText(app.getString(R.string.single_notification_return))
                .setContentIntent(open)
                .setOngoing(true)
                .addAction(new Notification.Action.Builder(null,
                        app.getString(R.string.floating_panel_close), close).build())
                .build();
    }

    static void close() {
        ThorApplication.singleScreen().end();
    }

    /**
     * running is cleared and the generation bumped first, so every in-flight callback and
     * connection task sees a stale session. All queued main-handler work, the tick included, is
     * then removed. Hosts are destroyed with true, unlike the false used elsewhere, before their
     * windows are disposed.
     */
    private void end() {
        if (!running) return;
        running = false;
        operation++;
        probing = false;
        capabilitiesReady = false;
        main.removeCallbacksAndMessages(null);
        transition.close();
        if (pendingWindow != null) {
            Window stale = pendingWindow;
            pendingWindow = null;
            stale.host.destroy(true);
            stale.dispose();
        }
        if (waitingHost != null) {
            waitingHost.destroy(true);
            waitingHost = null;
        }
        for (Window window : new ArrayList<>(windows.values())) {
            window.host.destroy(true);
            window.dispose();
        }
        windows.clear();
        FloatingPanelService.stop(app);
        if (activity != null) activity.finish();
        app.getSystemService(NotificationManager.class).cancel(NOTIFICATION);
    }

    /**
     * Uptime is monotonic and ignores wall-clock changes, so attempt deadlines and the handoff
     * window cannot jump.
     */
    private static long now() {
        return SystemClock.uptimeMillis();
    }
}
