/*
 * Switches a string system setting between "0" and "1" through Access and later puts back the
 * value it first found. apply records the original on first use, writes the wanted value and reads
 * it back to verify; restore writes the original back only if the setting still holds a value this
 * class wrote or attempted. If the setting is found changed between calls, state is dropped and
 * apply keeps throwing until restore runs. matches separately checks that two display ids are
 * exactly the device's two built-in displays.
 */
package io.github.dalmedex;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.Display;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

final class NativeImeRouting {
    static final String KEY = "ime_show_on_second";

    interface Access {
        String read() throws Exception;
        void write(String value) throws Exception;
    }

    private final Access access;
    /**
     * owned means an original value is held for restoring; last is the last value confirmed
     * written, attempted a write not yet confirmed, interrupted an outside change seen by apply.
     */
    private boolean owned;
    private String original;
    private String last;
    private String attempted;
    private boolean interrupted;

    NativeImeRouting(Access access) {
        this.access = Objects.requireNonNull(access);
    }

    /**
     * Primary must be the default display and secondary positive, both valid, not off and
     * built-in, with exactly two built-in displays in total; a RuntimeException from
     * DisplayManager gives false.
     */
    static boolean matches(Context context, int primaryId, int secondaryId) {
        if (context == null || primaryId != Display.DEFAULT_DISPLAY || secondaryId <= 0) {
            return false;
        }
        try {
            DisplayManager manager = context.getSystemService(DisplayManager.class);
            if (manager == null || !builtIn(manager.getDisplay(primaryId), primaryId)
                    || !builtIn(manager.getDisplay(secondaryId), secondaryId)) {
                return false;
            }
            Display[] displays = manager.getDisplays();
            if (displays == null) return false;
            Set<Integer> builtIn = new HashSet<>();
            for (Display display : displays) {
                if (display == null) continue;
                int id = display.getDisplayId();
                if (id < 0 || !builtIn(display, id)) continue;
                builtIn.add(id);
            }
            return builtIn.size() == 2 && builtIn.contains(primaryId)
                    && builtIn.contains(secondaryId);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    private static boolean builtIn(Display display, int id) {
        // The Display's own id must also equal the requested one.
        if (display == null || display.getDisplayId() != id || !display.isValid()
                || display.getState() == Display.STATE_OFF) return false;
        int type = DisplayRouteProbe.type(display);
        // 1 is the internal display type, 0 an unknown one
        return type == DisplayRouteProbe.INTERNAL || type == DisplayRouteProbe.UNKNOWN;
    }

    void apply(boolean secondary) throws Exception {
        if (interrupted) {
            throw new IllegalStateException("输入法位置已在系统中更改，请重新打开键盘");
        }
        // An unconfirmed earlier write is undone before trying again.
        if (attempted != null) {
            restore();
        }
        String current = read();
        // The setting no longer holds what was last written, so it was changed elsewhere.
        if (owned && !Objects.equals(current, last)) {
            clear();
            interrupted = true;
            throw new IllegalStateException("输入法位置已在系统中更改，请重新打开键盘");
        }
        // On first use only "0" or "1" is accepted, so original is always one of them; a missing
        // or "null" value is refused.
        if (!owned && !"0".equals(current) && !"1".equals(current)) {
            throw new IllegalStateException("系统未提供可用的下屏输入设置");
        }

        if (!owned) {
            original = current;
            last = current;
            owned = true;
        }

        String desired = secondary ? "1" : "0";
        // No write when already set, but ownership was taken above, so restore still knows the
        // original.
        if (desired.equals(current)) return;
        attempted = desired;
        try {
            access.write(desired);
            if (!desired.equals(read())) {
                throw new IllegalStateException("系统未接受下屏输入设置，请重试");
            }
            last = desired;
            attempted = null;
        } catch (Exception failure) {
            try {
                restore();
            } catch (Exception restoreFailure) {
                failure.addSuppressed(restoreFailure);
            }
            throw failure;
        }
    }

    boolean pendingRestore() {
        return owned;
    }

    /**
     * With no ownership this only clears interrupted. Example: original "0", last "1", setting now
     * "1", so "0" is written and verified; a value set elsewhere is left as is, yet ownership is
     * still dropped. A failed verification throws with ownership kept, so restore can be retried.
     */
    void restore() throws Exception {
        if (!owned) {
            interrupted = false;
            return;
        }
        String current = read();
        if (!Objects.equals(current, original)
                && (Objects.equals(current, last)
                || (attempted != null && Objects.equals(current, attempted)))) {
            access.write(original);
            if (!Objects.equals(read(), original)) {
                throw new IllegalStateException("输入法位置尚未恢复，请重试");
            }
        }
        clear();
        interrupted = false;
    }

    private String read() throws Exception {
        String value = access.read();
        if (value == null) return null;
        String trimmed = value.trim();
        // Trims the value and treats null or the text "null" as no value.
        return "null".equals(trimmed) ? null : trimmed;
    }

    private void clear() {
        attempted = null;
        last = null;
        original = null;
        owned = false;
    }
}
