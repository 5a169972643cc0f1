/*
 * Turns keyboard visibility reports into open or close events and ignores repeats. For a session
 * that started with the keyboard shown, it ignores everything until the keyboard first hides. It
 * also tells whether an input method id belongs to another package.
 */
package io.github.dalmedex;

// Decides whether a change in keyboard visibility opens or closes the routed editor.
// Only a real transition counts; a session that starts already shown must first hide.
final class InputRoutePolicy {
    /**
     * Results of update: nothing to act on, keyboard opened, or keyboard closed.
     */
    static final int NONE = 0;
    static final int OPENED = 1;
    static final int CLOSED = 2;

    private boolean shown;
    // False while a session that began already shown has not yet been hidden.
    private boolean armed;

    InputRoutePolicy(boolean sessionAlreadyShown) {
        shown = sessionAlreadyShown;
        armed = !sessionAlreadyShown;
    }

    /**
     * Example: starting shown, update(false) arms the policy and returns NONE, then update(true)
     * returns OPENED.
     */
    int update(boolean nowShown) {
        if (nowShown == shown) return NONE;
        shown = nowShown;
        if (!armed) {
            // The first hide arms the policy; the next reveal is reported.
            if (!nowShown) armed = true;
            return NONE;
        }
        return nowShown ? OPENED : CLOSED;
    }

    static boolean explicitExternalChoice(String inputId) {
        return explicitExternalChoice(inputId, "io.github.dalmedex");
    }

    // True when the input method id belongs to a package other than the owner.
    static boolean explicitExternalChoice(String inputId, String owner) {
        if (owner != null && !owner.isEmpty()) {
            // A null id never counts as an external choice.
            return inputId != null && !inputId.startsWith(owner + "/");
        }
        throw new IllegalArgumentException("Missing input method owner");
    }

}
