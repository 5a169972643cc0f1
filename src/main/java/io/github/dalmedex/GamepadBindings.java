/*
 * Defines the gamepad controls, the actions they can trigger and the bindings between them, kept
 * per platform in the app's shared preferences under keys that all start with "gamepad.". Each
 * Control carries a default Action. A read falls back to that default when the stored value is
 * missing, not a valid name, of the wrong type or not allowed for the control. A write drops the
 * key when the action equals the default. The chosen Platform selects both the binding set and the
 * modifier shown in shortcut text.
 */
package io.github.dalmedex;

import android.content.Context;
import android.content.SharedPreferences;

final class GamepadBindings {
    enum Platform {
        MAC("Mac"), WINDOWS("Windows");

        final String label;

        Platform(String label) {
            this.label = label;
        }
    }

    enum Action {
        POINTER("移动指针"), SCROLL("滚动"),
        CLICK_LEFT("鼠标左键"), CLICK_RIGHT("鼠标右键"),
        COPY("复制"), PASTE("粘贴"), UNDO("撤销"), ENTER("回车"),
        LEFT("向左"), RIGHT("向右"), UP("向上"), DOWN("向下"), NONE("未绑定"),
        TAB("Tab"), ESCAPE("Esc"), SPACE("空格"),
        DELETE("向前删除"), BACKSPACE("退格");

        final String label;

        Action(String label) {
            this.label = label;
        }

        /**
         * Returns the key text shown beside an action, with the modifier picked by platform;
         * pointer, scroll, click and NONE return null. Example: COPY gives "Ctrl + C" on WINDOWS
         * and "⌘ + C" on MAC.
         */
        String shortcut(Platform platform) {
            String modifier = platform == Platform.MAC ? "⌘ + " : "Ctrl + ";
            switch (this) {
                case COPY:
                    return modifier + "C";
                case PASTE:
                    return modifier + "V";
                case UNDO:
                    return modifier + "Z";
                case ENTER:
                    return "Enter";
                case TAB:
                    return "Tab";
                case ESCAPE:
                    return "Esc";
                case SPACE:
                    return "Space";
                case DELETE:
                    return "Del";
                case BACKSPACE:
                    return "⌫";
                case LEFT:
                    return "←";
                case RIGHT:
                    return "→";
                case UP:
                    return "↑";
                case DOWN:
                    return "↓";
                default:
                    return null;
            }
        }

        /**
         * Adds the shortcut after two spaces unless there is none or it would repeat the label, so
         * TAB shows just "Tab" while COPY on Windows shows its label, then "  Ctrl + C".
         */
        String label(Platform platform) {
            String shortcut = shortcut(platform);
            return shortcut == null || shortcut.equals(label) ? label : label + "  " + shortcut;
        }
    }

    enum Control {
        L1("左肩键 L1", Action.CLICK_LEFT),
        R1("右肩键 R1", Action.CLICK_RIGHT),
        LEFT_STICK("左摇杆", Action.POINTER),
        RIGHT_STICK("右摇杆", Action.SCROLL),
        FACE_LEFT("Y 键（左）", Action.COPY),
        FACE_RIGHT("A 键（右）", Action.TAB),
        FACE_UP("X 键（上）", Action.SPACE),
        FACE_DOWN("B 键（下）", Action.ESCAPE),
        DPAD_LEFT("十字键左", Action.LEFT),
        DPAD_RIGHT("十字键右", Action.RIGHT),
        DPAD_UP("十字键上", Action.UP),
        DPAD_DOWN("十字键下", Action.DOWN),
        SELECT("左上键 Select", Action.UNDO),
        START("右上键 Start", Action.ENTER),
        L2("左扳机 L2", Action.NONE),
        R2("右扳机 R2", Action.NONE),
        LEFT_STICK_PRESS("按下左摇杆", Action.CLICK_LEFT),
        RIGHT_STICK_PRESS("按下右摇杆", Action.CLICK_RIGHT);

        final String label;
        /**
         * Used whenever nothing valid is stored; for every control it passes that control's own
         * allows check.
         */
        final Action defaultAction;

        Control(String label, Action defaultAction) {
            this.label = label;
            this.defaultAction = defaultAction;
        }

        /**
         * The short form drops the position hint from the face keys and the prefix from Select and
         * Start; all other controls keep their full label.
         */
        String label(boolean detailed) {
            if (detailed) return label;
            switch (this) {
                case FACE_LEFT:
                    return "Y 键";
                case FACE_RIGHT:
                    return "A 键";
                case FACE_UP:
                    return "X 键";
                case FACE_DOWN:
                    return "B 键";
                case SELECT:
                    return "Select";
                case START:
                    return "Start";
                default:
                    return label;
            }
        }

        /**
         * NONE is allowed for every control and null for none. Otherwise the two sticks take only
         * POINTER or SCROLL and buttons take only the other actions. Example: LEFT_STICK with COPY
         * gives stick true and analog false, so false.
         */
        boolean allows(Action action) {
            if (action == null || action == Action.NONE) return action == Action.NONE;
            boolean stick = this == LEFT_STICK || this == RIGHT_STICK;
            boolean analog = action == Action.POINTER || action == Action.SCROLL;
            return stick == analog;
        }
    }

    static final String ENABLED = "gamepad.enabled";
    private static final String PREFIX = "gamepad.";
    private static final String PLATFORM = PREFIX + "platform";

    private GamepadBindings() {
    }

    /**
     * True for the enabled flag, the platform choice and every binding key, since all are built on
     * PREFIX.
     */
    static boolean isPreference(String key) {
        return key != null && key.startsWith(PREFIX);
    }

    /**
     * Defaults to enabled, also when a value of another type is stored under the key.
     */
    static boolean enabled(Context context) {
        try {
            return AppPreferences.get(context).getBoolean(ENABLED, true);
        } catch (ClassCastException ignored) {
            return true;
        }
    }

    static void setEnabled(Context context, boolean enabled) {
        AppPreferences.get(context).edit().putBoolean(ENABLED, enabled).apply();
    }

    /**
     * Falls back to MAC when nothing is stored, when the name is not a Platform constant, or when
     * the value is not a string.
     */
    static Platform platform(Context context) {
        try {
            return Platform.valueOf(AppPreferences.get(context).getString(PLATFORM, Platform.MAC.name()));
        } catch (IllegalArgumentException | ClassCastException ignored) {
            return Platform.MAC;
        }
    }

    static void setPlatform(Context context, Platform platform) {
        AppPreferences.get(context).edit().putString(PLATFORM, platform.name()).apply();
    }

    /**
     * One key per platform and control, e.g. "gamepad.WINDOWS.R1", so switching platform switches
     * the whole set.
     */
    private static String key(Platform platform, Control control) {
        return PREFIX + platform.name() + "." + control.name();
    }

    static Action action(Context context, Control control) {
        return action(context, platform(context), control);
    }

    static Action action(Context context, Platform platform, Control control) {
        try {
            Action action = Action.valueOf(AppPreferences.get(context).getString(
                    key(platform, control), control.defaultAction.name()));
            // A stored name that parses but is not allowed for this control, such as a stick bound
            // to COPY, reads as the default.
            return control.allows(action) ? action : control.defaultAction;
        } catch (IllegalArgumentException | ClassCastException ignored) {
            return control.defaultAction;
        }
    }

    static void setAction(Context context, Platform platform, Control control, Action action) {
        // Rejects null and any action the control cannot take, so only allowed names are ever
        // written.
        if (!control.allows(action)) throw new IllegalArgumentException("Unsupported control action");
        String key = key(platform, control);
        SharedPreferences.Editor editor = AppPreferences.get(context).edit();
        if (action == control.defaultAction) editor.remove(key);
        else editor.putString(key, action.name());
        editor.apply();
    }

    /**
     * Clears only this platform's keys; the other platform's bindings, the platform choice and the
     * enabled flag stay.
     */
    static void restoreDefaults(Context context, Platform platform) {
        SharedPreferences.Editor editor = AppPreferences.get(context).edit();
        for (Control control : Control.values()) editor.remove(key(platform, control));
        editor.apply();
    }
}
