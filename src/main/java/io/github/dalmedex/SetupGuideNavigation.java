/*
 * Lets the user step back through earlier setup pages and forward again, while SetupFlow.decide
 * still picks the real target. The only state is selected, the page under review, which save and
 * restore keep by enum name. resolve computes the target, replaces it when developer options must
 * be turned on first, and returns a read-only review page only if selected lies before the target
 * in the ordered page list. canPrevious, previous and next all call resolve first, so they can
 * also clear selected.
 */
package io.github.dalmedex;

/** Navigation state for reviewing earlier setup pages, layered over the pure setup state machine. */
final class SetupGuideNavigation {
    private SetupFlow.Page selected;

    void restore(String name) {
        // An unrecognised name clears the selection instead of throwing.
        try { selected = name == null ? null : SetupFlow.Page.valueOf(name); }
        catch (IllegalArgumentException ignored) { selected = null; }
    }

    String save() { return selected == null ? null : selected.name(); }

    static boolean needsDeveloperOptions(SetupFlow.Snapshot snapshot) {
        return !snapshot.androidBelow11 && !snapshot.serviceReady && !snapshot.connecting
                && !snapshot.developerOptionsEnabled
                && !SetupFlow.canStartPairedService(snapshot);
    }

    SetupFlow.Result resolve(SetupFlow.Snapshot snapshot) {
        SetupFlow.Result target = SetupFlow.decide(snapshot);
        // Android 11+ wireless debugging lives under developer options. Setup
        // must not offer pairing-code entry while the hidden prerequisite is off.
        if (needsDeveloperOptions(snapshot)) {
            target = result(snapshot, SetupFlow.Page.ENABLE_WIRELESS,
                    SetupFlow.Action.OPEN_DEVELOPER_OPTIONS,
                    snapshot.shizukuRunning ? SetupFlow.Action.USE_SHIZUKU
                            : SetupFlow.Action.NONE);
        }
        SetupFlow.Page[] pages = pages(snapshot);
        int selectedIndex = index(pages, selected);
        int targetIndex = index(pages, target.page);
        // Review ends when the selected page or the target is not in the list, or when the
        // selection has reached or passed the target. Example: with pages ENABLE_WIRELESS,
        // PAIR_CODE, PICK_IME, selecting PAIR_CODE (index 1) while the target is PICK_IME (index
        // 2) stays in review.
        if (snapshot.wirelessOnly || selectedIndex < 0 || targetIndex < 0
                || selectedIndex >= targetIndex) {
            selected = null;
            return target;
        }
        switch (selected) {
            case ENABLE_WIRELESS:
            case PAIR_CODE:
                // Earlier connection and IME pages get no primary action, only a secondary
                // shortcut to the matching settings.
                return result(snapshot, selected, SetupFlow.Action.NONE,
                        SetupFlow.Action.OPEN_WIRELESS_SETTINGS);
            case PICK_IME:
                return result(snapshot, selected, SetupFlow.Action.NONE,
                        SetupFlow.Action.ENABLE_OTHER_IME);
            case LOWER_INPUT:
                return result(snapshot, selected,
                        SetupFlow.Action.ENABLE_LOWER_INPUT, SetupFlow.Action.NONE);
            case PICK_REMOTE:
                return result(snapshot, selected,
                        SetupFlow.Action.PICK_REMOTE_APP, SetupFlow.Action.NONE);
        }
        // Pages without a review layout fall back to the live target and clear the selection.
        selected = null;
        return target;
    }

    boolean isReviewing() { return selected != null; }

    boolean canPrevious(SetupFlow.Snapshot snapshot) {
        return !snapshot.wirelessOnly
                && index(pages(snapshot), resolve(snapshot).page) > 0;
    }

    void previous(SetupFlow.Snapshot snapshot) {
        SetupFlow.Page[] pages = pages(snapshot);
        // Index of the page now shown, whether under review or the target; moving back selects the
        // page before it.
        int target = index(pages, resolve(snapshot).page);
        if (!snapshot.wirelessOnly && target > 0) selected = pages[target - 1];
    }

    void next(SetupFlow.Snapshot snapshot) {
        SetupFlow.Page[] pages = pages(snapshot);
        int target = index(pages, resolve(snapshot).page);
        // next only moves while reviewing. When it steps onto the real target's index, the next
        // resolve sees the selection has caught up and ends review.
        if (selected == null || target < 0 || target + 1 >= pages.length) return;
        selected = pages[target + 1];
    }

    private static SetupFlow.Result result(SetupFlow.Snapshot snapshot, SetupFlow.Page page,
            SetupFlow.Action primary, SetupFlow.Action secondary) {
        // Review pages show the recovery panel when provisioning is incomplete, but never manual
        // ports, pair fields, auto-connect or cancel.
        return new SetupFlow.Result(page, SetupFlow.stepOf(snapshot, page),
                SetupFlow.stepCount(snapshot), primary, secondary, false, false,
                snapshot.provisionIncomplete, false, false);
    }

    private static SetupFlow.Page[] pages(SetupFlow.Snapshot snapshot) {
        if (snapshot.device == SetupFlow.DeviceKind.SINGLE) {
            return new SetupFlow.Page[] { SetupFlow.Page.ENABLE_WIRELESS,
                    SetupFlow.Page.PICK_REMOTE, SetupFlow.Page.DONE };
        }
        if (snapshot.androidBelow11) {
            return new SetupFlow.Page[] { SetupFlow.Page.ENABLE_WIRELESS,
                    SetupFlow.Page.PICK_IME, SetupFlow.Page.LOWER_INPUT,
                    SetupFlow.Page.DONE };
        }
        // The compact list uses whichever connection page SetupFlow.stepOf numbers as step 1.
        if (SetupFlow.stepCount(snapshot) == 4) {
            return new SetupFlow.Page[] {
                    snapshot.pairedCredentials && !snapshot.authInvalid
                            ? SetupFlow.Page.ENABLE_WIRELESS : SetupFlow.Page.PAIR_CODE,
                    SetupFlow.Page.PICK_IME, SetupFlow.Page.LOWER_INPUT,
                    SetupFlow.Page.DONE };
        }
        return new SetupFlow.Page[] { SetupFlow.Page.ENABLE_WIRELESS,
                SetupFlow.Page.PAIR_CODE, SetupFlow.Page.PICK_IME,
                SetupFlow.Page.LOWER_INPUT, SetupFlow.Page.DONE };
    }

    private static int index(SetupFlow.Page[] pages, SetupFlow.Page wanted) {
        for (int i = 0; i < pages.length; i++) if (pages[i] == wanted) return i;
        return -1;
    }
}
