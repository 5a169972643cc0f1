/*
 * Drives SetupActivity as a user would, reading the screen as its visible text views and clicking
 * buttons by label; other test classes reuse screen, click, open, fresh and closeAll. The helpers
 * idle the main looper before reading, so posted UI updates are shown. open records each activity
 * controller so closeAll can destroy it, and fresh resets WirelessSetupController's static
 * instance by reflection. setUp and tearDown call these, so each test starts without a leftover
 * guide or controller.
 */
package io.github.dalmedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDisplayManager;

/** The guide driven as a user would, on a device with a second internal screen. */
@RunWith(RobolectricTestRunner.class)
public class SetupGuideTest {
    /**
     * Depth-first walk that stops at any view not VISIBLE, so hidden or gone subtrees add nothing;
     * text views come out in child order.
     */
    private static List<TextView> texts(View view, List<TextView> out) {
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView) out.add((TextView) view);
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), out);
        }
        return out;
    }

    /**
     * Wraps each visible text in brackets, e.g. a title and a button give "[title][label]", so
     * callers can match a whole label with contains.
     */
    static String screen(SetupActivity guide) {
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder out = new StringBuilder();
        for (TextView view : texts(guide.getWindow().getDecorView(), new ArrayList<>())) {
            out.append('[').append(view.getText()).append(']');
        }
        return out.toString();
    }

    static void click(SetupActivity guide, String label) {
        shadowOf(Looper.getMainLooper()).idle();
        for (TextView view : texts(guide.getWindow().getDecorView(), new ArrayList<>())) {
            // Only an enabled Button whose text equals the label exactly; a plain text view with
            // the same words is passed over.
            if (view instanceof Button && label.contentEquals(view.getText()) && view.isEnabled()) {
                // Clicks the first match, then idles so its effects show before the caller reads
                // again.
                view.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // The message carries the whole screen to show which labels were present.
        throw new AssertionError("no button " + label + " in " + screen(guide));
    }

    private static void shows(SetupActivity guide, String... parts) {
        String screen = screen(guide);
        // Each part is asserted separately, with the screen in the message.
        for (String part : parts) assertTrue(part + " in " + screen, screen.contains(part));
    }

    /**
     * Static, so it outlives a single test; closeAll empties it.
     */
    private static final List<ActivityController<?>> opened = new ArrayList<>();

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup takes the activity through creation to a resumed, visible state.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /**
     * One process runs every test, so the app's singletons outlive a test: the setup controller
     * made for an earlier test's application is dropped.
     */
    static void fresh() throws Exception {
        // The field is static, so set takes null as its target object.
        Field instance = WirelessSetupController.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Destroys the activities open opened, so none of their listeners outlives the test. */
    static void closeAll() throws Exception {
        // Pause, stop, then destroy, following the lifecycle order.
        for (ActivityController<?> controller : opened) controller.pause().stop().destroy();
        opened.clear();
        // Runs work posted during destroy before the controller is reset.
        shadowOf(Looper.getMainLooper()).idle();
        fresh();
    }

    @Before
    public void setUp() throws Exception {
        fresh();
    }

    @After
    public void tearDown() throws Exception {
        closeAll();
        // Also detaches the shell backend a test attached.
        ShellBackendTest.detach();
    }

    @Test
    public void userStepsBackAndForwardThenFinishesTheGuide() throws Exception {
        // Its id is where the panel launch must go at the end.
        int lower = ShadowDisplayManager.addDisplay("w800dp-h600dp");
        // Attached before the guide opens, so it starts already connected.
        ShellBackendTest.attach();
        SetupActivity guide = open(SetupActivity.class, null);
        // Connected and no keyboard: step 3 of 5 asks for an input method.
        shows(guide, "[第 3 步，共 5 步]", "[启用其他输入法]");
        click(guide, "上一步");
        shows(guide, "[第 2 步，共 5 步]", "[输入配对码]", "[下一步]");
        click(guide, "上一步");
        shows(guide, "[第 1 步，共 5 步]", "[开启无线调试]");
        // The first step has no back button.
        assertFalse(screen(guide).contains("[上一步]"));
        click(guide, "下一步");
        click(guide, "下一步");
        shows(guide, "[第 3 步，共 5 步]", "[启用其他输入法]");
        // Step 3 offers no next button until a keyboard is picked.
        assertFalse(screen(guide).contains("[下一步]"));

        // The user enables a keyboard in system settings and picks it.
        shadowOf(guide.getSystemService(InputMethodManager.class)).setEnabledInputMethodInfoList(List.of(
                new InputMethodInfo("com.example.keys", "com.example.keys.Ime", "示例键盘", null)));
        // The enabled list is set both on the manager and in secure settings.
        Settings.Secure.putString(guide.getContentResolver(), Settings.Secure.ENABLED_INPUT_METHODS,
                "com.example.keys/.Ime");
        // The keyboard appears as a button with its name; picking it moves to step 4.
        click(guide, "示例键盘");
        shows(guide, "[第 4 步，共 5 步]", "[开启下屏输入]");
        // Declining the lower-screen input step still advances to step 5.
        click(guide, "暂不开启");
        shows(guide, "[第 5 步，共 5 步]", "[设置完成]");
        click(guide, "打开触控板");
        assertTrue(guide.isFinishing());
        // Finishing the guide stores the setupComplete flag.
        assertTrue(AppPreferences.flag(guide, "setupComplete", false));
        // Other activities may be started first; the loop skips ahead to the PanelActivity launch.
        ShadowActivity.IntentForResult panel = shadowOf(guide).getNextStartedActivityForResult();
        while (!PanelActivity.class.getName().equals(panel.intent.getComponent().getClassName())) {
            panel = shadowOf(guide).getNextStartedActivityForResult();
        }
        // The panel is sent to the added display.
        assertEquals(lower, ActivityOptions.fromBundle(panel.options).getLaunchDisplayId());
    }
}
