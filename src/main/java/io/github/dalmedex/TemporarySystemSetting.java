/*
 * Applies temporary values to one setting through Access and later restores what was there before.
 * It writes back only while the setting still holds the value this object last wrote, so changes
 * made elsewhere in between are kept. original, last and owned track that ownership. A route lays
 * a nested override on top, remembering in routeBaseline the value endRoute returns to.
 */
package io.github.dalmedex;

import java.util.Objects;

final class TemporarySystemSetting {
    interface Access {
        String read() throws Exception;
        void write(String value) throws Exception;
    }

    private final Access access;
    private String original;
    private String last;
    private boolean owned;
    private boolean route;
    private boolean routeOuter;
    private String routeBaseline;

    TemporarySystemSetting(Access access) {
        this.access = access;
    }

    void set(String value) throws Exception {
        String previous = access.read();
        // The earlier original is kept only while this object still owns the setting and the value
        // is unchanged since its last write. Otherwise the current value becomes the one to
        // restore.
        String original = owned && Objects.equals(previous, last) ? this.original : previous;
        try {
            access.write(value);
        } catch (Exception error) {
            try {
                // Rolls back only if the failed write took effect and changed the value. If the
                // rollback also fails, ownership is recorded so that restore can still undo the
                // write.
                if (!Objects.equals(previous, value) && Objects.equals(value, access.read())) {
                    access.write(previous);
                }
            } catch (Exception rollbackError) {
                this.original = original;
                last = value;
                owned = true;
                error.addSuppressed(rollbackError);
            }
            throw error;
        }
        this.original = original;
        last = value;
        owned = true;
        // A set during a route becomes the value endRoute returns to. routeOuter then makes
        // endRoute keep ownership instead of restoring.
        if (route) {
            routeOuter = true;
            routeBaseline = value;
        }
    }

    /** Starts a temporary route, remembering the value to return to when it ends. */
    void beginRoute(String value) throws Exception {
        String previous = access.read();
        if (!owned || !Objects.equals(previous, last)) original = previous;
        if (!Objects.equals(previous, value)) access.write(value);
        if (!route) {
            routeBaseline = previous;
            routeOuter = owned;
            route = true;
        }
        last = value;
        owned = true;
    }

    /** Ends a route and reconciles only with a value the user did not change within it. */
    void endRoute() throws Exception {
        if (!route) return;
        // A route begun while nothing was owned ends with a full restore.
        if (!routeOuter) {
            restore();
            return;
        }
        String system = access.read();
        if (Objects.equals(system, last)) {
            if (!Objects.equals(system, routeBaseline)) access.write(routeBaseline);
            last = routeBaseline;
        } else {
            // The value was changed by someone else during the route, so it is adopted as both
            // last and original and is not overwritten.
            last = system;
            original = system;
        }
        route = false;
        routeOuter = false;
        routeBaseline = null;
    }

    void restore() throws Exception {
        if (!owned) return;
        String current = access.read();
        // Writes back only when the value is still the one last written and differs from the
        // original.
        if (Objects.equals(current, last) && !Objects.equals(current, original)) {
            access.write(original);
        }
        owned = false;
        route = false;
        routeOuter = false;
        routeBaseline = null;
        original = null;
        last = null;
    }
}
