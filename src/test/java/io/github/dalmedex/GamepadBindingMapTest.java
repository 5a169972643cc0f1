/*
 * Tests GamepadBindings both through its editor dialog and through stored preferences. The first
 * test drives the dialog on InputSettingsActivity by label: it picks a platform, reassigns one
 * control and toggles the mode, then reads the results back through GamepadBindings' static
 * getters. The second writes raw preference values that are not used as stored and checks what
 * each reads back as. It also checks that setAction rejects a disallowed pairing and that
 * restoreDefaults resets one platform only.
 */
package io.github.dalmedex;

import static io.github.dalmedex.FeedbackTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;

import io.github.dalmedex.GamepadBindings.Action;
import io.github.dalmedex.GamepadBindings.Control;
import io.github.dalmedex.GamepadBindings.Platform;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GamepadBindingMapTest {
    @Test
    public void editorChangesWhatThePanelReads() {
        InputSettingsActivity activity =
                Robolectric.buildActivity(InputSettingsActivity.class).setup().get();
        find(activity.getWindow().getDecorView(), "手柄快捷键").performClick();
        ShadowLooper.idleMainLooper();
        View editor = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        find(editor, "Windows").performClick();
        ShadowLooper.idleMainLooper();
        ((View) find(editor, "Y 键").getParent()).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        ShadowLooper.idleMainLooper();
        assertEquals(Platform.WINDOWS, GamepadBindings.platform(activity));
        assertEquals(Action.PASTE, GamepadBindings.action(activity, Control.FACE_LEFT));
        // The row in the still-open editor now shows the new action together with its shortcut.
        assertNotNull(find(editor, "粘贴  Ctrl + V"));
        // The switch is the native gamepad mode, the reverse of the stored shortcut flag.
        find(editor, "手柄模式").performClick();
        // One click on the switch turns the stored flag off.
        assertFalse(GamepadBindings.enabled(activity));
    }

    @Test
    public void storedBindingsFallBackToAllowedDefaultsPerPlatform() {
        Context context = RuntimeEnvironment.getApplication();
        // Three stored values are rejected: COPY for LEFT_STICK, an int where R1 holds an action,
        // and the platform string. They read back as MAC, POINTER and CLICK_RIGHT below.
        AppPreferences.get(context).edit().putString("gamepad.MAC.LEFT_STICK", "COPY")
                .putInt("gamepad.MAC.R1", 3).putString("gamepad.platform", "LINUX").commit();
        assertEquals(Platform.MAC, GamepadBindings.platform(context));
        assertEquals(Action.POINTER, GamepadBindings.action(context, Control.LEFT_STICK));
        assertEquals(Action.CLICK_RIGHT, GamepadBindings.action(context, Control.R1));
        // setAction refuses the same pairing that was dropped from storage above, throwing
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> GamepadBindings.setAction(
                context, Platform.MAC, Control.LEFT_STICK, Action.COPY));
        GamepadBindings.setAction(context, Platform.WINDOWS, Control.FACE_UP, Action.ENTER);
        GamepadBindings.setAction(context, Platform.MAC, Control.FACE_UP, Action.UNDO);
        // Only the named platform reverts. FACE_UP on it goes back to SPACE, while the other
        // platform keeps ENTER.
        GamepadBindings.restoreDefaults(context, Platform.MAC);
        assertEquals(Action.SPACE, GamepadBindings.action(context, Platform.MAC, Control.FACE_UP));
        assertEquals(Action.ENTER, GamepadBindings.action(context, Platform.WINDOWS, Control.FACE_UP));
    }
}
