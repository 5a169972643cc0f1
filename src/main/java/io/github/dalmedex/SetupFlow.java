/*
 * Maps a Snapshot of setup conditions to a Result: the page to show, its step number and the step
 * total, the primary and secondary buttons, and which optional panels appear. decide checks cases
 * in a fixed order. SINGLE devices go first, then a ready wireless-only setup, then a paired
 * device after a completed guide, then an unready service. Keyboard state then picks the
 * lower-input, done or IME page. Everything is static and reads only the snapshot, so equal input
 * always gives an equal Result. stepOf and stepCount are shared with SetupGuideNavigation.
 */
package io.github.dalmedex;

/** Pure wireless setup state machine. */
final class SetupFlow {
    static final long SEARCH_TIMEOUT_MS = 10_000L;

    enum DeviceKind { THOR, SINGLE }
    enum Page { ENABLE_WIRELESS, PAIR_CODE, PICK_IME, LOWER_INPUT, DONE, RECONNECT, PICK_REMOTE }
    enum Action {
        NONE, OPEN_WIRELESS_SETTINGS, OPEN_DEVELOPER_OPTIONS, OPEN_SYSTEM_SETTINGS,
        USE_SHIZUKU, RETRY_SEARCH, ENTER_MANUAL_PORTS, CANCEL_CONNECT,
        SUBMIT_PAIR, START_SERVICE, ENABLE_OTHER_IME, CHOOSE_IME,
        ENABLE_LOWER_INPUT, SKIP_LOWER_INPUT, OPEN_TOUCHPAD,
        TOGGLE_AUTO_CONNECT, RECONNECT, START_BACKGROUND_PAIRING,
        CANCEL_BACKGROUND_PAIRING, IN_APP_PAIRING, PICK_REMOTE_APP,
        VIEW_RECOVERY
    }

    /**
     * Mutable input filled in by callers. A null snapshot is replaced by defaults: a THOR device
     * with every flag false and both ports 0.
     */
    static final class Snapshot {
        DeviceKind device = DeviceKind.THOR;
        boolean serviceReady;
        boolean pairedCredentials;
        boolean authInvalid;
        boolean connecting;
        boolean lateResult;
        boolean searchFailed;
        boolean searchTimedOut;
        boolean manualPortMode;
        boolean propertyFallback;
        /**
         * A port counts as discovered only when it is greater than 0.
         */
        int pairingPort;
        int connectionPort;
        boolean hasKeyboard;
        boolean chooseKeyboard;
        boolean singleInApp;
        boolean backgroundPairing;
        boolean remoteSelected;
        boolean lowerInputDecided;
        boolean lowerInputEnabled;
        boolean lowerDisplayAvailable;
        boolean autoConnectEnabled;
        boolean writeSecureGranted;
        boolean androidBelow11;
        boolean developerOptionsEnabled;
        boolean shizukuRunning;
        boolean provisionIncomplete;
        boolean guideCompleted;
        boolean wirelessOnly;
    }

    static final class Result {
        final Page page;
        final int step;
        final int stepCount;
        final Action primary;
        final Action secondary;
        final boolean showManualPorts;
        final boolean showPairFields;
        final boolean showRecovery;
        final boolean showAutoConnect;
        final boolean canCancel;
        Result(Page page, int step, int stepCount, Action primary, Action secondary,
               boolean manual, boolean pairFields, boolean recovery, boolean autoConnect,
               boolean cancel) {
            this.page = page;
            this.step = step;
            this.stepCount = stepCount;
            this.primary = primary;
            this.secondary = secondary;
            showManualPorts = manual;
            showPairFields = pairFields;
            showRecovery = recovery;
            showAutoConnect = autoConnect;
            canCancel = cancel;
        }
    }

    private SetupFlow() {}

    static Result decide(Snapshot in) {
        Snapshot s = in == null ? new Snapshot() : in;
        if (s.device == DeviceKind.SINGLE) return single(s);
        if (s.wirelessOnly && s.serviceReady) return page(s, Page.DONE, Action.NONE, Action.NONE, false);
        // This check comes before the generic !serviceReady branch, so a returning paired user
        // sees RECONNECT instead of the first-time connection pages.
        if (s.guideCompleted && s.pairedCredentials && !s.serviceReady && !s.wirelessOnly) return reconnect(s);
        if (!s.serviceReady) return connection(s);
        // A keyboard that is already present and not being re-chosen skips the IME page; otherwise
        // PICK_IME is shown.
        if (s.hasKeyboard && !s.chooseKeyboard) {
            if (!s.lowerInputDecided) return lower(s);
            return done(s);
        }
        return ime(s);
    }

    private static Result single(Snapshot s) {
        if (!s.serviceReady) {
            // In-app pairing and pre-Android-11 devices use the shared connection pages. Otherwise
            // the primary button toggles background pairing, and cancel is offered only while
            // background pairing runs.
            if (s.singleInApp || s.androidBelow11) return connection(s);
            return new Result(Page.ENABLE_WIRELESS, 1, 3,
                    s.backgroundPairing ? Action.CANCEL_BACKGROUND_PAIRING
                            : Action.START_BACKGROUND_PAIRING,
                    Action.IN_APP_PAIRING, false, false, false, false,
                    s.backgroundPairing);
        }
        if (s.wirelessOnly) return page(s, Page.DONE, Action.NONE, Action.NONE, false);
        if (!s.remoteSelected)
            return page(s, Page.PICK_REMOTE, Action.PICK_REMOTE_APP, Action.NONE, false);
        return done(s);
    }

    private static Result connection(Snapshot s) {
        Page wanted = connectionPage(s);
        // Below Android 11, Shizuku is the only route offered, and it takes priority even while
        // connecting.
        if (s.androidBelow11) {
            return page(s, Page.ENABLE_WIRELESS, Action.USE_SHIZUKU, Action.NONE, false);
        }
        if (s.connecting) return page(s, wanted, Action.CANCEL_CONNECT, Action.NONE, false);
        // Manual mode turns on by choice or after a failed or timed-out search.
        boolean manual = s.manualPortMode || s.searchTimedOut || s.searchFailed;
        if (wanted == Page.PAIR_CODE) {
            // Example: pairingPort 0, connectionPort 0 and no manual mode give
            // OPEN_WIRELESS_SETTINGS with RETRY_SEARCH. pairingPort 37000 gives SUBMIT_PAIR with
            // no secondary action.
            Action primary = s.pairingPort <= 0 && !manual
                    ? Action.OPEN_WIRELESS_SETTINGS : Action.SUBMIT_PAIR;
            Action secondary = manual ? Action.RETRY_SEARCH
                    : s.pairingPort <= 0 && s.connectionPort <= 0 ? Action.RETRY_SEARCH : Action.NONE;
            return new Result(Page.PAIR_CODE, stepOf(s, Page.PAIR_CODE), stepCount(s),
                    primary, secondary, manual, true, s.provisionIncomplete, false, false);
        }
        Action primary = Action.OPEN_WIRELESS_SETTINGS;
        Action secondary = Action.NONE;
        // Valid paired credentials with a known connection port or manual mode let the service
        // start directly. Otherwise manual mode asks for ports.
        if (canStartPairedService(s)) primary = Action.START_SERVICE;
        else if (manual) primary = Action.ENTER_MANUAL_PORTS;
        if (manual) secondary = Action.RETRY_SEARCH;
        else if (s.shizukuRunning) secondary = Action.USE_SHIZUKU;
        return new Result(Page.ENABLE_WIRELESS, stepOf(s, Page.ENABLE_WIRELESS), stepCount(s),
                primary, secondary, manual, false, s.provisionIncomplete, false, false);
    }

    static boolean canStartPairedService(Snapshot s) {
        return s.pairedCredentials && !s.authInvalid && (s.connectionPort > 0 || s.manualPortMode
                || s.searchTimedOut || s.searchFailed);
    }

    /**
     * Pairing is needed when credentials are invalid or absent and some pairing route exists: a
     * discovered port, manual mode, a search outcome, or developer options on Android 11+.
     * Example: no credentials, all ports 0 and developer options off give ENABLE_WIRELESS; the
     * same with pairingPort 40000 gives PAIR_CODE.
     */
    private static Page connectionPage(Snapshot s) {
        boolean pairingNeeded = (s.authInvalid || (!s.pairedCredentials && !s.serviceReady))
                && (s.pairingPort > 0 || s.manualPortMode || s.searchTimedOut
                || s.searchFailed || s.connectionPort > 0
                || (s.developerOptionsEnabled && !s.androidBelow11));
        if (pairingNeeded) return Page.PAIR_CODE;
        if (s.pairedCredentials && !s.authInvalid) return Page.ENABLE_WIRELESS;
        if (s.connectionPort <= 0 && s.pairingPort <= 0
                && !s.manualPortMode && !s.searchTimedOut) return Page.ENABLE_WIRELESS;
        return Page.PAIR_CODE;
    }

    private static Result reconnect(Snapshot s) {
        if (s.connecting) return new Result(Page.RECONNECT, 1, 1, Action.CANCEL_CONNECT, Action.NONE,
                false, false, false, false, true);
        Action primary = s.pairedCredentials && !s.authInvalid
                ? Action.RECONNECT : Action.OPEN_WIRELESS_SETTINGS;
        Action secondary = s.shizukuRunning ? Action.USE_SHIZUKU : Action.RETRY_SEARCH;
        boolean manual = s.manualPortMode || s.searchTimedOut || s.searchFailed;
        boolean needsPair = !s.pairedCredentials || s.authInvalid;
        // A failed or timed-out search switches to manual entry. That means pairing when
        // credentials are missing or rejected, and starting the service otherwise. Invalid auth
        // then forces pairing in every case.
        if (manual) { primary = needsPair ? Action.SUBMIT_PAIR : Action.START_SERVICE; secondary = Action.RETRY_SEARCH; }
        if (s.authInvalid) { primary = Action.SUBMIT_PAIR; secondary = Action.RETRY_SEARCH; }
        // Reconnect is always a single step. The pair fields appear only when pairing is both
        // needed and possible.
        return new Result(Page.RECONNECT, 1, 1, primary, secondary,
                manual || s.authInvalid, needsPair && (manual || s.authInvalid),
                s.provisionIncomplete, false, false);
    }

    private static Result ime(Snapshot s) {
        return page(s, Page.PICK_IME, s.hasKeyboard ? Action.CHOOSE_IME : Action.ENABLE_OTHER_IME,
                s.hasKeyboard ? Action.ENABLE_OTHER_IME : Action.NONE, false);
    }
    private static Result lower(Snapshot s) {
        return page(s, Page.LOWER_INPUT, Action.ENABLE_LOWER_INPUT, Action.SKIP_LOWER_INPUT, false);
    }

    private static Result done(Snapshot s) {
        return new Result(Page.DONE, stepOf(s, Page.DONE), stepCount(s), Action.OPEN_TOUCHPAD, Action.NONE,
                false, false, false, true, false);
    }
    /**
     * Shared builder for simple pages: no pair fields, recovery panel or auto-connect, and cancel
     * follows the snapshot's connecting flag.
     */
    private static Result page(Snapshot s, Page p, Action primary, Action secondary, boolean manual) {
        return new Result(p, stepOf(s, p), stepCount(s), primary, secondary, manual, false, false, false, s.connecting);
    }

    static int stepCount(Snapshot s) {
        if (s.wirelessOnly) return 1;
        if (s.device == DeviceKind.SINGLE) return 3;
        // Valid credentials, or developer options on Android 11+, fold wireless setup and pairing
        // into one step, giving 4 steps instead of 5.
        return oneConnectionStep(s) ? 4 : 5;
    }

    static int stepOf(Snapshot s, Page p) {
        if (s.wirelessOnly) return 1;
        if (s.device == DeviceKind.SINGLE)
            return p == Page.DONE ? 3 : p == Page.PICK_REMOTE ? 2 : 1;
        boolean compact = oneConnectionStep(s);
        switch (p) {
            case ENABLE_WIRELESS: case RECONNECT: return 1;
            // PAIR_CODE counts as step 1 only when developer options on Android 11+ make it the
            // sole connection step.
            case PAIR_CODE: return s.developerOptionsEnabled && !s.androidBelow11 ? 1 : 2;
            case PICK_IME: return compact ? 2 : 3;
            case LOWER_INPUT: return compact ? 3 : 4;
            case DONE: return compact ? 4 : 5;
            default: return 1;
        }
    }

    private static boolean oneConnectionStep(Snapshot s) {
        return s.pairedCredentials && !s.authInvalid
                || s.developerOptionsEnabled && !s.androidBelow11;
    }

    /**
     * Moves past discovery once a usable port appears: the connection port for valid credentials,
     * either port otherwise. It never moves while the service is ready, a connection is in
     * progress, a late result is pending, or the device is below Android 11.
     */
    static boolean shouldAdvanceFromDiscovery(Snapshot s) {
        if (s.serviceReady || s.connecting || s.lateResult || s.androidBelow11) return false;
        if (s.pairedCredentials && !s.authInvalid) return s.connectionPort > 0;
        return s.pairingPort > 0 || s.connectionPort > 0;
    }
}
