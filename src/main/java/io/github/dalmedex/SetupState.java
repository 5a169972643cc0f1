/*
 * Holds the readiness facts gathered for setup and decides from them whether the touchpad can be
 * used and whether the setup guide must be shown.
 */
package io.github.dalmedex;

final class SetupState {
    enum ShizukuStatus {
        MISSING, STOPPED, UPDATE_REQUIRED, NEEDS_PERMISSION, PERMISSION_BLOCKED, READY
    }

    final ShizukuStatus shizuku;
    final boolean hasKeyboard;
    final boolean lowerAvailable;
    final boolean defaultSelected;
    /**
     * May be null, in which case canUse relies only on lowerAvailable after the Shizuku and
     * keyboard checks.
     */
    final DeviceProfile profile;

    SetupState(ShizukuStatus shizuku, boolean hasKeyboard, boolean lowerAvailable,
            boolean defaultSelected) {
        this(shizuku, hasKeyboard, lowerAvailable, defaultSelected, null);
    }

    SetupState(ShizukuStatus shizuku, boolean hasKeyboard, boolean lowerAvailable,
            boolean defaultSelected, DeviceProfile profile) {
        this.shizuku = shizuku;
        this.hasKeyboard = hasKeyboard;
        this.lowerAvailable = lowerAvailable;
        this.defaultSelected = defaultSelected;
        this.profile = profile;
    }

    boolean canUse() {
        if (shizuku != ShizukuStatus.READY || !hasKeyboard) return false;
        if (profile != null) {
            // Dual forms defer to the profile. Any other supported form that is not single falls
            // through to lowerAvailable.
            if (!profile.apiSupported || profile.form == DeviceProfile.Form.SINGLE) return false;
            if (profile.form == DeviceProfile.Form.THOR_DUAL
                    || profile.form == DeviceProfile.Form.GENERIC_DUAL) {
                return profile.canUseDalmeDex();
            }
        }
        return lowerAvailable;
    }

    boolean showGuide(boolean completed) {
        // The guide comes back even after completion whenever the app can no longer be used.
        return !completed || !canUse();
    }
}
