/*
 * Wraps one back action in a closable handle. On API 33 and later the action is registered with
 * the activity's back dispatcher; on older versions nothing is registered and the action is never
 * dispatched from here. Closing unregisters once and stops any later dispatch.
 */
package io.github.dalmedex;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

/**
 * Binds a back action to the platform back dispatcher on Android 13 and later.
 * Closing unregisters the callback and stops further dispatch.
 */
final class BackNavigation implements AutoCloseable {
    private Runnable action;
    private Runnable unregister;
    private boolean closed;

    private BackNavigation(Runnable action) {
        this.action = action;
    }

    static BackNavigation install(Activity activity, Runnable action) {
        if (activity == null || action == null) {
            throw new IllegalArgumentException("Missing back navigation owner");
        }
        BackNavigation navigation = new BackNavigation(action);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // navigation::dispatch is registered instead of the raw action, so close can stop it.
            navigation.attach(Api33.register(activity, navigation::dispatch));
        }
        return navigation;
    }

    /**
     * If close already ran, the new registration is undone at once instead of being kept.
     */
    private synchronized void attach(Runnable unregister) {
        if (closed) {
            unregister.run();
        } else {
            this.unregister = unregister;
        }
    }

    private synchronized void dispatch() {
        if (!closed) {
            action.run();
        }
    }

    @Override
    public void close() {
        Runnable callback;
        synchronized (this) {
            // Closing twice is a no-op. The unregister callback runs outside the lock, so the
            // dispatcher call doesn't hold this object's monitor.
            if (closed) return;
            closed = true;
            action = null;
            callback = unregister;
            unregister = null;
        }
        if (callback != null) callback.run();
    }

    @TargetApi(Build.VERSION_CODES.TIRAMISU)
    private static final class Api33 {
        static Runnable register(Activity activity, Runnable action) {
            OnBackInvokedDispatcher dispatcher = activity.getOnBackInvokedDispatcher();
            // The same callback instance is captured for unregistering, because the dispatcher
            // matches callbacks by instance.
            OnBackInvokedCallback callback = action::run;
            dispatcher.registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
            return () -> dispatcher.unregisterOnBackInvokedCallback(callback);
        }
    }
}
