/*
 * Keeps the panel session shared between hosts: which Host owns the panel, a saved Snapshot of its
 * settings, and the single Connection to the control service. Handing the panel to another host
 * first releases the service through the connection, and binds the new host only if nothing
 * changed meanwhile. Two counters guard that asynchronous work, and service events are forwarded
 * to whichever host is bound when they arrive.
 */
package io.github.dalmedex;

import java.util.function.BooleanSupplier;

final class PanelRuntime {
    interface Connection {
        void connect();
        Bridge bridge();
        void release(PanelSession.Completion done);
        void end(int expectedGeneration);
    }

    static final class Snapshot {
        final int mode;
        final int selectedPage;
        final boolean localKeyboard;
        final String remotePackage;
        final String preferredIme;
        final String temporaryIme;

        Snapshot(int mode, int selectedPage, boolean localKeyboard, String remotePackage,
                 String preferredIme, String temporaryIme) {
            this.mode = mode;
            this.selectedPage = selectedPage;
            this.localKeyboard = localKeyboard;
            this.remotePackage = remotePackage;
            this.preferredIme = preferredIme;
            this.temporaryIme = temporaryIme;
        }
    }

    /**
     * The starting Snapshot: mode 0, page 0, no local keyboard, a fixed remote package and
     * preferred IME.
     */
    private static Snapshot defaults() {
        return new Snapshot(0,
                0, false, "com.netease.uuremote",
                "com.tencent.wetype/.plugin.hld.WxHldService", null);
    }

    private volatile PanelSession.Host host;
    /**
     * Changes on every bind and detach; canEnd compares against it, so an end for an older session
     * is refused.
     */
    private volatile int generation;
    /**
     * True while a host is bound or after a detach with rememberSession; connect does nothing
     * while false.
     */
    private volatile boolean active;
    private Snapshot state = defaults();
    private Connection connection;
    private boolean keepSessionOnHome;
    /**
     * Also bumped by every handoff, so only the latest handoff's release completion may bind its
     * host.
     */
    private int handoffGeneration;

    synchronized void attachConnection(Connection connection) {
        if (this.connection != null)
            throw new IllegalStateException("Connection already attached");
        this.connection = connection;
    }

    synchronized void bind(PanelSession.Host next) {
        if (next == null)
            throw new IllegalArgumentException("Missing panel host");
        if (host == next)
            return;
        // The outgoing host gives up input before the new one takes over.
        if (host != null)
            host.relinquishInput();
        host = next;
        active = true;
        generation++;
        handoffGeneration++;
    }

    void handoff(PanelSession.Host next, PanelSession.Completion done) {
        handoff(next, () -> true, done);
    }

    void handoff(PanelSession.Host next, BooleanSupplier active, PanelSession.Completion done) {
        PanelSession.Host previous;
        int owner;
        Connection link;
        synchronized (this) {
            if (next == null)
                throw new IllegalArgumentException("Missing panel host");
            if (!active.getAsBoolean()) {
                done.done("面板切换已取消");
                return;
            }
            previous = host;
            // With no host and no connected bridge there is nothing to release, so the new host
            // binds at once.
            if (previous == null && (connection == null || connection.bridge() == null)) {
                bind(next);
                done.done(null);
                return;
            }
            // Claims this handoff; any later bind, detach or handoff invalidates it.
            owner = ++handoffGeneration;
            link = connection;
            if (previous != null)
                previous.relinquishInput();
        }
        if (link == null) {
            done.done("控制服务尚未连接");
            return;
        }
        // The release runs outside the lock; its completion re-checks the claim, the previous
        // host, the active flag and the caller's condition before binding.
        link.release(failure -> {
            synchronized (PanelRuntime.this) {
                boolean current = owner == handoffGeneration
                        && host == previous && this.active && active.getAsBoolean();
                if (!current) {
                    done.done("面板切换已取消");
                    return;
                }
                // A failed release leaves the previous host unbound and passes the failure message
                // on.
                if (failure == null)
                    bind(next);
            }
            done.done(failure);
        });
    }

    boolean detach(PanelSession.Host owner, boolean rememberSession) {
        int discarded;
        Connection endpoint;
        synchronized (this) {
            if (host != owner)
                return false;
            host = null;
            // Remembering keeps active true, so connect still works and canEnd refuses the
            // discarded generation.
            active = rememberSession;
            discarded = ++generation;
            handoffGeneration++;
            endpoint = connection;
            if (!rememberSession) {
                state = defaults();
                keepSessionOnHome = false;
            }
        }
        // End only the captured generation.
        if (!rememberSession && endpoint != null)
            endpoint.end(discarded);
        // True means the session was ended, not just detached.
        return !rememberSession;
    }

    synchronized boolean canEnd(int session) {
        // A bind after detach changes generation and sets active, so a late end is refused.
        return generation == session && !active;
    }

    boolean isActive() {
        return active;
    }

    int generation() {
        return generation;
    }

    PanelSession.Host host() {
        return host;
    }

    synchronized Snapshot state() {
        return state;
    }

    synchronized void save(PanelSession.Host owner, int mode, boolean localKeyboard,
                           String remote, String preferredIme, String temporaryIme) {
        if (owner != host || mode < 0
                || mode > 2)
            return;
        // Modes 0 and 1 double as the selected page; mode 2 keeps the old page, e.g. page 1
        // followed by mode 2 stays page 1.
        int selectedPage = mode == 2 ? state.selectedPage : mode;
        state = new Snapshot(mode, selectedPage, localKeyboard, remote, preferredIme, temporaryIme);
    }

    synchronized void setMode(PanelSession.Host owner, int mode) {
        // Rewrites only the mode and keeps the other saved fields; save's owner check still
        // applies.
        save(owner, mode, state.localKeyboard, state.remotePackage,
                state.preferredIme, state.temporaryIme);
    }

    synchronized void setKeepSessionOnHome(boolean keep) {
        keepSessionOnHome = keep;
    }

    synchronized boolean keepSessionOnHome() {
        return keepSessionOnHome;
    }

    void connect() {
        Connection link;
        synchronized (this) {
            link = connection;
        }
        if (link != null && active)
            link.connect();
    }

    Bridge bridge() {
        Connection link;
        synchronized (this) {
            link = connection;
        }
        return link == null ? null : link.bridge();
    }

    void connecting() {
        // host is read once into a local, so the null check and the call see the same host.
        PanelSession.Host target = host;
        if (target != null)
            target.onPanelConnecting();
    }

    void connected(Bridge bridge, String status, boolean hasLocalEditor) {
        PanelSession.Host target = host;
        if (target != null)
            target.onPanelConnected(bridge, status, hasLocalEditor);
    }

    void disconnected(String reason) {
        PanelSession.Host target = host;
        if (target != null)
            target.onPanelDisconnected(reason);
    }
}
