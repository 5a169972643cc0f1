/*
 * Classifies a display topology into a device form and holds it with the capability flags that
 * decide whether the panel can run on the lower screen. The factory picks the form from the
 * topology and the signature flags in a fixed priority order. panelOnLower and canUseDalmeDex are
 * derived from the stored fields.
 */
package io.github.dalmedex;

public final class DeviceProfile {
    public enum Form { THOR_DUAL, GENERIC_DUAL, EXTERNAL, SINGLE, UNKNOWN }

    public final Form form;
    public final DisplayTopology topology;
    public final boolean apiSupported;
    public final boolean uhidLikely;
    public final boolean aynImeSettings;

    public DeviceProfile(Form form, DisplayTopology topology, boolean apiSupported, boolean uhidLikely, boolean aynImeSettings) {
        this.form = form;
        this.topology = topology;
        this.apiSupported = apiSupported;
        this.uhidLikely = uhidLikely;
        this.aynImeSettings = aynImeSettings;
    }

    /**
     * Passes false for externalSignature, so the result is never EXTERNAL.
     */
    public static DeviceProfile of(DisplayTopology topology, boolean apiSupported, boolean signature, boolean uhidLikely, boolean aynIme) {
        return of(topology, apiSupported, signature, false, uhidLikely, aynIme);
    }

    public static DeviceProfile of(DisplayTopology topology, boolean apiSupported, boolean signature, boolean externalSignature, boolean uhidLikely, boolean aynIme) {
        DeviceProfile.Form form = Form.UNKNOWN;
        // Order matters: a dual topology with both signatures becomes EXTERNAL, not THOR_DUAL. A
        // null topology, or a non-dual one without an upper screen, stays UNKNOWN.
        if (topology != null && topology.dualScreen && externalSignature) {
            form = Form.EXTERNAL;
        } else if (topology != null && topology.dualScreen && signature) {
            form = Form.THOR_DUAL;
        } else if (topology != null && !topology.dualScreen && topology.hasUpper()) {
            form = Form.SINGLE;
        } else if (topology != null && topology.dualScreen) {
            form = Form.GENERIC_DUAL;
        }
        return new DeviceProfile(
            form,
            topology == null ? new DisplayTopology(DisplayTopology.NONE, DisplayTopology.NONE) : topology,
            apiSupported,
            uhidLikely,
            form == Form.THOR_DUAL && aynIme
        );
    }

    public boolean panelOnLower() {
        // EXTERNAL, SINGLE and UNKNOWN never qualify, even when a lower display exists.
        return (form == Form.THOR_DUAL || form == Form.GENERIC_DUAL) && topology.hasLower();
    }

    public boolean canUseDalmeDex() {
        return apiSupported && panelOnLower();
    }
}
