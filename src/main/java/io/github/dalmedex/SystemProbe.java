/*
 * Probes what the device allows by running system commands through a Runner, and reads task state
 * from dumpsys output with WindowTaskState. inspectCapabilities gates everything on the process
 * uid, caches its result for five seconds and feeds capabilities(). splitState and displayState
 * only read task snapshots. requestSplit reads the state, focuses the other package's task, reads
 * again and then issues the WMShell moveToSideStage command. Command output goes through read or
 * commandFailed, so errors become empty text or a false result rather than exceptions.
 */
package io.github.dalmedex;

import android.view.Display;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Locale;

final class SystemProbe {
    interface Runner {
        /**
         * Returns the command's output. read turns a thrown exception or a null result into an
         * empty string.
         */
        String run(String... args) throws Exception;
    }

    interface UhidProbe {
        boolean open();
    }

    static final String PANEL_PACKAGE = "io.github.dalmedex";
    static final String PANEL_COMPONENT = PANEL_PACKAGE + "/" + PANEL_PACKAGE + ".SinglePanelActivity";
    private static final String SYSTEM_UI = "com.android.systemui/.SystemUIService";
    /**
     * Five seconds: 5_000_000_000 ns / 1_000_000_000 = 5.
     */
    private static final long CACHE_NANOS = 5_000_000_000L;

    private final Runner runner;
    private final UhidProbe uhidProbe;
    /**
     * cached and cachedAt are written only by remember, which inspectCapabilities calls while
     * holding this object's lock.
     */
    private Capabilities cached;
    private long cachedAt;

    static final class Capabilities {
        final boolean shellUid;
        final boolean uhid;
        final boolean aynSettings;
        final boolean splitScreen;
        final boolean wmSplit;

        Capabilities(boolean shellUid, boolean uhid, boolean aynSettings, boolean splitScreen, boolean wmSplit) {
            this.shellUid = shellUid;
            this.uhid = uhid;
            this.aynSettings = aynSettings;
            this.splitScreen = splitScreen;
            this.wmSplit = wmSplit;
        }

        String encode() {
            // shellUid is not encoded. A shell-uid probe where only uhid and split are true
            // encodes as uhid=1;ayn=0;split=1;wmSplit=0.
            return "uhid=" + bit(uhid)
                    + ";ayn=" + bit(aynSettings)
                    + ";split=" + bit(splitScreen)
                    + ";wmSplit=" + bit(wmSplit);
        }

        private static int bit(boolean value) {
            return value ? 1 : 0;
        }
    }

    SystemProbe() {
        // The default runner passes the fixed 1_200L argument to CommandRunner.run for every
        // command, and uhid is probed by opening /dev/uhid directly.
        this(command -> CommandRunner.run(1_200L, command), SystemProbe::openUhid);
    }

    SystemProbe(Runner runner, UhidProbe uhidProbe) {
        this.runner = runner;
        this.uhidProbe = uhidProbe;
    }

    String capabilities() {
        return inspectCapabilities().encode();
    }

    synchronized Capabilities inspectCapabilities() {
        long now = System.nanoTime();
        // nanoTime differences are not affected by wall-clock changes. Negative results are cached
        // too, so a change in conditions shows up only after five seconds.
        if (cached != null && now - cachedAt < CACHE_NANOS) {
            return cached;
        }
        String uid = read("/system/bin/id", "-u").trim();
        // Only uid 2000 or 0 counts. A failed id command reads as empty, so it counts as not
        // shellUid.
        boolean shellUid = "2000".equals(uid) || "0".equals(uid);
        if (!shellUid) {
            // Without those uids none of the other probes run, and all five flags are false.
            return remember(new Capabilities(false, false, false, false, false));
        }
        boolean uhid = uhidProbe.open();
        // Both settings must read back exactly 0 or 1 after trimming. An empty read from a failed
        // command counts as absent.
        boolean ayn = binarySetting(read("/system/bin/settings", "get", "system", "ime_fixed"))
                && binarySetting(read("/system/bin/settings", "get", "system", "ime_show_on_second"));
        boolean split = "true".equals(read("/system/bin/am", "supports-split-screen-multi-window").trim());
        // The WMShell help is fetched only when split-screen is supported; otherwise wmSplit is
        // false without running another command.
        String wmHelp = split ? read("/system/bin/dumpsys", "activity", "service", SYSTEM_UI, "WMShell", "help") : "";
        return remember(new Capabilities(
                true, uhid, ayn, split, split && supportsMoveToSideStage(wmHelp)));
    }

    private Capabilities remember(Capabilities value) {
        cached = value;
        // The timestamp is taken after the probe finishes, so the five-second window starts when
        // the commands are done.
        cachedAt = System.nanoTime();
        return value;
    }

    WindowTaskState snapshot() {
        return WindowTaskState.parse(read("/system/bin/dumpsys", "activity", "activities"));
    }

    String splitState(String packageName, int taskId) {
        // Invalid requests, an unrecognized dump, or a task id held by another component give
        // unsupported. A task id absent from the snapshot still gives pending or paired.
        if (!validRequest(packageName, taskId)) return "unsupported";
        WindowTaskState state = snapshot();
        if (!state.recognized) return "unsupported";
        WindowTaskState.Task panel = state.task(taskId);
        if (panel != null && !PANEL_COMPONENT.equals(panel.component)) return "unsupported";
        return state.pairedAbove(packageName, taskId, PANEL_PACKAGE) ? "paired" : "pending";
    }

    String displayState(String packageName, int taskId, int requestedDisplay, int currentDisplay) {
        // Both displays must be non-negative and different, since one task is checked on each.
        if (!validRequest(packageName, taskId)
                || requestedDisplay < 0 || currentDisplay < 0 || requestedDisplay == currentDisplay) {
            return "unsupported";
        }
        WindowTaskState state = snapshot();
        if (!state.recognized) return "unsupported";
        WindowTaskState.Task panel = state.task(taskId);
        if (panel != null && !PANEL_COMPONENT.equals(panel.component)) return "unsupported";
        WindowTaskState.Task remote = state.packageTask(packageName, requestedDisplay);
        // dual needs both tasks present with complete() true, visible, on their expected displays
        // and with distinct ids. Any missing part gives pending, not unsupported.
        boolean dual = panel != null && panel.complete() && panel.visible
                && panel.displayId == currentDisplay
                && remote != null && remote.complete() && remote.visible
                && remote.id != panel.id;
        return dual ? "dual" : "pending";
    }

    boolean requestSplit(String packageName, int taskId) {
        // Gives up before any dumpsys call when the wmSplit capability, which may be cached, is
        // false.
        if (!validRequest(packageName, taskId) || !inspectCapabilities().wmSplit) return false;
        WindowTaskState before = snapshot();
        WindowTaskState.Task panel = before.task(taskId);
        // The panel task must be this package's panel component on the default display.
        if (!before.recognized || panel == null || !panel.complete() || panel.displayId != Display.DEFAULT_DISPLAY
                || !PANEL_COMPONENT.equals(panel.component)) {
            return false;
        }
        // An existing pairing counts as success without running further commands.
        if (before.pairedAbove(packageName, taskId, PANEL_PACKAGE)) return true;
        WindowTaskState.Task remote = before.packageTask(packageName, panel.displayId);
        if (remote == null || remote.id == panel.id) return false;
        // The other package's task is focused first. The fresh snapshot below must show it as the
        // front, visible task on the panel's display before the side-stage move is sent.
        String focus = read("/system/bin/am", "task", "focus", Integer.toString(remote.id));
        // The focus output must contain the confirmation for this task id and none of the failure
        // markers.
        if (!focus.contains("Setting focus to task " + remote.id) || commandFailed(focus)) return false;
        WindowTaskState after = snapshot();
        WindowTaskState.Task afterPanel = after.task(taskId);
        WindowTaskState.Task afterRemote = after.task(remote.id);
        WindowTaskState.Task front = after.frontTask(panel.displayId);
        if (afterPanel == null || !afterPanel.complete() || !PANEL_COMPONENT.equals(afterPanel.component)
                || afterRemote == null || !afterRemote.complete() || !packageName.equals(afterRemote.packageName)
                || !afterRemote.visible || front == null || front.id != remote.id
                || afterPanel.displayId != afterRemote.displayId) {
            return false;
        }
        try {
            // runner is called directly so that an exception yields false. read would turn it into
            // empty text, which commandFailed does not flag. The panel's task id is moved with
            // position argument 1.
            return !commandFailed(runner.run("/system/bin/dumpsys", "activity", "service", SYSTEM_UI, "WMShell",
                    "splitscreen", "moveToSideStage", Integer.toString(taskId), "1"));
        } catch (Exception error) {
            return false;
        }
    }

    static boolean supportsMoveToSideStage(String help) {
        // Rejects null, help text longer than 1_048_576 (1024 × 1024) characters, and text without
        // the header.
        if (help == null || help.length() > 1_048_576 || !help.contains("Window Manager Shell commands:")) {
            return false;
        }
        boolean inSection = false;
        int parentIndent = -1;
        // Tracks indentation. A line that is exactly "splitscreen" opens a section at its indent,
        // and deeper lines belong to it. The first non-blank line at the same or a smaller indent
        // closes it, and a later "splitscreen" line reopens one. For example, "splitscreen" at
        // indent 2 followed by the usage line at indent 4 returns true. The usage line at indent 2
        // instead closes the section and is not matched.
        for (String line : help.split("\\r?\\n")) {
            String stripped = line.trim();
            int indent = 0;
            while (indent < line.length() && Character.isWhitespace(line.charAt(indent))) indent++;
            if (stripped.equals("splitscreen")) {
                inSection = true;
                parentIndent = indent;
                continue;
            }
            if (!inSection || stripped.isEmpty()) continue;
            if (indent <= parentIndent) {
                inSection = false;
                parentIndent = -1;
                continue;
            }
            if (stripped.equals("moveToSideStage <taskId> <SideStagePosition>")) {
                return true;
            }
        }
        return false;
    }

    private static boolean validRequest(String packageName, int taskId) {
        // Task ids must be positive, the name must pass WindowTaskState.validPackage, and
        // AppIdentity.isClientPackage must not flag it.
        return taskId > 0 && WindowTaskState.validPackage(packageName)
                && !AppIdentity.isClientPackage(packageName);
    }

    /**
     * Output such as "null" or empty text is not binary, so it yields false.
     */
    private static boolean binarySetting(String value) {
        value = value.trim();
        return "0".equals(value) || "1".equals(value);
    }

    private String read(String... command) {
        try {
            String value = runner.run(command);
            return value == null ? "" : value;
        } catch (Exception error) {
            return "";
        }
    }

    private static boolean commandFailed(String output) {
        if (output == null) return true;
        // Matching is a case-insensitive substring search under Locale.ROOT, so "Error:" and "NOT
        // FOUND" both count. Null always counts as a failure.
        String normalised = output.toLowerCase(Locale.ROOT);
        return normalised.contains("error:")
                || normalised.contains("exception")
                || normalised.contains("permission denial")
                || normalised.contains("invalid command")
                || normalised.contains("unknown command")
                || normalised.contains("no services match")
                || normalised.contains("not found");
    }

    private static boolean openUhid() {
        File file = new File("/dev/uhid");
        // Opening the file read-write checks access, and try-with-resources closes it again at
        // once. Any failure to open returns false.
        if (!file.exists()) return false;
        try (RandomAccessFile ignored = new RandomAccessFile(file, "rw")) {
            return true;
        } catch (Exception error) {
            return false;
        }
    }
}
