/*
 * Turns the text of an activities dump into an immutable list of tasks and answers questions about
 * that list. parse walks the dump line by line and keeps a stack of open task builders keyed by
 * indentation. Each Task line becomes a child of the nearest less-indented task, and the detail
 * lines that follow fill in the innermost open task. A malformed number, a duplicate id, a task
 * before any display header or more than 512 tasks makes the whole result unrecognized and empty.
 * The lookup methods scan tasks in dump order, and pairedAbove combines them with a geometry test
 * on the two tasks' bounds.
 */
package io.github.dalmedex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses task order and bounds from an ActivityManager activities dump
 * and checks whether two split-window tasks are stacked one above the other.
 */
public final class WindowTaskState {
    /**
     * Inputs longer than this many characters are rejected outright, before any line is matched.
     */
    private static final int MAX_DUMP = 1024 * 1024;

    private static final Pattern DISPLAY = Pattern.compile("^\\s*Display #(\\d+) \\(activities.*");
    /**
     * Group 1 is the leading indentation that decides nesting, group 2 is the task id, and group 3
     * is the rest of the line, where key=value attributes are read.
     */
    private static final Pattern TASK = Pattern.compile("^(\\s*)\\* Task\\{[^#\\r\\n]*#(\\d+) ([^\\r\\n]*)");
    /**
     * Captures the package and the activity part of a record; a leading dot in the activity is
     * expanded later against the package.
     */
    private static final Pattern ACTIVITY = Pattern.compile("ActivityRecord\\{\\S+ u\\d+ "
            + "([A-Za-z0-9_.$]+)/(\\S+?)(?:\\s|\\})");
    /**
     * Requires start of text or whitespace before mBounds, so the same pattern works on a bare
     * mBounds line and inside a CurrentConfiguration line.
     */
    private static final Pattern RECT = Pattern.compile("(?:^|\\s)mBounds=Rect\\((-?\\d+), (-?\\d+) - "
            + "(-?\\d+), (-?\\d+)\\)");
    /**
     * Needs at least two dot-separated segments, each starting with a letter, so a single word is
     * never a valid package.
     */
    private static final Pattern PACKAGE = Pattern.compile("[A-Za-z][A-Za-z0-9_]*"
            + "(?:\\.[A-Za-z][A-Za-z0-9_]*)+");

    public static final class Bounds {
        public final int left;
        public final int top;
        public final int right;
        public final int bottom;

        Bounds(int left, int top, int right, int bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }

        /**
         * Rejects negative origins, empty or inverted rectangles and edges beyond 100000; for
         * example Rect(0, 0 - 1080, 1200) passes, while Rect(0, 600 - 1080, 600) fails because
         * bottom equals top.
         */
        public boolean valid() {
            return left >= 0 && top >= 0 && right > left && bottom > top
                    && right <= 100000 && bottom <= 100000;
        }
    }

    public static final class Task {
        public final int id;
        public final int displayId;
        public final int parentTaskId;
        public final int rootTaskId;
        public final String packageName;
        public final String component;
        public final String windowingMode;
        public final boolean visible;
        public final Bounds bounds;

        private Task(Builder builder) {
            id = builder.id;
            displayId = builder.display;
            parentTaskId = builder.parent;
            rootTaskId = builder.root;
            packageName = builder.packageName;
            component = builder.component;
            windowingMode = builder.mode;
            visible = builder.visible;
            bounds = builder.bounds;
        }

        /**
         * A task counts only when every field the split checks read is usable: a known display, a
         * valid package, a component, valid bounds and a recognized windowing mode; a mode blanked
         * during parsing fails here.
         */
        public boolean complete() {
            return displayId >= 0 && validPackage(packageName) && !component.isEmpty()
                    && bounds != null && bounds.valid()
                    && (splitWindow() || "fullscreen".equals(windowingMode)
                        || "freeform".equals(windowingMode) || "pinned".equals(windowingMode));
        }

        public boolean splitWindow() {
            return "multi-window".equals(windowingMode)
                    || "split-screen-primary".equals(windowingMode)
                    || "split-screen-secondary".equals(windowingMode);
        }
    }

    /**
     * Mutable state for one task while its lines are still arriving; indent places it on the
     * parent stack, and the two Seen flags stop later lines from overwriting the first activity
     * and configuration values.
     */
    private static final class Builder {
        int id;
        int display;
        int parent;
        int root;
        int indent;
        String packageName = "";
        String component = "";
        String mode = "";
        boolean visible;
        boolean activitySeen;
        boolean configurationSeen;
        Bounds bounds;
    }

    /**
     * True only when a display header was found and at least one task was parsed; every failure
     * path gives false with an empty list.
     */
    public final boolean recognized;
    public final List<Task> tasks;

    private WindowTaskState(boolean recognized, List<Task> values) {
        this.recognized = recognized;
        this.tasks = Collections.unmodifiableList(values);
    }

    public static boolean validPackage(String value) {
        return value != null && value.length() <= 255 && PACKAGE.matcher(value).matches();
    }

    public static WindowTaskState parse(String dump) {
        List<Builder> parsed = new ArrayList<Builder>();
        List<Builder> parents = new ArrayList<Builder>();
        if (dump == null || dump.length() > MAX_DUMP
                || !dump.contains("ACTIVITY MANAGER ACTIVITIES")) {
            return new WindowTaskState(false, Collections.<Task>emptyList());
        }
        int displayId = -1;
        boolean displaySeen = false;
        try {
            // Each display header clears the parent stack, so tasks never nest across displays.
            for (String line : dump.split("\\r?\\n")) {
                Matcher display = DISPLAY.matcher(line);
                if (display.matches()) {
                    displayId = Integer.parseInt(display.group(1));
                    displaySeen = true;
                    parents.clear();
                    continue;
                }
                // Once a display has been seen, the first line starting with a non-whitespace
                // character ends the activities section and stops the scan.
                if (displaySeen && !line.isEmpty() && !Character.isWhitespace(line.charAt(0))) {
                    break;
                }
                Matcher task = TASK.matcher(line);
                if (task.matches()) {
                    if (displayId < 0 || parsed.size() >= 512) {
                        return new WindowTaskState(false, Collections.<Task>emptyList());
                    }
                    int indent = task.group(1).length();
                    // Pops every open task at the same or deeper indentation; for example, after
                    // #5 at indent 2 and #7 at indent 4, a new task at indent 4 pops #7 and gets
                    // parent 5 and root 5.
                    while (!parents.isEmpty()
                            && parents.get(parents.size() - 1).indent >= indent) {
                        parents.remove(parents.size() - 1);
                    }
                    Builder builder = new Builder();
                    builder.id = Integer.parseInt(task.group(2));
                    // Duplicate ids would make the lookup by id ambiguous, so the whole dump is
                    // rejected.
                    for (Builder prior : parsed) {
                        if (prior.id == builder.id) {
                            return new WindowTaskState(false,
                                    Collections.<Task>emptyList());
                        }
                    }
                    builder.display = displayId;
                    builder.indent = indent;
                    builder.parent = parents.isEmpty() ? -1
                            : parents.get(parents.size() - 1).id;
                    builder.root = parents.isEmpty() ? builder.id : parents.get(0).id;
                    String attrs = task.group(3);
                    builder.visible = "true".equals(attribute(attrs, "visible"));
                    builder.mode = attribute(attrs, "mode");
                    // An explicit rootTaskId attribute overrides the root inferred from the
                    // outermost open task.
                    String root = attribute(attrs, "rootTaskId");
                    if (!root.isEmpty()) {
                        builder.root = Integer.parseInt(root);
                    }
                    parsed.add(builder);
                    parents.add(builder);
                    continue;
                }
                // Lines before any task on the current display have no task to attach to.
                if (parents.isEmpty()) {
                    continue;
                }
                Builder current = parents.get(parents.size() - 1);
                String value = line.trim();
                // Bounds and activity are read only from lines before the task's first activity,
                // so records further down do not overwrite them.
                if (!current.activitySeen && value.startsWith("mBounds=")) {
                    current.bounds = readBounds(value);
                }
                if (!current.activitySeen && (value.startsWith("topResumedActivity=")
                        || value.startsWith("* Hist"))) {
                    Matcher activity = ACTIVITY.matcher(value);
                    if (activity.find()) {
                        current.packageName = activity.group(1);
                        String name = activity.group(2);
                        if (name.startsWith(".")) {
                            name = current.packageName + name;
                        }
                        current.component = current.packageName + "/" + name;
                        current.activitySeen = true;
                    }
                }
                // The first CurrentConfiguration after the activity supplies bounds only when no
                // mBounds line was found. A windowing mode there that disagrees with the Task line
                // blanks the mode, so complete() rejects the task.
                if (!current.configurationSeen && current.activitySeen
                        && value.startsWith("CurrentConfiguration=")) {
                    if (current.bounds == null) {
                        current.bounds = readBounds(value);
                    }
                    String currentMode = attribute(value, "mWindowingMode");
                    if (!currentMode.isEmpty() && !currentMode.equals(current.mode)) {
                        current.mode = "";
                    }
                    current.configurationSeen = true;
                }
            }
        } catch (NumberFormatException ignored) {
            return new WindowTaskState(false, Collections.<Task>emptyList());
        }
        List<Task> values = new ArrayList<Task>();
        for (Builder builder : parsed) {
            values.add(new Task(builder));
        }
        return new WindowTaskState(displaySeen && !values.isEmpty(), values);
    }

    /**
     * Matches the name only at the start or after whitespace, so mode= never matches inside
     * mWindowingMode=. The value stops at whitespace or a closing brace, and an absent attribute
     * gives an empty string.
     */
    private static String attribute(String attrs, String name) {
        Matcher matcher = Pattern.compile("(?:^|\\s)" + name + "=([^\\s}]+)").matcher(attrs);
        return matcher.find() ? matcher.group(1) : "";
    }

    /**
     * Returns null when no rectangle is present; a coordinate too large for int throws
     * NumberFormatException, which parse turns into an unrecognized result.
     */
    private static Bounds readBounds(String value) {
        Matcher matcher = RECT.matcher(value);
        return matcher.find()
                ? new Bounds(Integer.parseInt(matcher.group(1)),
                    Integer.parseInt(matcher.group(2)), Integer.parseInt(matcher.group(3)),
                    Integer.parseInt(matcher.group(4))) : null;
    }

    public Task task(int taskId) {
        for (Task task : tasks) {
            if (task.id == taskId) {
                return task;
            }
        }
        return null;
    }

    /**
     * Returns the first visible, complete task on the display in dump order, or null when there is
     * none.
     */
    public Task frontTask(int displayId) {
        for (Task task : tasks) {
            if (task.displayId == displayId && task.visible && task.complete()) {
                return task;
            }
        }
        return null;
    }

    /**
     * A visible match wins at once; otherwise the first complete but hidden match is kept, and
     * null means no complete task of that package is on the display.
     */
    public Task packageTask(String packageName, int displayId) {
        Task fallback = null;
        for (Task task : tasks) {
            if (task.displayId == displayId && packageName.equals(task.packageName)
                    && task.complete()) {
                if (task.visible) {
                    return task;
                }
                if (fallback == null) {
                    fallback = task;
                }
            }
        }
        return fallback;
    }

    /**
     * Checks three things: the task found by belowTaskId and a task of the above package on the
     * same display are both visible split tasks, they form one split pair, and they are stacked
     * vertically.
     */
    public boolean pairedAbove(String above, int belowTaskId, String below) {
        if (!recognized || !validPackage(above) || above.equals(below)) {
            return false;
        }
        Task lower = task(belowTaskId);
        if (lower == null || !below.equals(lower.packageName) || !lower.complete()
                || !lower.visible || !lower.splitWindow()) {
            return false;
        }
        Task upper = packageTask(above, lower.displayId);
        if (upper == null || upper.id == lower.id || !upper.visible || !upper.splitWindow()) {
            return false;
        }
        // Multi-window tasks must both be multi-window, share a root and have different parents,
        // so they sit in sibling stages; legacy split modes must differ, as a primary and a
        // secondary do.
        if ("multi-window".equals(lower.windowingMode)
                || "multi-window".equals(upper.windowingMode)) {
            if (!"multi-window".equals(lower.windowingMode)
                    || !"multi-window".equals(upper.windowingMode)
                    || lower.parentTaskId < 0 || upper.parentTaskId < 0
                    || lower.rootTaskId != upper.rootTaskId
                    || lower.parentTaskId == upper.parentTaskId) {
                return false;
            }
        } else if (lower.windowingMode.equals(upper.windowingMode)) {
            return false;
        }
        // Upper task must sit directly above the lower one, separated by at most a small divider gap.
        Bounds top = upper.bounds;
        Bounds bottom = lower.bounds;
        // split is the vertical gap between the tasks. allowed is a tenth of the shorter height,
        // clamped to 16..64; heights 1000 and 900 give min(64, 90) = 64, and heights 100 and 120
        // give max(16, 10) = 16.
        int split = bottom.top - top.bottom;
        int allowed = Math.max(16, Math.min(64,
                Math.min(top.bottom - top.top, bottom.bottom - bottom.top) / 10));
        // The upper task must start higher, and its left and right edges may differ from the lower
        // task's by at most 2.
        return top.top < bottom.top && split >= 0 && split <= allowed
                && Math.abs(top.left - bottom.left) <= 2
                && Math.abs(top.right - bottom.right) <= 2;
    }
}
