/*
 * Tests the two input method services. RelayIme, after a show request, sends the ROUTE code to the
 * control side and ends up as the default IME. DirectIme sends panel keys, delivered through the
 * owner binder's key callback, into the current editor. Input is started by calling the
 * framework's non-public doStartInput by reflection, with an InputConnectionWrapper that collects
 * the key events sent. RoutingClient's static bridge field is set by hand and reset to null after
 * each test, so a connection does not carry over into the next test.
 */
package io.github.dalmedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.SystemClock;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

/** The input methods: the relay hands an editor to the preferred IME, the direct IME types panel keys. */
@RunWith(RobolectricTestRunner.class)
public class InputMethodsTest {
    /** Starts input on the service as the system would, for an editor of the given package. */
    static List<KeyEvent> startInput(android.inputmethodservice.InputMethodService ime, String packageName)
            throws Exception {
        // Only sendKeyEvent is overridden, and each key it receives is added to the returned list.
        List<KeyEvent> sent = new ArrayList<>();
        InputConnection connection = new InputConnectionWrapper(null, false) {
            @Override public boolean sendKeyEvent(KeyEvent event) { return sent.add(event); }
        };
        EditorInfo editor = new EditorInfo();
        editor.packageName = packageName;
        editor.inputType = InputType.TYPE_CLASS_TEXT;
        // doStartInput is not public, so it is made accessible first. The false argument marks a
        // fresh start rather than a restart.
        Method start = android.inputmethodservice.InputMethodService.class.getDeclaredMethod(
                "doStartInput", InputConnection.class, EditorInfo.class, boolean.class);
        start.setAccessible(true);
        start.invoke(ime, connection, editor, false);
        return sent;
    }

    private static Field routingBridge() throws Exception {
        Field bridge = RoutingClient.class.getDeclaredField("bridge");
        bridge.setAccessible(true);
        return bridge;
    }

    @After
    public void tearDown() throws Exception {
        routingBridge().set(null, null);
    }

    @Test
    public void relayRoutesEditorToPreferredImeThroughControlService() throws Exception {
        LowerPanelTest.dualScreen();
        LowerPanelTest.FakeControl control = new LowerPanelTest.FakeControl();
        // ROUTE calls are answered with "0".
        control.replies.put(Bridge.ROUTE, "0");
        // RoutingClient connected to it (its own connect needs the device's shell service).
        routingBridge().set(null, new Bridge(control));
        RelayIme relay = Robolectric.buildService(RelayIme.class).create().get();
        startInput(relay, "com.example.notes");
        relay.onShowInputRequested(0, false);
        // Waits until the relay is the default IME, then checks that the ROUTE code reached the
        // control side.
        LowerPanelTest.settle(() -> ImePreferences.isDefault(relay));
        assertTrue(control.calls.contains("code " + Bridge.ROUTE));
    }

    /** Callback 7 as ControlService writes it for one panel key; returns the owner's 0/1 reply. */
    static int pinnedKey(IBinder service, IBinder sender, int action, long down, boolean first) {
        // Fields are written in the order the callback reads them: key code A, action, then 0, 30,
        // 0, down time, event time, editor package, sender binder, first-press flag, service
        // binder and 1. Changing this order breaks the read on the other side.
        Parcel data = Parcel.obtain(), reply = Parcel.obtain();
        data.writeInterfaceToken(Bridge.DESCRIPTOR);
        data.writeInt(KeyEvent.KEYCODE_A);
        data.writeInt(action);
        data.writeInt(0);
        data.writeInt(30);
        data.writeInt(0);
        data.writeLong(down);
        data.writeLong(SystemClock.uptimeMillis());
        data.writeString("com.example.notes");
        data.writeStrongBinder(sender);
        data.writeInt(first ? 1 : 0);
        data.writeStrongBinder(service);
        data.writeInt(1);
        // 2000 is the shell user's uid, and the owner binder sees it as the caller of this
        // transaction.
        ShadowBinder.setCallingUid(2000);
        try {
            assertTrue(RoutingClient.owner().transact(Bridge.PC_SHORTCUT, data, reply, 0));
            // readException rethrows any exception the owner wrote, before the int reply is read.
            reply.readException();
            return reply.readInt();
        } catch (android.os.RemoteException e) {
            throw new AssertionError(e);
        } finally {
            // Both parcels go back to the pool whether the call returned or threw.
            data.recycle();
            reply.recycle();
        }
    }

    @Test
    public void directImeTypesPanelKeysIntoTheEditor() throws Exception {
        LowerPanelTest.FakeControl control = new LowerPanelTest.FakeControl();
        // The session is bound with no-op callbacks.
        PanelSession.bind(new SinglePanelHost(RuntimeEnvironment.getApplication(), () -> { }, () -> { }));
        // The session call makes this service the one whose callbacks are current.
        Executors.newSingleThreadExecutor().submit(() -> {
            new Bridge(control).session(RoutingClient.owner(), false);
            return null;
        }).get();
        DirectIme direct = Robolectric.buildService(DirectIme.class).create().get();
        List<KeyEvent> sent = startInput(direct, "com.example.notes");
        Binder panelKeys = new Binder();
        long down = SystemClock.uptimeMillis();
        // Down and then up use the same sender and the same down time, and only the down is marked
        // as the first press. Each reply of 1 comes from the owner, and both keys reach the editor
        // in order.
        assertEquals(1, pinnedKey(control, panelKeys, KeyEvent.ACTION_DOWN, down, true));
        assertEquals(1, pinnedKey(control, panelKeys, KeyEvent.ACTION_UP, down, false));
        assertEquals(2, sent.size());
        assertEquals(KeyEvent.KEYCODE_A, sent.get(0).getKeyCode());
        assertEquals(KeyEvent.ACTION_UP, sent.get(1).getAction());
    }
}
