/*
 * Checks that the launcher, started with nothing stored, hands off to the setup guide and finishes
 * itself, and that the guide started from that same intent stays open.
 */
package io.github.dalmedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    @Test
    public void freshInstallOpensSetupGuide() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // Finishing during setup means the launcher leaves nothing of its own on screen.
        assertTrue(launcher.isFinishing());
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SetupActivity.class.getName(), next.getComponent().getClassName());
        // The guide is built from the very intent the launcher sent, so any extras it carries are
        // part of what is checked.
        SetupActivity guide = Robolectric.buildActivity(SetupActivity.class, next).setup().get();
        assertTrue(!guide.isFinishing());
    }
}
