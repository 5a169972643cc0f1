/*
 * Tests InputDevices by checking the exact sequence of events that reach
 * InputManagerGlobal.injectInputEvent from panel, editor, pinch and gamepad input. Two Robolectric
 * shadows stand in for the platform. Injected records each injected event as one text line in a
 * static list. UpperTask answers the task manager with one fixed task that is both top and
 * focused. Each test starts from an empty list and then compares the whole recorded list, so
 * order, coordinates, pointer counts and button states all matter.
 */
package io.github.dalmedex;

import static org.junit.Assert.assertEquals;

import android.app.ActivityManager;
import android.app.ActivityTaskManager;
import android.app.IActivityTaskManager;
import android.content.ComponentName;
import android.graphics.Rect;
import android.hardware.input.InputManagerGlobal;
import android.os.Binder;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputManagerGlobal;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { InputDevicesTest.Injected.class, InputDevicesTest.UpperTask.class })
public class InputDevicesTest {
    /** Records what reaches the platform's injectInputEvent, one line per event. */
    @Implements(value = InputManagerGlobal.class, isInAndroidSdk = false)
    public static class Injected extends ShadowInputManagerGlobal {
        /**
         * Static, so it is shared by every test in the class; clear empties it before each one.
         */
        static final List<String> events = new ArrayList<>();

        @Implementation
        protected boolean injectInputEvent(InputEvent event, int mode) {
            // Key line format is "key <code> <action> meta=<state>", so "key 29 0 meta=1" is
            // KEYCODE_A down with META_SHIFT_ON. Every other event is cast to MotionEvent and
            // logged with its action name, pointer count, first-pointer position and button state.
            if (event instanceof KeyEvent key) {
                events.add("key " + key.getKeyCode() + " "
                        + key.getAction() + " meta=" + key.getMetaState());
            } else {
                MotionEvent motion = (MotionEvent) event;
                events.add(MotionEvent.actionToString(motion.getAction())
                        + " " + motion.getPointerCount() + " " + motion.getX() + "," + motion.getY()
                        + " buttons=" + motion.getButtonState());
            }
            // Returning true reports each injection as succeeded.
            return true;
        }
    }

    /** The device's task manager: the remote app is on top of the upper display and focused. */
    @Implements(value = ActivityTaskManager.class, isInAndroidSdk = false)
    public static class UpperTask {
        @Implementation
        protected static IActivityTaskManager getService() {
            // The proxy answers getTasks with a one-element list and getFocusedRootTaskInfo with a
            // root whose top activity is the same component. Every other method gets null.
            ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
            task.topActivity = new ComponentName("com.netease.uuremote", "Remote");
            ActivityTaskManager.RootTaskInfo root = new ActivityTaskManager.RootTaskInfo();
            root.topActivity = task.topActivity;
            return (IActivityTaskManager) Proxy.newProxyInstance(
                    IActivityTaskManager.class.getClassLoader(),
                    new Class<?>[] { IActivityTaskManager.class },
                    (proxy, method, args) -> method.getName().equals("getTasks") ? List.of(task)
                            : method.getName().equals("getFocusedRootTaskInfo") ? root : null);
        }
    }

    private final InputDevices devices = new InputDevices();

    // target(0, null) is called before each test so every test starts on the same route.
    @Before public void clear() throws Exception {
        Injected.events.clear();
        devices.target(0, null);
    }

    /** Bridge refuses the main thread, so the panel side runs on a worker as in the app. */
    @Test public void moveClickScrollAndKeySentThroughBridgeAreInjected() throws Exception {
        // Expected trace: the move of (12, -3) appears as one MOVE at 12,-3. The press gives DOWN
        // and then BUTTON_PRESS, and the release gives BUTTON_RELEASE and then UP. The scroll is
        // one event. Shift keys carry meta 1, with actions 0 for down and 1 for up.
        Bridge bridge = new Bridge(new ControlService(RuntimeEnvironment.getApplication()));
        Executors.newSingleThreadExecutor().submit(() -> {
            bridge.session(new Binder(), false);
            bridge.move(12f, -3f);
            bridge.button(MotionEvent.BUTTON_PRIMARY, true);
            bridge.button(MotionEvent.BUTTON_PRIMARY, false);
            bridge.scroll(0f, 2f);
            bridge.key(KeyEvent.KEYCODE_A, KeyEvent.ACTION_DOWN, KeyEvent.META_SHIFT_ON);
            bridge.key(KeyEvent.KEYCODE_A, KeyEvent.ACTION_UP, KeyEvent.META_SHIFT_ON);
            return null;
        }).get();
        assertEquals(List.of("ACTION_MOVE 1 12.0,-3.0 buttons=0",
                "ACTION_DOWN 1 0.0,0.0 buttons=1", "ACTION_BUTTON_PRESS 1 0.0,0.0 buttons=1",
                "ACTION_BUTTON_RELEASE 1 0.0,0.0 buttons=0", "ACTION_UP 1 0.0,0.0 buttons=0",
                "ACTION_SCROLL 1 0.0,0.0 buttons=0",
                "key 29 0 meta=1", "key 29 1 meta=1"), Injected.events);
    }

    /**
     * Editor input sits at the center of the editor rectangle; going back to the system route
     * first lets go of the button held on the editor.
     */
    @Test public void editorRouteIsPinnedAndLeavingItReleasesItsButtons() throws Exception {
        // The rectangle's center is (200, 150). Editor moves hover there whatever the delta, so
        // (4, 2) yields HOVER_MOVE at the center, and the press gives DOWN there without a
        // BUTTON_PRESS. The move with false switches back to the system route: UP at the center
        // releases the held primary button first, then MOVE at 5,6 follows.
        devices.editorTarget(new Rect(100, 100, 300, 200));
        devices.move(4f, 2f, true);
        devices.button(MotionEvent.BUTTON_PRIMARY, true, true);
        devices.move(5f, 6f, false);
        assertEquals(List.of("ACTION_HOVER_MOVE 1 200.0,150.0 buttons=0",
                "ACTION_DOWN 1 200.0,150.0 buttons=1", "ACTION_UP 1 200.0,150.0 buttons=0",
                "ACTION_MOVE 1 5.0,6.0 buttons=0"), Injected.events);
    }

    /** A 400x200 rectangle with span 20 starts 36 from the center and scale 10 stops at 180. */
    @Test public void pinchBeginsScalesEndsAndCancels() throws Exception {
        // The rectangle's center is (200, 100), and the first pointer starts at x 164. Scale 10
        // moves it to x 20, that is 200 - 180. pinch(0) ends the gesture with POINTER_UP then UP
        // at the last position. pinch(2) after the end records nothing. In the second gesture, a
        // negative scale sends CANCEL for both pointers instead of any ups.
        devices.beginPinch(new Rect(0, 0, 400, 200), 20);
        devices.pinch(10f);
        devices.pinch(0f);
        devices.pinch(2f);
        devices.beginPinch(new Rect(0, 0, 400, 200), 20);
        devices.pinch(-1f);
        assertEquals(List.of("ACTION_DOWN 1 164.0,100.0 buttons=0",
                "ACTION_POINTER_DOWN(1) 2 164.0,100.0 buttons=0",
                "ACTION_MOVE 2 20.0,100.0 buttons=0",
                "ACTION_POINTER_UP(1) 2 20.0,100.0 buttons=0", "ACTION_UP 1 20.0,100.0 buttons=0",
                "ACTION_DOWN 1 164.0,100.0 buttons=0",
                "ACTION_POINTER_DOWN(1) 2 164.0,100.0 buttons=0",
                "ACTION_CANCEL 2 164.0,100.0 buttons=0"), Injected.events);
    }

    /**
     * A button or key held by the panel and the gamepad goes up with its last source;
     * releaseGamepad lets go of what only the gamepad holds, release of everything else. Keys are
     * offered to the direct IME first, marked as a chord's first press only when nothing is held.
     */
    @Test public void heldButtonsAndKeysGoUpWithTheirLastSource() throws Exception {
        List<Boolean> offered = new ArrayList<>();
        // The hook records each key's first flag and then returns false through && false, so every
        // key is declined and injected.
        devices.setDirectKeys((event, controller, first) -> offered.add(first) && false);
        // Trace: source 4 presses primary (DOWN and PRESS, buttons=1). The panel's press of the
        // same button adds no event. Source 8 adds secondary (MOVE and PRESS, buttons=3).
        // DPAD_LEFT goes down with meta 0. Shift down carries 65, which is SHIFT_ON plus
        // SHIFT_LEFT_ON. releaseGamepad drops the secondary and DPAD_LEFT but keeps the primary,
        // which the panel still holds. The panel's release then sends BUTTON_RELEASE and UP.
        // release() lets go of shift.
        devices.buttonFrom(4, MotionEvent.BUTTON_PRIMARY, true, false);
        devices.button(MotionEvent.BUTTON_PRIMARY, true, false);
        devices.buttonFrom(8, MotionEvent.BUTTON_SECONDARY, true, false);
        devices.hardwareKeyFrom(4, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.ACTION_DOWN, 0);
        devices.key(KeyEvent.KEYCODE_SHIFT_LEFT, KeyEvent.ACTION_DOWN, 0, false);
        devices.releaseGamepad(false);
        devices.button(MotionEvent.BUTTON_PRIMARY, false, false);
        devices.release();
        assertEquals(List.of("ACTION_DOWN 1 0.0,0.0 buttons=1",
                "ACTION_BUTTON_PRESS 1 0.0,0.0 buttons=1",
                "ACTION_MOVE 1 0.0,0.0 buttons=3", "ACTION_BUTTON_PRESS 1 0.0,0.0 buttons=3",
                "key 21 0 meta=0", "key 59 0 meta=65",
                "ACTION_BUTTON_RELEASE 1 0.0,0.0 buttons=1", "ACTION_MOVE 1 0.0,0.0 buttons=1",
                "key 21 1 meta=65",
                "ACTION_BUTTON_RELEASE 1 0.0,0.0 buttons=0", "ACTION_UP 1 0.0,0.0 buttons=0",
                "key 59 1 meta=0"), Injected.events);
        // Only the first key down, made while no key was held, is offered with first = true.
        assertEquals(List.of(true, false, false, false), offered);
    }
}
