/*
 * Tests the gamepad code in two parts. First, the native grab entry point, loaded by hand because
 * start() needs dumpsys, must reject /dev/null with an IOException. Second, GamepadEvents must
 * turn raw (type, code, value) triples into listener calls. Per the test's name and inline
 * comments, buttons and the hat are reported at once, while stick and trigger values are applied
 * at each sync report. A SYN_DROPPED makes accept return false.
 */
package io.github.dalmedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ThorGamepadTest {
    /**
     * start() runs /system/bin/dumpsys before it loads the library, so without a device the test
     * repeats its loading lines against the app's native library folder and calls grab directly.
     */
    @Test public void libraryLoadsAndRefusesANodeThatIsNotAnInputDevice() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PackageManager pm = context.getPackageManager();
        // The package's nativeLibraryDir is pointed at the folder given by the thor.native.dir
        // system property, so the lookup on the next line finds the host-built library.
        shadowOf(pm).getInternalMutablePackageInfo("io.github.dalmedex").applicationInfo
                .nativeLibraryDir = System.getProperty("thor.native.dir");
        System.load(new File(pm.getApplicationInfo("io.github.dalmedex", 0).nativeLibraryDir,
                "libthor_gamepad.so").getAbsolutePath());
        // grab is private and static, so it is called by reflection with a null receiver; anything
        // it throws arrives wrapped in InvocationTargetException.
        Method grab = ThorGamepad.class.getDeclaredMethod("grab", String.class, String.class,
                String.class, int[].class, boolean.class, int[].class, int[].class, int[].class);
        grab.setAccessible(true);
        GamepadLayout layout = GamepadLayout.thor(false);
        try {
            // The node name and sysfs path lead to /dev/null, which is not an input device, so
            // grab must throw IOException with the node-unavailable message. The int array and the
            // layout tables are passed through unchanged.
            grab.invoke(null, "../null", "/sys/devices/virtual/mem/null", "Odin Controller",
                    new int[] {3, 0x2020, 0x111, 0}, true, layout.axes, layout.keys, new int[17]);
            // Reached only if grab returned normally.
            throw new AssertionError("grab accepted /dev/null");
        } catch (InvocationTargetException e) {
            assertTrue(e.getCause() instanceof IOException);
            assertEquals("手柄节点不可用", e.getCause().getMessage());
        }
    }

    @Test public void eventsDecodeButtonsSticksAndTriggersAtSynReport() {
        List<String> seen = new ArrayList<>();
        ThorGamepad.Listener listener = new ThorGamepad.Listener() {
            @Override public void stick(String side, float x, float y) { seen.add(side + " " + x + " " + y); }
            @Override public void button(String control, boolean pressed) { seen.add(control + " " + pressed); }
            @Override public void systemBack(int action) { seen.add("BACK " + action); }
            @Override public void disconnected() { seen.add("gone"); }
        };
        // Seventeen calibration slots; per the inline comments, slots 2 and 3 give left X a
        // 0..1000 range with a flat zone of 50, and slot 14 gives the left trigger a 0..255 range.
        int[] calibration = new int[17];
        calibration[2] = 1000; // left X: 0..1000, flat 50
        calibration[3] = 50;
        calibration[14] = 255; // left trigger: 0..255
        // true selects the swapped face layout, so BTN_SOUTH reports as FACE_RIGHT.
        GamepadEvents events = new GamepadEvents(listener, calibration, true);
        int[][] triples = {
            {1, 304, 1},      // swapped: BTN_SOUTH is FACE_RIGHT, reported at once
            {3, 16, -1},      // hat X left
            {3, 0, 750},      // left X
            {3, 10, 128},     // left trigger past half
            {0, 0, 0},
            {3, 0, 520},      // inside the flat zone
            {3, 10, 100},     // hysteresis keeps L2 down
            {1, 304, 0},
            {1, 158, 1},
            {0, 0, 0},
            {3, 10, 60},
            {0, 0, 0},
        };
        // Each of these triples is accepted; only SYN_DROPPED below returns false.
        for (int[] t : triples) assertTrue(events.accept(t[0], t[1], t[2]));
        // Worked values: left X 750 on a 0..1000 range with centre 500 gives (750-500)/500 = 0.5.
        // A value of 520 lies within 50 of the centre, so it gives 0.0. A trigger value of 128 of
        // 255 passes half, so L2 goes down. A value of 100 keeps it down through hysteresis, and
        // 60 releases it at the final sync. Buttons and the hat appear before the first stick
        // value.
        assertEquals(List.of("FACE_RIGHT true", "DPAD_LEFT true", "L2 true", "LEFT_STICK 0.5 0.0",
                "FACE_RIGHT false", "BACK 1", "LEFT_STICK 0.0 0.0", "L2 false"), seen);
        assertFalse(events.accept(0, 3, 0)); // SYN_DROPPED ends sampling
    }
}
