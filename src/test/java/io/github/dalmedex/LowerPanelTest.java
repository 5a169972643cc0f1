/*
 * Runs PanelActivity on a simulated second display, hands it a Bridge over the in-process
 * FakeControl binder, and feeds touch events to its PanelView. FakeControl turns each parcel into
 * a short text line, so a test can wait with settle until a line appears and then compare
 * positions in the call list. dualScreen must run before the activity is built, since it adds the
 * display, swaps the display choice and registers an input method.
 */
package io.github.dalmedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLooper;

/** The lower-screen panel: touches on its pad reach the control service as pointer calls. */
@RunWith(RobolectricTestRunner.class)
public class LowerPanelTest {
    /** Stands for ControlService at the far end of Bridge: records each call and answers it. */
    static final class FakeControl extends Binder {
        /**
         * Synchronized because binder calls come from the panel's worker threads while the test
         * thread polls and reads the list.
         */
        final List<String> calls = Collections.synchronizedList(new ArrayList<>());
        /**
         * Reply strings by transaction code: the foreground-package query answers with the notes
         * package so the panel has an upper app to bind, and every other code answers "ok".
         */
        final Map<Integer, String> replies = new ConcurrentHashMap<>(
                Map.of(Bridge.FOREGROUND_PACKAGE, "com.example.notes"));

        @Override protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            // Throws if the parcel's interface token is not Bridge.DESCRIPTOR, so a parcel written
            // for another interface fails instead of being misread.
            data.enforceInterface(Bridge.DESCRIPTOR);
            // Input calls carry an int and a long ahead of their arguments; reading them past
            // leaves the next reads on the coordinates or button values.
            if (Bridge.isInput(code)) { data.readInt(); data.readLong(); }
            // Reads must follow the write order: a move becomes "move dx,dy", a button call its
            // two ints, a remote-package call its string, and any other code only its number.
            calls.add(code == Bridge.MOVE ? "move " + data.readFloat() + "," + data.readFloat()
                    : code == Bridge.BUTTON ? "button " + data.readInt() + "," + data.readInt()
                    : code == Bridge.REMOTE_PACKAGE ? "remote " + data.readString() : "code " + code);
            // Every code gets the same reply shape: a no-exception header, then a string, then the
            // int 1.
            reply.writeNoException();
            reply.writeString(replies.getOrDefault(code, "ok"));
            reply.writeInt(1);
            return true;
        }
    }

    /** Runs the main looper in 10 ms steps while the worker threads catch up. */
    static void settle(BooleanSupplier done) throws Exception {
        // At most 400 rounds; each advances the main looper by 10 ms of fake time and sleeps 5 ms
        // of real time so background threads can post results. That gives about 4 s of looper time
        // before giving up.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
        // Fails the test when the condition still does not hold after the last round.
        assertTrue(done.getAsBoolean());
    }

    /** A handheld's second screen, with the panel placed on display 0 and one enabled IME. */
    static void dualScreen() {
        // The second display gets these size qualifiers; swap then has to report success so the
        // panel lands on display 0.
        ShadowDisplayManager.addDisplay("w640dp-h480dp");
        assertTrue(DisplaySelection.swap(RuntimeEnvironment.getApplication()));
        // The enabled list is set on the shadow input method manager, where the app reads it in
        // this environment.
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getSystemService(InputMethodManager.class))
                .setEnabledInputMethodInfoList(List.of(new InputMethodInfo(
                        "com.example.ime", "com.example.ime.Keys", "键盘", null)));
    }

    @Test
    public void padTouchesReachControlServiceAsMoveAndClick() throws Exception {
        dualScreen();
        PanelActivity panel = Robolectric.buildActivity(PanelActivity.class).setup().get();
        FakeControl control = new FakeControl();
        // The Bridge wraps the fake binder, so every call the panel makes lands in control.calls.
        panel.onPanelConnected(new Bridge(control), "控制服务已连接", false);
        // The PanelView is the first child of the activity's content frame.
        PanelView view = (PanelView) ((ViewGroup) panel.findViewById(android.R.id.content)).getChildAt(0);
        // The foreground poll binds the upper app, then touchpad mode makes input ready.
        settle(view::isInputReady);
        // Binding the upper app sends the package the fake reported for the foreground query.
        assertTrue(control.calls.contains("remote com.example.notes"));

        // Touches start at the view's centre so the moves stay inside the pad.
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The finger moves 60 px right and 30 px down, a 2:1 ratio.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 16, MotionEvent.ACTION_MOVE, x + 60, y + 30, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 32, MotionEvent.ACTION_UP, x + 60, y + 30, 0));
        settle(() -> control.calls.stream().anyMatch(c -> c.startsWith("move ")));
        // findFirst takes the earliest move call in the list.
        String move = control.calls.stream().filter(c -> c.startsWith("move ")).findFirst().get();
        // Strips the "move " prefix and splits dx from dy.
        String[] delta = move.substring(5).split(",");
        // Same direction as the finger, scaled by the panel's pointer factors (2:1 here).
        assertEquals(2f, Float.parseFloat(delta[0]) / Float.parseFloat(delta[1]), 0.05f);

        // A quick tap without movement is a left click: press, then release.
        t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Released 40 ms after the press, at the same spot.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0));
        settle(() -> control.calls.contains("button 1,0"));
        // indexOf finds the first press and the first release, so this checks the release comes
        // directly after the press.
        assertEquals(control.calls.indexOf("button 1,1") + 1, control.calls.indexOf("button 1,0"));
    }

    @Test
    public void stillPressShorterThanALongDragDelayIsAClick() throws Exception {
        dualScreen();
        // Saved before the panel is created; apply updates the in-memory preferences at once.
        AppPreferences.get(RuntimeEnvironment.getApplication()).edit()
                .putInt(AppPreferences.DRAG_HOLD_MS, 1_000).apply();
        PanelActivity panel = Robolectric.buildActivity(PanelActivity.class).setup().get();
        FakeControl control = new FakeControl();
        panel.onPanelConnected(new Bridge(control), "控制服务已连接", false);
        PanelView view = (PanelView) ((ViewGroup) panel.findViewById(android.R.id.content)).getChildAt(0);
        settle(view::isInputReady);

        // Held 600 ms: past the default 300 ms but short of the 1 s drag delay.
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Advances the looper's clock 600 ms while the finger is down, so any callback timed
        // within that span runs as it would on a device.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        // The release's event time matches the 600 ms hold.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, x, y, 0));
        settle(() -> control.calls.contains("button 1,0"));
        // Still a press followed directly by a release, with no drag in between.
        assertEquals(control.calls.indexOf("button 1,1") + 1, control.calls.indexOf("button 1,0"));
    }
}
