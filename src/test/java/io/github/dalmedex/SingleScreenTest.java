/*
 * Drives SinglePanelActivity end to end against a fake control service. The setup registers a
 * launchable remote app, stores the experimental flag and the remote package list in preferences,
 * attaches the shell side, and swaps PanelRuntime's connection for one that hands over a Bridge to
 * the fake. The test then checks that the panel queried the split state and started the remote
 * app, and that a touch drag reaches the fake as a move call. tearDown detaches the shell server
 * because ShellAccess state outlives each test.
 */
package io.github.dalmedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.lang.reflect.Field;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Single-screen mode: the panel activity gets a split beside the remote app, then drives it. */
@RunWith(RobolectricTestRunner.class)
public class SingleScreenTest {
    @After
    public void tearDown() throws Exception {
        ShellBackendTest.detach();
    }

    /** The session's connection, already holding a bridge to the fake control service. */
    static void connectTo(LowerPanelTest.FakeControl control) throws Exception {
        // connection is private, so reflection replaces it on the runtime that ThorApplication
        // holds; the test calls this before building the activity.
        PanelRuntime runtime = ThorApplication.panelRuntime();
        Bridge bridge = new Bridge(control);
        Field connection = PanelRuntime.class.getDeclaredField("connection");
        connection.setAccessible(true);
        connection.set(runtime, new PanelRuntime.Connection() {
            @Override public void connect() {
                // connect posts the success to the main looper instead of calling it inline, so it
                // takes effect only when the test idles that looper.
                new Handler(Looper.getMainLooper()).post(() -> runtime.connected(bridge, "控制服务已连接", false));
            }
            @Override public Bridge bridge() { return bridge; }
            // release completes at once with a null argument, and end ignores the generation it is
            // given.
            @Override public void release(PanelSession.Completion done) { done.done(null); }
            @Override public void end(int generation) { }
        });
    }

    @Test
    public void splitPanelTakesInputAndSendsPadMotion() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName remote = new ComponentName("com.example.notes", "com.example.notes.Main");
        // The MAIN/LAUNCHER filter makes the package manager resolve the remote component as a
        // launchable activity.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(remote);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(remote, launcher);
        // commit writes synchronously, so both the flag and the package set are stored before the
        // activity reads them.
        AppPreferences.get(app).edit().putBoolean(SingleScreenController.EXPERIMENTAL, true)
                .putStringSet(RemoteApps.KEY, Set.of("com.example.notes")).commit();
        ShellBackendTest.attach();
        LowerPanelTest.FakeControl control = new LowerPanelTest.FakeControl();
        // The fake's replies are keyed by Bridge code; every call it receives is recorded in
        // control.calls, which the assertions below search.
        control.replies.put(Bridge.CAPABILITIES, "split=1;wmSplit=0");
        control.replies.put(Bridge.SPLIT_STATE, "paired");
        connectTo(control);

        SinglePanelActivity activity = Robolectric.buildActivity(SinglePanelActivity.class).setup().get();
        // The activity is marked as already in multi-window mode before the test waits for input
        // readiness.
        shadowOf(activity).setInMultiWindowMode(true);
        PanelView view = activity.panelHost().view();
        LowerPanelTest.settle(view::isInputReady);
        // The portrait screen tried a split first, with the remote app launched beside the panel.
        assertTrue(control.calls.contains("code " + Bridge.SPLIT_STATE));
        assertEquals(remote, shadowOf(app).getNextStartedActivity().getComponent());

        // A down at the view's centre, then a move 60 px to the right 16 ms later, makes a drag.
        // settle waits until the fake has recorded a call that starts with "move ".
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 16, MotionEvent.ACTION_MOVE, x + 60, y, 0));
        LowerPanelTest.settle(() -> control.calls.stream().anyMatch(c -> c.startsWith("move ")));
    }
}
