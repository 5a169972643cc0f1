/*
 * Runs a one-shot, main-thread attempt that, after boot, waits for Wi-Fi, turns on the
 * adb_wifi_enabled global setting and drives WirelessSetupController until it activates a
 * connection on the port it reports. A single Attempt is held in active. Every entry point bumps a
 * generation counter, and each callback checks current(), so work from a superseded or disabled
 * attempt is dropped. The stored preference gates everything and is set true only after
 * RoutingClient.grantAutoConnect succeeds and the secure-settings permission is held. finish() is
 * the one teardown path and runs the attempt's completion at most once.
 */
package io.github.dalmedex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

final class BootAutoConnect {
    static final String PREF = "bootAutoConnect";
    /**
     * Time allowed, after wireless debugging is switched on, for the controller to report a port;
     * when it runs out the attempt is finished with its controller work cancelled.
     */
    private static final long SEARCH_TIMEOUT_MS = 10_000;
    /**
     * Replaces the search timeout once activate() returns a positive id, and bounds the wait while
     * that activation is running.
     */
    private static final long CONNECT_TIMEOUT_MS = 30_000;
    /**
     * All changes to active and to each Attempt happen on this main-thread handler, which is why
     * active is a plain static with no locking.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Bumped by onBoot and cancelConnection; an Attempt keeps the value it was created with and
     * becomes stale as soon as the counter moves past it.
     */
    private static final AtomicLong generation = new AtomicLong();
    /**
     * Bumped by every enableWithGrant and by cancel(), so only the reply to the newest grant
     * request may change the preference.
     */
    private static final AtomicLong grantGeneration = new AtomicLong();
    private static Attempt active;

    private BootAutoConnect() {
    }

    /**
     * Reads false when the key was never written.
     */
    static boolean enabled(Context context) {
        return AppPreferences.flag(context, PREF, false);
    }

    static boolean hasSecurePermission(Context context) {
        return context.checkSelfPermission("android.permission.WRITE_SECURE_SETTINGS")
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Turns the feature on by default once: only on API 33+, for a paired device whose embedded
     * shell is ready, and only if no choice was ever stored. Writing false first makes
     * contains(PREF) true, so later calls return early even if the grant then fails.
     */
    static void initializeDefault(Context context, RoutingClient.Callback callback) {
        Context app = context.getApplicationContext();
        onMain(() -> {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || !WirelessAdb.wasPaired(app)
                    || !ShellAccess.isEmbeddedReady()
                    || AppPreferences.get(app).contains(PREF)) {
                return;
            }
            AppPreferences.get(app).edit().putBoolean(PREF, false).apply();
            RoutingClient.initialize(app);
            enableWithGrant(app, callback);
        });
    }

    /**
     * Asks the routing service for the grant and stores whether it worked. callback hears at most
     * one result; a reply to a request superseded by a newer enableWithGrant or cancel() is
     * reported as failed and leaves the preference untouched.
     */
    static void enableWithGrant(Context context, RoutingClient.Callback callback) {
        Context app = context.getApplicationContext();
        long request = grantGeneration.incrementAndGet();
        // Below API 33 the feature is stored as off and reported as failed without contacting the
        // service.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            AppPreferences.get(app).edit().putBoolean(PREF, false).apply();
            if (callback != null)
                callback.done(app.getString(R.string.setup_auto_connect_grant_failed));
            return;
        }
        // Only the first invocation of the grant callback is acted on; any repeat is ignored.
        AtomicBoolean claimed = new AtomicBoolean();
        RoutingClient.grantAutoConnect(error -> onMain(() -> {
            if (!claimed.compareAndSet(false, true)) return;
            if (request != grantGeneration.get()) {
                if (callback != null)
                    callback.done(app.getString(R.string.setup_auto_connect_grant_failed));
                return;
            }
            // An error-free reply is not enough; the permission must actually be held now.
            // Example: error null but permission denied stores false and reports the generic
            // failure string.
            boolean granted = error == null && hasSecurePermission(app);
            AppPreferences.get(app).edit().putBoolean(PREF, granted).apply();
            if (callback != null)
                callback.done(granted ? null : (error != null
                        ? error : app.getString(R.string.setup_auto_connect_grant_failed)));
        }));
    }

    /**
     * Enabling stores true only after the grant succeeds; disabling also drops any pending grant
     * reply and running attempt and cancels the scheduled job.
     */
    static void setEnabled(Context context, boolean enabled) {
        if (enabled) {
            enableWithGrant(context, null);
            return;
        }
        cancel();
        AppPreferences.get(context).edit().putBoolean(PREF, false).apply();
        BootAutoConnectJobService.cancel(context);
    }

    static void cancel() {
        grantGeneration.incrementAndGet();
        cancelConnection();
    }

    /**
     * The generation check runs later on the main thread, so an attempt created before this call
     * has a lower generation and is finished with its activation cancelled, while one started
     * afterwards survives.
     */
    static void cancelConnection() {
        long next = generation.incrementAndGet();
        onMain(() -> {
            if (active != null && active.generation < next) finish(active, true);
        });
    }

    static void onBoot(Context context) {
        onBoot(context, () -> { });
    }

    /**
     * completion runs once: right away when there is nothing to do or the request was superseded,
     * otherwise from finish() when the attempt ends. The generation is taken on the caller's
     * thread, so a newer onBoot or cancelConnection arriving before the posted work runs makes
     * this call simply complete.
     */
    static void onBoot(Context context, Runnable completion) {
        Context app = context.getApplicationContext();
        long next = generation.incrementAndGet();
        onMain(() -> {
            if (next != generation.get()) {
                completion.run();
                return;
            }
            // Only one attempt may exist; the previous one is torn down and its activation
            // cancelled before the checks.
            if (active != null) finish(active, true);
            if (!enabled(app) || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                    || !WirelessAdb.wasPaired(app) || !hasSecurePermission(app)
                    || ShellAccess.isEmbeddedReady()) {
                completion.run();
                return;
            }
            Attempt attempt = new Attempt(app, next);
            attempt.completion = completion;
            active = attempt;
            waitWifi(attempt);
        });
    }

    /**
     * Runs inline when already on the main thread, keeping order with the caller; otherwise posts
     * to the main handler.
     */
    private static void onMain(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) action.run();
        else main.post(action);
    }

    /**
     * An attempt is live only while it is still active, no newer generation was issued and the
     * feature is still enabled.
     */
    private static boolean current(Attempt attempt) {
        return active == attempt && attempt.generation == generation.get()
                && enabled(attempt.app);
    }

    /**
     * Connects at once if the active network is already Wi-Fi; otherwise registers a Wi-Fi
     * callback and waits with no timeout until Wi-Fi arrives or the attempt is replaced.
     */
    private static void waitWifi(Attempt attempt) {
        try {
            ConnectivityManager manager = attempt.app.getSystemService(ConnectivityManager.class);
            if (manager == null) {
                finish(attempt, false);
                return;
            }
            attempt.manager = manager;
            Network network = manager.getActiveNetwork();
            NetworkCapabilities capabilities = network == null
                    ? null : manager.getNetworkCapabilities(network);
            if (capabilities != null
                    && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                tryConnect(attempt);
                return;
            }
            attempt.wifiCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    // onAvailable is not called on the main thread, so the work is posted there
                    // and an attempt that is no longer current is finished instead.
                    main.post(() -> {
                        if (!current(attempt)) {
                            finish(attempt, false);
                            return;
                        }
                        // Unregistering before connecting means a further Wi-Fi network becoming
                        // available cannot start a second connect for this attempt.
                        stopWaitingForWifi(attempt);
                        tryConnect(attempt);
                    });
                }
            };
            manager.registerNetworkCallback(new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .build(), attempt.wifiCallback);
        } catch (RuntimeException ex) {
            finish(attempt, false);
        }
    }

    /**
     * Re-checks everything, since Wi-Fi may arrive long after onBoot. Gives up if the controller
     * is busy, then switches wireless debugging on through the global setting, which needs
     * WRITE_SECURE_SETTINGS.
     */
    private static void tryConnect(Attempt attempt) {
        if (!current(attempt) || !hasSecurePermission(attempt.app)) {
            finish(attempt, false);
            return;
        }
        if (ShellAccess.isEmbeddedReady()) {
            finish(attempt, false);
            return;
        }
        WirelessSetupController controller = WirelessSetupController.get(attempt.app);
        if (controller.busy()) {
            finish(attempt, false);
            return;
        }
        try {
            // Both the write and a read-back must report 1; a true return from putInt alone is not
            // taken as enough.
            if (!Settings.Global.putInt(attempt.app.getContentResolver(), "adb_wifi_enabled", 1)
                    || Settings.Global.getInt(attempt.app.getContentResolver(),
                    "adb_wifi_enabled", 0) != 1) {
                finish(attempt, false);
                return;
            }
        } catch (RuntimeException ex) {
            finish(attempt, false);
            return;
        }
        // The listener instance is kept so finish() can detach exactly this one.
        attempt.controller = controller;
        attempt.listener = () -> connectionChanged(attempt);
        setTimeout(attempt, SEARCH_TIMEOUT_MS);
        controller.attach(attempt.listener);
    }

    /**
     * Handles every controller change. Before activation it waits for a positive port and
     * activates it; afterwards it only watches isRunning and ends without cancelling once the
     * activation stops. Example: port 0 returns and waits; port 37000 gives id 3, the 30 s timeout
     * starts, and the recursive call checks isRunning(3).
     */
    private static void connectionChanged(Attempt attempt) {
        // submitting makes a change reported while activate() is still running get ignored instead
        // of activating twice.
        if (!current(attempt) || attempt.submitting) return;
        WirelessSetupController controller = attempt.controller;
        if (attempt.activation > 0) {
            if (!controller.isRunning(attempt.activation)) finish(attempt, false);
            return;
        }
        // The embedded shell becoming ready, or the controller being taken by other work, ends the
        // attempt.
        if (ShellAccess.isEmbeddedReady() || controller.busy()) {
            finish(attempt, false);
            return;
        }
        int port = controller.connectionPort();
        if (port <= 0) return;
        attempt.submitting = true;
        try {
            attempt.activation = controller.activate(port);
        } finally {
            attempt.submitting = false;
        }
        // A non-positive id means the activation was refused.
        if (attempt.activation <= 0) {
            finish(attempt, false);
            return;
        }
        setTimeout(attempt, CONNECT_TIMEOUT_MS);
        // Checking again at once catches an activation that already stopped before any further
        // change is reported.
        connectionChanged(attempt);
    }

    /**
     * Removes any earlier timeout first, so the search timeout is dropped when the connect timeout
     * is armed. When it fires it acts only if the attempt is still active, and then cancels the
     * activation.
     */
    private static void setTimeout(Attempt attempt, long timeoutMs) {
        if (attempt.timeout != null) main.removeCallbacks(attempt.timeout);
        attempt.timeout = () -> {
            if (active == attempt) finish(attempt, true);
        };
        main.postDelayed(attempt.timeout, timeoutMs);
    }

    /**
     * Nulls wifiCallback after unregistering, so repeated calls from finish() and from the Wi-Fi
     * callback do nothing more.
     */
    private static void stopWaitingForWifi(Attempt attempt) {
        if (attempt.wifiCallback == null) return;
        try {
            attempt.manager.unregisterNetworkCallback(attempt.wifiCallback);
        } catch (RuntimeException ignored) {
            // Best effort.
        }
        attempt.wifiCallback = null;
    }

    /**
     * May run more than once for the same attempt; completion is cleared before it runs, so it
     * fires once. cancelController is true for timeouts and replacement, false when the attempt
     * ends on its own or a check fails.
     */
    private static void finish(Attempt attempt, boolean cancelController) {
        // Clears active only if it still points here, so finishing a stale attempt never drops a
        // newer one.
        if (active == attempt) active = null;
        stopWaitingForWifi(attempt);
        if (attempt.timeout != null) main.removeCallbacks(attempt.timeout);
        if (attempt.controller != null) {
            if (attempt.listener != null) attempt.controller.detach(attempt.listener);
            if (cancelController && attempt.activation > 0)
                attempt.controller.cancel(attempt.activation);
        }
        Runnable completion = attempt.completion;
        attempt.completion = null;
        if (completion != null) completion.run();
    }

    /**
     * A boot broadcast only schedules the job; the attempt itself starts from the job once Wi-Fi
     * is available.
     */
    public static final class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || !Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))
                return;
            BootAutoConnectJobService.schedule(context);
        }
    }

    /**
     * manager and wifiCallback are set while waiting for Wi-Fi; controller, listener and timeout once
     * connecting. activation stays 0 until activate() returns a positive id.
     */
    private static final class Attempt {
        final Context app;
        final long generation;
        ConnectivityManager manager;
        ConnectivityManager.NetworkCallback wifiCallback;
        WirelessSetupController controller;
        WirelessSetupController.Listener listener;
        Runnable timeout;
        Runnable completion;
        long activation;
        boolean submitting;

        Attempt(Context app, long generation) {
            this.app = app;
            this.generation = generation;
        }
    }
}
