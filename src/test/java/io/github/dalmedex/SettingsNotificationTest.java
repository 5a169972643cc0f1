/*
 * Checks that tapping the settings notification goes through SettingsNotificationActivity to
 * InputSettingsActivity on the added display. The pending intent is built, its saved intent
 * launches the activity under Robolectric, and the forwarded launch and its options are read back.
 */
package io.github.dalmedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityOptions;
import android.app.PendingIntent;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDisplayManager;

@RunWith(RobolectricTestRunner.class)
public class SettingsNotificationTest {
    @Test
    public void tappingTheNotificationOpensSettingsOnTheLowerScreen() {
        // addDisplay returns the new display's id, which the launch options must name.
        int lower = ShadowDisplayManager.addDisplay("w800dp-h600dp");
        PendingIntent tap = SettingsNotificationActivity.pending(RuntimeEnvironment.getApplication(), 7);
        // The intent the notification would send, read from the pending intent.
        Intent sent = shadowOf(tap).getSavedIntent();
        SettingsNotificationActivity activity =
                Robolectric.buildActivity(SettingsNotificationActivity.class, sent).setup().get();
        // The activity finishes right after forwarding.
        assertTrue(activity.isFinishing());
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(InputSettingsActivity.class.getName(), settings.intent.getComponent().getClassName());
        // The forwarded launch carries options whose launch display id must be the added display.
        assertEquals(lower, ActivityOptions.fromBundle(settings.options).getLaunchDisplayId());
    }
}
