/*
 * Decides which host modes to try, in order, for showing the remote app and the panel. Host is an
 * immutable, validated description of the device and its displays, compared by value. Memory keeps
 * the user's Preference for each device key and orientation. choose reads the stored preference
 * for the host and builds a Plan whose attempts list puts the preferred mode first and always ends
 * in a fallback. orientation derives the Orientation from a display region's size.
 */
package io.github.dalmedex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Chooses the ordered list of host modes to try. */
final class ModePolicy {
    enum Orientation { PORTRAIT, LANDSCAPE }
    enum Posture { FLAT, TABLETOP, BOOK }
    enum Preference { AUTO, SPLIT, FLOATING }
    enum Mode { DUAL, WM_SPLIT, ADJACENT_SPLIT, FLOATING, MANUAL_SPLIT }

    /**
     * Immutable after construction. Invalid keys, negative display ids or null enums are rejected
     * here, so choose can trust every field.
     */
    static final class Host {
        final String deviceKey;
        final int remoteDisplayId;
        final int panelDisplayId;
        final Orientation orientation;
        final Posture posture;
        final boolean splitSupported;
        final boolean shellSplitSupported;
        final boolean overlayAllowed;

        Host(String deviceKey, int remoteDisplayId, int panelDisplayId,
             Orientation orientation, Posture posture, boolean splitSupported,
             boolean shellSplitSupported, boolean overlayAllowed) {
            if (deviceKey == null || deviceKey.isEmpty()
                    || remoteDisplayId < 0 || panelDisplayId < 0) {
                throw new IllegalArgumentException("A device and valid display ids are required");
            }
            this.deviceKey = deviceKey;
            this.remoteDisplayId = remoteDisplayId;
            this.panelDisplayId = panelDisplayId;
            this.orientation = Objects.requireNonNull(orientation);
            this.posture = Objects.requireNonNull(posture);
            this.splitSupported = splitSupported;
            this.shellSplitSupported = shellSplitSupported;
            this.overlayAllowed = overlayAllowed;
        }

        /**
         * Equal display ids mean the remote app and the panel share a single screen.
         */
        boolean dualScreen() { return remoteDisplayId != panelDisplayId; }

        /**
         * Value equality over every field, matching hashCode, so equal hosts work as map or set
         * keys.
         */
        @Override public boolean equals(Object value) {
            if (!(value instanceof Host)) return false;
            Host other = (Host) value;
            return deviceKey.equals(other.deviceKey)
                    && remoteDisplayId == other.remoteDisplayId
                    && panelDisplayId == other.panelDisplayId
                    && orientation == other.orientation
                    && posture == other.posture
                    && splitSupported == other.splitSupported
                    && shellSplitSupported == other.shellSplitSupported
                    && overlayAllowed == other.overlayAllowed;
        }

        @Override public int hashCode() {
            return Objects.hash(deviceKey, remoteDisplayId, panelDisplayId, orientation,
                    posture, splitSupported, shellSplitSupported, overlayAllowed);
        }
    }

    static final class Memory {
        /**
         * Kept in memory only, per device key and then per orientation. Inner maps that become
         * empty are removed. Access is synchronized.
         */
        private final Map<String, Map<Orientation, Preference>> devices = new HashMap<>();

        synchronized Preference get(String deviceKey, Orientation orientation) {
            Map<Orientation, Preference> preferences = devices.get(deviceKey);
            // An unknown device or orientation reads as AUTO.
            return preferences == null ? Preference.AUTO : preferences.getOrDefault(orientation, Preference.AUTO);
        }

        synchronized void remember(String deviceKey, Orientation orientation, Preference preference) {
            // AUTO clears the stored choice; other preferences are kept per
            // device and orientation.
            Objects.requireNonNull(deviceKey);
            Objects.requireNonNull(orientation);
            Objects.requireNonNull(preference);
            if (preference == Preference.AUTO) {
                Map<Orientation, Preference> preferences = devices.get(deviceKey);
                if (preferences != null) {
                    preferences.remove(orientation);
                    if (preferences.isEmpty()) devices.remove(deviceKey);
                }
                return;
            }
            devices.computeIfAbsent(deviceKey, key -> new HashMap<>())
                    .put(orientation, preference);
        }
    }

    static final class Plan {
        final Host host;
        final Preference preference;
        final List<Mode> attempts;

        private Plan(Host host, Preference preference, List<Mode> attempts) {
            this.host = host;
            this.preference = preference;
            // The list is copied and wrapped, so a plan's attempts cannot change after
            // construction.
            this.attempts = Collections.unmodifiableList(new ArrayList<>(attempts));
        }
    }

    private ModePolicy() { }

    static Orientation orientation(float width, float height) {
        if (!Float.isFinite(width) || !Float.isFinite(height) || width <= 0 || height <= 0) {
            throw new IllegalArgumentException("A positive host display region is required");
        }
        // A square region counts as portrait: 1080×1080 gives PORTRAIT, and 2400×1080 gives
        // LANDSCAPE.
        return width > height ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
    }

    static Plan choose(Host host, Memory memory) {
        Objects.requireNonNull(host);
        Objects.requireNonNull(memory);
        // The preference is read even for dual screens and is carried in the plan either way.
        Preference preference = memory.get(host.deviceKey, host.orientation);
        List<Mode> attempts = new ArrayList<>();
        if (host.dualScreen()) {
            // Separate remote and panel displays need no shared-screen mode.
            attempts.add(Mode.DUAL);
        } else {
            // A remembered SPLIT, or AUTO in portrait, tries a split first.
            boolean splitFirst = preference == Preference.SPLIT
                    || (preference == Preference.AUTO
                    && host.orientation == Orientation.PORTRAIT);
            // Example: portrait, AUTO, split supported without shell split, overlay allowed gives
            // ADJACENT_SPLIT, FLOATING, MANUAL_SPLIT. The same host in landscape gives FLOATING,
            // MANUAL_SPLIT.
            if (splitFirst && host.splitSupported) {
                // Shell split when available, otherwise an adjacent launch.
                attempts.add(host.shellSplitSupported ? Mode.WM_SPLIT : Mode.ADJACENT_SPLIT);
            }
            // FLOATING is added whenever overlays are allowed, whatever the preference. A
            // remembered FLOATING therefore gives the same list as landscape AUTO.
            if (host.overlayAllowed) attempts.add(Mode.FLOATING);
            // Manual split is always the last fallback.
            attempts.add(Mode.MANUAL_SPLIT);
        }
        return new Plan(host, preference, attempts);
    }
}
