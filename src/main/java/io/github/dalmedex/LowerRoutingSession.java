/*
 * Polls whether the system input method picker is showing and reports changes to listeners. It
 * gets the input method manager's internal binder interface by reflection. Each check runs on its
 * own handler thread, feeds the picker state to an InputRoutePolicy, and passes any nonzero change
 * value to Listener. Every check also samples WindowListener. start and stop both bump generation,
 * so listeners can pass their value to current() to drop results from an old session. Checks
 * repeat every second, and checkSoon brings the next one forward.
 */
package io.github.dalmedex;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import java.lang.reflect.Method;

/// Watches the system input method picker on a background thread and reports
/// routing changes to the listener.
final class LowerRoutingSession {
    interface Listener { void changed(int changes, int generation); }
    interface WindowListener { void sample(int generation); }

    private final Listener listener;
    private final WindowListener windows;
    private final Object imeManager;
    private final Method pickerShown;
    /**
     * Started in the constructor and quit only in destroy, so every session must be destroyed.
     */
    private final HandlerThread thread = new HandlerThread("Thor-input-session");
    private final Handler handler;
    private InputRoutePolicy policy;
    private int generation;
    private boolean failed;
    private long lastCheck;
    private static final long IDLE_CHECK_MS = 1_000, EVENT_DELAY_MS = 100;

    LowerRoutingSession(Listener listener, WindowListener windows) throws Exception {
        this.listener = listener;
        this.windows = windows;
        Class<?> serviceManager = Class.forName("android.os.ServiceManager");
        IBinder binder = (IBinder) serviceManager.getMethod("getService", String.class)
                .invoke(null, "input_method");
        Class<?> manager = Class.forName("com.android.internal.view.IInputMethodManager");
        imeManager = Class.forName("com.android.internal.view.IInputMethodManager$Stub")
                .getMethod("asInterface", IBinder.class).invoke(null, binder);
        // The constructor throws if this method is missing, so a session always has a working
        // visibility query.
        pickerShown = manager.getMethod("isInputMethodPickerShownForTest");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    boolean pickerVisible() throws Exception {
        return (boolean) pickerShown.invoke(imeManager);
    }

    // Falls back to the three-argument form that also takes an
    // IInputMethodClient when the two-argument form is missing.
    static Method pickerMethod(Class<?> manager) throws NoSuchMethodException {
        try {
            return manager.getMethod("showInputMethodPickerFromSystem", int.class, int.class);
        } catch (NoSuchMethodException missing) {
            for (Method method : manager.getMethods()) {
                Class<?>[] args = method.getParameterTypes();
                if (method.getName().equals("showInputMethodPickerFromSystem")
                        && args.length == 3
                        && args[1] == int.class
                        && args[2] == int.class
                        && args[0].getName().equals("com.android.internal.view.IInputMethodClient")) {
                    return method;
                }
            }
            throw missing;
        }
    }

    void showPicker(int displayId) throws Exception {
        Class<?> manager = Class.forName("com.android.internal.view.IInputMethodManager");
        Method method = pickerMethod(manager);
        // The three-argument form gets a null client in front of the same two ints.
        if (method.getParameterCount() == 2) method.invoke(imeManager, 0, displayId);
        else method.invoke(imeManager, null, 0, displayId);
        // Waits up to 25 × 20 ms, about 500 ms, on the calling thread for the picker to appear.
        for (int i = 0; i < 25; i++) {
            if (pickerVisible()) return;
            SystemClock.sleep(20);
        }
        throw new IllegalStateException("系统输入法菜单尚未打开");
    }

    synchronized void start() throws Exception {
        // A running session is not restarted.
        if (policy != null) return;
        generation++;
        // The picker state at start is passed to the policy's constructor.
        policy = new InputRoutePolicy(pickerVisible());
        handler.post(check);
    }

    /**
     * Listeners compare the generation they were given with the current one, so results from
     * before a stop or restart read as stale.
     */
    synchronized boolean current(int expectedGeneration) { return policy != null && generation == expectedGeneration; }

    synchronized void stop() {
        generation++;
        policy = null;
        handler.removeCallbacks(check);
    }

    synchronized void checkSoon() {
        if (policy == null) return;
        // Drops the pending idle check so only one check stays scheduled.
        handler.removeCallbacks(check);
        long now = SystemClock.uptimeMillis();
        // Keeps event-driven checks at least 100 ms apart. Example: last check at 1000 and now
        // 1040 gives a 60 ms delay, while now 1200 gives 0.
        long delay = Math.max(0, lastCheck + EVENT_DELAY_MS - now);
        handler.postDelayed(check, delay);
    }

    void destroy() {
        stop();
        thread.quitSafely();
    }

    private final Runnable check = new Runnable() {
        @Override public void run() {
            int delta;
            int sampledGeneration;
            synchronized (LowerRoutingSession.this) {
                // A check that starts after stop does nothing and does not reschedule itself.
                if (policy == null) return;
                sampledGeneration = generation;
                lastCheck = SystemClock.uptimeMillis();
                try {
                    delta = policy.update(pickerVisible());
                    failed = false;
                } catch (Exception error) {
                    // Only the first failure in a row is logged. A later success rearms the
                    // warning.
                    if (!failed) Log.w("DalmeDex", "Input picker monitor unavailable", error);
                    failed = true;
                    delta = 0;
                }
                // The next check is scheduled under the lock, so stop, which takes the same lock,
                // always removes it.
                handler.postDelayed(this, IDLE_CHECK_MS);
            }
            // Listeners run outside the lock, using the generation captured under it.
            if (delta != 0) listener.changed(delta, sampledGeneration);
            windows.sample(sampledGeneration);
        }
    };
}
