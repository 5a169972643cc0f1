package io.github.dalmedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowToast;

/** Pages go to the lower screen of a dual device; swapping the screens changes which one that is. */
@RunWith(RobolectricTestRunner.class)
public class DisplayPlacementTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        SetupGuideTest.closeAll();
    }

    @Test
    public void pageLeavesTheUpperScreenUntilTheScreensAreSwapped() throws Exception {
        int lower = ShadowDisplayManager.addDisplay("w800dp-h600dp");
        AppPreferences.get(app).edit().putBoolean(AppPreferences.ALLOW_UPPER_SCREEN, true).apply();
        // Opened on the upper screen (display 0) while that is allowed: it stays.
        SetupActivity page = SetupGuideTest.open(SetupActivity.class, null);
        assertNull(shadowOf(page).getNextStartedActivityForResult());

        AppPreferences.get(app).edit().putBoolean(AppPreferences.ALLOW_UPPER_SCREEN, false).apply();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult hop = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(MoveTaskActivity.class.getName(), hop.intent.getComponent().getClassName());
        assertEquals(lower, ActivityOptions.fromBundle(hop.options).getLaunchDisplayId());

        // Before the move is checked, the user swaps the screens: display 0 becomes the lower one.
        SetupGuideTest.click(page, "上下屏设置");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 100 && !DisplaySelection.isManual(app); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("屏幕设置已保存，请重新打开面板", ShadowToast.getTextOfLatestToast());
        assertEquals(0, Displays.lowerId(app));
        // So the pending check finds the page placed: no recreate, no failure.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals("屏幕设置已保存，请重新打开面板", ShadowToast.getTextOfLatestToast());
        assertFalse(page.isFinishing());
    }
}
