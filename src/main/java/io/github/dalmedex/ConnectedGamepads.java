/*
 * Picks one connected gamepad from the input manager's devices. candidate filters out disabled or
 * virtual devices, alphabetic keyboards, mouse or touchscreen sources, and devices with no
 * descriptor. select scans every device id and keeps the highest-priority candidate, returning
 * null when there is none or the manager is null.
 */
package io.github.dalmedex;

import android.hardware.input.InputManager;
import android.view.InputDevice;

final class ConnectedGamepads {
    private ConnectedGamepads() {
    }

    static boolean candidate(InputDevice device) {
        return device != null && device.isEnabled() && !device.isVirtual()
                && device.supportsSource(InputDevice.SOURCE_GAMEPAD)
                && device.getKeyboardType() != InputDevice.KEYBOARD_TYPE_ALPHABETIC
                && !device.supportsSource(InputDevice.SOURCE_MOUSE)
                && !device.supportsSource(InputDevice.SOURCE_TOUCHSCREEN)
                && device.getDescriptor() != null && !device.getDescriptor().isEmpty();
    }

    /**
     * Since && binds tighter than ||, each name check pairs with its own product id under vendor
     * 0x2020.
     */
    static boolean thorController(InputDevice device) {
        return device != null && device.getVendorId() == 0x2020 && (
                (device.getProductId() == 0x0111
                        && "Odin Controller".equals(device.getName()))
                || device.getProductId() == 0x0112
                && "Xbox Wireless Controller".equals(device.getName()));
    }

    static InputDevice select(InputManager inputManager, int preferredId) {
        if (inputManager == null) return null;
        InputDevice selected = null;
        for (int id : inputManager.getInputDeviceIds()) {
            InputDevice candidate = inputManager.getInputDevice(id);
            // Strict greater-than keeps the first device seen when priorities are equal.
            if (candidate(candidate)
                    && (selected == null
                    || priority(candidate, preferredId) > priority(selected, preferredId))) {
                selected = candidate;
            }
        }
        return selected;
    }

    // External controllers rank above the built-in one; the preferred id breaks ties.
    private static int priority(InputDevice candidate, int preferredId) {
        // A non-matching device scores 2 or 3 and a matching one 0 or 1, so a matching device with
        // the preferred id (1) still loses to any other candidate (2).
        return (candidate.getId() == preferredId ? 1 : 0) + (thorController(candidate) ? 0 : 2);
    }
}
