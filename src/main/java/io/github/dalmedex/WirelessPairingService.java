/*
 * Runs a short-lived foreground service that leads wireless debugging pairing from a notification.
 * The static start and cancel methods set the shared requested token and publish State snapshots
 * to observers. onStartCommand accepts only a START intent carrying that token, and begin then
 * attaches to the WirelessSetupController and posts the notification. Controller changes, typed
 * replies and two delayed timeouts all go through connectionChanged or finish, which either
 * rebuild the notification with freshly revoked action intents or tear the run down. Every ending
 * passes through finish, which publishes the final inactive State only while the published State
 * is still this run's active one.
 */
package io.github.dalmedex;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class WirelessPairingService extends Service {
    static final String CHANNEL = "wireless-pairing";
    static final String REPLY_KEY = "pairing-code";
    private static final String START = "io.github.dalmedex.PAIRING_START";
    private static final String REPLY = "io.github.dalmedex.PAIRING_REPLY";
    private static final String CANCEL = "io.github.dalmedex.PAIRING_CANCEL";
    private static final int NOTIFICATION = 7105;
    private static final long TIMEOUT_MS = 150_000L;
    /**
     * Observers are shared by every caller. publish iterates over a copy, so an observer may
     * unobserve itself while it is being run.
     */
    private static final Set<Runnable> observers = new HashSet<>();
    /**
     * Token of the only run the service will honor. start sets it, and cancel and finish clear it,
     * so intents carrying an older token are dropped in onStartCommand.
     */
    private static String requested;

    /**
     * Immutable snapshot read through state(). active means a run was requested or is running,
     * ready becomes true once the foreground notification is up, and error holds a string resource
     * id, or 0 for none.
     */
    static final class State {
        final String request;
        final boolean active;
        final boolean ready;
        final int error;

        State(String request, boolean active, boolean ready, int error) {
            this.request = request;
            this.active = active;
            this.ready = ready;
            this.error = error;
        }
    }

    private static State state = new State(null, false, false, 0);

    private final Handler main = new Handler(Looper.getMainLooper());
    private final WirelessSetupController.Listener changed = this::connectionChanged;
    private final Runnable timeout = () -> finish(R.string.pairing_timeout, true);
    /**
     * Ten seconds after begin, switches the text to the manual-needed message. It changes nothing
     * if the run ended, an operation started, or the controller already reports either port.
     */
    private final Runnable searchTimeout = () -> {
        if (this.session == null || this.operation != 0 || this.controller.pairingPort() > 0
                || this.controller.connectionPort() > 0) {
            return;
        }
        message = R.string.pairing_manual_needed;
        updateNotification();
    };

    private WirelessSetupController controller;
    private String request;
    private String session;
    private long revision;
    private long operation;
    private boolean reconnectAttempted;
    private boolean pairingOperation;
    private boolean submitting;
    private boolean attached;
    private boolean started;
    private int message;
    private int replyPort;
    private PendingIntent replyAction;
    private PendingIntent cancelAction;
    private PendingIntent contentAction;

    static State state() {
        return state;
    }

    static void observe(Runnable observer) {
        observers.add(observer);
    }

    static void unobserve(Runnable observer) {
        observers.remove(observer);
    }

    /**
     * Re-creating an existing channel does not raise its importance, so reading the channel back
     * detects one the user switched off (IMPORTANCE_NONE). Any runtime failure counts as
     * unavailable.
     */
    static boolean notificationsAvailable(Context context) {
        if (!NotificationAccess.canNotify(context)) return false;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return false;
        try {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                    context.getString(R.string.pairing_channel),
                    NotificationManager.IMPORTANCE_HIGH));
            NotificationChannel channel = manager.getNotificationChannel(CHANNEL);
            return channel != null && channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Returns the request token, or null when below Android R or notifications are unusable. While
     * a run is active, the existing token is returned, so repeated calls share one run.
     */
    static String start(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R
                || !notificationsAvailable(context)) return null;
        if (state.active) return state.request;
        String next = UUID.randomUUID().toString();
        requested = next;
        // Published before the service launches, so observers see active at once. If the launch
        // throws, the same token is republished inactive with the start-failed error.
        publish(new State(next, true, false, 0));
        try {
            context.startForegroundService(new Intent(context, WirelessPairingService.class)
                    .setAction(START)
                    .putExtra("request", next));
        } catch (RuntimeException ignored) {
            requested = null;
            publish(new State(next, false, false, R.string.pairing_start_failed));
            return null;
        }
        return next;
    }

    /**
     * Clears requested before stopping, so START or reply intents still in flight are rejected by
     * onStartCommand.
     */
    static void cancel(Context context) {
        State current = state;
        if (!current.active) return;
        requested = null;
        context.stopService(new Intent(context, WirelessPairingService.class));
        publish(new State(current.request, false, false, 0));
    }

    /**
     * Replaces the shared state and runs observers synchronously on the calling thread.
     */
    private static void publish(State next) {
        state = next;
        for (Runnable observer : new HashSet<>(observers)) observer.run();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as a restart and ends the run with the restart-needed message.
        if (intent == null) {
            finish(R.string.pairing_restart_needed, true);
            return START_NOT_STICKY;
        }
        String action = intent.getAction();
        if (START.equals(action)) {
            String next = intent.getStringExtra("request");
            clearReply(intent);
            // A START whose token is stale or cancelled is ignored. The service stops itself only
            // when no session is running, so an active run survives.
            if (next == null || !next.equals(requested)) {
                if (session == null) stopSelf();
                return START_NOT_STICKY;
            }
            // A repeated START for the running token changes nothing.
            if (session == null) begin(next);
            return START_NOT_STICKY;
        }
        // Reply and cancel intents are honored only while a session exists and its request is
        // still the requested one.
        if (session == null || request == null || !request.equals(requested)) {
            clearReply(intent);
            stopSelf();
            return START_NOT_STICKY;
        }
        // The data URI embeds session and revision, so an action from an older notification is
        // dropped. For example, once revision is 2, a tap carrying .../PAIRING_CANCEL/1 is
        // ignored.
        if (!intentUri(action).equals(intent.getDataString())) {
            clearReply(intent);
            return START_NOT_STICKY;
        }
        if (CANCEL.equals(action)) {
            clearReply(intent);
            finish(0, true);
        } else if (REPLY.equals(action)) {
            Bundle results = RemoteInput.getResultsFromIntent(intent);
            CharSequence code = results == null ? null : results.getCharSequence(REPLY_KEY);
            // A missing reply becomes an empty string, which WirelessSetupForm.code then judges.
            String value = code == null ? "" : code.toString();
            clearReply(intent);
            submit(value);
        } else {
            clearReply(intent);
        }
        return START_NOT_STICKY;
    }

    /**
     * Sets message before the first notification is built, because notification() reads it.
     */
    private void begin(String next) {
        request = next;
        session = UUID.randomUUID().toString();
        reconnectAttempted = false;
        pairingOperation = false;
        controller = WirelessSetupController.get(this);
        message = controller.pairingPort() > 0 ? R.string.pairing_enter_code
                : R.string.pairing_searching;
        try {
            Notification notification = notification();
            // From Android 14 a foreground type is required. The short-service type lets the
            // system end the run through onTimeout.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(NOTIFICATION, notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE);
            } else {
                startForeground(NOTIFICATION, notification);
            }
            // started must be true before updateNotification will post anything.
            started = true;
            // Checked only once in the foreground, because a service launched by
            // startForegroundService that stops before startForeground crashes the app. Ends with
            // abort false, because no controller operation exists yet to cancel.
            if (!notificationsAvailable(this) || controller.busy()) {
                finish(R.string.pairing_start_failed, false);
                return;
            }
            main.postDelayed(timeout, TIMEOUT_MS);
            main.postDelayed(searchTimeout, 10_000);
            attached = true;
            controller.attach(changed);
            // If finish ran during attach, session is null and no ready state is published.
            if (session != null) publish(new State(request, true, true, 0));
        } catch (RuntimeException ignored) {
            finish(R.string.pairing_start_failed, true);
        }
    }

    private void submit(String value) {
        // Ignored while an operation exists or the controller is busy. An invalid code keeps the
        // run alive and only changes the text.
        if (operation > 0 || controller.busy()) return;
        String code;
        try {
            code = WirelessSetupForm.code(value);
        } catch (IllegalArgumentException ignored) {
            message = R.string.pairing_invalid_code;
            updateNotification();
            return;
        }
        int port = controller.pairingPort();
        // A code is sent only to the port the reply action was built for. If the action was built
        // for port 37000 and the controller now reports 41000, the notification is refreshed
        // instead.
        if (port <= 0 || port != replyPort) {
            connectionChanged();
            return;
        }
        // submitting makes connectionChanged return early while pair is running. The finally block
        // clears it even if pair throws.
        submitting = true;
        try {
            pairingOperation = true;
            operation = controller.pair(port, code, controller.connectionPort());
        } finally {
            submitting = false;
        }
        // A non-positive id means the controller did not start pairing.
        if (operation <= 0) {
            finish(R.string.pairing_start_failed, false);
            return;
        }
        message = R.string.pairing_connecting;
        updateNotification();
        connectionChanged();
    }

    /**
     * Decides the next step from controller state. It waits on a running operation, finishes on a
     * connection, and on a failed pairing or a missing connection port ends with an error. A
     * failed reconnect only resets operation, so pairing can be offered next.
     */
    private void connectionChanged() {
        if (session == null || submitting) return;
        if (!notificationsAvailable(this)) {
            finish(R.string.pairing_notifications_blocked, true);
            return;
        }
        if (operation > 0) {
            if (controller.isRunning(operation)) return;
            if (controller.isConnected(operation)) {
                finish(0, false);
                return;
            }
            if (pairingOperation || controller.needsConnectionPort()) {
                finish(controller.needsConnectionPort() ? R.string.pairing_manual_needed
                        : R.string.pairing_failed, false);
                return;
            }
            operation = 0;
        }
        // With embedded shell access already ready, nothing remains to pair, so the run ends
        // without error.
        if (ShellAccess.isEmbeddedReady()) {
            finish(0, false);
            return;
        }
        if (controller.busy()) {
            finish(R.string.pairing_start_failed, false);
            return;
        }
        // A device paired before that only advertises a connection port gets one reconnect
        // attempt. reconnectAttempted stops it from repeating after a failure.
        if (!reconnectAttempted && controller.wasPaired() && controller.pairingPort() <= 0
                && controller.connectionPort() > 0) {
            reconnectAttempted = true;
            submitting = true;
            try {
                operation = controller.activate(controller.connectionPort());
            } finally {
                submitting = false;
            }
            message = R.string.pairing_connecting;
            if (operation <= 0) {
                finish(R.string.pairing_start_failed, false);
                return;
            }
        } else {
            int port = controller.pairingPort();
            // The notification already offers a reply for this port. Rebuilding it would revoke
            // the reply intent the user may be typing into.
            if (port > 0 && port == replyPort) return;
            message = port > 0 ? R.string.pairing_enter_code
                    : controller.discoveryFailed() ? R.string.pairing_manual_needed
                    : R.string.pairing_searching;
        }
        updateNotification();
    }

    private String intentUri(String action) {
        return "thor-pairing://" + session + "/" + action + "/" + revision;
    }

    private PendingIntent action(String action, boolean reply) {
        Intent intent = new Intent(this, WirelessPairingService.class)
                .setAction(action)
                .setData(Uri.parse(intentUri(action)));
        // FLAG_CANCEL_CURRENT with request code 0 works because each action's data URI differs by
        // action, session and revision.
        int flags = PendingIntent.FLAG_CANCEL_CURRENT;
        if (reply) {
            // Remote input replies need a mutable intent to carry the typed text.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                flags |= PendingIntent.FLAG_MUTABLE;
            }
        } else {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getService(this, 0, intent, flags);
    }

    /**
     * Revokes the previous actions and advances revision before creating new ones, so no earlier
     * intent still matches intentUri.
     */
    private Notification notification() {
        revokeActions();
        ++revision;
        cancelAction = action(CANCEL, false);
        // The content intent is only cancelled in finish, not on each rebuild.
        contentAction = PendingIntent.getActivity(this, NOTIFICATION,
                new Intent(this, SetupActivity.class)
                        .putExtra("experimentalSingleScreen", true)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_settings)
                .setContentTitle(getString(R.string.pairing_title))
                .setContentText(getString(message))
                .setContentIntent(contentAction)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setVisibility(Notification.VISIBILITY_SECRET)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setAllowSystemGeneratedContextualActions(false)
                .addAction(new Notification.Action.Builder(null, getString(R.string.pairing_cancel),
                        cancelAction).build());
        // A reply action is offered only when no operation exists and a pairing port is known.
        // replyPort records that port for submit and connectionChanged.
        replyPort = operation == 0 ? controller.pairingPort() : 0;
        if (replyPort > 0) {
            replyAction = action(REPLY, true);
            RemoteInput input = new RemoteInput.Builder(REPLY_KEY)
                    .setLabel(getString(R.string.pairing_code))
                    .setAllowFreeFormInput(true)
                    .build();
            builder.addAction(new Notification.Action.Builder(null, getString(R.string.pairing_reply),
                    replyAction).addRemoteInput(input).setAllowGeneratedReplies(false).build());
        }
        return builder.build();
    }

    private void updateNotification() {
        // Does nothing before the foreground start or after finish. A failed post is treated as
        // notifications being blocked.
        if (session == null || !started) return;
        try {
            getSystemService(NotificationManager.class).notify(NOTIFICATION, notification());
        } catch (RuntimeException ignored) {
            finish(R.string.pairing_notifications_blocked, true);
        }
    }

    private void revokeActions() {
        if (replyAction != null) replyAction.cancel();
        if (cancelAction != null) cancelAction.cancel();
        // Resetting replyPort makes submit refuse codes until a new notification records a port.
        replyPort = 0;
        replyAction = null;
        cancelAction = null;
    }

    private static void clearReply(Intent intent) {
        // Removes the typed code and all extras from the delivered intent.
        intent.setClipData(null);
        intent.replaceExtras((Bundle) null);
    }

    /**
     * Safe to call repeatedly. Later calls find request null and publish nothing. abort cancels a
     * pending controller operation, and both timeouts are removed. The comparison with
     * state.request keeps a newer run's state from being overwritten, and the active check keeps
     * the final state cancel already published.
     */
    private void finish(int failure, boolean abort) {
        String finished = request;
        session = null;
        main.removeCallbacksAndMessages(null);
        revokeActions();
        if (contentAction != null) contentAction.cancel();
        contentAction = null;
        if (controller != null) {
            if (attached) controller.detach(changed);
            attached = false;
            if (abort && operation > 0) controller.cancel(operation);
        }
        operation = 0;
        if (started) stopForeground(Service.STOP_FOREGROUND_REMOVE);
        started = false;
        if (finished != null && state.active && finished.equals(state.request)) {
            requested = null;
            publish(new State(finished, false, false, failure));
        }
        request = null;
        stopSelf();
    }

    @Override
    public void onTimeout(int startId) {
        // Called when the system's short-service time limit runs out.
        finish(R.string.pairing_timeout, true);
    }

    @Override
    public void onDestroy() {
        // Runs after every stop. When finish already ran, request is null, so no second state is
        // published.
        finish(R.string.pairing_restart_needed, true);
        super.onDestroy();
    }
}
