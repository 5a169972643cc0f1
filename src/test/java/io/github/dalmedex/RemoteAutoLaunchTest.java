/*
 * Checks two parts of remote-app auto-launch: AutoLaunchActivity forwards to PanelActivity only
 * for packages saved under RemoteApps.KEY, and RemoteLaunchPolicy reports a chosen app only on a
 * safe sample and only once until another app is sampled. The activity test needs the dual-screen
 * setup and an attached shell backend, which tearDown detaches.
 */
package io.github.dalmedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Remote-app auto-launch: the watcher's launch of AutoLaunchActivity opens the panel for a chosen app. */
@RunWith(RobolectricTestRunner.class)
public class RemoteAutoLaunchTest {
    @After
    public void tearDown() throws Exception {
        // Detaches the shell backend so the next test starts without it.
        ShellBackendTest.detach();
    }

    /** What RemoteWatchService's am start delivers: AutoLaunchActivity with the remotePackage extra. */
    private static Intent launched(String remotePackage) {
        // Runs the activity with the package extra, then returns what it started, or null when it
        // started nothing.
        Robolectric.buildActivity(AutoLaunchActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                AutoLaunchActivity.class).putExtra("remotePackage", remotePackage)).setup();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void chosenForegroundAppOpensPanelForIt() throws Exception {
        LowerPanelTest.dualScreen();
        Application app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the activity sees the setup flag and the chosen set.
        AppPreferences.get(app).edit().putBoolean("setupComplete", true)
                .putStringSet(RemoteApps.KEY, Set.of("com.example.notes")).commit();
        ShellBackendTest.attach();
        // Shell access has to be ready before the launch.
        assertTrue(ShellAccess.isReady());

        Intent panel = launched("com.example.notes");
        assertEquals(PanelActivity.class.getName(), panel.getComponent().getClassName());
        assertEquals("com.example.notes", panel.getStringExtra("remotePackage"));
        // An app that was not chosen opens nothing.
        assertNull(launched("com.example.other"));
    }

    @Test
    public void launchPolicyReportsEachChosenAppOnceWhileSafe() {
        RemoteLaunchPolicy policy = new RemoteLaunchPolicy();
        policy.configure(Set.of("a.b"));
        // Not safe yet, so nothing is reported.
        assertNull(policy.sample("a.b", false));
        assertEquals("a.b", policy.sample("a.b", true));
        // Same app, still safe: it was already reported.
        assertNull(policy.sample("a.b", true));
        // An app that was not configured is never reported.
        assertNull(policy.sample("c.d", true));
        // After a different app was sampled, a.b is reported again.
        assertEquals("a.b", policy.sample("a.b", true));
    }
}
