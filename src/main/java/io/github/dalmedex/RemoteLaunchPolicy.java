/*
 * Filters foreground package names down to chosen packages, reporting each change only once and
 * only while safety is active.
 */
package io.github.dalmedex;

import java.util.HashSet;
import java.util.Set;

final class RemoteLaunchPolicy {
    private Set<String> packages = new HashSet<>();
    private String previous;

    void configure(Set<String> selected) {
        Set<String> next = new HashSet<>(selected);
        // A last package that becomes newly chosen is forgotten, so its next sample reports it.
        if (previous != null && !packages.contains(previous) && next.contains(previous))
            previous = null;
        packages = next;
    }

    boolean enabled() {
        return !packages.isEmpty();
    }

    String sample(String current, boolean safetyActive) {
        if (current == null || !safetyActive) return null;
        if (current.equals(previous)) return null;
        previous = current;
        return packages.contains(current) ? current : null;
    }
}
