/*
 * Gives the rest of the app one static entry point to the panel session. Lifecycle calls such as
 * bind, handoff, detach, save and connect go straight to the PanelRuntime returned by
 * ThorApplication.panelRuntime(). Keyboard and editor events are passed on to whichever Host that
 * runtime currently reports. Runtime and host are looked up afresh on every call, so nothing is
 * cached here and a host swap takes effect at once. When no host is bound, boolean queries answer
 * false and notifications are dropped.
 */
package io.github.dalmedex;

import android.content.Context;

import java.util.function.BooleanSupplier;

final class PanelSession {
    private PanelSession() {
    }

    private static PanelRuntime runtime() {
        return ThorApplication.panelRuntime();
    }

    interface Completion {
        void done(String error);
    }

    /**
     * Callbacks a bound panel owner implements, and the defaulted ones may be left out. A host
     * that keeps the default panelDisplayId of INVALID_DISPLAY can never pass the upper-panel
     * check, because that check needs a remote id of zero or more.
     */
    interface Host {
        default void onPanelConnecting() {
        }

        default void onPanelConnected(Bridge bridge, String status, boolean hasLocalEditor) {
        }

        default void onPanelDisconnected(String status) {
        }

        default void relinquishInput() {
        }

        default boolean acceptsDisplayRoute(int remoteDisplay, int panelDisplay) {
            return true;
        }

        default int panelDisplayId() {
            return android.view.Display.INVALID_DISPLAY;
        }

        default void upperWindowChanged() {
        }

        boolean offerRemotePackage(String packageName);

        void onKeyboardVisibility(boolean visible, int editorDisplay);

        boolean restoreInputMode();

        boolean acceptsInputMethod(String imeId);

        boolean forwardEditor(String packageName, String imeId);

        void editorForwarded(String packageName);

        boolean acceptsEditorForward(String packageName);

        BooleanSupplier editorForwardGuard(String packageName);

        boolean blocksEditorForward(String packageName);

        void localKeyboardShown(String packageName);

        void editorForwardFailed(String packageName, String reason);
    }

    static void bind(Host host) {
        runtime().bind(host);
    }

    static void handoff(Host host, Completion completion) {
        runtime().handoff(host, completion);
    }

    static void handoff(Host host, BooleanSupplier proceed, Completion completion) {
        runtime().handoff(host, proceed, completion);
    }

    /**
     * unbind and end both detach without keeping the bridge; only detach lets the caller choose to
     * keep it.
     */
    static boolean unbind(Host host) {
        return detach(host, false);
    }

    static boolean end(Host host) {
        return detach(host, false);
    }

    static boolean detach(Host host, boolean keepBridge) {
        return runtime().detach(host, keepBridge);
    }

    static boolean canEnd(int generation) {
        return runtime().canEnd(generation);
    }

    static boolean isActive() {
        return runtime().isActive();
    }

    static int generation() {
        return runtime().generation();
    }

    static Host host() {
        return runtime().host();
    }

    /**
     * Keeps the panel and remote ids of the current route but relabels its source as GENERIC_DUAL
     * when the upper panel is in use; otherwise the route is returned unchanged.
     */
    static PanelRegionPolicy.Route inputRoute(Context context) {
        PanelRegionPolicy.Route route = Displays.panelRoute(context);
        return usesUpperPanel(context, route)
                ? new PanelRegionPolicy.Route(
                route.panelId, route.remoteId, PanelRegionPolicy.RouteSource.GENERIC_DUAL)
                : route;
    }

    static boolean usesUpperPanel(Context context) {
        return host() != null
                && usesUpperPanel(context, Displays.panelRoute(context));
    }

    /**
     * True only when all of these hold: the remote display id is valid, it differs from the panel
     * display, the host reports that same display, and the device is a dual handheld. Example:
     * panelId 0, remoteId 2 and host.panelDisplayId() 2 pass, while remoteId -1, or remoteId equal
     * to panelId, fails.
     */
    private static boolean usesUpperPanel(
            Context context,
            PanelRegionPolicy.Route route) {
        Host host = host();
        return host != null
                && route.remoteId >= 0
                && route.remoteId != route.panelId
                && host.panelDisplayId() == route.remoteId
                && AppDisplayPlacement.dualHandheld(context);
    }

    static PanelRuntime.Snapshot state() {
        return runtime().state();
    }

    static void save(
            Host host,
            int mode,
            boolean localKeyboard,
            String remotePackage,
            String preferredIme,
            String temporaryIme) {
        runtime().save(host, mode, localKeyboard, remotePackage, preferredIme, temporaryIme);
    }

    static void setMode(Host host, int mode) {
        runtime().setMode(host, mode);
    }

    static void setKeepSessionOnHome(boolean keep) {
        runtime().setKeepSessionOnHome(keep);
    }

    static boolean keepSessionOnHome() {
        return runtime().keepSessionOnHome();
    }

    static void connect() {
        runtime().connect();
    }

    static Bridge bridge() {
        return runtime().bridge();
    }

    static void upperWindowChanged() {
        Host host = host();
        if (host != null) host.upperWindowChanged();
    }

    /**
     * Reports whether the bound host took the package; false when no host is bound.
     */
    static boolean remoteOpened(String packageName) {
        Host host = host();
        return host != null && host.offerRemotePackage(packageName);
    }

    static void keyboardVisibility(boolean visible, int editorDisplay) {
        Host host = host();
        if (host != null) host.onKeyboardVisibility(visible, editorDisplay);
    }

    static boolean restoreInputMode() {
        Host host = host();
        return host != null && host.restoreInputMode();
    }

    static boolean acceptsInputMethod(String imeId) {
        Host host = host();
        return host != null && host.acceptsInputMethod(imeId);
    }

    static boolean forwardEditor(String packageName, String imeId) {
        Host host = host();
        return host != null && host.forwardEditor(packageName, imeId);
    }

    static void editorForwarded(String packageName) {
        Host host = host();
        if (host != null) host.editorForwarded(packageName);
    }

    static boolean acceptsEditorForward(String packageName) {
        Host host = host();
        return host != null && host.acceptsEditorForward(packageName);
    }


    /**
     * The returned guard captures the host and generation seen now. It stays true only while that
     * same host is still bound, no new generation has begun, and the host's own guard agrees. So a
     * guard kept past a rebind or a new session reports false, and with no host it is always
     * false.
     */
    static BooleanSupplier editorForwardGuard(String packageName) {
        Host host = host();
        if (host == null) return () -> false;
        int hostGeneration = generation();
        BooleanSupplier delegate = host.editorForwardGuard(packageName);
        return () -> host() == host
                && generation() == hostGeneration
                && delegate.getAsBoolean();
    }

    static boolean blocksEditorForward(String packageName) {
        Host host = host();
        return host != null && host.blocksEditorForward(packageName);
    }

    static void localKeyboardShown(String packageName) {
        Host host = host();
        if (host != null) host.localKeyboardShown(packageName);
    }

    static void editorForwardFailed(String packageName, String reason) {
        Host host = host();
        if (host != null) host.editorForwardFailed(packageName, reason);
    }
}
